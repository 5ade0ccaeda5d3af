/*
 * Handles every path in one synchronized method, which reloads the properties file, parses the
 * form body and picks a reply by path. Signing in needs a control string from /market-control.js,
 * which works once, and a token with a token.<token> entry; the returned session then maps to that
 * token, whose comma list names the devices. A package.<name> entry lists incompatible device ids.
 * Other /market/ paths answer 403 without a session.
 */
package com.evsavio.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for two servers that can't be had here: the installer's web server (the permission
 * list and the market control) and the market, which signs an account in with its auth token,
 * lists its devices, tells on which of them a package may be installed and takes install
 * requests. It listens on 127.0.0.1, reads its data file again on every request (see
 * market-data.properties beside it) and keeps the install requests it took, listed at
 * /market/installs.
 *
 * Start: java stubs/server/MarketStubServer.java [port] [data file]
 */
public class MarketStubServer implements HttpHandler {
	private final File dataFile;
	private final Set<String> issuedControls = new HashSet<String>();
	private final Map<String, String> tokenBySession = new HashMap<String, String>();
	private final List<String> installs = new ArrayList<String>();

	private MarketStubServer(File dataFile) {
		this.dataFile = dataFile;
	}

	public static HttpServer start(int port, File dataFile) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new MarketStubServer(dataFile));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File dataFile = new File(args.length > 1 ? args[1] : "stubs/server/market-data.properties");
		start(port, dataFile);
		System.out.println("Market stand-in on http://127.0.0.1:" + port + "/ with " + dataFile);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		Properties data = new Properties();
		try (InputStream in = new FileInputStream(dataFile)) {
			data.load(in);
		}
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String body;
		String token = tokenBySession.get(form.get("session"));
		List<String> deviceIds = token == null ? new ArrayList<String>() : list(data.getProperty("token." + token));
		String packageName = form.get("package");
		String incompatible = packageName == null ? null : data.getProperty("package." + packageName);
		if (path.equals("/android-app-permissions.txt") && data.getProperty("permissions") != null) {
			body = data.getProperty("permissions");
		} else if (path.equals("/market-control.js")) {
			body = "control-" + UUID.randomUUID();
			issuedControls.add(body);
		} else if (path.equals("/market/installs")) {
			body = String.join("\n", installs);
		} else if (path.equals("/market/signin")) {
			if (!issuedControls.remove(form.get("control"))) {
				status = 400;
				body = "Unknown control";
			} else if (data.getProperty("token." + form.get("token")) == null) {
				status = 403;
				body = "Auth token refused";
			} else {
				body = UUID.randomUUID().toString();
				tokenBySession.put(body, form.get("token"));
			}
		} else if (token == null && path.startsWith("/market/")) {
			status = 403;
			body = "Not signed in";
		} else if (path.equals("/market/devices")) {
			StringBuilder lines = new StringBuilder();
			for (String deviceId : deviceIds) {
				// name|make|model
				String[] device = data.getProperty("device." + deviceId, "||").split("\\|", -1);
				lines.append(deviceId).append('\t').append(device[0]).append('\t').append(device[1]).append('\t').append(device[2]).append('\n');
			}
			body = lines.toString();
		} else if (incompatible == null && (path.equals("/market/permissions") || path.equals("/market/install"))) {
			status = 404;
			body = "Unknown package";
		} else if (path.equals("/market/permissions")) {
			StringBuilder lines = new StringBuilder();
			for (String deviceId : deviceIds) {
				lines.append(deviceId).append('\t').append(!list(incompatible).contains(deviceId)).append('\n');
			}
			body = lines.toString();
		} else if (path.equals("/market/install") && !deviceIds.contains(form.get("device"))) {
			status = 404;
			body = "Unknown device";
		} else if (path.equals("/market/install") && list(incompatible).contains(form.get("device"))) {
			status = 409;
			body = "Incompatible device";
		} else if (path.equals("/market/install")) {
			installs.add(form.get("device") + "\t" + packageName);
			body = "OK";
		} else {
			status = 404;
			body = "Not found";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static List<String> list(String commaSeparated) {
		List<String> items = new ArrayList<String>();
		if (commaSeparated != null) {
			for (String item : commaSeparated.split(",")) {
				if (!item.trim().isEmpty()) items.add(item.trim());
			}
		}
		return items;
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}
}
