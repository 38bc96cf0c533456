/*
 * Process-wide registry: listeners are added to static lists, and each static on... method calls
 * the matching callback on every registered listener, in order of registration, on the caller's
 * thread.
 */
package com.lanritro.facebook;

import java.util.LinkedList;

/**
 * Tells the registered listeners when a Facebook sign-in or sign-out happens.
 */
public class SessionEvents {

	private static final LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();
	private static final LinkedList<LogoutListener> mLogoutListeners = new LinkedList<LogoutListener>();

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void addLogoutListener(LogoutListener listener) {
		mLogoutListeners.add(listener);
	}

	public static void onLoginSuccess() {
		// Iterates a copy so a listener can register another listener during the callback without
		// a ConcurrentModificationException; a listener added that way is first called on the next
		// event.
		for (AuthListener listener : new LinkedList<AuthListener>(mAuthListeners)) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : new LinkedList<AuthListener>(mAuthListeners)) {
			listener.onAuthFail(error);
		}
	}

	public static void onLogoutBegin() {
		for (LogoutListener listener : new LinkedList<LogoutListener>(mLogoutListeners)) {
			listener.onLogoutBegin();
		}
	}

	public static void onLogoutFinish() {
		for (LogoutListener listener : new LinkedList<LogoutListener>(mLogoutListeners)) {
			listener.onLogoutFinish();
		}
	}
}
