/*
 * Turns raw touches on a zoomable view into gestures on a DynamicZoomControl: single tap,
 * double-tap zoom, long-press one-finger zoom, pan with fling, two-finger pinch zoom, and
 * next/previous page triggers on an ImageZoomView. onTouch is the single entry point. It feeds
 * every event to a VelocityTracker and moves a Mode state machine. Two runnables posted on the
 * view decide, after a delay, whether a press became a long press and whether a tap stayed single.
 * setZoomControl must be called before events arrive, since onTouch uses the control directly. The
 * registered tap and clear actions run on the activity's UI thread.
 */
package com.lanritro.zoom;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

public class LongPressZoomListener implements View.OnTouchListener {
	private static final long VIBRATE_TIME = 50;
	private DynamicZoomControl mZoomControl;
	private final Vibrator mVibrator;
	private Activity mActivity;
	private Runnable mTapAction; // invoked when a single tap is confirmed
	private Runnable mClearAction; // invoked when a zoom gesture starts
	private float justFingerWidth;

	// the maximum velocity to initiate a fling, as measured in pixels per second.
	private final int mScaledMaximumFlingVelocity;
	private final int mScaledTouchSlop;
	private final int mLongPressTimeout;
	private final int mDoubleTapTimeout;
	/**
	 * Multiplier on the touch slop: once the finger is this many slops away vertically from the
	 * down point, mPreviousTriggered is reset.
	 */
	private final int mYtimeTouchSlop = 6;
	
	private VelocityTracker mVelocityTracker;

	private float mDownX;
	private float mDownY;
	private float mDualFingerDownX;
	private float mDualFingerDownY;
	private float mX;
	private float mY;
	private float mTapX;
	private float mTapY;

	private boolean mStopFlingClick;
	/**
	 * Passed to the page-change checks and set true after one fires; taps, one-finger zoom moves,
	 * two-finger events and large vertical moves reset it.
	 */
	private boolean mPreviousTriggered;
	
	private Mode mMode = Mode.UNDEFINED;
	
	/**
	 * Posted on each down and removed on up, other actions, or a move beyond slop; when it
	 * survives the long-press timeout, it switches to ZOOM anchored at the down point, unless the
	 * down only stopped a fling or a pinch is active.
	 */
	private final Runnable mLongPressRunnable = new Runnable() {
		public void run() {
			if ( !mStopFlingClick &&  mMode != Mode.DUALFINGERZOOM ) {
				mMode = Mode.ZOOM;
				mVibrator.vibrate( VIBRATE_TIME );
				if ( mZoomControl != null )
					mZoomControl.setOneFingerZoomMode( true, mDownX, mDownY );
				if ( mActivity != null && !mActivity.isFinishing() && mClearAction != null )
					mActivity.runOnUiThread( mClearAction );
			}
		}
	};

	/**
	 * Runs one double-tap timeout after a first tap; the tap counts as single only if no second up
	 * cleared mFinishFirstTap and no new touch is in progress (the tracker is null between up and
	 * the next event).
	 */
	private final Runnable mFirstTapExpireRunnable = new Runnable() {
		public void run() {
			if ( mFinishFirstTap && mVelocityTracker == null && !mStopFlingClick ) {
				if ( mActivity != null && !mActivity.isFinishing() && mTapAction != null ) {
					mTapX = mDownX;
					mTapY = mDownY;
					mActivity.runOnUiThread( mTapAction );
				}
			}
			mFinishFirstTap = false;
		}
	};

	private boolean mFinishFirstTap = false;

	public LongPressZoomListener( final Activity context ) {
		super();
		mLongPressTimeout = ViewConfiguration.getLongPressTimeout();
		mDoubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
		mScaledTouchSlop = ViewConfiguration.get( context )
				.getScaledTouchSlop();
		mScaledMaximumFlingVelocity = ViewConfiguration.get( context ).getScaledMaximumFlingVelocity();

		mVibrator = (Vibrator)context.getSystemService( Context.VIBRATOR_SERVICE );
		mActivity = context;
	}

	public void setZoomControl( DynamicZoomControl zoomControl ) {
		mZoomControl = zoomControl;
	}

