/*
 * Keeps one PurchaseObserver in a static slot and relays each billing result to it through the
 * observer's post methods. Every method is synchronized on the class, so registering,
 * unregistering and relaying from different threads all see the same slot.
 */
package com.lanritro.inappbilling;

/**
 * Hands the billing service's answers to the one registered PurchaseObserver. Answers that arrive
 * while no observer is registered are dropped.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	/**
	 * Replaces any observer already registered; only the newest one receives results.
	 */
	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	/**
	 * Clears the slot only if this observer is still the registered one, so an older screen that
	 * unregisters late does not cut off a newer one.
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			// post only queues the callback, so the lock is held just for that.
			sPurchaseObserver.postBillingSupported(supported);
		}
	}

	static synchronized void purchaseResponse(Consts.PurchaseState purchaseState, String productId, String orderId,
			long purchaseTime, String developerPayload) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, orderId, purchaseTime, developerPayload);
		}
	}

	static synchronized void responseCodeReceived(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
		}
	}

	static synchronized void responseCodeReceived(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
		}
	}
}
