/*
 * Creates the chat page's only WebView when the service starts and keeps it in a static field, so
 * chat screens opened later take the already loaded page through getWebView instead of loading it
 * again. The URL is read from the settings the host saved before starting the service. Calls from
 * the page update the static connection state and go out as broadcasts that only this app's
 * package receives. The service offers no binding.
 */
package com.qk.plugin.customservice.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.qk.plugin.customservice.CustomServiceBean;
import com.qk.plugin.customservice.customview.ScrollWebView;

/** Keeps the chat page alive in one WebView; the page's calls become this app's QK_CS_JS_* broadcasts. */
public class QKService extends Service {
    private static ScrollWebView webView;
    /**
     * Stays 0 until the page first reports a state.
     */
    private static int connectState; //页面报告的连接状态

    public static WebView getWebView() {
        return webView;
    }

    public static int getConnectState() {
        return connectState;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onCreate() {
        super.onCreate();
        webView = new ScrollWebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered under the script name "android"; only methods marked @JavascriptInterface are
        // callable from the page.
        webView.addJavascriptInterface(new JsInterface(), "android");
        webView.loadUrl(CustomServiceBean.getFromSharedPreferences(this).getUrl());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void send(Intent intent) {
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    /** What the chat page calls as window.android.*. */
    public class JsInterface {
        @JavascriptInterface
        public void closeWindow(String msg) {
            send(new Intent("QK_CS_JS_CLOSE_WINDOW").putExtra("msg", msg));
        }

        @JavascriptInterface
        public void changeConnectStatusForAndroid(String state) {
            // Text that is not a number makes parseInt throw here, so neither the stored state nor
            // the broadcast changes.
            connectState = Integer.parseInt(state);
            send(new Intent("QK_CS_JS_CONNECT_STATE_CHANGED").putExtra("state", state));
        }

        @JavascriptInterface
        public void openImageForAndroid(String url) {
            send(new Intent("QK_CS_JS_OPEN_IMAGE").putExtra("url", url));
        }

        @JavascriptInterface
        public void openUrlForAndroid(String url) {
            send(new Intent("QK_CS_JS_OPEN_URL").putExtra("url", url));
        }

        @JavascriptInterface
        public void showClickHot() {
            send(new Intent("QK_CS_JS_SHOW_CLICK_HOT"));
        }
    }
}
