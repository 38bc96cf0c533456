package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google's C2DM push library: the service base that a push receiver extends. It
 * hands a registration intent to onRegistered (keeping the id for C2DMessaging), onError or
 * onUnregistered, and a message intent to onMessage.
 */
public abstract class C2DMBaseReceiver extends IntentService {

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	public abstract void onRegistered(Context context, String registrationId);

	public abstract void onUnregistered(Context context);

	public abstract void onError(Context context, String errorId);

	public abstract void onMessage(Context context, Intent intent);

	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (C2DMessaging.REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra(C2DMessaging.EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(C2DMessaging.EXTRA_ERROR);
			if (intent.getStringExtra(C2DMessaging.EXTRA_UNREGISTERED) != null) {
				C2DMessaging.clearRegistrationId(context);
				onUnregistered(context);
			} else if (error != null) {
				onError(context, error);
			} else if (registrationId != null) {
				C2DMessaging.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			}
		} else if (C2DMessaging.RECEIVE_INTENT.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}

	/** Called by C2DMBroadcastReceiver: runs the intent in the app's C2DMReceiver service. */
	static void runIntentInService(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".C2DMReceiver");
		// No wake lock is held here, unlike Google's C2DM library, which holds one until the
		// service has handled the intent.
		context.startService(intent);
	}
}
