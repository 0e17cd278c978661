/*
 * Shows the main status screen and keeps it current from static fields of WssServiceMain. On
 * create it starts the service if its running flag is false. While the screen is resumed, a Timer
 * fires RefreshTimerTask, which binds to the service. Once connected, refreshText picks a message
 * from the service state and the binding is dropped at once, so each tick binds anew. The options
 * menu stops the service and exits, or opens the settings, info or about screens.
 */
package com.belravia.wifiroamingfix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class StrongestActivity extends Activity {


   /**
    * Passed as the STRING_WIFIINFO extra when the info menu item opens WssActInfoscreen.
    */
   String mWifiInfostr2 = "no detailed info yet";
   /**
    * Created in each onResume and cancelled in onPause, since a cancelled Timer cannot be
    * scheduled again.
    */
   Timer vRefreshTimer;

   /**
    * Joins the two intro string resources and the given text with blank lines; an empty argument
    * leaves just the intro.
    */
   public void printMainscreen(String pTextStr){
       FLog.i();
       TextView textView = (TextView)findViewById(R.id.intro_text);
       textView.setText(this.getText(R.string.main_first) + "\n\n" +
               this.getText(R.string.main_body) +"\n\n" + pTextStr);
   }

   WssServiceMain mService;
   /**
    * True from onServiceConnected until the unbind at the end of that callback; refreshInfo binds
    * only while it is false.
    */
   boolean mBound = false;

   @Override
   public void onCreate(Bundle savedInstanceState) {
       FLog.i();

       if (WssServiceMain.running == false){
           Intent svc = new Intent(this, WssServiceMain.class);
           startService(svc);
       }

       // When the launcher starts the app while this activity is not the root of its task, it
       // finishes at once rather than stacking a second copy over the existing screen.
       if ( !isTaskRoot() ) {
           Intent intent = getIntent();
           String intentAction = intent.getAction();
           if ( intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN) ) {
               // super.onCreate is still called before finish, as Android requires it in every
               // onCreate.
               super.onCreate(savedInstanceState); finish(); return; }
       }

       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_strongest);

	   // Checked once per creation; while that package is present, refreshText shows an error
	   // instead of AP counts.
	   wifiStrongestInstalled = isAppInstalled("com.belravia.wifistrongestsignal"); 	// Read once per lifetime

   }

   ServiceConnection mConnection = new ServiceConnection() {

       @Override
       public void onServiceConnected(ComponentName className,
               IBinder service) {
           FLog.i();
    	   // We've bound to LocalService, cast the IBinder and get LocalService instance
           WssServiceMain.LocalBinder binder = (WssServiceMain.LocalBinder) service;
           mService = binder.getService();
           mBound = true;
           // The refresh runs here on the main thread, where the TextView may be changed, and then
           // the binding is released right away.
           StrongestActivity.this.refreshText();
           unbindService(StrongestActivity.this.mConnection);
           StrongestActivity.this.mBound = false;
       }

       @Override
       public void onServiceDisconnected(ComponentName arg0) {
           FLog.i();
    	   StrongestActivity.this.mBound = false;
           Toast.makeText(getApplicationContext(), "onServDis", Toast.LENGTH_LONG).show();
       }
       };

       @Override
       public void onStart() {
           super.onStart();
           FLog.i();
       }

       @Override
       public void onStop() {
           super.onStop();
           FLog.i();
    	   // Unbind from the service
    	   if (mBound) {
    	      // Releases a binding still held when the activity leaves the screen.
    	      unbindService(mConnection);
    	      mBound = false;
    	   }
       }

       @Override
       public void onResume() {
           super.onResume();
           FLog.i();
           printMainscreen("");

           // start the timer
           vRefreshTimer = new Timer();
           // First run comes 1500 ms after resuming, then every 8000 ms, on the Timer's own
           // background thread.
           vRefreshTimer.schedule(new RefreshTimerTask(), 1500, 8000);
       }

       @Override
       public void onPause() {
           super.onPause();
           FLog.i();
           // cancel the timer
           if (vRefreshTimer != null) {
             vRefreshTimer.cancel();
             // purge drops the cancelled task from the Timer's queue.
             vRefreshTimer.purge();
           }
       }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        FLog.i();
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_strongest, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        FLog.i();

        switch (item.getItemId()) {
            case R.id.menu_exit:
		         // Exit stops the background service as well as closing this screen.
		         stopService(new Intent(this, WssServiceMain.class));
                 finish();
                 break;
            case R.id.menu_settings:        // open preferences activity
                 Intent intentSettings = new Intent(this, WssActSettings.class);
                 startActivity(intentSettings);
                 break;
            case R.id.menu_info:        // open secondary activity
                 Intent intentInfo = new Intent(this, WssActInfoscreen.class);
                 intentInfo.putExtra("STRING_WIFIINFO", mWifiInfostr2);
                 startActivity(intentInfo);
                 break;
            case R.id.menu_about:        // open secondary activity
            	Intent intentAbout = new Intent(this, WssActAboutscreen.class);
            	intentAbout.putExtra("STRING_WIFIINFO", "Version");
                startActivity(intentAbout);
                 break;
            // Unknown items go to the superclass, whose result is returned.
            default: res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    public void updatePreferences() {
        FLog.i();
          // open preferences activity
          Intent settingsActivity = new Intent(getBaseContext(), WssActSettings.class);
          startActivity(settingsActivity);
    }

    /**
     * Opens the system Wi-Fi settings; the scan list is only logged when the service has one.
     */
    public void buttonClick(View view) {
        if (WssServiceMain.mNewestScanListMy != null)
            FLog.i(WssServiceMain.mNewestScanListMy.toString() + " " + WssServiceMain.sMainState + " " + WssServiceMain.mNewestScanListMy.size());

        Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        startActivity(i);

    }


    /**
     * Falls through a chain of checks: a service that is not running or not in STATE_AP_CONNECTED
     * keeps the default prompt, and an installed Wifi Strongest Signal gives an error. Otherwise,
     * with an SSID and a scan list, 1 AP gives a warning and 3 APs give "Found 3 APs in your
     * network", while an empty list keeps the default prompt.
     */
    public void refreshText(){
        String vWifiInfostr = "Connect to your network using Android Wifi settings";

        if (WssServiceMain.running == false)
            FLog.i("State not initialized" + WssServiceMain.sMainState);
        else

        if (WssServiceMain.sMainState != WssServiceMain.WssState.STATE_AP_CONNECTED)
            FLog.i("Not connected, state=" + WssServiceMain.sMainState);
        else
		if (wifiStrongestInstalled)
			vWifiInfostr = "Error - first uninstall Wifi Strongest Signal!";

        else if ((WssServiceMain.WSS.sCurrSSID != null) && (WssServiceMain.mNewestScanListMy != null)) {
            String strSSID = WssServiceMain.WSS.sCurrSSID;
            int vNumAP = WssServiceMain.mNewestScanListMy.size();
            if (vNumAP == 1)
            	vWifiInfostr = "Attention! Only one AP found in your network: \"" + strSSID +"\"\n\n" ;
            else if (vNumAP > 1)
            	vWifiInfostr = "Found " + WssServiceMain.mNewestScanListMy.size() + " APs in your network: \"" + strSSID +"\"\n\n" ;
        }

        printMainscreen(vWifiInfostr);
    }

    /**
     * Called from the timer thread; BIND_AUTO_CREATE creates the service if it is not running, and
     * the reply arrives in mConnection.
     */
    public void refreshInfo() {
        if (mBound == false){
            Intent svc = new Intent(this, WssServiceMain.class);
            bindService(svc, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    //=========================================================================================================

	boolean wifiStrongestInstalled = false;
	
    class RefreshTimerTask extends TimerTask {
      @Override
      public void run() {
        FLog.i();
    	StrongestActivity.this.refreshInfo();
      }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try
        {
        	pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        	app_installed = false;
        }
        return app_installed ;
	}

}
