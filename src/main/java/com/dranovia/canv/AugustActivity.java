/*
 * Hosts a full-screen WebView that shows a remote site and links the page to native code in both
 * directions. A caller uses the static instance's newActivity to set the shared path suffix and,
 * for login, the success callback, then starts the activity; onCreate builds the WebView and loads
 * the base address plus that suffix. The page calls the canvApp bridge, whose requests are signed
 * with an MD5 digest and posted to an API script by a background task. The JSON reply is routed by
 * its action field back into page JavaScript, to the login callback, or to finish(). Static fields
 * carry the suffix, callback and back-key flag from the launching instance to the one the system
 * creates.
 */
package com.dranovia.canv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class AugustActivity extends Activity {

	/**
	 * Base address; page loads, API paths, the allowed-navigation prefix check and the post-OAuth
	 * reloads are all built from it.
	 */
	private String canvUri = "https://canv.example/twinglobal";
	/**
	 * Static so the value set by newActivity on the singleton is still seen by the instance the
	 * system creates from the Intent; it is the path and query appended to canvUri.
	 */
	private static String canvContentType;
	private WebView canvWebView;
	/**
	 * Last address loaded through shouldOverrideUrlLoading; a request for that same address again
	 * is treated as back navigation.
	 */
	private String canvCurrentUri;
	/**
	 * Bound to the looper of the constructing thread; bridge calls post onto it instead of running
	 * on the WebView's own bridge thread.
	 */
	private final Handler canvJavascriptHandler = new Handler();
	/**
	 * When true, the back key is passed to the page's closeApp instead of closing the activity;
	 * set from the page through setCloseDisable.
	 */
	private static Boolean setWebViewCloseDisable = false;
	/**
	 * Set only by the callback overload of newActivity; the login and loginGuest replies rely on a
	 * callback having been set by such a call.
	 */
	private static AugustCallback loginSucessCallback;
	/**
	 * Salt prepended to every hashed string, both for the help page link and for API requests.
	 */
	private String defineCryptograph = "YOUR_HASH_SALT";
	private static String googleLoginToken; 
	
	// Singleton (用這個方式呼叫)
	private static final AugustActivity instance = new AugustActivity();
	/**
	 * Returns the shared object callers use to reach newActivity; the activity the system displays
	 * is a separate instance built from the Intent.
	 */
	public static AugustActivity getInstance() {
        return instance;
    }
	/**
	* @param activity
	* @category 建立August的Activity
	*/
	public void newActivity(Activity activity, AugustInterface callbackEvent){
		// An empty suffix makes the WebView load the base address alone.
		canvContentType = "";
		loginSucessCallback = new AugustCallback(callbackEvent);
		activity.startActivity(new Intent(activity, AugustActivity.class));
	}
	public void newActivity(Activity activity, String userId){
		// The user id is sent together with a digest of salt plus id, e.g. user 42 gives
		// u=42&enc=MD5(salt+"42"); the stored callback is left as it was.
		canvContentType = "/helpList.php?u="+userId+"&enc="+getMD5Hash(defineCryptograph+userId);
		activity.startActivity(new Intent(activity, AugustActivity.class));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, since window features cannot be requested once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// The layout is looked up by name through reflection on the package's R class; 0 comes
		// back if it is not found.
		setContentView(getResourseIdByName("activity_august", "layout", "com.dranovia.canv"));
		Log.d("weview", "onCreate");
		
		// Cleared so the first navigation is never taken as a repeat of an earlier page.
		canvCurrentUri = null;
		canvWebViewCreate();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if ((keyCode == KeyEvent.KEYCODE_BACK) && setWebViewCloseDisable) { // 設定使用者Key back鍵下去時不關閉該webview元件
			// Returning true consumes the key, so the activity stays open until the page closes it
			// through actionClose.
			javascriptCallWebUrl("javascript:canv.closeApp();");
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void canvWebViewCreate() {
		canvWebView = findViewById(getResourseIdByName("webview", "id", "com.dranovia.canv"));
		WebSettings webSettings = canvWebView.getSettings();
		// JavaScript is needed for the page scripts and the canvApp bridge; caching is off, so
		// each load fetches fresh content.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// Both calls exist only from API 21; older devices keep the defaults.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			cookieManager.setAcceptThirdPartyCookies(canvWebView, true);	
		}
		
		canvWebView.setWebViewClient(new CanvWebViewClient());
		// Page scripts reach JavascriptBridge as window.canvApp; only methods marked
		// @JavascriptInterface are callable.
		canvWebView.addJavascriptInterface(new JavascriptBridge(), "canvApp");
		canvWebView.loadUrl(canvUri+canvContentType);
	}

	/**
	 * Runs on the background task's thread with the raw reply; note and action are both required
	 * keys, so a reply missing either is dropped at the JSONException, and unknown actions are
	 * ignored.
	 */
	private void canvHttpResponse(String reData) {
		try {
			JSONObject json = new JSONObject(reData);
			String note = json.getString("note");
			String action = json.getString("action");
			
			switch(action){
				case "goHome":
					javascriptCallWebUrl("javascript:canv.appResponse(\"goHome\")");
					break;
					
				case "close":
					finish();
					break;
					
				case "note":
					// The note is quoted as a string literal so quotes or backslashes in it cannot
					// break out of the JavaScript call.
					javascriptCallWebUrl("javascript:canv.appResponse("+jsStringLiteral(note)+")");
					break;
					
				case "reset":
					javascriptCallWebUrl("javascript:canv.appResponse(\"reset\")");
					break;
					
				case "regist":   //註冊成功
					javascriptCallWebUrl("javascript:canv.appResponse(\"regist\")");
					break;
				
				case "login":    // 註冊登入成功
					// Hands the server's id to the caller as a member, then closes; a missing id
					// throws before either happens.
					loginSucessCallback.doWork(json.getString("id"), "member");
					finish(); //離開該Activity
					break;
					
				case "loginGuest":   // 遊戲訪客登入成功
					loginSucessCallback.doWork(json.getString("id"), "guest");
					finish(); //離開該Activity
					break;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private static String jsStringLiteral(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}
	
	/**
	 * Page calls and reloads go through here so loadUrl runs on the UI thread, as WebView
	 * requires; the cache is cleared before every load.
	 */
	private void javascriptCallWebUrl(final String url){
		runOnUiThread( new Runnable() {
			 @Override
			 public void run() {
				canvWebView.clearCache(true);
				canvWebView.loadUrl(url);
			 }
		});
	
	}
	
	private class CanvWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
			// Navigating to the address last loaded here tells the page to go back instead of
			// reloading it.
			if (canvCurrentUri != null && urlNewString != null && urlNewString.equals(canvCurrentUri)) {
				javascriptCallWebUrl("javascript:canv.appResponse(\"goBack\")");
			} else if (!urlNewString.startsWith(canvUri) && !urlNewString.matches("https://[a-z]+\\.facebook\\.com/.*")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString)));
			} else {
				view.loadUrl(urlNewString);
				canvCurrentUri = urlNewString;
			}
			
			// True in every case, because each branch has already handled the navigation itself.
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String uri) {
			Log.d("webview", uri);
			
			// 載入 Facebook 授權相關頁面時，跳轉回canv頁面
			if (uri.equals("https://m.facebook.com/v2.8/dialog/oauth/read")) {
				// Once the Facebook OAuth page finishes, the site is reloaded with auto=facebook
				// added.
				javascriptCallWebUrl(canvUri + canvContentType + "?auto=facebook");
			} else if(uri.length() > 60) {
				if (uri.substring(0, 41).equals("https://m.facebook.com/v2.8/dialog/oauth?")) {
					javascriptCallWebUrl(canvUri + canvContentType + "?auto=facebook");
				} else if (uri.substring(0, 49).equals("https://staticxx.facebook.com/connect/xd_arbiter/")) {
					javascriptCallWebUrl(canvUri + canvContentType);
				}
			}
		}
		
	}
	
	
	/**
	 * Methods here are called from page JavaScript on a WebView background thread, not the UI
	 * thread.
	 */
	private class JavascriptBridge {
		
		@JavascriptInterface
		public void actionRequest(String arg){
			
			// Posting to the handler moves parsing and the request start onto the handler's
			// thread, because AsyncTask.execute must be called from the main thread.
			canvJavascriptHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.d("webview", arg);

					try {
						JSONObject json = new JSONObject(arg);
						String action = json.getString("action");
						// action, email and sns are all required; a missing key aborts the
						// request.
						String email  = json.getString("email");
						String sns    = json.getString("sns");
						// The digest covers salt, action, email and sns joined in that order and
						// is added to the JSON as enc.
						String enc = getMD5Hash(defineCryptograph+action+email+sns);
						json.put("enc", enc);
						Log.d("params", json.toString());
						// The action name picks the API script, e.g. action login posts to
						// /API/login.php, with the whole JSON URL-encoded in the q form field.
						new CanvHttpRequest().execute(canvUri+"/API/"+action+".php",  "q="+URLEncoder.encode(json.toString(), "UTF-8"));
						
					} catch (JSONException | UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
				}
			});

		}
		
		@JavascriptInterface
		public void actionClose(boolean isClose){
			// Only true closes; false does nothing.
			if(isClose){
				finish();
			}
		}
		
		@JavascriptInterface
		public void removeSessionCookie(final String nextProc){
			CookieManager cookieManager = CookieManager.getInstance(); 
			// Cookies are cleared only from API 21, but the page is notified on every version.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				cookieManager.removeSessionCookies(null);
				cookieManager.removeAllCookies(null);
			}	
			// nextProc is returned to the page's onRemoveSessionCookie as a quoted string.
			javascriptCallWebUrl("javascript:canv.onRemoveSessionCookie(" + jsStringLiteral(nextProc) + ")");
		}
		
		
		@JavascriptInterface
		//(enable/disable)(啟用/取消) 關閉該webview元件
		public void setCloseDisable(final String arg){
			// Any value other than exactly "enable" turns the back-key override off.
			setWebViewCloseDisable = arg.equals("enable");
		}		
	}
	
	/**
	 * params[0] is the URL and params[1] the form-encoded body; the reply text goes to
	 * canvHttpResponse.
	 */
	private class CanvHttpRequest extends AsyncTask<String, Void, Void> {
		@Override
		public Void doInBackground(String... params) {
			HttpURLConnection conn = null;
			try{ 
				URL obj = new URL(params[0]);
				
				conn = (HttpURLConnection) obj.openConnection();
				// Read and connect timeouts are 5 and 8 seconds; a timeout lands in the catch and
				// no reply is handled.
				conn.setReadTimeout(5000);
				conn.setConnectTimeout(8000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				
				byte[] outputBytes = params[1].getBytes("UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(outputBytes);
				os.flush();
				os.close();
				
				InputStream is = conn.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				
				StringBuffer response = new StringBuffer();
				
				String line;
				while((line = br.readLine()) != null) {
					response.append(line);
					// Lines are joined with carriage returns, which the JSON parser skips as
					// whitespace.
					response.append('\r');
				}
				
				br.close();
				String responseText = response.toString();
				
				Log.d("response", responseText);
				// Called on the background thread; canvHttpResponse reaches the WebView only
				// through runOnUiThread.
				canvHttpResponse(responseText);
				
			} catch(Exception e){
				// Any failure, including an error status that makes getInputStream throw, is only
				// logged and the page gets no reply.
				e.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}

			return null;
		}
	}
	

	/**
	 * 依名稱以反射取得指定類別 (layout、id 等) 的資源 ID，找不到時回傳 0
	 * @param name
	 */
	public static int getResourseIdByName(String name, String className, String packageName ) {
		// Stays 0 whenever the class or field is missing, so callers get an invalid id instead of
		// an exception.
		int id = 0;
		
		try {
			Class<?>[] classes = Class.forName(packageName + ".R").getClasses();
			Class<?> desireClass = null;
			for (int i = 0; i< classes.length; i++) {
				// Nested classes of R are named like R$layout, so the part after $ is compared
				// with className.
				if (classes[i].getName().split("\\$")[1].equals(className)) {
					desireClass = classes[i];
					break;
				}
			}

			if (desireClass != null) {
				// The field is static, so the object passed to getInt is ignored.
				id = desireClass.getField(name).getInt(desireClass);
			}

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		
		return id;
	}
	/**
	* Get MD5Hash 雜湊
	* @param input
	*/
	public String getMD5Hash(String input){
		// Stays null only if MD5 is unavailable.
		String md5 = null;
        try{
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so digests of non-ASCII input depend on
            // it.
            byte[] messageDigest = md.digest(input.getBytes());
            // Signum 1 keeps the value positive; toString(16) drops leading zeros, so the loop
            // pads back to 32 hex digits, e.g. a digest starting with byte 0x0a yields 31 digits
            // before padding.
            BigInteger number = new BigInteger(1, messageDigest);
            md5 = number.toString(16);
     
            while (md5.length() < 32)
                md5 = "0" + md5;
     
        }catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getLocalizedMessage());
        }
 
        return md5;
	}
}
