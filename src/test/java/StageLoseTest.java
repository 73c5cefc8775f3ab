import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 6 on stage 0 without the tutorial: a tap summons, a kill pays and levels the hero up, the
 * pause screens and abandoning, and a hero killed by enemies. Each step builds on the last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageLoseTest extends GameHarness {

    private static long big(String field) throws Exception {
        return ((Long) get(field)).longValue();
    }

    @Test
    public void a_tapOnTheFirstHeadSummons() throws Exception {
        newProfile(false);
        playStage();
        // the frame thread adds regen to energyRaw: set it until a frame has seen it
        waitFor("full energy", () -> {
            GameCanvas.energyRaw = 1600;
            return num("energy") == 40;
        });
        // on the event thread, between frames, as the phone delivers a touch
        onEventThread(() -> canvas.pointerPressed(25, 270));
        waitFor("a frame", () -> num("keysHeld") != 0);
        onEventThread(() -> canvas.pointerReleased(25, 270));
        Thread.sleep(120);
        assertEquals(2, units("allyUnits").length);
        assertTrue(GameCanvas.energyRaw >= 1200 && GameCanvas.energyRaw < 1280);
        assertTrue(((int[]) get("unitCooldowns"))[0] > 0);
    }

    @Test
    public void b_killPaysAndLevelsUpToAnUpgrade() throws Exception {
        // ranks 0-7 full, so the upgrade screen offers 8, 9 and 10
        Arrays.fill((int[]) get("skillLevels"), 0, 8, 5);
        int level = num("playerLevel");
        set("experience", (long) (3 * level * level + 2 * level - 1));
        Unit[] dying = new Unit[1];
        long[] before = new long[2];
        waitFor("an enemy dying", () -> {
            long gold = big("gold");
            long experience = big("experience");
            for (Object o : units("enemyUnits")) {
                Unit u = (Unit) o;
                // not dead yet, so its reward was not paid when gold was read
                if (u.type != 99 && u.hp <= 0 && !u.dead) {
                    dying[0] = u;
                    before[0] = gold;
                    before[1] = experience;
                    return true;
                }
            }
            return false;
        });
        waitFor("the enemy gone", () -> !((Vector) get("enemyUnits")).contains(dying[0]));
        int[] stats = GameData.unitStats[dying[0].type];
        assertEquals(before[0] + stats[5], big("gold"));
        assertEquals(before[1] + stats[4], big("experience"));
        waitForScreen(SCREEN_UPGRADE);
        assertEquals(level + 1, num("playerLevel"));
        assertEquals(0, big("experience"));
        assertArrayEquals(new int[] {8, 9, 10}, (int[]) get("upgradeChoices"));
        press(DOWN, 2);
        press(FIRE);
        waitForScreen(SCREEN_GAME);
        assertEquals(1, ((int[]) get("skillLevels"))[10]);
        assertEquals(20 * level + 100 + 40, GameCanvas.heroHpMax);
    }

    @Test
    public void c_pauseResumesAndAbandonFails() throws Exception {
        press(RIGHT_SOFT);
        waitForScreen(SCREEN_PAUSED);
        long time = big("gameTime");
        Thread.sleep(300);
        assertEquals(time, big("gameTime"));
        press('0');
        waitForScreen(SCREEN_GAME);
        press(LEFT_SOFT);
        waitForScreen(SCREEN_PAUSE_MENU);
        press(DOWN);
        press(FIRE);
        assertTrue((Boolean) get("confirmBoxShown"));
        press(RIGHT_SOFT);
        Thread.sleep(200);
        assertEquals(SCREEN_PAUSE_MENU, screen());
        press(FIRE);
        press(FIRE);
        waitForScreen(SCREEN_FAIL);
        press(FIRE);
        waitForScreen(SCREEN_ARMY_CHOOSE);
    }

    @Test
    public void d_enemiesKillTheHero() throws Exception {
        playStage();
        waitFor("hero hit", () -> {
            pickUpgrade();
            canvas.keyPressed(RIGHT);
            return GameCanvas.heroHp < GameCanvas.heroHpMax;
        });
        canvas.keyReleased(RIGHT);
        // fewer hp to wait less; the enemies' blows do the rest
        GameCanvas.heroHp = 4;
        waitFor("the fail screen", () -> {
            pickUpgrade();
            return screen() == SCREEN_FAIL;
        });
        assertEquals(0, GameCanvas.heroHp);
    }
}
