/*
 * Places a tappable button over one action area of a page picture, built from a JSON area
 * description, and keeps it aligned with the page as the zoom changes. The constructor reads
 * position, source, type and options, and starts a local streaming server on a background thread
 * for file sources. Clicks and long clicks run tapOn, which opens a link, jumps to another page,
 * launches a video player or toggles an inline audio player, according to the type. The context
 * must be a PubReader activity, since tapOn casts it. setZoomControl must be called before the
 * first size change, because update relies on the zoom control.
 */
package com.lanritro.zoom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lanritro.activity.InAppBrowser;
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

public class ActionView
extends ImageButton
implements Observer, AreaTapAndPause, View.OnLongClickListener, View.OnClickListener {
	
	/**
	 * Action kinds chosen from the area's type string; any other string leaves mType at 0, for
	 * which tapOn does nothing.
	 */
	private static final int   TYPE_BROWSER			= 100;
	private static final int   TYPE_NAVIGATION		= 101;
	private static final int   TYPE_FULLSCREEN_VIDEO= 102;
	private static final int   TYPE_EMBEDDED_AUDIO	= 103;
	
	/* Members */
	private Context 				mContext;
	private ZoomState				mState;
	private DynamicZoomControl		mZoomControl;

	private int  					mType;
	private SourceDict				mSourceDict		= null;
	/**
	 * Size of the page picture, passed with mInitRect to the zoom control to map the area onto the
	 * screen.
	 */
	private int 					mPictureWidth;
	private int 					mPictureHeight;

	/**
	 * Media location: the source URL as given or, for a file source, its local path, which the
	 * streaming server reads.
	 */
	private String	 				mAVPath			= null;
	private MediaPlayer				mMediaPlayer	= null;
	private boolean					mAutoStart		= false;
	private boolean					mLoop			= false;
	
	/**
	 * Whole-bitmap source rect of the overlay image, set once the bitmap loads.
	 */
	private Rect					mOverlaySrcRect	= new Rect();
	private Bitmap					mOverlayBitmap	= null;
	private boolean					mExclusivePlay	= false;
	private final Paint 			mPaint			= new Paint(Paint.FILTER_BITMAP_FLAG);

	/* Init size */
	private Rect					mInitRect;
	/**
	 * The area in picture coordinates (mInitRect) and its current on-screen counterpart, which
	 * each update rewrites and uses as this view's layout bounds.
	 */
	private Rect					mMappedAreaRect;
		
	/* Web server */
	StreamingHttpServer mServer;
	
	public ActionView(Context c) 
	{
		super(c);
		
		mContext = c;
		// Half-opaque image (alpha 0x80 of 0xFF) over the highlight background, so the page shows
		// through.
		setAlpha(0x80);
		setBackgroundResource(ContentStore.drawable_highlight_area);
	}
	
	public ActionView(Context c, JSONObject areaAction, int width, int height, int pageleft) 
	{
		this(c);
		
		mPictureWidth 	= width;
		mPictureHeight	= height;

		int left 	= areaAction.optInt(BookIssueConfig.ISSUE_CONFIG_KEY_LEFT);
		// Only left gets the page offset, and right is built from the shifted left, so the whole
		// rect moves sideways: left 10, width 100 and pageleft 500 give 510 to 610.
		left		+= pageleft;
		
		int top 	= areaAction.optInt(BookIssueConfig.ISSUE_CONFIG_KEY_TOP);
		int right	= left + areaAction.optInt(BookIssueConfig.ISSUE_CONFIG_KEY_WIDTH);
		int bottom 	= top + areaAction.optInt(BookIssueConfig.ISSUE_CONFIG_KEY_HEIGHT);
		
		mSourceDict	= new SourceDict(areaAction.optJSONObject(BookIssueConfig.ISSUE_CONFIG_KEY_SOURCE));
		if (mSourceDict != null) {
			// A URL wins over a filename; the filename is resolved to a local path in the current
			// issue.
			if (mSourceDict.mUrl != null) {
				mAVPath = mSourceDict.mUrl;

			} else if (mSourceDict.mFilename != null) {
				mAVPath  = ContentStore.mCurrentBookIssueData.getActionSourcePath(mSourceDict.mFilename, false);
			}
		}
		
		String type		= areaAction.optString(BookIssueConfig.ISSUE_CONFIG_KEY_TYPE);
		mType			= type.equals(BookIssueConfig.ISSUE_CONFIG_TYPE_BROWSER)?	TYPE_BROWSER:
						  type.equals(BookIssueConfig.ISSUE_CONFIG_TYPE_NAVIGATION)?TYPE_NAVIGATION:
						  type.equals(BookIssueConfig.ISSUE_CONFIG_TYPE_FULLSCREEN_VIDEO)? TYPE_FULLSCREEN_VIDEO:
						  type.equals(BookIssueConfig.ISSUE_CONFIG_TYPE_AUDIO)? TYPE_EMBEDDED_AUDIO:
						  0;
		
		/* Initial and mapped area of the figure */
		mInitRect 		= new Rect(left,top,right,bottom);
		mMappedAreaRect = new Rect();
		
		JSONObject option = areaAction.optJSONObject(BookIssueConfig.ISSUE_CONFIG_KEY_OPTION);
	    if (option != null) {
			this.mAutoStart		= option.optBoolean(BookIssueConfig.ISSUE_CONFIG_KEY_AUTO_START, false);
			this.mLoop			= option.optBoolean(BookIssueConfig.ISSUE_CONFIG_KEY_LOOP, false);

			// The overlay is drawn, scaled and centred, by dispatchDraw for every type except
			// audio.
			if (option.has(BookIssueConfig.ISSUE_CONFIG_KEY_OVERLAY_IMAGE)) {
				SourceDict sd = new SourceDict(option.optJSONObject(BookIssueConfig.ISSUE_CONFIG_KEY_OVERLAY_IMAGE));
				if (sd != null) {
					mOverlayBitmap = ContentStore.mCurrentBookIssueConfig.getBitmapImageById(sd);
					mOverlaySrcRect.set(0, 0, mOverlayBitmap.getWidth(), mOverlayBitmap.getHeight());
				}
			}
	    }
		
		/* All filepaths for action resources processed above.
		 * Web server should point to valid resource objects */
		if (mSourceDict.mUrl == null) {
			// The local streaming server is started only for file sources, off the UI thread.
			// mServer is set later, so its users check it for null and isAlive. AES128 encryption
			// selects the AES key of the current issue's item; any other value passes null.
			Thread t = new Thread() {
				public void run() {
					try {
						mServer = new StreamingHttpServer(mAVPath, 
								(mSourceDict.mEncryption == SourceDict.ENC_AES128)?
									XBookPortalProtocol.getAESKey(ContentStore.mCurrentBookIssueData.getItemId()):null,
								mContext);
						mServer.start();
							
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			t.start();
		}
		
		setOnClickListener(this);
		setOnLongClickListener(this);

		/* Special GUI imagebutton for Audio */
		if (mType == TYPE_EMBEDDED_AUDIO) {
			this.setImageBitmap(ContentStore.mPlayIcon);
			this.setScaleType(ImageView.ScaleType.FIT_XY);

			if (this.mAutoStart == true) {
				// Autostart waits 500 ms; for a file source, if the server thread has not yet made
				// a live server, tapOn returns without playing.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						tapOn();
					}
				}, 500);
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    return super.onTouchEvent(event);
	}

	/*
	 * To work with OnClick
	 */
	@Override
	public void onClick(View v) {
		tapOn();
	}
	/**
	 * Both click and long click run tapOn; returning true consumes the long press, so no click
	 * follows it.
	 */
	@Override
	public boolean onLongClick(View v) {
		tapOn();
		return true;
	}
	
	/*
	 * Main action of the AREA
	 */
	private void tapOn () {
		// The link and video cases first ask the PubReader host to pause other media views; audio
		// does so only when mExclusivePlay is set.
		switch (mType) {
			case TYPE_NAVIGATION:
				((PubReader)mContext).pauseOtherMediaViews(this);
				if (mSourceDict != null) {
					
					if (mSourceDict.mUrl.indexOf("show://") >= 0) {
						int startIdx= mSourceDict.mUrl.indexOf("show://")+7;
						int hashIdx= mSourceDict.mUrl.indexOf('#');
						String itemId	= mSourceDict.mUrl.substring(startIdx, hashIdx);
						String pageid	= mSourceDict.mUrl.substring(hashIdx+1,mSourceDict.mUrl.length());
						
						((PubReader)mContext).bookNavigation(itemId,pageid);
						
					} else if (mSourceDict.mUrl.indexOf("http") >= 0) {
						
						// Any other URL containing http is logged and opened in the in-app browser
						// with a fade transition.
						ContentStore.mAnalyticLogger.area_link(0, mSourceDict.mUrl);

						/*
						 * Open HTML or External link in InAppBrowser ...
						 */		
						Intent inappbrowser = new Intent(mContext, InAppBrowser.class);
						inappbrowser.putExtra(InAppBrowser.URL, mSourceDict.mUrl);
						mContext.startActivity(inappbrowser);
						
						((Activity)mContext).overridePendingTransition(ContentStore.anim_fade, ContentStore.anim_hold);
					}
				}
				break;
				
			case TYPE_BROWSER:
				((PubReader)mContext).pauseOtherMediaViews(this);
				if (mSourceDict != null) {
					// Browser areas hand the URL to whichever app handles ACTION_VIEW, outside the
					// reader.
					ContentStore.mAnalyticLogger.area_link(0, mSourceDict.mUrl);

					mContext.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse(mSourceDict.mUrl)));
					((Activity)mContext).overridePendingTransition(ContentStore.anim_fade, ContentStore.anim_hold);
				}
				break;
				
			case TYPE_FULLSCREEN_VIDEO:
				((PubReader)mContext).pauseOtherMediaViews(this);
				if (mSourceDict != null) {
					Intent tostart = new Intent(Intent.ACTION_VIEW);
					ContentStore.mAnalyticLogger.play_video(0, this.mAVPath);

					// A remote video plays straight from its URL, while a file source streams
					// through the local server; if the server isn't live, the break leaves the
					// switch without launching anything.
					if (mSourceDict.mUrl != null) {
						tostart.setDataAndType(Uri.parse(mAVPath),"video/*");
					} else  {
						if (mServer != null && mServer.isAlive() == true) {
							tostart.setDataAndType(
									Uri.parse(mServer.makeUri()),
									"video/*");
						} else {
							break;
						}	
					}
					mContext.startActivity(tostart);
					((Activity)mContext).overridePendingTransition(ContentStore.anim_fade, ContentStore.anim_hold);
				}
				break;
			case TYPE_EMBEDDED_AUDIO:
				if (mExclusivePlay == true) {
					((PubReader)mContext).pauseOtherMediaViews(this);
				}
				
				// The first tap builds the player; later taps only toggle between pause and resume
				// on it.
				if (mMediaPlayer == null) {
					if (mSourceDict != null) {
						if (mSourceDict.mUrl != null) {
							mMediaPlayer = MediaPlayer.create(
									mContext,
									Uri.parse(mAVPath));
						} else if (mServer != null && mServer.isAlive() == true) {
							mMediaPlayer = MediaPlayer.create(
									mContext,
									Uri.parse(mServer.makeUri()));
						} else {
							break;
						}							
						// create() gives null when the source can't be opened
						if (mMediaPlayer == null)
							break;

						ContentStore.mAnalyticLogger.play_audio(0, this.mAVPath);

						mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mp) {
								mp.start();
								setImageBitmap(ContentStore.mPauseIcon);
							}
						});

						mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								// Looping re-enters tapOn: the player exists and has stopped, so
								// the toggle branch starts it again from the beginning.
								if (mLoop == true) {
									ContentStore.mAnalyticLogger.play_audio(0, mAVPath);
									tapOn();
									setImageBitmap(ContentStore.mPauseIcon);
								} else {
									ContentStore.mAnalyticLogger.stop_audio(0, mAVPath);
									setImageBitmap(ContentStore.mPlayIcon);
								}
								invalidate();
							}
						});
						// create() hands back a prepared player, so no onPrepared follows and
						// playback starts here.
						mMediaPlayer.start();
						setImageBitmap(ContentStore.mPauseIcon);
					} 
				} else {
					if (mMediaPlayer.isPlaying() == true) {
						ContentStore.mAnalyticLogger.stop_audio(0, this.mAVPath);
						mMediaPlayer.pause();
						this.setImageBitmap(ContentStore.mPlayIcon);
					} else {
						ContentStore.mAnalyticLogger.play_audio(0, this.mAVPath);
						mMediaPlayer.start();
						this.setImageBitmap(ContentStore.mPauseIcon);
					}
				}

				// Redraw so the swapped icon shows.
				invalidate();
				break;
		}
	}
	
