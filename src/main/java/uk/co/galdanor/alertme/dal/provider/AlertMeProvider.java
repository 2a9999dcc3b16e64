/*
 * Maps content URIs onto the DbHelper database. The first path segment picks a table through
 * TABLES, a second segment narrows the call to one _id, and the activities paths add a parent
 * filter or a sub-count column. Every write notifies the table URI, which each query cursor
 * watches, unless the fragment is the skip-notify one. applyBatch wraps the framework's
 * per-operation calls in one transaction.
 */
package uk.co.galdanor.alertme.dal.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.galdanor.alertme.dal.sqlite.AlertMeSchema;
import uk.co.galdanor.alertme.dal.sqlite.AlertMeSchema.ActivitiesTable;
import uk.co.galdanor.alertme.dal.sqlite.DbHelper;

/**
 * Content provider over the local database. Paths are "<content path>" for a whole table and
 * "<content path>/<id>" for one row, plus "activities/activities_with_sub_count" (top-level
 * activities, the last column being the count of their sub-activities),
 * "activities/subactivities/<parent id>" and "delete_all" (every table). A "#skip_notify"
 * fragment suppresses the change notification and "#limit<N>" limits a query to N rows.
 */
public class AlertMeProvider extends ContentProvider {

	private static final String ACTIVITIES_WITH_SUB_COUNT = "activities_with_sub_count";
	private static final String SUBACTIVITIES = "subactivities";
	/**
	 * A correlated subquery: the alias "sub" is the inner copy of the table and "activities" the
	 * outer row, so it counts rows whose parent_id is that row's _id.
	 */
	private static final String SUB_COUNT_COLUMN = "(SELECT COUNT(*) FROM activities AS sub"
			+ " WHERE sub.parent_id = activities._id) AS sub_count";
	private static final String DEFAULT_ACTIVITIES_ORDER = "timestamp DESC";

	/**
	 * Content path to table name. Only "widgets" differs from its table.
	 */
	private static final Map<String, String> TABLES = new HashMap<String, String>();
	static {
		// These keys are the paths getTable accepts and the set that delete_all empties and
		// notifies.
		TABLES.put(AlertMeSchema.GenericWidget.CONTENT_PATH, AlertMeSchema.GenericWidget.TABLE_NAME);
		TABLES.put(ActivitiesTable.CONTENT_PATH, ActivitiesTable.TABLE_NAME);
		TABLES.put(AlertMeSchema.HttpETag.CONTENT_PATH, AlertMeSchema.HttpETag.TABLE_NAME);
		TABLES.put(AlertMeSchema.TableControlDevice.CONTENT_PATH, AlertMeSchema.TableControlDevice.TABLE_NAME);
		TABLES.put(AlertMeSchema.TableControlGroup.CONTENT_PATH, AlertMeSchema.TableControlGroup.TABLE_NAME);
		TABLES.put(AlertMeSchema.Devices.CONTENT_PATH, AlertMeSchema.Devices.TABLE_NAME);
	}

	/**
	 * Set in onCreate, which the framework runs before any query or write.
	 */
	private DbHelper dbHelper;

	public static String getAuthority(Context context) {
		// For example, package "a.b" gives authority "a.b.provider".
		return context.getPackageName() + ".provider";
	}

	public static Uri getContentUri(Context context) {
		return Uri.parse("content://" + getAuthority(context));
	}

