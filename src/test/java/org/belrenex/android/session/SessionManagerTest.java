/*
 * Exercises SessionManager and DictionaryProvider against a local registration HTTP server that is
 * started before each test and stopped after it. Sessions are fetched with credentials stored
 * through the provider. Registration answers are checked for a running server, a stopped one and
 * one that sends HTML. The provider is queried by row id.
 */
package org.belrenex.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.belrenex.android.provider.ProviderContract;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import registration.RegistrationServer;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
	private static final String USER = "reader@example.org";

	private final Context context = RuntimeEnvironment.getApplication();
	private final SessionManager manager = new SessionManager();
	private HttpServer server;

	@Before
	public void startRegistrationService() throws IOException {
		server = RegistrationServer.start(RegistrationServer.PORT);
	}

	@After
	public void stopRegistrationService() {
		server.stop(0);
	}

	private Uri insertCredentials() {
		ContentValues values = new ContentValues();
		values.put("userId", USER);
		values.put("password", "secret");
		return context.getContentResolver().insert(ProviderContract.UserCredentialsUris.userCredentialsUri, values);
	}

	@Test
	public void fetchSessionKeepsTheStoredSessionUntilRefreshedOrInvalidated() throws Exception {
		// Credentials must be stored first; the next test shows that fetchSession fails without
		// them.
		insertCredentials();
		String session = manager.fetchSession(context, false);
		assertFalse(session.isEmpty());
		// A second fetch without refresh gives the same session, so it is kept between calls.
		// Passing true forces a new session, and after invalidateSession the next plain fetch also
		// gets a new one.
		assertEquals(session, manager.fetchSession(context, false));

		String refreshed = manager.fetchSession(context, true);
		assertNotEquals(session, refreshed);

		SessionManager.invalidateSession(context);
		assertNotEquals(refreshed, manager.fetchSession(context, false));
	}

	@Test
	public void fetchSessionWithoutCredentialsFails() {
		// With no credentials row, fetchSession throws NullPointerException, and the test pins
		// that behaviour.
		assertThrows(NullPointerException.class, () -> manager.fetchSession(context, false));
	}

	@Test
	public void registerUserAnswersTheEmailNullWhenDownOrTheParseError() throws Exception {
		assertEquals(USER, manager.registerUser(USER, "secret", context));

		server.stop(0);
		// With the server stopped, registerUser answers null instead of throwing.
		assertNull(manager.registerUser(USER, "secret", context));

		// A replacement server on the same port answers 200 with an HTML page. registerUser must
		// then answer a string starting with error:, not null and not the email.
		server = HttpServer.create(new InetSocketAddress("localhost", RegistrationServer.PORT), 0);
		server.createContext("/", exchange -> {
			byte[] page = "<html>maintenance</html>".getBytes();
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		assertTrue(manager.registerUser(USER, "secret", context).startsWith("error:"));
	}

	@Test
	public void providerAnswersARowByIdAndRefusesAnUnknownUri() {
		ContentResolver resolver = context.getContentResolver();
		insertCredentials();
		// Each test starts with an empty database, so the first insert makes row 1 and the uri
		// returned by the second ends in id 2. The query must give that row, with _id in column 0
		// and userId in column 1, as the table creates them.
		try (Cursor cursor = resolver.query(insertCredentials(), null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals(2, cursor.getLong(0));
			assertEquals(USER, cursor.getString(1));
		}
		assertThrows(IllegalArgumentException.class,
				() -> resolver.query(ProviderContract.DictionaryUris.dictionaryUri, null, null, null, null));
	}
}
