package uk.co.galdanor.alertme.dal.command.get;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.command.BaseCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.DALConstants;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;
import uk.co.galdanor.alertme.utils.AlertMeTextUtils;

/**
 * Generic get command
 *
 */
public abstract class AbstractGetCommand extends BaseCommand {

	private static final String TAG = "GenericGetCommand";
	

	
	/**
	 * Gets the cache name
	 * @return cache name
	 */
	protected abstract String getWidgetCacheName();
	
	/**
	 * If the bundle need to be updated
	 * @param bundle bundle
	 */
	protected void updateBundle(Bundle bundle){};
	
	/**
	 * Processes the result after resource execute
	 * @param bundle data bundle to enhance
	 * @param requestBundle data bundle got from request
	 * @return enhanced data bundle
	 */
	protected Bundle processResourceExecutionResult(Bundle bundle, Bundle requestBundle) {
		return bundle;
	}
	
	
	
	/**
	 * The holder for the context of the current thread
	 */
	private ThreadLocal<Context> mContextHolder = new ThreadLocal<Context>();
	
	
	/**
	 * Gets the context used during command execution
	 * @return context
	 */
	protected Context getContext() {
		return mContextHolder.get();
	}
	
	/**
	 * Defines if the widget cache should be used
	 * @return <code>true</code> means data will be cached, otherwise false
	 */
	protected boolean cacheData() {
		return true;
	}
	
	

	
	@Override
	public Bundle execute(Context context, Bundle bundle) throws CommandExecutionException {
		// The context is held per thread so that getContext() works inside the subclass hooks
		// called below. It is removed in the finally block, so getContext() returns null outside
		// execute.
		mContextHolder.set(context);
		String username = AlertMeApplication.getApplication(context).getUserManager().getUsername();
		// get corresponding resource from child
		BaseResource resource = createResource(context); 
		// This writes into the caller's bundle. It runs before updateBundle, so a subclass can
		// read or replace the username there.
		bundle.putString("username", username);		
		
		updateBundle(bundle);
		
		Bundle data;
		try {
			data = new Bundle();
			Bundle result = resource.get(bundle);
			if (!result.getBoolean(DALConstants.PARAM_ERROR)) {
				result = processResourceExecutionResult(result, bundle);
				// When caching, the result goes only to the widget cache and the returned bundle
				// stays empty. When not caching, the result is copied into the returned bundle
				// instead.
				if (cacheData()) {
					WidgetCacheManager.storeWidgetCache(context, getWidgetCacheName(), result);
				} else {
					data.putAll(result);
				}
			} else {
				// On a reported error, the returned bundle holds only the error flag and nothing
				// is cached.
				data.putBoolean(DALConstants.PARAM_ERROR, true);
			}
		} catch (Throwable e) {
			// Any Throwable, including runtime errors from the subclass hooks, is wrapped here.
			// The thread-local context is still cleared.
			throw new CommandExecutionException("Failed executing commad", e);
		} finally {
			mContextHolder.remove();
		}
		
		return data;
	}
	
	/**
	 * Method allows request processing without http connection, instead content of file set as respond bundle parameters
	 * @param context Context
	 * @param assetFileName name of file in assets
	 * @return Bundle of parsed file
	 */
	public Bundle executeWithPredefinedResponse(Context context, String assetFileName) {
		Bundle bundle; 
		try {
			String content = AlertMeTextUtils.inputStreamToString(context.getAssets().open(assetFileName));
			// Any failure, such as a missing asset or bad JSON, yields an empty bundle rather than
			// an exception.
			bundle = createResource(context).parseResponse(new JSONObject(content), 0);
		} catch (Exception e) {
			bundle = new Bundle();
		}
		return bundle;
	}
	
	/**
	 * Creates resource used by command
	 * @param context context
	 * @return resource
	 */
	protected abstract BaseResource createResource(Context context);
	



	

	

}
