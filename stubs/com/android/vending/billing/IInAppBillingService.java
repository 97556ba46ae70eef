/*
 * Stand-in for Google Play's in-app billing service (billing API 3), which is no longer served.
 * The billing host is not rebuilt: Stub.asInterface hands back a service that answers as for a
 * user who bought nothing. Only a test may add owned products, through setOwnedForTest.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	abstract class Stub implements IInAppBillingService {
		private static final ArrayList<String> owned = new ArrayList<String>();

		/** For tests only: the products the unpaid stand-in reports as owned. */
		public static void setOwnedForTest(ArrayList<String> skus) {
			owned.clear();
			owned.addAll(skus);
		}

		/**
		 * Unlike the AIDL-generated Stub, which returns null for a null binder and otherwise a
		 * proxy forwarding calls over it, this ignores the binder entirely.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			return new Stub() {
				public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
					Bundle bundle = new Bundle();
					bundle.putInt("RESPONSE_CODE", 0);
					bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
					return bundle;
				}

				/** No purchase can be made: billing unavailable (3), and no buy intent. */
				public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
					Bundle bundle = new Bundle();
					bundle.putInt("RESPONSE_CODE", 3);
					return bundle;
				}
			};
		}
	}
}
