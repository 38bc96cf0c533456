/*
 * Builds the row once in the constructor: numItems views inflated from itemLayout go into an inner
 * horizontal layout of the given width, centred in this outer layout. Callers fill the items
 * afterwards through getCoreChildAt and may set the inner layout's background.
 */
package com.lanritro.customui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One row of a list screen: numItems items, each inflated from itemLayout, side by side across the
 * given width on a core layout whose background can be set (the shelf under Library's books).
 */
public class IssueListView extends LinearLayout {
	private final LinearLayout mCoreLinearLayout;
	private final int mNumItems;

	/**
	 * @param stretchItems true: each item takes an equal share of the width; false: items keep
	 *            their own width and stand centred on the row.
	 */
	public IssueListView(Context context, int width, int numItems, int itemLayout, boolean stretchItems) {
		super(context);
		mNumItems = numItems;
		setGravity(Gravity.CENTER_HORIZONTAL);
		mCoreLinearLayout = new LinearLayout(context);
		mCoreLinearLayout.setOrientation(HORIZONTAL);
		// BOTTOM keeps items of different heights standing on the inner layout's lower edge.
		mCoreLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		LayoutInflater inflater = LayoutInflater.from(context);
		// E.g. width 600 with 3 items gives 200 each; integer division drops any remainder, and
		// Math.max keeps numItems 0 from dividing by zero (no items are added then).
		int itemWidth = stretchItems ? width / Math.max(numItems, 1) : LayoutParams.WRAP_CONTENT;
		for (int i = 0; i < numItems; i++) {
			// Not attached here, so the LayoutParams given on the next line are the ones used.
			View item = inflater.inflate(itemLayout, mCoreLinearLayout, false);
			mCoreLinearLayout.addView(item, new LayoutParams(itemWidth, LayoutParams.WRAP_CONTENT));
		}
		addView(mCoreLinearLayout, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
	}

	public int getNumItems() {
		return mNumItems;
	}

	/**
	 * Indexes run from 0 to numItems - 1; ViewGroup.getChildAt gives null outside that range.
	 */
	public View getCoreChildAt(int index) {
		return mCoreLinearLayout.getChildAt(index);
	}

	public void setCoreLinearLayoutBackground(int resid) {
		mCoreLinearLayout.setBackgroundResource(resid);
	}
}
