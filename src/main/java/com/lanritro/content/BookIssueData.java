/*
 * Holds one catalog issue read from a JSON object and drives the download of its preview and full
 * packages into a per-item cache folder, reporting progress to Observable observers. Each download
 * starter sets a downloading flag, creates a progressMesgHandler bound to the caller's looper (or
 * the main looper), and starts a low-priority thread. That thread polls the ContentStore queue
 * once a second until this issue is first, then resolves a link and calls startDownload.
 * startDownload fetches or resumes the package and unzips it, and the handler turns its messages
 * into progress percentages, status JSON and session entries. Entries under SESSIONKEY record the
 * link, completion, pay key and last read page, and getFullState, getPreviewState and
 * getBookFolder read them back.
 */
package com.lanritro.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanritro.ioutil.IOUtilities;
import com.lanritro.ioutil.ImportUtilities;
import com.lanritro.paypal.PayPalSession;

import java.io.File;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends java.util.Observable so views can watch it; notifyMessageUpdate is the one place that
 * marks it changed and notifies.
 */
public class BookIssueData extends Observable {

	/**
	 * Keys looked up in the issue JSON by the query helpers; a missing key falls back to the
	 * default chosen in each helper.
	 */
	public static final String JSON_TAG_TITLE = "title";
	public static final String JSON_TAG_NAME = "name";
	private static final String JSON_TAG_AUTHOR = "author";
	private static final String JSON_TAG_PRICE = "price";
	public static final String JSON_TAG_ITEM_ID = "item_id";
	public static final String JSON_TAG_IN_APP_BILLING_PRODUCT_ID = "in_app_billing_product_id";
	public static final String JSON_TAG_ITEM_IDS = "item_ids";
	public static final String JSON_TAG_ISSUE_LABEL = "issue_label";
	private static final String JSON_TAG_COVER_THUMBNAIL_URL = "cover_thumbnail_url";
	private static final String JSON_TAG_IS_PUBLISHED = "is_published";
	private static final String JSON_TAG_PREVIEW_URL = "preview_url";
	private static final String JSON_TAG_DESCRIPTION = "description";
	private static final String JSON_TAG_CATEGORY_IDS = "category_ids";
	private static final String JSON_TAG_PACKAGE_SIZE = "package_size";
	private static final String JSON_TAG_IS_COMPATIBLE = "is_compatible";
	
	/**
	 * Text shown next to the progress: bytes received over total while downloading, then files
	 * unpacked over total. It is reset to empty when a full download is queued.
	 */
	public String mDownloadFrictionText;
	/**
	 * Status shown to the user, keyed by DIALOG_MESG_TYPE, DIALOG_MESG_TITLE and
	 * DIALOG_MESG_MESSAGE. The queue threads and the handler overwrite it in place as a download
	 * moves through queuing, connecting, downloading and processing to a toast or an error.
	 */
	public JSONObject mDownloadMessageJSONObject;
	/**
	 * Copied once in the constructor from the issue JSON. Missing keys give null strings, -1 for
	 * numbers and false for booleans.
	 */
	public String mTAG_TITLE;
	public String mTAG_AUTHOR;
	public float mTAG_PRICE;
	public String mTAG_IN_APP_BILLING_PRODUCT_ID;
	public String mTAG_ISSUE_LABEL;
	public String mTAG_COVER_THUMBNAIL_URL;
	public boolean mTAG_IS_PUBLISHED;
	public String mTAG_PREVIEW_URL;
	public String mTAG_DESCRIPTION;
	public int mTAG_CATEGORY_IDS;
	public int mTAG_PACKAGE_SIZE;
	public boolean mTAG_IS_COMPATIBLE;
	
	
	
	/**
	 * Set by setCallByBookmark. When it is true and the bookmark folder contains "full",
	 * getBookFolder and getActionSourcePath use that folder while the full package is not marked
	 * ready.
	 */
	private boolean mCallByBookmark = false;
	private String mBookmarkIssueFolder;
	private JSONObject mIssueData;
	private String mItemId;

	/**
	 * The item id must be read first because SESSIONKEY is built from it, and every session lookup
	 * uses that key; for example, item_id "42" gives "BookIssueData-42". A missing item_id leaves
	 * mItemId null and string concatenation makes the key "BookIssueData-null".
	 */
	public BookIssueData(JSONObject issueJson) {
		
		mIssueData = issueJson;
		// Clearing mItemId makes getItemId below read the JSON instead of returning a cached
		// value.
		mItemId = null;

		mItemId = getItemId();
		SESSIONKEY = SESSION_PREFIX + mItemId;

		mDownloadMessageJSONObject = new JSONObject();
		mTAG_TITLE = queryIssueDataString(JSON_TAG_TITLE);
		mTAG_AUTHOR = queryIssueDataString(JSON_TAG_AUTHOR);
		mTAG_PRICE = queryIssueDataFloat(JSON_TAG_PRICE);
		mTAG_IN_APP_BILLING_PRODUCT_ID = queryIssueDataString(JSON_TAG_IN_APP_BILLING_PRODUCT_ID);
		mTAG_ISSUE_LABEL = queryIssueDataString(JSON_TAG_ISSUE_LABEL);
		mTAG_COVER_THUMBNAIL_URL = queryIssueDataString(JSON_TAG_COVER_THUMBNAIL_URL);
		mTAG_IS_PUBLISHED = queryIssueDataBoolean(JSON_TAG_IS_PUBLISHED);
		mTAG_PREVIEW_URL = queryIssueDataString(JSON_TAG_PREVIEW_URL);
		mTAG_DESCRIPTION = queryIssueDataString(JSON_TAG_DESCRIPTION);
		mTAG_CATEGORY_IDS = queryIssueDataInt(JSON_TAG_CATEGORY_IDS);
		mTAG_PACKAGE_SIZE = queryIssueDataInt(JSON_TAG_PACKAGE_SIZE);
		mTAG_IS_COMPATIBLE = queryIssueDataBoolean(JSON_TAG_IS_COMPATIBLE);
		
	}

	/**
	 * After construction this returns the cached id; before that it reads item_id from the JSON,
	 * giving null when the key is absent.
	 */
	public String getItemId() {
		if (mItemId != null)
			return mItemId;
		return queryIssueDataString(JSON_TAG_ITEM_ID);
	}


	private static final String LOG_TAG = "BookIssueData";
	private String mCoverFilename;
	/**
	 * Milliseconds a queued download thread sleeps between checks of its queue position and of the
	 * cancel and pause flags.
	 */
	private static final int QUEUE_TIME = 1 * 1000;
	/**
	 * Throttle flag. It is set when handleMessage schedules a refresh and cleared when that
	 * refresh runs, so progress messages arriving in between schedule nothing more unless they are
	 * forced.
	 */
	private boolean mPendingInvalidateRequest = false;


