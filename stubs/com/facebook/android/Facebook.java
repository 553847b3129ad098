package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for Facebook's Android SDK and its servers, a sign-in and social service that can't be
 * had here: only what the app calls. The login is an activity started for result (LOGIN_ACTION);
 * RESULT_OK with an "access_token" extra logs in. A post is answered here and sent nowhere.
 */
public class Facebook {
	public static final String LOGIN_ACTION = "com.facebook.android.LOGIN";
	public static final int LOGIN_REQUEST_CODE = 32665;

	private final String appId;
	private volatile String accessToken;
	private DialogListener loginListener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		loginListener = listener;
		Intent login = new Intent(LOGIN_ACTION).putExtra("client_id", appId).putExtra("scope", permissions);
		activity.startActivityForResult(login, LOGIN_REQUEST_CODE);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST_CODE || loginListener == null) {
			return;
		}
		DialogListener listener = loginListener;
		loginListener = null;
		String token = data == null ? null : data.getStringExtra("access_token");
		if (resultCode == Activity.RESULT_OK && token != null) {
			accessToken = token;
			listener.onComplete();
		} else {
			// A cancel goes to onError here, whereas the SDK's DialogListener has a separate
			// onCancel and its onComplete takes a Bundle.
			listener.onError("login was not completed");
		}
	}

	/** Answers a Graph request: an error when no user has logged in, else the new object's id. */
	public String request(String graphPath, Bundle parameters, String httpMethod) {
		// The SDK's request makes an HTTP call and declares IOException; this one never throws.
		if (accessToken == null) {
			return "{\"error\": {\"message\": \"User has not authorized application " + appId + "\"}}";
		}
		StringBuilder post = new StringBuilder(httpMethod + " " + graphPath);
		for (String key : parameters.keySet()) {
			post.append('&').append(key).append('=').append(parameters.getString(key));
		}
		return "{\"id\": \"" + Integer.toHexString(post.toString().hashCode()) + "\"}";
	}

	public static interface DialogListener {
		public void onComplete();

		public void onError(String error);
	}
}
