/*
 * Holds the ZoomState that views observe and changes it on input. zoom and pan act at once, while
 * startFling, startZooming and bounceBackZoom start a frame loop on the main looper that animates
 * pan and zoom until they rest inside the limits. Pan limits are recomputed whenever the zoom or
 * the AspectQuotient changes, and every change ends with notifyObservers so the view redraws.
 * Positions are fractions of the view: pan 0.5 centres the page, and the page point under view
 * fraction x is pan + (x - 0.5) / zoomX. Methods that map pixels need an AspectQuotient set.
 */
package com.lanritro.zoom;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lanritro.content.BookIssueConfig;

import java.util.Observable;
import java.util.Observer;

/**
 * Moves the page: zoom about a point, pan, fling, animated zoom and the bounce back into the
 * limits. Zoom runs from the default zoom (1, or the spread's default in landscape) to
 * MAX_ZOOM_FACTOR times it; a pinch may overshoot by ELASTIC_ZOOM until the finger lifts. A drag
 * moves the page sideways freely (so that the neighbour page can be pulled in) and stops it at its
 * top and bottom edges; a fling slows down and comes to rest inside the pan limits. Observes the
 * AspectQuotient of the view that it drives.
 */
public class DynamicZoomControl implements Observer {
	private static final float MAX_ZOOM_FACTOR = 4f;
	private static final float ELASTIC_ZOOM = 0.25f;
	private static final float DOUBLE_TAP_ZOOM_FACTOR = 2f;
	/** Pixels per second of a swipe that turns the page. */
	private static final float PAGE_CHANGE_VELOCITY = 1000f;
	/** Fractions of the view's width that a drag must cover to turn the page. */
	private static final float PAGE_CHANGE_FACTOR_PORTRAIT = 0.3f;
	private static final float PAGE_CHANGE_FACTOR_LANDSCAPE = 0.2f;
	/** Per second: how fast a fling slows down, a pan outside the limits springs back, a zoom animates. */
	private static final float FRICTION = 4f;
	private static final float SPRING = 12f;
	private static final float ZOOM_SPEED = 10f;
	/** Below this speed (view widths per second) a fling is at rest. */
	private static final float REST_VELOCITY = 0.01f;
	private static final float REST_DISTANCE = 0.0005f;
	private static final long FRAME_MILLIS = 16;

	private final ZoomState mState = new ZoomState();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AspectQuotient mAspectQuotient;
	private int mOrientation = Configuration.ORIENTATION_PORTRAIT;

	/**
	 * Start on the centred page; limits all equal to 0.5 allow no pan until updatePanLimits runs.
	 */
	private float mPanMinX = 0.5f, mPanMaxX = 0.5f, mPanMinY = 0.5f, mPanMaxY = 0.5f;
	private float mVelocityX, mVelocityY;
	/**
	 * NaN means no zoom animation is running.
	 */
	private float mZoomTarget = Float.NaN;
	private float mZoomFocusX = 0.5f, mZoomFocusY = 0.5f;
	/**
	 * True while step is scheduled; it also keeps startStepping from posting a second loop.
	 */
	private boolean mFling;
	private long mLastFrame;

	private final Runnable mStep = new Runnable() {
		public void run() {
			step();
		}
	};

	public ZoomState getZoomState() {
		return mState;
	}

	/**
	 * Leaves the previous quotient first, so only one source keeps calling update.
	 */
	public void setAspectQuotient(AspectQuotient aspectQuotient) {
		if (mAspectQuotient != null) {
			mAspectQuotient.deleteObserver(this);
		}
		mAspectQuotient = aspectQuotient;
		if (mAspectQuotient != null) {
			mAspectQuotient.addObserver(this);
		}
	}

	/** The page or the view changed shape: the limits follow. */
	public void update(Observable observable, Object data) {
		updatePanLimits();
		// Limits are recomputed first, so observers redraw against the new shape.
		mState.notifyObservers();
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}

	private float aspectQuotient() {
		// Falls back to 1 when no quotient is set or its value is not positive.
		float aq = mAspectQuotient != null ? mAspectQuotient.get() : 0f;
		return aq > 0f ? aq : 1f;
	}

