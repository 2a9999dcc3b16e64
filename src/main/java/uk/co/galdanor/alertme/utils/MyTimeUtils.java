package uk.co.galdanor.alertme.utils;

public class MyTimeUtils {

	/*
	 * current timestamp
	 */
	public static long getCurrentime(){
		return System.currentTimeMillis();
	}
	
	/*
	 * difference between current and old timestamps
	 */
	public static long getDifference(long timestamp, long oldtimestamp){
		// The result is negative when oldtimestamp is later, for example after the wall clock is
		// set back.
		return (timestamp-oldtimestamp);
	}
}
