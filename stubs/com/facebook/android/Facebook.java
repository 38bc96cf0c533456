package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.UUID;

/**
 * Stand-in for Facebook's SDK of that day (a sign-in service that can't be had here). It lets the
 * app's code run: authorize completes a session at once, the stream.publish dialog answers with a
 * post id that it makes, and AsyncFacebookRunner's logout ends the session.
 */
public class Facebook {

	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";

	private String mAccessToken;
	private long mAccessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public void authorize(Context context, String applicationId, String[] permissions, DialogListener listener) {
		mAccessToken = applicationId + "|" + UUID.randomUUID();
		mAccessExpires = System.currentTimeMillis() + 60 * 60 * 1000L;
		Bundle values = new Bundle();
		values.putString(TOKEN, mAccessToken);
		// The absolute expiry in milliseconds is put under expires_in, whereas Facebook sends the
		// number of seconds left.
		values.putString(EXPIRES, String.valueOf(mAccessExpires));
		listener.onComplete(values);
	}

	/** The stand-in shows no dialog: a stream.publish is posted at once and answered with its id. */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener,
			View.OnClickListener logoutListener) {
		// Other actions fail here, whereas Facebook's SDK opens a web dialog for any action.
		if (!"stream.publish".equals(action)) {
			listener.onError(new DialogError("unknown dialog " + action));
			return;
		}
		Bundle values = new Bundle();
		values.putString("post_id", "post-" + UUID.randomUUID());
		listener.onComplete(values);
	}

	/** Returns whether a dialog was showing; the stand-in never leaves one open. */
	public boolean forceDismissDialog() {
		return false;
	}

	void logout() {
		mAccessToken = null;
		mAccessExpires = 0;
	}
}
