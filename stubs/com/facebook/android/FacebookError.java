package com.facebook.android;

/** Stand-in for Facebook's SDK: an error that Facebook answered. */
public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
