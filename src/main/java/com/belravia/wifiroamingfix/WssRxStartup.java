/*
 * Starts WssServiceMain with an explicit intent when the boot-completed broadcast arrives, and
 * logs every call first.
 */
package com.belravia.wifiroamingfix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the service when the phone has booted. WssActSettings disables this component when
 * autostart is turned off.
 */
public class WssRxStartup extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		FLog.i();
		// Any other action delivered to this receiver starts nothing.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Intent svc = new Intent(context, WssServiceMain.class);
			context.startService(svc);
		}
	}
}
