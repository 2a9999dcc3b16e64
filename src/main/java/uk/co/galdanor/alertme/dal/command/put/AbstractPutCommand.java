/*
 * Base for write commands. execute stamps the current username into the request and lets the
 * subclass amend it through updateBundle. It then sends the request with put on the resource from
 * createResource and passes the response and the request to updateResult. The calling Context is
 * held per thread for the duration of execute, so the hooks can reach it through getContext.
 */
package uk.co.galdanor.alertme.dal.command.put;

import android.content.Context;
import android.os.Bundle;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.command.BaseCommand;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;
import uk.co.galdanor.alertme.utils.AlertMeLog;

public abstract class AbstractPutCommand extends BaseCommand {

    private final static String TAG = "AbstractPutCommand";

    /**
     * Per thread, so concurrent execute calls on one shared instance each see their own Context;
     * it is removed in finally, so getContext returns a value only during execute.
     */
    private ThreadLocal<Context> mContextHolder = new ThreadLocal<Context>();

    protected abstract BaseResource createResource(Context ctx);


    protected void updateBundle(Bundle requestBundle) {

    }

    protected void updateResult(Context context, Bundle pResult, Bundle pRequest) {
    }

    protected Context getContext() {
        return mContextHolder.get();
    }

    @Override
    public Bundle execute(Context ctx, Bundle aRequestBundle) throws CommandExecutionException {
        mContextHolder.set(ctx);
        Bundle result;
        try {
            String username = AlertMeApplication.getApplication(ctx).getUserManager().getUsername();
            // The caller's bundle is modified in place, so the username key stays on it after the
            // call.
            aRequestBundle.putString("username", username);
            updateBundle(aRequestBundle);
            BaseResource resource = createResource(ctx);
            result = resource.put(aRequestBundle);
            updateResult(ctx, result, aRequestBundle);
            AlertMeLog.d(TAG, "Data saved: " + result);
        } catch (Throwable th) {
            throw new CommandExecutionException("Failed executing command.", th);
        } finally {
            mContextHolder.remove();
        }
        return result;
    }

}
