/*
 * Drives the passenger screen for one active taxi order: it loads the saved pickup data, asks the
 * server for the customer's latest order, and turns that order's process_status code into the
 * panel, timer, dialog and speech shown. LastOrderCheckTask and the create, confirm, reject,
 * cancel and finish tasks write the static status and driver fields, and their responses then call
 * updateOrderState to redraw. WebSocket location messages move taxi markers and steer the camera
 * according to the status. onCreate must read the stored data before binding views; onStart then
 * loads the map, opens the socket and fetches the order.
 */
package teldario.pasajero;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.amalbit.trail.RouteOverlayView;
import com.github.florent37.viewanimator.ViewAnimator;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import teldario.utils.GPSTracker;
import teldario.utils.MarkerManager;
import teldario.utils.MarkerMover;
import teldario.utils.MessageDialogActivity;
import teldario.utils.OrderAsyncHelper;
import teldario.utils.RoundedImageView;
import teldario.utils.SpeechHelper;

/**
 * Most order and driver data sits in static fields, so every instance shares it and it outlives a
 * recreated activity in the same process, while views and request settings belong to each
 * instance. Each AsyncTask subclass below only adds a Volley POST to requestQueue from
 * doInBackground. Volley delivers the response and error listeners on the main thread, which is
 * why they can touch views and call updateOrderState directly.
 */
public class RequestOrder extends AppCompatActivity {
    public static Typeface typeface;
    /**
     * Set in onCreate to the newest instance and returned by getInstance, so code outside the
     * activity can reach public methods such as speak or speakAndShow.
     */
    private static RequestOrder instance;
    /**
     * Server process_status code kept as a string. updateOrderState branches on "0" to "8", and
     * null or any other value takes its final branch, which opens RequestStart. The camera logic
     * in updateDriverMarker also reads it to decide whether to follow or frame the driver.
     */
    private static String processStatus;
    /**
     * Pickup coordinates as returned by the last-order check. They are only written to preferences
     * as order_latitude and order_longitude, while the map and the requests use startLatitude and
     * startLongitude.
     */
    private static Double customerLatitude = null;
    private static Double customerLongitude = null;
    private static String driverName;
    private static String driverPhone;
    private static String vehiclePlate;
    private static String vehicleModel;
    private static String vehicleBrand;
    private static String driverId;
    private static String driverPhoto;
    private static String driverTimeArrive;
    private static String vehicleUnit;
    /**
     * Cleared on pause, stop and destroy, and set to true once the map is prepared in onMapReady;
     * within this class the value is only written and logged.
     */
    private static Boolean mapReady = false;
    private static String rattingToDriver;
    private static String vehicleType;
    /**
     * Seconds left on the current server-side timer. It is taken from time_rest in each order
     * response and becomes the length of whichever countdown updateOrderState starts.
     */
    private static Integer timeRest = 0;
    private static String neighborhood;
    private static String street1;
    private static String street2;
    /**
     * Pickup coordinates parsed from preferences in readIntentExtras. They center the map, place
     * the pickup pin, go into the create-order request, and are framed together with the driver
     * during statuses 1 and 5.
     */
    private static Double startLatitude;
    private static Double startLongitude;
    /**
     * Zoom used when the camera follows the assigned driver during status 3.
     */
    private static float zoomLevel = 18.0f;
    /**
     * Last known driver position as strings, with "0" when no driver is assigned. The create,
     * reject and cancel responses reset them to "0", and the last-order check saves them to
     * preferences.
     */
    private static String driverLatitude = "0";
    private static String driverLongitude = "0";
    private static final String[] LOCATION_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Refreshed from markerManager.getMarkers() at the start of every marker pass rather than kept
     * between passes.
     */
    List<Marker> mapMarkers;
    RequestQueue requestQueue;
    /**
     * Holds the taxi markers that updateDriverMarker adds. Each marker is tagged with its driver
     * id so that later location messages can find it and move it.
     */
    MarkerManager markerManager = new MarkerManager();
    private final OrderAsyncHelper orderAsyncHelper = new OrderAsyncHelper();
    /**
     * Live connection for driver location messages. connectWebSocket creates it, onStart reopens
     * it when it is missing or closed, and updateOrderState uses it to subscribe to the current
     * order's channel.
     */
    WebSocket webSocket = null;
    SpeechHelper speechHelper = null;
    private GoogleMap map;
    private AlertDialog alertDialog;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ProgressBar progressBarOn;
    private View progressBarOff;
    private ImageButton currentLocationButton;
    private TextView currentLocationText;
    private TextView currentReferenceText;
    private TextView pickupAddressText;
    private RouteOverlayView routeOverlay;
    /**
     * Only one countdown is tracked at a time. startCountdown and startRequestCountdown store
     * their timer here, onFinish sets it back to null, and most status branches cancel it before
     * switching panels, so an old timer stops writing into hidden views.
     */
    private CountDownTimer countDownTimer;
    private TextView timerOnWay;
    private TextView timerSearching;
    private TextToSpeech textToSpeech;
    private RelativeLayout chatLayout;
    private RelativeLayout layoutRequestStart;
    private RelativeLayout layoutSearching;
    private RelativeLayout btnRequestOrder;
    private Button txtRequestOrder;
    private Button btnCancelRequestStart;
    private Button btnCancelRequestEnd;
    private RelativeLayout layoutConfirmCancel;
    private ImageView driverImage;
    private TextView driverNameText;
    private TextView vehicleIdText;
    private TextView vehicleModelText;
    private TextView acceptTimerText;
    private Button btnConfirmRequest;
    private RelativeLayout taxiOnWayLayout;
    private ImageView driverImageOnWay;
    private TextView driverNameOnWay;
    private TextView vehicleIdOnWay;
    private TextView vehicleModelOnWay;
    private Button btnCallDriver;
    private Button btnCancelDriver;
    private ImageButton btnEmergency;
    private LinearLayout rightLayout;
    private TextView pendingText;
    private RoundedImageView profileImage;
    private TextView userNameText;
    /**
     * Full photo URL, rebuilt in each driver branch of updateOrderState from the link and
     * photodriver resources plus driverPhoto.
     */
    private String driverPhotoUrl = "";
    private String firebaseToken;
    private String customerId;
    private String orderId;
    private String customerPhone;
    private String userPhone;
    private String key;
    private String orderStatus;
    /**
     * Set by a cancel button just before RejectOrderTask or CancelOrderTask reads it in getParams.
     */
    private String cancelReason;
    /**
     * Search settings read from preferences. They are the number of request stages, the response
     * window that spaces those stages, and the total seconds that startRequestCountdown measures
     * the stage marks from.
     */
    private Integer maximumRequest;
    private Integer maximumResponseTime;
    private Integer globalTimeRest;
    /**
     * These are Boolean wrappers, so the constructor must give them values before anything unboxes
     * them. updateOrderState and the retry dialogs then set them as the panels change.
     */
    private Boolean searchingFlag;
    private Boolean onWayFlag;
    private Boolean confirmedFlag;
    private Boolean mapCenteredFlag;
    private String orderNote;
    private Boolean favorite;
    private Boolean openFromExternal;
    private String city;
    private String pendingStatus;

    /**
     * Gives the Boolean flags and text fields their starting values. Without this step the wrapper
     * flags would be null, and unboxing them would throw.
     */
    public RequestOrder() {
        searchingFlag = false;
        onWayFlag = false;
        confirmedFlag = false;
        mapCenteredFlag = false;
        speechHelper = null;
        webSocket = null;
        orderNote = "";
        pendingStatus = "no";
    }

