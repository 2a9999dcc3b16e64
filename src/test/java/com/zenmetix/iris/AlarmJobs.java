package com.zenmetix.iris;

import android.view.View;
import android.widget.SeekBar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.ui.widgets.AlarmWidget;

/** The alarm widget's helpers: the stand-in's alarm state, and the slider as the user moves it. */
public abstract class AlarmJobs extends WidgetJobs {
	/**
	 * Slider levels as AlarmWidget.levelToProgress and progressToLevel take them; the tests pair
	 * each with the alarm behavior of the same name.
	 */
	protected static final int AWAY = 0;
	protected static final int HOME = 1;
	protected static final int NIGHT = 2;

	protected JsonObject alarm() {
		return server.hub("1001").getAsJsonObject("alarm");
	}

	/** The stand-in's arming waits a second, unless a test sets another grace period. */
	@Before
	public void shortGrace() {
		server.grace = 1;
	}

	@After
	public void disarm() {
		synchronized (server) {
			JsonObject alarm = alarm();
			for (String key : new String[] {"behavior", "targetBehavior"}) {
				alarm.addProperty(key, "HOME");
			}
			alarm.addProperty("state", "DISARMED");
			alarm.addProperty("showSlider", true);
			alarm.addProperty("showCancel", false);
			alarm.add("open", new JsonArray());
			alarm.add("alarms", new JsonArray());
		}
	}

	/**
	 * Turns the level into a progress for this bar's maximum, so the drag lands on the position
	 * the widget reads back as that level.
	 */
	protected static void slide(SeekBar bar, int level) {
		drag(bar, AlarmWidget.levelToProgress(level, bar.getMax()));
	}

	protected static SeekBar slider(View widget) {
		return (SeekBar) widget.findViewById(R.id.widget_alarm_control_statebar);
	}

	protected static int level(View widget) {
		return AlarmWidget.progressToLevel(slider(widget).getProgress(), slider(widget).getMax());
	}

	protected static String message(View widget) {
		return text(widget, R.id.widget_alarm_text_triggered);
	}
}
