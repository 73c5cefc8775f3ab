import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends GameHarness {

    @Test
    public void startsThroughIntroAndTitleToTheMenuAndExits() throws Exception {
        toMainMenu();
        // the cursor wraps from the first entry to Exit the game
        press(UP);
        assertEquals(3, ((Integer) get("mainMenuCursor")).intValue());
        press(FIRE);
        waitForScreen(SCREEN_EXIT);
        press(RIGHT_SOFT);
        waitForScreen(SCREEN_MAIN_MENU);
        press(FIRE);
        waitForScreen(SCREEN_EXIT);
        press(LEFT_SOFT);
        long end = System.currentTimeMillis() + 5000;
        while (JMIDlet.midlet != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull(JMIDlet.midlet);
        assertEquals(false, MIDletBridge.getCurrentMIDlet() instanceof JMIDlet);
    }
}
