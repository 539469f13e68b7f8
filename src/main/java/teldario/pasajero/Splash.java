/*
 * Startup screen that decides where the passenger goes after launch. onCreate styles the window,
 * builds the session manager and Volley queue, reads the stored customer id, phone and push token,
 * and then calls direccionar. Without an active session or a stored phone it opens Loginphoto when
 * a phone is known and Login3 when none is. Otherwise ClaseConsulta posts the customer id to
 * get_last_bookorder.php. The reply opens RequestOrder for a last order in status 0, 1, 3 or 5,
 * and RequestStart for other statuses, not_Found, unreadable JSON or network failures; any other
 * reply type shows an alert.
 */
package teldario.pasajero;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.SessionManager;
import teldario.utils.MessageDialogActivity;

public class Splash extends AppCompatActivity {

    private String _IDCustomer;
    private SessionManager session;
    private String _Reg_ID;
    private ImageView image;
    private String phoneregistrado;
    private RequestQueue requestQueue;

    /**
     * CONSULTA EL ULTIMO PEDIDO SOLO SI HAY SESSION ACTIVA Y TELEFONO REGISTRADO, SI NO VA AL LOGIN
     */
    private void direccionar() {
        // Both conditions must hold before the server is queried, so a logged-in user with no
        // stored phone still goes to Login3.
        if (!session.isLoggedIn() || phoneregistrado == null) {
            // Example: session inactive with a phone stored leads to Loginphoto, while a missing
            // phone leads to Login3 whatever the session state.
            Intent ii = phoneregistrado != null ? new Intent(Splash.this, Loginphoto.class) : new Intent(Splash.this, Login3.class);
            startActivity(ii);
            finish();
        } else {
            // The query result decides the next screen, so this activity stays open until a
            // listener in ClaseConsulta calls finish.
            new ClaseConsulta().execute();
        }
    }

    /**
     * Both values come from the Customer preferences file, and a missing key yields null; a null
     * phone sends direccionar to Login3.
     */
    private void cargarPreferences() {
        //verificando phone y id
        _IDCustomer = getSharedPreferences("Customer", 0).getString("id", null);
        phoneregistrado = getSharedPreferences("Customer", 0).getString("phone", null);
    }

