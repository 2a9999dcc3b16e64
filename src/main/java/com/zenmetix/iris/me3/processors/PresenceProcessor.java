/*
 * Answers a spoken request for the key fobs that are at home. processGet stores the requested
 * attribute in the command field and, for KEYFOBS, asks the polling manager to run
 * PresenceWidgetCommand under the "presence_get" id. isExpecting claims only responses tagged with
 * that id. processGetResponse then reads the presence widget cache and builds the reply from the
 * stored attribute, so processGet must run first, and each later get overwrites the field.
 */
package com.zenmetix.iris.me3.processors;

import android.content.Context;
import android.os.Bundle;

import com.zenmetix.iris.R;
import com.zenmetix.iris.me3.CommandDescriptor;
import com.zenmetix.iris.me3.Me3BaseProcessor;
import com.zenmetix.iris.me3.ProcessingResult;
import com.zenmetix.iris.me3.Target;

import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.dal.command.get.PresenceWidgetCommand;

/**
 * Processor for Presence widget
 */
public class PresenceProcessor extends Me3BaseProcessor
{
	public static final String WIDGET_ID = "presence";
	public static final String WIDGET_ID_GET = "presence_get";
	/**
	 * Attribute from the most recent processGet; processGetResponse builds a sentence only when it
	 * is KEYFOBS and otherwise returns null.
	 */
	private String command = null;

	public PresenceProcessor(Context context)
	{
		super(context);
	}

	@Override
	public boolean isExpecting(String widgetId)
	{
		return WIDGET_ID_GET.equals(widgetId);
	}

	/**
	 * Process a request for the key fobs currently at home.
	 *
	 * @param cd The command descriptor object
	 * @return a ProcessingResult object containing the results of the command
	 */
	@Override
	public ProcessingResult processGet(CommandDescriptor cd, Target t)
	{
		command = cd.getAttribute();
		String message = null;
		// Any other attribute starts no fetch and still returns success, with a null message.
		if ("KEYFOBS".equals(cd.getAttribute()))
		{
			message = context.getString(R.string.me3_getting_keyfobs);
			getPollingManager().executeCommand(WIDGET_ID_GET, PresenceWidgetCommand.class, 1, new Bundle());
		}
		return ProcessingResult.forSuccess(message).vocalized(false).withTargetWidget("PRESENCE");
	}

	@Override
	public String processGetResponse(String widgetId, Bundle data)
	{
		Bundle b = WidgetCacheManager.loadWidgetCache(context, "presence_widget_cache");
		StringBuilder user_sb = new StringBuilder();
		int keyfobs_count = 0;
		int size = b.getInt("keyfobs.count");
		// Entries are read by index from keys "keyfobs.<i>.name" and "keyfobs.<i>.location", and
		// the location match ignores case; fobs A and B at home give "A and B and " with a count
		// of 2.
		for (int i=0; i<size; i++)
		{
			String prefix = "keyfobs." + i + ".";
			String name = b.getString(prefix + "name");
			String location = b.getString(prefix + "location");
			if ("HOME".equalsIgnoreCase(location))
			{
				user_sb.append(name).append(" and ");
				keyfobs_count++;
			}
		}
		String result = null;
		if ("KEYFOBS".equals(command))
		{
			if (keyfobs_count == 0)
			{
				result = context.getString(R.string.currently_no_key_fobs_are_at_home);
			}
			else
			{
				// get rid of the last AND
				user_sb.setLength(user_sb.length() - 5);
				// The five-character trim removes the trailing " and ", so "A and B and " becomes
				// "A and B", and the count of 2 picks the plural form.
				result = context.getResources().getQuantityString(R.plurals.me3_keyfobs_at_home, keyfobs_count, user_sb.toString());
			}
		}

		return result;
	}
}
