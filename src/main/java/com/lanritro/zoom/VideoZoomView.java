/*
 * A VideoView laid over a region of a zoomable page and re-laid out whenever the shared ZoomState
 * changes. It plays a clip from a URL, or from local storage through a local streaming server
 * started on a background thread. The config constructor reads placement, source and options from
 * a JSON action. tapOn toggles play and pause, keeping the resume point in mPosition. While
 * stopped, dispatchDraw overlays a play or pause icon, and each start and stop is reported to the
 * analytics logger.
 */
package com.lanritro.zoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lanritro.activity.PubReader;
import com.lanritro.content.BookIssueConfig;
import com.lanritro.content.ContentStore;
import com.lanritro.content.SourceDict;
import com.lanritro.content.XBookPortalProtocol;
import com.lanritro.ioutil.StreamingHttpServer;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class VideoZoomView extends VideoView implements Observer, AreaTapAndPause, View.OnTouchListener {
	private DynamicZoomControl mZoomControl;
	private ZoomState mState;
	private String mVideoPath;
	/**
	 * Region in page coordinates; mMappedVideoRect holds its current on-screen position,
	 * recomputed in update.
	 */
	private Rect mInitRect;
	private Rect mMappedVideoRect;
	public JSONObject mAreaAction;
	private SourceDict mSourceDict;
	/**
	 * Resume point in milliseconds; 0 means start over, which also selects the play icon rather
	 * than the pause icon.
	 */
	private int mPosition;
	public boolean mAutoStart = false;
	public boolean mLoop = false;
	/**
	 * Own playing flag, set before start so the icon is hidden even before the player reports
	 * playing.
	 */
	private boolean mIsPlaying;
	private final Paint mPaint = new Paint( Paint.FILTER_BITMAP_FLAG );
	/**
	 * Written by the server thread and read on the UI thread in tapOn and stopServer.
	 */
	volatile StreamingHttpServer mServer;
	private Context mContext;
	private int mPictureWidth;
	private int mPictureHeight;
	Rect playClipSrcRect = new Rect();
	Rect pauseClipSrcRect = new Rect();

	/**
	 * Only this constructor attaches a MediaController; it sets no region, source or listeners.
	 */
	public VideoZoomView( Context context ) {
		super( context );
		mPosition = 0;
		mContext = context;
		setController( context );
	}

	public VideoZoomView( Context context, JSONObject actionConfig, int pictureWidth, int pictureHeight, int pictureLeft ) {
		super( context );
		mPosition = 0;
		mContext = context;
		mPictureWidth = pictureWidth;
		mPictureHeight = pictureHeight;
		playClipSrcRect.set( 0, 0, ContentStore.mPlayIcon.getWidth(), ContentStore.mPlayIcon.getHeight() );
		pauseClipSrcRect.set( 0, 0, ContentStore.mPauseIcon.getWidth(), ContentStore.mPauseIcon.getHeight() );

		mAreaAction = actionConfig;
		// Missing keys read as 0. Left 100 on a picture at x 768 with width 400 gives left 868,
		// right 1268.
		int left = actionConfig.optInt( BookIssueConfig.ISSUE_CONFIG_KEY_LEFT );
		left += pictureLeft;
		int top = actionConfig.optInt( BookIssueConfig.ISSUE_CONFIG_KEY_TOP );
		int right = left + actionConfig.optInt( BookIssueConfig.ISSUE_CONFIG_KEY_WIDTH );
		int bottom = top + actionConfig.optInt( BookIssueConfig.ISSUE_CONFIG_KEY_HEIGHT );
		mSourceDict = new SourceDict( actionConfig.optJSONObject( BookIssueConfig.ISSUE_CONFIG_KEY_SOURCE ) );

		// URL sources play directly; otherwise the file path is resolved from the current book
		// issue.
		if ( mSourceDict.mUrl != null ) {
			mVideoPath = mSourceDict.mUrl;
		} else {
			mVideoPath = ContentStore.mCurrentBookIssueData.getActionSourcePath( mSourceDict.mFilename, false );
		}

		//read option for auto start
		JSONObject option = actionConfig.optJSONObject( BookIssueConfig.ISSUE_CONFIG_KEY_OPTION );
		if ( option != null ) {
			this.mAutoStart = option.optBoolean( BookIssueConfig.ISSUE_CONFIG_KEY_AUTO_START );
			this.mLoop = option.optBoolean( BookIssueConfig.ISSUE_CONFIG_KEY_LOOP );
		}

		// local data is served through a streaming server, which decrypts it when encrypted
		// data from url does not go to this section
		if ( mSourceDict.mUrl == null ) {
			// The server starts off the UI thread; on IOException it stays null or not alive, so
			// tapOn ignores taps.
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						// AES128 encryption passes a key derived from the item id, any other
						// code passes null.
						mServer = new StreamingHttpServer( mVideoPath, mSourceDict.mEncryption == SourceDict.ENC_AES128 ? XBookPortalProtocol.getAESKey( ContentStore.mCurrentBookIssueData.getItemId() ) : null, mContext );
						mServer.start();
					} catch ( IOException e ) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		}
		// Auto start is just a tap 500 ms after construction; if the local server is not alive
		// yet, that tap does nothing.
		if ( mAutoStart ) {
			postDelayed( new Runnable() {

				@Override
				public void run() {
					tapOn();
				}
			}, 500 );
		}
		setOnCompletionListener( new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion( MediaPlayer mp ) {
				// The loop starts again from the beginning, not from a point saved by an earlier
				// pause.
				if ( mLoop ) {
					// The loop starts again from the beginning, not from a point saved by an
					// earlier pause.
					mPosition = 0;
					ContentStore.mAnalyticLogger.play_video( 0, mVideoPath );
					tapOn();
					mIsPlaying = true;
				} else {
					mPosition = 0;
					ContentStore.mAnalyticLogger.stop_video( 0, mVideoPath );
					invalidate();
					mIsPlaying = false;
				}
			}
		} );
		mInitRect = new Rect( left, top, right, bottom );
		mMappedVideoRect = new Rect();
		setOnTouchListener( this );
	}

	private void setController( Context context ) {
		MediaController mediaController = new MediaController( context );
		mediaController.setAnchorView( this );// setAnchorView：设置将控制器显示在哪个控件的旁边
		setMediaController( mediaController ); // Sets the playback controller.
	}

	@Override
	public boolean onTouch( View v, MotionEvent event ) {
		int action = event.getAction();
		if ( action == MotionEvent.ACTION_DOWN ) {
			tapOn();
		}
		return true;
	}

	public void tapOn() {
		// Pausing records the position so the next tap resumes there and the pause icon is drawn.
		if ( isPlaying() ) {
			ContentStore.mAnalyticLogger.stop_video( 0, mVideoPath );
			pause();
			mPosition = getCurrentPosition();
			mIsPlaying = false;
		} else {
			//set videopath once video is tapped (start video only when user clicks video action)
			if ( mSourceDict.mUrl != null ) {
				super.setVideoPath( mVideoPath );
			} else {
				// Local sources need a running server; otherwise the tap is dropped before
				// anything changes.
				if ( mServer == null || !mServer.isAlive() )
					return;
				// The path is set again on every play tap, which reloads the source. That is why
				// the saved position is reapplied by seekTo when the current position reads 0.
				super.setVideoPath( mServer.makeUri() );
			}
			( (PubReader)mContext ).pauseOtherMediaViews( this );
			//when video played first time (currentposition == 0) and the mPosition is -1 (not started), then it needn't to seekTo( mPosition ). 
			if ( getCurrentPosition() == 0 ) {
				if ( mPosition != -1 )
					seekTo( mPosition );
				mIsPlaying = true;
				ContentStore.mAnalyticLogger.play_video( 0, mVideoPath );
				start();
			} else {
				mIsPlaying = true;
				ContentStore.mAnalyticLogger.play_video( 0, mVideoPath );
				start();
			}
		}
		// Redraw so the overlay icon matches the new state.
		invalidate();
	}

	@Override
	public void stopAndRecordPause() {
		stopPlayback();
	}

	@Override
	public void stopPlayback() {
		Log.i( "video z view", "stopplayback()" );
		// The position is saved only if playback was running; the base class then releases the
		// player.
		if ( isPlaying() ) {
			mPosition = getCurrentPosition();
			ContentStore.mAnalyticLogger.stop_video( 0, mVideoPath );
		}
		super.stopPlayback();
		mIsPlaying = false;
	}

	@Override
	public void stopServer() {
		Log.i( "video z view", "stopserver()" );
		if ( mServer != null && mServer.isAlive() ) {
			mServer.shutdown();
		}
	}

	/**
	 * Moves the observer registration to the new state so only the current one triggers update.
	 */
	public void setZoomState( ZoomState state ) {
		if ( mState != null )
			mState.deleteObserver( this );
		mState = state;
		if ( mState != null )
			mState.addObserver( this );
	}

	@Override
	public void setZoomControl( DynamicZoomControl zoomControl ) {
		mZoomControl = zoomControl;
		setZoomState( mZoomControl == null ? null : mZoomControl.getZoomState() );
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
		super.onSizeChanged( w, h, oldw, oldh );
		// Re-runs the layout so the view follows the zoom mapping after a size change.
		update( null, null );
	}

	@Override
	public void update( Observable observable, Object data ) {
		// Maps the page rectangle to screen coordinates using the picture size and lays the view
		// out exactly there.
		mZoomControl.getMappedRectOnScreen( mInitRect, mMappedVideoRect, mPictureWidth, mPictureHeight );
		layout( mMappedVideoRect.left, mMappedVideoRect.top, mMappedVideoRect.right, mMappedVideoRect.bottom );
	}

	@Override
	protected void dispatchDraw( Canvas canvas ) {
		super.dispatchDraw( canvas );
		if ( !isPlaying() && !mIsPlaying ) {
			// The icon is a square half the shorter side, centred: a 400x300 view gives side 150
			// at 125,75 to 275,225.
			int width = Math.min( mMappedVideoRect.width(), mMappedVideoRect.height() ) >> 1;
			Rect userClip = new Rect( ( mMappedVideoRect.width() - width ) >> 1, ( mMappedVideoRect.height() - width ) >> 1, ( ( mMappedVideoRect.width() - width ) >> 1 ) + width, ( ( mMappedVideoRect.height() - width ) >> 1 ) + width );
			if ( mPosition == 0 )
				canvas.drawBitmap( ContentStore.mPlayIcon, playClipSrcRect, userClip, mPaint );
			else
				canvas.drawBitmap( ContentStore.mPauseIcon, pauseClipSrcRect, userClip, mPaint );
		}
	}
}
