/*
 * Shares a configured attachment to Facebook through the stream.publish dialog, logging in first
 * when no valid session exists. The constructor restores any saved session and registers one
 * SessionListener for both auth and logout events. request either opens the login dialog, whose
 * outcome LoginDialogListener forwards to SessionEvents, or opens the publish dialog. After a
 * successful auth the listener saves the session and calls request again, which reaches the
 * publish dialog. The dialog's click handler starts an asynchronous logout whose completion clears
 * the stored session and dismisses the spinner.
 */
package com.lanritro.facebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.lanritro.content.ContentStore;

public class FaceBookShare {

	public Facebook mFacebook;
	private ProgressDialog mSpinner;
	private Context mContext;
	private Handler mHandler;
	private SessionListener mSessionListener = new SessionListener();
	public String APP_ID;
	/**
	 * The only permission asked for at login; it is passed to authorize in request.
	 */
	private static final String[] PERMISSIONS = new String[] { "publish_stream" };

	public FaceBookShare(Context myContext) {

		mContext = myContext;
		// Read once here; request refuses to go on while it is null or empty.
		APP_ID = ContentStore.mCurrentBookIssueConfig.getFaceBookAppID();
		mFacebook = new Facebook();
		mHandler = new Handler();

		SessionStore.restore(mFacebook, mContext);
		// Each instance adds its own listener, so every constructed FaceBookShare reacts to later
		// auth and logout events.
		SessionEvents.addAuthListener(mSessionListener);
		SessionEvents.addLogoutListener(mSessionListener);
	}

	public boolean cancelDialog() {
		return mFacebook.forceDismissDialog();
	}

	public void request() {
		
		if ((APP_ID == null) || (APP_ID.length() == 0)) {
			Util.showAlert(mContext, "Warning","No Facebook Applicaton ID specified");
			return;
		}

		if (!mFacebook.isSessionValid()) {
			mFacebook.authorize(mContext, APP_ID, PERMISSIONS, new LoginDialogListener());
		} else {
			Bundle content = new Bundle();
			content.putString("attachment",ContentStore.mCurrentBookIssueConfig.getFacebookAtta());
			// The session is valid here, so the publish dialog opens with the configured
			// attachment; the View.OnClickListener handed to the dialog runs the logout sequence
			// when invoked.
			mFacebook.dialog(mContext, "stream.publish", content, new PublishDialogListener(),
					  new View.OnClickListener() {
				        @Override
				        public void onClick(View v) {
				            mFacebook.forceDismissDialog();

							// mSpinner is created only here, which is why onLogoutFinish checks it
							// for null.
							mSpinner = new ProgressDialog(mContext);
							mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
							mSpinner.setMessage("Logout...");
							mSpinner.show();

							// mSpinner is dismissed in the callback: onLogoutFinish()
							SessionEvents.onLogoutBegin();
							AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
							asyncRunner.logout(mContext, new LogoutRequestListener());
				        }
					  } );
		}
	}

	private class LogoutRequestListener extends BaseRequestListener {
		public void onComplete(String response) {
			Log.i("LogoutRequestListener,onComplete", "SessionEvents.onLogoutFinish will be called");
			SessionEvents.onLogoutFinish();
		}
	}

	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {

		public void onAuthSucceed() {
			SessionStore.save(mFacebook, mContext);
			// Re-entering request after the session was just authorized is what reaches the
			// publish branch.
			request();
		}

		public void onAuthFail(String error) {

		}

		public void onLogoutBegin() {

		}

		public void onLogoutFinish() {

			Log.i("SessionListener,onLogoutFinish", "Clear SessionStore.clear(mContext) will be called");
			// Clears what onAuthSucceed saved.
			SessionStore.clear(mContext);
			
			// Stop the spinner
			if (mSpinner != null) mSpinner.dismiss();
				
		}
	}

	private final class LoginDialogListener implements Facebook.DialogListener {
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		public void onCancel() {
			// A cancelled login is reported the same way as a failure, with a fixed message.
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	public class PublishDialogListener extends BaseDialogListener {

		public void onComplete(Bundle values) {
			// A completion without post_id shows nothing.
			if (values.containsKey("post_id")) {
				Toast.makeText(mContext,"Message Posted", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
