/*
 * Shows search results within the current book issue as rows of page thumbnails and returns the
 * tapped page's index as the activity result code. The search panel's edit text hook refreshes
 * mWordList, a suggestion list, from the issue config's tags. The search button, Enter key or a
 * tapped suggestion fills mSearchedPageIdxs through getPageIdxByQuery, then hides the panel and
 * redraws the results. The search key reopens the panel. SearchResultAdapter cuts
 * mSearchedPageIdxs into rows of fixed-width cells and reuses IssueListView rows and per-cell
 * ViewHolders. Analytics are logged when the screen opens, on each search, and on close.
 */
package com.lanritro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanritro.content.ContentStore;
import com.lanritro.customui.ActionHookEditText;
import com.lanritro.customui.IssueListView;

import java.util.ArrayList;

public class TableOfContent extends Activity
{
    
	/**
	 * The page index comes from the "currentpage" extra; it stays 0 when there are no extras.
	 */
	private int mHighlightedPageIdx = 0;
	private int mOrientation;
	
	private SearchResultAdapter mSearchResultAdapter;
	private ListView mListView;
	
	private ArrayList<Integer> mSearchedPageIdxs = new ArrayList<Integer>();
	private SearchWordAdapter mSearchWordAdapter;
	private ListView mSearchListView;
	private ArrayList<String> mWordList = new ArrayList<String>();
	
	private LinearLayout mSearchLayout;
	private ActionHookEditText mSearchEditText;
	private ImageButton mSearchButton;
	private TextView mBannerTextView;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		DisplayMetrics displaymetrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    	ContentStore.mThumbDimension = Math.min(displaymetrics.heightPixels,  displaymetrics.widthPixels)/3;
    	ContentStore.mScreenWidth = displaymetrics.widthPixels;
    	ContentStore.mScreenHeight = displaymetrics.heightPixels;
    	
		// A square screen counts as landscape, because only a strictly greater height gives
		// portrait.
		mOrientation = ContentStore.mScreenHeight>ContentStore.mScreenWidth?
				Configuration.ORIENTATION_PORTRAIT:Configuration.ORIENTATION_LANDSCAPE;
		
		Bundle extra = getIntent().getExtras();
		if(extra!=null){
			mHighlightedPageIdx = extra.getInt("currentpage");			
		}
		
		// For issues that flip from the right, the logged index is mirrored. For example, 20
		// images and index 3 log as 16.
		ContentStore.mAnalyticLogger.open_toc(mOrientation, ContentStore.mCurrentBookIssueConfig.isFlipFromRight()? 
				ContentStore.mCurrentBookIssueConfig.getTotalImage()-1-mHighlightedPageIdx : mHighlightedPageIdx);
    	
		setContentView(ContentStore.layout_table_of_content);
		
    	mListView = (ListView) findViewById(ContentStore.id_toc_listview);
    	mSearchResultAdapter = new SearchResultAdapter(this);
    	mListView.setAdapter(mSearchResultAdapter);
        mListView.setBackgroundResource(ContentStore.color_table_of_content_background);
		
    	mSearchLayout = (LinearLayout) findViewById (ContentStore.id_toc_search_layout);
    	mSearchEditText = (ActionHookEditText) findViewById (ContentStore.id_toc_search_edittext);
    	mSearchEditText.setHookAction(mEditText_HookAction);
    	mSearchEditText.setOnKeyListener(mSearchEditText_KeyListener);
    	mSearchButton = (ImageButton) findViewById (ContentStore.id_toc_search_button);
    	mSearchButton.setOnClickListener(mSearchButton_ClickListener);
    	
