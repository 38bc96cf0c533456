/*
 * Login screen that first shows a splash image, which fades after 1.5 seconds, and then takes an
 * email and password. Pressing login swaps in a loading layout and starts a background thread.
 * That thread initializes XBookPortalProtocol, signs in, fetches portal data and preferences, and
 * initializes ContentStore. Success passes through a version check to either the market listing or
 * the Store activity; failures show a dialog or a toast and rebuild the login form. Dialogs,
 * layout changes and activity starts triggered from the thread are posted with runOnUiThread.
 */
package com.lanritro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanritro.content.ContentStore;
import com.lanritro.content.VersionChecker;
import com.lanritro.content.XBookPortalProtocol;

public class LoginAndInit extends Activity {
	
	private ImageView mSplashBackground;
	private EditText mEmailEditText;
	private EditText mPasswordEditText;
	private Button mLoginButton;

	private int mOrientation;
	/**
	 * Set once the splash is hidden, either by the timed fade or when the form is rebuilt after a
	 * failure.
	 */
	private boolean splashDisappeared = false;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen measurements go into shared ContentStore fields; the thumbnail size is a third of
        // the shorter side, so 1080x1920 gives 360.
        ContentStore.mThumbDimension = Math.min(dm.heightPixels, dm.widthPixels) / 3;
        ContentStore.mScreenWidth = dm.widthPixels;
        ContentStore.mScreenHeight = dm.heightPixels;
        mOrientation = ContentStore.mScreenHeight > ContentStore.mScreenWidth ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;

		setContentView(ContentStore.layout_login);
		mSplashBackground = (ImageView) findViewById(ContentStore.id_login_background);
		mEmailEditText = (EditText) findViewById(ContentStore.id_login_email_edit);
		mPasswordEditText = (EditText) findViewById(ContentStore.id_login_password_edit);
		mLoginButton = (Button) findViewById(ContentStore.id_login_button);
		TextView TV = (TextView) findViewById(ContentStore.id_login_version);
		TV.setText(ContentStore.app_full_version_string);
		// Picks the splash image that matches the orientation derived from the screen's shape.
		Drawable background = getResources().getDrawable(mOrientation == Configuration.ORIENTATION_LANDSCAPE ? ContentStore.drawable_splash_landscape : ContentStore.drawable_splash_portriat);
		mSplashBackground.setImageDrawable(background);
		mLoginButton.setOnClickListener(mLoginButtonClickListener);
           
