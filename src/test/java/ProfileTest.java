import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The profile screens, played in one game: a new profile in save slot 1 through the army,
 * upgrade, shop, equip and stage screens; reading it back and deleting it; then a new profile
 * there with the tutorial.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest extends GameHarness {

    static boolean shown(String box) throws Exception {
        return (Boolean) get(box);
    }

    static long gold() throws Exception {
        return ((Long) get("gold")).longValue();
    }

    /** Gold in record slot + 1 of "mmz", or -1 for a blank slot. */
    static long savedGold(int slot) throws Exception {
        byte[] data = RecordStore.openRecordStore("mmz", false).getRecord(slot + 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        if (!in.readBoolean()) {
            return -1;
        }
        in.readInt();
        in.readLong();
        return in.readLong();
    }

    /** Fire brings up a message, no confirm, and takes no gold; fire closes it. */
    static void refused() throws Exception {
        long before = gold();
        press(FIRE);
        assertTrue(shown("messageBoxShown"));
        assertFalse(shown("confirmBoxShown"));
        press(FIRE);
        assertFalse(shown("messageBoxShown"));
        assertEquals(before, gold());
    }

    /** Fire brings up a confirm; yes, and the screen has acted on it. */
    static void confirmed() throws Exception {
        press(FIRE);
        assertTrue(shown("confirmBoxShown"));
        press(LEFT_SOFT);
        waitFor("answer taken", () -> !shown("confirmBoxShown") && (Integer) get("confirmResult") == -1);
    }

    /** From a stage: pause menu, back to the main menu, yes, and on to the save slots. */
    static void toSaveSlots() throws Exception {
        press(LEFT_SOFT);
        waitForScreen(SCREEN_PAUSE_MENU);
        while ((Integer) get("pauseMenuCursor") != 4) {
            press(UP);
        }
        press(FIRE);
        press(LEFT_SOFT);
        waitForScreen(SCREEN_MAIN_MENU);
        press(FIRE);
        waitForScreen(SCREEN_SAVE_SLOT);
    }

    @Test
    public void a_blankSlotMakesAProfileSavedAtOnce() throws Exception {
        waitForScreen(SCREEN_INTRO);
        press('0');
        waitForScreen(SCREEN_TITLE);
        press(FIRE);
        waitForScreen(SCREEN_MAIN_MENU);
        press(FIRE);
        waitForScreen(SCREEN_SAVE_SLOT);
        assertEquals(-1L, savedGold(0));
        press(FIRE);
        waitForScreen(SCREEN_TUTORIAL_PROMPT);
        assertEquals(200L, savedGold(0));
        // no help: the starting staff moves from bag entry 0 into staff slot 0
        press(RIGHT_SOFT);
        waitForScreen(SCREEN_ARMY_CHOOSE);
        assertArrayEquals(new int[] {10, 1}, ((int[][]) get("equippedItems"))[0]);
        assertEquals(0, ((int[][]) get("inventory"))[0][1]);
    }

    @Test
    public void b_armiesArePickedUnlockedAndUpgradedForGold() throws Exception {
        int[][] stats = GameData.armyStats;
        int[] levels = (int[]) get("armyLevels");
        press(LEFT_SOFT);
        assertTrue(shown("messageBoxShown")); // continuing needs a filled slot
        press(FIRE);
        assertEquals(SCREEN_ARMY_CHOOSE, screen());

        press(RIGHT_SOFT);
        waitForScreen(SCREEN_ARMY_CUSTOMIZE);
        press(RIGHT, 2);
        refused(); // army 2 before army 1
        press(LEFT);
        refused(); // 200 gold, unlocking army 1 takes more
        set("gold", 1000L);
        confirmed();
        assertEquals(1, levels[1]);
        assertEquals(1000L - stats[1][8], gold());
        press(LEFT);
        levels[0] = 19;
        confirmed();
        assertEquals(20, levels[0]);
        assertEquals(1000L - stats[1][8] - 19 * stats[0][9], gold());
        refused(); // level 20 is the cap
        press(RIGHT);
        set("gold", stats[1][9] - 1L);
        refused(); // army 1's upgrade, gold short
        press(RIGHT_SOFT);
        waitForScreen(SCREEN_ARMY_CHOOSE);

        // army 0 into slot 1; the locked army 2 can't go into slot 2, the unlocked army 1 can
        int[] picks = (int[]) get("selectedArmies");
        press(FIRE, 2);
        press(DOWN);
        press(FIRE);
        press(RIGHT, 2);
        press(FIRE);
        assertArrayEquals(new int[] {0, -1, -1}, picks);
        press(LEFT);
        press(FIRE);
        assertArrayEquals(new int[] {0, 1, -1}, picks);
        press(LEFT_SOFT);
        waitForScreen(SCREEN_EQUIP);
        // saved: the record ends with the three picks
        byte[] data = RecordStore.openRecordStore("mmz", false).getRecord(1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, data.length - 12, 12));
        assertArrayEquals(new int[] {0, 1, -1}, new int[] {in.readInt(), in.readInt(), in.readInt()});
    }

    @Test
    public void c_shopBuysAtThePriceAndSellsAtHalf() throws Exception {
        press(RIGHT_SOFT);
        waitForScreen(SCREEN_SHOP);
        int[] offer = ((int[][]) get("shopStock"))[0];
        offer[1] = 2;
        int price = GameData.itemStats[offer[0]][0] + GameData.itemStats[offer[0]][1];
        set("gold", price - 1L);
        refused();
        set("gold", price + 50L);
        confirmed();
        assertEquals(50L, gold());
        assertArrayEquals(new int[] {offer[0], 2}, ((int[][]) get("inventory"))[0]);

        // a full bag takes nothing and no gold
        int[][] bag = new int[20][2];
        for (int i = 0; i < 20; i++) {
            bag[i] = new int[] {i % 10, 2};
        }
        set("inventory", bag);
        set("gold", (long) price);
        confirmed();
        assertTrue(shown("messageBoxShown"));
        press(FIRE);
        assertEquals(price, gold());
        assertEquals(0, bag[0][0]);

        // selling bag entry 1 (ring 1, level 2) pays half and closes the gap
        press(DOWN, 2);
        press(RIGHT);
        confirmed();
        assertEquals(price + (GameData.itemStats[1][0] + GameData.itemStats[1][1]) / 2, gold());
        assertEquals(2, bag[1][0]);
        assertEquals(0, bag[19][1]);
        press(RIGHT_SOFT);
        waitForScreen(SCREEN_EQUIP);
    }

    @Test
    public void d_staffAndRingGoToTheirSlotsThenOnlyUnlockedStagesLoad() throws Exception {
        int[][] bag = new int[20][2];
        bag[0] = new int[] {7, 2};
        bag[1] = new int[] {11, 1};
        set("inventory", bag);
        int[][] equipped = (int[][]) get("equippedItems");
        press(FIRE);
        refused(); // ring 7 into staff slot 1
        press(RIGHT);
        press(FIRE);
        assertArrayEquals(new int[] {11, 1}, equipped[0]);
        assertArrayEquals(new int[] {10, 1}, bag[1]);
        press(RIGHT);
        press(FIRE);
        refused(); // staff 10 into ring slot 1
        press(LEFT);
        press(FIRE);
        assertArrayEquals(new int[] {7, 2}, equipped[3]);
        assertArrayEquals(new int[] {10, 1}, bag[0]);
        assertEquals(0, bag[1][1]);

        // stage 0 won: stage 1 opens, stage 2 stays locked
        ((int[]) get("stageStars"))[0] = 1;
        set("gold", 777L); // saved as the player continues
        press(LEFT_SOFT);
        waitForScreen(SCREEN_STAGE_SELECT);
        press(RIGHT);
        assertEquals(2, ((Integer) get("stageIndex")).intValue());
        press(FIRE);
        assertEquals(SCREEN_STAGE_SELECT, screen());
        press(LEFT);
        press(FIRE);
        waitForScreen(SCREEN_GAME);
        assertEquals(1, ((Integer) get("stageIndex")).intValue());
        // ring 7 at level 2: hero max hp 100 + 2 × 200
        assertEquals(500, ((Integer) get("heroHpMax")).intValue());
    }

    @Test
    public void e_readArchiveLoadsTheSavedProfileAndDeleteBlanksIt() throws Exception {
        set("gold", 5L); // the live value, not saved
        toSaveSlots();
        assertTrue(((boolean[]) get("slotUsed"))[0]);
        press(FIRE);
        press(FIRE);
        waitForScreen(SCREEN_ARMY_CHOOSE);
        assertEquals(777L, gold());

        playStage();
        toSaveSlots();
        press(FIRE);
        press(DOWN);
        confirmed();
        assertFalse(((boolean[]) get("slotUsed"))[0]);
        assertEquals(-1L, savedGold(0));
    }

    /** Waits for tutorial text i in the message box, then pages through it until it closes. */
    static void readTutorial(int i) throws Exception {
        String text = ((String[]) get("tutorialTexts"))[i];
        waitFor("tutorial text " + i, () -> shown("messageBoxShown") && get("messageText") == text);
        for (int n = 0; n < 20 && shown("messageBoxShown") && get("messageText") == text; n++) {
            press(FIRE);
        }
    }

    @Test
    public void f_yesToHelpGuidesANewProfileIntoStageZero() throws Exception {
        press(FIRE);
        waitForScreen(SCREEN_TUTORIAL_PROMPT);
        press(FIRE);
        waitForScreen(SCREEN_ARMY_CHOOSE);
        // a fresh profile: no picks of the one before
        assertArrayEquals(new int[] {-1, -1, -1}, (int[]) get("selectedArmies"));
        readTutorial(0);
        readTutorial(1);
        // the cursors are where the last profile left them: slot 1, army 0
        press(UP, 2);
        press(FIRE);
        press(UP, 2);
        press(LEFT, 2);
        press(FIRE);
        assertEquals(0, ((int[]) get("selectedArmies"))[0]);
        readTutorial(2);
        readTutorial(3);
        press(LEFT_SOFT);
        waitForScreen(SCREEN_EQUIP);
        readTutorial(4);
        readTutorial(5);
        // the staff is still in the bag, and continuing needs one equipped
        press(LEFT_SOFT);
        assertTrue(shown("messageBoxShown"));
        assertEquals(SCREEN_EQUIP, screen());
        press(FIRE);
        press(LEFT); // from ring slot 1, where the last profile left the cursor
        press(FIRE, 2);
        assertArrayEquals(new int[] {10, 1}, ((int[][]) get("equippedItems"))[0]);
        readTutorial(6);
        readTutorial(7);
        press(LEFT_SOFT);
        waitForScreen(SCREEN_GAME);
        assertEquals(0, ((Integer) get("stageIndex")).intValue());
        assertTrue(shown("tutorialActive"));
    }
}
