/*
 * Shows a web page, whose address comes in an intent extra, in a full-screen WebView, with a
 * spinner dialog and the window progress bar tracking the load. Back first walks the WebView
 * history and leaves the activity only when there is none.
 */
package com.lanritro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanritro.content.ContentStore;

public class InAppBrowser extends Activity {

	WebView webview;
	
    /**
     * Key that callers put in the intent extras with the address to load; a missing bundle or key
     * leaves the URL empty.
     */
    public static String URL = "com.lanritro.activity.InAppBrowser.URL";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Window features have to be requested before any content is set, which is why this comes
		// ahead of setContentView.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		webview = new WebView(this);
		setContentView(webview);
		webview.getSettings().setJavaScriptEnabled(true);
		String url = "";

		Bundle urlBundle = getIntent().getExtras();
		if (urlBundle != null){
			if (urlBundle.containsKey(URL)) {
				url = urlBundle.getString(URL);
			}
		}
		webview.setWebViewClient(new WebViewClient());
		webview.setInitialScale(100);
		webview.clearCache(true);
		webview.loadDataWithBaseURL("", "", "text/html", "utf-8", "");
		webview.loadUrl(url);
		// Pressing back while the spinner is up stops the page load before the dialog is
		// cancelled.
		final ProgressDialog progressDialog = new ProgressDialog(this) {
			@Override
			public void onBackPressed() {
				webview.stopLoading();
				super.onBackPressed();
			}
		};
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(true);
		progressDialog.setMessage("Loading...");
		webview.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int progress) {
				progressDialog.show();
				progressDialog.setProgress(0);
				// The window progress bar runs from 0 to 10000, so the WebView's 0 to 100 is
				// scaled by 100; for example, 42 becomes 4200.
				InAppBrowser.this.setProgress(progress * 100);
				progressDialog.incrementProgressBy(progress);
				if (progress == 100 && progressDialog.isShowing())
					try{
						progressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back steps through the page history while there is any; only then does the key fall
	    // through to onBackPressed and close the activity.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
	        webview.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(ContentStore.anim_hold, android.R.anim.fade_out);
	}

	class UIWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
