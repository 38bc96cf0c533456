/*
 * Lists bookmarked pages as rows of thumbnails. It shows every book's bookmarks when opened
 * normally, or one book's bookmarks when the reader opens it with an item id extra. onCreate
 * stores screen metrics in ContentStore and reads the bookmark folders into
 * mBookmarkPageJSONArray, newest first. BookmarkAdapter lays that array out as rows of
 * IssueListView cells, each filled through a ViewHolder. A tap or long press on a cell leads to
 * mReadListener or to a delete dialog. After any change the array is rebuilt and the list
 * invalidated, since every row is drawn from that shared array.
 */
package com.lanritro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanritro.content.BookIssueConfig;
import com.lanritro.content.BookIssueData;
import com.lanritro.content.ContentStore;
import com.lanritro.content.UIPreferenceFactory;
import com.lanritro.content.XBookPortalProtocol;
import com.lanritro.customui.BetterPopupWindow;
import com.lanritro.customui.ControlBubbleView;
import com.lanritro.customui.IssueListView;
import com.lanritro.customui.MenuBarView;
import com.lanritro.ioutil.IOUtilities;
import com.lanritro.ioutil.ImportUtilities;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.crypto.CipherInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Bookmark extends Activity {
	/**
	 * Keys added to each bookmark's JSON during extraction: the page folder name (read back as a
	 * page index), the folder it came from, and the book's AES key.
	 */
	private static final String INTERNAL_IMAGEID = "imageid";
	private static final String INTERNAL_SOURCE_FOLDER = "source_folder";
	private static final String INTERNAL_AESKey = "AESKey";
	private ImageView mWatermark = null;
	/**
	 * Dialog ids for showDialog, and the request code for PubReader, matched in onActivityResult.
	 */
	private static final int DIALOG_YES_NO_MESSAGE = 1;
	private static final int DIALOG_CONFIRM_QUIT = 200;
	private static final int ACTIVITY_PUBREADER = 101;
	
	/**
	 * Static, so the bubble and popup outlive a single instance; removeControlBubble dismisses the
	 * popup and clears the bubble.
	 */
	static private ControlBubbleView mControlBubbleView = null;
	static private BetterPopupWindow mBetterPopupWindow = null;
	
	
	/**
	 * Extra sent to PubReader with the page index to open.
	 */
	public static final String
		BOOKMARK_CALL_READER_IMAGEID = "bookmark_imageid"
			;
	/**
	 * Extra the reader sends; its presence switches this screen into reader mode.
	 */
	public static final String
		READER_CALL_BOOKMARK_ITEMID = "current_itemid"
			;
	
	/**
	 * The body is empty, so calls only evaluate their arguments.
	 */
	private static void log(String function, String TAG) {
	}
	
	private ListView mListView = null;
	private BookmarkAdapter mBookmarkAdapter = null;
	
	/**
	 * Set by mDeleteClickListener, then read by the delete dialog and removeDeletePageItem.
	 */
	private JSONObject mDeletePageItem = null;
	/**
	 * Replaced as a whole on every extraction; the adapter reads it for counts and for cell
	 * content.
	 */
	private JSONArray mBookmarkPageJSONArray = null;
	private ImageView mBannerImageView = null;
	private ImageView mBackgroundImageView = null;
	private TextView mBannerTextView = null;
	private int mOrientation;
	/**
	 * Height of the transparent spacer row kept under the banner; zero in reader mode.
	 */
	private int mInitBannerHeight = 0;
	private MenuBarView mMenuBarView = null;
	
	private boolean mCallByPubReader = false;
	private String mTargetBookItemID = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// A thumbnail is a third of the shorter screen side, e.g. 1080x1920 gives 360.
		ContentStore.mThumbDimension = (Math.min(
			metrics.heightPixels, metrics.widthPixels) / 3);
		
		ContentStore.mScreenWidth = metrics.widthPixels;
		ContentStore.mScreenHeight = metrics.heightPixels;
		
		// Orientation is first derived from the metrics; onConfigurationChanged later takes it
		// from the new configuration.
		mOrientation = ContentStore.mScreenHeight > ContentStore.mScreenWidth ?
			Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		
		ContentStore.mAnalyticLogger.view_bookmark(mOrientation);
		
			Bundle bundle = getIntent().getExtras();
			// Reader mode is chosen only when the extra is present; it filters the list to that
			// book.
			if ( (bundle != null) && (bundle.containsKey(Bookmark.READER_CALL_BOOKMARK_ITEMID)) ){
				mCallByPubReader = true;
				mTargetBookItemID = bundle.getString(
					Bookmark.READER_CALL_BOOKMARK_ITEMID);
		}
		
		setContentView(ContentStore.layout_bookmark);
		
		// Instantiate all the views defined in the xml layout
		mListView = (ListView)findViewById(ContentStore.id_bookmark_listview);
		
		// Extracting available pages (thumbnails)
		extractAvailableBookmarkPages();
		
		// Built after extraction because getView reads mBookmarkPageJSONArray.
		mBookmarkAdapter = new BookmarkAdapter(this);
		
		// In normal mode the adapter gets the banner spacer at position 0 and a "Bookmarks"
		// heading at position 1, so mChildCount becomes 2; reader mode has no header rows.
		if (!mCallByPubReader) { 
			mBookmarkAdapter.enableBanner();
			TextView mybookmarkTextView = (TextView)LayoutInflater.from(this).inflate(
					ContentStore.layout_simple_list_item_1, null);
			mybookmarkTextView.setText("Bookmarks");
			mybookmarkTextView.setPadding(20, 0, 0, 0);
			mybookmarkTextView.setTextColor(0xFF666666);
			mybookmarkTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			mybookmarkTextView.setTypeface(Typeface.DEFAULT_BOLD);
			
			mBookmarkAdapter.addView(mybookmarkTextView);
		}
		
		mListView.setAdapter(mBookmarkAdapter);
		// Rows are not clickable themselves; touches reach the cover buttons inside each cell.
		mListView.setClickable(false);
		mListView.setFocusable(false);
		mListView.setFocusableInTouchMode(false);
		
		mBannerTextView = (TextView) findViewById(ContentStore.id_bookmark_topbanner_text);
		mBannerImageView = (ImageView) findViewById(ContentStore.id_bookmark_topbanner);
		mBackgroundImageView = (ImageView) findViewById(ContentStore.id_bookmark_background);
		mMenuBarView = (MenuBarView) findViewById(ContentStore.id_menu_button);
		
		mWatermark = (ImageView) findViewById(ContentStore.id_watermark);
		// The watermark stays visible only in the preview store.
		if (XBookPortalProtocol.isPreviewStore() == false) {
			mWatermark.setVisibility(View.GONE);
		}
		
		// In reader mode the menu bar is hidden and a flat grey background replaces the banner
		// art.
		if (mCallByPubReader) {
			mMenuBarView.setVisibility(View.GONE);
			mListView.setBackgroundColor(0xFFD4D4D4);
		}
		
		
		// Runs last because it needs the banner and background views found above.
		setBannerAndBackground();
	}
	
	
	@Override
	protected void onDestroy() {
	    // Detaching the adapter on destroy lets the list drop its row views.
	    mListView.destroyDrawingCache();
	    mListView.setAdapter(null);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)	{
		super.onConfigurationChanged(newConfig);
		// The spacer height depends on orientation, so it is recomputed, and any open bubble is
		// dismissed.
		mOrientation = newConfig.orientation;
		setBannerAndBackground();
		removeControlBubble();
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu key toggles the custom menu bar, only in normal mode.
		if (mCallByPubReader == false) {
			mMenuBarView.swapVisibility();
		}
		return super.onPrepareOptionsMenu(menu);
    }
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case ACTIVITY_PUBREADER:
			// The reader's back-to-home result means go to the store and close; anything else
			// reloads the list, since the reader may have added or removed bookmarks.
			if (resultCode == PubReader.ACTIVITY_RESULT_BACK_TO_HOME) {
	    		Intent i = new Intent(this, Store.class);
	    		startActivity(i);
	    		overridePendingTransition(ContentStore.anim_fade, ContentStore.anim_hold);
	    		finish();
			} else {
				// Rebuilding the array alone does not redraw the list; invalidateViews makes the
				// rows read it again.
				extractAvailableBookmarkPages();
				mListView.invalidateViews();
			}
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case DIALOG_YES_NO_MESSAGE:
			// Removing the managed dialog means the next showDialog builds it again in
			// onCreateDialog, instead of reusing a cached one.
			removeDialog(id);
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case DIALOG_CONFIRM_QUIT:
			dialog = (new AlertDialog.Builder(this))
				.setMessage("Are you sure you want to quit?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						ContentStore.notifyQuitApp();
						// The outer class's back handling finishes the activity, after
						// ContentStore is told the app is quitting.
						Bookmark.super.onBackPressed();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
				dialog.setCanceledOnTouchOutside(true);
				break;
		
		case DIALOG_YES_NO_MESSAGE:
			String deleteItemName = "bookmarked page";
			
			String bookTitleNLabel = mDeletePageItem.optString("title") + " " + 
						mDeletePageItem.optString("issue_label");
			String label = mDeletePageItem.optString("page_label");
			
			deleteItemName += (label != null) ? " " + label : "";
			deleteItemName += (bookTitleNLabel != null) ? " of " + bookTitleNLabel : "";
			
			// Confirming calls removeDeletePageItem, which deletes the folder of mDeletePageItem
			// and reloads the list.
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this)
				 .setIcon(ContentStore.drawable_bubble_menu_trash_icon)
			     .setTitle("Delete Bookmark")
			     .setMessage( "Are you sure you want to delete this bookmark?" )
			 
			     //Delete
			     .setPositiveButton( "Delete", new DialogInterface.OnClickListener() 
			     {
			         public void onClick(DialogInterface dialog, int whichButton) 
			         {
			             removeDeletePageItem();
			         }
			     })

			     // Cancel
			     .setNegativeButton( "Cancel", new DialogInterface.OnClickListener() 
			     {
			         public void onClick(DialogInterface dialog, int whichButton) 
			         {
			             // Clicking cancel does nothing.
			         }
			     });
			 
			 //display box
			 dialog = alertbox.create();
			 dialog.setCanceledOnTouchOutside(true);
			 break;
		}
		return dialog;
	}
	
	@Override
	public void onBackPressed() {
		if (mCallByPubReader == false) {
			// In normal mode this is the top screen, so back asks before quitting.
			showDialog(DIALOG_CONFIRM_QUIT);
		} else {
			// The page index of a chosen bookmark is returned as the result code in mReadListener;
			// RESULT_OK (-1) is sent when no page was chosen.
			setResult(RESULT_OK);
			super.onBackPressed();
			overridePendingTransition(ContentStore.anim_hold, android.R.anim.fade_out);
		}
	}
	

	/**
	 * In normal mode the spacer height follows the banner's aspect ratio across the screen width:
	 * the shorter side in portrait, the longer in landscape. For a 640x160 banner in portrait on
	 * 1080 pixels, that is 1080*160/640 = 270. The banner drawable must be set by
	 * setOrientationHeader before its intrinsic size is read.
	 */
	private void setBannerAndBackground() {
		if (mCallByPubReader) {
			mBannerTextView.setVisibility(View.VISIBLE);
			mBannerImageView.setVisibility(View.GONE);
			mInitBannerHeight = 0;
			mBackgroundImageView.setVisibility(View.GONE);
			mListView.invalidateViews();
		} else {
			UIPreferenceFactory.setOrientationHeader(mBannerImageView, mOrientation);
			Drawable banner = mBannerImageView.getDrawable();
			mBannerImageView.invalidate();
			float decScale = (float)Math.min(ContentStore.mScreenHeight, ContentStore.mScreenWidth);
			if (mOrientation != Configuration.ORIENTATION_PORTRAIT) {
				decScale = (float)Math.max(ContentStore.mScreenHeight, ContentStore.mScreenWidth);
			}
			mInitBannerHeight = (int)((decScale * banner.getIntrinsicHeight()) / banner.getIntrinsicWidth());
			
			UIPreferenceFactory.setOrientationBackground(mBackgroundImageView, mOrientation);
			
			mListView.invalidateViews();
		}
	}

	
	/**
	 * Walks mBOOKMARK_DIR/<item id>/{full,preview}/<page folder>. Each page folder holds an
	 * issue.config plus the bookmark data read by BookIssueConfig. Each bookmark becomes one JSON
	 * object in mBookmarkPageJSONArray. If the directory listing is null, the array is left empty.
	 */
	private void extractAvailableBookmarkPages() {
		String [] items = ImportUtilities.getItemList(ContentStore.mBOOKMARK_DIR);
		
		mBookmarkPageJSONArray = new JSONArray();
		
		if (items != null) {
			HashMap<Long , JSONObject> time2BookmarkJSONObject = new HashMap<Long , JSONObject>();
			
			// This for loop looks for all the bookmark pages in the bookmark folder
			for (int i = 0; i < items.length; i++) {				
				log("extractAvailableBookmarkPages", mCallByPubReader + " " + items[i] + " " + mTargetBookItemID);
				// In reader mode only the folder named by the reader's item id is read.
				if ( (mCallByPubReader) && (!mTargetBookItemID.equals(items[i])) ) {
					continue;
				}
					// k 0 reads the full edition's bookmarks and k 1 the preview's.
					for (int k=0; k<2; k++){
						String bookIssueFolder = ContentStore.mBOOKMARK_DIR + "/" + items[i] + "/"
						+ ( (k==0) ? "full" : "preview");
						String []bookmarkPages = ImportUtilities.getItemList(bookIssueFolder);

					if (bookmarkPages != null) {
						for (int j = 0; j < bookmarkPages.length; j++) {
							String bookmarkedFolder = bookIssueFolder + "/" + bookmarkPages[j];									
							try {
								//Check whether the issue.config file itself is encrypted
								String AESKey = XBookPortalProtocol.getAESKey(items[i]);
								JSONObject issueConfigJSONObject;
								// A "version" file in the page folder marks issue.config as
								// AES-encrypted; without it the file is read as plain JSON.
								if (ImportUtilities.checkExist(bookmarkedFolder,
									"version")) {
									InputStream is = ImportUtilities.getInputStream(bookmarkedFolder, "issue.config"); 
									issueConfigJSONObject = ImportUtilities.openJSONfile(
										new CipherInputStream(is, IOUtilities.getDecAESCipher(AESKey)));
									is.close();
								} else {
									InputStream is = ImportUtilities.getInputStream(bookmarkedFolder, "issue.config"); 
									issueConfigJSONObject = ImportUtilities.openJSONfile(is);
									is.close();
								}
								
								JSONObject storePage = BookIssueConfig.getBookmarkJSONObject(items[i], bookmarkedFolder, 0);
								
								log("extractAvailableBookmarkPages", issueConfigJSONObject.toString(3));
								log("extractAvailableBookmarkPages", storePage.toString(3));
								
								// The book's title and label come from issue.config; the page
								// fields come from the stored bookmark.
								storePage.put("item_id", items[i]);
								storePage.put("title", issueConfigJSONObject.optString("title"));
								storePage.put("issue_label", issueConfigJSONObject.optString("issue_label"));
								storePage.put(INTERNAL_SOURCE_FOLDER, bookmarkedFolder);
									// The page folder name is stored as the image id and later
									// read with optInt, so it holds the page index.
									storePage.put(INTERNAL_IMAGEID, bookmarkPages[j]);
								if (AESKey !=null) storePage.put(INTERNAL_AESKey, AESKey);
								
								// Keyed by bookmark_date, so two bookmarks with the same date keep
								// only the later one read. A missing date counts as 0.
								time2BookmarkJSONObject.put(storePage.optLong("bookmark_date"), storePage);
							} catch (Exception ex) {
								Log.i("extractAvailableBookmarkPages", "Exception:" + ex.getMessage());
							}
						}
					}
				}
			}
			
			// Sorting then reversing gives newest first, e.g. dates 100, 300, 200 become 300, 200,
			// 100.
			List<Long> timeKeys = new ArrayList<Long>(time2BookmarkJSONObject.keySet());
			
			Collections.sort(timeKeys);
	        
			Collections.reverse(timeKeys);
			
			for (int i=0; i<timeKeys.size(); i++) {
				mBookmarkPageJSONArray.put(time2BookmarkJSONObject.get(timeKeys.get(i)));
			}
			
			
		}
	}
	
	/**
	 * Builds the path <external folder>/<cache dir>/<source folder>/<thumbnail>, taking the name
	 * from thumbnail_file.filename or from "thumbnail/" plus thumbnail_filename. It decrypts the
	 * file with the item's AES key. Any exception or failed decode yields a bitmap made from
	 * mErrorBitmap, so callers never get null.
	 */
	private Bitmap getBitmapThumbnailByPageJSONObject(JSONObject pageitem) {
		Bitmap newBitmap = null;
		try {
			String thumbnailFilename = null;
			if (pageitem.has("thumbnail_file")) {
				thumbnailFilename = pageitem.optJSONObject(
						"thumbnail_file").optString("filename");
			} else if (pageitem.has("thumbnail_filename")) {
				thumbnailFilename = "thumbnail/" + pageitem.optString("thumbnail_filename");
			}
			String fullfilename = ContentStore.mKeepExternalFoldername+"/"+ContentStore.mCACHE_DIRECTORY +"/"+
				pageitem.optString(INTERNAL_SOURCE_FOLDER)+"/" + thumbnailFilename;
			FileInputStream in = new FileInputStream(fullfilename);
			CipherInputStream cipherIn = new CipherInputStream(in, IOUtilities.getDecAESCipher(pageitem.optString(INTERNAL_AESKey)));
			newBitmap = BitmapFactory.decodeStream(cipherIn, null, ContentStore.mLightBitmapOption);
			IOUtilities.closeStream(cipherIn);
			IOUtilities.closeStream(in);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return (newBitmap != null) ? newBitmap : Bitmap.createBitmap(ContentStore.mErrorBitmap);
	}
	
	/**
	 * Holds the views of one cell and is stored as the cell's tag, so a reused cell only rebinds
	 * content.
	 */
	public class ViewHolder {
		public ImageView issue_icon;
		public TextView issue_page_label;
		public TextView issue_booktitle;
		public TextView issue_booklabel;
		public TextView issue_description;
		public TextView issue_date;	
		public ImageButton issue_cover_view;
		
		
		/**
		 * Used the first time a cell is bound: it finds the child views, tags the cell with this
		 * holder, then fills the content.
		 */
		public void attachViewAndContent(View convertView, JSONObject pageitem) {
			issue_icon = (ImageView) convertView.findViewById(ContentStore.id_bookmark_page_icon);
			issue_page_label = (TextView) convertView.findViewById(ContentStore.id_bookmark_page_label);
			issue_booktitle = (TextView) convertView.findViewById(ContentStore.id_bookmark_page_booktitle);
			issue_booklabel = (TextView) convertView.findViewById(ContentStore.id_bookmark_page_booklabel);
			issue_description = (TextView) convertView.findViewById(ContentStore.id_bookmark_page_description);
			issue_date = (TextView) convertView.findViewById(ContentStore.id_bookmark_page_date);
			issue_cover_view = (ImageButton) convertView.findViewById(ContentStore.id_bookmark_page_cover_view);
			issue_cover_view.setClickable(true);
			convertView.setTag(this);
			
			issue_icon.setBackgroundResource(ContentStore.drawable_highlight_area);
			attachContent(pageitem);
		}
		
		/**
		 * Binds one bookmark to the cell. The page JSON goes on issue_icon's tag, and both
		 * cover-button listeners pass issue_icon on, so mReadListener and mLongClickListener read
		 * the item from that tag.
		 */
		public void attachContent(JSONObject pageitem) {
			String booktitle = null;
			String booklabel = null;
			if (!mCallByPubReader) {
				booktitle = pageitem.optString("title");
				booklabel = pageitem.optString("issue_label");
			}
			
			String pagelabel = pageitem.optString("page_label");
			String bookmark_description = pageitem.optString("bookmark");
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// bookmark_date is epoch milliseconds formatted as a day, e.g. 0 gives 1970-01-01 in
			// UTC.
			String date = sdf.format(pageitem.optLong("bookmark_date"));
			
			issue_icon.destroyDrawingCache();
			issue_icon.setImageBitmap(getBitmapThumbnailByPageJSONObject(pageitem));
			issue_icon.setTag(pageitem);
			issue_cover_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mReadListener.onClick(issue_icon);
				}
			});
			
			issue_cover_view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					mLongClickListener.onLongClick(issue_icon);
					return true;
				}
			});
		    issue_cover_view.setClickable(true);
			
			// In reader mode every row is the same book, so title and label are hidden.
			if (!mCallByPubReader) {
				issue_booktitle.setText(booktitle);
				issue_booklabel.setText(booklabel);
			} else {
				issue_booktitle.setVisibility(View.GONE);
				issue_booklabel.setVisibility(View.GONE);
			}
				issue_page_label.setText(pagelabel);
			issue_description.setText(bookmark_description);
			issue_date.setText(date);
		}
	}
	
	/**
	 * Positions below mChildCount are header views, e.g. spacer and heading. The rest are rows of
	 * mNumItemsOnRow bookmarks each. The row count is only known once getView sees the parent
	 * width, so mTotalRows starts at 1 and is corrected there.
	 */
	public class BookmarkAdapter extends BaseAdapter
	{
		private Context mContext;
		private int mNumItemsOnRow;
		private int mItemWidth = 400;
		private int mTotalRows = 1;
		private int mOldTotalRows = 0;
		
		/**
		 * The header array has room for ten views, filled by addView.
		 */
		private View []mHeadChildren = null;
		private int    mChildCount = 0;
		private boolean mEnableBanner = false;
		
	    public BookmarkAdapter(Context c)
	    {
	        mContext = c;
	    }

	    public int getCount()
	    {
	    	// Header rows plus bookmark rows, e.g. 2 headers and 3 rows give 5.
	    	return mTotalRows + mChildCount;
	    }
	    
	    public Object getItem(int position)
	    {
	        return position;
	    }
	    
	    public void enableBanner() {
	    	addView(new ImageView(mContext));
	    	mEnableBanner = true;
	    }

	    public long getItemId(int position)
	    {
	    	return position;
	    }

	    public boolean areAllItemsEnabled()
	    {
	        return false;
	    }

	    /**
	     * No row is selectable; interaction goes through the cover buttons in each cell.
	     */
	    public boolean isEnabled(int position)
	    {
	        return false;
	    }
	    
	    public void addView(View view) {
	    	if (mHeadChildren == null) {
	    		mHeadChildren = new View[10];
	    	}
	    	mHeadChildren[mChildCount] = view;
			mChildCount += 1;
	    }

	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        View view = null;
	        if ((position == 0) && (mEnableBanner)) {
	        	view = mHeadChildren[0];
	        	
				// Transparent spacer that keeps the rows below the banner
				((ImageView) view).setAlpha(0);
				// The spacer is transparent and as tall as mInitBannerHeight, so the first real
				// row starts below the banner image drawn behind the list.
				view.setLayoutParams(new AbsListView.LayoutParams(0, mInitBannerHeight));
				view.setFocusable(false);
				
			} else {
		        int totalPages = mBookmarkPageJSONArray.length();
		        // Columns come from the parent width divided by 400, rounded down. With 1080
		        // pixels and 5 bookmarks, that gives 2 per row and ceil(5/2) = 3 rows.
		        mNumItemsOnRow = parent.getWidth() / mItemWidth;
		        mTotalRows = (int)Math.ceil((float)totalPages / (float)mNumItemsOnRow);
		        // When the row count changes, the list is told to re-query getCount; mOldTotalRows
		        // stops repeated notifications for the same value.
		        if (mOldTotalRows != mTotalRows) {
		        	notifyDataSetChanged();
		        	mOldTotalRows = mTotalRows;
		        }
		        
	        	if (position < mChildCount) {
	        		view = mHeadChildren[position];
	        	}
	        	 if (position >= mChildCount) { 
	        		 int rowId = position-mChildCount;
	        		 int startPageID = rowId * mNumItemsOnRow;
	        		 
	        		 // A row starting past the end of the list, as after a deletion shrank it,
	        		 // posts a redraw 50 ms later so the list catches up with the new count.
	        		 if (startPageID > mBookmarkPageJSONArray.length()) {
	        			 mListView.postDelayed(new Runnable() {
							@Override
							public void run() {
								mListView.invalidateViews();
							}
	        			 }, 50);
	        		 }
		        
			        JSONArray pagesOnRowArrayList = new JSONArray();
			        
			        for (int i=startPageID; (i<startPageID+mNumItemsOnRow) &&
			        	(i<mBookmarkPageJSONArray.length()); i++) {
			        	JSONObject pageitem = (JSONObject) mBookmarkPageJSONArray.opt(i);
			        	if (pageitem != null) {
			        		pagesOnRowArrayList.put(pageitem);
			        	}
			        }
		        	if (pagesOnRowArrayList.length() != 0) {
		        		IssueListView issueListView = null;
		        		// A recycled row is reused only if it is an IssueListView with the same
		        		// number of cells; otherwise a new row is built at the parent width.
		        		if ( (convertView != null) 
		        				&& (convertView instanceof IssueListView) 
		        				&& (((IssueListView) convertView).getNumItems() == mNumItemsOnRow) ) {
			        		issueListView = (IssueListView) convertView;
			        	}
		        		else {
			        		issueListView = new IssueListView(mContext, parent.getWidth(), mNumItemsOnRow, ContentStore.layout_bookmark_item,
			        			false);
			        		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			        		issueListView.setLayoutParams(params);
			        	}
		        		
			        	// Cells past the last bookmark become INVISIBLE rather than GONE, so they
			        	// keep their space. With 5 bookmarks at 2 per row, the third row shows one
			        	// cell and hides one.
			        	for (int i=0; i<mNumItemsOnRow; i++) {
			        			View itemView = issueListView.getCoreChildAt(i);
			        			ViewHolder viewHolder = (ViewHolder) itemView.getTag();
								if (i < pagesOnRowArrayList.length()) {
									itemView.setVisibility(View.VISIBLE);
									JSONObject pageitem = (JSONObject) pagesOnRowArrayList.opt(i);
									if (viewHolder == null) {
										viewHolder = new ViewHolder();
										viewHolder.attachViewAndContent(itemView, pageitem);
									} else {
										viewHolder.attachContent(pageitem);
									}
								} else {
									itemView.setVisibility(View.INVISIBLE);
								}
			        	}
		        		issueListView.setFocusable(false);
		        		issueListView.setClickable(false);
			        	view = issueListView;
		        	} else {
		        		// A row with no bookmarks is returned as an empty ImageView.
		        		view = new ImageView(mContext);
		        	}
	            }
	        }
	        return view;
	    }
	}

	/**
	 * Both bubble buttons get the page JSON from the pressed icon's tag, so Read and delete act on
	 * that bookmark.
	 */
	private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View arg0) {
			mControlBubbleView = new ControlBubbleView(Bookmark.this);
			
			mControlBubbleView.addControlButton(ContentStore.drawable_bubble_menu_read_icon, "Read", 
				(JSONObject)(arg0.getTag()), mReadListener);
			
			mControlBubbleView.addControlButton(ContentStore.drawable_bubble_menu_trash_icon, "delete", 
				(JSONObject)(arg0.getTag()), mDeleteClickListener);
			
			mBetterPopupWindow = new BetterPopupWindow(arg0);
			mBetterPopupWindow.setContentView(mControlBubbleView);
			mBetterPopupWindow.showLikePopDownMenu();
			return true;
		}
       	
	};
	
	/**
	 * In reader mode the page index is returned as the result code; for right-to-left books it is
	 * mirrored, e.g. page 3 of 20 becomes 16. Otherwise it sets the chosen book as ContentStore's
	 * current issue data and builds its config from that data. It then starts PubReader for a
	 * result, passing the page index.
	 */
	private View.OnClickListener mReadListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			JSONObject pageitem = (JSONObject) arg0.getTag();
			removeControlBubble();
			try {	            	
				int imageId = pageitem.optInt(INTERNAL_IMAGEID);
					if (mCallByPubReader) {
						if (ContentStore.mCurrentBookIssueConfig.isFlipFromRight()) {
							imageId = ContentStore.mCurrentBookIssueConfig.getTotalImage() - 1 - imageId;
						}
						Bookmark.this.setResult(imageId);
						Bookmark.this.finish();
						overridePendingTransition(ContentStore.anim_hold, android.R.anim.fade_out);
						return;
					}
				
				String bookmarkIssueFolder = pageitem.optString(INTERNAL_SOURCE_FOLDER);
				
				if (pageitem != null) {
					
					BookIssueData targetBookIssueData = new BookIssueData(new JSONObject().put(
						"item_id", pageitem.optString("item_id")));
					
					ContentStore.mCurrentBookIssueData = targetBookIssueData;
					
					// A bookmark from the full edition's folder, opened while the full edition is
					// not FULL_READY, has its folder passed through setCallByBookmark.
					if  ( (ContentStore.mCurrentBookIssueData.getFullState() != BookIssueData.FULL_READY) && 
						  (bookmarkIssueFolder.indexOf("full") >= 0) ) {
						ContentStore.mCurrentBookIssueData.setCallByBookmark(bookmarkIssueFolder);
					}

					ContentStore.mCurrentBookIssueConfig = new BookIssueConfig(ContentStore.mCurrentBookIssueData);
					
					Intent i = new Intent(Bookmark.this, PubReader.class);
					if (imageId != -1) {
						i.putExtra(BOOKMARK_CALL_READER_IMAGEID, imageId);
					}
		    		startActivityForResult(i, ACTIVITY_PUBREADER);
		    		overridePendingTransition(ContentStore.anim_fade, ContentStore.anim_hold);
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The item is stored before the dialog is shown, because onCreateDialog reads it.
			mDeletePageItem = (JSONObject)arg0.getTag();
			
			showDialog(DIALOG_YES_NO_MESSAGE);
			removeControlBubble();
		}
	};
	
	/**
	 * Safe to call with no bubble open; the popup is dismissed only if one exists.
	 */
	private void removeControlBubble() {
		if (mBetterPopupWindow != null) {
    		mBetterPopupWindow.dismiss();	
    	}
		mControlBubbleView = null;
	}
	
	/**
	 * Logs the deletion, deletes the bookmark's page folder under the portal cache, then rebuilds
	 * and redraws the list. It does nothing if no item was chosen.
	 */
	private void removeDeletePageItem() {
		if (mDeletePageItem != null) {
			int imageId = mDeletePageItem.optInt(INTERNAL_IMAGEID);
			String itemId = mDeletePageItem.optString("item_id");
			
			ContentStore.mAnalyticLogger.delete_bookmark(0, imageId, itemId);
			
			String bookmarkIssueFolder = mDeletePageItem.optString(INTERNAL_SOURCE_FOLDER, null);
			if (bookmarkIssueFolder != null) {
				ImportUtilities.remove(
					ImportUtilities.getCurrentPortalCacheFileOrDirectory(bookmarkIssueFolder));
			}
			
			extractAvailableBookmarkPages();
			mListView.invalidateViews();
		}
	}
}
