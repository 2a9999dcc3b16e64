/*
 * Declares the SQLite schema of the local database as Table subclasses that each create and drop
 * their own table, with column-name and content-path constants for callers. The constructor fixes
 * the order in which DbHelper creates and drops the tables. The static helpers build Uris by
 * appending a path to AlertMeProvider's content Uri and encode options such as skip-notify, a row
 * limit or delete-all in the fragment or path.
 */
package uk.co.galdanor.alertme.dal.sqlite;

import android.content.ContentUris;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import uk.co.galdanor.alertme.dal.provider.AlertMeProvider;

public class AlertMeSchema {

    /**
     * Filled once by the constructor; getTables returns this same list, so changes to it change
     * what DbHelper creates and drops.
     */
    private final List<Table> tables = new ArrayList<Table>();

    /**
     * Building the list of tables ....
     */
    public AlertMeSchema() {
        // Tables are created and dropped in this order; no create statement declares a foreign
        // key.
        tables.add(new GenericWidget());
        tables.add(new ActivitiesTable());
        tables.add(new HttpETag());
        tables.add(new TableControlDevice());
        tables.add(new TableControlGroup());
        tables.add(new Devices());
    }

    public List<Table> getTables() {
        return tables;
    }

	/**
	 * Path segment and fragment values that the helpers below put into Uris.
	 */
	public static final String URI_PATH_DELETE_ALL = "delete_all";
	public static final String SKIP_NOTIFY_FRAGMENT = "skip_notify";
	public static final String LIMIT_FRAGMENT = "limit";
	
	public static Uri contentUri(Context context, String path){
		return Uri.withAppendedPath(AlertMeProvider.getContentUri(context), path);		
	}
	
	/**
	 * Example: path "devices" and id 42 give the content Uri followed by /devices/42.
	 */
	public static Uri contentUriWithId(Context context, String path, long id){
		return ContentUris.withAppendedId(Uri.withAppendedPath(AlertMeProvider.getContentUri(context), path), id);
	}

	/**
	 * Returns Uri flagged so that changes made through it skip notification.
	 */
	public static Uri noNotifyUri(Context context, String path) {
		// The marker goes in the fragment, so the path stays the same as contentUri's, e.g.
		// .../activities#skip_notify.
		return Uri.withAppendedPath(AlertMeProvider.getContentUri(context), path).buildUpon().fragment(SKIP_NOTIFY_FRAGMENT).build();
	}		
	
	/**
	 * building an URI which limit the max number of entry to be queried.
	 */
	public static Uri limitUri(Context context, String path, int max){
		// The count is appended with no separator: max 20 gives fragment "limit20", so a reader
		// must strip the LIMIT_FRAGMENT prefix to get the number.
		return Uri.withAppendedPath(AlertMeProvider.getContentUri(context), path).buildUpon().fragment(LIMIT_FRAGMENT+max).build();
	}

	/**
	 * build an uri which trigger a delete all row in the table referred by the uri
	 */
	public static Uri deleteAllUri(Context context) {
		// Carries no table path, only the delete_all segment after the content Uri.
		return Uri.withAppendedPath(AlertMeProvider.getContentUri(context), URI_PATH_DELETE_ALL);
	}

	/**
	 * create and drop are package-private, so only code in this package, such as DbHelper, runs
	 * them.
	 */
	public abstract static class Table {
		public static final String ID = "_id";
		
		abstract void create(SQLiteDatabase db);
		abstract void drop(SQLiteDatabase db);
	}

	
	
	public static class ActivitiesTable extends Table {
		public static final String TABLE_NAME = "activities";
		
		/**
		 * Uri paths under an activities prefix; they are not table names.
		 */
		public static final String URI_ACTIVITIES_PATH = "activities/activities";
		public static final String URI_SUBACTIVITIES_PATH = "activities/subactivities";
		public static final String URI_ACTIVITIES_WITH_SUB_COUNT_PATH = "activities/activities_with_sub_count";
		public static final String CONTENT_PATH = TABLE_NAME;

