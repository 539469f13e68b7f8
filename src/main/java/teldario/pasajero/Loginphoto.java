/*
 * Screen where a customer confirms their name before registering. It reads the phone, name, photo
 * and SMS-verification flag from the private "Customer" preferences, lets the name be edited, and
 * posts them to register_customer.php through RequestStart.post. On success the returned id, name
 * and photo overwrite the stored ones, the session flag is set, and the home screen is opened.
 */
package teldario.pasajero;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.SessionManager;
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

    private void bindViews() {
        nameField = findViewById(R.id.input_name);
        continueButton = findViewById(R.id.btn_continue);
        RoundedImageView photoView = findViewById(R.id.img_user);
        TextView phoneText = findViewById(R.id.txt_phone);

        SharedPreferences pref = getSharedPreferences("Customer", MODE_PRIVATE);
        // Unlike the other keys, phone has no fallback, so it stays null when it was never stored.
        phone = pref.getString("phone", null);
        // Falls back to "no" and is sent unchanged to the backend.
        verifySms = pref.getString("verify_sms", "no");
        String photo = pref.getString("imageprofile", "");

        phoneText.setText(phone);
        nameField.setText(pref.getString("name", ""));
        // The photo URL is the link and photopath string resources joined with the stored file
        // name. An empty name skips loading and leaves the view as the layout set it.
        if (photo != null && !photo.isEmpty()) {
            Picasso.with(this).load(getString(R.string.link) + getString(R.string.photopath) + photo).fit().centerCrop().into(photoView);
        }
    }

    private void setupListeners() {
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameField.getText().toString().trim();
                // The text is trimmed first, so a name of only spaces counts as empty.
                if (name.isEmpty()) {
                    nameField.setError("Ingrese su nombre");
                    nameField.requestFocus();
                } else {
                    // Disabling the button blocks a second submit while the request is pending.
                    // RequestStart.post enables it again on a network error or a non-success
                    // reply.
                    continueButton.setEnabled(false);
                    register(name);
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

    private void register(String name) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("name", name);
        params.put("verify_sms", verifySms);
        RequestStart.post(this, "register_customer.php", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Any missing key throws JSONException before apply, so nothing is saved and
                    // the button is enabled for a retry.
                    JSONObject customer = response.getJSONObject("customer");
                    SharedPreferences.Editor editor = getSharedPreferences("Customer", MODE_PRIVATE).edit();
                    editor.putString("id", customer.getString("id"));
                    editor.putString("name", customer.getString("name"));
                    editor.putString("imageprofile", customer.getString("photo"));
                    editor.apply();
                    new SessionManager(getApplicationContext()).setLoggedIn(true);

                    Intent intent = new Intent(Loginphoto.this, RequestStart.class);
                    // finish removes this screen, so going back from home does not return here.
                    // CLEAR_TOP also drops anything stacked above an existing RequestStart.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } catch (JSONException e) {
                    continueButton.setEnabled(true);
                    e.printStackTrace();
                }
            }
        }, continueButton);
    }
}
