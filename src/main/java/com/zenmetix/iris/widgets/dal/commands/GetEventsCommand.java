/*
 * Loads a page of activity events from the server into the local activities table through the
 * content resolver. execute adds the user, hub and page limit to the extras, and can add an offset
 * taken from the oldest local row not yet loaded in care. After fetching, it drops the events if
 * the stored server or username changed meanwhile, and otherwise bulk-inserts them, wiping the
 * table first on request. executeTestDrive takes the same offset and insert path with generated
 * events. bulkInsertEvents is public and static, so it can be called without an instance.
 */
package com.zenmetix.iris.widgets.dal.commands;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import uk.co.galdanor.alertme.AlertMeApplication;
import uk.co.galdanor.alertme.dal.cache.UserManager;
import uk.co.galdanor.alertme.dal.command.BaseCommand;
import uk.co.galdanor.alertme.dal.dao.DALConstants;
import uk.co.galdanor.alertme.dal.dao.EventsValues;
import uk.co.galdanor.alertme.dal.dao.resources.users.widgets.EventsResource;
import uk.co.galdanor.alertme.dal.sqlite.AlertMeSchema;
import uk.co.galdanor.alertme.dal.testdrive.TestDriveUtil;
import uk.co.galdanor.alertme.exceptions.CommandExecutionException;
import uk.co.galdanor.alertme.utils.AlertMeLog;

public class GetEventsCommand extends BaseCommand {
  /**
   * Extras flag that makes execute and executeTestDrive look up an offset from local rows. It
   * defaults to false when absent.
   */
  public static final String EXTRA_WITH_OFFSET = AlertMeApplication.PACKAGE + ".EXTRA_WITH_OFFSET";
  /**
   * Extras flag. When true, every row of the activities table is deleted before the new rows are
   * inserted.
   */
  public static final String IS_WIPE = "IS_WIPE";
  public static final String IS_FULL = "IS_FULL";
  /**
   * Result key for the inserted row count. Only executeTestDrive sets it.
   */
  public static final String ROWS_COUNT = "ROWS_COUNT";
  /**
   * Page size sent as the limit to the resource and used for test-drive generation.
   */
  public static final int DEFAULT_LIMIT = 25;

  private static final String TAG = "GetEventsCommand";

  @Override
  public Bundle execute(Context context, Bundle extras) throws CommandExecutionException {
    UserManager userManager = AlertMeApplication.getApplication(context).getUserManager();
    boolean isWithOffset = extras.getBoolean(EXTRA_WITH_OFFSET, false);

    // Server and username are captured before the fetch so that isCredentialsValid can compare
    // them with the values present afterwards.
    String server = userManager.getServerUrl();
    String userName = userManager.getUsername();
    String hub = userManager.getHub();

    extras.putString("username", userName);
    extras.putString("hubId", hub);
    extras.putInt("limit", DEFAULT_LIMIT);

    if (isWithOffset) {
      // With the minimal flag set, the offset lookup only considers rows with is_minimal = 1.
      boolean isMinimal = extras.getBoolean("minimal", false);

      long offsetId = calculateOffsetId(context, isMinimal);

      extras.putLong(EventsResource.EXTRA_OFFSET, offsetId);
      
      // This is effectively containsKey: a key present with value false still counts as load more.
      // The normalised value is then written back.
      boolean isLoadMore = extras.containsKey("load_more_action") || extras.getBoolean("load_more_action");
      
      extras.putBoolean("load_more_action", isLoadMore);
    }

    EventsResource eventsResource = new EventsResource(context);
    Bundle result = eventsResource.get(extras);

    // Drop the loaded events if the user or server changed while loading
    if(!isCredentialsValid(userManager, server, userName)) {
      // Removing db_values skips the insert below, and the resource's own result is returned
      // instead.
      result.remove("db_values");
    }

    if (result.containsKey("db_values")) {
      EventsValues values = (EventsValues) result.getSerializable("db_values");


      // A wipe only happens when the caller's extras ask for it.
      int rowsCount = bulkInsertEvents(context, values, extras.getBoolean(IS_WIPE, false));
      boolean hasActivities = values.getActivities() != null && values.getActivities().length > 0;

      Bundle res = new Bundle();
      res.putBoolean("result", true);
      // An error is reported only when the server sent activities but no rows were inserted. For
      // example, 25 activities and 0 rows gives true, while 0 activities gives false.
      res.putBoolean(DALConstants.PARAM_ERROR, hasActivities && rowsCount == 0);
      return res;
    }

    // Reached when the resource returned no db_values or they were dropped for changed
    // credentials.
    return result;
  }

