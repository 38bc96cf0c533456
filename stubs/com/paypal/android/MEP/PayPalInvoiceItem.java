package com.paypal.android.MEP;

import java.math.BigDecimal;

/** Stand-in for PayPal's MEP library: one line of an invoice; it keeps no details. */
public class PayPalInvoiceItem {
	public void setName(String name) {
	}

	public void setTotalPrice(BigDecimal totalPrice) {
	}

	public void setUnitPrice(BigDecimal unitPrice) {
	}

	public void setQuantity(int quantity) {
	}
}
