package uk.co.galdanor.alertme.ui.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import uk.co.galdanor.alertme.R;

public class KeyfobView extends LinearLayout {

	/**
	 * Compared exactly, case included. Null or any other type gets the regular keyfob image.
	 */
	private static final String CARE_PENDANT = "CarePendant";

	private ImageView keyfobIcon;
	private TextView keyfobLabel;
	private TextView presenceKeyfobTimeLabel;

	public KeyfobView(Context context) {
		super(context);
		createView();
	}

	public KeyfobView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createView();
	}

	private void createView() {
		View v = LayoutInflater.from(getContext()).inflate(R.layout.view_keyfob, this, true);

		keyfobIcon = (ImageView) v.findViewById(R.id.presence_keyfob_icon);
		keyfobLabel = (TextView) v.findViewById(R.id.presence_keyfob_label);
		presenceKeyfobTimeLabel = (TextView) v.findViewById(R.id.presence_keyfob_time_label);
	}

	public void setType(String type) {
		// Only a care pendant gets its own image; every other type uses the
		// regular keyfob image.
		if (CARE_PENDANT.equals(type)) {
			keyfobIcon.setImageResource(R.drawable.presence_care_pendant_selector);
		} else {
			keyfobIcon.setImageResource(R.drawable.presence_keyfob_selector);
		}
	}

	/**
	 * Only the icon changes. super is not called, so this layout's own enabled state stays as it
	 * was.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		keyfobIcon.setEnabled(enabled);
	}

	public void setLabel(String label) {
		keyfobLabel.setText(label);
	}

	/**
	 * The location refers to what presence zone the keyfob is currently in.
	 * The icon is enabled only when the location is HOME.
	 */
	public void setLocation(String location) {
		// Exact, case-sensitive match. Null or any other zone disables the icon.
		setEnabled("HOME".equals(location));
	}

	public void setLastChanged(Long lastChanged) {
		// lastChanged must not be null, because this comparison unboxes it. -1 leaves the previous
		// time shown. Other values are epoch milliseconds, formatted with the device's 12 or 24
		// hour setting.
		if (lastChanged != -1) {
			String time = android.text.format.DateFormat.getTimeFormat(getContext()).format(new Date(lastChanged));
			presenceKeyfobTimeLabel.setText(time);
		}
	}
}
