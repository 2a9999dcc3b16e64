/*
 * Vertical temperature slider built on SeekBar. onMeasure and onSizeChanged swap width and height,
 * and onDraw rotates the canvas so the stock horizontal bar is painted bottom-to-top. The current
 * temperature is drawn as text beside the thumb. Progress is always temperature minus
 * minTemperature, and setProgress pushes any value strictly inside a BypassInterval out to one of
 * its ends. onTouchEvent maps the touch y to progress itself and sets the fromUser flag, which the
 * internal OnSeekBarChangeListener passes to the TemperatureSeekBarListener in place of the
 * framework's own flag.
 */
package uk.co.galdanor.alertme.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import uk.co.galdanor.alertme.R;

public class TemperatureSeekBar extends SeekBar {
	
	/**
	 * Set through setListener. onProgressChange fires on every progress change, and onRelease when
	 * an up or cancel event reaches an enabled bar.
	 */
	public static interface TemperatureSeekBarListener {
		
		public void onProgressChange(TemperatureSeekBar source, int progress, boolean userInitiated);
		
		public void onRelease(TemperatureSeekBar source);
		
	}
	
	/**
	 * Temperature range whose interior can't be selected; both ends are excluded by contains, so
	 * snapping to either end leaves the value outside the interval.
	 */
	public static class BypassInterval {
		
		public int start;
		public int end;
		
		public BypassInterval(int start, int end) {
			this.start = start;
			this.end = end;
		}

		public boolean contains(int temperature) {
			// Strict comparisons: with start 20 and end 26, only 21 to 25 count as inside, so 20
			// and 26 stay selectable.
			return temperature > start && temperature < end;
		}
		
	}
	
	private static final String DEGREE = "°";
	private static final int TEXT_SIZE = 18;
	private static final int VERTICAL_ROTATE_DEGREE = -90;
	
	private Paint textPaint;
	/**
	 * Field initialisers run after the superclass constructor but before init(), so this is set by
	 * the time init() scales the text size.
	 */
	private DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
	private TemperatureSeekBarListener listener;
	private Rect textBounds;
	private Path path;
	private float thumbWidth;
	private float thumbHeight;	
	private int textOffset;
	
	private int shadowProgress = 0;
	private boolean showShadow = false;
	
	/**
	 * Set true on ACTION_DOWN and false on up or cancel, but only while a listener is attached; it
	 * reaches the listener as userInitiated.
	 */
	boolean fromUser = false;
	
	private int minTemperature;
	private int maxTemperature;
	private List<BypassInterval> bypassIntervals;

	public TemperatureSeekBar(Context context) {
		super(context);
		this.minTemperature = 0;
		// The range starts at 0, so the maximum temperature equals the SeekBar's max until
		// setMinTemperature or setMaxTemperature change it.
		this.maxTemperature = getMax();
		init();
	}

