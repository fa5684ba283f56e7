/*
 * Opens the private mainconfig preferences through ApplicationLoader's context, so onCreate must
 * have run first.
 */
package org.telegram.messenger;

import android.app.Activity;
import android.content.SharedPreferences;

public class MessagesController {

    public static SharedPreferences getGlobalMainSettings() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Activity.MODE_PRIVATE);
    }
}
