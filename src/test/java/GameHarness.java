import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode (large device, record store in memory) and
 * plays it through the canvas as a player does. Surefire gives each test class a fresh JVM, so
 * each class starts the game once, from the loading screen.
 */
public abstract class GameHarness {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    static final int SCREEN_GAME = 0;
    static final int SCREEN_INTRO = 1;
    static final int SCREEN_TITLE = 2;
    static final int SCREEN_MAIN_MENU = 3;
    static final int SCREEN_HELP = 6;
    static final int SCREEN_ABOUT = 7;
    static final int SCREEN_PAUSE_MENU = 8;
    static final int SCREEN_EXIT = 11;
    static final int SCREEN_PAUSED = 12;
    static final int SCREEN_WIN = 14;
    static final int SCREEN_FAIL = 15;
    static final int SCREEN_SHOP = 18;
    static final int SCREEN_STAGE_SELECT = 19;
    static final int SCREEN_SAVE_SLOT = 21;
    static final int SCREEN_ARMY_CHOOSE = 22;
    static final int SCREEN_ARMY_CUSTOMIZE = 23;
    static final int SCREEN_EQUIP = 24;
    static final int SCREEN_UPGRADE = 25;
    static final int SCREEN_TUTORIAL_PROMPT = 26;
    static final int SCREEN_ENDING = 28;

    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "JMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (!(Display.getDisplay(JMIDlet.midlet).getCurrent() instanceof GameCanvas)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not start");
            }
            Thread.sleep(20);
        }
        canvas = (GameCanvas) Display.getDisplay(JMIDlet.midlet).getCurrent();
    }

    /**
     * Holds the key until a frame has taken it (or a box has cleared the keys) and lets it go.
     */
    static void press(int keyCode) throws Exception {
        onEventThread(() -> canvas.keyPressed(keyCode));
        waitFor("the key taken", () -> (Integer) get("keysHeld") != 0 || (Integer) get("keysDown") == 0);
        onEventThread(() -> canvas.keyReleased(keyCode));
    }

    /**
     * Runs the event on the event thread, between frames, as the phone delivers key and pointer
     * events, and waits until it has run.
     */
    static void onEventThread(Runnable event) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(JMIDlet.midlet).callSerially(() -> {
            event.run();
            done.countDown();
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread is stuck");
        }
    }

    static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static int num(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    static Object[] units(String list) throws Exception {
        return ((Vector) get(list)).toArray();
    }

    /**
     * On the upgrade screen a level-up opened, picks the first upgrade.
     */
    static void pickUpgrade() throws Exception {
        if (screen() == SCREEN_UPGRADE) {
            canvas.keyReleased(RIGHT);
            press(FIRE);
        }
    }

    static int screen() throws Exception {
        return ((Integer) get("screenState")).intValue();
    }

    static void waitForScreen(int screen) throws Exception {
        waitFor("screen " + screen, () -> screen() == screen);
        Thread.sleep(120);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what);
            }
            Thread.sleep(2);
        }
    }

    /**
     * A new profile without the tutorial in stage 0, paused with the field cleared and no more
     * enemies coming.
     */
    static void enterQuietStage() throws Exception {
        newProfile(false);
        playStage();
        hold();
        set("spawnTimer", Integer.MAX_VALUE);
    }

    static Animation anim(String path) throws Exception {
        Animation anim = new Animation();
        anim.load(path + ".anim", Image.createImage(path + ".png"));
        return anim;
    }

    /**
     * Pauses the game and clears the field of all but the two type-99 units.
     */
    static void hold() throws Exception {
        canvas.pauseGame();
        waitForScreen(SCREEN_PAUSED);
        String[] lists = {"allyUnits", "enemyUnits", "frontUnits", "behindUnits"};
        for (int i = 0; i < lists.length; i++) {
            Vector units = (Vector) get(lists[i]);
            for (int j = units.size() - 1; j >= 0; j--) {
                if (((Unit) units.elementAt(j)).type != 99) {
                    units.removeElementAt(j);
                }
            }
        }
    }

    static void go() throws Exception {
        set("screenState", SCREEN_GAME);
    }

    /**
     * A unit placed on the field at x, with hp as its full hp.
     */
    static Unit unit(int side, int type, int x, int hp) throws Exception {
        Unit unit = new Unit(side, type);
        unit.x = x;
        unit.hp = unit.maxHp = hp;
        ((Vector) get(side == 0 ? "allyUnits" : "enemyUnits")).addElement(unit);
        ((Vector) get("frontUnits")).addElement(unit);
        return unit;
    }

    /**
     * Start job: loading, the intro skipped with [0], the title's "press any key", the main menu.
     */
    static void toMainMenu() throws Exception {
        waitForScreen(SCREEN_INTRO);
        press('0');
        waitForScreen(SCREEN_TITLE);
        press(FIRE);
        waitForScreen(SCREEN_MAIN_MENU);
    }

    /**
     * Start the game, open a blank save slot and answer "Need to watch help?"; ends on the army
     * screen of the new profile.
     */
    static void newProfile(boolean help) throws Exception {
        toMainMenu();
        press(FIRE);
        waitForScreen(SCREEN_SAVE_SLOT);
        press(FIRE);
        waitForScreen(SCREEN_TUTORIAL_PROMPT);
        press(help ? FIRE : RIGHT_SOFT);
        waitForScreen(SCREEN_ARMY_CHOOSE);
    }

    /**
     * From the army screen of a profile without the tutorial: army 0 into the first slot, on to the
     * equip screen and the stage select, and the selected stage loads.
     */
    static void playStage() throws Exception {
        press(FIRE);
        press(FIRE);
        press(LEFT_SOFT);
        waitForScreen(SCREEN_EQUIP);
        press(LEFT_SOFT);
        waitForScreen(SCREEN_STAGE_SELECT);
        press(FIRE);
        waitForScreen(SCREEN_GAME);
    }

    /**
     * A GameCanvas field, static or of the running canvas, whatever its access.
     */
    static Object get(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    static void set(String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(canvas, value);
    }
}
