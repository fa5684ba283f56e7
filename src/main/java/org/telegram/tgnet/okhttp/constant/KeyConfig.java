/*
 * Static context slot that ApplicationLoader fills in onCreate; it is null until then.
 */
package org.telegram.tgnet.okhttp.constant;

import android.content.Context;

public class KeyConfig {

    public static Context context;
}
