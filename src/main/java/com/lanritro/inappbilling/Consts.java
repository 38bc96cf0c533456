/*
 * Holds the enums that billing code passes around: the final state of a purchase and the response
 * code of a billing request.
 */
package com.lanritro.inappbilling;

/**
 * The states and answers of in-app billing.
 */
public class Consts {

	/** What became of a purchase. */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	/** The billing service's answer to a request. */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}
}
