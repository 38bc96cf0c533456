/*
 * Robolectric tests of the push service. One runs the registration that launching the portal
 * fixture starts and checks that the id reaches the fake server. The other feeds message intents
 * into the service and follows the posted notification back into the app. Robolectric only records
 * started services, so each test runs the service by hand.
 */
package com.eltedor.vampirehunterd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.android.c2dm.C2DMessaging;
import com.lanritro.activity.CheckResumeOrRestart;
import com.lanritro.activity.SplashAndInit;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import portal.PortalFixture;
import portal.WithPortal;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi")
public class C2DMReceiverTest extends WithPortal {

	/**
	 * The Robolectric application; its shadow queues the services the code starts.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();



	/** The push service, as Android runs it for a started intent. */
	private static void runService(Intent intent) {
		// Creates the service and calls onHandleIntent on the test thread, so the intent's work is
		// done when this returns.
		Robolectric.buildService(C2DMReceiver.class, intent).create().get().onHandleIntent(intent);
	}

	@Test
	public void theRegistrationIdReachesThePortalAndIsRecordedAsSent() throws Exception {
		PortalFixture.launch(mServer.getBaseUrl());
		// Launching only queues the service start, so the test polls until one is queued before
		// taking it.
		PortalFixture.waitFor("the push registration", () -> shadowOf(mApp).peekNextStartedService() != null);
		// getNextStartedService removes the queued intent, which is then handled by C2DMReceiver.
		runService(shadowOf(mApp).getNextStartedService());
		String id = C2DMessaging.getRegistrationId(mApp);
		// Exactly one id, the stored one, reached the server; a repeated send would make the list
		// longer.
		assertEquals(Collections.singletonList(id), mServer.registrationIds);
		assertTrue(C2DMessaging.getServerRecordedRegistrationId(mApp));
	}

	@Test
	public void aMessagePostsANotificationThatReopensTheApp() {
		NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		runService(new Intent("com.google.android.c2dm.intent.RECEIVE"));
		// A message without title and message extras posts no notification.
		assertEquals(0, shadowOf(notifications).size());

		runService(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "New issue").putExtra("message", "Midnight Carriage is out"));
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("New issue", shadowOf(notification).getContentTitle());
		// The notification's PendingIntent is read back through its shadow without being sent.
		Intent target = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(CheckResumeOrRestart.class.getName(), target.getComponent().getClassName());

		// opened while the app is not running, it starts the app again
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The activity manager's task list is replaced by a single task whose base activity is
		// CheckResumeOrRestart; with that list the reopened screen must start SplashAndInit.
		task.baseActivity = new ComponentName(mApp, CheckResumeOrRestart.class);
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		CheckResumeOrRestart reopened = Robolectric.buildActivity(CheckResumeOrRestart.class, target).setup().get();
		assertEquals(SplashAndInit.class.getName(), shadowOf(reopened).getNextStartedActivity().getComponent().getClassName());
	}
}
