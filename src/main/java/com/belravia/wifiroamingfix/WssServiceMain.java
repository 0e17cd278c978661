/*
 * Runs a background service that watches the Wi-Fi connection and moves the device to a stronger
 * access point of the same SSID when one appears in scan results. A repeating Timer and a
 * BroadcastReceiver both turn events into WssMsg values and feed them to wssMainLoop, a state
 * machine over WssState whose result the callers store back into the static sMainState. Scan
 * handling goes through getAPscan and getStrongerAP, which sort and filter results and apply
 * hysteresis. When a target is chosen, doReassociate writes its BSSID into the saved network
 * configuration and reassociates, and once connected deleteBSSIDfromWifiConfig clears that BSSID
 * again. Most working state, counters and preferences are static fields shared by the timer thread
 * and the main thread, and an AtomicBoolean lets only one pass of the state machine run at a time.
 */
package com.belravia.wifiroamingfix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class WssServiceMain extends Service {

	/**
	 * Levels in dBm below this count as weak: getStrongerAP then lowers the hysteresis to 5, and
	 * the slow-change filter is bypassed.
	 */
	static int sPrefWeakSignalLevel = -80;
	/**
	 * Margin in dB by which a candidate must beat the current AP before getStrongerAP picks it,
	 * used while the current signal is not weak.
	 */
	static int sPrefHysteresis = 8;
	/**
	 * When true, getStrongerAP only returns a candidate that was also the strongest AP in the
	 * previous call, unless the current signal is weak; loaded from preferences in onCreate.
	 */
	static boolean sPrefSlowChange = false;
	static boolean sPrefShowNotification = true;

	static String mAppName;

	/**
	 * Timer periods in milliseconds for setScanPeriod: slow is the default, fast is used while
	 * connected with at least two APs of the SSID in range, and sleep is used while Wi-Fi is
	 * disabled.
	 */
	private static final int SCAN_PERIOD_SLOW = 10000;
	private static final int SCAN_PERIOD_FAST = 5000;
	private static final int SCAN_PERIOD_SLEEP = 30000;
	/**
	 * Period of the running timer, 0 when none is scheduled; setScanPeriod compares against it so
	 * an unchanged period does not reschedule.
	 */
	int mScanPeriod = 0;

	public static List<WifiConfiguration> mListWifiConfigs;
	public PendingIntent contentIntent;
	private NotificationManager mNM;
	static WifiManager mWifiManager;
	WifiManager.WifiLock mWifiLock;
	public static enum NotificationState {
		NOTIFICATION_NULL,
		NOTIFICATION_OFF,
		NOTIFICATION_SCANNING, 
		NOTIFICATION_CONNECTING,
		NOTIFICATION_CONNECTED,
	}
	/**
	 * Last notification state shown; showWifiNotification skips repeats of it unless
	 * mSendNotificationNow is set.
	 */
	private NotificationState sNotificationState = NotificationState.NOTIFICATION_NULL;

	public enum WssState {
		STATE_NULL,
		STATE_WIFI_DISABLED,
		STATE_INITIAL,
		STATE_WIFI_REBOOT,
		STATE_AP_SELECTION,
		STATE_AP_RESELECTION,
		STATE_AP_CONNECTED_WAIT_SCAN,
		STATE_AP_CONNECTED,
		STATE_TEST,
	}
	/**
	 * sMainState is the current state, written from the return of wssMainLoop; sLastState is the
	 * state of the previous pass, so sLastState != sMainState marks the first pass after a
	 * transition.
	 */
	public static WssState sMainState = WssState.STATE_NULL;
	public static WssState sLastState = WssState.STATE_NULL;

	/**
	 * One loop counter per WssState, indexed by ordinal; only MSG_SCAN_TIMER increments it and
	 * wssMainLoop zeroes a state's entry when entering that state, so it counts timer ticks spent
	 * in the current state.
	 */
	public static int[] sStateLoopCount = new int[WssState.values().length];
	/**
	 * Within this class the counters from mWifiRebootCounter to mWifiChanChangeCount are only
	 * incremented, never read for a decision; mSendNotificationNow requests a notification redraw
	 * even when the notification state is unchanged.
	 */
	public static int mWifiRebootCounter = 0;
	public static int mWifiPropStateCounter = 0;
	public static int mWifiLostIPCounter = 0;
	public static int mWifiLostConnCounter = 0;
	public static int mWifiRxScanCount = 0;
	public static int mWifionCreateCount = 0;
	public static int mWifiChanChangeCount = 0;
	public static boolean mSendNotificationNow = false;
	
	/**
	 * Configuration of the connected SSID and its position in the configured-network list, both
	 * set by updateCurrWifiConfig.
	 */
	private WifiConfiguration mCurrWifiConfig;
	private int connectedNetIndex;

	/**
	 * sScanDiscardCounter is how many scan results to throw away after a lost connection, each one
	 * triggering a fresh scan; sCurrSSID is the last non-empty SSID seen, kept across passes when
	 * none is reported.
	 */
	public static class WSS {
		static int sScanDiscardCounter = 0;
		static String sCurrSSID = "";
	}

	/**
	 * mNewestScanListMy holds only APs of the current SSID, strongest first; mNewestScanListAll
	 * holds the unfiltered results that deleteBSSIDfromWifiConfig searches for a replacement AP.
	 */
	static List<ScanResult> mNewestScanListMy;
	static List<ScanResult> mNewestScanListAll;
	public static enum WssMsg {
		MSG_SCAN_TIMER("wifistrongestsignal.MSG_SCAN_TIMER"),
		MSG_WIFI_DISABLED("wifistrongestsignal.MSG_WIFI_DISABLED"), 
		MSG_WIFI_ENABLED("wifistrongestsignal.MSG_WIFI_ENABLED"), 
		MSG_INITIAL("wifistrongestsignal.MSG_INITIAL"), 
		MSG_SCAN_RESULTS("wifistrongestsignal.MSG_SCAN_RESULTS"),
		MSG_LOST_CONNECTION("wifistrongestsignal.MSG_LOST_CONNECTION"),		
		MSG_TRYING_CONNECTION("wifistrongestsignal.MSG_TRYING_CONNECTION"),
		MSG_GOT_CONNECTION("wifistrongestsignal.MSG_GOT_CONNECTION")
		;

		private WssMsg(String message_) { }
	}

	/**
	 * Channel of the current AP derived from its frequency, 0 until a scan result sets it;
	 * sCurrAPlevel is its level from the latest scan; sCurrIPaddr is the IP seen on the previous
	 * pass, used to count dropped addresses.
	 */
	static int sCurrAPChan = 0;
	static int sCurrAPlevel = -200;
	static int sCurrIPaddr = 0;

	/**
	 * Sorts strongest first because the arguments are swapped: for results at -60 and -70, compare
	 * calls compareSignalLevel(-70, -60), which is negative, so the -60 AP sorts before the -70
	 * one.
	 */
	static final Comparator<ScanResult> BY_LEVEL = new Comparator<ScanResult>() {
		public int compare(ScanResult ar1, ScanResult ar2) {
			return WifiManager.compareSignalLevel(ar2.level,ar1.level);
		}};
		/**
		 * Strongest AP from the previous getStrongerAP call, possibly null; the slow-change filter
		 * compares each new candidate against it.
		 */
		private static ScanResult mLastStrongestAP;
		
		/**
		 * At or above this level in dBm the current AP counts as good: getStrongerAP won't switch
		 * away from it and the connected timer skips most scans.
		 */
		static int sPrefGoodSignalLevel = -65;


		/**
		 * Starts the state machine in STATE_INITIAL with sLastState at STATE_NULL, so the first
		 * pass runs the startup branch of STATE_INITIAL. The good-signal level is stored as a
		 * string preference and parsed to an int; the timer itself is only started in
		 * onStartCommand.
		 */
		@Override
		public void onCreate() {	
			running = true;
			mAppName = this.getResources().getString(R.string.app_name);

			mWifionCreateCount++;
			FLog.i();

			mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			mWifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);

			sLastState = WssState.STATE_NULL;
			sMainState = WssState.STATE_INITIAL;
			mWifiRebootCounter = 0;
			mWifiPropStateCounter = 0;

			SharedPreferences  mySharedPreferences  = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String buffinterv = mySharedPreferences.getString("pref_GoodSignalLevel","-65");
			sPrefGoodSignalLevel = Integer.parseInt(buffinterv);
			if (mySharedPreferences.getBoolean("pref_SlowChange",false)==true)
			{
				sPrefSlowChange = true;
			}
			else
			{
				sPrefSlowChange = false;
			}
			if (mySharedPreferences.getBoolean("pref_ShowNotification",true)==true)
			{
				sPrefShowNotification = true;
			}
			else
			{
				sPrefShowNotification = false;
			}

			// sNotificationState starts at NULL, so this first Off notification is not skipped as
			// a repeat.
			showWifiNotification(NotificationState.NOTIFICATION_OFF);	
			// Every Wi-Fi broadcast that mReceiver handles has to be listed here; an action
			// missing from the filter never reaches the state machine.
			IntentFilter intF = new IntentFilter();
			intF.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
			intF.addAction(android.net.wifi.WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
			intF.addAction(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			intF.addAction(android.net.wifi.WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			intF.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
			intF.addAction(android.net.wifi.WifiManager.ACTION_PICK_WIFI_NETWORK);
			registerReceiver(mReceiver, intF);
		}

		/**
		 * Cancels the timer before unregistering the receiver and setting STATE_NULL, so the timer
		 * schedules no further passes against the stopped service.
		 */
		@Override
		public void onDestroy() {
			FLog.i();
			mNM.cancel(NOTIFICATION);

			// Tell the user we stopped.
			Toast.makeText(this, mAppName+" Stopped", Toast.LENGTH_SHORT).show();	
			if (mScanTimer != null)
			{
				mScanTimer.cancel();
				mScanTimer.purge();
				mScanTimer = null;
			}
			unregisterReceiver(mReceiver);
			sMainState = WssState.STATE_NULL;
			running = false;
		}

		// Unique Identification Number for the Notification.
		// We use it on Notification start, and to cancel it.
		static final int NOTIFICATION = 300;

		/**
		 * Each start call arms the timer at the slow period; setScanPeriod leaves an existing
		 * timer alone if it already runs at that period. START_STICKY asks the system to recreate
		 * the service after it is killed.
		 */
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			FLog.i();
			FLog.i("LocalService", "Received start id " + startId + ": " + intent);

			mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

			setScanPeriod(SCAN_PERIOD_SLOW);
			return START_STICKY; // run until explicitly stopped.
		}

		Timer mScanTimer;
		/**
		 * Runs on the Timer's own thread rather than the main thread, which is why wssMainLoop is
		 * guarded by loopRunning.
		 */
		class ScanTimerTask extends TimerTask {
			public void run() {

				sMainState=wssMainLoop(WssMsg.MSG_SCAN_TIMER);
			}
		}

		/**
		 * Reschedules only when the period changes. A null timer resets mScanPeriod to 0 first, so
		 * any requested period then creates a timer. The old timer is cancelled before the new one
		 * starts, with the first tick 100 ms later; a switch from 10000 to 5000 gives ticks at 0.1
		 * s, 5.1 s, 10.1 s and so on.
		 */
		private void setScanPeriod(int newPeriod) {
			if (mScanTimer==null)
			{
				mScanPeriod = 0;
			}
			if (newPeriod!=mScanPeriod)
			{
				if (mScanTimer != null)
				{
					mScanTimer.cancel();
				}

				mScanTimer = new Timer();					
				mScanTimer.schedule(new ScanTimerTask(), 100, newPeriod);
				mScanPeriod = newPeriod;
			}
		}

		@Override
		public IBinder onBind(Intent intent) {
			FLog.i();
			return mBinder;
		}

		// Binder handed out to clients from onBind().
		public class LocalBinder extends Binder {
			/**
			 * Lets a client bound in the same process call this service directly.
			 */
			WssServiceMain getService() {
				return WssServiceMain.this;
			}
		}

		// This is the object that receives interactions from clients.
		private final IBinder mBinder = new LocalBinder();

		/**
		 * True between onCreate and onDestroy.
		 */
		static boolean running = false;
		
		/**
		 * Shorthand for states that need no AP details.
		 */
		void showWifiNotification(NotificationState pNotifState) {
			showWifiNotification(pNotifState,"","",0);
		}

		/**
		 * Builds the title and body for the requested state and posts them, unless that state is
		 * already shown and mSendNotificationNow is clear. The state is recorded before posting,
		 * so a repeated call returns early.
		 */
		void showWifiNotification(NotificationState pNotifState, String pSSID,String pBSSID, int pLevel) {
			String strTitle;
			String strBody;
			strTitle=mAppName;
			strBody = "Off";

			if (sNotificationState == pNotifState && (mSendNotificationNow==false))
				return;
			if (mWifiManager!=null)
			{
				sNotificationState = pNotifState;                
				WifiInfo info = mWifiManager.getConnectionInfo();

				switch (pNotifState)
				{
				case NOTIFICATION_NULL: 
					break;
				case NOTIFICATION_OFF: 
					break;
				case NOTIFICATION_SCANNING: 
					strBody="Scanning...";
					break;
				case NOTIFICATION_CONNECTING:  
					strTitle="Connecting ";
					strBody=pSSID+" "+pBSSID+" "+pLevel+"dBm, ch=" +sCurrAPChan;
					break;
				case NOTIFICATION_CONNECTED:  
				{
					int ipAddress = info.getIpAddress();
					// The int holds the first octet in its lowest byte, so bytes are read low to
					// high; 0x0101A8C0 formats as 192.168.1.1.
					String strIPAddess = ""+(ipAddress >> 0 & 0xff) + "." + (ipAddress >> 8 & 0xff) + "." + (ipAddress >> 16 & 0xff) + "." + (ipAddress >> 24 & 0xff);
					strBody=""+info.getBSSID()+" "+strIPAddess;
					strTitle=info.getSSID()+" " +sCurrAPChan;
					// Without an IP or a known channel the text is incomplete, so the recorded
					// state is reset to NULL, letting the next CONNECTED request redraw instead of
					// being skipped as a repeat.
					if (ipAddress==0 || sCurrAPChan==0)
					{
						sNotificationState=NotificationState.NOTIFICATION_NULL;
					}
				}
				break;
				default:
					break;

				}
				showNotification(strTitle,strBody);
			}
			else 
			{
				FLog.i("mWifiManager Null!!");
			}
		}

		/**
		 * Show a notification while this service is running.
		 * @param title 
		 */
		void showNotification(String title) {
			// Falls back to a fixed text when the WifiManager is not yet available.
			if (mWifiManager!=null)
			{
				WifiInfo info = mWifiManager.getConnectionInfo();                    
				showNotification(title,info.getSSID()+" "+ info.getBSSID());
			}
			else
				showNotification(mAppName,"Started,Scanning...");
		}

		/**
		 * Show a notification while this service is running.
		 */
		public Notification notification;
		public void showNotification(String pTitle, String pContentText) {
			FLog.i(pTitle,pContentText);
			// Does nothing when notifications are off in preferences; otherwise posts an ongoing
			// notification under the NOTIFICATION id, so each post replaces the last, and tapping
			// it opens StrongestActivity.
			if (sPrefShowNotification)
			{
				notification = new Notification(R.drawable.ic_launcher, pTitle, System.currentTimeMillis());
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				contentIntent = PendingIntent.getActivity(this, 0,new Intent(this, StrongestActivity.class), 0);
				notification.setLatestEventInfo(this, pTitle,pContentText, contentIntent);		
				mNM.notify(NOTIFICATION, notification);
			}
		}

		/**
		 * Removes the notification by the same id that showNotification posts under.
		 */
		public void cancelNotification() {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);       
			mNotificationManager.cancel(NOTIFICATION);
		}

		/**
		 * pNetIndex is a position in the configured-network list, and -1 means every entry. Entries
		 * with a null BSSID are skipped. The configuration is saved only if at least one update
		 * succeeded.
		 */
		public void deleteBSSIDfromWifiConfig(int pNetIndex) {
			// netIndex advances for every entry, skipped ones included, so it matches the position
			// updateCurrWifiConfig records. Clearing first tries a quoted empty BSSID, then an
			// unquoted empty one; didDelete records whether any update succeeded.
			int netIndex = 0; 
			String oldBSSID= "";
			boolean didDelete = false;
			mListWifiConfigs = mWifiManager.getConfiguredNetworks();
			if (mListWifiConfigs!=null) {
				for (WifiConfiguration cnf : mListWifiConfigs) {
					if (cnf.BSSID==null || cnf.BSSID==" ")
					{
						netIndex++;
						continue;
					}
					if (pNetIndex!=-1)
					{
						if(netIndex != pNetIndex)
						{
							netIndex++;
							continue;
						}
					}
					// Kept with a leading space for the log messages; trim() removes it before
					// comparing.
					oldBSSID=" "+cnf.BSSID;
					cnf.BSSID = "\"\"";
					int cc = mWifiManager.updateNetwork(cnf);
					if (cc==-1)
					{
						cnf.BSSID = "";
						cc = mWifiManager.updateNetwork(cnf);
						if (cc==-1)
						{
							// Only when clearing every network and scan results exist: the config
							// is pointed at another AP of the same SSID from the full scan list
							// instead.
							if (mNewestScanListAll!=null && pNetIndex==-1)
							{
								// It's a newwork dropout leaving a scan perhaps gone out of range.
								// Atempt to replace it with another that is in scan range.
								String theSSID = cnf.SSID.substring(1, cnf.SSID.length()-1);
								int scannum = 0;
								// Only the first scan entry with this SSID is considered, and
								// scannum counts the non-matching entries before it. If that entry
								// has a different BSSID the config is repointed to it; if it is
								// the old BSSID, scannum is reset to 0 so the not-found message
								// below is skipped.
								for (ScanResult result : mNewestScanListAll) 
								{
									if (result.SSID.equals(theSSID)==false)
									{
										scannum++;
										continue; // continue loop if wrong SSID
									}
									if (result.BSSID.equals(oldBSSID.trim())==false)
									{
										cnf.BSSID = result.BSSID;
										cc = mWifiManager.updateNetwork(cnf);
										if (cc==-1)
										{
											FLog.i("can't change "+theSSID+oldBSSID+" Config= "+cnf);
										}
										else
										{
											FLog.i("replaced="+theSSID+oldBSSID+" Config= "+cnf);
											didDelete = true;
										}
									}
									else
									{
										// Same BSSID as before, don't update and remember that
										// no other APs were found
										FLog.i("same one found "+theSSID+oldBSSID+" Config= "+cnf);
										scannum = 0;
									}
									break;
								}
								// scannum reaches the list size only when no entry had the SSID;
								// for example 5 results with none matching leave scannum at 5.
								if (scannum>=mNewestScanListAll.size())
								{
									FLog.i("no AP found in mNewestScanListAll, num APs =  "+scannum+theSSID+oldBSSID+" Config= "+cnf);
								}
							}
							else
							{
								FLog.i("no AP found, didn't replace "+oldBSSID+" Config= "+cnf);
							}
						}
						else
						{
							FLog.i("deleted ok 2nd time, "+oldBSSID+" Config= "+cnf);		               	
							didDelete = true;
						}
					}
					else
					{
						FLog.i("deleted ok 1st time, "+oldBSSID);
						didDelete = true;
					}
					netIndex++;
				}
				// Saves once after all updates, and only if one of them succeeded.
				if (didDelete)
				{
					if (mWifiManager.saveConfiguration())
					{
						FLog.i("OK mWifiManager.saveConfiguration");
					}
					else
					{
						FLog.i("Error mWifiManager.saveConfiguration");
					}
				}
				else
				{
					FLog.i("Did nothing.");
				}
			}
			else
			{
				FLog.i("No configured networks!!");
			}		    		    		     			     
		}


		/**
		 * Strips the quotes around each saved SSID and records the match. If several match, the
		 * last one wins; if none match, mCurrWifiConfig and connectedNetIndex keep their earlier
		 * values.
		 */
		public void updateCurrWifiConfig(String ssid) {
			int netIndex = 0;
			mListWifiConfigs = mWifiManager.getConfiguredNetworks();
			if (mListWifiConfigs==null)
			{
				FLog.i("No configured networks!!");
			}
			else
			{		
				for (WifiConfiguration cnf : mListWifiConfigs) {
					String theSSID = cnf.SSID.substring(1, cnf.SSID.length()-1);
					if (theSSID.equals(ssid))
					{
						mCurrWifiConfig = cnf;
						connectedNetIndex = netIndex;
					}
					netIndex++;
				}
			}
		}

		/**
		 * Points the current network's saved configuration at the chosen AP by setting its BSSID,
		 * saves it, enables it while disabling the other networks, then asks the supplicant to
		 * reassociate. Returns true whenever a configuration for the SSID exists, even if a
		 * manager call failed, which is only logged. The channel comes from the frequency, e.g.
		 * 2437 MHz gives (2437-2407)/5 = 6.
		 */
		private boolean doReassociate(WifiInfo pInfo, ScanResult pNewAPscan) {
			boolean retVal = false;
			
	    	updateCurrWifiConfig(removeQuotationsInCurrentSSIDForJellyBean(pInfo.getSSID()));
	    	
	    	if (mCurrWifiConfig == null) {
	    		FLog.i("Why is mCurrWifiConfig null??");
	    	} else {
	    		boolean success;
	    		retVal = true;
	    		mCurrWifiConfig.BSSID = pNewAPscan.BSSID;
	    		mCurrWifiConfig.status = WifiConfiguration.Status.ENABLED;
	    		success = (mWifiManager.updateNetwork(mCurrWifiConfig) != -1);
	    		success &= mWifiManager.saveConfiguration();
	    		success &= mWifiManager.enableNetwork(mCurrWifiConfig.networkId, true);
	    		if (!success) {
	    			FLog.i("!!ERROR updating mWifiManager!!");	    			
	    		}
	    		FLog.i(mCurrWifiConfig.toString() + "Reassociating from: "+ pInfo.getBSSID() +" to "+pNewAPscan.BSSID);
	    		mWifiManager.reassociate();
	    		sCurrAPChan = (pNewAPscan.frequency - 2407)/5;
	    		mWifiChanChangeCount++;
	    		showWifiNotification(NotificationState.NOTIFICATION_CONNECTING,pNewAPscan.SSID,pNewAPscan.BSSID,pNewAPscan.level);	    		
	    	}
			return retVal;
		}


		/**
		 * Returns the latest scan results for one SSID, strongest first, or null when the manager
		 * has none. The list is sorted before filtering and other SSIDs are removed through the
		 * iterator. mNewestScanListAll is refreshed from a second getScanResults call, so it keeps
		 * every SSID.
		 */
		private static List<ScanResult> getAPscan(String pSSID)
		{
			List<ScanResult> results = mWifiManager.getScanResults();
			mNewestScanListAll = mWifiManager.getScanResults();
			String strResults = "";
			if (results!= null)
			{
				Collections.sort(results, BY_LEVEL);
				for (Iterator<ScanResult> i = results.iterator(); i.hasNext(); ) {
					ScanResult s = i.next();
					if (!s.SSID.equals(pSSID)) {i.remove(); continue;}   
					strResults = strResults + s.BSSID +" level =  <"+s.level+">  ";
				}                
				FLog.i("MyAPs for "+pSSID+" = "+strResults);
			}
			return results;
		}

		/**
		 * Returns the AP to move to, or null to stay. With no current BSSID the strongest AP is
		 * chosen; if the current AP is already the strongest nothing is chosen; if it is missing
		 * from the scan the strongest is chosen; otherwise the strongest must beat the current
		 * level plus the hysteresis while the current level is below the good level. When the
		 * current AP is found, sCurrAPChan and sCurrAPlevel are refreshed from its scan entry.
		 */
		private static ScanResult getStrongerAP(String pCurrSSID, String pCurrBSSID) {
			ScanResult newestStrongest = null;
			ScanResult newChoice = null;          
			mNewestScanListMy = getAPscan(pCurrSSID);
			if (mNewestScanListMy!=null && mNewestScanListMy.size() > 0)
			{
				newestStrongest = mNewestScanListMy.get(0);
				if (pCurrBSSID==null || pCurrBSSID=="")
				{
					newChoice = mNewestScanListMy.get(0);
				}
				else
				{
					if (!newestStrongest.BSSID.equals(pCurrBSSID))
					{
						FLog.i("curr="+pCurrBSSID+" stron= "+newestStrongest.BSSID);
						int ii=0;
						for (ScanResult scanAP : mNewestScanListMy)
						{
							if (scanAP!=null && scanAP.BSSID.equals(pCurrBSSID))
							{
								break;
							}
							ii++;
						}
						if (ii >= mNewestScanListMy.size())
						{
							newChoice = newestStrongest;
						}
						else
						{
							int theChan = (mNewestScanListMy.get(ii).frequency - 2407)/5;
							if (sCurrAPChan!=theChan)
							{
								sCurrAPChan = theChan;
								mWifiChanChangeCount++;								
							}
							sCurrAPlevel = mNewestScanListMy.get(ii).level;
							// With defaults and the current AP at -75 dBm (not below -80) the
							// margin stays 8, so a strongest AP at -66 beats -67 and, since -75 is
							// below -65, is chosen, while one at -68 is not. With the current AP
							// at -85 the margin drops to 5 and anything stronger than -80 wins.
							int hyster = sPrefHysteresis;
							if ( sCurrAPlevel < sPrefWeakSignalLevel)
							{
								// Low signal, change AvAPs more easily
								hyster = 5;
							}
							int compare = WifiManager.compareSignalLevel(newestStrongest.level, (sCurrAPlevel + hyster)); 
							if (compare > 0 && sCurrAPlevel < sPrefGoodSignalLevel) 
							{
								newChoice = newestStrongest;
							}
						}
					}
					else
					{
						newChoice = null;
						int theChan = (newestStrongest.frequency - 2407)/5;
						if (sCurrAPChan!=theChan)
						{
							sCurrAPChan = theChan;
							mWifiChanChangeCount++;								
						}
						sCurrAPlevel = newestStrongest.level;
					}
				}
			}	                     

			// Slow-change filter: a candidate survives only if the same BSSID was also the
			// strongest in the previous call, so a switch needs two scans in agreement; a weak
			// current signal skips the filter.
			if (sPrefSlowChange==true && newChoice!=null && sCurrAPlevel >= sPrefWeakSignalLevel)
			{
				if (mLastStrongestAP==null)
				{
					newChoice = null;
				}
				else
				{
					if (!newChoice.BSSID.equals(mLastStrongestAP.BSSID))
					{
						newChoice = null;
					}
				}
			}
			// Recorded whether or not a candidate is returned, and set to null when the scan had
			// no AP of this SSID.
			mLastStrongestAP = newestStrongest;
			return newChoice;
		}

		/**
		 * Reset main state to proper state if not correct
		 * @param pInfo current connection info
		 * @return the state that matches the wifi status
		 */		
		WssState ProperState(WifiInfo pInfo) {
			// Only computes the corrected state and counts a mismatch in mWifiPropStateCounter;
			// the caller decides whether to use it. With Wi-Fi enabled, NULL or DISABLED become
			// INITIAL, and a COMPLETED supplicant moves INITIAL or any AP state to AP_CONNECTED;
			// with Wi-Fi disabled, INITIAL and the AP states become WIFI_DISABLED. WIFI_REBOOT and
			// TEST are never changed.
			WssState properState = sMainState;
			if (mWifiManager.isWifiEnabled()) {
				switch (sMainState)
				{
				case STATE_INITIAL:
					if (pInfo.getSupplicantState() ==  SupplicantState.COMPLETED)
					{
						properState = WssState.STATE_AP_CONNECTED;
						FLog.i("Attention, we're connected so change state from "+sMainState+" to "+properState);
					}
					break;
				case STATE_NULL:
				case STATE_WIFI_DISABLED:
					properState =  WssState.STATE_INITIAL;
					FLog.i("Warning!!! isWifiEnabled true. State changed from "+sMainState+" to "+properState);
					if (pInfo.getSupplicantState() ==  SupplicantState.COMPLETED)
					{
						properState = WssState.STATE_AP_CONNECTED;
						FLog.i("Attention, we're connected so change state from "+sMainState+" to "+properState);
					}
					break;
				case STATE_AP_SELECTION:
				case STATE_AP_RESELECTION:
				case STATE_AP_CONNECTED_WAIT_SCAN:
				case STATE_AP_CONNECTED:				
					// An AP state with no known SSID falls back to INITIAL, unless the supplicant
					// reports COMPLETED, which wins because it is checked second.
					if (WSS.sCurrSSID == null  || WSS.sCurrSSID.length() == 0)
					{
						properState =  WssState.STATE_INITIAL;
						FLog.i("Warning!!! Lost SSID, State changed from "+sMainState+" to "+properState);
					}
					if (pInfo.getSupplicantState() ==  SupplicantState.COMPLETED)
					{
						properState = WssState.STATE_AP_CONNECTED;
					}
					break;
				default:
					break;
				}
			} else {
				switch (sMainState)
				{
				case STATE_INITIAL:
				case STATE_AP_SELECTION:
				case STATE_AP_RESELECTION:
				case STATE_AP_CONNECTED_WAIT_SCAN:
				case STATE_AP_CONNECTED:				
					properState = WssState.STATE_WIFI_DISABLED;
					FLog.i("Warning!!! isWifiEnabled false. State changed from "+sMainState+" to "+properState);
					break;
				default:
					break;
				}
			}
			if (properState != sMainState)
			{
				FLog.i("Warning!!! State changed from "+sMainState+" to "+properState);
				mWifiPropStateCounter++;
			}
			else
			{
				FLog.i("Proper state ok "+sMainState);
			}
			return properState;
		}


		/**
		 * Strips the surrounding quotes that API 17 and later put around the SSID.
		 * @param SSID the SSID as reported by WifiInfo
		 * @return the SSID without quotes
		 */
		public String removeQuotationsInCurrentSSIDForJellyBean(String SSID) {
			// Below API 17 the SSID is returned unchanged; a value that does not both start and
			// end with a quote is also left as is.
			String convertedSSID = SSID;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (SSID.startsWith("\"") && SSID.endsWith("\"")){
					convertedSSID = SSID.substring(1, SSID.length() - 1);
				}
			}
			return convertedSSID;
		}

		/**
		 * Runs on the main thread and turns Wi-Fi broadcasts into WssMsg values for wssMainLoop,
		 * storing each returned state in sMainState.
		 */
		private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent pIntent) {
				String action = pIntent.getAction();

				if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
				{
					sMainState=wssMainLoop(WssMsg.MSG_SCAN_RESULTS);
				}
				else if (action.equals(WifiManager.ACTION_PICK_WIFI_NETWORK))
				{
					FLog.i(action.toString()+" Pick wifi network");
				}              
				else if (action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
				{
					SupplicantState SupState = pIntent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
					NetworkInfo.DetailedState wifiSupplicanState = WifiInfo.getDetailedStateOf(SupState);
					// Any supplicant state not matched below, including SCANNING, DISCONNECTED,
					// FAILED, IDLE and SUSPENDED, is reported as a lost connection; CONNECTING and
					// AUTHENTICATING become MSG_TRYING_CONNECTION, and OBTAINING_IPADDR and
					// CONNECTED become MSG_GOT_CONNECTION.
					WssMsg vMsg = WssMsg.MSG_LOST_CONNECTION;
					FLog.i(action.toString()+" wifiSupplicanState="+wifiSupplicanState.toString());

					if (wifiSupplicanState == NetworkInfo.DetailedState.SCANNING)
					{
					}
					else if (wifiSupplicanState == NetworkInfo.DetailedState.CONNECTING)
					{
						vMsg = WssMsg.MSG_TRYING_CONNECTION;
					}
					else if (wifiSupplicanState == NetworkInfo.DetailedState.DISCONNECTING ||
							wifiSupplicanState == NetworkInfo.DetailedState.DISCONNECTED ||
							wifiSupplicanState == NetworkInfo.DetailedState.FAILED)
					{
					}
					else if (wifiSupplicanState == NetworkInfo.DetailedState.AUTHENTICATING)
					{
						vMsg = WssMsg.MSG_TRYING_CONNECTION;
					}
					else if (wifiSupplicanState == NetworkInfo.DetailedState.FAILED ||
							wifiSupplicanState == NetworkInfo.DetailedState.IDLE ||
							wifiSupplicanState == NetworkInfo.DetailedState.SUSPENDED)
					{
					}
					else if (wifiSupplicanState == NetworkInfo.DetailedState.OBTAINING_IPADDR)
					{
						vMsg = WssMsg.MSG_GOT_CONNECTION;
					}
					else if (wifiSupplicanState == NetworkInfo.DetailedState.CONNECTED)
					{
						vMsg = WssMsg.MSG_GOT_CONNECTION;
					}
					sMainState=wssMainLoop(vMsg);
				}

				else if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
					boolean connected = pIntent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED,false); 
					FLog.i(action.toString() +" connected= "+connected);
					// Only a lost supplicant connection is forwarded; a regained one is left to
					// the supplicant-state broadcast.
					if (connected==false) {
						sMainState=wssMainLoop(WssMsg.MSG_LOST_CONNECTION);
					}
				}
				else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					// Logged only; this broadcast does not drive the state machine.
					NetworkInfo info1 = pIntent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO); 
					FLog.i(action.toString() +" "+info1.toString());
					if (info1.getState().equals(NetworkInfo.State.CONNECTED)) {             
					}                        
				}
				else if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
					int extraWifiState = pIntent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
					FLog.i(action.toString() +" extrawifistate="+extraWifiState);

					switch(extraWifiState) {
					case WifiManager.WIFI_STATE_DISABLING:
						FLog.i("WIFI STATE DISABLING");
						break;
					case WifiManager.WIFI_STATE_DISABLED:
						FLog.i("WIFI STATE DISABLED");
						break;
					case WifiManager.WIFI_STATE_ENABLING:
						FLog.i("WIFI STATE ENABLING");
						break;
					case WifiManager.WIFI_STATE_ENABLED:
						FLog.i("WIFI STATE ENABLED");
						break;
					case WifiManager.WIFI_STATE_UNKNOWN:
						FLog.i("WIFI STATE UNKNOWN");
						break;
					default:
						FLog.i("WIFI STATE UNDEFINED "+extraWifiState);
						break;
					}
					// Transitional and final states are folded together: DISABLING and DISABLED
					// send MSG_WIFI_DISABLED, ENABLING and ENABLED send MSG_WIFI_ENABLED, and
					// UNKNOWN sends nothing.
					switch(extraWifiState) {
					case WifiManager.WIFI_STATE_DISABLING:
					case WifiManager.WIFI_STATE_DISABLED:
						sMainState=wssMainLoop(WssMsg.MSG_WIFI_DISABLED);
						break;
					case WifiManager.WIFI_STATE_ENABLING:
					case WifiManager.WIFI_STATE_ENABLED:
						sMainState=wssMainLoop(WssMsg.MSG_WIFI_ENABLED);
						break;
					default:
						break;
					}
				}                
			}
		};

		/**
		 * Set while a wssMainLoop pass runs, since the timer thread and the main thread can both
		 * call it; a call that finds it set is dropped, not queued.
		 */
		private static final AtomicBoolean loopRunning = new AtomicBoolean(false);
		
		/**
		 * WiFi state machine
		 * @param msg the message to handle
		 * @return the next main state
		 */
		public WssState wssMainLoop(WssMsg msg) {
			// Each pass first handles the message itself (loop counting, scan statistics), then
			// dispatches on the current state. Later assignments to nextMainState override earlier
			// ones, so a ProperState result can be replaced by the state's own message handling.
			WssState nextMainState = sMainState;
			// A concurrent call returns the unchanged state without handling its message.
			if (loopRunning.compareAndSet(false, true) == false)
			{
				FLog.i(sMainState + " skipped!!: "+ msg +" chan="+ sCurrAPChan +" LoopCount="+(sStateLoopCount[sMainState.ordinal()]+1));
				return sMainState;
			}
			FLog.i(sMainState + " received: "+ msg + " chan="+ sCurrAPChan +" LoopCount="+(sStateLoopCount[sMainState.ordinal()]+1));
			WifiInfo info = mWifiManager.getConnectionInfo();
			int     vGotRssi     = info.getRssi();
			String  vCurrSSID    = "";
			int     vIPaddr      = 0;
			
			
			if (info.getSSID() != null && info.getSSID().length() > 0)
			{
				// Keep the last known SSID when none is reported
				vCurrSSID = removeQuotationsInCurrentSSIDForJellyBean(info.getSSID());
				WSS.sCurrSSID=vCurrSSID;
			}
			vIPaddr = info.getIpAddress();
			if (vIPaddr==0 && sCurrIPaddr!=0)
			{
				// IP address was dropped so count it.
				mWifiLostIPCounter++;      	
			}
			sCurrIPaddr = vIPaddr;

			switch(msg)
			{
			case MSG_SCAN_TIMER:
				// Timer ticks are the only thing that advance the loop count; at every 4th tick in
				// a state, e.g. counts 4, 8 and 12, the state is rechecked with ProperState.
				sStateLoopCount[sMainState.ordinal()]++;
				if ((sStateLoopCount[sMainState.ordinal()]%4)==0)
				{
					// Verify and update state at regular time intervals according to StateLoopCount				
					nextMainState = ProperState(info);
				}
				break;
			case MSG_SCAN_RESULTS:
				mWifiRxScanCount++;
				break;
			default:
				break;

			}            
			switch (sMainState)
			{
			case STATE_NULL:
				FLog.i("Startup Null State");
				nextMainState = ProperState(info);
				break;

			case STATE_WIFI_DISABLED:
				// On entering the disabled state the timer slows to 30 s and the Off notification
				// is forced.
				if (sLastState!=sMainState)
				{
					setScanPeriod(SCAN_PERIOD_SLEEP);
					mSendNotificationNow = true;
				}
				if (mSendNotificationNow)
				{
					showWifiNotification(NotificationState.NOTIFICATION_OFF);
					mSendNotificationNow = false;
				}

				switch (msg)
				{
				case MSG_SCAN_RESULTS:
				{
					// Scan results here only refresh the cached scan lists, channel and level; the
					// returned AP is ignored.
					getStrongerAP(WSS.sCurrSSID,info.getBSSID());
				}
				break;
				case MSG_WIFI_DISABLED:
					nextMainState = WssState.STATE_WIFI_DISABLED; 
					break;                	
				case MSG_WIFI_ENABLED:
					nextMainState = WssState.STATE_INITIAL;
					break;
				case MSG_INITIAL:
					setScanPeriod(SCAN_PERIOD_SLOW);
					nextMainState = WssState.STATE_INITIAL; 
					break;
				case MSG_GOT_CONNECTION:
					setScanPeriod(SCAN_PERIOD_SLOW);
					nextMainState = WssState.STATE_AP_CONNECTED;
					break;                	
				default:
					break;
				}
				break;
			case STATE_INITIAL: 
				if (sLastState==WssState.STATE_NULL)
				{
					// First pass after startup: verify the state and start scanning.
					nextMainState = ProperState(info);
					mWifiManager.startScan();
					setScanPeriod(SCAN_PERIOD_SLOW);
				}
				switch (msg)
				{
				case MSG_SCAN_TIMER:
					// Counts are timer ticks in INITIAL: at the 10 s slow period, pinned BSSIDs
					// are cleared after about 40 s and the reboot starts after about 60 s.
					if (sStateLoopCount[sMainState.ordinal()] == 4)
					{
						// Clear pinned BSSIDs in case they keep the connection from coming up
						deleteBSSIDfromWifiConfig(-1);
					}
					if (sStateLoopCount[sMainState.ordinal()] >= 6)
					{	   			
						// Stuck too long, reboot wifi
						nextMainState = WssState.STATE_WIFI_REBOOT;
					}   			
					// The Off notification is shown on the first tick after entering INITIAL or
					// when a redraw was requested.
					if (sLastState!=sMainState || mSendNotificationNow)
					{
						showWifiNotification(NotificationState.NOTIFICATION_OFF);    
						mSendNotificationNow = false;
					}
					break;
				case MSG_WIFI_DISABLED:
					nextMainState = WssState.STATE_WIFI_DISABLED;
					break;
				case MSG_SCAN_RESULTS:
				{
					getStrongerAP(WSS.sCurrSSID,info.getBSSID());
				}
				break;
				case MSG_GOT_CONNECTION:
					nextMainState = WssState.STATE_AP_CONNECTED;
					break;                	
				default:
					break;
				}
				break;    		
			case STATE_WIFI_REBOOT:
				// Two-pass reboot: the first pass after entering clears pinned BSSIDs and turns
				// Wi-Fi off; the next message of any kind that gets past the loopRunning guard
				// turns it back on and returns to INITIAL.
				if (sLastState!=sMainState)
				{
					mWifiRebootCounter++;
					deleteBSSIDfromWifiConfig(-1);
					mWifiManager.setWifiEnabled(false);
				}
				else   	
				{
					nextMainState = WssState.STATE_INITIAL;
					mWifiManager.setWifiEnabled(true);
				}
				switch (msg)
				{
				default:
					break;
				}
				break;
			case STATE_AP_SELECTION:
				switch (msg)
				{
				case MSG_WIFI_DISABLED:
					nextMainState = WssState.STATE_WIFI_DISABLED;
					break;
				case MSG_INITIAL:
					nextMainState = WssState.STATE_INITIAL;
					break;
				case MSG_SCAN_RESULTS:
				{
					// An empty current BSSID makes getStrongerAP offer the strongest AP of the
					// SSID, subject only to the slow-change filter.
					ScanResult newChoice = getStrongerAP(WSS.sCurrSSID,"");
					// After a lost connection the first results are thrown away, each starting a
					// new scan; with the count of 2 set on disconnect, the third result set is the
					// one used.
					if (WSS.sScanDiscardCounter>0)
					{
						WSS.sScanDiscardCounter--;
						mWifiManager.startScan();
						break;
					}                	
					// Without a candidate, or when no saved configuration matched, the machine
					// returns to INITIAL.
					if (newChoice!=null)
					{
						if (doReassociate(info, newChoice)) {
							nextMainState = WssState.STATE_AP_RESELECTION;
						} else {
							nextMainState = WssState.STATE_INITIAL;
						}
					}
					else
					{
						nextMainState = WssState.STATE_INITIAL;
					}
				}
				break;
				case MSG_GOT_CONNECTION:
					nextMainState = WssState.STATE_AP_CONNECTED;
					break;              		
				default:
					break;
				}
				break;
			case STATE_AP_RESELECTION:
				// Loop counts here are timer ticks since the reassociation began: tick 2 rechecks
				// with ProperState and more than 8 ticks forces a Wi-Fi reboot, though the message
				// handling below can still override both.
				if (sStateLoopCount[sMainState.ordinal()]  == 2)
				{
					// Recheck the state in case the expected event did not arrive
					// (eg that might cause infinite loop).
					nextMainState = ProperState(info);
				}
				if (sStateLoopCount[sMainState.ordinal()] > 8)
				{
					nextMainState = WssState.STATE_WIFI_REBOOT;
				}
				switch (msg)
				{                	
				case MSG_WIFI_DISABLED:
					nextMainState = WssState.STATE_WIFI_DISABLED;
					break;
				case MSG_GOT_CONNECTION:
					nextMainState = WssState.STATE_AP_CONNECTED;
					break;              		
				case MSG_LOST_CONNECTION:
					nextMainState = WssState.STATE_INITIAL;
					break;
				case MSG_INITIAL:
					nextMainState = WssState.STATE_INITIAL;
					break;
				case MSG_SCAN_RESULTS:
				{
					// Scan results only refresh the cached lists, channel and level while waiting
					// for the new association.
					getStrongerAP(WSS.sCurrSSID,info.getBSSID());
				}
				break;
				default:
					break;
				}
				break;
			// Handles scan results like STATE_AP_CONNECTED, but settles in AP_CONNECTED whenever
			// no switch is made.
			case STATE_AP_CONNECTED_WAIT_SCAN:  
				switch (msg)
				{                	
				case MSG_WIFI_DISABLED:
					nextMainState = WssState.STATE_WIFI_DISABLED;
					break;
				case MSG_INITIAL:
					nextMainState = WssState.STATE_INITIAL;
					break;
				case MSG_SCAN_RESULTS:
				{
					ScanResult newChoice = getStrongerAP(WSS.sCurrSSID,info.getBSSID());
					if (WSS.sScanDiscardCounter>0)
					{
						WSS.sScanDiscardCounter--;
						mWifiManager.startScan();
						break;
					}                	
					if (newChoice!=null)
					{
						if (doReassociate(info, newChoice)) {
							nextMainState = WssState.STATE_AP_RESELECTION;
						}
						else
						{
							nextMainState = WssState.STATE_AP_CONNECTED;
						}
					}
					else
					{
						nextMainState = WssState.STATE_AP_CONNECTED;
					}
				}
				break;
				default:
					break;
				}
				break;
			case STATE_AP_CONNECTED:
				// On entering the connected state, the BSSID that doReassociate pinned into the
				// saved configuration is cleared, using the index updateCurrWifiConfig records for
				// the current SSID.
				if (sLastState != sMainState)
				{
					updateCurrWifiConfig(WSS.sCurrSSID);
					deleteBSSIDfromWifiConfig(connectedNetIndex);
					if (sCurrAPChan!=0)
					{
						// In case of connection after roaming, the channel should be updated before taking action
						// But if scan results haven't arrived yet, sCurrAPChan = 0 so postpone showing by setting flag
						mSendNotificationNow = true;
					}
				}
				if (mSendNotificationNow)
				{
					showWifiNotification(NotificationState.NOTIFICATION_CONNECTED);
					mSendNotificationNow = false;
				}
				if (info==null || SupplicantState.COMPLETED.equals(info.getSupplicantState())==false)
				{
					FLog.i("STATE_AP_CONNECTED ERROR!!"+info.getSupplicantState().toString());
				}                	
				switch (msg)
				{
				case MSG_WIFI_DISABLED:
					nextMainState = WssState.STATE_WIFI_DISABLED;
					break;
				case MSG_INITIAL:
					nextMainState = WssState.STATE_INITIAL;  
					break;
				// A lost connection sets up two discarded scans, starts one scan now and moves to
				// AP_SELECTION, where the third result set picks the AP to connect to.
				case MSG_LOST_CONNECTION:
					mWifiLostConnCounter++;
					WSS.sScanDiscardCounter = 2;
					mWifiManager.startScan();
					setScanPeriod(SCAN_PERIOD_SLOW);
					showWifiNotification(NotificationState.NOTIFICATION_SCANNING);    
					nextMainState = WssState.STATE_AP_SELECTION;
					break;
				case MSG_SCAN_TIMER:     				
				{
					boolean isScreenOn;                   
					int useRssi;
					// The screen check picks which signal reading drives the scan decision below;
					// with the screen off the level only changes when scan results arrive.
					PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
					isScreenOn = pm.isScreenOn();
					if (isScreenOn)
					{
						// Use the RSSI of the current connection while the screen is on
						useRssi = vGotRssi;
						if (sCurrAPChan!=0 || mSendNotificationNow)
						{
							// In case reception delayed
							showWifiNotification(NotificationState.NOTIFICATION_CONNECTED);    
							mSendNotificationNow = false;
						}
						FLog.i("use Rssi="+vGotRssi+" level="+sCurrAPlevel);
					}
					else
					{
						// Screen off: use the level from the last scan results
						useRssi = sCurrAPlevel;
						FLog.i("Rssi="+vGotRssi+" use level="+sCurrAPlevel);
					}
					// Don't start scan if signal strong enough, except every 4th timer tick.
					if (useRssi < sPrefGoodSignalLevel || (sStateLoopCount[sMainState.ordinal()]%4)==0)
					{
						// Results are handled by MSG_SCAN_RESULTS in this state
						mWifiManager.startScan();
					}
				}
				break;
				case MSG_SCAN_RESULTS:
				{
					ScanResult newChoice = getStrongerAP(WSS.sCurrSSID,info.getBSSID());
					// With fewer than two APs of the SSID no reassociation is tried and scanning
					// drops to the slow period; with two or more it speeds up to 5 s before the
					// discard and switch checks.
					if (mNewestScanListMy == null || mNewestScanListMy.size() < 2)
					{                		
						setScanPeriod(SCAN_PERIOD_SLOW);
					}
					else
					{
						setScanPeriod(SCAN_PERIOD_FAST);
						if (WSS.sScanDiscardCounter>0)
						{
							WSS.sScanDiscardCounter--;
							mWifiManager.startScan();
							break;
						}
					
						if (newChoice!=null && doReassociate(info, newChoice)) {
							nextMainState = WssState.STATE_AP_RESELECTION;
						}
					}
				}
				break;
				default:
					break;
				}
				break;
			default:
				FLog.i("!!!Unknown State="+sMainState);
				break;
			}
			// Entering a different state zeroes its loop count, so limits such as the INITIAL
			// reboot count start fresh on each entry.
			if (nextMainState != sMainState)
			{
				sStateLoopCount[nextMainState.ordinal()] = 0;
			}
			// Recorded before the caller stores the new state, so on the next pass sLastState
			// differs from sMainState when this pass changed state.
			sLastState = sMainState;
			loopRunning.set(false);
			return nextMainState;
		}
	}
