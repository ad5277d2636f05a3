/*
 * Finds resource ids by name at run time with Resources.getIdentifier, always in the calling
 * Context's package, so layouts, views and drawables are reached without the generated R class.
 * Each public method only fixes the resource type.
 */
package com.qk.plugin.customservice.utils;

import android.content.Context;

/** Resource ids by name in the app's package. */
public class QKResourceUtil {
    public static int getLayoutId(Context context, String name) {
        return getResourceId(context, name, "layout");
    }

    public static int getID(Context context, String name) {
        return getResourceId(context, name, "id");
    }

    public static int getAnimId(Context context, String name) {
        return getResourceId(context, name, "anim");
    }

    public static int getDrawableId(Context context, String name) {
        return getResourceId(context, name, "drawable");
    }

    public static int getColorId(Context context, String name) {
        return getResourceId(context, name, "color");
    }

    public static int getStringId(Context context, String name) {
        return getResourceId(context, name, "string");
    }

    private static int getResourceId(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource has that name and type, and the callers get
        // that 0 unchanged.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
