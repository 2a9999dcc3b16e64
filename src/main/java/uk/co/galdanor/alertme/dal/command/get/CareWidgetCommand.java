/*
 * Processes the care widget response. It flattens the timeline end and the activity periods whose
 * location is ACTIVE, OPENED or CLOSED, turns the last triggered alarm into a display message, and
 * bulk-inserts any "db_values" rows into the activities table. All of this runs inside the base
 * execute before the result is cached under "care_widget_cache"; the test drive path only does the
 * insert.
 */
package uk.co.galdanor.alertme.dal.command.get;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import uk.co.galdanor.alertme.R;
import uk.co.galdanor.alertme.dal.dao.BaseResource;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.CareResource;
import uk.co.galdanor.alertme.dal.sqlite.AlertMeSchema;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;
import uk.co.galdanor.alertme.utils.AlertMeDateUtils;
import uk.co.galdanor.alertme.utils.DeviceTypeUtils;
import uk.co.galdanor.alertme.utils.HandyUtils;

/**
 * Command that retrieves data for Care
 *
 */
public class CareWidgetCommand extends AbstractGetCommand {

	/**
	 * The prefix indicating the property that contains values that prepresents
	 * devices that in active state.
	 */
	private static final String ACTIVE = "active";


	@Override
	protected String getWidgetCacheName() {
		return "care_widget_cache";
	}

	@Override
	protected BaseResource createResource(Context context) {
		return new CareResource(context);
	}

	/**
	 * The response is formatted by the following code
	 * <ul>
	 * <li>	JSON is traversed for the timeline object.  
	 * <li>	Go through each value (activities) in the timeline and process all 
	 * 		the activities marked as ACTIVE/OPENED/CLOSED
	 */
	@Override
	protected Bundle processResourceExecutionResult(Bundle bundle,
			Bundle requestBundle) {
		// The timeline bundle is read unconditionally, and so is each indexed value's location
		// string.
		Bundle timeline = bundle.getBundle(CareResource.Properties.TIMELINE);

		bundle.putLong(CareResource.Properties.TIMELINE + "." + CareResource.Properties.END, 
				BaseResource.tryGetLong(timeline.get(CareResource.Properties.END)));
		
		int c = timeline.getInt(HandyUtils.getCount("values"));
		int count = 0;

		for (int i = 0; i < c; i++) {
			String key = HandyUtils.getArrayItemByIndex("values", i);
			Bundle value = timeline.getBundle(key);
			// Matching values are copied to consecutive indexes under the ACTIVE prefix, so
			// skipped entries leave no gaps and the count written afterwards equals the number
			// copied.
			if (value.getString("location").equals("ACTIVE") ||
				value.getString("location").equals("OPENED") ||
				value.getString("location").equals("CLOSED")) {
				StringBuilder activity = new StringBuilder();
				// A value with from 300 and to 900 is stored as the string "300,900".
				activity.append(value.getInt("from"))
					.append(",").append(value.getInt("to"));
				bundle.putString(HandyUtils.getArrayItemByIndex(ACTIVE, count), activity.toString());
				count++;
			}
		}
		bundle.putInt(HandyUtils.getCount(ACTIVE), count);
		
		processAlarmTriggeredMessage(bundle);
		insertActivities(bundle, getContext());
		return bundle;
	}

	/**
	 * Create alarm triggered message from last triggered alarm notification
	 */
	protected void processAlarmTriggeredMessage(Bundle bundle) {
		Bundle alarm = bundle.getBundle("lastTriggered");
		if (alarm != null) {
			DeviceTypeUtils typeUtils = new DeviceTypeUtils(getContext());
			String msgTemplate = getContext().getString(R.string.widget_alarm_state_message_triggered_android);
			Long timestamp = Long.parseLong(alarm.getString("time"));
			// The time string is in seconds and is scaled to milliseconds for the date utilities,
			// so "120" becomes 120000.
			timestamp = timestamp*1000;
			// Only the first listed device is named in the message.
			Bundle devices = alarm.getBundle("devices.0");
			String deviceName  = devices.getString("name");
			String deviceType = typeUtils.replaceName(devices.getString("type"));
			String carAlarmMsg = String.format(msgTemplate, "Care", deviceName, deviceType,
					AlertMeDateUtils.formatTime(timestamp), AlertMeDateUtils.formatDate(timestamp));
			// The "lastTriggered" bundle is replaced by the formatted string under the same key,
			// so readers of the cache find text rather than a bundle.
			bundle.putString("lastTriggered", carAlarmMsg);
		}
	}

	/**
	 * Adds activities into SQLite database
	 * 
	 * @param data
	 *            data
	 * @param context
	 *            context
	 */
	protected void insertActivities(Bundle data, Context context) {
		ArrayList<ContentValues> values = data
				.getParcelableArrayList("db_values");

		// A missing or empty list returns before any insert or change notification.
		if ((values == null) || values.isEmpty()) {
			return;
		}
		
		for (ContentValues vals : values) {
			vals.put("loaded_in_care", 1);
		}
			
		ContentResolver resolver = context.getContentResolver();
		// Rows are tagged and then inserted in one bulkInsert through the no-notify URI, followed
		// by a single notifyChange on the activities content URI.
		resolver.bulkInsert(
				AlertMeSchema.noNotifyUri(context, "activities"),
				values.toArray(new ContentValues[values.size()]));
		resolver.notifyChange(
				AlertMeSchema.contentUri(context, "activities"), null);
	}

	@Override
	public Bundle executeTestDrive(Context context, Bundle bundle) {
		Bundle bundleToReturn = TestDriveUtil.createCareTestDriveData(context);
		// Test drive data bypasses execute, so the insert is called here directly, and nothing is
		// cached on this path.
		insertActivities(bundleToReturn, context);
		return bundleToReturn;
	}
}
