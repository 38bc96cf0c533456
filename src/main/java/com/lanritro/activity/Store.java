/*
 * Shows the book-issue catalog as a scrolling list in which each row holds as many issue tiles as
 * fit the width, below optional head views (a banner spacer and a promotion view). A category
 * panel picks the filter index used to look up issues in ContentStore. A detail popup offers
 * preview and purchase buttons chosen by the issue's download state. Purchases run prepurchase on
 * a worker thread and then go through PayPal checkout or in-app billing. The activity and a
 * separate observer agent watch BookIssueData objects, so download progress redraws the rows and
 * the popup. Most download actions end by opening Library and finishing this activity.
 * mDownloadTargetBookIssueData acts as the one purchase in progress.
 */
package com.lanritro.activity;

import static com.lanritro.content.ContentStore.*;
import static com.lanritro.content.XBookPortalProtocol.getPaymentMethod;
import static com.lanritro.content.XBookPortalProtocol.isPreviewStore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanritro.content.BookIssueConfig;
import com.lanritro.content.BookIssueData;
import com.lanritro.content.ContentStore;
import com.lanritro.content.UIPreferenceFactory;
import com.lanritro.content.VersionChecker;
import com.lanritro.content.XBookPortalProtocol;
import com.lanritro.content.XBookPortalProtocol.PaymentMethod;
import com.lanritro.customui.IssueListView;
import com.lanritro.customui.MenuBarView;
import com.lanritro.customui.PromotionView;
import com.lanritro.inappbilling.InAppBillingHandler;
import com.lanritro.ioutil.IOUtilities;
import com.lanritro.paypal.PayPalSession;
import com.lanritro.paypal.ResultDelegate;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;
import org.miscwidgets.interpolator.EasingType;
import org.miscwidgets.interpolator.ExpoInterpolator;
import org.miscwidgets.widget.Panel;

/**
 * Registered as an Observer on every issue shown in a row, so update() redraws the list whenever
 * one of them notifies.
 */
public class Store extends Activity implements Observer {

	/**
	 * Given to the checkout button in getPayPalButton.
	 */
	public static final int PAYPAL_BUTTON_ID = 10001;

	/**
	 * Request code for PubReader started from the preview button; onActivityResult reacts to its
	 * download result. ACTIVITY_PAYPAL is the request code for PayPal checkout.
	 */
	public static final int ACTIVITY_PUBREADER = 300;
	private static final int ACTIVITY_PAYPAL = 200;
	
	//Define the dialog ID
	private static final int DIALOG_NETWORK_ERROR = -1;
	/**
	 * Dialog ids for showDialog; onPrepareDialog removes every id below except
	 * DIALOG_CONFIRM_QUIT, so those dialogs are rebuilt on each show.
	 */
	private static final int DIALOG_DETAIL_PAGE = 100;
	private static final int DIALOG_CONFIRM_QUIT = 200;
	private static final int DIALOG_DOWNLOAD_NEW_APP = 300;
	private static final int DIALOG_RATING_APP = 400;
	//Controls for dialog message
	private static String mDownloadMesg;
	/**
	 * Static title and message are filled by showDownloadMesg or by the failed-prepurchase branch
	 * just before DIALOG_NETWORK_ERROR is shown, and onCreateDialog reads them.
	 */
	private static String mDownloadTitle;
	private ListView mListView;
	private StoreAdapter mStoreAdapter;
	private ImageView mBannerImageView;
	private ImageView mBackgroundImageView;	
	private ImageView mWatermark;
	private PromotionView mPromotionView;
	/**
	 * Content of the detail popup, inflated again on each detail click; its tag is the
	 * BookIssueData being shown, and the preview listener and the observer agent both read it.
	 */
	private RelativeLayout mDetailContent;
	/**
	 * Set in onCreateDialog and cleared by dismissDetailPopup; the observer agent touches the
	 * popup only while this is non-null and showing.
	 */
	private AlertDialog mDetailPopupDialog = null;
	private int mOrientation;
	private MenuBarView mMenuBarView;
	/**
	 * Height of the banner spacer row, recomputed by setBannerAndBackground for each orientation.
	 */
	private int mInitBannerHeight;

	private Panel mPanel;
	private ListView mPanelListView;
	private View mPanelCover;
	private TextView mPanelCoverTextView;
	/**
	 * Selected panel position, passed as the filter to getTotalBookIssue and getBookIssueData;
	 * onCreate sets it to -1 when there are no categories.
	 */
	private int mFilterIdx = 0;
	/**
	 * True for any category except the first; the adapter then drops the promotion view and shifts
	 * every row up by one position.
	 */
	private boolean skipPromotion = false;	
	/**
	 * Being true, each path that starts a full download also opens Library.
	 */
	private static final boolean mJumpToLibraryWhenDownload = true;

	//Controls for SetOnPanelListener
	private View.OnTouchListener mPanelCoverOnTouchListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Before the panel handles the touch, pads the category list by the cover height so
			// its first entry is not hidden, and sizes the panel content to the space left below
			// the panel.
			mPanelListView.setPadding( 0, findViewById(id_store_panel_header_cover).getHeight(), 0, 0);
			
