/*
 * Draws a vertical thermostat slider: each thumb bitmap sits at a height found by mapping its
 * temperature between minTemperature and maxTemperature onto the view. Users change a thumb by
 * tapping its left or right square end, which moves it one degree, or by dragging its middle with
 * the platform drag-and-drop. Both paths go through modifyTemperature, which clamps the move and
 * pushes neighbouring thumbs so the list stays in falling temperature order, at least minDelta
 * apart in the direction of the move. Thumb margins are set when thumbs are added, so thumbs stack
 * without overlapping at the ends of the scale. During a drag, activeThumb and dragOffset carry
 * state from the drag start to each location event.
 */
package com.zenmetix.iris.widgets.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenmetix.iris.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThermostatSlider extends View {

  private static final String DEGREE = "\u00B0";

  /**
   * List order matters: earlier thumbs are kept hotter, take their share of the top margin, and
   * are drawn above later ones.
   */
  private List<Thumb> thumbs = new ArrayList<ThermostatSlider.Thumb>();

  private Paint thumbPaint;
  private Paint thumbValuePaint;
  private Paint thumbTitlePaint;

  private Paint previewPaint;

  private Paint previewBackgroundPaint;
  private RectF previewBackground;
  private Rect textBounds;

  /**
   * Non-null only during a drag; while set, onDraw adds the large temperature preview.
   */
  public Thumb activeThumb;
  /**
   * Distance from the grabbed point down to the thumb's top edge, so the thumb does not jump under
   * the finger.
   */
  private float dragOffset;

  /**
   * Left inset of every thumb, read from the first attribute of the styleable.
   */
  private int xOffset;
  private boolean isReadOnly;

  private int maxTemperature = 95;
  private int minTemperature = 35;

  /**
   * Smallest gap in degrees that modifyTemperature keeps between neighbouring thumbs.
   */
  private int minDelta = 3;

  private ThermostatSliderListener listener;

  public ThermostatSlider(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public ThermostatSlider(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs);
  }

  public void setReadOnly(boolean isReadOnly) {
    this.isReadOnly = isReadOnly;
  }

  /**
   * Margins and text sizes depend on every thumb, so they are recomputed on each add.
   */
  public void addThumb(Thumb thumb) {
    thumbs.add(thumb);
    computeMarginsAndPaints();
    invalidate();
  }

  /**
   * Margins are not recomputed here; the next addThumb does that.
   */
  public void clearThumbs() {
    thumbs.clear();
    invalidate();
  }

  public void update() {
    invalidate();
  }

  /**
   * Top margin is the summed height of earlier thumbs and bottom margin that of later ones. With
   * heights 40 and 30, the first gets top 0 and bottom 30, and the second top 40 and bottom 0.
   * Text sizes follow the smallest bitmap: 30 / 1.5 = 20 for values and 30 / 3 = 10 for titles.
   */
  private void computeMarginsAndPaints() {
    int curTopMargin = 0;
    int curBotMargin = 0;
    int minimumHeight = Integer.MAX_VALUE;
    for (Thumb thumb : thumbs) {
      curBotMargin += thumb.image.getHeight();
      if (minimumHeight > thumb.image.getHeight()) minimumHeight = thumb.image.getHeight();
    }
    thumbValuePaint.setTextSize(minimumHeight / 1.5f);
    thumbTitlePaint.setTextSize(minimumHeight / 3f);
    for (Thumb thumb : thumbs) {
      curBotMargin -= thumb.image.getHeight();
      thumb.bottomMargin = curBotMargin;
      thumb.topMargin = curTopMargin;
      curTopMargin += thumb.image.getHeight();
    }
  }

  private void init(AttributeSet attrs) {
    TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ThermostatSlider);
    xOffset = a.getDimensionPixelSize(0, 0);
    a.recycle();
    thumbPaint = new Paint();
    thumbValuePaint = new Paint();
    thumbValuePaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
    thumbValuePaint.setColor(Color.WHITE);
    thumbTitlePaint = new Paint();
    thumbTitlePaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
    thumbTitlePaint.setColor(Color.WHITE);
    textBounds = new Rect();
    previewBackground = new RectF();
    previewBackgroundPaint = new Paint();
    previewBackgroundPaint.setColor(Color.GRAY);
    previewBackgroundPaint.setAlpha(240);
    previewPaint = new Paint();
    previewPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
    previewPaint.setColor(Color.WHITE);
    // Layout previews get two sample thumbs, with cooling first at the top of the range to match
    // the hot-first list order.
    if (isInEditMode()) {
      Thumb heatingThumb = new Thumb(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.hot_marker), getContext().getString(
                                                                                                                                                R.string.widget_heating_heating_thumb_title));
      Thumb coolingThumb = new Thumb(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.cool_marker), getContext().getString(
                                                                                                                                                R.string.widget_heating_cooling_thumb_title));
      heatingThumb.temperature = minTemperature;
      coolingThumb.temperature = maxTemperature;
      thumbs.add(coolingThumb);
      thumbs.add(heatingThumb);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Drawing in reverse paints the first thumb last, so it lies on top. The list is reversed back
    // because hit testing and modifyTemperature rely on index order.
    Collections.reverse(thumbs);
    for (Thumb thumb : thumbs)
      if (thumb.visible) {
        drawThumb(canvas, thumb);
      }
    Collections.reverse(thumbs);
    if (activeThumb != null) {
      drawPreview(canvas);
    }
    super.onDraw(canvas);
  }

  private void drawThumb(Canvas canvas, Thumb thumb) {
    // Maps the temperature onto the travel left after the bitmap and margins. With height 200,
    // bitmap 40, top 0, bottom 30 and range 35..95, the travel is 130, and 65 degrees gives 0 +
    // 130 * 30 / 60 = 65.
    float thumbY = thumb.topMargin + (getHeight() - thumb.image.getHeight() - thumb.topMargin - thumb.bottomMargin) * ((float) (maxTemperature - thumb.temperature) / (maxTemperature - minTemperature));
    float thumbX = xOffset;
    thumb.bounds.set(thumbX, thumbY, thumb.image.getWidth() + thumbX, thumb.image.getHeight() + thumbY);
    // The up area is a square as wide as the bitmap is tall at the left end; the down area is the
    // same square at the right end.
    thumb.upBounds.set(thumbX, thumbY, thumb.image.getHeight() + thumbX, thumb.image.getHeight() + thumbY);
    thumb.downBounds.set(thumb.image.getWidth() + thumbX - thumb.image.getHeight(), thumbY, thumb.image.getWidth() + thumbX, thumb.image.getHeight() + thumbY);
    canvas.drawBitmap(thumb.image, thumbX, thumbY, thumbPaint);
    String thumbValue = thumb.temperature + DEGREE;
    thumbValuePaint.getTextBounds(thumbValue, 0, thumbValue.length(), textBounds);
    float thumbValueX = thumb.image.getWidth() / 2 + thumbX - textBounds.exactCenterX();
    // The value baseline sits a tenth of the bitmap height above its bottom edge.
    float thumbValueY = thumb.image.getHeight() + thumbY - thumb.image.getHeight() / 10;
    canvas.drawText(thumbValue, thumbValueX, thumbValueY, thumbValuePaint);
    thumbTitlePaint.getTextBounds(thumb.title, 0, thumb.title.length(), textBounds);
    float thumbTitleX = thumb.image.getWidth() / 2 + thumbX - textBounds.exactCenterX();
    float thumbTitleY = thumbY + textBounds.height();
    canvas.drawText(thumb.title, thumbTitleX, thumbTitleY, thumbTitlePaint);
  }

  private void drawPreview(Canvas canvas) {
    String temperature = activeThumb.temperature + DEGREE;
    // A square half the view height, centred vertically at the left edge. Height 200 gives side
    // 100, from y 50 to 150, with corner radius 10.
    float side = getHeight() * 4f / 8f;
    float roundRadius = side / 10;
    previewBackground.set(0, getHeight() / 2f - side / 2, side, getHeight() / 2f + side / 2);
    canvas.drawRoundRect(previewBackground, roundRadius, roundRadius, previewBackgroundPaint);
    previewPaint.setTextSize(side * .5F);
    previewPaint.getTextBounds(temperature, 0, temperature.length(), textBounds);
    canvas.drawText(temperature, previewBackground.centerX() - textBounds.exactCenterX(), previewBackground.centerY() - textBounds.exactCenterY(), previewPaint);
  }

  @Override
  public boolean onDragEvent(DragEvent event) {
    boolean handled = true;
    if (!isReadOnly) {
      switch (event.getAction()) {
        case DragEvent.ACTION_DRAG_STARTED:
          int[] viewLocation = new int[2];
          getLocationOnScreen(viewLocation);
          // The view's on-screen position is subtracted to get view-local coordinates. If thumbs
          // overlap, the last one hit wins.
          float x = event.getX() - viewLocation[0];
          float y = event.getY() - viewLocation[1];
          activeThumb = null;
          for (Thumb thumb : thumbs) {
            if (thumb.visible && thumb.bounds.contains(x, y)) {
              activeThumb = thumb;
              dragOffset = y - thumb.bounds.top;
            }
          }
          // Returning false tells the system this view takes no part in a drag that did not start
          // on a thumb.
          handled = activeThumb != null;
          break;
  
        case DragEvent.ACTION_DROP:
          handled = processDragEvent(event);
          break;
  
        case DragEvent.ACTION_DRAG_ENDED:
          // The drag is over: report it and clear the active thumb.
          addGoogleAnalytics(activeThumb);
          if (listener != null) listener.onRelease();
          activeThumb = null;
          invalidate();
          break;
  
        case DragEvent.ACTION_DRAG_ENTERED:
          handled = true;
          break;
  
        case DragEvent.ACTION_DRAG_EXITED:
          handled = true;
          break;
  
        case DragEvent.ACTION_DRAG_LOCATION:
          processDragEvent(event);
          handled = true;
          break;
  
        default:
          handled = false;
          break;
      }
    }
    return handled;
  }

  private boolean processDragEvent(DragEvent event) {
    // Inverse of the drawThumb mapping. With y 100, offset 10, top 0, travel 130 and range 35..95,
    // the result is 95 - (int)(90 / 130 * 60) = 95 - 41 = 54. The int cast truncates. The
    // difference is passed on so clamping and pushing still apply.
    int targetTemperature = maxTemperature - (int) ((event.getY() - dragOffset - activeThumb.topMargin) / (getHeight() - activeThumb.image.getHeight() - activeThumb.topMargin - activeThumb.bottomMargin) * (maxTemperature - minTemperature));
    modifyTemperature(activeThumb, targetTemperature - activeThumb.temperature);
    return true;
  }

  /**
   * Modifies the given thumb's temperature by the given delta, and modifies
   * any preceding or subsequent thumb's temperatures that might be necessary
   * to maintain the constraints of the system.
   */
  private void modifyTemperature(Thumb targetThumb, int targetIncrement) {
    if (targetIncrement == 0) return;
    // Plus or minus one, giving the direction of the move.
    int sign = targetIncrement / Math.abs(targetIncrement);
    int maxIncrement; // This is the maximum increment that can be used to modify this thumb's temperature without violating my constraints.
    if (targetIncrement > 0) {
      // Leaves minDelta degrees for each thumb that would be pushed ahead, capped by the thumb's
      // own limit. With max 95, minDelta 3 and one hotter thumb, the ceiling is 92.
      maxIncrement = Math.min(maxTemperature - minDelta * getNumberOfThumbsBefore(targetThumb, sign), targetThumb.maxTemperature) - targetThumb.temperature; // Must make sure there's enough space for all nodes before me.
    } else {
      maxIncrement = Math.max(minTemperature + minDelta * getNumberOfThumbsBefore(targetThumb, sign), targetThumb.minTemperature) - targetThumb.temperature; // Must make sure there's enough space for all nodes before me.
    }
    int increment;
    if (maxIncrement * sign > 0) {
      increment = Math.min(Math.abs(targetIncrement), Math.abs(maxIncrement)) * sign;
    } else {
      // The thumb is already at or past its limit, so it moves straight back onto it. A thumb at
      // 94 with ceiling 92 asked for +1 moves by -2.
      increment = maxIncrement;
    }
    targetThumb.temperature += increment;
    // Walks away from the target in the move direction. Each neighbour is pushed only if it is
    // closer than minDelta to the thumb before it, so a push ripples only as far as needed.
    for (int i = thumbs.indexOf(targetThumb) - sign; 0 <= i && i < thumbs.size(); i -= sign) {
      int temperature = thumbs.get(i + sign).temperature;
      int visibleD;
      if (thumbs.get(i).visible) {
        visibleD = 1;
      } else {
        visibleD = 1;
      }
      int increment1 = Math.max((temperature + minDelta * visibleD * sign - thumbs.get(i).temperature) * sign, 0);
      thumbs.get(i).temperature += increment1 * sign;
    }
    if (listener != null) listener.onRelease();
    invalidate();
  }

  /**
   * Counts the thumbs between the target and the list end it moves toward. With three thumbs and
   * the target at index 1, the count is 1 either way.
   */
  private int getNumberOfThumbsBefore(Thumb thumb, int sign) {
    int result = 0;
    for (int i = thumbs.indexOf(thumb) - sign; 0 <= i && i < thumbs.size(); i -= sign) {
      result++;
    }
    return result;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean onTouchEvent;
    if (isReadOnly) {
      // The toast is posted for every touch event, not only the first.
      Handler handler = new Handler();
      handler.post(new Runnable() {

        public void run() {
          Toast readOnlyToast = Toast.makeText(getContext(), R.string.you_are_not_allowed_to_make_changes, Toast.LENGTH_LONG);
          readOnlyToast.show();
        }
      });
      onTouchEvent = super.onTouchEvent(event);
    } else {
      if (event.getAction() == MotionEvent.ACTION_DOWN) { // At this point we
                                                          // check to see if the
                                                          // touch event occurs
                                                          // within the bounds
                                                          // of any element in
                                                          // our list of thumbs.
        int[] viewLocation = new int[2];
        getLocationOnScreen(viewLocation);
        // MotionEvent coordinates are already view-local, so no screen offset is taken off here.
        float x = event.getX();
        float y = event.getY();
        for (Thumb thumb : thumbs) {
          if (thumb.visible && thumb.bounds.contains(x, y)) {
            // The end squares are checked before the middle, so a tap there changes by one degree
            // instead of starting a drag. The loop goes on after a hit, so overlapping thumbs can
            // each change.
            if (thumb.upBounds.contains(x, y)) {
              addGoogleAnalytics(thumb);
              modifyTemperature(thumb, 1);
            } else if (thumb.downBounds.contains(x, y)) {
              addGoogleAnalytics(thumb);
              modifyTemperature(thumb, -1);
            } else {
              // The drag-and-drop calls need API 11, so older devices get no drag.
              if (Build.VERSION.SDK_INT >= 11) return startDrag(null, new ThermostatSliderShadowBuilder(this), null, 0);
            }
          }
        }
      }
      onTouchEvent = super.onTouchEvent(event);
    }
    return onTouchEvent;
  }

  public int getMaxTemperature() {
    return maxTemperature;
  }

  /**
   * No redraw is requested here; update() triggers one.
   */
  public void setMaxTemperature(int maxTemperature) {
    this.maxTemperature = maxTemperature;
  }

  public int getMinTemperature() {
    return minTemperature;
  }

  public void setMinTemperature(int minTemperature) {
    this.minTemperature = minTemperature;
  }

  /**
   * Draws nothing, so no shadow follows the finger; the thumb itself moves through onDragEvent.
   */
  private class ThermostatSliderShadowBuilder extends View.DragShadowBuilder {

    public ThermostatSliderShadowBuilder(View v) {
      super(v);
    }

    @Override
    public void onDrawShadow(Canvas canvas) {

    }

    @Override
    public void onProvideShadowMetrics(Point size, Point touch) {
      super.onProvideShadowMetrics(size, touch);
    }
  }

  public static class Thumb {

    public Bitmap image;
    public String title;
    public int topMargin;
    public int bottomMargin;
    /**
     * Hit areas are refreshed by every drawThumb, so they are empty until the first draw.
     */
    public RectF bounds = new RectF();
    public RectF upBounds = new RectF();
    public RectF downBounds = new RectF();
    public boolean visible = true;
    public int temperature;
    /**
     * Per-thumb limits combined with the view-wide range in modifyTemperature; both start at 0
     * unless set.
     */
    public int maxTemperature;
    public int minTemperature;

    public Thumb(Bitmap image, String title) {
      this.image = image;
      this.title = title;
    }
  }

  public static enum ThermostatMode {
    HEATING, COOLING, AUTO
  };

  public ThermostatSliderListener getListener() {
    return listener;
  }

  public void setListener(ThermostatSliderListener listener) {
    this.listener = listener;
  }

  /**
   * Called after each temperature change and when a drag ends.
   */
  public static interface ThermostatSliderListener {
    public void onRelease();
  }

  /**
   * Only the two exact titles send an event, each with value 1; any other title sends nothing.
   */
  private void addGoogleAnalytics(final Thumb thumb) {
    if (thumb.title.equals("Cool to")) EasyTracker.getTracker().sendEvent("thermostat", "change_cool_temperature", "", 1l);
    if (thumb.title.equals("Heat to")) EasyTracker.getTracker().sendEvent("thermostat", "change_heat_temperature", "", 1l);
  }
}
