/*
 * Shows a customer's booked trips one calendar month at a time, with driver, vehicle and start and
 * destination details for each. onCreate sets up views, listeners, speech and the month and year
 * state, and onStart calls fetchHistory. Once fine location is granted, with a dialog asking for
 * it otherwise, fetchHistory starts a LoadHistoryTask for the shown month. The task posts a form
 * request with the customer id and an FCM bearer token, and its main-thread reply handler refills
 * the static historyItems list behind the adapter and updates the count label. The arrow buttons
 * and swipe-to-refresh move or reuse the month and year fields and start new tasks. The class can
 * also place phone calls and exposes its live instance statically.
 */
package teldario.pasajero;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;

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
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import data.model.HistoryItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import teldario.Adapter.HistoryAdapter;
import teldario.utils.ListDividerDecoration;
import teldario.utils.MessageDialogActivity;
import teldario.utils.RecyclerItemClickListener;
import teldario.utils.SpeechHelper;

public class OrderHistory extends AppCompatActivity {

    private static OrderHistory instance;
    /**
     * Static, so one list is shared by every instance of this screen in the process and outlives a
     * recreated activity; the response handler clears and refills it in place.
     */
    private static ArrayList<HistoryItem> historyItems = new ArrayList<>();
    private String customerId;
    private TextToSpeech tts;
    SpeechHelper speechHelper = null;
    private DrawerLayout drawerLayout;
    private TextView dateText;
    private TextView totalText;
    private ImageButton nextButton;
    private ImageButton prevButton;
    HistoryAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * Month currently shown, 1 to 12 rather than Calendar's zero-based value; set in bindViews,
     * moved by the arrow buttons, and compared as text with each task's month so stale replies are
     * dropped.
     */
    private int month;
    private int year;
    private boolean loadingFlag = false;
    private RelativeLayout mainLayout;
    private Dialog dialog;
    private static Double zeroAmount = 0.0;
    private static Double totalAmount = zeroAmount;

    private static final String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * Also assigned by findViewById in bindViews, so the field is set there regardless of any
     * ButterKnife binding.
     */
    @BindView(R.id.mRecyclerView) RecyclerView mRecyclerView;
    private SwipeRefreshLayout refreshLayout;
    private String driverUserId;
    /**
     * Bearer token for history requests; null until read from preferences or delivered by the
     * Firebase callback in loadFcmToken.
     */
    private String token;
    /**
     * Created in onCreate and stopped in onDestroy; every LoadHistoryTask adds its request here.
     */
    private RequestQueue requestQueue;

    /**
     * Returns the most recently created instance, or null if onCreate has not run yet or that
     * instance is destroyed.
     */
    public static OrderHistory getInstance(){
        return instance;
    }

    /**
     * Reads the cached FCM token from the "ah_firebase" preferences and only when none is stored
     * asks Firebase for one asynchronously, so token can still be null when the first history
     * request is sent.
     */
    private void loadFcmToken() {

        SharedPreferences tokenPref =  getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);

        token = tokenPref.getString("token", null);

