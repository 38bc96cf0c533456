package com.lanritro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanritro.content.BookIssueConfig;
import com.lanritro.content.BookIssueData;
import com.lanritro.content.ContentStore;
import com.lanritro.content.UIPreferenceFactory;
import com.lanritro.content.XBookPortalProtocol;
import com.lanritro.facebook.FaceBookShare;
import com.lanritro.zoom.ActionView;
import com.lanritro.zoom.AreaTapAndPause;
import com.lanritro.zoom.DynamicZoomControl;
import com.lanritro.zoom.ImageZoomView;
import com.lanritro.zoom.LongPressZoomListener;
import com.lanritro.zoom.VideoZoomView;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;

/**
 * PubReader is an activity that shows the pub page
 * 
 *
 */
public class PubReader extends Activity implements AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener
{	
	/**
	 * Ids for showDialog.
	 */
	public static final int ALERT_EDIT_BOOKMARK_RIGHT = 0x0067;
	public static final int ALERT_DOWNLOAD_FULL = 0x0065;
	/**
	 * Bundle key for the image index saved across recreation.
	 */
	public static final String SYSTEM_CLOSE_BACKUP_LAST_READ = "last_read";
	
	/**
	 * Result codes this activity returns to its caller, telling it to download the issue or to go
	 * back home.
	 */
	public static final int ACTIVITY_RESULT_DOWNLOAD = 100;
	public static final int ACTIVITY_RESULT_BACK_TO_HOME = 101;
	
	/** ID for Table of Content*/
	private static final int MENU_ID_TOC = 0;
	/** ID for Bookmark*/
	private static final int MENU_ID_BOOKMARK = 1;
	/** ID for Email*/
	private static final int MENU_ID_SHARE = 2;
	/** ID for Facebook*/
	private static final int MENU_ID_FACEBOOK = 3;
	
	/** ProgressBar view at the center, above ImageZoomView*/
	private ProgressBar mCenterProgressBar;
	/** Image Gallery as a navigation*/
	private MAGallery mGallery;
	/** Image SeekBar as a navigation*/
	private SeekBar mSeekBar;
	/** true if the controls are opened */
	private boolean mOpened = false;

	/** Delay time to remove Gallery View*/
	private static final int REMOVE_GALLERY_DELAY = 5000;
	/** Animation duration of fade-in animation on fade-out to remove the control*/
	private static final int ANIMATION_TIME = 400;
	
	/** RelativeLayout as the base layout*/
	private RelativeLayout mRelativeLayout;
	/** LinearLayout for the left picker image and progressbar*/
	private LinearLayout mLinearLayoutForPickAndProgress;
	/** LinearLayout for galley and seekbar*/
	private LinearLayout mLinearLayoutForGalleryAndProgress;
	/** ViewGroup for header view*/
	private ViewGroup mHeaderLayout;
	/** Text name of header view*/
	private TextView mHeaderTextView;
	/** FaceBook Share variable*/
	private FaceBookShare mFaceBookShare = null;
	/** BackButton of the reader*/
	private ImageButton mLeftHomeButton;
	/** BookmarkButton of the reader*/
	private ImageButton mRightBookmarkButton;
	/** Button to show gallery and seekbar*/
	private ImageButton mPickerUp;
	/** Button to hide gallery and seekbar*/
	private ImageButton mPickerDown;
	/** ImageView for adding a transparent image*/
	private ImageView mTrans;
	/** ImageView for adding an image of watermark*/
	private ImageView mWatermark;
	/** Dimension of thumbnail*/
	private int mThumbDimension;
	/** Vector to manage the action views (videos and action areas)*/
	Vector<View> mActionAreaVector = new Vector<View>();
	
	/** Zoom control variable*/
	private DynamicZoomControl mZoomControl;
	/** ImageZoomView for the main view to read pages*/
	private ImageZoomView mImageZoomView;
	/** Long press listener to handle the view*/
	private LongPressZoomListener mLongPressZoomListener;
	/** Starting Orientation*/
	private int mStartOrientation = Configuration.ORIENTATION_UNDEFINED;
	/** Action bookmark menu item variable*/
	private MenuItem mMenuItemBookmark;
	/** Action share menu item variable*/
	private MenuItem mMenuItemShare;
	/** Action show table of content menu item variable*/
	private MenuItem mMenuItemShowTableOfContent;
	
	/**show progress dialog on loading*/
	private ProgressDialog mPreparingEmailContentProgressDialog;
	
	private boolean mOpenByBookmark = false;
	
	private boolean mForceShowControl = false;
	
	private float mPrice;
	
	private boolean mPaidAlready = false;
	
	/**
	 * Request codes for startActivityForResult. ACTIVITY_TOC has the same value as
	 * ACTIVITY_RESULT_DOWNLOAD, but that one is a result code sent to the caller, so the two never
	 * meet.
	 */
	private static final int ACTIVITY_TOC                = 100;
	private static final int ACTIVITY_BOOKMARK           = 200;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		//Keep the screen bright while reading
		ContentStore.screenBrightOnLock();

		//get window information
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int min = Math.min(metrics.heightPixels, metrics.widthPixels);
		// Thumbnails are a third of the shorter screen side, for example 480x800 gives 160.
		// Gallery spacing is an eighth of that, 160 >> 3 = 20.
		this.mThumbDimension = min/3; //divide by 3

		// A square display counts as portrait, because only a strictly wider screen is landscape.
		mStartOrientation = (metrics.heightPixels < metrics.widthPixels)?Configuration.ORIENTATION_LANDSCAPE:Configuration.ORIENTATION_PORTRAIT;

		//Set layout
        setContentView(ContentStore.layout_zoom_image);
        
        int startPosition = -1;
        
        //Get the bundle from internal process
        Bundle b = getIntent().getExtras();
        
        //Check if opening by bookmark
        if((b!=null)&&(b.containsKey(Bookmark.BOOKMARK_CALL_READER_IMAGEID)))
        {
        	startPosition = b.getInt(Bookmark.BOOKMARK_CALL_READER_IMAGEID);
    		if(ContentStore.mCurrentBookIssueConfig.isFlipFromRight())
			{
    			// Bookmarks store the page in reading order, but flip-from-right issues index
    			// their images in reverse, so the id is mirrored. For example, with 20 images,
    			// bookmark 3 becomes image 20 - 1 - 3 = 16.
    			startPosition = ContentStore.mCurrentBookIssueConfig.getTotalImage() - 1 - startPosition;
			}
			
        	mOpenByBookmark = true;
        }
        
        // A saved state wins over the bookmark extra, because the activity is being recreated at
        // the page that was on screen when it was destroyed.
        if(savedInstanceState != null)
    	{
    		startPosition = savedInstanceState.getInt(SYSTEM_CLOSE_BACKUP_LAST_READ);
    		mOpened = true;
    	}

        //Set opened
        mOpened = true;

