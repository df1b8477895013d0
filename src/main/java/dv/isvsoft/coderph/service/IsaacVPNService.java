/*
 * Tracks one VPN connection request at a time and pushes snapshots of it to registered listeners,
 * without opening any tunnel. A connect request builds a VpnInfo from the intent's extras and
 * wraps it in a VpnClient, then sets CONNECTING, hands the client to every listener, reports a
 * snapshot and goes foreground. A disconnect command or resetVpn clears the client, sets
 * DISCONNECTED and reports again. The last reported snapshot is kept in info, so a listener that
 * registers later, or applyBoolean, works from it. Screens get the instance through the binder,
 * which onBind returns only for one action.
 */
package dv.isvsoft.coderph.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import dv.isvsoft.coderph.util.StringCipher;

import net.openvpn.openvpn.LogCache;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The VPN service: keeps the state of the connection that the app's screens request and reports
 * it to their listeners. No VPN server or tun interface is reachable here, so no tunnel is opened
 * and a connection stays in the connecting state until it ends.
 */
public class IsaacVPNService extends VpnService {
    private static final String COMMAND_DISCONNECT = "disconnect";
    private static final String CHANNEL = "vpn";

    public interface VpnStateListener {
        void registerListener(VpnClient client);

        void onInfoUpdate(VpnInfo info);

        PendingIntent createNotificationIntent(int flags);
    }

    /**
     * Status starts IDLE, becomes CONNECTING on each connect and DISCONNECTED on reset; nothing
     * sets it back to IDLE.
     */
    public enum VpnStatus { IDLE, CONNECTING, DISCONNECTED }

    /** The values of a connection request; a reported copy also carries its state. */
    public static class VpnInfo implements Cloneable {
        /**
         * The request values are read from the intent once. withState sets status and setting only
         * on a copy, so the config held by the client keeps a null status and a false setting.
         */
        public final String source, autologin, args, userData, providerData, content, username,
                password, session, proxyHost, proxyPort, proxyAuth, certData, keyData, challenge,
                response;
        public final boolean random, rememberCredentials;
        public VpnStatus status;
        public boolean setting;

        VpnInfo(Intent intent) {
            // Every extra key is this shared prefix plus a per-field suffix; a missing string
            // extra reads as null and a missing boolean as false.
            final String p = StringCipher.decrypt(-202228862344414L);
            source = intent.getStringExtra(p + StringCipher.decrypt(-202435020774622L));
            autologin = intent.getStringExtra(p + StringCipher.decrypt(-202473675480286L));
            args = intent.getStringExtra(p + StringCipher.decrypt(-202529510055134L));
            userData = intent.getStringExtra(p + StringCipher.decrypt(-202581049662686L));
            providerData = intent.getStringExtra(p + StringCipher.decrypt(-202649769139422L));
            random = intent.getBooleanExtra(p + StringCipher.decrypt(-202718488616158L), false);
            content = intent.getStringExtra(p + StringCipher.decrypt(-202830157765854L));
            username = intent.getStringExtra(p + StringCipher.decrypt(-202864517504222L));
            password = intent.getStringExtra(p + StringCipher.decrypt(-202894582275294L));
            session = intent.getStringExtra(p + StringCipher.decrypt(-202920352079070L));
            proxyHost = intent.getStringExtra(p + StringCipher.decrypt(-202980481621214L));
            proxyPort = intent.getStringExtra(p + StringCipher.decrypt(-203010546392286L));
            proxyAuth = intent.getStringExtra(p + StringCipher.decrypt(-203053496065246L));
            rememberCredentials = intent.getBooleanExtra(p + StringCipher.decrypt(-203096445738206L), false);
            certData = intent.getStringExtra(p + StringCipher.decrypt(-203165165214942L));
            keyData = intent.getStringExtra(p + StringCipher.decrypt(-203220999789790L));
            challenge = intent.getStringExtra(p + StringCipher.decrypt(-203263949462750L));
            response = intent.getStringExtra(p + StringCipher.decrypt(-203315489070302L));
        }

