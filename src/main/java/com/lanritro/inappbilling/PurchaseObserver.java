/*
 * Base class for the screen that reacts to billing. The package-private post methods, called by
 * ResponseHandler, wrap each result in a Runnable on the given Handler. The abstract callbacks
 * therefore run later on that handler's looper, in the order the results were posted.
 */
package com.lanritro.inappbilling;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the results of in-app billing. ResponseHandler calls the post methods from whatever
 * thread the billing service answers on; each callback runs on the handler's thread.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	/**
	 * The handler decides which thread the callbacks run on; one bound to the main looper lets
	 * them touch views.
	 */
	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, String orderId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract boolean onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	/**
	 * Parameters are final so the posted Runnable can capture them.
	 */
	void postBillingSupported(final boolean supported) {
		mHandler.post(new Runnable() {
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	/**
	 * Returns at once, before the subclass sees the change.
	 */
	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId, final String orderId,
			final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			public void run() {
				// The quantity passed on is always 1.
				onPurchaseStateChange(purchaseState, itemId, orderId, 1, purchaseTime, developerPayload);
			}
		});
	}

	void postRequestPurchaseResponse(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
