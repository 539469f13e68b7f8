/*
 * Checks that the restaurant helper opens a file named restaurant.db, and that the app helper
 * creates tbl_teldario at version 1 and comes back with it empty when the same file is opened at
 * version 2.
 */
package teldario.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.DatabaseConfig;
import teldario.utils.RestaurantDbHelper;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private static int rows(SQLiteDatabase database) {
        // COUNT(*) always yields exactly one row, so moving to the first row cannot fail; the try
        // block closes the cursor.
        try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM tbl_teldario", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void bundledRestaurantDatabaseOpens() {
        SQLiteDatabase database = new RestaurantDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        assertTrue(database.isOpen());
        assertTrue(database.getPath().endsWith("restaurant.db"));
        database.close();
    }

    @Test
    public void favouritesTableIsCreatedAndDroppedOnUpgrade() {
        SQLiteDatabase database = new AppDatabaseHelper(RuntimeEnvironment.getApplication(), DatabaseConfig.DATABASE_NAME, null, 1).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("nombre", "Casa");
        values.put("calle1", "Av. Quito");
        database.insert("tbl_teldario", null, values);
        assertEquals(1, rows(database));
        database.close();

        // Opening the same file at version 2 runs the helper's onUpgrade, and the count of zero
        // shows the table returns empty, so the row inserted at version 1 is gone rather than
        // kept.
        database = new AppDatabaseHelper(RuntimeEnvironment.getApplication(), DatabaseConfig.DATABASE_NAME, null, 2).getWritableDatabase();
        assertEquals(0, rows(database));
        database.close();
    }
}
