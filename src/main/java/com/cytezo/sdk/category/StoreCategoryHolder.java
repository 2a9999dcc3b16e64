package com.cytezo.sdk.category;

/**
 * This Object Class allows the store categories to be stored within an
 * object that can be easily serialized.
 *
 */
public class StoreCategoryHolder extends CategoryObjectHolder
{
	/**
	 * The serialVersionUID is a universal version identifier 
	 * for a Serializable class. Deserialization uses this 
	 * number to ensure that a loaded class corresponds exactly 
	 * to a serialized object. If no match is found, then an 
	 * InvalidClassException is thrown.
	 */
	private static final long serialVersionUID = 8126422405288403342L;

	/**
	 * Constructor where the class sets the proper serialized file name.
	 */
	public StoreCategoryHolder()
	{
		// This differs from the training holder's file name, so both can be stored in the cache
		// directory without one overwriting the other.
		serializedFileName = "store_categories";
	}

	@Override
	protected String initUpdateIdentifier() 
	{
		return "date_updated";
	}

	@Override
	protected String initArrayIdentifier() 
	{
		// Marks the start of the category array in the server reply. The training holder uses
		// "training_set" instead.
		return "category";
	}
	
	@Override
	public CategoryObject getNewCategoryObject()
	{
		return new StoreCategory();
	}

}
