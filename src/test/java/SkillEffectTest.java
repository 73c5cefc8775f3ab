/*
 * Tests the staff skills in a running stage with the field stopped. Setup enters a quiet stage
 * through the harness, loads the nine effect animations and resumes play. Each test first calls
 * hold(), which pauses and clears every unit but type 99, then places enemies and allies with
 * unit(). Skills are fired either by the cast key or by constructing a SkillEffect directly, and
 * the tests check hp, frozen, x and the hero's hp. All tests share one game and its static hero
 * bonuses, so anything a test changes must be reset before the next one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The staff skills in stage 0, with the spawns stopped and mana regen off. The starting Fire staff
 * is in slot 0; the other effects are loaded here. The hero stands at x 20.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillEffectTest extends GameHarness {

    @BeforeClass
    public static void enterStage() throws Exception {
        enterQuietStage();
        set("manaRegen", 0);
        // Effect animation i is for skill i, so skills 0 to 8 (staff items 10 to 18) each have art
        // when played out below.
        for (int i = 0; i < 9; i++) {
            GameCanvas.effectAnims[i] = anim("/res/effect/e" + i);
        }
        // hold() inside enterQuietStage left the screen on SCREEN_PAUSED, so play has to be
        // resumed here.
        go();
    }

    @Test
    public void castWith7ChargesManaAtFrame4AndHurtsTheEnemyInReach() throws Exception {
        // The enemies sit at heroX + 100 and + 180, and only the nearer one is within Fire's
        // reach; a huge frozen value keeps both from walking or fighting.
        hold();
        Unit near = unit(1, 0, GameCanvas.heroX + 100, 1000);
        Unit far = unit(1, 0, GameCanvas.heroX + 180, 1000);
        near.frozen = far.frozen = 100000;
        Vector effects = (Vector) get("skillEffects");
        // Fire costs 15 mana: 14 is not enough
        set("manaRaw", 14 * 40);
        go();
        // manaRaw holds mana × 40, so 14 × 40 = 560 is one point short; the key is refused with no
        // action, no charge and no effect.
        press('7');
        Thread.sleep(300);
        assertEquals(0, get("heroAction"));
        assertEquals(14 * 40, get("manaRaw"));
        assertEquals(0, effects.size());
        set("manaRaw", 15 * 40);
        // The key is held until heroAction becomes 2 (the cast) and then released, so the cast
        // starts from the key alone and not from the release.
        canvas.keyPressed('7');
        waitFor("the cast", () -> (Integer) get("heroAction") == 2);
        canvas.keyReleased('7');
        // When the cast starts, the mana is not yet charged and there is no effect; both come
        // later in the cast animation, after which manaRaw is 600 − 600 = 0.
        assertEquals(15 * 40, get("manaRaw"));
        assertEquals(0, effects.size());
        waitFor("the effect", () -> effects.size() > 0);
        assertEquals(0, get("manaRaw"));
        waitFor("the effect to finish", () -> effects.size() == 0);
        // The near enemy loses Fire's 40 and the far one none.
        assertEquals(1000 - 40, near.hp);
        assertEquals(1000, far.hp);
        // The next test's hold() then starts from an idle hero.
        waitFor("the hero idle", () -> (Integer) get("heroAction") == 0);
    }

    @Test
    public void eachSkillDoesWhatItsDescriptionSays() throws Exception {
        for (int s = 0; s < 9; s++) {
            hold();
            // stats[2] is the damage, stats[5] the reach and stats[6] a per-skill amount: freeze
            // time for skill 1, push distance for skill 5 and hero heal for skill 8.
            int[] stats = GameData.itemStats[10 + s];
            int hx = GameCanvas.heroX;
            int r = stats[5];
            // two enemies in reach far apart, one just beyond reach near the second, one far off
            int[] xs = {hx + 40, hx + r - 10, hx + r + 20, hx + r + 100};
            Unit[] e = new Unit[4];
            for (int i = 0; i < 4; i++) {
                e[i] = unit(1, 0, xs[i], 1000);
            }
            // The allies get max hp 80 but hp 10, and the hero 50 below max, so any heal shows.
            Unit ally = unit(0, 0, hx + 40, 80);
            Unit farAlly = unit(0, 0, hx + r + 20, 80);
            ally.hp = farAlly.hp = 10;
            GameCanvas.heroHp = GameCanvas.heroHpMax - 50;
            // The constructor applies the hit at once, so everything from here to the play-out
            // checks that first effect.
            SkillEffect effect = new SkillEffect(s, 1);
            String hurt = "";
            for (int i = 0; i < 4; i++) {
                if (e[i].hp != 1000) {
                    assertEquals("skill " + s, 1000 - stats[2], e[i].hp);
                    hurt += i;
                }
            }
            String msg = "skill " + s + " hurt " + hurt;
            // Skill 0 hits one of the two near enemies. Skills 2 and 6 hit either e0 or the pair
            // e1 and e2 that sit 30 apart. Skills 4 and 7 hurt nothing at once, and the rest hit
            // both enemies in reach.
            if (s == 0) {
                assertTrue(msg, hurt.equals("0") || hurt.equals("1"));
            } else if (s == 2 || s == 6) {
                assertTrue(msg, hurt.equals("0") || hurt.equals("12"));
            } else if (s == 4 || s == 7) {
                assertEquals(msg, "", hurt);
            } else {
                assertEquals(msg, "01", hurt);
            }
            // Skill 4 heals the hero and the near ally by its damage value, and skill 8 heals the
            // hero by stats[6].
            int heal = s == 4 ? stats[2] : s == 8 ? stats[6] : 0;
            assertEquals(msg, GameCanvas.heroHpMax - 50 + heal, GameCanvas.heroHp);
            assertEquals(msg, s == 4 ? 10 + stats[2] : 10, ally.hp);
            assertEquals(msg, 10, farAlly.hp);
            assertEquals(msg, s == 3 || s == 6, get("shakeActive"));
            for (int i = 0; i < 4; i++) {
                // Only e0 and e1 are in reach, and skills 4 and 7 touch no enemy on construction.
                boolean reached = i < 2 && s != 4 && s != 7;
                assertEquals(msg, s == 1 && reached ? stats[6] : 0, e[i].frozen);
                assertEquals(msg, xs[i] + (s == 5 && reached ? stats[6] : 0), e[i].x);
                // no fighting while the effect plays
                e[i].frozen = 100000;
            }
            ally.frozen = farAlly.frozen = 100000;
            Vector effects = (Vector) get("skillEffects");
            // Once back in skillEffects, the game plays the effect and drops it when finished.
            effects.addElement(effect);
            go();
            waitFor("skill " + s + " to finish", () -> effects.size() == 0);
            assertTrue(effect.finished);
            // Poison takes stats[2] over the frames, so its total matches the instant hits of the
            // others.
            if (s == 7) {
                // poison: the damage comes over the frames of the effect
                assertEquals(1000 - stats[2], e[0].hp);
                assertEquals(1000 - stats[2], e[1].hp);
                assertEquals(1000, e[2].hp);
            }
        }
    }

    @Test
    public void levelAndBonusesRaiseDamageAndReachAndIceFreezes() throws Exception {
        hold();
        int hx = GameCanvas.heroX;
        GameCanvas.heroAttackBonus = 5;
        GameCanvas.heroRangeBonus = 400;
        // Ice at level 3: (15 + 2 * 8) * (10 + 5) / 10 = 46, reach 140 + 400 / 20 = 160
        Unit in = unit(1, 0, hx + 155, 1000);
        Unit out = unit(1, 0, hx + 165, 1000);
        // The bonuses are static, so they are cleared right after use to keep them out of later
        // tests.
        new SkillEffect(1, 3);
        GameCanvas.heroAttackBonus = 0;
        GameCanvas.heroRangeBonus = 0;
        assertEquals(1000 - 46, in.hp);
        // frozen is counted in gameTime milliseconds: 3000 gives the 3 s checked below.
        assertEquals(3000, in.frozen);
        assertEquals(1000, out.hp);
        // the frozen one stands still for 3 s while the other walks, then walks on
        long t0 = (Long) get("gameTime");
        go();
        waitFor("1 s", () -> (Long) get("gameTime") >= t0 + 1000);
        // After 1 s the frozen enemy is still at hx + 155, while the other has walked toward the
        // hero, to lower x.
        assertEquals(hx + 155, in.x);
        assertTrue(out.x < hx + 165);
        waitFor("the thaw", () -> in.x < hx + 155);
        assertTrue((Long) get("gameTime") >= t0 + 3000);
    }

}
