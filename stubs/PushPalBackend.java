/*
 * Stand-in for the PushPal push back end, which cannot be had here. It is written from the calls
 * that PushPal makes and serves them for the library's tests and example, in memory:
 *   POST   /pushpal/{1.0|dev|uat}/api/{app}/AndroidDevices?isDebug=  (form pushToken, deviceToken, type)
 *   GET    /pushpal/{1.0|dev|uat}/api/{app}/AndroidDevices?pushToken=&deviceToken=&isDebug=
 *   DELETE /pushpal/{1.0|dev|uat}/api/{app}/AndroidDevices?pushToken=&deviceToken=&isDebug=
 *   POST   /pushpal/{1.0|dev|uat}/api/{app}/{jobId}  (confirms a push)
 * Start: java stubs/PushPalBackend.java PORT, then point http.proxyHost/http.proxyPort at it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PushPalBackend {

	private static final Pattern PATH = Pattern.compile("/pushpal/(1\\.0|dev|uat)/api/([^/]+)/([^/]+)");
	private static final String PLATFORM = "AndroidDevices";

	/** Stored device records as JSON, keyed by endpoint, app, push token and device token. */
	public final Map<String, String> devices = new ConcurrentHashMap<>();
	/** Confirmed jobs as "endpoint/app/jobId". */
	public final List<String> confirmedJobs = Collections.synchronizedList(new ArrayList<>());
	/** Every request as "METHOD uri". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	private final HttpServer server;

	public PushPalBackend(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public PushPalBackend start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String line = method + " " + exchange.getRequestURI();
		requests.add(line);
		System.out.println(line);

		Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		int status = 404;
		String body = "";
		if (path.matches() && PLATFORM.equals(path.group(3))) {
			String prefix = path.group(1) + "/" + path.group(2) + "/";
			if (method.equals("POST")) {
				Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String record = "{\"PushToken\":" + quote(form.get("pushToken"))
						+ ",\"DeviceIdentifier\":" + quote(form.get("deviceToken"))
						+ ",\"DeviceType\":" + quote(form.get("type"))
						+ ",\"Platform\":\"" + PLATFORM + "\",\"IsEnabled\":true"
						+ ",\"IsDebug\":" + Boolean.parseBoolean(query.get("isDebug")) + "}";
				devices.put(prefix + form.get("pushToken") + "/" + form.get("deviceToken"), record);
				status = 200;
			} else {
				String key = prefix + query.get("pushToken") + "/" + query.get("deviceToken");
				String record = method.equals("GET") ? devices.get(key)
						: method.equals("DELETE") ? devices.remove(key) : null;
				if (record != null) {
					status = 200;
					body = method.equals("GET") ? record : "";
				}
			}
		} else if (path.matches() && method.equals("POST")) {
			confirmedJobs.add(path.group(1) + "/" + path.group(2) + "/" + path.group(3));
			status = 200;
		}

		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parse(String encoded) {
		Map<String, String> values = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static String quote(String value) {
		return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		new PushPalBackend(port).start();
		System.out.println("PushPal back end stand-in listening on 127.0.0.1:" + port);
	}
}
