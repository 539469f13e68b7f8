/*
 * Opens the chat of an accepted order against the in-process backend and checks the rows it shows,
 * the messages the backend stores and the intents it starts. openChat seeds a customer, an order,
 * the driver's acceptance and any driver messages, then launches the chat as a notification would.
 * Replies arrive asynchronously, so each step waits on the running count of "Response22" log
 * lines, one more per completed reply.
 */
package teldario.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTestSupport {

    /**
     * Set by openChat and read by stored, so stored only works after openChat has run.
     */
    private String orderId;

    /** The chat of a taken order, opened as a chat notification opens it. */
    private ChatActivity openChat(String... driverMessages) {
        String customerId = backend.addCustomer("0991234567", "Ana");
        app().getSharedPreferences("Customer", 0).edit().putString("id", customerId).apply();
        Map<String, String> p = new HashMap<>();
        p.put("customer_id", customerId);
        p.put("customer_start_latitude", "-0.25");
        p.put("customer_start_longitude", "-79.17");
        backend.handle("bookorder", p, null);
        orderId = backend.latestOrderId(customerId);
        backend.accept(orderId, "7", "Juan", "0990000001", "d.png", "ABC-123", "12", "Aveo", "Chevrolet", "taxi", "Coop", 5);
        for (String text : driverMessages) {
            backend.driverMessage(orderId, text);
        }
        Intent intent = new Intent(app(), ChatActivity.class).putExtra("orderId", orderId);
        ChatActivity chat = launch(ChatActivity.class, intent);
        // The first logged reply marks the initial message load as done; later waits expect 2, 3
        // and 4 as each send completes.
        waitUntil(() -> reads() == 1);
        return chat;
    }

    private static int reads() {
        return ShadowLog.getLogsForTag("Response22").size();
    }

    /** Each shown row: its text, prefixed by "> " when it is laid out as the customer's own. */
    private static List<String> rows(Activity chat) {
        RecyclerView list = chat.findViewById(R.id.chat_lv);
        // An unspecified measure and a 100000-pixel-tall layout make the list bind a holder for
        // every item, so findViewHolderForAdapterPosition does not return null for rows that would
        // be off-screen.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 100000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            LinearLayout row = (LinearLayout) list.findViewHolderForAdapterPosition(i).itemView;
            TextView text = row.findViewById(R.id.text);
            // A row without the text view is the placeholder of an empty chat, whose words sit in
            // tv_message instead, as "No tienes Mensajes" in the empty-chat test.
            if (text == null) {
                rows.add(((TextView) row.findViewById(R.id.tv_message)).getText().toString());
            } else {
                // Right horizontal gravity marks the customer's own messages, so a sent "Voy
                // bajando" reads "> Voy bajando".
                boolean own = (row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
                rows.add((own ? "> " : "") + text.getText());
            }
        }
        return rows;
    }

    private List<String> stored() {
        return backend.chat(orderId).stream().map(m -> m.sender + ": " + m.message).collect(Collectors.toList());
    }

    @Test
    public void chatFromItsNotificationShowsBothSidesAndSendsTypedText() {
        ChatActivity chat = openChat("Ya llego", "Estoy afuera");
        assertEquals(Arrays.asList("Ya llego", "Estoy afuera"), rows(chat));

        EditText input = chat.findViewById(R.id.message);
        input.setText("  Voy bajando ");
        chat.findViewById(R.id.send).performClick();
        // The second reply is the send; the input "  Voy bajando " is stored and shown without its
        // surrounding spaces.
        waitUntil(() -> reads() == 2);
        assertEquals(Arrays.asList("driver: Ya llego", "driver: Estoy afuera", "customer: Voy bajando"), stored());
        assertEquals("", input.getText().toString());
        assertEquals(Arrays.asList("Ya llego", "Estoy afuera", "> Voy bajando"), rows(chat));

        app().getSharedPreferences("Customer", 0).edit().putString("ratting_phone", "0990000001").apply();
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        chat.findViewById(R.id.imagecall).performClick();
        // The call button dials the number saved under ratting_phone, so that preference and the
        // CALL_PHONE grant are set before the click.
        assertEquals("tel:0990000001", shadowOf(chat).getNextStartedActivity().getDataString());

        chat.onBackPressed();
        assertEquals(RequestOrder.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void emptyChatBlankTextQuickRepliesAndTheSpokenReply() {
        ChatActivity chat = openChat();
        assertEquals(Arrays.asList("No tienes Mensajes"), rows(chat));

        // a blank input sends no text: the microphone starts the Spanish speech recogniser
        ((EditText) chat.findViewById(R.id.message)).setText("   ");
        chat.findViewById(R.id.send).performClick();
        ShadowActivity.IntentForResult listen = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.intent.getAction());
        assertEquals(100, listen.requestCode);
        assertEquals("es", listen.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Gives a send that was queued by mistake time to reach the backend before checking that
        // none arrived.
        settle(300);
        assertTrue(backend.requests("send_message_customer_to_driver").isEmpty());

        chat.findViewById(R.id.btns1).performClick();
        // While a quick reply is in flight only its own button is disabled; once both replies are
        // stored all buttons are enabled again.
        assertFalse(chat.findViewById(R.id.btns1).isEnabled());
        assertTrue(chat.findViewById(R.id.btns2).isEnabled());
        chat.findViewById(R.id.btns4).performClick();
        waitUntil(() -> reads() == 3);
        assertTrue(chat.findViewById(R.id.btns1).isEnabled());
        assertTrue(chat.findViewById(R.id.btns4).isEnabled());
        assertTrue(stored().containsAll(Arrays.asList("customer: ¿En qué tiempo llega?", "customer: Muchas gracias")));

        Intent spoken = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("Estoy en la esquina", "esto es la esquina")));
        // Only the first recognised phrase is sent and shown; the alternative is ignored.
        shadowOf(chat).receiveResult(listen.intent, Activity.RESULT_OK, spoken);
        waitUntil(() -> reads() == 4);
        // Index 2 comes after the two quick replies, so the spoken reply is the third stored
        // message and the third row.
        assertEquals("customer: Estoy en la esquina", stored().get(2));
        assertEquals("> Estoy en la esquina", rows(chat).get(2));
    }
}
