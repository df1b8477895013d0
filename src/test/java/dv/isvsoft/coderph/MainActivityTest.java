/*
 * Drives MainActivity against the two real services under Robolectric, with the test doing the
 * system's part. Before each test the service instances are registered as binding targets. deliver
 * hands each intent the activity started to that service's onStartCommand, so a start takes effect
 * only after deliver runs. ListeningActivity records, in order, the client handed over, each
 * status and setting update, and its bound callback, so tests can check what the VPN service
 * pushed and when. Log checks use the last line or a line count taken earlier, because LogCache is
 * one shared process-wide list.
 */
package dv.isvsoft.coderph;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import dv.isvdev.j2udpnet.R;
import dv.isvsoft.coderph.service.InjectorService;
import dv.isvsoft.coderph.service.IsaacVPNService;
import dv.isvsoft.coderph.service.IsaacVPNService.VpnInfo;
import dv.isvsoft.coderph.service.IsaacVPNService.VpnStatus;
import dv.isvsoft.coderph.util.StringCipher;

import net.openvpn.openvpn.ConfigSettings;
import net.openvpn.openvpn.LogCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** MainActivity, noting what the VPN service tells it. */
    public static class ListeningActivity extends MainActivity {
        /**
         * For a running connection the entries come as "client", then "CONNECTING false", then
         * "bound" from the activity's own bound callback.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void registerListener(IsaacVPNService.VpnClient client) {
            events.add("client");
        }

        @Override
        public void onInfoUpdate(VpnInfo info) {
            events.add(info.status + " " + info.setting);
        }

        @Override
        protected void onServiceBound() {
            events.add("bound");
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private IsaacVPNService vpn;
    private InjectorService injector;

    /** The host's part: the real services, bound where the activity asks for them. */
    @Before
    public void hostServices() {
        vpn = Robolectric.setupService(IsaacVPNService.class);
        injector = Robolectric.setupService(InjectorService.class);
        // Only an intent carrying this action matches the VPN service's binding, which mirrors its
        // onBind rule; the injector binds with a plain intent.
        bindable(new Intent(app, IsaacVPNService.class).setAction(StringCipher.decrypt(-201511602805982L)), vpn);
        bindable(new Intent(app, InjectorService.class), injector);
    }

    private void bindable(Intent intent, Service service) {
        // The service's onBind runs here once, and its binder is handed to any connection that
        // binds with an equal intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    private ActivityController<ListeningActivity> open() {
        return Robolectric.buildActivity(ListeningActivity.class).setup();
    }

    /** The host's part: each intent the app started goes to its service's onStartCommand. */
    private void deliver() {
        // Drains the queue of started intents; any component not ending in InjectorService goes to
        // the VPN service, always with startId 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            (intent.getComponent().getClassName().endsWith("InjectorService") ? injector : vpn)
                    .onStartCommand(intent, 0, 1);
        }
    }

    /** Connects a profile whose values tell its tag and their place; returns them in order. */
    private List<Object> connect(BaseVpnActivity activity, String t, boolean flag, String key) {
        // Each string is its tag plus its argument position, e.g. tag "a" gives "a0" to "a17",
        // while positions 8, 10 and 16 take flag, key and !flag, so a value that lands in the
        // wrong field shows up as a mismatch.
        activity.startVpnWithConfig(t + 0, t + 1, t + 2, t + 3, t + 4, t + 5, t + 6, t + 7, flag, t + 9, key,
                t + 11, t + 12, t + 13, t + 14, t + 15, !flag, t + 17);
        deliver();
        return Arrays.asList(t + 0, t + 1, t + 2, t + 3, t + 4, t + 5, t + 6, t + 7, flag, t + 9, key,
                t + 11, t + 12, t + 13, t + 14, t + 15, !flag, t + 17);
    }

    private static List<Object> values(VpnInfo i) {
        // This order follows the startVpnWithConfig argument order, e.g. the ninth argument is
        // rememberCredentials and the seventeenth is random.
        return Arrays.asList(i.source, i.content, i.username, i.password, i.session, i.proxyHost,
                i.proxyPort, i.proxyAuth, i.rememberCredentials, i.certData, i.keyData, i.challenge,
                i.response, i.args, i.userData, i.providerData, i.random, i.autologin);
    }

    private static String lastLine() {
        List<String> lines = LogCache.getLines();
        return lines.get(lines.size() - 1);
    }

    @Test
    public void startBindsBothServicesAndListensBeforeBoundUntilItStops() {
        ActivityController<ListeningActivity> first = open();
        connect(first.get(), "a", true, "key");
        ActivityController<ListeningActivity> second = open();
        ListeningActivity activity = second.get();
        // The second activity is caught up with the first one's connection when it registers,
        // before its own bound callback runs.
        assertEquals(Arrays.asList("client", "CONNECTING false", "bound"), activity.events);
        // Four connections: each of the two open activities binds both services.
        assertEquals(4, shadowOf(app).getBoundServiceConnections().size());

        second.stop();
        // After the stop and this repeated unbind, only this activity's two connections count as
        // unbound.
        activity.unbindServices();
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        // Once unbound, the activity answers null even though the service is still CONNECTING.
        assertNull(activity.getConnectionState());
        first.get().resetVpn();
        // The DISCONNECTED report from the other activity's reset does not reach this one, so its
        // events stay at three.
        assertEquals(3, activity.events.size());
    }

    @Test
    public void startVpnClearsTheLogOnlyWhenAsked() {
        ListeningActivity activity = open().get();
        LogCache.add("earlier");
        // A start with the flag off keeps earlier lines; with the flag on, the log is cleared
        // first.
        activity.startVpn(false);
        deliver();
        assertTrue(LogCache.getLines().contains("earlier"));
        activity.startVpn(true);
        deliver();
        assertFalse(LogCache.getLines().contains("earlier"));
    }

    @Test
    public void eachProfileConnectsAndReportsItsOwnValues() {
        ListeningActivity activity = open().get();
        List<Object> a = connect(activity, "a", true, "key");
        assertEquals(a, values(activity.getVpnConfig()));
        assertEquals(VpnStatus.CONNECTING, activity.getConnectionState());
        assertTrue(activity.isVpnActive());
        // Key "key" comes with cert "a9", so no key chain is needed; profile b has a null key with
        // cert "b9", so it does need one.
        assertFalse(activity.getStatistics().needsKeyChain());
        assertNotNull(shadowOf(vpn).getLastForegroundNotification());
        // Idling the main looper for 5 s moves the clock that SystemClock.elapsedRealtime reads,
        // so getSeconds gives exactly 5.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(5, activity.getStatistics().getSeconds());

        // Connecting again without a reset replaces the client, so both the config and the last
        // snapshot now hold the b values.
        List<Object> b = connect(activity, "b", false, null);
        assertEquals(b, values(activity.getVpnConfig()));
        assertEquals(b, values(activity.getVpnInfo()));
        assertTrue(activity.getStatistics().needsKeyChain());
        assertEquals(app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo(),
                activity.getNetworkInfo().network);
    }

    @Test
    public void onlyTheEndingCommandOrResetEndsTheConnection() {
        ListeningActivity activity = open().get();
        connect(activity, "a", true, "key");
        // Any command other than the disconnect text is only logged, so the connection stays
        // active.
        activity.sendCommand("status");
        deliver();
        assertTrue(activity.isVpnActive());
        assertEquals("Command ignored: status", lastLine());

        activity.sendCommand("disconnect");
        deliver();
        assertFalse(activity.isVpnActive());
        assertEquals(VpnStatus.DISCONNECTED, activity.getConnectionState());
        assertNull(activity.getStatistics());
        // Disconnecting takes the service out of the foreground it entered on connect.
        assertTrue(shadowOf(vpn).isForegroundStopped());

        connect(activity, "b", true, "key");
        // Calling resetVpn directly has the same effect as the disconnect command, and the kept
        // snapshot shows DISCONNECTED.
        activity.resetVpn();
        assertFalse(activity.isVpnActive());
        assertEquals(VpnStatus.DISCONNECTED, activity.getVpnInfo().status);
    }

    @Test
    public void booleanSettingGoesToTheRunningConnection() {
        ListeningActivity activity = open().get();
        // With nothing connected the setting is dropped and no snapshot exists yet.
        activity.applyBooleanSetting(true);
        assertNull(activity.getVpnInfo());

        connect(activity, "a", true, "key");
        activity.applyBooleanSetting(true);
        assertEquals("CONNECTING true", activity.events.get(activity.events.size() - 1));
        assertTrue(activity.getVpnInfo().setting);
        // Only the reported snapshot carries the setting; the config is a separate object and
        // keeps false.
        assertFalse(activity.getVpnConfig().setting);
    }

    @Test
    public void unboundEveryGetterAnswersNothingAndUpdateInjectorWaits() {
        open().get().startInjector();
        deliver();
        // Only create() runs, not start, so this activity never binds and each getter gives its
        // empty answer.
        ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class).create().get();
        assertNull(activity.getConnectionState());
        assertNull(activity.getVpnInfo());
        assertNull(activity.getVpnConfig());
        assertNull(activity.getStatistics());
        assertNull(activity.getNetworkInfo());
        assertFalse(activity.isVpnActive());
        int lines = LogCache.getLines().size();
        // The injector is running from the earlier activity, yet without a binding updateInjector
        // adds no log line.
        activity.updateInjector();
        assertEquals(lines, LogCache.getLines().size());
    }

    @Test
    public void injectorStartsBehindItsGateAndRefreshesOnlyWhenRunning() {
        ListeningActivity activity = open().get();
        int lines = LogCache.getLines().size();
        // Before the injector has been started, updateInjector adds no log line.
        activity.updateInjector();
        assertEquals(lines, LogCache.getLines().size());

        activity.startInjector();
        deliver();
        assertEquals("Injector started with 0, 0", lastLine());
        SharedPreferences prefs = MainApplication.getSharedPrefs();
        prefs.edit().putInt(StringCipher.decrypt(-201803660582110L), 4).commit();
        // Only the first key was changed, to 4, so the refresh logs 4, 0.
        activity.updateInjector();
        assertEquals("Injector refreshed with 4, 0", lastLine());

        prefs.edit().putInt(StringCipher.decrypt(-201803660582110L), 0)
                .putInt(StringCipher.decrypt(-201833725353182L), 6).commit();
        // With the first value 0 and the second 6, startInjector queues no start intent at all.
        activity.startInjector();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void defaultSettingsAreWrittenOnlyWhereTheirKeyIsAbsent() {
        SharedPreferences prefs = MainApplication.getSharedPrefs();
        // A value is written under one key before the defaults run; the checks then find another
        // key still absent, a third filled with its default string and a boolean default set to
        // true.
        prefs.edit().putString(StringCipher.decrypt(-206291901406430L), "mine").commit();
        open().get().applyDefaultSettings(new ConfigSettings(prefs));
        assertFalse(prefs.contains(StringCipher.decrypt(-206334851079390L)));
        assertEquals(StringCipher.decrypt(-206459405130974L),
                prefs.getString(StringCipher.decrypt(-206437930294494L), null));
        assertTrue(prefs.getBoolean(StringCipher.decrypt(-207442952641758L), false));
    }

    @Test
    public void confirmKeysAreImeActionsOrAFirstUnknownKeyDown() {
        ListeningActivity activity = open().get();
        int unknown = KeyEvent.KEYCODE_UNKNOWN;
        assertTrue(activity.isConfirmKey(EditorInfo.IME_ACTION_NEXT, null));
        assertTrue(activity.isConfirmKey(EditorInfo.IME_ACTION_DONE, null));
        // IME_ACTION_NEXT and IME_ACTION_DONE pass without an event. Otherwise only a down event
        // for KEYCODE_UNKNOWN with repeat count 0 passes, so repeat 1, an up event, no event, or
        // an ENTER down all fail.
        assertTrue(activity.isConfirmKey(unknown, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, unknown, 0)));
        assertFalse(activity.isConfirmKey(unknown, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, unknown, 1)));
        assertFalse(activity.isConfirmKey(unknown, new KeyEvent(KeyEvent.ACTION_UP, unknown)));
        assertFalse(activity.isConfirmKey(unknown, null));
        assertFalse(activity.isConfirmKey(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
    }

    @Test
    public void messageDialogShowsTitleMessageAndItsButton() {
        open().get().showMessageDialog("Title", "Message");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertEquals("f1", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void keyChoiceAsksOnlyWhenTheKeyChainIsNeeded() {
        ListeningActivity activity = open().get();
        List<String> results = new ArrayList<>();
        // With no statistics, the answer recorded is null.
        activity.chooseKeyAlias(null, results::add);
        // A null key with a cert makes needsKeyChain true, so the next call shows a dialog.
        connect(activity, "a", true, null);
        activity.chooseKeyAlias(activity.getStatistics(), results::add);
        // Declining records a fixed alias text once the main looper runs. Accepting instead
        // launches the system key chain chooser and records nothing yet, so results stay at two.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(null, StringCipher.decrypt(-201408523590878L)), results);

        activity.chooseKeyAlias(activity.getStatistics(), results::add);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("com.android.keychain.CHOOSER", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(2, results.size());
    }

    @Test
    public void resourceTextIsTheNamedString() {
        assertEquals("hd", open().get().getResourceString(R.string.hd));
    }
}
