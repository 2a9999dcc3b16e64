package com.cytezo.sdk.category;

/**
 * TrainingCategory is a class meant to store categories from the primary training/talk server
 *
 */
public class TrainingCategory extends CategoryObject
{
	/**
	 * The serialVersionUID is a universal version identifier 
	 * for a Serializable class. Deserialization uses this 
	 * number to ensure that a loaded class corresponds exactly 
	 * to a serialized object. If no match is found, then an 
	 * InvalidClassException is thrown.
	 */
	private static final long serialVersionUID = 2784162380441652570L;
	
	/**
	 * This is the key for the category id within the categories holder
	 */
	public final static String ID = "id";
	/**
	 * This is the key for the category display name within the categories holder
	 */
	public final static String NAME = "name";
	/**
	 * This is the key for the category set name within the categories holder
	 */
	public final static String SET_NAME = "setname";
	/**
	 * This is the key for the category label prefix within the categories holder
	 */
	public final static String LABEL_PREFIX = "labelprefix";
	/**
	 * This is the key for the category icon_url within the categories holder
	 */
	public final static String ICON_URL = "icon_url";
	
	
	/**
	 * Returns the list of keys that make up this training category.
	 * @return a string array that contains the CategoryObject's keys
	 */
	@Override
	protected String[] initCategoryKeys()
	{
		// Five keys give five value slots in this order. Serialized objects keep the keys they
		// were written with, so reordering here only affects new objects.
		return new String[] {ID, NAME, SET_NAME, LABEL_PREFIX, ICON_URL};
	}

}
