/*
 * Keeps the app's shared state in static fields: the parsed store index, an item-ID-to-position
 * map, the queue of issues being downloaded, hashed user and device identifiers, resource IDs,
 * bitmaps and a screen wake lock. The constructor captures the first Context. initStore then loads
 * issue, category and promotion data, starts the analytic logger, and starts a low-priority thread
 * that resumes downloads. Session helpers read and write SharedPreferences files named from a
 * session key and the current portal key. The constructor must run before initStore, the session
 * helpers or the lock methods, because all of them use mContext or instance.
 */
package com.lanritro.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.util.Log;

import com.lanritro.ioutil.IOUtilities;
import com.lanritro.ioutil.ImportUtilities;
import com.lanritro.ioutil.SystemUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static object that holds all the reference of books and global configuration in store.
 *
 */
public class ContentStore {

	/**
	 * Appended to the raw device ID or email, together with the app ID, before hashing in
	 * convertKey, so changing it changes every value getDeviceID and getEmail return.
	 */
	public final static String predefined_secret_key = "SECRET_KEY_PLACEHOLDER";
	
	public static boolean mActivityOnTouch = false;
	
	// xbook application content.
	public static String mCACHE_DIRECTORY;
	public static String mBASE_CACHE_DIRECTORY;
	public static String mSTORE_INDEX_FILENAME;
	public static String mSTORE_INDEX_URL;
	public static String mPROMOTION_INDEX_FILENAME;
	public static String mPROMOTION_INDEX_URL;
	public static String mANALYTIC_LOG_FILENAME;
	public static String mAPP_NAME;
	public static String app_version_string; 
	public static String app_full_version_string; 
	
	public static String mFAST_CACHE_DIR; // uncompressed book cache
	public static boolean mFAST_CACHE_NEED_AES = false;
	public static boolean mUNZIP_N_TAKE_FAST_CACHE;
	
	public static JSONObject mPayPalAccountJObj = null;
	
	/**
	 * Rebuilt by initStore from the issue list. When two entries share an item_id, put overwrites,
	 * so the later position wins.
	 */
	public static HashMap<String, Integer> mItemIDToIdx = null;
	/**
	 * Queue of issues in request order; the isTopOf methods use an issue's position here to decide
	 * whether it may proceed. It is created in initStore, so it is null before that call.
	 */
	static private ArrayList<BookIssueData> mDownloadingBookIssueDataList = null;

	public static String mPROMOTION_DIR;
	public static String mBOOKMARK_DIR;
	public static String mKeepExternalFoldername;
	
	public static int mScreenWidth=0; // for heavy-load page size calculation and scroller support.
	public static int mScreenHeight=0; // for heavy-load page size calculation and scroller support.
	public static int mThumbDimension=0; // for reader picker
	
	/**
	 * Null when the store index could not be read; the index accessors check this and return null
	 * or 0 instead of failing.
	 */
	public static JSONArray mBookIssueListJSONArray = null;
	public static JSONArray mBookCategoryListJSONArray = null;
	public static JSONArray mPromotionJSONArray = null;
	public static PromotionData mPromotionData = null;
	
	public static BookIssueConfig mCurrentBookIssueConfig = null;
	public static BookIssueData mCurrentBookIssueData = null;
	/**
	 * Holds the raw primary email from the constructor until convertKey replaces it with its MD5
	 * hash.
	 */
	private static String mEmail;
	private static String mDevice_id;
	public static String mDevice;
	public static String mCURRENCY_SYMBOL; // for purchase page.
	
	private static String x_app_id;
	/**
	 * Gates convertKey so the in-place hashing runs once; the constructor resets it, so the
	 * hashing happens lazily on the first getter call.
	 */
	private static boolean key_ready = false;
    
	public static BitmapFactory.Options mLightBitmapOption;
	
	// Store Panel ID
	public static int id_store_padding_bar;
	public static int id_store_listview;
	public static int id_store_panel;
	public static int id_store_panel_listview;
	public static int id_store_panel_header_cover_text;
	public static int id_store_panel_header_cover;
	public static int id_store_topbanner;

