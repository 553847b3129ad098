package org.belrenex.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.MarketBillingStandIn;

import java.util.ArrayList;
import java.util.List;

import org.belrenex.android.activity.MainActivity;
import org.belrenex.android.billing.ResponseCode;
import org.belrenex.android.dictionary_en_ar.R;
import org.belrenex.android.util.PurchaseVerifier;
import org.belrenex.android.util.premium.PremiumStatus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private final Application application = RuntimeEnvironment.getApplication();
	private final List<Bundle> marketRequests = new ArrayList<Bundle>();
	private MainActivity activity;

	@Before
	public void startWithTheMarketStandIn() {
		// the connection to the Market is static: drop the one an earlier test made
		new BillingService().onServiceDisconnected(null);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "MarketBillingService"),
				new MarketBillingStandIn(application) {
					@Override
					public synchronized Bundle sendBillingRequest(Bundle request) {
						marketRequests.add(request);
						return super.sendBillingRequest(request);
					}
				});
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Delivers the broadcasts, then runs the service for each intent the receiver started, as the host does. */
	private void runStartedServices() {
		// Idling first delivers pending broadcasts, which queue service starts through
		// BillingReceiver. Each service run can send more broadcasts, hence the idle inside the
		// loop as well.
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
			// Each started intent gets a new BillingService, run once with flags 0 and start id 1.
			Robolectric.buildService(BillingService.class, intent).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void buyAnsweredUnpaidLeavesTheAppNonPremium() {
		activity.findViewById(R.id.buy).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("DicD4EAR", marketRequests.get(0).getString("ITEM_ID"));
		assertEquals("com.android.vending.billing.PURCHASE", shadowOf(application).getNextStartedActivity().getAction());

		runStartedServices();
		assertEquals(activity.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
		assertFalse(PremiumStatus.isPremium(application));
	}

	@Test
	public void restoreSendsRestoreTransactionsWithANonce() {
		activity.findViewById(R.id.restore).performClick();
		runStartedServices();
		assertEquals("RESTORE_TRANSACTIONS", marketRequests.get(0).getString("BILLING_REQUEST"));
		assertTrue(marketRequests.get(0).containsKey("NONCE"));
		// RESTORE_TRANSACTIONS is answered with RESULT_OK, so no toast may appear.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void purchaseThatDoesNotVerifyIsNeitherPremiumNorConfirmed() {
		// The nonce is registered, so the signature is the only check that can fail. It does not
		// verify, so neither the premium flag nor any request back to the Market may follow.
		String signedData = "{\"nonce\": " + PurchaseVerifier.generateNonce()
				+ ", \"orders\": [{\"notificationId\": \"n1\", \"productId\": \"DicD4EAR\", \"purchaseState\": 0}]}";
		application.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.setPackage(application.getPackageName())
				.putExtra("inapp_signed_data", signedData)
				.putExtra("inapp_signature", "c2lnbmF0dXJl"));
		runStartedServices();
		assertFalse(PremiumStatus.isPremium(application));
		assertTrue(marketRequests.isEmpty());
	}

	@Test
	public void inAppNotifyGetsThePurchaseInformation() {
		application.sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY")
				.setPackage(application.getPackageName())
				.putExtra("notification_id", "n1"));
		runStartedServices();
		// The IN_APP_NOTIFY id n1 must come back as the only NOTIFY_IDS entry of a
		// GET_PURCHASE_INFORMATION request.
		assertEquals("GET_PURCHASE_INFORMATION", marketRequests.get(0).getString("BILLING_REQUEST"));
		assertArrayEquals(new String[]{"n1"}, marketRequests.get(0).getStringArray("NOTIFY_IDS"));
	}

	@Test
	public void responseCodeOutOfRangeIsAnError() {
		// Seven is one past the last position; RESULT_ERROR sits at 6.
		assertEquals(ResponseCode.RESULT_ERROR, ResponseCode.valueOf(7));
		assertEquals(ResponseCode.RESULT_ERROR, ResponseCode.valueOf(-1));
	}
}
