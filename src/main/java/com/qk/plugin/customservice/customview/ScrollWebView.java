/*
 * Forwards every change of the WebView's scroll offset to one optional listener and, before that,
 * tells it when the view is at the top of the page or has reached the end of the content. All
 * calls happen inside the framework's onScrollChanged, after the superclass has handled the
 * change.
 */
package com.qk.plugin.customservice.customview;

import android.content.Context;
import android.webkit.WebView;

/** A WebView that reports its scrolling, and the reaching of the page's bottom and top. */
public class ScrollWebView extends WebView {
    private OnScrollChangeListener listener;

    public ScrollWebView(Context context) {
        super(context);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener == null) {
            return;
        }
        // An offset of 0 is the top; otherwise the end is reached once the scaled content height
        // fits in the view height plus the offset, e.g. content 1000 at scale 1.5 gives 1500, so a
        // 600 px view reaches it at t = 900.
        if (t == 0) {
            listener.onPageTop(l, t, oldl, oldt);
        } else if (getContentHeight() * getScale() <= getHeight() + t) {
            listener.onPageEnd(l, t, oldl, oldt);
        }
        // Called on every change, after any edge callback.
        listener.onScrollChanged(l, t, oldl, oldt);
    }

    public interface OnScrollChangeListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onPageEnd(int l, int t, int oldl, int oldt);

        void onPageTop(int l, int t, int oldl, int oldt);
    }
}
