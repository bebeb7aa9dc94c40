/*
 * Checks that a push message becomes a notification and that a token refresh reaches AppsFlyer's
 * preferences. deliver starts the messaging service with an intent whose extras carry the message,
 * then reads notification id 0 from the NotificationManager.
 */
package com.eltetix.fcmpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FCMPushTest {

	public static Notification deliver(String title, String content) {
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
				.putExtra("from", "canv").putExtra("Title", title).putExtra("Content", content);
		// The extras other than from become the message data, so Title and Content are the keys
		// read.
		Robolectric.buildService(FCMFirebaseMessagingService.class, message).create().startCommand(0, 1);
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
	}

	@Test
	public void messageShowsNotificationThatOpensTheGame() {
		// FCMPush.context decides the tap target; here it is set to a running activity.
		FCMPush.context = Robolectric.buildActivity(Activity.class).setup().get();
		Notification shown = deliver("Event", "Double drops today");
		assertEquals("Event", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Double drops today", shown.extras.getString(Notification.EXTRA_TEXT));
		// Tapping opens the activity class of FCMPush.context.
		assertEquals(Activity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void messageShowsWithoutTheGameRunning() {
		FCMPush.context = null;
		Notification shown = deliver("Event", "Come back");
		assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
		// With no context, the notification still shows but has no tap action.
		assertNull(shown.contentIntent);
	}

	@Test
	public void tokenRefreshReachesAppsFlyer() {
		Robolectric.buildService(FCMFirebaseInstanceIDService.class).create().startCommand(0, 1);
		// The stored token must equal Firebase's current one.
		assertEquals(FirebaseInstanceId.getInstance().getToken(), RuntimeEnvironment.getApplication()
				.getSharedPreferences("appsflyer", Context.MODE_PRIVATE).getString("uninstallToken", null));
	}
}
