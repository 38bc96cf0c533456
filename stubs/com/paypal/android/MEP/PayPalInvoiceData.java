package com.paypal.android.MEP;

import java.math.BigDecimal;
import java.util.ArrayList;

/** Stand-in for PayPal's MEP library: an invoice with its items. */
public class PayPalInvoiceData {
	private final ArrayList<PayPalInvoiceItem> items = new ArrayList<PayPalInvoiceItem>();

	/**
	 * Ignored here; PayPal's invoice keeps it.
	 */
	public void setTax(BigDecimal tax) {
	}

	public void setShipping(BigDecimal shipping) {
	}

	public ArrayList<PayPalInvoiceItem> getInvoiceItems() {
		return items;
	}
}