    /**
     * runOnUiThread runs the block at once when it is called from the main thread, as it is from
     * onCreate. That means speechHelper exists before onDestroy can shut it down.
     */
    private void initSpeechHelper() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                speechHelper = new SpeechHelper();
                speechHelper.init(getApplicationContext());
            }
        });
    }

    /**
     * Binds every view, creates the Volley queue that all request tasks share, and fills the
     * pickup labels and the profile header. It depends on readIntentExtras having run, because it
     * shows the street, neighborhood and note values and setupToolbar reads city. drawerLayout
     * must be bound before setupToolbar, because setupDrawer attaches its toggle to it.
     */
    private void initViews() {
        requestQueue = Volley.newRequestQueue(getApplicationContext());
        routeOverlay = findViewById(R.id.mapOverlayView);
        currentLocationText = findViewById(R.id.current_location);
        currentReferenceText = findViewById(R.id.current_reference);
        pickupAddressText = findViewById(R.id.pickup_address);
        drawerLayout = findViewById(R.id.drawer_layout);
        setupToolbar();
        layoutRequestStart = findViewById(R.id.layout_request_start);
        btnRequestOrder = findViewById(R.id.btn_request_order);
        txtRequestOrder = findViewById(R.id.txt_request_order);
        vehicleModelOnWay = findViewById(R.id.text_model_vehicle_taxi_on_the_way);
        layoutSearching = findViewById(R.id.layout_request_searching);
        timerSearching = findViewById(R.id.text_timer_searching);
        btnCancelRequestStart = findViewById(R.id.btn_cancel_request_start);
        layoutConfirmCancel = findViewById(R.id.layout_request_confirm_cancel);
        driverImage = findViewById(R.id.image_driver);
        driverNameText = findViewById(R.id.text_driver_name);
        vehicleIdText = findViewById(R.id.text_id_vehicle);
        vehicleModelText = findViewById(R.id.text_model_vehicle);
        acceptTimerText = findViewById(R.id.text_timer_accept_cancel);
        btnConfirmRequest = findViewById(R.id.btn_confirm_request);
        btnCancelRequestEnd = findViewById(R.id.btn_cancel_request_end);
        btnCancelDriver = findViewById(R.id.btn_cancel_driver);
        btnCallDriver = findViewById(R.id.btn_call_driver);
        btnEmergency = findViewById(R.id.btn_emergency);
        currentLocationButton = findViewById(R.id.currentLocationImageButtonO);
        chatLayout = findViewById(R.id.btnchat);
        progressBarOn = findViewById(R.id.progressBarOn);
        progressBarOff = findViewById(R.id.progressBarOff);
        taxiOnWayLayout = findViewById(R.id.layout_taxi_on_the_way);
        driverImageOnWay = findViewById(R.id.image_driver_taxi_on_the_way);
        driverNameOnWay = findViewById(R.id.text_driver_name_taxi_on_the_way);
        vehicleIdOnWay = findViewById(R.id.text_id_vehicle_taxi_on_the_way);
        timerOnWay = findViewById(R.id.text_timer_accept_cancel_taxi_on_the_way);
        rightLayout = findViewById(R.id.rightLayout);
        pendingText = findViewById(R.id.txt_pending);
        // The pickup label is built as "street1 y street2". When the preferences are missing, both
        // values default to empty strings and the label shows just " y ".
        pickupAddressText.setText(street1 + " y " + street2);
        currentLocationText.setText(neighborhood);
        currentReferenceText.setText(orderNote);
        // CARGAR PERFIL
        profileImage = findViewById(R.id.img_profile2);
        userNameText = findViewById(R.id.txt_nameuser);
        // The profile name and photo file name come from the "Customer" preferences. The photo URL
        // is the link and photopath resources followed by that file name.
        SharedPreferences pref = getSharedPreferences("Customer", 0);
        String photoName = pref.getString("imageprofile", null);
        // Picasso loads the image asynchronously into the rounded view. If loading fails, the view
        // is handed to ViewAnimator for a two-second run instead of showing an error image.
        Picasso.with(this).load(getString(R.string.link) + getString(R.string.photopath) + photoName).fit().centerCrop().into(profileImage, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                ViewAnimator.animate(profileImage).duration(2000).start();
            }
        });
        userNameText.setText(pref.getString("name", null));
        // Re-arms the confirm button, which its click handler disables until ConfirmOrderTask gets
        // an answer.
        btnConfirmRequest.setEnabled(true);
    }

    // INICIAR CONEXION CON EL WEBSOCKET
    private void connectWebSocket() {
        // Opens the socket with a 5000 ms connection timeout. connectAsynchronously returns at
        // once, so the socket may still be closed when updateOrderState first tries to subscribe.
        // In that case the subscription is only sent on a later redraw that finds the socket open.
        // Any failure while creating the socket is only printed.
        WebSocketFactory factory = new WebSocketFactory().setConnectionTimeout(5000);
        try {
            webSocket = factory.createSocket(getString(R.string.websocket_url));
            webSocket.addListener(new WebSocketAdapter() {
                @Override
                public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                    super.onConnected(websocket, headers);
                }

                @Override
                public void onTextMessage(WebSocket websocket, String message) throws Exception {
                    // Each text frame is expected to be a JSON object with action, deliveryboy_id,
                    // latitude and longitude. A missing key throws before the action test, so the
                    // catch below drops such a frame. Only the send_location_deliveryboy action
                    // moves a marker.
                    Log.d("websocketinitjs", "recibendo: " + message);
                    Log.d("websocketinitjs2", "ingresando al tracking: ");
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        Log.d("websocketinitjs2", "ingresando al tracking: ");
                        String action = jsonObject.getString("action");
                        Log.d("websocketinitjs3", "ingresando al tracking: ");
                        String deliveryboyId = jsonObject.getString("deliveryboy_id");
                        Log.d("websocketinitjs4", "ingresando al tracking: ");
                        String lati = jsonObject.getString("latitude");
                        Log.d("websocketinitjs5", "ingresando al tracking: ");
                        String longi = jsonObject.getString("longitude");
                        Log.d("websocketinitjs6", "ingresando al tracking: ");
                        // updateDriverMarker posts its work to the main thread, because this
                        // listener is called from the socket library's own thread.
                        if (action != null && action.equals("send_location_deliveryboy")) {
                            Log.d("websocketinitjs7", "ingresando al tracking: ");
                            updateDriverMarker(deliveryboyId, lati, longi);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            webSocket.connectAsynchronously();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears the rating data that the last-order check saved, so the rating dialog cannot show an
     * old trip, and drops processStatus. It then opens RequestStart with FLAG_ACTIVITY_CLEAR_TOP
     * and finishes, which removes this screen from the back stack. The rating dialog's cancel
     * button uses it, as does every RateDriverTask outcome except a connection error.
     */
    private void returnToStart() {
        SharedPreferences.Editor editor = getSharedPreferences("Customer", MODE_PRIVATE).edit();
        editor.putString("ratting_order_id", null);
        editor.putString("ratting_driver_name", null);
        editor.putString("ratting_vehicle_no", null);
        editor.putString("ratting_vehicle_type", null);
        editor.putString("ratting_image", null);
        editor.apply();
        processStatus = null;
        Intent intent = new Intent(RequestOrder.this, RequestStart.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    // FUNCION PARA ENVIAR WHATSAPP
    private void sendWhatsApp(String tosend, String messages) {
        // Opens a send link in whatever app handles the VIEW intent. Only the message text is
        // URL-encoded as UTF-8, so tosend must already be plain digits.
        Intent sendIntent = new Intent("android.intent.action.VIEW");
        String url = null;
        try {
            url = "https://api.whatsapp.com/send?phone=" + tosend + "&text=" + URLEncoder.encode(messages, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        sendIntent.setData(Uri.parse(url));
        startActivity(sendIntent);
    }

    // CARGAR LA TOOL BAR
    private void setupToolbar() {
        // All toolbar and drawer setup is skipped when there is no support action bar. In that
        // case drawerToggle stays null, which onConfigurationChanged and onPostCreate check for.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            setupDrawer();
            setupMenuListeners();
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
            upArrow.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            String title = getString(R.string.empresa);
            Spannable titleText = new SpannableString(title);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.BLACK);
            // The title is drawn at 0.9 and the subtitle at 0.8 of the normal text size, both in
            // black. The subtitle names the city only when readIntentExtras found a non-empty one;
            // for example, city "Quito" gives "En Quito, Seguridad y Confianza!".
            titleText.setSpan(new RelativeSizeSpan(0.9f), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleText.setSpan(foregroundColorSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            String subtitle;
            if (city != null && !city.isEmpty()) {
                subtitle = "En " + city + ", Seguridad y Confianza!";
            } else {
                subtitle = "Seguridad y Confianza!";
            }
            Spannable subtitleText = new SpannableString(subtitle);
            RelativeSizeSpan subtitleSizeSpan = new RelativeSizeSpan(0.8f);
            subtitleText.setSpan(subtitleSizeSpan, 0, subtitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            subtitleText.setSpan(foregroundColorSpan, 0, subtitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ab.setTitle(titleText);
            ab.setSubtitle(subtitleText);
        }
    }

    // CARGAR EL MENU POP UP LATERAL
    private void setupDrawer() {
        // Builds the toggle that links the drawer to the home button. Opening the drawer enables
        // its view; closing disables it again, makes rightLayout visible and enabled, and rebuilds
        // the options menu. The arrow is colored black, through the context's getColor from API 23
        // and through the resources call before that.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerView.setEnabled(true);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerView.setEnabled(false);
                rightLayout.setEnabled(true);
                rightLayout.setVisibility(View.VISIBLE);
                invalidateOptionsMenu();
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(drawerToggle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            drawerToggle.getDrawerArrowDrawable().setColor(this.getColor(R.color.black));
        } else {
            drawerToggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * Applies one driver position from the socket on the main thread. It looks for a marker whose
     * tag equals the driver id. If there is none, it adds a taxi marker tagged with that id; if
     * there is one, it animates that marker to the new point, heading as computed by
     * computeBearing. The camera reacts only to the assigned driver, RequestOrder.driverId, which
     * this parameter of the same name shadows. Any exception, such as an unparsable coordinate, is
     * printed and the update is skipped.
     */
    private void updateDriverMarker(String driverId, String lati, String longi) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("websocketinitjs8", "ingresando al tracking: ");
                    mapMarkers = markerManager.getMarkers();
                    Boolean existe = false;
                    Marker markeractual = null;
                    // Both coordinates are parsed before the search, so a bad coordinate string
                    // aborts the whole update through the outer catch.
                    double latitude = Double.parseDouble(lati);
                    double longitude = Double.parseDouble(longi);
                    try {
                        // The loop keeps the last matching marker. The inner catch stops a failure
                        // during the search from blocking the add-or-move step.
                        for (Marker m : mapMarkers) {
                            if (m.getTag() != null && m.getTag().toString().equals(driverId)) {
                                Log.d("depuracion", "existe el marcador");
                                markeractual = m;
                                existe = true;
                            }
                        }
                    } catch (Exception ex) {
                    }
                    Log.d("websocketinitjs13", "ingresando al tracking: ");
                    Log.d("depuracioneexiste", "" + existe);
                    Log.d("depuracioneexiste2", mapReady + "");
                    if (!existe) {
                        Marker newmarker = map.addMarker(new MarkerOptions()
                                .position(new LatLng(latitude, longitude))
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.taxi)));
                        newmarker.setTag(driverId);
                        markerManager.addMarker(newmarker);
                    } else {
                        LatLng newlatLng = new LatLng(latitude, longitude);
                        // The heading is measured from the marker's current position to the new
                        // one, so the icon turns toward the direction of travel while MarkerMover
                        // slides it.
                        float bearing = (float) computeBearing(markeractual.getPosition(), newlatLng);
                        MarkerMover.move(map, markeractual, newlatLng, false, bearing);
                    }
                    // During status 3 the camera jumps to the assigned driver at zoomLevel on
                    // every position message, which keeps that driver centered.
                    if (processStatus != null && processStatus.equals("3") && RequestOrder.driverId != null && RequestOrder.driverId.equals(driverId)) {
                        // follow my marker
                        if (map != null) {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
                        }
                    } else if (RequestOrder.startLatitude != null && RequestOrder.startLongitude != null && (processStatus != null && (processStatus.equals("1") || processStatus.equals("5")) && RequestOrder.driverId != null && RequestOrder.driverId.equals(driverId))) {
                        if (map != null) {
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            LatLng LatLngMarker = new LatLng(latitude, longitude);
                            LatLng clienteLatLng = new LatLng(RequestOrder.startLatitude, RequestOrder.startLongitude);
                            builder.include(LatLngMarker);
                            builder.include(clienteLatLng);
                            LatLngBounds bounds = builder.build();
                            int padding = 200;
                            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                        }
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        });
    }

    // ACTUALIZAR LA PANTALLA SEGUN EL ESTADO DEL PEDIDO
    private void updateOrderState() {
        // Turns processStatus into the screen. Each branch shows or hides the request, searching,
        // confirm and on-the-way panels, the chat button and the arrival text, and most reset
        // msjpending to "0". The preference flags isconfirmclient and isinwayclient let each
        // spoken announcement play once per order, even though onStart redraws the same status.
        // Branches that end or restart an order clear those flags. The method touches views, so it
        // must run on the main thread.
        if (processStatus != null && processStatus.equals("0")) {
            progressBarOn.setVisibility(View.VISIBLE);
            progressBarOff.setVisibility(View.GONE);
            layoutRequestStart.setVisibility(View.GONE);
            layoutConfirmCancel.setVisibility(View.GONE);
            taxiOnWayLayout.setVisibility(View.GONE);
            layoutSearching.setVisibility(View.VISIBLE);
            chatLayout.setVisibility(View.GONE);
            timerOnWay.setVisibility(View.GONE);
            // Status 0, searching. Driver details are cleared because no driver is assigned yet,
            // so status 5 can only announce a driver once fresh details have arrived from the
            // server.
            getSharedPreferences("Customer", 0).edit().putString("msjpending", "0").apply();
            onWayFlag = false;
            btnCancelRequestStart.setText("CANCELAR SOLICITUD");
            searchingFlag = true;
            driverName = null;
            driverPhone = null;
            vehiclePlate = null;
            vehicleUnit = null;
            vehicleModel = null;
            vehicleBrand = null;
            vehicleType = null;
            driverPhoto = null;
            rattingToDriver = null;
            double latitude = startLatitude;
            double longitude = startLongitude;
            new LatLng(latitude, longitude);
            // The search countdown starts only when no timer is running, so a repeated status 0
            // after another onStart keeps the running timer instead of restarting it. The
            // countdown lasts timeRest seconds, while the stage marks are measured against
            // globalTimeRest.
            if (countDownTimer == null) {
                startRequestCountdown("Buscando taxis:", timeRest, globalTimeRest, maximumRequest, maximumResponseTime, timerSearching);
            }
        } else if (processStatus != null && processStatus.equals("6")) {
            // Status 6, where no driver answered the search. The timer is stopped, the request
            // panel comes back labeled for a retry, and a non-cancelable dialog offers to post the
            // same pickup data again.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = null;
            layoutSearching.setVisibility(View.GONE);
            layoutConfirmCancel.setVisibility(View.GONE);
            taxiOnWayLayout.setVisibility(View.GONE);
            layoutRequestStart.setVisibility(View.VISIBLE);
            chatLayout.setVisibility(View.GONE);
            timerOnWay.setVisibility(View.GONE);
            getSharedPreferences("Customer", 0).edit().putString("msjpending", "0").apply();
            txtRequestOrder.setText("INTENTAR NUEVAMENTE");
            progressBarOn.setVisibility(View.GONE);
            progressBarOff.setVisibility(View.VISIBLE);
            // Both choices work with the stored order data. "Yes" refills the pickup labels and
            // posts a new order through CreateOrderTask, whose success sets status 0 and restarts
            // the search. "No" clears the static driver data and the status and returns to
            // RequestStart with FLAG_ACTIVITY_CLEAR_TOP.
            AlertDialog.Builder builder = new AlertDialog.Builder(RequestOrder.this, R.style.MyDialogTheme);
            builder.setTitle("Intentar Nuevamente");
            builder.setCancelable(false);
            builder.setMessage("Sin respuesta de conductores, ¿deseas solicitar nuevamente el taxi con los mismos datos?");
            builder.setPositiveButton("SI, Por favor", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    pickupAddressText.setText(street1 + " y " + street2);
                    currentLocationText.setText(neighborhood);
                    currentReferenceText.setText(orderNote);
                    new CreateOrderTask().execute();
                    alertDialog.dismiss();
                }
            });
            builder.setNegativeButton("No, gracias", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    searchingFlag = false;
                    onWayFlag = false;
                    driverName = null;
                    driverPhone = null;
                    vehiclePlate = null;
                    vehicleUnit = null;
                    vehicleModel = null;
                    vehicleBrand = null;
                    vehicleType = null;
                    driverPhoto = null;
                    orderId = null;
                    processStatus = null;
                    Intent intent = new Intent(RequestOrder.this, RequestStart.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    alertDialog.dismiss();
                }
            });
            // Any dialog still open from an earlier branch is dismissed first, so only one retry
            // dialog shows at a time.
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = builder.create();
            try {
                alertDialog.show();
            } catch (Exception e) {
            }
        } else if (processStatus != null && processStatus.equals("5")) {
            // Status 5, where a driver accepted and waits for the passenger. When driverId is
            // known, only that driver's marker is kept. The confirm panel shows the name, plate,
            // brand, model and the driver's estimate in minutes, and a fresh confirmation
            // countdown of timeRest seconds starts.
            btnConfirmRequest.setEnabled(true);
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = null;
            removeOtherMarkers();
            chatLayout.setVisibility(View.GONE);
            getSharedPreferences("Customer", 0).edit().putString("msjpending", "0").apply();
            progressBarOn.setVisibility(View.GONE);
            progressBarOff.setVisibility(View.GONE);
            layoutRequestStart.setVisibility(View.GONE);
            layoutSearching.setVisibility(View.GONE);
            layoutConfirmCancel.setVisibility(View.VISIBLE);
            timerOnWay.setVisibility(View.VISIBLE);
            onWayFlag = searchingFlag = false;
            routeOverlay.setVisibility(View.VISIBLE);
            // The acceptance announcement is spoken only when every driver field has arrived and
            // isconfirmclient is still false. The flag is set first, so a redraw after onStart
            // stays silent. The greeting uses the stored customer name, and the four-argument
            // speak call is used from API 21 on.
            if (driverName != null && vehiclePlate != null && driverPhoto != null && driverTimeArrive != null && vehicleUnit != null && vehicleModel != null && vehicleBrand != null && getSharedPreferences("Customer", 0).getBoolean("isconfirmclient", false) == false) {
                getSharedPreferences("Customer", 0).edit().putBoolean("isconfirmclient", true).apply();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String name = getSharedPreferences("Customer", 0).getString("name", null);
                    if (textToSpeech.speak(name + "!, Un conductor aceptó tu solicitud.", TextToSpeech.QUEUE_FLUSH, null, null) == TextToSpeech.ERROR) {
                        Log.e("TTS", "Error in converting Text to Speech!");
                    }
                } else {
                    String name = getSharedPreferences("Customer", 0).getString("name", null);
                    if (textToSpeech.speak(name + "!, Un conductor aceptó tu solicitud.", TextToSpeech.QUEUE_FLUSH, null) == TextToSpeech.ERROR) {
                        Log.e("TTS", "Error in converting Text to Speech!");
                    }
                }
            }
            driverNameText.setText(driverName);
            vehicleIdText.setText(Html.fromHtml("<b>PLACA</b>: " + vehiclePlate));
            vehicleModelText.setText(vehicleBrand + " " + vehicleModel);
            timerOnWay.setText("El taxi llegará en " + driverTimeArrive + " minutos");
            driverPhotoUrl = getResources().getString(R.string.link) + getResources().getString(R.string.photodriver) + driverPhoto;
            Log.d("photo", driverPhotoUrl);
            // Unlike the search timer, this countdown starts on every pass through status 5, so
            // each redraw restarts it from the latest timeRest.
            startCountdown("Confirme su solicitud en:", timeRest, acceptTimerText);
            Picasso.with(this).load(driverPhotoUrl).fit().centerCrop().into(driverImage, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    ViewAnimator.animate(driverImage).duration(2000).start();
                }
            });
            // Joins the channel "carrera_" + orderId so that location messages for this order
            // arrive. The message is sent only when the socket is already open, and the catch
            // swallows any failure, including a null socket.
            try {
                // try to subscribe to channel
                if (webSocket.isOpen() && orderId != null) {
                    webSocket.sendText("{\"action\":\"subscribe\",\"group_subscribe\":\"carrera_" + orderId + "\"}");
                }
            } catch (Exception ex) {
            }
        } else if (processStatus != null && processStatus.equals("3")) {
            // Status 3, trip under way. Clearing isinwayclient lets the on-the-way announcement
            // play again if the order returns to status 1. The on-the-way panel is reused: its
            // call button is relabeled to finish the trip, which the click handler tells apart by
            // status, and the cancel button is hidden.
            getSharedPreferences("Customer", 0).edit().putBoolean("isinwayclient", false).apply();
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = null;
            // removeOtherMarkers keeps only the marker tagged with the assigned driver id when
            // that id is known, so the followed taxi is the only one on the map.
            removeOtherMarkers();
            progressBarOn.setVisibility(View.GONE);
            progressBarOff.setVisibility(View.GONE);
            chatLayout.setVisibility(View.GONE);
            getSharedPreferences("Customer", 0).edit().putString("msjpending", "0").apply();
            layoutRequestStart.setVisibility(View.GONE);
            layoutSearching.setVisibility(View.GONE);
            layoutConfirmCancel.setVisibility(View.GONE);
            taxiOnWayLayout.setVisibility(View.VISIBLE);
            timerOnWay.setVisibility(View.GONE);
            onWayFlag = searchingFlag = false;
            driverImageOnWay = findViewById(R.id.image_driver_taxi_on_the_way);
            driverNameOnWay.setText(driverName);
            vehicleIdOnWay.setText(vehiclePlate);
            timerOnWay = findViewById(R.id.text_timer_accept_cancel_taxi_on_the_way);
            btnCallDriver.setVisibility(View.VISIBLE);
            btnCallDriver.setVisibility(View.VISIBLE);
            btnCallDriver.setEnabled(true);
            btnCallDriver.setText("FINALIZAR CARRERA");
            btnCancelDriver.setVisibility(View.GONE);
            timerOnWay.setText("vialto le desea un buen viaje!");
            driverPhotoUrl = getResources().getString(R.string.link) + getResources().getString(R.string.photodriver) + driverPhoto;
            Picasso.with(this).load(driverPhotoUrl).fit().centerCrop().into(driverImageOnWay, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    ViewAnimator.animate(driverImageOnWay).duration(2000).start();
                }
            });
            try {
                // try to subscribe the channel
                if (webSocket.isOpen() && orderId != null) {
                    webSocket.sendText("{\"action\":\"subscribe\",\"group_subscribe\":\"carrera_" + orderId + "\"}");
                }
            } catch (Exception ex) {
            }
        } else if (processStatus != null && processStatus.equals("4") && rattingToDriver.equals("0")) {
            // Status 4, trip finished. The rating dialog opens only when the loaded
            // customer_ratting_to_driver value is "0". With any other value this branch is
            // skipped, and the final branch sends the user to RequestStart.
            progressBarOn.setVisibility(View.GONE);
            chatLayout.setVisibility(View.GONE);
            getSharedPreferences("Customer", 0).edit().putString("msjpending", "0").apply();
            progressBarOff.setVisibility(View.VISIBLE);
            showRatingDialog();
            layoutRequestStart.setVisibility(View.GONE);
            layoutSearching.setVisibility(View.GONE);
            layoutConfirmCancel.setVisibility(View.GONE);
            taxiOnWayLayout.setVisibility(View.GONE);
            timerOnWay.setVisibility(View.GONE);
        } else if (processStatus != null && processStatus.equals("2")) {
            // Status 2, which CancelOrderTask sets locally on success. Both announcement flags are
            // cleared for the next order, and RequestStart opens with FLAG_ACTIVITY_CLEAR_TOP
            // before this screen finishes.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            getSharedPreferences("Customer", 0).edit().putBoolean("isconfirmclient", false).apply();
            getSharedPreferences("Customer", 0).edit().putBoolean("isinwayclient", false).apply();
            countDownTimer = null;
            chatLayout.setVisibility(View.GONE);
            getSharedPreferences("Customer", 0).edit().putString("msjpending", "0").apply();
            progressBarOn.setVisibility(View.GONE);
            progressBarOff.setVisibility(View.VISIBLE);
            timerOnWay.setVisibility(View.GONE);
            countDownTimer = null;
            Intent intent = new Intent(RequestOrder.this, RequestStart.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (processStatus != null && processStatus.equals("1")) {
            // Status 1, driver on the way. The route overlay is hidden, stray taxi markers are
            // removed, chat is offered, and the plate, brand and model fill the on-the-way panel.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = null;
            getSharedPreferences("Customer", 0).edit().putBoolean("isconfirmclient", false).apply();
            removeOtherMarkers();
            routeOverlay.setVisibility(View.GONE);
            progressBarOn.setVisibility(View.GONE);
            progressBarOff.setVisibility(View.GONE);
            chatLayout.setVisibility(View.VISIBLE);
            layoutRequestStart.setVisibility(View.GONE);
            layoutSearching.setVisibility(View.GONE);
            layoutConfirmCancel.setVisibility(View.GONE);
            taxiOnWayLayout.setVisibility(View.VISIBLE);
            searchingFlag = false;
            timerOnWay.setVisibility(View.VISIBLE);
            btnCallDriver.setVisibility(View.VISIBLE);
            onWayFlag = true;
            driverNameOnWay.setText(driverName);
            vehicleIdOnWay.setText(Html.fromHtml("<b>PLACA</b>: " + vehiclePlate));
            vehicleModelOnWay.setText(vehicleBrand + " " + vehicleModel);
            driverPhotoUrl = getResources().getString(R.string.link) + getResources().getString(R.string.photodriver) + driverPhoto;
            Picasso.with(this).load(driverPhotoUrl).fit().centerCrop().into(driverImageOnWay, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    ViewAnimator.animate(driverImageOnWay).duration(2000).start();
                }
            });
            try {
                if (webSocket.isOpen() && orderId != null) {
                    webSocket.sendText("{\"action\":\"subscribe\",\"group_subscribe\":\"carrera_" + orderId + "\"}");
                }
            } catch (Exception ex) {
            }
            // countDownTimer was set to null at the top of this branch, so this test passes and
            // each pass through status 1 starts a new arrival countdown from timeRest.
            if (countDownTimer == null) {
                startCountdown("Su taxi llegará en :", timeRest, timerOnWay);
            }
            // Spoken once per order, guarded by isinwayclient. Status 3 and the branches that
            // restart an order clear the flag again.
            if (getSharedPreferences("Customer", 0).getBoolean("isinwayclient", false) == false) {
                getSharedPreferences("Customer", 0).edit().putBoolean("isinwayclient", true).apply();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String name = getSharedPreferences("Customer", 0).getString("name", null);
                    if (textToSpeech.speak(name + "!, El conductor va en camino", TextToSpeech.QUEUE_FLUSH, null, null) == TextToSpeech.ERROR) {
                        Log.e("TTS", "Error in converting Text to Speech!");
                    }
                } else {
                    String name = getSharedPreferences("Customer", 0).getString("name", null);
                    if (textToSpeech.speak(name + "!,El conductorva en camino", TextToSpeech.QUEUE_FLUSH, null) == TextToSpeech.ERROR) {
                        Log.e("TTS", "Error in converting Text to Speech!");
                    }
                }
            }
        } else if (processStatus != null && processStatus.equals("7")) {
            // Status 7, whose dialog reports that the confirmation time ran out. It uses the same
            // retry flow as status 6 and also clears both announcement flags, so the next accepted
            // driver is announced.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = null;
            getSharedPreferences("Customer", 0).edit().putBoolean("isinwayclient", false).apply();
            getSharedPreferences("Customer", 0).edit().putBoolean("isconfirmclient", false).apply();
            layoutSearching.setVisibility(View.GONE);
            layoutConfirmCancel.setVisibility(View.GONE);
            taxiOnWayLayout.setVisibility(View.GONE);
            layoutRequestStart.setVisibility(View.VISIBLE);
            chatLayout.setVisibility(View.GONE);
            timerOnWay.setVisibility(View.GONE);
            getSharedPreferences("Customer", 0).edit().putString("msjpending", "0").apply();
            txtRequestOrder.setText("INTENTAR NUEVAMENTE");
            progressBarOn.setVisibility(View.GONE);
            progressBarOff.setVisibility(View.VISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(RequestOrder.this, R.style.MyDialogTheme);
            builder.setTitle("Intentar Nuevamente");
            builder.setCancelable(false);
            builder.setMessage("Se acabó el tiempo de confirmación del conductor, ¿deseas solicitar nuevamente el taxi con los mismos datos?");
            builder.setPositiveButton("SI, Por favor", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    pickupAddressText.setText(street1 + " y " + street2);
                    currentLocationText.setText(neighborhood);
                    currentReferenceText.setText(orderNote);
                    new CreateOrderTask().execute();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("No, gracias", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    searchingFlag = false;
                    onWayFlag = false;
                    driverName = null;
                    driverPhone = null;
                    vehiclePlate = null;
                    vehicleUnit = null;
                    vehicleModel = null;
                    vehicleBrand = null;
                    vehicleType = null;
                    driverPhoto = null;
                    orderId = null;
                    processStatus = null;
                    Intent intent = new Intent(RequestOrder.this, RequestStart.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    alertDialog.dismiss();
                }
            });
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = builder.create();
            try {
                alertDialog.show();
            } catch (Exception e) {
            }
        } else if (processStatus != null && processStatus.equals("8")) {
            // Status 8, whose dialog reports that the driver cancelled the trip. It uses the same
            // cleanup and retry choices as status 7.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = null;
            getSharedPreferences("Customer", 0).edit().putBoolean("isinwayclient", false).apply();
            getSharedPreferences("Customer", 0).edit().putBoolean("isconfirmclient", false).apply();
            layoutSearching.setVisibility(View.GONE);
            chatLayout.setVisibility(View.GONE);
            getSharedPreferences("Customer", 0).edit().putString("msjpending", "0").apply();
            layoutConfirmCancel.setVisibility(View.GONE);
            taxiOnWayLayout.setVisibility(View.GONE);
            layoutRequestStart.setVisibility(View.VISIBLE);
            txtRequestOrder.setText("INTENTAR NUEVAMENTE");
            timerOnWay.setVisibility(View.GONE);
            progressBarOn.setVisibility(View.GONE);
            progressBarOff.setVisibility(View.VISIBLE);
            AlertDialog.Builder builder = new AlertDialog.Builder(RequestOrder.this, R.style.MyDialogTheme);
            builder.setTitle("Intentar Nuevamente");
            builder.setCancelable(false);
            builder.setMessage("El conductor Canceló la carrera por problemas mécanicos, ¿deseas solicitar nuevamente otro taxi con los mismos datos?");
            builder.setPositiveButton("SI, Por favor", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    pickupAddressText.setText(street1 + " y " + street2);
                    currentLocationText.setText(neighborhood);
                    currentReferenceText.setText(orderNote);
                    new CreateOrderTask().execute();
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("No, gracias", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    searchingFlag = false;
                    onWayFlag = false;
                    driverName = null;
                    driverPhone = null;
                    vehiclePlate = null;
                    vehicleUnit = null;
                    vehicleModel = null;
                    vehicleBrand = null;
                    vehicleType = null;
                    driverPhoto = null;
                    orderId = null;
                    processStatus = null;
                    Intent intent = new Intent(RequestOrder.this, RequestStart.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    alertDialog.dismiss();
                }
            });
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            alertDialog = builder.create();
            try {
                alertDialog.show();
            } catch (Exception e) {
            }
        } else {
            // Any other status, including null, which RejectOrderTask sets on success, and status
            // 4 with a rating already given. Both flags are cleared, and RequestStart opens
            // without FLAG_ACTIVITY_CLEAR_TOP.
            getSharedPreferences("Customer", 0).edit().putBoolean("isinwayclient", false).apply();
            getSharedPreferences("Customer", 0).edit().putBoolean("isconfirmclient", false).apply();
            layoutSearching.setVisibility(View.GONE);
            timerOnWay.setVisibility(View.GONE);
            chatLayout.setVisibility(View.GONE);
            getSharedPreferences("Customer", 0).edit().putString("msjpending", "0").apply();
            layoutConfirmCancel.setVisibility(View.GONE);
            taxiOnWayLayout.setVisibility(View.GONE);
            layoutRequestStart.setVisibility(View.VISIBLE);
            Intent intent = new Intent(RequestOrder.this, RequestStart.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Initial great-circle bearing from one point to another, in degrees clockwise from north,
     * using 3.14159 for pi. atan2 returns -180 to 180, and adding 360 then taking the remainder
     * maps the result to 0 up to 360. Example: from (0, 0) to (0, 1), dlon is about 0.01745, a is
     * its sine and b is 0, so atan2 gives 90 and the result is 90, due east.
     */
    private double computeBearing(LatLng latLngFrom, LatLng latLngTo) {
        double dlon = latLngTo.longitude * 3.14159 / 180 - latLngFrom.longitude * 3.14159 / 180;
        double dla1 = latLngFrom.latitude * 3.14159 / 180;
        double dla2 = latLngTo.latitude * 3.14159 / 180;
        double a = Math.sin(dlon) * Math.cos(dla2);
        double b = Math.cos(dla1) * Math.sin(dla2) - Math.sin(dla1) * Math.cos(dla2) * Math.cos(dlon);
        return (Math.toDegrees(Math.atan2(a, b)) + 360) % 360;
    }

    private void logUserGreeting() {
        getSharedPreferences("Customer", 0).getString("name", null).split(" ");
    }

    /**
     * Clears the translucent status flag, lets the window draw the bar background, colors the bar
     * with my_statusbar_color, and asks for dark status icons. It is static so that any activity
     * can pass itself in.
     */
    public static void setStatusBarTransparent(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.my_statusbar_color));
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Asks only for fine location, with request code 2, and only when it is not yet granted. The
     * request is asynchronous, so centerOnGps carries on at once with whatever access exists.
     */
    private void requestLocationPermission() {
        int accessLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (accessLocationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 2);
            }
        }
    }

    /**
     * Keeps only the assigned driver's marker. Every tracked marker whose tag differs from
     * RequestOrder.driverId is taken off both the list and the map. When driverId is null, nothing
     * is removed. The loop walks a copy, so removing entries from the tracked list does not
     * disturb the iteration.
     */
    private void removeOtherMarkers() {
        try {
            mapMarkers = markerManager.getMarkers();
            for (Marker m : new ArrayList<>(mapMarkers)) {
                if (RequestOrder.driverId != null && !m.getTag().toString().equals(RequestOrder.driverId)) {
                    mapMarkers.remove(m);
                    m.remove();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes every tracked marker from the list and the map. Each marker has its own catch, so
     * one failure does not stop the rest. onMapReady calls it when the map first becomes ready.
     */
    private void removeAllMarkers() {
        try {
            mapMarkers = markerManager.getMarkers();
            for (Marker m : new ArrayList<>(mapMarkers)) {
                try {
                    mapMarkers.remove(m);
                    m.remove();
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wires the drawer entries. Profile, about and terms each open their own activity on top of
     * this one, and share opens a chooser with a fixed text message.
     */
    private void setupMenuListeners() {
        LinearLayout profileMenu = findViewById(R.id.ll_perfil);
        LinearLayout share = findViewById(R.id.ll_share);
        LinearLayout aboutus = findViewById(R.id.ll_aboutus);
        LinearLayout terms = findViewById(R.id.ll_terms);

        profileMenu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(RequestOrder.this, Profile.class);
                startActivity(intent);
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Cliente");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "\ud83d\udcf1_____ \ud83d\ude96_____ \ud83d\ude4b\ud83c\udffb\u200d\u2642\ud83d\ude4b\ud83c\udffb\u200d\u2640 \n \u00a1Pilas Santo Domingo! vialto, es la nueva aplicaci\u00f3n de taxis legales que promete brindarte un taxi en pocos minutos en el lugar que est\u00e9s, adem\u00e1s de la posibilidad de rastrearlos en tiempo real, me ha gustado mucho y te la recomiendo. \u00bfQu\u00e9 esperas para usarla? \n\n _*vialto*: C\u00f3modo, R\u00e1pido y Seguro_, DESC\u00c1RGALA GRATIS AQU\u00cd: \ud83d\udd3d \n https://play.google.com/store/apps/details?id=com.vialto.pasajero");
                startActivity(Intent.createChooser(sendIntent, "Compartir Cliente con: "));
            }
        });
        aboutus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(RequestOrder.this, Aboutus.class);
                startActivity(intent);
            }
        });
        terms.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(RequestOrder.this, Termcondition.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Returns the instance stored by the latest onCreate, or null before any onCreate has run.
     */
    public static RequestOrder getInstance() {
        return instance;
    }

    /**
     * Loads the pickup data and search settings. When the launching intent carries orderId, its
     * extras are read first, but the block below then overwrites the same fields from the
     * "Customer" preferences. Numbers are parsed in order. An empty or non-numeric value throws,
     * the catch prints it, and every field after that point keeps its earlier value.
     */
    private void readIntentExtras() {
        try {
            Intent intent = getIntent();
            orderId = intent.getStringExtra("orderId");
            if (orderId != null) {
                orderId = intent.getStringExtra("orderId");
                neighborhood = intent.getStringExtra("neighborhood");
                street1 = intent.getStringExtra("street1");
                street2 = intent.getStringExtra("street2");
                maximumRequest = Integer.parseInt(intent.getStringExtra("maximumRequest"));
                maximumResponseTime = Integer.parseInt(intent.getStringExtra("maximumResponseTime"));
                globalTimeRest = Integer.parseInt(intent.getStringExtra("globalTimeRest"));
                city = intent.getStringExtra("city");
                orderNote = intent.getStringExtra("referencia");
                startLatitude = Double.parseDouble(intent.getStringExtra("latitudecur"));
                startLongitude = Double.parseDouble(intent.getStringExtra("longitudecur"));
                openFromExternal = intent.getBooleanExtra("openFromExternal", false);
                favorite = intent.getBooleanExtra("favorite", false);
            }
            openFromExternal = getSharedPreferences("Customer", 0).getBoolean("openFromExternal", false);
            customerPhone = getSharedPreferences("Customer", 0).getString("phoneclient", "");
            userPhone = getSharedPreferences("Customer", 0).getString("phone", null);
            orderId = getSharedPreferences("Customer", 0).getString("orderId", "");
            neighborhood = getSharedPreferences("Customer", 0).getString("neighborhood", "");
            street1 = getSharedPreferences("Customer", 0).getString("street1", "");
            street2 = getSharedPreferences("Customer", 0).getString("street2", "");
            // Example: if maximum_request is missing, getString returns "" and parseInt throws.
            // maximumResponseTime, globalTimeRest, city, orderNote and both start coordinates then
            // keep whatever the intent or the constructor set.
            maximumRequest = Integer.parseInt(getSharedPreferences("Customer", 0).getString("maximum_request", ""));
            maximumResponseTime = Integer.parseInt(getSharedPreferences("Customer", 0).getString("maximum_response_time", ""));
            globalTimeRest = Integer.parseInt(getSharedPreferences("Customer", 0).getString("global_time_rest", ""));
            city = getSharedPreferences("Customer", 0).getString("citys", "");
            orderNote = getSharedPreferences("Customer", 0).getString("order_note", "");
            startLatitude = Double.parseDouble(getSharedPreferences("Customer", 0).getString("latitudecur", ""));
            startLongitude = Double.parseDouble(getSharedPreferences("Customer", 0).getString("longitudecur", ""));
            Log.d("maximum", maximumRequest + "+" + maximumResponseTime);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * customerId is sent as customer_id or id in every request made by the tasks below.
     */
    private void loadSharedPrefs() {
        SharedPreferences pref = getSharedPreferences("Customer", 0);
        customerId = pref.getString("id", null);
        orderStatus = pref.getString("status_order", null);
        key = pref.getString("key", null);
    }

    /**
     * The token saved in the "ah_firebase" preferences becomes the Bearer value in every request
     * header. Only whether it exists is logged.
     */
    private void loadFirebaseToken() {
        firebaseToken = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE).getString("token", null);
        Log.e("fireBaseRid", "Firebase Reg id loaded: " + (firebaseToken != null));
    }

    /**
     * Asks for location permission, reads a fresh GPSTracker fix, and jumps the camera there at
     * zoom 18. If the tracker finds no provider, requestGpsEnable asks the user to turn location
     * on. A NullPointerException or NumberFormatException while reading the fix is ignored.
     */
    private void centerOnGps() {
        /* Request location permission */
        requestLocationPermission();

        GPSTracker gps = new GPSTracker();
        gps.start(this);

        if (gps.isProviderFound()) {
            try {
                double latitude = gps.getLatitude();
                double longitude = gps.getLongitude();
                if (mapCenteredFlag) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 18));
                } else {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 18));
                }
            } catch (NullPointerException e) {
            } catch (NumberFormatException err) {
            }
        } else {
            requestGpsEnable();
        }
    }

    /**
     * Attaches every button handler and creates the TextToSpeech engine, so initViews must have
     * bound the views first. Handlers that change the order do not switch panels themselves. They
     * start a task, and that task's response sets processStatus and calls updateOrderState.
     */
    private void setupClickListeners() {
        // Requesting locks zoom and scroll on the map and disables the button, so the order cannot
        // be posted twice. CreateOrderTask re-enables the button on failure, and successful reject
        // or cancel responses unlock the gestures.
        txtRequestOrder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                map.getUiSettings().setZoomGesturesEnabled(false);
                map.getUiSettings().setScrollGesturesEnabled(false);
                txtRequestOrder.setText("PROCESANDO...");
                txtRequestOrder.setEnabled(false);
                new CreateOrderTask().execute();
            }
        });

        // Chat sends a message through sendWhatsApp. When the logged-in user's phone is one of two
        // fixed numbers, a dialog lets them choose whether the driver or the passenger gets the
        // full trip data. For anyone else, the driver gets a short greeting.
        chatLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Log.d("Holass", openFromExternal + customerPhone + ":" + userPhone);
                if (userPhone.equals("0990000001") || userPhone.equals("0990000002")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RequestOrder.this, R.style.MyDialogTheme);
                    builder.setTitle("Enviar Datos a Whatsapp");
                    builder.setCancelable(false);
                    builder.setMessage("Seleccione a quien desea enviar la información");
                    builder.setPositiveButton("Enviar a Conductor", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // A phone number is normalized by dropping spaces, replacing +593 with
                            // 0, and parsing the result as an int, which drops the leading zero,
                            // before prefixing 593. Example: "+593 98 765 4321" becomes
                            // "0987654321", then 987654321, then "593987654321". The number must
                            // reduce to digits that fit an int, or parseInt throws.
                            String to_send = String.format(
                                    "593" + Integer.parseInt(driverPhone.replace(" ", "").replace("+593", "0"))
                            );
                            // The driver's text includes the pickup labels, the passenger's
                            // contact number and note, and map and navigation links built from
                            // startLatitude and startLongitude, with %2C as the encoded comma.
                            String text = "Hola " + driverName +
                                    "\n" + "Barrio: " + currentLocationText.getText() +
                                    "\n" + "Calles: " + pickupAddressText.getText() +
                                    "\n" + "Número de contacto: " + customerPhone.replace(" ", "").replace("+593", "0") +
                                    "\n" + "Nota: " + orderNote +
                                    "\n" + "Google Maps: " + "https://maps.google.com/maps?q=" + startLatitude.toString() + "%2C" + startLongitude.toString() +
                                    "\n" + "Waze: " + "https://waze.com/ul?ll=" + startLatitude.toString() + "%2C" + startLongitude.toString() + "&navigate=yes" +
                                    "\n" + "Teléfono: " + customerPhone.replace(" ", "").replace("+593", "0") +
                                    "\n" + "Whatsapp: " + "https://api.whatsapp.com/send?phone=+" + "593" + Integer.parseInt(customerPhone.replace(" ", "").replace("+593", "0"));
                            sendWhatsApp(to_send, text);
                        }
                    });
                    builder.setNegativeButton("Enviar al Pasajero", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The passenger version sends the driver name, unit, plate, vehicle
                            // and arrival estimate to the normalized passenger phone.
                            String to_send = String.format(
                                    "593" + Integer.parseInt(customerPhone.replace(" ", "").replace("+593", "0"))
                            );
                            Log.d("phonec", "593000000000");
                            String mensaje = "!Hola estimado(a) cliente¡\n" + "los datos de su VIALTO  son los siguientes: \n" +
                                    "Nombre: " + driverName + "\nUnidad: " + vehicleUnit + "\nPlaca: " + vehiclePlate + "\nMarca: " + vehicleBrand + "\nModelo: " + vehicleModel + " " + vehicleType + "\nTiempo de Llegada: " + driverTimeArrive + " Minuto(s)\n" + "Gracias por preferirnos.";
                            sendWhatsApp(to_send, mensaje);
                        }
                    });
                    builder.setNeutralButton("Salir", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    String to_send = "593" + Integer.parseInt(driverPhone.replace(" ", "").replace("+593", "0"));
                    String text = "Hola " + driverName;
                    sendWhatsApp(to_send, text);
                }
            }
        });
        currentLocationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                centerOnGps();
            }
        });
        // Cancelling the driver only works in status 1. After confirmation it posts
        // RejectOrderTask with a fixed reason, and that task's success clears the status and
        // returns to RequestStart through updateOrderState.
        btnCancelDriver.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (processStatus != null && processStatus.equals("1")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RequestOrder.this, R.style.MyDialogTheme);
                    builder.setTitle("Confirmación");
                    builder.setCancelable(false);
                    builder.setMessage("¿Está seguro que desea cancelar la carrera?");
                    builder.setPositiveButton("Si, cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            cancelReason = "SE DEMORA MUCHO";
                            new RejectOrderTask().execute();
                        }
                    });
                    builder.setNegativeButton("No, cerrar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
        // This one button does two jobs, set up by updateOrderState. In status 1 it dials the
        // driver, and in status 3, where its label reads FINALIZAR CARRERA, it asks to finish the
        // trip. In any other status the tap does nothing.
        btnCallDriver.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (processStatus != null && processStatus.equals("1")) {
                    callPhone(driverPhone);
                } else {
                    if (processStatus != null && processStatus.equals("3")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(RequestOrder.this, R.style.MyDialogTheme);
                        builder.setTitle("Confirmación");
                        builder.setCancelable(false);
                        builder.setMessage("¿Está seguro que desea finalizar la carrera?");
                        builder.setPositiveButton("Si, finalizar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // processStatus is cleared right after the task is queued. On
                                // success, the response later sets it to "4", which leads to the
                                // rating flow.
                                new FinishOrderTask().execute();
                                processStatus = null;
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("No, cancelar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        });
        // Asks for confirmation before dialing 911 through callPhone, which may first have to
        // request call permission.
        btnEmergency.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RequestOrder.this, R.style.MyDialogTheme);
                builder.setTitle("Botón de Emergencias ECU911");
                builder.setCancelable(false);
                builder.setMessage("¿Está seguro que realmente sucede una emergecia?");
                builder.setPositiveButton("Si, llamar al 911", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callPhone("911");
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        // Cancelling on the confirmation panel posts RejectOrderTask with a fixed reason.
        btnCancelRequestEnd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RequestOrder.this, R.style.MyDialogTheme);
                builder.setTitle("Información");
                builder.setCancelable(false);
                builder.setMessage("¿Está seguro de cancelar la solicitud?");
                builder.setPositiveButton("Si, cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancelReason = "MUCHO TIEMPO";
                        new RejectOrderTask().execute();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        // The button stays disabled until ConfirmOrderTask answers, so a double tap cannot confirm
        // twice. The task's non-success and error paths turn it back on.
        btnConfirmRequest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                btnConfirmRequest.setEnabled(false);
                new ConfirmOrderTask().execute();
            }
        });
        // Cancelling during the search asks for one of five choices. Index 4 keeps the order and
        // only closes the dialog. Indices 0 to 3 set cancelReason and post CancelOrderTask, whose
        // success sets status 2.
        btnCancelRequestStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                CharSequence[] items = new CharSequence[]{"ME ARREPENT\u00cd", "EL TAXI NO LLEG\u00d3", "SE DEMORA MUCHO", "TOM\u00c9 OTRO TRANSPORTE", "NO DESEO CANCELARLO"};
                AlertDialog.Builder builder = new AlertDialog.Builder(RequestOrder.this);
                builder.setTitle("Motivos para cancelar la carrera")
                        .setCancelable(true)
                        .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which != 4) {
                                    if (which == 0) {
                                        cancelReason = "ME ARREPENT\u00cd";
                                    } else if (which == 1) {
                                        cancelReason = "EL SERVICIO NO LLEG\u00d3";
                                    } else if (which == 2) {
                                        cancelReason = "SE DEMORA MUCHO";
                                    } else if (which == 3) {
                                        cancelReason = "TOM\u00c9 OTRO TRANSPORTE";
                                    }
                                    new CancelOrderTask().execute();
                                }
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        // The engine is created here and set to Locale.ROOT once onInit reports success. A failed
        // init only shows a toast, and later speak calls report ERROR, which the callers only log.
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int result = textToSpeech.setLanguage(Locale.ROOT);

                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("TTS", "The Language is not supported!");
                    } else {
                        Log.i("TTS", "Language Supported.");
                    }
                    Log.i("TTS", "Initialization success.");
                } else {
                    Toast.makeText(getApplicationContext(), "TTS Initialization failed!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Map setup is asynchronous: map is assigned only when the fragment calls onMapReady. Code
     * that runs earlier, such as the map.clear in onStart, can therefore meet a null map and
     * relies on its catch.
     */
    private void setupMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            // Keeps the route overlay aligned with the map by passing it the current projection
            // and camera on every camera move.
            private void updateRouteOverlay() {
                routeOverlay.onCameraMove(map.getProjection(), map.getCameraPosition());
            }

            @SuppressLint("MissingPermission")
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Shows the device-location dot, hides the compass, map toolbar and location
                // button, keeps rotation gestures, and applies the raw mapstyle resource. It only
                // logs if the style fails to parse or cannot be found.
                mapReady = false;
                map = googleMap;
                map.setMyLocationEnabled(true);
                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.getUiSettings().setRotateGesturesEnabled(true);
                try {
                    boolean success = map.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                    RequestOrder.this, R.raw.mapstyle));
                    if (!success) {
                        Log.e("MapsActivityRaw", "Style parsing failed.");
                    }
                } catch (Resources.NotFoundException e) {
                    Log.e("MapsActivityRaw", "Can't find style.", e);
                }
                // Starts at the pickup point at zoom 17, clears taxi markers left from an earlier
                // map, and drops the pickup pin. updateDriverMarker adds the taxi markers later.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(startLatitude, startLongitude), 17));
                removeAllMarkers();
                mapReady = true;
                try {
                    map.addMarker(new MarkerOptions()
                            .position(new LatLng(startLatitude, startLongitude))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.cursorp)));
                } catch (Exception err) {
                }
                Log.e("entrovv", "Can't find style.");
                map.setOnCameraMoveListener(() -> {
                    updateRouteOverlay();
                });
            }
        });
    }

    /**
     * The up button closes this screen without changing the order, while back presses are ignored.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Shows a mm:ss countdown in textView and turns it red once 30 seconds or less remain. The
     * timer runs one second longer than segundos, so the first tick, slightly under segundos + 1
     * seconds, truncates to segundos. With segundos 90 the first tick shows 01:30, and the count
     * ends at 00:00. onFinish writes 00:00 and clears countDownTimer, so a status branch can start
     * a new one.
     */
    public void startCountdown(final String text, int segundos, TextView textView) {
        textView.setTextColor(Color.BLACK);
        countDownTimer = new CountDownTimer(segundos * 1000 + 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                if (minutes == 0 && seconds <= 30) {
                    textView.setTextColor(Color.RED);
                }
                textView.setText(text + " " + String.format("%02d", minutes)
                        + ":" + String.format("%02d", seconds) + " ");
            }

            @Override
            public void onFinish() {
                textView.setText(text + " 00:00 ");
                countDownTimer = null;
            }
        }.start();
    }

    /**
     * Non-cancelable dialog for rating the driver after status 4. It vibrates for one second. The
     * name, plate, vehicle type and photo come from the rating values that the last-order check
     * saved in preferences, not from the static fields.
     */
    public void showRatingDialog() {
        final Dialog ratingDialog = new Dialog(this);
        ratingDialog.setContentView(R.layout.activity_dialog_rating_delivery);
        ratingDialog.setCancelable(false);
        Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibe.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibe.vibrate(1000);
        }
        ((TextView) ratingDialog.findViewById(R.id.txt_name))
                .setText(getSharedPreferences("Customer", 0).getString("ratting_driver_name", ""));
        ((TextView) ratingDialog.findViewById(R.id.txt_address))
                .setText(getSharedPreferences("Customer", 0).getString("ratting_vehicle_no", ""));
        ((TextView) ratingDialog.findViewById(R.id.txt_contact))
                .setText(getSharedPreferences("Customer", 0).getString("ratting_vehicle_type", ""));
        final TextView ratingNumberText = ratingDialog.findViewById(R.id.txt_ratenumber1);
        final RatingBar driverRatingBar = ratingDialog.findViewById(R.id.rate1234);
        final EditText review = ratingDialog.findViewById(R.id.edt_review);
        final Button send = ratingDialog.findViewById(R.id.btn_rating_send);
        Button cancel = ratingDialog.findViewById(R.id.btn_rating_cancel);
        final ImageView driverPhotoImage = ratingDialog.findViewById(R.id.image);
        final TextView ratingHintText = ratingDialog.findViewById(R.id.txt_text);
        // The photo URL is the link and photodriver resources followed by the saved ratting_image
        // file name.
        String ratingImageUrl = getResources().getString(R.string.link) + getResources().getString(R.string.photodriver) + getSharedPreferences("Customer", 0).getString("ratting_image", "");
        Picasso.with(this).load(ratingImageUrl).fit().centerCrop().into(driverPhotoImage, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                ViewAnimator.animate(driverPhotoImage).duration(2000).start();
            }
        });
        driverRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                Log.e("rate", v + "");
                ratingNumberText.setText(String.valueOf(driverRatingBar.getRating()));
                ratingHintText.setTextColor(ContextCompat.getColor(RequestOrder.this, R.color.lightGrey));
                // A value the user changes is rounded up to a whole star; for example, a touch
                // that sets 3.5 becomes 4.0. setRating calls this listener again with fromUser
                // false, so the rounding does not repeat.
                if (b) {
                    ratingBar.setRating((float) Math.ceil(v));
                }
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reviewText = null;
                // processStatus is cleared before the rating is checked, so even a rejected send
                // leaves the status empty.
                processStatus = null;
                String ratingValue = null;
                try {
                    reviewText = review.getText().toString();
                    ratingValue = String.valueOf(driverRatingBar.getRating());
                    if (reviewText.equals(null)) {
                        reviewText = "";
                    }
                } catch (NullPointerException ex) {
                }
                // A 0.0 rating turns the hint red and keeps the dialog open. Any other rating goes
                // to RateDriverTask as text such as "4.0", together with the review.
                if (ratingValue.equals("0.0")) {
                    ratingHintText.setTextColor(Color.RED);
                } else {
                    new RateDriverTask(ratingValue, reviewText).execute();
                    ratingDialog.cancel();
                }
            }
        });
        // Closing without a rating goes straight back to the start screen through returnToStart.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToStart();
                ratingDialog.cancel();
            }
        });
        // The window width is set to match the parent after show(). A BadTokenException raised
        // while showing is ignored.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(ratingDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        try {
            if (!ratingDialog.isShowing()) {
                ratingDialog.show();
                ratingDialog.getWindow().setAttributes(lp);
                ratingDialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.TRANSPARENT));
            }
        } catch (WindowManager.BadTokenException e) {
        }
    }

    // at fixed points of the countdown the request is sent to a wider group of drivers
    public void startRequestCountdown(final String text, int segundos, final int rest, int req, int time, TextView textView) {
        // Runs the search countdown for segundos seconds and fires the stage tasks when the
        // remaining seconds equal marks measured from rest. time / req is integer division, and
        // Math.round leaves that int unchanged. With req 3, time 60 and rest 120, time / req is
        // 20: stage two fires at 120 - 20 / 2 = 110 seconds left, and stage three fires at 120 -
        // 20 = 100. With req 2 only stage two runs, and below 2 neither stage runs.
        textView.setTextColor(Color.BLACK);
        progressBarOn.setVisibility(View.VISIBLE);
        countDownTimer = new CountDownTimer(segundos * 1000 + 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int totalSeconds = (int) (millisUntilFinished / 1000);
                int minutes = totalSeconds / 60;
                int seconds = totalSeconds % 60;
                Integer stageTwoSecond = 0;
                Integer stageThreeSecond = 0;

                if (req >= 2) {
                    // The division by 2 is applied after rounding and is also integer division.
                    // For example, time 50 and req 3 give 16 and then 8, so stage two fires at
                    // rest - 8.
                    stageTwoSecond = rest - (Math.round(time / req)) / 2;
                    if (totalSeconds == stageTwoSecond) {
                        new RequestStageTwoTask().execute();
                        textView.setTextColor(Color.BLUE);
                    }
                    if (req == 3) {
                        stageThreeSecond = rest - (Math.round(time / req));
                        if (totalSeconds == stageThreeSecond) {
                            new RequestStageThreeTask().execute();
                            textView.setTextColor(Color.RED);
                        }
                    }
                }
                Log.d("timers", "reqt: " + stageTwoSecond + "--" + req + " + reqmax: " + stageThreeSecond + "+ seg: " + totalSeconds + " + dif2: " + Math.round(time / req) + " + dif3: " + Math.round(time / req) * 2);
                textView.setText(text + " " + String.format("%02d", minutes)
                        + ":" + String.format("%02d", seconds) + " ");
            }

            @Override
            public void onFinish() {
                textView.setText(text + " 00:00 ");
                countDownTimer = null;
                // When the search time runs out, the timer field is cleared and the search spinner
                // that was shown at start is hidden again.
                progressBarOn.setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * The text "0" never makes the pending label visible. Once the label is visible, though, any
     * text, "0" included, replaces its content. speakAndShow posts this method to the main thread.
     */
    public void showPendingStatus(String txt) {
        Log.d("pending", txt + "");
        if (!txt.equals("0")) {
            Log.d("entra", txt + "");
            Log.d("entra", txt + "");
            pendingText.setVisibility(View.VISIBLE);
            Log.d("entra", txt + "");
        }
        if (pendingText.getVisibility() == View.VISIBLE) {
            pendingText.setText(txt);
        }
    }

    /**
     * From API 23 on, when CALL_PHONE is not yet granted, this method only requests it with code
     * 101 and returns, so the user has to tap again after granting it. Otherwise it starts
     * ACTION_CALL for tel:phone. A failure to start the call is printed.
     */
    public void callPhone(String phone) {
        try {
            Intent intent = null;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                // Marshmallow+
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 101);
                    return;
                }
                intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phone));
            } else {
                intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phone));
            }
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Speaks txt at once and drops anything already queued. It uses the four-argument call from
     * API 21 and the older form below that; an ERROR result is only logged.
     */
    public void speak(String txt) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (textToSpeech.speak(txt, TextToSpeech.QUEUE_FLUSH, null, null) == TextToSpeech.ERROR) {
                Log.e("TTS", "Error in converting Text to Speech!");
            }
        } else {
            if (textToSpeech.speak(txt, TextToSpeech.QUEUE_FLUSH, null) == TextToSpeech.ERROR) {
                Log.e("TTS", "Error in converting Text to Speech!");
            }
        }
    }

    /**
     * Speaks the same way as speak, then posts showPendingStatus to the main thread, so the label
     * is only touched there whichever thread calls this method.
     */
    public void speakAndShow(String txt, final String pendingtext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (textToSpeech.speak(txt, TextToSpeech.QUEUE_FLUSH, null, null) == TextToSpeech.ERROR) {
                Log.e("TTS", "Error in converting Text to Speech!");
            }
        } else {
            if (textToSpeech.speak(txt, TextToSpeech.QUEUE_FLUSH, null) == TextToSpeech.ERROR) {
                Log.e("TTS", "Error in converting Text to Speech!");
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPendingStatus(pendingtext);
            }
        });
    }

    /**
     * Back presses are ignored, so the screen is left through the order flow or the up button.
     */
    @Override
    @SuppressLint("WrongConstant")
    public void onBackPressed() {
    }

    /**
     * Passes the new configuration to the drawer toggle when there is one.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The call order matters. readIntentExtras fills the pickup data and city before initViews
     * shows them. loadFirebaseToken and loadSharedPrefs set the token and customerId that every
     * request uses. setupClickListeners needs the views that initViews binds. The map, the socket
     * and the order check are left to onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_order);
        RequestOrder.instance = RequestOrder.this;
        // The action bar is hidden before initViews runs, but it still exists, so setupToolbar
        // still configures it and sets up the drawer.
        getSupportActionBar().hide();
        setStatusBarTransparent(this);
        setWindowFlags();
        readIntentExtras();
        loadFirebaseToken();
        loadSharedPrefs();
        initViews();
        setupClickListeners();
        initSpeechHelper();
        logUserGreeting();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Stops the Volley queue, shuts down both speech engines, closes the socket, and dismisses a
     * retry dialog that is still showing, so its window does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapReady = false;
        requestQueue.stop();
        textToSpeech.shutdown();
        speechHelper.shutdown();
        if (webSocket != null) {
            webSocket.disconnect();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Menu taps go to the drawer toggle first, which handles the home button. Other items fall
     * back to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("hola", item.getItemId() + "");
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapReady = false;
    }

    /**
     * Syncs the drawer icon with the drawer's restored state once creation has finished.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) drawerToggle.syncState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Runs on every return to the screen. It requests the map, reconnects the socket when it is
     * missing or closed, drops stray markers, and clears the old map if one exists. It then
     * fetches the latest order again so the panels match the server, and sets the Chat preference
     * flag to false.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setupMap();
        if (webSocket == null || webSocket != null && !webSocket.isOpen()) {
            Log.d("holaaa", "newsoc");
            connectWebSocket();
        }
        removeOtherMarkers();
        try {
            map.clear();
        } catch (Exception ex) {
        }
        fetchLastOrder();
        getSharedPreferences("Customer", 0).edit().putBoolean("Chat", false).apply();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapReady = false;
    }

    /**
     * Checks the location settings against a high-accuracy request every 2 seconds. If they are
     * already satisfied, a toast says so. If they can be fixed, the system dialog is shown with
     * request code 1. Other failures are ignored.
     */
    protected void requestGpsEnable() {
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(2000);
        mLocationRequest.setFastestInterval(2000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
        result.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Toast.makeText(RequestOrder.this, "Gps already open", Toast.LENGTH_LONG).show();
                Log.d("location settings", locationSettingsResponse.toString());
            }
        });
        result.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception ex) {
                if (ex instanceof ResolvableApiException) {
                    ResolvableApiException resolvable = (ResolvableApiException) ex;
                    try {
                        resolvable.startResolutionForResult(RequestOrder.this, 1);
                    } catch (IntentSender.SendIntentException sendEx) {
                    }
                }
            }
        });
    }

    /**
     * Public entry point that reruns the last-order check, whose response redraws the screen.
     */
    public void fetchLastOrder() {
        new LastOrderCheckTask().execute();
    }

    /**
     * Lets the screen wake the device, show over the lock screen and stay on while this activity
     * is in front.
     */
    public void setWindowFlags() {
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Asks the server for the customer's latest order that the customer has not rejected, posting
     * id, the app version code and the OS. A not_Found type clears the status and driver id and
     * opens RequestStart. A success type copies the order into the static fields and preferences
     * and redraws. Any other type shows the server's message.
     */
    class LastOrderCheckTask extends AsyncTask<Void, Void, Void> {
        // previous to check Last Order Status
        @Override
        protected Void doInBackground(Void... params) {
            String url = getString(R.string.link) + getString(R.string.servicepath) + "get_last_bookorder_not_customer_reject.php";
            Log.d("CheckUrl", getString(R.string.link) + getString(R.string.servicepath) + "get_last_bookorder_not_customer_reject.php?&user_id=" + customerId);
            StringRequest postRequest = new StringRequest(
                    Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("lastbook", response);
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                String type = jsonResponse.getString("type");
                                String message = jsonResponse.getString("message");
                                if (type.equals("not_Found")) {
                                    Log.e("pedidopendiente", "ojo no tiene pedidos pendientes");
                                    processStatus = null;
                                    driverId = null;
                                    Intent intent = new Intent(RequestOrder.this, RequestStart.class);
                                    startActivity(intent);
                                    finish();
                                } else if (type.equals("success")) {
                                    // Every key read below must be present, or the JSONException
                                    // catch skips the whole update. time_rest must also parse as
                                    // an int.
                                    JSONObject order = jsonResponse.getJSONObject("bookorder");
                                    Log.e("Response1", jsonResponse.toString());
                                    processStatus = order.getString("process_status");
                                    customerLatitude = Double.valueOf(order.getString("customer_start_latitude"));
                                    customerLongitude = Double.valueOf(order.getString("customer_start_longitude"));
                                    driverTimeArrive = order.getString("driver_time_arrive");
                                    timeRest = Integer.parseInt(order.getString("time_rest"));
                                    driverLatitude = order.getString("driver_latitude");
                                    driverLongitude = order.getString("driver_longitude");
                                    driverName = order.getString("driver_name");
                                    driverPhone = order.getString("driver_phone");
                                    driverPhoto = order.getString("driver_photo");
                                    vehiclePlate = order.getString("vehicle_plate");
                                    vehicleUnit = order.getString("vehicle_unit");
                                    vehicleModel = order.getString("vehicle_model");
                                    vehicleBrand = order.getString("vehicle_brand");
                                    vehicleType = order.getString("vehicle_type");
                                    rattingToDriver = order.getString("customer_ratting_to_driver");
                                    driverId = order.getString("driver_id");
                                    orderId = order.getString("id");
                                    // The driver and order data are also stored under ratting_*
                                    // and related keys, which the rating dialog reads.
                                    // returnToStart clears the ratting_* values again.
                                    SharedPreferences.Editor editor = getSharedPreferences("Customer", MODE_PRIVATE).edit();
                                    editor.putString("ratting", rattingToDriver);
                                    editor.putString("order_latitude", customerLatitude.toString());
                                    editor.putString("order_longitude", customerLongitude.toString());
                                    editor.putString("ratting_order_id", orderId);
                                    editor.putString("ratting_status", processStatus);
                                    editor.putString("ratting_driver_name", driverName);
                                    editor.putString("ratting_vehicle_no", vehiclePlate);
                                    editor.putString("ratting_vehicle_type", vehicleType);
                                    editor.putString("ratting_image", driverPhoto);
                                    editor.putString("ratting_phone", driverPhone);
                                    editor.putString("latitude_driver", driverLatitude);
                                    editor.putString("longitude_driver", driverLongitude);
                                    editor.apply();
                                    updateOrderState();
                                } else {
                                    MessageDialogActivity mda = new MessageDialogActivity();
                                    mda.showAlert(RequestOrder.this, type, message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("Error.Response", error.toString());
                            // A connection error offers a choice: Reintentar queues this same
                            // check again, and Salir closes the whole task stack with
                            // finishAffinity. Any other error only shows a toast.
                            if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(RequestOrder.this, R.style.MyDialogTheme);
                                builder.setTitle("Información");
                                builder.setCancelable(false);
                                builder.setMessage("Por favor verifica tu conexión a Internet");
                                builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new LastOrderCheckTask().execute();
                                    }
                                });
                                builder.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishAffinity();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Por el momento no podemos procesar tu solicitud", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            ) {
                @Override
                public String getBodyContentType() {
                    return super.getBodyContentType();
                }

                //Add token to requests
                @Override
                public Map<String, String> getHeaders() {
                    // Each request carries the Firebase token as a Bearer credential. Every task
                    // below repeats this same override.
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + firebaseToken);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Log.d("holap", "" + customerId);
                    Map<String, String> params = new HashMap<>();
                    params.put("id", customerId);
                    params.put("code", getString(R.string.version_app));
                    params.put("operative_system", getString(R.string.sistema_operativo));
                    return params;
                }
            };
            // The stage, create, confirm, reject and cancel tasks use this same retry policy,
            // while FinishOrderTask and RateDriverTask keep Volley's default.
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    1,
                    1f));
            requestQueue.add(postRequest);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Posts the order id and customer id for the second request stage, which startRequestCountdown
     * fires at its stage-two mark. Success changes nothing on screen. A non-success type or an
     * error re-enables the request button and shows a message, and a connection error offers to
     * retry this stage.
     */
    class RequestStageTwoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String url = getString(R.string.link) + getString(R.string.servicepath) + "bookorder_request_2.php";
            StringRequest postRequest = new StringRequest(
                    Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("bookorder2", response);
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                String type = jsonResponse.getString("type");
                                String message = jsonResponse.getString("message");
                                if (type.equals("success")) {
                                } else {
                                    txtRequestOrder.setEnabled(true);
                                    txtRequestOrder.setBackgroundTintList(getResources().getColorStateList(R.color.com_facebook_blue));
                                    MessageDialogActivity mda = new MessageDialogActivity();
                                    mda.showAlert(RequestOrder.this, type, message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            txtRequestOrder.setEnabled(true);
                            txtRequestOrder.setBackgroundTintList(getResources().getColorStateList(R.color.com_facebook_blue));
                            Log.d("Error.Response", error.toString());
                            if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(RequestOrder.this, R.style.MyDialogTheme);
                                builder.setTitle("Información");
                                builder.setCancelable(false);
                                builder.setMessage("Por favor verifica tu conexión a Internet");
                                builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new RequestStageTwoTask().execute();
                                    }
                                });
                                builder.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishAffinity();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Por el momento no podemos procesar tu solicitud", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            ) {
                @Override
                public String getBodyContentType() {
                    return super.getBodyContentType();
                }

                //Add token to requests
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + firebaseToken);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Log.d("holap", customerId + "+" + orderNote + "+" + neighborhood + "+" + street1 + " y " + street2 + "+" + startLatitude.toString() + "+" + startLongitude.toString());
                    Map<String, String> params = new HashMap<>();
                    params.put("id", orderId);
                    params.put("customer_id", customerId);
                    params.put("code", getString(R.string.version_app));
                    params.put("operative_system", getString(R.string.sistema_operativo));
                    return params;
                }
            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    1,
                    1f));
            requestQueue.add(postRequest);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Third-stage counterpart of RequestStageTwoTask. It is fired at the stage-three mark only
     * when maximumRequest is 3, and its responses are handled the same way.
     */
    class RequestStageThreeTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String url = getString(R.string.link) + getString(R.string.servicepath) + "bookorder_request_3.php";
            StringRequest postRequest = new StringRequest(
                    Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("bookorder2", response);
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                String type = jsonResponse.getString("type");
                                String message = jsonResponse.getString("message");
                                if (type.equals("success")) {
                                } else {
                                    txtRequestOrder.setEnabled(true);
                                    txtRequestOrder.setBackgroundTintList(getResources().getColorStateList(R.color.com_facebook_blue));
                                    MessageDialogActivity mda = new MessageDialogActivity();
                                    mda.showAlert(RequestOrder.this, type, message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            txtRequestOrder.setEnabled(true);
                            txtRequestOrder.setBackgroundTintList(getResources().getColorStateList(R.color.com_facebook_blue));
                            Log.d("Error.Response", error.toString());
                            if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(RequestOrder.this, R.style.MyDialogTheme);
                                builder.setTitle("Información");
                                builder.setCancelable(false);
                                builder.setMessage("Por favor verifica tu conexión a Internet");
                                builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new RequestStageThreeTask().execute();
                                    }
                                });
                                builder.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishAffinity();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Por el momento no podemos procesar tu solicitud", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            ) {
                @Override
                public String getBodyContentType() {
                    return super.getBodyContentType();
                }

                //Add token to requests
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + firebaseToken);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Log.d("holap", customerId + "+" + orderNote + "+" + neighborhood + "+" + street1 + " y " + street2 + "+" + startLatitude.toString() + "+" + startLongitude.toString());
                    Map<String, String> params = new HashMap<>();
                    params.put("id", orderId);
                    params.put("customer_id", customerId);
                    params.put("code", getString(R.string.version_app));
                    params.put("operative_system", getString(R.string.sistema_operativo));
                    return params;
                }
            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    1,
                    1f));
            requestQueue.add(postRequest);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Posts a new order with the pickup neighborhood, streets, coordinates and note, and with
     * payment_method_id fixed at "1". A success keeps the new order id and time_rest, sets status
     * "0", and lets updateOrderState start the search. Any other type re-enables and retints the
     * request button and shows the server's message.
     */
    class CreateOrderTask extends AsyncTask<Void, Void, Void> {
        // put order to database
        @Override
        protected Void doInBackground(Void... params) {
            String url = getString(R.string.link) + getString(R.string.servicepath) + "bookorder.php";
            StringRequest postRequest = new StringRequest(
                    Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                Log.d("bookorder", response);
                                JSONObject jsonResponse = new JSONObject(response);
                                String type = jsonResponse.getString("type");
                                String message = jsonResponse.getString("message");
                                if (type.equals("success")) {
                                    JSONObject book = jsonResponse.getJSONObject("bookorder");
                                    // The status is set locally rather than read from the
                                    // response, and the driver position is reset to "0" for the
                                    // new order.
                                    processStatus = "0";
                                    timeRest = Integer.parseInt(book.getString("time_rest"));
                                    orderId = book.getString("id");
                                    driverLatitude = "0";
                                    driverLongitude = "0";
                                    updateOrderState();
                                } else {
                                    txtRequestOrder.setEnabled(true);
                                    txtRequestOrder.setBackgroundTintList(getResources().getColorStateList(R.color.com_facebook_blue));
                                    MessageDialogActivity mda = new MessageDialogActivity();
                                    mda.showAlert(RequestOrder.this, type, message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            txtRequestOrder.setEnabled(true);
                            txtRequestOrder.setBackgroundTintList(getResources().getColorStateList(R.color.com_facebook_blue));
                            Log.d("Error.Response", error.toString());
                            if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(RequestOrder.this, R.style.MyDialogTheme);
                                builder.setTitle("Información");
                                builder.setCancelable(false);
                                builder.setMessage("Por favor verifica tu conexión a Internet");
                                builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new CreateOrderTask().execute();
                                    }
                                });
                                builder.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishAffinity();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Por el momento no podemos procesar tu solicitud", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            ) {
                @Override
                public String getBodyContentType() {
                    return super.getBodyContentType();
                }

                //Add token to requests
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + firebaseToken);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Log.d("holap", customerId + "+" + orderNote + "+" + neighborhood + "+" + street1 + " y " + street2 + "+" + startLatitude.toString() + "+" + startLongitude.toString());
                    Map<String, String> params = new HashMap<>();
                    params.put("customer_id", customerId);
                    params.put("payment_method_id", "1");
                    params.put("customer_start_neighborhood", neighborhood);
                    params.put("customer_start_street_1", street1);
                    params.put("customer_start_street_2", street2);
                    params.put("customer_start_latitude", startLatitude.toString());
                    params.put("customer_start_longitude", startLongitude.toString());
                    params.put("customer_start_reference", orderNote);
                    params.put("code", getString(R.string.version_app));
                    params.put("operative_system", getString(R.string.sistema_operativo));
                    return params;
                }
            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    1,
                    1f));
            requestQueue.add(postRequest);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Confirms the accepted driver for the current order. On success, the response's
     * process_status, time_rest and id replace the local values and the screen is redrawn. On a
     * non-success type or an error, the confirm button is enabled again.
     */
    class ConfirmOrderTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String url = getString(R.string.link) + getString(R.string.servicepath) + "bookorder_confirm_customer_process_1.php";
            Log.d("hola", orderId + "+" + customerId);
            StringRequest postRequest = new StringRequest(
                    Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("hola", response + "+" + orderId + "+" + customerId);
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                String type = jsonResponse.getString("type");
                                String message = jsonResponse.getString("message");
                                if (type.equals("success")) {
                                    JSONObject order = jsonResponse.getJSONObject("bookorder");
                                    processStatus = order.getString("process_status");
                                    timeRest = Integer.parseInt(order.getString("time_rest"));
                                    orderId = order.getString("id");
                                    updateOrderState();
                                } else {
                                    btnConfirmRequest.setEnabled(true);
                                    MessageDialogActivity mda = new MessageDialogActivity();
                                    mda.showAlert(RequestOrder.this, type, message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("Error.Response", error.toString());
                            btnConfirmRequest.setEnabled(true);
                            if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(RequestOrder.this, R.style.MyDialogTheme);
                                builder.setTitle("Información");
                                builder.setCancelable(false);
                                builder.setMessage("Por favor verifica tu conexión a Internet");
                                builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishAffinity();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                btnConfirmRequest.setEnabled(true);
                                Toast.makeText(getApplicationContext(), "Por el momento no podemos procesar tu solicitud", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            ) {
                @Override
                public String getBodyContentType() {
                    return super.getBodyContentType();
                }

                //Add token to requests
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + firebaseToken);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("id", orderId);
                    params.put("customer_id", customerId);
                    params.put("code", getString(R.string.version_app));
                    params.put("operative_system", getString(R.string.sistema_operativo));
                    return params;
                }
            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    1,
                    1f));
            requestQueue.add(postRequest);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Rejects the order with cancelReason; the confirm panel and the on-the-way cancel both use
     * it. Success clears the status and order id, unlocks map gestures and resets the driver
     * position. updateOrderState runs after every response, so a success reaches its final branch
     * and opens RequestStart, while a non-success type redraws the unchanged status.
     */
    class RejectOrderTask extends AsyncTask<Void, Void, Void> {
        // call to database to reject the order
        @Override
        protected Void doInBackground(Void... params) {
            String url = getString(R.string.link) + getString(R.string.servicepath) + "bookorder_reject_customer_process_9.php";
            StringRequest postRequest = new StringRequest(
                    Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("bookorder", response);
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                String type = jsonResponse.getString("type");
                                String message = jsonResponse.getString("message");
                                Log.d("hola", jsonResponse + "");
                                if (type.equals("success")) {
                                    map.getUiSettings().setZoomGesturesEnabled(true);
                                    map.getUiSettings().setScrollGesturesEnabled(true);
                                    processStatus = null;
                                    orderId = null;
                                    driverLatitude = "0";
                                    driverLongitude = "0";
                                } else {
                                    MessageDialogActivity mda = new MessageDialogActivity();
                                    mda.showAlert(RequestOrder.this, type, message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            updateOrderState();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The error path also redraws first, which rebuilds the current panel
                            // before the connection dialog appears.
                            updateOrderState();
                            Log.d("errorenviando", error.toString());
                            if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(RequestOrder.this, R.style.MyDialogTheme);
                                builder.setTitle("Información");
                                builder.setCancelable(false);
                                builder.setMessage("Por favor verifica tu conexión a Internet");
                                builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new RejectOrderTask().execute();
                                    }
                                });
                                builder.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishAffinity();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Por el momento no podemos procesar tu solicitud", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            ) {
                @Override
                public String getBodyContentType() {
                    return super.getBodyContentType();
                }

                //Add token to requests
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + firebaseToken);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("id", orderId);
                    params.put("customer_id", customerId);
                    params.put("customer_reason_reject", cancelReason);
                    params.put("code", getString(R.string.version_app));
                    params.put("operative_system", getString(R.string.sistema_operativo));
                    return params;
                }
            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    1,
                    1f));
            requestQueue.add(postRequest);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Cancels the order during the search with cancelReason. Success sets status "2", so
     * updateOrderState clears the announcement flags and returns to RequestStart. Any other
     * outcome redraws the current status.
     */
    class CancelOrderTask extends AsyncTask<Void, Void, Void> {
        // call to database to reject the order
        @Override
        protected Void doInBackground(Void... params) {
            String url = getString(R.string.link) + getString(R.string.servicepath) + "bookorder_reject_customer_process_2.php";
            StringRequest postRequest = new StringRequest(
                    Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("hola", "" + response);
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                String type = jsonResponse.getString("type");
                                String message = jsonResponse.getString("message");
                                if (type.equals("success")) {
                                    map.getUiSettings().setZoomGesturesEnabled(true);
                                    map.getUiSettings().setScrollGesturesEnabled(true);
                                    processStatus = "2";
                                    orderId = null;
                                    driverLatitude = "0";
                                    driverLongitude = "0";
                                } else {
                                    MessageDialogActivity mda = new MessageDialogActivity();
                                    mda.showAlert(RequestOrder.this, type, message);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            updateOrderState();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            updateOrderState();
                            Log.d("errorenviando", error.toString());
                            if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(RequestOrder.this, R.style.MyDialogTheme);
                                builder.setTitle("Información");
                                builder.setCancelable(false);
                                builder.setMessage("Por favor verifica tu conexión a Internet");
                                builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new CancelOrderTask().execute();
                                    }
                                });
                                builder.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishAffinity();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Por el momento no podemos procesar tu solicitud", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            ) {
                @Override
                public String getBodyContentType() {
                    return super.getBodyContentType();
                }

                //Add token to requests
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + firebaseToken);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("id", orderId);
                    params.put("customer_id", customerId);
                    params.put("customer_reason_reject", cancelReason);
                    params.put("code", getString(R.string.version_app));
                    params.put("operative_system", getString(R.string.sistema_operativo));
                    return params;
                }
            };
            postRequest.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    1,
                    1f));
            requestQueue.add(postRequest);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Finishes the trip by posting the order and customer ids with the price saved as AmountTotal.
     * Success speaks the server's message, sets status "4" and redraws, which opens the rating
     * dialog when the driver is unrated. A non-success type shows the message and re-enables the
     * finish button on Aceptar. An error re-enables the button and shows a toast.
     */
    class FinishOrderTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String url = getString(R.string.link) + getString(R.string.servicepath) + "bookorder_customer_finish_order_process_4.php";
            final StringRequest postRequest = new StringRequest(
                    Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                Log.d("respondedelivered", response);
                                JSONObject jsonResponse = new JSONObject(response);
                                String type = jsonResponse.getString("type");
                                String message = jsonResponse.getString("message");
                                if (type.equals("success")) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        if (textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null, null) == TextToSpeech.ERROR) {
                                            Log.e("TTS", "Error in converting Text to Speech!");
                                        }
                                    } else {
                                        if (textToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null) == TextToSpeech.ERROR) {
                                            Log.e("TTS", "Error in converting Text to Speech!");
                                        }
                                    }
                                    processStatus = "4";
                                    updateOrderState();
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(RequestOrder.this, R.style.MyDialogTheme);
                                    builder.setTitle("Información");
                                    builder.setCancelable(false);
                                    builder.setMessage(message);
                                    builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            btnCallDriver.setEnabled(true);
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            } catch (JSONException e) {
                                Log.d("error_ojo7", response);
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            btnCallDriver.setEnabled(true);
                            Log.d("Error.Response", error.toString());
                            if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                                Toast.makeText(getApplicationContext(), "Por favor revisa tu conexión a Internet", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "Por el momento no podemos procesar tu solicitud", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            ) {
                @Override
                public String getBodyContentType() {
                    return super.getBodyContentType();
                }

                //Add token to requests
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + firebaseToken);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    SharedPreferences pref = getApplicationContext().getSharedPreferences("Customer", 0);
                    params.put("id", orderId);
                    params.put("customer_id", customerId);
                    // The price falls back to "0", and any comma becomes a dot; for example,
                    // "3,50" is sent as "3.50".
                    params.put("price", pref.getString("AmountTotal", "0").replace(",", "."));
                    params.put("code", getString(R.string.version_app));
                    params.put("operative_system", getString(R.string.sistema_operativo));
                    return params;
                }
            };
            requestQueue.add(postRequest);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Sends the star rating and review for the current order. Every response, and any error other
     * than a connection problem, ends in returnToStart.
     */
    class RateDriverTask extends AsyncTask<Void, Void, Void> {
        String rating = "";
        String review = "";

        /**
         * The rating and review are kept on the task, so a retry from the connection dialog can
         * rebuild an identical request.
         */
        public RateDriverTask(String rating, String review) {
            this.rating = rating;
            this.review = review;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = getString(R.string.link) + getString(R.string.servicepath) + "bookorder_customer_rating_to_driver.php";
            StringRequest postRequest = new StringRequest(
                    Request.Method.POST,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e("PlaceOrder5", "ResponseFromServer " + response + "......... user id: " + customerId + "+" + rating + "+" + review);
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                String type = jsonResponse.getString("type");
                                String message = jsonResponse.getString("message");
                                if (type.equals("success")) {
                                    returnToStart();
                                } else {
                                    returnToStart();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                returnToStart();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("Error.Response", error.toString());
                            if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(RequestOrder.this, R.style.MyDialogTheme);
                                builder.setTitle("Información");
                                builder.setCancelable(false);
                                builder.setMessage("Por favor verifica tu conexión a Internet");
                                builder.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new RateDriverTask(rating, review).execute();
                                    }
                                });
                                builder.setNegativeButton("Salir", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finishAffinity();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                returnToStart();
                                Toast.makeText(getApplicationContext(), "Por el momento no podemos procesar tu solicitud", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            ) {
                @Override
                public String getBodyContentType() {
                    return super.getBodyContentType();
                }

                //Add token to requests
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer " + firebaseToken);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("customer_id", customerId);
                    params.put("id", orderId);
                    // The rating text loses its ".0" suffix, so "4.0" is sent as "4". The dialog
                    // rounds ratings to whole stars, which makes the value end in ".0".
                    params.put("customer_ratting_to_driver", rating.replace(".0", ""));
                    params.put("customer_ratting_review_to_driver", review);
                    params.put("code", getString(R.string.version_app));
                    params.put("operative_system", getString(R.string.sistema_operativo));
                    return params;
                }
            };
            requestQueue.add(postRequest);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
