/*
 * Drives the start screen's share button under Robolectric with the Facebook stub. The stub's
 * login activity is answered by hand through receiveResult, and the result is read from the toasts
 * the share shows.
 */
package org.belrenex.android.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.android.Facebook;

import org.belrenex.android.activity.MainActivity;
import org.belrenex.android.dictionary_en_ar.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {
	/**
	 * JUnit builds a new instance for each test method, so each test gets a freshly started
	 * activity.
	 */
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	@Test
	public void sharesAfterALoginThenWithoutOne() throws Exception {
		Intent login = share();
		assertEquals(Facebook.LOGIN_ACTION, login.getAction());
		// RESULT_OK with an access_token extra completes the stub's login, and the post then runs
		// and shows facebook_updated_message.
		shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "token"));
		assertEquals(activity.getString(R.string.facebook_updated_message), awaitToasts(1));

		// With the token kept, a second share starts no login activity and posts at once, giving a
		// second toast.
		assertNull(share());
		assertEquals(activity.getString(R.string.facebook_updated_message), awaitToasts(2));
	}

	@Test
	public void cancelledLoginPostsNothingAndIsForgotten() throws Exception {
		// A cancelled login must leave no toast, even after the main looper has run all queued
		// work.
		shadowOf(activity).receiveResult(share(), Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getLatestToast());

		// The second share must start a new login. The cancelled attempt's listener was already
		// dropped, so only this login's post may follow.
		shadowOf(activity).receiveResult(share(), Activity.RESULT_OK, new Intent().putExtra("access_token", "token"));
		awaitToasts(1);
		// The extra wait and idle give any post left over from the cancelled share time to show a
		// toast. A count of exactly one shows it did not.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/** Presses share; returns the login activity it started, if any. */
	private Intent share() {
		activity.findViewById(R.id.share).performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The post runs on a thread of its own: waits for its Toast. */
	private static String awaitToasts(int count) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about 5 seconds, running queued main-thread work each
		// time. On timeout it returns whatever toast is latest, so the caller's assert fails
		// instead.
		for (int i = 0; i < 500 && ShadowToast.shownToastCount() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}
}
