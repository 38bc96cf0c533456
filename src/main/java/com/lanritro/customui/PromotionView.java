/*
 * Builds a promotion banner from ContentStore.mPromotionData, with a head image at index 0 and up
 * to three side buttons at indexes 1 to 3. Each one is shown only when its bitmap has a positive
 * height and the promotion count is greater than its index. The constructor records the largest
 * side-button size and counts the visible buttons. changeOrientation must then be called with the
 * available width: portrait puts a horizontal button row below the head, and landscape puts a
 * vertical column to its right. Each button's click logs the promotion and then opens the reader,
 * the in-app browser, a video viewer or the host Store's detail listener, depending on its type.
 */
package com.lanritro.customui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanritro.activity.InAppBrowser;
import com.lanritro.activity.PubReader;
import com.lanritro.activity.Store;
import com.lanritro.content.BookIssueConfig;
import com.lanritro.content.ContentStore;
import com.lanritro.content.PromotionData;

public class PromotionView extends RelativeLayout {
	/**
	 * These ids anchor the RelativeLayout rules, and the BELOW and RIGHT_OF rules refer to
	 * HEAD_ID.
	 */
	private static int HEAD_ID = 1000;
	private static int PROMOT_BUTTON_A = 1001;
	private static int PROMOT_BUTTON_B = 1002;
	private static int PROMOT_BUTTON_C = 1003;
	private Context mContext;

	private PromotImageButton mHeadImageView;

	private LinearLayout mButtonLinearLayout;
	private PromotImageButton mButtonA;
	private PromotImageButton mButtonB;
	private PromotImageButton mButtonC;
	private Paint mPaint = new Paint();

	/**
	 * These hold the widest intrinsic width and tallest bitmap height among the visible side
	 * buttons, and stay 0 when none is visible.
	 */
	private int maxSideButtonWidth;
	private int maxSideButtonHeight;

	/**
	 * Number of visible side buttons (0 to 3), used both as the row's weight sum and as a
	 * multiplier in the size calculations.
	 */
	private int mSideLayoutWeight = 0;
	/**
	 * Height of the stacked side column: for example, two buttons whose tallest bitmap is 100 give
	 * 100*2+20 = 220.
	 */
	private int mSideLayoutHeight = 0;

