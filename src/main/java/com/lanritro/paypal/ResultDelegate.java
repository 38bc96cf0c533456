/*
 * Receives PayPal's checkout outcome; only a success has an effect, recording the pay key on the
 * issue held in PayPalSession.mTargetBookIssueData.
 */
package com.lanritro.paypal;

import com.paypal.android.MEP.PayPalResultDelegate;

import java.io.Serializable;

/**
 * Receives the result of PayPal's checkout. A payment records its pay key on the issue being
 * bought, where downloadFullVersion looks for it; cancel and failure record nothing.
 */
public class ResultDelegate implements PayPalResultDelegate, Serializable {

	private static final long serialVersionUID = 1L;

	public void onPaymentSucceeded(String payKey, String paymentStatus) {
		// That static field must hold the issue being bought before checkout starts; if it is null
		// this throws a NullPointerException.
		PayPalSession.mTargetBookIssueData.recordFullPaidPayKey(payKey);
	}

	public void onPaymentFailed(String paymentStatus, String correlationID, String payKey, String errorID, String errorMessage) {
	}

	public void onPaymentCanceled(String paymentStatus) {
	}
}
