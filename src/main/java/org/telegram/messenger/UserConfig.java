/*
 * Holds a static, mutable account index that stays zero until something assigns it.
 */
package org.telegram.messenger;

public class UserConfig {

    public static int selectedAccount = 0;
}
