/*
 * Robolectric tests of WssServiceMain's roaming state machine. Each test starts the service
 * connected through AP1 and feeds it scan results or Wi-Fi broadcasts one at a time. It then
 * checks sMainState, the BSSID pinned in HomeNet's configuration and the notification text. A move
 * pins the chosen AP's BSSID in the configuration, saves it and enables the network; reaching that
 * AP resets the pin to a quoted empty string.
 */
package com.belravia.wifiroamingfix;

import static com.belravia.wifiroamingfix.WssServiceMain.WssState.STATE_AP_CONNECTED;
import static com.belravia.wifiroamingfix.WssServiceMain.WssState.STATE_AP_RESELECTION;
import static com.belravia.wifiroamingfix.WssServiceMain.WssState.STATE_AP_SELECTION;
import static com.belravia.wifiroamingfix.WssServiceMain.WssState.STATE_INITIAL;
import static com.belravia.wifiroamingfix.WssServiceMain.WssState.STATE_WIFI_DISABLED;
import static com.belravia.wifiroamingfix.WssServiceMain.WssState.STATE_WIFI_REBOOT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import org.junit.Before;
import org.junit.Test;

public class WssServiceMainTest extends WifiPhone {

    /**
     * The network ids of Neighbour and HomeNet, as assigned after Forgotten is removed.
     */
    int home;
    int neighbour;

    @Before
    public void networks() {
        // A forgotten network leaves network ids that differ from the positions in the list.
        int forgotten = network("Forgotten");
        neighbour = network("Neighbour");
        home = network(SSID);
        wifi.removeNetwork(forgotten);
    }

    /** Creates the service and lets its first tick find the phone connected through AP1. */
    private void startConnected(int rssi) throws Exception {
        connect(AP1, rssi, SupplicantState.COMPLETED);
        createService(new Intent(app, WssServiceMain.class));
        tick();
        // The first tick must find the COMPLETED connection; every test below starts from that
        // state.
        assertEquals(STATE_AP_CONNECTED, WssServiceMain.sMainState);
    }

