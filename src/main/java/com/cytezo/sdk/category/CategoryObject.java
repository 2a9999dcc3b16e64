package com.cytezo.sdk.category;

import java.io.Serializable;
import java.util.Iterator;

/**
 *    This Object holds a individual category.  It uses two arrays, one for the
 *    keys and one for the values.
 *    
 *    The Key should be found using the variables defined within the class that
 *    extends this one.
 *    
 *    For example, if the key was "id" then you need to search the keys array
 *    to see what position "id" is in, let's say that the
 *    string "id" is at position 1 in the CATEGORY_KEYS array, then the value
 *    at position 1 in the values array has the value.
 */

public abstract class CategoryObject implements Iterator<String>,
	Iterable<String>, Serializable
{
	/**
	 * The serialVersionUID is a universal version identifier 
	 * for a Serializable class. Deserialization uses this 
	 * number to ensure that a loaded class corresponds exactly 
	 * to a serialized object. If no match is found, then an 
	 * InvalidClassException is thrown.
	 */
	private static final long serialVersionUID = -9104364547874037378L;
	/**
	 * Counter to make it easier to iterate through a holder of
	 * this object
	 */
	private int index = 0;
	/**
	 * The path to the Icon Image file (must be stored within the application cache)
	 */
	private String internalPathToImage = null;
	
	/**
	 * This is the list of keys the object will use.
	 */
	private final String[] CATEGORY_KEYS;
	/**
	 * This array is the values that correspond to the keys above.
	 */
	private String[] categoryValues;
	
	
	
	/**
	 * The keys come from the extending class.
	 */
	{
		// This runs before any subclass constructor or field initializer, so initCategoryKeys must
		// not read subclass instance fields. The subclasses here return static constants.
		// Deserialization skips this block and restores the stored arrays instead.
		CATEGORY_KEYS = initCategoryKeys();
		categoryValues = new String[CATEGORY_KEYS.length];
	}
	
	/**
	 * Function to return the key array that corresponds
	 * to the value array values in order
	 * @return a string array that contains the CategoryObject's keys
	 */
	protected abstract String[] initCategoryKeys();
	
	/**
	 * Returns true if the keys array contains a key that equals the key, keep in mind
	 * this is not case specific
	 * @param key key to search to see if it equals the key string
	 * @return true if the array contains the key passed in
	 */
	public boolean containsKey(String key)
	{
		boolean result = false;
		// Unlike put and get, this ignores case, so containsKey("ID") can be true while get("ID")
		// returns null.
		for (int i = 0; i < CATEGORY_KEYS.length; i++)
		{
			if (CATEGORY_KEYS[i].equalsIgnoreCase(key))
			{
				result = true;
				break; 
			}
		}
		return result;
	}
	
	/**
	 * Returns true if the values array contains a value that equals the value, keep in mind
	 * this is not case specific
	 * @param value value to search to see if it equals the value string
	 * @return true if the array contains the value passed in
	 */
	public boolean containsValue(String value)
	{
		boolean result = false;
		for (int i = 0; i < CATEGORY_KEYS.length; i++)
		{
			// Unset slots are null and are skipped, so a null argument always gives false.
			if (categoryValues[i] != null && categoryValues[i].equalsIgnoreCase(value))
			{
				result = true;
				break; 
			}
		}
		return result;
	}
	
	/**
	 * The number of key value pairs this object can store.
	 * @return the array length of the CATEGORY_KEYS array
	 */
	public int size()
	{
		return CATEGORY_KEYS.length;
	}
	
	/**
	 * Puts the value in the array at the location that the key maps to.
	 * @param key the key to put a value in
	 * @param value the value to put into the array at the key's index
	 * @return true if successful put or 
	 * 	false if the key doesn't exits in the key array
	 */
	public boolean put(String key, String value)
	{
		boolean result = false;
		for (int i = 0; i < CATEGORY_KEYS.length; i++)
		{
			// This needs an exact, case-sensitive match. An unknown key leaves all values
			// unchanged.
			if (CATEGORY_KEYS[i].equals(key))
			{
				categoryValues[i] = value;
				result = true;
				break; 
			}
		}
		
		return result;
	}
	
	/**
	 * Retrieves the value at the location within the key array that the
	 * passed in key is located.
	 * @param key the key in which to get a value for
	 * @return the value that is related to the value at the key position,
	 * 	or, if no key exists, then will return null.
	 */
	public String get(String key)
	{
		String value = null;
		for (int i = 0; i < CATEGORY_KEYS.length; i++)
		{
			if (CATEGORY_KEYS[i].equals(key))
			{
				value = categoryValues[i];
				break; 
			}
		}
		return value;
	}
	
	/**
	 * Returns true if there are more keys in the keys array.
	 * At the end the index is reset so the keys can be iterated again.
	 * @return true if there are more keys in the array.
	 */
	public boolean hasNext()
	{
		boolean hasNext = false;
		// The object is its own iterator and keeps a single index. Reaching the end resets it to 0
		// for the next loop. A loop left early leaves the index where it stopped, and nested loops
		// over the same object interfere with each other.
		if (index < CATEGORY_KEYS.length)
			hasNext = true;
		else
			index = 0;
		return hasNext;
	}
	
	/**
	 * Returns the next key in the keys array
	 * @return the next key in the keys array
	 */
	public String next()
	{
		// Called past the end, this throws ArrayIndexOutOfBoundsException rather than
		// NoSuchElementException.
		return CATEGORY_KEYS[index++];
	}
	
	/**
	 * Not Supported, does nothing
	 */
	public void remove()
	{
		
	}
	
	/**
	 * This Object can be used as an iterable object to iterate through the keys
	 * @return a new iterator over the keys with its own position
	 */
	public Iterator<String> iterator()
	{
		return new Iterator<String>()
		{
			private int position = 0;

			public boolean hasNext()
			{
				return position < CATEGORY_KEYS.length;
			}

			public String next()
			{
				return CATEGORY_KEYS[position++];
			}

			public void remove()
			{
				
			}
		};
	}
	
	/**
	 * Returns the list of keys
	 * @return the list of keys
	 */
	public String[] getKeys()
	{
		// This returns the internal array, so writing into it changes this object's keys.
		return CATEGORY_KEYS;
	}
	
	/**
	 * The current index
	 * @return the current index
	 */
	public int getIndex()
	{
		return index;
	}
	
	/**
	 * Creates a string representation of the category
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < CATEGORY_KEYS.length; i++)
		{
			sb.append( " Key " + i + ": " );
			sb.append(CATEGORY_KEYS[i] );
			sb.append( "; Value " + i + ": ");
			sb.append(categoryValues[i] );
			sb.append( "; \n");
		}
		return sb.toString();
	}
	
	public String getInternalPathToImage() {
		return internalPathToImage;
	}

	public void setInternalPathToImage(String internalPathToImage) {
		this.internalPathToImage = internalPathToImage;
	}

}
