/*
 * Checks the animation data and Sprite playback on their own, then plays through every screen of
 * the running game. A class rule installs the Tee streams before the harness starts the game, so
 * everything printed lands in console. The waitFor declared here hides the harness's version only
 * for calls made in this class. Harness methods such as press and waitForScreen still use the
 * harness's waitFor, which is why pressTo is used to check for exceptions after screen changes.
 * Test a needs no game state, so test b begins on the intro.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.microedition.lcdui.Image;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpriteTest extends GameHarness {

    /**
     * Shared by both Tee streams and assertNoException, each synchronizing on it.
     */
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    /** Copies System.out and System.err into console from before the game starts. */
    @ClassRule
    public static final ExternalResource capture = new ExternalResource() {
        // The previous streams are wrapped, so output still reaches the real console.
        protected void before() {
            System.setOut(new Tee(System.out));
            System.setErr(new Tee(System.err));
        }
    };

    static class Tee extends PrintStream {
        Tee(PrintStream to) {
            super(to, true);
        }

        /**
         * Bytes written through this overload go to console first, then to the wrapped stream.
         */
        public void write(byte[] b, int off, int len) {
            synchronized (console) {
                console.write(b, off, len);
            }
            super.write(b, off, len);
        }
    }

    /**
     * The alpha byte is masked off, so results compare as 0xRRGGBB.
     */
    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void a_animationsLoadAndSpritesPlayTheirActions() throws Exception {
        // each .anim fits its image and has the actions its callers set
        Path dir = Paths.get(getClass().getResource("/res").toURI());
        List<Path> anims = Files.walk(dir).filter(f -> f.toString().endsWith(".anim")).collect(Collectors.toList());
        assertTrue(anims.size() > 40);
        for (Path file : anims) {
            // Backslashes are turned into slashes for Windows paths. The image name swaps _anm for
            // _img and .anim for .png, e.g. /res/player_anm.anim gives /res/player_img.png.
            String path = "/res/" + dir.relativize(file).toString().replace('\\', '/');
            Image image = Image.createImage(path.replace("_anm", "_img").replace(".anim", ".png"));
            Animation animation = new Animation();
            animation.load(path, image);
            // Player and castle animations need at least 3 actions, numbered army and enemy
            // animations and the emote need 4, and all others need 1.
            int needed = path.matches(".*/(player_anm|castle.*)\\.anim") ? 3
                    : path.matches(".*/(emote|army/\\d+|enemy/\\d+)\\.anim") ? 4 : 1;
            assertTrue(path, animation.actions.length >= needed);
            for (int[][] action : animation.actions) {
                assertTrue(path, action.length > 0);
                for (int[] f : action) {
                    // A frame is x, y, width, height and anchor x, y; the anchor must not exceed
                    // the size, and the rectangle must lie inside the image.
                    assertTrue(path, f[0] >= 0 && f[1] >= 0 && f[2] > 0 && f[3] > 0 && f[4] <= f[2] && f[5] <= f[3]
                            && f[0] + f[2] <= image.getWidth() && f[1] + f[3] <= image.getHeight());
                }
            }
        }

        Animation hero = new Animation();
        hero.load("/res/player_anm.anim", Image.createImage("/res/player_img.png"));
        int castFrames = hero.actions[2].length;
        assertTrue("the cast fires at frame 4", castFrames >= 5);
        Sprite sprite = new Sprite();
        sprite.animation = hero;
        // Round 0 starts the cast by setAction and round 1 by reset(); both start at frame 0.
        // After step i the frame is i % castFrames, so only the last step wraps to 0 and sets
        // finished.
        for (int round = 0; round < 2; round++) {
            if (round == 0) {
                sprite.setAction(2);
            } else {
                sprite.reset();
            }
            for (int i = 1; i <= castFrames; i++) {
                assertFalse(sprite.isFinished());
                sprite.nextFrame();
                assertEquals(i % castFrames, sprite.getFrame());
            }
            assertTrue("played through", sprite.isFinished());
            // One more step goes to frame 1, and calling setAction with the running action neither
            // restarts it nor clears finished.
            sprite.nextFrame();
            sprite.setAction(2);
            assertTrue("the same action plays on", sprite.isFinished() && sprite.getFrame() == 1);
        }
        sprite.setAction(1);
        assertFalse("another action starts afresh", sprite.isFinished() || sprite.getFrame() != 0);

        // mirroring flips the frame about its anchor: 10x6, anchor (2, 5), blue, red top left
        int[] pixels = new int[60];
        java.util.Arrays.fill(pixels, 0xff0000ff);
        pixels[0] = 0xffff0000;
        Animation box = new Animation();
        box.image = Image.createRGBImage(pixels, 10, 6, false);
        // One action with one frame covering the whole image, anchored at (2, 5).
        box.actions = new int[][][] {{{0, 0, 10, 6, 2, 5}}};
        Sprite boxSprite = new Sprite();
        boxSprite.animation = box;
        for (int mirror = 0; mirror < 4; mirror++) {
            boolean mx = (mirror & 1) != 0;
            boolean my = (mirror & 2) != 0;
            // A fresh mutable MIDP image starts white, which the edge check relies on.
            Image img = Image.createImage(240, 320);
            boxSprite.draw(img.getGraphics(), 100, 100, mx, my);
            // Unmirrored, the frame lands at 100 − 2 = 98, 100 − 5 = 95. Mirrored, the anchor
            // counts from the far side: 100 − (10 − 2) = 92 and 100 − (6 − 5) = 99.
            int left = mx ? 92 : 98;
            int top = my ? 99 : 95;
            int redX = mx ? left + 9 : left;
            int redY = my ? top + 5 : top;
            String what = "mirror " + mirror;
            assertEquals(what, 0xff0000, rgb(img, redX, redY));
            // Point-reflecting the red pixel through the frame's centre gives the opposite corner,
            // which must be blue.
            assertEquals(what, 0x0000ff, rgb(img, 2 * left + 9 - redX, 2 * top + 5 - redY));
            // The AND of the four pixels just outside each edge is 0xffffff only if all four are
            // white, so nothing was drawn outside the frame.
            assertEquals(what, 0xffffff, rgb(img, left - 1, top) & rgb(img, left + 10, top + 5) & rgb(img, left, top - 1)
                    & rgb(img, left, top + 6));
        }
    }

    /** Fails first on any exception printed so far. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // On a timeout, a printed exception is reported first, since it is the likelier
                // cause.
                assertNoException();
                throw new AssertionError("waited for " + what + " on screen " + screen());
            }
            Thread.sleep(10);
        }
        // This check also runs when the condition holds, so an exception fails the wait that came
        // right after it.
        assertNoException();
    }

    static void pressTo(int key, int screen) throws Exception {
        press(key);
        waitFor("screen " + screen, () -> screen() == screen);
        Thread.sleep(100);
    }

    static void assertNoException() {
        synchronized (console) {
            String output = console.toString();
            // The message shows 40 characters before the first "Exception" and 300 after it,
            // clipped to the output: at 10 it is characters 0 to 310.
            int at = output.indexOf("Exception");
            assertTrue(output.substring(Math.max(0, at - 40), Math.min(output.length(), at + 300)), at < 0);
        }
    }

    /** Plays every screen of the jobs; a missing resource prints an exception (loadImage, paint). */
    @Test
    public void b_everyScreenOpensWithItsResources() throws Exception {
        waitForScreen(SCREEN_INTRO);
        // each phase plays until its art and text are up, then skips to its fade-out
        int[][] phases = {{15, 120}, {35, 225}, {75, 225}, {90, 150}};
        for (int phase = 0; phase < 4; phase++) {
            int p = phase;
            // Phase 0, for example, waits past a screenTimer of 15 and then jumps to 120.
            waitFor("intro phase " + p, () -> num("introPhase") == p && num("screenTimer") > phases[p][0]);
            set("screenTimer", phases[p][1]);
        }
        waitFor("the title", () -> screen() == SCREEN_TITLE);
        pressTo(FIRE, SCREEN_MAIN_MENU);
        // The menu cursor stays where it was: one DOWN from the top opens help, the next opens
        // about, and UP twice goes back to the first item.
        press(DOWN);
        pressTo(FIRE, SCREEN_HELP);
        pressTo(RIGHT_SOFT, SCREEN_MAIN_MENU);
        press(DOWN);
        pressTo(FIRE, SCREEN_ABOUT);
        pressTo(RIGHT_SOFT, SCREEN_MAIN_MENU);
        press(UP, 2);
        pressTo(FIRE, SCREEN_SAVE_SLOT);
        pressTo(FIRE, SCREEN_TUTORIAL_PROMPT);
        pressTo(RIGHT_SOFT, SCREEN_ARMY_CHOOSE);
        // previews of all nine armies
        pressTo(RIGHT_SOFT, SCREEN_ARMY_CUSTOMIZE);
        // On a three-wide grid these moves visit cells 0, 1, 2, 5, 4, 3, 6, 7, 8, and the cursor
        // ending at 8 confirms that route.
        for (int key : new int[] {RIGHT, RIGHT, DOWN, LEFT, LEFT, DOWN, RIGHT, RIGHT}) {
            press(key);
        }
        assertEquals(8, num("armyUpgradeCursor"));
        pressTo(RIGHT_SOFT, SCREEN_ARMY_CHOOSE);
        // Two fires put army 0 into the first slot, so continuing to the equip screen is allowed.
        press(FIRE);
        press(FIRE);
        pressTo(LEFT_SOFT, SCREEN_EQUIP);
        assertTrue("the staff shows its level badge", ((int[][]) get("equippedItems"))[0][1] > 0);
        pressTo(RIGHT_SOFT, SCREEN_SHOP);
        pressTo(RIGHT_SOFT, SCREEN_EQUIP);
        pressTo(LEFT_SOFT, SCREEN_STAGE_SELECT);
        // all four maps, then back to stage 1
        press(RIGHT, 9);
        assertEquals(18, num("stageIndex"));
        press(LEFT, 9);
        pressTo(FIRE, SCREEN_GAME);

        set("energyRaw", 4000);
        press('1');
        waitFor("a summon", () -> ((Vector<?>) get("allyUnits")).size() > 1);
        set("manaRaw", 4000);
        press('7');
        waitFor("the skill effect", () -> ((Vector<?>) get("skillEffects")).size() > 0);
        waitFor("the cast to end", () -> ((Vector<?>) get("skillEffects")).isEmpty() && num("heroAction") == 0);
        set("experience", 1000L);
        waitFor("the level-up", () -> screen() == SCREEN_UPGRADE);
        pressTo(FIRE, SCREEN_GAME);
        pressTo(RIGHT_SOFT, SCREEN_PAUSED);
        pressTo(FIRE, SCREEN_GAME);
        pressTo(LEFT_SOFT, SCREEN_PAUSE_MENU);
        pressTo(FIRE, SCREEN_GAME);
        set("castleHp", num("castleHpMax") / 2);
        waitFor("the wave", () -> num("waveState") == 1);
        Thread.sleep(1000);
        set("castleHp", 0);
        // the fallen enemies may pay for another level-up first
        waitFor("the win screen", () -> {
            if (screen() == SCREEN_UPGRADE) {
                press(FIRE);
            }
            return screen() == SCREEN_WIN;
        });
        pressTo(FIRE, SCREEN_ARMY_CHOOSE);

        assertNoException();
    }
}
