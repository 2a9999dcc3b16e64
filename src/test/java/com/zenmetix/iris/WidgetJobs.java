package com.zenmetix.iris;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import uk.co.galdanor.alertme.R;

import static org.robolectric.Shadows.shadowOf;

/** What the widget tests share: entering by the test drive button, tabs, rows and the refresh clock. */
public abstract class WidgetJobs extends AppTest {

	/** Taps the login screen's test drive button and returns the host screen it opens. */
	protected IrisWidgetHostActivity testDrive() {
		final IrisLoginActivity login = launch();
		login.findViewById(R.id.login_test_drive).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		IrisWidgetHostActivity host = next(login, IrisWidgetHostActivity.class);
		settle();
		return host;
	}

	/** Taps the widget's tab (the host lays them out in the factory's order) and returns what it shows. */
	protected View open(IrisWidgetHostActivity host, String code) {
		List<String> subscribed = Arrays.asList(alertMe().getUserManager().getWidgets());
		int index = 0;
		for (String c : alertMe().getWidgetFactory().getWidgetsDefaultOrder()) {
			if (c.equals(code)) {
				break;
			}
			if (subscribed.contains(c) || "DASHBOARD".equals(c) || "LOG".equals(c)) {
				index++;
			}
		}
		((ViewGroup) host.findViewById(R.id.host_tabs)).getChildAt(index).performClick();
		settleCommands();
		return shown(host);
	}

	/** The widget the host shows now. */
	protected static View shown(IrisWidgetHostActivity host) {
		return ((ViewGroup) host.findViewById(R.id.host_content)).getChildAt(0);
	}

	/** Lets the given time pass on the app's clock, so the widgets refresh, and waits for the answers. */
	protected void pass(int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
		settleCommands();
	}

	/** Drags the seek bar's thumb from where it is to the given progress, as a finger would. */
	protected static void drag(SeekBar bar, int progress) {
		float y = bar.getHeight() / 2f;
		int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		float from = bar.getPaddingLeft() + width * bar.getProgress() / (float) bar.getMax();
		float to = bar.getPaddingLeft() + width * progress / (float) bar.getMax();
		long down = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, to, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, to, y, 0));
	}

	/** Waits until the stand-in has received the request, e.g. "PUT /v5/users/alice/widgets/alarm/mode". */
	protected void waitForRequest(final String request) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.requests().contains(request);
			}
		});
	}

	protected void waitForText(final View view, final int id, final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(view, id));
			}
		});
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Scrolls the list to the row that shows the given text and returns that row. */
	protected static View row(View widget, int listId, String label) {
		ListView list = (ListView) widget.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			list.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			if (contains(row, label)) {
				return row;
			}
		}
		throw new AssertionError("no row " + label);
	}

	/** All the text a view shows, its text views' texts one after another. */
	protected static String allText(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(allText(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	private static boolean contains(View view, String label) {
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (contains(((ViewGroup) view).getChildAt(i), label)) {
					return true;
				}
			}
		}
		return false;
	}
}
