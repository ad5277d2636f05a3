/*
 * Makes the soft keyboard and the emotion panel take turns in the space below the chat's input. A
 * caller chains with(activity), setEmotionView, bindToEditText, bindToEmotionButton and build. The
 * listeners read emotionView and editText only when they fire, so both setters must have run
 * before the first touch or click. build switches the window to resize for the keyboard, and
 * interceptBackPress lets the activity's back handling close the panel before anything else
 * happens.
 */
package com.qk.plugin.customservice.customview;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** Switches between the soft keyboard and the emotion panel below the chat's input. */
public class EmotionInputDetector {
    private final Activity activity;
    private final InputMethodManager inputMethodManager;
    private View emotionView;
    private EditText editText;

    private EmotionInputDetector(Activity activity) {
        this.activity = activity;
        // Fetched once here and shared by the button's listener for both showing and hiding the
        // keyboard.
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static EmotionInputDetector with(Activity activity) {
        return new EmotionInputDetector(activity);
    }

    public EmotionInputDetector setEmotionView(View emotionView) {
        this.emotionView = emotionView;
        return this;
    }

    /** The content above the input; the window resizes it, so it needs nothing more here. */
    public EmotionInputDetector bindToContent(View contentView) {
        return this;
    }

    public EmotionInputDetector bindToEditText(EditText editText) {
        this.editText = editText;
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The panel hides only on ACTION_UP, once the tap is complete; returning false
                // leaves the event to the EditText, which then takes focus and raises the keyboard
                // by itself.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    emotionView.setVisibility(View.GONE);
                }
                return false;
            }
        });
        return this;
    }

    public EmotionInputDetector bindToEmotionButton(View emotionButton) {
        emotionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the panel focuses the EditText before showSoftInput, because the
                // keyboard only opens for the focused view; opening it hides the keyboard first,
                // by the EditText's window token, so the panel takes the space the keyboard left.
                if (emotionView.getVisibility() == View.VISIBLE) {
                    emotionView.setVisibility(View.GONE);
                    editText.requestFocus();
                    inputMethodManager.showSoftInput(editText, 0);
                } else {
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    emotionView.setVisibility(View.VISIBLE);
                }
            }
        });
        return this;
    }

    public EmotionInputDetector build() {
        // The resize mode is set only here, so build must run for the content above the input to
        // shrink when the keyboard opens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return this;
    }

    /** Hides a shown panel and says so; the back key then does nothing more. */
    public boolean interceptBackPress() {
        if (emotionView.getVisibility() == View.VISIBLE) {
            emotionView.setVisibility(View.GONE);
            return true;
        }
        return false;
    }
}
