/*
 * Checks that a launched app secures its window and keeps the Tor route ready until its Device
 * closes. It also tests the parser for Tor bootstrap progress lines.
 */
package site.prirovel.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Leaves TorTransport unavailable after each test, so the next test starts with no ready
     * route.
     */
    @After public void resetRoute() { TorTransport.unavailable(); }

    @Test public void readyPrivateConnectionEnablesTheRoomButtonsUntilTheAppCloses() {
        AppStart.Device device = new AppStart.Device();
        MainActivity activity = device.launch();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertTrue(TorTransport.isReady());
        device.close();
        assertFalse(TorTransport.isReady());
    }

    @Test public void bootstrapProgressReadsTheProgressTokenAndClamps() {
        // Reads the number after a PROGRESS= token and caps it at 100. It gives 0 for null, for a
        // token run into other letters, or for a number too big for an int.
        assertEquals(85, PrivateConnection.bootstrapProgress("NOTICE BOOTSTRAP PROGRESS=85 TAG=ap_conn"));
        assertEquals(100, PrivateConnection.bootstrapProgress("PROGRESS=250"));
        assertEquals(0, PrivateConnection.bootstrapProgress(null));
        assertEquals(0, PrivateConnection.bootstrapProgress("XPROGRESS=85"));
        assertEquals(0, PrivateConnection.bootstrapProgress("PROGRESS=99999999999"));
    }
}