    /** A scan finds these access points. */
    private void scanned(ScanResult... aps) {
        scan(aps);
        // The broadcast makes the service read the staged results, as it would after a real scan.
        send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private void pin(int networkId, String bssid) {
        WifiConfiguration config = config(networkId);
        // A BSSID in the configuration holds the network to that AP, and updateNetwork stores it
        // in the shadow.
        config.BSSID = bssid;
        wifi.updateNetwork(config);
    }

    @Test
    public void roamsToTheStrongestAccessPointOfItsNetwork() throws Exception {
        startConnected(-75);
        // AP2 is 15 dB stronger than the current -75 dBm; the Neighbour's -40 dBm is ignored
        // because its SSID differs.
        scanned(ap(SSID, AP1, -75, 2412), ap(SSID, AP2, -60, 2437), ap("Neighbour", NEIGHBOUR_AP, -40, 2462));

        assertEquals(STATE_AP_RESELECTION, WssServiceMain.sMainState);
        assertEquals(AP2, config(home).BSSID);
        assertTrue(shadowOf(wifi).wasConfigurationSaved());
        // HomeNet's id, not its list position, is the one enabled.
        assertEquals(home, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        // ch=6 comes from AP2's 2437 MHz.
        assertEquals("Connecting  | HomeNet " + AP2 + " -60dBm, ch=6", notificationText());

        // Connected to AP2: the pin is cleared and the ongoing notification names the network.
        connect(AP2, -60, SupplicantState.COMPLETED);
        send(supplicant(SupplicantState.COMPLETED));
        tick();
        assertEquals(STATE_AP_CONNECTED, WssServiceMain.sMainState);
        // Once connected to the chosen AP, the pin is reset to a quoted empty string.
        assertEquals("\"\"", config(home).BSSID);
        assertEquals("\"HomeNet\" 6 | " + AP2 + " 192.168.1.23", notificationText());
        assertTrue(shadowOf(notification()).isOngoing());
        // Tapping the notification opens the main screen.
        assertEquals(StrongestActivity.class.getName(),
                shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void movesOnlyWhenTheStrongestBeatsTheMarginBelowTheGoodLevel() throws Exception {
        startConnected(-70);
        // 7 dB better does not beat the hysteresis of 8.
        scanned(ap(SSID, AP1, -70, 2412), ap(SSID, AP2, -63, 2437));
        assertEquals(STATE_AP_CONNECTED, WssServiceMain.sMainState);
        // At the good level the phone stays, however strong the other access point.
        scanned(ap(SSID, AP1, -65, 2412), ap(SSID, AP2, -40, 2437));
        assertEquals(STATE_AP_CONNECTED, WssServiceMain.sMainState);
        // No network was ever enabled, so neither case attempted a move.
        assertNull(shadowOf(wifi).getLastEnabledNetwork());
        // Below the weak level the margin is 5, so 6 dB better is enough.
        scanned(ap(SSID, AP1, -86, 2412), ap(SSID, AP2, -80, 2437));
        assertEquals(STATE_AP_RESELECTION, WssServiceMain.sMainState);
        assertEquals(AP2, config(home).BSSID);
    }

    @Test
    public void slowChangeWaitsForTwoScansThatAgree() throws Exception {
        startConnected(-75);
        // The flag is set directly on the static field that the settings screen writes.
        WssServiceMain.sPrefSlowChange = true;
        // The first scan ranks AP1 strongest and the next ranks AP2; because they disagree,
        // nothing moves.
        scanned(ap(SSID, AP1, -60, 2412), ap(SSID, AP2, -75, 2437));
        scanned(ap(SSID, AP1, -75, 2412), ap(SSID, AP2, -60, 2437));
        assertEquals(STATE_AP_CONNECTED, WssServiceMain.sMainState);
        // A second scan ranking AP2 strongest agrees with the previous one, so the move happens.
        scanned(ap(SSID, AP1, -75, 2412), ap(SSID, AP2, -60, 2437));
        assertEquals(STATE_AP_RESELECTION, WssServiceMain.sMainState);
    }

    @Test
    public void lostConnectionSelectsTheStrongestAfterDiscardingTwoScans() throws Exception {
        startConnected(-75);
        // The counter is static and not reset, so the test reads it first and checks the increase.
        int lost = WssServiceMain.mWifiLostConnCounter;
        send(supplicant(SupplicantState.DISCONNECTED));
        assertEquals(STATE_AP_SELECTION, WssServiceMain.sMainState);
        assertEquals(lost + 1, WssServiceMain.mWifiLostConnCounter);
        assertEquals(WssServiceMain.mAppName + " | Scanning...", notificationText());

        // Each discarded scan starts the next one; the third picks the strongest outright.
        int received = WssServiceMain.mWifiRxScanCount;
        // One broadcast yields three received scans: each discarded scan requests another, whose
        // results come from the same staged list within the same settle.
        scanned(ap(SSID, AP1, -75, 2412), ap(SSID, AP2, -71, 2437));
        assertEquals(received + 3, WssServiceMain.mWifiRxScanCount);
        assertEquals(STATE_AP_RESELECTION, WssServiceMain.sMainState);
        // AP2 wins on -71 against -75, a 4 dB gap that the 5 dB margin of the connected state
        // would reject.
        assertEquals(AP2, config(home).BSSID);
    }

    @Test
    public void wifiDisabledAndEnabledMoveToAndFromTheDisabledState() throws Exception {
        startConnected(-52);
        scanned(ap(SSID, AP1, -52, 2437), ap(SSID, AP2, -71, 2412));
        // The tick after the scan posts the ongoing notification.
        tick();
        assertEquals("\"HomeNet\" 6 | " + AP1 + " 192.168.1.23", notificationText());

        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals(STATE_WIFI_DISABLED, WssServiceMain.sMainState);
        tick();
        // While Wi-Fi is off, the scan period becomes 30000 ms.
        assertEquals(30000, service.mScanPeriod);
        assertEquals(WssServiceMain.mAppName + " | Off", notificationText());

        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // Re-enabling restarts from the initial state, not from the earlier connected one.
        assertEquals(STATE_INITIAL, WssServiceMain.sMainState);
    }

    @Test
    public void stuckInTheInitialStateClearsPinsThenSwitchesWifiOffAndOn() throws Exception {
        pin(home, AP1);
        pin(neighbour, NEIGHBOUR_AP);
        // Both networks are pinned and the phone stays SCANNING at -90 dBm, so the service never
        // reaches a connected state.
        connect(AP1, -90, SupplicantState.SCANNING);
        createService(new Intent(app, WssServiceMain.class));
        for (int i = 1; i <= 3; i++) {
            tick();
        }
        // Three ticks in the initial state leave the pins alone.
        assertEquals(AP1, config(home).BSSID);
        tick();
        // The fourth tick clears the pins of every configured network, not only HomeNet.
        assertEquals("\"\"", config(home).BSSID);
        assertEquals("\"\"", config(neighbour).BSSID);
        assertTrue(shadowOf(wifi).wasConfigurationSaved());

        tick();
        tick();
        // Two more ticks, six in all, reach the Wi-Fi reboot state.
        assertEquals(STATE_WIFI_REBOOT, WssServiceMain.sMainState);
        tick();
        // The next tick turns Wi-Fi off and counts one reboot.
        assertFalse(wifi.isWifiEnabled());
        assertEquals(1, WssServiceMain.mWifiRebootCounter);
        tick();
        // The tick after that turns Wi-Fi back on and returns to the initial state.
        assertTrue(wifi.isWifiEnabled());
        assertEquals(STATE_INITIAL, WssServiceMain.sMainState);
    }
}