	// Menu ID
	public static int id_menu_button;
	public static int id_menu_image;
	public static int id_menu_name;
	
	// DetailDialog ID
	public static int id_bookdetail_book_preview_button;
	public static int id_bookdetail_book_purchase_button;
	public static int id_bookdetail_book_title;
	public static int id_bookdetail_book_size;
	public static int id_bookdetail_book_author;
	public static int id_bookdetail_book_description;
	public static int id_bookdetail_book_icon;
	public static int id_bookdetail_book_label;
	public static int id_bookdetail_page_preview_download_action_group;
	public static int id_bookdetail_page_preview_download_friction;
	
	// Right side Panel ID
	public static int id_store_background;
	public static int id_store_issue_title;
	public static int id_store_issue_draft;
	public static int id_store_issue_price;
	public static int id_store_issue_author;
	
	// Bookmark ID
	public static int id_bookmark_background;
	public static int id_bookmark_edittext;
	public static int id_bookmark_listview;
	public static int id_bookmark_topbanner;
	public static int id_bookmark_topbanner_text;
	public static int id_bookmark_page_icon;
	public static int id_bookmark_page_cover_view;
	public static int id_bookmark_page_label;
	public static int id_bookmark_page_booktitle;
	
	public static int id_bookmark_page_description;
	public static int id_bookmark_page_booklabel;
	public static int id_bookmark_page_date;
	
	// Info ID
	public static int id_info_webview;
	public static int id_info_topbanner;
	
	// Library ID
	public static int id_library_background;
	public static int id_library_listview;
	public static int id_library_topbanner;
	
	public static int id_library_issue_icon;
	
	// Table of content ID
	public static int id_toc_search_button;
	public static int id_toc_search_edittext;
	public static int id_toc_search_layout;
	public static int id_toc_search_listview;
	
	public static int id_toc_listview;
	public static int id_toc_page_icon;
	public static int id_toc_title;
	public static int id_toc_page_cover_view;
	
	// Store Listview item
	public static int id_store_issue_icon;
	public static int id_store_issue_label;
	public static int id_store_issue_download_progress;
	public static int id_store_issue_download_action_group;
	public static int id_store_issue_download_percent;
	public static int id_store_issue_download_title;
	public static int id_store_issue_download_friction;
	public static int id_store_issue_detail_read_button;
	public static int id_store_issue_cover_view;

	// Library Listview item
	public static int id_library_issue_download_progress;
	public static int id_library_issue_download_action_group;
	public static int id_library_issue_download_percent;
	public static int id_library_issue_download_title;
	public static int id_library_issue_download_friction;
	public static int id_library_issue_cover_view;
	
	// Log in page
	public static int id_login_button;
	public static int id_login_email_edit;
	public static int id_login_password_edit;
	public static int id_login_background;
	public static int id_login_box;
	public static int id_login_version;

	// Reader
	public static int id_reader_header_bar;
	public static int id_reader_header_name;
	public static int id_reader_left_home;
	public static int id_reader_right_bookmark;
	public static int id_reader_base_relative_layout;
	public static int id_reader_picker;
	public static int id_reader_gallery_and_seekbar_relative_layout;
	public static int id_reader_zoomview;
	public static int id_reader_progresscenter;
	public static int id_watermark;
	public static int id_reader_preview_header_bar;
	public static int id_reader_preview_header_name;
	public static int id_reader_preview_right_download_or_purchase;
	public static int id_reader_gallery_thumb_indicator;
	public static int id_reader_gallery_thumb_left_page;
	public static int id_reader_gallery_thumb_left_page_label;
	public static int id_reader_gallery_thumb_right_page;
	public static int id_reader_gallery_thumb_right_page_label;
	public static int id_reader_gallery_thumb_left_picture;
	public static int id_reader_gallery_thumb_right_picture;
	
	// Layout - used in activity
	public static int layout_store;
	public static int layout_login;
	public static int layout_bookmark;
	public static int layout_bookmark_item;
	public static int layout_bookmark_edit;
	public static int layout_infowebview;
	public static int layout_library;
	public static int layout_library_item;
	public static int layout_store_item;
	public static int layout_store_detail_popup;
	public static int layout_simple_list_item_1;
	public static int layout_table_of_content;
	public static int layout_table_of_content_item;
	public static int layout_splash;
	public static int layout_zoom_image;
	
