/*
 * Home screen of the customer app. onCreate binds the pickup fields, fills them from a favourite's
 * intent extras, wires the drawer and buttons, asks for location permission and loads the map,
 * which opens on the favourite's place or on the GPS position. Requesting a taxi posts the pickup
 * and the map camera's centre to bookorder.php, stores the reply in the "Customer" preferences and
 * moves on to RequestOrder. Saving a favourite writes a row to the local tbl_teldario table. The
 * static post helper carries the backend calls of this screen and of Loginphoto.
 */
package teldario.pasajero;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.database.DatabaseConfig;
import teldario.utils.GPSTracker;
import teldario.utils.MessageDialogActivity;

/**
 * Home: the map on the current place (or on a favourite's place), the pickup fields, the drawer,
 * the taxi request and saving the pickup as a favourite.
 */
public class RequestStart extends AppCompatActivity {

    /**
     * Set in onCreate to the most recently created screen and never cleared here. getInstance
     * therefore returns null before the first onCreate, and afterwards the latest instance, even
     * one that has already finished.
     */
    private static RequestStart instance;
    private GoogleMap map;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private EditText neighborhoodField;
    private EditText street1Field;
    private EditText street2Field;
    private EditText referenceField;
    private Button requestButton;
    /**
     * Read once in bindViews. It is null when "Customer" has no id, and that null is then sent as
     * customer_id.
     */
    private String customerId;
    /**
     * Non-null only when the opening intent carried a favourite with coordinates that parse;
     * setupMap then centres on it instead of on GPS.
     */
    private LatLng favoritePlace;

    public static RequestStart getInstance() {
        return instance;
    }

