/*
 * Handles spoken commands that set the home mode. processSet builds a confirmation from the
 * lower-cased value and sends the upper-cased value as the "profile" extra through
 * PutProfileCommand, pointing the result at the dashboard. The local executeInteractiveCommand
 * first registers the extras' keys as pending properties of the "profile" widget and then runs the
 * command interactively through the polling manager.
 */
package com.zenmetix.iris.me3.processors;

import android.content.Context;
import android.os.Bundle;

import com.zenmetix.iris.R;
import com.zenmetix.iris.me3.CommandDescriptor;
import com.zenmetix.iris.me3.Me3BaseProcessor;
import com.zenmetix.iris.me3.ProcessingResult;
import com.zenmetix.iris.me3.Target;
import com.zenmetix.iris.widgets.dal.commands.PutProfileCommand;

import java.util.Locale;

import uk.co.galdanor.alertme.dal.command.WidgetCommand;
import uk.co.galdanor.alertme.polling.PollingManager;

/**
 * Processor for Profile widget
 */
public class ProfileProcessor extends Me3BaseProcessor
{
	public static final String WIDGET_ID = "profile";

	public ProfileProcessor(Context context)
	{
		super(context);
	}

	@Override
	public ProcessingResult processSet(CommandDescriptor cd, Target t)
	{
		String message = null;
		// Other attributes send nothing and still return success with a null message.
		if ("MODE".equals(cd.getAttribute()))
		{
			message = context.getString(R.string.me3_home_setting, cd.getValue().toLowerCase(Locale.getDefault()));
			String profile = cd.getValue().toUpperCase(Locale.getDefault());
			Bundle bun = new Bundle();
			bun.putString("profile", profile);
			executeInteractiveCommand(PutProfileCommand.class, 0, bun);
		}

		return ProcessingResult.forSuccess(message).withTargetWidget("DASHBOARD");
	}

	protected String executeInteractiveCommand(Class<? extends WidgetCommand> widgetCommandClass, int requestId, Bundle extras) {
		// The keys are registered as pending before the command is handed to the polling manager.
		PollingManager.addPendingProperties(WIDGET_ID, extras.keySet());
		return getPollingManager().executeInteractiveCommand(WIDGET_ID, widgetCommandClass, requestId, false, true, extras, new int[0]);
	}
}
