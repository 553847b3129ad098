/*
 * Checks purchase data in two steps. generateNonce records a random nonce for each request sent to
 * the Market. verifyPurchase accepts signed data only if its SHA1withRSA signature checks out
 * against the app key and its nonce is still recorded, and it then removes that nonce, so the same
 * data is refused a second time. The nonce set is static, shared by all callers and guarded by the
 * class lock.
 */
package org.belrenex.android.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.belrenex.android.billing.PurchaseState;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Verifies the Market's signed purchase data and keeps the nonces of the requests sent to it.
 */
public class PurchaseVerifier {
	/** The app's Market public key, Base64. None is shipped: without it no purchase verifies. */
	private static final String MARKET_PUBLIC_KEY = "";

	private static final SecureRandom random = new SecureRandom();
	private static final HashSet<Long> knownNonces = new HashSet<Long>();

	public static class VerifiedPurchase {
		public final PurchaseState purchaseState;
		public final String notificationId;
		public final String productId;

		public VerifiedPurchase(PurchaseState purchaseState, String notificationId, String productId) {
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
		}
	}

	public static synchronized long generateNonce() {
		long nonce = random.nextLong();
		knownNonces.add(nonce);
		return nonce;
	}

	public static synchronized boolean removeNonce(long nonce) {
		return knownNonces.remove(nonce);
	}

	/**
	 * @return the orders of the signed data, or null when its signature or nonce does not verify
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		try {
			byte[] encodedKey = Base64.decode(MARKET_PUBLIC_KEY, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			// The signature is checked before any JSON is parsed, so data that fails it never
			// touches the nonce set.
			if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				Logger.warn("purchase signature does not verify");
				return null;
			}
			JSONObject data = new JSONObject(signedData);
			// Removing the nonce uses it up, so a generated nonce verifies once. A missing nonce
			// field reads as 0 through optLong, and that passes only if 0 was generated.
			if (!removeNonce(data.optLong("nonce"))) {
				Logger.warn("purchase data has an unknown nonce");
				return null;
			}
			ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
			JSONArray orders = data.optJSONArray("orders");
			// A missing orders array gives an empty list, not null, so null always means the data
			// was rejected.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// purchaseState must be 0 to 2 and productId must be present; otherwise this
				// throws and the catch below rejects all the data. Only notificationId may be
				// missing.
				purchases.add(new VerifiedPurchase(PurchaseState.valueOf(order.getInt("purchaseState")),
						order.optString("notificationId", null), order.getString("productId")));
			}
			return purchases;
		} catch (Exception e) {
			Logger.warn("purchase not verified: " + e);
			return null;
		}
	}
}
