package uk.co.galdanor.alertme.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

/**
 * Holds the one HTTP client shared by every thread of the app, and the one context whose cookie
 * store carries the session cookie between requests.
 */
@SuppressWarnings("deprecation")
public class HttpClientFactory {

	private static final int MAX_CONNECTIONS = 20;

	private static final HttpContext localContext = new SyncBasicHttpContext(new BasicHttpContext());

	private static SSLSocketFactory sslSocketFactory;
	private static HttpClient instance;

	public static synchronized HttpClient getInstance() {
		if (instance == null) {
			HttpParams params = new BasicHttpParams();
			// The executor threads and the widget queues all talk to the same server at once.
			ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_CONNECTIONS));

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", getSslSocketFactory(), 443));

			instance = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		}
		return instance;
	}

	public static HttpContext getLocalContext() {
		return localContext;
	}

	/**
	 * Switches TLS hostname checking on or off for the shared client.
	 */
	public static synchronized void enableHostnameVerifier(boolean enable) {
		getSslSocketFactory().setHostnameVerifier(enable ? SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
				: SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
	}

	private static synchronized SSLSocketFactory getSslSocketFactory() {
		if (sslSocketFactory == null) {
			sslSocketFactory = SSLSocketFactory.getSocketFactory();
		}
		return sslSocketFactory;
	}
}
