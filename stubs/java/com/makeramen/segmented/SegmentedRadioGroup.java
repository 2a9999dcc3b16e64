// Stand-in for the SegmentedRadioGroup library view, written from its callers in this project:
// a plain RadioGroup (the callers only use what RadioGroup has), without the segmented look.
package com.makeramen.segmented;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
