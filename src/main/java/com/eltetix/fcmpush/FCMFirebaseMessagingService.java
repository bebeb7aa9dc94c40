package com.eltetix.fcmpush;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "FCMFirebaseMsgService";
	private static int status_code = 0;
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
		Log.d(TAG, "Title: " + remoteMessage.getData().get("Title"));
		Log.d(TAG, "data: " + remoteMessage.getData().get("Content"));

		notifyMessage(remoteMessage);
	}

	private void notifyMessage(RemoteMessage message){
	}
}
