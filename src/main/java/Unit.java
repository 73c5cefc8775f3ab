import javax.microedition.lcdui.Graphics;

/**
 * One fighter on the field. Side 0 fights for the hero and walks right, side 1 comes from the
 * castle and walks left. Type 99 stands for the hero (side 0) or the castle (side 1): it copies
 * their x and hp each frame so units can target it, passes damage on to them and draws nothing.
 */
public class Unit {

    /** Px a bullet flies per frame. */
    private static final int BULLET_SPEED = 10;
    /** Bullets fly this many px above the ground line, at the middle of a unit. */
    private static final int BULLET_HEIGHT = 24;
    /** A unit also sees targets this close behind it, so two units never walk through each other. */
    private static final int BACK_REACH = 10;

    int x;
    int y;
    int hp;
    int maxHp;
    boolean dead;
    int side;
    int type;
    /** Ms left frozen, set by SkillEffect. */
    int frozen;

    private int attack;
    private int range;
    private int speed;
    private int interval;
    private int bulletSet;
    private int splash;
    private int attackTimer;
    private int moveRest;
    private int action;
    private Sprite sprite;

    // the bullet in flight: the units it will hit (null when none), its place and damage
    private Unit[] shot;
    private int shotX;
    private int shotY;
    private int shotDamage;
    private Sprite bulletSprite;

    public Unit(int side, int type) {
        this.side = side;
        this.type = type;
        if (type == 99) {
            syncProxy();
            return;
        }
        y = (GameCanvas.rng.nextInt() >>> 1) % 41 - 20;
        sprite = new Sprite();
        if (side == 0) {
            int[] s = GameData.armyStats[type];
            int level = Math.max(1, GameCanvas.armyLevels[type]);
            maxHp = s[1] + (level - 1) * s[10];
            attack = s[2] + (level - 1) * s[11];
            range = s[0];
            speed = s[3];
            interval = s[4];
            bulletSet = s[6];
            splash = s[7];
            x = GameCanvas.heroX;
            sprite.animation = GameCanvas.armyAnims[type];
        } else {
            int[] s = GameData.unitStats[type];
            maxHp = s[0];
            attack = s[1];
            speed = s[2];
            interval = s[3];
            range = s[6];
            bulletSet = s[7];
            splash = s[8];
            x = GameCanvas.worldWidth - 40;
            sprite.animation = GameCanvas.enemyAnims[type];
        }
        hp = maxHp;
    }

    /**
     * Runs one frame: a dying unit plays action 3 once and is then dead; a frozen one stands
     * still; any other one attacks a target in range or walks on.
     */
    public void draw(Graphics g) {
        if (dead) {
            return;
        }
        if (type == 99) {
            syncProxy();
            return;
        }
        boolean still = hp > 0 && frozen > 0;
        if (hp <= 0) {
            setAction(3);
        } else if (!still) {
            act();
        }
        int sx = x - GameCanvas.cameraX;
        int sy = GameCanvas.groundY + y;
        if (hp > 0 && inAura()) {
            g.drawImage(GameCanvas.armyAuraImage, sx, sy, Graphics.HCENTER | Graphics.VCENTER);
        }
        sprite.draw(g, sx, sy, side == 1, false);
        if (still) {
            frozen -= GameCanvas.frameDelay;
            g.drawImage(GameCanvas.frozenImage, sx, sy, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            sprite.nextFrame();
            if (action == 3 && sprite.isFinished()) {
                dead = true;
            }
        }
        flyShot(g);
    }

    /**
     * Type 99 passes the damage to the hero or the castle. Units already dying or gone take none.
     */
    public void hurt(int damage) {
        if (dead) {
            return;
        }
        if (type == 99) {
            if (side == 0 && GameCanvas.heroHp > 0) {
                GameCanvas.heroHp = Math.max(0, GameCanvas.heroHp - damage);
            } else if (side == 1 && GameCanvas.castleHp > 0) {
                GameCanvas.castleHp = Math.max(0, GameCanvas.castleHp - damage);
                GameCanvas.shakeCastle();
            }
            syncProxy();
        } else if (hp > 0) {
            hp = Math.max(0, hp - damage);
        }
    }

    private void syncProxy() {
        if (side == 0) {
            x = GameCanvas.heroX;
            hp = GameCanvas.heroHp;
            maxHp = GameCanvas.heroHpMax;
        } else {
            x = GameCanvas.worldWidth - 40;
            hp = GameCanvas.castleHp;
            maxHp = GameCanvas.castleHpMax;
        }
    }

    private boolean inAura() {
        return side == 0 && Math.abs(x - GameCanvas.heroX) <= 64;
    }

    private void setAction(int a) {
        action = a;
        sprite.setAction(a);
    }

    private void act() {
        if (attackTimer > 0) {
            attackTimer -= GameCanvas.frameDelay;
        }
        // an attack plays to its end
        if (action == 2 && !sprite.isFinished()) {
            return;
        }
        Unit[] targets;
        if (side == 0) {
            targets = GameCanvas.findUnits(0, x - BACK_REACH, x + range, splash);
        } else {
            targets = GameCanvas.findUnits(1, x - range, x + BACK_REACH, splash);
        }
        if (targets == null) {
            moveRest += speed;
            int step = moveRest / 4;
            moveRest %= 4;
            if (side == 0) {
                x = Math.min(x + step, GameCanvas.worldWidth - 40);
            } else {
                x = Math.max(x - step, 0);
            }
            setAction(1);
        } else if (attackTimer > 0) {
            setAction(0);
        } else {
            attackTimer = interval;
            int damage = inAura() ? attack * (120 + GameCanvas.allyAttackBonus) / 100 : attack;
            if (bulletSet < 0) {
                for (int i = 0; i < targets.length; i++) {
                    targets[i].hurt(damage);
                }
            } else {
                // a shot still in flight lands at once
                land();
                shot = targets;
                shotX = x;
                shotY = y;
                shotDamage = damage;
                if (bulletSprite == null) {
                    bulletSprite = new Sprite();
                    bulletSprite.animation = GameCanvas.bulletAnims[bulletSet];
                }
                bulletSprite.reset();
            }
            setAction(2);
            sprite.reset();
        }
    }

    /**
     * The bullet flies to the first of its units still alive and hits the living ones on arrival.
     * When all of them are gone it is dropped.
     */
    private void flyShot(Graphics g) {
        if (shot == null) {
            return;
        }
        Unit aim = null;
        for (int i = 0; i < shot.length && aim == null; i++) {
            if (shot[i].hp > 0 && !shot[i].dead) {
                aim = shot[i];
            }
        }
        if (aim == null) {
            shot = null;
            return;
        }
        int dx = aim.x - shotX;
        if (Math.abs(dx) <= BULLET_SPEED) {
            land();
            return;
        }
        shotY += (aim.y - shotY) / (Math.abs(dx) / BULLET_SPEED);
        shotX += dx > 0 ? BULLET_SPEED : -BULLET_SPEED;
        bulletSprite.draw(g, shotX - GameCanvas.cameraX, GameCanvas.groundY + shotY - BULLET_HEIGHT, side == 1, false);
        bulletSprite.nextFrame();
    }

    private void land() {
        if (shot != null) {
            for (int i = 0; i < shot.length; i++) {
                shot[i].hurt(shotDamage);
            }
            shot = null;
        }
    }
}
