/*
 * Runs a caller-set Runnable after every change to this EditText's text, through a TextWatcher
 * added in the constructor; the hook can be set or replaced at any time, and null turns it off.
 */
package com.lanritro.customui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that runs its hook action whenever its text changes.
 */
public class ActionHookEditText extends EditText {
	private Runnable mHookAction;

	public ActionHookEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Fires once per edit, after the Editable is updated, so the hook reads the new text;
			// text set from code counts too.
			public void afterTextChanged(Editable s) {
				if (mHookAction != null) {
					mHookAction.run();
				}
			}
		});
	}

	public void setHookAction(Runnable action) {
		mHookAction = action;
	}
}
