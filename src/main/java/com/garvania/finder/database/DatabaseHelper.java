/*
 * Creates and versions the SQLite file that holds the options table used by DataSourceOptions. The
 * table is created on first open, re-ensured after an upgrade, and dropped and rebuilt empty on a
 * downgrade.
 */
package com.garvania.finder.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Creates and maintains the options database
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    // The table options
    public static final String TABLE_OPTIONS = "db_options";
    /**
     * Because the key is the primary key, each option has at most one row, which lets a replace
     * overwrite an existing value.
     */
    public static final String COLUMN_OPTIONS_KEY = "options_key";
    public static final String COLUMN_OPTIONS_VALUE = "options_value";

    /**
     * "if not exists" lets onUpgrade call onCreate on a database whose table is already there
     * without failing.
     */
    private static final String DATABASE_TABLE_OPTIONS_CREATE =
            "create table if not exists "
                    + TABLE_OPTIONS + "("
                    + COLUMN_OPTIONS_KEY + " text not null primary key, "
                    + COLUMN_OPTIONS_VALUE + " text not null"
            + ");";

    private static final String DATABASE_NAME = "busfinder.db";

    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.w(TAG, "Creating the Default Database Tables");

        database.execSQL(DATABASE_TABLE_OPTIONS_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all/some old data");

        if( oldVersion < 1 ) {
            // Just drop the old databases and start again
            deleteOldDatabases(db);
        }

        // Create the latest database version
        onCreate(db);
    }

    /**
     * Dropping and recreating the table means every stored option is lost whenever the file comes
     * from a newer version.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Delete any newer version databases and replace them with a known fallback
        deleteOldDatabases(db);

        // Recreate the tables
        onCreate(db);
    }

    /**
     * A failed drop is only logged, and the caller still runs onCreate.
     */
    private void deleteOldDatabases( SQLiteDatabase db ) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_OPTIONS);
        } catch( Exception e ) {
            Log.e(TAG, "deleteOldDatabase:" + e.getMessage() );
        }
    }
}
