/*
 * Displays an about page in a WebView. In the preview store it loads HTML from a
 * UIPreferenceFactory folder; otherwise it loads the bundled asset. On creation it also writes the
 * screen size and a thumbnail size into shared ContentStore fields, logs the view with its
 * orientation, and sets the orientation-specific banner, which is redone on each configuration
 * change. Back asks for confirmation, and Yes notifies ContentStore and closes the page.
 */
package com.lanritro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.lanritro.content.ContentStore;
import com.lanritro.content.UIPreferenceFactory;
import com.lanritro.content.XBookPortalProtocol;
import com.lanritro.customui.MenuBarView;

public class InfoPage extends Activity
{
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the quit confirmation.
	 */
	private static final int DIALOG_CONFIRM_QUIT = 200;

	private ImageView mBannerImageView;
	private int mOrientation;
	/**
	 * Banner height scaled to the screen side that is horizontal in the current orientation;
	 * recomputed by setBannerAndBackground.
	 */
	private int mInitBannerHeight;

	private ImageView mWatermark;

	private MenuBarView mMenuBarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The thumbnail size is a third of the shorter screen side; for example, a 720x1280
        // display gives 240.
        ContentStore.mThumbDimension = Math.min(dm.heightPixels, dm.widthPixels) / 3;

        ContentStore.mScreenWidth = dm.widthPixels;
        ContentStore.mScreenHeight = dm.heightPixels;
        // Orientation is inferred from the screen's shape rather than from the configuration, so a
        // square display counts as landscape.
        mOrientation = ContentStore.mScreenHeight > ContentStore.mScreenWidth ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;

        ContentStore.mAnalyticLogger.view_info(mOrientation);
        
        setContentView(ContentStore.layout_infowebview);

        WebView webview = ((WebView) findViewById(ContentStore.id_info_webview));
        webview.setInitialScale(100);
        webview.clearCache(true);

        mBannerImageView = (ImageView) findViewById(ContentStore.id_info_topbanner);
        mMenuBarView = (MenuBarView) findViewById(ContentStore.id_menu_button);
        mWatermark = (ImageView) findViewById(ContentStore.id_watermark);
        // The watermark stays visible only in the preview store.
        if (!XBookPortalProtocol.isPreviewStore())
        	mWatermark.setVisibility(View.GONE);

        setBannerAndBackground();
        
        if (XBookPortalProtocol.isPreviewStore()) {
        	String baseFolder = UIPreferenceFactory.getInfoPageFolder();
        	// The HTML bytes are decoded with the platform default charset. The info folder serves
        	// as the base URL, so relative links in the page resolve against it.
        	byte[] buffer = UIPreferenceFactory.getAssetsFileBytebuffer(UIPreferenceFactory.UI_ABOUT_HTML);
        	String data = buffer == null ? null : new String(buffer);
            webview.loadDataWithBaseURL("file://" + baseFolder, data, "text/html", "utf-8", "");
        } else {
            webview.loadUrl("file:///android_asset/about.html");
        }
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// This spinner cannot be cancelled by the user; it closes only when the page reports 100.
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Loading...");
		webview.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int progress) {
				progressDialog.show();
				progressDialog.setProgress(0);
				InfoPage.this.setProgress(progress * 100);
				progressDialog.incrementProgressBy(progress);
				if (progress == 100 && progressDialog.isShowing())
					progressDialog.dismiss();
				}
			});
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
		// Takes the orientation from the new configuration, while the ContentStore screen
		// dimensions keep the values measured in onCreate.
		mOrientation = newConfig.orientation;
		setBannerAndBackground();
	}

	private void setBannerAndBackground() {
		UIPreferenceFactory.setOrientationHeader(mBannerImageView, mOrientation);

		Drawable d = mBannerImageView.getDrawable();
		mBannerImageView.invalidate();

		// The height keeps the banner drawable's aspect ratio across the shorter side in portrait
		// or the longer side in landscape; for example, 720x1280 in portrait with a 1440x360 image
		// gives 720*360/1440 = 180.
		mInitBannerHeight = (int) ((float) ((mOrientation == Configuration.ORIENTATION_PORTRAIT ? Math.min(ContentStore.mScreenHeight, ContentStore.mScreenWidth) : Math.max(
				ContentStore.mScreenHeight, ContentStore.mScreenWidth))
				* d.getIntrinsicHeight()) / d.getIntrinsicWidth());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the options menu is about to be prepared, the custom menu bar's visibility is
		// toggled.
		mMenuBarView.swapVisibility();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_CONFIRM_QUIT:
			dialog = new AlertDialog.Builder(InfoPage.this)
			.setMessage("Are you sure you want to quit?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					ContentStore.notifyQuitApp();
					// Calls the superclass back handling directly, because this class's own
					// onBackPressed would only reopen the dialog.
					InfoPage.super.onBackPressed();
				}
			})		       
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// do nothing
				}
			}).create();
			// Tapping outside dismisses the dialog, as Cancel does, and the page stays open.
			dialog.setCanceledOnTouchOutside(true);
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void onBackPressed() {
		// showDialog builds the dialog through onCreateDialog the first time and reuses it on
		// later presses.
		showDialog(DIALOG_CONFIRM_QUIT);
	}

	class UIWebViewClient extends WebViewClient {

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
