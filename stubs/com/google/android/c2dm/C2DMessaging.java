package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google's C2DM push library (the push service can't be had here). Registering is
 * answered as the service would answer it: a registration intent with an id that the stand-in
 * makes goes to the app's C2DMBroadcastReceiver. The registration id and whether the app's server
 * recorded it are kept in the app's preferences.
 */
public class C2DMessaging {
	static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCE = "com.google.android.c2dm";
	private static final String REGISTRATION_ID = "dm_registration";
	private static final String SERVER_RECORDED = "dm_server_recorded";

	public static void register(Context context, String senderId) {
		// Broadcasts the REGISTRATION reply itself with a made-up id, whereas Google's library
		// sends REGISTER to the C2DM service, which replies later.
		Intent registration = new Intent(REGISTRATION_CALLBACK_INTENT);
		registration.setPackage(context.getPackageName());
		registration.addCategory(context.getPackageName());
		registration.putExtra(EXTRA_REGISTRATION_ID, "c2dm-" + senderId.hashCode() + "-" + UUID.randomUUID());
		context.sendBroadcast(registration);
	}

	/** The registration id, or "" until one was received. */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(REGISTRATION_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(REGISTRATION_ID, registrationId).putBoolean(SERVER_RECORDED, false).commit();
	}

	static void clearRegistrationId(Context context) {
		preferences(context).edit().remove(REGISTRATION_ID).remove(SERVER_RECORDED).commit();
	}

	public static boolean getServerRecordedRegistrationId(Context context) {
		return preferences(context).getBoolean(SERVER_RECORDED, false);
	}

	public static void setServerRecordedRegistrationId(Context context) {
		preferences(context).edit().putBoolean(SERVER_RECORDED, true).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	}
}
