/*
 * Turns every Market broadcast into a start of BillingService. An IN_APP_NOTIFY becomes a new
 * command carrying its notification_id, and any other broadcast is forwarded as a copy of the
 * intent.
 */
package org.belrenex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the Market's broadcasts to the BillingService.
 */
public class BillingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent command;
		if ("com.android.vending.billing.IN_APP_NOTIFY".equals(intent.getAction())) {
			command = new Intent("com.example.dungeons.GET_PURCHASE_INFORMATION");
			command.putExtra("notification_id", intent.getStringExtra("notification_id"));
		} else {
			command = new Intent(intent);
		}
		// setClass makes the command explicit, so it reaches BillingService whatever its action.
		command.setClass(context, BillingService.class);
		context.startService(command);
	}
}
