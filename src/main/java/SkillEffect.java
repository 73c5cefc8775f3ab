import javax.microedition.lcdui.Graphics;

/**
 * One cast of a staff skill. It acts on the units when it is made (Poison a share on every frame),
 * plays its effect animation once and is then finished. Reach runs from the hero's x forward.
 */
public class SkillEffect {

    boolean finished;

    private int skillId;
    private int damage;
    private int effectX;
    private Sprite sprite = new Sprite();
    private Sprite spark = new Sprite();
    /** The enemies it hurts, with the hit spark drawn on them. */
    private Unit[] hits = new Unit[0];

    public SkillEffect(int skillId, int staffLevel) {
        this.skillId = skillId;
        int[] s = GameData.itemStats[skillId + 10];
        damage = (s[2] + s[3] * (staffLevel - 1)) * (10 + GameCanvas.heroAttackBonus) / 10;
        int value = s[6];
        int minX = GameCanvas.heroX;
        int maxX = minX + s[5] + GameCanvas.heroRangeBonus / 20;
        effectX = (minX + maxX) / 2;
        sprite.animation = GameCanvas.effectAnims[skillId];
        spark.animation = GameCanvas.effectAnim;
        switch (skillId) {
            case 0:
            case 2:
            case 6:
                // Fire: one random enemy; Thunder and Meteor: it and all within value px of it
                Unit[] one = GameCanvas.findUnits(0, minX, maxX, 0);
                if (one != null) {
                    effectX = one[0].x;
                    hits = skillId == 0 ? one : GameCanvas.findUnitsInRange(0, effectX - value, effectX + value);
                }
                break;
            case 4:
                effectX = minX;
                GameCanvas.heroHp = Math.min(GameCanvas.heroHp + damage, GameCanvas.heroHpMax);
                Unit[] allies = GameCanvas.findUnitsInRange(1, minX, maxX);
                for (int i = 0; i < allies.length; i++) {
                    allies[i].hp = Math.min(allies[i].hp + damage, allies[i].maxHp);
                }
                return;
            default:
                hits = GameCanvas.findUnitsInRange(0, minX, maxX);
                break;
        }
        if (skillId == 3 || skillId == 6) {
            GameCanvas.startScreenShake();
        }
        if (skillId == 7) {
            return;
        }
        for (int i = 0; i < hits.length; i++) {
            hits[i].hurt(damage);
            if (skillId == 1) {
                hits[i].frozen = value;
            } else if (skillId == 5) {
                hits[i].x = Math.min(hits[i].x + value, GameCanvas.worldWidth - 40);
            }
        }
        if (skillId == 8) {
            GameCanvas.heroHp = Math.min(GameCanvas.heroHp + value, GameCanvas.heroHpMax);
        }
    }

    public void draw(Graphics g) {
        if (skillId == 7) {
            // the damage is spread over the frames and adds up to the whole
            int frames = sprite.animation.actions[0].length;
            int frame = sprite.getFrame();
            int part = damage * (frame + 1) / frames - damage * frame / frames;
            for (int i = 0; i < hits.length; i++) {
                hits[i].hurt(part);
            }
        }
        int groundY = GameCanvas.groundY;
        sprite.draw(g, effectX - GameCanvas.cameraX, groundY, false, false);
        // the spark plays once, or all along for Poison
        if (skillId == 7 || !spark.isFinished()) {
            for (int i = 0; i < hits.length; i++) {
                spark.draw(g, hits[i].x - GameCanvas.cameraX, groundY + hits[i].y, false, false);
            }
            spark.nextFrame();
        }
        sprite.nextFrame();
        finished = sprite.isFinished();
    }
}
