/*
 * Gives VPN client activities a shared base that binds to the VPN service and the injector
 * service, keeps the bound instances in fields, and forwards queries and commands to them. Callers
 * call bindServices first. The VPN connection callback then stores the service, registers this
 * activity as its listener and calls onServiceBound; after that, getters such as getVpnInfo or
 * getStatistics return live data instead of null. Commands that start or configure the VPN travel
 * as Intents through startService rather than through the binder, so they do not wait for binding.
 * unbindServices removes the listener and releases both bindings.
 */
package dv.isvsoft.coderph;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AppCompatActivity;

import dv.isvdev.j2udpnet.R;
import dv.isvsoft.coderph.util.StringCipher;
import dv.isvsoft.coderph.service.InjectorService;
import dv.isvsoft.coderph.service.IsaacVPNService;

import net.openvpn.openvpn.ConfigSettings;
import net.openvpn.openvpn.LogCache;

/**
 * Base activity class for VPN client activities.
 */
public abstract class BaseVpnActivity extends AppCompatActivity implements IsaacVPNService.VpnStateListener {
    /**
     * Set by the VPN connection callback and cleared on disconnect or unbind; every accessor below
     * checks it for null, so each answers null, false or nothing while unbound.
     */
    private IsaacVPNService vpnService = null;
    /**
     * Set only by injectorConnection; updateInjector skips the refresh while it is null.
     */
    private InjectorService injectorService = null;
    /**
     * True from bindServices until unbindServices, so a second unbindServices call does not unbind
     * the connections again.
     */
    private boolean servicesBound = false;
    private SharedPreferences prefs;

    static {
        StringCipher.decrypt(-208095787670750L);
    }

    /**
     * Hours are not wrapped at 24: 90061 gives 25 hours, 1 minute (1501 % 60) and 1 second (90061
     * % 60), formatted with the text from StringCipher.
     */
    protected static String formatDuration(int totalSeconds) {
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        return String.format(StringCipher.decrypt(-206059973172446L), hours, minutes, seconds);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // prefs is read by startInjector and updateInjector, so those must not run before onCreate
        // has set it.
        LogCache.initLogCache();
        prefs = MainApplication.getSharedPrefs();
    }

    /**
     * Returns null rather than a status while no VPN service is bound.
     */
    protected IsaacVPNService.VpnStatus getConnectionState() {
        return vpnService != null ? vpnService.getStatus() : null;
    }

