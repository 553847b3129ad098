/*
 * A plain Gson target for the login answer. Fields are filled by their JSON names (operationCode,
 * session, profile.email), and absent ones stay 0 or null.
 */
package org.belrenex.android.service.parser;

/**
 * The login service's answer.
 */
public class LoginResponse {
	private int operationCode;
	private String session;
	private Profile profile;

	public int getOperationCode() {
		return operationCode;
	}

	public String getSession() {
		return session;
	}

	public Profile getProfile() {
		return profile;
	}

	public static class Profile {
		private String email;

		public String getEmail() {
			return email;
		}
	}
}
