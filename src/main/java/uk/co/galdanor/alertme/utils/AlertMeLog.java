/*
 * Offers log methods named like Android's Log (i, d, w, e, v, each with and without a Throwable)
 * whose bodies are all empty, so every call compiles but writes nothing.
 */
package uk.co.galdanor.alertme.utils;

/**
 * Wrapper class for Log calls
 * 
 *
 */
public class AlertMeLog {

	/**
	 * As a static final boolean, code guarded by if (DEBUG) is left out at compile time.
	 */
	public static final boolean DEBUG = false;

	public static void i(String tag, String msg) {
	}

	public static void i(String tag, String msg, Throwable tr) {
	}

	public static void d(String tag, String msg) {
	}

	public static void d(String tag, String msg, Throwable tr) {
	}

	public static void w(String tag, String msg) {
	}

	public static void w(String tag, String msg, Throwable tr) {
	}

	public static void e(String tag, String msg) {
	}

	public static void e(String tag, String msg, Throwable tr) {
	}

	public static void v(String tag, String msg) {
	}

	public static void v(String tag, String msg, Throwable tr) {
	}
}
