/*
 * Draws a thermometer: a fixed background bitmap sets the view's size, and a filled circle plus a
 * column rectangle in the current paint colour are drawn over it. setCurrentTemprature turns a
 * temperature into the column's top edge, scaled linearly from minTemperature to
 * maxTemperatureScale between startPoint and endPoint, and picks the colour through
 * adjustTemperatureColor. In COLOR_MODE_NORMAL the colour comes from a percentage measured against
 * maxTemperature, while the four other modes each use one fixed colour. The bound setters only
 * store values, so they take effect at the next setCurrentTemprature or setColorMode call.
 */
package uk.co.galdanor.alertme.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import uk.co.galdanor.alertme.R;

public class ThermometerView extends View {

    /**
     * Values for setColorMode; any other value leaves the paint colour as it was.
     */
    public static final int COLOR_MODE_NORMAL = 0;
    public static final int COLOR_MODE_COLD = 1;
    public static final int COLOR_MODE_HEAT = 2;
    public static final int COLOR_MODE_OFF = 3;
    public static final int COLOR_MODE_AUTO = 4;

    /**
     * Exclusive percentage bounds of the normal-mode colour bands: below 15 gives LEVEL_1, and 85
     * and above gives LEVEL_6.
     */
    private static final int TEMPERATURE_LEVEL_1 = 15;
    private static final int TEMPERATURE_LEVEL_2 = 30;
    private static final int TEMPERATURE_LEVEL_3 = 45;
    private static final int TEMPERATURE_LEVEL_4 = 70;
    private static final int TEMPERATURE_LEVEL_5 = 85;

    /**
     * The scale maximum drives the column height and DEFAULT_MAX_TEMPERATURE drives the colour;
     * they start equal but can be set apart.
     */
    private static final float DEFAULT_MAX_TEMPERATURE_SCALE = 95f;
    private static final float DEFAULT_MAX_TEMPERATURE = 95f;
    private static final float DEFAULT_MIN_TEMPERATURE = 35f;

    private static final int COLOR_NORMAL_LEVEL_1 = Color.argb(255, 10, 79, 157);
    private static final int COLOR_NORMAL_LEVEL_2 = Color.argb(255, 53, 168, 224);
    private static final int COLOR_NORMAL_LEVEL_3 = Color.argb(255, 146, 204, 248);
    private static final int COLOR_NORMAL_LEVEL_4 = Color.argb(255, 251, 191, 19);
    private static final int COLOR_NORMAL_LEVEL_5 = Color.argb(255, 238, 121, 39);
    private static final int COLOR_NORMAL_LEVEL_6 = Color.argb(255, 228, 35, 40);
    private static final int COLOR_COLD = Color.argb(255, 54, 171, 225);
    private static final int COLOR_HEAT = Color.argb(255, 228, 35, 40);
    private static final int COLOR_OFF = Color.argb(255, 153, 153, 153);
    private static final int COLOR_AUTO = Color.argb(255, 97, 93, 126);

    private float maxTemperatureScale = DEFAULT_MAX_TEMPERATURE_SCALE;
    private float maxTemperature = DEFAULT_MAX_TEMPERATURE;
    private float minTemperature = DEFAULT_MIN_TEMPERATURE;
    private int colorMode = COLOR_MODE_NORMAL;
    private int currentTemperature;

    private float radius;
    private float thickness;
    private float bottomOffset;
    /**
     * startPoint is the y of the column bottom and endPoint the y of its top at full scale, both
     * in bitmap pixels from the top.
     */
    private float startPoint;
    private float endPoint;
    /**
     * Current column top, written by setCurrentTemprature and read by onDraw.
     */
    private float endPointCurrent;

    private Bitmap bulbBitmap;
    private Paint paint;
    private RectF thermometerRectF;

    /**
     * Both constructors hand attrs to init, which reads the ThermometerView styleable attributes
     * from it.
     */
    public ThermometerView(Context context, AttributeSet attrs) {
	super(context, attrs);
	init(attrs);
    }

    public ThermometerView(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
	init(attrs);
    }

    public void setMaxTemperature(float maxTemperature) {
	this.maxTemperature = maxTemperature;
    }

    public void setMaxTemperatureScale(float maxTemperatureScale) {
	this.maxTemperatureScale = maxTemperatureScale;
    }

    public void setMinTemperature(float minTemperature) {
	this.minTemperature = minTemperature;
    }

    /**
     * Re-applies the stored temperature so the paint picks up the new mode's colour.
     */
    public void setColorMode(int colorMode) {
	this.colorMode = colorMode;
	setCurrentTemprature(currentTemperature);
	invalidate();
    }

