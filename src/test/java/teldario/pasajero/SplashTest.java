/*
 * Checks that launching Splash with no customer signed in starts phone entry (Login3) next.
 */
package teldario.pasajero;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest extends AppTestSupport {

    @Test
    public void withNothingStoredSplashOpensPhoneEntry() {
        launch(Splash.class, null);
        assertEquals(Login3.class, followNext().getClass());
    }
}
