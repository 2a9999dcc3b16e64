package com.cytezo.sdk.util;

import android.util.Log;

import com.cytezo.sdk.category.CategoryObject;
import com.cytezo.sdk.category.CategoryObjectHolder;

import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses JSON strings
 */
public class JSONParser {
    private static final String TAG = "JSONParser";

    /**
     * Gets the appropriate {@link com.cytezo.sdk.category.CategoryObjectHolder}.getCategoryArray from jsonObjectString
     * and converts it to an array of {@link com.cytezo.sdk.category.CategoryObject}
     */
    public static CategoryObjectHolder parse(String jsonObjectString, CategoryObjectHolder categoryHolder) throws JSONException{

        // Get JSONObject of the JSON string
        JSONObject jsonObject = new JSONObject(jsonObjectString);

        // Grab the returnObject return type (returnObject/returnError)
        String tempString = jsonObject.keys().next();
        // The top-level object is expected to hold a single wrapper key. An empty object makes
        // keys().next() throw NoSuchElementException, which is not a JSONException, out of this
        // method.
        jsonObject = jsonObject.getJSONObject(tempString);

        tempString = categoryHolder.getUpdateIdentifier();
        // Without the update key, the holder's existing LastUpdate stays unchanged.
        if(jsonObject.has(tempString))
            categoryHolder.setLastUpdate(jsonObject.getString(tempString));

        tempString = categoryHolder.getArrayIdentifier();
        if(jsonObject.has(tempString)){

            // Grab the category array in the returnObject
            JSONArray storeList = jsonObject.getJSONArray(tempString);

            for(int i=0; i<storeList.length(); i++){
                jsonObject = storeList.getJSONObject(i);

                CategoryObject catObj = categoryHolder.getNewCategoryObject();
                try{
                    // A key missing from an element makes getString throw JSONException, which
                    // ends the whole parse. Only NoSuchElementException skips just that element.
                    for(String key : catObj){
                        catObj.put(key, jsonObject.getString(key));
                    }

                    categoryHolder.addCategoryToList(catObj);
                }catch(NoSuchElementException e){
                    Log.e(TAG, e.toString());
                }
            }
        }

        // The holder passed in is filled in and returned, not a copy.
        return categoryHolder;
    }
}