//  ---------------------- APPLY ZOOM TRANSFORM ------------------------

	public void setZoomState(ZoomState state) {
		// Detaching from the old state keeps only the current zoom state driving update.
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		if (mState != null) {
			mState.addObserver(this);
		}
	}	
	
	@Override
	public void setZoomControl(DynamicZoomControl control) {
		mZoomControl = control;
		setZoomState(mZoomControl == null ? null : mZoomControl.getZoomState());
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Recompute the layout when the view resizes, without waiting for a zoom change.
		update(null, null);
	}

	@Override
	public void update(Observable observable, Object data) {
		// The zoom control maps the picture-space area onto the screen, and layout moves the view
		// there.
		mZoomControl.getMappedRectOnScreen(mInitRect, mMappedAreaRect, mPictureWidth, mPictureHeight);
		layout(mMappedAreaRect.left,
				   mMappedAreaRect.top, 
				   mMappedAreaRect.right,
				   mMappedAreaRect.bottom);
	}
		
//  ====================== INTERFACE API ========================
	
	@Override
	public void stopAndRecordPause() {
		stopPlayback();
	}
	
	@Override
	public void stopPlayback() {
		if (mMediaPlayer != null) {
			ContentStore.mAnalyticLogger.stop_audio(0, this.mAVPath);
			// Pause rather than stop, so the player stays usable and the next tap's toggle branch
			// resumes from the same position.
			mMediaPlayer.pause();
			
			this.setImageBitmap(ContentStore.mPlayIcon);
		}
	}
	
	@Override
	public void stopServer() {
		// Final teardown: the player is released, and the server is shut down only if its thread
		// is still running.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop(); 
			mMediaPlayer.release(); 
		}
		if (mServer!=null && mServer.isAlive()==true) 
		{
			mServer.shutdown();
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		
		if (mType != TYPE_EMBEDDED_AUDIO) {
			if (mOverlayBitmap != null) {
				// Example: an area 200 wide mapped to 400 gives scale 2, so a 100x50 overlay is
				// drawn at 200x100, offset by (400-200)/2 = 100 across and half the spare height
				// down.
				float scale = ((float)mMappedAreaRect.width()/mInitRect.width());
				// RESIZED to clip into action area ...
				Rect clipDestRect = new Rect(0, 0,
						(int)(mOverlaySrcRect.width()*scale),
						(int)(mOverlaySrcRect.height()*scale));
				clipDestRect.offset(
						(int)((mMappedAreaRect.width() - mOverlaySrcRect.width()*scale)/2),
						(int)((mMappedAreaRect.height() - mOverlaySrcRect.height()*scale)/2));

				// Reset alpha on each draw, because the pressed fill below sets a color whose
				// alpha would otherwise carry into the next bitmap draw.
				mPaint.setAlpha(0xFF);
				canvas.drawBitmap(mOverlayBitmap, mOverlaySrcRect, clipDestRect, mPaint);
				// While the button is pressed, the whole clip area is covered with the pressed
				// color on top of the overlay.
				if (isPressed()) {
					Rect r = canvas.getClipBounds();
					
					mPaint.setColor(ContentStore.color_area_pressed_background);
					mPaint.setStyle(Paint.Style.FILL);
					canvas.drawRect(r, mPaint);
				}

			}
		}
	}
}
