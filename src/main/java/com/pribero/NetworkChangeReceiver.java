package com.pribero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Starts NetworkMonitorService when the connectivity changes, so that a
// pending backup runs once a network is there.
public class NetworkChangeReceiver extends BroadcastReceiver {

	/**
	 * Runs on every connectivity broadcast, connected or not; the intent is not inspected.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, NetworkMonitorService.class));
	}

}
