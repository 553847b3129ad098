/*
 * Drives in-app billing against the Market billing service. Each operation is a BillingRequest
 * subclass whose runRequest sends it at once when the service is connected, or binds and queues it
 * until onServiceConnected drains the queue. Every sent request with a non-negative id stays in
 * requestsById until a RESPONSE_CODE intent routes the result to its onResponse.
 * PURCHASE_STATE_CHANGED intents are verified, switch the premium flag for the one product
 * checked, and have their notification ids confirmed; the queue, id map and binder are static and
 * shared by all instances.
 */
package org.belrenex.android.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.belrenex.android.billing.PurchaseState;
import org.belrenex.android.billing.ResponseCode;
import org.belrenex.android.common.BillingUtils;
import org.belrenex.android.util.Logger;
import org.belrenex.android.util.PurchaseVerifier;
import org.belrenex.android.util.premium.PremiumStatus;

/**
 * Service that sends in-app billing requests to the Android Market billing
 * service and handles the billing intents that are delivered to it.
 */
public class BillingService extends Service implements ServiceConnection {
	/**
	 * FIFO of requests waiting for a connection; the head is removed only after it has been sent.
	 */
	private static LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();
	/**
	 * Maps billing request ids to the request awaiting that response; entries leave only in
	 * handleResponse.
	 */
	private static HashMap<Long, BillingRequest> requestsById = new HashMap<Long, BillingRequest>();

	/**
	 * Null until bound and again after a disconnect or remote error; runIfConnected sends only
	 * while it is set.
	 */
	private static IMarketBillingService billingService;
	
	public void attachContext(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system passes a null intent when it restarts a sticky service, so there is nothing
		// to handle then.
		if (intent != null) {
			handleCommand(intent, startId);
		}
		return START_STICKY;
	}

