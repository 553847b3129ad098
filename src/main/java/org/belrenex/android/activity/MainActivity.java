/*
 * The start screen. Its three click handlers share on Facebook through the inherited
 * shareOnFacebook, ask the BillingService to buy the item named by the app_key string, or restore
 * transactions. onCreate builds and attaches the service before any button can be pressed, and
 * onDestroy unbinds it from the Market.
 */
package org.belrenex.android.activity;

import android.os.Bundle;
import android.view.View;

import org.belrenex.android.common.BillingUtils;
import org.belrenex.android.dictionary_en_ar.R;
import org.belrenex.android.facebook.FacebookPostActivity;
import org.belrenex.android.service.BillingService;

/**
 * The start screen: share the app on Facebook, buy the full version, restore purchases.
 */
public class MainActivity extends FacebookPostActivity {
	private BillingService billingService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		billingService = new BillingService();
		billingService.attachContext(this);
		// Registering makes this activity the one BillingUtils later uses to send the Market's
		// purchase intent and to show the premium toast.
		BillingUtils.register(this);
	}

	@Override
	protected void onDestroy() {
		billingService.unbindMarketService();
		super.onDestroy();
	}

	public void onShare(View view) {
		shareOnFacebook();
	}

	public void onBuy(View view) {
		billingService.requestPurchase(getString(R.string.app_key), null);
	}

	public void onRestore(View view) {
		billingService.restoreTransactions();
	}
}
