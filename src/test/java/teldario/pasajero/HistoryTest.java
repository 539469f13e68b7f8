/*
 * Exercises the ride history screen opened from the home drawer, and the history and chat list
 * adapters, against the local test backend. Orders are booked, optionally accepted by a driver and
 * back-dated on the backend before the screen opens. Each month load is awaited by counting
 * "Response" log entries, because replies arrive asynchronously. Row text is read after forcing a
 * layout of the RecyclerView, since view holders exist only for laid-out rows. The last test binds
 * both adapters directly to check that they share one relative-time rule.
 */
package teldario.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import data.model.ChatMessage;
import data.model.HistoryItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import teldario.Adapter.ChatAdapter;
import teldario.Adapter.HistoryAdapter;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTestSupport {

    /**
     * Set by fromHome, or by a test before booking. order reads it for customer_id.
     */
    private String customerId;

    /** Home with a registered customer, as after sign-in; the drawer item opens the screen. */
    private Activity fromHome(int drawerItem, boolean locationGranted) {
        customerId = backend.addCustomer("0991234567", "Ana");
        // apply is enough because SharedPreferences updates the in-memory values at once, and
        // RequestStart reads them in the same process.
        app().getSharedPreferences("Customer", 0).edit().putString("id", customerId).apply();
        if (locationGranted) {
            // Without this grant the history screen shows the permission dialog and fetches
            // nothing, as withoutLocationPermission... checks.
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        Activity home = launch(RequestStart.class, null);
        home.findViewById(drawerItem).performClick();
        return followNext();
    }

    /** An order the stand-in holds, taken by a driver (none when driver is null), created at the given time. */
    private void order(String street, String driver, String plate, String phone, long createdAt) {
        Map<String, String> p = new HashMap<>();
        p.put("customer_id", customerId);
        p.put("customer_start_latitude", "-0.25");
        p.put("customer_start_longitude", "-79.17");
        p.put("customer_start_neighborhood", "Centro");
        p.put("customer_start_street_1", street);
        p.put("customer_start_street_2", "Quito");
        p.put("customer_start_reference", "Tienda");
        backend.handle("bookorder", p, null);
        String id = backend.latestOrderId(customerId);
        if (driver != null) {
            // Only the driver name, phone and plate passed in here are asserted later. The other
            // accept arguments are fixed.
            backend.accept(id, "7", driver, phone, "d.png", plate, "12", "Aveo", "Chevrolet", "taxi", "Coop", 5);
        }
        // Back-dating after booking decides which month's history the order falls into.
        backend.setCreatedAt(id, createdAt);
    }

    private static long at(int year, int month) {
        Calendar c = Calendar.getInstance();
        // clear zeroes every field first, so the current seconds and milliseconds do not leak in.
        // The month is shifted because Calendar months start at 0, so at(y, 12) sets value 11, the
        // 15th of December at 10:00.
        c.clear();
        c.set(year, month - 1, 15, 10, 0);
        return c.getTimeInMillis();
    }

    private static int answers() {
        // The count under this tag rises as replies arrive. click and the tests wait on it.
        return ShadowLog.getLogsForTag("Response").size();
    }

    /** Clicks and waits for the history reply the click asks for. */
    private static void click(Activity screen, int id) {
        int before = answers();
        screen.findViewById(id).performClick();
        // Counting from before the click keeps an earlier reply from being taken for this one.
        waitUntil(() -> answers() > before);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A finger's tap on a row, as the list's touch listener receives it. */
    private static void tap(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.mRecyclerView);
        View child = list.findViewHolderForAdapterPosition(row).itemView;
        // One pixel inside the row's top-left corner, with the up event 50 ms after the down
        // event, reads as a short tap.
        float x = child.getLeft() + 1, y = child.getTop() + 1;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String rowText(Activity screen, int row, int id) {
        RecyclerView list = screen.findViewById(R.id.mRecyclerView);
        // Measuring and laying out at a fixed 1080 by 1920 creates the view holders. Without it,
        // findViewHolderForAdapterPosition can return null after the data changes.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void historyFromTheDrawerListsTheMonthsRidesAndCallsTheDriver() {
        customerId = backend.addCustomer("0991234567", "Ana");
        long now = System.currentTimeMillis();
        // Two rides this month, the first newer by a second. The third is a month back with no
        // driver and must not count now.
        order("Bolivar", "Juan", "ABC-123", "0990000001", now - 1000);
        order("Sucre", "Pedro", "XYZ-9", "0990000002", now - 2000);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        order("Olmedo", null, null, null, at(lastMonth.get(Calendar.YEAR), lastMonth.get(Calendar.MONTH) + 1));

        Activity history = fromHome(R.id.ll_history, true);
        // Waits until the month's reply is bound into the total.
        waitUntil(() -> text(history, R.id.txttotal).equals("Carreras: 2"));
        Calendar today = Calendar.getInstance();
        String[] months = history.getResources().getStringArray(R.array.month_names);
        // The header joins the month_names entry, indexed by the zero-based Calendar month, with
        // the year.
        assertEquals(months[today.get(Calendar.MONTH)] + " " + today.get(Calendar.YEAR), text(history, R.id.txtfecha));
        assertEquals("Juan", rowText(history, 0, R.id.tvName));
        assertEquals("ABC-123", rowText(history, 0, R.id.tvPlate));
        assertEquals(new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(now - 1000)),
                rowText(history, 0, R.id.tvTimestamp));
        // The source line joins neighborhood, street 1 and street 2, then puts the reference on a
        // new line after a space.
        assertEquals("Centro, Bolivar y Quito\n Tienda", rowText(history, 0, R.id.tvSource));
        assertEquals("Pedro", rowText(history, 1, R.id.tvName));

        // CALL_PHONE is granted, so the call icon starts ACTION_CALL directly with the driver
        // phone of the second row.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        RecyclerView list = history.findViewById(R.id.mRecyclerView);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imagecall).performClick();
        Intent call = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:0990000002", call.getAction() + " " + call.getDataString());

        // last month's ride that no driver took: its row, reused from this month's, calls nobody
        click(history, R.id.btnprev);
        // The previous month holds only the ride no driver took.
        waitUntil(() -> text(history, R.id.txttotal).equals("Carreras: 1"));
        assertEquals("", rowText(history, 0, R.id.tvName));
        // One item means the old second row was dropped and not left behind.
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imagecall).performClick();
        assertNull(shadowOf(history).getNextStartedActivity());

        // Going back from history starts RequestStart explicitly.
        history.onBackPressed();
        assertEquals(RequestStart.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void monthsStepOverTheYearsEndsAndAnEmptyMonthSaysSo() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Calendar months are zero-based, so month here runs from 1 to 12.
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        customerId = backend.addCustomer("0991234567", "Ana");
        order("Bolivar", "Juan", "ABC-123", "0990000001", at(year, 12));
        order("Sucre", "Pedro", "XYZ-9", "0990000002", at(year - 1, 12));
        Activity history = fromHome(R.id.ll_history, true);
        // Waits for the first month's reply, so the baseline below is taken after the first load.
        waitUntil(() -> answers() == 1);
        long networkThreads = volleyThreads();

        // Clicks next 13 - month times to reach January of next year. In October that is 3 clicks:
        // November, December, January.
        for (int m = month; m <= 12; m++) {
            click(history, R.id.btnnext);
        }
        assertEquals("Enero " + (year + 1), text(history, R.id.txtfecha));
        assertEquals("Carreras: 0", text(history, R.id.txttotal));
        // An empty month shows a single message row instead of ride rows.
        assertEquals("No hay carreras", rowText(history, 0, R.id.tv_message));
        tap(history, 0); // the empty row does nothing
        assertFalse(history.isFinishing());
        // Reads the latest history request by the reply count, to see the query roll over to month
        // 1 of year + 1.
        Map<String, String> asked = backend.requests("get_history_bookorder_customer").get(answers() - 1).params;
        assertEquals("1", asked.get("month"));
        assertEquals(String.valueOf(year + 1), asked.get("year"));

        // One step back across the year's end reaches the December ride.
        click(history, R.id.btnprev);
        assertEquals("Diciembre " + year, text(history, R.id.txtfecha));
        assertEquals("Carreras: 1", text(history, R.id.txttotal));
        assertEquals("Juan", rowText(history, 0, R.id.tvName));

        // Twelve more steps back land on December of the year before.
        for (int m = 12; m >= 1; m--) {
            click(history, R.id.btnprev);
        }
        assertEquals("Diciembre " + (year - 1), text(history, R.id.txtfecha));
        assertEquals("Carreras: 1", text(history, R.id.txttotal));
        assertEquals("Pedro", rowText(history, 0, R.id.tvName));
        // one request queue served every load
        assertEquals(networkThreads, volleyThreads());
    }

    @Test
    public void withoutLocationPermissionTheDialogAsksForItAndNothingIsFetched() {
        Activity history = fromHome(R.id.ll_history, false);
        // Without location permission the history screen opens this dialog instead of loading.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        settle(300);
        assertTrue(backend.requests("get_history_bookorder_customer").isEmpty());
        dialog.findViewById(R.id.btn_aceptpwd).performClick();
        assertFalse(dialog.isShowing());

        // the user grants it: the month loads
        order("Bolivar", "Juan", "ABC-123", "0990000001", System.currentTimeMillis());
        // The order is booked before the grant, so the load the grant triggers finds it.
        assertEquals(1001, grantLastRequest(history));
        waitUntil(() -> text(history, R.id.txttotal).equals("Carreras: 1"));
    }

    @Test
    public void bothAdaptersTellTheTimeAgoByTheSameRule() {
        // All ages are taken from one shared now, so rows sit just either side of each boundary: a
        // minute before or after one and two days, or an hour past 30, 62, 360 and 730 days.
        long now = System.currentTimeMillis(), hour = 3600000L, day = 24 * hour;
        long[] ages = {hour, day - 60000, day + 60000, 2 * day - 60000, 2 * day + 60000, 29 * day, 30 * day + hour,
                62 * day + hour, 359 * day, 360 * day + hour, 730 * day + hour};
        // null marks ages under a day, which show the clock time and are filled below. 359 days
        // gives 11 months and 360 days one year, so months step every 30 days and years every 360.
        String[] expected = {null, null, "ayer", "ayer", "2 días atrás", "29 días atrás", "hace un mes",
                "hace 2 meses", "hace 11 meses", "hace un año", "hace 2 años"};
        List<HistoryItem> rides = new ArrayList<>();
        List<ChatMessage> messages = new ArrayList<>();
        for (int i = 0; i < ages.length; i++) {
            if (expected[i] == null) {
                expected[i] = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(now - ages[i]));
            }
            HistoryItem ride = new HistoryItem();
            ride.setDriverName("null");
            ride.setVehiclePlate("null");
            ride.setStartNeighborhood("null");
            ride.setDriverPhone("null");
            ride.setCreatedAt(now - ages[i]);
            rides.add(ride);
            ChatMessage message = new ChatMessage();
            message.setSender("driver");
            message.setCreatedAt(now - ages[i]);
            messages.add(message);
        }
        // The activity is only created. It supplies the context and the RecyclerView that the
        // adapters inflate rows into.
        OrderHistory screen = org.robolectric.Robolectric.buildActivity(OrderHistory.class).create().get();
        RecyclerView list = screen.findViewById(R.id.mRecyclerView);
        RecyclerView.Adapter<BindableViewHolder> history = new HistoryAdapter(list, screen, rides);
        RecyclerView.Adapter<BindableViewHolder> chat = new ChatAdapter(list, screen, messages);
        // Both adapters must give the same text for every age.
        for (int i = 0; i < ages.length; i++) {
            assertEquals(expected[i], bound(history, list, i, R.id.tvTimestamp));
            assertEquals(expected[i], bound(chat, list, i, R.id.timestamp));
        }

        // built without a list, clearing keeps the one empty row
        HistoryAdapter noRides = new HistoryAdapter(list, screen, null);
        ChatAdapter noMessages = new ChatAdapter(list, screen, null);
        noRides.clearItems();
        noMessages.clearItems();
        assertEquals(2, noRides.getItemCount() + noMessages.getItemCount());
    }

    private static String bound(RecyclerView.Adapter<BindableViewHolder> adapter, RecyclerView list, int row, int id) {
        // Creates and binds a holder through the adapter's public methods, so any row can be read
        // without the list laying it out.
        BindableViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(row));
        adapter.bindViewHolder(holder, row);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }
}
