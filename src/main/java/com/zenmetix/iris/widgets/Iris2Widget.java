/*
 * Shows a card that asks the user to request a free hub, with the title, subtitle, description and
 * talk-to labels set in one font from the assets. The button sends an analytics event and opens a
 * web page through an ACTION_VIEW intent. NewWidgetGetCommand is polled and bootstrapped under tag
 * 0, and each data update decides through UserManager whether the button or the talk-to label is
 * shown.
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

import com.google.analytics.tracking.android.EasyTracker;
import com.zenmetix.iris.R;
import com.zenmetix.iris.widgets.dal.commands.NewWidgetGetCommand;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.dal.cache.WidgetCacheManager;
import uk.co.galdanor.alertme.ui.AlertMeWidget;

public class Iris2Widget extends AlertMeWidget {
	private TextView descriptionLabel;
	private TextView titleLabel;
	private TextView subtitleLabel;
	private TextView talkToLabel;
	private UserManager userManager;
	private ImageButton button;


	public Iris2Widget(final Context context, final String widgetKey, final String parameters) {
		super(context, R.layout.widget_iris2, widgetKey, parameters);
	}

	@Override
	protected Bundle getCachedFieldsData() {
		return WidgetCacheManager.loadWidgetCache(getContext(),"widget_pet_doors");
	}
	
    @Override
    protected void registerCommands()
    {
        // Polled every 10000 with tag 0 and also run once at bootstrap; deflateBundleData ignores
        // the tag, so any result leads to the same refresh.
        registerCommand(NewWidgetGetCommand.class, 10000, false, new Bundle(), 0);
        registerBootstrapCommand(NewWidgetGetCommand.class, 0, new Bundle());
    }
	
	@Override
	protected void onViewCreated(View widgetView) {
		
		// userManager is set only here, so deflateBundleData depends on onViewCreated having run
		// before the first data update.
		AlertMeApplication application = AlertMeApplication.getApplication(getContext());
		userManager = application.getUserManager();
		
		titleLabel = (TextView) widgetView.findViewById(R.id.title_label);
		subtitleLabel = (TextView) widgetView.findViewById(R.id.subtitle_label);
		descriptionLabel = (TextView) widgetView.findViewById(R.id.description_label);
		Typeface universalFont;
		// The font is loaded from assets once and shared by all four labels.
		universalFont = Typeface.createFromAsset(getContext().getAssets(), "font/avenir_next.ttc");
		titleLabel.setTypeface(universalFont);
		titleLabel.setTypeface(universalFont, Typeface.NORMAL);
		subtitleLabel.setTypeface(universalFont);
		subtitleLabel.setTypeface(universalFont, Typeface.NORMAL);
		descriptionLabel.setTypeface(universalFont);
		descriptionLabel.setTypeface(universalFont, Typeface.NORMAL);
		
		talkToLabel = (TextView) widgetView.findViewById(R.id.talktolabel);
		talkToLabel.setTypeface(universalFont);
		talkToLabel.setTypeface(universalFont, Typeface.NORMAL);	
		
		button = (ImageButton) widgetView.findViewById(R.id.getfreehubbutton);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// The event is sent before the activity starts, so the click is counted even if
				// nothing handles the intent.
				EasyTracker.getTracker().sendEvent("new_hub", "click_CTA", "", 1L);
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://newhub.example"));
				getContext().startActivity(browserIntent);
			}			
		});
		
	}

	@Override
	protected View getInfoDialogContentLayout() {
		return (getInfoDialogDefault(getContext().getResources().getString(R.string.new_hub_info)));
	}
	
	/* When widget data is updated this method will be called. */
	@Override
	protected void deflateBundleData(Bundle bundle, int tagId) {
		
		// The text is rebuilt on every update, so it follows the current first name from
		// UserManager.
		String talktotext = "Talk to (" + userManager.getuserFirstName() + ") about requesting a free hub";
		talkToLabel.setText(talktotext);

		// Exactly one of the two views is visible: the button when the account is not secondary,
		// and the talk-to label when it is.
		if (!userManager.isSecondary()){
			button.setVisibility(View.VISIBLE);
			talkToLabel.setVisibility(View.GONE);	
		} else {
			talkToLabel.setVisibility(View.VISIBLE);	
			button.setVisibility(View.GONE);
		}

	}

}
