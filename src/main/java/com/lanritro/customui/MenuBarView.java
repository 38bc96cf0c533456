/*
 * Builds one entry per screen in SCREENS, puts a separator image between neighbours and splits the
 * width equally among the entries. The context must be the Activity that shows the bar: it decides
 * which entry shows its on icon, and a click starts the next screen from it and finishes it.
 * swapVisibility and controlVisibility switch the bar between visible and gone.
 */
package com.lanritro.customui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanritro.activity.Bookmark;
import com.lanritro.activity.InfoPage;
import com.lanritro.activity.Library;
import com.lanritro.activity.Store;
import com.lanritro.content.ContentStore;

/**
 * The menu bar between Store, Library, Bookmarks and Info, hidden until the menu key. The entry of
 * the current screen shows its "on" icon; another entry opens its screen and closes this one.
 */
public class MenuBarView extends LinearLayout {
	/**
	 * Order matters: index i here matches index i of the label and icon arrays in the constructor.
	 */
	private static final Class<?>[] SCREENS = { Store.class, Library.class, Bookmark.class, InfoPage.class };

	public MenuBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		int[] labels = { ContentStore.string_menu_store, ContentStore.string_menu_library, ContentStore.string_menu_content,
				ContentStore.string_menu_info };
		int[] onIcons = { ContentStore.drawable_store_menu_home_on_icon, ContentStore.drawable_store_menu_library_on_icon,
				ContentStore.drawable_store_menu_bookmark_on_icon, ContentStore.drawable_store_menu_info_on_icon };
		int[] offIcons = { ContentStore.drawable_store_menu_home_off_icon, ContentStore.drawable_store_menu_library_off_icon,
				ContentStore.drawable_store_menu_bookmark_off_icon, ContentStore.drawable_store_menu_info_off_icon };
		LayoutInflater inflater = LayoutInflater.from(context);
		for (int i = 0; i < SCREENS.length; i++) {
			// A separator goes only before the second and later entries, so four entries get three
			// separators.
			if (i > 0) {
				ImageView seperator = new ImageView(context);
				seperator.setImageResource(ContentStore.drawable_store_menu_vertical_seperator);
				addView(seperator);
			}
			final Class<?> screen = SCREENS[i];
			// True only when the hosting context is an instance of that screen's class.
			boolean current = screen.isInstance(context);
			View entry = inflater.inflate(ContentStore.layout_menu_button, this, false);
			((ImageView) entry.findViewById(ContentStore.id_menu_image)).setImageResource(current ? onIcons[i] : offIcons[i]);
			((TextView) entry.findViewById(ContentStore.id_menu_name)).setText(labels[i]);
			entry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					open(screen);
				}
			});
			// Width 0 with weight 1 gives every entry the same share of the bar.
			addView(entry, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	private void open(Class<?> screen) {
		// Assumes the view's context is an Activity; any other context fails this cast.
		Activity activity = (Activity) getContext();
		// Choosing the current screen only hides the bar and does not restart the screen.
		if (screen.isInstance(activity)) {
			controlVisibility(false);
			return;
		}
		activity.startActivity(new Intent(activity, screen));
		// Must follow startActivity to replace that transition's animation.
		activity.overridePendingTransition(ContentStore.anim_fade, ContentStore.anim_hold);
		// Finishing this screen keeps menu jumps from piling screens up on the back stack.
		activity.finish();
	}

	/** The menu key shows or hides the bar. */
	public void swapVisibility() {
		// INVISIBLE also counts as not visible, so the bar is then shown.
		controlVisibility(getVisibility() != View.VISIBLE);
	}

	public void controlVisibility(boolean visible) {
		setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