        //do init all
        this.initAll(startPosition);
	}

	/**
	 * Initialize all components
	 * @param startPosition
	 */
	private void initAll(int startPosition)
	{
		mRelativeLayout = (RelativeLayout)findViewById(ContentStore.id_reader_base_relative_layout);

		//create progress drawable layout
		mLinearLayoutForGalleryAndProgress = (LinearLayout)findViewById(ContentStore.id_reader_gallery_and_seekbar_relative_layout);

		// -1 means neither the bookmark extra nor a saved state set a page. It falls back to the
		// last read page, and then to the first page in reading order.
		if(startPosition == -1)
		{
			int lastReadPageIdx = ContentStore.mCurrentBookIssueData.getLastReadPageIdx();
			if(lastReadPageIdx != -1)
			{
				startPosition = lastReadPageIdx;
			}
			else
			{
				if(ContentStore.mCurrentBookIssueConfig.isFlipFromRight())
				{
					// In flip-from-right issues the first page read is the highest image index,
					// for example 19 of 20.
					startPosition = ContentStore.mCurrentBookIssueConfig.getTotalImage() - 1;
				}
				else
				{
					startPosition = 0;
				}
			}
		}

		// Price and paid state decide the buy button text and the wording of the download dialog.
		mPrice = ContentStore.mCurrentBookIssueData.mTAG_PRICE;
		mPaidAlready = ContentStore.getSessionInfoBoolean(ContentStore.mCurrentBookIssueData.SESSIONKEY, BookIssueData.FULL_PAID);

		//Create transparent ImageView to overlay dialog
        this.mTrans = new ImageView(this);
        this.mTrans.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT));
        // A fully transparent full-screen view, kept just under the controls in z-order.
        this.mTrans.setAlpha(0);
        this.mRelativeLayout.addView(mTrans);

        // Create our Zoom controls
        this.mZoomControl = new DynamicZoomControl();
        //Create Long press zoom listener
        this.mLongPressZoomListener = new LongPressZoomListener(this);
		//attach zoom control to this listener
        this.mLongPressZoomListener.setZoomControl(mZoomControl);
        //register the task for view transition for single tap
		this.mLongPressZoomListener.registerTapAction(singleTapActionControl);
	    //register the task for view transition for clear action
		this.mLongPressZoomListener.registerClearAction(clearGallery);

        // Create ImageZoomView
        this.mImageZoomView = (ImageZoomView)findViewById(ContentStore.id_reader_zoomview);
        //attach zoom control to view
        this.mImageZoomView.setZoomControl(mZoomControl);
        //init bitmap page list with default one
        this.mImageZoomView.initBitmapPageList();
        //set orientation
        this.mImageZoomView.setOrientation(this.mStartOrientation);
        //set to expect to go to start position through first and second image pre-loading
        this.mImageZoomView.setStartPositionAndPreLoad(startPosition, false);
        //attach listener to view
        this.mImageZoomView.setOnTouchListener(this.mLongPressZoomListener);
        //set background color
    	mImageZoomView.setBackgroundResource(ContentStore.color_pubreader_background);
        //set to visible
        this.mImageZoomView.setVisibility(View.VISIBLE);

		//Create left area view for gallery and seekbar
		this.mLinearLayoutForPickAndProgress = new LinearLayout(this);
		//set orientation
		this.mLinearLayoutForPickAndProgress.setOrientation(LinearLayout.HORIZONTAL);
		//set layout
		LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        //set layoutParams
		this.mLinearLayoutForPickAndProgress.setLayoutParams(layoutParams);
		//set attach down
		this.mLinearLayoutForPickAndProgress.setGravity(Gravity.BOTTOM);
		
		// In landscape the gallery and seek bar count spreads rather than images, so the image
		// index is converted to its spread.
		int gallery_start_position = startPosition;
		if(this.mStartOrientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			gallery_start_position = ContentStore.mCurrentBookIssueConfig.getSpreadByImageId(startPosition);
		}

        // Create image gallery
        this.mGallery = new MAGallery(getApplicationContext());
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        //set layoutParams
		this.mGallery.setLayoutParams(layoutParams);
		//set background
		this.mGallery.setBackgroundResource(ContentStore.drawable_reader_thumbnail_bg);
		//set thumbnail spacing
		this.mGallery.setSpacing(this.mThumbDimension>>3);
        //set image adapter
		this.mGallery.setAdapter(new ImageAdapter(this));
        //add listener
		this.mGallery.setOnItemSelectedListener(this);
        //set listener callback during fling
		this.mGallery.setCallbackDuringFling(true);
        //set config to start invisible
		this.mGallery.setVisibility(this.mOpened?View.VISIBLE:View.INVISIBLE);
		
		//change to spread if it is landscape
		this.mGallery.setSelection(gallery_start_position);
        //set animation duration
        this.mGallery.setAnimationDuration(100);
        //set unselected alpha
        this.mGallery.setUnselectedAlpha(1.0f);
		//set to get focus
        this.mGallery.setFocusable(true);

        //hid, set progress drawable, set thumb drawable, show
		this.mSeekBar = new SeekBar(getApplicationContext());
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        //set layoutParams
		this.mSeekBar.setLayoutParams(layoutParams);
		//set progress style
		this.mSeekBar.setProgressDrawable(this.getResources().getDrawable(ContentStore.drawable_reader_scroll_bar_bg));
		//set seekbar button image
		this.mSeekBar.setThumb(this.getResources().getDrawable(ContentStore.drawable_reader_scroller_button));
		//offset thumb shift
		this.mSeekBar.setThumbOffset(0);
		//default mOpened
		this.mSeekBar.setVisibility(this.mOpened?View.VISIBLE:View.INVISIBLE);
		//set max size
		this.mSeekBar.setMax(this.mStartOrientation==Configuration.ORIENTATION_LANDSCAPE?ContentStore.mCurrentBookIssueConfig.getTotalSpreadPage() - 1:ContentStore.mCurrentBookIssueConfig.getTotalImage() - 1);
		//set event listener
		this.mSeekBar.setOnSeekBarChangeListener(this);
		
		this.mLinearLayoutForGalleryAndProgress.setVisibility(this.mOpened?View.VISIBLE:View.INVISIBLE);
		this.mLinearLayoutForGalleryAndProgress.bringToFront();
		this.mLinearLayoutForGalleryAndProgress.addView(this.mGallery);
		this.mLinearLayoutForGalleryAndProgress.addView(this.mLinearLayoutForPickAndProgress);

		//PickerUp is faked button used to capture the first touch and wake up gallery
		this.mPickerUp = (ImageButton)findViewById(ContentStore.id_reader_picker);
		this.mPickerUp.setBackgroundResource(ContentStore.drawable_picker_down_background);
		this.mPickerUp.bringToFront();

		//PickerDown is a ImageButton that is a control to hide
		this.mPickerDown = new ImageButton(this);
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        //set layoutParams
		this.mPickerDown.setLayoutParams(layoutParams);
		this.mPickerDown.setBackgroundResource(ContentStore.drawable_picker_down_background);
		this.mPickerDown.setVisibility(View.INVISIBLE);
		
		ImageView separatorLine =new ImageView(this);
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		separatorLine.setLayoutParams(layoutParams);
		separatorLine.setBackgroundResource(ContentStore.drawable_reader_menu_vertical_seperator);

		//add these to left progress LinearLayout
		mLinearLayoutForPickAndProgress.addView(this.mPickerDown);
		mLinearLayoutForPickAndProgress.addView(separatorLine);
		mLinearLayoutForPickAndProgress.addView(this.mSeekBar);
		
		this.mWatermark = (ImageView)findViewById(ContentStore.id_watermark);
		
		if(!XBookPortalProtocol.isPreviewStore())
		{
			this.mWatermark.setVisibility(View.GONE);
		}
        
		//register click event listener to picker up button
        mPickerUp.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				//call method to swap control 
				swapFadeInOutOfGallery();
			}
		});
		
		//register click event listener to picker down button
        mPickerDown.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				//call method to swap control 
				swapFadeInOutOfGallery();
			}
		});
		
		//register back button
        mLeftHomeButton = (ImageButton)findViewById(ContentStore.id_reader_left_home);
        mLeftHomeButton.setOnClickListener(mBookmarkClickListener);
		
        mRightBookmarkButton = (ImageButton)findViewById(ContentStore.id_reader_right_bookmark);
        mRightBookmarkButton.setOnClickListener(mBookmarkClickListener);
        
        // Full issues and bookmark opens get the normal header. Anything else is a preview with
        // its own header, a buy button, and controls that can never be hidden.
        if(ContentStore.mCurrentBookIssueData.getFullState() == BookIssueData.FULL_READY || mOpenByBookmark)
    	{
        	//init header view
            mHeaderLayout = (ViewGroup)findViewById(ContentStore.id_reader_header_bar);
            //find text view
            mHeaderTextView = (TextView)findViewById(ContentStore.id_reader_header_name);
            //set text for text view
            mHeaderTextView.setText(ContentStore.mCurrentBookIssueConfig.mTAG_TITLE);

            //Google Analytic Open Reader Activity
            if(mOpenByBookmark)
            {
            	// Mirrors the image index back to reading order for the log, so a bookmark on 3
            	// that opened image 16 of 20 logs 3 again.
            	ContentStore.mAnalyticLogger.open_bookmark(mStartOrientation, ContentStore.mCurrentBookIssueConfig.isFlipFromRight()?(ContentStore.mCurrentBookIssueConfig.getTotalImage() - 1 - startPosition):startPosition);
            }
            else
            {
            	ContentStore.mAnalyticLogger.open_issue(mStartOrientation);
            }
    	}
        else
        {
        	//init header view
            mHeaderLayout = (ViewGroup)findViewById(ContentStore.id_reader_preview_header_bar);
            //find text view
            mHeaderTextView = (TextView)findViewById(ContentStore.id_reader_preview_header_name);
            //set text for text view
            mHeaderTextView.setText("Preview: " + ContentStore.mCurrentBookIssueConfig.mTAG_TITLE);
            
            Button buyButton = (Button)findViewById(ContentStore.id_reader_preview_right_download_or_purchase);
            
            if(this.mPrice == 0)
            {
            	buyButton.setText("Free");
            }
            else
            {
            	// With a price set, an issue already paid in this session offers Download instead
            	// of Buy.
            	buyButton.setText((ContentStore.getSessionInfoBoolean(ContentStore.mCurrentBookIssueData.SESSIONKEY, BookIssueData.FULL_PAID))?"Download":"Buy");
            }

        	buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View paramView) {
					//Set activity result
                    PubReader.this.setResult(ACTIVITY_RESULT_DOWNLOAD);
                    //finish activity
                    PubReader.this.finish();
                    // The transition is set right after finish() so the page fades out over a held
                    // previous screen.
                    overridePendingTransition(ContentStore.anim_hold, android.R.anim.fade_out);
                     
				}
        	});
        	//Google Analytic Open Reader Activity
        	ContentStore.mAnalyticLogger.open_preview_issue(mStartOrientation);
        	
        	// Makes fade() ignore every hide request, so the preview header and buy button stay on
        	// screen.
        	mForceShowControl = true;
        }
        
        //set header visibility
        mHeaderLayout.setVisibility(mOpened?View.VISIBLE:View.INVISIBLE);
        
        this.mCenterProgressBar = (ProgressBar) findViewById(ContentStore.id_reader_progresscenter);
        this.mCenterProgressBar.setVisibility(View.INVISIBLE);
        
        mImageZoomView.setGalleryAndVisualGroup(mGallery, mLinearLayoutForGalleryAndProgress);
        mImageZoomView.setProgressBarView(mCenterProgressBar);
        
        //reset zoom
        resetZoomState();
        
        // The controls open with the activity and hide themselves after REMOVE_GALLERY_DELAY (5000
        // ms) unless a touch or fade cancels this first.
        mRelativeLayout.postDelayed(clearGallery, REMOVE_GALLERY_DELAY);
	}
	
	/**
	 * Save last read current image id to be used when activity is recreated when system closing for low memory
	 */
	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		// Saves the image index, not the gallery position, so onCreate can restore it whether or
		// not the orientation is still the same.
		outState.putInt(SYSTEM_CLOSE_BACKUP_LAST_READ, mImageZoomView.getPosition());
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		if(this.mImageZoomView.getOrientation() != newConfig.orientation)
		{
			// The Facebook dialog is requested again only when cancelDialog reports it closed one.
			if(mFaceBookShare != null && mFaceBookShare.cancelDialog())
			{
				mFaceBookShare.request();
			}

			this.mImageZoomView.setOrientation(newConfig.orientation);
		}
		
		//If mHeaderLayout exist && mHeaderLayout is visible
		if(mHeaderLayout!=null && mHeaderLayout.getVisibility() == View.VISIBLE)
		{
			// Re-running fade at full alpha keeps the controls shown while re-syncing them to the
			// new orientation. The gallery is held one of its own heights lower for the 400 ms,
			// and the header does not move.
			fade(View.VISIBLE, 1.0f, 1.0f, false, false);
		}

		// Action areas are cleared and searched again 100 ms later, after this callback has
		// returned, instead of inline.
		mRelativeLayout.postDelayed(new Runnable()
		{
			@Override
			public void run() 
			{
				mImageZoomView.clearActionArea();
				mImageZoomView.searchAndPutActionArea();
			}

		}, 100);
	}

	/**
	 * Runnable to clear gallery
	 */
	private final Runnable clearGallery = new Runnable() 
	{
		public void run() 
		{
			// Header visibility is the open or closed state of the controls; they are hidden only
			// if currently shown.
			if(mHeaderLayout.getVisibility() == View.VISIBLE)
			{
				fade(View.INVISIBLE, 1.0f, 0.0f, false, false);
			}
		}
	};

	/**
	 * Fading animation for hide or show
	 * @param visibility
	 * @param alpha_start
	 * @param alpha_end
	 */
	private void fade(final int visibility, float alpha_start, float alpha_end, boolean force_to_config_bookmarked, boolean isBookmarked)
	{
		//cancel alarm for clearing gallery
		mRelativeLayout.removeCallbacks(clearGallery);
		
		// Hide requests are dropped in preview mode, but the pending auto-hide has already been
		// cancelled above, so it does not fire later either.
		if(mForceShowControl && visibility == View.INVISIBLE)
		{
			return;
		}
		
		//prepare alpha animation
		AlphaAnimation aanim = new AlphaAnimation(alpha_start, alpha_end);
		aanim.setDuration(ANIMATION_TIME);

		//prepare translation animation
		TranslateAnimation tanim = new TranslateAnimation(
			    Animation.RELATIVE_TO_SELF, 	0.0f,
			    Animation.RELATIVE_TO_SELF, 	0.0f,
			    Animation.RELATIVE_TO_SELF, 	1.0f*alpha_end,
			    Animation.RELATIVE_TO_SELF, 	1.0f*alpha_start);
		tanim.setDuration(ANIMATION_TIME);
		
		//create animation set
		AnimationSet animSet = new AnimationSet(true);
		//add translation anim
		animSet.addAnimation(tanim);
		//add alpha anim
		animSet.addAnimation(aanim);

		//apply animation to linearLayoutForGallery
		mLinearLayoutForGalleryAndProgress.startAnimation(animSet);

		//prepare header animation
		tanim = new TranslateAnimation(
			    Animation.RELATIVE_TO_SELF, 	0.0f,
			    Animation.RELATIVE_TO_SELF, 	0.0f,
			    Animation.RELATIVE_TO_SELF, 	alpha_start - 1.0f,
			    Animation.RELATIVE_TO_SELF, 	alpha_end - 1.0f);
			    
		tanim.setDuration(ANIMATION_TIME);
		
		//create animation set
		animSet = new AnimationSet(true);
		//add translation anim
		animSet.addAnimation(tanim);
		//add alpha anim
		animSet.addAnimation(aanim);
		
		//apply animation to header
		mHeaderLayout.startAnimation(animSet);

		// Every fade re-syncs the gallery and seek bar to the page on screen. The seek bar max is
		// reset because the orientation, and with it spread or image counting, may have changed.
		int imageId = this.mImageZoomView.getPosition();
		int gallery_selected_position = this.mImageZoomView.getOrientation()==Configuration.ORIENTATION_LANDSCAPE?ContentStore.mCurrentBookIssueConfig.getSpreadByImageId(imageId):imageId;
		mGallery.setSelection(gallery_selected_position, true);
		
		if(this.mImageZoomView.getOrientation()==Configuration.ORIENTATION_LANDSCAPE)
		{
			mSeekBar.setMax(ContentStore.mCurrentBookIssueConfig.getTotalSpreadPage() - 1);
		}
		else
		{
			mSeekBar.setMax(ContentStore.mCurrentBookIssueConfig.getTotalImage() - 1);
		}
		mSeekBar.setProgress(gallery_selected_position);

		//set visibility for linearLayoutForGallery
		mLinearLayoutForGalleryAndProgress.setVisibility(visibility);
		//set visibility for header bar
		mHeaderLayout.setVisibility(visibility);
		
		//set view
		if(visibility == View.VISIBLE)
		{
			//wait animation time to change image of picker up
			mRelativeLayout.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					mPickerUp.setBackgroundResource(ContentStore.drawable_picker_down_background);
				}
			}, ANIMATION_TIME);
		}
		else
		{
			mPickerUp.setBackgroundResource(ContentStore.drawable_picker_up_background);
		}

		//bring to front of all components in the right sequence
		mTrans.bringToFront();					//bring to front a transparent layout to deactivate touch activity
		// Each bringToFront puts its view above all siblings, so the last call ends on top. Header
		// is over the gallery, which is over the picker, which is over the transparent overlay.
		mPickerUp.bringToFront();				//bring to front cap text view
		mLinearLayoutForGalleryAndProgress.bringToFront();//bring to front linear layout
		mHeaderLayout.bringToFront();			//bring to front header bar
		
		//check bookmarked status if Portrait
		if(this.mImageZoomView.getOrientation() == Configuration.ORIENTATION_PORTRAIT)
		{
			// The bookmark icon is refreshed only in portrait. When forced, the state passed in is
			// used instead of checking the store, right after a save or delete.
			if(force_to_config_bookmarked)
			{
				mRightBookmarkButton.setImageResource(isBookmarked?ContentStore.drawable_reader_bookmark_on_icon:ContentStore.drawable_reader_bookmark_off_icon);
			}
			else
			{
				mRightBookmarkButton.setImageResource(ContentStore.mCurrentBookIssueConfig.checkBookmarkExist(imageId)?ContentStore.drawable_reader_bookmark_on_icon:ContentStore.drawable_reader_bookmark_off_icon);
			}
		}
	}
    
	private final Runnable singleTapActionControl = new Runnable() 
    {
		public void run() 
		{
			swapFadeInOutOfGallery();
		}
	};
	
	/**
     * Hide or show gallery depend on current visibility
     */
    private void swapFadeInOutOfGallery()
    {
        int current_visibility = mHeaderLayout.getVisibility();
        int to_change_visibility = current_visibility == View.VISIBLE?View.INVISIBLE:View.VISIBLE;

        if(to_change_visibility == View.VISIBLE)
        {
        	//show gallery
        	fade(to_change_visibility, 0.0f, 1.0f, false, false);
        }

        if(to_change_visibility == View.INVISIBLE)
        {
        	//hide gallery
        	fade(to_change_visibility, 1.0f, 0.0f, false, false);
        }
    }
    
    /**
     * Jump to a page, loading another book-issue first if needed
     * @param item_id
     * @param page_id
     */
    public void bookNavigation(String item_id, String page_id)
    {
    	//check same issue
    	if(!ContentStore.mCurrentBookIssueData.getItemId().equals(item_id))
    	{
    		//load new book-issue
    		ContentStore.mCurrentBookIssueData = ContentStore.getBookIssueDataByItemID(item_id);
    		// Switching issues replaces the global data and config. The seek bar max is refreshed
    		// here, and the gallery adapter reads its count from the new config.
    		ContentStore.mCurrentBookIssueConfig = new BookIssueConfig(ContentStore.mCurrentBookIssueData);
    		if(this.mImageZoomView.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
    		{
    			this.mSeekBar.setMax(ContentStore.mCurrentBookIssueConfig.getTotalSpreadPage() - 1);
    		}
    		else
    		{
    			this.mSeekBar.setMax(ContentStore.mCurrentBookIssueConfig.getTotalImage() - 1);
    		}
    	}
    	
    	int page_index = ContentStore.mCurrentBookIssueConfig.getIdxfromPageID(page_id);
    	// An unknown page id (-1) leaves the current page, but the long press is still cancelled.
    	if(page_index != -1)
    	{
    		mImageZoomView.setStartPositionAndPreLoad(page_index, true);
    	}
    	
    	mLongPressZoomListener.forceToCancel();
    }
    
    public void dispatchTouchEventToImageZoomView(MotionEvent event)
    {
    	// Forwards a touch to the page view. The long press it may have started is cancelled, so
    	// no stale long-press action follows.
    	this.mImageZoomView.dispatchTouchEvent(event);
    	
    	//need to remove pending event due to long press update
		this.mLongPressZoomListener.cancelLongPress(this.mImageZoomView);
    }
    
	/**
	 * Logs the close under the same kind it was opened with: bookmark, preview or full issue. Then
	 * it stops and detaches every action view, releases the zoom, gallery and screen lock, and
	 * calls super last.
	 */
	@Override
	protected void onDestroy() 
	{
		if(mOpenByBookmark)
		{
			ContentStore.mAnalyticLogger.close_bookmark(mImageZoomView.getOrientation());
		}
		else
		{
			if(mForceShowControl)
			{
				ContentStore.mAnalyticLogger.close_preview_issue(mImageZoomView.getOrientation());
			}
			else
			{
				ContentStore.mAnalyticLogger.close_issue(mImageZoomView.getOrientation());
			}
		}
		
		//cancel alarm
		mRelativeLayout.removeCallbacks(clearGallery);

        //Save last readed index
        ContentStore.mCurrentBookIssueData.saveLastReadPageIdx(mImageZoomView.getPosition());
		
		//stop and unregister all AreaTapAndPause
		for(View checkView : this.mActionAreaVector)
		{
			//Stop playback
           	((AreaTapAndPause)checkView).stopPlayback();
           	//Stop server
           	((AreaTapAndPause)checkView).stopServer();
           	//remove checkView from Screen
           	mRelativeLayout.removeView(checkView);
           	//remove zoomControl
           	((AreaTapAndPause)checkView).setZoomControl(null);
		}
		 
		 //cleanup imagezoomview
		this.mImageZoomView.cleanup();
		//remove zoom control
		this.mLongPressZoomListener.setZoomControl(null);
		//unregister action
		this.mLongPressZoomListener.unregisterAction();
		//remove all observers
		mZoomControl.getZoomState().deleteObservers();
		//drop a pending page load, then set adapter empty
		mGallery.removeCallbacks(mGallery.loadRequest);
		mGallery.setAdapter(null);
		
		//Cleanup facebook resource
		if(mFaceBookShare != null)
    	{
    		mFaceBookShare.cancelDialog();
    	}

		//Release screen set on lock
		ContentStore.releaseScreenBrightOnLock();
		
		super.onDestroy();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		switch(id)
    	{
    		case ALERT_EDIT_BOOKMARK_RIGHT:
    			
    			// Dropping the managed dialog makes the next showDialog call onCreateDialog again,
    			// so the target page and its text are computed for the page then on screen.
    			removeDialog(id);
    			break;
    	}
	}
	
	public void onBackPressed() 
    {
        super.onBackPressed();
        overridePendingTransition(ContentStore.anim_hold, android.R.anim.fade_out); 
    }
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;

		switch(id)
		{
			case ALERT_DOWNLOAD_FULL:
				
				// Returns null, so no dialog is shown, when opened by bookmark or when the issue
				// has exactly one image.
				if(!mOpenByBookmark && ContentStore.mCurrentBookIssueConfig.getTotalImage() != 1)
				{
					dialog = new AlertDialog.Builder(this)
		            .setTitle("Would you like to " + (mPrice == 0 || mPaidAlready?"download":"purchase") + " \"" + ContentStore.mCurrentBookIssueConfig.mTAG_TITLE + "\"?")
		            .setPositiveButton((mPrice == 0 || mPaidAlready?"Download":"Purchase"), new DialogInterface.OnClickListener() 
		            {
		                public void onClick(DialogInterface dialog, int whichButton) 
		                {
		                    //Set activity result
		                    PubReader.this.setResult(ACTIVITY_RESULT_DOWNLOAD);
		                    //finish activity
		                    PubReader.this.finish();
		                    overridePendingTransition(ContentStore.anim_hold, android.R.anim.fade_out); 
		                }
		            })
		            .setNegativeButton("Later Please", null)
				   .create();
				}

	            break;
	            
	    	case ALERT_EDIT_BOOKMARK_RIGHT:
	    		
	    		int imageId = this.mImageZoomView.getPosition();
	    		int gallery_selected_position = this.mImageZoomView.getOrientation()==Configuration.ORIENTATION_LANDSCAPE?ContentStore.mCurrentBookIssueConfig.getSpreadByImageId(imageId):imageId;
	    		int leftImageId = -1;
	    		int rightId = imageId;
	    		
	    		//Use the spread page ids if landscape
	    		if(this.mImageZoomView.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
	    		{
	    			leftImageId = ContentStore.mCurrentBookIssueConfig.getSpreadPageLeftImageId(gallery_selected_position);
	    			rightId = ContentStore.mCurrentBookIssueConfig.getSpreadPageRightImageId(gallery_selected_position);
	    			// A spread whose left and right are the same image is a single full page, so
	    			// only the right id is kept.
	    			if(leftImageId == rightId)
	    			{
	    				leftImageId = -1;
	    			}
	    		}
	    		
	    		//If right id is -1, use the left id, otherwise use the right id
	    		final int targetPage = rightId == -1?leftImageId:rightId;
	    		final String bookmarkText = ContentStore.mCurrentBookIssueConfig.getBookmarkText(targetPage);
	    		
	    		LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = factory.inflate(ContentStore.layout_bookmark_edit, null);
				final EditText bookmarkEdit = (EditText)textEntryView.findViewById(ContentStore.id_bookmark_edittext); 
				bookmarkEdit.setText(bookmarkText);
	    		
	    		dialog = new AlertDialog.Builder(this)
	            .setIcon(ContentStore.drawable_ic_menu_bookmark)
	            .setTitle("Bookmark comment (Optional)" )
	            .setView(textEntryView)
	            .setPositiveButton("Save", new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                	ContentStore.mCurrentBookIssueConfig.saveBookmark(targetPage, bookmarkEdit.getText().toString());

	                	//refresh the controls with the bookmark icon on
	        			fade(View.VISIBLE, 1.0f, 1.0f, true, true);
	                }
	            })
	            .setNegativeButton("Delete", new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                	ContentStore.mCurrentBookIssueConfig.deleteBookmark(targetPage);
	                	
	                	//refresh the controls with the bookmark icon off
	        			fade(View.VISIBLE, 1.0f, 1.0f, true, false);
	                }
	            })
	            .setNeutralButton("Cancel", new DialogInterface.OnClickListener() 
	            {
	                public void onClick(DialogInterface dialog, int whichButton) 
	                {
	                }
	            })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() 
	            {
					public void onCancel(DialogInterface arg0) 
					{
					}
	    		})
	    		.create();
	    		 
                break;
		}

		return dialog;
	}
	
	/**
	 * Our onItemSelected listener for the Gallery
	 */
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) 
	{
		int leftId = -1;
		int rightId = position;
		int imageId = position;
		
		//Initialize action variable
		boolean bookmarkExist = false;
		
		//Use the spread page ids if landscape
		if(this.mImageZoomView.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
		{
			imageId = ContentStore.mCurrentBookIssueConfig.getSpreadPageLeftImageId(position);
			leftId = ContentStore.mCurrentBookIssueConfig.getSpreadPageLeftImageId(position);
			rightId = ContentStore.mCurrentBookIssueConfig.getSpreadPageRightImageId(position);
			if(leftId == rightId)
			{
				leftId = -1;
			}
		}
		
		if(imageId == -1)
		{
			imageId = ContentStore.mCurrentBookIssueConfig.getSpreadPageRightImageId(position);
		}
		
		// Covers portrait and single-page spreads, where only one page can be bookmarked.
		if(leftId == -1)
		{
			//Check bookmark exist for right id
			bookmarkExist = ContentStore.mCurrentBookIssueConfig.checkBookmarkExist(rightId);
			
			//set image
			mRightBookmarkButton.setImageResource(bookmarkExist?ContentStore.drawable_reader_bookmark_on_icon:ContentStore.drawable_reader_bookmark_off_icon);
			//Set onClick event
			mRightBookmarkButton.setOnClickListener(this.mBookmarkClickListener);
		}
		else if(rightId == -1)
		{
			//Check bookmark exist for left id
			bookmarkExist = ContentStore.mCurrentBookIssueConfig.checkBookmarkExist(leftId);
			
			//set image
			mRightBookmarkButton.setImageResource(bookmarkExist?ContentStore.drawable_reader_bookmark_on_icon:ContentStore.drawable_reader_bookmark_off_icon);
			//Set onClick event
			mRightBookmarkButton.setOnClickListener(this.mBookmarkClickListener);
		}
		else if(leftId != rightId)
		{
			//set image
			mRightBookmarkButton.setImageResource(ContentStore.drawable_reader_bookmark_off_icon);
			//Set onClick event
			mRightBookmarkButton.setOnClickListener(null);
		}
		
		//adjust seek bar
        this.mSeekBar.setProgress(position);
        
        //If not touching the gallery or the seek bar
        if(!mGallery.isOnTouch())
        {
        	// While the gallery or seek bar is still being handled, the page is not loaded. The
        	// debounced load is posted only when both are released.
        	if(!mSeekBar.isPressed())
        	{
        		mGallery.postRequest();
        	}
        }
	}

	/**
	 * Implementation of Adapter.OnItemSelectedListener
	 */
	public void onNothingSelected(AdapterView<?> parent)
	{
		
	}

	/**
	 * Implementation of SeekBar.OnSeekBarChangeListener
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) 
	{
		//adjust gallery
		this.mGallery.setSelection(progress, true);
	}

	/**
	 * Implementation of SeekBar.OnSeekBarChangeListener
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
       
    }

	/**
	 * Implementation of SeekBar.OnSeekBarChangeListener
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
        int leftId = this.mImageZoomView.getOrientation()==Configuration.ORIENTATION_LANDSCAPE?ContentStore.mCurrentBookIssueConfig.getSpreadPageLeftImageId(seekBar.getProgress()):seekBar.getProgress();
        int rightId = leftId == -1?ContentStore.mCurrentBookIssueConfig.getSpreadPageRightImageId(seekBar.getProgress()):leftId;
		
        // Loading waits for the gallery's 500 ms debounce, so dragging the seek bar does not load
        // every page it passes.
        mGallery.postRequest();
	}

	/**
	 * One listener serves both header buttons and tells them apart by identity.
	 */
	View.OnClickListener mBookmarkClickListener = new View.OnClickListener() 
	{
		public void onClick(View arg0) 
		{
			// The right button opens the bookmark editor; the left leaves with
			// ACTIVITY_RESULT_BACK_TO_HOME.
			if(arg0.equals(mRightBookmarkButton))
			{
				//Show bookmark dialog
				showDialog(ALERT_EDIT_BOOKMARK_RIGHT);
			}
			else if(arg0.equals(mLeftHomeButton))
			{
				//backpressed implementation
				//Set activity result
                PubReader.this.setResult(PubReader.ACTIVITY_RESULT_BACK_TO_HOME);
                //finish activity
                PubReader.this.finish();
                overridePendingTransition(ContentStore.anim_hold, android.R.anim.fade_out); 
			}
		}
	};
    
	public class MAGallery extends Gallery
	{
		private boolean mOnTouch = false;
		
		private final Runnable loadRequest = new Runnable() 
		{
	        public void run() 
	        {
	        	// The selection is read when the runnable runs, not when it was posted.
	        	int targetPageId = getSelectedItemPosition();

	        	setZoomViewPosition(targetPageId);
	        }
	    };
	    
	    public MAGallery(Context context)
	    {
	    	super(context);
	    }

		public boolean onTouchEvent(MotionEvent event) 
		{
			// Any touch on the gallery cancels the pending auto-hide of the controls.
			mRelativeLayout.removeCallbacks(clearGallery);
			
			//Get action
			int action = event.getAction();
			
			mOnTouch = action==MotionEvent.ACTION_DOWN?true:(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL)?false:mOnTouch;

			// The flag is set on ACTION_DOWN, cleared on ACTION_UP and ACTION_CANCEL, and kept
			// for every other action. No load is posted while a finger is down.
			if(!mOnTouch)
			{
	        	postRequest();
	        }
			
			return super.onTouchEvent(event);
		}
		
		public boolean isOnTouch()
		{
			return mOnTouch;
		}
		
		/**
		 * Debounce: each call pushes the load back by 500 ms, so only the selection still current
		 * after a pause is loaded.
		 */
		public void postRequest()
        {
			removeCallbacks(loadRequest);
			postDelayed(loadRequest, 500);
        }
		
		public void setZoomViewPosition(int position)
		{
			//refresh thumbnails so the selection indicator is updated
        	((BaseAdapter)this.getAdapter()).notifyDataSetChanged();
        	
        	int imageId = position;
        	int currentImageId = mImageZoomView.getPosition();
        	
        	if(mImageZoomView.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
        	{
        		int leftId = ContentStore.mCurrentBookIssueConfig.getSpreadPageLeftImageId(position);
        		int rightId = ContentStore.mCurrentBookIssueConfig.getSpreadPageRightImageId(position);
        		
        		//Left or Right?
        		imageId = rightId==currentImageId?rightId:leftId;
        	}
        	
        	// A spread with no left page, such as one holding only a right page, falls back to its
        	// right image.
        	if(imageId == -1)
        	{
        		imageId = ContentStore.mCurrentBookIssueConfig.getSpreadPageRightImageId(position);
        	}

        	// Reloads and resets the zoom only when the target differs from the page already
        	// shown.
        	if(mImageZoomView != null && currentImageId != imageId)
        	{
        		mImageZoomView.setStartPositionAndPreLoad(imageId, true);
        		resetZoomState();
        	}
		}
	}
	
	/**
	 * Image Adapter to hold the image wrapper
	 *
	 */
	public class ImageAdapter extends BaseAdapter
	{
		/** Context */
		private Context mContext;
		/** Inflater context */
		private LayoutInflater mInflater;
		
		
		
		public ImageAdapter(Context c) 
		{
			mContext = c;
			mInflater = LayoutInflater.from(mContext);
		}

		public int getCount() 
		{
			int count = 0;
			// The item count follows the current orientation: spreads in landscape, images in
			// portrait.
			if(mImageZoomView.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
			{
				count = ContentStore.mCurrentBookIssueConfig.getTotalSpreadPage();
			}
			else
			{
				count = ContentStore.mCurrentBookIssueConfig.getTotalImage();
			}
			
			return count;
		}

		public Object getItem(int position) 
		{
			return position;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			int leftId = ContentStore.mCurrentBookIssueConfig.getSpreadPageLeftImageId(position);
			int rightId = ContentStore.mCurrentBookIssueConfig.getSpreadPageRightImageId(position);
			// In landscape, a full image is a spread whose left and right are the same existing
			// image, drawn as one thumbnail. In portrait the position is the image.
			boolean fullImage = leftId == rightId && leftId!= -1 && mImageZoomView.getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
			
			//inflate a LinearLayout if empty
			LinearLayout linearLayout = (convertView!=null&&(convertView instanceof LinearLayout))?(LinearLayout)convertView:(LinearLayout)mInflater.inflate(ContentStore.layout_reader_gallery_thumbnail, null);

			//find indicator
			ImageView indicator = (ImageView)linearLayout.findViewById(ContentStore.id_reader_gallery_thumb_indicator);

			//define resource
			LinearLayout left_lay = (LinearLayout)linearLayout.findViewById(ContentStore.id_reader_gallery_thumb_left_page);
			ImageView left_pic = (ImageView)linearLayout.findViewById(ContentStore.id_reader_gallery_thumb_left_picture);
			TextView left_lab = (TextView)linearLayout.findViewById(ContentStore.id_reader_gallery_thumb_left_page_label);
			LinearLayout right_lay =(LinearLayout)linearLayout.findViewById(ContentStore.id_reader_gallery_thumb_right_page);
			ImageView right_pic = (ImageView)linearLayout.findViewById(ContentStore.id_reader_gallery_thumb_right_picture);
			TextView right_lab = (TextView)linearLayout.findViewById(ContentStore.id_reader_gallery_thumb_right_page_label);
			
			//set indicator invisible
			indicator.setVisibility(View.INVISIBLE);

			//clear cache
			left_pic.destroyDrawingCache();
			right_pic.destroyDrawingCache();

			if(mImageZoomView.getOrientation() == Configuration.ORIENTATION_LANDSCAPE && (leftId!=-1||rightId!=-1) && !fullImage)
			{
				//file pointer to a bitmap file
			    if(leftId != -1 && leftId == rightId)
			    {
			    	left_pic.setImageBitmap(ContentStore.mCurrentBookIssueConfig.getBitmapThumbNailById(leftId));
					left_lab.setText(ContentStore.mCurrentBookIssueConfig.getPageLabel(leftId, false));
					left_lay.setVisibility(View.VISIBLE);
					right_lay.setVisibility(View.GONE);
			    }
				else
				{
					//file pointer to a bitmap file
				    if(leftId != -1)
				    {
				    	left_pic.setImageBitmap(ContentStore.mCurrentBookIssueConfig.getBitmapThumbNailById(leftId));
						left_lab.setText(ContentStore.mCurrentBookIssueConfig.getPageLabel(leftId, false));
						left_lay.setVisibility(View.VISIBLE);
				    }
				    else
				    {
				    	left_lay.setVisibility(View.INVISIBLE);
				    }

				    //file pointer to a bitmap file
				    if(rightId != -1)
				    {
				    	right_pic.setImageBitmap(ContentStore.mCurrentBookIssueConfig.getBitmapThumbNailById(rightId));
						right_lab.setText(ContentStore.mCurrentBookIssueConfig.getPageLabel(rightId, false));
						right_lay.setVisibility(View.VISIBLE);
				    }
				    else
				    {
				    	right_lay.setVisibility(View.INVISIBLE);
				    }
				}
			    
			    //check to set selected
			    if(((ContentStore.mCurrentBookIssueConfig.getSpreadPageLeftImageId(mGallery.getSelectedItemPosition()) == leftId && leftId!= -1) || 
			    		(ContentStore.mCurrentBookIssueConfig.getSpreadPageRightImageId(mGallery.getSelectedItemPosition()) == rightId && rightId!= -1)))
				{
					indicator.setVisibility(View.VISIBLE);
				}
				else
				{
					indicator.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				// Clamps the index into the issue's images. For example, with 12 images, 15
				// becomes 11 and -2 becomes 0.
				position = fullImage?leftId:position;
				if(position > ContentStore.mCurrentBookIssueConfig.getTotalImage() - 1)
				{
					position = ContentStore.mCurrentBookIssueConfig.getTotalImage() - 1;
				}
				else if(position < 0)
				{
					position = 0;
				}
				//file pointer to a bitmap file
			    left_pic.setImageBitmap(ContentStore.mCurrentBookIssueConfig.getBitmapThumbNailById(position));
				left_lab.setText(ContentStore.mCurrentBookIssueConfig.getPageLabel(position, false));
				left_lay.setVisibility(View.VISIBLE);
				right_lay.setVisibility(View.GONE);

				if((!fullImage && mGallery.getSelectedItemPosition() == (position)) || (fullImage && ContentStore.mCurrentBookIssueConfig.getSpreadPageLeftImageId(mGallery.getSelectedItemPosition()) == (position)))
				{
					indicator.setVisibility(View.VISIBLE);
				}
				else
				{
					indicator.setVisibility(View.INVISIBLE);
				}
			}
			
			return linearLayout;
		}
	}
	
	/**
	 * Every element of mActionAreaVector is cast to AreaTapAndPause. Unlike onDestroy, this also
	 * empties the vector, so the next reassignActionView starts fresh.
	 */
	public void stopAndUnAssignActionView()
	{
		//stop and unregister all AreaTapAndPause
		for(View checkView : this.mActionAreaVector)
		{
			//Stop playback
           	((AreaTapAndPause)checkView).stopPlayback();
           	//Stop server
           	((AreaTapAndPause)checkView).stopServer();
           	//remove checkView from Screen
           	mRelativeLayout.removeView(checkView);
           	//remove zoomControl
           	((AreaTapAndPause)checkView).setZoomControl(null);
		}
		
		//Clean mActionAreaVector
		 mActionAreaVector.removeAllElements();
	}
	
	public void reassignActionView(JSONArray JSArray, int wFull, int hFull, int aid)
	{
		 //If JSArray is exist.
		if(JSArray!=null && JSArray.length() > 0)
    	{
    		//Detect active media
    		for(int i = 0; i < JSArray.length(); i++)
    		{
    			// An "embedded_video" entry (any case) becomes a video view placed in the media
    			// overlay layer; every other type becomes a plain action area.
    			if(BookIssueConfig.ISSUE_CONFIG_TYPE_EMBEDDED_VIDEO.equalsIgnoreCase((JSArray.optJSONObject(i).optString(BookIssueConfig.ISSUE_CONFIG_KEY_TYPE))))
    			{
    				//Create a VideoZoomView ActionArea
    				VideoZoomView newVZV = new VideoZoomView(this, JSArray.optJSONObject(i), wFull, hFull, aid);
    				//Assign zoom contol to embedded video view
    				newVZV.setZoomControl(mZoomControl);
    				//add newVZV to a screen
    				mRelativeLayout.addView(newVZV);
    				//set Z-order to media overlay
    				newVZV.setZOrderMediaOverlay(true);
    				//add newVZV to a vector to manage the video action view
    				mActionAreaVector.add(newVZV);
    			}
    			else
    			{
    				//Create a new Action View
    				ActionView newAV = new ActionView(this, JSArray.optJSONObject(i), wFull, hFull, aid);
    				//Assign zoom contol to a view
    				newAV.setZoomControl(mZoomControl);
    				//add view to a screen
    				mRelativeLayout.addView(newAV);
    				//add newAV to a vector to control the view
    				mActionAreaVector.add(newAV);
    			}

    			//bring to front of all components in the right sequence
    			mTrans.bringToFront();					//bring to front a transparent layout to deactivate touch activity
    			mPickerUp.bringToFront();				//bring to front cap text view
    			
    			//Check if header exists
    			if(mHeaderLayout != null)
    			{
    				// The controls are raised over new action views only while they are shown; the
    				// overlay and picker are raised every time.
    				if(mHeaderLayout.getVisibility() == View.VISIBLE)
    				{
    					mLinearLayoutForGalleryAndProgress.bringToFront();//bring to front linear layout
    					mHeaderLayout.bringToFront();			//bring to front header bar
    				}
    			}
    		}
    	}
	}
	
	/**
     * Pause all other mediaView and record its status
     * @param callerView
     */
    public void pauseOtherMediaViews(View callerView)
    {
    	// Every other media view is stopped and its position recorded; the caller and views that
    	// are not AreaTapAndPause are skipped.
    	for(View checkView : this.mActionAreaVector)
    	{
    		//If same view, ignore
			if(!(checkView instanceof AreaTapAndPause) || callerView.equals(checkView))
			{
				continue;
			}
			
			((AreaTapAndPause)checkView).stopAndRecordPause();
    	}
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	// Menu items exist only for fully downloaded issues. TOC also needs page tags, and Share
    	// needs email sharing enabled.
    	if(ContentStore.mCurrentBookIssueData.getFullState() == BookIssueData.FULL_READY)
        {
    		//Add TOC menu item
            if(ContentStore.mCurrentBookIssueConfig.isEnablePageTags())
        	{
            	mMenuItemShowTableOfContent = menu.add(0, MENU_ID_TOC, Menu.NONE, "TOC");
                mMenuItemShowTableOfContent.setIcon(ContentStore.drawable_ic_menu_contents);
        	}
    		
    		//Add bookmark menu item
            mMenuItemBookmark = menu.add(0, MENU_ID_BOOKMARK, Menu.FIRST, "Bookmarked Pages");
            mMenuItemBookmark.setIcon(ContentStore.drawable_ic_menu_bookmark);
            
            if(UIPreferenceFactory.isEmailShareEnable())
            {
	            mMenuItemShare = menu.add(0, MENU_ID_SHARE, Menu.FIRST + 1, "Share");
	            mMenuItemShare.setIcon(ContentStore.drawable_ic_menu_share);
            }
            
            String facebookAppID = ContentStore.mCurrentBookIssueConfig.getFaceBookAppID();
            if(facebookAppID != null && facebookAppID.length() != 0)
            {
            	menu.add(0, MENU_ID_FACEBOOK, Menu.FIRST + 2, "Facebook").setIcon(ContentStore.drawable_facebook_icon);
            }
    	}
        
        /* Always call the superclass so it can add the items from system. */
        return super.onCreateOptionsMenu(menu);
    }
    
    private void callTOC()
    {
    	// The TOC receives the image index on screen, not the gallery position.
    	int imageZoomViewPosition = mImageZoomView.getPosition();

    		Intent intent = new  Intent(this, TableOfContent.class);
        	intent.putExtra("currentpage", imageZoomViewPosition);
        	startActivityForResult(intent, ACTIVITY_TOC);
        	this.overridePendingTransition(ContentStore.anim_fade, ContentStore.anim_hold);
    }
    
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	// The search key opens the TOC under the same conditions that add the TOC menu item.
    	if(keyCode == KeyEvent.KEYCODE_SEARCH && ContentStore.mCurrentBookIssueData.getFullState() == BookIssueData.FULL_READY && ContentStore.mCurrentBookIssueConfig.isEnablePageTags())
		{
			callTOC();
		}
		return super.onKeyUp(keyCode, event);
	}
    
	private void prepareEmailContent()
	{	
		// Builds the attachments on a separate thread while the non-cancelable spinner shows. The
		// spinner is dismissed just before the chooser opens.
		new Thread()
    	{
    		public void run()
    		{
    			Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    			emailIntent.setType("text/html");
    			
    			//Get mail subject from email preference
				String mail_subject = UIPreferenceFactory.getEmailSubject(ContentStore.mCurrentBookIssueConfig.mTAG_TITLE);
				if(mail_subject != null)
				{
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, mail_subject);
				}
    			
    			//Get mail body
				String mailBody = UIPreferenceFactory.getEmailBody(ContentStore.mCurrentBookIssueConfig.mTAG_TITLE);
				if(mailBody != null)
				{
					emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mailBody));
				}
    			
    			int zoomviewpos = mImageZoomView.getPosition();
    			int gallerypos = mImageZoomView.getOrientation()==Configuration.ORIENTATION_LANDSCAPE?ContentStore.mCurrentBookIssueConfig.getSpreadByImageId(zoomviewpos):zoomviewpos;
    			int leftId = -1;
    			int rightId = -1;

    			//Find the page ids of the current view
    			if(mImageZoomView.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
    			{
    				leftId = ContentStore.mCurrentBookIssueConfig.getSpreadPageLeftImageId(gallerypos);
    				rightId = ContentStore.mCurrentBookIssueConfig.getSpreadPageRightImageId(gallerypos);
    				// A single-page spread is attached once, as the second attachment.
    				if(leftId == rightId)
    				{
    					leftId = -1;
    				}
    			}
    			else //Portrait
    			{
    				// In portrait only the one page on screen is attached, and rightId stays -1.
    				leftId = zoomviewpos;
    			}
    			
    			//Create a file list
    			ArrayList<Uri> uris = new ArrayList<Uri>();

    			//Initialize Uri
		    	Uri pageUri;
		    	
    			//Add Left id bitmap
    			if(leftId != -1)
    			{
    				// Each page is written under its own name, attach1.jpg or attach2.jpg, so both
    				// pages of a spread can be attached together.
    				pageUri = Uri.parse("file://" + ContentStore.mCurrentBookIssueConfig.getDecryptedBitmapFilenameById(leftId, "attach1.jpg"));
    				//Add pageUri to attachment
        			uris.add(pageUri);
    			}
    			
    			//Add Right id bitmap
    			if(rightId != -1)
    			{
    				pageUri = Uri.parse("file://" + ContentStore.mCurrentBookIssueConfig.getDecryptedBitmapFilenameById(rightId, "attach2.jpg"));
    				//Add pageUri to attachment
        			uris.add(pageUri);
    			}
    	    	
    			//Google Analytic email
    			ContentStore.mAnalyticLogger.email(mImageZoomView.getOrientation(), ContentStore.mCurrentBookIssueConfig.isFlipFromRight()?(ContentStore.mCurrentBookIssueConfig.getTotalImage() - 1 - zoomviewpos):zoomviewpos);
    			
    			emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);//set the shared file
    			
    			//dismiss progress dialog
    	    	if(mPreparingEmailContentProgressDialog != null)
    	    	{
    	    		mPreparingEmailContentProgressDialog.dismiss();
    	    	}
    	    	startActivity(Intent.createChooser(emailIntent, "Sending multiple attachment"));
    		}
    	}.start();
    }
	
	private void shareByEmail()
	{
		//init progress dialog
		mPreparingEmailContentProgressDialog = new ProgressDialog(this);
		mPreparingEmailContentProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mPreparingEmailContentProgressDialog.setMessage("Preparing Share Contents");
		// Only the email thread dismisses the spinner, so the user cannot back out of it.
		mPreparingEmailContentProgressDialog.setCancelable(false);
		mPreparingEmailContentProgressDialog.show();
		
		prepareEmailContent();
	}
    
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		if(ContentStore.mCurrentBookIssueData.getFullState() == BookIssueData.FULL_READY)
        {
	            //Remove gallery
	            runOnUiThread(clearGallery);
        }
		
		return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	switch(item.getItemId()) 
    	{
    		case MENU_ID_TOC:
    			callTOC();
    			break;
            case MENU_ID_BOOKMARK:
            	Intent i = new Intent(this, Bookmark.class);
            	i.putExtra(Bookmark.READER_CALL_BOOKMARK_ITEMID, ContentStore.mCurrentBookIssueData.getItemId());
            	startActivityForResult(i, ACTIVITY_BOOKMARK);
                this.overridePendingTransition(ContentStore.anim_fade, ContentStore.anim_hold);
                break;
            case MENU_ID_SHARE:
            	shareByEmail();
            	break;
            case MENU_ID_FACEBOOK:
            	mFaceBookShare = new FaceBookShare(this);
            	mFaceBookShare.request();
            	break;
        }

        return super.onOptionsItemSelected(item);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) 
		{
			case ACTIVITY_TOC:
				// The child activity returns the target image index as the result code. RESULT_OK,
				// which is -1, means stay on the current page.
				if (resultCode != Activity.RESULT_OK) 
				{
					mImageZoomView.setStartPositionAndPreLoad(resultCode, true);
				}
				break;
				
			case ACTIVITY_BOOKMARK:
				if (resultCode != Activity.RESULT_OK) 
				{
					mImageZoomView.setStartPositionAndPreLoad(resultCode, true);
				}
				break;
		}
	}
	
	/**
	 * do a reset of the zoom state default, notify the observers
	 */
	private void resetZoomState() 
	{
		// Puts the page back at the default zoom and notifies the views observing the zoom state.
		mZoomControl.getZoomState().setZoom(mZoomControl.getDefaultZoom());
		mZoomControl.getZoomState().notifyObservers();
	}
}