    private void bindViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        neighborhoodField = findViewById(R.id.edt_neighborhood);
        street1Field = findViewById(R.id.edt_street1);
        street2Field = findViewById(R.id.edt_street2);
        referenceField = findViewById(R.id.edt_reference);
        requestButton = findViewById(R.id.btn_request_taxi);
        SharedPreferences pref = getSharedPreferences("Customer", MODE_PRIVATE);
        customerId = pref.getString("id", null);
        ((TextView) findViewById(R.id.txt_nameuser)).setText(pref.getString("name", ""));
    }

    // The extras a favourite's "use" sends prefill the pickup and place the map
    private void readFavoriteExtras() {
        Intent intent = getIntent();
        // The neighbourhood extra marks a launch from a favourite. Without it, no field is touched
        // and favoritePlace stays null.
        if (intent.getStringExtra("barrio") == null) {
            return;
        }
        neighborhoodField.setText(intent.getStringExtra("barrio"));
        street1Field.setText(intent.getStringExtra("calle1"));
        street2Field.setText(intent.getStringExtra("calle2"));
        referenceField.setText(intent.getStringExtra("referencia"));
        try {
            // The coordinates arrive as strings. A missing extra (parseDouble(null) throws
            // NullPointerException) or text such as "abc" drops only the camera target; the text
            // fields stay filled.
            favoritePlace = new LatLng(Double.parseDouble(intent.getStringExtra("latitudecur")),
                    Double.parseDouble(intent.getStringExtra("longitudecur")));
        } catch (NumberFormatException | NullPointerException e) {
            favoritePlace = null;
        }
    }

    private void setupDrawer() {
        getSupportActionBar().setTitle(getString(R.string.empresa));
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Called after the listener is added, so the toggle icon matches the drawer's current open
        // or closed state.
        drawerToggle.syncState();

        View.OnClickListener menuListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.closeDrawers();
                int id = view.getId();
                // Share sends only the company-name string as plain text and returns before the
                // screen switch below.
                if (id == R.id.ll_share) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.empresa));
                    startActivity(Intent.createChooser(sendIntent, "Compartir Cliente con: "));
                    return;
                }
                // One listener serves every row. ll_share has already returned above, and any id
                // not matched here, which for the six wired rows is only ll_terms, opens
                // Termcondition.
                Class<?> screen = id == R.id.ll_perfil ? Profile.class
                        : id == R.id.ll_history ? OrderHistory.class
                        : id == R.id.ll_favorite ? Favorite.class
                        : id == R.id.ll_aboutus ? Aboutus.class
                        : Termcondition.class;
                startActivity(new Intent(RequestStart.this, screen));
            }
        };
        for (int id : new int[]{R.id.ll_perfil, R.id.ll_history, R.id.ll_favorite, R.id.ll_share, R.id.ll_aboutus, R.id.ll_terms}) {
            findViewById(id).setOnClickListener(menuListener);
            findViewById(id).setVisibility(View.VISIBLE); // the trip screen shares the drawer and wires fewer rows
        }
    }

    private void setupMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // map is assigned only here and only once the map is ready, so it stays null until
                // then. checkFields and the location button test for that.
                map = googleMap;
                if (favoritePlace != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(favoritePlace, 17));
                } else {
                    centerOnGps();
                }
            }
        });
    }

    private void centerOnGps() {
        // A new GPSTracker is created and started on each call, and its position is read right
        // after start.
        GPSTracker gps = new GPSTracker();
        gps.start(this);
        // When isProviderFound reports false, the camera stays where it was and only a toast
        // appears.
        if (gps.isProviderFound()) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gps.getLatitude(), gps.getLongitude()), 17));
        } else {
            Toast.makeText(this, "Active el GPS para ubicarlo en el mapa", Toast.LENGTH_SHORT).show();
        }
    }

    // The first empty field takes the focus; the reference may stay empty
    private boolean checkFields() {
        // Order matters: the neighbourhood is checked before the two streets, so when all three
        // are empty only the neighbourhood shows the error.
        for (EditText field : new EditText[]{neighborhoodField, street1Field, street2Field}) {
            if (field.getText().toString().trim().isEmpty()) {
                field.setError("Campo requerido");
                field.requestFocus();
                return false;
            }
        }
        // With the fields filled but the map not ready yet, this returns false without any
        // message, so the tap does nothing.
        return map != null;
    }

    private void setupListeners() {
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkFields()) {
                    // Disabled before the request so that a second tap cannot book twice. post
                    // enables it again on failure, and the success path leaves the screen.
                    requestButton.setEnabled(false);
                    // The pickup point is the map camera's centre at the moment of the tap, not
                    // the GPS fix.
                    new CreateOrderTask(map.getCameraPosition().target).execute();
                }
            }
        });
        findViewById(R.id.btn_save_favorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkFields()) {
                    // The same checks as booking, so map is known to be non-null when its target
                    // is read.
                    showSaveFavoriteDialog(map.getCameraPosition().target);
                }
            }
        });
        findViewById(R.id.currentLocationImageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipped until the map is ready, because centerOnGps moves the map's camera
                // without checking for null.
                if (map != null) {
                    centerOnGps();
                }
            }
        });
    }

    /**
     * Builds a dialog filled in from the pickup fields, the stored phone and the given place. On
     * save it inserts one row into the local tbl_teldario table.
     */
    private void showSaveFavoriteDialog(final LatLng place) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.activity_dialog_saving_address);
        final EditText nameField = dialog.findViewById(R.id.edtname);
        final EditText phoneField = dialog.findViewById(R.id.current_telephone);
        final EditText neighborhoodDialogField = dialog.findViewById(R.id.current_location1);
        final EditText referenceDialogField = dialog.findViewById(R.id.edt_notes1);
        final TextView precisionText = dialog.findViewById(R.id.acurrency_address1);
        ((EditText) dialog.findViewById(R.id.pickup_address1)).setText(street1Field.getText() + " y " + street2Field.getText());
        neighborhoodDialogField.setText(neighborhoodField.getText());
        referenceDialogField.setText(referenceField.getText());
        phoneField.setText(getSharedPreferences("Customer", MODE_PRIVATE).getString("phone", ""));
        // The "precision" column stores this display text, e.g. "Latitud: 1.5\n Longitud: 2.25",
        // next to the separate coordinate columns.
        precisionText.setText("Latitud: " + place.latitude + "\n Longitud: " + place.longitude);

        dialog.findViewById(R.id.btn_rating_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank name only moves the focus back to the field; no error text is set and
                // nothing is written.
                if (nameField.getText().toString().trim().isEmpty()) {
                    nameField.requestFocus();
                    return;
                }
                ContentValues values = new ContentValues();
                values.put("nombre", nameField.getText().toString().trim());
                // The streets come from the screen's fields, not from the dialog's combined pickup
                // text. The neighbourhood and reference come from the dialog, so edits made to
                // those two in the dialog are kept.
                values.put("calle1", street1Field.getText().toString());
                values.put("calle2", street2Field.getText().toString());
                values.put("barrio", neighborhoodDialogField.getText().toString());
                values.put("precision", precisionText.getText().toString());
                values.put("referencia", referenceDialogField.getText().toString());
                // Stored as decimal text via String.valueOf, e.g. 1.5 becomes "1.5".
                values.put("latitude", String.valueOf(place.latitude));
                values.put("longitude", String.valueOf(place.longitude));
                values.put("phone", phoneField.getText().toString());
                // A new helper and connection are opened for this single insert and closed right
                // after it.
                SQLiteDatabase database = new AppDatabaseHelper(RequestStart.this, DatabaseConfig.DATABASE_NAME, null, 1).getWritableDatabase();
                long row = database.insert("tbl_teldario", null, values);
                database.close();
                // insert returns -1 when no row was written. In that case the dialog stays open so
                // the name can be changed and saved again.
                if (row == -1) {
                    Toast.makeText(RequestStart.this, "Ya existe una ubicación con ese nombre", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(RequestStart.this, "Ubicación guardada correctamente", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            }
        });
        dialog.findViewById(R.id.btn_rating_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sends a favourite place to the backend.
     */
    public void saveAddress(String name, String street1, String street2, String neighborhood, String reference, String latitude, String longitude) {
        // The values are sent as form fields; post also adds code and operative_system to this
        // same map.
        Map<String, String> params = new HashMap<>();
        params.put("customer_id", customerId);
        params.put("name", name);
        params.put("street_1", street1);
        params.put("street_2", street2);
        params.put("neighborhood", neighborhood);
        params.put("reference", reference);
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        // The request button is passed as the button to re-enable, so an error while saving an
        // address enables the taxi request button.
        post(this, "save_address_customer.php", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only a reply whose type is "success" reaches here, and its content is not read.
                Toast.makeText(getApplicationContext(), "Ubicación enviada", Toast.LENGTH_SHORT).show();
            }
        }, requestButton);
    }

    // Form POST to the backend; success goes to the listener, other types to MessageDialogActivity,
    // and a failure enables the button again. The queue serves this one request and stops at its reply.
    static void post(final Activity screen, String service, final Map<String, String> params,
                     final Response.Listener<JSONObject> onSuccess, final View button) {
        final RequestQueue queue = Volley.newRequestQueue(screen);
        // Read once per call from the private "ah_firebase" preferences and reused in getHeaders.
        // It is null when nothing is stored there.
        final String token = screen.getSharedPreferences("ah_firebase", MODE_PRIVATE).getString("token", null);
        // These two fields are written into the caller's own map, so the map that was passed in
        // also gains code and operative_system.
        params.put("code", screen.getString(R.string.version_app));
        params.put("operative_system", screen.getString(R.string.sistema_operativo));
        // The URL is the link and servicepath string resources joined with the service name, e.g.
        // "bookorder.php".
        StringRequest request = new StringRequest(Request.Method.POST, screen.getString(R.string.link) + screen.getString(R.string.servicepath) + service,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        Log.d("requeststart", response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            // Malformed JSON or a missing "type" goes to the catch, which only
                            // prints the stack trace; neither the listener nor the alert runs.
                            if (obj.getString("type").equals("success")) {
                                onSuccess.onResponse(obj);
                            } else {
                                button.setEnabled(true);
                                // Any type other than "success" is shown with the reply's message.
                                // A missing "message" also ends in the catch.
                                new MessageDialogActivity().showAlert(screen, obj.getString("type"), obj.getString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                        button.setEnabled(true);
                        // Timeout, no-connection and network errors get the connection hint; any
                        // other VolleyError gets the generic message.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                            Toast.makeText(screen.getApplicationContext(), "Por favor revisa tu conexión a Internet", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(screen.getApplicationContext(), "Por el momento no podemos procesar tu solicitud", Toast.LENGTH_SHORT).show();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Sent on every call, built from the token read above.
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body. It is the caller's map, including
                // the two fields added above.
                return params;
            }
        };
        queue.add(request);
    }

    /**
     * Runs the booking for one place captured at tap time. doInBackground only builds the map and
     * hands it to post, which queues the request on Volley; the outcome comes back through post's
     * listeners, not through this task.
     */
    class CreateOrderTask extends AsyncTask<Void, Void, Void> {

        final LatLng place;

        CreateOrderTask(LatLng place) {
            this.place = place;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            final Map<String, String> params = new HashMap<>();
            params.put("customer_id", customerId);
            // The payment method is fixed to "1" for every booking.
            params.put("payment_method_id", "1");
            // Trimmed here; the same trimmed values are stored on success, so the stored text
            // matches what was sent.
            params.put("customer_start_neighborhood", neighborhoodField.getText().toString().trim());
            params.put("customer_start_street_1", street1Field.getText().toString().trim());
            params.put("customer_start_street_2", street2Field.getText().toString().trim());
            params.put("customer_start_latitude", String.valueOf(place.latitude));
            params.put("customer_start_longitude", String.valueOf(place.longitude));
            params.put("customer_start_reference", referenceField.getText().toString().trim());
            post(RequestStart.this, "bookorder.php", params, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // The keys RequestOrder.readIntentExtras reads
                        JSONObject book = response.getJSONObject("bookorder");
                        // The values come from params, which were actually sent, not from the
                        // fields, which may have changed during the request.
                        SharedPreferences.Editor editor = getSharedPreferences("Customer", MODE_PRIVATE).edit();
                        editor.putString("orderId", book.getString("id"));
                        editor.putString("neighborhood", params.get("customer_start_neighborhood"));
                        editor.putString("street1", params.get("customer_start_street_1"));
                        editor.putString("street2", params.get("customer_start_street_2"));
                        // The limits and the city are stored exactly as the backend returned them.
                        editor.putString("maximum_request", book.getString("number_maximum_request_by_bookorder"));
                        editor.putString("maximum_response_time", book.getString("maximum_response_time_driver_seconds"));
                        editor.putString("global_time_rest", book.getString("global_time_rest"));
                        editor.putString("citys", book.getString("city_name"));
                        editor.putString("order_note", params.get("customer_start_reference"));
                        editor.putString("latitudecur", params.get("customer_start_latitude"));
                        editor.putString("longitudecur", params.get("customer_start_longitude"));
                        editor.apply();
                        // finish after starting RequestOrder removes the home screen from the back
                        // stack.
                        startActivity(new Intent(RequestStart.this, RequestOrder.class));
                        finish();
                    } catch (JSONException e) {
                        // A reply missing any bookorder key lands here before apply, so nothing is
                        // stored and the button can be tapped again.
                        requestButton.setEnabled(true);
                        e.printStackTrace();
                    }
                }
            }, requestButton);
            // Returns at once; the booking's outcome arrives later through the listener.
            return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home tap to open or close the drawer; other items fall through to
        // the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 2 matches the request made in onCreate, and only the first result, fine location,
        // is checked. If the map is ready, this re-centres on GPS, even over a favourite's place.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && map != null) {
            centerOnGps();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_start);
        // Assigned before the rest of the setup, so getInstance returns this screen from here on.
        instance = this;
        bindViews();
        // Must follow bindViews, because it writes into the bound fields, and must come before
        // setupMap, which reads favoritePlace.
        readFavoriteExtras();
        setupDrawer();
        setupListeners();
        // The request is answered later, so setupMap runs before the answer arrives.
        // onRequestPermissionsResult re-centres once permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        }
        setupMap();
    }
}
