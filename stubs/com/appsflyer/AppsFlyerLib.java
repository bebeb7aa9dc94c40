// Stand-in for AppsFlyer, an ad-attribution service: the uninstall token is kept in the app's
// SharedPreferences "appsflyer" under "uninstallToken".
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {

	private static final AppsFlyerLib instance = new AppsFlyerLib();

	public static AppsFlyerLib getInstance() {
		return instance;
	}

	public void updateServerUninstallToken(Context context, String token) {
		context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE).edit().putString("uninstallToken", token).apply();
	}
}
