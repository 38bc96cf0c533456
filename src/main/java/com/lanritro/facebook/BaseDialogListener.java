/*
 * Gives dialog listeners default handling: both error callbacks log the message under the
 * "Facebook" tag and a cancel does nothing, so subclasses only implement the completion callback.
 */
package com.lanritro.facebook;

import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

/**
 * A dialog listener that logs errors and ignores a cancel; subclasses handle the answer.
 */
public abstract class BaseDialogListener implements DialogListener {

	public void onFacebookError(FacebookError e) {
		Log.e("Facebook", e.getMessage());
	}

	public void onError(DialogError e) {
		Log.e("Facebook", e.getMessage());
	}

	public void onCancel() {
	}
}
