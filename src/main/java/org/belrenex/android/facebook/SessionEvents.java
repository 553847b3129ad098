/*
 * Collects AuthListener objects in a shared static list, which FacebookConnector's login callback
 * drains.
 */
package org.belrenex.android.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the listeners how a Facebook login ended. A listener hears one login and is dropped.
 */
public class SessionEvents {
	private static final List<AuthListener> authListeners = new ArrayList<AuthListener>();

	public static synchronized void addAuthListener(AuthListener listener) {
		authListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : takeAuthListeners()) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : takeAuthListeners()) {
			listener.onAuthFail(error);
		}
	}

	/**
	 * The list is copied and cleared under the lock, so the listeners run outside it. A listener
	 * that adds itself again while it runs waits for the next login instead of hearing this one or
	 * changing the list being walked.
	 */
	private static synchronized List<AuthListener> takeAuthListeners() {
		List<AuthListener> listeners = new ArrayList<AuthListener>(authListeners);
		authListeners.clear();
		return listeners;
	}

	public static interface AuthListener {
		public void onAuthSucceed();

		public void onAuthFail(String error);
	}
}
