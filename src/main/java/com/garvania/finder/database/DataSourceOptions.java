/*
 * Stores the app's options as string key/value rows in one SQLite table and reads them back.
 * Callers either use an instance, calling open before getOption or updateOption and close
 * afterwards, or use the static typed helpers. Each helper opens its own connection, converts
 * between long or boolean and the stored text, and closes the connection again. Every failure is
 * logged rather than thrown, so readers get null or the caller's default.
 */
package com.garvania.finder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * This class controls the global options for the application
 */
public class DataSourceOptions {
    private static final String TAG = DataSourceOptions.class.getSimpleName();

    public static final String KEY_DONT_ASK_AGAIN = "dont_ask_again";
    public static final String KEY_LOCATION_PERMISSION_CHECKED = "location_permission_checked";
    public static final String KEY_LAST_CHECKED_TIME = "last_checked_time";

    // Database fields
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    /**
     * The order matters: getOption and updateOption read index 1, which is the value column.
     */
    private String[] allColumns = {
            DatabaseHelper.COLUMN_OPTIONS_KEY,
            DatabaseHelper.COLUMN_OPTIONS_VALUE
    };

    public DataSourceOptions(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Must run before getOption or updateOption; until then database is null, and both methods
     * catch the resulting exception and return null.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns the stored value for optionName, or null when the key is absent or the query fails.
     */
    public String getOption(String optionName) {
        Cursor cursor = null;
        String ret = null;

        try {
            cursor = database.query(DatabaseHelper.TABLE_OPTIONS,
                    allColumns, DatabaseHelper.COLUMN_OPTIONS_KEY + "=? ", new String[] {optionName}, null, null, null, null);

            if (cursor != null) {
                // With no matching row, moveToFirst returns false and getString throws
                // CursorIndexOutOfBoundsException, which the first catch turns into a null result.
                cursor.moveToFirst();
                ret = cursor.getString(1);
            }
        } catch (CursorIndexOutOfBoundsException e) {
            Log.v(TAG, "getOption: " + optionName + " not found" );
        } catch (Exception e) {
            Log.e(TAG, "getOption: " + e.getMessage() );
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Writes the pair, then queries it back so the caller sees what is actually stored; returns
     * null if any step throws.
     */
    public String updateOption(String optionName, String val) {
        Cursor cursor = null;
        String ret = null;
        ContentValues values = new ContentValues();
        values.put(DatabaseHelper.COLUMN_OPTIONS_KEY, optionName);
        values.put(DatabaseHelper.COLUMN_OPTIONS_VALUE, val);

        try {
            // This is a replace operator
            database.replace(DatabaseHelper.TABLE_OPTIONS, null, values);

            cursor = database.query(DatabaseHelper.TABLE_OPTIONS,
                    allColumns, DatabaseHelper.COLUMN_OPTIONS_KEY + "=?", new String[] {optionName}, null, null, null, null);

            cursor.moveToFirst();
            ret = cursor.getString(1);
        } catch (Exception e) {
            Log.e(TAG, "updateOption: " +  e.getMessage() );
        } finally {
            if( cursor != null  ) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Empty, missing or unparsable values give defaultVal, so a stored "1500" gives 1500 while
     * "abc" gives the default.
     */
    public static long getLongConfigItem( Context context, String name, long defaultVal ) {
        long val = defaultVal;
        String strVal;

        try {
            DataSourceOptions databaseCtl = new DataSourceOptions(context);
            databaseCtl.open();

            strVal = databaseCtl.getOption(name);

            if( strVal != null && strVal.length() > 0 ) {
                val = Long.parseLong(strVal);
            }

            databaseCtl.close();
        } catch( Exception e ) {
            Log.e(TAG, "getLongConfigItem: " + e.getMessage() );
        }

        return val;
    }

    public static void setLongConfigItem( Context context, String name, long val ) {
        try {
            DataSourceOptions databaseCtl = new DataSourceOptions(context);
            databaseCtl.open();

            databaseCtl.updateOption(name, String.valueOf(val));

            databaseCtl.close();
        } catch( Exception e ) {
            Log.e(TAG, "setLongConfigItem: " + e.getMessage() );
        }
    }

    /**
     * Boolean.parseBoolean treats only "true", ignoring case, as true, so a stored "yes" yields
     * false rather than defaultVal.
     */
    public static boolean getBooleanConfigItem( Context context, String name, boolean defaultVal ) {
        boolean val = defaultVal;
        String strVal;

        try {
            DataSourceOptions databaseCtl = new DataSourceOptions(context);
            databaseCtl.open();

            strVal = databaseCtl.getOption(name);

            if( strVal != null && strVal.length() > 0 ) {
                val = Boolean.parseBoolean(strVal);
            }

            databaseCtl.close();
        } catch( Exception e ) {
            Log.e(TAG, "getBooleanConfigItem: " + e.getMessage() );
        }

        return val;
    }

    public static void setBooleanConfigItem( Context context, String name, boolean val ) {
        try {
            DataSourceOptions databaseCtl = new DataSourceOptions(context);
            databaseCtl.open();

            databaseCtl.updateOption(name, String.valueOf(val));

            databaseCtl.close();
        } catch( Exception e ) {
            Log.e(TAG, "setBooleanConfigItem: " + e.getMessage() );
        }
    }
}
