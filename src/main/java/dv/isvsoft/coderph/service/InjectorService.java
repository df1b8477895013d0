/*
 * Reads two integer settings from the app's shared preferences and logs them, first when a start
 * request carries the expected action and again on each later refresh. The running flag is set by
 * a matching start and never cleared, and it gates refresh, so refresh does nothing before such a
 * start. Bound clients reach refresh through the binder's service instance.
 */
package dv.isvsoft.coderph.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import dv.isvsoft.coderph.MainApplication;
import dv.isvsoft.coderph.util.StringCipher;

import net.openvpn.openvpn.LogCache;

/**
 * The injector service: runs with the two settings read from the app's preferences. The server
 * behind the injector is not reachable here, so it does no network work.
 */
public class InjectorService extends Service {
    public class InjectorBinder extends Binder {
        public InjectorService getService() {
            return InjectorService.this;
        }
    }

    private final IBinder binder = new InjectorBinder();
    private boolean running;
    private int first;
    private int second;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (StringCipher.decrypt(-201863790124254L).equals(intent.getAction())) {
            running = true;
            readSettings("started");
        }
        return START_NOT_STICKY;
    }

    public void refresh() {
        if (running) {
            readSettings("refreshed");
        }
    }

    private void readSettings(String event) {
        SharedPreferences prefs = MainApplication.getSharedPrefs();
        // A key that is absent reads as 0, so before either key is written the log line ends "with
        // 0, 0".
        first = prefs.getInt(StringCipher.decrypt(-201803660582110L), 0);
        second = prefs.getInt(StringCipher.decrypt(-201833725353182L), 0);
        LogCache.add("Injector " + event + " with " + first + ", " + second);
    }
}
