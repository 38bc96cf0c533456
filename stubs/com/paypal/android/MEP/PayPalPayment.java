package com.paypal.android.MEP;

import java.math.BigDecimal;

/** Stand-in for PayPal's MEP library: the payment that a checkout asks for. */
public class PayPalPayment {
	String currencyType;
	String recipient;
	BigDecimal subtotal;
	int paymentType;
	PayPalInvoiceData invoiceData;
	String merchantName;
	String description;
	String customID;
	String ipnUrl;
	String memo;

	public void setCurrencyType(String currencyType) {
		this.currencyType = currencyType;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setSubtotal(BigDecimal subtotal) {
		this.subtotal = subtotal;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public void setInvoiceData(PayPalInvoiceData invoiceData) {
		this.invoiceData = invoiceData;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCustomID(String customID) {
		this.customID = customID;
	}

	public void setIpnUrl(String ipnUrl) {
		this.ipnUrl = ipnUrl;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
