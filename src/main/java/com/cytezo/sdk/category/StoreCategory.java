package com.cytezo.sdk.category;

/**
 * StoreCategory is a class meant to store all of the categories from the store server
 *
 */
public class StoreCategory extends CategoryObject
{
	/**
	 * The serialVersionUID is a universal version identifier 
	 * for a Serializable class. Deserialization uses this 
	 * number to ensure that a loaded class corresponds exactly 
	 * to a serialized object. If no match is found, then an 
	 * InvalidClassException is thrown.
	 */
	private static final long serialVersionUID = -5673582292371863271L;

	/**
	 * This is the key for the category id within the categories holder
	 */
	public final static String ID = "id";
	/**
	 * This is the key for the category display name within the categories holder
	 */
	public final static String DISPLAY_NAME = "display_name";
	/**
	 * This is the key for the category vendor within the categories holder
	 */
	public final static String VENDOR = "vendor";
	/**
	 * This is the key for the category icon_url within the categories holder
	 */
	public final static String ICON_URL = "icon_url";
	
	/**
	 * Returns the list of keys that make up this store category.
	 * @return a string array that contains the CategoryObject's keys
	 */
	@Override
	protected String[] initCategoryKeys()
	{
		// The array order fixes which value slot each key uses. Objects read back from a
		// serialized copy keep the keys they were written with, so a change here only affects
		// newly created objects.
		return new String[] {ID, DISPLAY_NAME, VENDOR, ICON_URL};
	}
	
}
