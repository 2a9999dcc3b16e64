/*
 * LinearLayout holding the time labels that CareSlider reads by index; getItem casts each child to
 * TextView, so children used that way must be TextViews.
 */
package com.zenmetix.iris.widgets.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CareTimeStripe extends LinearLayout
{
    public CareTimeStripe(Context context, AttributeSet attrs)
    {
	super(context, attrs);
    }

    public CareTimeStripe(Context context)
    {
	super(context);
    }

    TextView getItem(int position)
    {
	return (TextView) getChildAt(position);
    }

}