        /**
         * A shallow field copy is enough because the copied strings are immutable; VpnInfo
         * implements Cloneable, so the catch cannot be reached.
         */
        VpnInfo withState(VpnStatus status, boolean setting) {
            try {
                VpnInfo info = (VpnInfo) clone();
                info.status = status;
                info.setting = setting;
                return info;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A running connection. */
    public static class VpnClient {
        final VpnInfo config;
        final VpnStats stats;

        VpnClient(VpnInfo config) {
            this.config = config;
            stats = new VpnStats(config);
        }
    }

    public static class VpnStats {
        /**
         * Taken when the VpnClient is built, so each connect restarts the count; getSeconds
         * truncates, e.g. 5999 ms gives 5.
         */
        private final long started = SystemClock.elapsedRealtime();
        private final boolean keyChain;

        VpnStats(VpnInfo config) {
            // Cert "c" with a null or empty key gives true; cert "c" with key "k", or no cert at
            // all, gives false.
            keyChain = !TextUtils.isEmpty(config.certData) && TextUtils.isEmpty(config.keyData);
        }

        public int getSeconds() {
            return (int) ((SystemClock.elapsedRealtime() - started) / 1000);
        }

        /** A certificate came without its key, so the key must be chosen from the key chain. */
        public boolean needsKeyChain() {
            return keyChain;
        }
    }

    public static class VpnNetworkInfo {
        public final NetworkInfo network;

        VpnNetworkInfo(NetworkInfo network) {
            this.network = network;
        }
    }

    public class VpnBinder extends Binder {
        public IsaacVPNService getService() {
            return IsaacVPNService.this;
        }
    }

    private final IBinder binder = new VpnBinder();
    /**
     * Listeners are called in registration order, and registering the same listener twice keeps
     * one entry.
     */
    private final Set<VpnStateListener> listeners = new LinkedHashSet<>();
    private VpnStatus status = VpnStatus.IDLE;
    /**
     * client is non-null exactly while a connection is active; info keeps the last reported
     * snapshot even after a reset.
     */
    private VpnClient client;
    private VpnInfo info;

    @Override
    public IBinder onBind(Intent intent) {
        // Binds with any other action get VpnService's own binding instead of the local binder.
        if (StringCipher.decrypt(-201511602805982L).equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // One action logs a start, another connects with the intent's extras, and a third carries
        // a command text; any other action does nothing.
        if (StringCipher.decrypt(-204256086908126L).equals(action)) {
            // The log is cleared before the start line is added, so with the flag set only that
            // line remains.
            if (intent.getBooleanExtra(StringCipher.decrypt(-204389230894302L), false)) {
                LogCache.clear();
            }
            LogCache.add("VPN service started");
        } else if (StringCipher.decrypt(-202314761690334L).equals(action)) {
            connect(new VpnInfo(intent));
        } else if (StringCipher.decrypt(-205385663306974L).equals(action)) {
            String command = intent.getStringExtra(StringCipher.decrypt(-205535987162334L));
            if (COMMAND_DISCONNECT.equals(command)) {
                resetVpn();
            } else {
                LogCache.add("Command ignored: " + command);
            }
        }
        return START_NOT_STICKY;
    }

    private void connect(VpnInfo config) {
        // A new connect replaces any current client without a reset, so the statistics restart and
        // no DISCONNECTED report is sent in between.
        client = new VpnClient(config);
        status = VpnStatus.CONNECTING;
        LogCache.add("Connecting: " + config.source);
        PendingIntent content = null;
        // Each listener gets the client before the snapshot is reported. The notification's tap
        // intent comes from the first listener, and with no listeners it stays null.
        for (VpnStateListener listener : listeners) {
            listener.registerListener(client);
            if (content == null) {
                content = listener.createNotificationIntent(PendingIntent.FLAG_IMMUTABLE);
            }
        }
        // The snapshot is reported with setting false, so a setting applied to an earlier
        // connection is not carried over.
        report(config.withState(status, false));
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(config.source)
                .setContentIntent(content)
                .build());
    }

    private void report(VpnInfo update) {
        // Stored before the loop, so a listener that calls getVpnInfo during its callback already
        // sees the new snapshot.
        info = update;
        for (VpnStateListener listener : listeners) {
            listener.onInfoUpdate(update);
        }
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
        // A late listener is caught up with the current client and then the last snapshot, in the
        // same order connect uses; before any connect, or after a reset, it gets nothing.
        if (client != null) {
            listener.registerListener(client);
            listener.onInfoUpdate(info);
        }
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public VpnStatus getStatus() {
        return status;
    }

    public VpnInfo getVpnConfig() {
        return client != null ? client.config : null;
    }

    public VpnInfo getVpnInfo() {
        return info;
    }

    public VpnStats getStatistics() {
        return client != null ? client.stats : null;
    }

    public boolean isVpnActive() {
        return client != null;
    }

    public void resetVpn() {
        if (client != null) {
            client = null;
            status = VpnStatus.DISCONNECTED;
            LogCache.add("Disconnected");
            stopForeground(STOP_FOREGROUND_REMOVE);
            // The snapshot keeps the setting value last applied; only the status changes.
            report(info.withState(status, info.setting));
        }
    }

    /**
     * Only the listener passed in is told, not the registered ones; with no client the value is
     * dropped.
     */
    public void applyBoolean(boolean value, VpnStateListener listener) {
        if (client != null) {
            info = info.withState(status, value);
            LogCache.add("Setting applied: " + value);
            listener.onInfoUpdate(info);
        }
    }

    public VpnNetworkInfo getNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return new VpnNetworkInfo(manager.getActiveNetworkInfo());
    }
}