	/**
	 * The downloading flag wins over the session marker; otherwise any stored PREVIEW_DONE value
	 * means ready. The result values 0, 1 and -1 are shared with the FULL_ constants.
	 */
	public int getPreviewState() {
		return mPreviewDownloading ? PREVIEW_DOWNLOADING
				: isContentReady(SESSIONKEY, PREVIEW_DONE) ? PREVIEW_READY
						: PREVIEW_UNAVAILABLE;
	}

	/**
	 * Same pattern for the full package, using mFullDownloading and the FULL_DONE marker.
	 */
	public int getFullState() {
		return mFullDownloading ? FULL_DOWNLOADING :
					isContentReady(SESSIONKEY, FULL_DONE) ?
						FULL_READY : FULL_UNAVAILABLE;
	}

	/**
	 * Observers get no argument, so they must read the public fields and
	 * mDownloadMessageJSONObject themselves.
	 */
	public void notifyMessageUpdate() {
		setChanged();
		notifyObservers();
		clearChanged();
	}

	/**
	 * Chooses how and when to notify observers. A forced update is posted to the handler's looper
	 * at once and ignores the UI flags. An unforced update with no handler runs immediately; with
	 * a handler it is posted, after delaytime ms when that is non-zero. Inside the posted
	 * runnable, a preview handler notifies only while ContentStore.mDetailDialogShowing is set,
	 * and a full handler only while ContentStore.mActivityOnTouch is clear. Each branch that posts
	 * or notifies also clears mPendingInvalidateRequest, so the next progress message may schedule
	 * again.
	 */
	private void notifyListViewSelfUpdate(final progressMesgHandler mesgHandler,
			boolean forceUpdate, int delaytime) {
		if (forceUpdate) {
			if (mesgHandler != null) {
				mesgHandler.post(new Runnable() {
					@Override
					public void run() {
						notifyMessageUpdate();
						mPendingInvalidateRequest = false;
					}
				});
			}
		} else {
			if (mesgHandler == null) {
				if (! ContentStore.mActivityOnTouch)
				{
					notifyMessageUpdate();
				}
				mPendingInvalidateRequest = false;
			} else {
				// handleMessage passes 500 here, so several progress messages received within that
				// time share one refresh.
				if (delaytime != 0) {
					mesgHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mesgHandler.isPreviewBook) {
								if (ContentStore.mDetailDialogShowing) {
									notifyMessageUpdate();
								}
							} else {
								if (! ContentStore.mActivityOnTouch)
								{
									notifyMessageUpdate();
								}
							}
							mPendingInvalidateRequest = false;
						}
					}, delaytime);
				} else
				{
					mesgHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mesgHandler.isPreviewBook) {
								if (ContentStore.mDetailDialogShowing) {
									notifyMessageUpdate();
								}
							} else {
								if (! ContentStore.mActivityOnTouch)
								{
									notifyMessageUpdate();
								}
							}
							mPendingInvalidateRequest = false;
						}
					});
				}
			}
		}
	}

	/**
	 * Restarts a full download whose link is still in the session, or one that PayPalSession finds
	 * by checking an earlier payment. Because only the handler's FINISH and FAILURE cases remove
	 * FULL_URL, a link left by a suspend is picked up here. Returns false and starts nothing when
	 * no link is found or it does not begin with "http". Otherwise it registers this issue in
	 * ContentStore's downloading list, marks it queued and returns true once the thread is
	 * started.
	 */
	public boolean checkNStartPreviousDownload() {
		String fulldownloadlink = ContentStore.getSessionInfoString(
				SESSIONKEY, FULL_URL);
		if (fulldownloadlink == null) {
			fulldownloadlink = PayPalSession.getPreviouslyPaidByCheckingEmail(this);
		}
		
		if (fulldownloadlink == null)
			return false;

		if (! fulldownloadlink.startsWith("http"))
			return false;

		ContentStore.addDownloadingBookIssueData(this);
		mFullDownloading = true;
		mFullProgress = 0;
		try {
			mDownloadMessageJSONObject.put(DIALOG_MESG_TYPE, DIALOG_MESG_TYPE_STATUS);
			mDownloadMessageJSONObject.put(DIALOG_MESG_MESSAGE, DIALOG_MESG_QUEUING);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		mDownloadFrictionText = "";
		notifyListViewSelfUpdate(null, true, 0);

		downloadByPreviousDownload(fulldownloadlink);

		return true;
	}

	/**
	 * Same queue-and-download thread as downloadFullVersion, but the link is already known, so no
	 * payment lookup is made. The handler is bound to the calling thread's looper, or to the main
	 * looper when the caller has none, so its messages are handled there while this thread only
	 * sends them.
	 */
	private void downloadByPreviousDownload(String fulldownloadlink)
	{
		Thread downloadThread;
		final String downloadLink = fulldownloadlink;
		final Looper looper = Looper.myLooper();
		final Looper mainLooper = Looper.getMainLooper();

		if (looper == null) {
			mFullMesgHandler = new progressMesgHandler(mainLooper, false);
		} else {
			mFullMesgHandler = new progressMesgHandler(looper, false);
		}
		final progressMesgHandler handler = mFullMesgHandler;
		downloadThread = new Thread() {
			public void run() {
				// Wait in the queue until this issue is at the top of the full download requests
				while (true) {
					// ContentStore decides the order; this thread only polls it.
					if (! ContentStore.isTopOfFullDownloadRequest(BookIssueData.this)) {
						try {
							sleep(QUEUE_TIME);

							// Checked after each sleep. A cancel sends a failure with no message
							// object, so the handler clears the flag and the saved link without
							// setting an error. A pause leaves the loop without sending anything.
							// In every other case the thread keeps waiting.
							if (handler.isCancel()) {
								handler.sendMessage(handler.obtainMessage(
										DOWNLOAD_MESG_DOWNLOAD_FAILURE, null));
							} else
								if (! handler.isPause()) {
									continue;
								}

						} catch (InterruptedException e) {
							e.printStackTrace();
							continue;
						}
					} else {
						// Raised from the MIN_PRIORITY the thread was started with, once this
						// issue is at the head of the queue.
						setPriority(Thread.NORM_PRIORITY);

						try {
							mDownloadMessageJSONObject.put(DIALOG_MESG_TYPE, DIALOG_MESG_TYPE_STATUS);
							mDownloadMessageJSONObject.put(DIALOG_MESG_MESSAGE, DIALOG_MESG_CONNECTING);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						notifyListViewSelfUpdate(mFullMesgHandler, true, 0);

						// Saved before downloading so checkNStartPreviousDownload can find the
						// link if the transfer stops; the handler removes it again on finish or
						// failure.
						ContentStore.saveSessionInfo(SESSIONKEY, FULL_URL,
								downloadLink);
						startDownload(downloadLink, false, handler);
					}
					// Reached after the download attempt, or after a cancel or pause while queued;
					// every path through the loop other than continue ends the thread here.
					return;
				}
			}
		};
		downloadThread.setPriority(Thread.MIN_PRIORITY);
		downloadThread.start();
	}


	/**
	 * Set by the download starters and cleared by the handler's FINISH, FAILURE and SUSPEND cases,
	 * and by the synchronous preview path. The state getters report downloading from these flags
	 * rather than from the session.
	 */
	private boolean mFullDownloading;
	/**
	 * Replaced on each download start; cancelDownload and pauseDownload send their messages to the
	 * current handlers.
	 */
	private progressMesgHandler mFullMesgHandler;
	private boolean mPreviewDownloading;
	private progressMesgHandler mPreviewMesgHandler;
	/**
	 * Percent from 0 to 100: the first half tracks bytes received and the second half tracks files
	 * unpacked.
	 */
	public int mFullProgress = 0;
	public int mPreviewProgress = 0;
	/**
	 * Does nothing while a full download is already in progress. Otherwise it queues a thread
	 * that, at its turn, takes the link from the session. Failing that, it asks PayPalSession or
	 * XBookPortalProtocol.inAppBillingPurchase, depending on the payment method, passing the pay
	 * key stored by recordFullPaidPayKey. A null link is reported as DIALOG_MESG_NO_DOWNLOAD_INFO;
	 * only links starting with "http" are saved and downloaded.
	 */
	public void downloadFullVersion() {
		if (getFullState() != FULL_DOWNLOADING) {
			mFullDownloading	= true;
			mFullProgress		= 0;
			try {
				mDownloadMessageJSONObject.put(DIALOG_MESG_TYPE, DIALOG_MESG_TYPE_STATUS);
				mDownloadMessageJSONObject.put(DIALOG_MESG_MESSAGE, DIALOG_MESG_QUEUING);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			mDownloadFrictionText = "";
			notifyListViewSelfUpdate(null, true, 0);

			Thread downloadThread;

			final Looper looper 
					= Looper.myLooper();
			final Looper mainLooper 
					= Looper.getMainLooper();

			if (looper == null) {
				mFullMesgHandler = new progressMesgHandler(mainLooper, false);
			} else {
				mFullMesgHandler = new progressMesgHandler(looper, false);
			}
			final progressMesgHandler handler = mFullMesgHandler;
			downloadThread = new Thread() {
				public void run() {
					while (true) {
						if (! ContentStore.isTopOfFullDownloadRequest(BookIssueData.this)) {
							try {
								sleep(QUEUE_TIME);
								
								if (handler.isCancel()) {
									handler.sendMessage(handler.obtainMessage(
											DOWNLOAD_MESG_DOWNLOAD_FAILURE, null));
								} else
									if (! handler.isPause()) {
										continue;
									}
		
							} catch (InterruptedException e) {
								e.printStackTrace();
								continue;
							}
						} else {				
							setPriority(Thread.NORM_PRIORITY);

							try {
								mDownloadMessageJSONObject.put(DIALOG_MESG_TYPE, DIALOG_MESG_TYPE_STATUS);
								mDownloadMessageJSONObject.put(DIALOG_MESG_MESSAGE, DIALOG_MESG_CONNECTING);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							notifyListViewSelfUpdate(mFullMesgHandler, true, 0);

							String fulldownloadlink = ContentStore.getSessionInfoString(
									SESSIONKEY, FULL_URL);
							// A stored link takes precedence, so resuming does not query the
							// payment side again.
							if (fulldownloadlink == null) {
								String paykey = ContentStore.getSessionInfoString(
										SESSIONKEY, FULL_PAYKEY);
								// If neither payment method matches, the link stays null and the
								// failure below is sent.
								if (XBookPortalProtocol.getPaymentMethod() == 
										XBookPortalProtocol.PaymentMethod.PAYPAL_METHOD) {
									fulldownloadlink = PayPalSession.getDownloadLink(BookIssueData.this, paykey);
								} else if (XBookPortalProtocol.getPaymentMethod() == 
										XBookPortalProtocol.PaymentMethod.INAPPBILLING_METHOD) {
									fulldownloadlink = XBookPortalProtocol.inAppBillingPurchase(
											queryIssueDataString(JSON_TAG_IN_APP_BILLING_PRODUCT_ID), paykey);
									
								}
							}

							if (fulldownloadlink == null) {
								handler.sendMessage(handler.obtainMessage(
										DOWNLOAD_MESG_DOWNLOAD_FAILURE
											, DIALOG_MESG_NO_DOWNLOAD_INFO));
							} else if (fulldownloadlink.startsWith("http")) {
								ContentStore.saveSessionInfo(SESSIONKEY, FULL_URL,
										fulldownloadlink);
								startDownload(fulldownloadlink, false, handler);
							}
						}
						return;
					}
				}
			};
			downloadThread.setPriority(Thread.MIN_PRIORITY);
			downloadThread.start();
		}
	}

	/**
	 * Variant that, when no link is stored, calls XBookPortalProtocol.prepurchase and, only if
	 * that returns true, freepurchase to get the link. Queuing, flags and failure reporting are
	 * the same as in downloadFullVersion.
	 */
	public void downloadDefaultFullVersion() {
		if (getFullState() != FULL_DOWNLOADING) {
			mFullDownloading	= true;
			mFullProgress		= 0;
			try {
				mDownloadMessageJSONObject.put(DIALOG_MESG_TYPE, DIALOG_MESG_TYPE_STATUS);
				mDownloadMessageJSONObject.put(DIALOG_MESG_MESSAGE, DIALOG_MESG_QUEUING);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			mDownloadFrictionText = "";
			notifyListViewSelfUpdate(null, true, 0);

			Thread downloadThread;

			final Looper looper 
					= Looper.myLooper();
			final Looper mainLooper 
					= Looper.getMainLooper();

			if (looper == null) {
				mFullMesgHandler = new progressMesgHandler(mainLooper, false);
			} else {
				mFullMesgHandler = new progressMesgHandler(looper, false);
			}
			final progressMesgHandler handler = mFullMesgHandler;
			downloadThread = new Thread() {
				public void run() {
					while (true) {
						if (! ContentStore.isTopOfFullDownloadRequest(BookIssueData.this)) {
							try {
								sleep(QUEUE_TIME);
								
								if (handler.isCancel()) {
									handler.sendMessage(handler.obtainMessage(
											DOWNLOAD_MESG_DOWNLOAD_FAILURE, null));
								} else
									if (! handler.isPause()) {
										continue;
									}
		
							} catch (InterruptedException e) {
								e.printStackTrace();
								continue;
							}
						} else {				
							setPriority(Thread.NORM_PRIORITY);

							try {
								mDownloadMessageJSONObject.put(DIALOG_MESG_TYPE, DIALOG_MESG_TYPE_STATUS);
								mDownloadMessageJSONObject.put(DIALOG_MESG_MESSAGE, DIALOG_MESG_CONNECTING);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							notifyListViewSelfUpdate(mFullMesgHandler, true, 0);

							String fulldownloadlink = ContentStore.getSessionInfoString(
									SESSIONKEY, FULL_URL);
							if (fulldownloadlink == null) {
								boolean prepurchased = XBookPortalProtocol.prepurchase(getItemId());
								if (prepurchased) {				
									fulldownloadlink = XBookPortalProtocol.freepurchase(getItemId());
								}
							}

							if (fulldownloadlink == null) {
								handler.sendMessage(handler.obtainMessage(
										DOWNLOAD_MESG_DOWNLOAD_FAILURE
										, DIALOG_MESG_NO_DOWNLOAD_INFO));
							} else if (fulldownloadlink.startsWith("http")) {
								ContentStore.saveSessionInfo(SESSIONKEY, FULL_URL,
										fulldownloadlink);
								startDownload(fulldownloadlink, false, handler);
							}
						}
						return;
					}
				}
			};
			downloadThread.setPriority(Thread.MIN_PRIORITY);
			downloadThread.start();
		}
	}

	/**
	 * Starts a preview download. createThread chooses between a queued background thread and a
	 * synchronous download on the caller's thread. hasMessageHandler decides whether a new preview
	 * handler is created and passed to startDownload; without one, no progress, finish or failure
	 * messages are sent.
	 */
	public void downloadPreviewVersion(final boolean createThread, final boolean hasMessageHandler) {
		if (getPreviewState() != PREVIEW_DOWNLOADING) {
			mPreviewDownloading = true;
			mPreviewProgress = 0;

			// When this is false, any handler from an earlier call stays in mPreviewMesgHandler
			// but is not passed to startDownload.
			if (hasMessageHandler) {
				final Looper looper = Looper.myLooper();
				final Looper mainLooper = Looper.getMainLooper();
				if (looper == null) {
					mPreviewMesgHandler = new progressMesgHandler(mainLooper, true);
				} else {
					mPreviewMesgHandler = new progressMesgHandler(looper, true);
				}
			}

			if (createThread) {
				Thread previewThread;
				previewThread = new Thread() {
					public void run() {
						while (true) {
							if (! ContentStore.isTopOfPreviewDownloadRequest(BookIssueData.this)) {
								try {
									sleep(QUEUE_TIME);
									
									// Without a handler the cancel and pause checks are skipped,
									// and the thread simply waits until this issue reaches the
									// head of the preview queue.
									if (hasMessageHandler && mPreviewMesgHandler.isCancel()) {
										mPreviewMesgHandler.sendMessage(mPreviewMesgHandler.obtainMessage(
												DOWNLOAD_MESG_DOWNLOAD_FAILURE, null));
									} else
										if (! hasMessageHandler || ! mPreviewMesgHandler.isPause()) {
											continue;
										}
			
								} catch (InterruptedException e) {
									e.printStackTrace();
									continue;
								}
							} else {
								setPriority(Thread.NORM_PRIORITY);
								// The preview link comes from the issue JSON, not from the
								// session.
								String previewDownloadLink = queryIssueDataString(JSON_TAG_PREVIEW_URL);
								
								if (previewDownloadLink == null) {
									if (hasMessageHandler)
										mPreviewMesgHandler.sendMessage(mPreviewMesgHandler.obtainMessage(
											DOWNLOAD_MESG_DOWNLOAD_FAILURE
											, DIALOG_MESG_NO_DOWNLOAD_INFO));	
								} else if (previewDownloadLink.startsWith("http")) {
									ContentStore.saveSessionInfo(SESSIONKEY, PREVIEW_URL,
											previewDownloadLink);
									startDownload(previewDownloadLink, true, hasMessageHandler ? mPreviewMesgHandler : null);
								}
							}
							return;
						}
					}
				};
				previewThread.start();
			} else {
				// In this synchronous path the download and unpack run on the calling thread, with
				// no queue wait and no "http" check. PREVIEW_DONE is written here, once the
				// download succeeded, instead of in the handler's FINISH case.
				String previewDownloadLink = queryIssueDataString(JSON_TAG_PREVIEW_URL);
				ContentStore.saveSessionInfo(SESSIONKEY, PREVIEW_URL,
						previewDownloadLink);
				boolean previewDownloaded = startDownload(previewDownloadLink, true, hasMessageHandler ? mPreviewMesgHandler : null);
				mPreviewDownloading = false;
				// A failed download returns here, leaving PREVIEW_DONE unset, so the preview still
				// reports unavailable.
				if (!previewDownloaded)
					return;
				ContentStore.saveSessionInfo(SESSIONKEY, PREVIEW_DONE,
						"DOWNLOADED");

				// Confirming Download Complete, delete the zip file
				File f = ImportUtilities.getCurrentPortalCacheFileOrDirectory(mItemId + "/preview");
				// The package file is named by getFilenameFromURL, as in startDownload, and is
				// deleted once it has been unpacked.
				File file = new File(f, ImportUtilities.getFilenameFromURL(previewDownloadLink));
				file.delete();

				// Confirming Download Complete
				final String itemID = getItemId();
				// The acknowledgement runs on its own thread so the caller does not wait for it.
				Thread downloadConfirmationThread = new Thread() {
					public void run() {
						XBookPortalProtocol.downloadCompleteAcknowledgement(itemID, true);
					}
				};
				downloadConfirmationThread.start();
			}
		}
	}

	/**
	 * Removing PREVIEW_DONE makes getPreviewState report unavailable unless a preview download is
	 * running.
	 */
	public void markPreviewIssueUnavailable() {
		ContentStore.removeSessionInfoString(SESSIONKEY, PREVIEW_DONE);
	}

	/**
	 * Runs on a background thread. The folder is resolved first through getBookFolder, so it is
	 * the full folder when full is ready, otherwise the preview folder, otherwise nothing. For
	 * example, item "42" with full ready loses FULL_DONE and its last read page, then "42/full" is
	 * removed. Session markers are cleared before the files are deleted.
	 */
	public void deleteIssue() {
		Thread deleteThread = new Thread() {
			public void run() {
				String removeFolderName = getBookFolder();
				
				if (removeFolderName == null)
					return;
				ContentStore.removeSessionInfoString(SESSIONKEY, FULL_DONE);
				ContentStore.removeSessionInfoString(SESSIONKEY, LAST_READ_PAGE_IDX);
				// An issue with only its preview loses the preview's done marker with its folder.
				if (removeFolderName.endsWith("/preview"))
					markPreviewIssueUnavailable();

				File f = ImportUtilities.getCurrentPortalCacheFileOrDirectory(removeFolderName);
				ImportUtilities.remove(f);
			}
		};
		deleteThread.start();
	}

	/**
	 * Makes sure the cover thumbnail is in the item's cache folder, downloading it when it is
	 * absent. Returns false only when the JSON has no cover URL or the item id is missing; true
	 * does not mean the save succeeded.
	 */
	public boolean prepareThumbNail() {
		String imageURL = queryIssueDataString(JSON_TAG_COVER_THUMBNAIL_URL);
		String filenamePrefix = null;

		if (imageURL == null || mItemId == null)
			return false;

		filenamePrefix = ImportUtilities.getFilenameFromURL(imageURL);

		// Fallback name, used when getFilenameFromURL gives none.
		if (filenamePrefix == null) {
			filenamePrefix = "thumbnail.png";
		}

		if (! ImportUtilities.checkExist(mItemId, filenamePrefix))
			ImportUtilities.saveURLtoFile( imageURL
					, mItemId
					, filenamePrefix
					, null);

		return true;
	}
	
	/**
	 * Resolves the cover path once and caches it in mCoverFilename, downloading the thumbnail on
	 * first use as prepareThumbNail does. Each call then decodes the file again with
	 * ContentStore.mLightBitmapOption. A missing URL or id, or a file that fails to decode, yields
	 * a bitmap created from ContentStore.mErrorBitmap instead of null.
	 */
	public Bitmap getCoverBitmap() {
		Bitmap bitmap = null;

		if (mCoverFilename == null) {
			String imageURL = queryIssueDataString(JSON_TAG_COVER_THUMBNAIL_URL);
			String filenamePrefix = null;

			if (imageURL == null || mItemId == null)
				return Bitmap.createBitmap(ContentStore.mErrorBitmap);

			filenamePrefix = ImportUtilities.getFilenameFromURL(imageURL);

			if (filenamePrefix == null) {
				filenamePrefix = "thumbnail.png";
			}

			if (! ImportUtilities.checkExist(mItemId, filenamePrefix))
				ImportUtilities.saveURLtoFile( imageURL
						, mItemId
						, filenamePrefix
						, null);

			// Cached even when the download above failed, so later calls decode the same path and
			// keep falling back to the error bitmap until the file exists.
			mCoverFilename = ContentStore.mKeepExternalFoldername
					+ "/"
					+ ContentStore.mCACHE_DIRECTORY
					+ "/"
					+ mItemId
					+ "/"
					+ filenamePrefix;
		}

		if (mCoverFilename != null) {
			bitmap = BitmapFactory.decodeFile(mCoverFilename, ContentStore.mLightBitmapOption);
		}

		return bitmap == null ?
				Bitmap.createBitmap(ContentStore.mErrorBitmap) : bitmap;
	}

	/**
	 * Downloads one package into itemId/preview or itemId/full and unpacks it. Returns true when
	 * the package was downloaded, resumed or already present and unzipIssuePackage was called;
	 * returns false for missing input or a failed transfer. The screen lock taken at the start is
	 * released on each return path. The handler may be null, in which case no messages are sent.
	 */
	private boolean startDownload(String downloadLink, boolean previewpart,
			Handler handler) {
		ContentStore.screenBrightOnLock();
		boolean downloadStatus = true;
		String filenameToSave = null;

		filenameToSave = ImportUtilities.getFilenameFromURL(downloadLink);
		if (downloadLink == null
				|| filenameToSave == null
				|| mItemId == null) {
			downloadStatus = false;
		} else {
			String bookFolder = null;
			if (previewpart) {
				bookFolder = mItemId + "/preview";
			} else {
				bookFolder = mItemId + "/full";
			}

			// The file name is sent first so the handler knows which file to delete on finish or
			// failure.
			if (handler != null)
				handler.sendMessage(handler.obtainMessage(
						DOWNLOAD_MESG_DOWNLOAD_FILENAME,
						filenameToSave));

			// A leftover "<name>.tmp" means an earlier transfer stopped partway, so that transfer
			// is resumed. An existing final file skips the transfer and leaves downloadStatus
			// true, so the package is simply unpacked again.
			if (ImportUtilities.checkExist(bookFolder, filenameToSave + ".tmp")) {
				// Resume Downloading
				downloadStatus = ImportUtilities.resumeSaveURLtoFile(downloadLink, bookFolder,
						filenameToSave, handler);
			} else if (! ImportUtilities.checkExist(bookFolder, filenameToSave)) {
				downloadStatus = ImportUtilities.saveURLtoFile(downloadLink, bookFolder,
						filenameToSave, handler);
			}

			if (downloadStatus) {
				/* Try to unzip the package */
				String AESKey = XBookPortalProtocol.getAESKey(mItemId);
				
				ImportUtilities.unzipIssuePackage(bookFolder,
					 	AESKey, filenameToSave,
						handler,
						ContentStore.mUNZIP_N_TAKE_FAST_CACHE ? 
								ContentStore.mFAST_CACHE_DIR : null,
						true,
						Math.max(ContentStore.mScreenWidth, ContentStore.mScreenHeight));
				ContentStore.releaseScreenBrightOnLock();
				return true;
			} else {
				// The handler's flags decide which message is sent. With neither flag set, a
				// failure with the network text is sent; with pause set, SUSPEND is sent; a cancel
				// alone sends nothing. The casts rely on callers passing only progressMesgHandler
				// instances or null, which every caller in this class does.
				if (handler != null) {
					Log.i("startDownload", "d/l fail, isCancel=" + ((progressMesgHandler)handler).isCancel());
					Log.i("startDownload", "d/l fail, isPause=" + ((progressMesgHandler)handler).isPause());
					if (! ((progressMesgHandler)handler).isCancel()
							&&
							! ((progressMesgHandler)handler).isPause()) {
						Log.i("startDownload", "send failure message");
						handler.sendMessage(handler.obtainMessage(
								DOWNLOAD_MESG_DOWNLOAD_FAILURE,
								DIALOG_MESG_DOWNLOAD_FAILURE));
					}
					else
						if (((progressMesgHandler)handler).isPause()) {
							Log.i("startDownload", "send suspend message");
							handler.sendMessage(handler.obtainMessage(
									DOWNLOAD_MESG_DOWNLOAD_SUSPEND,
									DIALOG_MESG_DOWNLOAD_FAILURE));
						}
				}
				ContentStore.releaseScreenBrightOnLock();
				return false;
			}
		}

		ContentStore.releaseScreenBrightOnLock();
		return downloadStatus;
	}

	/**
	 * Ready means any value is stored under the key; the value itself is not checked.
	 */
	private static boolean isContentReady(String sessionkey, String datatype) {
		boolean contentReady = false;
		String keyvalue = ContentStore.getSessionInfoString(sessionkey, datatype);
		if (keyvalue != null) {
			contentReady = true;
		}
		return contentReady;
	}

	/**
	 * Stored per issue under SESSIONKEY; deleteIssue clears it.
	 */
	public int getLastReadPageIdx()
	{
		return ContentStore.getSessionInfoInt(SESSIONKEY, LAST_READ_PAGE_IDX);
	}

	public void saveLastReadPageIdx(int idx)
	{
		ContentStore.saveSessionInfo(SESSIONKEY, LAST_READ_PAGE_IDX, idx);
	}

	/**
	 * Missing or non-numeric values give -1, here and in the float query below.
	 */
	private int queryIssueDataInt(String queryKey) {
		return mIssueData.optInt(queryKey, -1);
	}

	private float queryIssueDataFloat(String queryKey) {
		return (float)mIssueData.optDouble(queryKey, -1.);
	}

	/**
	 * A missing key gives null, which callers such as prepareThumbNail and the download threads
	 * test for.
	 */
	private String queryIssueDataString(String queryKey) {
		return mIssueData.optString(queryKey, null);
	}

	private boolean queryIssueDataBoolean(String queryKey) {
		return mIssueData.optBoolean(queryKey, false);
	}

	public String getActionSourcePath(String mSource, boolean includeFileHeader) {
		String bookFolder = null;
		
		if (getFullState() == BookIssueData.FULL_READY)
		{
			bookFolder = mItemId + "/full";
		}
		else if (getPreviewState() == BookIssueData.PREVIEW_READY)
		{
			bookFolder = mItemId + "/preview";
		}
		if (getFullState() != BookIssueData.FULL_READY
				&& mCallByBookmark
				&& mBookmarkIssueFolder.indexOf("full") >= 0)
		{
			bookFolder = mBookmarkIssueFolder;
		}
		return bookFolder == null ?
				null :
					(includeFileHeader ? "file://" : "") + ContentStore.mKeepExternalFoldername
					+ "/"
					+ ContentStore.mCACHE_DIRECTORY
					+ "/"
					+ bookFolder
					+ "/"
					+ mSource;
	}

	/**
	 * Same folder choice as getActionSourcePath, returned relative to the cache directory, such as
	 * "42/preview"; deleteIssue relies on this.
	 */
	public String getBookFolder() {
		String bookFolder = null;
		
		if (getFullState() == BookIssueData.FULL_READY)
		{
			bookFolder = mItemId + "/full";
		}
		else if (getPreviewState() == BookIssueData.PREVIEW_READY)
		{
			bookFolder = mItemId + "/preview";
		}
		if (getFullState() != BookIssueData.FULL_READY
				&& mCallByBookmark
				&& mBookmarkIssueFolder.indexOf("full") >= 0)
		{
			bookFolder = mBookmarkIssueFolder;
		}
		return bookFolder;
	}

	/**
	 * mCallByBookmark is private and nothing here clears it, so it stays set for the life of this
	 * object.
	 */
	public void setCallByBookmark(String bookmarkIssueFolder) {
		mCallByBookmark = true;
		mBookmarkIssueFolder = bookmarkIssueFolder;
	}


	/**
	 * Runs on the looper it was created with and turns messages sent during a download into state:
	 * progress, status JSON, session entries and file cleanup. It also holds the cancel and pause
	 * flags that the download thread polls.
	 */
	public class progressMesgHandler extends Handler {
		/**
		 * mMax is the total byte count from START_N_TOTAL_SIZE. mFileMax and mFileCount count the
		 * files being unpacked. currentDownloadName comes from DOWNLOAD_FILENAME and names the
		 * file deleted on finish or failure.
		 */
		private int mMax = 0;
		private int mFileMax = 0;
		private int mFileCount = 0;
		private String currentDownloadName;
		/**
		 * Set only in handleMessage and never reset, so a handler stays cancelled or paused; each
		 * new download start creates a new handler.
		 */
		private boolean mCancelDownload = false;
		private boolean mPauseDownload = false;
		private boolean isPreviewBook = false;

		progressMesgHandler() {
			super();
		}

		public progressMesgHandler(Looper looper, boolean ispreview) {
			super(looper);
			isPreviewBook = ispreview;
		}

		public boolean isCancel() {
			return mCancelDownload;
		}
		public boolean isPause() {
			return mPauseDownload;
		}

		public void handleMessage(Message msg) {
			boolean requestUpdate = false;
			boolean forceRefreshNow = false;
			// Delay in milliseconds for unforced refreshes.
			int delay = 500;
			
			switch (msg.what) {
			case DOWNLOAD_MESG_DOWNLOAD_FILENAME:
				currentDownloadName = (String) msg.obj;
				break;

			case DOWNLOAD_MESG_START_N_TOTAL_SIZE:
				mMax = msg.arg1;
				try {
					mDownloadMessageJSONObject.put(DIALOG_MESG_TYPE, DIALOG_MESG_TYPE_STATUS);
					mDownloadMessageJSONObject.put(DIALOG_MESG_MESSAGE, DIALOG_MESG_DOWNLOADING);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;

			case DOWNLOAD_MESG_SIZE_RECEIVED : {
					// Bytes map to 0 to 50 percent; for example, 3,000,000 of 6,000,000 bytes
					// gives 25. Only a changed percentage requests a refresh, and only full
					// downloads update the friction text.
					int tmpProgress
						= (int) (((float) msg.arg1 / (float) mMax) * 50f);
					if (! isPreviewBook) {
						if (mFullProgress != tmpProgress)
							requestUpdate = true;
						mFullProgress = tmpProgress;
						if (requestUpdate)
							mDownloadFrictionText = 
									IOUtilities.GMKBformatter(msg.arg1) + "/" +
									IOUtilities.GMKBformatter(mMax);
					} else {
						if (mPreviewProgress != tmpProgress)
							requestUpdate = true;
						mPreviewProgress = tmpProgress;
					}
				}
				break;

			case DOWNLOAD_MESG_DOWNLOAD_DONE_PROCESS_DATA:
				try {
					mDownloadMessageJSONObject.put(DIALOG_MESG_TYPE, DIALOG_MESG_TYPE_STATUS);
					mDownloadMessageJSONObject.put(DIALOG_MESG_MESSAGE, DIALOG_MESG_PROCESSING_DATA);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
				
			case DOWNLOAD_MESG_TOTAL_NUM_FILE : 
				mFileMax = msg.arg1;
				mFileCount = 0;
				break;
			
			case DOWNLOAD_MESG_FILE_DONE : {
					++mFileCount;
					int tmpProgress
							= (int) (((float) mFileCount / (float) mFileMax) * 50f) + 50;
					if (! isPreviewBook) {
						if (mFullProgress != tmpProgress)
							requestUpdate = true;
						mFullProgress = tmpProgress;
						if (requestUpdate)
							mDownloadFrictionText = mFileCount + "/" + mFileMax;
					} else {
						if (mPreviewProgress != tmpProgress)
							requestUpdate = true;
						mPreviewProgress = tmpProgress;
					}
				}
				break;
				
			// On completion the handler removes the saved link so it is not resumed and clears the
			// downloading flag. It marks the package done, with the full marker storing the issue
			// JSON, and deletes the package file. It then sets a toast, sends the acknowledgement
			// on its own thread and logs analytics, and a forced refresh follows.
			case DOWNLOAD_MESG_FINISH :
				if (isPreviewBook) {
					ContentStore.removeSessionInfoString(SESSIONKEY, PREVIEW_URL);
					mPreviewDownloading = false;
					ContentStore.saveSessionInfo(SESSIONKEY, PREVIEW_DONE,
							"DOWNLOADED");

					// Confirming Download Complete, delete the zip file
					File f = ImportUtilities.getCurrentPortalCacheFileOrDirectory(mItemId + "/preview");
					File file = new File(f, currentDownloadName);
					file.delete();

					try {
						mDownloadMessageJSONObject.put(DIALOG_MESG_TYPE, DIALOG_MESG_TYPE_TOAST);
						mDownloadMessageJSONObject.put(DIALOG_MESG_MESSAGE, 
								"Preview \"" + queryIssueDataString(JSON_TAG_TITLE) + "\" Downloaded");
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					// Confirming Download Complete
					final String itemID = getItemId();
					Thread downloadConfirmationThread = new Thread() {
						public void run() {
							XBookPortalProtocol.downloadCompleteAcknowledgement(itemID, true);
						}
					};
					downloadConfirmationThread.start();
					
					ContentStore.mAnalyticLogger.download_preview_issue(getItemId(), 0);
				} else {
					ContentStore.removeSessionInfoString(SESSIONKEY, FULL_URL);
					mFullDownloading = false;
					ContentStore.saveSessionInfo(SESSIONKEY, FULL_DONE,
							mIssueData.toString());
	
					// Confirming Download Complete, delete the zip file
					File f = ImportUtilities.getCurrentPortalCacheFileOrDirectory(mItemId + "/full");
					File file = new File(f, currentDownloadName);
					file.delete();
		
					try {
						mDownloadMessageJSONObject.put(DIALOG_MESG_TYPE, DIALOG_MESG_TYPE_TOAST);
						mDownloadMessageJSONObject.put(DIALOG_MESG_MESSAGE, 
								"\"" + queryIssueDataString(JSON_TAG_TITLE) + "\" Downloaded");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
	
					// Confirming Download Complete
					final String itemID = getItemId();
					Thread downloadConfirmationThread = new Thread() {
						public void run() {
							XBookPortalProtocol.downloadCompleteAcknowledgement(itemID, true);
						}
					};
					downloadConfirmationThread.start();
					
					ContentStore.mAnalyticLogger.download_issue(getItemId(), 0);
				}
				requestUpdate = true;
				forceRefreshNow = true;
				break;
				
			// Failure and suspend share this cleanup. Only a failure removes the saved link and
			// the package or partial file, so a suspended full download keeps FULL_URL for
			// checkNStartPreviousDownload. A null msg.obj, as sent on cancel, leaves the status
			// JSON unchanged.
			case DOWNLOAD_MESG_DOWNLOAD_FAILURE :
			case DOWNLOAD_MESG_DOWNLOAD_SUSPEND :
				String bookFolder;
				if (isPreviewBook)
					bookFolder = mItemId + "/preview";
				else
					bookFolder = mItemId + "/full";
				
				if (isPreviewBook) {
					if (msg.what == DOWNLOAD_MESG_DOWNLOAD_FAILURE)
					{
						ContentStore.removeSessionInfoString(SESSIONKEY, PREVIEW_URL);
					}
					mPreviewDownloading = false;
				} else {
					if (msg.what == DOWNLOAD_MESG_DOWNLOAD_FAILURE)
					{
						ContentStore.removeSessionInfoString(SESSIONKEY, FULL_URL);
					}
					mFullDownloading = false;
				}
				
				// The message text picks the error title. A corrupted package gets "Oops..." plus
				// the app version, missing download info gets the service title, and anything else
				// gets the network title.
				if (msg.obj != null) {
					try {
						mDownloadMessageJSONObject.put(DIALOG_MESG_TYPE, DIALOG_MESG_TYPE_ERROR);
						if (DIALOG_MESG_ZIPPACKAGE_CORRUPTED.equals(msg.obj))
						{
							mDownloadMessageJSONObject.put(DIALOG_MESG_TITLE, DIALOG_MESG_TITLE_OOPS);
							String version = "(Version:" + ContentStore.app_full_version_string + ")";
							mDownloadMessageJSONObject.put(DIALOG_MESG_MESSAGE, msg.obj + version);
						} else
							if (DIALOG_MESG_NO_DOWNLOAD_INFO.equals(msg.obj))
						{
							mDownloadMessageJSONObject.put(DIALOG_MESG_TITLE, DIALOG_MESG_TITLE_SERVICE_TEMPORARILY_UNAVAILABLE);
							mDownloadMessageJSONObject.put(DIALOG_MESG_MESSAGE, msg.obj);
						} else
						{
							mDownloadMessageJSONObject.put(DIALOG_MESG_TITLE, DIALOG_MESG_TITLE_NETWORK_UNAVAILABLE);
							mDownloadMessageJSONObject.put(DIALOG_MESG_MESSAGE, msg.obj);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// On failure, remove the partly or fully downloaded package
				if (msg.what == DOWNLOAD_MESG_DOWNLOAD_FAILURE) {
					File f = ImportUtilities.getCurrentPortalCacheFileOrDirectory(bookFolder);
					// At most one file is deleted: the finished package if present, otherwise its
					// ".tmp" partial.
					if (ImportUtilities.checkExist(bookFolder, currentDownloadName)) {
						File file = new File(f, currentDownloadName);
						file.delete();
					} else
					if (ImportUtilities.checkExist(bookFolder, currentDownloadName + ".tmp")) {
						File file = new File(f, currentDownloadName + ".tmp");
						file.delete();
					}		
				}
				forceRefreshNow = true;
				break;

			// Only sets the flag; the queue thread or startDownload acts on it later.
			case DOWNLOAD_MESG_USER_CANCEL:
				mCancelDownload = true;
				break;

			case DOWNLOAD_MESG_USER_PAUSE:
				mPauseDownload = true;
				break;
			}

			// && binds tighter than ||, so a forced refresh is always scheduled, while an ordinary
			// one is scheduled only when no refresh is already pending.
			if (requestUpdate && ! mPendingInvalidateRequest || forceRefreshNow) {
				mPendingInvalidateRequest = true;
				notifyListViewSelfUpdate(this, forceRefreshNow, delay);
			}
			// Handler's default handleMessage is still called after the switch.
			super.handleMessage(msg);
		}
	}

	/**
	 * Sends to both handlers because either kind may be active. The flag is set only later, when
	 * each handler's looper runs the message.
	 */
	public void cancelDownload() {
		if (mPreviewMesgHandler != null)
			mPreviewMesgHandler.sendMessage(mPreviewMesgHandler.obtainMessage(DOWNLOAD_MESG_USER_CANCEL));
		if (mFullMesgHandler != null)
			mFullMesgHandler.sendMessage(mFullMesgHandler.obtainMessage(DOWNLOAD_MESG_USER_CANCEL));
	}

	/**
	 * Like cancelDownload, but a paused transfer ends with SUSPEND, so its saved link is kept.
	 */
	public void pauseDownload() {
		if (mPreviewMesgHandler != null)
			mPreviewMesgHandler.sendMessage(mPreviewMesgHandler.obtainMessage(DOWNLOAD_MESG_USER_PAUSE));
		if (mFullMesgHandler != null)
			mFullMesgHandler.sendMessage(mFullMesgHandler.obtainMessage(DOWNLOAD_MESG_USER_PAUSE));
	}

	/**
	 * Pretty-prints the issue JSON with three-space indentation, or returns the fixed text if that
	 * fails.
	 */
	@Override
	public String toString() {
		String toJsonString = "Could not get toString()";
		try {
			toJsonString = mIssueData.toString(3);
		} catch (JSONException e) {
			return toJsonString;
		}
		return toJsonString;
	}
	
	/**
	 * downloadFullVersion reads this pay key back when no link is stored; FULL_PAID is saved
	 * alongside it.
	 */
	public void recordFullPaidPayKey(String payKey) {
		ContentStore.saveSessionInfo(SESSIONKEY, FULL_PAYKEY,
				payKey);
		ContentStore.saveSessionInfo(SESSIONKEY, FULL_PAID,
				true);
	}

	/**
	 * Keys of mDownloadMessageJSONObject; the type is one of the three values below.
	 */
	public static final String DIALOG_MESG_TYPE = "type"; // status, toast, error

	public static final String DIALOG_MESG_TITLE = "title";

	public static final String DIALOG_MESG_MESSAGE = "message";

	public static final String DIALOG_MESG_TYPE_STATUS = "status";
	public static final String DIALOG_MESG_TYPE_TOAST = "toast";
	public static final String DIALOG_MESG_TYPE_ERROR = "error";

	public static final String DIALOG_MESG_TITLE_OOPS = "Oops...";
	public static final String DIALOG_MESG_TITLE_SERVICE_TEMPORARILY_UNAVAILABLE = "Service Temporarily Unavailable";
	public static final String DIALOG_MESG_TITLE_NETWORK_UNAVAILABLE = "Network Unavailable";
	
	/**
	 * Compared by equals in handleMessage to choose the error title, so the text sent and the
	 * constant must match exactly.
	 */
	public static final String DIALOG_MESG_ZIPPACKAGE_CORRUPTED = "I am sorry but we are not about to unzip  the downloaded file.\nPlease try again.\n";
	public static final String DIALOG_MESG_DOWNLOAD_FAILURE = "Please make sure your device is connected to the internet and try again.";
	public static final String DIALOG_MESG_DOWNLOAD_FAILURE_PREPURCHASE = "Please make sure your device is connected to the internet and try again. (Check item failed)";
	public static final String DIALOG_MESG_NO_DOWNLOAD_INFO = "Please try again later. (Initization failed)";
	public static final String DIALOG_MESG_CONNECTING = "Connecting...";
	public static final String DIALOG_MESG_QUEUING = "Queuing...";
	public static final String DIALOG_MESG_DOWNLOADING = "Downloading...";
	public static final String DIALOG_MESG_PROCESSING_DATA = "Processing Data...";

	/**
	 * Values of Message.what for progressMesgHandler. DOWNLOAD_FILENAME is sent by startDownload
	 * before the transfer, ahead of the FINISH and FAILURE cases that use currentDownloadName.
	 */
	public static final int DOWNLOAD_MESG_START_N_TOTAL_SIZE = 100;
	public static final int DOWNLOAD_MESG_SIZE_RECEIVED = 200;
	public static final int DOWNLOAD_MESG_DOWNLOAD_DONE_PROCESS_DATA = 300;
	public static final int DOWNLOAD_MESG_TOTAL_NUM_FILE = 400;
	public static final int DOWNLOAD_MESG_FILE_DONE = 450;
	public static final int DOWNLOAD_MESG_FINISH = 500;
	public static final int DOWNLOAD_MESG_DOWNLOAD_FAILURE = 600;
	public static final int DOWNLOAD_MESG_DOWNLOAD_FILENAME = 50;


	public static final int DOWNLOAD_MESG_DOWNLOAD_SUSPEND = 650;
	public static final int DOWNLOAD_MESG_USER_CANCEL = 700;
	public static final int DOWNLOAD_MESG_USER_PAUSE = 800;

	/**
	 * Full and preview states share values, so a result from either getter can be compared with
	 * either set of constants.
	 */
	public static final int FULL_DOWNLOADING = 0;
	public static final int PREVIEW_DOWNLOADING = 0;

	public static final int FULL_READY = 1;
	public static final int PREVIEW_READY = 1;

	public static final int FULL_UNAVAILABLE = -1;
	public static final int PREVIEW_UNAVAILABLE = -1;

	/**
	 * SESSION_PREFIX plus the item id forms SESSIONKEY; the names below are the data types stored
	 * under that key.
	 */
	public static final String SESSION_PREFIX = "BookIssueData-";
	public static final String LAST_READ_PAGE_IDX = "LASTREADPGEIDX";

	public static final String PREVIEW_URL = "PREVIEW_URL";
	public static final String FULL_URL = "FULL_URL";
	public static final String FULL_PAYKEY = "FULL_PAYKEY";
	public static final String FULL_PAID = "FULL_PAID";
	public static final String FULL_DONE = "FULL_DONE";
	public static final String PREVIEW_DONE = "PREVIEW_DONE";


	/**
	 * Declared last, but its null initializer runs before the constructor body, which then sets
	 * the real key.
	 */
	public String SESSIONKEY = null;

}