	public float getDefaultZoom() {
		// Only a spread (any mode other than POSITION_FULL) uses the quotient's spread default.
		return mAspectQuotient != null && mAspectQuotient.mSpreadViewMode != BookIssueConfig.POSITION_FULL ? mAspectQuotient.getSpreadDefaultZoom() : 1f;
	}

	/**
	 * Zooms by factor about the point (x, y) of the view (fractions of its size), keeping the
	 * part of the page under that point in place. With elastic the zoom may run past its limits
	 * by ELASTIC_ZOOM until bounceBackZoom.
	 */
	public void zoom(float factor, float x, float y, boolean elastic) {
		float min = getDefaultZoom();
		float max = min * MAX_ZOOM_FACTOR;
		if (elastic) {
			// E.g. a default of 1 allows 1 to 4, or 0.75 to 5 while elastic.
			min *= 1f - ELASTIC_ZOOM;
			max *= 1f + ELASTIC_ZOOM;
		}
		zoomAbout(Math.max(min, Math.min(max, mState.getZoom() * factor)), x, y);
		mState.notifyObservers();
	}

	private void zoomAbout(float zoom, float x, float y) {
		float aq = aspectQuotient();
		float prevZoomX = mState.getZoomX(aq);
		float prevZoomY = mState.getZoomY(aq);
		mState.setZoom(zoom);
		// Moves the pan by the change in half-span at x, so the page point under x stays put: with
		// x = 1 and zoomX going from 1 to 2, the pan gains 0.5 × (1 - 0.5) = 0.25 and goes from
		// 0.5 to 0.75, and the point under the right edge stays at 0.75 + 0.5 / 2 = 1.
		mState.setPanX(mState.getPanX() + (x - 0.5f) * (1f / prevZoomX - 1f / mState.getZoomX(aq)));
		mState.setPanY(mState.getPanY() + (y - 0.5f) * (1f / prevZoomY - 1f / mState.getZoomY(aq)));
		mZoomFocusX = x;
		mZoomFocusY = y;
		updatePanLimits();
	}

	/**
	 * Pans by (dx, dy), fractions of the view's size. Sideways the page follows freely; up and
	 * down it stops at its edges.
	 */
	public void pan(float dx, float dy) {
		float aq = aspectQuotient();
		// Dividing by zoom makes the page follow the finger at any zoom; x is not clamped here,
		// only step springs it back.
		mState.setPanX(mState.getPanX() + dx / mState.getZoomX(aq));
		mState.setPanY(Math.max(mPanMinY, Math.min(mPanMaxY, mState.getPanY() + dy / mState.getZoomY(aq))));
		mState.notifyObservers();
	}

	private static float maxPanDelta(float zoom) {
		// Half the view less half the span the page fills: zoom 2 gives 0.25, so the pan runs from
		// 0.25 to 0.75; at zoom 1 or below it is 0 and the pan stays at 0.5.
		return Math.max(0f, 0.5f * ((zoom - 1f) / zoom));
	}

	/**
	 * The pan that keeps the page on screen at the current zoom; in a spread, the side toward the
	 * partner page reaches over it as far as getExceedPanLimit allows.
	 */
	public void updatePanLimits() {
		float aq = aspectQuotient();
		float dx = maxPanDelta(mState.getZoomX(aq));
		float dy = maxPanDelta(mState.getZoomY(aq));
		mPanMinX = 0.5f - dx;
		mPanMaxX = 0.5f + dx;
		mPanMinY = 0.5f - dy;
		mPanMaxY = 0.5f + dy;
		// In a spread, getExceedPanLimit widens one side: the max on the left page, the min
		// otherwise. max and min only ever widen the limits, and NaN or infinite values are
		// ignored.
		if (mAspectQuotient != null && mAspectQuotient.mSpreadViewMode != BookIssueConfig.POSITION_FULL) {
			float exceed = mAspectQuotient.getExceedPanLimit(mState.getZoom());
			if (!Float.isNaN(exceed) && !Float.isInfinite(exceed)) {
				if (mAspectQuotient.mSpreadViewMode == BookIssueConfig.POSITION_LEFT) {
					mPanMaxX = Math.max(mPanMaxX, exceed);
				} else {
					mPanMinX = Math.min(mPanMinX, exceed);
				}
			}
		}
	}

