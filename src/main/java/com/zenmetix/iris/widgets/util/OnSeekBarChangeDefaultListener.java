package com.zenmetix.iris.widgets.util;

import android.widget.SeekBar;

/**
 * Snaps the seek bar to one of its two ends when the user releases it and
 * reports the resulting state (0 or 1).
 */
public abstract class OnSeekBarChangeDefaultListener implements
	SeekBar.OnSeekBarChangeListener
{
    int currentProgress;

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
	// 10 is the midpoint of a 0-20 range. Values at or above it snap to 20 and report 1.
	if (currentProgress >= 10)
	{
	    seekBar.setProgress(20);
	    onUserChangedProgress(1);
	}

	if (currentProgress < 10)
	{
	    seekBar.setProgress(0);
	    onUserChangedProgress(0);
	}
    }

    @Override
    public void onProgressChanged(SeekBar seekBar,
	                                 int progress, boolean fromUser)
    {
	// Records every change, programmatic ones included, so the release decision uses the last
	// value seen.
	currentProgress = progress;
    }

    public abstract void onUserChangedProgress(int progress); 

}
