/*
 * Copies this app's resources into static fields of ContentStore and XBookPortalProtocol when the
 * process starts, so that com.lanritro code reads them from there. onCreate first runs
 * assignResourceIdToStaticVariable, which sets ContentStore.res and then uses it for every string
 * lookup and bitmap decode. Only after that does onCreate construct a ContentStore with the
 * application context and set the two version strings. The filled values fall into four groups:
 * portal API strings, decoded bitmaps with cache settings, directory and file names, and raw
 * integer ids for animations, colors, drawables, views, layouts, strings, styles and styleables.
 */
package com.eltedor.vampirehunterd;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanritro.content.ContentStore;
import com.lanritro.content.XBookPortalProtocol;

/**
 * Fills the static fields of ContentStore and XBookPortalProtocol with this app's resources. Code
 * in com.lanritro can then use them without referring to this package's R class.
 */
public class VampireHunterDApplication extends Application {
	
	/**
	 * Android calls Application.onCreate once per process, before any activity, service or
	 * receiver is created, so every screen that reads these statics finds them filled.
	 */
	public void onCreate() {
		super.onCreate();
		// Runs before the ContentStore constructor, so the static fields are already set while
		// that constructor runs.
		assignResourceIdToStaticVariable();
		// The new instance is not stored here, so any effect of this line comes from what the
		// constructor does with the context.
		new ContentStore(getApplicationContext());
		// Set after the constructor returns, so during construction these two fields still hold
		// their earlier values; both version strings are fixed in code and not read from
		// resources.
		ContentStore.app_version_string = "0.3.0";
		ContentStore.app_full_version_string = "0.3.0.00000";
	}
	
