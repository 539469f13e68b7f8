package teldario.pasajero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageView;

import com.android.volley.NetworkDispatcher;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.backend.Backend;

/**
 * Runs the app's screens as the system would, against the backend stand-in started in-process.
 */
public abstract class AppTestSupport {

    protected Backend backend;

    @Before
    public void startBackend() {
        backend = Backend.ensureStarted();
        backend.reset();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until done holds; fails after twenty seconds. */
    protected static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until Picasso has put a loaded photo in the view (it batches its results on the clock). */
    protected static void waitForPhoto(ImageView view) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return view.getDrawable() != null && view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
        });
    }

    /** The user grants what the screen last asked for, and the system hands it back; returns the request code. */
    protected static int grantLastRequest(Activity screen) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        return asked.requestCode;
    }

    /** Lets queued replies arrive for a while. */
    /** Volley's network threads alive now: each running request queue holds some. */
    protected static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        Intent start = intent != null ? intent : new Intent(app(), screen);
        return Robolectric.buildActivity(screen, start).setup().get();
    }

    /** The next screen the app started (waiting up to wait ms for a reply to start one), launched; else null. */
    @SuppressWarnings("unchecked")
    protected static Activity followNextOrNull(long wait) {
        Intent[] next = new Intent[1];
        long end = System.currentTimeMillis() + wait;
        waitUntil(() -> {
            next[0] = shadowOf(app()).getNextStartedActivity();
            // a permission request opens the system's dialog, not one of the app's screens
            while (next[0] != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next[0].getAction())) {
                next[0] = shadowOf(app()).getNextStartedActivity();
            }
            return next[0] != null || System.currentTimeMillis() > end;
        });
        if (next[0] == null || next[0].getComponent() == null) {
            return null;
        }
        try {
            return launch((Class<Activity>) Class.forName(next[0].getComponent().getClassName()), next[0]);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next screen the app started; fails when none is started. */
    protected static Activity followNext() {
        Activity next = followNextOrNull(10000);
        if (next == null) {
            throw new AssertionError("no screen was started");
        }
        return next;
    }
}
