/*
 * A static bridge from the billing code to the screen. register stores the activity that later
 * sends the Market's purchase PendingIntent and shows the premium toast. The response callbacks
 * log every answer and show a toast only when the answer is a failure. register must run before
 * startPurchaseIntent, or the intent is sent with a null context.
 */
package org.belrenex.android.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import org.belrenex.android.billing.ResponseCode;
import org.belrenex.android.dictionary_en_ar.R;
import org.belrenex.android.service.BillingService;
import org.belrenex.android.util.Logger;

/**
 * What the user sees of the billing requests, on the activity that the start screen registers.
 */
public class BillingUtils {
	private static Activity activity;

	public static void register(Activity activity) {
		BillingUtils.activity = activity;
	}

	public static void startPurchaseIntent(PendingIntent pendingIntent, Intent intent) {
		try {
			// The intent goes in as the PendingIntent's fill-in intent. A cancelled PendingIntent
			// is only logged, so the user sees nothing.
			pendingIntent.send(activity, 0, intent);
		} catch (PendingIntent.CanceledException e) {
			Logger.debug("purchase intent not started", e);
		}
	}

	public static void onPurchaseResponse(Context context, BillingService.PurchaseRequest request, ResponseCode responseCode) {
		Logger.info("purchase of " + request.itemId + ": " + responseCode);
		// Any code but RESULT_OK, including RESULT_USER_CANCELED, shows purchase_not_completed.
		if (responseCode != ResponseCode.RESULT_OK) {
			Toast.makeText(context, R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
		}
	}

	public static void onRestoreResponse(Context context, BillingService.PurchaseRestoreRequest request, ResponseCode responseCode) {
		Logger.info("restore transactions: " + responseCode);
		if (responseCode != ResponseCode.RESULT_OK) {
			Toast.makeText(context, R.string.restore_not_completed, Toast.LENGTH_LONG).show();
		}
	}

	public static void onPremiumPurchased() {
		// Before any activity has been registered, the premium purchase shows nothing.
		if (activity != null) {
			Toast.makeText(activity, R.string.premium_purchased, Toast.LENGTH_LONG).show();
		}
	}
}