	public PromotionView(Context context) {
		super(context);
 
		mContext = context;
		mHeadImageView = new PromotImageButton(mContext,0);
		// The overload returns 0 when no bitmap exists, so a missing image hides the head just as
		// a low promotion count does.
		int buttonHeight = mHeadImageView.setImageBitmap();
		if (buttonHeight<=0 || ContentStore.mPromotionData.getPromotionCount() < 1) {
			mHeadImageView.setVisibility(View.GONE);
		} else {
			mHeadImageView.setAdjustViewBounds(true);
			mHeadImageView.setId(HEAD_ID);
			mHeadImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LayoutParams buttonHRLLP = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
			buttonHRLLP.setMargins(0,0,0,0);
			mHeadImageView.setLayoutParams(buttonHRLLP);
		}
		mButtonLinearLayout = new LinearLayout(mContext);
 

		mButtonA = new PromotImageButton(mContext,1);
		 buttonHeight = mButtonA.setImageBitmap();
		if (buttonHeight <=0 || ContentStore.mPromotionData.getPromotionCount() < 2) {
			mButtonA.setVisibility(View.GONE);
		} else {
			// The first visible side button sets the maxima directly, and B and C only raise them
			// with Math.max.
			maxSideButtonWidth = mButtonA.getDrawable().getIntrinsicWidth();
			maxSideButtonHeight = buttonHeight;

			mSideLayoutWeight++;
			mButtonA.setAdjustViewBounds(true);
			mButtonA.setId(PROMOT_BUTTON_A);
			mButtonA.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LinearLayout.LayoutParams buttonARLLP = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			buttonARLLP.weight=1;
			buttonARLLP.setMargins(0,0,0,0);
			mButtonA.setLayoutParams(buttonARLLP);
			mButtonLinearLayout.addView(mButtonA);
		}

		mButtonB = new PromotImageButton(mContext,2);
		buttonHeight = mButtonB.setImageBitmap();
		if (buttonHeight<=0 || ContentStore.mPromotionData.getPromotionCount() < 3) {
			mButtonB.setVisibility(View.GONE);
		} else {
			maxSideButtonWidth = Math.max(mButtonB.getDrawable()
					.getIntrinsicWidth(), maxSideButtonWidth);
			maxSideButtonHeight = Math.max(buttonHeight,
					maxSideButtonHeight);

			mSideLayoutWeight++;
			mButtonB.setAdjustViewBounds(true);
			mButtonB.setId(PROMOT_BUTTON_B);
			mButtonB.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LinearLayout.LayoutParams buttonBRLLP = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			buttonBRLLP.weight=1;
			buttonBRLLP.setMargins(0,0,0,0);
			mButtonB.setLayoutParams(buttonBRLLP);
			mButtonLinearLayout.addView(mButtonB);
		}
		mButtonC = new PromotImageButton(mContext,3);
		buttonHeight = mButtonC.setImageBitmap();

		if (buttonHeight <=0 || ContentStore.mPromotionData.getPromotionCount() < 4) {
			mButtonC.setVisibility(View.GONE);
		} else {
			maxSideButtonWidth = Math.max(mButtonC.getDrawable()
					.getIntrinsicWidth(), maxSideButtonWidth);
			maxSideButtonHeight = Math.max(buttonHeight,
					maxSideButtonHeight);
			mSideLayoutWeight++;
			mButtonC.setAdjustViewBounds(true);
			mButtonC.setId(PROMOT_BUTTON_C);
			mButtonC.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LinearLayout.LayoutParams buttonCRLLP = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			buttonCRLLP.weight=1;
			buttonCRLLP.setMargins(0, 0, 0, 0);
			mButtonC.setLayoutParams(buttonCRLLP);
			mButtonLinearLayout.addView(mButtonC);
		}
		// This is the initial value; the landscape branch of changeOrientation recomputes it.
		mSideLayoutHeight = maxSideButtonHeight * mSideLayoutWeight + 20;
		mButtonLinearLayout.setWeightSum(mSideLayoutWeight);
		// The side column is hidden when no side button passed its checks.
		mButtonLinearLayout.setVisibility((mSideLayoutWeight==0)?(View.GONE):(View.VISIBLE));
		addView(mHeadImageView);
		addView(mButtonLinearLayout);
	}
	/**
	 * Logs one view event for each promotion index from 0 to count-1, whether or not its button is
	 * visible.
	 */
	public void notifyAnalyticOfViewPromotion(){
		for(int i= 0 ;i < ContentStore.mPromotionData.getPromotionCount() ;i++) {
			ContentStore.mAnalyticLogger.view_promotion(0,ContentStore.mPromotionData.getId(i));
		}
	}
	
