/*
 * Custom view that draws a two-hour timeline: a background bar, five evenly spaced ticks below it,
 * and a gradient block for every time range added with addEntry. It also positions and labels the
 * five TextViews of an attached CareTimeStripe, so setCareStripe must be called before updateDate,
 * or before drawing outside edit mode. updateDate sets the window's end, which onDraw uses to map
 * range timestamps onto x positions between the first and last tick.
 */
package com.zenmetix.iris.widgets.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmetix.iris.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import uk.co.galdanor.alertme.utils.AlertMeDateUtils;

public class CareSlider extends View
{

    private static final int DEFAULT_PROGRESS_COLOR = Color.parseColor("#A19E2B");
    private static final int DEFAULT_BACKGROUND_COLOR = Color
	    .parseColor("#CCCCCC");

    private Paint sliderPaint;
    private Paint timelinePaint;
    private Drawable timelineGradientDrawable;

    private float sizePx;
    private float tickHeight;

    private Calendar calendar = Calendar.getInstance();
    private long end;
    private ArrayList<TimelineEntry> timeline = new ArrayList<TimelineEntry>(10);

    /**
     * Window length in milliseconds: four strides of 30 minutes between the five ticks.
     */
    private static final int TWO_HOURS = 7200000;

    private int backgroundColor;
    private int progressColor;
    private CareTimeStripe careStripe;
    private TextView timeMark1;
    private TextView timeMark2;
    private TextView timeMark3;
    private TextView timeMark4;
    private TextView timeMark5;
    private float tickOffset;

    public CareSlider(Context context)
    {
	super(context);
	init();
    }

    public CareSlider(Context context, AttributeSet attrs)
    {
	super(context, attrs);
	init();
	// Attributes are read by index in R.styleable.CareSlider order: 0 tick offset, 1 tick height,
	// 2 background colour, 3 progress colour. The values set in init serve as defaults.
	TypedArray a = getContext().obtainStyledAttributes(attrs,
	                                                   R.styleable.CareSlider);

	tickHeight = a.getDimensionPixelSize(1,
		                                    (int) tickHeight);

	tickOffset = a.getDimensionPixelSize(0, (int) tickOffset);

	backgroundColor = a.getColor(2,
		                                DEFAULT_BACKGROUND_COLOR);
	progressColor = a.getColor(3,
		                           DEFAULT_PROGRESS_COLOR);

	a.recycle();
	sliderPaint.setColor(backgroundColor);

    }

    protected void init()
    {
	sliderPaint = new Paint();
	sliderPaint.setColor(DEFAULT_BACKGROUND_COLOR);

	timelinePaint = new Paint();
	timelinePaint.setColor(Color.GREEN);

	tickHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9f,
		                                      getResources().getDisplayMetrics());

	tickOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f,
                                                  getResources().getDisplayMetrics());

	sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f,
		                                  getResources().getDisplayMetrics());

	if(!isInEditMode()) {
	    timelineGradientDrawable   = getResources().getDrawable(R.drawable.care_timeline);

	}

    }

    /**
     * Find the current date and load it on the slider.
     */
    public void updateDate()
    {
	updateDate(System.currentTimeMillis());
    }

    /**
     * Updates the slider with the time given on timestamp.
     * 
     * @param timestamp
     */
    public void updateDate(long timestamp)
    {
	// end is the timestamp rounded by AlertMeDateUtils.roundTimeToGreater to a 30-minute step, and
	// it becomes the right edge of the window.
	end = AlertMeDateUtils.roundTimeToGreater(timestamp, (1000L * 60 * 30));

	Date endTime = new Date(end);
	calendar.setTime(endTime);

	// Labels run backwards from the last tick: item 4 shows end and item 0 shows end minus two
	// hours, matching the window onDraw uses.
	for (int i = 4; i >= 0; i--)
	{
	    TextView item = careStripe.getItem(i);
	    item.setText(AlertMeDateUtils.formatShortTimeCompact(calendar
		                                                     .getTimeInMillis()));

	    calendar.add(Calendar.MINUTE, -30);
	}
    }

    @SuppressLint({ "DrawAllocation", "NewApi" })
    @Override
    protected void onDraw(Canvas canvas)
    {
	super.onDraw(canvas);

	float minutesStripeHeight = getMeasuredHeight() - tickHeight;

	//Draw background bar
	canvas.drawRect(0, 0, getMeasuredWidth(), minutesStripeHeight, sliderPaint);

	// Ticks are inset by tickOffset on each side; with width 500 and offset 30 the stride is 110,
	// giving ticks at 30, 140, 250, 360 and 470.
	float strideDistance = (getMeasuredWidth() - 2 * tickOffset) / 4;
	float markX = tickOffset;
	float timelineStartX = tickOffset;
	float timelineEndX = markX + (4 * strideDistance) + sizePx;

	float r = 1;
	for (int i = 0; i < 5; i++)
	{
	    // Tick
	    canvas.drawRect(markX, minutesStripeHeight, markX + sizePx,
		            getMeasuredHeight(), sliderPaint);

	    if (!isInEditMode()) {
		// Time marks update
		TextView item = careStripe.getItem(i);

		// setX exists only from API 11. Older devices get left margins instead: the first label is
		// centred on the first tick, and each later one starts a stride minus its own width after
		// the previous label, which lines up when labels sit side by side with equal widths.
		if (Build.VERSION.SDK_INT >= 11) {
		    item.setX(markX - item.getWidth() / 2);
		} else {
		    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    lp.leftMargin = (int) (i == 0 ? (tickOffset - item.getWidth() / 2) : (strideDistance - item.getWidth()));
		    item.setLayoutParams(lp);
		}
	    }
	    markX += strideDistance;
	}

	long start = end - TWO_HOURS; //calc first point of graphic

	for (TimelineEntry timelineEntry : timeline)
	{
	    // Range bounds are in seconds and are converted to milliseconds, then scaled by their
	    // fraction of the window. With end at 12:00, a range starting at 11:00 sits halfway, at
	    // tickOffset plus half the span.
	    float startX = (float) ((timelineEndX - timelineStartX) * ((timelineEntry.from * 1000L - start) / (double) (end - start))) + tickOffset;
	    float endX = (float) ((timelineEndX - timelineStartX) * ((timelineEntry.to * 1000L - start) / (double) (end - start))) + tickOffset;

	    // Ranges narrower than one pixel are widened to r pixels so they stay visible.
	    if (endX - startX < 1)
	    {
		endX = startX + r;
	    }

	    timelineGradientDrawable.setBounds(Math.round(startX), 0, Math.round(endX), Math.round(minutesStripeHeight));
	    timelineGradientDrawable.draw(canvas);

	}
    }

    public void setCareStripe(CareTimeStripe careStripe)
    {
	this.careStripe = careStripe;
    }

    public void cleanTimeline()
    {
	timeline.clear();
    }

    /**
     * Both values are seconds and must be non-null, since they are unboxed when drawn. Ranges
     * build up until cleanTimeline and appear on the next redraw.
     */
    public void addEntry(Long from, Long to)
    {
	timeline.add(new TimelineEntry(from, to));
    }

    private static class TimelineEntry
    {
	Long from;
	Long to;

	public TimelineEntry(Long from, Long to)
	{
	    this.from = from;
	    this.to = to;
	}
    }

}
