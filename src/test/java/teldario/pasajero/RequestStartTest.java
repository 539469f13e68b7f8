/*
 * Tests the home screen (RequestStart) under Robolectric and holds the static helpers that the
 * trip tests import. signIn seeds the test backend, the "Customer" preferences, the session flag,
 * the location permissions and a GPS fix. home then launches Splash and follows it to
 * RequestStart, and requestTaxi fills the pickup, taps request and follows to RequestOrder once it
 * is searching. signIn has to run before home, since with nothing stored Splash opens phone entry
 * instead.
 */
package teldario.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.database.DatabaseConfig;
import app.prefs.SessionManager;
import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RequestStartTest extends AppTestSupport {

    /**
     * The fixed GPS fix: the map's camera target, the sent latitude and the saved favourite's
     * latitude are all compared against it.
     */
    static final double GPS_LAT = -0.2531, GPS_LNG = -79.1754;

    /** A signed-in customer with the GPS on starts the app: Splash opens home. Returns the customer id. */
    static String signIn(Backend backend) {
        String id = backend.addCustomer("0991234567", "Ana");
        // commit writes synchronously, so a Splash launched right after finds the customer id and
        // name. Mode 0 is the private mode.
        app().getSharedPreferences("Customer", 0).edit().putString("id", id)
                .putString("phone", "0991234567").putString("name", "Ana").putString("imageprofile", "default.png")
                .commit();
        new SessionManager(app()).setLoggedIn(true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The location settings check used in these tests succeeds only while the GPS provider is
        // enabled, so this makes that check pass.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(GPS_LAT);
        here.setLongitude(GPS_LNG);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        return id;
    }

    static RequestStart home() {
        launch(Splash.class, null);
        return (RequestStart) followNext();
    }

    static GoogleMap mapOf(AppCompatActivity screen) {
        // A one-slot array lets the lambda hand out the map. getMapAsync may call back later, so
        // the helper waits until it has.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mapFragment))
                .getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null);
        return map[0];
    }

    static void fillPickup(RequestStart home, String neighborhood, String street1, String street2) {
        ((EditText) home.findViewById(R.id.edt_neighborhood)).setText(neighborhood);
        ((EditText) home.findViewById(R.id.edt_street1)).setText(street1);
        ((EditText) home.findViewById(R.id.edt_street2)).setText(street2);
        ((EditText) home.findViewById(R.id.edt_reference)).setText("Casa verde");
    }

    /** Requests a taxi from home and follows to the trip screen, searching. */
    static RequestOrder requestTaxi(RequestStart home) {
        // Waits until the map is ready before the pickup is filled and the request tapped.
        mapOf(home);
        fillPickup(home, "La Cadena", "Av. Quito", "Tulcan");
        home.findViewById(R.id.btn_request_taxi).performClick();
        RequestOrder trip = (RequestOrder) followNext();
        // Returns only once the searching layout shows, so callers start from a trip that is
        // searching.
        waitUntil(() -> trip.findViewById(R.id.layout_request_searching).getVisibility() == View.VISIBLE);
        return trip;
    }

    @Test
    public void grantingLocationCentresTheMapOnTheGpsPlace() {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Here the GPS is on, but nothing is granted and there is no fix yet. signIn adds both
        // only after the map is ready, and the camera must move once the last permission request
        // is granted.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RequestStart home = launch(RequestStart.class, null);
        GoogleMap map = mapOf(home);
        signIn(backend); // the GPS has its place
        assertEquals(2, grantLastRequest(home));
        assertEquals(new LatLng(GPS_LAT, GPS_LNG), map.getCameraPosition().target);
    }

    @Test
    public void requestingATaxiFromHomeOpensTheSearch() {
        String customerId = signIn(backend);
        RequestStart home = home();
        assertEquals(new LatLng(GPS_LAT, GPS_LNG), mapOf(home).getCameraPosition().target);
        RequestOrder trip = requestTaxi(home);

        // The first and only bookorder request; its params are the form fields the app posted.
        Map<String, String> sent = backend.requests("bookorder").get(0).params;
        assertEquals(customerId, sent.get("customer_id"));
        assertEquals("Tulcan", sent.get("customer_start_street_2"));
        assertEquals("Casa verde", sent.get("customer_start_reference"));
        // The latitude goes out as String.valueOf of the fix, "-0.2531".
        assertEquals(String.valueOf(GPS_LAT), sent.get("customer_start_latitude"));
        assertTrue(home.isFinishing());
        String orderId = backend.latestOrderId(customerId);
        assertEquals(orderId, app().getSharedPreferences("Customer", 0).getString("orderId", null));
        assertEquals(0, backend.status(orderId));
        // The pickup line joins street 1 and street 2 with " y ", and the neighbourhood shows on
        // its own.
        assertEquals("Av. Quito y Tulcan", ((TextView) trip.findViewById(R.id.pickup_address)).getText().toString());
        assertEquals("La Cadena", ((TextView) trip.findViewById(R.id.current_location)).getText().toString());
    }

    @Test
    public void anEmptyPickupFieldIsRefused() {
        signIn(backend);
        RequestStart home = home();
        mapOf(home);
        // A street 2 of a single space counts as empty. The field gets an error and focus, nothing
        // is posted and no screen opens.
        fillPickup(home, "La Cadena", "Av. Quito", " ");
        home.findViewById(R.id.btn_request_taxi).performClick();
        // Leaves time for a request that should not go out to reach the backend.
        settle(300);
        EditText street2 = home.findViewById(R.id.edt_street2);
        assertNotNull(street2.getError());
        assertTrue(street2.hasFocus());
        assertTrue(backend.requests("bookorder").isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aFavouriteSavedFromHomeIsInTheTable() {
        signIn(backend);
        RequestStart home = home();
        mapOf(home);
        fillPickup(home, "La Cadena", "Av. Quito", "Tulcan");
        // Saves twice under the name "Casa". The first save is stored and the second is refused
        // with a toast, so exactly one row is found below.
        for (int i = 0; i < 2; i++) {
            home.findViewById(R.id.btn_save_favorite).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edtname)).setText("Casa");
            dialog.findViewById(R.id.btn_rating_send).performClick();
        }
        // the same name twice: the second is refused
        assertEquals("Ya existe una ubicación con ese nombre", ShadowToast.getTextOfLatestToast());

        // Opens the app's database directly at version 1 to read back what the save wrote.
        SQLiteDatabase db = new AppDatabaseHelper(app(), DatabaseConfig.DATABASE_NAME, null, 1).getReadableDatabase();
        try (Cursor row = db.rawQuery("SELECT calle1, calle2, barrio, referencia, latitude, phone FROM tbl_teldario WHERE nombre = ?",
                new String[]{"Casa"})) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("Av. Quito", row.getString(0));
            assertEquals("Tulcan", row.getString(1));
            assertEquals("La Cadena", row.getString(2));
            assertEquals("Casa verde", row.getString(3));
            // The table stores the latitude as text, in the same String.valueOf form that was
            // sent.
            assertEquals(String.valueOf(GPS_LAT), row.getString(4));
            assertEquals("0991234567", row.getString(5));
        }
        db.close();
    }
}
