/*
 * Writes four user strings into the private "user" preferences file in one edit. This is a
 * different file from the "Customer" file that the activities here read.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the signed-in user's details under "user".
 */
public class UserPreferences {
    private final SharedPreferences pref;

    public UserPreferences(Context context) {
        pref = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public void saveUser(String id, String name, String email, String date) {
        // apply commits all four keys as a single edit, in the background.
        pref.edit()
                .putString("id", id)
                .putString("name", name)
                .putString("email", email)
                .putString("date", date)
                .apply();
    }
}
