package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Stand-in for the Android Market's billing service interface, a billing service that can't be
 * had here: the one call the app makes, in process.
 */
public interface IMarketBillingService {

	public Bundle sendBillingRequest(Bundle request) throws RemoteException;

	public static abstract class Stub extends Binder implements IMarketBillingService {

		public static IMarketBillingService asInterface(IBinder binder) {
			// This only casts, whereas an AIDL-generated asInterface wraps a remote binder in a
			// proxy.
			return (IMarketBillingService) binder;
		}
	}
}
