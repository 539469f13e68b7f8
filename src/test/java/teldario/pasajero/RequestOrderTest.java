/*
 * Drives the trip screen (RequestOrder) under Robolectric against the test backend. Each test
 * signs in and requests a taxi through the RequestStartTest helpers, then changes the order on the
 * backend or ticks the clock, and calls fetchLastOrder to stand for what the app would be told. It
 * then waits on the main looper for the expected layout, alert or dialog, and reads the backend's
 * record of requests, statuses and reasons to see what the app sent.
 */
package teldario.pasajero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static teldario.pasajero.RequestStartTest.home;
import static teldario.pasajero.RequestStartTest.requestTaxi;
import static teldario.pasajero.RequestStartTest.signIn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class RequestOrderTest extends AppTestSupport {

    private void accept(String orderId) {
        // Gives the order a fixed driver: the id "7" is what the driver marker gets tagged with,
        // and the final 5 matches the line "El taxi llegará en 5 minutos" checked in the first
        // test.
        backend.accept(orderId, "7", "Juan Perez", "0991112233", "juan.png", "ABC-123", "12", "Aveo", "Chevrolet",
                "Sedan", "Coop", 5);
    }

    private static boolean shown(RequestOrder trip, int layout) {
        return trip.findViewById(layout).getVisibility() == View.VISIBLE;
    }

    private static void clickAlert(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Without this idle, work posted by the click would still be queued when the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean alertShows(String message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The null check covers the case where no alert has been shown yet. A dismissed alert does
        // not count, and contentEquals compares the String with the dialog's CharSequence message.
        return alert != null && alert.isShowing() && message.contentEquals(shadowOf(alert).getMessage());
    }

    private static void tickUntil(TextView timer, String left) {
        // Advances the clock one simulated second per pass and runs what falls due. 200 passes
        // cover the whole 180 s search, and if the text never appears the assert below fails
        // rather than looping forever.
        for (int i = 0; i < 200 && !timer.getText().toString().contains(left); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(timer.getText().toString().contains(left));
    }

    @Test
    public void aTripFromDriverFoundToRated() {
        String customerId = signIn(backend);
        RequestOrder trip = requestTaxi(home());
        String orderId = backend.latestOrderId(customerId);
        waitForPhoto(trip.findViewById(R.id.img_profile2));
        // the trip screen's drawer lists only the rows it wires
        assertEquals(View.GONE, trip.findViewById(R.id.ll_history).getVisibility());
        assertEquals(View.GONE, trip.findViewById(R.id.ll_favorite).getVisibility());
        accept(orderId);
        trip.fetchLastOrder(); // as the push for a found driver does
        waitUntil(() -> shown(trip, R.id.layout_request_confirm_cancel));
        TextView name = trip.findViewById(R.id.text_driver_name);
        assertEquals("Juan Perez", name.getText().toString());
        waitForPhoto(trip.findViewById(R.id.image_driver));
        // the name, plate and model get the panel's width beside the photo; countdown and arrival minutes show
        View column = (View) name.getParent();
        assertEquals(((View) column.getParent()).getWidth(), column.getRight());
        assertTrue(trip.findViewById(R.id.text_timer_accept_cancel).isShown());
        TextView minutes = trip.findViewById(R.id.text_timer_accept_cancel_taxi_on_the_way);
        assertTrue(minutes.isShown());
        assertEquals("El taxi llegará en 5 minutos", minutes.getText().toString());
        trip.findViewById(R.id.btn_confirm_request).performClick();
        waitUntil(() -> shown(trip, R.id.layout_taxi_on_the_way));
        // Order statuses as these tests see them: 0 while searching, 5 once a driver accepts, 1
        // after the customer confirms, 4 after finishing, and 2 or 9 after the two kinds of
        // cancel.
        assertEquals(1, backend.status(orderId));
        waitForPhoto(trip.findViewById(R.id.image_driver_taxi_on_the_way));

        // the driver's position pushed on the WebSocket places its marker, the next one moves it
        waitUntil(() -> backend.subscriberCount(orderId) > 0);
        backend.driverPosition(orderId, "-0.2500", "-79.1700");
        waitUntil(() -> !trip.markerManager.getMarkers().isEmpty());
        Marker driver = trip.markerManager.getMarkers().get(0);
        // The marker carries the driver id given in accept, and the pushed strings "-0.2500" and
        // "-79.1700" become the LatLng (-0.25, -79.17).
        assertEquals("7", driver.getTag());
        assertEquals(new LatLng(-0.25, -79.17), driver.getPosition());
        backend.driverPosition(orderId, "-0.2510", "-79.1720");
        // The second push must move the same Marker object rather than add another one, which the
        // size check below confirms.
        waitUntil(() -> driver.getPosition().equals(new LatLng(-0.251, -79.172)));
        assertEquals(1, trip.markerManager.getMarkers().size());

        backend.startTrip(orderId);
        // Stands for the push that the trip has started; the call button then turns into the
        // finish button.
        trip.fetchLastOrder();
        Button finish = trip.findViewById(R.id.btn_call_driver);
        waitUntil(() -> "FINALIZAR CARRERA".contentEquals(finish.getText()));
        finish.performClick();
        // Confirming the finish alert ends the trip: the rating dialog appears and the backend
        // holds status 4.
        clickAlert(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.rate1234) != null);
        assertEquals(4, backend.status(orderId));

        // no stars: the hint turns red and nothing is sent
        Dialog rating = ShadowDialog.getLatestDialog();
        waitForPhoto(rating.findViewById(R.id.image));
        rating.findViewById(R.id.btn_rating_send).performClick();
        assertEquals(Color.RED, ((TextView) rating.findViewById(R.id.txt_text)).getCurrentTextColor());
        // Gives a wrongly sent rating time to reach the backend before the check that none
        // arrived.
        settle(300);
        assertTrue(backend.requests("bookorder_customer_rating_to_driver").isEmpty());

        ((RatingBar) rating.findViewById(R.id.rate1234)).setRating(4);
        ((EditText) rating.findViewById(R.id.edt_review)).setText("Muy amable");
        rating.findViewById(R.id.btn_rating_send).performClick();
        assertEquals(RequestStart.class, followNext().getClass());
        assertEquals(4, backend.rating(orderId));
        assertEquals("Muy amable", backend.review(orderId));
    }

    @Test
    public void theWiderSearchesGoOutAtTheComputedSeconds() throws Exception {
        String customerId = signIn(backend);
        RequestOrder trip = requestTaxi(home());
        String orderId = backend.latestOrderId(customerId);
        TextView timer = trip.findViewById(R.id.text_timer_searching);
        // 180 s search, 3 requests, 60 s each: stage 2 with 02:50 left, stage 3 with 02:40 left
        tickUntil(timer, "02:51");
        settle(200);
        assertTrue(backend.requests("bookorder_request_2").isEmpty());
        // the connection drops as stage 2 goes out: retrying sends stage 2 again, not a second order
        backend.stop();
        try {
            // Stage 2 falls due while the backend is down, so its request fails and the app asks
            // the customer to check the connection.
            tickUntil(timer, "02:50");
            waitUntil(() -> alertShows("Por favor verifica tu conexión a Internet"));
            backend.start(Backend.DEFAULT_HTTP_PORT, Backend.DEFAULT_WS_PORT);
            clickAlert(AlertDialog.BUTTON_POSITIVE);
            waitUntil(() -> backend.stage(orderId) == 2);
            // There is still a single bookorder, because the retry resent stage 2 instead of
            // creating a new order.
            assertEquals(1, backend.requests("bookorder").size());
            tickUntil(timer, "02:41");
            settle(200);
            assertTrue(backend.requests("bookorder_request_3").isEmpty());

            // as when the app restarted straight into the trip: home never ran in this process
            Field home = RequestStart.class.getDeclaredField("instance");
            home.setAccessible(true);
            // The field is static, so set takes a null target; storing null leaves the trip screen
            // with no home instance to rely on.
            home.set(null, null);
            accept(orderId); // a driver took the order meanwhile: the stage 3 request is refused
            tickUntil(timer, "02:40");
            // The 5 is the accepted status the backend now reports. Exactly one stage 3 request
            // was sent and refused.
            waitUntil(() -> alertShows("La carrera no está en un estado válido para esta acción (estado actual: 5)"));
            assertEquals(1, backend.requests("bookorder_request_3").size());
            assertTrue(trip.findViewById(R.id.txt_request_order).isEnabled());
        } finally {
            backend.stop(); // started again outside ensureStarted: the next test starts its own
        }
    }

    @Test
    public void cancellingTheSearchOrTheFoundDriverReturnsHomeOnce() {
        String customerId = signIn(backend);
        RequestOrder trip = requestTaxi(home());
        String searching = backend.latestOrderId(customerId);
        trip.findViewById(R.id.btn_cancel_request_start).performClick();
        // Picks the fourth cancel reason in the list, which the backend records as "TOMÉ OTRO
        // TRANSPORTE" with status 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitUntil(() -> backend.status(searching) == 2);
        assertEquals("TOMÉ OTRO TRANSPORTE", backend.rejectReason(searching));
        RequestStart home = (RequestStart) followNext();
        // No further activity was started, so the cancel leads home exactly once.
        assertNull(shadowOf(app()).getNextStartedActivity());

        RequestOrder again = requestTaxi(home);
        String found = backend.latestOrderId(customerId);
        accept(found);
        again.fetchLastOrder();
        waitUntil(() -> shown(again, R.id.layout_request_confirm_cancel));
        // Cancelling after a driver was found asks only yes or no. The reason recorded is "MUCHO
        // TIEMPO" and the order moves to status 9.
        again.findViewById(R.id.btn_cancel_request_end).performClick();
        clickAlert(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> backend.status(found) == 9);
        assertEquals("MUCHO TIEMPO", backend.rejectReason(found));
        assertEquals(RequestStart.class, followNext().getClass());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void withNoDriverTheOrderIsRequestedAgain() {
        String customerId = signIn(backend);
        RequestOrder trip = requestTaxi(home());
        String first = backend.latestOrderId(customerId);
        // The backend gives up on the first order as though no driver answered; fetchLastOrder
        // then makes the app show the retry alert.
        backend.expire(first);
        trip.fetchLastOrder();
        waitUntil(() -> alertShows("Sin respuesta de conductores, ¿deseas solicitar nuevamente el taxi con los mismos datos?"));
        Button retry = trip.findViewById(R.id.txt_request_order);
        assertTrue(shown(trip, R.id.layout_request_start));
        assertEquals("INTENTAR NUEVAMENTE", retry.getText().toString());
        retry.performClick();
        // The retry created a new order and put the screen back into searching.
        waitUntil(() -> !first.equals(backend.latestOrderId(customerId)) && shown(trip, R.id.layout_request_searching));
        String second = backend.latestOrderId(customerId);
        // The second bookorder (index 1) carries the street filled in for the first order, since
        // the retry reuses the same data.
        assertEquals("Av. Quito", backend.requests("bookorder").get(1).params.get("customer_start_street_1"));

        // the driver cancels: the dialog's yes requests it again
        accept(second);
        backend.driverCancel(second);
        trip.fetchLastOrder();
        waitUntil(() -> alertShows("El conductor Canceló la carrera por problemas mécanicos, ¿deseas solicitar nuevamente otro taxi con los mismos datos?"));
        clickAlert(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> !second.equals(backend.latestOrderId(customerId)) && shown(trip, R.id.layout_request_searching));
        assertEquals(0, backend.status(backend.latestOrderId(customerId)));
    }
}