		public static final String PARENT_ID = "parent_id";
		public static final String TYPE = "type";
		public static final String DATE = "date";
		public static final String TIME = "time";
		public static final String DESCRIPTION = "description";
		public static final String TIMESTAMP = "timestamp";
		public static final String IS_MINIMAL = "is_minimal";
		/**
		 * The constant's name differs from its column: IS_CARE maps to loaded_in_care.
		 */
		public static final String IS_CARE = "loaded_in_care";
		
		
		@Override
		void create(SQLiteDatabase db) {
			// timestamp must be supplied on every insert; is_minimal and loaded_in_care default to
			// 0.
			db.execSQL("create table activities (" +
					"_id INTEGER PRIMARY KEY, " +
					"parent_id INTEGER, " +
					"type TEXT, " +
					"date TEXT, " +
					"time TEXT, " +
					"description TEXT, " +
					"timestamp INTEGER NOT NULL, " +
					"is_minimal INTEGER NOT NULL DEFAULT 0, " +
					"loaded_in_care INTEGER NOT NULL DEFAULT 0" +
					")"
			);
		}

		@Override
		void drop(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS activities");
		}		
		
	}

	public static class HttpETag extends Table {
		public static final String TABLE_NAME = "http_etag";
		public static final String CONTENT_PATH = TABLE_NAME;
		
		public static final String ID = "_id";
		public static final String URL = "url";
		public static final String ETAG = "etag";
		public static final String SIZE = "content_length";
		public static final String DATA = "data";

		@Override
		void create(SQLiteDatabase db) {
			// Inserting a url already present deletes the old row and inserts the new one, so each
			// url keeps a single cached etag, length and body.
			db.execSQL("create table http_etag (" +
					"_id INTEGER PRIMARY KEY, " +
					"url TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " +
					"etag TEXT NOT NULL, " +
					"content_length INTEGER NOT NULL, " +
					"data BLOB NOT NULL" +
					")"
			);
		}

		@Override
		void drop(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS http_etag");
		}		

	}
	public static class Devices extends Table {
		public static final String TABLE_NAME = "devices";
		public static final String CONTENT_PATH = TABLE_NAME;
		
		public static final String ID = "_id";
		public static final String DEVICE_ID = "device_id";
		public static final String DEVICE_NAME = "name";
		public static final String DEVICE_TYPE = "type";
		public static final String DEVICE_PRESENCE = "presence";

		@Override
		void create(SQLiteDatabase db) {
			// device_id replaces on conflict as in http_etag; presence defaults to 1 here but to 0
			// in control_device.
			db.execSQL("create table devices (" +
					"_id INTEGER PRIMARY KEY, " +
					"device_id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " +
					"type TEXT NOT NULL, " +
					"name TEXT NOT NULL, " +
					"presence INTEGER NOT NULL DEFAULT 1" +
					")"
			);
		}

		@Override
		void drop(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS devices");
		}		

	}
	public static class GenericWidget extends Table {
		public static final String TABLE_NAME = "generic_widget";
		/**
		 * The Uri path "widgets" differs from the table name generic_widget.
		 */
		public static final String CONTENT_PATH = "widgets";
		
		public static final String WIDGET_ID = "widget_id";
		public static final String PROPERTY = "property";
		public static final String VALUE = "value";

		@Override
		void create(SQLiteDatabase db) {
			// Stores one value per (widget_id, property) pair; AUTOINCREMENT stops ids of deleted
			// rows being reused. The index has no conflict clause, so a duplicate insert fails
			// under SQLite's default ABORT unless the caller picks another conflict algorithm.
			db.execSQL("create table generic_widget (_id INTEGER PRIMARY KEY " + 
            "AUTOINCREMENT, widget_id integer not null, " +
					"property text not null, value text)");
			// One value allowed per widget property
			db.execSQL("create unique index if not exists generic_widget_idx on " +
					"generic_widget (widget_id, property)");
		}

		@Override
		void drop(SQLiteDatabase db) {
			// IF EXISTS on both statements lets drop run on a database where they were never
			// created.
			db.execSQL("DROP INDEX IF EXISTS generic_widget_idx");
			db.execSQL("DROP TABLE IF EXISTS generic_widget");
		}		

	}

	public static class TableControlDevice extends Table {
		public static final String TABLE_NAME = "control_device";
		public static final String CONTENT_PATH = TABLE_NAME;
		
