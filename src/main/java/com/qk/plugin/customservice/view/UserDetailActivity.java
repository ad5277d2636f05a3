/*
 * Shows the stored user id and name under a title bar coloured from the intent. The id and name
 * come from the saved settings, not from the intent, so they match what the host last saved. The
 * back button only finishes.
 */
package com.qk.plugin.customservice.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.qk.plugin.customservice.CustomServiceBean;
import com.qk.plugin.customservice.utils.QKResourceUtil;

/** The user's id and name, under a title bar in the chat's colour (extra currentColor). */
public class UserDetailActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(QKResourceUtil.getLayoutId(this, "qk_cs_activity_user_detail"));
        // Without the currentColor extra the colour is 0, which in ARGB is fully transparent.
        findViewById(QKResourceUtil.getID(this, "rl_user_detail_title")).setBackgroundColor(getIntent().getIntExtra("currentColor", 0));
        findViewById(QKResourceUtil.getID(this, "btn_user_detail_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        CustomServiceBean customServiceBean = CustomServiceBean.getFromSharedPreferences(this);
        ((TextView) findViewById(QKResourceUtil.getID(this, "txt_user_id"))).setText(customServiceBean.getUserId());
        ((TextView) findViewById(QKResourceUtil.getID(this, "txt_user_name"))).setText(customServiceBean.getUserName());
    }
}
