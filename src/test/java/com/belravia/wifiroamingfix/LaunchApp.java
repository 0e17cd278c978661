/*
 * A single runnable example that stages the HomeNet Wi-Fi, opens whatever activity the launcher
 * intent names, and creates and starts the service that activity requested. It then waits in real
 * time for the status to report the APs, and prints the status and the notification text. It
 * asserts nothing, so its output is only for reading.
 */
package com.belravia.wifiroamingfix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start example: Robolectric plays the phone and Android, and this class does the part of
 * Android's work that Robolectric leaves out, creating and starting the service that the main
 * screen starts, and handing its binder to the screen's bindService.
 * Run it with: mvn -q test -Dtest=LaunchApp
 */
public class LaunchApp extends WifiPhone {

    @Test
    public void launch() throws Exception {
        // The phone's Wi-Fi: network HomeNet with two access points in range, connected to the
        // stronger one, and a neighbour's network.
        network(SSID);
        connect(AP1, -52, SupplicantState.COMPLETED);
        scan(ap(SSID, AP1, -52, 2437), ap(SSID, AP2, -71, 2412), ap("Neighbour", NEIGHBOUR_AP, -60, 2462));

        // The launcher starts the package's launch activity, which starts the service.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is read from the intent rather than named in code, so the example follows
        // whatever the package declares.
        Activity screen = open(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).get();
        createService(shadowOf(app).getNextStartedService());
        // Unlike the other tests, this delivers onStartCommand and idles the looper without
        // settle, so the service's own scan timer is never cancelled and runs.
        serviceController.startCommand(0, 1);

        // The main looper and the app's own timers run until the main screen's refresh, 1.5 s and
        // then every 8 s, shows the access points found, at most ten seconds.
        TextView status = screen.findViewById(R.id.intro_text);
        for (int i = 0; i < 100 && !status.getText().toString().contains("Found"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("== Main screen\n" + status.getText());
        // This prints null if no notification was posted within the wait.
        System.out.println("== Notification\n" + notificationText());
    }
}
