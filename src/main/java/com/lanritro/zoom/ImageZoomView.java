/*
 * Draws a zoomable, pannable page of a book issue together with its neighbours, so that panning
 * past a page edge flips to the adjacent page. A ring of at most five BitmapPage slots holds
 * fast-cache bitmaps for the pages around the current one, and a page's slot is its imageId modulo
 * the ring size; setStartPositionAndPreLoad and setImage refill the slots through per-slot loader
 * threads. A long-lived second thread decodes full-quality bitmaps on request into two slots,
 * which onDraw swaps in once they are ready. Zoom and pan come from an observed ZoomState, and an
 * AspectQuotient shared with the DynamicZoomControl carries the page-to-view aspect and the spread
 * mode. initBitmapPageList, setZoomControl and a start position must be set before layout, because
 * onLayout, onSizeChanged and setOrientation dereference the page list, the zoom control and the
 * center page.
 */
package com.lanritro.zoom;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lanritro.activity.PubReader;
import com.lanritro.content.BookIssueConfig;
import com.lanritro.content.BookIssueData;
import com.lanritro.content.ContentStore;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;

public class ImageZoomView extends View implements Observer {

	/**
	 * Slot index in mBitmapPageList of the center page; setImage resets it to the center imageId
	 * modulo mTotalPage.
	 */
	private int mCurrentPageIdx;
	/**
	 * Ring size, 5 by default; initBitmapPageList lowers it when the issue has fewer images, e.g.
	 * 3 slots for a 3-image issue.
	 */
	private int mTotalPage = 5;

	/**
	 * One ring slot. It holds the fast-cache bitmap for one image, the bitmap currently drawn, and
	 * the Z1 rects: the source and destination rects for drawing the page at its fitted default
	 * zoom, or at a saved fling-out state. The rects are recomputed lazily whenever
	 * mZ1RectRefBitmap no longer matches mCurrentWatchingBitmap.
	 */
	public class BitmapPage {
		public Bitmap mBitmap;
		/**
		 * Bitmap aspect divided by view aspect, set by getZ1Rect; above 1 the page is relatively
		 * wider than the view.
		 */
		public float mAQvalue;
		public float mDefaultZoom;
		/**
		 * Pan and zoom copied from the ZoomState when this page stops being the center during a
		 * flip, so it keeps being drawn where it was while it slides off as a neighbour.
		 */
		private float mFlingOutX;
		private float mFlingOutY;
		private float mFlingOutZoom;
		private boolean mIsFlingOut;
		/**
		 * On-screen width in pixels of the whole bitmap at the Z1 scale (bw * tempZoomY), used to
		 * size the blank gaps between pages.
		 */
		public int mDisplayVirtualWidth;
		public int mLandscapePosition; // -1: left, 0: portrait / single, 1:right

		// The bitmap currently drawn: either mBitmap (the fast cache bitmap) or the
		// original bitmap loaded in the background
		public Bitmap mCurrentWatchingBitmap;
		// The bitmap the Z1 rects were calculated from
		// If it is not the same as the current watching bitmap, re-calculate
		private Bitmap mZ1RectRefBitmap;
		public final Rect mRectCenterSrcZ1;
		public final Rect mRectCenterDstZ1;
		// A new bitmap can update to this holder via updateByThread
		private int mRequestImageId;
		private Thread mLoadThread;
		/**
		 * Volatile because the UI thread reads it; onDraw skips drawing a side page while its slot
		 * is loading.
		 */
		private volatile boolean mLoading = false;

		/**
		 * Image this slot holds or is loading, -1 for an empty slot. updateByThread sets it before
		 * the bitmap arrives, so the id checks in setImage treat the slot as already taken.
		 */
		public int mImageId;

		/**
		 * initBitmapPageList passes null, which leaves the Z1 rects empty until a bitmap is
		 * loaded.
		 */
		BitmapPage(Bitmap bitmap) {
			mBitmap = bitmap;
			mCurrentWatchingBitmap = mBitmap;
			mImageId = -1;
			mRectCenterSrcZ1 = new Rect();
			mRectCenterDstZ1 = new Rect();
			if (mBitmap != null)
				getZ1Rect(false);
		}

		/**
		 * False while either reference is null, so a page with no recorded reference always gets
		 * its rects recomputed before drawing.
		 */
		public boolean isZ1RectRefCurrentBitmap() {
			return mZ1RectRefBitmap != null && mCurrentWatchingBitmap != null
			    && mZ1RectRefBitmap.equals(mCurrentWatchingBitmap);
		}

		/**
		 * Releases the pixel memory of the cache bitmap and the drawn bitmap, then drops both
		 * references.
		 */
		public void cleanup() {
			if (mBitmap != null)
				mBitmap.recycle();
			if (mCurrentWatchingBitmap != null)
				mCurrentWatchingBitmap.recycle();
			mBitmap = null;
			mCurrentWatchingBitmap = null;
		}

		/*****************************************************************
		 * Fling over functions
		 *****************************************************************/
		public boolean isFlingOut() {
			return mIsFlingOut;
		}

		/**
		 * Recomputes rects only when the flag was set, so onDraw can call this on every frame
		 * cheaply.
		 */
		public void clearFlingOutDrawState() {
			if (mIsFlingOut) {
				mIsFlingOut = false;
				getZ1Rect(false);
			}
		}

		/**
		 * Snapshots the live zoom state and rebuilds the Z1 rects from it, so the page is drawn at
		 * exactly its current pan and zoom.
		 */
		public void setFlingOutDrawState(final ZoomState state) {
			mFlingOutX = state.getPanX();
			mFlingOutY = state.getPanY();
			mFlingOutZoom = state.getZoom();
			mIsFlingOut = true;
			getZ1Rect(false);
		}

		/**
		 * Decodes synchronously on the calling thread: the UI thread from
		 * setStartPositionAndPreLoad when not in background mode, otherwise a slot loader thread.
		 * The old cache bitmap is recycled before the new one is decoded.
		 */
		public void loadBitmapResource(int imageId) {
			if (mBitmap != null)
				mBitmap.recycle();

			mImageId = imageId;
			mBitmap = ContentStore.mCurrentBookIssueConfig.getBitmapImageById(imageId,
		    mFastcacheBitmapFactoryOpts, false);
			mLandscapePosition = ContentStore.mCurrentBookIssueConfig.getLandscapePosition(imageId);
			getZ1Rect(false);

			// When this slot now holds the center image, the aspect quotient is rebuilt from the
			// new bitmap's size and its observers are notified, so pan limits follow the real page
			// size.
			if (getPosition() == mImageId) {
				mAspectQuotient.updateAspectQuotient(mViewWidth, mViewHeight, mBitmap.getWidth(), mBitmap.getHeight(),
				    mOrientation == Configuration.ORIENTATION_LANDSCAPE ? mCenterPage.mLandscapePosition : 0);
				mAspectQuotient.notifyObservers();
			}
		}

		// take the pending request id and clear it
		private int getRequestImageId() {
			synchronized (this) {
				int reqid = mRequestImageId;
				mRequestImageId = -1;
				return reqid;
			}
		}

		/**
		 * Records the request and mImageId at once, then starts a loader only if none is running.
		 * The loop drains requests: each pass takes and clears the pending id but loads mImageId,
		 * the latest request. So if 7 is loading and 9 then 12 arrive, the next pass loads only
		 * 12.
		 */
		public void updateByThread(int requestImageId) {
			synchronized (this) {
				mRequestImageId = requestImageId;
				mImageId = mRequestImageId;
			}

			// A loader is still draining when it is alive with mLoading set; its loop will pick up
			// the id just stored, so no second thread is started.
			if (mLoadThread == null || !mLoadThread.isAlive() || !mLoading) {
				mLoading = true;
				mLoadThread = new Thread() {
					public void run() {
						while (getRequestImageId() != -1) {
							loadBitmapResource(mImageId);
							getZ1Rect(false);
						}
						// Called from the background thread, so postInvalidate is used instead of
						// invalidate to schedule the redraw.
						postInvalidate();
						mLoading = false;
						// A request that came after the loop's last check found mLoading still
						// set and started no thread, so it is taken up here.
						synchronized (BitmapPage.this) {
							if (mRequestImageId != -1)
								updateByThread(mRequestImageId);
						}
					}
				};
				mLoadThread.start();
			}
		}

