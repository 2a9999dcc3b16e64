/*
 * Receives category fetch results: a success flag, the requested type, the parsed holder or null,
 * and any error.
 */
package com.cytezo.sdk;

import com.cytezo.sdk.category.CategoryObjectHolder;
import com.cytezo.sdk.vocalize.VocalizeEnum;

public interface CategoryCallback
{
	public void onCategoryResultsReturned(boolean result, VocalizeEnum.CategoryType type, CategoryObjectHolder categories, Throwable t);
}
