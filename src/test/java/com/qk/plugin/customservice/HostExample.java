/*
 * Runs under Robolectric the steps a host app takes: save a CustomServiceBean, start QKService,
 * then open ChatActivity. It prints the chat title, the number of emotion pages and the URL the
 * service's WebView last loaded. The order matters, since the service reads the saved URL in
 * onCreate and the chat screen takes the service's static WebView.
 */
package com.qk.plugin.customservice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.qk.plugin.customservice.service.QKService;
import com.qk.plugin.customservice.utils.QKResourceUtil;
import com.qk.plugin.customservice.view.ChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host app's part (README's start): configure, start the service, open the chat. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void start() {
        Context host = RuntimeEnvironment.getApplication();
        new CustomServiceBean("http://localhost:8080/chat", 0xFF1976D2, "u1001", "Ann").saveToSharedPreferences(host);
        // setupService runs onCreate, which builds the WebView and loads the saved URL; before
        // this, getWebView returns null.
        Robolectric.setupService(QKService.class);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        TextView title = chat.findViewById(QKResourceUtil.getID(chat, "txt_chat_title"));
        ViewPager pager = chat.findViewById(QKResourceUtil.getID(chat, "pager"));
        System.out.println("title: " + title.getText());
        System.out.println("emotion pages: " + pager.getAdapter().getCount());
        System.out.println("chat page loaded: " + shadowOf(QKService.getWebView()).getLastLoadedUrl());
    }
}
