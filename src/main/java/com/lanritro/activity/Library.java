/*
 * Shows the user's downloaded and downloading book issues as a scrolling bookshelf, several covers
 * per row, under a transparent spacer row as tall as the banner and a "My Library" heading.
 * onCreate measures the screen, builds mFullDoneBookIssueDataList from session info and the
 * downloading queue, and hands it to LibraryAdapter. The adapter's getView splits that list into
 * shelf rows and binds each cover slot through a ViewHolder. Taps and long presses open a
 * ControlBubbleView popup whose buttons lead to the reader, an info dialog or a delete
 * confirmation, with the chosen issue carried in mDeleteBookIssue and mDeleteView. The activity
 * observes every issue bound to a row and redraws the list when one changes.
 */
package com.lanritro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class Library extends Activity implements Observer
{
	/**
	 * Parent of the cover that opened the bubble, set by the long-click and downloading-click
	 * listeners; it is the view faded out when that issue is deleted.
	 */
	private View mDeleteView;
	/**
	 * Horizontal pixels kept free at the shelf edges, subtracted before the width is split into
	 * cover slots.
	 */
	private int mShelfSide;
	/**
	 * Width of one cover slot; getView divides the list width by it to get the number of covers
	 * per row.
	 */
	private int mItemWidth;
	/**
	 * Height of the transparent spacer row at position 0, recomputed by setBannerAndBackground on
	 * each orientation change.
	 */
	private int mInitBannerHeight;
	/**
	 * Info dialog layout, inflated by mInfoClickListener just before
	 * showDialog(DIALOG_DETAIL_PAGE); its tag holds the issue that is logged when the dialog
	 * closes.
	 */
	private RelativeLayout mDetailContent = null;
	private ImageView mBannerImageView;
	private ImageView mWatermark;
	/**
	 * Issue picked with a bubble's delete button; the confirmation dialog reads it when it is
	 * built and when it is confirmed.
	 */
	private BookIssueData mDeleteBookIssue;
	private LibraryAdapter mLibraryAdapter;
	private AlertDialog mPopupDialog = null;
	private ListView mListView;
	/**
	 * Kept static so removeControlBubble can dismiss the popup opened by the last listener.
	 */
	private static ControlBubbleView mControlBubbleView = null;
	private static BetterPopupWindow mBetterPopupWindow = null;
	private MenuBarView mMenuBarView;
	/**
	 * Ordered data behind the shelves: downloading issues first, then finished issues newest
	 * first; getView reads it by index.
	 */
	private ArrayList<BookIssueData> mFullDoneBookIssueDataList;
	/**
	 * Request code for the reader, matched in onActivityResult.
	 */
	private static final int ACTIVITY_PUBREADER = 101;
	private int mOrientation;
	/**
	 * Dialog ids; onPrepareDialog drops the network-error, delete and detail dialogs from the
	 * managed cache, so each showing is built again from the current fields.
	 */
	private static final int DIALOG_NETWORK_ERROR = -1;
	private static final int DIALOG_YES_NO_MESSAGE = 1;
	private static final int DIALOG_DETAIL_PAGE = 100;
	private static final int DIALOG_CONFIRM_QUIT = 200;
	/**
	 * Static message and title of the last download notice, read when the network-error dialog is
	 * created.
	 */
	private static String mDownloadMesg, mDownloadTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// A thumbnail side is a third of the shorter screen side, e.g. 480x800 gives 160.
		ContentStore.mThumbDimension = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels) / 3;
		ContentStore.mScreenWidth = displayMetrics.widthPixels;
		ContentStore.mScreenHeight = displayMetrics.heightPixels;
		mShelfSide = 40;
		// e.g. (480 - 40) / 3 = 146 pixels per slot, so three covers fit across a 480-pixel-wide
		// portrait list.
		mItemWidth = (Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels) - mShelfSide) / 3;
		// Orientation comes from the measured size; a square screen counts as landscape.
		mOrientation =   (ContentStore.mScreenHeight>ContentStore.mScreenWidth?Configuration.ORIENTATION_PORTRAIT:Configuration.ORIENTATION_LANDSCAPE);
		ContentStore.mAnalyticLogger.view_library(mOrientation);
		mFullDoneBookIssueDataList = new ArrayList<BookIssueData>();
		setContentView(ContentStore.layout_library);
		mListView = (ListView) findViewById(ContentStore.id_library_listview);
		// Must run before the adapter exists, because getView reads the list as soon as the
		// ListView asks for rows.
		extractAvailableBookIssueData();
		mLibraryAdapter = new LibraryAdapter(this);
		// Called before the heading is added, so the banner spacer becomes head child 0, which
		// getView treats as the spacer.
		mLibraryAdapter.enableBanner();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		TextView myLibraryTextView = 
			(TextView) layoutInflater.inflate(ContentStore.layout_simple_list_item_1, null);
		myLibraryTextView.setText("My Library");
		myLibraryTextView.setPadding(20, 0, 0, 0);
		myLibraryTextView.setTextColor(0xff666666);
		myLibraryTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		myLibraryTextView.setTypeface(Typeface.DEFAULT_BOLD);
		// The heading becomes head child 1, so shelf rows start at position 2.
		mLibraryAdapter.addView(myLibraryTextView);
		mListView.setAdapter(mLibraryAdapter);
		// Rows never take focus or clicks themselves; the cover buttons inside them handle input.
		mListView.setClickable(false);
		mListView.setFocusable(false);
		mListView.setFocusableInTouchMode(false);
		mListView.setDividerHeight(0);
		// Only records touch state; mTouchRecord returns false, so scrolling is not blocked.
		mListView.setOnTouchListener(mTouchRecord);
		mBannerImageView = (ImageView) findViewById(ContentStore.id_library_topbanner);
		mMenuBarView = (MenuBarView) findViewById(ContentStore.id_menu_button);
		mWatermark = (ImageView)findViewById(ContentStore.id_watermark);
		// The watermark stays visible only for the preview store.
		if(!XBookPortalProtocol.isPreviewStore()){mWatermark.setVisibility(View.GONE);}
	    
		// Needs mBannerImageView and mListView, so it runs after both are found.
		setBannerAndBackground();
	}

	@Override
	protected void onDestroy()
	{
		mListView.destroyDrawingCache();
		mListView.setAdapter(null);
		mFullDoneBookIssueDataList.clear();
		// Unregisters this activity from every issue still in the downloading queue before the
		// activity goes away.
		for (int i = 0; i < ContentStore.getDownloadingQueueCount(); i++)
			ContentStore.getDownloadingBookIssueData(i).deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Only the orientation changes here; ContentStore's screen width and height keep their
		// onCreate values, and the banner height uses their min or max, so the swap does not
		// matter.
		mOrientation = newConfig.orientation;
		setBannerAndBackground();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The menu key toggles the custom menu bar; no items are added to the system menu.
		mMenuBarView.swapVisibility();
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
	{
		switch (id)
		{
		case DIALOG_DETAIL_PAGE:
		case DIALOG_YES_NO_MESSAGE:
		case DIALOG_NETWORK_ERROR:
			// Dropping the dialog from the managed cache makes the next showDialog with this id
			// call onCreateDialog again, so the title, message or detail view match the current
			// fields.
			removeDialog(id);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case DIALOG_CONFIRM_QUIT:
			AlertDialog quitApp = new AlertDialog.Builder(this)
					.setMessage("Are you sure you want to quit?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// After notifying ContentStore, super.onBackPressed is called
							// directly, because this class's override would only show the quit
							// dialog again.
							ContentStore.notifyQuitApp();
							Library.super.onBackPressed();
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// User clicked Cancel
						}
					}).create();
			quitApp.setCanceledOnTouchOutside(true);
			dialog = quitApp;
			break;

		case DIALOG_NETWORK_ERROR:
			AlertDialog.Builder networkErrorDialogBuilder = new AlertDialog.Builder(this);
			networkErrorDialogBuilder.setTitle(mDownloadTitle);
			networkErrorDialogBuilder.setMessage(mDownloadMesg);
			networkErrorDialogBuilder.setPositiveButton("OK", null);
			dialog = networkErrorDialogBuilder.create();
			break;

		case DIALOG_YES_NO_MESSAGE:
			// Decided when the dialog is built; the delete dialog is rebuilt on each showing, so
			// this follows the issue picked last.
			final boolean isDownloading = mDeleteBookIssue.getFullState() == BookIssueData.FULL_DOWNLOADING;
			AlertDialog bOkDialog = new AlertDialog.Builder(this)
					.setMessage("Are you sure you want to delete "
							+ (isDownloading ? "your download progress?" : "\""+mDeleteBookIssue.mTAG_TITLE + "\"?"))
					.setPositiveButton("Delete", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// A finished issue is faded out, deleted and unlisted; a downloading
							// one is only unlisted and its download cancelled.
							if (!isDownloading) {
								removeDeleteBookIssue();
							} else {
								dissolveDeleteBookIssueNInvalidateViews();
								mDeleteBookIssue.cancelDownload();
							}
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// User clicked Cancel
						}
					}).create();
			if(!isDownloading){
				bOkDialog.setIcon(ContentStore.drawable_bubble_menu_trash_icon);
				bOkDialog.setTitle("Delete Item");
			}
			bOkDialog.setCanceledOnTouchOutside(true);
			dialog = bOkDialog;
			break;

		case DIALOG_DETAIL_PAGE:
			// Uses the layout that mInfoClickListener filled just before calling showDialog.
			mPopupDialog = new AlertDialog.Builder(this).setView(mDetailContent)
					.setInverseBackgroundForced(true).setCancelable(true)
					.create();
			
			mPopupDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialogInterface)
				{
					// The tag was set by mInfoClickListener, so the close is logged with the same
					// item id as the open.
					BookIssueData targetBookIssueData = (BookIssueData) mDetailContent.getTag();
					ContentStore.mAnalyticLogger.close_issue_detail(
							targetBookIssueData.getItemId(), mOrientation);				}
			});
			
			mPopupDialog.setCanceledOnTouchOutside(true);
			dialog = mPopupDialog;
			
			break;
		}
		return dialog;
	}

	@Override
	public void onBackPressed()
	{
		// Back always asks for confirmation instead of finishing; the dialog's Yes button does the
		// real back action.
		showDialog(DIALOG_CONFIRM_QUIT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode)
		{
		case ACTIVITY_PUBREADER:
			// When the reader asks to return home, the store is opened and this activity finishes,
			// so back from the store does not return here.
			if (resultCode == PubReader.ACTIVITY_RESULT_BACK_TO_HOME)
			{
				Intent i = new Intent(this, Store.class);
				startActivity(i);
				overridePendingTransition(ContentStore.anim_fade, ContentStore.anim_hold);
				finish();
			}
			break;
		}
	}

	/**
	 * Sets the banner for the current orientation and computes the height of
	 * the blank banner row in the list.
	 */
	private void setBannerAndBackground()
	{
		// Height is the screen side across the current orientation scaled by the drawable's aspect
		// ratio, e.g. portrait on 480x800 with a 960x200 banner gives 480 * 200 / 960 = 100;
		// landscape uses the longer side, 800 * 200 / 960 = 166.
		UIPreferenceFactory.setOrientationHeader(mBannerImageView, mOrientation);
		// The division uses this drawable's intrinsic size, so it must be read after
		// setOrientationHeader has set the image for the new orientation.
		final Drawable bannerDrawable = mBannerImageView.getDrawable();
		/* Redraw the banner. */
		mBannerImageView.invalidate();
		// scale the banner height so that its width fits the screen width
		mInitBannerHeight = (int) (((float)
				(((mOrientation == Configuration.ORIENTATION_PORTRAIT)
						? Math.min(ContentStore.mScreenHeight, ContentStore.mScreenWidth)
						: Math.max(ContentStore.mScreenHeight, ContentStore.mScreenWidth))
						* bannerDrawable.getIntrinsicHeight())) /
				bannerDrawable.getIntrinsicWidth());
		/* Let the adapter re-evaluate the list */
		mListView.invalidateViews();

	}

	/**
	 * 1.Get the itemsListSet from ImportUtilities.getItemList. 2.parse
	 * BookIssueData from every item stored sessionInfo. 3.Put them in
	 * mFullDoneBookIssueDataList, newest first, with downloading items on top
	 */
	private void extractAvailableBookIssueData()
	{
		// Cleared first, so repeated calls rebuild the list rather than append to it.
		mFullDoneBookIssueDataList.clear();
		// Each listed name is looked up as SESSION_PREFIX plus the name; names with no session
		// string are skipped.
		String[] itemsListSet = ImportUtilities.getItemList(null);
		if (itemsListSet != null)
		{
			for (int i = 0; i < itemsListSet.length; i++)
			{
				String buyItemString = ContentStore.getSessionInfoString(BookIssueData.SESSION_PREFIX + itemsListSet[i], BookIssueData.FULL_DONE);
				if (buyItemString != null)
				{
					try
					{
						JSONObject buyItemJSONObject = new JSONObject(buyItemString);
						BookIssueData bookIssueData = new BookIssueData(buyItemJSONObject);
						mFullDoneBookIssueDataList.add(bookIssueData);
					}
					catch (JSONException e)
					{
						// A malformed entry is logged and skipped; the remaining items are still
						// loaded.
						Log.i("extractAvailableBookIssueData", "error on add deleted book "+buyItemString, 
								e);
					}
				}
			}
		}
		// Sort files by last modified time

		HashMap<Long, BookIssueData> time2BookIssueData = new HashMap<Long, BookIssueData>();
		for (int i = 0; i < mFullDoneBookIssueDataList.size(); i++)
		{
			// Sort key is the last-modified time of the book's cache folder.
			File bookFolder = ImportUtilities.getCurrentPortalCacheFileOrDirectory(
					mFullDoneBookIssueDataList.get(i).getBookFolder());
			// Books with the same time (or no folder, time 0) each keep a key of their own.
			long time = bookFolder.lastModified();
			// Equal times are stepped down one millisecond at a time so no book overwrites
			// another, e.g. two folders at 5000 get keys 5000 and 4999.
			while (time2BookIssueData.containsKey(time))
				time--;
			time2BookIssueData.put(time, mFullDoneBookIssueDataList.get(i));
		}
		List<Long> mapKeys = new ArrayList<Long>(time2BookIssueData.keySet());
		mFullDoneBookIssueDataList.clear();
		// Sorting ascending and then reversing puts the newest folder first.
		Collections.sort(mapKeys);
		Collections.reverse(mapKeys);
		for (int i = 0; i < mapKeys.size(); i++)
		{
			mFullDoneBookIssueDataList.add(
					time2BookIssueData.get(mapKeys.get(i)));
		}
		// Each active full download is inserted at index 0, so downloads appear above finished
		// issues in reverse queue order, e.g. a queue A, B shows B, A.
		for (int i = 0; i < ContentStore.getDownloadingQueueCount(); i++)
		{
			BookIssueData bookIssueData = ContentStore.getDownloadingBookIssueData(i);
			if (bookIssueData.getFullState()==BookIssueData.FULL_DOWNLOADING )
			{
				mFullDoneBookIssueDataList.add(0, bookIssueData);
			} else if (bookIssueData.getFullState()!=BookIssueData.FULL_DOWNLOADING 
					&& bookIssueData.getPreviewState()!=BookIssueData.PREVIEW_DOWNLOADING) {	
				ContentStore.removeDownloadingBookIssueData(bookIssueData);
				// Stepped back so the same index is checked again after the removal.
				i--;
			}
		}
	}

	private void removeControlBubble()
	{
		// Dismisses whichever popup the last listener opened; the bubble reference is cleared
		// either way.
		if (mBetterPopupWindow != null)
		{
			mBetterPopupWindow.dismiss();
		}
		mControlBubbleView = null;
	}

	private void removeDeleteBookIssue()
	{
		// The view is faded and unlisted first; the issue's stored data is then deleted.
		dissolveDeleteBookIssueNInvalidateViews();
		if (mDeleteBookIssue != null)
		{
			mDeleteBookIssue.deleteIssue();
			mFullDoneBookIssueDataList.remove(mDeleteBookIssue);
		}
	}

	private void dissolveDeleteBookIssueNInvalidateViews()
	{
		// Set for the whole fade and cleared only in the delayed redraw, so other code reading
		// this flag sees the activity as busy.
		ContentStore.mActivityOnTouch = true;
		ContentStore.removeDownloadingBookIssueData(mDeleteBookIssue);
		mFullDoneBookIssueDataList.remove(mDeleteBookIssue);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(500);
		mDeleteView.startAnimation(alphaAnimation);
		// Set to INVISIBLE so the view stays hidden once the fade animation ends.
		mDeleteView.setVisibility(View.INVISIBLE);
		// 600 ms is a little longer than the 500 ms fade, so the rows are rebuilt only after the
		// fade has finished.
		mDeleteView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				mListView.invalidateViews();
				ContentStore.mActivityOnTouch = false;
			}
		}, 600);
	}

	private void dismissDetailPopup()
	{
		if (mPopupDialog != null)
		{
			if (mPopupDialog.isShowing())
			{
				mPopupDialog.dismiss();
			}
			// Cleared so that the next info press builds a new dialog.
			mPopupDialog = null;
		}
	}

	/**
	 * Rows are the head children first (banner spacer, heading), then at least minRows shelf rows
	 * built from mFullDoneBookIssueDataList.
	 */
	public class LibraryAdapter extends BaseAdapter
	{
		/**
		 * Lowest number of shelf rows, so a short library still fills the screen with empty
		 * shelves.
		 */
		private final int minRows = 4;
		private Context mContext;
		/**
		 * Recomputed inside getView from the list width; until the first shelf row is drawn it
		 * holds minRows.
		 */
		private int mTotalRows = minRows;
		private int mOldTotalRows = 0;
		private int mNumItemsOnRow;
		/**
		 * addView fills this array in order and it has room for ten views.
		 */
		private View[] mHeadChildren = null;
		private int mChildCount = 0;
		private boolean mEnableBanner = false;

		public LibraryAdapter(Context atContext)
		{
			mContext = atContext;
		}

		@Override
		public int getCount()
		{
			// e.g. 2 head children and 4 shelf rows give 6 rows.
			return mTotalRows + mChildCount;
		}

		@Override
		public Object getItem(int position)
		{

			return position;
		}

		@Override
		public long getItemId(int position)
		{

			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// No row is selectable; clicks go only to the cover buttons inside the rows.
			return false;
		}

		public void enableBanner()
		{
			// The spacer is added as a head child and the flag set, so getView gives position 0
			// the banner height.
			addView(new ImageView(mContext));
			mEnableBanner = true;
		}

		public void addView(View child)
		{
			if (mHeadChildren == null)
			{
				mHeadChildren = new View[10];
			}
			mHeadChildren[mChildCount] = child;
			mChildCount++;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView;
			int headerHeight = 0;
			// Position 0 is a fully transparent row as tall as the banner, keeping the banner's
			// space at the top of the list.
			if ((position == 0) && mEnableBanner)
			{
				rowView = mHeadChildren[0];
				headerHeight = mInitBannerHeight;
				((ImageView) rowView).setAlpha(0);
				rowView.setLayoutParams(new ListView.LayoutParams(0, headerHeight));
				rowView.setFocusable(false);
			}
			else
			{
				// Covers per row from the current list width, e.g. 480 / 146 = 3 in portrait and
				// 800 / 146 = 5 in landscape.
				mNumItemsOnRow = parent.getWidth() / mItemWidth;
				// e.g. 7 books at 3 per row give ceil(2.33) = 3 rows, raised to minRows = 4.
				mTotalRows = (int) Math.ceil(
						(float) mFullDoneBookIssueDataList.size() / (mNumItemsOnRow));
				// show at least minRows shelves
				mTotalRows = Math.max(minRows, mTotalRows);
				// When the row count changes, the ListView is told so it calls getCount again;
				// mOldTotalRows keeps this from repeating on every call.
				if (mOldTotalRows != mTotalRows)
				{
					notifyDataSetChanged();
					mOldTotalRows = mTotalRows;
				}

				if (position < mChildCount)
				{
					rowView = mHeadChildren[position];
				}
				else if (position >= mChildCount)
				{
					IssueListView convertIssueListView;
					// Shelf index after the head children; rowID 1 with 3 covers per row shows
					// books 3, 4 and 5.
					int rowID = position - mChildCount;
					// Set up the array list of books to be shown on a single row
					int startBookIssueID = rowID * mNumItemsOnRow;
					ArrayList<BookIssueData> booksOnRowArrayList = new ArrayList<BookIssueData>();
					for (int i = startBookIssueID;
							(i < startBookIssueID + mNumItemsOnRow)
									&& (i < mFullDoneBookIssueDataList.size());
							i++)
					{
						BookIssueData bookIssueData =
								mFullDoneBookIssueDataList.get(i);
						if (bookIssueData != null)
						{
							// A queued copy with the same item id is looked for; an active
							// download replaces the list entry so its progress is shown.
							for (int j = 0; j < ContentStore.getDownloadingQueueCount(); j++)
							{
								BookIssueData downloadingBookIssueData =
										ContentStore.getDownloadingBookIssueData(j);
								if (downloadingBookIssueData.getItemId()
										.equals(bookIssueData.getItemId()))
								{
									if (downloadingBookIssueData.getFullState()==BookIssueData.FULL_DOWNLOADING  
											|| downloadingBookIssueData.getPreviewState()==BookIssueData.PREVIEW_DOWNLOADING)
									{
										bookIssueData = downloadingBookIssueData;
									}
									else 
									{
										// A download that has stopped shows its pending notice and
										// leaves the queue.
										showDownloadMesg(downloadingBookIssueData);
										ContentStore.removeDownloadingBookIssueData(downloadingBookIssueData);
										// An issue that ended FULL_UNAVAILABLE leaves this row and
										// the list, and the list is redrawn 50 ms later without
										// it.
										if(downloadingBookIssueData.getFullState()==BookIssueData.FULL_UNAVAILABLE)
										{
											bookIssueData = null;
											mFullDoneBookIssueDataList.remove(downloadingBookIssueData);
											mListView.postDelayed(new Runnable()
											{
												@Override
												public void run()
												{
													mListView.invalidateViews();
												}
											}, 50);
										}
									}
									// Only the first queued copy with a matching id is used.
									break;
								}
							}
							if (bookIssueData != null)
							{
								booksOnRowArrayList.add(bookIssueData);
								// Each bound issue is observed so update redraws the list when it
								// changes; java.util.Observable does not add the same observer
								// twice.
								bookIssueData.addObserver(Library.this);
							}
						}
					}

					// A recycled row is reused only if it is a shelf row with the same number of
					// slots; rotation changes the slot count, so a new row is built then.
					if ((convertView == null)
							|| !(convertView instanceof IssueListView)
							|| ((IssueListView) convertView).getNumItems()
									!= mNumItemsOnRow)
					{
						/*
						 * Create a new row
						 */
						convertIssueListView = new IssueListView(mContext,
								parent.getWidth() - mShelfSide, mNumItemsOnRow,
								ContentStore.layout_library_item, false);
						convertIssueListView.setLayoutParams(
								new ListView.LayoutParams(
										ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						convertIssueListView.setCoreLinearLayoutBackground(
								ContentStore.drawable_bookshelve);
						convertIssueListView.setBackgroundResource(
								ContentStore.drawable_bookshelve_background);
					}
					else
					{
						convertIssueListView = (IssueListView) convertView;
					}
					// Fill the items of the row
					for (int i = 0; i < mNumItemsOnRow; i++)
					{
						// Every slot of the row is refreshed, including those past the end of the
						// list.
						View itemView = convertIssueListView.getCoreChildAt(i);
						ViewHolder viewHolder = (ViewHolder) itemView.getTag();
						BookIssueData currentBookIssueData;

						if (i < booksOnRowArrayList.size())
						{
							currentBookIssueData = booksOnRowArrayList.get(i);
						}
						else
						{
							/*
							 * Empty slot
							 */
							currentBookIssueData = null;
						}
						// Slots with no issue are hidden with GONE.
						itemView.setVisibility(currentBookIssueData != null ?
								View.VISIBLE : View.GONE);

						// The first use of a slot builds its holder, which tags the slot view so
						// later calls find it.
						if (viewHolder == null)
						/*
						 * creates a viewHolder to attach a store item
						 */
						{
							viewHolder = new ViewHolder();
							viewHolder.attachViewAndContent(itemView, currentBookIssueData);
						}
						else // refill content
						{
							// Same issue id keeps the cover image already shown; a different id
							// reloads it. Item ids must parse as integers.
							if ((currentBookIssueData == null) ||
									viewHolder.issueId == Integer.parseInt(
											currentBookIssueData.getItemId()))
							{
								viewHolder.attachContent(currentBookIssueData, false);
							}
							else// updated content to whole viewHolder;
							{
								viewHolder.attachContent(currentBookIssueData, true);
							}
						}
					}
					convertIssueListView.setFocusable(false);
					convertIssueListView.setClickable(false);
					rowView = convertIssueListView;
				}
				else
				{
					rowView = new ImageView(mContext);
				}
			}
			return rowView;
		}
	}

	/**
	 * Holds the sub-views of one cover slot; issueId records whose cover is drawn, so the bitmap
	 * is reloaded only when the issue changes.
	 */
	public class ViewHolder
	{
		public int issueId;
		public ImageView issue_icon;
		public TextView issue_download_title;
		public TextView issue_download_friction;
		public TextView issue_download_percent;
		public ProgressBar issue_download_progress;
		public ImageButton issue_cover_view;
		public LinearLayout issue_download_action_group;

		public void attachViewAndContent(View itemView, BookIssueData currentBookIssueData)
		{
			issue_icon = (ImageView) itemView
					.findViewById(ContentStore.id_library_issue_icon);
			issue_download_action_group =
					(LinearLayout) itemView
							.findViewById(ContentStore.id_library_issue_download_action_group);
			issue_download_title = (TextView) itemView
					.findViewById(ContentStore.id_library_issue_download_title);
			issue_download_progress = (ProgressBar) itemView
					.findViewById(ContentStore.id_library_issue_download_progress);
			issue_download_percent = (TextView) itemView
					.findViewById(ContentStore.id_library_issue_download_percent);
			issue_download_friction = (TextView) itemView
					.findViewById(ContentStore.id_library_issue_download_friction);
			issue_cover_view = (ImageButton) itemView
					.findViewById(ContentStore.id_library_issue_cover_view);
			issue_cover_view.setScaleType(ImageView.ScaleType.FIT_XY);
			// Cover touches also pass through mTouchRecord, so touch state is tracked on covers as
			// well as on the list.
			issue_cover_view.setOnTouchListener(mTouchRecord);
			itemView.setTag(this);
			issue_icon.setBackgroundResource(
					ContentStore.drawable_highlight_area);
			attachContent(currentBookIssueData, true);

		}

		public void attachContent(BookIssueData currentBookIssueData, boolean newAttach)
		{
			// An empty slot loses its tag and listeners, so no click can reach a stale issue.
			if (currentBookIssueData == null)
			{
				issue_icon.destroyDrawingCache();
				issue_cover_view.setTag(null);
				issue_cover_view.setOnClickListener(null);
				issue_cover_view.setOnLongClickListener(null);
				issue_cover_view.setClickable(false);
			}
			else
			{
				if (newAttach)
				{
					// Cover and id are replaced only on a new attach; a refill keeps the current
					// bitmap.
					this.issueId = Integer.parseInt(currentBookIssueData.getItemId());
					issue_icon.destroyDrawingCache();
					issue_icon.setImageBitmap(currentBookIssueData.getCoverBitmap());
				}
				issue_cover_view.setTag(currentBookIssueData);
				issue_cover_view.setOnLongClickListener(mLongClickListener);
				issue_cover_view.setClickable(true);
				// A downloading issue opens a delete-only bubble on tap and shows its progress;
				// the title is the status message when the notice type is status.
				if (currentBookIssueData.getFullState()==BookIssueData.FULL_DOWNLOADING )
				{
					issue_cover_view.setOnClickListener(mDownloadingClickListener);
					String title = BookIssueData.DIALOG_MESG_DOWNLOADING;
					if (BookIssueData.DIALOG_MESG_TYPE_STATUS.equals(currentBookIssueData.mDownloadMessageJSONObject.
							optString(BookIssueData.DIALOG_MESG_TYPE)))
					{
						title = currentBookIssueData.mDownloadMessageJSONObject.optString(BookIssueData.DIALOG_MESG_MESSAGE);
					}
					issue_download_action_group.setVisibility(View.VISIBLE);
					issue_download_title.setText(title);
					issue_download_progress.setProgress(currentBookIssueData.mFullProgress);
					// e.g. progress 42 shows "42%".
					issue_download_percent.setText(currentBookIssueData.mFullProgress + "%");
					issue_download_friction.setText(currentBookIssueData.mDownloadFrictionText);
				}
				else
				{
					issue_download_action_group.setVisibility(View.GONE);
					issue_cover_view.setOnClickListener(mReadFullListener);
					// A non-downloading issue that still has a notice message and is not
					// FULL_READY is removed from the list, and the list is redrawn 50 ms later.
					if(currentBookIssueData.mDownloadMessageJSONObject.has(BookIssueData.DIALOG_MESG_MESSAGE)){
						if(currentBookIssueData.getFullState()!=BookIssueData.FULL_READY)
						{
							mFullDoneBookIssueDataList.remove(currentBookIssueData);
						}
						mListView.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								mListView.invalidateViews();
							}
						}, 50);
					}
				}
			}
		}
	}

	private void showDownloadMesg(final BookIssueData currentBookIssueData)
	{
		// optString with a null fallback makes a missing key give null, so nothing is shown when
		// there is no message.
		mDownloadMesg = null;
		final String type = currentBookIssueData.mDownloadMessageJSONObject.optString(BookIssueData.DIALOG_MESG_TYPE);
		mDownloadMesg = currentBookIssueData.mDownloadMessageJSONObject.optString(BookIssueData.DIALOG_MESG_MESSAGE, null);
		mDownloadTitle = currentBookIssueData.mDownloadMessageJSONObject.optString(BookIssueData.DIALOG_MESG_TITLE, null);
		if (mDownloadMesg != null)
		{
			// A toast notice shows briefly; an error notice uses the network-error dialog, which
			// reads the static title and message; other types show nothing.
			if (BookIssueData.DIALOG_MESG_TYPE_TOAST.equals(type))
			{
				Toast.makeText(this, mDownloadMesg, Toast.LENGTH_SHORT).show();
			}
			else if (BookIssueData.DIALOG_MESG_TYPE_ERROR.equals(type))
			{
				showDialog(DIALOG_NETWORK_ERROR);
			}
			// The message key is removed, so the same notice is not shown again on the next
			// getView.
			currentBookIssueData.mDownloadMessageJSONObject.remove(BookIssueData.DIALOG_MESG_MESSAGE);
		}
	}

	/*
	 * Refreshes the list when an observed BookIssueData changes.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		// Any change in an observed issue rebuilds all visible rows, refreshing progress and
		// state.
		mListView.invalidateViews();
	}

	private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View anchorView)
		{
			// The cover's tag is the issue set by attachContent.
			BookIssueData currentBookIssueData = (BookIssueData) anchorView.getTag();

			boolean isDownloading = currentBookIssueData.getFullState() == BookIssueData.FULL_DOWNLOADING;

			// The cover's parent is the slot view that fades out if this issue is deleted.
			mDeleteView = (View) anchorView.getParent();
			mControlBubbleView = new ControlBubbleView(Library.this);
			// Read and Info are offered only for issues not being downloaded; delete is always
			// offered.
			if (!isDownloading)
			{
				mControlBubbleView.addControlButton(
						ContentStore.drawable_bubble_menu_read_icon, "Read", currentBookIssueData,
						mReadFullListener);
				mControlBubbleView.addControlButton(
						ContentStore.drawable_bubble_menu_info_icon, "Info", currentBookIssueData,
						mInfoClickListener);
			}
			mControlBubbleView.addControlButton(
					ContentStore.drawable_bubble_menu_trash_icon, "delete", currentBookIssueData,
					mDeleteClickListener);
			// Anchored at the pressed cover and stored statically, so removeControlBubble can
			// dismiss it.
			mBetterPopupWindow = new BetterPopupWindow(anchorView);
			mBetterPopupWindow.setContentView(mControlBubbleView);

			mBetterPopupWindow.showLikePopDownMenu();
			// Returning true consumes the long press, so the cover's click listener does not also
			// fire.
			return true;
		}
	};
	private View.OnClickListener mDownloadingClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View anchorView)
		{
			// Same bubble as the long press for a downloading issue, holding only the delete
			// button.
			BookIssueData currentBookIssueData = (BookIssueData) anchorView.getTag();

			mDeleteView = (View) anchorView.getParent();
			mControlBubbleView = new ControlBubbleView(Library.this);
			mControlBubbleView.addControlButton(
					ContentStore.drawable_bubble_menu_trash_icon, "delete", currentBookIssueData,
					mDeleteClickListener);
			mBetterPopupWindow = new BetterPopupWindow(anchorView);
			mBetterPopupWindow.setContentView(mControlBubbleView);

			mBetterPopupWindow.showLikePopDownMenu();
		}
	};

	private View.OnClickListener mReadFullListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View anchorView)
		{
			// The detail dialog and bubble are closed before the reader starts.
			dismissDetailPopup();
			removeControlBubble();

			BookIssueData currentBookIssueData = (BookIssueData) anchorView.getTag();
			// The reader gets its issue and config through ContentStore's static fields, not
			// intent extras; the clicked view's tag must hold the issue.
			ContentStore.mCurrentBookIssueData = currentBookIssueData;
			ContentStore.mCurrentBookIssueConfig = new BookIssueConfig(currentBookIssueData);
			Intent readerIntent = new Intent(Library.this, PubReader.class);
			// Started for a result so onActivityResult can act on the reader's back-to-home code.
			startActivityForResult(readerIntent, ACTIVITY_PUBREADER);
			overridePendingTransition(ContentStore.anim_fade, ContentStore.anim_hold);
		}
	};
	private View.OnClickListener mDeleteClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View targetView)
		{
			// The delete dialog reads this field; mDeleteView was already set when the bubble
			// opened.
			mDeleteBookIssue = (BookIssueData) targetView.getTag();
			showDialog(DIALOG_YES_NO_MESSAGE);
			removeControlBubble();
		}
	};

	private View.OnClickListener mInfoClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View targetView)
		{
			LayoutInflater factory = LayoutInflater.from(Library.this);
			// A new layout is inflated on each press, and the detail dialog is rebuilt on each
			// showing to use it.
			mDetailContent = (RelativeLayout) factory
					.inflate(ContentStore.layout_store_detail_popup, null);

			BookIssueData targetBookIssueData = (BookIssueData) targetView.getTag();
			// Tagged so the dismiss listener can log the same issue.
			mDetailContent.setTag(targetBookIssueData);

			((ImageView) mDetailContent.findViewById(ContentStore.id_bookdetail_book_icon))
					.setImageBitmap(targetBookIssueData.getCoverBitmap());
			((TextView) mDetailContent.findViewById(ContentStore.id_bookdetail_book_title))
					.setText(targetBookIssueData.mTAG_TITLE);
			((TextView) mDetailContent.findViewById(ContentStore.id_bookdetail_book_label))
					.setText(targetBookIssueData.mTAG_ISSUE_LABEL);
			((TextView) mDetailContent.findViewById(ContentStore.id_bookdetail_book_author))
					.setText(targetBookIssueData.mTAG_AUTHOR);
			((TextView) mDetailContent.findViewById(ContentStore.id_bookdetail_book_description))
					.setText(targetBookIssueData.mTAG_DESCRIPTION);
			((TextView) mDetailContent.findViewById(ContentStore.id_bookdetail_book_size))
					.setText(IOUtilities.GMKBformatter(targetBookIssueData.mTAG_PACKAGE_SIZE));

			Button previewButton = (Button) mDetailContent
					.findViewById(ContentStore.id_bookdetail_book_preview_button);
			Button fullButton = (Button) mDetailContent
					.findViewById(ContentStore.id_bookdetail_book_purchase_button);
			UIPreferenceFactory.set9PatchBackground(fullButton,
					ContentStore.drawable_primary_button);
			UIPreferenceFactory.set9PatchBackground(previewButton,
					ContentStore.drawable_secondary_button);
			ContentStore.mAnalyticLogger.open_issue_detail(
						targetBookIssueData.getItemId(), mOrientation);
			// Only a FULL_READY issue gets a Read button wired to mReadFullListener; for other
			// states both buttons keep their layout defaults.
			if (targetBookIssueData.getFullState() == BookIssueData.FULL_READY)
			{
				previewButton.setEnabled(false);
				previewButton.setVisibility(View.INVISIBLE);
				fullButton.setText("Read");
				fullButton.setClickable(true);
				fullButton.setOnClickListener(mReadFullListener);
				fullButton.setTag(targetBookIssueData);
			}
			showDialog(DIALOG_DETAIL_PAGE);
			removeControlBubble();
		}
	};
	private View.OnTouchListener mTouchRecord = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				ContentStore.mActivityOnTouch = true;
				break;
			case MotionEvent.ACTION_UP:
				ContentStore.mActivityOnTouch = false;
				break;
			}
			// Returning false lets the list and the buttons still handle the event.
			return false;
		}
	};
}
