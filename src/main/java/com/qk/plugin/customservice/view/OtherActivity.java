/*
 * Opens a second screen with its own WebView for a URL the caller passes, giving that page the
 * same script name, "android", as the chat page. Its back button finishes without setting a
 * result, so the caller gets RESULT_CANCELED and no msg, while closeWindow returns RESULT_OK with
 * the page's message.
 */
package com.qk.plugin.customservice.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.qk.plugin.customservice.utils.QKResourceUtil;

/** Shows a link of the chat page (extra load_url); that page ends it by closeWindow(msg), which hands msg back. */
public class OtherActivity extends Activity {
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(QKResourceUtil.getLayoutId(this, "qk_cs_activity_other"));
        findViewById(QKResourceUtil.getID(this, "btn_other_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView webView = findViewById(QKResourceUtil.getID(this, "wb_other"));
        // Scripts must run for the page to reach the interface registered next.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsInterface(), "android");
        webView.loadUrl(getIntent().getStringExtra("load_url"));
    }

    public class JsInterface {
        @JavascriptInterface
        public void closeWindow(String msg) {
            // setResult must come before finish so the result goes back to the screen that started
            // this one.
            setResult(RESULT_OK, new Intent().putExtra("msg", msg));
            finish();
        }
    }
}
