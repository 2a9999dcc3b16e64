/*
 * Customises the inherited connectivity bar title: the label gets a font loaded from assets,
 * titles are shown lowercased, and selecting a widget updates the title and widget id.
 */
package com.zenmetix.iris.widgets.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import uk.co.galdanor.alertme.ui.AlertMeWidget;
import uk.co.galdanor.alertme.ui.view.ConnectivityIndicatorTitle;

/**
 * Change Connectivity bar title.
 * 
 */
public class ConnectivityIndicatorTitleIris extends ConnectivityIndicatorTitle
{
    public ConnectivityIndicatorTitleIris(Context context)
    {
	super(context);
    }

    public ConnectivityIndicatorTitleIris(Context context, AttributeSet attrs)
    {
	super(context, attrs);
    }

    @Override
    protected void createView()
    {
	super.createView();
	// The font asset is only loaded when not in the layout editor.
	if (!isInEditMode())
	{
	    Typeface helveticaFont = Typeface
		    .createFromAsset(getContext().getAssets(),
		                     "font/helvetica_neue_lt_pro.otf");
	    mConnectivityBarTitleLabel.setTypeface(helveticaFont);
	}
    }

    @Override
    protected void setTitle(String title)
    {
	// A null title shows as an empty label.
	mConnectivityBarTitleLabel.setText(title == null ? "" : title.toLowerCase());
    }

    @Override
    public void selectWidget(AlertMeWidget widget)
    {
	final String widgetName = widget.getId();
	// Widgets that need a dialog leave the title and id unchanged; the DASHBOARD widget gets an
	// empty title.
	if (!widget.requiresDialog())
	{
	    String title = "DASHBOARD".equals(widgetName) ? null : widget
		    .getName();
	    setTitle(title);

	    setWidgetId(widget.getId());
	}
    }
}
