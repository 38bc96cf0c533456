/*
 * Builds a horizontal row of buttons, each showing an icon above its label and carrying a
 * caller-supplied tag that the click listener can read back from the clicked view.
 */
package com.lanritro.customui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A row of buttons for a popup bubble. Each button carries a tag (a BookIssueData or a
 * JSONObject) that its listener reads with getTag.
 */
public class ControlBubbleView extends LinearLayout {

	public ControlBubbleView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public void addControlButton(int icon, String label, Object tag, View.OnClickListener listener) {
		Button button = new Button(getContext());
		button.setText(label);
		// Puts the icon on top; the zeros elsewhere mean no drawable there, and an icon of 0 shows
		// none.
		button.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		button.setTag(tag);
		button.setOnClickListener(listener);
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
}