	public static int layout_loading_portal;
	public static int layout_menu_button;
	public static int layout_reader_gallery_thumbnail;

	public static int[] styleable_Panel;
	
	public static int styleable_Panel_handle;
	public static int styleable_Panel_content;
	public static int styleable_Panel_position;
	public static int styleable_Panel_linearFlying;
	public static int styleable_Panel_animationDuration;
	public static int styleable_Panel_weight;
	public static int styleable_Panel_closedHandle;
	public static int styleable_Panel_openedHandle;
	
	public static int anim_hold;
	public static int anim_fade;
	public static int color_pubreader_background;
	public static int color_gallery_background;
	public static int color_table_of_content_background;
	public static int color_area_pressed_background;
	
	public static int drawable_ic_menu_contents;
	public static int drawable_ic_menu_bookmark;
	public static int drawable_bubble_a;
	public static int drawable_bubble_b;
	public static int drawable_bubble_c;
	public static int drawable_bubble_d;
	public static int drawable_bubble_menu_read_icon;
	public static int drawable_bubble_menu_info_icon;
	public static int drawable_bubble_menu_trash_icon;
	public static int drawable_facebook_icon;
	public static int drawable_ic_menu_share;
	public static int drawable_primary_button;
	public static int drawable_secondary_button;
	public static int drawable_large_page_shadow;
	public static int drawable_sm_page_shadow;
	public static int drawable_pause_clip;
	public static int drawable_play_clip;
	public static int drawable_reader_page_indicator;
	public static int drawable_picker_up_background;
	public static int drawable_picker_down_background;
	public static int drawable_logout_button;
	public static int drawable_icon;
	
	public static int drawable_header_landscape;
	public static int drawable_background_landscape;
	public static int drawable_header_portrait;
	public static int drawable_background_portrait;
	public static int drawable_splash_portriat;
	public static int drawable_splash_landscape;

	public static int drawable_highlight_area;
	
	public static int drawable_reader_scroll_bar_bg;
	public static int drawable_reader_scroller_button;
	
	public static int drawable_bookshelve;
	public static int drawable_bookshelve_background;
	public static int drawable_reader_menu_vertical_seperator;
	public static int drawable_reader_bookmark_on_icon;
	public static int drawable_reader_bookmark_off_icon;
	public static int drawable_reader_thumbnail_bg;
	
	public static int drawable_store_menu_vertical_seperator;
	public static int drawable_store_menu_info_on_icon;
	public static int drawable_store_menu_info_off_icon;
	public static int drawable_store_menu_bookmark_on_icon;
	public static int drawable_store_menu_bookmark_off_icon;
	public static int drawable_store_menu_library_on_icon;
	public static int drawable_store_menu_library_off_icon;
	public static int drawable_store_menu_home_on_icon;
	public static int drawable_store_menu_home_off_icon;
	
	public static int drawable_zoomscrollbottomright;
	public static int drawable_zoomscrollbottomleft;
	
	public static int string_menu_content;
	public static int string_menu_store;
	public static int string_menu_library;
	public static int string_menu_refresh;
	public static int string_menu_back;
	public static int string_menu_info;
	public static int string_menu_share;
	
	public static int style_animation_PopDownMenu_A;
	public static int style_animation_PopDownMenu_B;
	public static int style_animation_PopDownMenu_C;
	public static int style_animation_PopDownMenu_D;
	
	/**
	 * Wake lock shared by screenBrightOnLock and releaseScreenBrightOnLock; mLockCount counts
	 * callers currently holding it.
	 */
	static PowerManager.WakeLock mWakeLock = null;
	static int mLockCount = 0;
	
	/**
	 * Both are set only by the first constructor call; instance is also the monitor for the add
	 * and remove queue methods.
	 */
	private static Context mContext = null;
	private static ContentStore instance = null;
	
	private static Thread mPreviewDownload;
	
