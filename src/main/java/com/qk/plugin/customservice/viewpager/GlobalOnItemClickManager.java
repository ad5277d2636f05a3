/*
 * Serves all emotion pages as one lazily made instance and writes into whichever EditText was last
 * attached. attachToEditText must run before the first click reaches onItemClick.
 */
package com.qk.plugin.customservice.viewpager;

import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

/** The one click handler of all emotion pages: an emotion goes in at the cursor as [name], the delete key deletes before it. */
public class GlobalOnItemClickManager implements AdapterView.OnItemClickListener {
    private static GlobalOnItemClickManager instance;
    private EditText editText;

    public static GlobalOnItemClickManager getInstance() {
        if (instance == null) {
            instance = new GlobalOnItemClickManager();
        }
        return instance;
    }

    public void attachToEditText(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String name = (String) parent.getItemAtPosition(position);
        Editable text = editText.getText();
        int cursor = editText.getSelectionStart();
        if (!EmotionFragment.DELETE.equals(name)) {
            // The file extension is cut at the last dot, so "e01.png" goes in as "[e01]".
            text.insert(cursor, "[" + name.substring(0, name.lastIndexOf('.')) + "]");
        } else if (cursor > 0) {
            // If the character before the cursor is ']', deletion runs back to the nearest '['
            // before it, so "a[e01]|b" loses "[e01]"; with no '[' or any other character only one
            // character goes, and at cursor 0 nothing is removed.
            int start = text.charAt(cursor - 1) == ']' ? text.toString().lastIndexOf('[', cursor - 1) : -1;
            text.delete(start < 0 ? cursor - 1 : start, cursor);
        }
    }
}
