package com.lanritro.inappbilling;

import android.content.Context;

import com.lanritro.content.XBookPortalProtocol;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's in-app billing service, which can't be had here. It answers unpaid:
 * billing is supported, a restore finds nothing bought, and a purchase request is answered
 * RESULT_USER_CANCELED. Only a test's own call to approveForTest makes a product bought; then a
 * purchase or a restore reports it PURCHASED with an order id through ResponseHandler, as Google's
 * service does, after its signed data went to the portal.
 */
public class BillingService {
	private static final Set<String> sApproved = new HashSet<String>();

	/** For tests only: the user owns this product from now on. */
	public static synchronized void approveForTest(String productId) {
		sApproved.add(productId);
	}

	private static synchronized boolean isApproved(String productId) {
		return sApproved.contains(productId);
	}

	public class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public class RestoreTransactions {
	}

	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		RequestPurchase request = new RequestPurchase(productId);
		if (!isApproved(productId)) {
			// ResponseHandler hears the answer before requestPurchase returns, and no purchase
			// screen opens. With Google Play's billing, the user answers a purchase screen and the
			// result arrives later by broadcast.
			ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_USER_CANCELED);
			return true;
		}
		ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_OK);
		reportPurchased(productId, developerPayload);
		return true;
	}

	public boolean restoreTransactions() {
		synchronized (BillingService.class) {
			for (String productId : sApproved) {
				reportPurchased(productId, null);
			}
		}
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	private void reportPurchased(final String productId, String developerPayload) {
		final String orderId = "order-" + UUID.randomUUID();
		final long purchaseTime = System.currentTimeMillis();
		new Thread() {
			public void run() {
				try {
					XBookPortalProtocol.inAppBillingRegisterOrders(new JSONObject().put("orderId", orderId)
							.put("productId", productId).put("purchaseTime", purchaseTime).toString(), "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
		ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, productId, orderId, purchaseTime, developerPayload);
	}

	public void unbind() {
	}
}
