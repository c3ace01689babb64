/*
 * Holds a plugin, a double and an action code; run() hands the value to seekByOnUi when the code
 * is 0 and to seekOnUi for any other code.
 */
package com.midara.tv;

public final class PlayerValueRunnable implements Runnable {
    public final int action;
    public final NativePlayerPlugin plugin;
    public final double value;

    /**
     * Parameters come in the order plugin, value, action.
     */
    public PlayerValueRunnable(NativePlayerPlugin plugin, double value, int action) {
        this.action = action;
        this.plugin = plugin;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                NativePlayerPlugin.seekByOnUi(plugin, value);
                return;
            default:
                NativePlayerPlugin.seekOnUi(plugin, value);
                return;
        }
    }
}
