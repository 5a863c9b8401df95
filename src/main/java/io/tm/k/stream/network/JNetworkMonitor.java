/*
 * Turns each connectivity broadcast into one of three integer codes and hands that code to the
 * listener given at construction. Util.getNetworkConnectionType supplies a string. "WIFI" maps to
 * NETWORK_TYPE_WIFI and "MOBILE" to NETWORK_TYPE_MOBILE. Any other value, null included, maps to
 * NETWORK_TYPE_NONE.
 */
package io.tm.k.stream.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.tm.k.stream.common.Util;

/**
 * Receives connectivity changes and tells its listener the new connection type.
 */
public class JNetworkMonitor extends BroadcastReceiver {
    public static final int NETWORK_TYPE_NONE = -1;
    public static final int NETWORK_TYPE_MOBILE = 0;
    public static final int NETWORK_TYPE_WIFI = 1;

    public interface OnChangeNetworkStatusListener {
        void onNetworkChanged(int type);
    }

    private final OnChangeNetworkStatusListener listener;

    public JNetworkMonitor(OnChangeNetworkStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = Util.getNetworkConnectionType(context);
        listener.onNetworkChanged("WIFI".equals(type) ? NETWORK_TYPE_WIFI : "MOBILE".equals(type) ? NETWORK_TYPE_MOBILE : NETWORK_TYPE_NONE);
    }
}
