/*
 * Shares the app on Facebook from any activity that extends this class. shareOnFacebook picks the
 * post texts by version code, then posts at once if the Facebook session is valid, or logs in
 * first and posts from the auth callback. publishPost sends the post on a background thread and
 * always posts publishResultRunnable to the activity's handler, which shows a toast on that
 * handler's thread. The connector is built in onCreate, and onActivityResult hands login results
 * back to it, so shareOnFacebook must not run before onCreate.
 */
package org.belrenex.android.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import org.belrenex.android.activity.BaseActivity;
import org.belrenex.android.common.AppVersion;
import org.belrenex.android.dictionary_en_ar.R;
import org.belrenex.android.util.Logger;

public abstract class FacebookPostActivity extends BaseActivity {

	/**
	 * Created in onCreate; every other method dereferences it without a null check.
	 */
	private FacebookConnector connector;
	private static String facebookApiId;
	/**
	 * Bound to the looper of the thread that constructs the activity, and publishResultRunnable
	 * runs there.
	 */
	private final Handler handler = new Handler();
	
	protected String getMarketUrl() {
		return "market://details?id=" + getApplicationContext().getPackageName();
	}
	
	protected String getWebMarketUrl() {
		return "https://market.android.com/details?id=" + getApplicationContext().getPackageName();
	}
	
	private String buildImageUrl() {
		String templateUrl = "http://p1.images.example/facebook/d4e_dictionary_icon.jpg";
		String appKey = getResources().getString(R.string.app_key);
        // Drops the first six characters of app_key and lowercases the rest, so a key such as
        // "xxxxxxAR" gives "en-ar"; app_key must have at least six characters or substring throws.
        String localeString = "en-" + appKey.substring(6).toLowerCase();
        // replaceAll treats "dictionary" as a regular expression and replaces every occurrence in
        // the template.
        return templateUrl.replaceAll("dictionary", localeString);
	}

	public void shareOnFacebook() {
		String facebookMessage = null;
		
		String linkName;
		String link;
		String description;
		
		// Above 24 the post has no message (facebookMessage stays null) and the link name is
		// formatted with the version code; otherwise all four texts come from the older string
		// set.
		if(AppVersion.getVersionCode() > 24){
			linkName = getResources().getString(R.string.facebook_link_name_more_25, AppVersion.getVersionCode());
			link = getWebMarketUrl();
			description = getResources().getString(R.string.facebook_description_more_25);
		} else {
			facebookMessage = getResources().getString(R.string.facebook_post_message_less_25);
			linkName = getResources().getString(R.string.facebook_link_name_less_25);
			link = getWebMarketUrl();
			description = getResources().getString(R.string.facebook_description_less_25);
		}
		
		
		if (connector.getFacebook().isSessionValid()) {
			publishPost(facebookMessage, linkName, link, description);
		} else {
			// Copied to a final local because facebookMessage is reassigned above and so cannot be
			// captured by the listener.
			final String msg = facebookMessage;

			SessionEvents.AuthListener listener = new SessionEvents.AuthListener() {
				@Override
				public void onAuthSucceed() {
					publishPost(msg, linkName, link, description);
				}

				@Override
				public void onAuthFail(String error) {
				}
			};

			// The listener is registered before login starts so the success callback cannot be
			// missed; a failed login posts nothing.
			SessionEvents.addAuthListener(listener);
			this.connector.login();
		}
	}

	final Runnable publishResultRunnable = new Runnable() {
		public void run() {
			String response = connector.getLastResponse();
			if (response == null) {
				String defaultMessage = getResources().getString(R.string.facebook_is_not_updated_message);
				Toast.makeText(getBaseContext(), defaultMessage, Toast.LENGTH_LONG).show();
			} else {
				if (response.contains("error")) {
					if (response.contains("has not authorized application")) {
						// Clearing the token makes isSessionValid false, so the retry through
						// shareOnFacebook logs in again before posting.
						connector.getFacebook().setAccessToken(null);
						shareOnFacebook();
					} else {
						String defaultMessage = getResources().getString(R.string.facebook_is_not_updated_message);
						Toast.makeText(getBaseContext(), defaultMessage, Toast.LENGTH_LONG).show();
					}
				} else {
					Logger.debug("facebook response: " + response);
					String defaultMessage = getResources().getString(R.string.facebook_updated_message);
					Toast.makeText(getBaseContext(), defaultMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		FacebookPostActivity.facebookApiId = getResources().getString(R.string.facebook_api_id);
		// "publish_stream" is the only permission requested at login.
		connector = new FacebookConnector(facebookApiId, this, getApplicationContext(), new String[]{"publish_stream"});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the login activity's result to the Facebook client so an authorisation started
		// by connector.login can finish.
		connector.getFacebook().authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	protected void publishPost(final String msg, final String linkName, final String url, final String description) {
		// The network call runs off the main thread, and the result runnable is posted on both
		// success and exception, so the user always sees a toast.
		Thread t = new Thread() {
			public void run() {
				String imageUrl = buildImageUrl();
				String androidAppLink = getWebMarketUrl();
				String nameAndroidAppLink = getResources().getString(R.string.facebook_get_app_name);
				try {
					connector.postToWall(msg, linkName, url, description, imageUrl, androidAppLink, nameAndroidAppLink);
					handler.post(publishResultRunnable);
				} catch (Exception ex) {
					Logger.debug("Error sending msg", ex);
					handler.post(publishResultRunnable);
				}
			}
		};
		t.start();
	}
	
}
