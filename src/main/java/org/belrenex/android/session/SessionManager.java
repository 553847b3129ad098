/*
 * Keeps the sync session token in default SharedPreferences under "syncSession". fetchSession
 * returns the cached token unless a refresh is requested; otherwise it logs in with the stored
 * credentials plus device details and caches the new token. registerUser sends the same login
 * request with credentials passed in and caches the session it returns. invalidateSession removes
 * the token so that the next non-refresh fetch logs in again, and fetchSession calls from all
 * instances run one at a time under a shared static lock.
 */
package org.belrenex.android.session;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.Locale;

import org.belrenex.android.dictionary_en_ar.R;
import org.belrenex.android.provider.ProviderContract;
import org.belrenex.android.service.ContentService;
import org.belrenex.android.service.SessionException;
import org.belrenex.android.service.parser.BindingParser;
import org.belrenex.android.service.parser.LoginResponse;
import org.belrenex.android.util.Logger;

/**
 * Obtains, caches and invalidates the sync session.
 */
public class SessionManager {
    /**
     * A static monitor shared by all instances, so fetchSession calls are serialised across the
     * whole process.
     */
    private static final int[] lock = new int[1];
    /**
     * Loaded from the credentials table on first use and kept for this instance's lifetime.
     */
    private String userId;
    private String password;

    /**
     * Returns the cached session or logs in to the server to obtain a new one.
     *
     * @param refresh cached session could not be used
     * @return the session
     * @throws org.belrenex.android.service.SessionException if it cannot be obtained
     */
    public String fetchSession(Context context, boolean refresh) throws SessionException {
        synchronized (lock) {
    	    if (!refresh) {
    		    String session = readStoredSession(context);
    		    // The stored value defaults to "", so both null and empty count as no session.
    		    if (session != null && session.length() > 0) {
    			    return session;
    		    }
    	    }
            String os = Build.VERSION.RELEASE; // e.g. "4.1.1"
            String device = Build.DEVICE;      // e.g. bravo
            String locale = Locale.getDefault().toString(); // e.g. ru_RU

            String deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Integer width = display.getWidth();  // deprecated
            Integer height = display.getHeight();  // deprecated

            // Fills userId and password only while one of them is still null; a missing row leaves
            // userId null and the next check throws.
            loadCredentials(context);

            if (userId == null) {
                throw new NullPointerException("Can't get userId and user password from DB!");
            }
            // Nine format arguments in this order: app id, user id, password, OS release, device,
            // locale, ANDROID_ID, width, height; the resource string must use the same positions.
            String url = context.getString(R.string.registration_service, context.getString(R.string.app_id), userId, password, os, device, locale, deviceId, width, height);
            // the url carries the user's password, so it is not logged
            Logger.debug("requesting login session");
            InputStream response = ContentService.openStream(url, context);
            LoginResponse loginResponse = BindingParser.parse(response, LoginResponse.class);
            String session = loginResponse.getSession();

            // Whatever token the response holds is cached, overwriting the previous one.
            storeSession(context, session);

            return session;
        }
    }

    /**
     * Registration
     */
    public String registerUser(String userId, String userPassword, Context context) {

        // Does not take the lock, uses the given credentials instead of the stored ones, and does
        // not keep them in the fields.
        String os = Build.VERSION.RELEASE; // e.g. "4.1.1"
        String device = Build.DEVICE;      // e.g. bravo
        String locale = Locale.getDefault().toString(); // e.g. ru_RU

        String deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Integer width = display.getWidth();  // deprecated
        Integer height = display.getHeight();  // deprecated

        String url =      context.getString(R.string.registration_service, context.getString(R.string.app_id), userId, userPassword, os, device, locale, deviceId, width, height);

        // Returns null when the request cannot be opened, "error:" plus the exception message when
        // the response cannot be parsed, and otherwise the profile email.
        String email = null;
        InputStream response;
        try {
            response = ContentService.openStream(url, context);
            Logger.info("response received from server");
        } catch (Exception e) {
            return email;
        }
        LoginResponse loginResponse;
        try {
            loginResponse = BindingParser.parse(response, LoginResponse.class);
            Logger.info("response is parsed with code: " + loginResponse.getOperationCode());
        } catch (Exception e) {
            return "error:" + e.getMessage();
        }
        email = loginResponse.getProfile().getEmail();

        // Stored before returning, so a following fetchSession(context, false) reuses it instead
        // of logging in.
        storeSession(context, loginResponse.getSession());
        return email;
    }

    /**
     * Reads stored credentials.
     */
    private void loadCredentials(Context context) {
    	// Queries only when a field is missing; the last row of the credentials table wins, with
    	// the user id in column 1 and the password in column 2.
    	if (userId == null || password == null) {
	        ContentResolver cr = context.getContentResolver();
	        Cursor cursor = cr.query(ProviderContract.UserCredentialsUris.userCredentialsUri, null, null, null, null);
	        try {
	            if (cursor.moveToLast()) {
	                userId = cursor.getString(1);
	                password = cursor.getString(2);
	            }
	        } finally {
	           // Closed in finally so the cursor is released even when reading throws.
	           cursor.close();
	        }
	    }
    }

    public static void invalidateSession(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        Logger.debug("Invalidating old Session");
        // With the key gone, readStoredSession returns "", which fetchSession treats as no
        // session.
        editor.remove("syncSession");
        // commit writes synchronously, so the removal is persisted before the method returns.
        editor.commit();
    }

	//Read cached session
    private static String readStoredSession(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("syncSession", "");
    }

	//Store new session
    private static void storeSession(Context context, String session) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        Logger.debug("Updating session");
        editor.putString("syncSession", session);
        // commit is synchronous, so a fetch that follows reads the new token.
        editor.commit();
    }

}
