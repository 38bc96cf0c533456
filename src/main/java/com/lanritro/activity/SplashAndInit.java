/*
 * Measures the screen into shared ContentStore fields, shows a spinner that cannot be cancelled,
 * then does all store setup on a background thread. That thread sets up the portal protocol, loads
 * the UI preference package, sets the domain and portal key, fetches store data and promotions,
 * registers for C2DM push, and runs ContentStore.initStore. If initStore does not return
 * "success", an error dialog is shown that closes the activity. Otherwise checkVersionAndFinish
 * either offers a market upgrade or opens Store. Dialogs and activity starts are posted with
 * runOnUiThread because this whole path runs off the main thread.
 */
package com.lanritro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;
import com.lanritro.content.ContentStore;
import com.lanritro.content.UIPreferenceFactory;
import com.lanritro.content.VersionChecker;
import com.lanritro.content.XBookPortalProtocol;

public class SplashAndInit extends Activity{
	private ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    	// The thumbnail size is a third of the shorter screen side; for example, 480x800 gives
    	// 160.
    	ContentStore.mThumbDimension = Math.min(displaymetrics.heightPixels,  displaymetrics.widthPixels)/3;
    	ContentStore.mScreenWidth = displaymetrics.widthPixels;
    	ContentStore.mScreenHeight = displaymetrics.heightPixels;
    	
    	// Layout and animation ids come from ContentStore static fields rather than R directly.
    	setContentView(ContentStore.layout_splash);
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage("Loading Store Information");
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		
		// Network, unzip and store setup run here so onCreate returns while the spinner shows.
		new Thread(){
			public void run(){
				XBookPortalProtocol.init (false, true, false, XBookPortalProtocol.PaymentMethod.INAPPBILLING_METHOD);
				
				UIPreferenceFactory.loadAndUnzipUIPreferencePackage(SplashAndInit.this, null, null);
				XBookPortalProtocol.setDomain(XBookPortalProtocol.XBOOK_DOMAIN);
				// The portal key is set only after the preference package load has finished. The
				// per-portal cache directory name is built from that key, so the cache directory
				// must be set after this line.
				XBookPortalProtocol.setPortalKey (UIPreferenceFactory.getPortalKey());
				
				/**********************
				 * Set change cachedir
				 */
				
				ContentStore.mCACHE_DIRECTORY=ContentStore.mBASE_CACHE_DIRECTORY+"_"+XBookPortalProtocol.getCurrentPortalKey();
				
				/**********************
				 * end of change cachedir 
				 */
				
				XBookPortalProtocol.getStoreIndexJson();//load all informations
				XBookPortalProtocol.getPromotion();
				

				// Runs on this background thread, so the portal submit inside C2DMregister does
				// not block the UI.
				SplashAndInit.this.C2DMregister();
				
				// The error dialog uses initStore's return text as its message.
				final String returnMesg = ContentStore.initStore();
				
				// The check ignores case. A null result also fails it, because
				// equalsIgnoreCase(null) returns false.
				if("success".equalsIgnoreCase(returnMesg)==false){
					mProgressDialog.dismiss();
					Log.i("onCreate","quit by false case "+returnMesg);
					
					final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SplashAndInit.this); 
					alertBuilder.setTitle("Error");
					alertBuilder.setMessage(returnMesg);
					alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Dismissing the error closes the splash without opening Store.
							SplashAndInit.this.finish();
						}
					});
					
					runOnUiThread(new Runnable(){
						public void run(){
							alertBuilder.create().show();
						}
					});					
				} else {
					mProgressDialog.dismiss();
					// checkVersionAndFinish is still on the background thread, which is why its
					// dialog and navigation are posted to the UI thread.
					checkVersionAndFinish();
				}
			}
		}.start();
	    
	}
	
	/**
	 * An empty stored registration id means the device has never registered, so registration is
	 * requested with the sender address. Otherwise the id is sent to the portal only if the server
	 * has not yet recorded it. The recorded flag is set only when submitId succeeds, so a failed
	 * submit is tried again on the next launch.
	 */
	private void C2DMregister(){
    	String devRegistrationId = C2DMessaging.getRegistrationId(this);
    	
    	if(devRegistrationId.equals("") ) {
        	C2DMessaging.register(this, ContentStore.mSENDER_EMAIL );
        }
        else if (!C2DMessaging.getServerRecordedRegistrationId(this)) {
        	if(XBookPortalProtocol.submitC2DMRegisterID(devRegistrationId)) {
        		//record that we have done successfully
        		C2DMessaging.setServerRecordedRegistrationId(this);
        	}
        }  
	}
	
	/**
	 * Check to see if server has a newer version
	 */
	private void checkVersionAndFinish(){
		boolean isNewer = false;
		
		String serverlatestVersionString = XBookPortalProtocol.getUpgradeInformation_latest_version_string();
		
		// VersionChecker decides whether the server's latest version string is newer than the
		// installed app.
		isNewer = VersionChecker.checkNewerVersion( this, serverlatestVersionString);
		
		if (isNewer) {
			final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this); 
			alertBuilder.setTitle(ContentStore.mAPP_NAME + " Update");
			alertBuilder.setMessage("A newer version of "+ContentStore.mAPP_NAME+" is available.\n Would you like to update?");
			alertBuilder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finishMeAndStartUpgrade();
				}
			});
			// Declining the update continues into Store, the same as when no update is found.
			alertBuilder.setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					finishMeAndCallFirstActivity();
				}
			});
			
			runOnUiThread(new Runnable(){
              public void run(){
            	  alertBuilder.create().show();
              }
			});
		} else {
			finishMeAndCallFirstActivity();
		}
	}
	
	/**
	 * Open the market page of this app for upgrading
	 */
	private void finishMeAndStartUpgrade() {
		// The market URI uses the application's process name as the app id.
		final String upgradeLink = "market://details?id="+this.getApplicationInfo().processName;
		 
		runOnUiThread(new Runnable(){
			        public void run() {
			        	startActivity(new Intent(
							Intent.ACTION_VIEW, Uri.parse(upgradeLink)
						));
			        	overridePendingTransition(ContentStore.anim_fade, ContentStore.anim_hold);
						// Finishing removes the splash from the back stack once the market page
						// opens.
						finish();
			        }
		});
	}
	
	
	public void finishMeAndCallFirstActivity () {
		// The open count is added on every path into Store: no update, or update declined.
		VersionChecker.addOpenCount(this);
		
		final Intent i = new Intent(this, Store.class);
		runOnUiThread(new Runnable() {			 
			public void run() {
				startActivity(i);				
				overridePendingTransition(ContentStore.anim_fade, ContentStore.anim_hold);
		        finish();
			}
		});
	}
	
}
