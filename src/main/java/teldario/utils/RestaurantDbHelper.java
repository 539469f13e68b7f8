/*
 * Opens restaurant.db through SQLiteAssetHelper, which copies it from the app's assets, at schema
 * version 1.
 */
package teldario.utils;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class RestaurantDbHelper extends SQLiteAssetHelper {
    public RestaurantDbHelper(Context context) {
        super(context, "restaurant.db", null, 1);
    }
}