	public static Bitmap mSmallPlaceHolder;
	public static Bitmap mLargePlaceHolder;
	public static Bitmap mPauseIcon;
	public static Bitmap mPlayIcon;
	public static Bitmap mErrorBitmap;
	
	public static boolean mDetailDialogShowing = false;
 
	public static Resources res;

	public static AnalyticLogger mAnalyticLogger = null;
	
	public static String mSENDER_EMAIL;
	
	/**
	 * isOverDownloadLimit reports true once the queue holds this many entries; the add methods
	 * themselves do not check it.
	 */
	private final static int MAX_DOWNLOAD_LIMIT = 10;
	
	/**
	 * Read by the resume thread before each issue and set by notifyQuitApp; downloads already
	 * started are not stopped by it.
	 */
	private static Boolean mStopPreviewDownload;

	/**
	 * The body is empty, so log output is discarded, but callers still build their arguments
	 * (initStore still runs toString(3)).
	 */
	@SuppressWarnings("unused")
	private static void log(String log, String mesg){
	}
	
	
	/**
	 * Only the first construction does anything; later instances leave the earlier context,
	 * identifiers and lock count untouched. The device ID and email are read raw here and hashed
	 * later by convertKey.
	 */
	public ContentStore(Context context){
		if (instance == null){
			mContext = context;
			instance = this;
			mDevice = "android";
			key_ready = false;
			x_app_id  = "android previewer";
			mDevice_id = SystemUtilities.getDeviceId(mContext);
			mEmail = SystemUtilities.getPrimaryEmail(mContext);
			mLockCount = 0;
		}
	}
	
	/**
	 * Returns the first constructed instance, or null if none has been built yet.
	 */
	public static ContentStore getInstance(){
		return instance;
	}

	/**
	 * Returns "success" when the issue list loads, the SD card message when the cache directory
	 * cannot be prepared, and the index failure message otherwise. The filename fields must be set
	 * before calling.
	 */
	public static String initStore() {
		
		String status = "Please insert SD card in order to use this application";
		
		// make sure cache directory prepared.
		try {
			// prepare cache directory
			ImportUtilities.ensureCache("");
		} catch (IOException e) {
			// Returning here leaves every data field as it was before the call.
			return status;
		}
	
		// get issue list
		mBookIssueListJSONArray = XBookPortalProtocol.saveAndExtractBookInfo(mSTORE_INDEX_FILENAME, "issue_list");
		// build itemID to IDX mapping after bookissue list gotten.
		mItemIDToIdx = new HashMap<String, Integer>();
		if (mBookIssueListJSONArray != null) {
			for (int i = 0; i < mBookIssueListJSONArray.length(); i++) {
				String itemID = mBookIssueListJSONArray.optJSONObject(i).optString("item_id");
				mItemIDToIdx.put(itemID, i);
			}
		}

		// get category list
		mBookCategoryListJSONArray = XBookPortalProtocol.saveAndExtractBookInfo(mSTORE_INDEX_FILENAME, "category_list");

		// get promotion list
		mPromotionJSONArray = XBookPortalProtocol.saveAndReturnPromotionIndex(mPROMOTION_INDEX_FILENAME);
		
		// get paypal merchant account.
		mPayPalAccountJObj = XBookPortalProtocol.getPayPalMerchantAccount();
		
		// Replaces any earlier queue with an empty list before the resume thread fills it.
		mDownloadingBookIssueDataList = new ArrayList<BookIssueData>();
		
		// JSONArray.toString with an indent declares JSONException, so these debug dumps need the
		// try even though log discards them.
		try {
			
			log("initStore cat_list", (mBookCategoryListJSONArray != null)? mBookCategoryListJSONArray.toString(3) : "null");
			log("initStore issue_list", (mBookIssueListJSONArray != null)? mBookIssueListJSONArray.toString(3) : "null");
			log("initStore promotion", (mPromotionJSONArray != null)? mPromotionJSONArray.toString(3) : "null");
			log("initStore paypal",(mPayPalAccountJObj != null)? mPayPalAccountJObj.toString(3) : "null");

		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("initStore", "content fail!!!");
		}	
		
		// extract promotion data
		if (mPromotionJSONArray != null) {
			// Without a promotion array, mPromotionData keeps whatever value it had before.
			mPromotionData = new PromotionData(mPromotionJSONArray);
		}
			
		// start log analytic thread
		mAnalyticLogger = new AnalyticLogger();
		mAnalyticLogger.startLoggerLoop();
		
		// prepare bookIssue preview before downloading.
		if (null != mBookIssueListJSONArray) {			
			BookIssueData bookissue = null;
			// Each BookIssueData is built only to call prepareThumbNail and is then dropped.
			for (int i = 0; i < mBookIssueListJSONArray.length(); ++i) {
				bookissue = new BookIssueData(mBookIssueListJSONArray.optJSONObject(i));
				bookissue.prepareThumbNail();
			}
			
			status = "success";
			
			// preview download.
			mStopPreviewDownload = false;
			
			// check this issue is preview store,if yes,then removePreviewCache
			if(XBookPortalProtocol.isPreviewStore())
				removePreviewDownloadRecord();
			
			// init preview and resume download
			initPreviewAndResumeDownload();
			
		} else
			status = "Fail to access book store index file";
			
        return status;
    }