  /**
   * Returns the _id of the earliest-timestamped row with loaded_in_care = 0, or Long.MAX_VALUE
   * when no row matches or the query returns null.
   */
  private long calculateOffsetId(Context context, boolean isMinimal){
	  long offsetId = Long.MAX_VALUE;

      Cursor cursor = context.getContentResolver().query(AlertMeSchema.noNotifyUri(context, "activities"), new String[] { "_id" },
              "loaded_in_care = 0" + (isMinimal ? " AND is_minimal = 1" : ""), null, "timestamp ASC");

      if (cursor != null) {
          try {
              if (cursor.moveToFirst()) {
                  offsetId = cursor.getLong(cursor.getColumnIndex("_id"));
              }
          } finally {
              // The finally block closes the cursor even if reading the column throws.
              cursor.close();
          }
      }
      
      return offsetId;
  }
  
  /**
   * Returns true only when the current server and username are both non-empty and equal the
   * captured values. A username that became empty during the fetch makes it false.
   */
  private boolean isCredentialsValid(UserManager userManager, String server, String userName) {
    String actualServer = userManager.getServerUrl();
    String actualUserName = userManager.getUsername();

    return !TextUtils.isEmpty(actualServer) && !TextUtils.isEmpty(actualUserName) && actualServer.equals(server) && actualUserName.equals(userName);
  }


  @Override
  public Bundle executeTestDrive(Context context, Bundle extras) {
    boolean isWithOffset = extras.getBoolean(EXTRA_WITH_OFFSET, false);
    boolean isWipe = extras.getBoolean(IS_WIPE, false);
    boolean isMinimal = extras.getBoolean("minimal", false);

    // Without an offset the start id matches what calculateOffsetId returns for an empty table.
    long startId = Long.MAX_VALUE;
    if (isWithOffset)
      startId = calculateOffsetId(context, isMinimal);

    EventsValues values = TestDriveUtil.createEventsData(context, isMinimal, startId, DEFAULT_LIMIT);

    int rowsCount = bulkInsertEvents(context, values, isWipe);

	// After a wipe, bootstrap events are added after the generated page has been inserted.
	if(isWipe) {
		TestDriveUtil.createBootstrapEventsData(context);
	}

    Bundle res = new Bundle();
    res.putBoolean("result", true);
    res.putInt(ROWS_COUNT, rowsCount);
    return res;

  }


  /**
   * Returns the count the resolver reports for the insert, or 0 when there are no activities or
   * the insert throws. An exception is only logged. A wipe runs even when values holds no
   * activities, which leaves the table empty.
   */
  public static int bulkInsertEvents(Context context, EventsValues values, boolean isWipe) {
    int rowsCount = 0;
    ContentResolver resolver = context.getContentResolver();

    if(isWipe) {
      resolver.delete(AlertMeSchema.noNotifyUri(context, "activities"), null, null);
    }

    if (values.getActivities() != null && values.getActivities().length > 0) {
      try {
        rowsCount += resolver.bulkInsert(AlertMeSchema.noNotifyUri(context, "activities"), values.getActivities());
        // Observers of the content URI are notified once after the whole batch. This is skipped
        // when the insert throws.
        resolver.notifyChange(AlertMeSchema.contentUri(context, "activities"), null);
      } catch (Exception ex) {
        AlertMeLog.e(TAG, ex.getMessage());
      }
    }

    return rowsCount;
  }
}
