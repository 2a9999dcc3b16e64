/*
 * Turns a Bundle of request data into an HTTP call and returns the result as a Bundle, as the base
 * for REST resources. The public get, post, put and delete methods all go through prepare. It asks
 * the subclass hook for a request, adds gzip and optional ETag headers, and executes it. On status
 * 426 or an authenticated 401 it attempts a relogin through SessionResource under a static lock,
 * then retries the same request. The body is then either handed as a stream to the streaming
 * hooks, or read as a UTF-8 string, checked for an error object and passed to per-method hooks.
 * Static helpers flatten JSON into Bundles with dotted keys and coerce loosely typed values.
 */
package uk.co.galdanor.alertme.dal.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.WidgetsHostActivity;
import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.dal.dao.resources.SessionResource;
import uk.co.galdanor.alertme.dal.sqlite.AlertMeSchema;
import uk.co.galdanor.alertme.utils.AlertMeLog;
import uk.co.galdanor.alertme.utils.BundleUtils;
import uk.co.galdanor.alertme.utils.HttpClientFactory;

/**
 * Subclasses must override the prepare hook for each HTTP method they serve, since the defaults
 * throw Error; the process hooks have permissive defaults.
 */
public abstract class BaseResource {

	protected final Context context;
	protected final UserManager userManager;
	/**
	 * Read from the enable_http_caching boolean resource in the constructor; when true, prepare
	 * looks up and stores ETag entries in the http_etag table.
	 */
	private boolean enableHttpCaching = false;

	// Protected members:
	protected static final String ERROR_RESPONSE_MSG = "Wrong server response";
	protected static long logging_in_thread  = -1;
	/**
	 * Static, so relogins from all resource instances and threads are serialised on one monitor in
	 * attemptRelogin.
	 */
	protected static Object loginLock = new Object();
	/**
	 * Status that makes prepare mark the session as needing update, flip the user manager's
	 * read-only flag and attempt a relogin before retrying.
	 */
	public static int STATUSCODE_SESSION_NEED_UPDATE = 426;
	
	private static final String TAG = "BaseResource";
	public static final String ARRAY_DATA_KEY = "arrayData";
	public static final String DB_VALUES_KEY = "db_values";
	/**
	 * Set to true in bundles built by attemptRelogin and in tryRelogin's session-call failures, so
	 * callers can tell session failures from other errors.
	 */
	public static final String SESSION_KEY = "SESSION";
	/**
	 * Error replies are read as {"error":{"reason":...}}; the reason string becomes the error
	 * bundle's message.
	 */
	private static final String JSON_ERROR_REASON = "reason";
	public static final String JSON_ERROR_SECTION = "error";
	public static final String DOUBLE_DASH = "--";
	// HTTP request types
	public static final int GET = 0;
	public static final int POST = 1;
	public static final int PUT = 2;
	public static final int DELETE = 3;
	public static final String REQUEST_TYPE = "type";
	/**
	 * Passed as parseCode by processGetResponse; the default parseResponse overloads ignore it.
	 */
	public static final int PARSE_DEFAULT = 0;

	public BaseResource(Context context) {
		this.context = context;
		userManager = AlertMeApplication.getApplication(context).getUserManager();
		enableHttpCaching = context.getResources().getBoolean(R.bool.enable_http_caching);
	}
	
	/**
	 * Each entry point blocks on the network call and returns either the hook's result bundle or
	 * an error bundle from BundleUtils.
	 */
	public final Bundle get(Bundle data) {
		return prepare(data, GET);
	}
	
	public final Bundle delete(Bundle data) {
		return prepare(data, DELETE);
	}
	
	public final Bundle post(Bundle data) {
		return prepare(data, POST);
	}
	
	public final Bundle put(Bundle data) {
		return prepare(data, PUT);
	}

	/**
	 * Override this method to provide the base path for the chained request builder
	 * @return URL WITHOUT any variable part
	 */
	protected String getResourceBase() {
		// Returning null skips the RequestBuilder, so the prepare hooks receive a null
		// chainedBuilder and must build the request themselves.
		return null;
	}

	/**
	 * When true, prepare passes the raw body stream to the streaming hooks instead of reading it
	 * into a string.
	 */
	protected boolean requireStreaming() {
		return false;
	}