        if (token == null) {

            // Registering with this activity ties the listener to its lifecycle, so the Tasks API
            // removes it when the activity stops and a token arriving after that is not stored.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {

                    String newToken = instanceIdResult.getToken();

                    SharedPreferences pref =  getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("token", newToken);
                    editor.apply();

                    // apply() updates the in-memory preferences at once and writes to disk later,
                    // so this read already returns newToken.
                    token = pref.getString("token", null);

                }
            });

        }
    }

    /**
     * Must run after bindViews, which assigns the views and the month and year these listeners
     * read; adapter is only read when an item is tapped, so it may be created afterwards.
     */
    private void setListeners() {

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Reloads the month already shown; the task only enqueues a Volley request, so the
                // spinner is hidden at once rather than when the reply arrives.
                new LoadHistoryTask(String.valueOf(month), String.valueOf(year)).execute();
                refreshLayout.setRefreshing(false);

            }
        });

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                String tappedOrderId = position < adapter.items.size() ? "" + adapter.items.get(position).getId() : "";
            }

            @Override
            public void onLongItemClick(View v, int position) {
            }
        }));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    // month is always 1 to 12 here, so this always increments; from 12 it reaches
                    // 13 and the next check wraps it, e.g. month 12 of year Y becomes month 1 of
                    // Y+1.
                    if(month <= 12){
                        month = month + 1;
                    }
                    if(month == 13){
                        month = 1;
                        year = year + 1;
                    }

                    Log.d("holaa", "2");
                    try {
                        // month_names is indexed from zero, so month 1 reads entry 0; if the array
                        // is shorter, the catch below leaves the title unchanged and starts no
                        // load, although month and year have already moved.
                        String mes = getResources().getStringArray(R.array.month_names)[month-1];
                        dateText.setText(mes + " " + year);
                        new LoadHistoryTask(String.valueOf(month), String.valueOf(year)).execute();
                    }catch (ArrayIndexOutOfBoundsException e)
                    {
                        Log.d("holamundo" , "error");
                    }

            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Mirrors the next button: month 1 of year Y drops to 0 and wraps to month 12
                    // of Y-1.
                    if(month >= 1){
                        month = month - 1;
                    }
                    if(month == 0){
                        month = 12;
                        year = year - 1;
                    }
                    Log.d("holaa", "2");
                    try {
                        String mes = getResources().getStringArray(R.array.month_names)[month-1];
                        dateText.setText(mes + " " + year);
                        new LoadHistoryTask(String.valueOf(month), String.valueOf(year)).execute();
                    }catch (ArrayIndexOutOfBoundsException e)
                    {
                    }


            }
        });

    }

    /**
     * customerId is sent as the "id" parameter of every history request; it stays null if the
     * "Customer" preferences hold no "id".
     */
    private void loadCustomerId() {

        SharedPreferences sp = getSharedPreferences("Customer", MODE_PRIVATE);
        customerId = sp.getString("id", null);

    }

    private void initTextToSpeech() {

        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // Locale.ROOT asks the engine for its language-neutral voice; an unsupported
                    // result is only logged and initialization still counts as successful.
                    int result = tts.setLanguage(Locale.ROOT);
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("TTS", "The Language is not supported!");
                    } else {
                        Log.i("TTS", "Language Supported.");
                    }
                    Log.i("TTS", "Initialization success.");
                } else {
                    Toast.makeText(getApplicationContext(),
                            "TTS Initialization failed!", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * onCreate already runs on the UI thread, where runOnUiThread executes the runnable
     * immediately, so speechHelper is set before onCreate returns and onDestroy can shut it down.
     */
    private void initSpeechHelper() {

        this.runOnUiThread(new Runnable() {
            public void run() {
                speechHelper = new SpeechHelper();
                speechHelper.init(getApplicationContext());
            }
        });

    }

    /**
     * Order matters: bindViews assigns the views and the month and year state before setListeners
     * uses them, and instance is published first. No history is fetched here; onStart does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history_order);
        instance = this;
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        bindViews();
        setupActionBar();
        setListeners();
        initSpeechHelper();
        setupRecyclerView();
        loadCustomerId();
        initTextToSpeech();
        loadFcmToken();

    }

    private void bindViews(){

        Splash.applyStatusBarStyle(this);

        dateText = findViewById(R.id.txtfecha);
        totalText = findViewById(R.id.txttotal);
        nextButton = findViewById(R.id.btnnext);
        prevButton = findViewById(R.id.btnprev);
        mainLayout = findViewById(R.id.rel_main);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = findViewById(R.id.mRecyclerView);
        drawerLayout = findViewById(R.id.drawer_layout);

        // This Dialog field is not the one showPermissionDialog displays; that method builds its
        // own local dialog.
        dialog = new Dialog(this);
        SharedPreferences sp = getSharedPreferences("Customer", MODE_PRIVATE);
        driverUserId = sp.getString("DriverUserId", null);
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12; a Calendar value of 2 becomes
        // month 3 and the title below reads month_names entry 2.
        month = calendar.get(Calendar.MONTH) + 1;
        year = calendar.get(Calendar.YEAR);
        Log.d("mes", ""+month);

        String mes = getResources().getStringArray(R.array.month_names)[month-1];
        dateText.setText(mes + " " + year);

    }

    private void setupRecyclerView() {

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        Drawable listDivider = ContextCompat.getDrawable(this, R.drawable.divider_drawable);
        mRecyclerView.addItemDecoration(new ListDividerDecoration(listDivider));
        // Built on the static historyItems list, so changes made by the response handler reach the
        // screen through notifyDataSetChanged.
        adapter = new HistoryAdapter(mRecyclerView, this, historyItems);
        mRecyclerView.setAdapter(adapter);
    }

    private void setupActionBar() {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
            // SRC_ATOP keeps the arrow's shape and paints it black.
            upArrow.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
            actionBar.setHomeAsUpIndicator(upArrow);

            Spannable text = new SpannableString("RideBuddy");
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#000000"));
            // Spans 0 to 9 cover all nine characters of the title, shown at 90% size in black.
            text.setSpan(new RelativeSizeSpan(0.9f), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(fcs, 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(text);

        }

    }

    /**
     * On devices up to KitKat, LoadHistoryTask calls this from its background thread before each
     * request; ProviderInstaller may update the platform's security provider, and any failure is
     * ignored so the request still goes out.
     */
    private void installSecurityProvider(){

        try {
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(this);
        } catch (Exception e) {
        }

    }

    /**
     * Requests both location permissions under code 1001, which onRequestPermissionsResult answers
     * by fetching history when the first permission was granted.
     */
    private static void requestAppPermissions(OrderHistory activity) {

        int writeStorage = ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
        int camera = ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA");

        if (writeStorage == PackageManager.PERMISSION_GRANTED && camera == PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, locationPermissions, 1001);
        } else {
            ActivityCompat.requestPermissions(activity, locationPermissions, 1001);
        }

    }

    /**
     * Dials the number directly with ACTION_CALL. On API 23 and up without CALL_PHONE it only asks
     * for that permission under code 101 and returns; onRequestPermissionsResult does not handle
     * 101, so the call happens only when callDriver is invoked again after the grant. Any
     * exception, e.g. no app to handle the intent, is printed and swallowed.
     */
    public void callDriver(String phone) {
        try {
            Intent intent;
            if (android.os.Build.VERSION.SDK_INT > 22) {
                if (ContextCompat.checkSelfPermission(OrderHistory.this, Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(OrderHistory.this, new String[]{Manifest.permission.CALL_PHONE}, 101);
                    return;
                }
                intent = new Intent(Intent.ACTION_CALL);
                // For example, phone "5551234" gives the URI tel:5551234.
                intent.setData(Uri.parse("tel:" + phone));
            } else {
                intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phone));
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Shown by fetchHistory when fine location is missing; it cannot be dismissed by back or
     * outside taps, so the user must choose: cancel ends the whole process with System.exit(0),
     * accept closes it and triggers the system permission request.
     */
    public void showPermissionDialog() {

        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.activity_dialog_permission);
        Button btn_cancelpwd;
        Button btn_aceptpwd;
        btn_cancelpwd = dialog.findViewById(R.id.btn_cancelpwd);
        btn_cancelpwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.exit(0);
            }
        });
        btn_aceptpwd = dialog.findViewById(R.id.btn_aceptpwd);
        btn_aceptpwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                requestAppPermissions(OrderHistory.this);
            }
        });

        // Copies the window's current attributes, widens them to the full screen width, and
        // applies them after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        dialog.setCancelable(false);
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Called from onStart and again after location is granted; history loads only while
     * ACCESS_FINE_LOCATION is held, otherwise the permission dialog appears, on every start until
     * granted.
     */
    public void fetchHistory() {

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            showPermissionDialog();
        }else {
            new LoadHistoryTask(String.valueOf(month), String.valueOf(year)).execute();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request code 1001 is handled, and only grantResults[0], fine location,
        // is checked; a denial leaves the screen without a load.
        if (requestCode == 1001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            fetchHistory();
        }
    }

    /**
     * Does not call super, so back never simply finishes this screen; it starts RequestStart with
     * clear-top and clear-task flags, and the home button is routed here too.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent(OrderHistory.this, RequestStart.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
        tts.shutdown();
        speechHelper.shutdown();
        // Clears the static reference only if no newer instance has replaced it, so a recreated
        // screen keeps getInstance working while the old one is destroyed.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground, so the shown month is reloaded each time the
        // screen becomes visible.
        fetchHistory();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Carries one month and year load: doInBackground only builds and enqueues a Volley POST, so
     * onPostExecute runs before the reply; Volley later calls the listeners on the main thread,
     * where they update the list and labels.
     */
    class LoadHistoryTask extends AsyncTask<Void, Void, Void> {

        /**
         * The month and year this task asked for, as text; they fill the request parameters and
         * are compared with the activity's current values when the reply comes.
         */
        String month;
        String year;

        public LoadHistoryTask(String month, String year){

            this.month = month;
            this.year = year;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                installSecurityProvider();
            }

            // The URL is two string resources plus the script name; the request is only built here
            // and is sent later by the request queue.
            Request<String> request = new StringRequest(com.android.volley.Request.Method.POST, getString(R.string.link) + getString(R.string.servicepath) + "get_history_bookorder_customer.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    Log.e("Response", response);
                    // a late reply for a month no longer shown is dropped
                    if (!month.equals(String.valueOf(OrderHistory.this.month)) || !year.equals(String.valueOf(OrderHistory.this.year))) {
                        return;
                    }

                    try {

                        JSONObject responseJson = new JSONObject(response);
                        String type = responseJson.getString("type");
                        String message = responseJson.getString("message");

                        // A "type" of not_Found empties the list and shows a count of zero,
                        // success refills it, and any other type is shown to the user with the
                        // server's message. Both "type" and "message" must be present, or the
                        // outer catch only prints the error and the list stays as it was.
                        if(type.equals("not_Found")){
                            historyItems.clear();
                            adapter.notifyDataSetChanged();
                            totalText.setText("Carreras: 0");
                        }
                        else if(type.equals("success")){
                            // getString coerces a JSON array to its text, so bookorder parses
                            // whether the server sends an array or a string holding one.
                            String bookorder = responseJson.getString("bookorder");

                            JSONArray orders = new JSONArray(bookorder);

                            historyItems.clear();
                            adapter.notifyDataSetChanged();
                            // The count is the number of entries received, so an entry skipped
                            // below still counts: 5 entries with one missing driver_phone show
                            // "Carreras: 5" over 4 rows.
                            totalText.setText("Carreras: " + orders.length());
                            for (int i = 0; i <= orders.length() - 1; i++) {
                                // a malformed entry is skipped, the rest of the list is still loaded
                                try {

                                    JSONObject jsonObject = orders.getJSONObject(i);

                                    HistoryItem historyItem = new HistoryItem();
                                    historyItem.setId(jsonObject.getString("id"));
                                    historyItem.setDriverName(jsonObject.getString("driver_name"));
                                    historyItem.setDriverPhoto(jsonObject.getString("driver_photo"));
                                    historyItem.setVehiclePlate(jsonObject.getString("vehicle_plate"));
                                    historyItem.setCityName(jsonObject.getString("city_name"));
                                    historyItem.setVehicleCooperative(jsonObject.getString("vehicle_cooperative"));
                                    historyItem.setStartNeighborhood(jsonObject.getString("customer_start_neighborhood"));
                                    historyItem.setStartStreet1(jsonObject.getString("customer_start_street_1"));
                                    historyItem.setStartStreet2(jsonObject.getString("customer_start_street_2"));
                                    historyItem.setStartReference(jsonObject.getString("customer_start_reference"));
                                    historyItem.setDestinationNeighborhood(jsonObject.getString("customer_destination_neighborhood"));
                                    historyItem.setDestinationStreet1(jsonObject.getString("customer_destination_street_1"));
                                    historyItem.setDestinationStreet2(jsonObject.getString("customer_destination_street_2"));
                                    historyItem.setDestinationReference(jsonObject.getString("customer_destination_reference"));
                                    // Rating and created_at must be numbers or numeric strings;
                                    // getInt and getLong reject anything else, which skips the
                                    // whole entry.
                                    historyItem.setRating(jsonObject.getInt("customer_ratting_to_driver"));
                                    historyItem.setRatingReview(jsonObject.getString("customer_ratting_review_to_driver"));
                                    historyItem.setCreatedAt(jsonObject.getLong("created_at"));
                                    historyItem.setDriverPhone(jsonObject.getString("driver_phone"));

                                    historyItems.add(historyItem);

                                } catch (JSONException e) {
                                    Log.d("error_ojo_2", response);
                                    e.printStackTrace();
                                }
                            }
                            Log.d("ordertaxi", "3");
                            Log.d("ordertaxi", "4");
                            // One notification after the loop shows all added rows at once.
                            adapter.notifyDataSetChanged();
                            Log.d("ordertaxi", "5");

                        }
                        else {

                            new MessageDialogActivity().showAlert(OrderHistory.this, type, message);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Error.Response", error.toString());
                    // The raw Volley error is toasted first, then a plainer message: a timeout, no
                    // connection or network failure asks the user to check the internet, and
                    // anything else, e.g. a server error status, says the request cannot be
                    // processed now.
                    Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                        Toast.makeText(getApplicationContext(), "Verifique su conexi\u00f3n a internet", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Por el momento no podemos procesar tu solicitud", Toast.LENGTH_SHORT).show();
                    }

                }
            }) {

                // Returns Volley's default form-encoded content type, so getParams is sent as a
                // URL-encoded body.
                @Override
                public String getBodyContentType() {

                    return super.getBodyContentType();
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // Read when Volley sends the request, so a token stored by loadFcmToken after
                    // enqueueing is still used; a null token becomes the text "Bearer null".
                    String auth = "Bearer " + token;
                    headers.put("Authorization", auth);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    // Month and year go out unpadded, e.g. month 3 as "3"; customerId comes from
                    // loadCustomerId, while code and operative_system are fixed.
                    Map<String, String> params = new HashMap<>();
                    params.put("id", customerId);
                    params.put("month", month);
                    params.put("year", year);
                    params.put("code", "1.0");
                    params.put("operative_system", "android");
                    return params;
                }

            };

            // no timeout, one retry, backoff multiplier 1
            request.setRetryPolicy(new DefaultRetryPolicy(
                    0,
                    1,
                    1f));

            // One request queue serves every load of this screen.
            requestQueue.add(request);

            // Returning at once lets the AsyncTask finish while the request is still in flight.
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }

    }

}
