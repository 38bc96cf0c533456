/*
 * Default for request listeners: a FacebookError is logged under the "Facebook" tag, and every
 * other callback is left to subclasses.
 */
package com.lanritro.facebook;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

/**
 * A request listener that logs the errors; subclasses handle the answer.
 */
public abstract class BaseRequestListener implements RequestListener {

	public void onFacebookError(FacebookError e) {
		Log.e("Facebook", e.getMessage());
	}
}
