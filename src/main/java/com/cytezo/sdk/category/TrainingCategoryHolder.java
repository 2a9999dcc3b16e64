package com.cytezo.sdk.category;

/**
 * This Object Class allows the training categories to be stored within an
 * object that can be easily serialized.
 *
 */
public class TrainingCategoryHolder extends CategoryObjectHolder
{
	/**
	 * The serialVersionUID is a universal version identifier 
	 * for a Serializable class. Deserialization uses this 
	 * number to ensure that a loaded class corresponds exactly 
	 * to a serialized object. If no match is found, then an 
	 * InvalidClassException is thrown.
	 */
	private static final long serialVersionUID = 8238419545324882074L;

	/**
	 * Constructor where the class sets the proper serialized file name.
	 */
	public TrainingCategoryHolder()
	{
		// This differs from the store holder's file name, so both holders can be persisted to the
		// cache directory side by side.
		serializedFileName = "training_category_holder";
	}

	@Override
	protected String initUpdateIdentifier() 
	{
		return "date_updated";
	}

	@Override
	protected String initArrayIdentifier() 
	{
		// Marks the start of the category array in the server reply. The store holder uses
		// "category" instead.
		return "training_set";
	}

	@Override
	public CategoryObject getNewCategoryObject() 
	{
		return new TrainingCategory();
	}

}
