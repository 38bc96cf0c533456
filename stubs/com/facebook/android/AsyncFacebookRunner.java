package com.facebook.android;

import android.content.Context;

/** Stand-in for Facebook's SDK: runs requests off the calling thread. */
public class AsyncFacebookRunner {
	private final Facebook mFacebook;

	public interface RequestListener {
		void onComplete(String response);

		void onFacebookError(FacebookError e);
	}

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void logout(Context context, final RequestListener listener) {
		new Thread() {
			public void run() {
				mFacebook.logout();
				// Fixed answer; Facebook's SDK relays its auth.expireSession response.
				listener.onComplete("true");
			}
		}.start();
	}
}
