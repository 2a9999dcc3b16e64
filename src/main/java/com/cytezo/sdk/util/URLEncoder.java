/*
 * Percent-encodes a string character by character: characters above 255 are dropped, reserved
 * punctuation and those above 127 become % plus lowercase hex, and the rest are copied. With
 * isPreEncoded set, space, % and + pass through unchanged.
 */
package com.cytezo.sdk.util;

/**
 * Contains our own URL encoder methods
 *
 */
public class URLEncoder
{
	public static String EncodeURLParm(String urlParm)
	{
		return EncodeURLParm(urlParm, false);
	}

	public static String EncodeURLParm(String urlParm, boolean isPreEncoded)
	{
		StringBuilder resultStr = new StringBuilder();
		
		for(char ch : urlParm.toCharArray())
		{
			if(isValid(ch))
			{
				if (isUnsafe(ch, isPreEncoded))
				{
					resultStr.append('%');
					// For example, a space gives %20 and é (233) gives %e9.
					resultStr.append(toHex(ch));
				}
				else
				{
					resultStr.append(ch);
				}
			}
		}

		return resultStr.toString();
	}

	private static String toHex(int ch)
	{
		return Integer.toHexString(ch > 255 ? ch - 8364 + 128 : ch);
	}

	private static boolean isValid(int ch)
	{
		return (ch >= 0 && ch <= 255);
	}

	private static boolean isUnsafe(char ch, boolean isPreEncoded)
	{
		String unsafeStr = isPreEncoded ? "$&,/" + ":;=?@<>#" : " %" + "$&+,/" + ":;=?@<>#" + "%";

		if (ch > 127 || ch < 0 || unsafeStr.indexOf(ch) >= 0)
		{
			return true;
		}
		return false;
	}
}