    /**
     * Only whether the token exists is logged, not its value; the token itself is later sent in
     * the Authorization header.
     */
    private void cargarRegId() {
        //VERIFICANDO SI EL USUARIO TIENE EL TOKEN RID ACTIVO
        _Reg_ID = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE).getString("token", null);
        Log.e("fireBaseRid", "Firebase Reg id: " + (_Reg_ID != null ? "present" : "null"));
    }

    /**
     * Must run before direccionar, which uses the session created here, and before ClaseConsulta,
     * which adds its request to this queue.
     */
    private void initUi() {
        //session Manager
        session = new SessionManager(getApplicationContext());
        //img logo
        image = findViewById(R.id.images);
        // One queue per activity instance; onDestroy stops it.
        requestQueue = Volley.newRequestQueue(getApplicationContext());
    }

    /**
     * Adds all four window flags in one call; none of them hides the status or navigation bar.
     */
    public void setFullscreenFlags() {
        // Keeps the screen on and shows the window over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    }

    /**
     * Colors the StatusBar with the splash color and uses dark status bar icons
     */
    public static void applyStatusBarStyle(Activity activity) {

        Window window = activity.getWindow();

        //Status bar is no longer translucent
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        //Lets the window draw the system bar background
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // setStatusBarColor takes effect because the translucent flag was cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS was added just above.
        window.setStatusBarColor(ContextCompat.getColor(activity, R.color.my_statusbar_colorsplash));

        // dark icons on a light status bar
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        //Set the fullscreen flags
        setFullscreenFlags();
        applyStatusBarStyle(this);
         //INICIALIZANDO UI
        initUi();

        // Preferences and the token must be loaded before direccionar, which reads
        // phoneregistrado, and before ClaseConsulta, which sends _IDCustomer and _Reg_ID.
        cargarPreferences();
        cargarRegId();
        direccionar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dispatcher threads started by newRequestQueue in initUi.
        requestQueue.stop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * The background step only builds the POST and adds it to the Volley queue. Volley does the
     * network work on its own threads and calls the listeners on the main thread, so
     * doInBackground returns at once and onPostExecute runs before any reply arrives.
     */
    class ClaseConsulta extends AsyncTask<Void, Void, Void> {

        ClaseConsulta() {
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }


        protected Void doInBackground(Void... params) {

            // The endpoint URL joins the link and servicepath string resources with the PHP script
            // name.
            String ruta = getString(R.string.link) + getString(R.string.servicepath) + "get_last_bookorder.php";
            //LLAMADO DE VOLLEY SERVICE PARA EL ULTIMO PEDIDO
            StringRequest postRequest = new StringRequest(Request.Method.POST, ruta, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("respuesta", response + "__" + _IDCustomer);
                    try {
                        JSONObject jObj = new JSONObject(response);
                        // getString throws JSONException when type or message is missing, and the
                        // catch below then opens RequestStart.
                        String tipo = jObj.getString("type");
                        String msg = jObj.getString("message");
                        if (tipo.equals("success")) {
                            //LLAMO MIS VARIABLES
                            JSONObject jsonObject = jObj.getJSONObject("bookorder");
                            String process_status = jsonObject.getString("process_status");
                            // Statuses 0, 1, 3 and 5 resume the order in RequestOrder; any other
                            // status, for example 2 or 4, goes to RequestStart.
                            if (process_status.equals("0") || process_status.equals("1")
                             || process_status.equals("5") ||process_status.equals("3")) {
                                String customer_start_latitude = jsonObject.getString("customer_start_latitude");
                                String customer_start_longitude = jsonObject.getString("customer_start_longitude");
                                String customer_start_neighborhood = jsonObject.getString("customer_start_neighborhood");
                                String customer_start_street_1 = jsonObject.getString("customer_start_street_1");
                                String customer_start_street_2 = jsonObject.getString("customer_start_street_2");
                                String customer_start_reference = jsonObject.getString("customer_start_reference");
                                String customer_destination_neighborhood = jsonObject.getString("customer_destination_neighborhood");
                                String customer_destination_street_1 = jsonObject.getString("customer_destination_street_1");
                                String customer_destination_street_2 = jsonObject.getString("customer_destination_street_2");
                                String customer_destination_reference = jsonObject.getString("customer_destination_reference");
                                String time_rest = jsonObject.getString("time_rest");
                                String id = jsonObject.getString("id");
                                // parseInt throws NumberFormatException on a non-numeric value;
                                // that exception is not a JSONException, so the catch below does
                                // not receive it.
                                Integer numbermaximumrequest = Integer.parseInt(jsonObject.getString("number_maximum_request_by_bookorder"));
                                Integer maximumtimerequest = Integer.parseInt(jsonObject.getString("maximum_response_time_driver_seconds"));
                                Integer globaltime = Integer.parseInt(jsonObject.getString("global_time_rest"));
                                String city_name = jsonObject.getString("city_name");


                                // Every extra is passed as a String through "" + concatenation,
                                // including the three parsed integers, so a JSON value "3" becomes
                                // 3 and is sent on as "3".
                                Intent i = new Intent(Splash.this, RequestOrder.class);
                                i.putExtra("neighborhood", "" + customer_start_neighborhood);
                                i.putExtra("street1", "" + customer_start_street_1);
                                i.putExtra("street2", "" + customer_start_street_2);
                                i.putExtra("latitudecur", "" + customer_start_latitude);
                                i.putExtra("longitudecur", "" + customer_start_longitude);
                                i.putExtra("referencia", "" + customer_start_reference);
                                i.putExtra("maximumRequest", "" + numbermaximumrequest);
                                i.putExtra("maximumResponseTime", "" + maximumtimerequest);
                                i.putExtra("globalTimeRest", "" + globaltime);
                                i.putExtra("status", "" + process_status);
                                i.putExtra("time_rest", "" + time_rest);
                                i.putExtra("orderId", "" + id);
                                i.putExtra("city", "" + city_name);
                                startActivity(i);
                                // finish removes the splash from the back stack, so Back from the
                                // next screen does not return here.
                                finish();
                            } else {
                                Intent i = new Intent(Splash.this, RequestStart.class);
                                startActivity(i);
                                finish();
                            }

                        } else if (tipo.equals("not_Found")) {

                            // A not_Found type leads to the same screen as an order whose status
                            // is not resumable.
                            Intent i = new Intent(Splash.this, RequestStart.class);
                            startActivity(i);
                            finish();


                        } else {
                            // Any other type keeps the splash open and hands the type and message
                            // to MessageDialogActivity.showAlert; no navigation happens on this
                            // path.
                            MessageDialogActivity mensaje = new MessageDialogActivity();
                            mensaje.showAlert(Splash.this, tipo, msg);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // a reply that can't be read opens home, as a network error does
                        startActivity(new Intent(Splash.this, RequestStart.class));
                        finish();
                    }//FIN DE trycacht

                }

                // EL TERCER PARAMETRO ES SI LA PETICION NO TE FUE CORRECTA
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Error.Response", error.toString());
                    // Only timeout, no-connection and network errors open RequestStart. Other
                    // Volley errors, such as server, auth or parse errors, show a toast and leave
                    // the user on the splash.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                        Intent ia = new Intent(Splash.this, RequestStart.class);
                        startActivity(ia);
                        Splash.this.finish();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "Por el momento no podemos procesar tu solicitud", Toast.LENGTH_SHORT).show();
                    }
                }

            }) {
                @Override
                public String getBodyContentType() {
                    // Returns Volley's default form-encoded content type, which matches the
                    // key-value fields from getParams.
                    return super.getBodyContentType();
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // With no stored token, _Reg_ID is null and concatenation makes the header
                    // value "Bearer null".
                    headers.put("Authorization", "Bearer " + _Reg_ID);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    // Posting parameters
                    Map<String, String> params = new HashMap<String, String>();

                    // Sends the customer id, the app version and the operating system string
                    // resources as form fields.
                    params.put("id", _IDCustomer);
                    params.put("code", getString(R.string.version_app));
                    params.put("operative_system", getString(R.string.sistema_operativo));
                    return params;
                }
            };

            // Añadir la petición a la cola
            requestQueue.add(postRequest);
            // Returns before the request completes; results arrive only through the listeners
            // above.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }


}
