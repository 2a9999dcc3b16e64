/*
 * Fetches training or store categories from the server through a CategoryRequest and reports them
 * to a CategoryCallback. getCategories stores the requested type and the holder to parse into in
 * fields, then sends the request with itself as the RequestCallback. requestComplete parses the
 * returned JSON into that holder, and requestError reports failures. Both post the callback to the
 * Activity's UI thread when an Activity was given, and otherwise run it on the thread that
 * delivered the result.
 */
package com.cytezo.sdk;

import android.app.Activity;

import com.cytezo.sdk.category.CategoryObjectHolder;
import com.cytezo.sdk.category.StoreCategoryHolder;
import com.cytezo.sdk.category.TrainingCategoryHolder;
import com.cytezo.sdk.request.CategoryRequest;
import com.cytezo.sdk.request.RequestCallback;
import com.cytezo.sdk.util.JSONParser;
import com.cytezo.sdk.util.Logger;
import com.cytezo.sdk.vocalize.VocalizeEnum;

public class Category implements RequestCallback
{
	protected CategoryCallback _cCallback = null;

	protected VocalizeEnum.CategoryType _cType = null;
	protected ServerAuthentication _authentication = null;

	protected Logger _logger = null;

	protected Activity _activity = null;

	/**
	 * Set by getCategories and used by requestComplete. It is cleared after a successful parse, so
	 * a later completion with no new getCategories call reports "The CategoryObjectHolder type was
	 * not set."
	 */
	private CategoryObjectHolder customCategoryHolder = null;

	public Category(CategoryCallback cCallback, ServerAuthentication authentication, Activity activity, Logger logger)
	{
		_cCallback = cCallback;
		_authentication = authentication;

		if(logger != null)
		{
			_logger = logger;
		}
		else
		{
			_logger = new Logger();
		}

		// Non-error messages are switched off even on a logger the caller passed in.
		_logger.doSetShowNonErrors(false);

		_activity = activity;
	}

	public Category(CategoryCallback cCallback, ServerAuthentication authentication, Activity activity)
	{
		this(cCallback, authentication, activity, new Logger());
	}

	public Category(CategoryCallback cCallback, ServerAuthentication authentication)
	{
		this(cCallback, authentication, null, new Logger());
	}

	public void getTrainingCategories()
	{
		getCategories(VocalizeEnum.CategoryType.TRAINING_CATEGORIES, new TrainingCategoryHolder());
	}

	public void getStoreCategories()
	{
		getCategories(VocalizeEnum.CategoryType.STORE_CATEGORIES, new StoreCategoryHolder());
	}

	/**
	 * This method allows the user to get categories from the server, the CategoryType will determine if it is a training
	 * or store mode.
	 */
	public void getCategories(VocalizeEnum.CategoryType categoryType, CategoryObjectHolder objectHolder)
	{
		customCategoryHolder = objectHolder;
		_cType = categoryType;

		CategoryRequest cr = new CategoryRequest(this, _logger);
		// Both category kinds are requested from the TRAINING server instance. The session ID
		// comes from ServerAuthentication.getSessionID, which resolves through the SPEECH
		// instance.
		cr.getCategories(categoryType, _authentication.getServer(ServerAuthentication.ServerInstance.TRAINING), _authentication.getSessionID());
	}

	@Override
	public void requestComplete(final VocalizeEnum.CallType callType, final Object results)
	{
		if(_cCallback != null)
		{
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						switch(callType)
						{
						case GET_CATEGORIES:
							{
								if(customCategoryHolder != null)
								{
									// The result must be a String. A ClassCastException or a parse
									// failure is caught below and passed to requestError.
									String customCategoryJSON = (String)results;
									CategoryObjectHolder categoryResults = JSONParser.parse(customCategoryJSON, customCategoryHolder);

									_cCallback.onCategoryResultsReturned(true, _cType, categoryResults, null);

									customCategoryHolder = null;
								}
								else
								{
									_cCallback.onCategoryResultsReturned(false, _cType, null, new Exception("The CategoryObjectHolder type was not set."));
								}
								
								break;
							}

						// Other call types are ignored, so the callback is not invoked for them.
						default:
							break;
						}
					}
					catch(Throwable e)
					{
						// An exception thrown by the callback itself also ends up here, so the
						// callback can then be called again with result false.
						requestError(callType, e);
					}
				}
			};

			if(_activity != null)
			{
				_activity.runOnUiThread(runnable);
			}
			else
			{
				runnable.run();
			}
		}
	}

	@Override
	public void requestError(VocalizeEnum.CallType callType, final Throwable t)
	{
		// The error is logged even when no callback is set.
		_logger.doLogError(t);

		if(_cCallback != null)
		{
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					_cCallback.onCategoryResultsReturned(false, _cType, null, t);
				}
			};

			if(_activity != null)
			{
				_activity.runOnUiThread(runnable);
			}
			else
			{
				runnable.run();
			}
		}
	}
}
