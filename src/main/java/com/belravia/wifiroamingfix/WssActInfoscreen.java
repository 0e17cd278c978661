/*
 * Shows live Wi-Fi details read from WssServiceMain and its WifiManager, refreshed every 1500 ms
 * while the screen is resumed. A Runnable posted to a Handler calls refreshText and reposts
 * itself, and onPause removes it. When the service is not in STATE_AP_CONNECTED the screen lists
 * configured networks; otherwise it shows connection info, service counters and the scan results.
 */
package com.belravia.wifiroamingfix;

import android.app.Activity;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.Timer;

public class WssActInfoscreen extends Activity {

    /**
     * Runs on the UI thread through mHandler and schedules its own next run, so it repeats until
     * its callbacks are removed.
     */
    private Runnable mUpdate = new Runnable() {
      public void run() {
        refreshText();
        mHandler.postDelayed(this, 1500);      // update screen
      }
    };
    // Need handler for callbacks to the UI thread
    private Handler mHandler;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FLog.i();
        setContentView(R.layout.activity_infoscreen);
        textView = (TextView)findViewById(R.id.infoscreen);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        printMainscreen("Getting info ...");
    }

    TextView textView;
    Timer vRefreshTimer;

    @Override
    public void onResume() {
       super.onResume();
       FLog.i();
       printMainscreen("");
       // A new Handler is made on each resume, bound to the main looper because onResume runs on
       // the main thread.
       mHandler = new Handler();
       mHandler.post(mUpdate);      // run our UI refresher
    }

    @Override
    public void onPause() {
       super.onPause();
       FLog.i();
       mHandler.removeMessages(0);      // Stop the periodic update
       // Removing mUpdate stops the self-reposting loop.
       mHandler.removeCallbacks(mUpdate);
    }

    /**
     * Puts the info_hello resource and a blank line before the given text.
     */
    private void printMainscreen(String pTextStr) {
        CharSequence vTextChars = TextUtils.concat(this.getText(R.string.info_hello),
                "\n\n", pTextStr);
        if (textView == null)
            FLog.i("Error - textView=null");
        else {
            FLog.i("updating screen");
            textView.setText(vTextChars);
        }
    }

    private void refreshText(){
        String vWifiInfostr = "Connect to your network using Android Wifi settings";

        // Not connected gives the default prompt plus the configured network list when WifiManager
        // is available. Connected but without an SSID, a WifiManager or connection info leaves the
        // default prompt as it is.
        if (WssServiceMain.sMainState != WssServiceMain.WssState.STATE_AP_CONNECTED) {
            FLog.i("Not connected, state=" + WssServiceMain.sMainState);
            if (WssServiceMain.mWifiManager != null)
                vWifiInfostr = vWifiInfostr + "\nList of networks:\n" + WssServiceMain.mWifiManager.getConfiguredNetworks();
        }
        else
        if ((WssServiceMain.WSS.sCurrSSID != null) && (WssServiceMain.mWifiManager != null)) {
            WifiInfo vCurrWifiInfo = WssServiceMain.mWifiManager.getConnectionInfo();
            if (vCurrWifiInfo != null) {
                int vCurrIP = vCurrWifiInfo.getIpAddress();
                // getIpAddress holds the first octet in the lowest byte, so 0x0101A8C0 becomes
                // 192.168.1.1.
                String ip = "" + ((vCurrIP >> 0) & 0xFF) + "." + ((vCurrIP >> 8) & 0xFF) + "." + ((vCurrIP >> 16) & 0xFF) + "." + ((vCurrIP >> 24) & 0xFF);
                String ScanListMy = "";
                if (WssServiceMain.mNewestScanListMy != null) {
                    for (ScanResult scanAP : WssServiceMain.mNewestScanListMy) {
                        // Null entries are skipped; the channel assumes 2.4 GHz spacing, so 2412
                        // MHz gives (2412-2407)/5 = 1 and 2437 MHz gives 6.
                        if (scanAP != null)
                            ScanListMy += "[ch " + (scanAP.frequency - 2407) / 5 + ": " + scanAP.level + "dBm] ";
                    }
                }
                // The state count is taken from sStateLoopCount at the ordinal of the current
                // state.
                vWifiInfostr = "SSID: " + vCurrWifiInfo.getSSID() + "\nBSSID: " + vCurrWifiInfo.getBSSID() +
                        "\nState: " + vCurrWifiInfo.getSupplicantState() +
                        "\nDetailed: " + WifiInfo.getDetailedStateOf(vCurrWifiInfo.getSupplicantState()) +
                        "\nIP Address: " + ip +
                        "\nSpeed: " + vCurrWifiInfo.getLinkSpeed() + " Mbit/s" +
                        "\nWss State:" + WssServiceMain.sMainState +
                        "\nLost IP:" + WssServiceMain.mWifiLostIPCounter + "  PropState:" + WssServiceMain.mWifiPropStateCounter + "  Lost conn:" + WssServiceMain.mWifiLostConnCounter +
                        "\nReset:" + WssServiceMain.mWifiRebootCounter + "  onCreate:" + WssServiceMain.mWifionCreateCount + "  Slowchange: " + WssServiceMain.sPrefSlowChange +
                        "\nChannel:" + WssServiceMain.sCurrAPChan + "\nLevel RSSI: " + vCurrWifiInfo.getRssi() + " dBm" +
                        "\nState count:" + WssServiceMain.sStateLoopCount[WssServiceMain.sMainState.ordinal()] + "   RX scan:" + WssServiceMain.mWifiRxScanCount + "   changes:" + WssServiceMain.mWifiChanChangeCount +
                        "\n\n" + ScanListMy;

            }
        }

        printMainscreen(vWifiInfostr);
    }

}
