import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest extends GameHarness {

    @Test
    public void startsThroughIntroAndTitleToTheMenuPausesAndExits() throws Exception {
        toMainMenu();
        // the phone pauses the MIDlet: the game waits for a key, and shows again on start
        MIDletAccess access = MIDletBridge.getMIDletAccess(JMIDlet.midlet);
        access.pauseApp();
        waitForScreen(SCREEN_PAUSED);
        access.startApp();
        // the canvas is shown again once the event thread has taken the startApp's setCurrent
        onEventThread(() -> { });
        assertEquals(canvas, Display.getDisplay(JMIDlet.midlet).getCurrent());
        assertEquals(SCREEN_PAUSED, screen());
        press(FIRE);
        waitForScreen(SCREEN_MAIN_MENU);
        // the cursor wraps from the first entry to Exit the game
        press(UP);
        assertEquals(3, num("mainMenuCursor"));
        press(FIRE);
        waitForScreen(SCREEN_EXIT);
        press(RIGHT_SOFT);
        waitForScreen(SCREEN_MAIN_MENU);
        press(FIRE);
        waitForScreen(SCREEN_EXIT);
        press(LEFT_SOFT);
        waitFor("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof JMIDlet));
    }
}
