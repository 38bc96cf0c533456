package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in for PayPal's checkout screen: it closes at once with the stand-in's answer. */
public class PayPalActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(PayPal.paid ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
