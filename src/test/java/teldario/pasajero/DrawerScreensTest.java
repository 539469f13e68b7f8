/*
 * Drives the screens reached from the home screen's drawer against the in-process backend: the
 * favourites list with its search, edit, delete, use and upload actions, then profile, about and
 * terms. Favourites live in the local table tbl_teldario, which place fills directly and stored
 * reads back ordered by name. fromHome signs a customer in through preferences, opens home and
 * follows the screen the clicked drawer item starts. Rows come from calling the adapter's getView,
 * so each call builds a fresh row view with its own listeners.
 */
package teldario.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.database.DatabaseConfig;

/** Favourites, profile, about and terms, each opened from home's drawer. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest extends AppTestSupport {

    /**
     * Set by fromHome and used to look up what the backend received for this customer.
     */
    private String customerId;

    private static SQLiteDatabase db() {
        // Opened at version 1 every time; a higher version would run the upgrade, which
        // DatabaseTest shows empties tbl_teldario.
        return new AppDatabaseHelper(app(), DatabaseConfig.DATABASE_NAME, null, 1).getWritableDatabase();
    }

    /**
     * Every place gets calle2 "Quito", longitude -79.17 and a referencia of "Tienda " plus its
     * name, which the row text and edit assertions depend on.
     */
    private static void place(String name, String street1, String neighborhood, String lat) {
        ContentValues v = new ContentValues();
        v.put("nombre", name);
        v.put("calle1", street1);
        v.put("calle2", "Quito");
        v.put("barrio", neighborhood);
        v.put("referencia", "Tienda " + name);
        v.put("latitude", lat);
        v.put("longitude", "-79.17");
        try (SQLiteDatabase db = db()) {
            db.insert("tbl_teldario", null, v);
        }
    }

    private static List<String> stored(String column) {
        List<String> values = new ArrayList<>();
        // Sorting by nombre keeps the order fixed, Casa before Trabajo, however rows were inserted
        // or updated.
        try (SQLiteDatabase db = db(); Cursor c = db.query("tbl_teldario", new String[]{column}, null, null, null, null, "nombre")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /** Home with a registered customer, as after sign-in, then one of its drawer's items. */
    private Activity fromHome(int drawerItem) {
        customerId = backend.addCustomer("0991234567", "Ana Pérez");
        // Id, name and phone are stored as a signed-in customer would have them; the profile test
        // expects this name and phone on screen.
        app().getSharedPreferences("Customer", 0).edit().putString("id", customerId)
                .putString("name", "Ana Pérez").putString("phone", "0991234567").apply();
        View item = launch(RequestStart.class, null).findViewById(drawerItem);
        assertEquals(View.VISIBLE, item.getVisibility()); // home shows all six rows
        item.performClick();
        // Waits up to ten seconds for the screen the item starts and launches it, failing if none
        // starts.
        return followNext();
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    /** The shown rows' names. */
    private static List<String> names(Activity favorite) {
        ListView list = favorite.findViewById(R.id.mRecyclerView);
        List<String> names = new ArrayList<>();
        // A null adapter, as the favourites screen leaves it when the table is empty, yields no
        // names instead of a NullPointerException.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(text(row(favorite, i).findViewById(R.id.tvName)));
        }
        return names;
    }

    private static View row(Activity favorite, int position) {
        ListView list = favorite.findViewById(R.id.mRecyclerView);
        // Passing null as the recycled view makes the adapter inflate a new row on each call, so
        // clicks reach the listeners that call bound.
        return list.getAdapter().getView(position, null, list);
    }

    private static void search(Activity favorite, String text) {
        EditText field = favorite.findViewById(R.id.edtsearch);
        field.setText(text);
        // The search runs on the keyboard's search action, so the text is set first and the action
        // fired afterwards.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void favouritesFromTheDrawerAreListedUsedAndUploaded() {
        place("Casa", "Bolivar", " Centro ", "-0.25");
        place("Trabajo", "Sucre", "Norte", "-0.26");
        Activity favorite = fromHome(R.id.ll_favorite);
        assertEquals(List.of("Casa", "Trabajo"), names(favorite));
        // The subtitle reads "barrio, Calles: calle1 y calle2, Referencia: referencia"; the
        // neighbourhood stored as " Centro " shows up here without its spaces.
        assertEquals("Centro, Calles: Bolivar y Quito, Referencia: Tienda Casa", text(row(favorite, 0).findViewById(R.id.tvSource)));

        // Counts Volley's network threads before the upload so the test can wait until the
        // upload's request queue has ended again.
        long networkThreads = volleyThreads();
        row(favorite, 1).findViewById(R.id.btnupload).performClick();
        waitUntil(() -> !backend.favourites(customerId).isEmpty());
        waitUntil(() -> volleyThreads() == networkThreads); // the upload's queue stops at its reply
        Map<String, String> sent = backend.favourites(customerId).get(0);
        // Row 1 is Trabajo, and its stored fields reach the backend under the keys name, street_1,
        // neighborhood and latitude.
        assertEquals("Trabajo Sucre Norte -0.26", sent.get("name") + " " + sent.get("street_1") + " "
                + sent.get("neighborhood") + " " + sent.get("latitude"));

        row(favorite, 0).findViewById(R.id.btnuse).performClick();
        Activity home = followNext();
        assertEquals(RequestStart.class, home.getClass());
        // Using a place returns to home with its fields filled in; unlike the list subtitle, the
        // neighbourhood keeps its surrounding spaces.
        assertEquals(" Centro ", text(home.findViewById(R.id.edt_neighborhood)));
        assertEquals("Bolivar", text(home.findViewById(R.id.edt_street1)));
        assertEquals("Quito", text(home.findViewById(R.id.edt_street2)));
        assertEquals("Tienda Casa", text(home.findViewById(R.id.edt_reference)));
    }

    @Test
    public void searchFindsNamesByTheirStartAndAnEmptyListShowsNoRows() {
        Activity empty = fromHome(R.id.ll_favorite);
        // With no stored places the screen sets no adapter at all and shows a toast instead.
        assertNull(((ListView) empty.findViewById(R.id.mRecyclerView)).getAdapter());
        assertEquals("No se encontró información", ShadowToast.getTextOfLatestToast());

        place("Casa", "Bolivar", "Centro", "-0.25");
        place("Casa de Ana", "Olmedo", "Sur", "-0.27");
        place("Trabajo", "Sucre", "Norte", "-0.26");
        Activity favorite = fromHome(R.id.ll_favorite);
        // Matching is by prefix: "Cas" finds both names starting with Casa, "asa" inside those
        // names finds none, and an empty search restores the full list.
        search(favorite, "Cas");
        assertEquals(List.of("Casa", "Casa de Ana"), names(favorite));
        // Clears earlier toasts so the next check sees only the toast from the search that matched
        // nothing.
        ShadowToast.reset();
        search(favorite, "asa");
        assertEquals(List.of(), names(favorite));
        assertEquals("No se encontró información", ShadowToast.getTextOfLatestToast());
        search(favorite, "");
        assertEquals(List.of("Casa", "Casa de Ana", "Trabajo"), names(favorite));
    }

    @Test
    public void editFocusesTheFirstEmptyFieldAndSavesOnUpdate() {
        place("Casa", "Bolivar", "Centro", "-0.25");
        place("Trabajo", "Sucre", "Norte", "-0.26");
        Activity favorite = fromHome(R.id.ll_favorite);
        row(favorite, 1).findViewById(R.id.btnedit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edtname);
        EditText pickup = dialog.findViewById(R.id.pickup_address1);
        EditText neighborhood = dialog.findViewById(R.id.current_location1);
        EditText notes = dialog.findViewById(R.id.edt_notes1);
        View save = dialog.findViewById(R.id.btn_rating_send);
        assertEquals("Trabajo", text(name));
        assertEquals("Sucre y Quito", text(pickup));
        // The name field is disabled, so only the other fields can change.
        assertFalse(name.isEnabled());

        // Clears the three editable fields to check that save focuses the first empty one, in the
        // order pickup, neighbourhood, notes, and writes nothing to the table until all are
        // filled.
        pickup.setText("");
        neighborhood.setText("");
        notes.setText("");
        save.performClick();
        assertTrue(pickup.isFocused());
        pickup.setText("Sucre");
        save.performClick();
        assertTrue(neighborhood.isFocused());
        neighborhood.setText("Norte Alto");
        save.performClick();
        assertTrue(notes.isFocused());
        assertEquals(List.of("Centro", "Norte"), stored("barrio"));

        notes.setText("Edificio azul");
        save.performClick();
        assertEquals(List.of("Centro", "Norte Alto"), stored("barrio"));
        assertEquals(List.of("Tienda Casa", "Edificio azul"), stored("referencia"));
        assertEquals(List.of("Bolivar", "Sucre"), stored("calle1"));
        assertEquals("Ubicación modificada correctamente", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // A successful save also uploads the edited place, and the backend's reference field
        // carries the new notes.
        waitUntil(() -> !backend.favourites(customerId).isEmpty());
        assertEquals("Edificio azul", backend.favourites(customerId).get(0).get("reference"));
    }

    @Test
    public void deleteAsksFirstAndOnlySiRemoves() {
        place("Casa", "Bolivar", "Centro", "-0.25");
        place("Trabajo", "Sucre", "Norte", "-0.26");
        Activity favorite = fromHome(R.id.ll_favorite);
        row(favorite, 0).findViewById(R.id.btndelete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Desea eliminar esta ubicación?", shadowOf(ask).getMessage().toString());
        // Cancelling leaves both places; idling the main looper first runs any work the button
        // queued before the table is read.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Casa", "Trabajo"), stored("nombre"));

        row(favorite, 0).findViewById(R.id.btndelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Trabajo"), stored("nombre"));
        assertEquals(List.of("Trabajo"), names(favorite));
        assertEquals("Ubicación borrada correctamente", ShadowToast.getTextOfLatestToast());
    }

    /** The asset page the screen's web view loaded, checked to be there. */
    private static String page(Activity screen) throws Exception {
        String url = shadowOf((WebView) screen.findViewById(R.id.web)).getLastLoadedUrl();
        // Strips the asset URL prefix to open the same file from the app's assets, confirming the
        // page exists and holds HTML.
        try (InputStream in = app().getAssets().open(url.replace("file:///android_asset/", ""))) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<html"));
        }
        return url;
    }

    @Test
    public void profileShowsTheStoredNameAndPhoneAndAboutAndTermsTheirPages() throws Exception {
        Activity profile = fromHome(R.id.ll_perfil);
        assertEquals(Profile.class, profile.getClass());
        assertEquals("Ana Pérez", text(profile.findViewById(R.id.input_name)));
        assertEquals("0991234567", text(profile.findViewById(R.id.input_email)));
        profile.findViewById(R.id.ib_back).performClick();
        // The back button finishes the profile screen rather than starting another one.
        assertTrue(profile.isFinishing());

        // Each check starts again from a fresh home screen through fromHome.
        Activity about = fromHome(R.id.ll_aboutus);
        assertEquals(Aboutus.class, about.getClass());
        assertEquals("file:///android_asset/aboutus.html", page(about));
        Activity terms = fromHome(R.id.ll_terms);
        assertEquals(Termcondition.class, terms.getClass());
        assertEquals("file:///android_asset/terms.html", page(terms));
    }
}