		public static final String ID = "_id"; 
		public static final String DEVICE_ID = "device_id"; 
		public static final String NAME = "name"; 
		public static final String PRESENCE = "presence"; 
		public static final String IS_LOCKED = "is_locked"; 
		public static final String IS_BULB = "is_bulb"; 
		public static final String ON_OFF_STATE = "on_off_state";
		public static final String STATE = "state";
		public static final String SUPPORTS_INTENSITY = "supports_intensity";
		public static final String SUPPORTS_SPEED = "supports_speed";
		public static final String INTENSITY = "intensity";
		public static final String SPEED = "speed";
		public static final String APPLIANCE_TYPE = "appliance_type";
		public static final String CONTROL_TYPE = "control_type";
		public static final String HOW_AM_I_DOING = "how_am_i_doing";
		public static final String CURRENCY = "currency";
		public static final String SUPPORTS_POWER = "supports_power";
		public static final String COST_SO_FAR_TODAY = "cost_so_far_today";
		public static final String POWER_NOW = "power_now";
		public static final String POWER_UNITS = "power_units";
		public static final String SCHEDULE_ENABLED = "schedule_enabled";
		public static final String NEXT_ACTION = "next_action";
		public static final String NEXT_ACTION_TIMESTAMP = "next_action_timestamp";
		public static final String UPDATE_FLAGS = "update_flags";
		public static final String DEVICE_TYPE = "type";

		@Override
		void create(SQLiteDatabase db) {
			// device_id replaces on conflict; flag columns are integers defaulting to 0;
			// measurements, schedule and update_flags may be null.
			db.execSQL("create table control_device (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"device_id TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, " +
					"name TEXT NOT NULL, " +
					"presence INTEGER NOT NULL DEFAULT 0, " +
					"is_locked INTEGER NOT NULL DEFAULT 0, " +
					"is_bulb INTEGER NOT NULL DEFAULT 0, " +
					"on_off_state TEXT, " +
					"state TEXT, " +
					"supports_intensity INTEGER NOT NULL DEFAULT 0, " +
					"supports_speed INTEGER NOT NULL DEFAULT 0, " +
					"intensity INTEGER, " +
					"speed TEXT, " +
					"appliance_type TEXT, " +
					"control_type TEXT, " +
					"how_am_i_doing INTEGER, " +
					"currency TEXT, " +
					"supports_power INTEGER NOT NULL DEFAULT 0, " +
					"cost_so_far_today INTEGER, " +
					"power_now INTEGER, " +
					"power_units TEXT, " +
					"schedule_enabled INTEGER NOT NULL DEFAULT 0, " +
					"next_action TEXT, " +
					"next_action_timestamp integer, " +
					"update_flags integer" +
					")"
			);
		}

		@Override
		void drop(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS control_device");
		}		

	}

	public static class TableControlGroup extends Table {
		public static final String TABLE_NAME = "control_group";
		public static final String CONTENT_PATH = TABLE_NAME;
		
		public static final String ID = "_id";
		public static final String NAME = "name";; 
		public static final String DEVICES_ON = "devices_on";
		public static final String DEVICES_OFF = "devices_off";
		public static final String HAS_ANY_DIMMERS = "has_any_dimmers";
		public static final String HAS_AVAILABLE_DIMMERS = "has_available_dimmers";
		public static final String TOTAL_DEVICES = "total_devices";
		public static final String UPDATE_FLAGS = "update_flags";
		
		@Override
		void create(SQLiteDatabase db) {
			// devices_on and devices_off are NOT NULL with no default, so every insert must supply
			// them; without AUTOINCREMENT, ids of deleted rows may be reused.
			db.execSQL("create table control_group (" +
					"_id INTEGER PRIMARY KEY, " +
					"name TEXT NOT NULL, " +
					"devices_on INTEGER NOT NULL, " +
					"devices_off INTEGER NOT NULL, " +
					"has_any_dimmers INTEGER NOT NULL DEFAULT 0, " +
					"has_available_dimmers INTEGER NOT NULL DEFAULT 0, " +
					"total_devices INTEGER NOT NULL DEFAULT 0, " +
					"update_flags INTEGER" +
					")"
			);
		}

		@Override
		void drop(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS control_group");
		}		

	}
}
