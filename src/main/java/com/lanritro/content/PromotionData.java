/*
 * Parses a JSON array of promotion entries into PromotionItem objects and serves each entry's
 * type, source, id and picture by index. The constructor fetches each entry's image into the
 * promotion cache directory without decoding it. getBitmap later decodes the cached file, or falls
 * back to a placeholder when there is no image. getPromotionBitmap handles both steps, keyed by a
 * filename taken from the image URL.
 */
package com.lanritro.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanritro.ioutil.ImportUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionData {

	public static final int TYPE_NAVIGATION = 101;
	public static final int TYPE_FULLSCREEN_VIDEO = 102;
	public static final int TYPE_BOOK_DETAIL = 103;
	
	public static final String TAG_NAVIGATION = "navigation";
	public static final String TAG_FULLSCREEN_VIDEO = "fullscreen_video";
	public static final String TAG_BOOK_DETAIL = "book_detail";
	
	public static final String PROMOTION_TYPE = "type";
	public static final String PROMOTION_TYPE_NAVIGATION = "navigation";
	public static final String PROMOTION_TYPE_BOOK_DETAIL = "book_detail";
	public static final String PROMOTION_IMAGE_URL = "image_url";
	public static final String PROMOTION_SOURCE = "source";
	public static final String PROMOTION_ID = "id";
	
	public class PromotionItem {
		int mType = 0;
		String mImage_url = null;
		String mSource = null;
		String mId = null;
		
		/**
		 * Type text that is missing or unknown leaves mType at 0. optString without a fallback
		 * gives "" for a missing key, so the equals checks never meet null.
		 */
		public PromotionItem(JSONObject jsonObject) {
			String typeString = jsonObject.optString(PROMOTION_TYPE);
			mType = 0;
			if(typeString.equals(PROMOTION_TYPE_NAVIGATION)) {
				mType = TYPE_NAVIGATION;
			} else
			if(typeString.equals(TAG_FULLSCREEN_VIDEO)) {
				mType = TYPE_FULLSCREEN_VIDEO;
			} else
			if(typeString.equals(TAG_BOOK_DETAIL)) {
				mType = TYPE_BOOK_DETAIL;
			}
			
			mImage_url = jsonObject.optString(PROMOTION_IMAGE_URL, null);
			// An image_url given as the text "null", in any letter case, counts as absent. No
			// download is tried for it, and getBitmap serves a placeholder.
			if("null".equalsIgnoreCase(mImage_url)) {
				mImage_url = null;
			}
			mSource = jsonObject.optString(PROMOTION_SOURCE, null);
			mId = jsonObject.optString(PROMOTION_ID, null);
		}
	}

	private PromotionItem[] items;
	private int mNumberOfPromotionArea = 0;

	public PromotionData(JSONArray promotionJSONArray) {
		if(promotionJSONArray != null) {

			mNumberOfPromotionArea = promotionJSONArray.length();
			items = new PromotionItem[mNumberOfPromotionArea];

			// With loadMode false, getPromotionBitmap only makes sure the file is on disk and
			// returns null, so construction does the network work up front.
			for(int i = 0; i < promotionJSONArray.length(); i++) {
				items[i] = new PromotionItem(promotionJSONArray.optJSONObject(i));

				if(null != items[i].mImage_url){
					getPromotionBitmap(items[i].mImage_url, false);					
				}
			}
		}
	}

	public int getPromotionCount() {
		return mNumberOfPromotionArea;
	}
	
	public Bitmap getBitmap(int idx) {
		
		// Index 0 gets the large placeholder and every other index the small one. For example, idx
		// 2 with no image URL yields a copy of mSmallPlaceHolder. An idx at or past the count
		// takes the same placeholder path.
		return (idx<mNumberOfPromotionArea && null != items[idx].mImage_url) ? getPromotionBitmap(items[idx].mImage_url, true)
				: (idx==0 ? Bitmap.createBitmap(ContentStore.mLargePlaceHolder) 
						  : Bitmap.createBitmap(ContentStore.mSmallPlaceHolder)
				  );
	}

	public int getType(int idx) {
		return (idx<mNumberOfPromotionArea) ? items[idx].mType : 0;
	}

	public String getSource(int idx) {
		return (idx<mNumberOfPromotionArea) ? items[idx].mSource : null;
	}

	public String getId(int idx) {		
		return (idx<mNumberOfPromotionArea) ? items[idx].mId : null;
	}

	// == local cache image
	private Bitmap getPromotionBitmap(String url, boolean loadMode) {
		String bitmapFileName = ImportUtilities.getFilenameFromURL(url);
		
		// When no filename can be taken from the URL, every such URL maps to this one shared
		// cached file.
		bitmapFileName = (null==bitmapFileName) ? "thumbnail.png" : bitmapFileName;
						
		if(!ImportUtilities.checkExist(ContentStore.mPROMOTION_DIR, bitmapFileName)) {
			ImportUtilities.saveURLtoFile(url, ContentStore.mPROMOTION_DIR, bitmapFileName, null);
		}

		// The existence check is repeated because the download may not have produced a file; a
		// missing file yields mErrorBitmap rather than null.
		return (loadMode) ? (ImportUtilities.checkExist(ContentStore.mPROMOTION_DIR, bitmapFileName)) ? 
									BitmapFactory.decodeFile(ContentStore.mKeepExternalFoldername+"/"+ContentStore.mCACHE_DIRECTORY + "/" + ContentStore.mPROMOTION_DIR + "/" + bitmapFileName, ContentStore.mLightBitmapOption) 
													: ContentStore.mErrorBitmap
							: null;
	}	
}
