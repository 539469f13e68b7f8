/*
 * Drives the entry screens under Robolectric against the local test backend: Splash routing from
 * stored preferences, phone entry in Login3, the SMS code check in Verify_phone and the Loginphoto
 * profile form. Helpers seed the "Customer" preferences, the token and the session flag, or create
 * customers and orders on the backend. A test then launches a screen and acts on its views. It
 * polls for the next started activity and inspects the requests the backend recorded. Started
 * intents are consumed as they are read, so each test reads them in the order the screens start
 * them.
 */
package teldario.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import app.prefs.SessionManager;
import stubs.backend.Backend;

/** Splash, Login3, Verify_phone and Loginphoto against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EntrySignInTest extends AppTestSupport {

    /**
     * Typed local form of the number. Screens that pass it on to the SMS check send
     * "+593987654321", which is the same digits with the leading 0 replaced.
     */
    private static final String PHONE = "0987654321";

    /**
     * Mode 0 is MODE_PRIVATE. Every test reads and writes the customer's phone, id, name and flags
     * in this file.
     */
    private static SharedPreferences customer() {
        return app().getSharedPreferences("Customer", 0);
    }

    /** The next screen the app starts, waiting for the reply that starts it. */
    private static Intent nextIntent(Class<?> screen) {
        // The one-slot array lets the polling lambda keep the intent it pulled.
        // getNextStartedActivity removes what it returns, so the first non-null result must be
        // held rather than fetched again.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static void assertNothingStarted() {
        // Gives pending replies half a second, so a screen that a late network answer starts would
        // still be caught by the null check.
        settle(500);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    private void signedIn(String id) {
        // commit writes synchronously, so a Splash launched right after already sees the phone,
        // the id, the bearer token "tok" and the logged-in flag.
        customer().edit().putString("phone", PHONE).putString("id", id).commit();
        app().getSharedPreferences("ah_firebase", 0).edit().putString("token", "tok").commit();
        new SessionManager(app()).setLoggedIn(true);
    }

    private String newOrder(String customerId) {
        Map<String, String> p = new HashMap<>();
        p.put("customer_id", customerId);
        p.put("customer_start_latitude", "-0.25");
        p.put("customer_start_longitude", "-79.17");
        p.put("customer_start_neighborhood", "Centro");
        // Books through the backend's own handler, then asks the backend for the customer's latest
        // order id to learn which id it assigned.
        backend.handle("bookorder", p, null);
        return backend.latestOrderId(customerId);
    }

    /** Types the number, taps next and confirms it; returns the phone screen. */
    private static Login3 enterPhone(String number) {
        Login3 login = launch(Login3.class, null);
        ((EditText) login.findViewById(R.id.editTextNumero)).setText(number);
        login.findViewById(R.id.Siguiente4).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation must show the typed number. Clicking its positive button is what lets
        // Login3 go on to the lookup.
        assertTrue(shadowOf(confirm).getMessage().toString().contains(number));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return login;
    }

    private static Verify_phone smsCheck() {
        Intent start = new Intent(app(), Verify_phone.class).putExtra("phone", "+593987654321");
        Verify_phone verify = launch(Verify_phone.class, start);
        // Runs the work the screen posted on start, so the code sent and logged under FirebaseSms
        // exists before a test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return verify;
    }

    private static String sentCode() {
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("FirebaseSms");
        // Takes the newest entry. With no entry logged, get(-1) throws, so smsCheck must run
        // first.
        return sms.get(sms.size() - 1).msg;
    }

    private static void typeCode(Activity verify, String code) {
        ((EditText) verify.findViewById(R.id.editTextCode)).setText(code);
        // Idles the looper so the check the new text triggers, and anything it posts, finishes
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CharSequence codeError(Activity verify) {
        // The code error sits on the TextInputLayout, not on the EditText, so "Faltan ..." and
        // "Código Incorrecto" are read from here.
        return ((TextInputLayout) verify.findViewById(R.id.input_layout_numero)).getError();
    }

    // ---------------------------------------------------------------- main paths

    @Test
    public void splashWithSessionOpensTheActiveOrder() {
        String id = backend.addCustomer(PHONE, "Ana");
        String order = newOrder(id);
        signedIn(id);
        launch(Splash.class, null);
        // A fresh order reaches RequestOrder with status "0" and the neighborhood it was booked
        // with.
        Intent next = nextIntent(RequestOrder.class);
        assertEquals(order, next.getStringExtra("orderId"));
        assertEquals("0", next.getStringExtra("status"));
        assertEquals("Centro", next.getStringExtra("neighborhood"));
        // Splash must identify itself to get_last_bookorder with the stored id and the platform
        // name, and send the stored token as a Bearer header.
        Backend.Received asked = backend.requests("get_last_bookorder").get(0);
        assertEquals(id, asked.params.get("id"));
        assertEquals("android", asked.params.get("operative_system"));
        assertEquals("Bearer tok", asked.authorization);
    }

    @Test
    public void newNumberGoesToTheSmsCheck() {
        // No customer has PHONE on the backend, so the lookup sends the user to the SMS check with
        // the prefixed form. The preferences keep the typed form.
        enterPhone(PHONE);
        Intent next = nextIntent(Verify_phone.class);
        assertEquals("+593987654321", next.getStringExtra("phone"));
        assertEquals(PHONE, backend.requests("get_info_by_phone").get(0).params.get("phone"));
        assertEquals(PHONE, customer().getString("phone", null));
    }

    @Test
    public void rightSmsCodeSignsInAndOpensTheProfile() {
        Verify_phone verify = smsCheck();
        assertEquals("Validando +593987654321", ((TextView) verify.findViewById(R.id.txtvtitulo)).getText().toString());
        // Typing the code the app itself sent passes the check. Loginphoto follows, with the phone
        // now stored in prefixed form and verify_sms set to "si".
        typeCode(verify, sentCode());
        nextIntent(Loginphoto.class);
        assertEquals("+593987654321", customer().getString("phone", null));
        assertEquals("si", customer().getString("verify_sms", null));
        // The check succeeds without leaving a signed-in FirebaseAuth user.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // the countdown no longer sends the user on unverified
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("si", customer().getString("verify_sms", null));
    }

    @Test
    public void profileSignsUpAndOpensHome() {
        // Preset as after a passed SMS check, so register_customer is expected to carry verify_sms
        // "si".
        customer().edit().putString("phone", PHONE).putString("verify_sms", "si").commit();
        Loginphoto profile = launch(Loginphoto.class, null);
        assertEquals(PHONE, ((TextView) profile.findViewById(R.id.txt_phone)).getText().toString());
        ((EditText) profile.findViewById(R.id.input_name)).setText("Ana María");
        profile.findViewById(R.id.btn_continue).performClick();
        nextIntent(RequestStart.class);
        Map<String, String> sent = backend.requests("register_customer").get(0).params;
        assertEquals(PHONE, sent.get("phone"));
        assertEquals("Ana María", sent.get("name"));
        assertEquals("si", sent.get("verify_sms"));
        // The backend assigns the id. Matching it with the stored one shows that the id from the
        // reply was saved locally.
        assertEquals(backend.customerIdByPhone(PHONE), customer().getString("id", null));
        assertEquals("Ana María", customer().getString("name", null));
        // No photo was chosen, so default.png is expected.
        assertEquals("default.png", customer().getString("imageprofile", null));
        assertTrue(new SessionManager(app()).isLoggedIn());
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void splashRoutesByWhatIsStored() {
        // A phone alone, with no id or session, routes to Loginphoto.
        customer().edit().putString("phone", PHONE).commit();
        launch(Splash.class, null);
        nextIntent(Loginphoto.class);

        String id = backend.addCustomer(PHONE, "Ana");
        String order = newOrder(id);
        // An expired last order leaves nothing to resume, so a signed-in user lands on
        // RequestStart instead of RequestOrder.
        backend.expire(order);
        signedIn(id);
        launch(Splash.class, null);
        nextIntent(RequestStart.class);
    }

    @Test
    public void badPhoneShowsTheErrorAndCallsNothing() {
        Login3 login = launch(Login3.class, null);
        View error = login.findViewById(R.id.lblerror);
        // Each of these is refused: eight digits, nine digits starting with 8, and ten digits
        // without the leading 0.
        for (String bad : new String[] {"98765432", "887654321", "9876543210"}) {
            ((EditText) login.findViewById(R.id.editTextNumero)).setText(bad);
            login.findViewById(R.id.Siguiente4).performClick();
            assertEquals(bad, View.VISIBLE, error.getVisibility());
        }
        // No confirmation dialog was built for any refused number.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) login.findViewById(R.id.editTextNumero)).setText("987654321");
        login.findViewById(R.id.Siguiente4).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertNothingStarted();
        assertTrue(backend.requests().isEmpty());
    }

    @Test
    public void knownCustomerIsFoundByAnyFormAndSeesTheirPhoto() {
        // Two registered forms times two typed forms gives four lookups. reset leaves only one
        // form on the backend in each round, and every typed form must still find the customer.
        for (String registered : new String[] {"+593987654321", PHONE}) {
            backend.reset();
            backend.addCustomer(registered, "Luis");
            for (String typed : new String[] {"987654321", PHONE}) {
                enterPhone(typed);
                nextIntent(Loginphoto.class);
                // The stored phone keeps the form that was typed, not the registered one.
                assertEquals(typed, customer().getString("phone", null));
            }
        }
        // The name and the image come from the last lookup's reply.
        assertEquals("Luis", customer().getString("name", null));
        assertEquals("default.png", customer().getString("imageprofile", null));
        Loginphoto profile = launch(Loginphoto.class, null);
        assertEquals("Luis", ((EditText) profile.findViewById(R.id.input_name)).getText().toString());
        waitForPhoto(profile.findViewById(R.id.img_user));
    }

    @Test
    public void wrongSmsCodeShowsCodigoIncorrecto() {
        Verify_phone verify = smsCheck();
        // Three digits of a six-digit code leave three missing.
        typeCode(verify, "123");
        assertEquals("Faltan 3 dígitos", codeError(verify).toString());
        String code = sentCode();
        // Keeps the first five digits and raises the sixth by one modulo 10, so the code has full
        // length yet is wrong. For a last digit 9 this gives 0.
        typeCode(verify, code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10));
        waitUntil(() -> codeError(verify) != null && codeError(verify).toString().equals("Código Incorrecto"));
        // A wrong code also empties the field.
        assertEquals("", ((EditText) verify.findViewById(R.id.editTextCode)).getText().toString());
        assertNothingStarted();
        // "Enviar SMS" goes back to the phone entry with the number, and the countdown stops
        verify.findViewById(R.id.textView3).performClick();
        // The intent that starts Login3 carries the number back, so launching with it shows PHONE
        // in the field.
        Login3 login = launch(Login3.class, nextIntent(Login3.class));
        assertEquals(PHONE, ((EditText) login.findViewById(R.id.editTextNumero)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void countdownOverStoresVerifySmsNo() {
        smsCheck();
        // 22 seconds without a code ends the countdown. The screen still opens Loginphoto but
        // records verify_sms "no".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(22));
        nextIntent(Loginphoto.class);
        assertEquals("no", customer().getString("verify_sms", null));
        assertEquals("+593987654321", customer().getString("phone", null));
    }

    @Test
    public void emptyNameIsRefused() {
        customer().edit().putString("phone", PHONE).commit();
        Loginphoto profile = launch(Loginphoto.class, null);
        EditText name = profile.findViewById(R.id.input_name);
        // Whitespace alone counts as an empty name.
        name.setText("   ");
        profile.findViewById(R.id.btn_continue).performClick();
        assertEquals("Ingrese su nombre", name.getError().toString());
        assertNothingStarted();
        assertTrue(backend.requests().isEmpty());
    }

    @Test
    public void otherReplyTypeShowsTheServerMessage() {
        // The backend has no customer with id 77. The reply's message is shown in a dialog and no
        // screen starts.
        signedIn("77");
        launch(Splash.class, null);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Cliente no encontrado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void networkErrorOrAnUnreadableReplyInSplashOpensHome() throws Exception {
        signedIn("1");
        // With the backend stopped the request fails outright, and Splash falls back to
        // RequestStart.
        backend.stop();
        HttpServer broken = null;
        try {
            launch(Splash.class, null);
            nextIntent(RequestStart.class);

            // a server that answers with an error page instead of JSON
            broken = HttpServer.create(new InetSocketAddress("127.0.0.1", Backend.DEFAULT_HTTP_PORT), 0);
            broken.createContext("/", exchange -> {
                byte[] page = "<b>Warning</b>: servicio no disponible".getBytes();
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            broken.start();
            launch(Splash.class, null);
            nextIntent(RequestStart.class);
        } finally {
            if (broken != null) {
                broken.stop(0);
            }
            // Restarting and reassigning the shared field leaves a running backend for the next
            // tests, whatever happened above.
            backend = Backend.ensureStarted();
        }
    }
}
