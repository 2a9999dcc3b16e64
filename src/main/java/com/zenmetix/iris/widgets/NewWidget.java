/*
 * Promotes a new hub: it polls NewWidgetGetCommand every 10 seconds, and on each result it picks
 * what to show from the current user. Primary users get a button that opens a web page in a
 * browser, and secondary users get a line asking them to talk to the account holder. onViewCreated
 * must run before deflateBundleData, because it fetches the UserManager and the views that the
 * latter uses.
 */
package com.zenmetix.iris.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.dal.commands.NewWidgetGetCommand;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.ui.AlertMeWidget;

public class NewWidget extends AlertMeWidget {

	private TextView titleLabel;
	private TextView subtitleLabel;
	private TextView descriptionLabel;
	private TextView talkToLabel;
	private ImageButton button;
	private UserManager userManager;

	public NewWidget(Context context, String type, String widgetId) {
		super(context, R.layout.widget_new, type, widgetId);
	}

	@Override
	protected Bundle getCachedFieldsData() {
		return WidgetCacheManager.loadWidgetCache(getContext(), "widget_pet_doors");
	}

	@Override
	protected void registerCommands() {
		// Polling is set up with request id 0, which is the same id the bootstrap request below
		// uses.
		registerCommand(NewWidgetGetCommand.class, 10000, false, new Bundle(), 0);

		// boostrap this request on view creation and do not repeat
		registerBootstrapCommand(NewWidgetGetCommand.class, 0, new Bundle());
	}

	@Override
	protected void onViewCreated(View view) {

		AlertMeApplication app = AlertMeApplication.getApplication(getContext());
		userManager = app.getUserManager();

		titleLabel = (TextView) view.findViewById(R.id.title_label);
		subtitleLabel = (TextView) view.findViewById(R.id.subtitle_label);
		descriptionLabel = (TextView) view.findViewById(R.id.description_label);

		// One typeface loaded from assets is applied to all four labels.
		Typeface avenir = Typeface.createFromAsset(getContext().getAssets(), "font/avenir_next.ttc");
		titleLabel.setTypeface(avenir);
		titleLabel.setTypeface(avenir, Typeface.NORMAL);

		subtitleLabel.setTypeface(avenir);
		subtitleLabel.setTypeface(avenir, Typeface.NORMAL);

		descriptionLabel.setTypeface(avenir);
		descriptionLabel.setTypeface(avenir, Typeface.NORMAL);

		talkToLabel = (TextView) view.findViewById(R.id.talktolabel);
		talkToLabel.setTypeface(avenir);
		talkToLabel.setTypeface(avenir, Typeface.NORMAL);

		button = (ImageButton) view.findViewById(R.id.getfreehubbutton);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_VIEW with an https Uri hands the page to whatever activity handles web
				// links.
				Intent iWebViewActivity =
						new Intent(Intent.ACTION_VIEW, Uri.parse(
								"https://newhub.smarthome.example"));
				getContext().startActivity(iWebViewActivity);
			}
		});
	}

	@Override
	protected View getInfoDialogContentLayout() {

		String content = getContext().getResources().getString(R.string.new_hub_info);
		return getInfoDialogDefault(content);
	}

	@Override
	protected void deflateBundleData(Bundle data, int requestId) {

		// The polled Bundle and request id are ignored here, since the text and visibility depend
		// only on the user data held by UserManager.
		String talktotext = "Talk to (" + userManager.getuserFirstName() + ") about requesting a free hub";
		talkToLabel.setText(talktotext);

		// Exactly one of the button and the talk-to label is visible: the button for primary
		// users, the label for secondary users.
		if (!userManager.isSecondary()) {
			button.setVisibility(View.VISIBLE);
			talkToLabel.setVisibility(View.GONE);
		} else {
			talkToLabel.setVisibility(View.VISIBLE);
			button.setVisibility(View.GONE);
		}
	}
}
