package dv.isvsoft.coderph;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application: gives the app's screens and services its shared preferences.
 */
public class MainApplication extends Application {
    private static MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The instance is null until onCreate has run, so this must not be called before then.
     */
    public static SharedPreferences getSharedPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }
}
