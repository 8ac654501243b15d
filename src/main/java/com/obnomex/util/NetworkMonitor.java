/*
 * Keeps one connectivity broadcast receiver registered on the application context. It classifies
 * the active network into a NetworkType and posts "evNetworkMonitorStatusUpdate" through EventBus.
 * It answers connection queries through a ConnectivityPolicy. init() must run before
 * getInstance(), because the constructor registers itself using the context that init() stores.
 */
package com.obnomex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.events.EventBus;

public class NetworkMonitor extends BroadcastReceiver {

    public static enum NetworkType {
        NONE, MOBILE, WIFI, ETHERNET, BLUETOOTH, OTHER
    }

    /**
     * A null type makes the switch throw NullPointerException.
     */
    public static String typeToString(NetworkType type) {
        switch (type) {
            case NONE:
                return "NONE";
            case MOBILE:
                return "MOBILE";
            case WIFI:
                return "WIFI";
            case ETHERNET:
                return "ETHERNET";
            case BLUETOOTH:
                return "BLUETOOTH";
            default:
                return "OTHER";
        }
    }

    /**
     * Lets "connected" and "usable for access" differ. The default policy treats them as the same.
     */
    public interface ConnectivityPolicy {
        public boolean hasConnection(NetworkType type, NetworkInfo info);

        public boolean allowsAccess(NetworkType type, NetworkInfo info);
    }

    /**
     * Set once by the first init() call, and later contexts are ignored.
     */
    private static Context appContext;
    private static NetworkMonitor instance;
    protected ConnectivityPolicy policy;

    private static final String TAG = "NetworkMonitor";

    /**
     * Registers the receiver as soon as it is constructed. It relies on appContext being set,
     * which is why construction goes through init().
     */
    protected NetworkMonitor() {
        super();

        appContext.registerReceiver(this, createConnectivityFilter());
        policy = new DefaultConnectivityPolicy();
    }

    public static void init(Context appContext) {
        if (NetworkMonitor.appContext == null) {
            NetworkMonitor.appContext = appContext.getApplicationContext();
        }
        // Repeat init() calls create no second receiver.
        if (instance == null) {
            instance = new NetworkMonitor();
        }
    }

    /**
     * Returns null until init() has run.
     */
    public static NetworkMonitor getInstance() {
        return instance;
    }

    /**
     * Creates and returns an intent filter to use to listen for connectivity
     * changes.
     */
    private IntentFilter createConnectivityFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * Returns the ConnectivityManager of the application context.
     */
    protected ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private NetworkType detectNetworkType(NetworkInfo networkInfo) {
        // A null or disconnected NetworkInfo counts as NONE. Any connected type not listed maps to
        // OTHER.
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return NetworkType.ETHERNET;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                return NetworkType.BLUETOOTH;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NetworkType.MOBILE;
            } else {
                return NetworkType.OTHER;
            }
        }

        return NetworkType.NONE;
    }

    public NetworkType getCurrentNetworkType() {
        return detectNetworkType(getConnectivityManager().getActiveNetworkInfo());
    }

    /**
     * Both queries read the active network again at call time and defer the decision to the
     * policy.
     */
    public boolean isConnected() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return policy.hasConnection(detectNetworkType(info), info);
    }

    public boolean isNetworkUsable() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return policy.allowsAccess(detectNetworkType(info), info);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null action throws here, and the catch below only logs it.
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                DebugLog.d(TAG, "Invalid broadcast received: " + intent.getAction());
                return;
            }

            NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
            // Posts when there is no active network, when the active network is connected, or when
            // the broadcast reports no connectivity. It stays silent while a network is present
            // but not yet connected. The type is queried again rather than taken from info.
            if (info == null || info.isConnected() || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                NetworkType type = getCurrentNetworkType();
                DebugLog.d(TAG, "NETWORK_STATUS_UPDATE: " + typeToString(type));
                EventBus.post("evNetworkMonitorStatusUpdate", type);
            }
        } catch (Throwable e) {
            DebugLog.d(TAG, "Error handling nm broadcast", e);
        }
    }

    /**
     * A non-static inner class, so it is tied to its monitor. Any connected type counts as both
     * connected and usable.
     */
    class DefaultConnectivityPolicy implements ConnectivityPolicy {
        @Override
        public boolean hasConnection(NetworkType type, NetworkInfo info) {
            return type != NetworkType.NONE;
        }

        @Override
        public boolean allowsAccess(NetworkType type, NetworkInfo info) {
            return hasConnection(type, info);
        }
    }
}
