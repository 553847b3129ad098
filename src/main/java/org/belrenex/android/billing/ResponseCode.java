/*
 * Maps a Market response code to a constant by position, so reordering the constants changes every
 * mapping.
 */
package org.belrenex.android.billing;

/**
 * The Market's answers to billing requests, by their index.
 */
public enum ResponseCode {
	RESULT_OK,
	RESULT_USER_CANCELED,
	RESULT_SERVICE_UNAVAILABLE,
	RESULT_BILLING_UNAVAILABLE,
	RESULT_ITEM_UNAVAILABLE,
	RESULT_DEVELOPER_ERROR,
	RESULT_ERROR;

	public static ResponseCode valueOf(int index) {
		ResponseCode[] values = values();
		// A code outside 0 to 6, such as 7 or -1, becomes RESULT_ERROR.
		if (index < 0 || index >= values.length) {
			return RESULT_ERROR;
		}
		return values[index];
	}
}
