package com.facebook.android;

import android.app.AlertDialog;
import android.content.Context;

/** Stand-in for Facebook's SDK: its helpers that the app calls. */
public final class Util {
	private Util() {
	}

	public static void showAlert(Context context, String title, String text) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(text).create().show();
	}
}
