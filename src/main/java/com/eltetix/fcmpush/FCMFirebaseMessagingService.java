/*
 * Turns each incoming Firebase data message into a system notification, with title and text taken
 * from the Title and Content data keys. The activity opened on tap is the class of the Context
 * stored in FCMPush.context when the service is created; if none is set, the notification has no
 * tap action.
 */
package com.eltetix.fcmpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "FCMFirebaseMsgService";
	/**
	 * Always 0 and never changed, so each new notification replaces the previous one instead of
	 * stacking.
	 */
	private static int status_code = 0;
	/**
	 * Copied once in onCreate, so a context set in FCMPush later is not seen until the service is
	 * created again.
	 */
	private static Context context  = null;
	
	@Override
	public  void onCreate() {
		super.onCreate();
		context = FCMPush.context;
		Log.d(TAG, "FCMFirebaseMessagingService Created");
	}

	/**
	 *  接收訊息
	 * @param remoteMessage
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "From: " + remoteMessage.getFrom());
		// Missing keys log as null; notifyMessage reads the same two keys.
		Log.d(TAG, "Title: " + remoteMessage.getData().get("Title"));
		Log.d(TAG, "data: " + remoteMessage.getData().get("Content"));

		notifyMessage(remoteMessage);
	}

	private void notifyMessage(RemoteMessage message){
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(getApplicationInfo().icon)
				.setContentTitle(message.getData().get("Title"))
				.setContentText(message.getData().get("Content"))
				.setAutoCancel(true);
		if (context != null) { // 點選通知時開啟遊戲的 Activity
			// Starts the stored context's class; FLAG_UPDATE_CURRENT makes an existing
			// PendingIntent with request code 0 take this intent's extras.
			Intent intent = new Intent(this, context.getClass());
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(status_code, builder.build());
	}
}