	public TemperatureSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.minTemperature = 0;
		this.maxTemperature = getMax();
		init();
	}

	public TemperatureSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.minTemperature = 0;
		this.maxTemperature = getMax();
		init();
	}
	
	/**
	 * Snaps to the nearer end of any interval holding the value, with ties going to start. For
	 * 20..26, 24 gives 4 > 3 and becomes 26, while 23 gives 3 > 3, which is false, and becomes 20.
	 * The null check lets calls made before init() has created the list skip snapping.
	 */
	public synchronized void setProgress(int progress) {
		if (bypassIntervals != null) {
			int temperature = progress + minTemperature;
			for (BypassInterval interval : bypassIntervals) {
			    if (interval.contains(temperature)) {
				boolean isIncreasing;
				isIncreasing = temperature - interval.start > ((interval.end - interval.start) / 2f);
				if (isIncreasing) {
				    temperature = interval.end;
				} else {
				    temperature = interval.start;
				}
			    }
			}
			progress = temperature - minTemperature;
		}
		Log.v(getClass().getSimpleName(), "progress - " + progress);
		super.setProgress(progress);
		// Re-runs the swapped size handling with the current dimensions so the base class
		// recomputes its track after the change.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	/**
	 * Unlike setProgress, this picks the end by direction: moving up from the current temperature
	 * lands on end, otherwise on start. For example, current 20 and request 23 in 20..26 gives 26.
	 * The ends lie outside the interval, so setProgress then keeps the value unless another
	 * interval holds it.
	 */
	public synchronized void setTemperature(int temperature) {
		for (BypassInterval interval : bypassIntervals) {
			if (interval.contains(temperature)) {
				boolean isIncreasing;
				isIncreasing = temperature > getTemperature();
				if (isIncreasing) {
				    temperature = interval.end;
				} else {
				    temperature = interval.start;
				}
			}
		}
		setProgress(temperature - minTemperature);
	}
	
	public synchronized int getTemperature() {
		return super.getProgress() + minTemperature;
	}
	
	public int getMaxTemperature() {
		return maxTemperature;
	}
	
	public int getMinTemperature() {
	    return minTemperature;
	}
	
	/**
	 * Either bound resets the SeekBar max to their difference without adjusting progress itself,
	 * so the shown temperature moves with minTemperature.
	 */
	public void setMinTemperature(int minTemperature) {
	    this.minTemperature = minTemperature;
	    setMax(maxTemperature - minTemperature);
	}
	
	public void setMaxTemperature(int maxTemperature) {
	    this.maxTemperature = maxTemperature;
	    setMax(maxTemperature - minTemperature);
	}
	
	@SuppressWarnings("deprecation")
	private void init() {
		bypassIntervals = new ArrayList<BypassInterval>();
		textPaint = new Paint();
		textPaint.setTextSize(TEXT_SIZE * displayMetrics.scaledDensity);
		textPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(0xFFFFFFFF);
		textBounds = new Rect();
		textOffset = getResources().getDimensionPixelSize(R.dimen.temperature_slider_text_offset);
		setThumbOffset(getResources().getDimensionPixelSize(R.dimen.temperature_slider_thumb_offset));
		
		// Decoded only to learn the thumb size used for hit testing and label placement, then
		// recycled, except in the layout editor.
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.heating_temperature_seekbar_handle);
		thumbWidth = thumb.getWidth();
		thumbHeight = thumb.getHeight();
		if (!isInEditMode()) {
			thumb.recycle();
		}

		// Forwards each change but replaces the framework's fromUser argument with this class's
		// flag, because progress here is always set through setProgress.
		setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (listener != null) {
					listener.onProgressChange(TemperatureSeekBar.this, progress, TemperatureSeekBar.this.fromUser);
				}
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}
	
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures as a horizontal bar with swapped specs, then swaps the result. A 60x400 slot
		// measures as 400x60 and is reported back as 60x400.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rotating by -90 degrees and shifting by the height maps the base class's horizontal
		// drawing onto the vertical view, with progress 0 at the bottom.
		canvas.rotate(VERTICAL_ROTATE_DEGREE);
		canvas.translate(-getHeight(), 0);
		
		if (!isInEditMode()) {
			// draw temperature
			String text = getTemperature() + DEGREE;
			textPaint.getTextBounds(text, 0, text.length(), textBounds);
			// Half the text width and height, used to centre the label on the thumb.
			int textWidth = (textBounds.right  - textBounds.left) / 2;
			float textHeight = (textBounds.bottom  - textBounds.top) / 2f;
			float textOffsetY = thumbWidth / 2 - textHeight;
			
			if (showShadow) {
				float shadowOffsetStart = getHeight() - ((-getThumbOffset() + thumbWidth / 2) * 2);
				float progressShadowPercent = (float) (shadowProgress  - minTemperature) / (float) getMax();
				float yShadowPos = (shadowOffsetStart * progressShadowPercent) + textOffsetY - getThumbOffset();
			}
			
			// Bar and thumb are drawn in rotated coordinates; only the label is drawn after the
			// rotation is undone.
			super.onDraw(canvas);
			
			float xStart = thumbHeight / 2 + textOffset - textWidth;
			// This is the distance the thumb centre can travel: the height minus the thumb width,
			// plus twice the thumb offset. With height 400, thumb 60, offset 0 and half progress,
			// the label sits 170 plus textOffsetY up.
			float offsetStart = getHeight() - ((-getThumbOffset() + thumbWidth / 2) * 2);
			float progressPercent = (float) getProgress() / (float) getMax();
			float yPos = (offsetStart * progressPercent) + textOffsetY - getThumbOffset();
			
			// Undoes the translate and rotate in reverse order so the text is upright; yPos counts
			// up from the bottom, hence getHeight() - yPos.
			canvas.translate(getHeight(), 0);
			canvas.rotate(-VERTICAL_ROTATE_DEGREE);
			canvas.drawText(text, xStart, getHeight() - yPos, textPaint);
		}
	}
	
	public void setShadowProgress(int progress) {
		this.shadowProgress = progress;
	}
	
	public int getShadowProgress() {
		return shadowProgress;
	}

	public void setShowShadow(boolean show) {
		showShadow  = show;
		invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		
		if (isEnabled()) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Inverts y so the top is max and the bottom 0. With max 20, height 400 and y
					// 100, this gives 20 - 5 = 15.
					int pos = getMax() - (int) (getMax() * event.getY() / getHeight());
					// One third of the thumb width in progress units. A down event counts only
					// strictly within it of the current progress; thumb 60, max 20 and height 400
					// give a margin of 1, so only the current value qualifies.
					float margin = (thumbWidth / 3) * getMax() / getHeight();
					if (pos < getProgress() + margin && pos > getProgress() - margin) {
					} else {
						// Returning false on down means the rest of the gesture isn't delivered
						// here, so touches away from the thumb never move it.
						return false;
					}
					break;
				case MotionEvent.ACTION_UP:
					// The final value is set before fromUser is cleared below, so this last change
					// is still reported as user-initiated.
					setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
					break;
				case MotionEvent.ACTION_MOVE:
					setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
					// Stops a scrolling parent from taking the gesture while dragging.
					attemptClaimDrag();
					break;
			}

			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (listener != null) {
					fromUser = false;
					listener.onRelease(this);
				}
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (listener != null) {
					fromUser = true;
				}
			}
			
			handled = true;
		}
		
		// A disabled bar returns false and consumes nothing.
		return handled;
	}
	
	private void attemptClaimDrag() {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	public void setListener(TemperatureSeekBarListener listener) {
		this.listener = listener;
	}
	
	public void addBypassInterval(BypassInterval interval) {
		bypassIntervals.add(interval);
	}
	
	public void clearBypassIntervals() {
		bypassIntervals.clear();
	}
	
}