        // After 1500 ms the splash starts a 1000 ms fade; the view is marked INVISIBLE at the same
        // moment, so it stays hidden once the animation ends.
        mSplashBackground.postDelayed(new Runnable() {
    		public void run() {
    			AlphaAnimation anim_out = new AlphaAnimation(1.0f, 0.0f);
    			anim_out.setDuration(1000);
    			mSplashBackground.startAnimation(anim_out);
    			mSplashBackground.setVisibility(ImageView.INVISIBLE);
    			splashDisappeared = true;
    		}}, 1500);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mOrientation = newConfig.orientation;
		Drawable background = getResources().getDrawable(mOrientation == Configuration.ORIENTATION_LANDSCAPE ? ContentStore.drawable_splash_landscape : ContentStore.drawable_splash_portriat);
		mSplashBackground.setImageDrawable(background);
	}

	private View.OnClickListener mLoginButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    //hide keyboard window
		    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    // The keyboard is hidden for both fields and the button, so no input window is left
		    // over the loading layout.
		    imm.hideSoftInputFromWindow(mEmailEditText.getWindowToken(), 0);
		    imm.hideSoftInputFromWindow(mPasswordEditText.getWindowToken(), 0);
		    imm.hideSoftInputFromWindow(mLoginButton.getWindowToken(), 0);
			// Replacing the content view drops the login form, which is why failureWithToast has
			// to inflate it again and find every view afresh.
			LoginAndInit.this.setContentView(ContentStore.layout_loading_portal);
			Thread thread = new Thread() {
				public void run() {
					// These fixed flags start the protocol in preview-store, save-transaction and
					// sandbox mode, with in-app billing as the payment method.
					boolean isPreviewStore = true;
					boolean isSaveTransaction = true;
					boolean isSandBox = true;
					XBookPortalProtocol.PaymentMethod paymentMethod = XBookPortalProtocol.PaymentMethod.INAPPBILLING_METHOD;
					XBookPortalProtocol.init(isPreviewStore, isSaveTransaction, isSandBox, paymentMethod);
					XBookPortalProtocol.setDomain(XBookPortalProtocol.XBOOK_DOMAIN);
					// The field references still point to the detached login EditTexts, so their
					// entered text can be read here after the layout swap.
					String statusCode = XBookPortalProtocol.signIn(mEmailEditText.getText().toString(),
							mPasswordEditText.getText().toString());
					// The status maps to outcomes below: "ok" continues, "fail" reports wrong
					// credentials, any other non-null value reports a server error, and null asks
					// the user to check connectivity.
					if ("ok".equals(statusCode)) {
						XBookPortalProtocol.getVerifyToken();
						XBookPortalProtocol.getListPortalDetail();
						/*
						 * Setup current portal id
						 * Add portal id extension to cache directory.
						 */
						if (XBookPortalProtocol.getTotalPortalKey() > 0){
							XBookPortalProtocol.setPortalKeyIdx(0);
							ContentStore.mCACHE_DIRECTORY = ContentStore.mBASE_CACHE_DIRECTORY + "_" + XBookPortalProtocol.getCurrentPortalKey();
							XBookPortalProtocol.getStoreIndexJson();
							XBookPortalProtocol.getPromotion();
						}
						if ((XBookPortalProtocol.getPortalPreferences(LoginAndInit.this))) {
							String returnMesg = ContentStore.initStore();
							// Any result other than "success", compared ignoring case, is shown as
							// the error text, and OK closes the activity.
							if (!"success".equalsIgnoreCase(returnMesg)) {
								final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LoginAndInit.this);
								alertBuilder.setTitle("Error");
								alertBuilder.setMessage(returnMesg);
								alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog,
											int which) {
										LoginAndInit.this.finish();
									}});
								runOnUiThread (new Runnable() {
									public void run() {
										alertBuilder.create().show();
									}});
							}
							else {
								checkVersionAndFinish();
							}
						} else {
							// When the portal preferences are missing, the user goes back to the
							// login form with a toast.
							failureWithToast("Portal Customization Package not ready");
						}
					} else {
						final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(LoginAndInit.this);
						alertBuilder.setTitle("Acme Books");
						if (statusCode != null) {
							alertBuilder.setMessage("fail".equals(statusCode)? "Incorrect Username/Password" : "Server Error");
						} else {
							alertBuilder.setMessage("Please check your network connectivity.");
						}
						alertBuilder.setPositiveButton("OK", null);
						runOnUiThread (new Runnable() {
							public void run() {
								alertBuilder.create().show();
							}});
						// Passing null rebuilds the form without a toast, since the alert already
						// explains the failure.
						failureWithToast(null);
					}
				}};
			thread.start();
		}};

	/**
	 * Rebuilds the login layout on the UI thread, binds every view field and the click listener
	 * again, keeps the splash hidden, and shows mesg as a toast when it is not null.
	 */
	private void failureWithToast(final String mesg) {
		runOnUiThread (new Runnable() {
			public void run() {
				setContentView(ContentStore.layout_login);
				mSplashBackground = (ImageView) findViewById(ContentStore.id_login_background);
				mEmailEditText = (EditText) findViewById(ContentStore.id_login_email_edit);
				mPasswordEditText = (EditText) findViewById(ContentStore.id_login_password_edit);
				mLoginButton = (Button) findViewById(ContentStore.id_login_button);
				TextView TV = (TextView) findViewById(ContentStore.id_login_version);
				TV.setText(ContentStore.app_full_version_string);
				Drawable background = getResources().getDrawable(mOrientation == Configuration.ORIENTATION_LANDSCAPE ? ContentStore.drawable_splash_landscape : ContentStore.drawable_splash_portriat);
				mSplashBackground.setImageDrawable(background);
				mLoginButton.setOnClickListener(mLoginButtonClickListener);
				mSplashBackground.setVisibility(ImageView.INVISIBLE);
				splashDisappeared = true;
				if (mesg != null)
					Toast.makeText(LoginAndInit.this, mesg, Toast.LENGTH_SHORT).show();
			}});
	}

	private void checkVersionAndFinish() {
		String version = XBookPortalProtocol.getPreviewerUpgradeInformation_latest_version_string();
		// Runs on the login thread: the dialog is built here but shown through runOnUiThread.
		// Update leads to the market listing, and Cancel leads to the store.
		if (VersionChecker.checkNewerVersion(this, version)) {
			final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle(ContentStore.mAPP_NAME + " Update");
			alertBuilder.setMessage("A newer version of "+ContentStore.mAPP_NAME+" is available.\n Would you like to update?");
			alertBuilder.setPositiveButton("Update", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,
						int which) {
					finishMeAndStartUpgrade();
				}});
			alertBuilder.setNegativeButton("Cancle", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog,
						int which) {
					finishMeAndCallFirstActivity();
				}});
			runOnUiThread (new Runnable() {
				public void run() {
					alertBuilder.create().show();
				}});
		} else {
			finishMeAndCallFirstActivity();
		}
	}

	private void finishMeAndStartUpgrade() {
		// The market URI uses the process name as the package id, which by default is the package
		// name.
		final String url = "market://details?id=" + getApplicationInfo().processName;
		runOnUiThread (new Runnable() {
			public void run() {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				overridePendingTransition(ContentStore.anim_fade, ContentStore.anim_hold);
				finish();
			}});
	}

	private void finishMeAndCallFirstActivity() {
		// The open count is bumped only on this path, not when the user chooses to update.
		VersionChecker.addOpenCount(this);
		final Intent i = new Intent(this, Store.class);
		runOnUiThread (new Runnable() {
			public void run() {
				startActivity(i);
				overridePendingTransition(ContentStore.anim_fade, ContentStore.anim_hold);
				finish();
			}});
	}
}