	/**
	 * Public, so it can be called again; each call re-reads every string, decodes the five bitmaps
	 * again and replaces the earlier static values.
	 */
	public void assignResourceIdToStaticVariable() {
		// Must stay first, because every getString and decodeResource call below goes through
		// ContentStore.res; moving it down would make those calls run against an unset field.
		ContentStore.res = getResources();
		// The domain and each API path come from string resources, so they can be changed, or
		// given per-configuration variants, in resource files without editing code; getString
		// resolves against the current configuration.
		XBookPortalProtocol.XBOOK_DOMAIN = ContentStore.res.getString(R.string.xbook_domain);
		XBookPortalProtocol.API_SIGN_IN = ContentStore.res.getString(R.string.xbook_sign_in);
		XBookPortalProtocol.API_VERIFY_TOKEN = ContentStore.res.getString(R.string.xbook_verify_token);
		XBookPortalProtocol.API_LIST_PORTAL_KEY = ContentStore.res.getString(R.string.xbook_list_portal_key);
		XBookPortalProtocol.API_LIST_PORTAL_DETAIL = ContentStore.res.getString(R.string.xbook_list_portal_detail);
		XBookPortalProtocol.API_DOWNLOAD_COMPLETE_ACKNOWLEDGEMENT = ContentStore.res.getString(R.string.xbook_download_complete_acknowledgement);
		
		// Portal-content endpoints form the next group, each read from its own string resource in
		// the same way as the sign-in paths.
		XBookPortalProtocol.API_PORTAL_PREFERENCES = ContentStore.res.getString(R.string.xbook_portal_preferences); 	
		XBookPortalProtocol.API_STORE_INDEX_JSON = ContentStore.res.getString(R.string.xbook_store_index_json);
		XBookPortalProtocol.API_PROMOTION = ContentStore.res.getString(R.string.xbook_promotion);
		XBookPortalProtocol.API_PORTAL_INFO = ContentStore.res.getString(R.string.xbook_portal_info); 		

		// Purchase endpoints follow; each is a separate string resource, so one can be changed
		// without touching the others.
		XBookPortalProtocol.API_PREPURCHASE = ContentStore.res.getString(R.string.xbook_prepurchase); 
		XBookPortalProtocol.API_FREE_PURCHASE = ContentStore.res.getString(R.string.xbook_freepurchase); 
		
		XBookPortalProtocol.API_PAYPAL_GET_MERCHANT_ACCOUNT = ContentStore.res.getString(R.string.xbook_paypal_get_merchant_account);
		XBookPortalProtocol.API_PAYPAL_PURCHASE = ContentStore.res.getString(R.string.xbook_paypal_purchase);
		XBookPortalProtocol.API_PAYPAL_CHECK_PURCHASE_ISSUE = ContentStore.res.getString(R.string.xbook_paypal_check_purchase_issue);
		
		// In-app billing endpoints are read like the rest; the field is API_INAPPBILLING_* while
		// the resource is xbook_in_app_billing_*, so search for both forms when tracing one.
		XBookPortalProtocol.API_INAPPBILLING_REGISTER_ORDERS = ContentStore.res.getString(R.string.xbook_in_app_billing_register_orders);
		XBookPortalProtocol.API_INAPPBILLING_PURCHASE = ContentStore.res.getString(R.string.xbook_in_app_billing_purchase);
		
		XBookPortalProtocol.API_PUSH_C2DM_REGISTER = ContentStore.res.getString(R.string.xbook_push_c2dm_register);
		XBookPortalProtocol.API_GET_UPGRADE_INFORMATION = ContentStore.res.getString(R.string.xbook_get_upgrade_information);
		XBookPortalProtocol.API_PREVIEWER_GET_UPGRADE_INFORMATION = ContentStore.res.getString(R.string.xbook_previewer_get_upgrade_information);
		// The analytics field is named API_ANALYTICS_ADD but reads the xbook_analytics_hook
		// resource.
		XBookPortalProtocol.API_ANALYTICS_ADD = ContentStore.res.getString(R.string.xbook_analytics_hook);
		// Hard-coded rather than read from resources, so changing it means editing this line.
		ContentStore.mThumbDimension = 160;
		// One shared Options object is used for all five decodes below, so changing it here
		// affects every one of them.
		ContentStore.mLightBitmapOption = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel with no alpha instead of 4 for ARGB_8888; a 160 by 160
		// image takes 51,200 bytes instead of 102,400, but transparent parts of these drawables do
		// not keep their transparency.
		ContentStore.mLightBitmapOption.inPreferredConfig = Bitmap.Config.RGB_565;
		// Two boolean cache settings are fixed here in code; their effect depends on the
		// ContentStore code that reads them.
		ContentStore.mFAST_CACHE_NEED_AES = false;
		ContentStore.mUNZIP_N_TAKE_FAST_CACHE = true;
		// The bitmaps are decoded once at startup and kept in static fields for the life of the
		// process; BitmapFactory.decodeResource returns null when it cannot decode the image, and
		// no null check follows.
		ContentStore.mErrorBitmap = BitmapFactory.decodeResource(ContentStore.res, R.drawable.errorimage, ContentStore.mLightBitmapOption);
		// play_clip and pause_clip are held here as decoded bitmaps and again below as drawable
		// ids, so code can use either form.
		ContentStore.mPlayIcon = BitmapFactory.decodeResource(ContentStore.res, R.drawable.play_clip, ContentStore.mLightBitmapOption);
		ContentStore.mPauseIcon = BitmapFactory.decodeResource(ContentStore.res, R.drawable.pause_clip, ContentStore.mLightBitmapOption);
		ContentStore.mLargePlaceHolder = BitmapFactory.decodeResource(ContentStore.res, R.drawable.largeplaceholder, ContentStore.mLightBitmapOption);
		ContentStore.mSmallPlaceHolder = BitmapFactory.decodeResource(ContentStore.res, R.drawable.smallplaceholder, ContentStore.mLightBitmapOption);
		
		// Directory and file names are plain strings from resources; how they are joined into full
		// paths is up to the code that reads them.
		ContentStore.mBASE_CACHE_DIRECTORY = ContentStore.res.getString(R.string.cache_directory);
		ContentStore.mSTORE_INDEX_FILENAME = ContentStore.res.getString(R.string.store_index_name);
		ContentStore.mPROMOTION_INDEX_FILENAME = ContentStore.res.getString(R.string.promotion_index_name);
		ContentStore.mANALYTIC_LOG_FILENAME = ContentStore.res.getString(R.string.analytic_log_name);
		
		
		ContentStore.mFAST_CACHE_DIR = ContentStore.res.getString(R.string.fast_cache_dir);
		ContentStore.mPROMOTION_DIR = ContentStore.res.getString(R.string.promotion_cache_dir);
		ContentStore.mBOOKMARK_DIR = ContentStore.res.getString(R.string.bookmark_cache_dir);
		
		// Display values such as the currency symbol, sender address and app name are read as
		// resolved strings, not ids, so they keep the locale that was active when this method ran.
		ContentStore.mCURRENCY_SYMBOL = ContentStore.res.getString(R.string.currency_symbol);
		ContentStore.mSENDER_EMAIL = ContentStore.res.getString(R.string.sender_email);
		ContentStore.mAPP_NAME = ContentStore.res.getString(R.string.app_name);
		// Assign Resources Id
		ContentStore.anim_fade = R.anim.fade;
		// From here the fields hold integer resource ids, not loaded objects; R ids are generated
		// at build time, so storing them here keeps the com.lanritro code working when ids change
		// between builds.
		ContentStore.anim_hold = R.anim.hold;
		ContentStore.color_gallery_background = R.color.gallery_background;
		ContentStore.color_pubreader_background = R.color.pubreader_background;
		ContentStore.color_table_of_content_background = R.color.table_of_content_background;
		ContentStore.color_area_pressed_background = R.color.area_pressed_background;
		ContentStore.drawable_background_landscape = R.drawable.background_landscape;
		ContentStore.drawable_background_portrait = R.drawable.background_portrait;
		ContentStore.drawable_header_landscape = R.drawable.header_landscape;
		ContentStore.drawable_header_portrait = R.drawable.header_portrait;
		
		// The field names here do not match the resource names exactly, so search for the R name
		// when tracing where a drawable comes from.
		ContentStore.drawable_primary_button = R.drawable.primrary_button_bg;
		ContentStore.drawable_secondary_button = R.drawable.secondary_button_bg;
						
		ContentStore.drawable_icon = R.drawable.icon;
		ContentStore.drawable_facebook_icon = R.drawable.facebook_icon;
		ContentStore.drawable_ic_menu_bookmark = R.drawable.ic_menu_bookmark;
		ContentStore.drawable_ic_menu_contents = R.drawable.ic_menu_contents;
		ContentStore.drawable_ic_menu_share = R.drawable.ic_menu_share;
		ContentStore.drawable_store_menu_vertical_seperator = R.drawable.store_menu_vertical_seperator;
		
		ContentStore.drawable_store_menu_home_on_icon = R.drawable.store_menu_home_on_icon;
		ContentStore.drawable_store_menu_library_on_icon = R.drawable.store_menu_library_on_icon;
		ContentStore.drawable_store_menu_bookmark_on_icon = R.drawable.store_menu_bookmark_on_icon;
		ContentStore.drawable_store_menu_info_on_icon = R.drawable.store_menu_info_on_icon;
		ContentStore.drawable_store_menu_home_off_icon = R.drawable.store_menu_home_off_icon;
		ContentStore.drawable_store_menu_library_off_icon = R.drawable.store_menu_library_off_icon;
		ContentStore.drawable_store_menu_bookmark_off_icon = R.drawable.store_menu_bookmark_off_icon;
		ContentStore.drawable_store_menu_info_off_icon = R.drawable.store_menu_info_off_icon;
		
		ContentStore.drawable_bookshelve = R.drawable.bookshelve;
		// The bookshelf background field points at the repeat_background drawable, not at a
		// bookshelve-named one.
		ContentStore.drawable_bookshelve_background = R.drawable.repeat_background;
		ContentStore.drawable_bubble_menu_read_icon = R.drawable.bubble_menu_read_icon;
		ContentStore.drawable_bubble_menu_info_icon = R.drawable.bubble_menu_info_icon;
		ContentStore.drawable_bubble_menu_trash_icon = R.drawable.bubble_menu_trash_icon;
		ContentStore.drawable_bubble_a = R.drawable.bubble_a;
		ContentStore.drawable_bubble_b = R.drawable.bubble_b;
		ContentStore.drawable_bubble_c = R.drawable.bubble_c;
		ContentStore.drawable_bubble_d = R.drawable.bubble_d;
		ContentStore.drawable_logout_button = R.drawable.logout_button;
		
		ContentStore.drawable_large_page_shadow = R.drawable.large_page_shadow;
		ContentStore.drawable_sm_page_shadow = R.drawable.sm_page_shadow;
		ContentStore.drawable_reader_scroller_button = R.drawable.reader_scroller_button;
		ContentStore.drawable_reader_scroll_bar_bg = R.drawable.reader_scroll_bar_bg;
		ContentStore.drawable_play_clip = R.drawable.play_clip;
		ContentStore.drawable_pause_clip = R.drawable.pause_clip;
		ContentStore.drawable_highlight_area = R.drawable.highlight_area;
		ContentStore.drawable_zoomscrollbottomleft = R.drawable.zoomscrollbottomleft;
		ContentStore.drawable_zoomscrollbottomright = R.drawable.zoomscrollbottomright;
		ContentStore.drawable_reader_bookmark_on_icon = R.drawable.reader_bookmark_on_icon;
		ContentStore.drawable_reader_bookmark_off_icon = R.drawable.reader_bookmark_off_icon;
		ContentStore.drawable_reader_thumbnail_bg = R.drawable.reader_thumbnail_bg;
		ContentStore.drawable_reader_page_indicator = R.drawable.reader_page_indicator;
		ContentStore.drawable_reader_menu_vertical_seperator = R.drawable.reader_menu_vertical_seperator;
		ContentStore.drawable_picker_up_background = R.drawable.picker_up_background;
		ContentStore.drawable_picker_down_background = R.drawable.picker_down_background;
		ContentStore.drawable_splash_landscape = R.drawable.splash_landscape;
		ContentStore.drawable_splash_portriat = R.drawable.splash_portrait;
		
		// View ids are only useful with findViewById on a view tree inflated from a layout that
		// declares them; an id missing from that layout makes the lookup return null.
		ContentStore.id_reader_base_relative_layout = R.id.reader_base_relative_layout;
		ContentStore.id_reader_header_bar = R.id.reader_header_bar;
		ContentStore.id_reader_left_home = R.id.reader_left_home;
		ContentStore.id_reader_header_name = R.id.reader_header_name;
		ContentStore.id_reader_right_bookmark = R.id.reader_right_bookmark;
		ContentStore.id_reader_progresscenter = R.id.reader_progresscenter;
		ContentStore.id_reader_zoomview = R.id.reader_zoomview;
		ContentStore.id_reader_gallery_and_seekbar_relative_layout = R.id.reader_gallery_and_seekbar_relative_layout;
		
		ContentStore.id_reader_picker = R.id.reader_picker;
		ContentStore.id_reader_gallery_thumb_indicator = R.id.reader_gallery_thumb_indicator;
		ContentStore.id_reader_gallery_thumb_left_page = R.id.reader_gallery_thumb_left_page;
		ContentStore.id_reader_gallery_thumb_left_picture = R.id.reader_gallery_thumb_left_picture;
		ContentStore.id_reader_gallery_thumb_left_page_label = R.id.reader_gallery_thumb_left_page_label;
		ContentStore.id_reader_gallery_thumb_right_page = R.id.reader_gallery_thumb_right_page;
		ContentStore.id_reader_gallery_thumb_right_picture = R.id.reader_gallery_thumb_right_picture;
		ContentStore.id_reader_gallery_thumb_right_page_label = R.id.reader_gallery_thumb_right_page_label;
		ContentStore.id_reader_preview_header_bar = R.id.reader_preview_header_bar;
		ContentStore.id_reader_preview_header_name = R.id.reader_preview_header_name;
		ContentStore.id_reader_preview_right_download_or_purchase = R.id.reader_preview_right_download_or_purchase;
		
		ContentStore.id_login_background = R.id.login_background;
		ContentStore.id_login_box = R.id.login_box;
		ContentStore.id_login_email_edit = R.id.login_email_edit;
		ContentStore.id_login_password_edit = R.id.login_password_edit;
		ContentStore.id_login_button = R.id.login_button;
		ContentStore.id_login_version = R.id.login_version;

		ContentStore.id_library_background = R.id.library_background;
		ContentStore.id_library_listview = R.id.library_listview;
		ContentStore.id_library_topbanner = R.id.library_topbanner;

		ContentStore.id_store_background = R.id.store_background;
		ContentStore.id_store_padding_bar = R.id.store_padding_bar;
		ContentStore.id_store_listview = R.id.store_listview;
		ContentStore.id_store_topbanner = R.id.store_topbanner;

		ContentStore.id_bookmark_background = R.id.bookmark_background;
		ContentStore.id_bookmark_listview = R.id.bookmark_listview;
		ContentStore.id_bookmark_topbanner = R.id.bookmark_topbanner;
		ContentStore.id_bookmark_topbanner_text = R.id.bookmark_topbanner_text;
				
		ContentStore.id_info_webview = R.id.info_webview;
		ContentStore.id_info_topbanner = R.id.info_topbanner;
		
		ContentStore.id_toc_listview = R.id.toc_listview;
		// id_toc_title maps to the toc_topbanner_text view, following the topbanner_text naming of
		// the bookmark screen.
		ContentStore.id_toc_title = R.id.toc_topbanner_text;
		ContentStore.id_toc_search_layout = R.id.toc_search_layout; 
		ContentStore.id_toc_search_edittext = R.id.toc_search_edittext;
		ContentStore.id_toc_search_button = R.id.toc_search_button;
		ContentStore.id_toc_search_listview = R.id.toc_search_listview;
		
		ContentStore.id_menu_button = R.id.menu_button;
		ContentStore.id_menu_image = R.id.menu_image;
		ContentStore.id_menu_name = R.id.menu_name;
		ContentStore.id_store_panel = R.id.store_panel;
		ContentStore.id_store_panel_listview = R.id.store_panel_listview;
		ContentStore.id_store_panel_header_cover = R.id.store_panel_header_cover;
		ContentStore.id_store_panel_header_cover_text = R.id.store_panel_header_cover_text;
		ContentStore.id_store_issue_icon = R.id.store_issue_icon;
		ContentStore.id_store_issue_label = R.id.store_issue_label;
		ContentStore.id_store_issue_title = R.id.store_issue_title;
		ContentStore.id_store_issue_author = R.id.store_issue_author;
		ContentStore.id_store_issue_price = R.id.store_issue_price;
		ContentStore.id_store_issue_detail_read_button = R.id.store_issue_detail_read_button;
		ContentStore.id_store_issue_draft = R.id.store_issue_draft;
		ContentStore.id_store_issue_cover_view = R.id.store_issue_cover_view;
		
		ContentStore.id_store_issue_download_action_group = R.id.store_issue_download_action_group;
		ContentStore.id_store_issue_download_title = R.id.store_issue_download_title;
		ContentStore.id_store_issue_download_progress = R.id.store_issue_download_progress;
		ContentStore.id_store_issue_download_percent = R.id.store_issue_download_percent;
		ContentStore.id_store_issue_download_friction = R.id.store_issue_download_friction;
		ContentStore.id_bookdetail_book_icon = R.id.bookdetail_book_icon;
		ContentStore.id_bookdetail_book_title = R.id.bookdetail_book_title;
		ContentStore.id_bookdetail_book_label = R.id.bookdetail_book_label;
		ContentStore.id_bookdetail_book_author = R.id.bookdetail_book_author;
		ContentStore.id_bookdetail_book_preview_button = R.id.bookdetail_book_preview_button;
		ContentStore.id_bookdetail_book_purchase_button = R.id.bookdetail_book_purchase_button;
		ContentStore.id_bookdetail_book_description = R.id.bookdetail_book_description;
		ContentStore.id_bookdetail_book_size = R.id.bookdetail_book_size;
		// The bookdetail_* field names map to detail_page_* ids, so the field and id names differ
		// in this pair.
		ContentStore.id_bookdetail_page_preview_download_action_group = R.id.detail_page_preview_download_action_group;
		ContentStore.id_bookdetail_page_preview_download_friction = R.id.detail_page_preview_download_friction; 
		ContentStore.id_library_issue_icon = R.id.library_issue_icon;
		ContentStore.id_library_issue_download_action_group = R.id.library_issue_download_action_group;
		ContentStore.id_library_issue_download_title = R.id.library_issue_download_title;
		ContentStore.id_library_issue_download_progress = R.id.library_issue_download_progress;
		ContentStore.id_library_issue_download_percent = R.id.library_issue_download_percent;
		ContentStore.id_library_issue_download_friction = R.id.library_issue_download_friction;
		ContentStore.id_library_issue_cover_view = R.id.library_issue_cover_view;
		ContentStore.id_bookmark_edittext = R.id.bookmark_edittext;
		ContentStore.id_bookmark_page_icon = R.id.bookmark_page_icon;
		ContentStore.id_bookmark_page_label = R.id.bookmark_page_label;
		ContentStore.id_bookmark_page_booktitle = R.id.bookmark_page_booktitle;
		ContentStore.id_bookmark_page_booklabel = R.id.bookmark_page_booklabel;
		ContentStore.id_bookmark_page_description = R.id.bookmark_page_description;
		ContentStore.id_bookmark_page_date = R.id.bookmark_page_date;
		ContentStore.id_bookmark_page_cover_view = R.id.bookmark_page_cover_view;
		ContentStore.id_toc_page_icon = R.id.toc_page_icon;
		ContentStore.id_toc_page_cover_view = R.id.toc_page_cover_view;
		
		ContentStore.id_watermark = R.id.watermark;
		
	    // Layout ids for inflation or setContentView; each must be used with the view ids declared
	    // inside that layout.
	    ContentStore.layout_infowebview = R.layout.infowebview; 		
		ContentStore.layout_table_of_content = R.layout.table_of_content; 		
		ContentStore.layout_zoom_image = R.layout.zoom_image;
		ContentStore.layout_splash = R.layout.splash; 		
		ContentStore.layout_login = R.layout.login;
		ContentStore.layout_loading_portal = R.layout.loading_portal;
		ContentStore.layout_library = R.layout.library; 					
		ContentStore.layout_store = R.layout.store;
		ContentStore.layout_bookmark = R.layout.bookmark;
		ContentStore.layout_store_item = R.layout.store_item;
		ContentStore.layout_library_item = R.layout.library_item;
		ContentStore.layout_bookmark_item = R.layout.bookmark_item;
		ContentStore.layout_table_of_content_item = R.layout.table_of_content_item;
		ContentStore.layout_store_detail_popup = R.layout.store_detail_popup;
		ContentStore.layout_bookmark_edit = R.layout.bookmark_edit;
		ContentStore.layout_menu_button = R.layout.menu_button;
		// This is this app's own R.layout.simple_list_item_1, not
		// android.R.layout.simple_list_item_1, so it follows whatever the local layout file
		// defines.
		ContentStore.layout_simple_list_item_1 = R.layout.simple_list_item_1;
		ContentStore.layout_reader_gallery_thumbnail = R.layout.reader_gallery_thumbnail;
		
		// String ids, not resolved text, so menu labels are looked up when used and follow the
		// configuration at that time.
		ContentStore.string_menu_back = R.string.menu_back;
		ContentStore.string_menu_content = R.string.menu_content;
		ContentStore.string_menu_info = R.string.menu_info;
		ContentStore.string_menu_share = R.string.menu_share;
		ContentStore.string_menu_store = R.string.menu_store;
		ContentStore.string_menu_refresh = R.string.menu_refresh;
		ContentStore.string_menu_library = R.string.menu_library;
		
		// Style ids for the four popup animation variants, passed wherever a popup's animation
		// style is set.
		ContentStore.style_animation_PopDownMenu_A = R.style.Animations_PopDownMenu_A;
		ContentStore.style_animation_PopDownMenu_B = R.style.Animations_PopDownMenu_B;
		ContentStore.style_animation_PopDownMenu_C = R.style.Animations_PopDownMenu_C;
		ContentStore.style_animation_PopDownMenu_D = R.style.Animations_PopDownMenu_D;
		
		// R.styleable.Panel is the int[] of attribute ids passed to obtainStyledAttributes; this
		// copies it element by element into a new array of the same length, so writes to the copy
		// leave R's array unchanged.
		ContentStore.styleable_Panel = new int[R.styleable.Panel.length];
		for(int i = 0; i < R.styleable.Panel.length; i++) {
			ContentStore.styleable_Panel[i] = R.styleable.Panel[i];
		}
		
		// Each Panel_* constant is a position in the styleable_Panel array, for example
		// getInt(styleable_Panel_animationDuration, default) on the TypedArray obtained with that
		// array; the indices only hold for that exact array, so both must come from the same R
		// class.
		ContentStore.styleable_Panel_animationDuration = R.styleable.Panel_animationDuration;
		ContentStore.styleable_Panel_position = R.styleable.Panel_position;
		ContentStore.styleable_Panel_linearFlying = R.styleable.Panel_linearFlying;
		ContentStore.styleable_Panel_weight = R.styleable.Panel_weight;
		ContentStore.styleable_Panel_openedHandle = R.styleable.Panel_openedHandle;
		ContentStore.styleable_Panel_closedHandle = R.styleable.Panel_closedHandle;
		ContentStore.styleable_Panel_handle = R.styleable.Panel_handle;
		// The last assignment; after it returns, every static field set here is ready for onCreate
		// to construct ContentStore.
		ContentStore.styleable_Panel_content = R.styleable.Panel_content;
	}
}