    private ServiceConnection vpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // The cast holds because the binding intent in bindServices targets IsaacVPNService,
            // whose binder is a VpnBinder.
            IsaacVPNService.VpnBinder binder = (IsaacVPNService.VpnBinder) service;
            vpnService = binder.getService();
            Log.d(StringCipher.decrypt(-200991911763166L), StringCipher.decrypt(-201069221174494L) + vpnService.toString());
            // The listener is registered and the field is set before onServiceBound runs, so
            // subclass code in that hook can already use the getters and receive callbacks.
            vpnService.registerListener(BaseVpnActivity.this);
            onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(StringCipher.decrypt(-201198070193374L), StringCipher.decrypt(-201275379604702L));
            // Only the reference is dropped here; the binding stays registered until
            // unbindServices releases it.
            vpnService = null;
        }
    };

    private ServiceConnection injectorConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            InjectorService.InjectorBinder binder = (InjectorService.InjectorBinder) service;
            injectorService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            injectorService = null;
        }
    };

    protected void unbindServices() {
        Log.d(StringCipher.decrypt(-201618976988382L), StringCipher.decrypt(-201696286399710L));
        // The listener is removed before unbinding so the service stops calling back into an
        // activity that is going away.
        if (vpnService != null) {
            vpnService.unregisterListener(this);
            vpnService = null;
        }
        // Both connections stay registered from bindServices until here, even after a service
        // disconnects, and are unbound once.
        if (servicesBound) {
            servicesBound = false;
            unbindService(vpnConnection);
            unbindService(injectorConnection);
        }
    }

    /**
     * Empty hook that subclasses override to act once the VPN service is available; it runs from
     * the connection callback.
     */
    protected void onServiceBound() {
    }

    /**
     * The boolean extra tells the service whether to reset its logs; startVpn is the caller here.
     */
    protected Intent createServiceIntent(boolean resetLogs) {
        return new Intent(this, IsaacVPNService.class)
                .setAction(StringCipher.decrypt(-204256086908126L))
                .putExtra(StringCipher.decrypt(-204389230894302L), resetLogs);
    }

    /**
     * True for the IME next or done codes, or for an unknown key code on the first down event
     * only; repeats, up events and a null event give false, so one press confirms once.
     */
    protected boolean isConfirmKey(int keyCode, KeyEvent event) {
        return (keyCode == EditorInfo.IME_ACTION_NEXT) ||
                (keyCode == EditorInfo.IME_ACTION_DONE) ||
                ((keyCode == KeyEvent.KEYCODE_UNKNOWN) && event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getRepeatCount() == 0);
    }

    /**
     * Goes through startService, so the command reaches the service whether or not this activity
     * is bound.
     */
    protected void sendCommand(String command) {
        startService(new Intent(this, IsaacVPNService.class)
                .setAction(StringCipher.decrypt(-205385663306974L))
                .putExtra(StringCipher.decrypt(-205535987162334L), command));
    }

    /**
     * This listener method and the two that follow do nothing by default; createNotificationIntent
     * returns null unless a subclass overrides it.
     */
    @Override
    public void registerListener(IsaacVPNService.VpnClient client) {
        //do nothing by default
    }

    @Override
    public void onInfoUpdate(IsaacVPNService.VpnInfo info) {
        // handler for configuration updates, do nothing by default
    }


    @Override
    public PendingIntent createNotificationIntent(int flags) {
        return null;
    }

    protected IsaacVPNService.VpnInfo getVpnInfo() {
        return vpnService != null ? vpnService.getVpnInfo() : null;
    }

    /**
     * The refresh is skipped only when the first preference is 0 and the second is 6; for example,
     * 1 and 6, or 0 and 5, both trigger it. This is the same gate that startInjector uses.
     */
    protected void updateInjector()
    {
        if (prefs.getInt( StringCipher.decrypt(-201919624699102L),0) != 0
                ||prefs.getInt(StringCipher.decrypt(-201949689470174L),0)!=6)
        {
            if (injectorService != null) {
                injectorService.refresh();
            }
        }
    }


    protected IsaacVPNService.VpnStats getStatistics(){
        return vpnService != null ? vpnService.getStatistics() : null;
    }

    /**
     * Does nothing while unbound; no error is reported.
     */
    public void resetVpn(){
        if (vpnService != null) {
            vpnService.resetVpn();
        }
    }
    protected IsaacVPNService.VpnInfo getVpnConfig(){
        return vpnService != null ? vpnService.getVpnConfig() : null;
    }

    protected boolean isVpnActive(){
        return vpnService != null && vpnService.isVpnActive();
    }

    protected String getResourceString(int id) {
        return getResources().getString(id);
    }

    protected void startVpn(boolean resetLogs) {
        Log.d(StringCipher.decrypt(-204496605076702L), StringCipher.decrypt(-204573914488030L));
        startService(createServiceIntent(resetLogs));
    }

    /**
     * BIND_AUTO_CREATE creates each service if it is not already running, so binding alone can
     * bring them up.
     */
    protected void bindServices() {
        // Bind to InjectorService
        bindService(new Intent(this, InjectorService.class),
                injectorConnection, Context.BIND_AUTO_CREATE);

        // Bind to VpnService
        bindService(new Intent(this, IsaacVPNService.class).setAction(StringCipher.decrypt(-201511602805982L)),
                vpnConnection, Context.BIND_AUTO_CREATE |
                        Context.BIND_IMPORTANT);
        // Set as soon as the bind requests are made, before either connection callback has run, so
        // the getters can still return null at this point.
        servicesBound = true;
    }

    /**
     * If the package lookup throws, the fallback version text and code 0 are kept, and the build
     * type, version name and code are formatted anyway.
     */
    protected String buildVersionString(String buildType) {
        String version = StringCipher.decrypt(-201979754241246L);
        int code = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
            code = info.versionCode;
        }
        catch (Exception ex) {
            Log.e(StringCipher.decrypt(-201996934110430L), StringCipher.decrypt(-202074243521758L), ex);
        }
        return String.format(StringCipher.decrypt(-202190207638750L), buildType, version, code);
    }

    /**
     * Each put runs only when the contains check before it fails, so a second call leaves entries
     * found by those checks unchanged instead of overwriting them.
     */
    protected void applyDefaultSettings(ConfigSettings settings) {
        if (!settings.contains(StringCipher.decrypt(-206291901406430L))) {
            settings.put(StringCipher.decrypt(-206334851079390L), StringCipher.decrypt(-206377800752350L));
        }
        if (!settings.contains(StringCipher.decrypt(-206416455458014L))) {
            settings.put(StringCipher.decrypt(-206437930294494L), StringCipher.decrypt(-206459405130974L));
        }
        if (!settings.contains(StringCipher.decrypt(-206493764869342L))) {
            settings.put(StringCipher.decrypt(-206549599444190L), StringCipher.decrypt(-206605434019038L));
        }
        if (!settings.contains(StringCipher.decrypt(-206618318920926L))) {
            settings.put(StringCipher.decrypt(-206691333364958L), StringCipher.decrypt(-206764347808990L));
        }
        if (!settings.contains(StringCipher.decrypt(-206781527678174L))) {
            settings.put(StringCipher.decrypt(-206888901860574L), StringCipher.decrypt(-206996276042974L));
        }
        if (!settings.contains(StringCipher.decrypt(-207030635781342L))) {
            settings.putBoolean(StringCipher.decrypt(-207090765323486L), false);
        }
        if (!settings.contains(StringCipher.decrypt(-207150894865630L))) {
            settings.putBoolean(StringCipher.decrypt(-207236794211550L), false);
        }
        if (!settings.contains(StringCipher.decrypt(-207322693557470L))) {
            settings.putBoolean(StringCipher.decrypt(-207442952641758L), true);
        }
    }

    /**
     * Passes this activity along with the value; has no effect while unbound.
     */
    protected void applyBooleanSetting(boolean value) {
        if (vpnService != null) {
            vpnService.applyBoolean(value, this);
        }
    }

    /**
     * The positive button's listener is empty, so pressing it only closes the dialog.
     */
    protected void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.f1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
    }

    /**
     * Receives the alias picked in chooseKeyAlias, a fixed string when the user declines, or null
     * when no prompt was needed.
     */
    protected interface SelectionCallback {
        void onResult(String selection);
    }

    /**
     * Starts the injector under the same preference gate as updateInjector: both values at 0 and 6
     * respectively keep it from starting.
     */
    protected void startInjector() {
        if (prefs.getInt( StringCipher.decrypt(-201803660582110L),0) != 0
                ||prefs.getInt(StringCipher.decrypt(-201833725353182L),0)!=6)
        {
            startService(new Intent(this, InjectorService.class)
                    .setAction(StringCipher.decrypt(-201863790124254L)));
        }
    }

    protected IsaacVPNService.VpnNetworkInfo getNetworkInfo(){
        return vpnService != null ? vpnService.getNetworkInfo() : null;
    }

    protected void startVpnWithConfig(String source, String content, String username,
                                 String password, String session, String proxyHost,
                                 String proxyPort, String proxyAuth, boolean rememberCredentials,
                                 String certData, String keyData, String challenge, String response,
                                 String args, String userData, String providerData, boolean random,
                                 String autologin) {

        // Shared prefix prepended to every extra key below, so the service reads all parameters
        // under one prefix.
        final String p = StringCipher.decrypt(-202228862344414L);

        Intent intent = new Intent(this, IsaacVPNService.class)
                .setAction(StringCipher.decrypt(-202314761690334L))
                .putExtra(p + StringCipher.decrypt(-202435020774622L), source)
                .putExtra(p+ StringCipher.decrypt(-202473675480286L), autologin)
                .putExtra(p+StringCipher.decrypt(-202529510055134L), args)
                .putExtra(p+StringCipher.decrypt(-202581049662686L), userData)
                .putExtra(p+StringCipher.decrypt(-202649769139422L), providerData)
                .putExtra(p+StringCipher.decrypt(-202718488616158L), random)
                .putExtra(p + StringCipher.decrypt(-202830157765854L), content)
                .putExtra(p + StringCipher.decrypt(-202864517504222L), username)
                .putExtra(p + StringCipher.decrypt(-202894582275294L), password)
                .putExtra(p + StringCipher.decrypt(-202920352079070L), session)
                .putExtra(p + StringCipher.decrypt(-202980481621214L), proxyHost)
                .putExtra(p + StringCipher.decrypt(-203010546392286L), proxyPort)
                .putExtra(p + StringCipher.decrypt(-203053496065246L), proxyAuth)
                .putExtra(p + StringCipher.decrypt(-203096445738206L), rememberCredentials)
                .putExtra(p + StringCipher.decrypt(-203165165214942L), certData)
                .putExtra(p + StringCipher.decrypt(-203220999789790L), keyData)
                .putExtra(p + StringCipher.decrypt(-203263949462750L), challenge)
                .putExtra(p + StringCipher.decrypt(-203315489070302L), response);

        // Registers the listener again, as the connection callback did, before the start intent is
        // sent, so updates from this start reach the activity.
        if (vpnService != null) {
            vpnService.registerListener(this);
        }
        startService(intent);
        // Logs only the source; credentials and other fields are not written to the log.
        Log.d(StringCipher.decrypt(-203392798481630L), StringCipher.decrypt(-203470107892958L) + source);
    }

    /**
     * Prompts only when the stats say a KeyChain key is needed; otherwise the callback gets null
     * at once, including when stats is null. Confirming opens the system alias picker, and
     * declining reports a fixed string.
     */
    protected void chooseKeyAlias(IsaacVPNService.VpnStats stats, final SelectionCallback callback) {
        // new Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, such as the main thread.
        final Handler handler = new Handler();
        // KeyChain reports the chosen alias off the main thread; hand it back through the handler
        final KeyChainAliasCallback aliasCallback = new KeyChainAliasCallback() {
            @Override
            public void alias(final String alias) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(alias);
                    }
                });
            }
        };
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Offers the one key type listed, with no issuer filter, host, port (-1) or
                    // preselected alias.
                    KeyChain.choosePrivateKeyAlias(BaseVpnActivity.this, aliasCallback,
                            new String[] {StringCipher.decrypt(-201494422936798L)}, null, null, -1, null);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // Declining reports this fixed value directly on the main thread, without
                    // going through the handler.
                    callback.onResult(StringCipher.decrypt(-201408523590878L));
                    break;
                }
            }
        };
        if (stats != null && stats.needsKeyChain()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.hf)
                    .setMessage(R.string.hd)
                    .setPositiveButton(R.string.hg, listener)
                    .setNegativeButton(R.string.he, listener).show();
        }
        else {
            // Answered synchronously, unlike the picker path, which answers later through the
            // handler.
            callback.onResult(null);
        }
    }
}
