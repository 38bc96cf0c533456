/*
 * Holds the ratio of content aspect to view aspect, with derived spread-view default zooms and a
 * pan limit computed from side-page values. updateAspectQuotient recomputes only when the ratio or
 * mode changes, then calls setChanged; observers hear of it only on notifyObservers.
 * setSidePageStdZoom must run before getExceedPanLimit.
 */
package com.lanritro.zoom;

import com.lanritro.content.BookIssueConfig;

import java.util.Observable;

/*
 * Stores the aspect quotient factor for a view.
 * If this is modified, observers are notified for the change.
 */
public class AspectQuotient extends Observable {
	private float mAspectQuotient;
	private float mSpreadDefaultZoom;
	private float mStdZoomX;
	private float mSideSpreadDefaultZoom;
	private float mSideStdZoomX;
	private float mSideAQvalue;
	public  int   mSpreadViewMode;
	
	public float	mViewWidth;
	public float	mViewHeight;	
	
	public float get() {
		return mAspectQuotient;
	}

	public void updateAspectQuotient(float w, float h, float iw, float ih, int mode) {
		mViewWidth 	 = w; 
		mViewHeight	 = h;

		// content aspect ratio relative to the view aspect ratio
		float aq = (iw / ih)/ (w / h); 

		if (aq != mAspectQuotient || (mode != mSpreadViewMode)) {
			mAspectQuotient = aq;
			mSpreadViewMode	= mode; 
			
			// Outside full mode two pages share the width, hence aq*2: aq 0.8 gives x 1.6, default
			// zoom 0.625 and mStdZoomX min(0.625, 0.5) = 0.5.
			if (mSpreadViewMode != BookIssueConfig.POSITION_FULL) {
				float x = mAspectQuotient * 2f;
				if (x > 1f) {
					mSpreadDefaultZoom	= Math.max(0.5f, 1f / x);
				} else {
					mSpreadDefaultZoom	= 1f;
				}
					
				mStdZoomX = Math.min(mSpreadDefaultZoom, mSpreadDefaultZoom*mAspectQuotient);
			}

			setChanged();
		}
	}
	
	public float getSpreadDefaultZoom() {
		return mSpreadDefaultZoom;
	}

	public void setSidePageStdZoom(float spreadinit, float aq) {
		mSideSpreadDefaultZoom = spreadinit;
		mSideStdZoomX = 		 Math.min(mSideSpreadDefaultZoom, mSideSpreadDefaultZoom * aq);
		mSideAQvalue = aq; 
	}

	private float getMaxPanDelta(float zoom) {
		return Math.max(0f, 0.5f*((zoom-1f)/zoom));
	}
	
	public float getExceedPanLimit(float zoom) {
		float sidePanDelta,panLimit;
		// At the default zoom, sideZoom equals mSideSpreadDefaultZoom; with a side default below 1
		// the delta is then 0, giving limit 1 for left mode and 0 otherwise.
		float sideZoom = (zoom/mSpreadDefaultZoom) * mSideSpreadDefaultZoom;
		
		if (mSpreadViewMode == BookIssueConfig.POSITION_LEFT) {
			if (mSideSpreadDefaultZoom < 1f) {
				sidePanDelta 	= (1f - (mSideSpreadDefaultZoom / sideZoom));
			} else {
				sidePanDelta 	= getMaxPanDelta(Math.min
											(mSideSpreadDefaultZoom * sideZoom, 
											 mSideSpreadDefaultZoom * sideZoom * mSideAQvalue * 2f)
										) * 2;  
			}
			panLimit		= ((mSideStdZoomX*sidePanDelta) / mStdZoomX) + 1f;
			
		} else {
			if (mSideSpreadDefaultZoom < 1f) {
				sidePanDelta 	= (1f - (mSideSpreadDefaultZoom / sideZoom));
			} else {
				sidePanDelta 	= getMaxPanDelta(Math.min
											(mSideSpreadDefaultZoom * sideZoom,  
											 mSideSpreadDefaultZoom * sideZoom * mSideAQvalue * 2f) 
										) * 2; 
			}
			panLimit		= -(sidePanDelta * mSideStdZoomX) / mStdZoomX;
			
		}
		
		return panLimit;
	}
}