    private void init(AttributeSet attrs) {
	bulbBitmap = BitmapFactory.decodeResource(getResources(),
		R.drawable.heating_thermometer_empty);

	paint = new Paint();
	paint.setColor(COLOR_COLD);
	paint.setAntiAlias(true);

	TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ThermometerView);
	// Missing attributes default to 0 pixels.
	radius = a.getDimensionPixelSize(R.styleable.ThermometerView_radius, 0);
	thickness = a.getDimensionPixelSize(R.styleable.ThermometerView_thickness, 0);
	bottomOffset = a.getDimensionPixelSize(R.styleable.ThermometerView_bottomOffset, 0);
	// The start offset is measured up from the bitmap's bottom edge, turning it into a y
	// coordinate from the top like endPoint.
	startPoint = bulbBitmap.getHeight()
		- a.getDimensionPixelSize(R.styleable.ThermometerView_startPointOffset, 0);
	endPoint = a.getDimensionPixelSize(R.styleable.ThermometerView_endPointOffset, 0);

	a.recycle();

	// With the defaults, 95 fills the column to endPoint; this also sets endPointCurrent before
	// the rectangle below reads it.
	setCurrentTemprature((int) DEFAULT_MAX_TEMPERATURE);

	// The column is 2 * thickness wide and centred on the bitmap; left and right stay fixed while
	// onDraw updates top and bottom.
	thermometerRectF = new RectF(bulbBitmap.getWidth() / 2 - thickness, endPointCurrent,
		bulbBitmap.getWidth() / 2 + thickness, startPoint + 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	// Always exactly the bitmap size, whatever the parent's specs.
	setMeasuredDimension(bulbBitmap.getWidth(), bulbBitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
	thermometerRectF.bottom = startPoint + 1;
	thermometerRectF.top = endPointCurrent;

	// Below minTemperature the top lands under startPoint; clamping gives an empty column instead
	// of an inverted rectangle.
	if (thermometerRectF.bottom < thermometerRectF.top) {
	    thermometerRectF.top = thermometerRectF.bottom;
	}
	canvas.drawBitmap(bulbBitmap, 0f, 0f, null);
	// The bulb is centred horizontally, its centre radius plus bottomOffset above the bottom edge.
	canvas.drawCircle(getWidth() / 2, getHeight() - radius - bottomOffset, radius, paint);
	// Fills from the column bottom down to the bulb centre so no gap shows between them.
	canvas.drawRect(thermometerRectF.left, thermometerRectF.bottom, thermometerRectF.right,
		getHeight() - radius - bottomOffset, paint);
	canvas.drawRect(thermometerRectF, paint);
    }

    public void setCurrentTemprature(int temperature) {
	currentTemperature = temperature;
	// Linear fraction against the scale maximum: 65 with min 35 and scale 95 gives 0.5, putting
	// the top halfway between startPoint and endPoint. Values outside the range give fractions
	// below 0 or above 1.
	float startPercent = (temperature - minTemperature)
		/ (maxTemperatureScale - minTemperature);
	adjustTemperatureColor(temperature);
	endPointCurrent = startPoint - (startPoint - endPoint) * startPercent;
	invalidate();
    }

    private void adjustTemperatureColor(int temperature) {
	if (colorMode == COLOR_MODE_NORMAL) {
	    // With the defaults, 65 gives 30 / 60 * 100 = 50, which is under 70, so
	    // COLOR_NORMAL_LEVEL_4.
	    int percent = Math.round((temperature - minTemperature)
		    / (maxTemperature - minTemperature) * 100);
	    if (percent < TEMPERATURE_LEVEL_1) {
		paint.setColor(COLOR_NORMAL_LEVEL_1);
	    } else if (percent < TEMPERATURE_LEVEL_2) {
		paint.setColor(COLOR_NORMAL_LEVEL_2);
	    } else if (percent < TEMPERATURE_LEVEL_3) {
		paint.setColor(COLOR_NORMAL_LEVEL_3);
	    } else if (percent < TEMPERATURE_LEVEL_4) {
		paint.setColor(COLOR_NORMAL_LEVEL_4);
	    } else if (percent < TEMPERATURE_LEVEL_5) {
		paint.setColor(COLOR_NORMAL_LEVEL_5);
	    } else {
		paint.setColor(COLOR_NORMAL_LEVEL_6);
	    }
	} else if (colorMode == COLOR_MODE_COLD) {
	    paint.setColor(COLOR_COLD);
	} else if (colorMode == COLOR_MODE_HEAT) {
	    paint.setColor(COLOR_HEAT);
	} else if (colorMode == COLOR_MODE_OFF) {
	    paint.setColor(COLOR_OFF);
	} else if (colorMode == COLOR_MODE_AUTO) {
	    paint.setColor(COLOR_AUTO);
	}
    }
}