	/**
	 * Each of these three getters triggers convertKey on first use, so callers always receive
	 * hashed identifiers, never the raw ones.
	 */
	public static String getX_app_id() {
		if(!key_ready)
			convertKey();
		return x_app_id;
	}

	public static String getDeviceID() {
		if(!key_ready)
			convertKey();
		return mDevice_id;
	}

	public static String getEmail() {
		if(!key_ready)
			convertKey();
		return mEmail;
	}
	
	/*for security*/
	private static void convertKey(){
		// if current store is trial store,use android previewer as x_app_id
		if(XBookPortalProtocol.isPreviewStore())
			x_app_id="android previewer";
		else
			x_app_id = XBookPortalProtocol.getCurrentPortalKey();
		// Chooses the app ID first and then hashes. For example, device ID "abc" with app ID "X"
		// becomes md5String("abcX" followed by the constant). The fields are overwritten in place,
		// so running this twice would hash the hash; key_ready prevents that.
		mDevice_id = IOUtilities.md5String(mDevice_id+x_app_id+predefined_secret_key);
		mEmail = IOUtilities.md5String(mEmail+x_app_id+predefined_secret_key);
		// Set only after both hashes are stored.
		key_ready = true;
	}
	
	
	/*remove previous downloaded preview cache for updating purpose*/
	private static void removePreviewDownloadRecord() {
		// Has no null check; its only caller, initStore, reaches it only when the issue list is
		// non-null.
		for (int i = 0; i < mBookIssueListJSONArray.length(); ++i) {
			BookIssueData bookissue = new BookIssueData(mBookIssueListJSONArray.optJSONObject(i));
			bookissue.markPreviewIssueUnavailable();
		}
	}


	private static void initPreviewAndResumeDownload() {
		// For each issue whose session holds a FULL_URL value, the thread queues the issue and
		// calls downloadDefaultFullVersion. The loop checks the stop flag before each issue, so a
		// quit request ends the loop at the next issue boundary.
		mPreviewDownload = new Thread() {
			@Override
			public void run() {
				// DO PREVIEW DOWNLOAD AND AUTO RESUME DOWNLOAD.
				for (int i = 0; i < mBookIssueListJSONArray.length() && !mStopPreviewDownload; ++i) {
					BookIssueData bookissue = new BookIssueData(mBookIssueListJSONArray.optJSONObject(i));
					if (getSessionInfoString(bookissue.SESSIONKEY, BookIssueData.FULL_URL) != null) {
						// add this to download list
						mDownloadingBookIssueDataList.add(bookissue);
						bookissue.downloadDefaultFullVersion();						
					}
				}
				
				// A Thread subclass with no Runnable target returns immediately from super.run.
				super.run();
			}
		};
		// Minimum priority lets UI work take precedence over the resume downloads.
		mPreviewDownload.setPriority(Thread.MIN_PRIORITY);	// do preview download in minimum priority
		mPreviewDownload.start();
	}
	
