package com.cytezo.sdk.category;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This Object Class allows for both training and store categories to be stored within an
 * object that can be easily serialized.
 *
 */
public abstract class CategoryObjectHolder implements Serializable
{
	/**
	 * The serialVersionUID is a universal version identifier 
	 * for a Serializable class. Deserialization uses this 
	 * number to ensure that a loaded class corresponds exactly 
	 * to a serialized object. If no match is found, then an 
	 * InvalidClassException is thrown.
	 */
	private static final long serialVersionUID = 5007655998424783008L;

	/**
	 * The categories held by this object
	 */
	protected List<CategoryObject> categoryObjects = null;

	/**
	 * The date the categories were last updated.
	 */
	private String lastUpdate = null;

	/**
	 * The name of this serialized object so when it's persisted to the cache dir
	 * a unique file name is used.  This should be initialized in the 
	 * construction of the extending class
	 */
	protected String serializedFileName = null;

	{
		// Initializers run in order: this list, then the two identifier fields, then the subclass
		// constructor. The abstract init methods are therefore called before any subclass field is
		// set, and must return constants. serializedFileName is still null at that point.
		categoryObjects = new ArrayList<CategoryObject>();	
	}


	//===========================================================
	// Define constants that may change 
	// based on the extending class.
	//===========================================================

	/**
	 * UPDATE_IDENTIFIER is the string that identifies the beginning of an object
	 */
	private final String UPDATE_IDENTIFIER = initUpdateIdentifier();

	/**
	 * ARRAY_IDENTIFIER is the string that marks 
	 * the beginning of the category array within 
	 * the JSON returned from the server
	 */
	private final String ARRAY_IDENTIFIER = initArrayIdentifier();

	/**
	 * Returns the string that marks 
	 * the beginning of the category array within 
	 * the JSON returned from the server
	 * @return the string that identifies the beginning of the JSON array containing the categories
	 */
	protected abstract String initArrayIdentifier();


	/**
	 * This Identifier is the token that marks the beginning of the object
	 * @return the string that identifies the beginning of the serialized object
	 */
	protected abstract String initUpdateIdentifier();
	
	/**
	 * Every category holder must have this function return a new CategoryObject Type.
	 * @return A new Object of the extending category
	 */
	public abstract CategoryObject getNewCategoryObject();

	/**
	 * @return the string that identifies the beginning of the serialized object
	 */
	public String getUpdateIdentifier()
	{
		return UPDATE_IDENTIFIER;
	}

	/**
	 * @return the string that identifies the beginning of the JSON array containing the categories
	 */
	public String getArrayIdentifier()
	{
		return ARRAY_IDENTIFIER;
	}

	/**
	 * Adds the category extracted to the holder's list
	 * @param tCategory a CategoryObject
	 */
	public void addCategoryToList(CategoryObject tCategory)
	{
		// Appends without checking for duplicates or for the category type.
		categoryObjects.add(tCategory);
	}

	/**
	 * @return date that the categories were last updated on the server
	 */
	public String getLastUpdate()
	{
		return lastUpdate;
	}

	/**
	 * Set the last updated value
	 * @param lastUpdate string representation of the Date
	 */
	public void setLastUpdate(String lastUpdate)
	{
		this.lastUpdate = lastUpdate;
	}

	/**
	 * The unique file name to class instance
	 */
	public String getSerializedFileName() 
	{
		return serializedFileName;
	}

	/**
	 * Returns the list of categories that this object maintains
	 * @return the list of categories that this object maintains
	 */
	public List<CategoryObject> getListOfCategoryObjects()
	{
		// Returns the live list; the caller's changes affect this holder.
		return categoryObjects;
	}

	/**
	 * Sets the list of categories that this object will maintain, this should
	 * probably only be used when internally deserializing the object
	 * @param list A list of CategoryObject's
	 */
	public void setListOfCategoryObjects(List<CategoryObject> list)
	{
		// The list is kept as given, not copied. A null list makes a later addCategoryToList throw
		// NullPointerException.
		categoryObjects = list;
	}

}
