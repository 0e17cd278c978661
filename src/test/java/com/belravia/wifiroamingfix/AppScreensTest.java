/*
 * Robolectric tests of the app's screens and its boot path, run on WifiPhone's simulated Wi-Fi:
 * the main screen, the options menu, the settings, info and about screens, and the boot receiver.
 * Each test first stages networks, the connection and scan results. It then opens screens with
 * open and creates the service from the intent a screen started. tick runs one scan-timer pass by
 * hand and settle drains the main looper, so assertions follow the order of those calls. Screens
 * that refresh on their own timer are waited on with short real sleeps or by advancing the looper
 * clock.
 */
package com.belravia.wifiroamingfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

public class AppScreensTest extends WifiPhone {

    /** HomeNet with two access points in range, the phone connected to the stronger one. */
    private void homeNetInRange() throws Exception {
        network(SSID);
        // Office is configured but never scanned, so only lists built from the configured networks
        // show it.
        network("Office");
        connect(AP1, -52, SupplicantState.COMPLETED);
        // The Neighbour AP is stronger than AP2 but has another SSID, so the main screen counts 2
        // APs, not 3.
        scan(ap(SSID, AP1, -52, 2437), ap(SSID, AP2, -71, 2412), ap("Neighbour", NEIGHBOUR_AP, -60, 2462));
    }

    /**
     * The service running, connected to HomeNet. Its first tick starts a scan, whose results
     * broadcast the tick's settle delivers.
     */
    private void serviceOnHomeNet() throws Exception {
        homeNetInRange();
        createService(new Intent(app, WssServiceMain.class));
        tick();
    }

    private StrongestActivity launch() {
        // Resolving the launcher intent and checking its class tests the package's declared launch
        // entry, not a hand-built intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StrongestActivity.class.getName(), launch.getComponent().getClassName());
        return open(StrongestActivity.class, launch).get();
    }

    private static String status(StrongestActivity screen) {
        // Tests match only the start or end of this text.
        return ((TextView) screen.findViewById(R.id.intro_text)).getText().toString();
    }

    private void refresh(StrongestActivity screen) {
        // Runs one pass of the screen's refresh task on the test thread instead of waiting for its
        // schedule, then drains what it posted.
        screen.new RefreshTimerTask().run();
        settle();
    }

    private void check(WssActSettings settings, String key, boolean checked) {
        ((CheckBoxPreference) settings.findPreference(key)).setChecked(checked);
        settle();
    }

    @Test
    public void mainScreenStartsTheServiceAndShowsTheAccessPointsFound() throws Exception {
        homeNetInRange();
        StrongestActivity screen = launch();
        // Opening the main screen must start the service, and the test creates the service from
        // that very intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WssServiceMain.class.getName(), started.getComponent().getClassName());
        createService(started);
        // Until the screen's timer refreshes, the status holds only the fixed intro text.
        tick();
        assertTrue(status(screen).startsWith(app.getString(R.string.main_first) + "\n\n" + app.getString(R.string.main_body)));

        // The screen's own timer binds to the service and redraws the status line, 1.5 s after
        // the screen opened and then every 8 s.
        for (int i = 0; i < 100 && !status(screen).contains("Found"); i++) {
            // Real sleeps are needed because the timer is not driven by the looper alone; 100
            // tries of 100 ms bound the wait at about ten seconds.
            Thread.sleep(100);
            settle();
        }
        // Two APs are counted: AP1 and AP2 of HomeNet.
        assertTrue(status(screen).endsWith("\n\nFound 2 APs in your network: \"HomeNet\"\n\n"));
    }

    @Test
    public void statusLineWhenNotConnectedWithOneApAndWithTheOtherAppInstalled() throws Exception {
        network(SSID);
        connect(AP1, -52, SupplicantState.COMPLETED);
        // Only one HomeNet AP is in range, which leads to the single-AP warning below.
        scan(ap(SSID, AP1, -52, 2437));
        StrongestActivity screen = launch();
        createService(shadowOf(app).getNextStartedService());
        // Before the service's first tick the status still shows the connect hint, even though
        // WifiInfo reports COMPLETED; after the tick it shows the one-AP warning.
        refresh(screen);
        assertTrue(status(screen).endsWith("\n\nConnect to your network using Android Wifi settings"));
        tick();
        refresh(screen);
        assertTrue(status(screen).endsWith("\n\nAttention! Only one AP found in your network: \"HomeNet\"\n\n"));

        // With this package installed, a newly launched main screen shows the uninstall error
        // instead of the AP status.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.belravia.wifistrongestsignal";
        shadowOf(app.getPackageManager()).installPackage(other);
        // Clearing the record of started services lets the next assertion see whether the second
        // screen starts the service again.
        shadowOf(app).clearStartedServices();
        StrongestActivity second = launch();
        assertNull("the running service is not started again", shadowOf(app).getNextStartedService());
        refresh(second);
        assertTrue(status(second).endsWith("\n\nError - first uninstall Wifi Strongest Signal!"));
    }

