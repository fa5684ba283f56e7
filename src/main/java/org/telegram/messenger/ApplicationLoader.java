/*
 * Captures the application context at process start and hands it to KeyConfig, so later static
 * preference lookups can reach storage.
 */
package org.telegram.messenger;

import android.app.Application;
import android.content.Context;

import org.telegram.tgnet.okhttp.constant.KeyConfig;

public class ApplicationLoader extends Application {

    public static volatile Context applicationContext;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        KeyConfig.context = applicationContext;
    }
}
