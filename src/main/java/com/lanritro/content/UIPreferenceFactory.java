/*
 * Supplies UI images and configuration either from an unzipped preview package in the cache folder
 * or from the app's bundled resources and assets. loadAndUnzipUIPreferencePackage must run first:
 * it stores the Context, unzips the package in preview-store mode, parses config.json, and builds
 * the resource-id map and the decoded-image cache. The image setters and getAssetsFileBytebuffer
 * read from the package only when unzipping succeeded. The config getters read the parsed
 * config.json. All state is static and shared by every caller.
 */
package com.lanritro.content;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.Button;
import android.widget.ImageView;

import com.lanritro.ioutil.ImportUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UIPreferenceFactory {

	// == category panel change color
	public static final String UI_PANEL_BACKGROUND_COLOR_CODE = "CATEGORY_MENU_BACKGROUND_COLOR_CODE";
	public static final String UI_PANEL_TEXT_COLOR_CODE = "CATEGORY_MENU_TEXT_COLOR_CODE";

	private static Context mContext = null;
	private static String mFolderName = null;
	/**
	 * Set only in preview-store mode; while it is false, every lookup goes to the bundled
	 * resources and assets.
	 */
	private static boolean mUnzipPreviewerUIPackageSuccess = false;
	/**
	 * Cache keyed by package filename. Values are Bitmap for plain images and NinePatch for button
	 * backgrounds, and the two kinds use different filenames, so each setter's cast matches what
	 * it stored.
	 */
	private static HashMap<String, Object> mFilename2Bitmap;
	private static HashMap<Integer, String> mResID2Filename;

	private static final String UI_ASSETS = "assets";
	private static final String UI_DRAWABLE = "drawable";

	private static final String UI_BACKGROUND_LANDSCAPE = "background_landscape.png";
	private static final String UI_BACKGROUND_PORTRAIT = "background_portrait.png";
	private static final String UI_HEADER_LANDSCAPE = "header_landscape.png";
	private static final String UI_HEADER_PORTRAIT = "header_portrait.png";
	
	/**
	 * Unzipping runs only in preview-store mode with both names given; otherwise the earlier
	 * folder and success flag stay as they were. The method returns true in every case.
	 */
	public static boolean loadAndUnzipUIPreferencePackage(Context currentContext, String foldername, String filename) {
		mContext = currentContext;
		
		if(XBookPortalProtocol.isPreviewStore()) {
			if((foldername != null) && (filename != null)){
				mFolderName = foldername;
				mUnzipPreviewerUIPackageSuccess = ImportUtilities.unzipFile(foldername, filename);	
			}	
		}
		
		// Called after the folder and success flag are set, so a config.json inside the unzipped
		// assets is preferred over the bundled one.
		getConfigJSON();

		mResID2Filename = new HashMap<Integer, String>();
		mResID2Filename.put(ContentStore.drawable_background_landscape, UI_BACKGROUND_LANDSCAPE);
		mResID2Filename.put(ContentStore.drawable_background_portrait, UI_BACKGROUND_PORTRAIT);
		mResID2Filename.put(ContentStore.drawable_header_landscape, UI_HEADER_LANDSCAPE);
		mResID2Filename.put(ContentStore.drawable_header_portrait, UI_HEADER_PORTRAIT);
		mResID2Filename.put(ContentStore.drawable_primary_button, "primrary_button_bg.9.png");
		mResID2Filename.put(ContentStore.drawable_secondary_button, "secondary_button_bg.9.png");

		mFilename2Bitmap = new HashMap<String, Object>();

		return true;
	}

	public static void viewRequestImageBitmap(ImageView view, int resid) {
		if(mUnzipPreviewerUIPackageSuccess) {
			// resid is expected to be one of the six mapped ids. The decoded result is cached even
			// when decoding returns null, so a missing file is not read again.
			String filename = mResID2Filename.get(resid);
			if(mFilename2Bitmap.containsKey(filename)) {
				view.setImageBitmap((Bitmap) mFilename2Bitmap.get(filename));
			} else {
				// Plain images come from the drawable folder, while button backgrounds come from
				// drawable-hdpi under the same package folder.
				String fullFilename = ContentStore.mKeepExternalFoldername + "/" + ContentStore.mCACHE_DIRECTORY + "/" + mFolderName + "/" + UI_DRAWABLE+ "/" + filename;

				Bitmap newBackground = BitmapFactory.decodeFile(fullFilename, ContentStore.mLightBitmapOption);
				mFilename2Bitmap.put(filename, newBackground);
				view.setImageBitmap(newBackground);
			}
		} else {
			view.setImageResource(resid);
		}
	}

	public static void setOrientationBackground(ImageView backgroundImageView, int orientation) {
		viewRequestImageBitmap(backgroundImageView, 
									(orientation == Configuration.ORIENTATION_LANDSCAPE) ? ContentStore.drawable_background_landscape : ContentStore.drawable_background_portrait);
	}

	public static void setOrientationHeader(ImageView headerImageView, int orientation) {
		viewRequestImageBitmap(headerImageView,
									(orientation == Configuration.ORIENTATION_LANDSCAPE) ? ContentStore.drawable_header_landscape : ContentStore.drawable_header_portrait);
	}

	public static void set9PatchBackground(Button view, int resid) {
		if(mUnzipPreviewerUIPackageSuccess) {
			String filename = mResID2Filename.get(resid);
			if(mFilename2Bitmap.containsKey(filename)) {
				NinePatchDrawable newBackground = new NinePatchDrawable(ContentStore.res, 
																		(NinePatch) mFilename2Bitmap.get(filename));
				view.setBackgroundDrawable(newBackground);
			} else {
				String fullFilename = ContentStore.mKeepExternalFoldername + "/" + ContentStore.mCACHE_DIRECTORY + "/" + mFolderName + "/" + UI_DRAWABLE + "-hdpi" + "/" + filename;
				Bitmap ninepatchbitmap = BitmapFactory.decodeFile(fullFilename, ContentStore.mLightBitmapOption);
				byte[] chunk = (ninepatchbitmap != null) ? ninepatchbitmap.getNinePatchChunk() : null;
		        // If the packaged file is missing or carries no nine-patch chunk, the bundled
		        // resource for the same resid is used instead.
		        if (!NinePatch.isNinePatchChunk(chunk)) {
		        	if (ninepatchbitmap != null) ninepatchbitmap.recycle();
		        	ninepatchbitmap = BitmapFactory.decodeResource(ContentStore.res, resid, ContentStore.mLightBitmapOption);
		        	chunk = ninepatchbitmap.getNinePatchChunk();
		        }
		        
		        // The NinePatch itself is cached, so later calls for the same resid build a fresh
		        // drawable from it without decoding again.
		        NinePatch ninepatch = new NinePatch(ninepatchbitmap, chunk, null);
				mFilename2Bitmap.put(filename, ninepatch);
				NinePatchDrawable newBackground = new NinePatchDrawable(ContentStore.res, ninepatch);
				view.setBackgroundDrawable(newBackground);
			}
		} else {
			view.setBackgroundResource(resid);
		}
	}

	private static JSONObject mConfigJSON;

	private static final String UI_USER_KEY = "USER_KEY";
	private static final String UI_EMAIL_SUBJECT = "EMAIL_SUBJECT";
	private static final String UI_EMAIL_BODY = "EMAIL_BODY";
	private static final String UI_EMAIL_TITLE_KEY = "[[ BOOK TITLE ]]";

	private static final String UI_IS_EMAIL_SHARING_ENABLED = "IS_EMAIL_SHARING_ENABLED";

	private static final String UI_CONFIG_JSON = "config.json";

	private static void getConfigJSON() {
		byte[] buffer = getAssetsFileBytebuffer(UI_CONFIG_JSON);

		try {
			mConfigJSON = new JSONObject(new String(buffer));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String getPortalKey() {
		return mConfigJSON.optString(UI_USER_KEY, null);
	}

	public static final String UI_ABOUT_HTML = "about.html";
	public static int getPanelColor(String targetColorTag) {
		String colorCode = mConfigJSON.optString(targetColorTag, null);
		// The code is read as one character followed by hex digits. For example, "#336699" parses
		// to 0x336699, and adding 0xFF000000 gives the opaque color 0xFF336699. A missing key
		// gives black.
		return (colorCode != null) ? 0xFF000000+Integer.parseInt(colorCode.substring(1), 16) : Color.BLACK;
	}

	public static String getInfoPageFolder() {
		// Returns the unzipped package's assets directory with a trailing slash; mFolderName is
		// only set in preview-store mode.
		return ContentStore.mKeepExternalFoldername + "/" + ContentStore.mCACHE_DIRECTORY + "/" + mFolderName + "/" + UI_ASSETS+"/";
	}

	public static byte[] getAssetsFileBytebuffer(String filename) {
		try{
			InputStream is = null;

			// A file in the unzipped package overrides the bundled asset of the same name; when
			// the package lacks it, the bundled asset is opened.
			if(mUnzipPreviewerUIPackageSuccess) {
				File file = new File(ContentStore.mKeepExternalFoldername + "/" + ContentStore.mCACHE_DIRECTORY + "/" + mFolderName + "/" + UI_ASSETS + "/" + filename);

				if(file.exists()) {
					is = new FileInputStream(file);
				} else {
					is = mContext.getAssets().open(filename);
				}
			} else {
				is = mContext.getAssets().open(filename);
			}

			// The buffer is sized from available() and filled by one read call. Any IOException
			// yields null.
			int size = is.available();

			// Read the entire asset into a local byte buffer.
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			return buffer;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isEmailShareEnable() {
		return mConfigJSON.optBoolean(UI_IS_EMAIL_SHARING_ENABLED, false);
	}

	public static String getEmailSubject(String bookTitle) {
		String result = null;
		// Both the sharing flag and the key must be present, otherwise the result is null. Every
		// occurrence of the title placeholder is replaced: "Read [[ BOOK TITLE ]]" with title
		// "Moby Dick" gives "Read Moby Dick". A null title leaves the placeholder in place.
		if(isEmailShareEnable() && mConfigJSON.has(UI_EMAIL_SUBJECT)){
			String org_subject = mConfigJSON.optString(UI_EMAIL_SUBJECT);
    		//==add book title as an option
    		result = (bookTitle != null) ? org_subject.replace(UI_EMAIL_TITLE_KEY,  bookTitle) : org_subject;
		}
		return result;
	}

	public static String getEmailBody(String bookTitle) {
		String result = null;
		// Same rules as getEmailSubject, applied to the body text.
		if(isEmailShareEnable() && mConfigJSON.has(UI_EMAIL_BODY)){
			String org_body = mConfigJSON.optString(UI_EMAIL_BODY);
    		//==add book title as an option
    		result = (bookTitle != null) ? org_body.replace(UI_EMAIL_TITLE_KEY,  bookTitle) : org_body;
		}
		return result;
	}
}