    @Test
    public void launcherTapOnATaskThatHoldsTheMainScreenFinishesTheNewCopy() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<StrongestActivity> copy = Robolectric.buildActivity(StrongestActivity.class, launch);
        // The new copy is not the task root, so its onCreate finishes it at once.
        shadowOf(copy.get()).setIsTaskRoot(false);
        copy.create();
        assertTrue(copy.get().isFinishing());
        // Android throws SuperNotCalledException when onCreate leaves this unset.
        assertTrue(ReflectionHelpers.<Boolean>getField(copy.get(), "mCalled"));
        // This copy was built directly rather than through open, so closeAll would not destroy it.
        copy.destroy();
    }

    @Test
    public void wifiSettingsButtonOpensTheSystemWifiSettings() {
        StrongestActivity screen = launch();
        screen.findViewById(R.id.button1).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void optionsMenuOpensTheScreensAndExitStopsTheService() {
        StrongestActivity screen = launch();
        Menu menu = new RoboMenu(screen);
        assertTrue(screen.onCreateOptionsMenu(menu));
        // Four items: exit at position 0 and the three screen entries that the loop checks.
        assertEquals(4, menu.size());
        int[] items = {R.id.menu_settings, R.id.menu_info, R.id.menu_about};
        int[] titles = {R.string.menu_settings, R.string.menu_info, R.string.menu_about};
        Class<?>[] screens = {WssActSettings.class, WssActInfoscreen.class, WssActAboutscreen.class};
        // The three arrays are matched by index: item id, expected title and the screen it must
        // start.
        for (int i = 0; i < items.length; i++) {
            assertEquals(app.getString(titles[i]), menu.findItem(items[i]).getTitle().toString());
            assertTrue(shadowOf(screen).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(app.getString(R.string.menu_exit), menu.getItem(0).getTitle().toString());
        // Exit stops the service by intent and finishes the main screen.
        shadowOf(screen).clickMenuItem(R.id.menu_exit);
        assertEquals(WssServiceMain.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void settingsGoStraightIntoTheRunningService() throws Exception {
        serviceOnHomeNet();
        // By the second tick the notification is showing, so hiding it below can be observed.
        tick();
        assertNotNull(notification());
        WssActSettings settings = open(WssActSettings.class, null).get();
        // The boot receiver's component, whose enabled state follows pref_autostart.
        ComponentName boot = new ComponentName(app, WssRxStartup.class);

        check(settings, "pref_autostart", false);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(boot));
        check(settings, "pref_autostart", true);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(boot));
        check(settings, "pref_SlowChange", true);
        // The settings screen writes straight into WssServiceMain's static fields, so the running
        // service sees the change without a restart.
        assertTrue(WssServiceMain.sPrefSlowChange);
        ((ListPreference) settings.findPreference("pref_GoodSignalLevel")).setValue("-75");
        settle();
        // The list value "-75", a string, arrives as the int -75.
        assertEquals(-75, WssServiceMain.sPrefGoodSignalLevel);

        check(settings, "pref_ShowNotification", false);
        assertNull(notification());
        // A tick after hiding must not post the notification again.
        tick();
        assertNull(notification());
        check(settings, "pref_ShowNotification", true);
        tick();
        // The title is the quoted SSID plus channel 6 (2437 MHz); the text is the BSSID and the IP
        // address.
        assertEquals("\"HomeNet\" 6 | " + AP1 + " 192.168.1.23", notificationText());
    }

    @Test
    public void infoScreenShowsTheConnectionAndRefreshes() throws Exception {
        serviceOnHomeNet();
        TextView info = open(WssActInfoscreen.class, null).get().findViewById(R.id.infoscreen);
        // settle lets the screen's first fill show the current connection.
        settle();
        String shown = info.getText().toString();
        assertTrue(shown, shown.startsWith(app.getString(R.string.info_hello) + "\n\nSSID: \"HomeNet\"\nBSSID: " + AP1
                + "\nState: COMPLETED\nDetailed: OBTAINING_IPADDR\nIP Address: 192.168.1.23\nSpeed: 72 Mbit/s"
                + "\nWss State:STATE_AP_CONNECTED\n"));
        assertTrue(shown, shown.contains("\nChannel:6\nLevel RSSI: -52 dBm\n"));
        // The last line lists HomeNet's APs strongest first: channel 6 at -52 dBm, then channel 1
        // (2412 MHz) at -71 dBm.
        assertTrue(shown, shown.endsWith("\n\n[ch 6: -52dBm] [ch 1: -71dBm] "));

        // The connection drops: the next refresh, 1.5 s later, shows the hint and the networks.
        scan();
        // After an empty scan and a DISCONNECTED supplicant broadcast, the screen keeps its old
        // text until its next refresh.
        send(supplicant(SupplicantState.DISCONNECTED));
        assertEquals(shown, info.getText().toString());
        // Advancing the main looper clock by 1.5 s fires that refresh without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        shown = info.getText().toString();
        assertTrue(shown, shown.contains("\n\nConnect to your network using Android Wifi settings\nList of networks:\n"));
        // Office shows up although the scan is empty, so this list comes from the configured
        // networks.
        assertTrue(shown, shown.contains("\"HomeNet\"") && shown.contains("\"Office\""));
    }

    @Test
    public void aboutScreenShowsTheVersionAndTheHomePageLink() {
        StrongestActivity screen = launch();
        shadowOf(screen).clickMenuItem(R.id.menu_about);
        // Opens the about screen from the intent that the menu item started.
        TextView about = open(WssActAboutscreen.class, shadowOf(screen).getNextStartedActivity()).get()
                .findViewById(R.id.aboutscreen);
        String shown = about.getText().toString();
        assertTrue(shown, shown.startsWith(app.getString(R.string.about_hello) + "\n\nVersion = 1.0\n\n"
                + app.getString(R.string.about_text)));
        assertTrue(shown, shown.endsWith(app.getString(R.string.about_text2)));
        URLSpan[] links = ((Spanned) about.getText()).getSpans(0, shown.length(), URLSpan.class);
        // The first link span in the text carries the home page address.
        assertEquals("http://www.belravia.com", links[0].getURL());
    }

    @Test
    public void bootStartsTheService() {
        // The implicit boot broadcast reaches WssRxStartup, which starts the service.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        settle();
        assertEquals(WssServiceMain.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Another broadcast to the receiver starts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED).setClass(app, WssRxStartup.class));
        settle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