	@Override
	public boolean onCreate() {
		dbHelper = new DbHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> segments = uri.getPathSegments();
		String table = getTable(uri);
		String limit = null;
		// The text after the prefix goes through Integer.parseInt, so a prefix followed by 20
		// gives LIMIT "20" and a non-numeric tail throws NumberFormatException.
		if (uri.getFragment() != null && uri.getFragment().startsWith(AlertMeSchema.LIMIT_FRAGMENT)) {
			limit = String.valueOf(Integer.parseInt(uri.getFragment().substring(AlertMeSchema.LIMIT_FRAGMENT.length())));
		}

		// These two special paths are tested before the generic two-segment case, which would
		// otherwise treat "activities_with_sub_count" or "subactivities" as a row id.
		if (segments.size() == 2 && ACTIVITIES_WITH_SUB_COUNT.equals(segments.get(1))) {
			// A null projection becomes "activities.*", so the appended count column follows every
			// table column.
			projection = appendSubCount(projection == null ? new String[] { ActivitiesTable.TABLE_NAME + ".*" } : projection);
			// concatenateWhere joins both parts with AND in parentheses, and a null caller
			// selection leaves only the first part.
			selection = DatabaseUtils.concatenateWhere("activities.parent_id IS NULL", selection);
			sortOrder = sortOrder == null ? DEFAULT_ACTIVITIES_ORDER : sortOrder;
		} else if (segments.size() == 3 && SUBACTIVITIES.equals(segments.get(1))) {
			selection = DatabaseUtils.concatenateWhere(ActivitiesTable.PARENT_ID + " = ?", selection);
			// The parent-id placeholder comes first in the WHERE, so its argument must come first
			// as well.
			selectionArgs = prependArg(segments.get(2), selectionArgs);
			sortOrder = sortOrder == null ? DEFAULT_ACTIVITIES_ORDER : sortOrder;
		} else if (segments.size() == 2) {
			selection = DatabaseUtils.concatenateWhere(AlertMeSchema.Table.ID + " = ?", selection);
			selectionArgs = prependArg(segments.get(1), selectionArgs);
		}

		// A null limit means no row limit.
		Cursor cursor = dbHelper.getReadableDatabase().query(table, projection, selection, selectionArgs,
				null, null, sortOrder, limit);
		// Observers of the table URI are told about any change to the table.
		cursor.setNotificationUri(getContext().getContentResolver(), getTableUri(segments.get(0)));
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String path = uri.getPathSegments().get(0);
		// Rows are re-sent by the server with the same ids, so an existing row is replaced.
		long id = dbHelper.getWritableDatabase().insertWithOnConflict(getTable(uri), null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		// insertWithOnConflict returns -1 when the insert failed, and no change is notified in
		// that case.
		if (id == -1) {
			return null;
		}
		notifyChange(uri, path);
		// The returned URI is built from the table path and the new row id, not from the URI
		// passed in.
		return ContentUris.withAppendedId(getTableUri(path), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> segments = uri.getPathSegments();
		// Only the "<path>/<id>" form is narrowed to one row; a one-segment URI updates whatever
		// the selection matches.
		if (segments.size() == 2) {
			selection = DatabaseUtils.concatenateWhere(AlertMeSchema.Table.ID + " = ?", selection);
			selectionArgs = prependArg(segments.get(1), selectionArgs);
		}
		int count = dbHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
		if (count > 0) {
			notifyChange(uri, segments.get(0));
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> segments = uri.getPathSegments();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		// delete_all ignores the selection, and notifies each table even when that table was
		// already empty.
		if (AlertMeSchema.URI_PATH_DELETE_ALL.equals(segments.get(0))) {
			for (String path : TABLES.keySet()) {
				count += db.delete(TABLES.get(path), null, null);
				notifyChange(uri, path);
			}
			return count;
		}
		if (segments.size() == 2) {
			selection = DatabaseUtils.concatenateWhere(AlertMeSchema.Table.ID + " = ?", selection);
			selectionArgs = prependArg(segments.get(1), selectionArgs);
		}
		// getTable throws IllegalArgumentException for a path that is not in TABLES.
		count = db.delete(getTable(uri), selection, selectionArgs);
		if (count > 0) {
			notifyChange(uri, segments.get(0));
		}
		return count;
	}

	/**
	 * Runs the whole batch in one transaction, so a "delete all, then insert" batch is never seen
	 * half done and is rolled back if any operation fails.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// If any operation throws, setTransactionSuccessful is skipped and endTransaction rolls
		// the whole batch back.
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	private String getTable(Uri uri) {
		// A URI with no path segments also ends in the exception.
		String table = uri.getPathSegments().isEmpty() ? null : TABLES.get(uri.getPathSegments().get(0));
		if (table == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return table;
	}

	private Uri getTableUri(String path) {
		return Uri.withAppendedPath(getContentUri(getContext()), path);
	}

	private void notifyChange(Uri uri, String path) {
		// The fragment must equal the skip-notify constant exactly; a limit fragment still
		// notifies.
		if (!AlertMeSchema.SKIP_NOTIFY_FRAGMENT.equals(uri.getFragment())) {
			getContext().getContentResolver().notifyChange(getTableUri(path), null);
		}
	}

	private static String[] prependArg(String arg, String[] selectionArgs) {
		// For example, arg "5" with {"x"} gives {"5","x"}, matching the id clause placed first.
		return selectionArgs == null ? new String[] { arg }
				: DatabaseUtils.appendSelectionArgs(new String[] { arg }, selectionArgs);
	}

	private static String[] appendSubCount(String[] projection) {
		// Copies the projection into an array one longer, leaving the count column as the last
		// column.
		String[] result = new String[projection.length + 1];
		System.arraycopy(projection, 0, result, 0, projection.length);
		result[projection.length] = SUB_COUNT_COLUMN;
		return result;
	}
}
