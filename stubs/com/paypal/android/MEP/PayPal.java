package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for PayPal's MEP library (a payment service that can't be had here). It answers
 * unpaid: a checkout reports a cancelled payment unless a test's own call to approveNextPayment
 * says otherwise.
 */
public class PayPal {
	private static PayPal instance;
	private static String approvedPayKey;
	static PayPalResultDelegate delegate;
	static boolean paid;

	public static PayPal initWithAppID(Context context, String appID, int server) {
		instance = new PayPal();
		return instance;
	}

	public static PayPal getInstance() {
		return instance;
	}

	/** For tests only: the next checkout is paid with this pay key. */
	public static void approveNextPayment(String payKey) {
		approvedPayKey = payKey;
	}

	public boolean isLibraryInitialized() {
		return true;
	}

	public void setLanguage(String language) {
	}

	public void setShippingEnabled(boolean enabled) {
	}

	public void setDynamicAmountCalculationEnabled(boolean enabled) {
	}

	public CheckoutButton getCheckoutButton(Context context, int style, int textType) {
		return new CheckoutButton(context);
	}

	/** The returned intent opens PayPalActivity, which reports the result to the delegate. */
	public Intent checkout(PayPalPayment payment, Context context, PayPalResultDelegate resultDelegate) {
		delegate = resultDelegate;
		paid = approvedPayKey != null;
		// The delegate hears the result at once, before the intent is started, whereas PayPal's
		// library reports it from PayPalActivity after the user finishes there.
		if (paid) {
			resultDelegate.onPaymentSucceeded(approvedPayKey, "COMPLETED");
		} else {
			resultDelegate.onPaymentCanceled("CANCELED");
		}
		approvedPayKey = null;
		return new Intent(context, PayPalActivity.class);
	}
}
