/*
 * Turns a type keyword and a message into user feedback: a toast, an info dialog, an update prompt
 * that opens the store page, a blocked-account dialog, or a logout that clears stored customer
 * data. showAlert is the single entry point and picks one branch by exact string match, and
 * unknown keywords do nothing. The reload and logout branches start Splash with CLEAR_TOP and then
 * call finish on this activity. The session field is filled only when the logout dialog is
 * accepted.
 */
package teldario.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.prefs.SessionManager;
import teldario.pasajero.R;
import teldario.pasajero.Splash;

/**
 * Shows feedback chosen by a type keyword. finish and runOnUiThread act on this activity, while
 * dialogs, toasts, strings and started screens use the passed context.
 */
public class MessageDialogActivity extends AppCompatActivity {
    /**
     * Created only in the logout dialog's accept handler, so it stays null until that button is
     * pressed.
     */
    private SessionManager session;

    /**
     * type must be non-null because equals is called on it. Matching is case-sensitive, so
     * "Warning" matches no branch and shows nothing. message is the toast text or the dialog body.
     */
    public void showAlert(Context context, final String type, final String message) {
        // This is a separate if rather than part of the chain below. No later keyword equals
        // "warning", so this case only shows the toast.
        if (type.equals("warning")) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        if (type.equals("show_message")) {
            // The OK button has no listener, so tapping it only dismisses the dialog.
            new android.app.AlertDialog.Builder(context, R.style.MyDialogTheme)
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show();
        } else if (type.equals("reload")) {
            // CLEAR_TOP removes any activities above an existing Splash in the task. finish then
            // closes this activity so back does not return to it.
            Intent intent = new Intent(context, Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            finish();
        } else if (type.equals("reload")) {
            Intent intent = new Intent(context, Splash.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            finish();
        } else if (type.equals("update_version")) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context, R.style.MyDialogTheme);
            builder.setTitle("Existe nueva versión de RutaFacil Cliente");
            // Cancelable, so back or a tap outside dismisses the prompt without opening the store.
            builder.setCancelable(true);
            builder.setMessage(message);

            builder.setPositiveButton(
                    "Actualizar",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // ACTION_VIEW opens the store listing. If no app can handle it,
                                // startActivity throws and the catch shows a retry toast instead.
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.rutafacil.cliente"));
                                context.startActivity(viewIntent);
                            } catch (Exception e) {
                                Toast.makeText(context, "No se puede conectar intente nuevamente...", Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                        }
                    });
            android.app.AlertDialog alert = builder.create();
            alert.show();

        } else if (type.equals("locked")) {
            // runOnUiThread builds and shows the dialog on the main thread even when showAlert is
            // called from another thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context, R.style.MyDialogTheme);
                    builder.setTitle("Tu cuenta ha sido bloqueada");
                    // Not cancelable, so the user must choose between contacting support and
                    // exiting.
                    builder.setCancelable(false);
                    builder.setMessage(message);

                    builder.setPositiveButton(
                            "Contactar a Soporte",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Opens a WhatsApp chat with the support number
                                    String phoneNumber = context.getString(R.string.support).replace("+", "").replace(" ", "");
                                    // The support number has '+' and spaces removed, so "+1 234"
                                    // becomes "1234", and the jid extra appends the chat domain to
                                    // it. The action set here is replaced by ACTION_SEND below.
                                    Intent sendIntent = new Intent(Intent.ACTION_MAIN);
                                    sendIntent.putExtra("jid", phoneNumber + "@s.whatsapp.net");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Deseo recuperar mi cuenta de RutaFacil Cliente");
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setPackage("com.whatsapp");
                                    sendIntent.setType("text/plain");
                                    context.startActivity(sendIntent);
                                }
                            });
                    builder.setNegativeButton(
                            "Salir",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Cancels the dialog, then ends the whole process rather than
                                    // finishing only this activity.
                                    System.exit(0);
                                }
                            });
                    android.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        } else if (type.equals("logout")) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context, R.style.MyDialogTheme);
            builder.setTitle("Información");
            // Not cancelable, so the accept button is the only way out, and it always logs out.
            builder.setCancelable(false);
            builder.setMessage(message);

            builder.setPositiveButton(
                    "Aceptar",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            session = new SessionManager(context);
                            // Each key gets its own editor and apply call. phone and token are put
                            // as null, which SharedPreferences treats as removing the key, while
                            // id, name and imageprofile are kept as empty strings.
                            SharedPreferences.Editor phoneEditor = context.getSharedPreferences("Customer", MODE_PRIVATE).edit();
                            phoneEditor.putString("phone", null).apply();
                            SharedPreferences.Editor tokenEditor = context.getSharedPreferences("ah_firebase", MODE_PRIVATE).edit();
                            tokenEditor.putString("token", null).apply();
                            SharedPreferences.Editor idEditor = context.getSharedPreferences("Customer", MODE_PRIVATE).edit();
                            idEditor.putString("id", "").apply();
                            SharedPreferences.Editor nameEditor = context.getSharedPreferences("Customer", MODE_PRIVATE).edit();
                            nameEditor.putString("name", "").apply();

                            SharedPreferences.Editor imageEditor = context.getSharedPreferences("Customer", MODE_PRIVATE).edit();
                            imageEditor.putString("imageprofile", "").apply();

                            // Marks the session logged out once the stored fields are cleared,
                            // then restarts at Splash in the same way as the reload branch.
                            session.setLoggedIn(false);
                            Intent intent = new Intent(context, Splash.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                            finish();
                        }
                    });

            android.app.AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