	public boolean onTouch( View view, MotionEvent event ) {
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		final int viewWidth = view.getWidth();
		final int viewHeight = view.getHeight();

		if ( mVelocityTracker == null ) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement( event );
		// Two-finger events bypass the action switch: the first records the centre and finger span
		// and enters DUALFINGERZOOM, later ones zoom by 20 to the power of span change over screen
		// diagonal; on a 1080x1920 view (diagonal about 2203) spreading by 220 px gives about
		// 1.35.
		if ( event.getPointerCount() == 2 ) {
			if ( mMode == Mode.DUALFINGERZOOM ) {
				float cx = ( event.getX( 0 ) + event.getX( 1 ) ) / 2;
				float cy = ( event.getY( 0 ) + event.getY( 1 ) ) / 2; // 双指中心点
				// Centre movement since the last event as a fraction of view size, negated so the
				// content follows the fingers.
				float panx = ( cx - mX ) / viewWidth;
				float pany = ( cy - mY ) / viewHeight;
				float fingerwidth = (float)Math.hypot( event.getX( 0 ) - event.getX( 1 ), event.getY( 0 ) - event.getY( 1 ) );
				float scrdia = (float)Math.hypot( viewWidth, viewHeight ); // 屏幕对角线的长度
				mZoomControl.zoom( (float)Math.pow( 20, ( fingerwidth - justFingerWidth ) / scrdia ), cx / viewWidth, cy / viewHeight, true );
				mZoomControl.pan( -panx, -pany );
				justFingerWidth = fingerwidth;
				mX = cx;
				mY = cy;
			} else {
				mDualFingerDownX = ( event.getX( 0 ) + event.getX( 1 ) ) / 2;
				mDualFingerDownY = ( event.getY( 0 ) + event.getY( 1 ) ) / 2;
				mX = mDualFingerDownX;
				mY = mDualFingerDownY;
				justFingerWidth = (float)Math.hypot( event.getX( 0 ) - event.getX( 1 ), event.getY( 0 ) - event.getY( 1 ) );
				mMode = Mode.DUALFINGERZOOM;
				if ( mActivity != null && !mActivity.isFinishing() && mClearAction != null )
					mActivity.runOnUiThread( mClearAction );
			}
			mPreviousTriggered = false;
			return true;
		}
		switch ( action ) {
		case MotionEvent.ACTION_DOWN:
			// A down that halts a running fling is remembered so neither long press nor tap fires
			// for it.
			mStopFlingClick = mZoomControl.isFling();
			mZoomControl.stopFling(); // 在滑动时按下 停止滑动
			view.postDelayed( mLongPressRunnable, mLongPressTimeout );
			mDownX = x;
			mDownY = y;
			mX = x;
			mY = y;
			view.setPressed( true );
			break;

		case MotionEvent.ACTION_UP:
			// Velocities in pixels per second, capped at the platform maximum fling velocity.
			mVelocityTracker.computeCurrentVelocity( 1000, mScaledMaximumFlingVelocity );
			// UNDEFINED at up means no move beyond slop and no long press. A second up inside the
			// double-tap timeout zooms about the down point. A first up arms the expiry runnable.
			if ( mMode == Mode.UNDEFINED ) {
				if ( mFinishFirstTap ) {
					mFinishFirstTap = false;
					view.removeCallbacks( mFirstTapExpireRunnable );
					float zoom = mZoomControl.getZoomState().getZoom();
					zoom = mZoomControl.getNewZoomOnDoubleTap( zoom );
					mZoomControl.startZooming( zoom, mDownX / viewWidth, mDownY / viewHeight );
					if ( mActivity != null && !mActivity.isFinishing() && mClearAction != null )
						mActivity.runOnUiThread( mClearAction );
				} else {
					mFinishFirstTap = true;
					view.postDelayed( mFirstTapExpireRunnable, mDoubleTapTimeout );
				}
				mPreviousTriggered = false;
			} else if ( mMode == Mode.PAN ) {
				// Fling speed is normalised by view size; vertical fling is dropped while zoom is
				// at or below 1.
				mZoomControl.startFling( -mVelocityTracker.getXVelocity() / viewWidth, mZoomControl.getZoomState().getZoom() <= 1.0f ? 0f :
					-mVelocityTracker.getYVelocity() / viewHeight );
				// A fast leftward fling or a left drag longer than the page-change factor times
				// the width asks for the next page. The mirrored test below asks for the previous
				// one.
				if ( mVelocityTracker.getXVelocity() < -mZoomControl.getPageChangeVelocity() || mDownX - x > viewWidth * mZoomControl.getPageChangeFactor() ) {
					( (ImageZoomView)view ).checkTriggerNextBitmap( false, mPreviousTriggered );
					mPreviousTriggered = true;
				}
				if ( mVelocityTracker.getXVelocity() > mZoomControl.getPageChangeVelocity() || x - mDownX > viewWidth * mZoomControl.getPageChangeFactor() ) {
					( (ImageZoomView)view ).checkTriggerPrevBitmap( false, mPreviousTriggered );
					mPreviousTriggered = true;
				}
			} else
				mZoomControl.startFling( 0f, 0f );
			// Every up clears the tracker and leaves one-finger zoom, bounce-back and mode reset
			// in place for the next gesture.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			view.removeCallbacks( mLongPressRunnable );
			mZoomControl.setOneFingerZoomMode( false, 0, 0 ); // 退出单指缩放模式
			mZoomControl.bounceBackZoom(); // 手动回弹
			mMode = Mode.UNDEFINED;
			view.setPressed( false );
			view.invalidate();
			break;

		case MotionEvent.ACTION_MOVE:
			float panx = ( x - mX ) / viewWidth;
			float pany = ( y - mY ) / viewHeight;
			if ( mMode == Mode.ZOOM ) {
				// Zoom follows vertical movement since the last event: moving up by 10% of the
				// height multiplies zoom by 20^0.1, about 1.35, around the down point.
				float zoom = (float)Math.pow( 20, -pany );
				mZoomControl.zoom( zoom, mDownX / viewWidth, mDownY / viewHeight, false );
				mPreviousTriggered = false;
			} else if ( mMode == Mode.PAN ) {
				mZoomControl.pan( -panx, mZoomControl.getZoomState().getZoom() <= 1.0f ? 0f : -pany );
			} else if ( mMode != Mode.DUALFINGERZOOM ) {
				float dx = mDownX - x;
				float dy = mDownY - y;
				float dist = (float)Math.hypot( dx, dy );
				// Leaving the slop circle makes the gesture a pan and cancels both the pending
				// long press and any pending double tap.
				if ( dist >= mScaledTouchSlop ) {
					mFinishFirstTap = false;
					view.removeCallbacks( mLongPressRunnable );
					mZoomControl.setOneFingerZoomMode( false, 0, 0 ); // 退出单指缩放模式
					mMode = Mode.PAN;
				}
			}
			if ( Math.abs( mDownY - y ) >= mScaledTouchSlop * mYtimeTouchSlop ) {
				mPreviousTriggered = false; // reset once the finger moved far vertically from the down point
			}
			// Stored after every move so the next move's deltas are incremental.
			mX = x;
			mY = y;
			break;

		// Other actions drop the tracker and the long press but keep DUALFINGERZOOM, so only the
		// final up clears it.
		default:
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			view.removeCallbacks( mLongPressRunnable );
			if ( mMode != Mode.DUALFINGERZOOM ) {
				mMode = Mode.UNDEFINED;
			}
			break;
		}
		return true;
	}

	/**
	 * cancel the pending long-press action, if any.
	 */
	public void cancelLongPress( View v ) {
		v.removeCallbacks( mLongPressRunnable );
	}

	/**
	 * CANCEL skips tap handling at up and ends with a zero fling, unless a later move beyond slop
	 * turns it into PAN first.
	 */
	public void forceToCancel() {
		mMode = Mode.CANCEL;
	}

	/**
	 * Maps the point saved when the last single tap was confirmed.
	 */
	public int getTapOnImageX( int imageWidth ) {
		return mZoomControl.calcTapOnImageX( mTapX, imageWidth );
	}

	public int getTapOnImageY( int imageHeight ) {
		return mZoomControl.calcTapOnImageY( mTapY, imageHeight );
	}

	public void registerTapAction( Runnable runner ) {
		mTapAction = runner;
	}

	public void registerClearAction( Runnable runner ) {
		mClearAction = runner;
	}

	/**
	 * Both actions are null-checked before running, so clearing them just silences taps and
	 * clears.
	 */
	public void unregisterAction() {
		mTapAction = null;
		mClearAction = null;
	}

	private enum Mode {
		UNDEFINED, PAN, ZOOM, DUALFINGERZOOM, CANCEL
	}
}
