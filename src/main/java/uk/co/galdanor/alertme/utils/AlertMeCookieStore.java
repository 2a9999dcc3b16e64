/*
 * Implements the HttpClient CookieStore on a private SharedPreferences file, persisting only the
 * cookie named ApiSession as separate value, path, domain and expiry entries. getCookies rebuilds
 * that one cookie from the value, domain and path. The stored expiry is used only by clearExpired.
 */
package uk.co.galdanor.alertme.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

import uk.co.galdanor.alertme.AlertMeApplication;

/**
 * This class is responsible for storing cookies in a private file.  Currently it is
 * only configured to store the Api session cookie.
 * 
 *
 */
public class AlertMeCookieStore implements CookieStore {

	private static final String COOKIES_FILE = "cookies";
	
	private static final String API_SESSION = "ApiSession";
	
	private static final String SESSION_VALUE = "session_value";
	private static final String SESSION_PATH = "session_path";
	private static final String SESSION_DOMAIN = "session_domain";
	private static final String SESSION_EXPIRY = "session_expiry";
	
	private SharedPreferences mPreferences;
	
	public AlertMeCookieStore(AlertMeApplication application) {
		mPreferences = application.getSharedPreferences(COOKIES_FILE,
				Context.MODE_PRIVATE);
	}
	
	@Override
	public void addCookie(Cookie cookie) {
		// Cookies with any other name are dropped without being stored.
		if (API_SESSION.equals(cookie.getName())) {
			Editor editor = mPreferences.edit();
			editor.putString(SESSION_VALUE, cookie.getValue());
			editor.putString(SESSION_PATH, cookie.getPath());
			editor.putString(SESSION_DOMAIN, cookie.getDomain());
			// A cookie without an expiry date writes no expiry entry, so any expiry already stored
			// stays.
			if (cookie.getExpiryDate() != null)
				editor.putLong(SESSION_EXPIRY, cookie.getExpiryDate().getTime());
			editor.commit();
		}
	}

	@Override
	public void clear() {
		// Removes every entry in the file, not only the session keys.
		mPreferences.edit().clear().commit();
	}

	@Override
	public boolean clearExpired(Date date) {
		// -1 marks that no expiry is stored. With an expiry of 1000 and a date of 2000 the store
		// is cleared and true is returned. An expiry equal to the date is kept.
		long exp = mPreferences.getLong(SESSION_EXPIRY, -1);
		if (exp != -1 && exp < date.getTime()) {
			clear();
			return true;
		}
		return false;
	}

	@Override
	public List<Cookie> getCookies() {
		final List<Cookie> cookies = new ArrayList<Cookie>();
		
		String value = mPreferences.getString(SESSION_VALUE, null);
		// Without a stored value the list is empty.
		if (value != null) {
			// The rebuilt cookie gets no expiry date.
			BasicClientCookie cookie = new BasicClientCookie(API_SESSION, value);
			cookie.setDomain(mPreferences.getString(SESSION_DOMAIN, null));
			cookie.setPath(mPreferences.getString(SESSION_PATH, null));
			cookies.add(cookie);
		}
		
		return cookies;
	}

}
