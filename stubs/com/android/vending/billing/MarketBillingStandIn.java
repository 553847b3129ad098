package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Android Market's billing service, which can't be had here. It answers as for a
 * user who pays nothing: every request gets RESULT_OK and a new REQUEST_ID, a purchase also a
 * PURCHASE_INTENT; then a RESPONSE_CODE broadcast to the app: RESULT_USER_CANCELED for a purchase,
 * RESULT_OK for the rest. The host registers it for the Market's BIND action.
 */
public class MarketBillingStandIn extends IMarketBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;

	private final Context context;
	private long lastRequestId;

	public MarketBillingStandIn(Context context) {
		this.context = context;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		long requestId = ++lastRequestId;
		boolean purchase = "REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"));
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		response.putLong("REQUEST_ID", requestId);
		if (purchase) {
			Intent checkout = new Intent("com.android.vending.billing.PURCHASE").putExtra("ITEM_ID", request.getString("ITEM_ID"));
			response.putParcelable("PURCHASE_INTENT",
					PendingIntent.getActivity(context, (int) requestId, checkout, PendingIntent.FLAG_IMMUTABLE));
		}
		context.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
				.setPackage(request.getString("PACKAGE_NAME"))
				.putExtra("request_id", requestId)
				.putExtra("response_code", purchase ? RESULT_USER_CANCELED : RESULT_OK));
		return response;
	}
}