	/**
	 * Pauses every queued download, stops the resume loop and stops the logger; it relies on
	 * initStore having created the queue and the logger.
	 */
	public static void notifyQuitApp() {
		// stop downloading thread
		for (BookIssueData bookIssueData : mDownloadingBookIssueDataList) {
			bookIssueData.pauseDownload();
		}
		
		// notify preview not to start
		mStopPreviewDownload = true;
		
		mAnalyticLogger.stopLogging();
	}

	//Session Utils
	public static boolean saveSessionInfo(String sessionKey, String key, String value){
		// Each preferences file is named sessionKey + "_" + the current portal key, so the same
		// session key under another portal reads and writes separate data. MODE_PRIVATE keeps it
		// to the app. commit writes synchronously and returns whether it succeeded.
		SharedPreferences.Editor editor = mContext.getSharedPreferences(sessionKey+"_"+XBookPortalProtocol.getCurrentPortalKey(), Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		return editor.commit();
	}
	
	/**
	 * The int and boolean overloads write to the same per-portal file as the string version.
	 */
	public static boolean saveSessionInfo(String sessionKey, String key, int value){
		SharedPreferences.Editor editor = mContext.getSharedPreferences(sessionKey+"_"+XBookPortalProtocol.getCurrentPortalKey(), Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		return editor.commit();
	}
	
	public static boolean saveSessionInfo(String sessionKey, String key, boolean value){
		SharedPreferences.Editor editor = mContext.getSharedPreferences(sessionKey+"_"+XBookPortalProtocol.getCurrentPortalKey(), Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}
	
	public static boolean removeSessionInfoString(String sessionKey, String key){
		SharedPreferences.Editor editor = mContext.getSharedPreferences(sessionKey+"_"+XBookPortalProtocol.getCurrentPortalKey(), Context.MODE_PRIVATE).edit();
		editor.remove(key);
		return editor.commit();
	}
	
	/**
	 * Returns null when the key is absent.
	 */
	public static String getSessionInfoString(String sessionKey, String key) {
	    return mContext.getSharedPreferences(sessionKey+"_"+XBookPortalProtocol.getCurrentPortalKey(), Context.MODE_PRIVATE).getString(key, null);
	}
	
	/**
	 * Returns -1 when absent, so a stored -1 reads the same as a missing key.
	 */
	public static int getSessionInfoInt(String sessionKey, String key) {
	    return mContext.getSharedPreferences(sessionKey+"_"+XBookPortalProtocol.getCurrentPortalKey(), Context.MODE_PRIVATE).getInt(key, -1);
	}
	
	/**
	 * Returns false when the key is absent.
	 */
	public static boolean getSessionInfoBoolean(String sessionKey, String key) {
	    SharedPreferences savedSession = mContext.getSharedPreferences(sessionKey+"_"+XBookPortalProtocol.getCurrentPortalKey(), Context.MODE_PRIVATE);
	    return savedSession.getBoolean(key, false);
	}
	
	
	/**
	 * Utility method for testing server response json format.
	 * @param sessionKey
	 */
	public static void printAllSessionInfo(String sessionKey) {

		// Logs each stored entry with its value and runtime type name; a null value is written as
		// <null>.
		SharedPreferences savedSession = mContext.getSharedPreferences(sessionKey+"_"+XBookPortalProtocol.getCurrentPortalKey(), Context.MODE_PRIVATE);
		
	    Map<String,?> sessionParam = savedSession.getAll();
	    
	    for(Map.Entry<String,?> entry : sessionParam.entrySet()){
	        Object val = entry.getValue();
	        if (val == null)
	        	Log.i(sessionKey, String.format("%s = <null>%n", entry.getKey()));
	        else
	        	Log.i(sessionKey, String.format("%s = %s (%s)%n", entry.getKey(),String.valueOf(val), val.getClass().getSimpleName()));
	    }

	}

	// Helper Methods to get bookissue data
	public static String getBookIssueItemID(int idx){
		String s = null; 
		// optJSONObject returns null for a non-object entry, so the result is null in that case as
		// well as when idx is past the end.
		if(null != mBookIssueListJSONArray && idx < getTotalBookIssue()) {
			JSONObject jsonobj = mBookIssueListJSONArray.optJSONObject(idx);
			s = (jsonobj != null)? jsonobj.optString("item_id") : null ;
		}
		return s;
	}
	
	public static int getTotalBookIssue() {
		// Returns 0 when the index is missing, so loops over issues simply do not run.
		return (null != mBookIssueListJSONArray) ? mBookIssueListJSONArray.length() : 0;
	}
	
	public static BookIssueData getBookIssueData(int idx){
		BookIssueData bookissue = null; 
	
		if(null != mBookIssueListJSONArray && idx < getTotalBookIssue()) {
			// Each call builds a new BookIssueData, so queue lookups such as contains and indexOf
			// compare by BookIssueData equality, not by object identity.
			bookissue = new BookIssueData(mBookIssueListJSONArray.optJSONObject(idx));			
		}
		
		return bookissue;
	}
	
	public static int getTotalBookIssue(int filterIdx){
		// filterIdx -1 means all issues; any other value counts the item_ids of that category. For
		// example, a category with item_ids ["a","b","c"] gives 3.
		return  (filterIdx == -1) ? getTotalBookIssue() : 
			(null != mBookCategoryListJSONArray) ? mBookCategoryListJSONArray.optJSONObject(filterIdx).optJSONArray("item_ids").length() : 0;
	}
	
	public static BookIssueData getBookIssueData(int idx, int filterIdx){
		BookIssueData bookissue = null; 
		
		// With a filter, idx is a position within the category's item_ids. That ID is mapped
		// through mItemIDToIdx to a position in the issue list. For example, category item_ids
		// ["b7","a1"] with idx 1 gives "a1", which maps to 4 and returns issue 4.
		if (filterIdx == -1){
			bookissue = getBookIssueData(idx);			
		} else {
			if(null != mBookIssueListJSONArray &&  idx < getTotalBookIssue(filterIdx)) {
				// toString makes numeric IDs match the map keys, which initStore built with
				// optString: a JSON number 12 becomes "12" in both places.
				String itemID = mBookCategoryListJSONArray.optJSONObject(filterIdx).optJSONArray("item_ids").opt(idx).toString();
				int bookidx = mItemIDToIdx.get(itemID);
				// convert to JSON array, take idx one
				bookissue = new BookIssueData(mBookIssueListJSONArray.optJSONObject(bookidx));
			}
		}
		
		return bookissue;
	}
	
	/**In some case, bookissue is null because app is start from Launcher, category hasn't been initialized,
	 * in this case, we check the database.
	 * @param itemID
	 * @return BookIssueData with given itemID
	 */
	public static BookIssueData getBookIssueDataByItemID(String itemID){
		BookIssueData bookissue = null; 
		boolean found = false;
		// A linear scan returns the first issue whose item_id matches.
		if(null != mBookIssueListJSONArray) {
			for (int i = 0; i < mBookIssueListJSONArray.length(); ++i) {
				if (itemID.equals(mBookIssueListJSONArray.optJSONObject(i).optString("item_id"))){
					bookissue = new BookIssueData(mBookIssueListJSONArray.optJSONObject(i));
					found = true;
					break;
				}
			}
		}
		
		if (!found) {
			// get book not found in store index file so check database to see if the issue is bought.
			// two case here, 1.	"normal issue launch from launcher or library".
			//					"the issue just being downloaded and hasn't updated in store index yet".
			
			// check if item is purchased.
			String bookIssueString = getSessionInfoString(BookIssueData.SESSION_PREFIX+itemID, BookIssueData.FULL_DONE);
			if(bookIssueString != null) {
				try {
					JSONObject json = new JSONObject(bookIssueString);
					bookissue = new BookIssueData(json); 										
				} catch(JSONException e) {
					Log.i("extractAvailableBookIssueData", "error on open book " + bookIssueString, e);
				}
			}			
		}
		
		return bookissue;
	}
	
	
	public static BookIssueData getBookIssueDataByInAppProductIDinStore(String productID){
		BookIssueData bookissue = null; 
		if(null != mBookIssueListJSONArray) {
			for (int i = 0; i < mBookIssueListJSONArray.length(); ++i) {
				// Returns the first issue whose in-app billing product ID matches, or null when
				// none does or the index is missing.
				if (productID.equals(mBookIssueListJSONArray.optJSONObject(i).optString("in_app_billing_product_id"))){
					bookissue = new BookIssueData(mBookIssueListJSONArray.optJSONObject(i));
					break;
				}
			}
		}
		
		return bookissue;
	}	
	
	public static String getDeviceResolutionString() {

		// The shorter side comes first, so 1280x800 and 800x1280 both give "800x1280" whatever the
		// orientation.
		return  Math.min(mScreenWidth, mScreenHeight) + "x" + Math.max(mScreenWidth, mScreenHeight);
	}

	/**
	 * With the limit of 10, nine queued issues give false and ten give true.
	 */
	public static boolean isOverDownloadLimit() {
		return mDownloadingBookIssueDataList.size() >= MAX_DOWNLOAD_LIMIT;
	}

	public static void removeDownloadingBookIssueData(
			BookIssueData removeBookIssueData) {
		// Locks on the first constructed instance, so a ContentStore must already exist.
		synchronized (instance) {
			mDownloadingBookIssueDataList.remove(removeBookIssueData);
		}
	}
	
	public static void addDownloadingBookIssueData(
			BookIssueData addBookIssueData) {
		synchronized (instance) {
			// Uses equals to skip an issue that is already queued.
			if (!mDownloadingBookIssueDataList.contains(addBookIssueData))
				mDownloadingBookIssueDataList.add(addBookIssueData);
		}
	}
	
	public static int getDownloadingQueueCount() {
		return mDownloadingBookIssueDataList.size();
	}

	public static BookIssueData getDownloadingBookIssueData(int index) {
		// Throws IndexOutOfBoundsException for an index outside the queue.
		return mDownloadingBookIssueDataList.get(index);
	}

	public static boolean isTopOfFullDownloadRequest(BookIssueData bookIssueData) {
		// Returns true when no earlier queue entry is in FULL_DOWNLOADING state. For an issue not
		// in the queue, indexOf gives -1, the loop does not run and the result is true. For
		// example, in queue [A downloading, B], B gets false and A gets true.
		int issueIndex = mDownloadingBookIssueDataList.indexOf(bookIssueData);
		if(issueIndex != 0) {
			for(int i=0; i<issueIndex; ++i)
				if(getDownloadingBookIssueData(i).getFullState() == BookIssueData.FULL_DOWNLOADING)
					return false;
			return true;
		}
		else{
			return true;
		}
	}
	public static boolean isTopOfPreviewDownloadRequest(BookIssueData bookIssueData) {
		// Same rule as the full-download check, but it tests the earlier entries' preview state
		// for PREVIEW_DOWNLOADING.
		int issueIndex = mDownloadingBookIssueDataList.indexOf(bookIssueData);
		if(issueIndex != 0) {
			for(int i=0; i<issueIndex; i++) {
				if(getDownloadingBookIssueData(i).getPreviewState() == BookIssueData.PREVIEW_DOWNLOADING) {
					return false;
				}
			}
			
			return true;
		}
		else{
			return true;
		}
	}

	/**
	 * Each call raises the count; the first acquires the bright screen lock that the last release
	 * lets go. ON_AFTER_RELEASE keeps the screen on briefly after release.
	 */
	public static void screenBrightOnLock() {
		// Only the first caller creates and acquires the lock.
		mLockCount++;
		log("screen lock", "mLockCount+, ="+mLockCount);
		if (mLockCount == 1) {
			PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "test power manager");
			mWakeLock.acquire();
		}
	}

	public static void releaseScreenBrightOnLock() {
		mLockCount--;
		log("screen unlock", "mLockCount-, ="+mLockCount);
		// The lock is released only when the count falls to zero. For example, two locks then one
		// release keeps it held, and the second release frees it. The count is clamped at zero, so
		// a later lock call starts over from one.
		if (mLockCount <= 0){
			mWakeLock.release();
			mLockCount = 0;
		}
		
	}
	
}
