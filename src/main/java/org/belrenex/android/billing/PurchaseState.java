/*
 * Maps the purchase data's purchaseState index to a state, and any index outside 0 to 2 throws.
 */
package org.belrenex.android.billing;

/**
 * The state of an order, by its index in the Market's purchase data.
 */
public enum PurchaseState {
	PURCHASED,
	CANCELED,
	REFUNDED;

	public static PurchaseState valueOf(int index) {
		return values()[index];
	}
}
