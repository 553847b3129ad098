/*
 * A checked exception for failing to reach a web service or to parse its answer.
 */
package org.belrenex.android.service;

/**
 * The sync session could not be obtained.
 */
public class SessionException extends Exception {

	public SessionException(String message) {
		super(message);
	}
}
