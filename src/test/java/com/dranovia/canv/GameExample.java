/*
 * Walks through the game's side end to end and prints each result: register and log in through the
 * screen against a CanvServer, open the help list with the returned id, then show a push
 * notification and refresh the push token. The server is stopped in finally, even when a login
 * step fails.
 */
package com.dranovia.canv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.webkit.WebView;

import com.dranovia.canv.server.CanvServer;
import com.eltetix.fcmpush.FCMFirebaseInstanceIDService;
import com.eltetix.fcmpush.FCMPush;
import com.eltetix.fcmpush.FCMPushTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game's part, run by `mvn -q test -Dtest=GameExample`. */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	@Test
	public void play() throws Exception {
		CanvServer server = new CanvServer();
		server.start();
		try {
			Activity game = Robolectric.buildActivity(Activity.class).setup().get();
			// A one-slot array, since the callback lambda cannot assign a local.
			String[] userId = new String[1];
			AugustActivity.getInstance().newActivity(game, (id, memberType) -> {
				System.out.println("login: userId=" + id + " memberType=" + memberType);
				userId[0] = id;
			});
			WebView page = AugustActivityTest.openScreen(game).findViewById(R.id.webview);
			String player = "{\"action\":\"%s\",\"email\":\"player@canv.example\",\"sns\":\"\"}";
			AugustActivityTest.page(page, "actionRequest", String.format(player, "regist"));
			// Regist has no callback, so wait until its reply is loaded as a javascript: URL.
			AugustActivityTest.await(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:"));
			System.out.println("regist: " + shadowOf(page).getLastLoadedUrl());
			AugustActivityTest.page(page, "actionRequest", String.format(player, "login"));
			// await returns on timeout too, leaving userId[0] null.
			AugustActivityTest.await(() -> userId[0] != null);

			AugustActivity.getInstance().newActivity(game, userId[0]);
			WebView help = AugustActivityTest.openScreen(game).findViewById(R.id.webview);
			System.out.println("help: " + shadowOf(help).getLastLoadedUrl());
		} finally {
			server.stop();
		}

		// Set so the notification opens this activity when tapped.
		FCMPush.context = Robolectric.buildActivity(Activity.class).setup().get();
		Notification shown = FCMPushTest.deliver("Event", "Double drops today");
		System.out.println("push: " + shown.extras.get(Notification.EXTRA_TITLE) + " / " + shown.extras.get(Notification.EXTRA_TEXT));
		// Starting the service is taken as a token refresh, which stores the token under
		// appsflyer.
		FCMFirebaseInstanceIDService tokens = Robolectric.buildService(FCMFirebaseInstanceIDService.class).create().startCommand(0, 1).get();
		System.out.println("AppsFlyer token: " + tokens.getSharedPreferences("appsflyer", Context.MODE_PRIVATE).getString("uninstallToken", null));
	}
}
