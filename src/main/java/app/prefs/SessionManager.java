/*
 * Keeps one logged-in flag in the private "session" preferences file. setLoggedIn writes it in the
 * background with apply, and isLoggedIn reads it back, giving false when nothing has been stored
 * yet.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps whether the customer has an open session.
 */
public class SessionManager {
    private static final String PREF_NAME = "session";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private final SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setLoggedIn(boolean isLoggedIn) {
        pref.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).apply();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }
}