	/** Starts a fling with the given speed, in view widths and heights per second. */
	public void startFling(float vx, float vy) {
		mVelocityX = vx;
		mVelocityY = vy;
		updatePanLimits();
		startStepping();
	}

	public void stopFling() {
		// Cancels the pending frame and drops any zoom target, so an animated zoom stops where it
		// is.
		mHandler.removeCallbacks(mStep);
		mFling = false;
		mVelocityX = mVelocityY = 0f;
		mZoomTarget = Float.NaN;
	}

	/** Whether the page is still moving by itself: a fling, a bounce or an animated zoom. */
	public boolean isFling() {
		return mFling;
	}

	/** Animates the zoom to the given value about the point (x, y) of the view. */
	public void startZooming(float zoom, float x, float y) {
		mZoomTarget = zoom;
		mZoomFocusX = x;
		mZoomFocusY = y;
		startStepping();
	}

	/** Brings a zoom that overshot its limits back into them. */
	public void bounceBackZoom() {
		float min = getDefaultZoom();
		float max = min * MAX_ZOOM_FACTOR;
		float zoom = mState.getZoom();
		if (zoom < min || zoom > max) {
			// Animates to the nearest limit about the last zoom focus.
			startZooming(Math.max(min, Math.min(max, zoom)), mZoomFocusX, mZoomFocusY);
		}
	}

	/** A double tap zooms in to twice the default, or back to the default when zoomed in. */
	public float getNewZoomOnDoubleTap(float zoom) {
		float defaultZoom = getDefaultZoom();
		// The 5% margin treats a zoom just above the default as the default: with default 1, a
		// zoom of 1.04 goes to 2 and 1.2 goes back to 1.
		return zoom > defaultZoom * 1.05f ? defaultZoom : defaultZoom * DOUBLE_TAP_ZOOM_FACTOR;
	}

	public void setOneFingerZoomMode(boolean on, float startX, float startY) {
		mState.setOneFingerZoomMode(on, startX, startY);
		mState.notifyObservers();
	}

	public float getPageChangeVelocity() {
		return PAGE_CHANGE_VELOCITY;
	}

	/**
	 * Landscape needs a shorter drag: 20% of the width instead of 30%.
	 */
	public float getPageChangeFactor() {
		return mOrientation == Configuration.ORIENTATION_LANDSCAPE ? PAGE_CHANGE_FACTOR_LANDSCAPE : PAGE_CHANGE_FACTOR_PORTRAIT;
	}

	private float pageLeft() {
		float width = mAspectQuotient.mViewWidth;
		// Left edge of the page in view pixels: e.g. width 1000, zoomX 2 and pan 0.5 give 500 -
		// 1000 = -500.
		return width / 2 - width * mState.getZoomX(aspectQuotient()) * mState.getPanX();
	}

	private float pageTop() {
		float height = mAspectQuotient.mViewHeight;
		return height / 2 - height * mState.getZoomY(aspectQuotient()) * mState.getPanY();
	}

	/**
	 * Where a rect of the page picture (pictureWidth by pictureHeight pixels) lies on the view at
	 * the current zoom and pan.
	 */
	public void getMappedRectOnScreen(Rect area, Rect out, int pictureWidth, int pictureHeight) {
		// Scale is view pixels per picture pixel; the rect is then offset by the page's top-left
		// corner and rounded.
		float scaleX = mAspectQuotient.mViewWidth * mState.getZoomX(aspectQuotient()) / pictureWidth;
		float scaleY = mAspectQuotient.mViewHeight * mState.getZoomY(aspectQuotient()) / pictureHeight;
		float left = pageLeft();
		float top = pageTop();
		out.set(Math.round(left + area.left * scaleX), Math.round(top + area.top * scaleY),
				Math.round(left + area.right * scaleX), Math.round(top + area.bottom * scaleY));
	}

