package com.facebook.android;

/** Stand-in for Facebook's SDK: a dialog that failed. */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
