/*
 * Maps a username to an API base URL. The constructor parses each configuration entry. An entry
 * without "@" becomes the default, and the rest split at "@" into a username prefix and a URL.
 * "/v5" is appended to every URL. getServerByUsername returns the URL of a matching prefix,
 * compared without case, or else the default. getUsernameClean strips that prefix.
 * getServerPrefixByUsername returns the text up to and including the first "&", without consulting
 * the map.
 */
package uk.co.galdanor.alertme.dal.cache;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

class ServerConfigurator {
	/**
	 * split() reads this as a regular expression. "@" has no special meaning there, so it splits
	 * literally.
	 */
	private static final String SEPARATOR = "@";
	private static final String PATTERN = "%s/v5";
	private static final String USERNAME_SEPARATOR = "&";

	private String mDefaultValue = null;
	private HashMap<String, String> mPrefixUrlMap = new HashMap<String, String>();

	// An entry without SEPARATOR is the default server; the others map a username prefix to a server.
	private String[] alertme_servers = new String[] {
		"https://api.prod.example",
		"JP&" + SEPARATOR + "https://api.region-jp.example",
		"ST&" + SEPARATOR + "https://api.staging.example",
		"TEST&" + SEPARATOR + "https://api.test.example",


		"XEN1" + USERNAME_SEPARATOR + SEPARATOR + "https://api.devhost1.example",
		"vm7" + USERNAME_SEPARATOR + SEPARATOR + "https://api.devhost2.example",
		"vm10" + USERNAME_SEPARATOR + SEPARATOR + "https://api.devhost3.example",
		"XEN4" + USERNAME_SEPARATOR + SEPARATOR + "https://secure.devhost4.example",

		"vm13" + USERNAME_SEPARATOR + SEPARATOR + "http://api.devhost5.example",
		"vmipamp" + ";" + SEPARATOR + "http://10.221.183.40",
		"vm39" + USERNAME_SEPARATOR + SEPARATOR + "http://secure.node39.example",
		"vm36" + USERNAME_SEPARATOR + SEPARATOR + "http://secure.node36.example",
		"vm37" + USERNAME_SEPARATOR + SEPARATOR + "http://secure.node37.example",
		"vm58" + USERNAME_SEPARATOR + SEPARATOR + "http://secure.node58.example",
		"vm52" + USERNAME_SEPARATOR + SEPARATOR + "http://secure.node52.example",
		"vm53" + USERNAME_SEPARATOR + SEPARATOR + "http://secure.node53.example",
		"vm43" + USERNAME_SEPARATOR + SEPARATOR + "http://secure.node43.example",
		"vm62" + USERNAME_SEPARATOR + SEPARATOR + "http://secure.node62.example",
		"vm63" + USERNAME_SEPARATOR + SEPARATOR + "http://secure.node63.example",
		"vm65" + USERNAME_SEPARATOR + SEPARATOR + "http://secure.node65.example",
		"vm40" + USERNAME_SEPARATOR + SEPARATOR + "http://secure.node40.example",
		"vm76" + USERNAME_SEPARATOR + SEPARATOR + "http://secure.node76.example",
		"vm77" + USERNAME_SEPARATOR + SEPARATOR + "http://secure.node77.example",
		"vm08" + USERNAME_SEPARATOR + SEPARATOR + "http://secure.node08.example",
		"vm06" + USERNAME_SEPARATOR + SEPARATOR + "http://secure.node06.example",
		"vm80" + USERNAME_SEPARATOR + SEPARATOR + "http://secure.node80.example",
		"vm70" + USERNAME_SEPARATOR + SEPARATOR + "http://secure.node70.example",

		"A1" + USERNAME_SEPARATOR + SEPARATOR + "https://mobile1.example",
		"A2" + USERNAME_SEPARATOR + SEPARATOR + "https://mobile2.example",
		"A3" + USERNAME_SEPARATOR + SEPARATOR + "https://mobile3.example",
		"A4" + USERNAME_SEPARATOR + SEPARATOR + "https://mobile4.example",
		"A5" + USERNAME_SEPARATOR + SEPARATOR + "https://mobile5.example",
		"A6" + USERNAME_SEPARATOR + SEPARATOR + "https://mobile6.example",
		"A7" + USERNAME_SEPARATOR + SEPARATOR + "https://mobile7.example",
		"A8" + USERNAME_SEPARATOR + SEPARATOR + "https://mobile8.example",
		"A9" + USERNAME_SEPARATOR + SEPARATOR + "https://mobile9.example",
		"jl"+ USERNAME_SEPARATOR  + SEPARATOR + "https://api.node52.example",
		"vapi13" + USERNAME_SEPARATOR + SEPARATOR + "http://10.221.183.70",
		"vapi58" + USERNAME_SEPARATOR + SEPARATOR + "http://10.221.78.70",
		"vapi62" + USERNAME_SEPARATOR + SEPARATOR + "http://10.221.82.70",
		"vapi63" + USERNAME_SEPARATOR + SEPARATOR + "http://10.221.83.70",
		"vapi4-1" + USERNAME_SEPARATOR + SEPARATOR + "http://10.221.101.70"
	};

	/**
	 * Holds only the default server. With this list there would be no prefix entries.
	 */
	private String[] alertme_servers_production = new String[] {
			"https://api.prod.example"
	};

	/**
	 * Selects which list the constructor parses.
	 */
	private String[] mConfiguration = alertme_servers;

	ServerConfigurator(Context ctx) {

		for (String serverConfiguration: mConfiguration) {
			// If several entries lack "@", the last one parsed becomes the default.
			if (!serverConfiguration.contains(SEPARATOR)) {
				mDefaultValue = String.format(PATTERN, serverConfiguration);
			} else {
				String[] configSplit = serverConfiguration.split(SEPARATOR);
				mPrefixUrlMap.put(configSplit[0], String.format(PATTERN, configSplit[1]));
			}
		}

		// The setting alertme.server (a base URL) points the default server at another one, e.g. a local stand-in.
		String localServer = System.getProperty("alertme.server");
		// The override is applied after the loop, so it wins over the listed default. Prefix
		// entries are left alone.
		if (localServer != null) {
			mDefaultValue = String.format(PATTERN, localServer);
		}
	}

	String getServerByUsername(String username) {
		if (username != null) {

			// HashMap order is unspecified. If one key were a prefix of another, which one matched
			// would be undefined.
			for (Map.Entry<String, String> entry: mPrefixUrlMap.entrySet()) {
				// "jp&user" matches key "JP&", since both sides are lower-cased, and gets the
				// region-jp URL.
				if (username.toLowerCase().startsWith(entry.getKey().toLowerCase())) {
					return entry.getValue();
				}
			}
		}

		return mDefaultValue;
	}

	String getUsernameClean(String username) {
		if (username != null) {

			for (Map.Entry<String, String> entry: mPrefixUrlMap.entrySet()) {
				String key = entry.getKey();
				if (username.toLowerCase().startsWith(key.toLowerCase())) {
					// Cuts by the key's length and keeps the rest as typed. "JP&user" becomes
					// "user". Names with no matching prefix come back unchanged.
					username = username.substring(key.length());
					break;
				}
			}
		}

		return username;
	}

	String getServerPrefixByUsername(String username) {
		String res = null;

		if (username != null) {

			int index = username.indexOf(USERNAME_SEPARATOR);
			if (index != -1) {
				// Includes the "&". "vm7&x" gives "vm7&", while "vmipamp;x" gives null because it
				// has no "&".
				res = username.substring(0, index + 1);
			}
		}

		return res;
	}
}