		/**
		 * Computes the src/dst rects for drawing the page fitted at its default
		 * zoom, or at the fling-out state if set.
		 * 
		 * @param currentWatchingBitmap
		 *            use mCurrentWatchingBitmap instead of mBitmap
		 */
		public void getZ1Rect(boolean currentWatchingBitmap) {
			// With false the cache bitmap is measured; onDraw passes true after it may have
			// swapped in a full-quality bitmap of a different size.
			int bw = currentWatchingBitmap ? mCurrentWatchingBitmap.getWidth() : mBitmap.getWidth();
			int bh = currentWatchingBitmap ? mCurrentWatchingBitmap.getHeight() : mBitmap.getHeight();

			// Before layout the view size is 0. Returning here keeps the old rects and reference,
			// so the reference check stays false and the next draw retries.
			if (mViewWidth == 0 || mViewHeight == 0 || bw == 0 || bh == 0)
				return;

			// bitmap aspect ratio relative to the view aspect ratio
			mAQvalue = (float) bw / bh / ((float) mViewWidth / (float) mViewHeight);

			// default mDefaultZoom
			mDefaultZoom = 1f;

			// In landscape mode a spread page (position -1 or 1) takes half of the view,
			// a single page (position 0) is zoomed to fit the view width
			if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				// A spread half gets half the view width, so its quotient is doubled. With
				// mAQvalue 0.6 it becomes 1.2, above 1, and the zoom becomes max(0.5, 0.833) =
				// 0.833. A single page with 0.444 gets 1 / 0.444 = 2.25 so it fills the width.
				if (mLandscapePosition != BookIssueConfig.POSITION_FULL) {
					float spreadHalfAspectQuotient = 2 * mAQvalue;
					if (spreadHalfAspectQuotient > 1)
						mDefaultZoom = Math.max(0.5f, 1f / spreadHalfAspectQuotient);
				} else {
					mDefaultZoom = 1f / mAQvalue;
				}
			}

			float tempPanX = 0.5f; // default limit center draw in X-axis
			float tempPanY = 0.5f; // default limit center draw in Y-axis
			float tempZoomY;

			if (!mIsFlingOut) {
				// Fraction of the view height the page covers at mDefaultZoom; tempZoomY turns it
				// into screen pixels per bitmap pixel. Portrait 800x1200 view with a 1000x1500
				// page: aq 1, keep 1, tempZoomY = 1200 / 1500 = 0.8.
				float keepOrgZoomY = Math.min(mDefaultZoom, mDefaultZoom / mAQvalue);
				tempZoomY = mViewHeight * keepOrgZoomY / bh;

				// landscape single page case: show the upper part of the page
				if (mOrientation == Configuration.ORIENTATION_LANDSCAPE && mLandscapePosition == BookIssueConfig.POSITION_FULL) {
					// Moves the pan so the source top lands exactly on the bitmap top. With
					// keepOrgZoomY k the source top is bh*(0.5 - 0.5(k-1)/k) - bh/(2k) = 0; for k
					// = 2.25 panY becomes 0.222.
					tempPanY = tempPanY - Math.max(0, 0.5f * ((keepOrgZoomY - 1) / keepOrgZoomY));
				}
			} else {
				tempPanX = mFlingOutX;
				tempPanY = mFlingOutY;
				tempZoomY = Math.min(mFlingOutZoom, mFlingOutZoom / mAQvalue) * mViewHeight / bh;
			}

			// Source window centred at (panX*bw, panY*bh) and as large as the view divided by the
			// scale, so it may extend past the bitmap.
			mRectCenterSrcZ1.left = (int) (bw * tempPanX - mViewWidth / (2 * tempZoomY));
			mRectCenterSrcZ1.top = (int) (bh * tempPanY - mViewHeight / (2 * tempZoomY));
			mRectCenterSrcZ1.right = (int) (mRectCenterSrcZ1.left + mViewWidth / tempZoomY);
			mRectCenterSrcZ1.bottom = (int) (mRectCenterSrcZ1.top + mViewHeight / tempZoomY);

			// Destination starts as the view's own bounds in parent coordinates and is shrunk
			// below wherever the source window overhangs the bitmap.
			mRectCenterDstZ1.left = getLeft();
			mRectCenterDstZ1.top = getTop();
			mRectCenterDstZ1.right = getRight();
			mRectCenterDstZ1.bottom = getBottom();

			// clip the source rect to the bitmap and shrink the destination rect accordingly
			if (mRectCenterSrcZ1.left < 0) {
				// Each overhang in bitmap pixels becomes an inset in screen pixels: a source left
				// of -100 at scale 0.8 moves the destination left edge in by 80.
				mRectCenterDstZ1.left += -mRectCenterSrcZ1.left * tempZoomY;
				mRectCenterSrcZ1.left = 0;
			}
			if (mRectCenterSrcZ1.right > bw) {
				mRectCenterDstZ1.right -= (mRectCenterSrcZ1.right - bw) * tempZoomY;
				mRectCenterSrcZ1.right = bw;
			}
			if (mRectCenterSrcZ1.top < 0) {
				mRectCenterDstZ1.top += -mRectCenterSrcZ1.top * tempZoomY;
				mRectCenterSrcZ1.top = 0;
			}
			if (mRectCenterSrcZ1.bottom > bh) {
				mRectCenterDstZ1.bottom -= (mRectCenterSrcZ1.bottom - bh) * tempZoomY;
				mRectCenterSrcZ1.bottom = bh;
			}