	/**
	 * width is the available width in pixels, and the layout params built here replace the ones
	 * set in the constructor.
	 */
	public void changeOrientation(int orientation, int width) {
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// The head gets 5 extra bottom pixels when there is no button row below it.
			mHeadImageView.setPadding(10, 10, 10, 10 + (mSideLayoutWeight!=0?0:5));
			mButtonA.setPadding(5, 0, 5, 0);
			mButtonB.setPadding(5, 0, 5, 0);
			mButtonC.setPadding(5, 0, 5, 0);

			LayoutParams headRLLP = new LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			headRLLP.setMargins(0, 0, 0, 0);
			mHeadImageView.setLayoutParams(headRLLP);

			// Outer padding of 10+10 plus 10 for each gap between buttons, so three buttons give
			// 40.
			int portrait_button_pad = 10+10 + (mSideLayoutWeight-1>=0?(mSideLayoutWeight-1)*10:0);
			// Gives each button an equal share of the width at the widest button's aspect ratio:
			// with width 1000, 3 buttons, max width 300 and max height 200, (960*200)/(900) gives
			// 213.
			int promotButtonHeight =  (int) (((float)((width-portrait_button_pad)*maxSideButtonHeight)/(mSideLayoutWeight*maxSideButtonWidth)));
			// The extra 15 matches the row's top padding of 5 and bottom padding of 10 set below.
			LayoutParams buttonRLLP = new LayoutParams(LayoutParams.MATCH_PARENT, promotButtonHeight+10+5);
			buttonRLLP.addRule(RelativeLayout.BELOW, HEAD_ID);
			mButtonLinearLayout.setLayoutParams(buttonRLLP);
			mButtonLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			mButtonLinearLayout.setPadding(5,5,5,10);
		} else {
			mHeadImageView.setPadding(10, 10, 10+(mSideLayoutWeight!=0?0:5), 10);
			mButtonA.setPadding(0, 5, 0, 5);
			mButtonB.setPadding(0, 5, 0, 5);
			mButtonC.setPadding(0, 5, 0, 5);
 
			// The landscape target height is the side column height, or the head's own intrinsic
			// height when there are no side buttons.
			if(mSideLayoutWeight==0)
					mSideLayoutHeight = mHeadImageView.getDrawable().getIntrinsicHeight();
			else 	
			mSideLayoutHeight = maxSideButtonHeight * mSideLayoutWeight + 20;
			if ( mSideLayoutHeight < 0)
				mSideLayoutHeight = 0;
			// Adds the head's width when scaled to the target height and the widest button: a
			// 600x300 head at height 220 is 440 wide, and with a 300-wide button the total is 740.
			int totalPromotAreaWidth = (int) ((float) (mHeadImageView
					.getDrawable().getIntrinsicWidth() * mSideLayoutHeight) / (float)  mHeadImageView
					.getDrawable().getIntrinsicHeight()) + (mSideLayoutWeight==0?0:maxSideButtonWidth);

			// scale the head image and side buttons to fit the available width
			float scale = (float) ((width - 10-20))
					/ totalPromotAreaWidth;

			// Continuing the example with width 1000, the scale is 970/740 ≈ 1.31, so the head
			// becomes 576 wide and 288 high.
			int promotHeadWidth = (int) ((float) (mHeadImageView
					.getDrawable().getIntrinsicWidth() * mSideLayoutHeight) / (float)  mHeadImageView.getDrawable().getIntrinsicHeight()*scale);
			int promotHeadHeight = (int)( mSideLayoutHeight *scale);

			LayoutParams headRLLP = new LayoutParams(promotHeadWidth + 10 + 5+(mSideLayoutWeight==0?5:0),
					promotHeadHeight + 10 + 10);
			headRLLP.setMargins(0, 0, 0, 0);
			headRLLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			mHeadImageView.setLayoutParams(headRLLP);

			// The column takes the width left over beside the head (1000-576-15 = 409 in the
			// example) and matches the head's height.
			LayoutParams buttonRLLP = new LayoutParams(width-promotHeadWidth-10-5, promotHeadHeight+10+10);
			buttonRLLP.addRule(RelativeLayout.RIGHT_OF, HEAD_ID);
			mButtonLinearLayout.setLayoutParams(buttonRLLP);
			mButtonLinearLayout.setPadding(5, 5, 10,5);
			mButtonLinearLayout.setOrientation(LinearLayout.VERTICAL);
		}
	}

	/**
	 * This is an inner class, so it shares the outer view's mPaint and mContext.
	 */
	public class PromotImageButton extends ImageButton implements OnClickListener {
		/**
		 * Index into the promotion data: 0 for the head and 1 to 3 for the side buttons.
		 */
		private  int mButtonIdx = 0;
		public PromotImageButton(Context context,int buttonIdx) {
			super(context);
			mButtonIdx = buttonIdx;
			setClickable(true);
			setOnClickListener(this);
			setBackgroundResource(ContentStore.drawable_highlight_area);
		}
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);			
			// The pressed overlay is drawn after the image, filling the whole clip area on top of
			// it.
			if (this.isPressed()) {
				Rect r = canvas.getClipBounds();
				mPaint.setColor(ContentStore.color_area_pressed_background);
				mPaint.setStyle(Paint.Style.FILL);
				canvas.drawRect(r, mPaint);
			}
		}
		/**
		 * Loads this index's bitmap and returns its height, or 0 when there is none, which the
		 * constructor uses to decide visibility.
		 */
		public int setImageBitmap(){
			Bitmap image = ContentStore.mPromotionData.getBitmap(mButtonIdx);
			setImageBitmap(image);
			return (image!=null)?(image.getHeight()):(0);
		}

		@Override
		public void onClick(View arg0) {
			// The click is logged before the source check, so a promotion with no source still
			// counts a click.
			ContentStore.mAnalyticLogger.click_promotion(0,ContentStore.mPromotionData.getId(mButtonIdx));
			String source = ContentStore.mPromotionData.getSource(mButtonIdx);
			if (source == null)
				return;
			// A navigation opens an issue or the in-app browser, a video plays, and a book detail
			// opens the issue detail.
			switch(ContentStore.mPromotionData.getType(mButtonIdx)){
			case PromotionData.TYPE_NAVIGATION:
			    if(source.indexOf("show://")>=0){
					// source format: show://<itemId>#<page index>
					int searchIdx = source.indexOf("show://") + "show://".length();
					// Uses the first '#' in the whole source, so the text after it must parse as
					// an integer.
					int patchIdx = source.indexOf('#');
					String itemId = source.substring(searchIdx, patchIdx);
					int inIssueIdx = Integer.parseInt(source.substring(patchIdx + 1,
							source.length())) ;
					// The shared current issue and its config in ContentStore are replaced before
					// the reader activity starts.
					ContentStore.mCurrentBookIssueData =ContentStore.getBookIssueDataByItemID(itemId);
					ContentStore.mCurrentBookIssueConfig = new BookIssueConfig(ContentStore.mCurrentBookIssueData );
					// The hosting context must be a Store activity.
					Intent i = new Intent(mContext, PubReader.class);
					((Store)mContext).startActivityForResult(i,Store.ACTIVITY_PUBREADER);
			    }else if (source.indexOf("http")>=0){
					// Any source that contains "http" anywhere opens in the in-app browser, with
					// the whole source passed as the URL extra.
					Intent inappbrowser  = new Intent(mContext, InAppBrowser.class);
					inappbrowser.putExtra(InAppBrowser.URL, source);
					mContext.startActivity(inappbrowser);
					((Activity)mContext).overridePendingTransition(ContentStore.anim_fade,ContentStore.anim_hold);
			    }
				break;
			case PromotionData.TYPE_FULLSCREEN_VIDEO:
				if (source != null) {
					Intent tostart = new Intent(Intent.ACTION_VIEW);
					tostart.setDataAndType(Uri.parse(source),
							"video/*");
					mContext.startActivity(tostart);
					((Activity)mContext).overridePendingTransition(ContentStore.anim_fade,ContentStore.anim_hold);
				}
				break;
			case PromotionData.TYPE_BOOK_DETAIL:
				if (source != null) {						
					// The ViewStub only carries the issue data as its tag, so the Store's detail
					// listener can handle it like a clicked view.
					ViewStub dummyView = new ViewStub(mContext);
					dummyView.setTag(ContentStore.getBookIssueDataByItemID(source));
					
					((Store)mContext).mDetailButtonClickListener.onClick(dummyView);
				}
				break;
			// Unknown promotion types are ignored after the click has been logged.
			default:
				break;
			}
		}
	}

}
