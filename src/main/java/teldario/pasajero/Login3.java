/*
 * Phone-number step of the sign-in flow: the user types a number, the next button validates its
 * format and a confirmation dialog starts PhoneLookupTask. The task posts the number to the server
 * through Volley, and the JSON reply selects the next screen. A "success" reply saves the
 * customer's photo, name and phone in the "Customer" preferences and opens Loginphoto. A
 * "not_Found" reply saves the phone and opens Verify_phone with the number in +593 form, and any
 * other type is shown in a message dialog. onCreate binds the views before anything uses them and
 * creates the request queue, which onDestroy stops.
 */
package teldario.pasajero;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import teldario.utils.MessageDialogActivity;

public class Login3 extends AppCompatActivity {

    private TextInputLayout inputLayout;
    /**
     * Captured from the field when the confirmation dialog is built and passed to PhoneLookupTask,
     * so edits made after confirming are not sent.
     */
    private String phoneNumber;
    private FloatingActionButton nextButton;
    private TextView errorLabel;
    private EditText phoneField;
    /**
     * Created at the end of onCreate. PhoneLookupTask adds its request here and onDestroy stops
     * it.
     */
    private RequestQueue requestQueue;

    /**
     * The next button only validates. The dialog and the network request happen only through
     * validatePhone when the number passes.
     */
    private void setupListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                validatePhone();
            }
        });
    }

    private void bindViews() {

        phoneField = findViewById(R.id.editTextNumero);
        inputLayout = findViewById(R.id.input_layout_numero);
        nextButton = findViewById(R.id.Siguiente4);

        RequestOrder.setStatusBarTransparent(this);
        //validamos telefono
        errorLabel = findViewById(R.id.lblerror);
    }

    /**
     * The message is HTML so that the number appears bold. Because setCancelable(false) is set,
     * only the two buttons close the dialog.
     */
    private void showConfirmDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        String message;
        phoneNumber = phoneField.getText().toString();

        message = "Su número de teléfono <b> " + phoneNumber + "</b>  <br><br>¿Es correcto?";

        dialogBuilder.setMessage(Html.fromHtml(message)).setCancelable(false)
                .setPositiveButton("Si, Continuar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The lookup starts only when the user confirms with the positive button.
                        new PhoneLookupTask(phoneNumber).execute();

                        dialog.cancel();

                    }
                });
        dialogBuilder.setNegativeButton("No, Corregir", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * The soft keyboard is forced visible only if the view actually took focus.
     */
    private void focusView(View view) {

        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void loadIntentData() {

        // Prefills the field when the launching intent carries a "phone" extra.
        if(getIntent().getStringExtra("phone") != null)
            phoneField.setText(getIntent().getStringExtra("phone"));

        String disclaimerText =
                "Sus datos se usarán exclusivamente para el proceso de validación. "
                        + "Al continuar el registro estará aceptando los "+
                        " <a href=http://rides.example/legal/terms/>" +
                        "Términos y Condiciones del servicio.</a>";

        String readMore =
                "¿Deseas conocer más sobre nuestro servicio? Mira nuestro "+
                        "<a href=https://www.youtube.com/watch?v=XXXXXXXXXXX>Video Promocional</a>";

    }

    /**
     * Focus is placed on the phone field before its window token is used to hide the keyboard.
     */
    private void hideKeyboard() {

        phoneField.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);
    }

    /**
     * A number is valid if its trimmed length is 9 and it starts with '9', or its trimmed length
     * is 10 and it starts with '0'. For example, "991234567" and "0991234567" pass, while "1234"
     * shows the error label. An empty field fails the length checks first, so substring is never
     * reached.
     */
    private boolean validatePhone() {

        boolean answer = false;
        String phone = phoneField.getText().toString();
        String firstDigit;
        if (phone.trim().length() == 9 && phone.substring(0, 1).equals("9")){
            //han entrado 9 caracteres, y el primero es 9
            firstDigit = phone.substring(0, 1);
            if (firstDigit.equals("9")){
                answer = true;
            }
        }else if(phone.trim().length() == 10 && phone.substring(0, 1).equals("0")){
            //han entrado 10 caracteres y el primero es 0
            firstDigit = phone.substring(0, 1);
            if (firstDigit.equals("0"))
                answer = true;
        }

        // On failure the error label is shown and the field is refocused with the keyboard up. On
        // success the label is hidden and confirmation is requested.
        if (!answer) {
            errorLabel.setVisibility(View.VISIBLE);
            focusView(phoneField);

        } else {
            errorLabel.setVisibility(View.GONE);
            showConfirmDialog();
        }
        return answer;
    }

    /**
     * The back key asks before leaving, and confirming ends the whole process with System.exit(0).
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onBackPressed() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Login3.this, R.style.MyDialogTheme);

        dialogBuilder.setTitle("ALERTA");
        dialogBuilder.setCancelable(false);
        dialogBuilder.setMessage("¿Desea salir de la aplicación?");

        dialogBuilder.setPositiveButton("SI, SALIR", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                System.exit(0);
            }
        });
        dialogBuilder.setNegativeButton("NO, CANCELAR", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login3);

        // bindViews must run first because loadIntentData and setupListeners use the fields it
        // fills.
        bindViews();
        loadIntentData();
        setupListeners();
        hideKeyboard();
        requestQueue = Volley.newRequestQueue(getApplicationContext());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue when the activity is destroyed halts request dispatch for this queue.
        requestQueue.stop();
    }

    /**
     * doInBackground only builds the Volley request and enqueues it. Volley performs the network
     * call and delivers the callbacks on the main thread, so onPostExecute runs right after
     * enqueueing, not after the reply arrives.
     */
    class PhoneLookupTask extends AsyncTask<Void, Void, Void> {

        String phone;


        public PhoneLookupTask(String phone) {

            this.phone = phone;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The endpoint is built from two string resources followed by the script name.
            String URL = getString(R.string.link) + getString(R.string.servicepath) + "get_info_by_phone.php";

            Request<String> stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e("PlaceOrder", "ResponseFromServer " + response);

                    try {
                        // The reply must contain "type" and "message". A missing key or invalid
                        // JSON throws JSONException, which is only logged, and the screen stays as
                        // it is.
                        JSONObject obj = new JSONObject(response);


                        String type= obj.getString("type");
                        String message= obj.getString("message");

                        if (type.equals("success")){

                            JSONObject customer = obj.getJSONObject("customer");

                            // Each of these two writes opens its own editor on the same "Customer"
                            // preferences file.
                            getSharedPreferences("Customer",MODE_PRIVATE).edit().putString("imageprofile",customer.getString("photo")).apply();
                            getSharedPreferences("Customer",MODE_PRIVATE).edit().putString("name",customer.getString("name")).apply();

                            SharedPreferences.Editor editor = getSharedPreferences("Customer",MODE_PRIVATE).edit();
                            editor.putString("phone", phone);
                            editor.putString("verify_sms","si");
                            editor.apply();


                            // Loginphoto is opened with CLEAR_TOP and NEW_TASK, and this activity
                            // finishes so that back does not return to it.
                            Intent intent = new Intent(Login3.this, Loginphoto.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Login3.this.startActivity(intent);
                            Login3.this.finish();

                        } else if (type.equals("not_Found")){

                            SharedPreferences.Editor editor = getSharedPreferences("Customer",MODE_PRIVATE).edit();
                            editor.putString("phone", phone);
                            editor.putString("verify_sms","si");
                            editor.apply();


                            Intent intent = new Intent(Login3.this, Verify_phone.class);
                            // A leading zero is dropped before the country prefix is added. For
                            // example, "0991234567" becomes "+593991234567", and "991234567" gives
                            // the same result.
                            intent.putExtra("phone", "+593" + (phone.startsWith("0") ? phone.substring(1) : phone));
                            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Login3.this.startActivity(intent);
                            Login3.this.finish();

                        }else{
                            // Any other reply type is passed, with its message, to
                            // MessageDialogActivity, and the user stays on this screen.
                            MessageDialogActivity messageDialog = new MessageDialogActivity();
                            messageDialog.showAlert(Login3.this, type, message);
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

                            // Timeout, no-connection and network errors show the connectivity
                            // toast, and every other Volley error shows the generic one.
                            if(error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError){
                                Toast.makeText(getApplicationContext(),"Por favor revisa tu conexión a Internet" ,Toast.LENGTH_SHORT).show();
                            }else
                                Toast.makeText(getApplicationContext(),"Por el momento no podemos procesar tu solicitud" ,Toast.LENGTH_SHORT).show();
                        }
                    }) {
                @Override
                public String getBodyContentType() {
                    return super.getBodyContentType();
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();

                    params.put("phone",phone);
                    params.put("code",getString(R.string.version_app));
                    params.put("operative_system",getString(R.string.sistema_operativo));

                    return params;
                }
            };

            // This timeout is passed to DefaultRetryPolicy together with Volley's default retry
            // count and backoff multiplier.
            int socketTimeout = 0;
            DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            stringRequest.setRetryPolicy(policy);
            requestQueue.add(stringRequest);//Add the request to request queue

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }
    }
}