			int width = mPanel.getWidth();
			// Room from the panel top to the parent bottom, less the handle; e.g. parent 1200,
			// handle 60, top 100 gives 1040 px.
			int height = ((View)mPanel.getParent()).getHeight() - mPanel.getHandle().getHeight() - mPanel.getTop();
			mPanel.getContent().setLayoutParams(new LinearLayout.LayoutParams(width, height));
			return false;
		}
	};
	private Panel.OnPanelListener mOnPanelListener = new Panel.OnPanelListener() {
		@Override
		public void onPanelClosed(Panel panel) {
		}
		@Override
		public void onPanelOpened(Panel panel) {
			// Opening the category panel hides the custom menu bar.
			mMenuBarView.controlVisibility(false);
		}
	};
	private AdapterView.OnItemClickListener mPanelListViewOnItemClickListener =
		new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows come from simple_list_item_1, so the clicked view is a TextView holding the
				// category name.
				String categoryString = (String)(((TextView) view).getText());
				mAnalyticLogger.change_category(0, categoryString);
				mPanel.setOpen(false, true);
				mFilterIdx = position;
				// Position 0 is the only category that keeps the promotion row.
				skipPromotion = mFilterIdx != 0;
				mPanelCoverTextView.setText(categoryString);
				if(!skipPromotion) mPromotionView.notifyAnalyticOfViewPromotion();
				// refreshRow resets the row counts so the next getView recomputes rows for the new
				// filter.
				mStoreAdapter.refreshRow();
				mListView.invalidateViews();
			}
		};

	// Button OnClickListeners (Popup dialog specific)

	public View.OnClickListener mDownloadDefaultFullListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissDetailPopup();
			// Reached from the Free button and from onActivityResult; the issue comes from the
			// view's tag, and an issue marked incompatible asks to update the app instead of
			// downloading.
			BookIssueData targetDownloadingBookIssueData = (BookIssueData) v.getTag();
			if(!targetDownloadingBookIssueData.mTAG_IS_COMPATIBLE) showDialog(DIALOG_DOWNLOAD_NEW_APP);
			else {
				// Queued before the download starts, so getView finds this instance and shows its
				// progress.
				addDownloadingBookIssueData(targetDownloadingBookIssueData);
				targetDownloadingBookIssueData.downloadDefaultFullVersion();
				if (mJumpToLibraryWhenDownload) startDownloadNJumpToLibrary();
			}
		}
	};
	/**
	 * Reads the issue from the popup's tag rather than the button, then turns the popup into its
	 * downloading state at 0%: preview is locked, and purchase too when the full version is
	 * downloading or ready.
	 */
	public View.OnClickListener mDownloadPreviewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BookIssueData targetBookIssueData = (BookIssueData)mDetailContent.getTag();
			if(!targetBookIssueData.mTAG_IS_COMPATIBLE){
				dismissDetailPopup();
				showDialog(DIALOG_DOWNLOAD_NEW_APP);
			}
			else{
				Button previewButton = (Button) mDetailContent.findViewById(id_bookdetail_book_preview_button);
				Button purchaseButton = (Button) mDetailContent.findViewById(id_bookdetail_book_purchase_button);
				previewButton.setText("");
				((LinearLayout) mDetailContent.findViewById(id_bookdetail_page_preview_download_action_group)).setVisibility(View.VISIBLE);					
				((TextView) mDetailContent.findViewById(id_bookdetail_page_preview_download_friction)).setText("0%");
				previewButton.setClickable(false);
				previewButton.setEnabled(false);
				previewButton.invalidate();
				purchaseButton.invalidate();
				if( targetBookIssueData.getFullState()==BookIssueData.FULL_DOWNLOADING || targetBookIssueData.getFullState()==BookIssueData.FULL_READY ) {
					purchaseButton.setClickable(false);
					purchaseButton.setEnabled(false);
				}
				// The observer agent is attached before the download starts so the first progress
				// notification updates the popup.
				targetBookIssueData.addObserver(mDetailContentObserverAgent);
				addDownloadingBookIssueData(targetBookIssueData);					
				targetBookIssueData.downloadPreviewVersion(true, true);
			}
		}
	};
	/**
	 * Stores the issue and a new BookIssueConfig in the shared ContentStore fields before opening
	 * PubReader; it starts for a result so the reader's download result can start this issue's
	 * download in onActivityResult.
	 */
	public View.OnClickListener mReadPreviewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissDetailPopup();
			mCurrentBookIssueData = (BookIssueData) v.getTag();
			mCurrentBookIssueConfig = new BookIssueConfig(mCurrentBookIssueData);
			Intent i = new Intent(Store.this, PubReader.class);
			startActivityForResult(i, ACTIVITY_PUBREADER);
			overridePendingTransition(anim_fade, anim_hold);
		}
	};
	/**
	 * Same as the preview reader, but started without a result, so nothing follows when the reader
	 * closes.
	 */
	public View.OnClickListener mReadFullListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissDetailPopup();
			mCurrentBookIssueData = (BookIssueData) v.getTag();
			mCurrentBookIssueConfig = new BookIssueConfig(mCurrentBookIssueData);
			Intent i = new Intent(Store.this, PubReader.class);
			startActivity(i);
			overridePendingTransition(anim_fade, anim_hold);
		}
	};
	/**
	 * Builds fresh popup content for the tapped issue. A ready full version shows only a Read
	 * button; otherwise the purchase and preview buttons are set from the download limit, price,
	 * paid flag and preview state.
	 */
	public View.OnClickListener mDetailButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Inflated with no parent; the AlertDialog built in onCreateDialog takes it as its
			// view.
			mDetailContent = (RelativeLayout) LayoutInflater.from(Store.this).inflate(layout_store_detail_popup, null);
			BookIssueData targetBookIssueData = (BookIssueData) v.getTag();
			mDetailContent.setTag(targetBookIssueData);
			((ImageView) mDetailContent.findViewById(id_bookdetail_book_icon)).setImageBitmap(targetBookIssueData.getCoverBitmap());
			((TextView) mDetailContent.findViewById(id_bookdetail_book_title)).setText(targetBookIssueData.mTAG_TITLE);
			((TextView) mDetailContent.findViewById(id_bookdetail_book_label)).setText(targetBookIssueData.mTAG_ISSUE_LABEL);
			((TextView) mDetailContent.findViewById(id_bookdetail_book_author)).setText(targetBookIssueData.mTAG_AUTHOR);
			((TextView) mDetailContent.findViewById(id_bookdetail_book_description)).setText(targetBookIssueData.mTAG_DESCRIPTION);
			((TextView) mDetailContent.findViewById(id_bookdetail_book_size)).setText(IOUtilities.GMKBformatter(targetBookIssueData.mTAG_PACKAGE_SIZE));
			Button previewButton = (Button) mDetailContent.findViewById(id_bookdetail_book_preview_button);
			Button purchaseButton = (Button) mDetailContent.findViewById(id_bookdetail_book_purchase_button);
			UIPreferenceFactory.set9PatchBackground(purchaseButton, drawable_primary_button);
			UIPreferenceFactory.set9PatchBackground(previewButton, drawable_secondary_button);

			mAnalyticLogger.open_issue_detail(targetBookIssueData.getItemId(), mOrientation);

			// Full version on the device: the preview button is hidden and the purchase button
			// becomes Read.
			if(targetBookIssueData.getFullState()==BookIssueData.FULL_READY) {
				previewButton.setEnabled(false);
				previewButton.setVisibility(View.INVISIBLE);

				purchaseButton.setText("Read");
				purchaseButton.setTag(targetBookIssueData);
				purchaseButton.setClickable(true);
				purchaseButton.setOnClickListener(mReadFullListener);
			}
			else{
				float price = targetBookIssueData.mTAG_PRICE;
				// Over the download limit the purchase button shows wait, with no tag and no
				// listener.
				if(ContentStore.isOverDownloadLimit()) {
					purchaseButton.setText("wait");
					purchaseButton.setClickable(false);					
					purchaseButton.setTag(null);
					purchaseButton.setOnClickListener(null);					
				}
				else {
					// Price 0 gives Free; a priced issue whose session is marked FULL_PAID gives
					// Download; otherwise Buy. Only price 0 goes straight to a download, and the
					// purchase listener handles the paid case itself.
					purchaseButton.setText(price==0.0? "Free" : getSessionInfoBoolean(targetBookIssueData.SESSIONKEY, BookIssueData.FULL_PAID)? "Download" : "Buy" );
					purchaseButton.setClickable(true);
					purchaseButton.setTag(targetBookIssueData);
					if(price==0.0)
						purchaseButton.setOnClickListener(mDownloadDefaultFullListener);
					else
						purchaseButton.setOnClickListener(mPurchaseButtonClickListener);
				}
				
				previewButton.setTag(targetBookIssueData);
				previewButton.setVisibility(View.VISIBLE);
				// Preview ready opens the reader, preview downloading shows progress, and any
				// other state offers the download.
				if( targetBookIssueData.getPreviewState() == BookIssueData.PREVIEW_READY){					
					previewButton.setText("Preview");
					previewButton.setEnabled(true);
					previewButton.setClickable(true);
					previewButton.setOnClickListener(mReadPreviewListener);					
				}
				else if( targetBookIssueData.getPreviewState() == BookIssueData.PREVIEW_DOWNLOADING ){
					// A preview already downloading shows its current percentage and locks the
					// buttons as mDownloadPreviewListener does.
					previewButton.setText("");					
					((LinearLayout) mDetailContent.findViewById(id_bookdetail_page_preview_download_action_group)).setVisibility(View.VISIBLE);					
					((TextView) mDetailContent.findViewById(id_bookdetail_page_preview_download_friction)).setText(targetBookIssueData.mPreviewProgress+"%");
					previewButton.setClickable(false);
					previewButton.setEnabled(false);
					if( targetBookIssueData.getFullState()==BookIssueData.FULL_DOWNLOADING || targetBookIssueData.getFullState()==BookIssueData.FULL_READY ) {
						purchaseButton.setClickable(false);
						purchaseButton.setEnabled(false);
					}
				}
				else{
					previewButton.setText("Preview");
					previewButton.setEnabled(true);
					previewButton.setClickable(true);
					previewButton.setOnClickListener(mDownloadPreviewListener);
				}
			}

			// onPrepareDialog removes this id, so each show rebuilds the dialog around the new
			// mDetailContent.
			showDialog(DIALOG_DETAIL_PAGE);
		}
	};

	// Observers
	private View.OnTouchListener mTouchRecord = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Records in the shared mActivityOnTouch whether a finger is down: DOWN sets it, UP
			// clears it, and other actions keep it; returning false lets the list scroll normally.
			int action = event.getAction();
			mActivityOnTouch = action == MotionEvent.ACTION_DOWN ? true : action == MotionEvent.ACTION_UP ? false : mActivityOnTouch ;
			return false;
		}
	};
	/**
	 * Added to issues whose preview download starts from the popup and to downloading issues found
	 * in getView; it redraws the popup buttons from the tagged issue's preview and full states.
	 */
	private Observer mDetailContentObserverAgent = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			if(mDetailPopupDialog!=null && mDetailPopupDialog.isShowing() && mDetailContent != null) {
				BookIssueData targetBookIssueData = (BookIssueData)mDetailContent.getTag();
				if(targetBookIssueData!=null) {
					Button previewButton = (Button) mDetailContent.findViewById(id_bookdetail_book_preview_button);
					Button purchaseButton = (Button) mDetailContent.findViewById(id_bookdetail_book_purchase_button);
					boolean previewJustDownloaded = false;
					if( targetBookIssueData.getPreviewState() == BookIssueData.PREVIEW_DOWNLOADING ){
						previewButton.setText("");					
						((LinearLayout) mDetailContent.findViewById(id_bookdetail_page_preview_download_action_group)).setVisibility(View.VISIBLE);					
						((TextView) mDetailContent.findViewById(id_bookdetail_page_preview_download_friction)).setText(targetBookIssueData.mPreviewProgress+"%");
						previewButton.setClickable(false);
						previewButton.setEnabled(false);
					}					
					else if( targetBookIssueData.getPreviewState() == BookIssueData.PREVIEW_READY){					
						previewButton.setText("Preview");
						View previewButtonView = ((LinearLayout) mDetailContent.findViewById(id_bookdetail_page_preview_download_action_group));
						// The progress group still being visible when the state is READY means
						// this update ends a download seen in the popup, so the preview is opened
						// at the end of this method.
						previewJustDownloaded = previewButtonView.getVisibility() == View.VISIBLE;
						previewButtonView.setVisibility(View.INVISIBLE);
						previewButton.setEnabled(true);
						previewButton.setClickable(true);
						previewButton.setOnClickListener(mReadPreviewListener);						
					}
					else{
						previewButton.setText("Preview");
						((LinearLayout) mDetailContent.findViewById(id_bookdetail_page_preview_download_action_group)).setVisibility(View.INVISIBLE);					
						previewButton.setEnabled(true);
						previewButton.setClickable(true);
						previewButton.setOnClickListener(mDownloadPreviewListener);
					}
					// Purchase stays usable unless the full version is downloading or ready.
					if( targetBookIssueData.getFullState()!=BookIssueData.FULL_DOWNLOADING && targetBookIssueData.getFullState()!=BookIssueData.FULL_READY ) {
						purchaseButton.setClickable(true);
						purchaseButton.setEnabled(true);
					}
					else {
						purchaseButton.setClickable(false);
						purchaseButton.setEnabled(false);
					}
					previewButton.invalidate();
					purchaseButton.invalidate();
					// read the preview book immediately after downloaded
					if(previewJustDownloaded) mReadPreviewListener.onClick(previewButton);
				}
			}
		}
	};
	//Controls about PayPal Payment
	private boolean mPaypalLibraryInitDone = false;
	/**
	 * Blocks a second checkout until onActivityResult for ACTIVITY_PAYPAL clears it.
	 */
	private boolean mLaunchedPayment = false;
	/**
	 * Spinner shown while a PayPal purchase is prepared; it is null for in-app billing.
	 */
	private ProgressDialog mLoadingPayPalPaymentProgressDialog;
	private Dialog mPayPalAlertDialog;
	private CheckoutButton mLaunchPayPalButton;
	private LinearLayout mPayPalButtonHolder;
	private InAppBillingHandler mInAppBillingHandler;

	/**
	 * The purchase in progress; while it is non-null, further purchase clicks are ignored. The
	 * PayPal outcomes (success, cancel, failure, and cancelling the choice dialog) clear it.
	 */
	private BookIssueData mDownloadTargetBookIssueData = null;
	private View.OnClickListener mPurchaseButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissDetailPopup();
			// Guard against overlapping purchases.
			if(mDownloadTargetBookIssueData == null) {
				mDownloadTargetBookIssueData = (BookIssueData) v.getTag();
				if(!mDownloadTargetBookIssueData.mTAG_IS_COMPATIBLE) showDialog(DIALOG_DOWNLOAD_NEW_APP);
				else if( getSessionInfoBoolean(mDownloadTargetBookIssueData.SESSIONKEY, BookIssueData.FULL_PAID) ) {
					addDownloadingBookIssueData(mDownloadTargetBookIssueData);
					mDownloadTargetBookIssueData.downloadFullVersion();
					if (mJumpToLibraryWhenDownload) startDownloadNJumpToLibrary();
				}
				else {
					if(getPaymentMethod() == PaymentMethod.PAYPAL_METHOD){
						mLoadingPayPalPaymentProgressDialog = new ProgressDialog(Store.this);
						mLoadingPayPalPaymentProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mLoadingPayPalPaymentProgressDialog.setMessage("Loading PayPal Payment Library");
						mLoadingPayPalPaymentProgressDialog.setCancelable(false);
						mLoadingPayPalPaymentProgressDialog.show();
					}
					else if(getPaymentMethod() == PaymentMethod.INAPPBILLING_METHOD){
						mLoadingPayPalPaymentProgressDialog = null;
					}
					// Prepurchase, PayPal waiting and billing run off the UI thread; dialogs are
					// shown through runOnUiThread.
					Thread t = new Thread() {
						@Override
						public void run() {
							// An earlier download of this issue that can be resumed takes priority
							// over a new purchase.
							if(mDownloadTargetBookIssueData.checkNStartPreviousDownload()) {								
								if(mLoadingPayPalPaymentProgressDialog!=null) mLoadingPayPalPaymentProgressDialog.dismiss();
								mDownloadTargetBookIssueData = null;
								if (mJumpToLibraryWhenDownload) startDownloadNJumpToLibrary();
							}
							else if(XBookPortalProtocol.prepurchase(mDownloadTargetBookIssueData.getItemId())) {
								switch(XBookPortalProtocol.getPaymentMethod()){
								case PAYPAL_METHOD:								
									// If init was marked done but PayPal has no initialized
									// instance, the flag is reset and init starts again.
									if (mPaypalLibraryInitDone == true
											&& (PayPal.getInstance() == null || !PayPal.getInstance().isLibraryInitialized())){
										mPaypalLibraryInitDone = false;
										initPayPal();
									}
									// Waits in 500 ms steps for initPayPal's thread to set the
									// flag.
									while (mPaypalLibraryInitDone == false) {
										try {
											sleep(500);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
									// The button is built here and the choice dialog is shown on
									// the UI thread.
									if (PayPal.getInstance() != null && PayPal.getInstance().isLibraryInitialized()) {
										getPayPalButton();
										runOnUiThread(showPayPalButtonRunnable);
									}
									else{
										runOnUiThread(new Runnable(){
											@Override
											public void run() {
												if(mLoadingPayPalPaymentProgressDialog!=null){
													mLoadingPayPalPaymentProgressDialog.dismiss();
												}
												Toast.makeText(getBaseContext(), "PayPal Initialization Failure", Toast.LENGTH_SHORT).show();
												mDownloadTargetBookIssueData = null;
											}
										});
									}
									break;
								case INAPPBILLING_METHOD:
									// The billing handler receives the issue itself, so the target
									// is cleared right after the request.
									if(mInAppBillingHandler.isBillingSupported()){
										mInAppBillingHandler.issuePurchase(mDownloadTargetBookIssueData.mTAG_IN_APP_BILLING_PRODUCT_ID, null, mDownloadTargetBookIssueData);
									}
									mDownloadTargetBookIssueData = null;
									break;
								}								
							}
							else {
								// Title and message go into the static fields that onCreateDialog
								// reads for DIALOG_NETWORK_ERROR.
								if(mLoadingPayPalPaymentProgressDialog!=null) mLoadingPayPalPaymentProgressDialog.dismiss();
								mDownloadTitle = BookIssueData.DIALOG_MESG_TITLE_NETWORK_UNAVAILABLE;
								mDownloadMesg = BookIssueData.DIALOG_MESG_DOWNLOAD_FAILURE_PREPURCHASE;
								runOnUiThread( new Runnable() {
									public void run() {
										showDialog(DIALOG_NETWORK_ERROR);
									}
								} );
							}											
						}
					};
					t.start();
				}
			}
		}
	};

	/**
	 * Posted from the purchase thread so the choice dialog is built on the UI thread.
	 */
	final Runnable showPayPalButtonRunnable = new Runnable(){
		public void run(){
			showPayPalButtonDialog();
		}
	};
	
	/**
	 * Closes the choice dialog, builds a payment for the target issue and starts PayPal checkout
	 * for ACTIVITY_PAYPAL; mLaunchedPayment stops a second tap from starting another.
	 */
	private View.OnClickListener mPayPalClickToBuy = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			mPayPalAlertDialog.dismiss();
			if(!mLaunchedPayment){
				mLaunchedPayment = true;
				PayPalPayment newPayment = PayPalSession.getPaymentDetails(mDownloadTargetBookIssueData);
				if (PayPal.getInstance() != null){
					Intent checkoutIntent = PayPal.getInstance().checkout(
							newPayment, getBaseContext(), new ResultDelegate());
					startActivityForResult(checkoutIntent, ACTIVITY_PAYPAL);
				}	
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// PayPal is initialized only when an account object is present.
		if(getPaymentMethod() == PaymentMethod.PAYPAL_METHOD && mPayPalAccountJObj!= null){
			initPayPal();
		}
		if(getPaymentMethod() == PaymentMethod.INAPPBILLING_METHOD){
			mInAppBillingHandler = new InAppBillingHandler(Store.this);
			mInAppBillingHandler.init();
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		/* Store page fixes its thumb size only once */
		mThumbDimension = Math.min(metrics.heightPixels, metrics.widthPixels) / 3;//Rounding
		mScreenWidth = metrics.widthPixels;
		mScreenHeight = metrics.heightPixels;

		// A square screen counts as landscape.
		mOrientation = (mScreenHeight>mScreenWidth) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE ;
		mAnalyticLogger.view_store(mOrientation);
		setContentView(layout_store);		
		mListView = (ListView) findViewById(id_store_listview);
		mStoreAdapter = new StoreAdapter(this);
		// No categories: filter -1 and a banner spacer becomes head view 0, ahead of the promotion
		// view.
		if(ContentStore.mBookCategoryListJSONArray == null || ContentStore.mBookCategoryListJSONArray.length()==0){
			mFilterIdx = -1;
			mStoreAdapter.enableBanner();
		}
		mPromotionView = new PromotionView(Store.this);		
		mPromotionView.notifyAnalyticOfViewPromotion();
		mStoreAdapter.addView(mPromotionView);
		mListView.setAdapter(mStoreAdapter);
		// The list itself takes no clicks; taps are handled by buttons inside each row.
		mListView.setClickable(false);
		mListView.setFocusable(false);
		mListView.setFocusableInTouchMode(false);
		mListView.setOnTouchListener(mTouchRecord);
		mListView.setDividerHeight(2);
		
		mBannerImageView = (ImageView) findViewById(id_store_topbanner);
		mBackgroundImageView = (ImageView) findViewById(id_store_background);
		mMenuBarView = (MenuBarView) findViewById(id_menu_button);
		
		mPanel = (Panel) findViewById(id_store_panel);
		mPanelListView = (ListView) findViewById(id_store_panel_listview);
		mPanel.setOnPanelListener(mOnPanelListener);    
		mPanel.setInterpolator(new ExpoInterpolator(EasingType.Type.OUT));    
		
		mPanelCover = findViewById(id_store_panel_header_cover);
		mPanelCover.setOnTouchListener(mPanelCoverOnTouchListener);
		mPanelCoverTextView = (TextView) findViewById(id_store_panel_header_cover_text);
	    mPanelListView.setOnItemClickListener(mPanelListViewOnItemClickListener);
	    
	    // Position 0 is the selected filter at start, so the cover shows the first category's
	    // name.
	    if(ContentStore.mBookCategoryListJSONArray != null && ContentStore.mBookCategoryListJSONArray.length()!=0) {
	    	setAndInitPanel();
	    	mPanelCover.setBackgroundColor(UIPreferenceFactory.getPanelColor(UIPreferenceFactory.UI_PANEL_BACKGROUND_COLOR_CODE));
	    	String firstCatName = null;
	    	JSONObject firstcatjson = (JSONObject) ContentStore.mBookCategoryListJSONArray.opt(0);
	    	if(firstcatjson != null)firstCatName = firstcatjson.optString("name");
	    	mPanelCoverTextView.setText(firstCatName);
	    	mPanelCoverTextView.setTextColor(UIPreferenceFactory.getPanelColor(UIPreferenceFactory.UI_PANEL_TEXT_COLOR_CODE));
	    }
	    else{
	    	// Without categories the panel, cover and padding bar are hidden, the list fills the
	    	// parent and the banner image is brought on top of it.
	    	mPanel.setVisibility(View.GONE);
	    	mPanelCover.setVisibility(View.GONE);
	    	((TextView) findViewById(id_store_padding_bar)).setVisibility(View.GONE);
	    	mListView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	    	mBannerImageView.bringToFront();
	    }

		mWatermark = (ImageView) findViewById(id_watermark);
		// The watermark is shown only in a preview store.
		if(!isPreviewStore()) mWatermark.setVisibility(View.GONE);
		
	    setBannerAndBackground();
	    if(VersionChecker.needAskingToRate(this)) showDialog(DIALOG_RATING_APP);
    }
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mOrientation = newConfig.orientation;
		mPanel.setOpen(false, true);
		setBannerAndBackground();
	}
	@Override
    protected void onDestroy() {
		// Releases billing, clears drawing caches and tags of the visible rows, detaches the
		// adapter and unregisters both observers from queued downloads.
		if(mInAppBillingHandler!=null){
			mInAppBillingHandler.close();
		}
		
		int vc = mListView.getChildCount();
    	for (int i=0; i<vc; i++){
    		View convertView = mListView.getChildAt(i);
    		if(convertView.getTag()!=null && convertView.getTag() instanceof ViewHolder){
	    		ViewHolder tagObj = (ViewHolder)convertView.getTag();
	    		tagObj.issue_icon.destroyDrawingCache();
	    		tagObj.issue_icon.setTag(null);
    		}
    		convertView.destroyDrawingCache();
    		convertView.setTag(null);
    	}
    	mListView.destroyDrawingCache();
    	mListView.setAdapter(null);
    	// Unregistering keeps queued downloads from notifying a destroyed activity.
    	for (int i = 0; i < getDownloadingQueueCount(); i++) {
    		getDownloadingBookIssueData(i).deleteObserver(this);
    		getDownloadingBookIssueData(i).deleteObserver(mDetailContentObserverAgent);
    	}

    	super.onDestroy();
    }
	@Override
	protected void onPause() {
		// Payment dialogs are dismissed on pause.
		if(mLoadingPayPalPaymentProgressDialog!=null) mLoadingPayPalPaymentProgressDialog.dismiss();
		if(mPayPalAlertDialog != null) mPayPalAlertDialog.dismiss();
		super.onPause();
	}
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The menu key toggles the custom menu bar and closes the panel; no menu items are added.
		mMenuBarView.swapVisibility();
		if(mPanel.isOpen()) mPanel.setOpen(false, true);
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACTIVITY_PAYPAL:
			// Checkout has returned, so a new one may start.
			mLaunchedPayment = false;
			switch (resultCode){
			// Paid: queue and start the full download, then open Library.
			case Activity.RESULT_OK:
				addDownloadingBookIssueData(mDownloadTargetBookIssueData);
				mDownloadTargetBookIssueData.downloadFullVersion();
				mDownloadTargetBookIssueData = null;
				startDownloadNJumpToLibrary();
				break;
			case Activity.RESULT_CANCELED:
				Toast.makeText(this, "Payment Cancel", Toast.LENGTH_SHORT).show();
				mDownloadTargetBookIssueData = null;
				break;
			// Result code 2 shows a failure toast.
			case 2:
				Toast.makeText(this, "PayPal Failure", Toast.LENGTH_SHORT).show();
				mDownloadTargetBookIssueData = null;
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
			break;
		case ACTIVITY_PUBREADER:
			switch(resultCode) {
			// The reader's download result starts the same flow as the detail popup for the book
			// just read: purchase for a priced book (only with a PayPal account object), direct
			// download for a free one.
			case PubReader.ACTIVITY_RESULT_DOWNLOAD:
				// A throwaway view carries the issue because both listeners read it from
				// v.getTag().
				View tempV = new View(this);
				tempV.setTag(mCurrentBookIssueData);
				if(!(mCurrentBookIssueData.mTAG_PRICE==0.0) && mPayPalAccountJObj!= null) mPurchaseButtonClickListener.onClick(tempV);
				else if(mCurrentBookIssueData.mTAG_PRICE==0.0) mDownloadDefaultFullListener.onClick(tempV);
				break;
			}
		// The ACTIVITY_PUBREADER case has no break, so it also reaches this call.
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	//Controls for Dialog
	private void visitAndroidMarket(){
		// Opens this app's market page using the process name as the package id, on the UI thread.
		final String upgradeLink = "market://details?id="+getApplicationInfo().processName;
		runOnUiThread(new Runnable() {
			public void run() {
				startActivity(new Intent( Intent.ACTION_VIEW, Uri.parse(upgradeLink)));
				overridePendingTransition(anim_fade, anim_hold);				
			}
		});
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Removing the managed entry makes the next showDialog with the same id call
		// onCreateDialog again, so each show picks up the current content or message;
		// DIALOG_CONFIRM_QUIT stays managed and is reused.
		switch (id) {
		case DIALOG_NETWORK_ERROR:
		case DIALOG_DETAIL_PAGE:
		case DIALOG_DOWNLOAD_NEW_APP:
		case DIALOG_RATING_APP:
			removeDialog(id);
			break;
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog;
		switch (id) {
		case DIALOG_NETWORK_ERROR:
			dialog = new AlertDialog.Builder(this)
			.setTitle(mDownloadTitle)
			.setMessage(mDownloadMesg)
			.setPositiveButton("OK", null)
			.create();
			break;
		// The shared mDetailDialogShowing flag is true from creation until dismissal, which also
		// logs the close for the tagged issue.
		case DIALOG_DETAIL_PAGE:
		    mDetailPopupDialog = new AlertDialog.Builder(this)
			.setView(mDetailContent)
			.setInverseBackgroundForced(true)
			.setCancelable(true)
			.create();
		    mDetailPopupDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					mDetailDialogShowing = false;
					BookIssueData targetBookIssueData = (BookIssueData)mDetailContent.getTag();
					mAnalyticLogger.close_issue_detail(targetBookIssueData.getItemId(), mOrientation);
				}
		    });
		    mDetailPopupDialog.setCanceledOnTouchOutside(true);
			mDetailDialogShowing = true;
			dialog = mDetailPopupDialog;
			break;
		// Yes notifies the quit and runs Activity's default back handling, skipping the override
		// that shows this dialog.
		case DIALOG_CONFIRM_QUIT:
			dialog = new AlertDialog.Builder(this)
			   .setMessage("Are you sure you want to quit?")
			   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int whichButton) {
					   notifyQuitApp();
			           Store.super.onBackPressed();
			       }
			   })
			   .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int whichButton) {
			       }
			   })
			   .create();
			dialog.setCanceledOnTouchOutside(true);
			break;
		// Update opens the market page.
		case DIALOG_DOWNLOAD_NEW_APP:
			AlertDialog alertBuilder = new AlertDialog.Builder(this)
            .setTitle(mAPP_NAME+" Update")
            .setMessage("A newer version of "+mAPP_NAME+" is required to display this publication.\n Update now?")
            .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
					visitAndroidMarket();
                }
            })
            .setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            })
            .create();
			alertBuilder.setCanceledOnTouchOutside(true);
			dialog = alertBuilder;
			break;
		// Rating and No thanks both stop future prompts; Remind me later defers the prompt.
		case DIALOG_RATING_APP:
			AlertDialog rateBuilder = new AlertDialog.Builder(this)
            .setMessage("Do you like "+ mAPP_NAME+"?")
            .setPositiveButton("Rate in Android Market", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	VersionChecker.noMoreAskingToRate(Store.this);
					visitAndroidMarket();
                }
            })
            .setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	VersionChecker.noMoreAskingToRate(Store.this);
                }
            })
            .setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	VersionChecker.remindMeLater(Store.this);
                }
            })
            .create();
			dialog = rateBuilder;
			break;
		default:	
			dialog = null;
			break;
		}
		return dialog;
	}
	
	@Override
	public void onBackPressed() {
		showDialog(DIALOG_CONFIRM_QUIT);
	}	
	//Helper methods
	private void setBannerAndBackground() {
		// Sets the banner image and derives the spacer height by scaling it to the screen width,
		// in float and then truncated; e.g. banner 720x200 on a 720x1280 screen gives 200 in
		// portrait and 1280*200/720 = 355 in landscape.
		UIPreferenceFactory.setOrientationHeader(mBannerImageView, mOrientation);
		Drawable banner = mBannerImageView.getDrawable();
		mBannerImageView.invalidate();
		mInitBannerHeight = (int) (((float) (mOrientation == Configuration.ORIENTATION_PORTRAIT ? 
				Math.min(mScreenHeight, mScreenWidth) : 
				Math.max(mScreenHeight, mScreenWidth)) * banner.getIntrinsicHeight()) / banner.getIntrinsicWidth());
				
		UIPreferenceFactory.setOrientationBackground(mBackgroundImageView, mOrientation);
		// Redraws rows so the spacer takes the new height.
		mListView.invalidateViews();
	}
	/**
	 * Category names are added in array order, so a clicked panel position matches the index used
	 * as mFilterIdx.
	 */
	private void setAndInitPanel() {
		ArrayList<String> list = new ArrayList<String>();
		if(mBookCategoryListJSONArray!=null){
			for(int i = 0; i < mBookCategoryListJSONArray.length(); i++) {
				String catName = null;
				JSONObject catJson = (JSONObject) mBookCategoryListJSONArray.opt(i);
		    	if(catJson != null)catName = catJson.optString("name");
		    	if(catName != null)list.add(catName);
			}
		}
	    mPanelListView.setAdapter(new ArrayAdapter<String>(this, layout_simple_list_item_1, list));	    
	}
	/**
	 * Clearing the field also stops the observer agent from updating the popup.
	 */
	private void dismissDetailPopup() {
		if(mDetailPopupDialog != null){
			if(mDetailPopupDialog.isShowing()) mDetailPopupDialog.dismiss();
			mDetailPopupDialog = null;
		}
	}
	/**
	 * Finishing removes Store from the back stack after opening Library.
	 */
	private void startDownloadNJumpToLibrary(){
		Intent i = new Intent(Store.this, Library.class);
		startActivity(i);
		overridePendingTransition(anim_fade, anim_hold);
		finish();
	}
	@Override
	public void update(Observable observable, Object data) {
		mListView.invalidateViews();
	}
	/**
	 * Shows an issue's pending download message once: a toast type gives a toast, an error type
	 * gives the error dialog with its title. The message key is removed afterwards even for other
	 * types.
	 */
	private void showDownloadMesg(BookIssueData currentBookIssueData) {
		mDownloadMesg = null;
		String type = null;
		if(currentBookIssueData.mDownloadMessageJSONObject.has(BookIssueData.DIALOG_MESG_TYPE)) {
			type = currentBookIssueData.mDownloadMessageJSONObject.optString(BookIssueData.DIALOG_MESG_TYPE);
			mDownloadMesg = currentBookIssueData.mDownloadMessageJSONObject.optString(BookIssueData.DIALOG_MESG_MESSAGE, null);
			mDownloadTitle = currentBookIssueData.mDownloadMessageJSONObject.optString(BookIssueData.DIALOG_MESG_TITLE, null);
		}
		if(mDownloadMesg != null) {
			if(BookIssueData.DIALOG_MESG_TYPE_TOAST.equals(type)) Toast.makeText(this, mDownloadMesg, Toast.LENGTH_SHORT).show();
			else if(BookIssueData.DIALOG_MESG_TYPE_ERROR.equals(type)) showDialog(DIALOG_NETWORK_ERROR);
			// the message is shown only once
			currentBookIssueData.mDownloadMessageJSONObject.remove(BookIssueData.DIALOG_MESG_MESSAGE);
		}
	}
	/**
	 * Runs on its own thread and initializes PayPal only when there is no instance and the app id
	 * is non-empty. It sets the currency symbol from the account's currency code, or "$ " when the
	 * code is not valid, and always sets the done flag last.
	 */
	private void initPayPal() {
		Thread initThread = new Thread() {
			@Override
			public void run() {
				PayPal ppObj = PayPal.getInstance();
				String appId = PayPalSession.getPayPalAPPID();
				if(ppObj == null && appId != null && appId.length() != 0) {
					try {
						ppObj = PayPal.initWithAppID(getBaseContext(), appId, PayPalSession.getServer());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if(ppObj != null) {
						ppObj.setLanguage(PayPalSession.getPayPalLangCode());
						ppObj.setShippingEnabled(false);
						ppObj.setDynamicAmountCalculationEnabled(false);
					}
					try {
						String currency = mPayPalAccountJObj.optString("currency");
						mCURRENCY_SYMBOL = Currency.getInstance(currency).getSymbol() + " ";
					} catch (IllegalArgumentException iae) {
						mCURRENCY_SYMBOL = "$ ";
						iae.printStackTrace();
					}
				}
				mPaypalLibraryInitDone = true;
			}
		};
		initThread.start();
	}
	private void getPayPalButton() {
		// Takes a checkout button from the PayPal instance, gives it layout, id and the buy
		// listener, and empties any previous parent so it can be added again.
		mLaunchPayPalButton = PayPal.getInstance().getCheckoutButton(getBaseContext(), 2, 0);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 10, 10, 10);
		mLaunchPayPalButton.setLayoutParams(params);
		mLaunchPayPalButton.setPadding(10, 10, 10, 10);
		mLaunchPayPalButton.setId(PAYPAL_BUTTON_ID);
		mLaunchPayPalButton.setOnClickListener(mPayPalClickToBuy);
		if(mLaunchPayPalButton.getParent() != null) {
			LinearLayout parent = (LinearLayout) mLaunchPayPalButton.getParent();
			parent.removeAllViews();
		}
	}
	private void showPayPalButtonDialog() {
		// Builds the payment choice dialog from the checkout button and a Cancel button;
		// cancelling clears the purchase target, and dismissal empties the holder so the button
		// can be attached to the next dialog. The loading spinner is dismissed only after the
		// dialog shows.
		mPayPalAlertDialog = new Dialog(this);
		mPayPalAlertDialog.setTitle("Payment Method");
		mPayPalAlertDialog.setCancelable(true);
		mPayPalAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mDownloadTargetBookIssueData = null;
			}
		});
		if(mLaunchPayPalButton.getParent() != null) {
			LinearLayout parent = (LinearLayout) mLaunchPayPalButton.getParent();
			parent.removeAllViews();
		}
		mPayPalButtonHolder = new LinearLayout(this);
		mPayPalButtonHolder.setOrientation(LinearLayout.VERTICAL);
		mPayPalButtonHolder.setPadding(10, 10, 10, 10);
		mPayPalButtonHolder.addView(mLaunchPayPalButton);
		Button cancelbutton = new Button(this);
		cancelbutton.setPadding(10, 10, 10, 10);
		cancelbutton.setText("Cancel");
		cancelbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPayPalAlertDialog.dismiss();
				mDownloadTargetBookIssueData = null;
			}
		});
		mPayPalButtonHolder.addView(cancelbutton);
		mPayPalAlertDialog.addContentView(mPayPalButtonHolder, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		mPayPalAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mPayPalButtonHolder.removeAllViews();
			}
		});
		mPayPalAlertDialog.show();
		mLoadingPayPalPaymentProgressDialog.dismiss();
	}
	//Classes
	public class ViewHolder {		
		/**
		 * References to one tile's child views, found once in attachViewAndContent and stored as
		 * the tile view's tag.
		 */
		public TextView  issue_download_percent;
		public ProgressBar issue_download_progress;
		public LinearLayout issue_download_action_group;
		public TextView  issue_download_title;
		public TextView  issue_download_friction;

		public ImageView issue_icon;
		public TextView issue_title;
		public TextView issue_label;
		public TextView issue_author;
		public TextView issue_price;
		public Button issue_detail_read_button;
		public ImageView issue_draft;
		public ImageButton issue_cover;

		/**
		 * Item id of the issue bound to this tile; getView compares it to choose a full rebind or
		 * a state-only refresh.
		 */
		public int issueId;

		public void attachViewAndContent(View convertView, BookIssueData targetBookIssueData) {
			// Looks up all child views once and binds the issue as a new attach.
			issue_icon = (ImageView) convertView.findViewById(id_store_issue_icon);
			issue_title = (TextView) convertView.findViewById(id_store_issue_title);
			issue_label = (TextView) convertView.findViewById(id_store_issue_label);
			issue_author = (TextView) convertView.findViewById(id_store_issue_author);
			issue_price = (TextView) convertView.findViewById(id_store_issue_price);
			issue_detail_read_button = (Button) convertView.findViewById(id_store_issue_detail_read_button);
			issue_draft = (ImageView) convertView.findViewById(id_store_issue_draft);
			issue_cover = (ImageButton) convertView.findViewById(id_store_issue_cover_view);

			issue_download_action_group = (LinearLayout) convertView.findViewById(id_store_issue_download_action_group);
			issue_download_title = (TextView) convertView.findViewById(id_store_issue_download_title);
			issue_download_progress = (ProgressBar) convertView.findViewById(id_store_issue_download_progress);
			issue_download_percent = (TextView) convertView.findViewById(id_store_issue_download_percent);
			issue_download_friction = (TextView) convertView.findViewById(id_store_issue_download_friction);

			convertView.setTag(this);
			attachContent(targetBookIssueData, true);
		}
		public void attachContent(BookIssueData targetBookIssueData, boolean newAttach) {
			// A new attach rebinds cover, texts and draft mark; parseInt throws on an item id that
			// is not numeric. Both cases refresh the state parts below.
			if(newAttach) {
				issueId = Integer.parseInt(targetBookIssueData.getItemId());
				// Book Cover
				issue_icon.destroyDrawingCache();
				issue_icon.setImageBitmap(targetBookIssueData.getCoverBitmap());
				issue_title.setText(targetBookIssueData.mTAG_TITLE);
				issue_label.setText(targetBookIssueData.mTAG_ISSUE_LABEL);
				issue_author.setText(targetBookIssueData.mTAG_AUTHOR);
				issue_draft.setVisibility(targetBookIssueData.mTAG_IS_PUBLISHED ? View.GONE : View.VISIBLE);
			}
			// The button is disabled while the full version downloads.
			issue_detail_read_button.setEnabled(targetBookIssueData.getFullState()!=BookIssueData.FULL_DOWNLOADING);
			// Ready: both the button and the cover open the reader on the full version.
			if(targetBookIssueData.getFullState()==BookIssueData.FULL_READY){
				issue_detail_read_button.setText("Read");
				UIPreferenceFactory.set9PatchBackground(issue_detail_read_button, drawable_primary_button);
				issue_price.setText(" ");
				issue_detail_read_button.setClickable(true);
				issue_detail_read_button.setOnClickListener(mReadFullListener);
				issue_detail_read_button.setTag(targetBookIssueData);
				issue_cover.setClickable(true);
				issue_cover.setOnClickListener(mReadFullListener);
				issue_cover.setTag(targetBookIssueData);
			}
			else{
				issue_detail_read_button.setText("Detail");
				UIPreferenceFactory.set9PatchBackground(issue_detail_read_button, drawable_secondary_button);
				float price = targetBookIssueData.mTAG_PRICE;
				// Price 0 shows Free; other prices leave the label empty.
				issue_price.setText(price==0.0f? "Free" : "");
				issue_detail_read_button.setClickable(true);
				issue_detail_read_button.setOnClickListener(mDetailButtonClickListener);
				issue_detail_read_button.setTag(targetBookIssueData);
				issue_cover.setClickable(true);
				issue_cover.setOnClickListener(mDetailButtonClickListener);
				issue_cover.setTag(targetBookIssueData);
			}			
			// Downloading: taps are blocked and the overlay shows progress and friction text, at
			// least 10 px taller than the icon.
			if(targetBookIssueData.getFullState()==BookIssueData.FULL_DOWNLOADING){
				issue_detail_read_button.setClickable(false);
				issue_cover.setClickable(false);
				String title = BookIssueData.DIALOG_MESG_DOWNLOADING;
				// A status-type download message replaces the default downloading title.
				if(BookIssueData.DIALOG_MESG_TYPE_STATUS.equals(targetBookIssueData.mDownloadMessageJSONObject.optString(BookIssueData.DIALOG_MESG_TYPE))) title = targetBookIssueData.mDownloadMessageJSONObject.optString(BookIssueData.DIALOG_MESG_MESSAGE);
				issue_download_action_group.setVisibility(View.VISIBLE);
				issue_download_title.setText(title);
				issue_download_progress.setProgress(targetBookIssueData.mFullProgress);
				issue_download_percent.setText(targetBookIssueData.mFullProgress+"%");
				issue_download_friction.setText(targetBookIssueData.mDownloadFrictionText);
				issue_download_action_group.setMinimumHeight(issue_icon.getHeight()+10);
			}
			else{
				issue_download_action_group.setVisibility(View.GONE);					
			}
		}
	}
	/**
	 * Maps list positions to head views (banner spacer, promotion) followed by rows of issues.
	 * Count is rows plus head views, minus one when the promotion is skipped; e.g. one promotion
	 * head and 7 books at 3 per row gives 3 rows and 4 positions, or 3 when skipped.
	 */
	public class StoreAdapter extends BaseAdapter {
		private Context mContext;
		/**
		 * Tile width in px that sets the column count.
		 */
		private int mItemWidth = 400;
		private int mNumItemsOnRow;
		/**
		 * Last computed row count; a change found in getView calls notifyDataSetChanged.
		 */
		private int mTotalRows = 0;
	    private int mOldTotalRows = 0;	    
	    /**
	     * Ten fixed slots for head views; an eleventh addView throws
	     * ArrayIndexOutOfBoundsException.
	     */
	    private View[] mHeadChildren = null;
	    private int mChildCount = 0;
		/**
		 * When set, position 0 is the transparent banner spacer.
		 */
		private boolean mEnableBanner = false;

		public StoreAdapter(Context c) {
			mContext = c;
		}
		@Override
		public int getCount() {
			return mTotalRows+mChildCount-(skipPromotion?1:0);
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public boolean areAllItemsEnabled(){
			return false;
		}
		@Override
		public boolean isEnabled(int position){
			return false;
		}

		/**
		 * Must come before any other addView, since getView treats slot 0 as the banner.
		 */
		public void enableBanner() {
			addView(new ImageView(mContext));
			mEnableBanner = true;
		}
		public void addView(View view){
			if(mHeadChildren == null) mHeadChildren = new View[10];
			mHeadChildren[mChildCount] = view;
			mChildCount++;
		}
		public void refreshRow(){
			// Both counts start again from one row: the next getView recomputes the rows and
			// notifies unless the new filter has one row too.
			mTotalRows = mOldTotalRows = 1;//Refresh is triggered by changing filter
			notifyDataSetChanged();
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(position == 0 && mEnableBanner) {
				// Transparent image sized to mInitBannerHeight so the first rows start below the
				// top banner.
				View view = mHeadChildren[0];
				((ImageView)view).setAlpha(0);
				view.setLayoutParams(new AbsListView.LayoutParams(0, mInitBannerHeight));
				view.setFocusable(false);
				return view;
			}			
			// Columns come from the list width at 400 px per item, at least one; a 1280 px wide
			// list gives 3 per row and 7 books need ceil(7 / 3) = 3 rows.
			mNumItemsOnRow = Math.max(1, parent.getWidth() / mItemWidth);
			// Rows for the current filter, rounded up.
			mTotalRows = (int) Math.ceil((float) getTotalBookIssue(mFilterIdx) / mNumItemsOnRow);
		    if (mOldTotalRows != mTotalRows) {
		        notifyDataSetChanged();
		        mOldTotalRows = mTotalRows;
		    }

		    View view;
			// A head position returns its view, except a skipped promotion, which falls through
			// and is treated as a row position.
			if (position < mChildCount) {
				view = mHeadChildren[position];
				if(view instanceof PromotionView) {
					if(!skipPromotion ){
						((PromotionView)view).changeOrientation(mOrientation, parent.getWidth());
						return view;
					} 
				}
				else {
					return view;
				}
			}
			if(position >= (mChildCount-(skipPromotion?1:0))){
				// Row index after the head views; e.g. one head with the promotion skipped makes
				// position 0 row 0, so its first book index is 0.
				int rowId = position - (mChildCount-(skipPromotion?1:0));
				ArrayList<BookIssueData> booksOnRowArrayList = new ArrayList<BookIssueData>();
				int startBookIssueID = rowId * mNumItemsOnRow;
				// A start past the end schedules a list redraw after 50 ms; the row itself comes
				// back as an empty ImageView.
				if(startBookIssueID > getTotalBookIssue(mFilterIdx)){ //try to restart ListView when items requested are out of range;
					mListView.postDelayed( new Runnable(){
						@Override
						public void run() {
							mListView.invalidateViews();							
						}
					}, 50);
				}
				for (int i = startBookIssueID; i < mNumItemsOnRow + startBookIssueID && i < getTotalBookIssue(mFilterIdx); i++) {
					BookIssueData bookitem = getBookIssueData(i, mFilterIdx);
					if(bookitem!=null){
						// Matches the book against the download queue by item id. A book still
						// downloading is replaced by the queued instance, which holds the
						// progress, and the popup agent observes it. A finished one shows its
						// message once and leaves the queue.
						for(int j = 0; j < getDownloadingQueueCount(); j++){
							BookIssueData downloadingItem = getDownloadingBookIssueData(j);
							if(downloadingItem.getItemId().equals(bookitem.getItemId())){
								//Full or preview version still downloading: use the downloading instance
								if(	downloadingItem.getFullState()==BookIssueData.FULL_DOWNLOADING || downloadingItem.getPreviewState()==BookIssueData.PREVIEW_DOWNLOADING ) {
									bookitem = downloadingItem;
									bookitem.addObserver(mDetailContentObserverAgent);
								}
								else{
									showDownloadMesg(downloadingItem);
									removeDownloadingBookIssueData(downloadingItem);
								}
								break;
							}
						}
						if(bookitem != null){
							booksOnRowArrayList.add(bookitem);
							// Observable.addObserver ignores an observer already registered, so
							// rebuilding a row adds no duplicates.
							bookitem.addObserver(Store.this);
						}
					}
				}
				// A row with no books becomes an empty ImageView.
				if(booksOnRowArrayList.size()==0){
					view = new ImageView(mContext);
				} else {
					IssueListView issueListView;
					// A recycled row is reused only if it is an IssueListView with the same column
					// count; otherwise a new one is built at the list width.
					if (convertView == null//covertView is null
						|| !(convertView instanceof IssueListView)//covertView is not described by a IssueListView object
						|| ((IssueListView)convertView).getNumItems()!=mNumItemsOnRow//NumItemsOnRow are not the same
						) {
						issueListView = new IssueListView(mContext, parent.getWidth(), mNumItemsOnRow, layout_store_item, true);
						AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						issueListView.setLayoutParams(layoutParams);											
					} else {
						issueListView = (IssueListView) convertView;
					}
					// Each tile gets a book or is hidden: no holder means looking up the views, a
					// different issue id means a full rebind, and the same id only refreshes
					// state.
					for (int i = 0; i < mNumItemsOnRow; i++) {
						View itemView = issueListView.getCoreChildAt(i);
						ViewHolder viewHolder = (ViewHolder) itemView.getTag();

						if(i < booksOnRowArrayList.size()){
							itemView.setVisibility(View.VISIBLE);
							BookIssueData currentBookIssueData = booksOnRowArrayList.get(i);
							if(viewHolder == null){
								viewHolder = new ViewHolder();		                        
								viewHolder.attachViewAndContent(itemView, currentBookIssueData);
							} else if (viewHolder.issueId!=Integer.parseInt(currentBookIssueData.getItemId())){
								viewHolder.attachContent(currentBookIssueData, true);
							} else {
								viewHolder.attachContent(currentBookIssueData, false);
							}		                        
						} else itemView.setVisibility(View.GONE);
					}
					view = issueListView;
				}
			} else view = new ImageView(mContext);
			return view;
		}
	}
}
