/*
 * The shared base for the Robolectric tests. Before each test it resets WssServiceMain's static
 * state, and it stages Wi-Fi configuration, connection and scan results through Robolectric's
 * WifiManager shadow. It also tracks every screen and the service so that closeAll can tear them
 * down. Service work runs only when a test calls tick, and settle both drains the main looper and
 * cancels the service's scan timer. Together these let tests advance the phone one step at a time.
 */
package com.belravia.wifiroamingfix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The phone for the tests and the start example: Robolectric's Wi-Fi with network "HomeNet", the
 * app's screens and service as Android would run them, and clean-up of what outlives a test
 * (WssServiceMain's static state and the timers' threads).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WifiPhone {

    /**
     * Every connection made by connect is to HomeNet; AP1 and AP2 are its access points, and
     * NEIGHBOUR_AP belongs to another SSID.
     */
    static final String SSID = "HomeNet";
    static final String AP1 = "00:11:22:33:44:01";
    static final String AP2 = "00:11:22:33:44:02";
    static final String NEIGHBOUR_AP = "00:99:88:77:66:01";

    Application app;
    WifiManager wifi;
    WssServiceMain service;
    ServiceController<WssServiceMain> serviceController;
    /**
     * Every screen opened through open, so that closeAll can destroy it.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void resetPhone() {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // These statics outlive a test in the same JVM, so each is set back before the next test;
        // other static counters are not reset, and tests compare them by difference.
        WssServiceMain.running = false;
        WssServiceMain.sMainState = WssServiceMain.WssState.STATE_NULL;
        WssServiceMain.sLastState = WssServiceMain.WssState.STATE_NULL;
        Arrays.fill(WssServiceMain.sStateLoopCount, 0);
        WssServiceMain.WSS.sScanDiscardCounter = 0;
        WssServiceMain.WSS.sCurrSSID = "";
        WssServiceMain.sCurrAPChan = 0;
        WssServiceMain.sCurrAPlevel = -200;
        WssServiceMain.mNewestScanListMy = null;
        WssServiceMain.mSendNotificationNow = false;
        WssServiceMain.sPrefShowNotification = true;
        // A screen's bind creates the service on a phone, which Robolectric leaves out: it hands
        // the binder of the service that createService creates, even to a bind that comes first.
        serviceController = Robolectric.buildService(WssServiceMain.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WssServiceMain.class),
                serviceController.get().onBind(null));
    }

    @After
    public void closeAll() {
        for (ActivityController<?> screen : screens) {
            // Pause, stop and destroy in lifecycle order, so each screen's teardown callbacks run.
            screen.pause().stop().destroy();
        }
        // Only a service that createService created is destroyed.
        if (service != null) {
            serviceController.destroy();
        }
    }

    /** Adds a configured network and returns its network id. */
    int network(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // SSIDs are stored in double quotes, which is why the tests compare against "\"HomeNet\"".
        config.SSID = "\"" + ssid + "\"";
        // Ids come from the shadow; removing a network leaves a gap, so ids and list positions can
        // differ.
        return wifi.addNetwork(config);
    }

    WifiConfiguration config(int networkId) {
        return shadowOf(wifi).getWifiConfiguration(networkId);
    }

    /** The phone's connection to HomeNet through the access point bssid. */
    void connect(String bssid, int rssi, SupplicantState state) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is always HomeNet, whatever the bssid; the link speed of 72 and the address set
        // here are what the screens and the notification print.
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setLinkSpeed(72);
        shadowOf(info).setSupplicantState(state);
        // The address is a numeric literal, so getByName parses it without a name lookup.
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The access points in range, as a fresh list: the service sorts and filters the one it gets. */
    void scan(ScanResult... aps) {
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(aps)));
    }

    static ScanResult ap(String ssid, String bssid, int level, int frequency) {
        // Every AP reports the same capabilities; only the SSID, BSSID, level and frequency vary.
        return ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK]", level, frequency);
    }

    <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the screen is fully shown
        // before settle.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        settle();
        return controller;
    }

    /** Creates the service from the intent that started it. */
    WssServiceMain createService(Intent intent) {
        // This is the controller built in resetPhone, so the created instance is the one whose
        // binder bindService already hands out; call it only once per test.
        service = serviceController.withIntent(intent).create().get();
        return service;
    }

    /** One tick of the service's scan timer, then the broadcasts that it caused. */
    void tick() {
        // The inner task needs a created service, so createService must come first.
        service.new ScanTimerTask().run();
        settle();
    }

    void send(Intent broadcast) {
        app.sendBroadcast(broadcast);
        settle();
    }

    /**
     * Runs what waits on the main looper. The tests tick the service themselves, so the scan
     * timer that the service schedules is stopped before it fires on its own thread.
     */
    void settle() {
        // Cancelling before idle stops a timer scheduled by an earlier step, and cancelling again
        // after idle catches one that the drained messages have just scheduled.
        stopScanTimer();
        shadowOf(Looper.getMainLooper()).idle();
        stopScanTimer();
    }

    private void stopScanTimer() {
        // Before the service exists or schedules its timer, there is nothing to cancel.
        if (service != null && service.mScanTimer != null) {
            service.mScanTimer.cancel();
        }
    }

    static Intent supplicant(SupplicantState state) {
        // The cast to Parcelable selects that putExtra overload for the SupplicantState value.
        return new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state);
    }

    Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing is posted under the service's NOTIFICATION id.
        return shadowOf(nm).getNotification(WssServiceMain.NOTIFICATION);
    }

    String notificationText() {
        Notification n = notification();
        // Title and text are joined by " | ", the format every notification assertion uses.
        return n == null ? null : shadowOf(n).getContentTitle() + " | " + shadowOf(n).getContentText();
    }
}
