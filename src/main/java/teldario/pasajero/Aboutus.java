package teldario.pasajero;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

/** Activity con la informacion acerca de la aplicacion.
 */
public class Aboutus extends Activity {
    private ImageButton backButton; // Tiene funcion de un boton para volver atras

    // Cargar el html con la informacion, a traves de la tecnologia WebView
    private void loadAboutPage(){
        WebView web = findViewById(R.id.web);

        // Cargar el html desde el asset, el nombre del html esta definido en los recursos.
        web.loadUrl("file:///android_asset/"+getString(R.string.aboutus_filename));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Asignar el layout al Activity
        setContentView(R.layout.activity_aboutus);

        // Cargar pagina con html
        loadAboutPage();

        // Hacer transparente la barra de estado
        RequestOrder.setStatusBarTransparent(this);

        // Inicializar el boton que sirve para volver atras
        backButton = findViewById(R.id.ib_back);

        // Agregar el listener que define la funcion del boton
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Behaves the same as the system back button.
                onBackPressed(); // Volver atras
            }
        });

        // Inicalizar el texto de la barra de titulo, y aplicar la fuente
        TextView header = findViewById(R.id.txt_header);
        header.setTypeface(RequestOrder.typeface);
    }
}
