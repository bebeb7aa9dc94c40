/*
 * Drives AugustActivity under Robolectric, with a plain Activity as the game that opens it and a
 * CanvServer started for each test. Page calls go by reflection through the WebView's canvApp
 * bridge, and replies are read from the last URL loaded, mostly javascript: calls into the page.
 * Every call and wait idles the main looper so posted work runs before assertions.
 */
package com.dranovia.canv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dranovia.canv.server.CanvServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AugustActivityTest {

	private static final String CANV = "https://canv.example/twinglobal";
	private final CanvServer server = new CanvServer();
	private final List<String> logins = new ArrayList<>();
	private Activity game;
	private AugustActivity screen;
	private WebView webView;

	@Before
	public void openLogin() throws Exception {
		server.start();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// Must run before open(), which builds the screen from the intent this leaves started.
		AugustActivity.getInstance().newActivity(game, (userId, memberType) -> logins.add(userId + " " + memberType));
		open();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Builds the screen from the intent the game last started.
	 */
	static AugustActivity openScreen(Activity game) {
		return Robolectric.buildActivity(AugustActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	private void open() {
		screen = openScreen(game);
		webView = screen.findViewById(R.id.webview);
	}

	/**
	 * Invokes each public bridge method of that name with the argument, then idles the looper.
	 */
	static void page(WebView webView, String method, Object arg) throws Exception {
		Object bridge = shadowOf(webView).getJavascriptInterface("canvApp");
		for (java.lang.reflect.Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(bridge, arg);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 200 polls of 25 ms, about 5 s; a timeout returns quietly and the next assertion
		// fails.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String request(String json) throws Exception {
		String before = lastUrl();
		page(webView, "actionRequest", json);
		// The reply arrives off the main thread, so wait for a new URL or a closing screen.
		await(() -> !lastUrl().equals(before) || screen.isFinishing());
		return lastUrl();
	}

	private String lastUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void memberLoginCallsBackWithServerIdAndCloses() throws Exception {
		assertEquals(CANV, lastUrl());
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
		String player = "{\"action\":\"%s\",\"email\":\"player+1@canv.example\",\"sns\":\"\"}";
		assertEquals("javascript:canv.appResponse(\"regist\")", request(String.format(player, "regist")));
		request(String.format(player, "login"));
		// Regist gave this first member id 1 and login returns it, so the callback sees 1 member
		// once.
		assertEquals(List.of("1 member"), logins);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void guestLoginCallsBackAsGuest() throws Exception {
		request("{\"action\":\"loginGuest\",\"email\":\"\",\"sns\":\"device\"}");
		// Each test has a new server, so the guest also gets id 1.
		assertEquals(List.of("1 guest"), logins);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void otherRepliesReachThePage() throws Exception {
		assertEquals("javascript:canv.appResponse(\"goHome\")", request("{\"action\":\"goHome\",\"email\":\"\",\"sns\":\"\"}"));
		assertEquals("javascript:canv.appResponse(\"unknown email a\\\"b\\u0025\")",
				request("{\"action\":\"login\",\"email\":\"a\\\"b%\",\"sns\":\"\"}"));
		ShadowLog.clear();
		page(webView, "actionRequest", "{\"action\":\"login\",\"sns\":\"\"}");
		// A request missing its email must log nothing under params.
		assertTrue(ShadowLog.getLogsForTag("params").isEmpty());
		request("{\"action\":\"close\",\"email\":\"\",\"sns\":\"\"}");
		assertTrue(logins.isEmpty());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void helpListOpensWithSignedUserId() {
		AugustActivity.getInstance().newActivity(game, "42");
		open();
		// enc is fixed for user 42, so any change to how it is made fails here.
		assertEquals(CANV + "/helpList.php?u=42&enc=71ae3876d0b2b7f430713da4cc1a6e5c", lastUrl());
	}

	@Test
	public void pageBridgeClosesClearsCookiesAndGuardsBackKey() throws Exception {
		page(webView, "actionClose", false);
		assertFalse(screen.isFinishing());

		CookieManager.getInstance().setCookie(CANV, "session=1");
		// Clears cookies and answers the page with the same argument.
		page(webView, "removeSessionCookie", "login");
		assertNull(CookieManager.getInstance().getCookie(CANV));
		assertEquals("javascript:canv.onRemoveSessionCookie(\"login\")", lastUrl());

		// While enabled, Back calls canv.closeApp() instead of finishing.
		page(webView, "setCloseDisable", "enable");
		back();
		assertEquals("javascript:canv.closeApp();", lastUrl());
		assertFalse(screen.isFinishing());
		page(webView, "setCloseDisable", "disable");
		back();
		assertTrue(screen.isFinishing());

		// The screen finished, so a new one is built for actionClose(true).
		open();
		page(webView, "actionClose", true);
		assertTrue(screen.isFinishing());
	}

	private void back() {
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void navigationLoadsNewPagesAndLeadsFacebookBack() {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		String news = CANV + "/news.php";
		// Same-site pages load in the WebView and count as handled.
		assertTrue(client.shouldOverrideUrlLoading(webView, news));
		assertEquals(news, lastUrl());
		String foreign = "https://foreign.example/";
		client.shouldOverrideUrlLoading(webView, foreign);
		assertEquals(news, lastUrl());
		// Another site stays out of the WebView and opens an outside activity with its URL.
		assertEquals(foreign, shadowOf(screen).getNextStartedActivity().getDataString());
		client.shouldOverrideUrlLoading(webView, news);
		shadowOf(Looper.getMainLooper()).idle();
		// The next same-site load after that answers goBack instead.
		assertEquals("javascript:canv.appResponse(\"goBack\")", lastUrl());

		client.onPageFinished(webView, "https://m.facebook.com/v2.8/dialog/oauth?client_id=1&redirect_uri=https%3A%2F%2Fcanv");
		shadowOf(Looper.getMainLooper()).idle();
		// Finished Facebook pages send the WebView back to the site, with auto=facebook after the
		// dialog.
		assertEquals(CANV + "?auto=facebook", lastUrl());
		client.onPageFinished(webView, "https://staticxx.facebook.com/connect/xd_arbiter/r/abc.js?version=42#cb=f1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CANV, lastUrl());
	}

	@Test
	public void helpersFindResourcesAndHash() {
		assertEquals(R.id.webview, AugustActivity.getResourseIdByName("webview", "id", "com.dranovia.canv"));
		assertEquals(0, AugustActivity.getResourseIdByName("absent", "layout", "com.dranovia.canv"));
		// 32 lowercase hex digits, leading zeros kept.
		assertEquals("0000000018e6137ac2caab16074784a6", AugustActivity.getInstance().getMD5Hash("jk8ssl"));
	}
}
