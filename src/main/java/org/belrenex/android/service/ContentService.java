/*
 * Opens a web service's answer as a stream for a parser such as BindingParser, and turns any I/O
 * failure into SessionException.
 */
package org.belrenex.android.service;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the answers of the web services.
 */
public class ContentService {

	/**
	 * Opens an HTTP GET of the url. The url may carry the user's password: it is never logged.
	 */
	public static InputStream openStream(String url, Context context) throws SessionException {
		try {
			// The connection type follows the URL's scheme, and the caller must close the returned
			// stream.
			return new URL(url).openConnection().getInputStream();
		} catch (IOException e) {
			// the exception's message may hold the url
			throw new SessionException("the service can't be reached: " + e.getClass().getSimpleName());
		}
	}
}
