/*
 * Shows a focusable PopupWindow next to an anchor view and reuses the same window across shows.
 * setContentView must come before showLikePopDownMenu. That method measures the content, finds the
 * screen quarter that holds the anchor's centre, places the popup toward the screen middle, and
 * sets that quarter's animation and bubble background just before showing.
 */
package com.lanritro.customui;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.lanritro.content.ContentStore;

/**
 * A popup at an anchor view. It opens toward the middle of the screen, with the bubble background
 * and the grow animation of the quarter of the screen that the anchor is in.
 */
public class BetterPopupWindow {
	private final View mAnchor;
	private final PopupWindow mWindow;

	public BetterPopupWindow(View anchor) {
		mAnchor = anchor;
		mWindow = new PopupWindow(anchor.getContext());
		mWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	public void setContentView(View root) {
		mWindow.setContentView(root);
	}

	public void showLikePopDownMenu() {
		int[] location = new int[2];
		mAnchor.getLocationOnScreen(location);
		DisplayMetrics metrics = mAnchor.getResources().getDisplayMetrics();
		// Compares the anchor's centre, not its edge, with the screen's centre; e.g. screen 800
		// wide, anchor at x 600 and 100 wide: 650 > 400, so right.
		boolean right = location[0] + mAnchor.getWidth() / 2 > metrics.widthPixels / 2;
		boolean bottom = location[1] + mAnchor.getHeight() / 2 > metrics.heightPixels / 2;

		View content = mWindow.getContentView();
		// Measures the content with no bounds so its natural size is known before the popup is
		// shown; with no content view set this throws.
		content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// On the right the popup's right edge lines up with the anchor's right edge, on the left
		// their left edges line up; in the bottom half the popup sits above the anchor, otherwise
		// below it.
		int x = right ? location[0] + mAnchor.getWidth() - content.getMeasuredWidth() : location[0];
		int y = bottom ? location[1] - content.getMeasuredHeight() : location[1] + mAnchor.getHeight();

		if (bottom) {
			mWindow.setAnimationStyle(right ? ContentStore.style_animation_PopDownMenu_A : ContentStore.style_animation_PopDownMenu_B);
			mWindow.setBackgroundDrawable(mAnchor.getResources().getDrawable(right ? ContentStore.drawable_bubble_a : ContentStore.drawable_bubble_b));
		} else {
			mWindow.setAnimationStyle(right ? ContentStore.style_animation_PopDownMenu_C : ContentStore.style_animation_PopDownMenu_D);
			mWindow.setBackgroundDrawable(mAnchor.getResources().getDrawable(right ? ContentStore.drawable_bubble_c : ContentStore.drawable_bubble_d));
		}
		// NO_GRAVITY makes x and y plain screen coordinates from the top-left.
		mWindow.showAtLocation(mAnchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