			// Records which bitmap these rects match, which is what isZ1RectRefCurrentBitmap
			// compares.
			mZ1RectRefBitmap = currentWatchingBitmap ? mCurrentWatchingBitmap : mBitmap;
			mDisplayVirtualWidth = (int) (bw * tempZoomY);
		}
	}

	/**
	 * Neighbours of the center in the ring. Ring neighbours are image neighbours only because each
	 * slot holds imageId modulo mTotalPage.
	 */
	private BitmapPage mLeftPage;
	private BitmapPage mCenterPage;
	private BitmapPage mRightPage;
	private BitmapPage mBitmapPageList[];

	private ZoomState mState;
	private ProgressBar mCenterProgressBar;
	private DynamicZoomControl mZoomControl;
	/**
	 * Unfiltered paint for use while the page is pressed or flinging; the filtered one is used at
	 * rest.
	 */
	private final Paint mFastPaint = new Paint();
	private final Paint mFinePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mRectSrc = new Rect();
	private final Rect mRectDst = new Rect();
	private final boolean ALWAYS_DRAW_LEFT_RIGHT = true;

	private int mSpacing = 16;
	// screen X of the left and right edge of the drawn pages
	private float mLeftEdge;
	private float mRightEdge;
	/**
	 * Screen gap between the center page and its side page as last drawn; the flip methods add it
	 * when placing the incoming page.
	 */
	private int mLeftBlankDist;
	private int mRightBlankDist;

	/**
	 * Shared with the zoom control through setZoomControl; it carries the center page aspect, the
	 * spread mode and the side-page standard zoom.
	 */
	private final AspectQuotient mAspectQuotient = new AspectQuotient();

	/**
	 * Both option sets decode RGB_565 at full sample size. The original-bitmap options are shared
	 * across threads: requestCancelDecode on the UI thread aborts a decode running on the loader
	 * thread.
	 */
	private final BitmapFactory.Options mFastcacheBitmapFactoryOpts = new BitmapFactory.Options();
	private final BitmapFactory.Options mOriginalBitmapFactoryOpts = new BitmapFactory.Options();

	/**
	 * Full-quality bitmaps: slot 0 holds the single page or the left half of a spread, slot 1 the
	 * right half of a spread.
	 */
	private Bitmap mOriginalBitmap[];
	/**
	 * Image decoded into each full-quality slot, -1 when the slot is empty or being reloaded;
	 * onDraw only swaps a bitmap in when this matches.
	 */
	private int mOriginalLoadedImageId[] = new int[] { -1, -1 };
	/**
	 * Set by the loader thread during a decode and cleared by setImage; onDraw posts no new
	 * request for a slot while it is set.
	 */
	private boolean mOriginalLoading[];

	private Gallery mGallery = null;
	private LinearLayout mVisualGroup = null;

	/**
	 * Derived from the view's width versus height in layout, not from the device configuration.
	 */
	private int mOrientation = Configuration.ORIENTATION_UNDEFINED;

	private int mViewWidth = 0;
	private int mViewHeight = 0;
	private Context mContext;

	/**
	 * Keeps searchAndPutActionArea from attaching page regions again until clearActionArea resets
	 * it.
	 */
	boolean mActionAreaAttached = false;

	private Bitmap mLeftZoomLogo;
	private Bitmap mRightZoomLogo;

	/**
	 * Starts the full-quality loader thread at once; it blocks until a request is posted.
	 */
	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mOriginalBitmap = new Bitmap[2];
		mOriginalLoading = new boolean[2];

		mFastcacheBitmapFactoryOpts.inSampleSize = 1;
		mOriginalBitmapFactoryOpts.inSampleSize = 1;
		mFastcacheBitmapFactoryOpts.inPreferredConfig = Bitmap.Config.RGB_565;
		mOriginalBitmapFactoryOpts.inPreferredConfig = Bitmap.Config.RGB_565;

		mLeftZoomLogo = BitmapFactory.decodeResource(getResources(), ContentStore.drawable_zoomscrollbottomleft);
		mRightZoomLogo = BitmapFactory.decodeResource(getResources(), ContentStore.drawable_zoomscrollbottomright);

		setBackgroundDrawable(null);
		setBackgroundColor(Color.BLACK);

		mLoadOrgBitmapThread.start();
	}

	/**
	 * A request id of -2 makes the loader thread return, and the cancel flag aborts any decode in
	 * progress. The observer links are cut before the references are nulled.
	 */
	public void cleanup() {
		// terminate the original bitmap load thread
		postRequestForOrgImage(-2, 0, true);
		setOnTouchListener(null);
		mAspectQuotient.deleteObservers();
		mCenterPage = null;
		mLeftPage = null;
		mRightPage = null;
		for (int i = 0; i < mTotalPage; i++) {
			if (mBitmapPageList[i] != null)
				mBitmapPageList[i].cleanup();
			mBitmapPageList[i] = null;
		}
		mBitmapPageList = null;
		for (int i = 0; i < 2; i++) {
			if (mOriginalBitmap[i] != null) {
				mOriginalBitmap[i].recycle();
				mOriginalBitmap[i] = null;
			}
		}

		// Detaches this view from the zoom state while mZoomControl is still set, since it is used
		// on the next line.
		setZoomState(null);
		mZoomControl.setAspectQuotient(null);

		mState = null;
		mZoomControl = null;
		mCenterProgressBar = null;
		mGallery = null;
		mVisualGroup = null;

		if (mLeftZoomLogo != null)
			mLeftZoomLogo.recycle();
		if (mRightZoomLogo != null)
			mRightZoomLogo.recycle();
	}

	/**
	 * Expects mCurrentPageIdx already moved to the new center slot. It refills the ring with a
	 * window of mTotalPage consecutive ids around the center, resets the drawn bitmaps to cache
	 * bitmaps, rebuilds the aspect quotient, and with asCurrentChange also logs page views, syncs
	 * the gallery and redraws.
	 */
	public void setImage(boolean asCurrentChange) {
		int lastLeftPageIdx = getLeftPageIdx();
		int lastRightPageIdx = getRightPageIdx();
		mCenterPage = mBitmapPageList[mCurrentPageIdx];
		mLeftPage = mBitmapPageList[lastLeftPageIdx];
		mRightPage = mBitmapPageList[lastRightPageIdx];

		int coming_imageId = mCenterPage.mImageId;
		mCurrentPageIdx = coming_imageId % mTotalPage;

		// Window is id-half..id+half; for an even ring, remain 1 adds one extra id on whichever
		// side fits. With 5 slots, half is 2 and remain is 0; with 4 slots, half is 1 and remain
		// is 1.
		int half = (mTotalPage - 1) >> 1;
		int remain = (mTotalPage - 1) - ((half) << 1);
		int ibegin = coming_imageId - half;
		int iend = coming_imageId + half;
		int err_l = 0;
		if (ibegin < 0)
			err_l = ibegin * -1;

		// err_l counts ids below zero and err_r is how far limitImageId pulls iend back. The
		// window is shifted by that amount, plus remain, toward the other side so it still spans
		// mTotalPage ids. With 5 slots at id 1, ibegin -1 gives err_l 1 and iend grows from 3 to
		// 4.
		int err_r = iend - ContentStore.mCurrentBookIssueConfig.limitImageId(iend);
		if (err_l > 0) {
			ibegin = ContentStore.mCurrentBookIssueConfig.limitImageId(ibegin);
			iend += (remain + err_l);
		} else if (err_r > 0) {
			iend = ContentStore.mCurrentBookIssueConfig.limitImageId(iend);
			ibegin -= (remain + err_r);
		} else if (remain > 0) {
			if (ibegin - remain == ContentStore.mCurrentBookIssueConfig.limitImageId(ibegin - remain))
				ibegin -= remain;
			else if (iend + remain == ContentStore.mCurrentBookIssueConfig.limitImageId(iend + remain))
				iend += remain;
		}

		// The center slot is refilled through its background loader when it holds a different
		// image.
		if (mBitmapPageList[mCurrentPageIdx].mImageId != coming_imageId) {
			if (mBitmapPageList[mCurrentPageIdx].mImageId != coming_imageId)
				updateBitmapResource(mBitmapPageList[mCurrentPageIdx], coming_imageId);
			else if (!mBitmapPageList[mCurrentPageIdx].isZ1RectRefCurrentBitmap())
				mBitmapPageList[mCurrentPageIdx].getZ1Rect(false);
		}
		// The window holds consecutive ids, so each maps to a different slot; slots already
		// holding the right id only get their rects refreshed if stale.
		for (int i = ibegin; i <= iend; i++) {
			if (i != coming_imageId) {
				if (mBitmapPageList[i % mTotalPage].mImageId != i)
					updateBitmapResource(mBitmapPageList[i % mTotalPage], i);
				else if (!mBitmapPageList[i % mTotalPage].isZ1RectRefCurrentBitmap())
					mBitmapPageList[i % mTotalPage].getZ1Rect(false);
			}
		}

		// Drops any full-quality bitmap reference; onDraw swaps originals back in when
		// mOriginalLoadedImageId matches.
		mCenterPage.mCurrentWatchingBitmap = mCenterPage.mBitmap;
		mLeftPage.mCurrentWatchingBitmap = mLeftPage.mBitmap;
		mRightPage.mCurrentWatchingBitmap = mRightPage.mBitmap;

		// Lets onDraw post fresh full-quality requests for the new pages.
		mOriginalLoading[0] = mOriginalLoading[1] = false;
		// Spread mode is the center page's landscape position in landscape, and 0 in portrait.
		mAspectQuotient.updateAspectQuotient(mViewWidth, mViewHeight, mCenterPage.mCurrentWatchingBitmap.getWidth(),
		    mCenterPage.mCurrentWatchingBitmap.getHeight(),
		    mOrientation == Configuration.ORIENTATION_LANDSCAPE ? mCenterPage.mLandscapePosition : 0);

		if (mAspectQuotient.mSpreadViewMode == BookIssueConfig.POSITION_LEFT && mRightPage.mLandscapePosition == BookIssueConfig.POSITION_RIGHT) {
			// case: center is the left half of a spread
			mAspectQuotient.setSidePageStdZoom(mRightPage.mDefaultZoom, mRightPage.mAQvalue);
		} else if (mAspectQuotient.mSpreadViewMode == BookIssueConfig.POSITION_RIGHT && mLeftPage.mLandscapePosition == BookIssueConfig.POSITION_LEFT) {
			// case: center is the right half of a spread
			mAspectQuotient.setSidePageStdZoom(mLeftPage.mDefaultZoom, mLeftPage.mAQvalue);
		}
		mZoomControl.update(null, null);

		// preview issue reached its last page: show the dialog
		if (ContentStore.mCurrentBookIssueData.getPreviewState() == BookIssueData.PREVIEW_READY
		    && ContentStore.mCurrentBookIssueData.getFullState() == BookIssueData.FULL_UNAVAILABLE
		    && coming_imageId == (ContentStore.mCurrentBookIssueConfig.isFlipFromRight() ? 0
		        : ContentStore.mCurrentBookIssueConfig.getTotalImage() - 1))
			((PubReader) mContext).showDialog(PubReader.ALERT_DOWNLOAD_FULL);

		// log the page views and sync the gallery selection
		if (asCurrentChange) {
			// Right-to-left issues log mirrored page numbers: with 20 images, id 3 is logged as
			// 16. In landscape, both halves of the center's spread are logged.
			if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				int last_spread_id = ContentStore.mCurrentBookIssueConfig.getSpreadByImageId(mCenterPage.mImageId);
				int last_leftimageid = ContentStore.mCurrentBookIssueConfig.getSpreadPageLeftImageId(last_spread_id);
				int last_rightimageid = ContentStore.mCurrentBookIssueConfig.getSpreadPageRightImageId(last_spread_id);

				last_leftimageid = ContentStore.mCurrentBookIssueConfig.isFlipFromRight() ? ContentStore.mCurrentBookIssueConfig
				    .getTotalImage() - 1 - last_leftimageid : last_leftimageid;
				last_rightimageid = ContentStore.mCurrentBookIssueConfig.isFlipFromRight() ? ContentStore.mCurrentBookIssueConfig
				    .getTotalImage() - 1 - last_rightimageid : last_rightimageid;

				ContentStore.mAnalyticLogger.view_page(mOrientation, last_leftimageid);
				ContentStore.mAnalyticLogger.view_page(mOrientation, last_rightimageid);
			} else {
				int last_leftimageid = mCenterPage.mImageId;
				last_leftimageid = ContentStore.mCurrentBookIssueConfig.isFlipFromRight() ? (ContentStore.mCurrentBookIssueConfig
				    .getTotalImage() - 1 - last_leftimageid) : last_leftimageid;

				ContentStore.mAnalyticLogger.view_page(mOrientation, last_leftimageid);
			}

			// The gallery lists spreads in landscape and single images in portrait, so the
			// selection index is chosen to match.
			if (mVisualGroup != null && mVisualGroup.getVisibility() == View.VISIBLE) {
				int sel = (mOrientation == Configuration.ORIENTATION_LANDSCAPE) ? ContentStore.mCurrentBookIssueConfig
				    .getSpreadByImageId(mCenterPage.mImageId) : mCenterPage.mImageId;
				mGallery.setSelection(sel, true);
			}

			this.invalidate();
		}
	}

	// clear the action area, while call the method on PubReader
	public void clearActionArea() {
		((PubReader) mContext).stopAndUnAssignActionView();
		// Reset after the host call so the next searchAndPutActionArea attaches regions for the
		// new page.
		mActionAreaAttached = false;
	}

	// put the action area, while call the method on PubReader
	public void searchAndPutActionArea() {
		// In a spread the partner page's regions are attached as well, offset to its side: 1 for a
		// right partner, -1 for a left one.
		if (!mActionAreaAttached) {
			mActionAreaAttached = true;

			int mode = mOrientation == Configuration.ORIENTATION_LANDSCAPE ? mCenterPage.mLandscapePosition : 0;

			if (mode == BookIssueConfig.POSITION_LEFT && mRightPage.mLandscapePosition == BookIssueConfig.POSITION_RIGHT) {
				// Landscape mode: center is the left half of a spread
				checkPageActionArea(mCenterPage.mImageId, mRightPage.mImageId, 1);
			} else if (mode == BookIssueConfig.POSITION_RIGHT && mLeftPage.mLandscapePosition == BookIssueConfig.POSITION_LEFT) {
				// Landscape mode: center is the right half of a spread
				checkPageActionArea(mCenterPage.mImageId, mLeftPage.mImageId, -1);
			} else {
				// single page
				checkPageActionArea(mCenterPage.mImageId, -1, 0);
			}
		}
	}

	/**
	 * Reads the page size from the issue configuration and falls back to the drawn center bitmap
	 * when either value is 0. The partner's regions use the same size and are shifted one page
	 * width: a side equal to POSITION_LEFT shifts them left, any other side shifts them right.
	 */
	private void checkPageActionArea(int imageId, int sideImageId, int side) {

		JSONArray actives = ContentStore.mCurrentBookIssueConfig.getPageAreas(imageId);
		JSONArray actives_side = null;

		if (sideImageId != -1)
			actives_side = ContentStore.mCurrentBookIssueConfig.getPageAreas(sideImageId);

		int photoWidth = ContentStore.mCurrentBookIssueConfig.getPageInfo(imageId).optInt(BookIssueConfig.ISSUE_CONFIG_KEY_WIDTH);
		int photoHeight = ContentStore.mCurrentBookIssueConfig.getPageInfo(imageId).optInt(BookIssueConfig.ISSUE_CONFIG_KEY_HEIGHT);

		if (photoWidth == 0 || photoHeight == 0) {
			photoWidth = mCenterPage.mCurrentWatchingBitmap.getWidth();
			photoHeight = mCenterPage.mCurrentWatchingBitmap.getHeight();
		}

		((PubReader) mContext).reassignActionView(actives, photoWidth, photoHeight, 0);
		if (actives_side != null) {
			((PubReader) mContext).reassignActionView(actives_side, photoWidth, photoHeight, side == BookIssueConfig.POSITION_LEFT ? -photoWidth
			    : photoWidth);
		}
	}

	public void setProgressBarView(ProgressBar cenprogressbar) {
		mCenterProgressBar = cenprogressbar;
	}

	/**
	 * Must run before any call that indexes mBitmapPageList; every slot starts empty with image id
	 * -1.
	 */
	public void initBitmapPageList() {
		if (ContentStore.mCurrentBookIssueConfig.getTotalImage() < mTotalPage)
			mTotalPage = ContentStore.mCurrentBookIssueConfig.getTotalImage();
		mBitmapPageList = new BitmapPage[mTotalPage];

		for (int i = 0; i < mTotalPage; i++) {
			mBitmapPageList[i] = new BitmapPage(null);
		}
	}

	/**
	 * background_mode loads through the slot loader threads; otherwise each missing page is
	 * decoded on the calling thread before setImage runs. Action areas are cleared first so they
	 * are reattached for the new page.
	 */
	public void setStartPositionAndPreLoad(int start_image_id, boolean background_mode) {
		clearActionArea();

		// The requested id is clamped through limitImageId before its slot is computed.
		int coming_imageId = ContentStore.mCurrentBookIssueConfig.limitImageId(start_image_id);
		mCurrentPageIdx = coming_imageId % mTotalPage;

		int half = (mTotalPage - 1) >> 1;
		int remain = (mTotalPage - 1) - ((half) << 1);
		int ibegin = coming_imageId - half;
		int iend = coming_imageId + half;

		int err_l = 0;

		if (ibegin < 0)
			err_l = ibegin * -1;

		int err_r = iend - ContentStore.mCurrentBookIssueConfig.limitImageId(iend);

		if (err_l > 0) {
			ibegin = ContentStore.mCurrentBookIssueConfig.limitImageId(ibegin);
			iend += (remain + err_l);
		} else if (err_r > 0) {
			iend = ContentStore.mCurrentBookIssueConfig.limitImageId(iend);
			ibegin -= (remain + err_r);
		} else if (remain > 0) {
			if (ibegin - remain == ContentStore.mCurrentBookIssueConfig.limitImageId(ibegin - remain))
				ibegin -= remain;
			else if (iend + remain == ContentStore.mCurrentBookIssueConfig.limitImageId(iend + remain))
				iend += remain;
		}

		// Only slots that hold a different image are reloaded, so slots already filled for the
		// window are kept.
		if (mBitmapPageList[mCurrentPageIdx].mImageId != coming_imageId)
			if (background_mode)
				updateBitmapResource(mBitmapPageList[mCurrentPageIdx], coming_imageId);
			else
				mBitmapPageList[mCurrentPageIdx].loadBitmapResource(coming_imageId);

		for (int i = ibegin; i <= iend; i++) {
			if (i != coming_imageId) {
				if (mBitmapPageList[i % mTotalPage].mImageId != i) {
					if (background_mode)
						updateBitmapResource(mBitmapPageList[i % mTotalPage], i);
					else
						mBitmapPageList[i % mTotalPage].loadBitmapResource(i);
				}
			}
		}
		// Applies the window again and updates neighbours, aspect quotient, logging and gallery as
		// a page change.
		setImage(true);
	}

	/**
	 * Reloads in the background only on an id change; otherwise it just refreshes stale Z1 rects.
	 */
	private void updateBitmapResource(BitmapPage bp, int imageId) {
		if (bp.mImageId != imageId) {
			bp.updateByThread(imageId);
		} else if (!bp.isZ1RectRefCurrentBitmap()) {
			bp.getZ1Rect(false);
		}
	}

	/**
	 * mTotalPage is added before subtracting so the modulo never sees a negative value: with 5
	 * slots, slot 0 has left neighbour 4.
	 */
	private int getLeftPageIdx() {
		return (mCurrentPageIdx + mTotalPage - 1) % mTotalPage;
	}

	private int getRightPageIdx() {
		return (mCurrentPageIdx + 1) % mTotalPage;
	}

	public void setSpace(int space) {
		mSpacing = space;
	}

	public boolean isSpreadView() {
		return mAspectQuotient.mSpreadViewMode != BookIssueConfig.POSITION_FULL;
	}

	/**
	 * The old state is unsubscribed first so this view observes a single ZoomState; a null state
	 * only detaches.
	 */
	public void setZoomState(ZoomState state) {
		if (mState != null) // Keep the single observable
			mState.deleteObserver(this);
		mState = state;
		if (mState != null) {
			mState.addObserver(this);
			this.invalidate();
		}
	}

	/**
	 * Must precede layout, since setOrientation calls into the zoom control.
	 */
	public void setZoomControl(final DynamicZoomControl control) {
		mZoomControl = control;
		setZoomState(mZoomControl.getZoomState());
		mZoomControl.setAspectQuotient(getAspectQuotient());
	}

	public AspectQuotient getAspectQuotient() {
		return mAspectQuotient;
	}

	// put Original Bitmap post request
	private void postRequestForOrgImage(int imageId, int zoomBitmapIdx, boolean cancelDecode) {
		if (cancelDecode) {
			mOriginalBitmapFactoryOpts.requestCancelDecode();
		}
		synchronized (mLoadOrgBitmapThread) {
			mRequestOrgImageId = imageId;
			mRequestZoomBitmapIdx = zoomBitmapIdx;
			mLoadOrgBitmapThread.notify();
		}
	}

	// compute the src/dst rects for drawing a bitmap at the given pan and zoom
	private void getActiveZoomRect(float bw, float bh, Rect srcRect, Rect dstRect, float panX, float panY, float zoom) {

		float tempZoomX = zoom;
		float tempZoomY = zoom;

		float viewToBitmapWidthRatio = (float) mViewWidth / bw;
		float viewToBitmapHeightRatio = (float) mViewHeight / bh;
		float mapAspectQuotient = viewToBitmapHeightRatio / viewToBitmapWidthRatio;

		tempZoomX = Math.min(tempZoomX, tempZoomX * (mapAspectQuotient));
		tempZoomY = Math.min(tempZoomY, tempZoomY / (mapAspectQuotient));

		srcRect.left = (int) (bw * (panX - 1 / (2 * tempZoomX)));
		srcRect.top = (int) (bh * (panY - 1 / (2 * tempZoomY)));
		srcRect.right = (int) (srcRect.left + bw / tempZoomX);
		srcRect.bottom = (int) (srcRect.top + bh / tempZoomY);

		dstRect.left = getLeft();
		dstRect.top = getTop();
		dstRect.right = getRight();
		dstRect.bottom = getBottom();

		if (srcRect.left < 0) {
			dstRect.left += (-srcRect.left) * tempZoomX * viewToBitmapWidthRatio;
			srcRect.left = 0;
		}

		if (srcRect.right > bw) {
			dstRect.right -= (srcRect.right - bw) * tempZoomX * viewToBitmapWidthRatio;
			srcRect.right = (int) bw;
		}

		if (srcRect.top < 0) {
			dstRect.top += (-srcRect.top) * tempZoomY * viewToBitmapHeightRatio;
			srcRect.top = 0;
		}

		if (srcRect.bottom > bh) {
			dstRect.bottom -= (srcRect.bottom - bh) * tempZoomY * viewToBitmapHeightRatio;
			srcRect.bottom = (int) bh;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		Paint paint;
		// Unfiltered drawing while the user touches or the page flings.
		if (isPressed() || mZoomControl.isFling()) {
			paint = mFastPaint;
		} else {
			paint = mFinePaint;
		}

		// case: center is the right half of a spread
		boolean drawLeftSpread = (mLeftPage.mLandscapePosition == BookIssueConfig.POSITION_LEFT && mAspectQuotient.mSpreadViewMode == BookIssueConfig.POSITION_RIGHT && mOrientation == Configuration.ORIENTATION_LANDSCAPE);
		// case: center is the left half of a spread
		boolean drawRightSpread = (mAspectQuotient.mSpreadViewMode == BookIssueConfig.POSITION_LEFT && mRightPage.mLandscapePosition == BookIssueConfig.POSITION_RIGHT && mOrientation == Configuration.ORIENTATION_LANDSCAPE);

		// sidePrePage is the page beyond the spread partner, drawn further out; adjPage is the
		// partner itself.
		BitmapPage sidePrePage = null;
		BitmapPage adjPage = null;
		int zoomBitmapIdx = 0;
		int adjBitmapIdx = 0;

		if (drawLeftSpread || drawRightSpread) {

			// center is the left half of a spread: the right page is its partner
			if (drawRightSpread) {
				zoomBitmapIdx = 0;
				adjBitmapIdx = 1;
				adjPage = mRightPage;
				// The page two past the center exists only when the center id is below total - 2;
				// its slot is the one after the right neighbour.
				if (mCenterPage.mImageId < ContentStore.mCurrentBookIssueConfig.getTotalImage() - 2)
					sidePrePage = mBitmapPageList[(getRightPageIdx() + 1) % mTotalPage];
			}
			// center is the right half of a spread: the left page is its partner
			if (drawLeftSpread) {
				zoomBitmapIdx = 1;
				adjBitmapIdx = 0;
				adjPage = mLeftPage;
				// The page two before the center exists only when the center id is above 1.
				if (mCenterPage.mImageId > 1) {
					sidePrePage = mBitmapPageList[(getLeftPageIdx() + mTotalPage - 1) % mTotalPage];
				}
			}

			// The outer page is always drawn from its cache bitmap, so its rects are matched to
			// that.
			if (sidePrePage != null) {
				sidePrePage.mCurrentWatchingBitmap = sidePrePage.mBitmap;
				if (!sidePrePage.isZ1RectRefCurrentBitmap()) {
					sidePrePage.getZ1Rect(false);
				}
			}

			// Swaps in the full-quality bitmap when it matches this page; otherwise the cache
			// bitmap is drawn and a decode is requested once interaction stops.
			if (mOriginalLoadedImageId[zoomBitmapIdx] == mCenterPage.mImageId) {
				// The center page set to original bitmap
				mCenterPage.mCurrentWatchingBitmap = mOriginalBitmap[zoomBitmapIdx];
			} else {
				// The center page set to low quality bitmap
				mCenterPage.mCurrentWatchingBitmap = mCenterPage.mBitmap;
				// call for original bitmap
				if (!mOriginalLoading[zoomBitmapIdx] && !mZoomControl.isFling() && !isPressed()) {
					postRequestForOrgImage(mCenterPage.mImageId, zoomBitmapIdx, true);
				}
			}

			// Before swapping the partner to the full-quality bitmap, its rect reference is
			// cleared when the bitmap changes, forcing rects at the new size.
			if (mOriginalLoadedImageId[adjBitmapIdx] == adjPage.mImageId) {
				// The adjacent page set to original bitmap
				if (!mOriginalBitmap[adjBitmapIdx].equals(adjPage.mCurrentWatchingBitmap))
					adjPage.mZ1RectRefBitmap = null;
				adjPage.mCurrentWatchingBitmap = mOriginalBitmap[adjBitmapIdx];
			} else {
				// The adjacent page set to low quality bitmap
				adjPage.mCurrentWatchingBitmap = (adjPage.mBitmap);
				// call for original bitmap
				if (!mOriginalLoading[adjBitmapIdx] && !mZoomControl.isFling() && !isPressed()) {
					// The partner's request does not cancel a decode that is running.
					postRequestForOrgImage(adjPage.mImageId, adjBitmapIdx, false);
				}
			}
		} else {
			mLeftPage.mCurrentWatchingBitmap = mLeftPage.mBitmap;
			mRightPage.mCurrentWatchingBitmap = mRightPage.mBitmap;
			if (mOriginalLoadedImageId[0] == mCenterPage.mImageId) {
				// The center page set to original bitmap
				mCenterPage.mCurrentWatchingBitmap = mOriginalBitmap[0];
			} else {
				// The center page set to low quality bitmap
				mCenterPage.mCurrentWatchingBitmap = mCenterPage.mBitmap;
				// call for original bitmap
				if (!mOriginalLoading[0] && !mZoomControl.isFling() && !isPressed()) {
					postRequestForOrgImage(mCenterPage.mImageId, 0, true);
				}
			}
		}

		// Page regions are attached only at rest, not during touch or fling.
		if (!mZoomControl.isFling() && !isPressed()) {
			searchAndPutActionArea();
		}

		float current_width;
		float current_height;

		// Passes true because the center may now draw a full-quality bitmap of a different size
		// than its cache bitmap.
		if (!mCenterPage.isZ1RectRefCurrentBitmap())
			mCenterPage.getZ1Rect(true);

		// A recycled bitmap is measured as view-sized and the progress bar is shown instead of
		// drawing.
		if (!mCenterPage.mCurrentWatchingBitmap.isRecycled()) {
			current_width = mCenterPage.mCurrentWatchingBitmap.getWidth();
			current_height = mCenterPage.mCurrentWatchingBitmap.getHeight();
			mCenterProgressBar.setVisibility(View.GONE);
		} else {
			current_width = mViewWidth;
			current_height = mViewHeight;
		}

		// The live ZoomState drives the center page; the Z1 rects serve only the neighbours.
		getActiveZoomRect(current_width, current_height, mRectSrc, mRectDst, mState.getPanX(), mState.getPanY(), mState.getZoom());

		// Screen x of the page's left edge is half the width minus the scaled pan: width 800,
		// zoomX 1, panX 0.5 gives 0, and the right edge is at 800.
		final float zoomX = mState.getZoomX(mAspectQuotient.get());

		// this is the X location on the screen (width pixels wide) of the left
		// edge of the Z1 mImage
		mLeftEdge = ((mViewWidth >> 1) - (mViewWidth * zoomX * mState.getPanX()));
		// this is the X location on the screen (width pixels wide) of the right
		// edge of the Z1 mImage
		mRightEdge = mLeftEdge + mViewWidth * zoomX;

		// finally draw the Z1 mImage
		if (!mCenterPage.mCurrentWatchingBitmap.isRecycled())
			canvas.drawBitmap(mCenterPage.mCurrentWatchingBitmap, mRectSrc, mRectDst, paint);
		else
			mCenterProgressBar.setVisibility(View.VISIBLE);

		// Clear fling out state once the fling has ended
		if (!mZoomControl.isFling()) {
			// Once a fling ends, flung-out neighbours go back to their fitted Z1 placement.
			mLeftPage.clearFlingOutDrawState();
			mRightPage.clearFlingOutDrawState();
		}

		// draw the previous page
		if (mCenterPage.mImageId != 0) {
			// Stale rects are rebuilt from the drawn bitmap. In a spread, the partner's new
			// standard zoom also resets the side zoom and pan limits.
			if (!mLeftPage.isZ1RectRefCurrentBitmap()) {
				mLeftPage.getZ1Rect(true);

				// update the side page zoom and pan limits if needed
				if (drawLeftSpread) {
					mAspectQuotient.setSidePageStdZoom(mLeftPage.mDefaultZoom, mLeftPage.mAQvalue);
					mZoomControl.updatePanLimits();
				}
			}

			// A copy, so offsetting it leaves the page's stored rect unchanged.
			final Rect rectLeftDst = new Rect(mLeftPage.mRectCenterDstZ1);
			if (drawLeftSpread) {
				// A spread partner sits flush against the center's left edge.
				rectLeftDst.offsetTo(mRectDst.left - mLeftPage.mRectCenterDstZ1.width(), rectLeftDst.top);
			} else {

				// Portrait gap is half the width the zoomed center leaves free plus half the width
				// the left page leaves free. Width 800, zoomX 0.9, left page 700 wide: 40 + 50 =
				// 90.
				mLeftBlankDist = 0;
				if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
					mLeftBlankDist = (int) (mViewWidth - mViewWidth * zoomX) >> 1;
					mLeftBlankDist = (mLeftBlankDist >= 0 ? mLeftBlankDist : 0);

					int gap = (mViewWidth - mLeftPage.mDisplayVirtualWidth) >> 1;
					gap = (gap > 0) ? gap : 0;

					mLeftBlankDist += gap;

				} else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {

					// Landscape gap depends on the center's spread half: a right-half center
					// leaves the whole left half of the view blank, a left-half center leaves half
					// the width minus its own width, and a single page leaves half its unused
					// width.
					mLeftBlankDist = mAspectQuotient.mSpreadViewMode == BookIssueConfig.POSITION_RIGHT ? (mViewWidth >> 1)
					    : mAspectQuotient.mSpreadViewMode == BookIssueConfig.POSITION_LEFT ? (int) ((mViewWidth >> 1) - (mViewWidth * zoomX))
					        : (int) (mViewWidth - (mViewWidth * zoomX)) >> 1;

					mLeftBlankDist = (mLeftBlankDist >= 0 ? mLeftBlankDist : 0);

					int px;

					// The left page's own share of the gap: a left half starts at the view middle,
					// a right half ends there, and a single page is centred.
					if (mLeftPage.mLandscapePosition == BookIssueConfig.POSITION_LEFT) {
						px = (mViewWidth >> 1);
					} else if (mLeftPage.mLandscapePosition == BookIssueConfig.POSITION_RIGHT) {
						px = (mViewWidth >> 1) - mLeftPage.mRectCenterDstZ1.width();
					} else {
						px = (mViewWidth - mLeftPage.mDisplayVirtualWidth) >> 1;
					}
					px = px > 0 ? px : 0;
					mLeftBlankDist += px;

				}
				rectLeftDst.offsetTo(mRectDst.left - mLeftBlankDist - mLeftPage.mRectCenterDstZ1.width(), rectLeftDst.top);
			}

			// Drawn only when some part lands on screen and its slot is not mid-load.
			if (rectLeftDst.right > 0) {
				if (!mLeftPage.mLoading) {

					// The partner is drawn at the center's relative zoom scaled by their default
					// zooms, so both halves show at one scale. panX is solved so that its right
					// edge is at mRectDst.left: its left edge falls at W/2 - tempZoomX*panX, which
					// equals mRectDst.left - tempZoomX. panY scales the center's vertical offset
					// by the ratio of their heights.
					if (!mLeftPage.mCurrentWatchingBitmap.isRecycled() && drawLeftSpread) {
						Rect leftPageDisplayRect = new Rect();
						Rect leftPageDrawRect = new Rect();

						float bitmapWidth = mLeftPage.mCurrentWatchingBitmap.getWidth();
						float bitmapHeight = mLeftPage.mCurrentWatchingBitmap.getHeight();
						float tempZoom = mState.getZoom() / mCenterPage.mDefaultZoom * mLeftPage.mDefaultZoom;
						float tempZoomX_F = Math.min(tempZoom, tempZoom * (mLeftPage.mAQvalue));
						float tempZoomY_F = Math.min(tempZoom, tempZoom / (mLeftPage.mAQvalue));
						float tempZoomX = mViewWidth * tempZoomX_F;
						float tempZoomY = mViewHeight * tempZoomY_F;

						float current_tempZoomY = Math.min(mState.getZoom(), mState.getZoom() / (mLeftPage.mAQvalue));
						current_tempZoomY = mViewHeight * current_tempZoomY;
						float panX = (float) ((mViewWidth >> 1) - (mRectDst.left - tempZoomX)) / tempZoomX;
						float panY = 0.5f + (mState.getPanY() - 0.5f) * current_tempZoomY / tempZoomY;

						getActiveZoomRect(bitmapWidth, bitmapHeight, leftPageDisplayRect, leftPageDrawRect, panX, panY, tempZoom);
						// The left edge now covers the whole spread, so the previous-page flip
						// measures from the partner's edge.
						mLeftEdge -= tempZoomX;

						canvas.drawBitmap(mLeftPage.mCurrentWatchingBitmap, leftPageDisplayRect, leftPageDrawRect, paint);

						// The outer page is placed left of the partner, separated by half the
						// width the partner leaves free plus its own position offset.
						if (sidePrePage != null && !sidePrePage.mCurrentWatchingBitmap.isRecycled()) {

							mLeftBlankDist = (int) ((mViewWidth >> 1) - tempZoomX);

							mLeftBlankDist = mLeftBlankDist >= 0 ? mLeftBlankDist : 0;

							int gap = 0;
							if (sidePrePage.mLandscapePosition == BookIssueConfig.POSITION_LEFT) {
								gap = mViewWidth >> 1;
							} else if (sidePrePage.mLandscapePosition == BookIssueConfig.POSITION_RIGHT) {
								gap = (mViewWidth >> 1) - sidePrePage.mRectCenterDstZ1.width();
							} else if (sidePrePage.mLandscapePosition == BookIssueConfig.POSITION_FULL) {
								gap = (mViewWidth - sidePrePage.mRectCenterDstZ1.width()) >> 1;
							}
							mLeftBlankDist += gap;

							final Rect rectLeftDstSide = new Rect(sidePrePage.mRectCenterDstZ1);
							rectLeftDstSide.offsetTo(leftPageDrawRect.left - mLeftBlankDist
							    - sidePrePage.mRectCenterDstZ1.width(), sidePrePage.mRectCenterDstZ1.top);

							if (rectLeftDstSide.right > 0)
								canvas.drawBitmap(sidePrePage.mCurrentWatchingBitmap, sidePrePage.mRectCenterSrcZ1,
								    rectLeftDstSide, paint);
						}
					} else {
						// Non-spread neighbours are drawn from their cache bitmap at their Z1
						// placement.
						canvas.drawBitmap(mLeftPage.mBitmap, mLeftPage.mRectCenterSrcZ1, rectLeftDst, paint);
					}
				}
			} else {
				// An off-screen neighbour has its fling-out state dropped.
				mLeftPage.clearFlingOutDrawState();
			}
		}

		// draw the next page
		if (mCenterPage.mImageId != ContentStore.mCurrentBookIssueConfig.getTotalImage() - 1) {
			// Mirrors the left side, using the right neighbour and the right edge.
			if (!mRightPage.isZ1RectRefCurrentBitmap()) {
				mRightPage.getZ1Rect(true);

				// update the side page zoom and pan limits if needed
				if (drawRightSpread) {
					mAspectQuotient.setSidePageStdZoom(mRightPage.mDefaultZoom, mRightPage.mAQvalue);
					mZoomControl.updatePanLimits();
				}
			}

			final Rect rectRightDst = new Rect(mRightPage.mRectCenterDstZ1);
			if (drawRightSpread) {
				// A spread partner starts exactly at the center's right edge.
				rectRightDst.offsetTo(mRectDst.right, rectRightDst.top);
			} else {

				mRightBlankDist = 0;
				if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
					mRightBlankDist = (int) (mViewWidth - mViewWidth * zoomX) >> 1;
					mRightBlankDist = (mRightBlankDist >= 0 ? mRightBlankDist : 0);

					int gap = (mViewWidth - mRightPage.mDisplayVirtualWidth) >> 1;
					gap = (gap > 0) ? gap : 0;

					mRightBlankDist += gap;

				} else if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {

					// Landscape gap mirrors the left side: a left-half center leaves the right
					// half of the view blank.
					mRightBlankDist = mAspectQuotient.mSpreadViewMode == BookIssueConfig.POSITION_LEFT ? (mViewWidth >> 1)
					    : mAspectQuotient.mSpreadViewMode == BookIssueConfig.POSITION_RIGHT ? (int) ((mViewWidth >> 1) - (mViewWidth * zoomX))
					        : (int) (mViewWidth - (mViewWidth * zoomX)) >> 1;

					mRightBlankDist = (mRightBlankDist >= 0 ? mRightBlankDist : 0);

					int px;

					if (mRightPage.mLandscapePosition == BookIssueConfig.POSITION_RIGHT) {
						px = (mViewWidth >> 1);
					} else if (mRightPage.mLandscapePosition == BookIssueConfig.POSITION_LEFT) {
						px = (mViewWidth >> 1) - mRightPage.mRectCenterDstZ1.width();
					} else {
						px = (mViewWidth - mRightPage.mDisplayVirtualWidth) >> 1;
					}
					px = px > 0 ? px : 0;
					mRightBlankDist += px;

				}
				rectRightDst.offsetTo(mRectDst.right + mRightBlankDist, rectRightDst.top);
			}

			// Drawn only when its left edge is inside the view and the slot is not loading.
			if (rectRightDst.left < mViewWidth) {
				if (!mRightPage.mLoading) {
					if (!mRightPage.mCurrentWatchingBitmap.isRecycled() && drawRightSpread) {
						Rect rightPageDisplayRect = new Rect();
						Rect rightPageDrawRect = new Rect();

						float bitmapWidth = mRightPage.mCurrentWatchingBitmap.getWidth();
						float bitmapHeight = mRightPage.mCurrentWatchingBitmap.getHeight();
						float tempZoom = mState.getZoom() / mCenterPage.mDefaultZoom * mRightPage.mDefaultZoom;
						float tempZoomX_F = Math.min(tempZoom, tempZoom * (mRightPage.mAQvalue));
						float tempZoomY_F = Math.min(tempZoom, tempZoom / (mRightPage.mAQvalue));
						float tempZoomX = mViewWidth * tempZoomX_F;
						float tempZoomY = mViewHeight * tempZoomY_F;

						float current_tempZoomY = Math.min(mState.getZoom(), mState.getZoom() / (mRightPage.mAQvalue));
						current_tempZoomY = mViewHeight * current_tempZoomY;
						// Solved so that the partner's left edge, W/2 - tempZoomX*panX, lands on
						// mRectDst.right.
						float panX = (float) ((mViewWidth >> 1) - mRectDst.right) / tempZoomX;
						float panY = 0.5f + (mState.getPanY() - 0.5f) * current_tempZoomY / tempZoomY;

						getActiveZoomRect(bitmapWidth, bitmapHeight, rightPageDisplayRect, rightPageDrawRect, panX, panY, tempZoom);
						// The right edge grows to include the partner, so the next-page flip
						// measures from the far side of the spread.
						mRightEdge += tempZoomX;
						canvas.drawBitmap(mRightPage.mCurrentWatchingBitmap, rightPageDisplayRect, rightPageDrawRect,
						    paint);

						if (sidePrePage != null && !sidePrePage.mCurrentWatchingBitmap.isRecycled()) {

							mRightBlankDist = (int) ((mViewWidth >> 1) - tempZoomX);

							mRightBlankDist = mRightBlankDist >= 0 ? mRightBlankDist : 0;

							int gap = 0;
							if (sidePrePage.mLandscapePosition == BookIssueConfig.POSITION_RIGHT) {
								gap = (mViewWidth >> 1);
							} else if (sidePrePage.mLandscapePosition == BookIssueConfig.POSITION_LEFT) {
								gap = (mViewWidth >> 1) - sidePrePage.mRectCenterDstZ1.width();
							} else if (sidePrePage.mLandscapePosition == BookIssueConfig.POSITION_FULL) {
								gap = (mViewWidth - sidePrePage.mRectCenterDstZ1.width()) >> 1;
							}
							mRightBlankDist += gap;

							final Rect rectRightDstSide = new Rect(sidePrePage.mRectCenterDstZ1);
							rectRightDstSide.offsetTo(rightPageDrawRect.right + mRightBlankDist,
							    sidePrePage.mRectCenterDstZ1.top);

							if (rectRightDstSide.left < mViewWidth)
								canvas.drawBitmap(sidePrePage.mCurrentWatchingBitmap, sidePrePage.mRectCenterSrcZ1,
								    rectRightDstSide, paint);
						}
					} else {
						// Non-spread right neighbour drawn from its cache bitmap.
						canvas.drawBitmap(mRightPage.mBitmap, mRightPage.mRectCenterSrcZ1, rectRightDst, paint);
					}
				}
			} else {
				// Off-screen right neighbour drops its fling-out state.
				mRightPage.clearFlingOutDrawState();
			}
		}

		// The one-finger zoom indicator sits beside the start point, clamped into the view. With a
		// 40x60 logo, txx is 80 and tyy is 30; a start x of 20 is within one logo width of the
		// left edge, so the right-facing logo is drawn at x 40.
		if (mState.isOneFingerZoomMode()) {
			float gstartx = mState.getOneFingerZoomStartX();
			float gstarty = mState.getOneFingerZoomStartY();
			float txx = mLeftZoomLogo.getWidth() * 2;
			float tyy = mLeftZoomLogo.getHeight() / 2;
			boolean drawRight = gstartx < mLeftZoomLogo.getWidth();
			gstartx = gstartx < txx ? txx : gstartx;
			gstarty = gstarty < tyy ? tyy : gstarty > getHeight() - tyy ? getHeight() - tyy : gstarty;

			if (drawRight) {
				canvas.drawBitmap(mRightZoomLogo, gstartx - mLeftZoomLogo.getWidth(), gstarty - tyy, paint);
			} else {
				canvas.drawBitmap(mLeftZoomLogo, gstartx - txx, gstarty - tyy, paint);
			}
		}
	}

	// Flip to the next page when the right edge of the current page is reached.
	public void checkTriggerNextBitmap(boolean forceMove, boolean isMoveScroll) {
		// A zoomed single page that has not reached its right pan edge flips only when forced or
		// scrolling. The flip also needs the center's source rect to reach the bitmap's right
		// edge.
		if (forceMove
		    || (isMoveScroll ? true : !(mAspectQuotient.mSpreadViewMode == BookIssueConfig.POSITION_FULL && mState.getZoom() > 1f && mState.getPanX() < 1f))) {
			if (mRectSrc.right != mCenterPage.mCurrentWatchingBitmap.getWidth()) {
				return;
			}

			if (mCenterPage.mImageId == ContentStore.mCurrentBookIssueConfig.getTotalImage() - 1) {
				return;
			} else {
				// When the center is the left half of a spread, the ring first moves silently onto
				// the partner, so the flip below lands on the page after the spread. Nothing is
				// done when the spread is the last one.
				if (mAspectQuotient.mSpreadViewMode == BookIssueConfig.POSITION_LEFT && mRightPage.mLandscapePosition == BookIssueConfig.POSITION_RIGHT) {
					if (mCenterPage.mImageId == ContentStore.mCurrentBookIssueConfig.getTotalImage() - 2) {
						return;
					} else {
						mCurrentPageIdx = getRightPageIdx();
						setImage(false);
					}
				}
			}
			clearActionArea();
			{
				int rightbw = mRightPage.mBitmap.getWidth();
				int rightbh = mRightPage.mBitmap.getHeight();

				// Scale of the incoming page in screen pixels per bitmap pixel, from its fitted
				// default zoom.
				float mapAspectQuotient = (float) (mViewHeight * rightbw) / (mViewWidth * rightbh);

				// calc the new zoom level for the right page
				mapAspectQuotient = Math.min(mRightPage.mDefaultZoom, mRightPage.mDefaultZoom * (mapAspectQuotient));
				mapAspectQuotient = mViewWidth * mapAspectQuotient / rightbw;

				// Its left edge on screen is the current right edge plus the gap. This is turned
				// into the bitmap fraction at view centre: width 800, scale 0.8, bitmap width 1000
				// and edge at 900 give (500 - 1125) / 1000 = -0.625.
				float new_fingerX = (mRightEdge + mRightBlankDist) / (mapAspectQuotient);
				new_fingerX = ((new_fingerX * (-1)) + ((float) mViewWidth / (2 * mapAspectQuotient))) / rightbw;

				// The outgoing center keeps its current pan and zoom while it becomes the left
				// neighbour.
				mCenterPage.setFlingOutDrawState(mState);
				mCurrentPageIdx = getRightPageIdx();
				setImage(true);

				// The pan is written between stopping and restarting the fling, and observers are
				// notified so the view redraws at the new position.
				mZoomControl.stopFling();
				mState.setPanX(new_fingerX);
				mState.notifyObservers();

				mZoomControl.startFling(0f, 0f);
			}
		}
	}

	// Flip to the previous page when the left edge of the current page is reached.
	public void checkTriggerPrevBitmap(boolean forceMove, boolean isMoveScroll) {
		// Mirror of the next-page flip: it needs the source rect to start at the bitmap's left
		// edge and a center id above 0.
		if (forceMove
		    || (isMoveScroll ? true : !(mAspectQuotient.mSpreadViewMode == BookIssueConfig.POSITION_FULL && mState.getZoom() > 1f && mState.getPanX() > 0f))) {

			if (mRectSrc.left != 0) {
				return;
			}

			if (mCenterPage.mImageId == 0) {
				return;
			} else {
				// For a right-half center it first moves onto the left partner, unless that
				// partner is image 0.
				if (mAspectQuotient.mSpreadViewMode == BookIssueConfig.POSITION_RIGHT && mLeftPage.mLandscapePosition == BookIssueConfig.POSITION_LEFT) {
					if (mCenterPage.mImageId == 1) {
						return;
					} else {
						mCurrentPageIdx = getLeftPageIdx();
						setImage(false);
					}
				}
			}

			clearActionArea();
			{
				int leftbw = mLeftPage.mBitmap.getWidth();
				int leftbh = mLeftPage.mBitmap.getHeight();

				float mapAspectQuotient = (float) (mViewHeight * leftbw) / (mViewWidth * leftbh);

				// calc the new zoom level for the left page
				mapAspectQuotient = Math.min(mLeftPage.mDefaultZoom, mLeftPage.mDefaultZoom * (mapAspectQuotient));
				mapAspectQuotient = mViewWidth * mapAspectQuotient / leftbw;

				// The incoming page's left edge is the current left edge minus the gap and its
				// fitted width.
				float new_fingerX = (mLeftEdge - mLeftPage.mDisplayVirtualWidth - mLeftBlankDist) / (mapAspectQuotient);

				new_fingerX = ((new_fingerX * (-1)) + ((float) mViewWidth / (2 * mapAspectQuotient))) / leftbw;

				mCenterPage.setFlingOutDrawState(mState);
				mCurrentPageIdx = getLeftPageIdx();
				setImage(true);

				mZoomControl.stopFling();
				mState.setPanX(new_fingerX);
				mState.notifyObservers();

				mZoomControl.startFling(0f, 0f);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Size and orientation come from the layout bounds; mCenterPage must already be set, since
		// its bitmap size is read.
		super.onLayout(changed, l, t, r, b);

		// re-measure the size of the view
		mViewWidth = r - l;
		mViewHeight = b - t;

		mOrientation = mViewWidth > mViewHeight ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		// Invalidates every slot's Z1 rects and passes the orientation to the zoom control.
		setOrientation(mOrientation);

		// We keep the aspect ratio of the whole mBitmap
		mAspectQuotient.updateAspectQuotient(mViewWidth, mViewHeight, mCenterPage.mCurrentWatchingBitmap.getWidth(),
		    mCenterPage.mCurrentWatchingBitmap.getHeight(),
		    mOrientation == Configuration.ORIENTATION_LANDSCAPE ? mCenterPage.mLandscapePosition : 0);
		searchAndPutActionArea();
		mAspectQuotient.notifyObservers();
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		// Repeats the layout update for size changes that arrive before or without a layout.
		super.onSizeChanged(w, h, ow, oh);

		// re-measure the size of the view
		mViewWidth = w;
		mViewHeight = h;

		mOrientation = w > h ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		setOrientation(mOrientation);

		// We keep the aspect ratio of the whole mBitmap
		mAspectQuotient.updateAspectQuotient(mViewWidth, mViewHeight, mCenterPage.mCurrentWatchingBitmap.getWidth(),
		    mCenterPage.mCurrentWatchingBitmap.getHeight(),
		    mOrientation == Configuration.ORIENTATION_LANDSCAPE ? mCenterPage.mLandscapePosition : 0);

		searchAndPutActionArea();
		mAspectQuotient.notifyObservers();
	}

	public void setGalleryAndVisualGroup(Gallery gv, LinearLayout ll) {
		mGallery = gv;
		mVisualGroup = ll;
	}

	/**
	 * -1 before any page is set. The loader threads call it to tell whether a finished bitmap
	 * belongs to the center.
	 */
	public int getPosition() {
		return mCenterPage != null ? mCenterPage.mImageId : -1;
	}

	/**
	 * Clearing each reference forces getZ1Rect on the next draw for every slot.
	 */
	public void setOrientation(int orientationMode) {

		// force the Z1 rects to be recalculated
		for (int i = 0; i < mTotalPage; i++) {
			mBitmapPageList[i].mZ1RectRefBitmap = null;
		}

		mOrientation = orientationMode;
		mZoomControl.setOrientation(mOrientation);

	}

	public int getOrientation() {
		return mOrientation;
	}

	/**
	 * Serves one full-quality request at a time, waiting on its own monitor. A request id of 0 or
	 * more is served, -1 means none and -2 ends the thread. A request already loaded only clears
	 * the loading flag. A cancelled decode leaves the slot at -1, so onDraw asks again later; a
	 * completed one is recorded and triggers a redraw.
	 */
	public final Thread mLoadOrgBitmapThread = new Thread() {
		public void run() {
			while (/* terminate loop on close */true) {
				int imageId;
				int idx;

				synchronized (this) {
					// The loop rechecks after each wake-up, so a notify without a pending request
					// just waits again.
					while (mRequestOrgImageId < 0) {
						if (mRequestOrgImageId == -2) {
							// request terminate imageId, kill this thread
							return;
						}
						try {
							this.wait();
						} catch (InterruptedException e) {
							// An interrupt is logged and the wait resumes; only the -2 request
							// stops the thread.
							System.err.println(e.toString());
						}
					}
					// The request is taken and cleared inside the monitor, so a request posted
					// during the decode is served on the next pass.
					imageId = mRequestOrgImageId;
					idx = mRequestZoomBitmapIdx;
					mRequestOrgImageId = -1;
					mRequestZoomBitmapIdx = -1;
				}

				if (imageId == mOriginalLoadedImageId[idx]) {
					mOriginalLoading[idx] = false;
					continue;
				}

				// The slot is marked empty before its bitmap is recycled, so onDraw stops
				// selecting it.
				mOriginalLoadedImageId[idx] = -1;
				mOriginalLoading[idx] = true;

				if (mOriginalBitmap[idx] != null)
					mOriginalBitmap[idx].recycle();
				// The cancel flag is reset before each decode, so an earlier cancel does not abort
				// this one.
				mOriginalBitmapFactoryOpts.mCancel = false;
				mOriginalBitmap[idx] = ContentStore.mCurrentBookIssueConfig.getBitmapImageById(imageId,
				    mOriginalBitmapFactoryOpts, true);

				mOriginalLoading[idx] = false;

				// A cancelled decode is not recorded as loaded.
				if (mOriginalBitmapFactoryOpts.mCancel) {
					continue;
				} else {
					mOriginalLoadedImageId[idx] = imageId;
				}
				// Only the center page's bitmap size feeds the aspect quotient.
				if (mOriginalLoadedImageId[idx] == getPosition()) {
					mAspectQuotient.updateAspectQuotient(mViewWidth, mViewHeight, mOriginalBitmap[idx].getWidth(),
					    mOriginalBitmap[idx].getHeight(),
					    mOrientation == Configuration.ORIENTATION_LANDSCAPE ? mCenterPage.mLandscapePosition : 0);
				}
				postInvalidate();
			}
		}
	};
	/**
	 * Guarded by mLoadOrgBitmapThread's monitor; -1 means no request and -2 stops the thread.
	 */
	private int mRequestOrgImageId = -1;
	private int mRequestZoomBitmapIdx = -1;

	/**
	 * Called when the observed ZoomState changes; it redraws with the new pan and zoom.
	 */
	@Override
	public void update(Observable arg0, Object arg1) {
		invalidate();
	}
}
