/*
 * Checks how MessageDialogActivity.showAlert turns each server message type into a dialog, a toast
 * or navigation. It is called on a fresh instance with a launched Profile screen as the context.
 * After each call the main looper is idled, then the newest AlertDialog, toast or started intent
 * is inspected. Dialog and toast records are reset first where a test must show that nothing was
 * built.
 */
package teldario.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.prefs.SessionManager;
import teldario.utils.MessageDialogActivity;

/**
 * Each server message type as a screen shows it: showAlert on a new, never-started instance with
 * the caller's context.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest extends AppTestSupport {

    private Activity caller() {
        // Any launched activity can serve as the context. Started intents are then read from this
        // one.
        return launch(Profile.class, null);
    }

    private AlertDialog show(Activity caller, String type) {
        // The instance is never started, so only the caller's context reaches the dialog.
        new MessageDialogActivity().showAlert(caller, type, "Mensaje del servidor");
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void showMessageAndWarningAndUnknownType() {
        Activity caller = caller();
        AlertDialog shown = show(caller, "show_message");
        assertTrue(shown.isShowing());
        assertEquals("Mensaje del servidor", message(shown));
        click(shown, DialogInterface.BUTTON_POSITIVE);
        assertFalse(shown.isShowing());

        ShadowAlertDialog.reset();
        // Reset first, so null here proves that warning built no dialog and only a toast with the
        // message.
        assertNull(show(caller, "warning"));
        assertEquals("Mensaje del servidor", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // An unknown type shows nothing and starts nothing.
        assertNull(show(caller, "no_such_type"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(caller).getNextStartedActivity());
    }

    @Test
    public void reloadRestartsSplash() {
        Activity caller = caller();
        show(caller, "reload");
        Intent next = shadowOf(caller).getNextStartedActivity();
        assertEquals(Splash.class.getName(), next.getComponent().getClassName());
        // Splash starts with CLEAR_TOP, so the screens above it are dropped.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void updateVersionOpensTheStore() {
        Activity caller = caller();
        AlertDialog dialog = show(caller, "update_version");
        assertEquals("Mensaje del servidor", message(dialog));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button starts an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(caller).getNextStartedActivity().getAction());
    }

    @Test
    public void lockedOffersSupportOnWhatsApp() {
        Activity caller = caller();
        AlertDialog dialog = show(caller, "locked");
        assertEquals("Mensaje del servidor", message(dialog));
        // The locked dialog can't be dismissed by back or by a tap outside, so only its button
        // acts.
        assertFalse(shadowOf(dialog).isCancelable());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent sent = shadowOf(caller).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("593990000000@s.whatsapp.net", sent.getStringExtra("jid"));
    }

    @Test
    public void logoutClearsTheSessionAndLandsOnSplashLoggedOut() {
        SharedPreferences customer = app().getSharedPreferences("Customer", Context.MODE_PRIVATE);
        // apply suffices, because reads in the same process see the values at once.
        customer.edit().putString("phone", "0991234567").putString("id", "7").putString("name", "Ana").apply();
        app().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).edit().putString("token", "t").apply();
        new SessionManager(app()).setLoggedIn(true);

        Activity caller = caller();
        click(show(caller, "logout"), DialogInterface.BUTTON_POSITIVE);

        // Logout removes the phone and the token but blanks the id and the name to empty strings,
        // so both outcomes are checked.
        assertNull(customer.getString("phone", null));
        assertEquals("", customer.getString("id", null));
        assertEquals("", customer.getString("name", null));
        assertNull(app().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).getString("token", null));
        assertFalse(new SessionManager(app()).isLoggedIn());
        Intent next = shadowOf(caller).getNextStartedActivity();
        assertEquals(Splash.class.getName(), next.getComponent().getClassName());
        // Launching Splash with that intent, now logged out, must lead to phone entry in Login3.
        launch(Splash.class, next);
        assertEquals(Login3.class, followNext().getClass());
    }
}
