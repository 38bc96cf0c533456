package com.paypal.android.MEP;

import java.math.BigDecimal;

/** Stand-in for PayPal's MEP library: one line of an invoice. */
public class PayPalInvoiceItem {
	String name;
	BigDecimal totalPrice;
	BigDecimal unitPrice;
	int quantity;

	public void setName(String name) {
		this.name = name;
	}

	public void setTotalPrice(BigDecimal totalPrice) {
		this.totalPrice = totalPrice;
	}

	public void setUnitPrice(BigDecimal unitPrice) {
		this.unitPrice = unitPrice;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
