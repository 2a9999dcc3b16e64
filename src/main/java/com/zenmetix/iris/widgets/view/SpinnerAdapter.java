package com.zenmetix.iris.widgets.view;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter over a fixed array, one row per item, as ArrayAdapter shows it.
 */
public class SpinnerAdapter<T> extends ArrayAdapter<T>
{
	public SpinnerAdapter(Context context, int resource, T[] objects)
	{
		super(context, resource, objects);
	}
}
