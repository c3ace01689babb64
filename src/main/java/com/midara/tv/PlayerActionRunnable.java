/*
 * Bundles a NativePlayerPlugin with an integer action code so that one call can be queued as a
 * Runnable; run() maps the code to one of five static plugin methods.
 */
package com.midara.tv;

public final class PlayerActionRunnable implements Runnable {
    public final int action;
    public final NativePlayerPlugin plugin;

    public PlayerActionRunnable(NativePlayerPlugin plugin, int action) {
        this.action = action;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                NativePlayerPlugin.resumeOnUi(plugin);
                return;
            case 1:
                NativePlayerPlugin.stopOnUi(plugin);
                return;
            case 2:
                NativePlayerPlugin.reconnectOnUi(plugin);
                return;
            case 3:
                NativePlayerPlugin.pauseOnUi(plugin);
                return;
            // Any code other than 0 to 3, negatives included, attaches the view.
            default:
                NativePlayerPlugin.attachViewOnUi(plugin);
                return;
        }
    }
}
