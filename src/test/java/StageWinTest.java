/*
 * Plays a tutorial profile through in order: the tutorial stage, a win on stage 0 by summoning and
 * breaking the castle, the way back to the army screen with a restocked shop, the boss stage at
 * index 5 and stage 23's ending. The methods run in name order, a_ to e_, because each starts from
 * the game state the one before left behind. The helpers wrap GameHarness waits so that a level-up
 * screen opened by a kill is resolved on every poll, and so that message boxes are closed with
 * fire. State is read and written through get, num and set and through GameCanvas's statics while
 * the frame thread keeps running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 6 on a profile with the tutorial: the tutorial stage, stage 0 played to the win, the way
 * on to the army screen, a boss stage and the last stage's ending. Each step builds on the last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageWinTest extends GameHarness {

    /** Waits for the check, picking the first upgrade whenever a kill levels the hero up. */
    private static void waitPicking(String what, Callable<Boolean> check) throws Exception {
        // pickUpgrade runs before every check, so an upgrade screen that opens in the middle of a
        // wait is answered and the game can go on towards the awaited state.
        waitFor(what, () -> {
            pickUpgrade();
            return check.call();
        });
    }

    /** Presses fire while a message box is open, until none opens for a while. */
    private static void closeBoxes() throws Exception {
        // The deadline moves 600 ms ahead after each press, so the loop ends only after 600 ms
        // pass with no box shown, and boxes that open one after another are all closed.
        for (long end = System.currentTimeMillis() + 600; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if ((Boolean) get("messageBoxShown")) {
                press(FIRE);
                end = System.currentTimeMillis() + 600;
            }
        }
    }

    /**
     * Waits for a box showing exactly this text, then presses fire as long as that same text is
     * still shown, so it returns once the box has closed or moved on to the next message.
     */
    private static void readOn(String text) throws Exception {
        waitPicking(text, () -> (Boolean) get("messageBoxShown") && text.equals(get("messageText")));
        while ((Boolean) get("messageBoxShown") && text.equals(get("messageText"))) {
            press(FIRE);
        }
    }

    /** The frame thread adds regen to energyRaw: set it until a frame has seen it. */
    private static void fillEnergy() throws Exception {
        // 1600 raw is 40 energy, 40 raw per point: a squire's 10 energy costs 400 raw, leaving
        // 1200, plus at most 80 of regen before the check.
        waitPicking("full energy", () -> {
            GameCanvas.energyRaw = 1600;
            return num("energy") >= 40;
        });
    }

    private static void walkRightTo(int x) throws Exception {
        // The key is pressed again on every poll so the hero keeps walking, and it is released
        // only after the wait ends.
        waitPicking("hero at " + x, () -> {
            canvas.keyPressed(RIGHT);
            return GameCanvas.heroX >= x;
        });
        canvas.keyReleased(RIGHT);
    }

    @Test
    public void a_tutorialStageHasNoEnemiesAndReadsOn() throws Exception {
        // true gives the profile the tutorial. The fire and left-soft presses step through the
        // menus to the equip screen and then into the stage, and closeBoxes clears the tutorial
        // messages that each screen opens.
        newProfile(true);
        closeBoxes();
        press(FIRE);
        press(FIRE);
        closeBoxes();
        press(LEFT_SOFT);
        waitForScreen(SCREEN_EQUIP);
        closeBoxes();
        press(FIRE);
        press(FIRE);
        closeBoxes();
        press(LEFT_SOFT);
        waitForScreen(SCREEN_GAME);
        assertEquals(0, GameCanvas.stageIndex);
        String[] texts = (String[]) get("tutorialTexts");
        readOn(texts[8]);
        readOn(texts[9]);
        // the next message waits until the hero has walked
        Thread.sleep(500);
        assertFalse((Boolean) get("messageBoxShown"));
        canvas.keyPressed(RIGHT);
        waitPicking("walk message", () -> texts[10].equals(get("messageText")));
        canvas.keyReleased(RIGHT);
        assertTrue(GameCanvas.heroX > 80);
        readOn(texts[10]);
        // and the one after until a summon
        fillEnergy();
        Thread.sleep(500);
        assertFalse((Boolean) get("messageBoxShown"));
        // The first summon key adds a squire beside the hero's own entry, so allyUnits holds 2.
        press('1');
        assertEquals(2, units("allyUnits").length);
        for (int i = 11; i < 14; i++) {
            // only the castle's unit while the tutorial runs
            assertEquals(1, units("enemyUnits").length);
            readOn(texts[i]);
        }
        readOn(texts[14]);
        waitPicking("tutorial over", () -> !(Boolean) get("tutorialActive"));
        // Only after tutorialActive goes false do enemies beyond the castle's one appear.
        waitPicking("an enemy", () -> units("enemyUnits").length > 1);
    }

    @Test
    public void b_summonBringsTheCastleDownAndWins() throws Exception {
        walkRightTo(500);
        int[] cooldowns = (int[]) get("unitCooldowns");
        // The summon key is taken by the upgrade screen while a level-up is pending, so the wait
        // also needs none coming.
        waitPicking("cooldown over, no level-up coming", () -> cooldowns[0] == 0 && !(Boolean) get("levelUpPending"));
        fillEnergy();
        int allies = units("allyUnits").length;
        press('1');
        Object[] now = units("allyUnits");
        assertEquals(allies + 1, now.length);
        // squire: 10 energy (x40 raw), 3000 ms cooldown
        assertTrue(GameCanvas.energyRaw >= 1200 && GameCanvas.energyRaw < 1280);
        assertTrue(cooldowns[0] > 0 && cooldowns[0] <= 3000);
        press('1');
        // A second press while the cooldown runs adds no unit.
        assertEquals(allies + 1, units("allyUnits").length);
        Unit ally = (Unit) now[now.length - 1];
        int x = ally.x;
        waitPicking("the ally walks", () -> ally.x > x + 10);
        waitPicking("the castle is hit", () -> GameCanvas.castleHp < 1200 && num("castleShake") > 0);
        // With 600 of the 1200 checked above, the wave starts (waveState 1) and brings at least 11
        // enemies.
        GameCanvas.castleHp = 600;
        waitPicking("the wave", () -> num("waveState") == 1);
        assertTrue(units("enemyUnits").length >= 11);
        GameCanvas.castleHp = 0;
        waitPicking("the win", () -> screen() == SCREEN_WIN);
        assertEquals(2, num("waveState"));
        int stars = num("starRating");
        int seconds = num("playSeconds");
        // Example: 100 seconds of play is over 90 and at most 150, so 2 stars.
        assertEquals(seconds <= 90 ? 3 : seconds <= 150 ? 2 : 1, stars);
        assertEquals(stars, ((int[]) get("stageStars"))[0]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore("mmz", false).getRecord(1)));
        // Stage 0's stars are the int that follows the first 309 bytes of record 1 in the store
        // "mmz".
        in.skipBytes(309);
        assertEquals(stars, in.readInt());
    }

    @Test
    public void c_fireLeadsToTheArmyScreenWithNewStock() throws Exception {
        int[][] stock = (int[][]) get("shopStock");
        // Each row is cloned so the copy keeps the old stock even if the game changes those rows
        // in place.
        int[][] before = new int[10][];
        for (int i = 0; i < 10; i++) {
            before[i] = stock[i].clone();
        }
        press(FIRE);
        waitForScreen(SCREEN_ARMY_CHOOSE);
        assertFalse(Arrays.deepEquals(before, stock));
    }

    @Test
    public void d_bossComesWhenTheSixthCastleFallsAndItsDeathWins() throws Exception {
        int[] stars = (int[]) get("stageStars");
        // One star on stages 1 to 4 makes playStage open stage 5.
        Arrays.fill(stars, 1, 5, 1);
        playStage();
        assertEquals(5, GameCanvas.stageIndex);
        // a new stage starts with the hero at the left, in view
        assertTrue(GameCanvas.heroX <= 20);
        walkRightTo(536);
        GameCanvas.castleHp = 0;
        waitPicking("the boss", () -> units("bossUnits").length == 1);
        Unit boss = (Unit) units("bossUnits")[0];
        assertEquals(9, boss.type);
        assertFalse((Boolean) get("stageCleared"));
        // an ally summoned beside it finishes it
        boss.hp = 1;
        int[] cooldowns = (int[]) get("unitCooldowns");
        waitPicking("the win", () -> {
            if (screen() == SCREEN_GAME && cooldowns[0] == 0) {
                GameCanvas.energyRaw = 1600;
                press('1');
            }
            return screen() == SCREEN_WIN;
        });
        assertTrue(boss.dead);
        assertEquals(0, units("bossUnits").length);
        assertTrue(stars[5] > 0);
        press(FIRE);
        waitForScreen(SCREEN_ARMY_CHOOSE);
    }

    @Test
    public void e_clearingStage23ShowsTheEnding() throws Exception {
        // Stars on stages 6 to 22 make playStage open stage 23, whose boss is type 12.
        Arrays.fill((int[]) get("stageStars"), 6, 23, 1);
        playStage();
        assertEquals(23, GameCanvas.stageIndex);
        GameCanvas.castleHp = 0;
        waitPicking("the boss", () -> units("bossUnits").length == 1);
        Unit boss = (Unit) units("bossUnits")[0];
        assertEquals(12, boss.type);
        boss.hp = 0;
        waitPicking("the win", () -> screen() == SCREEN_WIN);
        press(FIRE);
        waitForScreen(SCREEN_ENDING);
        press(FIRE);
        waitForScreen(SCREEN_MAIN_MENU);
    }
}
