/*
 * Drives in-app purchases of book issues through BillingService and handles billing results with a
 * PurchaseObserver registered with ResponseHandler. issuePurchase records which book a product ID
 * belongs to before sending the request. onPurchaseStateChange uses that shared map to mark the
 * book paid and start its full download. A purchase with no pending request is matched to a stored
 * book by product ID instead. init registers the observer again, and close unregisters it and
 * unbinds the service.
 */
package com.lanritro.inappbilling;

import android.app.Activity;
import android.os.Handler;
import android.widget.Toast;

import com.lanritro.content.BookIssueData;
import com.lanritro.content.ContentStore;
import com.lanritro.content.XBookPortalProtocol;

import java.util.HashMap;

public class InAppBillingHandler {

	private static final String TAG = "InAppBillingHandler";
	private InAppPurchaseObserver mInAppPurchaseObserver;
	private BillingService mBillingService;
	private boolean mBillingSupported;
	private Handler mHandler;
	private Activity mActivity;
	/**
	 * Static, so pending product-to-book entries are shared by all handler instances; a second
	 * request for the same product ID replaces the earlier book.
	 */
	private static HashMap<String, BookIssueData> mID2BookRequests = new HashMap<String, BookIssueData>();
	
	public InAppBillingHandler(Activity currentActivity){
		
		 mActivity = currentActivity;
		 mHandler = new Handler();
		 mInAppPurchaseObserver = new InAppPurchaseObserver(currentActivity, mHandler);
		 mBillingService = new BillingService();
	     mBillingService.setContext(currentActivity);

		// Check if billing is supported.
	     ResponseHandler.register(mInAppPurchaseObserver);
	     mBillingSupported = false;
	     // Set once at construction; isBillingSupported returns this value without checking again.
	     if (mBillingService.checkBillingSupported())  mBillingSupported = true;
	}
	
	public boolean isBillingSupported(){
		return mBillingSupported;	
	}
	
	public void init(){
		 ResponseHandler.register(mInAppPurchaseObserver);
	}
		
	public void close(){
		deinit();
		destroy();
	}
	
	private void deinit(){
	     ResponseHandler.unregister(mInAppPurchaseObserver);
	}	
	
	private void destroy(){
		// Unbind from the MarketBillingService.
		mBillingService.unbind();
	}
	
	public boolean issuePurchase(String productId, String devpayload, BookIssueData targetbook) {
		boolean sent = false;
		
		if (productId != null && productId.length() > 0) {
			// Stored before the request is sent so the purchase callback can find the book; a null
			// or empty product ID sends nothing and returns false.
			mID2BookRequests.put(productId, targetbook);
			sent = mBillingService.requestPurchase(productId, devpayload);
		}

		return sent;
	}	
	
	private class InAppPurchaseObserver extends PurchaseObserver {

		public InAppPurchaseObserver(Activity activity, Handler handler) {
			super(activity,handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			// Transactions are restored only until a restore succeeds, which sets this flag in
			// onRestoreTransactionsResponse.
			if (supported && !XBookPortalProtocol.mInAppBillingFirstRestoreDone)
				mBillingService.restoreTransactions();
		}
		
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, String orderId,
				int quantity, long purchaseTime, String developerPayload) {
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				// The entry is removed even when the mapped book is null, so each pending request
				// is used up by one PURCHASED event.
				if ( mID2BookRequests.containsKey(itemId))	{
					BookIssueData targetbook = mID2BookRequests.get(itemId);
					if ( targetbook != null ) {
						targetbook.recordFullPaidPayKey(orderId);
						ContentStore.addDownloadingBookIssueData(targetbook);
						targetbook.downloadFullVersion();
					}
					mID2BookRequests.remove(itemId);
				}
				else {
					// With no pending request for this item, the order is recorded on the matching
					// stored book only if its session does not already show FULL_PAID.
					BookIssueData searchbook = ContentStore.getBookIssueDataByInAppProductIDinStore(itemId);
					if (searchbook != null) {
						boolean alreadyBought = ContentStore.getSessionInfoBoolean(searchbook.SESSIONKEY, BookIssueData.FULL_PAID);
						if (!alreadyBought)
							searchbook.recordFullPaidPayKey(orderId);
					}
				}
				
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
			if (responseCode != Consts.ResponseCode.RESULT_OK) {

				if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
					// Both failure paths post the Toast through runOnUiThread and drop the pending
					// entry, so a later PURCHASED event for this product takes the lookup branch.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mActivity, "Purchase Cancelled",
									Toast.LENGTH_SHORT).show();
						}
					});
					mID2BookRequests.remove(request.mProductId);
				} else {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mActivity, "Purchase Failed",
									Toast.LENGTH_SHORT).show();
						}
					});
					mID2BookRequests.remove(request.mProductId);
				}
			}
		}

		@Override
		public boolean onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			boolean retstatus = false;

			if (responseCode == Consts.ResponseCode.RESULT_OK)  {
				XBookPortalProtocol.mInAppBillingFirstRestoreDone = true;
				retstatus = true;
			}

			return retstatus;
		}
	}
}
