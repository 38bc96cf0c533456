/*
 * Handles push-messaging callbacks for the app. On registration it submits the device ID to the
 * portal, and calls C2DMessaging.setServerRecordedRegistrationId only if that submission reports
 * success. On an incoming message that has extras, it posts a status-bar notification with sound,
 * using the "title" and "message" extras, that opens CheckResumeOrRestart when tapped.
 * Unregistration and error callbacks do nothing.
 */
package com.eltedor.vampirehunterd;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.google.android.c2dm.C2DMessaging;
import com.lanritro.activity.CheckResumeOrRestart;
import com.lanritro.content.ContentStore;
import com.lanritro.content.XBookPortalProtocol;

public class C2DMReceiver extends C2DMBaseReceiver {

	public C2DMReceiver() {
		// The base receiver is built with the sender account from ContentStore.
		super(ContentStore.mSENDER_EMAIL);
	}

	@Override
	public void onRegistered(Context context, String deviceID) {
		boolean submitIDSuccess = XBookPortalProtocol
				.submitC2DMRegisterID(deviceID);
		// A failed submission leaves the ID unrecorded.
		if (submitIDSuccess)
			C2DMessaging.setServerRecordedRegistrationId(C2DMReceiver.this);
	}

	@Override
	public void onUnregistered(Context context) {
	}

	@Override
	public void onError(Context context, String errorId) {
	}

	@Override
	public void onMessage(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Messages without extras are dropped silently.
		if (bundle != null) {
			int icon = ContentStore.drawable_icon;
			CharSequence tickerText = "Message from "
					+ ContentStore.mAPP_NAME;
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);
			CharSequence contentTitle = bundle.getString("title");
			CharSequence contentText = bundle.getString("message");
			Context applicationContext = context.getApplicationContext();
			Intent notificationIntent = new Intent(C2DMReceiver.this,
					CheckResumeOrRestart.class);
			PendingIntent contentIntent = PendingIntent.getActivity(
					C2DMReceiver.this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(applicationContext, contentTitle,
					contentText, contentIntent);
			notification.defaults |= Notification.DEFAULT_SOUND;
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
			// With a fixed ID, each new message replaces the previous notification instead of
			// adding another.
			final int NOTIFICATION_ID = 1;
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}
}
