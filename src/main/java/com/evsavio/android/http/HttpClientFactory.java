/*
 * Creates Apache HttpClient instances that route http and https through a single-connection
 * manager.
 */
package com.evsavio.android.http;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {
	/**
	 * A client that holds one connection at a time; callers release it with
	 * getConnectionManager().shutdown().
	 */
	public static HttpClient createSingleConnectionClient() {
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		// http on port 80 uses plain sockets, and https on port 443 uses the default SSL socket
		// factory; no other scheme is registered.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		final HttpParams params = new BasicHttpParams();
		// The same params object configures both the connection manager and the client.
		// SingleClientConnManager keeps one connection, so requests on one client run one after
		// another.
		return new DefaultHttpClient(new SingleClientConnManager(params, schemeRegistry), params);
	}
}
