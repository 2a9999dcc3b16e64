/*
 * Compound view that inflates view_temperature_display into itself and fills its labels and icons.
 * It shows inside and outside temperatures as rounded text or a dashed placeholder, picks a house
 * image from the Celsius band of the inside reading, and looks up a weather icon by name. The
 * weather icon's visibility is set by setWeather and by the inside-temperature setters, so
 * whichever runs last decides it.
 */
package uk.co.galdanor.alertme.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.utils.HandyUtils;

import java.util.Locale;

public class TemperatureView extends LinearLayout {

    /**
     * Shown whenever a temperature value is null.
     */
    public static final String DOUBLE_DASH = "--°";

    /**
     * Exclusive upper bounds in Celsius for house images temperature_01 to temperature_05;
     * readings of 28 and above use temperature_06.
     */
    private static final int TEMPERATURE_LEVEL_1 = 8;
    private static final int TEMPERATURE_LEVEL_2 = 13;
    private static final int TEMPERATURE_LEVEL_3 = 18;
    private static final int TEMPERATURE_LEVEL_4 = 23;
    private static final int TEMPERATURE_LEVEL_5 = 28;

    private TextView outsideTemperature;
    private TextView insideTemperature;
    private ImageView houseImage;
    private ImageView weatherImage;

    public TemperatureView(Context context) {
	super(context);
	createView();
    }

    public TemperatureView(Context context, AttributeSet attrs) {
	super(context, attrs);
	createView();
    }

    private void createView() {
	// The inflated layout is attached to this view, so the lookups below search its children.
	View view = LayoutInflater.from(getContext())
		.inflate(R.layout.view_temperature_display, this, true);
	houseImage = (ImageView) view.findViewById(R.id.temperature_inhouse_icon);
	weatherImage = (ImageView) view.findViewById(R.id.temperature_weather_icon);
	insideTemperature = (TextView) view.findViewById(R.id.temperature_internal_label);
	outsideTemperature = (TextView) view.findViewById(R.id.temperature_external_label);
    }

    /**
     * Math.round rounds half up, so 12.5 with "°" shows "13°"; a null value shows the dash
     * placeholder.
     */
    public void setTemperatureOutside(Double dbl, String temperatureUnit) {
	if (outsideTemperature != null) {
	    if (dbl != null) {
		outsideTemperature.setText(Math.round(dbl) + temperatureUnit);
	    } else {
		outsideTemperature.setText(DOUBLE_DASH);
	    }
	}
    }

    /**
     * Unlike the Double overload, this always forces the weather icon visible, overriding an
     * earlier setWeather(null).
     */
    public void setTemperatureInside(String string) {
	insideTemperature.setText(string);
	weatherImage.setVisibility(View.VISIBLE);
    }

    public void setTemperatureOutside(String string) {
	outsideTemperature.setText(string);
    }

    /**
     * The label takes degree as its suffix, while tempUnit only feeds the Celsius conversion that
     * picks the image.
     */
    public void setTemperatureInside(Double dbl, String tempUnit, String degree) {
	if (insideTemperature != null) {
	    if (dbl != null) {
		insideTemperature.setText(Math.round(dbl) + degree);
		int temperatureCelsius = (int) Math.round(HandyUtils.getTemperatureInCelsius(tempUnit,
			dbl));
		// Bounds are checked in ascending order, so the first one the value is below wins: a
		// reading that converts to 20.4 °C rounds to 20, which is below 23, giving temperature_04.
		if (temperatureCelsius < TEMPERATURE_LEVEL_1) {
		    houseImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.temperature_01));
		} else if (temperatureCelsius < TEMPERATURE_LEVEL_2) {
		    houseImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.temperature_02));
		} else if (temperatureCelsius < TEMPERATURE_LEVEL_3) {
		    houseImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.temperature_03));
		} else if (temperatureCelsius < TEMPERATURE_LEVEL_4) {
		    houseImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.temperature_04));
		} else if (temperatureCelsius < TEMPERATURE_LEVEL_5) {
		    houseImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.temperature_05));
		} else {
		    houseImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.temperature_06));
		}
		weatherImage.setVisibility(View.VISIBLE);
	    } else {
		// With no reading, the coldest image is restored and the weather icon hidden.
		insideTemperature.setText(DOUBLE_DASH);
		houseImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.temperature_01));
		weatherImage.setVisibility(View.GONE);
	    }
	}
    }

    public void setWeather(String weather) {
	if (weather == null) {
	    weatherImage.setVisibility(View.GONE);
	} else {
	    weatherImage.setVisibility(View.VISIBLE);
	    // Normalises the name before lookup, so " Sunny " becomes "sunny", which must match a
	    // drawable name in AlertMeApplication.PACKAGE.
	    weather = weather.toLowerCase(Locale.ROOT).trim();
	    Resources resources = getContext().getResources();
	    int iconResourceID = resources.getIdentifier(weather, "drawable",
		    AlertMeApplication.PACKAGE);
	    // getIdentifier returns 0 when no such resource exists, so an unknown condition hides the
	    // icon instead of leaving an old one showing.
	    if (iconResourceID != 0) {
		weatherImage.setImageResource(iconResourceID);
	    } else {
		weatherImage.setVisibility(View.GONE);
	    }
	}
    }
}
