/*
 * Shows the stored customer's profile from the "Customer" preferences: onCreate sets the layout
 * and status bar through RequestOrder, then loadProfile puts the stored name and phone into two
 * edit fields and makes the back button act like the system back key. Values come only from local
 * preferences; nothing is loaded from the network here.
 */
package teldario.pasajero;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Profile extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        RequestOrder.setStatusBarTransparent(this);

        loadProfile();

    }

    private void loadProfile(){

        EditText name = findViewById(R.id.input_name);
        EditText email = findViewById(R.id.input_email);
        ImageView imageView = findViewById(R.id.img_user);
        TextView textView = findViewById(R.id.txt_title);
        textView.setTypeface(RequestOrder.typeface);

        SharedPreferences sp = getSharedPreferences("Customer", MODE_PRIVATE);
        String id = sp.getString("userid", null);
        String rootPath = sp.getString("imagepath", null);
        String profileImg = sp.getString("imageprofile", null);
        Log.d("profileimg", getString(R.string.link) + getString(R.string.photopath) + profileImg);
        String phone = sp.getString("phone", null);
        String nombre = sp.getString("name", null);
        Log.d("profileimg", nombre+"");

        name.setText(nombre);
        // The phone number goes into the field with id input_email; a missing preference gives
        // null, which setText shows as empty text.
        email.setText(phone);

        ImageButton imageButton = findViewById(R.id.ib_back);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }


}