	/** The x of the image (imageWidth pixels wide) under the view's x. */
	public int calcTapOnImageX(float tapX, int imageWidth) {
		// Continuing the pageLeft example, a tap at 500 gives (500 + 500) / 2000, half of
		// imageWidth; taps left of the page give negative values, and the cast truncates toward
		// zero.
		return (int) ((tapX - pageLeft()) / (mAspectQuotient.mViewWidth * mState.getZoomX(aspectQuotient())) * imageWidth);
	}

	public int calcTapOnImageY(float tapY, int imageHeight) {
		return (int) ((tapY - pageTop()) / (mAspectQuotient.mViewHeight * mState.getZoomY(aspectQuotient())) * imageHeight);
	}

	private void startStepping() {
		// Starts the loop only if it is not running, since one posted step per frame is enough.
		if (!mFling) {
			mFling = true;
			mLastFrame = SystemClock.uptimeMillis();
			mHandler.postDelayed(mStep, FRAME_MILLIS);
		}
	}

	private static float springBack(float pan, float min, float max, float dt) {
		float target = Math.max(min, Math.min(max, pan));
		// Each frame closes SPRING × dt of the gap, about 19% at 16 ms, and snaps to the limit
		// within REST_DISTANCE; inside the limits the target equals the pan and nothing moves.
		float next = pan + (target - pan) * Math.min(1f, SPRING * dt);
		return Math.abs(target - next) < REST_DISTANCE ? target : next;
	}

	private void step() {
		long now = SystemClock.uptimeMillis();
		// Clamped to 1 to 50 ms so a late frame does not make a big jump.
		float dt = Math.max(0.001f, Math.min(0.05f, (now - mLastFrame) / 1000f));
		mLastFrame = now;

		if (!Float.isNaN(mZoomTarget)) {
			float zoom = mState.getZoom();
			// Closes ZOOM_SPEED × dt of the gap, about 16% per 16 ms frame, and snaps to the
			// target within 0.1% of it.
			float next = zoom + (mZoomTarget - zoom) * Math.min(1f, ZOOM_SPEED * dt);
			if (Math.abs(mZoomTarget - next) < 0.001f * mZoomTarget) {
				next = mZoomTarget;
				mZoomTarget = Float.NaN;
			}
			zoomAbout(next, mZoomFocusX, mZoomFocusY);
		}

		float aq = aspectQuotient();
		// Velocity is in view sizes per second, so dividing by zoom turns it into pan units.
		float panX = mState.getPanX() + mVelocityX * dt / mState.getZoomX(aq);
		float panY = mState.getPanY() + mVelocityY * dt / mState.getZoomY(aq);
		// Speed falls by a factor of e^(-4) per second, to about 2%.
		float decay = (float) Math.exp(-FRICTION * dt);
		// Reaching a limit stops the motion on that axis; springBack then pulls the pan back
		// inside.
		mVelocityX = (panX < mPanMinX || panX > mPanMaxX) ? 0f : mVelocityX * decay;
		mVelocityY = (panY < mPanMinY || panY > mPanMaxY) ? 0f : mVelocityY * decay;
		mState.setPanX(springBack(panX, mPanMinX, mPanMaxX, dt));
		mState.setPanY(springBack(panY, mPanMinY, mPanMaxY, dt));

		boolean moving = Math.abs(mVelocityX) > REST_VELOCITY || Math.abs(mVelocityY) > REST_VELOCITY;
		boolean inside = mState.getPanX() >= mPanMinX && mState.getPanX() <= mPanMaxX
				&& mState.getPanY() >= mPanMinY && mState.getPanY() <= mPanMaxY;
		// Stops only when the motion is slow, the pan is inside the limits and there is no zoom
		// target; otherwise it schedules the next frame.
		if (!moving && inside && Float.isNaN(mZoomTarget)) {
			mVelocityX = mVelocityY = 0f;
			mFling = false;
		} else {
			mHandler.postDelayed(mStep, FRAME_MILLIS);
		}
		mState.notifyObservers();
	}
}
