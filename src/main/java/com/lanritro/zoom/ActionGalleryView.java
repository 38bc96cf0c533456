/*
 * A Gallery that sits over one rectangle of a book page, cycling through the issue's thumbnails.
 * The rectangle comes from an action object's left, top, width and height, with left shifted by
 * the page's offset in the album. The view observes the ZoomState of a DynamicZoomControl. On each
 * zoom change or size change, update maps the rectangle to screen coordinates and lays the view
 * out there. setZoomControl must be called before the first layout, because update uses
 * mZoomControl. After the children are drawn, an optional overlay image is painted, centred and
 * scaled to the zoom.
 */
package com.lanritro.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lanritro.content.BookIssueConfig;
import com.lanritro.content.ContentStore;
import com.lanritro.content.SourceDict;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class ActionGalleryView extends Gallery implements Observer, AreaTapAndPause, View.OnLongClickListener, View.OnClickListener{

	private ZoomState mState;
	private DynamicZoomControl mZoomControl;
	private ImageAdapter mGalleryAdapter;

	private Context mContext;
	
	/**
	 * The original page picture size, passed with mInitRect so the zoom control can convert
	 * picture coordinates to screen coordinates.
	 */
	private int mPictureWidth;
	private int mPictureHeight;
	/**
	 * The area in picture coordinates, fixed at construction. mMappedAreaRect is its screen
	 * counterpart and is refreshed on every update.
	 */
	private Rect mInitRect;
	private Rect mMappedAreaRect;
	private SourceDict mSourceDict = null;
	private Bitmap mOverlayBitmap = null;
	/**
	 * The whole overlay bitmap, used as the source rectangle when drawing.
	 */
	private Rect mOverlaySrcRect =new Rect();
	/**
	 * The bitmap filter smooths the overlay when it is scaled. This one paint is reused for the
	 * overlay, the fill and the border, so its settings carry over between draws.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	

	/**
	 * Leaves mInitRect and mMappedAreaRect null. update and getView read them, so only the
	 * five-argument constructor gives a usable view.
	 */
	public ActionGalleryView(Context context) {
		super(context);
		mGalleryAdapter = new ImageAdapter(context);
		this.setAdapter(mGalleryAdapter);
		// Unselected items are drawn fully opaque, with no gap between them.
		this.setUnselectedAlpha(1.0f);
		this.setSpacing(0);
		this.setGravity(Gravity.CENTER_VERTICAL);
	}
	
	public ActionGalleryView(Context context, JSONObject actionobj, int originPictureWidth, int originPictureHeight, int currentPageLeftInAlbum) {
		this(context);
		mPictureWidth = originPictureWidth;
		mPictureHeight = originPictureHeight;
		
		// optInt gives 0 for missing keys. For example, left 100, width 200 and a page offset of
		// 768 give l=868 and r=1068.
		int l = actionobj.optInt(BookIssueConfig.ISSUE_CONFIG_KEY_LEFT) + currentPageLeftInAlbum;
		int t = actionobj.optInt(BookIssueConfig.ISSUE_CONFIG_KEY_TOP);
		int r = l + actionobj.optInt(BookIssueConfig.ISSUE_CONFIG_KEY_WIDTH);
		int b = t + actionobj.optInt(BookIssueConfig.ISSUE_CONFIG_KEY_HEIGHT);
		mSourceDict = new SourceDict(actionobj.optJSONObject(BookIssueConfig.ISSUE_CONFIG_KEY_SOURCE));
			
		mInitRect = new Rect(l ,t ,r ,b);
		mMappedAreaRect = new Rect();

		JSONObject option = actionobj.optJSONObject(BookIssueConfig.ISSUE_CONFIG_KEY_OPTION);
		// The overlay is loaded only when the option object has the overlay key, and its bounds
		// are fixed from the bitmap here.
		if(option!=null && option.has(BookIssueConfig.ISSUE_CONFIG_KEY_OVERLAY_IMAGE)){
			SourceDict overlaySource = new SourceDict(option.optJSONObject(BookIssueConfig.ISSUE_CONFIG_KEY_OVERLAY_IMAGE));
			if(overlaySource!=null){
				mOverlayBitmap = ContentStore.mCurrentBookIssueConfig.getBitmapImageById(overlaySource);
				mOverlaySrcRect.set(0, 0, mOverlayBitmap.getWidth(), mOverlayBitmap.getHeight());
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// getMappedRectOnScreen writes into mMappedAreaRect. The view then positions itself
		// directly at those bounds.
		mZoomControl.getMappedRectOnScreen(mInitRect, mMappedAreaRect, mPictureWidth, mPictureHeight);
		layout(mMappedAreaRect.left, mMappedAreaRect.top, mMappedAreaRect.right, mMappedAreaRect.bottom);
		invalidate();
		postInvalidate();
		
		Log.i("at update", "this at "+this.getLeft()+","+this.getTop());
		for(int i=0;i<this.getChildCount();i++){
			View v  = this.getChildAt(i);
			Log.i("at update", "child "+v.toString() +" id="+i+" at "+v.getLeft()+","+v.getTop());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A move cancels any pending long press, so a drag does not trigger it. Always returning
		// true keeps the rest of the gesture coming to this view.
		if(event.getAction()==MotionEvent.ACTION_MOVE){
			cancelLongPress();
		}
		super.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onLongClick(View view) {
		return false;
	}

	@Override
	public void onClick(View view) {

	}
	
	/**
	 * Detaching from the previous state first ensures only one ZoomState notifies this view.
	 * Passing null just detaches it.
	 */
	public void setZoomState(ZoomState state) {
		if(mState!=null){
			mState.deleteObserver(this);
		}
		mState = state;
		if(mState!=null){
			mState.addObserver(this);
		}
	}
	
	@Override
	public void setZoomControl(DynamicZoomControl control) {
		mZoomControl = control;
		setZoomState(mZoomControl == null ? null : mZoomControl.getZoomState());
	}
	
	
	/**
	 * Re-maps after a size change so the position matches the current zoom. This needs the zoom
	 * control to be set already.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		update(null, null);
	}
	
	/**
	 * These AreaTapAndPause hooks have nothing to stop in this view.
	 */
	@Override
	public void stopPlayback() {}

	@Override
	public void stopServer() {}

	@Override
	public void stopAndRecordPause() {}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		
		// draw overlay image
        if(mOverlayBitmap!=null){

			// The scale factor is the mapped width over the original width: an area 200 wide shown
			// at 400 gives 2.0. It is applied to both overlay sides to keep the aspect ratio.
			float fixWidth = (float)mMappedAreaRect.width() / (float)mInitRect.width();

			Rect clipDestRect = new Rect(
					0
					,0
					,(int)((float)mOverlaySrcRect.width() * fixWidth)
					,(int)((float)mOverlaySrcRect.height() * fixWidth)
            );
			// Centres the overlay. For an area of 400x300 and an overlay of 100x50 at factor 2,
			// the scaled overlay is 200x100 and the offset is (100,100).
			clipDestRect.offset(
					(int)((float)(mMappedAreaRect.width() - ((float)mOverlaySrcRect.width()  *fixWidth) )/2f)
					, (int)((float)(mMappedAreaRect.height() - ((float)mOverlaySrcRect.height()  *fixWidth) )/2f)
			);

		
			// An alpha of 64 out of 255 draws the overlay faintly over the thumbnails.
			mPaint.setAlpha(64);
			canvas.drawBitmap(mOverlayBitmap, mOverlaySrcRect, clipDestRect, mPaint);

			// Draw background color when area is pressed
			if(this.isPressed()){
				Rect r = canvas.getClipBounds();
				mPaint.setColor(ContentStore.color_area_pressed_background); // Background color of pressed areas
				mPaint.setStyle(Paint.Style.FILL);  
				canvas.drawRect(r, mPaint);
			}
	
			Rect r = canvas.getClipBounds();
			mPaint.setColor(Color.RED);
			mPaint.setStyle(Paint.Style.STROKE);  
			canvas.drawRect(r, mPaint);
		}
		
	}

	/**
	 * getCount is ten times the number of images, and getView wraps the position with a modulo, so
	 * the thumbnails repeat. With 4 images there are 40 positions, and position 13 shows thumbnail
	 * 1.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return ContentStore.mCurrentBookIssueConfig.getTotalImage()*10;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView imageView;
			// A recycled view is reused only if it is an ImageView; otherwise a fitted, centred
			// one is created.
			if (convertView instanceof ImageView) {
				imageView = (ImageView) convertView;
			} else {
				 imageView = new ImageView(mContext);
				 imageView.setAdjustViewBounds(true);
				 imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			
			// Before the parent is measured, both sizes are 0, so the item matches the parent.
			// After that, each item is given the parent's exact size, so one thumbnail fills the
			// area.
			if(parent.getWidth() == 0 &&  parent.getHeight() == 0 ){
				imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
			}else{
				imageView.setLayoutParams(new Gallery.LayoutParams(parent.getWidth(), parent.getHeight()));
			}
			
			Log.i("getview", "imageView pos="+imageView.getLeft()+","+imageView.getTop());
			Log.i("getview", "parent wh:"+parent.getWidth()+"+"+parent.getHeight());
			Log.i("getview", "mMappedAreaRect wh:"+mMappedAreaRect.width()+"+"+mMappedAreaRect.height());

			imageView.setImageBitmap(ContentStore.mCurrentBookIssueConfig.getBitmapThumbNailById(position % ContentStore.mCurrentBookIssueConfig.getTotalImage()));
			return imageView;
		}
	}

}
