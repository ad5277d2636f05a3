/*
 * Holds the four settings in final fields and moves them through one private SharedPreferences
 * file, so each part of the plugin can rebuild the values the host saved. The host writes once
 * with saveToSharedPreferences, and QKService and the screens each read them back with
 * getFromSharedPreferences on their own Context.
 */
package com.qk.plugin.customservice;

import android.content.Context;
import android.content.SharedPreferences;

/** The configuration that the host app gives: the chat page URL, a colour, the user's id and name. */
public class CustomServiceBean {
    private static final String PREFERENCES = "qk_cs_config";
    private final String url;
    private final int color;
    private final String userId;
    private final String userName;

    public CustomServiceBean(String url, int color, String userId, String userName) {
        this.url = url;
        this.color = color;
        this.userId = userId;
        this.userName = userName;
    }

    public static CustomServiceBean getFromSharedPreferences(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Keys that were never saved come back as empty strings and colour 0, so a read before any
        // save still returns a bean and does not throw.
        return new CustomServiceBean(preferences.getString("url", ""), preferences.getInt("color", 0),
                preferences.getString("userId", ""), preferences.getString("userName", ""));
    }

    /** The host's call, before it starts QKService. */
    public void saveToSharedPreferences(Context context) {
        // apply() writes to disk in the background but updates the in-memory values at once, so a
        // getFromSharedPreferences right after this, in the same process, already sees the new
        // settings.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("url", url)
                .putInt("color", color).putString("userId", userId).putString("userName", userName).apply();
    }

    public String getUrl() {
        return url;
    }

    public int getColor() {
        return color;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
