/*
 * Answers a spoken request for current electricity usage. processGet starts a UsageWidgetCommand
 * under "usage_get" whatever the attribute, and returns an acknowledgement marked not vocalized
 * and not final. isExpecting claims only that id, and processGetResponse then reads the usage
 * cache and turns the current reading into a sentence.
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
import uk.co.galdanor.alertme.dal.command.get.UsageWidgetCommand;
import uk.co.galdanor.alertme.utils.HandyUtils;

/**
 * Processor for Usage widget
 */
public class UsageProcessor extends Me3BaseProcessor
{
	public static final String WIDGET_ID = "usage";
	public static final String WIDGET_ID_GET = "usage_get";
	private String command = null;

	public UsageProcessor(Context context)
	{
		super(context);
	}

	@Override
	public boolean isExpecting(String widgetId)
	{
		return WIDGET_ID_GET.equals(widgetId);
	}


	@Override
	public ProcessingResult processGet(CommandDescriptor cd, Target t)
	{
		// The stored attribute is not checked, so every get starts the same fetch.
		command = cd.getAttribute();
		String message = context.getString(R.string.me3_getting_electricity_usage);
		getPollingManager().executeCommand(WIDGET_ID_GET, UsageWidgetCommand.class, 1, new Bundle());
		return ProcessingResult.forSuccess(message).vocalized(false).withFinal(false).withTargetWidget("USAGE");

	}

	@Override
	public String processGetResponse(String widgetId, Bundle data)
	{
		Bundle b = WidgetCacheManager.loadWidgetCache(context, "usage_now_widget_cache");
		HandyUtils.printBundle(b, 1);
		String result = null;
		double electricity = b.getDouble("electricity.rightNow");
		String widgetStatus = b.getString("widgetStatus");

		// A reading is spoken only if it is above zero and the status is "OK". A zero or negative
		// reading, a missing key (read as 0.0) or any other status gives the usage-unknown
		// message.
		if (electricity > 0 && "OK".equals(widgetStatus))
		{
			// The value and its unit symbol are both derived by HandyUtils from the same reading.
			String en = String.valueOf(HandyUtils.getEnergyUsageValue(electricity)) 
					+ HandyUtils.getEnergyUsageSymbol(context, electricity);
			result = context.getString(R.string.me3_current_electricity_usage, en);
		}
		else
		{
			result = context.getString(R.string.me3_current_usage_unknown);
		}
		return result;
	}
}
