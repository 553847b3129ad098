/*
 * Reads a whole JSON answer, as UTF-8, into an instance of the given class with Gson, and closes
 * the stream whether or not parsing succeeds.
 */
package org.belrenex.android.service.parser;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.belrenex.android.service.SessionException;

/**
 * Binds the JSON answers of the web services to classes.
 */
public class BindingParser {

	public static <T> T parse(InputStream stream, Class<T> type) throws SessionException {
		try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			// Gson sets fields by name, private ones too, so the target classes need no setters.
			// An empty stream gives null, not an error.
			return new Gson().fromJson(reader, type);
		} catch (JsonParseException | IOException e) {
			throw new SessionException(e.getMessage());
		}
	}
}