	public void handleCommand(Intent intent, int startId) {
		String action = intent.getAction();
		Logger.info("handleCommand() action: " + action);
		if ("com.example.dungeons.CONFIRM_NOTIFICATION".equals(action)) {
			String[] notifyIds = intent.getStringArrayExtra("notification_id");
			confirmNotifications(startId, notifyIds);
		} else if ("com.example.dungeons.GET_PURCHASE_INFORMATION".equals(action)) {
			String notifyId = intent.getStringExtra("notification_id");
			getPurchaseInformation(startId, new String[]{notifyId});
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			handlePurchaseStateChanged(startId, signedData, signature);
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			// A missing request id reads as -1, which never matches because only ids of 0 or more
			// are stored; a missing response code reads as RESULT_ERROR.
			long requestId = intent.getLongExtra("request_id", -1);
			int responseCodeIndex = intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal());
			ResponseCode responseCode = ResponseCode.valueOf(responseCodeIndex);
			handleResponse(requestId, responseCode);
		}
	}

	private boolean bindToMarketService() {
		try {
			Logger.info("binding to Market billing service");
			Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
			intent.setPackage("com.android.vending");
			// A true result only means binding has started; the binder arrives later in
			// onServiceConnected.
			boolean bindResult = bindService(intent, this, Context.BIND_AUTO_CREATE);
			if (bindResult) {
				return true;
			} else {
				Logger.debug("Could not bind to service.");
			}
		} catch (SecurityException e) {
			Logger.debug("Security exception: " + e);
		}
		return false;
	}

	/**
	 * Requests started by the app use start id -1, so they never decide which start id stopSelf
	 * receives.
	 */
	public boolean requestPurchase(String itemId, String developerPayload) {
		return new PurchaseRequest(itemId, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new PurchaseRestoreRequest().runRequest();
	}

	private boolean confirmNotifications(int startId, String[] notifyIds) {
		return new ConfirmNotificationsRequest(startId, notifyIds).runRequest();
	}

	private boolean getPurchaseInformation(int startId, String[] notifyIds) {
		return new PurchaseInfoRequest(startId, notifyIds).runRequest();
	}

	private void handlePurchaseStateChanged(int startId, String signedData, String signature) {
		ArrayList<PurchaseVerifier.VerifiedPurchase> purchases;
		purchases = PurchaseVerifier.verifyPurchase(signedData, signature);
		// An unverified payload returns here without confirming any notification ids.
		if (purchases == null) {
			return;
		}

		ArrayList<String> notifyList = new ArrayList<String>();
		for (PurchaseVerifier.VerifiedPurchase vp : purchases) {
			// Ids are collected for every purchase, not only the premium product, and all are
			// confirmed together after the loop.
			if (vp.notificationId != null) {
				notifyList.add(vp.notificationId);
			}
			// The product id is compared ignoring case, and an app that is already premium only
			// logs, so a repeated notification does not run onPremiumPurchased again.
			if (vp.purchaseState.equals(PurchaseState.PURCHASED) && "DicD4EAR".toLowerCase().equals(vp.productId.toLowerCase())) {

				if (PremiumStatus.isPremium(getApplicationContext())) {
					Logger.warn("Application is already premium.");
				} else {
					PremiumStatus.setPremium(getApplication());
					BillingUtils.onPremiumPurchased();
					Logger.debug("PURCHASED. Limitation turn off.");

					Logger.info("PURCHASED completed");
				}
			} else if (vp.purchaseState.equals(PurchaseState.CANCELED) &&
					"DicD4EAR".equalsIgnoreCase(vp.productId)) {
				// A cancelled purchase of the same product turns the premium flag off.
				PremiumStatus.setNonPremium(getApplication());
				Logger.debug("CANCELED. Limitation turn on.");
			}
		}
		if (!notifyList.isEmpty()) {
			String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
			// Passing startId lets this confirm request take part in deciding when the service
			// stops.
			confirmNotifications(startId, notifyIds);
		}
	}

	private void handleResponse(long requestId, ResponseCode responseCode) {
		BillingRequest request = requestsById.get(requestId);
		if (request != null) {
			Logger.debug(request.getClass().getSimpleName() + ": " + responseCode);
			request.onResponse(responseCode);
		}
		// Removed even when no request matched, so each id is handled at most once.
		requestsById.remove(requestId);
	}

	/**
	 * Runs any pending billing requests that have been queued, if
	 * the billing service is connected. Rebinds when a request cannot be run.
	 */
	private void runPendingRequests() {
		int maxStartId = -1;
		for (; ; ) {
			// Peeks rather than polls, so a request that cannot be sent stays at the head and runs
			// first after rebinding.
			BillingRequest request = pendingRequests.peek();
			if (request == null) {
				break;
			}
			if (request.runIfConnected()) {
				pendingRequests.remove();
				if (maxStartId < request.getStartId()) {
					maxStartId = request.getStartId();
				}
			} else {
				// Sending failed because the binder is gone; rebinding and returning leaves the
				// rest of the queue for the next onServiceConnected.
				bindToMarketService();
				return;
			}
		}
		// stopSelf(maxStartId) stops the service only if that is its latest start id; sent start
		// ids -1, 3 and 5 give stopSelf(5), while a queue holding only app requests (-1) stops
		// nothing.
		if (maxStartId >= 0) {
			Logger.info("stopping service, startId: " + maxStartId);
			this.stopSelf(maxStartId);
		}
	}

	/**
	 * Called when connected to the MarketBillingService; runs the
	 * queued requests.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Logger.debug("Billing service connected");
		// Stored before the queue is drained, since runIfConnected checks this field.
		billingService = IMarketBillingService.Stub.asInterface(service);

		runPendingRequests();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Logger.warn("Billing service disconnected");
		// Later requests see null and bind again through runRequest.
		billingService = null;
	}

	public void unbindMarketService() {
		try {
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// Thrown when the service is not bound
		}
	}

	abstract class BillingRequest {
		/**
		 * Set by execute; negative when the service gave no REQUEST_ID.
		 */
		protected long requestId;
		/**
		 * Start id of the service command that created the request, or -1; read by
		 * runPendingRequests.
		 */
		private final int startId;

		public BillingRequest(int startId) {
			this.startId = startId;
		}

		public int getStartId() {
			return startId;
		}

		/**
		 * Run the request, starting the connection if necessary.
		 *
		 * @return true if the request was successful or if the Market
		 * service needs to be started up before the request can be
		 * run. Returns false if the request can not be run (e.g.
		 * because the MarketBillingService is not available).
		 */
		public boolean runRequest() {
			boolean sentOrQueued = false;
			if (runIfConnected()) {
				sentOrQueued = true;
			} else {
				if (bindToMarketService()) {
					// Queued until the service is connected
					pendingRequests.add(this);
					sentOrQueued = true;
				}
			}
			return sentOrQueued;
		}

		/**
		 * Sends this request if the Market Billing service is connected.
		 *
		 * @return true if the request was sent to the billing service.
		 */
		public boolean runIfConnected() {
			if (billingService != null) {
				try {
					requestId = execute();
					Logger.debug("request id: " + requestId);
					// A request without a valid id still counts as sent but is not tracked, so its
					// onResponse is never called.
					if (requestId >= 0) {
						requestsById.put(requestId, this);
					}
					return true;
				} catch (RemoteException e) {
					// After this billingService is null, so runRequest goes on to bind and queue
					// the request.
					onRemoteError(e);
				}
			}
			return false;
		}

		/**
		 * Called when this request has failed with a RemoteException to
		 * give subclasses a chance to do some cleanup in case
		 * MarketBillingService is dead.
		 */
		protected void onRemoteError(RemoteException e) {
			Logger.warn("remote billing service crashed");
			billingService = null;
		}

		/**
		 * Called when a response to this request is received.
		 */
		protected void onResponse(ResponseCode responseCode) {
		}

		/**
		 * Creates a bundle populated with Market defined keys, like
		 * BILLING_REQUEST.
		 *
		 * @return Bundle populated with BILLING_REQUEST, API_VERSION, and
		 * PACKAGE_NAME keys
		 */
		protected Bundle createRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			request.putInt("API_VERSION", 1);
			request.putString("PACKAGE_NAME", getPackageName());
			return request;
		}

		/**
		 * Run the request a single time.
		 *
		 * @return the request id
		 * @throws android.os.RemoteException
		 */
		protected abstract long execute() throws RemoteException;

		protected void logResponse(String method, Bundle response) {
			// An absent RESPONSE_CODE reads as 0 from getInt.
			ResponseCode responseCode = ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
			Logger.debug(method + " received " + responseCode.toString());
		}
	}

	public class PurchaseRequest extends BillingRequest {
		public final String itemId;
		public final String developerPayload;

		public PurchaseRequest(String itemId, String developerPayload) {
			super(-1);
			this.itemId = itemId;
			this.developerPayload = developerPayload;
		}

		@Override
		protected long execute() throws RemoteException {
			Bundle request = createRequestBundle("REQUEST_PURCHASE");

			request.putString("ITEM_ID", itemId);
			// Note that the developer payload is optional.
			if (developerPayload != null) {
				request.putString("DEVELOPER_PAYLOAD", developerPayload);
			}
			Bundle response = billingService.sendBillingRequest(request);
			PendingIntent pendingIntent = response
					.getParcelable("PURCHASE_INTENT");
			long purchaseRequestId = -1;
			// Without PURCHASE_INTENT the id stays -1, so the request is not tracked for a
			// response.
			if (pendingIntent == null) {
				Logger.debug("Error with requestPurchase");
			} else {
				Intent intent = new Intent();
				// Launches the Market purchase screen through the pending intent, with an empty
				// fill-in intent.
				BillingUtils.startPurchaseIntent(pendingIntent, intent);

				purchaseRequestId = response.getLong("REQUEST_ID", -1);
			}
			return purchaseRequestId;
		}

		@Override
		protected void onResponse(ResponseCode responseCode) {
			BillingUtils.onPurchaseResponse(BillingService.this, this, responseCode);
		}
	}

	public class PurchaseRestoreRequest extends BillingRequest {
		long nonce;

		public PurchaseRestoreRequest() {
			super(-1);
		}

		@Override
		protected long execute() throws RemoteException {
			// A fresh nonce on every send; the same value is passed to removeNonce if the remote
			// call fails.
			nonce = PurchaseVerifier.generateNonce();
			Bundle request = createRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong("NONCE", nonce);
			Bundle response = billingService.sendBillingRequest(request);
			logResponse("restoreTransactions", response);
			return response.getLong("REQUEST_ID", -1);
		}

		@Override
		protected void onRemoteError(RemoteException e) {
			super.onRemoteError(e);
			PurchaseVerifier.removeNonce(nonce);
		}

		@Override
		protected void onResponse(ResponseCode responseCode) {
			BillingUtils.onRestoreResponse(BillingService.this, this, responseCode);
		}

	}

	/**
	 * Has no onResponse override, so handleResponse only logs its response code.
	 */
	class PurchaseInfoRequest extends BillingRequest {
		long nonce;

		/**
		 * The ids from a single GET_PURCHASE_INFORMATION command, sent to the service unchanged.
		 */
		final String[] notifyIds;

		public PurchaseInfoRequest(int startId, String[] notifyIds) {
			super(startId);
			this.notifyIds = notifyIds;
		}

		@Override
		protected long execute() throws RemoteException {
			// A fresh nonce per send, dropped again in onRemoteError when the call fails.
			nonce = PurchaseVerifier.generateNonce();
			Bundle request = createRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", nonce);
			request.putStringArray("NOTIFY_IDS", notifyIds);
			Bundle response = billingService.sendBillingRequest(request);
			logResponse("getPurchaseInformation", response);
			return response.getLong("REQUEST_ID", -1);
		}

		@Override
		protected void onRemoteError(RemoteException e) {
			super.onRemoteError(e);

			PurchaseVerifier.removeNonce(nonce);
		}
	}

	/**
	 * Has no onResponse override, so handleResponse only logs its response code.
	 */
	class ConfirmNotificationsRequest extends BillingRequest {
		/**
		 * The notification ids being confirmed, taken from a CONFIRM_NOTIFICATION command or from
		 * handlePurchaseStateChanged.
		 */
		final String[] notifyIds;

		public ConfirmNotificationsRequest(int startId, String[] notifyIds) {
			super(startId);
			this.notifyIds = notifyIds;
		}

		@Override
		protected long execute() throws RemoteException {
			Bundle request = createRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray("NOTIFY_IDS", notifyIds);
			Bundle response = billingService.sendBillingRequest(request);
			logResponse("confirmNotifications", response);
			return response.getLong("REQUEST_ID", -1);
		}
	}

}
