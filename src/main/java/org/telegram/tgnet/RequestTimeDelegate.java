/*
 * Callback for one measured time; ConnectionsManager.checkProxy passes milliseconds, or -1 on
 * failure.
 */
package org.telegram.tgnet;

public interface RequestTimeDelegate {
    void run(long time);
}
