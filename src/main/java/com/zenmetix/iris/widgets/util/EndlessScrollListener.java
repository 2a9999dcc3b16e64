/*
 * Scroll listener that runs a load-more callback once the list is scrolled near its end, then
 * suppresses repeats while isLoading is set, but for no more than ten seconds; isLoading stays
 * true until cleared from outside.
 */
package com.zenmetix.iris.widgets.util;

import android.widget.AbsListView;

public class EndlessScrollListener implements AbsListView.OnScrollListener
{
    private static final int TIMEOUT = 10 * 1000;

    private int visibleThreshold = 5;
    public boolean isLoading = false;
    public long lastAttempt;
    private Runnable loadMore = new Runnable()
    {
        @Override
        public void run()
        {

        }
    };

    public EndlessScrollListener()
    {
    }

    public EndlessScrollListener(int visibleThreshold, Runnable loadMore)
    {
	this.visibleThreshold = visibleThreshold;
	this.loadMore = loadMore;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
	                 int visibleItemCount, int totalItemCount)
    {
	if (!isLoading || System.currentTimeMillis() - lastAttempt > TIMEOUT)
	{
	    // Fires when the items below the visible window are at most visibleThreshold: total 50,
	    // visible 10 and first 35 give 40 <= 40.
	    if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))
	    {
		loadMore.run();
		isLoading = true;
		lastAttempt = System.currentTimeMillis();
	    }
	}
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }
}
