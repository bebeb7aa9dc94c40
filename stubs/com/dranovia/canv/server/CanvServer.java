// Stand-in for the game's canv web server behind https://canv.example/twinglobal, which can't be had here:
// an HTTPS server on 127.0.0.1:443 with the certificate for canv.example in stubs/canv.p12, answering
// POST /twinglobal/API/<action>.php with the form field q as AugustActivity sends it.
package com.dranovia.canv.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class CanvServer {

	private static final String SALT = "YOUR_HASH_SALT";
	private static final char[] PASSWORD = "canvstub".toCharArray();
	private final Map<String, String> members = new HashMap<>();
	private int lastId = 0;
	private HttpsServer server;

	public void start() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/canv.p12")) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/twinglobal/API/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		byte[] reply;
		try {
			reply = answer(new JSONObject(URLDecoder.decode(body.substring(body.indexOf("q=") + 2), StandardCharsets.UTF_8))).toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IOException(e);
		}
		exchange.sendResponseHeaders(200, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private synchronized JSONObject answer(JSONObject q) throws Exception {
		String action = q.getString("action");
		String email = q.getString("email");
		JSONObject reply = new JSONObject().put("action", action).put("note", "");
		if (!md5(SALT + action + email + q.getString("sns")).equals(q.optString("enc"))) {
			return reply.put("action", "note").put("note", "enc does not match");
		}
		switch (action) {
			case "regist":
				members.put(email, String.valueOf(++lastId));
				break;
			case "login":
				if (!members.containsKey(email)) {
					return reply.put("action", "note").put("note", "unknown email " + email);
				}
				reply.put("id", members.get(email));
				break;
			case "loginGuest":
				reply.put("id", String.valueOf(++lastId));
				break;
		}
		return reply;
	}

	private static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}
}
