/*
 * Shows the terms and conditions. onCreate applies RequestOrder's transparent status bar and wires
 * the back button to onBackPressed. cargarComponentes then sets the title font from RequestOrder's
 * static typeface and loads into the WebView an HTML asset whose file name comes from a string
 * resource.
 */
package teldario.pasajero;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

public class Termcondition extends Activity {


    private void cargarComponentes() {
        //Seteando fuente de textos
        TextView txtname = findViewById(R.id.txt_name);
        txtname.setTypeface(RequestOrder.typeface);
        WebView mWebView = findViewById(R.id.web);
        mWebView.loadUrl("file:///android_asset/" + getResources().getString(R.string.terms_condition_filename));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termcondition);
        RequestOrder.setStatusBarTransparent(this);
        ImageButton imgback = findViewById(R.id.ib_back);

        imgback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        cargarComponentes();
    }
}
