/*
 * Keeps the bought flag as a boolean under "premium" in the app's default SharedPreferences. It
 * reads false until setPremium runs.
 */
package org.belrenex.android.util.premium;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Whether the full version has been bought.
 */
public class PremiumStatus {
	private static final String PREMIUM = "premium";

	public static boolean isPremium(Context context) {
		return preferences(context).getBoolean(PREMIUM, false);
	}

	public static void setPremium(Context context) {
		// commit writes synchronously, so the flag is stored before the call returns and an
		// isPremium right after sees it.
		preferences(context).edit().putBoolean(PREMIUM, true).commit();
	}

	public static void setNonPremium(Context context) {
		preferences(context).edit().putBoolean(PREMIUM, false).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
