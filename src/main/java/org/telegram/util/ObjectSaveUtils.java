/*
 * Uses getAll rather than a typed getter, so a stored String or a stored Boolean comes back
 * unchanged.
 */
package org.telegram.util;

import android.content.Context;

public class ObjectSaveUtils {

    /**
     * Returns the value kept under key in this class's own preferences file, or null.
     */
    public static Object getObject(Context context, String key) {
        return context.getSharedPreferences("object_save", Context.MODE_PRIVATE).getAll().get(key);
    }
}
