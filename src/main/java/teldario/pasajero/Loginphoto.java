package teldario.pasajero;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.SessionManager;
import teldario.utils.MessageDialogActivity;
import teldario.utils.RoundedImageView;

/**
 * Sign-up or sign-in with the stored phone: shows the stored name (editable) and photo, and the
 * backend returns the customer id that opens the session.
 */
public class Loginphoto extends AppCompatActivity {

    private EditText nameField;
    private Button continueButton;
    private String phone;
    private String verifySms;
    private String token;

    private void bindViews() {
        nameField = findViewById(R.id.input_name);
        continueButton = findViewById(R.id.btn_continue);
        RoundedImageView photoView = findViewById(R.id.img_user);
        TextView phoneText = findViewById(R.id.txt_phone);

        SharedPreferences pref = getSharedPreferences("Customer", MODE_PRIVATE);
        phone = pref.getString("phone", null);
        verifySms = pref.getString("verify_sms", "no");
        token = getSharedPreferences("ah_firebase", MODE_PRIVATE).getString("token", null);
        String photo = pref.getString("imageprofile", "");

        phoneText.setText(phone);
        nameField.setText(pref.getString("name", ""));
        if (photo != null && !photo.isEmpty()) {
            Picasso.with(this).load(getString(R.string.link) + getString(R.string.photopath) + photo).fit().centerCrop().into(photoView);
        }
    }

    private void setupListeners() {
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameField.getText().toString().trim();
                if (name.isEmpty()) {
                    nameField.setError("Ingrese su nombre");
                    nameField.requestFocus();
                } else {
                    continueButton.setEnabled(false);
                    new RegisterTask(name).execute();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginphoto);
        RequestOrder.setStatusBarTransparent(this);
        bindViews();
        setupListeners();
    }

    class RegisterTask extends AsyncTask<Void, Void, Void> {

        String name;

        RegisterTask(String name) {
            this.name = name;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url = getString(R.string.link) + getString(R.string.servicepath) + "register_customer.php";
            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("register", response);
                    continueButton.setEnabled(true);
                    try {
                        JSONObject obj = new JSONObject(response);
                        String type = obj.getString("type");
                        String message = obj.getString("message");
                        if (type.equals("success")) {
                            JSONObject customer = obj.getJSONObject("customer");
                            SharedPreferences.Editor editor = getSharedPreferences("Customer", MODE_PRIVATE).edit();
                            editor.putString("id", customer.getString("id"));
                            editor.putString("name", customer.getString("name"));
                            editor.putString("imageprofile", customer.getString("photo"));
                            editor.apply();
                            new SessionManager(getApplicationContext()).setLoggedIn(true);

                            Intent intent = new Intent(Loginphoto.this, RequestStart.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            new MessageDialogActivity().showAlert(Loginphoto.this, type, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    continueButton.setEnabled(true);
                    if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof NetworkError) {
                        Toast.makeText(getApplicationContext(), "Por favor revisa tu conexión a Internet", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Por el momento no podemos procesar tu solicitud", Toast.LENGTH_SHORT).show();
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("phone", phone);
                    params.put("name", name);
                    params.put("verify_sms", verifySms);
                    params.put("code", getString(R.string.version_app));
                    params.put("operative_system", getString(R.string.sistema_operativo));
                    return params;
                }
            };
            Volley.newRequestQueue(Loginphoto.this).add(request);
            return null;
        }
    }
}
