/*
 * Requests the category list for a session on a background GET, reporting the server's reply or
 * any error through the RequestCallback given at construction.
 */
package com.cytezo.sdk.request;

import com.cytezo.sdk.util.Logger;
import com.cytezo.sdk.vocalize.VocalizeEnum;

public class CategoryRequest extends ResourceRequest {
	public CategoryRequest(RequestCallback caller, Logger logger) {
		super(caller, logger);
	}

	public void getCategories(VocalizeEnum.CategoryType categoryType, String server, String sessionID) {
		super.setCallType(VocalizeEnum.CallType.GET_CATEGORIES);
		// STORE_CATEGORIES selects the categories path; any other type selects the training path.
		String customPathComponent = 
				categoryType.equals(VocalizeEnum.CategoryType.STORE_CATEGORIES) ? 
						"/speechserver/categories.json" : "/speechserver/training.json";		
		if (super.validateHttpParms(server, sessionID)) {
			String url = server + customPathComponent 
					+ "?account_session=" + sessionID;
			super.getAsThread(url);
		}
	}	
}
