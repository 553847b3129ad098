/*
 * Caches the installed package's version code in a static field, and getVersionCode gives 0 until
 * an init call succeeds.
 */
package org.belrenex.android.common;

import android.content.Context;
import android.content.pm.PackageManager;

import org.belrenex.android.util.Logger;

/**
 * The installed package's version code, read once from the PackageManager.
 */
public class AppVersion {
	private static int versionCode;

	public static void init(Context context) {
		// Zero also means not yet read, so a failed lookup leaves it at 0 and a later init tries
		// again.
		if (versionCode == 0) {
			try {
				versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				Logger.warn("package not found: " + e.getMessage());
			}
		}
	}

	public static int getVersionCode() {
		return versionCode;
	}
}