    	mSearchListView = (ListView) findViewById(ContentStore.id_toc_search_listview);
    	// getTagListByQuery fills mWordList in place, and SearchWordAdapter reads that same list
    	// directly.
    	ContentStore.mCurrentBookIssueConfig.getTagListByQuery(null, mWordList);
        mSearchWordAdapter = new SearchWordAdapter(this);
        mSearchListView.setAdapter(mSearchWordAdapter);
        mSearchListView.setOnItemClickListener(mSearchListView_ItemClickListener);
        // Touching the suggestion list hides the keyboard. Returning false lets the list still
        // scroll and receive item clicks.
        mSearchListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				return false;
			}
		});
        
        mBannerTextView = (TextView) findViewById(ContentStore.id_toc_title);
        mBannerTextView.setText("Search Result");
	}
	
	protected void onDestroy() {
		// Drops the drawing cache and detaches the adapter before the activity is torn down.
		mListView.destroyDrawingCache();
		mListView.setAdapter(null);
		super.onDestroy();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Only the orientation used for analytics is updated; the screen size fields measured in
    	// onCreate are not refreshed.
    	mOrientation = newConfig.orientation;
    }
	
    public void onBackPressed () {
    	ContentStore.mAnalyticLogger.close_toc(0);
    	// RESULT_OK (-1): no page was chosen
    	setResult(RESULT_OK);
    	super.onBackPressed();
    	overridePendingTransition(ContentStore.anim_hold, android.R.anim.fade_out);
    }
	
	/**********************************
	 * Search Related Code
	 **********************************
	 */
	
	/**
	 * Hook editText -> auto complete code
	 */
	private final Runnable mEditText_HookAction = new Runnable () {
		public void run () {
			// The list is refilled in place, so invalidateViews is enough to make the suggestion
			// rows show the new words.
			ContentStore.mCurrentBookIssueConfig.getTagListByQuery(mSearchEditText.getText().toString(), mWordList);
	    	mSearchListView.invalidateViews();
		}
	};
	
	private View.OnKeyListener mSearchEditText_KeyListener = new View.OnKeyListener() {

		public boolean onKey(View arg0, int keyCode, KeyEvent event) {
			// Only the key-up of Enter runs the search, so one press searches once. Returning
			// false still passes the key on to the edit text.
			if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
				// The listener ignores its view argument, so null is passed.
				mSearchButton_ClickListener.onClick(null);
			}
			return false;
		}
	};
	
	/**
	 * Search Button Action
	 */
	private View.OnClickListener mSearchButton_ClickListener = new View.OnClickListener() {
		
		public void onClick(View arg0) {
			String queryStr = mSearchEditText.getText().toString();
			
			ContentStore.mAnalyticLogger.toc_search(mOrientation, queryStr);
			// The last argument is false for typed text here and true when a suggestion is picked.
			ContentStore.mCurrentBookIssueConfig.getPageIdxByQuery(queryStr, mSearchedPageIdxs, false);
			
			mSearchLayout.setVisibility(View.GONE);
			mListView.invalidateViews();
			mBannerTextView.setText("Results for \"" + queryStr + "\"");
			hideKeyboard();
			
		}
	};
	
	private AdapterView.OnItemClickListener mSearchListView_ItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Suggestion rows are inflated as TextViews in SearchWordAdapter, so the tapped view
			// can be cast to read the word.
			String queryStr = (String) ((TextView) v).getText();
			
			ContentStore.mAnalyticLogger.toc_search(mOrientation, queryStr);
			ContentStore.mCurrentBookIssueConfig.getPageIdxByQuery(queryStr, mSearchedPageIdxs, true);
			
			mSearchLayout.setVisibility(View.GONE);
			mListView.invalidateViews();
			mBannerTextView.setText("Results for \"" + queryStr + "\"");
			hideKeyboard ();
		}
	};
	
	/**
	 * Simple Method to hide software key board
	 */
	private void hideKeyboard () {
		InputMethodManager inputManager =
	        (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE); 
	 
	    inputManager.hideSoftInputFromWindow(
	    		mSearchEditText.getWindowToken(), 0);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		// The search key clears the query, resets the suggestions and shows the panel again; the
		// event still goes on to super.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {			
			ContentStore.mCurrentBookIssueConfig.getTagListByQuery(null, mWordList);
			mSearchLayout.setVisibility(View.VISIBLE);
			mSearchEditText.setText(null);
	    	mSearchListView.invalidateViews();
	    	
		}
		 
		return super.onKeyUp(keyCode, event);
		
	}
	
	/**
	 * Auto complete string list adapter
	 */
	public class SearchWordAdapter extends BaseAdapter {
	    
	    private Context mContext;
	    private LayoutInflater mInflater;
	     
	    public SearchWordAdapter(Context c) {        
	        mContext = c;
	        mInflater = LayoutInflater.from(mContext);
	    }

	    public int getCount() {        
	    	return mWordList.size();
	    }

	    public Object getItem(int position) {        
	    	// getItem returns the position rather than the word; getView reads mWordList directly.
	    	return position;
	    }

	    public long getItemId(int position) {        
	    	return position;
	    }
	    
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	if (convertView == null) {	    		
	    		convertView = mInflater.inflate(ContentStore.layout_simple_list_item_1, null);
	    	}
	    	
	    	((TextView)convertView).setText(mWordList.get(position));
	    	
	    	return convertView;
	    	
	        
	    }
	    
	}
	
	/**
	 * Caches a result cell's views and is stored as that cell's tag. issueId remembers which page
	 * the cell shows, so the thumbnail is reloaded only when the page changes.
	 */
	public class ViewHolder{
		public ImageButton issue_cover_view;
		public ImageView issue_icon;
		public int issueId;
		
		public void attachViewAndContent (View itemView, int imageId) {
			issue_icon = (ImageView)itemView.findViewById(ContentStore.id_toc_page_icon);
			
			issue_cover_view = (ImageButton)itemView.findViewById(ContentStore.id_toc_page_cover_view);
			issue_cover_view.setScaleType(ImageView.ScaleType.FIT_XY);
			
			itemView.setTag(this);
			
			attachContent (imageId, true);
		}
		
		public void attachContent (int imageId, boolean newAttach) {
			// When newAttach is false, only the cover button's tag and click listener are rebound;
			// the existing bitmap is kept.
			if(newAttach) {
				issueId = imageId;
				
				//only refresh when get new content
				issue_icon.destroyDrawingCache();
				issue_icon.setImageBitmap(ContentStore.mCurrentBookIssueConfig.
						getBitmapThumbNailById(imageId));
			}
			
			// mPage_ClickListener reads the page index back from this tag.
			issue_cover_view.setTag(imageId);
			issue_cover_view.setOnClickListener(mPage_ClickListener);
			issue_cover_view.setClickable(true);
		}
	}
	
	/**
	 * getCount returns mTotalRows, which starts at 1, so the ListView calls getView at least once.
	 * getView then works out the real row count and calls notifyDataSetChanged when that count
	 * changes.
	 */
	public class SearchResultAdapter extends BaseAdapter{
			
			/**
			 * Each cell is 200 px wide, so the number of cells per row follows the list width.
			 */
			private int mItemWidth = 200;
			private int mNumItemsOnRow;
			private int mTotalRows = 1;
			private int mOldTotalRows = 0;
			private Context mContext;
	
			public SearchResultAdapter (Context c) {
				mContext = c;
			}
			
	        public int getCount() {
	        	return mTotalRows;
	        }
	
	        public Object getItem(int position) {
	            return position;
	        }
	
	        public long getItemId(int position) {
	            return position;
	        }
	
	        public boolean areAllItemsEnabled() {
				return false;
			}
	
	        /**
	         * Rows are disabled, so the ListView does not select them; taps are handled by each
	         * cell's cover button.
	         */
	        public boolean isEnabled(int position) {
				return false;
			}
	
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	
	        	// For example, a 720 px wide list holds 720/200 = 3 cells per row.
	        	mNumItemsOnRow = parent.getWidth()/ mItemWidth;
	        	
	        	if (mSearchedPageIdxs==null || mSearchedPageIdxs.size()==0) {
	        		return new ImageView(mContext);
	        	}
	        	
	        	// For example, 7 results at 3 per row need ceil(7/3) = 3 rows.
	        	mTotalRows = (int) Math.ceil ((float)mSearchedPageIdxs.size()/mNumItemsOnRow);
	        	// mOldTotalRows stops notifyDataSetChanged from firing again until the row count
	        	// actually changes.
	        	if (mOldTotalRows != mTotalRows) {
		        	notifyDataSetChanged() ;
		        	mOldTotalRows = mTotalRows;
	        	}
	        	
	        	if(position>=mTotalRows)
	        		return new ImageView(mContext);
	        	
	        	// Row 2 of 7 results starts at 6. Its end index is 9, which is clamped to 6, and
	        	// the end is inclusive.
	        	int searchedStartPageIdx = position*mNumItemsOnRow;
	        	if(searchedStartPageIdx>=mSearchedPageIdxs.size()) 
	        		searchedStartPageIdx=-1;
	        	
	        	int searchedEndPageIdx = searchedStartPageIdx+mNumItemsOnRow;
	        	if (searchedEndPageIdx>=mSearchedPageIdxs.size())
	        		searchedEndPageIdx = mSearchedPageIdxs.size()-1;
	        	
	        	if (searchedStartPageIdx!=-1){	
	        		IssueListView issueListView;	        		
	        		// A recycled row is reused only when it has the same number of cells;
	        		// otherwise a new row is built at the current width.
	        		if (convertView!=null && convertView instanceof IssueListView && 
	        				((IssueListView)convertView).getNumItems()==mNumItemsOnRow) { 
	        			issueListView = (IssueListView)convertView;        			
	        		}
	        		else {	        		
	        			issueListView = new IssueListView(mContext, parent.getWidth(), mNumItemsOnRow,
	        					ContentStore.layout_table_of_content_item, false);
	        			issueListView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));	        		
	        		}
	        		
	
	        		ViewHolder vh;
	        		
	        		int i=0;
	        		for (; i<mNumItemsOnRow; i++) {
	        			View tagCatalogItemView = issueListView.getCoreChildAt(i);
	        			vh = (ViewHolder)tagCatalogItemView.getTag();
	        			
	        			// Cells past the last result are hidden. For example, row 2 of 7 results
	        			// shows one cell and hides two.
	        			if (i+searchedStartPageIdx<=searchedEndPageIdx) {	        				
	        				tagCatalogItemView.setVisibility(View.VISIBLE);
	        				
	        				if (vh == null) {        			
	        					vh = new ViewHolder ();
	        					vh.attachViewAndContent(tagCatalogItemView,mSearchedPageIdxs.get(i+searchedStartPageIdx));
	        				}
	        				else {
	        					// reload the thumbnail only when the page changed
		        				if (vh.issueId != mSearchedPageIdxs.get(i+searchedStartPageIdx))
		        					vh.attachContent(mSearchedPageIdxs.get(i+searchedStartPageIdx), true);
		        				else
		        					vh.attachContent(mSearchedPageIdxs.get(i+searchedStartPageIdx), false);
	        				}
	        			}
	        			else {
	        				tagCatalogItemView.setVisibility(View.GONE);
	        			}
	        		}
	        		
	        		// The row itself takes no focus or clicks, leaving them to the cover buttons
	        		// inside it.
	        		issueListView.setFocusable(false);
	        		issueListView.setClickable(false);
	        		
	        		
	        		return issueListView;
	        	}
	        	else {
	        		// A start of -1 means the row lies past the data, which can happen while the
	        		// row count is out of date. An empty placeholder is returned and the list is
	        		// redrawn 50 ms later.
	        		mListView.postDelayed(new Runnable(){
	        			public void run() {
	        				mListView.invalidateViews();
	        			}
	            	}, 50);
	        		
	        		return new ImageView(mContext);
	        	}
	        	
	        }
			  
		}
	
	
	
	/**
	 * Action after clicking a page
	 */
	private View.OnClickListener mPage_ClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	ContentStore.mAnalyticLogger.close_toc(0);
        	int imageId = (Integer) v.getTag();
        	// The result code is the page index itself, so the caller reads the chosen page from
        	// resultCode rather than from an Intent.
        	setResult(imageId);
        	TableOfContent.this.finish ();
        	overridePendingTransition(ContentStore.anim_hold, android.R.anim.fade_out);
        }
	};
    
}
