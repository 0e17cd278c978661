/*
 * Shows the preference screen from R.xml.preferences and applies each change at once. While the
 * screen is resumed it listens on the default shared preferences. Each changed key is copied into
 * static fields of WssServiceMain or turns the autostart receiver component on or off, and keys it
 * does not know are ignored.
 */
package com.belravia.wifiroamingfix;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class WssActSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Fetched in onResume; onPause uses it to unregister.
	 */
	SharedPreferences vPreferences;

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
       FLog.i();
	   super.onCreate(savedInstanceState);
       addPreferencesFromResource(R.xml.preferences);
	}

    @Override
    public void onResume() {
        super.onResume();
        FLog.i();

        // Set up a listener whenever a key changes
        vPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered only while resumed, so changes are applied while this screen is visible.
        vPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        FLog.i();
        vPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs,
            String key) {
        FLog.i();
       
    	// Autostart defaults to true; the chosen state enables or disables WssRxStartup, and
    	// DONT_KILL_APP keeps the running app alive while the setting changes.
    	if (key.equals("pref_autostart")) {
        	int vNewstate = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        	if (sharedPrefs.getBoolean("pref_autostart" , true)) {
                Toast.makeText(getApplicationContext(), "Enabled autostart", Toast.LENGTH_SHORT).show();
            	vNewstate = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            } else {            	
                Toast.makeText(getApplicationContext(), "Disabled autostart", Toast.LENGTH_SHORT).show();
            	vNewstate = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            }
	    	ComponentName vComp = new ComponentName(getApplicationContext(), WssRxStartup.class);
            getPackageManager().setComponentEnabledSetting(vComp,
	                vNewstate,  PackageManager.DONT_KILL_APP);
     	} 
    	else
         if (key.equals("pref_SlowChange")) {
            // SlowChange defaults to false when absent.
            if (sharedPrefs.getBoolean("pref_SlowChange" , false)) {
                WssServiceMain.sPrefSlowChange = true;
            } else {
                WssServiceMain.sPrefSlowChange = false;
            }
    	} else

        if (key.equals("pref_ShowNotification")) {
            if (sharedPrefs.getBoolean("pref_ShowNotification" , true)) {
                WssServiceMain.sPrefShowNotification = true;
                // Turning notifications on asks the service to post one right away through
                // mSendNotificationNow.
                WssServiceMain.mSendNotificationNow = true;
            } else {
                WssServiceMain.sPrefShowNotification = false;
                // Turning them off cancels the notification with the service's NOTIFICATION id.
                NotificationManager vNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Removes only the service's notification.
                vNM.cancel(WssServiceMain.NOTIFICATION);
            }
    	} else if (key.equals("pref_GoodSignalLevel")){
            // The level is stored as a string, so it is parsed here; with no stored value it is
            // -65.
            WssServiceMain.sPrefGoodSignalLevel = Integer.parseInt(sharedPrefs.getString("pref_GoodSignalLevel", "-65"));
        }
	 	
     } 

}