	@SuppressWarnings("deprecation")
	private Bundle prepare(Bundle data, int type) {
		// Added to chain requests
		RequestBuilder chainedBuilder = null;
		String resourceBase = getResourceBase();

		// A non-null base yields a RequestBuilder for this method, which getChainedRequestBuilder
		// overrides can extend before the prepare hook builds from it.
		if (resourceBase != null) {
			chainedBuilder = getChainedRequestBuilder(data, type, resourceBase);
		}
		// Build correct HttpRequestBase
		HttpRequestBase request = prepareRequestBase(data, type, chainedBuilder);
		HttpResponse response = null;
		InputStream content = null;

		HttpClient client = getHttpClient();
		Bundle b = null;
		Cursor cache = null;
		try {
			String url = request.getURI().toString();
			// execute
			AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
			// Set when the body comes from the cached blob, so the response entity is not read in
			// its place.
			boolean isETag= false;
			if (enableHttpCaching) {
				// Adds If-None-Match from a stored ETag; the cursor stays open on that row so a
				// 304 can read its data blob.
				cache = loadEtagForUrl(request, url);
			}
			BasicHttpParams params = new BasicHttpParams();
			// 90000 ms, that is 90 seconds, for both connecting and waiting on the socket.
			HttpConnectionParams.setConnectionTimeout(params, 90000);
			HttpConnectionParams.setSoTimeout(params, 90000);
			request.setParams(params);
			AlertMeLog.v("url_request_begin", type+" "+url);
			response =  client.execute(request, HttpClientFactory.getLocalContext());
			AlertMeLog.v("url_request_done", url);
			int statusCode = response.getStatusLine().getStatusCode();
			// On 304 the body comes from the cache row; if no cursor was loaded, content stays
			// null here and falls back to the entity below.
			if (statusCode == 304) {
				AlertMeLog.v(TAG, "Received cache response from " + url);
				if (cache != null) {
					content = new ByteArrayInputStream(cache.getBlob(cache.getColumnIndex("data")));
					isETag = true;
				}
			}
			if (cache != null) {
				cache.close();
			}

			// Only one InputStream is used downstream; the cached copy takes precedence over the
			// entity.
			if (response.getEntity() != null && !isETag) {
				content = AndroidHttpClient.getUngzippedContent(response.getEntity());
			}

			// The entity stream can be read only once, so it is buffered into a byte array, stored
			// with its ETag, and replaced by an in-memory stream for later processing.
			if (statusCode == 200 && type == GET && enableHttpCaching) {
				Header etag = response.getFirstHeader("ETag");
				if (etag != null) {
					byte[] data2 = readContent(content);
					persisitEtagEntry(request, response, etag, data2);
					content = new ByteArrayInputStream(data2);
				}
			}
			// process suspecting relogin errors
			if (statusCode == STATUSCODE_SESSION_NEED_UPDATE) {
				WidgetsHostActivity.isSessionNeedUpdate = true;
				// The read-only flag is toggled on each 426 rather than set. The entity is then
				// drained so the connection can be released, and the same request object is
				// re-executed with the same cache steps as above.
				if(!userManager.isReadOnly()) {
					userManager.setReadOnly(true);
				}
				else {
					userManager.setReadOnly(false);
				}

				
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
				// A non-null bundle means relogin failed and becomes this call's result; null
				// means the session is now fresh and the request is retried once.
				b = attemptRelogin(data, type, request);
				if (b != null) {
					return b; // return error from relogin
				}
				AlertMeLog.v("url_request", "Retry: " + url);
				AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
				if (enableHttpCaching) {
					cache = loadEtagForUrl(request, url);
				}
				response = client.execute(request, HttpClientFactory.getLocalContext());
				statusCode = response.getStatusLine().getStatusCode();
				
				if (statusCode == 304) {
					AlertMeLog.v(TAG, "Received cache response from " + url);
					if (cache != null) {
						content = new ByteArrayInputStream(cache.getBlob(cache.getColumnIndex("data")));
						isETag = true;
					}
				}

				if (cache != null) {
					cache.close();
				}

				if (response.getEntity() != null && !isETag) {
					content = AndroidHttpClient.getUngzippedContent(response.getEntity());
				}

				if (statusCode == 200 && type == GET && enableHttpCaching) {
					Header etag = response.getFirstHeader("ETag");
					
					if (etag != null) {
						byte[] data2 = readContent(content);
						persisitEtagEntry(request, response, etag, data2);
						content = new ByteArrayInputStream(data2);
					}
				}
			}

			// process relogin errors
			if (statusCode == 401 && requiresAuth()) {
				
				// try re-login
				if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
				// A 401 on an authenticated resource gets the same relogin-and-retry sequence,
				// including a 401 returned by the 426 retry above. The retried status is not
				// checked again, so at most two retries happen per call.
				b = attemptRelogin(data, type, request);
				if (b != null) {
					return b; // return error from relogin
				}
				AlertMeLog.v("url_request", "Retry: " + url);
				AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);
				if (enableHttpCaching) {
					cache = loadEtagForUrl(request, url);
				}
				response = client.execute(request, HttpClientFactory.getLocalContext());
				statusCode = response.getStatusLine().getStatusCode();
				
				if (statusCode == 304) {
					AlertMeLog.v(TAG, "Received cache response from " + url);
					if (cache != null) {
						content = new ByteArrayInputStream(cache.getBlob(cache.getColumnIndex("data")));
						isETag = true;
					}
				}

				if (cache != null) {
					cache.close();
				}

				if (response.getEntity() != null && !isETag) {
					content = AndroidHttpClient.getUngzippedContent(response.getEntity());
				}

				if (statusCode == 200 && type == GET && enableHttpCaching) {
					Header etag = response.getFirstHeader("ETag");
					
					if (etag != null) {
						byte[] data2 = readContent(content);
						persisitEtagEntry(request, response, etag, data2);
						content = new ByteArrayInputStream(data2);
					}
				}
			}

			b = null;
			// Streaming resources get the raw stream; others get the body read to a string and
			// checked for an error object first.
			if(!requireStreaming()) {
				b = processNonStreamingMode(data, type, response, content,
						statusCode);
			}else {
				b = processStreamingMode(type, response, content, statusCode, b);
			}
		} catch (JSONException e) {
			AlertMeLog.e(TAG, "malformed server response!", e);
			b = BundleUtils.createErrorBundle("malformed server response");
		} catch (Exception e) {
			AlertMeLog.e(TAG, "Failed sending request!", e);
			b = BundleUtils.createErrorBundle("network_error");
		} finally {
			// Runs on every exit, including the early relogin returns. Connections idle for at
			// least a second are closed, and a cursor still open is closed.
			client.getConnectionManager().closeIdleConnections(1, TimeUnit.SECONDS);
			if (cache != null && !cache.isClosed()) {
				cache.close();
			}
		}
		return b;
	}
	
	/**
	 * The b argument is only the result for an unknown type. The hook must finish with the stream
	 * before returning, since the entity is consumed afterwards.
	 */
	protected Bundle processStreamingMode(int type, HttpResponse response,
			InputStream content, int statusCode, Bundle b) throws IOException {
		switch (type) {
		case GET:
			b = processGetResponseStreaming(statusCode, content);
			break;
		case POST:
			b = processPostResponseStreaming(statusCode, content);
			break;
		case PUT:
			b = processPutResponseStreaming(statusCode, content);
			break;
		case DELETE:
			b = processDeleteResponseStreaming(statusCode, content);			
			break;
		}
		if (response.getEntity() != null) {
			response.getEntity().consumeContent();
		}
		return b;
	}

	/**
	 * The whole body is read and the entity drained before parsing; a top-level object with an
	 * error section short-circuits the per-method hooks.
	 */
	protected Bundle processNonStreamingMode(Bundle data, int type,
			HttpResponse response, InputStream content, int statusCode)
			throws IOException, JSONException {
		Bundle b = null;
		String jsonResponse = null;
		if (content != null) {
			jsonResponse = getResponseBody(content);
			AlertMeLog.i("devlog", "jsonResponse: " + jsonResponse);
		}
		AlertMeLog.v(this.getClass().getSimpleName(), "processNonStreamingMode response: " + jsonResponse);

		if (response.getEntity() != null) {
			// TODO: check if this really works
			response.getEntity().consumeContent();
		}

		// Only objects are checked for an error section; array bodies go straight to the hooks.
		if (jsonResponse != null && jsonResponse.startsWith("{")) {
			JSONObject jo = new JSONObject(jsonResponse);

			// parse default errors
			if (jo.has(JSON_ERROR_SECTION)) {
				jo = jo.getJSONObject(JSON_ERROR_SECTION);
				// getString throws if reason is missing, which prepare reports as a malformed
				// server response.
				return b = BundleUtils.createErrorBundle(jo.getString(JSON_ERROR_REASON));
			}
		}

		switch (type) {
		case GET:
			b = processGetResponse(statusCode, jsonResponse, data);
			break;
		case POST:
			b = processPostResponse(statusCode, jsonResponse, data);
			break;
		case PUT:
			b = processPutResponse(statusCode, jsonResponse, data);
			break;
		case DELETE:
			b = processDeleteResponse(statusCode, jsonResponse, data);
			break;
		}
		return b;
	}

	/**
	 * Must be called once data2 holds the full body, because the entity is consumed here.
	 * content_length is the entity's reported length, which is -1 when unknown.
	 */
	protected void persisitEtagEntry(HttpRequestBase request,
			HttpResponse response, Header etag, byte[] data2)
			throws IOException {
		ContentValues values = new ContentValues();
		values.put("etag", etag.getValue());
		values.put("url", request.getURI().toString());
		values.put("content_length", response.getEntity().getContentLength());
		values.put("data", data2);
		response.getEntity().consumeContent();
		// Each call inserts a row through the content provider; loadEtagForUrl reads the first row
		// matching the URL.
		context.getContentResolver().insert(AlertMeSchema.contentUri(context,
				"http_etag"), values);
	}

	/**
	 * Dispatches on type to the subclass hook and passes the client along; an unknown type leaves
	 * the request null.
	 */
	protected HttpRequestBase prepareRequestBase(Bundle data, int type, RequestBuilder chainedBuilder) {
		HttpRequestBase request = null;
		switch (type) {
		case GET:
			request = prepareGetRequest(getHttpClient(), data, chainedBuilder);
			break;
		case POST:
			request = preparePostRequest(getHttpClient(), data, chainedBuilder);
			break;
		case PUT:
			request = preparePutRequest(getHttpClient(), data, chainedBuilder);
			break;
		case DELETE:
			request = prepareDeleteRequest(getHttpClient(), data, chainedBuilder);
			break;
		}
		return request;
	}

	/**
	 * Returns null when the caller should retry: either another thread changed the session id
	 * while this one waited for the lock, or tryRelogin succeeded. Otherwise returns an error
	 * bundle.
	 */
	protected Bundle attemptRelogin(Bundle data, int type,
			HttpRequestBase request) {
		Bundle b = null;
		String oldSessionId = userManager.getSessionId();

		boolean reloginFailed = false;
		synchronized (loginLock) {
			// The id is read before taking the lock; if it no longer matches, a concurrent relogin
			// already replaced the session and this thread just retries.
			if (oldSessionId == userManager.getSessionId()) {
				// attempt re-login if possible
				b = new Bundle();
				b.putBoolean(SESSION_KEY, true);
				b.putBoolean(DALConstants.PARAM_ERROR, true);

				boolean isInvalid = userManager.isInvalid();
				
				// Only a valid primary user logs in again here.
				if(!isInvalid && userManager.isPrimary()){
					b = tryRelogin();
				}

				if (isInvalid || !userManager.isPrimary()
						|| b != null && b.getBoolean(DALConstants.PARAM_ERROR, false)) {
					reloginFailed = true;
				}
				
				if (reloginFailed) {
					/*
					 * check if account was disabled
					 */
					String errorMessage = b
							.getString(DALConstants.PARAM_ERROR_MESSAGE);
					// A shutdown message sets the global shutdown flag; an authentication error
					// marks the user invalid, so later calls fail without logging in again.
					if (SessionResource.isIrisShutdown(errorMessage)){
						WidgetsHostActivity.isShutdown = true;
					}else if(!isInvalid && SessionResource.isAuthenticationError(errorMessage)){
						userManager.setInvalid(true);
					}
					return b;
				} else {
					b = null;
				}
			} else {
				// re-login error but session was changed just after scope entry
				b = null;
			}
		}
		return b;
	}

	/**
	 * Reads until end of stream in 8192-byte chunks; the stream is not closed.
	 */
	protected byte[] readContent(InputStream content) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int c = 0;

		while ((c = content.read(buf)) != -1) {
			bos.write(buf, 0, c);
		}
		return bos.toByteArray();
	}

	/**
	 * The caller owns the returned cursor and must close it. It is left on the first matching row,
	 * whose data blob prepare reads on a 304. An empty or missing etag adds no header.
	 */
	protected Cursor loadEtagForUrl(HttpRequestBase request, String url) {
		Cursor cache = context.getContentResolver().query(
				AlertMeSchema.contentUri(context, "http_etag"), null, "url = ?",
				new String[] { url }, null);
		String etagCached = null;
		if (cache.moveToFirst()) {
			etagCached = cache.getString(cache.getColumnIndex("etag"));
		}

		if (!TextUtils.isEmpty(etagCached)) {
			request.addHeader("If-None-Match", etagCached);
		}
		return cache;
	}

	/**
	 * Possible relogin on error
	 * 
	 * @return non-null error response bundle if login failed
	 */
	private Bundle tryRelogin() {
		// Credentials are chosen by role: a secondary user's own credentials, else the primary
		// credentials when this user is not primary, else the default username and password.
		AlertMeApplication application = AlertMeApplication.getApplication(context);
		UserManager userManager = application.getUserManager();

		boolean isTestDrive = userManager.isTestDrive();
		boolean isSecondary = !userManager.isPrimary();

		String username = userManager.getUsername();
		String password = userManager.getPassword();

		if (userManager.isSecondary()) {
			username = userManager.getSecondaryUserName();
			password = userManager.getSecondaryPassword();
		} else if (isSecondary) {
			username = userManager.getPrimaryUserName();
			password = userManager.getPrimaryPassword();
		}

		// Missing credentials fail, starting a test-drive login first for a test drive. A test
		// drive with credentials also fails, so test-drive sessions are never renewed here.
		if (username == null || password == null) {
			if (isTestDrive)
				userManager.loginTestDrive();
			return BundleUtils.createErrorBundle("Re-login failed! isTestDrive: "
					+ isTestDrive);
		}

		if (isTestDrive)
			return BundleUtils.createErrorBundle("Re-login failed! isTestDrive: " + isTestDrive);

		SessionResource sr = new SessionResource(context);
		Bundle b = new Bundle();
		b.putString("username", username);
		b.putString("password", password);
		b.putString("caller", "android");

		// First session call, sent with username, password and caller.
		b = sr.post(b);

		if (b.getBoolean(DALConstants.PARAM_ERROR, false)) {
			String errorMessage = b.getString(DALConstants.PARAM_ERROR_MESSAGE);
			Bundle bundle = BundleUtils.createErrorBundle(errorMessage);
			bundle.putBoolean(SESSION_KEY, true);
			return bundle;
		} else {
			// A non-primary user needs a second session call carrying its user id and request_id
			// 2; the session id is then taken from that second reply.
			if (isSecondary) {
				Bundle request = new Bundle();
				request.putString("userId", String.valueOf(userManager.getUserId()));
				request.putInt("request_id", 2);

				request.putString("username", userManager.getUsername());
				sr = new SessionResource(context);
				b = sr.post(request);

				if (b.getBoolean(DALConstants.PARAM_ERROR, false)) {
					String errorMessage = b.getString(DALConstants.PARAM_ERROR_MESSAGE);
					Bundle bundle = BundleUtils.createErrorBundle(errorMessage);
					bundle.putBoolean(SESSION_KEY, true);
					return bundle;
				}
			}
			// Storing ApiSession changes the session id, which lets threads waiting in
			// attemptRelogin skip their own relogin.
			String apiSession = b.getString("ApiSession");
			userManager.setSessionId(apiSession);
			b = null;
		}
		// all is ok, return null
		return null;
	}

	// Methods to override if supported by resource:
	protected HttpRequestBase prepareGetRequest(HttpClient client, Bundle data, RequestBuilder chainedBuilder) {
		// Default for each prepare hook: a resource that does not override it throws Error, which
		// prepare's catch blocks do not handle, so it reaches the caller.
		throw new Error("method not supported by this resource!");
	}

	protected HttpRequestBase prepareDeleteRequest(HttpClient client, Bundle data, RequestBuilder chainedBuilder) {
		throw new Error("method not supported by this resource!");
	}

	protected HttpRequestBase preparePostRequest(HttpClient client, Bundle data, RequestBuilder chainedBuilder) {
		throw new Error("method not supported by this resource!");
	}

	protected HttpRequestBase preparePutRequest(HttpClient client, Bundle data, RequestBuilder chainedBuilder) {
		throw new Error("method not supported by this resource!");
	}

	/**
	 * Streaming hooks default to a null result.
	 */
	protected Bundle processGetResponseStreaming(int code, InputStream httpEntity) {
		return null;
	}

	protected Bundle processPutResponseStreaming(int code, InputStream httpEntity) {
		return null;
	}

	protected Bundle processDeleteResponseStreaming(int code, InputStream httpEntity) {
		return null;
	}

	protected Bundle processPostResponseStreaming(int code, InputStream body) {
		return null;
	}

	/**
	 * Bodies that are empty, or start with neither { nor [, give ERROR_RESPONSE_MSG; otherwise the
	 * first character picks JSONObject or JSONArray parsing.
	 */
	protected Bundle processGetResponse(int code, String response, Bundle requestBundle) throws JSONException {
		Bundle res = null;
		if (!isResponseValid(response)) {
			res = BundleUtils.createErrorBundle(ERROR_RESPONSE_MSG);
		} else if (isResponseObject(response)) {
			JSONObject jo = new JSONObject(response);
			res = parseResponse(jo, PARSE_DEFAULT);
		} else {
			JSONArray ja = new JSONArray(response);
			res = parseResponse(ja, PARSE_DEFAULT);
		}
		return res;
	}

	/**
	 * Checks only the first character, so a body with a leading space, such as " {}", counts as
	 * invalid.
	 */
	protected boolean isResponseValid(String response) {
		return (!TextUtils.isEmpty(response) && (isResponseObject(response) || isResponseArray(response)));
	}

	protected boolean isResponseObject(String response) {
		return (response.startsWith("{"));
	}

	protected boolean isResponseArray(String response) {
		return (response.startsWith("["));
	}

	/**
	 * The array overload ignores parseCode and stores the array under arrayData.
	 */
	public Bundle parseResponse(JSONArray jsonObject, int parseCode) throws JSONException {
		return parseJsonArray(jsonObject);
	}

	/**
	 * A top-level array ["a","b"] becomes arrayData.count=2, arrayData.0="a" and arrayData.1="b".
	 */
	public static Bundle parseJsonArray(JSONArray jsonObject) throws JSONException {
		Bundle bundle = new Bundle();
		convertNonPrimitiveType(bundle, ARRAY_DATA_KEY, jsonObject);
		return bundle;
	}

	public Bundle parseResponse(JSONObject jsonObject, int parseCode) throws JSONException {
		Bundle bundle = new Bundle();
		convertToBundle(bundle, jsonObject);

		/*
		 * Put entire object. This is for all sub-classes that parse json themselves
		 */
		String json = jsonObject.toString();
		// Put after conversion, so a top-level key named json in the object is overwritten by the
		// full text.
		bundle.putString("json", json);
		return bundle;
	}

	/**
	 * Primitive values keep their keys; objects become nested Bundles and arrays are flattened
	 * under dotted keys.
	 */
	public static void convertToBundle(Bundle bundle, JSONObject jsonObject) throws JSONException {
		Iterator<String> keysIterator = jsonObject.keys();
		while (keysIterator.hasNext()) {
			String key = keysIterator.next();
			Object value = jsonObject.get(key);
			if ((value instanceof JSONArray) || (value instanceof JSONObject)){
				convertNonPrimitiveType(bundle, key, value);
			}else {
				convertPrimitiveType(bundle, key, value);
			}
		}
	}
	
	
	/**
	 * Arrays are flattened into the same bundle rather than nested: {"a":[1,{"b":"x"}]} gives
	 * a.count=2, a.0=1 and a nested bundle a.1 holding b="x". An inner array at a.0 would give
	 * a.0.count, a.0.0 and so on.
	 */
	private static void convertNonPrimitiveType(Bundle bundle, String key, Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject jsonValue = (JSONObject) value;
			Bundle nested = new Bundle();
			convertToBundle(nested, jsonValue);
			bundle.putBundle(key, nested);
		}

		if (value instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray) value;
			int count = jsonArray.length();
			bundle.putInt(key + ".count", count);
			for (int i = 0; i < count; i++) {
				Object nestedValue = jsonArray.get(i);
				String nestedKey = key + "." + i;
				if((nestedValue instanceof JSONArray) || (nestedValue instanceof JSONObject)){
				convertNonPrimitiveType(bundle, nestedKey, nestedValue);
				}else {
					convertPrimitiveType(bundle, nestedKey, nestedValue);
				}
			}
		}
	}
	
	
	/**
	 * Only Boolean, Double, Integer, Long and String are stored; anything else, such as
	 * JSONObject.NULL, is dropped and its key is absent.
	 */
	private static void convertPrimitiveType(Bundle bundle, String key, Object value) {
		if (value instanceof Boolean) {
			bundle.putBoolean(key, (Boolean) value);
		}

		if (value instanceof Double) {
			bundle.putDouble(key, (Double) value);
		}

		if (value instanceof Integer) {
			bundle.putInt(key, (Integer) value);
		}

		if (value instanceof Long) {
			bundle.putLong(key, (Long) value);
		}

		if (value instanceof String) {
			bundle.putString(key, (String) value);
		}
	}

	/**
	 * POST defaults to an empty success bundle, whatever the status.
	 */
	protected Bundle processPostResponse(int code, String body, Bundle requestBundle) throws JSONException {
		return new Bundle();
	}

	/**
	 * PUT succeeds only on 200 or 204; other statuses give the default error bundle.
	 */
	protected Bundle processPutResponse(int code, String body, Bundle requestBundle) throws JSONException {
		if(code == 204 || code == 200 ){
			return new Bundle();
		}
		return BundleUtils.createErrorBundle();
	}

	protected Bundle processDeleteResponse(int code, String body, Bundle requestBundle) throws JSONException {
		// DELETE defaults to an empty success bundle, whatever the status.
		return new Bundle();
	}

	// utils
	private HttpClient getHttpClient() {
		// The client comes from HttpClientFactory and is never shut down here; prepare only closes
		// its idle connections.
		return HttpClientFactory.getInstance();
	}
	
	protected RequestBuilder getChainedRequestBuilder(Bundle data, int method, String pathElement) {
		// The default builder holds only the base path. data is unused here, but overrides can use
		// it to add path elements or parameters.
		return new RequestBuilder(pathElement, method);
	}

	/**
	 * The body is decoded as UTF-8, the encoding the server uses for its JSON.
	 */
	private String getResponseBody(InputStream is) throws IOException {
		String charset = "UTF-8";
		// Closing the reader in the finally block also closes the wrapped stream.
		Reader reader = new InputStreamReader(is, charset);
		StringBuilder buffer = new StringBuilder();

		try {
			char[] tmp = new char[1024];
			int l;
			while ((l = reader.read(tmp)) != -1) {
				buffer.append(tmp, 0, l);
			}
		} finally {
			reader.close();
		}
		return buffer.toString();
	}
	
	protected String[] jsonArrayToStringArray(JSONArray jo) throws JSONException {
		String[] rv = new String[jo.length()];
		for (int i = 0; i < jo.length(); i++) {
			// Each element is stringified, so [1,"a",true] gives "1", "a" and "true".
			rv[i] = jo.get(i).toString();
		}
		return rv;
	}
	
	/**
	 * Default is to require authentication for requests
	 *
	 * @return if this method requires user session
	 */
	protected boolean requiresAuth() {
		// When false, a 401 reaches the process hooks without a relogin attempt.
		return true;
	}

    public static Double tryGetDouble(Object value) {
        return tryGetDouble(value, (double)0);
    }

    public static Double tryGetDouble(Object value, double def) {
        // Null and unsupported types give def; numbers widen to double and strings are parsed, so
        // "3.5" gives 3.5 and "abc" gives def.
        return value == null ? def
                : value instanceof Double ? (Double) value
                : value instanceof Integer ? (double) ((Integer) value).intValue()
                : value instanceof Long ? (double) ((Long) value).longValue()
                : value instanceof Float ? (double) ((Float) value).floatValue()
                : value instanceof String ? tryParse((String)value, def)
                : def;
    }

    private static double tryParse(String value, double def) {
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    public static long tryGetLong(Object value) {
        return tryGetLong(value, 0);
    }
    public static long tryGetLong(Object value, long def) {
        // Only Integer and Long convert; a String or Double gives def, so tryGetLong("7") is 0.
        return value == null ? def
                : value instanceof Integer ? (long) ((Integer) value).intValue()
                : value instanceof Long ? ((Long) value).longValue()
                : def;
    }

    public static int tryGetInteger(Object value) {
        return tryGetInteger(value, 0);
    }

    public static int tryGetInteger(Object value, int def) {
        // Integer values and integer strings convert; a Long, a Double or "7.5" gives def.
        return value == null ? def
                : value instanceof Integer ? ((Integer) value).intValue()
                : value instanceof String ? tryParseInt((String)value, def)
                : def;
    }

    private static int tryParseInt(String value, int def) {
        try {
            return Integer.parseInt(value.toString());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

	/****************************************************************************
	 * 
	 *  HELPER CLASSES
	 *      
	 ****************************************************************************/
    
	/**
	 * Builds an HTTP request from a base path, path elements, path parameters
	 * and request parameters.
	 */
	protected class RequestBuilder {
		/**
		 * Path elements are appended after the base path in insertion order.
		 */
		private ArrayList<String> mPathElements = new ArrayList<String>();
		/**
		 * Maps each key to a list, so repeated keys keep every value: adding a=1 then a=2 sends
		 * a=1&a=2.
		 */
		private HashMap<String, ArrayList<String>> mRequestParameters = new HashMap<String, ArrayList<String>>();
		/**
		 * Keys are stored without the colon; getPath replaces each :key placeholder with its
		 * value.
		 */
		private HashMap<String, String> mPathParameters = new HashMap<String, String>();
		private final String mPath;
		private final int mMethod;

		private static final String COLON = ":";

		/**
		 * of is the base path appended to the server URL; method is one of the GET to DELETE
		 * constants and decides what build creates.
		 */
		public RequestBuilder(String of, int method) {
			super();
			this.mPath = of;
			this.mMethod = method;
		}

		public RequestBuilder addPathElement(String element) {
			mPathElements.add(element);
			return this;
		}

		public RequestBuilder addPathParameter(String key, String value) {
			mPathParameters.put(key, value);
			return this;
		}

		public RequestBuilder addRequestParameter(String key, String value) {
			// Appends rather than replaces, so calling twice with the same key sends both values.
			ArrayList<String> list = mRequestParameters.get(key);
			if (list == null) {
				list = new ArrayList<String>();
				mRequestParameters.put(key, list);
			}

			list.add(value);
			return this;
		}

		public HashMap<String, ArrayList<String>> getRequestParameters() {
			// Shallow copy: the map is new, but the value lists are shared with the builder.
			return (HashMap<String, ArrayList<String>>) mRequestParameters.clone();
		}

		public  String getPath() {
			UserManager userManager = AlertMeApplication.getApplication(BaseResource.this.context)
					.getUserManager();

			// Builds server URL, then base, then elements, then swaps placeholders: base
			// /users/:id with element /devices and parameter id=42 gives
			// <server>/users/42/devices. Null values leave their placeholder in place.
			StringBuilder path = new StringBuilder(userManager.getServerUrl());
			path.append(mPath);

			for (String element : mPathElements) {
				path.append(element);
			}

			String sPath = path.toString();

			// replace path parameters
			for (Map.Entry<String, String> parameter : mPathParameters.entrySet()) {
				if (parameter.getValue() != null) {
					sPath = sPath.replace(COLON + parameter.getKey(), parameter
							.getValue());
				}
			}
			return sPath;
		}

		public HttpRequestBase build() {
			HttpRequestBase request = null;
			String path = getPath();
			// GET carries parameters in the query string; POST and PUT carry them as a UTF-8 form
			// body. HttpDelete cannot enclose an entity, so DELETE sends no parameters, and an
			// unknown method returns null.
			if (mMethod == GET) {
				path = appendUrlParams(path);
				request = new HttpGet(path);
			}

			if (mMethod == POST) {
				request = new HttpPost(path);
			}

			if (mMethod == PUT) {
				request = new HttpPut(path);
			}

			if (mMethod == DELETE) {
				request = new HttpDelete(path);
			}

			try {
				if (request instanceof HttpEntityEnclosingRequestBase && !mRequestParameters.isEmpty()) {
					HttpEntityEnclosingRequestBase httpEntityRequest = (HttpEntityEnclosingRequestBase) request;
					List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
					for (Map.Entry<String, ArrayList<String>> currEntry : mRequestParameters.entrySet()) {
						ArrayList<String> values = currEntry.getValue();
						if (values != null) {
							for (String val : values) {
								httpParams.add(new BasicNameValuePair(currEntry.getKey(), val));
							}
						} else {
							httpParams.add(new BasicNameValuePair(currEntry.getKey(), null));
						}
					}
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(httpParams, "UTF-8");
					httpEntityRequest.setEntity(entity);
				}
			} catch (Exception ex) {
			}
			return request;
		}

		private String appendUrlParams(String url) {
			// Adds ? unless the URL already ends with it, then the encoded pairs joined by &; with
			// no parameters the URL is returned unchanged.
			if (!mRequestParameters.isEmpty()) {

				if (!url.endsWith("?")) {
					url += "?";
				}

				List<NameValuePair> params = new LinkedList<NameValuePair>();
				for (Map.Entry<String, ArrayList<String>> currEntry : mRequestParameters
						.entrySet()) {
					ArrayList<String> values = currEntry.getValue();
					if (values != null) {
						for (String val : values) {
							params.add(new BasicNameValuePair(currEntry.getKey(), val));
						}
					} else {
						params.add(new BasicNameValuePair(currEntry.getKey(), null));
					}
				}

				url += URLEncodedUtils.format(params, "utf-8");
			}
			return url;
		}
	}
}
