/*
 * Wraps one Facebook SDK object for an activity. login calls authorize with the stored permissions
 * and turns its callback into a SessionEvents login success or error. postToWall sends a Graph
 * POST to me/feed and keeps the raw answer for getLastResponse. The context argument of the
 * constructor is not used. lastResponse is volatile, so a thread other than the posting one sees
 * the latest answer.
 */
package org.belrenex.android.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.android.Facebook;

/**
 * Logs in to Facebook and posts to the user's wall.
 */
public class FacebookConnector {
	private final Facebook facebook;
	private final Activity activity;
	private final String[] permissions;
	private volatile String lastResponse;

	public FacebookConnector(String appId, Activity activity, Context context, String[] permissions) {
		this.facebook = new Facebook(appId);
		this.activity = activity;
		this.permissions = permissions;
	}

	public Facebook getFacebook() {
		return facebook;
	}

	public String getLastResponse() {
		return lastResponse;
	}

	public void login() {
		facebook.authorize(activity, permissions, new Facebook.DialogListener() {
			@Override
			public void onComplete() {
				SessionEvents.onLoginSuccess();
			}

			@Override
			public void onError(String error) {
				SessionEvents.onLoginError(error);
			}
		});
	}

	public void postToWall(String message, String name, String link, String description, String picture,
			String actionLink, String actionName) {
		Bundle parameters = new Bundle();
		// Only message is optional; name, link, description and picture are put even when null.
		if (message != null) {
			parameters.putString("message", message);
		}
		parameters.putString("name", name);
		parameters.putString("link", link);
		parameters.putString("description", description);
		parameters.putString("picture", picture);
		// The actions value is built by joining strings: actionName Open and actionLink L give
		// {"name": "Open", "link": "L"}.
		parameters.putString("actions", "{\"name\": \"" + actionName + "\", \"link\": \"" + actionLink + "\"}");
		lastResponse = null; // a request that throws leaves no answer
		lastResponse = facebook.request("me/feed", parameters, "POST");
	}
}
