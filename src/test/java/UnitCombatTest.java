/*
 * Checks how units fight in stage 0 with no spawns and no hero regen: damage with and without the
 * attack bonus, frozen targets that neither move nor strike back, bullets, melee range and
 * interval, a kill's reward, and the type 99 entries that take blows for the hero and the castle.
 * Each test places units with unit between hold and go, waits on their hp or x as the frame thread
 * runs, and ends held. enterStage loads the animations for army 1, enemy 3 and bullets 0 and 3
 * into GameCanvas's arrays, since stage 0 does not load them. field reads Unit's private fields by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Combat rules of Unit in stage 0, with the spawns stopped and the hero's regen off. Each case
 * pauses the game, places its units and resumes; the hero stands at x 20.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitCombatTest extends GameHarness {

    @BeforeClass
    public static void enterStage() throws Exception {
        enterQuietStage();
        set("heroRegen", 0);
        // stage 0 loads neither army 1 nor enemy 3
        GameCanvas.armyAnims[1] = anim("/res/army/1");
        GameCanvas.enemyAnims[3] = anim("/res/enemy/3");
        GameCanvas.bulletAnims[0] = anim("/res/bullet/0");
        GameCanvas.bulletAnims[3] = anim("/res/bullet/3");
    }

    @Test
    public void auraHitsHarderAndAFrozenEnemyDoesNotHitBack() throws Exception {
        hold();
        set("allyAttackBonus", 50);
        Unit ally = unit(0, 0, GameCanvas.heroX + 30, 80);
        Unit enemy = unit(1, 0, GameCanvas.heroX + 50, 1000);
        enemy.frozen = 100000;
        go();
        waitFor("a hit", () -> enemy.hp < 1000);
        // A bonus of 50 turns the attack of 12 into 12 * 170 / 100 = 20, so the enemy drops to
        // 980.
        assertEquals(1000 - 12 * 170 / 100, enemy.hp);
        // The frozen enemy neither strikes back, so the ally keeps 80, nor moves.
        assertEquals(80, ally.hp);
        assertEquals(GameCanvas.heroX + 50, enemy.x);
        hold();
        set("allyAttackBonus", 0);
    }

    @Test
    public void bulletsHurtOnArrival() throws Exception {
        // an archer (army 1) at a frozen enemy, an enemy type 3 at a frozen squire, 100 px apart
        hold();
        // Archer shots deal 12 and enemy type 3 shots deal 10.
        shoot(unit(0, 1, 200, 60), unit(1, 0, 300, 1000), 12);
        shoot(unit(1, 3, 400, 70), unit(0, 0, 300, 1000), 10);
    }

    @Test
    public void meleeWalksIntoRangeHitsOnItsIntervalAndAKillPaysOnce() throws Exception {
        hold();
        Unit ally = unit(0, 0, 200, 80);
        Unit enemy = unit(1, 0, 260, 1000);
        enemy.frozen = 100000;
        go();
        waitFor("the first hit", () -> enemy.hp < 1000);
        long t0 = (Long) get("gameTime");
        int stop = ally.x;
        assertTrue("stops within range 24: " + stop, stop >= 260 - 24 && stop < 260);
        // hits at t0, t0 + 1200 and t0 + 2400, each for the attack of 12 outside the aura
        waitFor("3 s of play", () -> (Long) get("gameTime") >= t0 + 3000);
        // Three hits of 12 in 3 s: 1000 - 36 = 964.
        assertEquals(1000 - 3 * 12, enemy.hp);
        assertEquals(stop, ally.x);
        long gold = (Long) get("gold");
        long exp = (Long) get("experience");
        // At 5 hp the next hit of 12 kills it.
        enemy.hp = 5;
        Vector enemies = (Vector) get("enemyUnits");
        waitFor("the kill removed", () -> !enemies.contains(enemy));
        assertTrue(enemy.dead);
        // it played its death (action 3) through before it went
        assertEquals(3, field(enemy, "action"));
        assertTrue(((Sprite) field(enemy, "sprite")).isFinished());
        Thread.sleep(500);
        // The kill pays unitStats[0][5] gold and [4] experience; the 500 ms sleep shows that it is
        // paid once, not again afterwards.
        assertEquals(gold + GameData.unitStats[0][5], get("gold"));
        assertEquals(exp + GameData.unitStats[0][4], get("experience"));
        assertEquals(0, enemy.hp);
    }

    @Test
    public void typeNinetyNineStandsForTheHeroAndTheCastle() throws Exception {
        hold();
        int heroHp = GameCanvas.heroHp;
        int castleHp = GameCanvas.castleHp;
        // An enemy 15 px from the hero strikes it for 3, and a squire 50 px from the world's right
        // end strikes the castle for 12.
        unit(1, 0, GameCanvas.heroX + 15, 1000);
        unit(0, 0, GameCanvas.worldWidth - 50, 1000);
        go();
        waitFor("the castle shakes", () -> (Integer) get("castleShake") > 0);
        assertEquals(castleHp - 12, GameCanvas.castleHp);
        waitFor("the hero hit", () -> GameCanvas.heroHp < heroHp);
        assertEquals(heroHp - 3, GameCanvas.heroHp);
        // neither stand-in pays when it goes; the hero's stays in allyUnits
        hold();
        long gold = (Long) get("gold");
        Unit hero = (Unit) ((Vector) get("allyUnits")).elementAt(0);
        Unit castle = (Unit) ((Vector) get("enemyUnits")).elementAt(0);
        assertEquals(99, hero.type);
        assertEquals(99, castle.type);
        // Marking both dead removes the castle's entry without a reward, while the hero's entry
        // stays in allyUnits.
        hero.dead = true;
        castle.dead = true;
        go();
        waitFor("the castle's removed", () -> !((Vector) get("enemyUnits")).contains(castle));
        assertEquals(gold, get("gold"));
        assertTrue(((Vector) get("allyUnits")).contains(hero));
    }

    private static void shoot(Unit shooter, Unit target, int damage) throws Exception {
        target.frozen = 100000;
        go();
        waitFor("the shot", () -> field(shooter, "shot") != null);
        // While the shot is in flight the target is still at 1000, so the damage lands on arrival
        // and not when it is fired.
        assertEquals(1000, target.hp);
        waitFor("the hit", () -> target.hp < 1000);
        assertEquals(1000 - damage, target.hp);
        hold();
    }

    private static Object field(Unit unit, String name) throws Exception {
        Field field = Unit.class.getDeclaredField(name);
        // The fields are private, so access has to be granted before they can be read.
        field.setAccessible(true);
        return field.get(unit);
    }

}
