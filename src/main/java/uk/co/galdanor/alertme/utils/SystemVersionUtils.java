package uk.co.galdanor.alertme.utils;

import android.os.Build;

public class SystemVersionUtils {

	/**
	 * These values equal the platform API levels, so they compare directly with
	 * Build.VERSION.SDK_INT.
	 */
	public static final int GINGERBREAD = 9;
	public static final int GINGERBREAD_MR1 = 10;
	public static final String GINGERBREAD_MR1_RELEASE_2_3_6 = "2.3.6";
	public static final String GINGERBREAD_MR1_RELEASE_2_3_7 = "2.3.7";

	public static final int HONEYCOMB = 11;
	public static final int HONEYCOMB_MR1 = 12;

	public static final int ICE_CREAM_SANDWICH = 14;

	/**
	 * Return true if android.os.Build.VERSION.SDK_INT < version
	 * @param version
	 */
	public static boolean isVersionOlder(int version){
		return Build.VERSION.SDK_INT < version;
	}

	/**
	 * Return true if android.os.Build.VERSION.SDK_INT == version
	 * @param version
	 */
	public static boolean isVersionEquals(int version){
		return Build.VERSION.SDK_INT == version;
	}

	/**
	 * Return true if android.os.Build.VERSION.SDK_INT > version
	 * @param version
	 */
	public static boolean isVersionNewer(int version){
		return Build.VERSION.SDK_INT > version;
	}

	/**
	 * Return true if android.os.Build.VERSION.RELEASE starts with version
	 * @param version
	 */
	public static boolean isReleaseEquals(String version){
		return Build.VERSION.RELEASE.startsWith(version);
	}

	/**
	 * Return true if current app is running on SDK > GINGERBREAD_MR1, or on GINGERBREAD_MR1 with release 2.3.6 or 2.3.7
	 */
	public static boolean isVersionNewerGingerbread235(){
		boolean versionNewer = isVersionNewer(SystemVersionUtils.GINGERBREAD_MR1);
		boolean versionEquals = isVersionEquals(SystemVersionUtils.GINGERBREAD_MR1);
		boolean versionCorrectly = isReleaseEquals(SystemVersionUtils.GINGERBREAD_MR1_RELEASE_2_3_6) ||
								   isReleaseEquals(SystemVersionUtils.GINGERBREAD_MR1_RELEASE_2_3_7);
		
		// && binds tighter than ||, so this reads versionNewer || (versionEquals &&
		// versionCorrectly). API 11 passes with any release; API 10 passes only on 2.3.6 or 2.3.7,
		// so 2.3.5 fails.
		if(versionNewer || versionEquals && versionCorrectly){
			return true;
		}
		
		return false;
	}

}
