/*
 * Receives Firebase instance ID token refreshes and passes each new token to AppsFlyer as its
 * uninstall token, using the service itself as the Context.
 */
package com.eltetix.fcmpush;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMFirebaseInstanceIDService extends FirebaseInstanceIdService {
	
	private static final String TAG = "FCMFirebaseIIDService";
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "FCMFirebaseInstanceIDService Created");
	}
	
    @Override
    public void onTokenRefresh() {
        // Register all tokens with AppsFlyer as soon as it is created or refreshed
    	// Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token is logged and forwarded as is, without any check.
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        
        sendRegistrationToServer(refreshedToken);

    }
    
    private void sendRegistrationToServer(String token) {
        AppsFlyerLib.getInstance().updateServerUninstallToken(this, token);
    }
    
}
