package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

/** Stand-in for PayPal's MEP library: the checkout button. */
public class CheckoutButton extends Button {
	public CheckoutButton(Context context) {
		super(context);
		setText("Pay with PayPal");
	}
}
