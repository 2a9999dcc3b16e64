/*
 * Opens alertme.db at VERSION, creating every AlertMeSchema table on first open; on upgrade it
 * drops and recreates all tables, so every stored row is discarded rather than migrated.
 */
package uk.co.galdanor.alertme.dal.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper{
        private static final String ALERTME_DB = "alertme.db";
        public static int VERSION = 1;


		private final AlertMeSchema schema = new AlertMeSchema();

		public DbHelper(Context context) {
			super(context, ALERTME_DB, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (AlertMeSchema.Table t : schema.getTables()){
				t.create(db);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			for (AlertMeSchema.Table t : schema.getTables()){
				t.drop(db);
			}		
			onCreate(db);
		}
	}
