/*
 * Loads a book issue's configuration from its folder and serves page, spread, tag and bookmark
 * data from it. The constructor treats an existing version file as the mark of an AES-encrypted
 * package and fetches the key. It then parses issue.config and, in order, reads the flip
 * direction, the pages (from pages.config when encrypted), the page tags and the social block.
 * mapPages builds display-ordered image and thumbnail paths and counts spreads; mapSpreadPageIdx
 * then fills the spread table and writes a spreadID into each page object. Public getters take
 * display indexes and convert them to stored indexes when pages flip from the right. Bookmarks are
 * saved on a background thread as single-page copies of the issue.
 */
package com.lanritro.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lanritro.ioutil.IOUtilities;
import com.lanritro.ioutil.ImportUtilities;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.CipherInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookIssueConfig {

    /**
     * Set from the issue config's "title" key during initPage; null when the key is absent.
     */
    public String mTAG_TITLE ;

    /**
     * Parsed issue.config; it stays null when parsing fails, and cleanup() sets it back to null.
     */
    private JSONObject mJsonObject ;
    /**
     * Page objects in stored order; mapSpreadPageIdx mutates them by adding a spreadID entry to
     * each one it places.
     */
    private JSONArray mPages ;
    private JSONObject mJOBJFaceBook ;
    /**
     * One row per spread holding {left, right} stored page indexes, with -1 for an empty side; a
     * full page stores its own index in both slots.
     */
    private int[][] mSpreadPositionMapImageId ;

    /**
     * Page count, taken from the pages array length; it stays 0 if the pages could not be loaded.
     */
    private int mTotalImage ;
    /**
     * False when the config sets flip_from_right; every display/stored index conversion in this
     * class depends on it.
     */
    private boolean mFlipFromLeft = true;
    private boolean mEnablePageTags = false;

    /**
     * Image paths indexed by display order, relative to the book's cache folder.
     */
    private String mImageFilePath[] ;
    private String mThumbFilePath[] ;

    // HashMap to store <pageid, pageIdx>
    private HashMap<String, Integer> mPageId2PageIdx;

    /**
     * Tag entries from page_tags.config, each with a name and an array of stored page indexes.
     */
    private JSONArray mTagTable;
    /**
     * Indexes into mTagTable naming the tags listed when a search query is too short.
     */
    private JSONArray mDirectoryTags;
    /**
     * Tag name to stored page indexes; it is created only for encrypted packages, and a later
     * entry with the same name overwrites an earlier one.
     */
    private HashMap<String, int[]> mTagName2PageIdxs;

    /**
     * Fetched by item id in the constructor; used to decrypt config files and images and to
     * encrypt saved bookmark configs.
     */
    private String mAESKey ;
    /**
     * True only when the book folder has a readable version file.
     */
    private boolean mPackagedAESEncrypted = false;

    BookIssueData mBookIssueData;
    /**
     * Gates the log helper only; direct Log.i calls elsewhere are unaffected.
     */
    private static boolean mDebug = false;
    private static void log(String TAG, String mesg) {
        if (mDebug) Log.i(TAG, mesg);
    }
    // =========================================================================================
    public static final int POSITION_LEFT = -1;
    /**
     * The landscape placement of a page; any missing or unknown landscape_position value counts as
     * full.
     */
    public static final int POSITION_FULL = 0;
    public static final int POSITION_RIGHT =  1;

    /**
     * Key written into each page object by mapSpreadPageIdx and read back by getSpreadByImageId.
     */
    public static final String INTERNAL_TYPE_SPREADID = "spreadID";
    /**
     * Keys stored in a bookmarked page's JSON object: the text, and the save time in epoch
     * milliseconds.
     */
    public static final String INTERNAL_TYPE_BOOKMARK = "bookmark";
    public static final String INTERNAL_TYPE_BOOKMARK_DATE = "bookmark_date";

    /**
     * A bookmark folder is recognised by having this file, and in encrypted packages the version
     * file also marks encryption.
     */
    public static final String FILENAME_ISSUE_CONFIG = "issue.config";
    public static final String FILENAME_VERSION = "version";
    public static final String FILENAME_PAGES_CONFIG = "pages.config";




    public static final String ISSUE_CONFIG_PAGES = "pages";
    public static final String ISSUE_CONFIG_KEY_TYPE = "type";
    public static final String ISSUE_CONFIG_KEY_LEFT = "left";
    public static final String ISSUE_CONFIG_KEY_TOP = "top";
    public static final String ISSUE_CONFIG_KEY_WIDTH = "width";
    public static final String ISSUE_CONFIG_KEY_HEIGHT = "height";
    public static final String ISSUE_CONFIG_KEY_AUTO_START = "auto_start";
    public static final String ISSUE_CONFIG_KEY_LOOP = "loop";

    public static final String ISSUE_CONFIG_KEY_OVERLAY_IMAGE = "overlay_image";
    public static final String ISSUE_CONFIG_KEY_SOURCE = "source";
    public static final String ISSUE_CONFIG_KEY_CAPTION = "caption";
    public static final String ISSUE_CONFIG_KEY_OPTION = "option";
    public static final String ISSUE_CONFIG_KEY_AREAS = "areas";


    // facebook feature
    public static final String ISSUE_CONFIG_FACEBOOK = "facebook";
    public static final String ISSUE_CONFIG_FACEBOOK_API_KEY = "api_key";
    public static final String ISSUE_CONFIG_FACEBOOK_ATTACHMENT = "attachment";

    public static final String ISSUE_CONFIG_SECTION = "section";
    public static final String ISSUE_CONFIG_SECTION_START_PAGE = "start_page";
    public static final String ISSUE_CONFIG_SECTION_END_PAGE = "end_page";
    public static final String ISSUE_CONFIG_SECTION_TITLE = "title";

    // optional
    public static final String ISSUE_CONFIG_FLIP_FROM_RIGHT = "flip_from_right";
    public static final String ISSUE_CONFIG_ENABLE_PAGE_TAGS = "enable_page_tags";
    public static final String FILENAME_PAGE_TAGS_CONFIG = "page_tags.config";

    // FileSystem
    public static final String ISSUE_DIR_SOURCE = "source";
    public static final String ISSUE_DIR_THUMBNAIL = "thumbnail";

    // ISSUE_CONFIGURATION_TYPE
    public static final String ISSUE_CONFIG_TYPE_FULLSCREEN_VIDEO = "fullscreen_video";
    public static final String ISSUE_CONFIG_TYPE_EMBEDDED_VIDEO = "embedded_video";
    public static final String ISSUE_CONFIG_TYPE_BROWSER = "browser";
    public static final String ISSUE_CONFIG_TYPE_AUDIO = "audio";
    public static final String ISSUE_CONFIG_TYPE_NAVIGATION = "navigation";

    public static final String ISSUE_CONFIG_KEY_SOURCE_TYPE = "type";
    public static final String ISSUE_CONFIG_KEY_SOURCE_TYPE_URL = "url";
    public static final String ISSUE_CONFIG_KEY_SOURCE_TYPE_FILE = "file";

    public static final String ISSUE_CONFIG_PAGE_EXTENSION = "extension";
    public static final String ISSUE_CONFIG_PAGE_FILENAME = "filename";
    public static final String ISSUE_CONFIG_PAGE_THUMBNAIL_FILENAME = "thumbnail_filename";
    public static final String ISSUE_CONFIG_PAGE_SOURCE_FILE = "source_file";
    public static final String ISSUE_CONFIG_PAGE_THUMBNAIL_FILE = "thumbnail_file";
    public static final String ISSUE_CONFIG_PAGE_ENCRYPTION = "encryption";
    public static final String ISSUE_CONFIG_PAGE_PAGE_LABEL = "page_label";
    public static final String ISSUE_CONFIG_PAGE_LANDSCAPE_POSITION = "landscape_position";
    public static final String ISSUE_CONFIG_PAGE_LANDSCAPE_LEFT = "left";
    public static final String ISSUE_CONFIG_PAGE_LANDSCAPE_FULL = "full";
    public static final String ISSUE_CONFIG_PAGE_LANDSCAPE_RIGHT = "right";
    public static final String ISSUE_CONFIG_PAGE_PAGE_ID = "page_id";

    public static final String ISSUE_CONFIG_TAG_TABLE = "tag_table";
    public static final String ISSUE_CONFIG_DIRECTORY_TAGS = "directory_tags";

    public static final String ISSUE_CONFIG_TAG_TABLE_NAME = "name";
    public static final String ISSUE_CONFIG_TAG_TABLE_PAGE_INDEXES = "page_indexes";

    /**
     * Queries shorter than this many characters list the directory tags instead of matching tag
     * names.
     */
    public static final int SEARCH_NUMBER_CHAR_TRIGGER = 3;

    // =========================================================================================


    public static String getVersion(String bookFolder) {

        // Returns the version file's full contents as a string, or null when it cannot be opened
        // or read; callers use non-null to mean the package is encrypted.
        InputStream in = null;
        String version = null;
        try {
            in = ImportUtilities.getInputStream(bookFolder, FILENAME_VERSION);
        } catch (Exception e) {
            return version;
        }

        try {
            ByteArrayOutputStream dbuf = new ByteArrayOutputStream();
            BufferedOutputStream out = new BufferedOutputStream(dbuf, 4096);
            IOUtilities.copy(in, out);
            out.flush();
            // ByteArrayOutputStream.toString decodes with the platform default charset.
            version = dbuf.toString();
        } catch (Exception e) {
            Log.i("getVersion", "Exception:" + e.getMessage());
            return null;
        } finally {
            IOUtilities.closeStream(in);
        }

        return version;
    }

    /**
     * Parses issue.config into mJsonObject and returns true only if that succeeded; in encrypted
     * mode the stream is wrapped in a decrypting CipherInputStream first.
     */
    private boolean getIssueConfig() {

        boolean validConfig=false;
        InputStream in=null;
        try {
            in = ImportUtilities.getInputStream(mBookIssueData.getBookFolder(), FILENAME_ISSUE_CONFIG);
        } catch (Exception e) {
            Log.i("getIssueConfig", "Exception on getInputStream:"+e.getMessage());
            return false;
        }

        try {
            mJsonObject = ImportUtilities.openJSONfile(mPackagedAESEncrypted ? new CipherInputStream(in, IOUtilities.getDecAESCipher(mAESKey)) : in);
            log("getIssueConfig ", mJsonObject.toString(3));
            validConfig=true;
        } catch (Exception e) {
            Log.i("getIssueConfig", "Exception on openJSONfile:"+e.getMessage());
        }
        return validConfig;
    }

    private void initPage() {

        // Encrypted packages keep the pages in a separate pages.config that must be decrypted;
        // other packages keep them in issue.config under "pages".
        if (mPackagedAESEncrypted) {
            try {
                InputStream in = ImportUtilities.getInputStream(mBookIssueData.getBookFolder(), FILENAME_PAGES_CONFIG);
                mPages = ImportUtilities.openJSONfile(mPackagedAESEncrypted ? new CipherInputStream(in, IOUtilities.getDecAESCipher(mAESKey)) : in).optJSONArray(ISSUE_CONFIG_PAGES);
                for (int i=0; i<mPages.length(); i++)
                    log("initPage "+i, mPages.getJSONObject(i).toString(3));
                // mTotalImage and mPages must be set before mapPages, because mapSpreadPageIdx
                // reads both.
                mTotalImage = mPages.length();
                mapPages(mPages); // updates mImageFilePath, mThumbFilePath and the spread map
                mTAG_TITLE = queryIssueDataString(ISSUE_CONFIG_SECTION_TITLE);
            } catch (Exception e) {
                // Any failure here leaves mPages, the path arrays and the spread table unset.
                Log.i("initPage", "Exception:"+e.getMessage());
            }
        } else {
            mPages = mJsonObject.optJSONArray(ISSUE_CONFIG_PAGES);
            mTotalImage = mPages.length();
            mapPages(mPages); // updates mImageFilePath, mThumbFilePath and the spread map
            mTAG_TITLE = queryIssueDataString(ISSUE_CONFIG_SECTION_TITLE);
        }
    }

    /**
     * Builds the tag lookup only for encrypted packages, from page_tags.config; mEnablePageTags is
     * not consulted here.
     */
    private void initPageTag() {
        if (mPackagedAESEncrypted) {
            mTagName2PageIdxs = new HashMap<String, int[]>();
            try {
                InputStream in = ImportUtilities.getInputStream(mBookIssueData.getBookFolder(), FILENAME_PAGE_TAGS_CONFIG);
                JSONObject pagetagObj = ImportUtilities.openJSONfile(mPackagedAESEncrypted ? new CipherInputStream(in, IOUtilities.getDecAESCipher(mAESKey)) : in);
                mTagTable = pagetagObj.optJSONArray(ISSUE_CONFIG_TAG_TABLE);
                mDirectoryTags = pagetagObj.optJSONArray(ISSUE_CONFIG_DIRECTORY_TAGS);
                log("initPageTag mTagTable", mTagTable.toString(3));
                log("initPageTag mDirectoryTags", String.valueOf(mDirectoryTags));
                for (int i=0; i<mTagTable.length(); i++) {
                    // Retrieve JSONArray
                    JSONArray pageIdxsJSONArray= mTagTable.optJSONObject(i).optJSONArray(ISSUE_CONFIG_TAG_TABLE_PAGE_INDEXES);
                    // Copies the JSON index array into an int[]; for example, page_indexes [3, 7]
                    // for tag "news" becomes the entry "news" -> {3, 7}.
                    int pageIdxLength = pageIdxsJSONArray.length();
                    int[] pageIdxs = new int[pageIdxLength];
                    for (int k=0; k<pageIdxLength; k++) {
                        pageIdxs[k] = pageIdxsJSONArray.optInt(k);
                    }
                    mTagName2PageIdxs.put(mTagTable.optJSONObject(i).optString(ISSUE_CONFIG_TAG_TABLE_NAME) , pageIdxs);
                }

            } catch (Exception e) {
                Log.i("initPage", "Exception:"+e.getMessage());
            }
        }
    }


    private void initContent() {
        // The flip flags are read first because initPage, through mapPages, depends on
        // mFlipFromLeft.
        mFlipFromLeft = !mJsonObject.optBoolean(ISSUE_CONFIG_FLIP_FROM_RIGHT, false);
        mEnablePageTags = mJsonObject.optBoolean(ISSUE_CONFIG_ENABLE_PAGE_TAGS, false);
        initPage();
        initPageTag();
        mJOBJFaceBook = mJsonObject.optJSONObject(ISSUE_CONFIG_FACEBOOK);
    }

    /**
     * If issue.config cannot be parsed, initContent is skipped and the object keeps mPages null
     * and mTotalImage 0.
     */
    public BookIssueConfig(BookIssueData biData) {

        mBookIssueData= biData;

        // Check version
        if (getVersion(mBookIssueData.getBookFolder())!=null) {
            mPackagedAESEncrypted = true;
            mAESKey = XBookPortalProtocol.getAESKey(mBookIssueData.getItemId());
        } else {
            mPackagedAESEncrypted = false;
            mAESKey = XBookPortalProtocol.getAESKey(mBookIssueData.getItemId());
        }

        // Content setup depends on mPackagedAESEncrypted and mAESKey having been set above.
        if (getIssueConfig())
            initContent();
    }

    /**
     * Leaves every field at its default, so the page, spread and tag getters have nothing to read.
     */
    public BookIssueConfig() { }

    /**
     * Drops only the parsed config and the social block; pages, paths and the spread table are
     * kept.
     */
    public void cleanup() {
        mJsonObject = null;
        mJOBJFaceBook = null;
    }

    public int getTotalImage() {
        return mTotalImage;
    }

    /**
     * Clamps an id into 0..mTotalImage-1; for example, with 10 pages, -3 becomes 0 and 12 becomes
     * 9, and with no pages any non-negative id becomes -1.
     */
    public int limitImageId(int imageid) {
        if (imageid<0)
            imageid=0;
        else if (imageid>=mTotalImage)
            imageid = mTotalImage-1;
        return imageid;
    }

    /**
     * Portrait mode returns one page's label, or "" if it has none. Landscape mode joins the
     * labels of both pages in the spread, for example "12, 13", or returns a single label for a
     * full page.
     */
    public String getPageLabel(int id, boolean landscaped) {
        String label;
        if (!landscaped) {
            // Display id converts to stored index here; for example, with 10 pages flipping from
            // the right, id 0 reads stored page 9.
            label = mPages.optJSONObject(mFlipFromLeft ? id : mTotalImage - 1 - id).optString(ISSUE_CONFIG_PAGE_PAGE_LABEL);
        } else {
            int id_left=id, id_right=id;
            int spreadid = getSpreadByImageId(id);
            // =============================================================
            String pageLabelL = null, pageLabelR=null;
            id_left = getSpreadPageLeftImageId(spreadid);
            id_right = getSpreadPageRightImageId(spreadid);
            // Single Page
            if ((id_left==-1) && (id_right==-1)) {
                id_left = id;
            }
            if (id_left !=-1)
                pageLabelL = mPages.optJSONObject(mFlipFromLeft ? id_left : mTotalImage - 1 - id_left).optString(ISSUE_CONFIG_PAGE_PAGE_LABEL, null);
            // Full-page spreads hold the same index on both sides, so the label is not repeated.
            if (id_right !=-1 && id_right != id_left)
                pageLabelR = mPages.optJSONObject(mFlipFromLeft ? id_right : mTotalImage - 1 - id_right).optString(ISSUE_CONFIG_PAGE_PAGE_LABEL, null);


            // The comma appears only when both labels exist.
            label =(pageLabelL==null?"":pageLabelL) + 
                    ((pageLabelL!=null) && (pageLabelR!=null)?", ":"") +
                    (pageLabelR==null?"":pageLabelR);
        }
        return label;
    }

    /**
     * Maps the page's landscape_position string to a POSITION constant; a missing or unrecognised
     * value gives POSITION_FULL.
     */
    public int getLandscapePosition(int id) {
        JSONObject jobj = mPages.optJSONObject(mFlipFromLeft?id:mTotalImage-1-id);
        int pos=POSITION_FULL;
        if (jobj.has(ISSUE_CONFIG_PAGE_LANDSCAPE_POSITION)) {
            String position = jobj.optString(ISSUE_CONFIG_PAGE_LANDSCAPE_POSITION);
            if (ISSUE_CONFIG_PAGE_LANDSCAPE_LEFT.equals(position))
                pos=POSITION_LEFT;
            else if (ISSUE_CONFIG_PAGE_LANDSCAPE_FULL.equals(position))
                pos=POSITION_FULL;
            else if (ISSUE_CONFIG_PAGE_LANDSCAPE_RIGHT.equals(position))
                pos=POSITION_RIGHT;
        }
        return pos;
    }

    /**
     * Decrypts the thumbnail from the book's cache folder; any failure or null decode returns a
     * copy of ContentStore.mErrorBitmap instead of null.
     */
    public Bitmap getBitmapThumbNailById(int id) {
        Bitmap newBitmap = null;
        try {
            String filename = IOUtilities.mKeepExternalStorageDir + "/" + ContentStore.mCACHE_DIRECTORY + "/"+mBookIssueData.getBookFolder()+ "/"+mThumbFilePath[id] ;
            FileInputStream in = new FileInputStream(filename);
            CipherInputStream cipherIn = new CipherInputStream(in, IOUtilities.getDecAESCipher(mAESKey));
            newBitmap = BitmapFactory.decodeStream(cipherIn, null, ContentStore.mLightBitmapOption);
            cipherIn.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            newBitmap = null;
        }
        if (newBitmap == null) {
            newBitmap = Bitmap.createBitmap(ContentStore.mErrorBitmap);
        }
        return newBitmap;
    }

    /**
     * Reads the fast-cache copy only when fast caching is on and loadfull is false, and skips
     * decryption only when that copy is also flagged as not needing AES.
     */
    public Bitmap getBitmapImageById(int id, BitmapFactory.Options opts, boolean loadfull) {
        Bitmap newBitmap = null;
        try {
            String filename;
            if (ContentStore.mUNZIP_N_TAKE_FAST_CACHE && !loadfull) {
                filename = IOUtilities.mKeepExternalStorageDir + "/" + ContentStore.mCACHE_DIRECTORY + "/"+mBookIssueData.getBookFolder()+ "/"+ContentStore.mFAST_CACHE_DIR+"/"+mImageFilePath[id] ;
            } else {
                filename = IOUtilities.mKeepExternalStorageDir + "/" + ContentStore.mCACHE_DIRECTORY + "/"+mBookIssueData.getBookFolder()+ "/"+mImageFilePath[id] ;
            }
            FileInputStream in = new FileInputStream(filename);
            // Three cases: a full load decrypts the main file; a fast-cache read with
            // mFAST_CACHE_NEED_AES decrypts the cached file; otherwise the cached file is decoded
            // as is.
            if (!ContentStore.mUNZIP_N_TAKE_FAST_CACHE || loadfull || ContentStore.mFAST_CACHE_NEED_AES) {
                CipherInputStream cipherIn = new CipherInputStream(in, IOUtilities.getDecAESCipher(mAESKey));
                newBitmap = BitmapFactory.decodeStream(cipherIn, null, opts);
                cipherIn.close();
            } else {
                newBitmap = BitmapFactory.decodeStream(in, null, opts);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            newBitmap = null;
        }

        if (newBitmap == null) {
            newBitmap = Bitmap.createBitmap(ContentStore.mErrorBitmap);
        }
        return newBitmap;
    }

    /**
     * Loads an area's image by the filename in its source dictionary, resolved through
     * getActionSourcePath and decrypted; a null filename goes straight to the error bitmap.
     */
    public Bitmap getBitmapImageById(SourceDict sourceDict) {
        Bitmap newBitmap = null;

        String bitmapFilename = null;
        if (sourceDict.mFilename != null) {
            bitmapFilename = mBookIssueData.getActionSourcePath(sourceDict.mFilename, false);
            try {
                FileInputStream in = new FileInputStream(bitmapFilename);
                CipherInputStream cipherIn = new CipherInputStream(in, IOUtilities.getDecAESCipher(mAESKey));
                newBitmap = BitmapFactory.decodeStream(cipherIn,null,ContentStore.mLightBitmapOption);
                cipherIn.close();
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                newBitmap = null;
            }
        }

        if (newBitmap == null) {
            newBitmap = Bitmap.createBitmap(ContentStore.mErrorBitmap);
        }
        return newBitmap;
    }

    /**
     * Writes a decrypted copy of the page image as targetName in the same book cache folder and
     * returns that path, or null if any step fails.
     */
    public String getDecryptedBitmapFilenameById(int id, String targetName) {
        String decryptedFilename = null;
        try {
            String filename = IOUtilities.mKeepExternalStorageDir + "/" + ContentStore.mCACHE_DIRECTORY + "/"+mBookIssueData.getBookFolder()+ "/"+mImageFilePath[id] ;
            decryptedFilename = IOUtilities.mKeepExternalStorageDir + "/" + ContentStore.mCACHE_DIRECTORY + "/"+mBookIssueData.getBookFolder()+ "/"+targetName ;
            FileInputStream in = new FileInputStream(filename);
            CipherInputStream cipherIn = new CipherInputStream(in, IOUtilities.getDecAESCipher(mAESKey));
            FileOutputStream out = new FileOutputStream(decryptedFilename);
            IOUtilities.copy(cipherIn, out); out.flush(); out.close();
            cipherIn.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            decryptedFilename = null;
        }
        return decryptedFilename;
    }

    /**
     * Returns null rather than "" when the key is missing.
     */
    private String queryIssueDataString(String key) {
        return mJsonObject.optString(key, null);
    }

    /**
     * Returns the live page object, which includes the spreadID entry added by mapSpreadPageIdx.
     */
    public JSONObject getPageInfo(int id) {
        return mPages.optJSONObject(mFlipFromLeft?id:mTotalImage-1-id);
    }

    /**
     * Returns null if the page has no areas array.
     */
    public JSONArray getPageAreas(int id) {
        return mPages.optJSONObject(mFlipFromLeft?id:mTotalImage-1-id).optJSONArray(ISSUE_CONFIG_KEY_AREAS);
    }

    public boolean isFlipFromRight() {
        return !mFlipFromLeft;
    }

    public boolean isEnablePageTags() {
        return mEnablePageTags;
    }

    // Collects the image and thumbnail paths and counts the spread pages.
    private void mapPages(JSONArray jArray) {
        // Both path arrays are filled in display order: entry i comes from stored page i, or from
        // stored page length-1-i when flipping from the right.
        mImageFilePath = new String[jArray.length()];
        mThumbFilePath = new String[jArray.length()];
        mPageId2PageIdx = new HashMap<String, Integer>();

        JSONObject jobj;
        int i;
        int position ;
        int spreadID=0;
        boolean l_left=false, l_right=false;
        for (i=0; i<jArray.length(); i++) {
            // Retrieve the page
            jobj = jArray.optJSONObject(mFlipFromLeft?i:jArray.length()-1-i);
            // Encrypted pages name their files inside nested source_file and thumbnail_file
            // objects and may carry a page_id. Unencrypted pages use flat filenames under the
            // source and thumbnail folders and record no page ids.
            if (mPackagedAESEncrypted) {
                mImageFilePath[i] = jobj.optJSONObject(ISSUE_CONFIG_PAGE_SOURCE_FILE).optString(ISSUE_CONFIG_PAGE_FILENAME);
                mThumbFilePath[i] = jobj.optJSONObject(ISSUE_CONFIG_PAGE_THUMBNAIL_FILE).optString(ISSUE_CONFIG_PAGE_FILENAME);
                if (jobj.has(ISSUE_CONFIG_PAGE_PAGE_ID))
                    mPageId2PageIdx.put(jobj.optString(ISSUE_CONFIG_PAGE_PAGE_ID), Integer.valueOf(i));
            } else {
                mImageFilePath[i] = ISSUE_DIR_SOURCE+"/"+jobj.optString(ISSUE_CONFIG_PAGE_FILENAME);
                mThumbFilePath[i] = ISSUE_DIR_THUMBNAIL+"/"+jobj.optString(ISSUE_CONFIG_PAGE_THUMBNAIL_FILENAME);
            }

            // the landscape position is read in stored order
            if (!mFlipFromLeft)
                jobj = jArray.optJSONObject(i);
            // The counting below must walk the same stored order as mapSpreadPageIdx so that both
            // arrive at the same number of spreads.
            String position_s = jobj.optString(ISSUE_CONFIG_PAGE_LANDSCAPE_POSITION);
            if (ISSUE_CONFIG_PAGE_LANDSCAPE_LEFT.equals(position_s))
                position=POSITION_LEFT;
            else if (ISSUE_CONFIG_PAGE_LANDSCAPE_FULL.equals(position_s))
                position=POSITION_FULL;
            else if (ISSUE_CONFIG_PAGE_LANDSCAPE_RIGHT.equals(position_s))
                position=POSITION_RIGHT;
            else position = POSITION_FULL;

            // A full page closes any half-filled spread and then takes one spread of its own.
            // Example, left-to-right [full, left, right, full]: spreads become 1, then the pending
            // left joins the right to make 2, then 3.
            if (position==POSITION_FULL) {
                if ((l_left) || (l_right))
                    spreadID++;
                spreadID++;             //At least one image in spread
                l_left=false;
                l_right=false;
            } else if (position==POSITION_LEFT) {
                // Right-to-left books start a spread with a right page, so a left page closes the
                // spread it is in.
                if (!mFlipFromLeft) {
                    spreadID++;
                    l_left=false;
                    l_right=false;
                } else {
                    // A second left page in a row closes the pending spread and starts a new one
                    // that holds only a left page so far.
                    if (l_left) {
                        spreadID++;
                        l_left=true;
                        l_right=false;
                    } else {
                        l_left=true;
                    }
                }
            } else if (position==POSITION_RIGHT) {
                // Left-to-right books close a spread on a right page, whether or not a left page
                // was pending.
                if (mFlipFromLeft) {
                    spreadID++;
                    l_left=false;
                    l_right=false;
                } else {
                    if (l_right) {
                        spreadID++;
                        l_left=false;
                        l_right=true;
                    } else {
                        l_right=true;
                    }
                }
            }
        }
        // A page left pending at the end still needs its own spread.
        if ((l_left) || (l_right))
            spreadID++;

        // Every slot starts at -1 so that sides mapSpreadPageIdx never fills read as empty.
        mSpreadPositionMapImageId = new int[spreadID][2];
        for (i=0; i<spreadID; i++) {
            mSpreadPositionMapImageId[i][0] = mSpreadPositionMapImageId[i][1] = -1;
        }
        mapSpreadPageIdx(spreadID);
    }

    /**
     * Returns 0 when page_tags.config had no directory_tags.
     */
    private int getTotalDirectoryTags() {
        return mDirectoryTags!=null?mDirectoryTags.length():0;
    }

    /**
     * Directory tag entries are indexes into the tag table; this returns the table entry at that
     * index.
     */
    private JSONObject getTagTableByDirectoryTagIdx(int idx) {
        int showTagIdx = mDirectoryTags.optInt(idx);
        return mTagTable.optJSONObject(showTagIdx);
    }

    private JSONObject getTagTableByIdx(int idx) {
        return mTagTable.optJSONObject(idx);
    }

    /**
     * Fills the caller's list, cleared first. A short or null query gives the directory tags'
     * names in their listed order. A longer one gives every tag name containing it, ignoring case,
     * sorted.
     */
    public void getTagListByQuery(String query, ArrayList<String>wordList) {
        Set<String> tags=mTagName2PageIdxs.keySet();
        Iterator<String> tagsIterator=tags.iterator();
        wordList.clear();
        if (query==null || query.length()<SEARCH_NUMBER_CHAR_TRIGGER) {
            for (int i=0; i<getTotalDirectoryTags(); i++) {
                String name = getTagTableByDirectoryTagIdx(i).optString(ISSUE_CONFIG_TAG_TABLE_NAME);
                wordList.add(name);
            }
        } else {
            while (tagsIterator.hasNext()) {
                String targetKey = tagsIterator.next();
                if (targetKey.toLowerCase().contains(query.toLowerCase())) {
                    wordList.add(targetKey);
                }
            }
            // Sort the matching tags
            Collections.sort(wordList);
        }
    }

    /**
     * Collects display page indexes for tags matching the query. Matching is a case-insensitive
     * substring match, or an exact case-sensitive match when equalmatch is true. Duplicate pages
     * are dropped.
     */
    public void getPageIdxByQuery(String query, ArrayList<Integer>al, boolean equalmatch) {

        Set<String> tags=mTagName2PageIdxs.keySet();
        Iterator<String> tagsIterator=tags.iterator();
        al.clear();
        while (tagsIterator.hasNext()) {
            String targetKey = tagsIterator.next();
            if (!equalmatch) {
                if (!targetKey.toLowerCase().contains(query.toLowerCase()))
                    continue;
            } else {
                if (!targetKey.equals(query))
                    continue;
            }
            int[] thisresult = mTagName2PageIdxs.get(targetKey);
            for (int i=0; i<thisresult.length; i++ ) {
                int pageIdx;
                if (isFlipFromRight()) {
                    // Tag indexes are stored order; for example, with 10 pages flipping from the
                    // right, stored index 1 becomes display page 8.
                    pageIdx = getTotalImage() - 1 - thisresult[i];
                } else {
                    pageIdx = thisresult[i];
                }
                if (!al.contains(pageIdx))
                    al.add(Integer.valueOf(pageIdx));
            }
            // don't add more
            if (equalmatch)
                if (targetKey.equals(query))
                    break;
        }

        // sort
        Collections.sort(al);
        // flip sorting per RTL
        if (isFlipFromRight())
            Collections.reverse(al);
    }

    // ================================================
    public int getIdxfromPageID(String pageId) {

        // Returns the display index for a page_id, or -1 when unknown; ids are only recorded for
        // encrypted packages.
        Integer postObj = mPageId2PageIdx.get(pageId);
        return postObj==null?-1:postObj.intValue();
    }

    /**
     * Logs each object through Log.i regardless of mDebug.
     */
    public void printMyContent(JSONArray jarray) {
        for(int i=0;i<jarray.length();i++) {
            printMyContent(jarray.optJSONObject(i));
        }
    }

    public void printMyContent(JSONObject jobj) {
        Log.i("JSON", jobj.toString());
    }

    // ========= fb api
    public String getFaceBookAppID() {
        // Returns null when the config has no social block, and "" when the block lacks api_key.
        return mJOBJFaceBook!=null?mJOBJFaceBook.optString(ISSUE_CONFIG_FACEBOOK_API_KEY):null;
    }

    /**
     * Returns the attachment object serialised as a JSON string, or null if it or the block is
     * absent.
     */
    public String getFacebookAtta() {
        JSONObject atta=null;
        if (mJOBJFaceBook!=null)
            atta = mJOBJFaceBook.optJSONObject(ISSUE_CONFIG_FACEBOOK_ATTACHMENT);
        return atta!=null?atta.toString():null;
    }

    /**
     * Places stored pages into spreads, using the same rules as the counting pass in mapPages. It
     * walks the spread index forward from 0 for left-to-right books and backward from the last
     * spread for right-to-left ones, so spreads end up in display order.
     */
    private void mapSpreadPageIdx(int spreadID) {
        JSONObject jobj ;
        int position=POSITION_FULL;
        boolean leftfill = false, rightfill=false;
        int incValue = mFlipFromLeft?1:-1;
        int iterator = mFlipFromLeft?0:spreadID-1;
        try {
            for (int i=0; i<mTotalImage; i++) {
                jobj = mPages.optJSONObject(i);
                String position_s = jobj.optString(ISSUE_CONFIG_PAGE_LANDSCAPE_POSITION);
                if (ISSUE_CONFIG_PAGE_LANDSCAPE_LEFT.equals(position_s))
                    position=POSITION_LEFT;
                else if (ISSUE_CONFIG_PAGE_LANDSCAPE_FULL.equals(position_s))
                    position=POSITION_FULL;
                else if (ISSUE_CONFIG_PAGE_LANDSCAPE_RIGHT.equals(position_s))
                    position=POSITION_RIGHT;
                else position=POSITION_FULL;

                if (position==POSITION_FULL) {
                    if (leftfill||rightfill)
                        iterator = iterator + incValue;
                    // A full page fills both sides with its own stored index; for the example
                    // [full, left, right, full] the table becomes {0,0}, {1,2}, {3,3}.
                    mSpreadPositionMapImageId[iterator][0] = mSpreadPositionMapImageId[iterator][1] = i;
                    // Tagging the page with its spread lets getSpreadByImageId find it without
                    // searching the table.
                    jobj.put(INTERNAL_TYPE_SPREADID, iterator);
                    iterator = iterator + incValue;
                    leftfill = false;
                    rightfill = false;
                } else if (position==POSITION_LEFT) {
                    if (!mFlipFromLeft) {
                        // In right-to-left books a left page completes its spread, so the cursor
                        // moves on.
                        mSpreadPositionMapImageId[iterator][0] = i;
                        jobj.put(INTERNAL_TYPE_SPREADID, iterator);
                        iterator = iterator + incValue;
                        leftfill = false;
                        rightfill = false;
                    } else {
                        // A pending left page means this one begins a new spread, matching the
                        // extra count made in mapPages.
                        if (leftfill) {
                            iterator = iterator + incValue;
                            mSpreadPositionMapImageId[iterator][0] = i;
                            jobj.put(INTERNAL_TYPE_SPREADID, iterator);
                            leftfill = true;
                            rightfill = false;
                        } else {
                            mSpreadPositionMapImageId[iterator][0] = i;
                            jobj.put(INTERNAL_TYPE_SPREADID, iterator);
                            leftfill = true;
                        }
                    }
                } else if (position==POSITION_RIGHT) {
                    if (mFlipFromLeft) {
                        mSpreadPositionMapImageId[iterator][1] = i;
                        jobj.put(INTERNAL_TYPE_SPREADID, iterator);
                        iterator = iterator + incValue;
                        leftfill = false;
                        rightfill = false;
                    } else {
                        if (rightfill) {
                            iterator = iterator + incValue;
                            mSpreadPositionMapImageId[iterator][1] = i;
                            jobj.put(INTERNAL_TYPE_SPREADID, iterator);
                            leftfill = false;
                            rightfill = true;
                        } else {
                            mSpreadPositionMapImageId[iterator][1] = i;
                            jobj.put(INTERNAL_TYPE_SPREADID, iterator);
                            rightfill = true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getTotalSpreadPage() {
        return mSpreadPositionMapImageId.length;
    }

    /**
     * Returns the display index of the spread's left page, or -1 for an empty side or an
     * out-of-range spread.
     */
    public int getSpreadPageLeftImageId(int id) {
        if (id>mSpreadPositionMapImageId.length-1 || id< 0) 
            return -1;
        int leftID = mSpreadPositionMapImageId[id][0];
        return leftID!=-1?(mFlipFromLeft?leftID:mTotalImage-1-leftID):leftID;
    }

    /**
     * Returns the display index of the spread's right page, or -1 when that side is empty or the
     * spread id is too large.
     */
    public int getSpreadPageRightImageId(int id) {
        if (id>mSpreadPositionMapImageId.length-1)
            return -1;
        int rightID = mSpreadPositionMapImageId[id][1];
        return rightID!=-1?(mFlipFromLeft?rightID:mTotalImage-1-rightID):rightID;
    }

    // Used by spread view to retrieve a spread page from id
    public int getSpreadByImageId(int id) {
        JSONObject jobj = mPages.optJSONObject(mFlipFromLeft?id:mTotalImage-1-id);
        return jobj!=null && jobj.has(INTERNAL_TYPE_SPREADID)?jobj.optInt(INTERNAL_TYPE_SPREADID):id;
    }

    /**
     * A bookmark exists when its folder holds an issue.config. If the book folder is already
     * inside the bookmark directory, that folder is the bookmark; otherwise the bookmark lives
     * under bookmark dir/book folder/stored page index.
     */
    public boolean checkBookmarkExist(int id) {
        boolean exist;
        String path;
        if (mBookIssueData.getBookFolder().startsWith(ContentStore.mBOOKMARK_DIR)) {
            path = mBookIssueData.getBookFolder();
        } else {
            path = ContentStore.mBOOKMARK_DIR + "/" + mBookIssueData.getBookFolder()+ "/"+ (mFlipFromLeft ? id : mTotalImage - 1 - id);
        }
        exist = ImportUtilities.checkExist(path, FILENAME_ISSUE_CONFIG);
        return exist;
    }

    /**
     * Returns null when the page has no saved bookmark text or its JSON cannot be loaded.
     */
    public String getBookmarkText(int id) {
        JSONObject jobj = getBookmarkJSONObject(mBookIssueData.getItemId(), mBookIssueData.getBookFolder(), (mFlipFromLeft?id:mTotalImage-1-id));
        return jobj!=null && jobj.has(INTERNAL_TYPE_BOOKMARK)?jobj.optString(INTERNAL_TYPE_BOOKMARK):null;
    }

    /**
     * Records the bookmark for analytics, then adds the text and the current time to a separate
     * copy of the page's JSON and saves it on a background thread. Every call to a helper passes
     * the stored page index.
     */
    public void saveBookmark(int id, String bookmarkText) {
        try {
            ContentStore.mAnalyticLogger.add_bookmark(0, (mFlipFromLeft?id:mTotalImage-1-id), mBookIssueData.getItemId());
            JSONObject jobj = getBookmarkJSONObject(mBookIssueData.getItemId(), mBookIssueData.getBookFolder(), (mFlipFromLeft?id:mTotalImage-1-id));
            jobj.put(INTERNAL_TYPE_BOOKMARK, bookmarkText);
            jobj.put(INTERNAL_TYPE_BOOKMARK_DATE, System.currentTimeMillis());
            saveBookmarkJSONArrayAndPicture(mBookIssueData.getBookFolder(), (mFlipFromLeft?id:mTotalImage-1-id), jobj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the bookmark folder resolved the same way as in checkBookmarkExist.
     */
    public void deleteBookmark(int id) {
        ContentStore.mAnalyticLogger.delete_bookmark(0, (mFlipFromLeft?id:mTotalImage-1-id), mBookIssueData.getItemId());
        String path;
        if (mBookIssueData.getBookFolder().startsWith(ContentStore.mBOOKMARK_DIR)) {
            path = mBookIssueData.getBookFolder();
        } else {
            path = ContentStore.mBOOKMARK_DIR + "/" + mBookIssueData.getBookFolder()+ "/"+ (mFlipFromLeft ? id : mTotalImage - 1 - id);
        }
        ImportUtilities.remove(ImportUtilities.getCurrentPortalCacheFileOrDirectory(path));
    }

    /**
     * Static so it can be used without a loaded config; id is a stored page index. It reads the
     * page from the book itself until a bookmark exists, then reads the single page kept in the
     * bookmark.
     */
    public static JSONObject getBookmarkJSONObject(String itemID, String bookfolder, int id) {
        String path;
        if (bookfolder.startsWith(ContentStore.mBOOKMARK_DIR)) {
            path = bookfolder;
        } else {
            path = ContentStore.mBOOKMARK_DIR + "/" + bookfolder+ "/"+ id;
        }
        JSONObject newJobj=null, jobj;
        try {
            if (!ImportUtilities.checkExist(path, FILENAME_ISSUE_CONFIG)) {
                // look for issue.config from bookfolder
                InputStream in;
                // Encrypted books are read from pages.config, decrypted with the key for itemID;
                // others from the plain issue.config.
                if (getVersion(bookfolder) != null) {
                    in = ImportUtilities.getInputStream(bookfolder, FILENAME_PAGES_CONFIG);
                    String aesKey = XBookPortalProtocol.getAESKey(itemID);
                    jobj = ImportUtilities.openJSONfile(new CipherInputStream(in, IOUtilities.getDecAESCipher(aesKey)));
                    in.close();
                    newJobj = jobj.optJSONArray(ISSUE_CONFIG_PAGES).optJSONObject(id);
                } else {
                    in = ImportUtilities.getInputStream(bookfolder, FILENAME_ISSUE_CONFIG);
                    jobj = ImportUtilities.openJSONfile(in);
                    in.close();
                    newJobj = jobj.optJSONArray(ISSUE_CONFIG_PAGES).optJSONObject(id);
                }
            } else {
                if (getVersion(path) != null) {
                    InputStream in = ImportUtilities.getInputStream(path, FILENAME_PAGES_CONFIG);
                    String aesKey = XBookPortalProtocol.getAESKey(itemID);
                    jobj = ImportUtilities.openJSONfile(new CipherInputStream(in, IOUtilities.getDecAESCipher(aesKey)));
                    in.close();
                    // A saved bookmark's config holds only one page, so its index is always 0.
                    newJobj = jobj.optJSONArray(ISSUE_CONFIG_PAGES).optJSONObject(0);
                } else {
                    InputStream in = ImportUtilities.getInputStream(path, FILENAME_ISSUE_CONFIG);
                    jobj = ImportUtilities.openJSONfile(in);
                    in.close();
                    newJobj = jobj.optJSONArray(ISSUE_CONFIG_PAGES).optJSONObject(0);
                }
            }
            // Rebuilding the object from its text gives callers an object that is separate from
            // the parsed file's tree.
            newJobj = new JSONObject(newJobj.toString());
        } catch (Exception e) {
            // Any failure, including a missing page at id, returns null.
            Log.i("getBookmarkJSONObject", "Exception on loading:"+e.getMessage());
            newJobj = null;
        }
        return newJobj;
    }

    /**
     * id is a stored page index. The item id and key are read before the thread starts, and all
     * file work runs on the new thread with failures only logged.
     */
    public void saveBookmarkJSONArrayAndPicture(final String bookfolder, final int id, final JSONObject bookmarkedPageJSONObj) {
        final String itemID = mBookIssueData.getItemId();
        final String aesKey = XBookPortalProtocol.getAESKey(itemID);

        Thread saveContentThread = new Thread() {
            @Override
            public void run() {

                String path;
                if (bookfolder.startsWith(ContentStore.mBOOKMARK_DIR)) {
                    path = bookfolder;
                } else {
                    path = ContentStore.mBOOKMARK_DIR + "/" + bookfolder+ "/"+ id;
                }
                // For images

                int reverse_order_id=mFlipFromLeft?id:mTotalImage-1-id;
                // Converts the stored index back to display order, since the path arrays are
                // display-ordered; for example, with 10 pages flipping from the right, stored 2
                // reads entry 7.
                String entryname = mImageFilePath[reverse_order_id];

                try {
                    // The bookmark is written as a one-page package of the same kind as the book,
                    // so getBookmarkJSONObject can read it back.
                    if (getVersion(bookfolder)!=null) {
                        JSONArray newArray;
                        JSONObject newIssueObj = new JSONObject();
                        newArray = new JSONArray();
                        newArray.put(bookmarkedPageJSONObj);
                        newIssueObj.put(ISSUE_CONFIG_PAGES, newArray);
                        ImportUtilities.saveJSONfile(path, FILENAME_PAGES_CONFIG, newIssueObj, aesKey);

                        // issue.config and version are copied when the bookmark is a separate
                        // folder, so the bookmark folder reads as encrypted and passes
                        // checkBookmarkExist.
                        if (!bookfolder.equals(path)) {
                            ImportUtilities.copyfile(bookfolder, FILENAME_ISSUE_CONFIG, path, FILENAME_ISSUE_CONFIG);
                            ImportUtilities.copyfile(bookfolder, FILENAME_VERSION, path, FILENAME_VERSION);
                        }
                    } else {
                        InputStream in = ImportUtilities.getInputStream(bookfolder,FILENAME_ISSUE_CONFIG);
                        JSONObject jobj = ImportUtilities.openJSONfile(in);
                        in.close();

                        JSONArray newArray;
                        // Keeps the book's other settings and replaces its pages with this single
                        // page.
                        jobj.remove(ISSUE_CONFIG_PAGES);
                        newArray = new JSONArray();
                        newArray.put(bookmarkedPageJSONObj);
                        jobj.put(ISSUE_CONFIG_PAGES, newArray);
                        ImportUtilities.saveJSONfile(path, FILENAME_ISSUE_CONFIG, jobj, null);
                    }
                } catch (Exception e) {
                    Log.i("saveBookmarkJSONArrayAndPicture", "Exception on saveBookmarkJSONArray:"+e.getMessage());
                }

                // The presence of the page image means the media files were already copied by an
                // earlier save.
                if (!ImportUtilities.checkExist(path, entryname)) {

                    ImportUtilities.copyfile(bookfolder, mThumbFilePath[reverse_order_id], path, mThumbFilePath[reverse_order_id]);
                    // The fast-cache copy and the full image are both copied, so either path in
                    // getBitmapImageById works from the bookmark.
                    ImportUtilities.copyfile(bookfolder + "/" + ContentStore.mFAST_CACHE_DIR, entryname, path + "/" + ContentStore.mFAST_CACHE_DIR, entryname);
                    ImportUtilities.copyfile(bookfolder, entryname, path, entryname);

                    // Looked up by stored index in mPages, the same order as id.
                    JSONArray areas = mPages.optJSONObject(id).optJSONArray(ISSUE_CONFIG_KEY_AREAS);
                    if (areas != null && areas.length() > 0) {
                        for (int i = 0; i < areas.length(); i++) {
                            // Only video and audio areas reference local media that must travel
                            // with the bookmark; a source without a filename is skipped.
                            if (ISSUE_CONFIG_TYPE_EMBEDDED_VIDEO.equalsIgnoreCase(areas.optJSONObject(i).optString(ISSUE_CONFIG_KEY_TYPE)) ||
                                    ISSUE_CONFIG_TYPE_AUDIO.equalsIgnoreCase(areas.optJSONObject(i).optString(ISSUE_CONFIG_KEY_TYPE)) ||
                                    ISSUE_CONFIG_TYPE_FULLSCREEN_VIDEO.equalsIgnoreCase(areas.optJSONObject(i).optString(ISSUE_CONFIG_KEY_TYPE))) {
                                SourceDict copySrc = new SourceDict(areas.optJSONObject(i).optJSONObject(ISSUE_CONFIG_KEY_SOURCE));
                                if (copySrc.mFilename != null)
                                    ImportUtilities.copyfile(bookfolder, copySrc.mFilename, path, copySrc.mFilename);
                            }
                        }
                    }
                }
            }
        };
        saveContentThread.start();
    }
}
