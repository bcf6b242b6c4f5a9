/*
 * Tests DataSourceOptions' key-value option store and its static typed config helpers against a
 * SQLite database under Robolectric, plus how DatabaseHelper handles an upgrade and a downgrade.
 * The read and write helpers open a new DataSourceOptions for each call and close it afterwards,
 * so every value checked must survive a close and a reopen.
 */
package com.garvania.finder.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataSourceOptionsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each instance is opened here before use; the caller closes it.
     */
    private DataSourceOptions open() {
        DataSourceOptions options = new DataSourceOptions(context);
        options.open();
        return options;
    }

    private void store(String name, String value) {
        DataSourceOptions options = open();
        options.updateOption(name, value);
        options.close();
    }

    private String read(String name) {
        DataSourceOptions options = open();
        String value = options.getOption(name);
        options.close();
        return value;
    }

    @Test
    public void optionsAreReadAndReplacedByKey() {
        DataSourceOptions options = open();

        assertNull(options.getOption("missing"));
        // updateOption returns the stored value; a second write to the same key replaces the first
        // rather than adding a row.
        assertEquals("a", options.updateOption("key", "a"));
        assertEquals("b", options.updateOption("key", "b"));
        assertEquals("b", options.getOption("key"));
        options.close();
    }

    @Test
    public void longItemsFallBackToDefaultUnlessNumeric() {
        // A missing key, an empty value and non-numeric text all give the default 7; only "1500"
        // parses.
        assertEquals(7, DataSourceOptions.getLongConfigItem(context, "time", 7));
        store("time", "");
        assertEquals(7, DataSourceOptions.getLongConfigItem(context, "time", 7));
        store("time", "soon");
        assertEquals(7, DataSourceOptions.getLongConfigItem(context, "time", 7));

        DataSourceOptions.setLongConfigItem(context, "time", 1500);
        assertEquals("1500", read("time"));
        assertEquals(1500, DataSourceOptions.getLongConfigItem(context, "time", 7));
    }

    @Test
    public void booleanItemsAreTrueOnlyForTrueText() {
        // The default is used only when the key is missing or its value is empty; other text
        // except "true", such as "yes", reads as false.
        assertTrue(DataSourceOptions.getBooleanConfigItem(context, "flag", true));
        store("flag", "");
        assertTrue(DataSourceOptions.getBooleanConfigItem(context, "flag", true));
        store("flag", "yes");
        assertFalse(DataSourceOptions.getBooleanConfigItem(context, "flag", true));

        DataSourceOptions.setBooleanConfigItem(context, "flag", true);
        assertTrue(DataSourceOptions.getBooleanConfigItem(context, "flag", false));
    }

    @Test
    public void downgradeDropsOptionsWhileUpgradeKeepsThem() {
        store("key", "kept");
        DatabaseHelper helper = new DatabaseHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        // Calling onUpgrade from 1 to 2 directly keeps the stored row.
        helper.onUpgrade(database, 1, 2);
        helper.close();
        assertEquals("kept", read("key"));

        database = new DatabaseHelper(context).getWritableDatabase();
        // Stamping the file as version 2 makes the next DatabaseHelper open treat it as a
        // downgrade, which drops the stored option.
        database.setVersion(2);
        database.close();
        assertNull(read("key"));
    }
}
