/*
 * Talks to the market over HTTP form posts on one single-connection client. open signs in on a
 * background thread and fills the device table. Callers wait for it with awaitInitialization
 * before using the device queries, getDevicePermissions or initiateInstall. Every call after
 * sign-in carries the session id. A 403 at sign-in closes the session instead of failing, so
 * callers check isClosed after waiting.
 */
package com.evsavio.android.installer;

import android.content.Context;
import android.util.Log;

import com.evsavio.android.R;
import com.evsavio.android.http.HttpClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;

/**
 * A signed-in session with the market: it signs the account in with its auth token, lists the
 * account's devices, tells whether a package may be installed on a device and asks the market to
 * install it there. The market's address comes from the settings resource.
 */
public class AndroidMarketSession {
	private static final String TAG = "AndroidMarketSession";

	private final String marketUrl;
	private final String authToken;
	private final boolean debug;
	/**
	 * Shared by the sign-in thread and every later call. Its one connection means calls run one at
	 * a time, and close shuts it down.
	 */
	private final HttpClient httpClient = HttpClientFactory.createSingleConnectionClient();
	/**
	 * Counted down exactly once, in open's finally block, whether sign-in succeeded, was refused
	 * or failed.
	 */
	private final CountDownLatch initialization = new CountDownLatch(1);
	/** Each device's name, make and model by its id */
	private final Map<String, String[]> devices = new LinkedHashMap<String, String[]>();
	/**
	 * Written on the sign-in thread and read by awaitInitialization.
	 */
	private volatile Throwable initializationError;
	private volatile boolean closed;
	/**
	 * Written on the sign-in thread. It is visible to callers that waited, because countDown
	 * happens-before await returns; devices relies on the same ordering.
	 */
	private String sessionId;

	public AndroidMarketSession(final Context context, final String authToken, final boolean debug) {
		// Read once per session; a missing key leaves this null, and every call then posts to a
		// URL starting with "null".
		this.marketUrl = getSetting(context, "market_url");
		this.authToken = authToken;
		this.debug = debug;
	}

	static String getSetting(final Context context, final String name) {
		final Properties settings = new Properties();
		try {
			// The settings resource is read in Properties format and closed even when loading
			// fails.
			final InputStream in = context.getResources().openRawResource(R.raw.settings);
			try {
				settings.load(in);
			} finally {
				in.close();
			}
		} catch (final IOException e) {
			// Read failures become unchecked, since a session cannot work without its settings.
			throw new IllegalStateException("Unreadable settings", e);
		}
		return settings.getProperty(name);
	}

	/**
	 * Fetches the market control from the installer's web server, the client's default host.
	 */
	public static String retrieveJsControl(final HttpClient httpClient) throws IOException {
		// The path is relative, so the request only works on a client set up with a default host.
		return httpClient.execute(new HttpGet("/market-control.js"), new BasicResponseHandler());
	}

	/**
	 * Starts signing in with the control and loading the account's devices. A refused token
	 * closes the session; awaitInitialization waits for the end and throws any other error.
	 */
	public void open(final String jsControl) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Signing in sends no session field, as sessionId is still null. Trimming
					// drops the trailing newline of the response body.
					sessionId = call("signin", "token", authToken, "control", jsControl).trim();
					for (final String line : call("devices").split("\n")) {
						// id, name, make and model, tab separated
						final String[] device = line.split("\t");
						// Lines without exactly four fields, such as a trailing empty line, are
						// skipped; a repeated id keeps the last line's fields.
						if (device.length == 4) devices.put(device[0], new String[]{device[1], device[2], device[3]});
					}
				} catch (final HttpResponseException e) {
					// BasicResponseHandler throws HttpResponseException for status codes of 300
					// and above, so a refused token arrives here as 403.
					if (e.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
						if (debug) Log.d(TAG, "Auth token refused");
						// A refused token ends in a closed session rather than an error, and the
						// latch is still released below.
						close();
					} else {
						initializationError = e;
					}
				} catch (final Throwable t) {
					initializationError = t;
				} finally {
					initialization.countDown();
				}
			}
		}.start();
	}

	public void awaitInitialization() throws Throwable {
		// Blocks until open's thread finishes. It returns normally after success or a refused
		// token, and rethrows any other failure.
		initialization.await();
		if (initializationError != null) throw initializationError;
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
		// Marks the session closed first, then releases the client's connection; later calls on
		// this session fail.
		httpClient.getConnectionManager().shutdown();
	}

	/**
	 * The ids of the account's devices of this make (in any case) and model.
	 */
	public Set<String> getMatchingDeviceIds(final String make, final String model) {
		final Set<String> deviceIds = new LinkedHashSet<String>();
		for (final Map.Entry<String, String[]> device : devices.entrySet()) {
			// Make is compared ignoring case and model exactly. For example, make "google" matches
			// a device listed as "Google", but model "pixel" does not match "Pixel".
			if (device.getValue()[1].equalsIgnoreCase(make) && device.getValue()[2].equals(model)) deviceIds.add(device.getKey());
		}
		return deviceIds;
	}

	public Map<String, String> getDeviceNameById() {
		final Map<String, String> deviceNameById = new LinkedHashMap<String, String>();
		// Keeps the order the market listed the devices in.
		for (final Map.Entry<String, String[]> device : devices.entrySet()) deviceNameById.put(device.getKey(), device.getValue()[0]);
		return deviceNameById;
	}

	/**
	 * Whether the market lets the package be installed, for each of the account's devices.
	 */
	public Map<String, Boolean> getDevicePermissions(final String packageName) throws IOException {
		final Map<String, Boolean> permissions = new HashMap<String, Boolean>();
		for (final String line : call("permissions", "package", packageName).split("\n")) {
			final String[] permission = line.split("\t");
			// Boolean.valueOf gives true only for "true" in any case; any other text gives false.
			if (permission.length == 2) permissions.put(permission[0], Boolean.valueOf(permission[1]));
		}
		return permissions;
	}

	public static boolean installPermitted(final Map<String, Boolean> devicePermissions, final String deviceId) {
		// An id missing from the map counts as not permitted.
		return Boolean.TRUE.equals(devicePermissions.get(deviceId));
	}

	/**
	 * Asks the market to install the package on the device; throws when the market refuses.
	 */
	public void initiateInstall(final String packageName, final String deviceId) throws IOException {
		call("install", "package", packageName, "device", deviceId);
	}

	private String call(final String path, final String... namesAndValues) throws IOException {
		final List<NameValuePair> form = new ArrayList<NameValuePair>();
		// Once sign-in has set the session id, every call carries it as the first form field.
		if (sessionId != null) form.add(new BasicNameValuePair("session", sessionId));
		// Arguments are read as name-value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		}
		// The path is appended directly, so the market URL setting must end with the path
		// separator.
		final HttpPost post = new HttpPost(marketUrl + path);
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		return httpClient.execute(post, new BasicResponseHandler());
	}
}
