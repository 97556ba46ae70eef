/*
 * Runs in-app billing requests against the market billing service and handles the intents that
 * service sends back. Requests wait in the shared pendingRequests queue until onServiceConnected
 * drains it, and pendingResponses maps request ids to requests so that a later RESPONSE_CODE
 * intent reaches the one waiting for it. onStart dispatches on the intent action: purchase-state
 * changes are parsed, recorded and then confirmed, while response codes are routed to the waiting
 * request. The queue, the map and the connection are static, so every instance shares them.
 */
package net.allenia.phoneweaver.inapp;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class BillingService extends Service implements ServiceConnection {

	/**
	 * Requests waiting for a connection, in FIFO order; the head is removed only once it has run.
	 */
	static LinkedList pendingRequests = new LinkedList();

	/**
	 * Keyed by Long request id; an entry is dropped as soon as a response code for that id
	 * arrives.
	 */
	static HashMap pendingResponses = new HashMap();

	/**
	 * Set from the binder on connect and set to null on disconnect.
	 */
	static com.android.vending.a.a marketService;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so no client can bind; work arrives only through start intents.
		return null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		marketService = com.android.vending.a.b
				.a(service);
		// Highest start id among the requests run in this pass; -1 means none ran, so stopSelf is
		// skipped. Example: requests started with ids 3 and 5 both run and the queue empties, so
		// stopSelf(5) is called.
		int startId = -1;
		BillingRequest request;
		// Run the queued requests; if one cannot run, bind again
		while (true) {
			request = (BillingRequest) pendingRequests.peek();
			if (request == null) {
				if (startId >= 0) {
					stopSelf(startId);
				}
				return;
			}
			if (request.runIfConnected()) {
				pendingRequests.remove();
				if (startId < request.getStartId()) {
					startId = request.getStartId();
				}
			} else {
				break;
			}
		}
		// Reached only after a request failed to run; that request stays at the head of the queue
		// for the next connection.
		bindMarketService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.w("PhW BillingService", "Billing service disconnected");
		marketService = null;
	}

	/**
	 * Exposes the protected attachBaseContext so that a directly constructed instance gets a
	 * Context, which bindService and unbindService need.
	 */
	public final void setBaseContext(Context baseContext) {
		attachBaseContext(baseContext);
	}

	/**
	 * Returns false when bindService refuses or throws SecurityException; callers get no other
	 * error detail.
	 */
	final boolean bindMarketService() {
		boolean ok = true;
		try {
			if (!bindService(new Intent(
					"com.android.vending.billing.MarketBillingService.BIND"),
					this, BIND_AUTO_CREATE)) {
				Log.e("PhW BillingService", "Could not bind to service.");
				ok = false;
			}
		} catch (SecurityException e) {
			Log.e("PhW BillingService", "Security exception: " + e);
			ok = false;
		}
		return ok;
	}

	public final boolean checkBillingSupported() {
		CheckBillingSupportedTask task = new CheckBillingSupportedTask(this);
		return task.runRequest();
	}

	public final boolean requestPurchase(String paramString1, String paramString2) {
		RequestPurchaseTask localRequestPurchaseTask = new RequestPurchaseTask(
				this, paramString1, paramString2);
		return localRequestPurchaseTask.runRequest();
	}

	public final boolean restorePurchases() {
		RestorePurchasesTask localRestorePurchasesTask = new RestorePurchasesTask(
				this);
		return localRestorePurchasesTask.runRequest();
	}

	private boolean confirmNotifications(int paramInt, String[] paramArrayOfString) {
		ConfirmNotificationTask localConfirmNotificationTask = new ConfirmNotificationTask(
				this, paramInt, paramArrayOfString);
		return localConfirmNotificationTask.runRequest();
	}

	public final void unbindMarketService() {
		try {
			// Unbinding while not bound raises IllegalArgumentException, which is ignored so that
			// this can be called more than once.
			unbindService(this);
		} catch (IllegalArgumentException e) {
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		String action = intent.getAction();
		if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			ArrayList purchases = PurchaseParser.parsePurchases(
					intent.getStringExtra("inapp_signed_data"),
					intent.getStringExtra("inapp_signature"));
			if (purchases == null) {
				Log.i("PhW BillingService", "purchaseStateChanged purchases is null");
			} else {
				ArrayList notifyIds = new ArrayList();
				Purchase purchase;
				// The update clause records each purchase after the loop body, so every parsed
				// purchase is recorded, even one without a notification id.
				for (Iterator purchases_it = purchases.iterator(); purchases_it.hasNext(); PurchaseRecorder.record(
						purchase.purchaseState, purchase.productId, purchase.orderId, purchase.purchaseTime,
						purchase.developerPayload)) {
					purchase = (Purchase) purchases_it.next();
					if (purchase.notificationId != null)
						notifyIds.add(purchase.notificationId);
				}

				// Confirmation is skipped when no purchase carried a notification id.
				if (!notifyIds.isEmpty())
					confirmNotifications(startId, (String[]) notifyIds
							.toArray(new String[notifyIds.size()]));
			}
		} else if ("net.allenia.phoneweaver.inapp.GET_PURCHASE_INFORMATION"
				.equals(action)) {
			GetPurchaseInfoTask getpurchaseinfotask = new GetPurchaseInfoTask(
					this, startId, new String[] { intent
							.getStringExtra("notification_id") });
			getpurchaseinfotask.runRequest();
		} else if ("net.allenia.phoneweaver.inapp.CONFIRM_NOTIFICATION"
				.equals(action)) {
			confirmNotifications(startId,
					intent.getStringArrayExtra("notification_id"));
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			long requestId = intent.getLongExtra("request_id", -1L);
			// A missing response code is treated as RESULT_ERROR, and a missing request id as -1.
			int responseCodeIndex = intent.getIntExtra("response_code",
					ResponseCode.RESULT_ERROR.ordinal());
			ResponseCode response = ResponseCode
					.fromOrdinal(responseCodeIndex);
			BillingRequest localBillingRequest = (BillingRequest) pendingResponses.get(Long.valueOf(requestId));
			if (localBillingRequest != null) {
				localBillingRequest.responseCodeReceived(response);
			}
			// The entry is removed even when no request was found, so a repeated response for the
			// same id is ignored.
			pendingResponses.remove(Long.valueOf(requestId));
		}
	}
}
