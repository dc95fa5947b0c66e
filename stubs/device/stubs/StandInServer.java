/*
 * Stand-in for the game's receipt validation server (payval-mobile.example) and for the Facebook
 * Graph API (graph.facebook.com): one small HTTPS server on 127.0.0.1:443, with the certificate
 * that the build makes. The hosts file in stubs/ points both names here. The validation endpoint
 * always refuses, as a stand-in for a purchase validation server must.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class StandInServer {
	static HttpsServer _server = null;

	public static synchronized void start() throws Exception {
		if (_server != null) {
			return;
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
			store.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/gp_verify.php", StandInServer::verify);
		server.createContext("/", StandInServer::graph);
		server.start();
		_server = server;
	}

	public static synchronized void stop() {
		if (_server != null) {
			_server.stop(0);
			_server = null;
		}
	}

	static Map<String, String> parse(String form) throws IOException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	/** The body, unzipped when the request says gzip and carries one. */
	static String body(HttpExchange exchange) throws IOException {
		byte[] raw = exchange.getRequestBody().readAllBytes();
		InputStream in = new java.io.ByteArrayInputStream(raw);
		if (raw.length > 0 && "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		return new String(in.readAllBytes(), "UTF-8");
	}

	static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** POST appid, receipt and signature: always {"status":0}, not verified. */
	static void verify(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(body(exchange));
		System.out.println("StandInServer verify appid=" + form.get("appid") + " receipt=" + form.get("receipt") + " signature=" + form.get("signature"));
		answer(exchange, 200, "application/json", "{\"status\":0}");
	}

	/**
	 * Graph API: a GET answers an object of its path's last part as id and the query's values, a
	 * POST a new id, a DELETE true; no access token is an OAuthException. The SDK's own app event
	 * and install calls get an empty object.
	 */
	static void graph(HttpExchange exchange) throws IOException {
		body(exchange);
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		System.out.println("StandInServer graph " + method + " " + path + " " + query.keySet());
		try {
			if (path.endsWith("/activities")) {
				answer(exchange, 200, "application/json", "{}");
			} else if (query.getOrDefault("access_token", "").isEmpty()) {
				answer(exchange, 400, "application/json", new JSONObject().put("error", new JSONObject()
						.put("message", "An active access token must be used to query information about the current user.")
						.put("type", "OAuthException").put("code", 2500)).toString());
			} else if ("DELETE".equals(method)) {
				answer(exchange, 200, "text/plain", "true");
			} else if ("POST".equals(method)) {
				answer(exchange, 200, "application/json", new JSONObject().put("id", UUID.randomUUID().toString()).toString());
			} else {
				JSONObject object = new JSONObject().put("id", path.substring(path.lastIndexOf('/') + 1));
				for (Map.Entry<String, String> value : query.entrySet()) {
					if (!value.getKey().equals("access_token") && !value.getKey().equals("format") && !value.getKey().equals("sdk")) {
						object.put(value.getKey(), value.getValue());
					}
				}
				answer(exchange, 200, "application/json", object.toString());
			}
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
	}
}
