/*
 * A smoke run rather than a check: it asserts nothing and passes unless starting MainActivity or
 * reading its screen throws.
 */
package org.belrenex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingStandIn;

import org.belrenex.android.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, with the Market stand-in registered for the billing service's
 * bind, and prints what the start screen shows. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingStandIn(application));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		System.out.println("== " + activity.getTitle());
		// The first child of android.R.id.content is the inflated main layout. Every child of that
		// layout is cast to TextView, so a child of any other type fails the run with
		// ClassCastException.
		ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < screen.getChildCount(); i++) {
			System.out.println("[ " + ((TextView) screen.getChildAt(i)).getText() + " ]");
		}
	}
}
