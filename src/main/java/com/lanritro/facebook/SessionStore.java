/*
 * Persists a session's access token and expiry in a private preferences file named by KEY. save
 * writes them, restore loads them back into a session and reports whether it is usable, and clear
 * erases the file.
 */
package com.lanritro.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.Facebook;

/**
 * Keeps a Facebook session in the app's preferences.
 */
public class SessionStore {

	private static final String KEY = "facebook-session";

	public static boolean save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(Facebook.TOKEN, session.getAccessToken());
		editor.putLong(Facebook.EXPIRES, session.getAccessExpires());
		// commit writes synchronously and returns false if the write failed.
		return editor.commit();
	}

	public static boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// When nothing is saved, the token becomes null and the expiry 0.
		session.setAccessToken(savedSession.getString(Facebook.TOKEN, null));
		session.setAccessExpires(savedSession.getLong(Facebook.EXPIRES, 0));
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
}
