/*
 * Runs the whole game on one MIDP Canvas. A thread started by the constructor calls repaint every
 * frameDelay milliseconds. paint turns the key bits gathered by the key and pointer callbacks into
 * per-frame pressed and held masks, then dispatches on screenState to one draw-and-handle method
 * per screen. Screens change through setState; heavy transitions call clearImages and go through
 * SCREEN_LOADING, which loads assets a piece per frame until loadStep reaches 10 and then switches
 * to nextScreen. During a stage, units sit in two y-sorted draw lists plus an ally list and an
 * enemy list, and most game state is held in static fields, several of them public. Message and
 * confirm boxes are drawn over any screen at the end of paint and block isKeyPressed while shown,
 * and the player profile is kept in three records of the record store "mmz".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The class is both the Canvas and the Runnable. run only paces the frames and requests repaints,
 * while paint does every update and every draw, so all game logic runs inside paint, one screen
 * handler per frame.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Every bit is set, so isKeyPressed(KEY_ANY) is true for any key that mapKeyCode turns into a
     * non-zero code; keys that map to 0 do not count.
     */
    public static final int KEY_ANY = -1;

    /**
     * Each direction code carries one high bit plus one digit bit: UP includes 4 (NUM2), DOWN 256
     * (NUM8), LEFT 16 (NUM4), RIGHT 64 (NUM6). The tests are plain bit ANDs, so the overlap works
     * both ways: a digit press satisfies the direction test, and a direction press satisfies the
     * digit test.
     */
    private static final int UP = 1028;
    private static final int DOWN = 2304;
    private static final int LEFT = 4112;
    private static final int RIGHT = 8256;
    /**
     * FIRE is 16384 plus 32, the NUM5 bit. A check for FIRE is therefore also met by key 5, and a
     * check for NUM5 is met by FIRE. FIRE2 and CANCEL have one bit each and share none.
     */
    private static final int FIRE = 16416;
    private static final int FIRE2 = 32768;
    private static final int CANCEL = 65536;
    /**
     * CONFIRM is true for FIRE, FIRE2 or, through FIRE's shared bit, NUM5.
     */
    private static final int CONFIRM = FIRE | FIRE2;

    /**
     * Digit keys each own a single low bit from 1 to 512. STAR and SHARP sit above CANCEL, so
     * these twelve codes can be ORed into keysDown together with the direction codes.
     */
    private static final int NUM0 = 1;
    private static final int NUM1 = 2;
    private static final int NUM2 = 4;
    private static final int NUM3 = 8;
    private static final int NUM4 = 16;
    private static final int NUM5 = 32;
    private static final int NUM6 = 64;
    private static final int NUM7 = 128;
    private static final int NUM8 = 256;
    private static final int NUM9 = 512;
    private static final int STAR = 262144;
    private static final int SHARP = 524288;

    /**
     * The boss of map m, where m is stageIndex / 6, is enemy type 9 + m, except that updateWaves
     * replaces 10 with 11. loadEnemyAssets loads the matching art, with stage 11 also loading type
     * 11.
     */
    private static final int ENEMY_BOSS_BASE = 9;

    /**
     * These values are the case labels of the switch in paint. The constructor starts at -2, which
     * paint turns into SCREEN_LOADING with SCREEN_INTRO as the target. SCREEN_LOADING itself uses
     * nextScreen to pick what to load.
     */
    private static final int SCREEN_LOADING = -1;
    public static final int SCREEN_GAME = 0;
    private static final int SCREEN_INTRO = 1;
    private static final int SCREEN_TITLE = 2;
    private static final int SCREEN_MAIN_MENU = 3;
    private static final int SCREEN_HELP = 6;
    private static final int SCREEN_ABOUT = 7;
    private static final int SCREEN_PAUSE_MENU = 8;
    private static final int SCREEN_EXIT = 11;
    private static final int SCREEN_PAUSED = 12;
    private static final int SCREEN_WIN = 14;
    private static final int SCREEN_FAIL = 15;
    private static final int SCREEN_BACK_TO_MENU = 16;
    private static final int SCREEN_SHOP = 18;
    private static final int SCREEN_STAGE_SELECT = 19;
    private static final int SCREEN_SAVE_SLOT = 21;
    private static final int SCREEN_ARMY_CHOOSE = 22;
    private static final int SCREEN_ARMY_CUSTOMIZE = 23;
    private static final int SCREEN_EQUIP = 24;
    private static final int SCREEN_UPGRADE = 25;
    private static final int SCREEN_TUTORIAL_PROMPT = 26;
    private static final int SCREEN_ENDING = 28;

    /**
     * Read once per paint call to pick the screen handler. It is changed through setState, and
     * also directly where the old previousScreen must be kept, as in Help, About, Exit and Paused.
     */
    private int screenState;
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    /**
     * Picks which raw key-code table mapKeyCode uses; 1 maps codes 1 to 7 in order to the
     * directions, FIRE, FIRE2 and CANCEL.
     */
    private static int keyLayout = 1;
    /**
     * run fetches the same small proportional font again before the loop. paint sets it on the
     * Graphics every frame, so every stringWidth call and every drawString use the same metrics.
     */
    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Random rng = new Random();
    /**
     * While positive, keyPressed, keyRepeated and the pointer callbacks drop input; run takes one
     * off per frame and pauseGame resets it to 0.
     */
    private static int inputLockTimer;
    private long lastFrameTime;
    /**
     * Milliseconds per frame for run's busy wait. Every game timer also adds or subtracts this
     * value once per frame, so gameTime, spawnTimer, regenTimer and unitCooldowns count frames
     * times 50 ms, not wall-clock time.
     */
    public static long frameDelay = 50L;
    // hero position in 1/20 pixel units
    public static int heroRawX = 10;
    private static int heroStartY = 5;
    /**
     * Set once from heroRawX at class load (10 / 20 = 0); updateGame recomputes it from heroRawX
     * at the start of every game frame.
     */
    public static int heroX = heroRawX / 20;
    public static int heroY = heroStartY;
    /**
     * Set during play by updateWaves and updateFrontUnits (cleared), or by updateGame when heroHp
     * drops to 0 (failed). updateStageClear and updateStageFail then run the closing transition
     * and reset the flag.
     */
    private static boolean stageCleared = false;
    private static boolean stageFailed = false;
    /**
     * tutorialStep counts through the scripted texts across three screens: steps 0-5 on army
     * select, 5-8 on equip, 8-15 in the first stage. Step 15 turns the tutorial off.
     */
    private boolean tutorialActive = false;
    private int tutorialStep = 0;
    /**
     * Size given to showMessageBox for tutorial texts. Only the width is stored, so tutorial boxes
     * are 220 px wide instead of the 176 px that showMessage uses.
     */
    private int boxWidth = 220;
    private int boxHeight = 100;
    /**
     * Shown by tutorialStep: text 0 when the tutorial is accepted, 1-3 on army select, 4 when
     * leaving army select, 5-7 on the equip screen, and 8-14 in the stage, where text n appears at
     * step n.
     */
    private String[] tutorialTexts = {
            "First of all, thank you for choosing the game ^ _ ^ \n So now prewar training, please listen carefully, oh.",
            "You now see is arms selection screen, where you can choose to play along with companions. \n gray head representatives have not unlocked can not play (you can unlock the upgrade option). \n please press [5] to select the companion bar.",
            "See the bottom right corner of the \"upgrade\" it? \n press the [right soft key] to enter the arms upgraded interface. Strengthen the arms, the horse wanted to unlock the arms of God, anything can be, of course, do these need to have enough gold.",
            "But we have no gold, this does not escalate. Press the [left soft key] to select \n please continue.",
            "Now introduce equipment interface. \n hero can carry [Staff] and [three] two rings, different can cast different magic wand, rings can enhance the hero's attributes. The higher the level the more powerful items.",
            "Okay, now we only have one staff, \"press the 5 key\" equipment on it.",
            "You must have noticed that the bottom right corner of the [store] option, there is also a need gold... \n shops selling different items every time, if you are interested can take a look at the next to go.",
            "Given the current financial situation. . . Press the left soft key [Select] Please continue it.",
            "Call, finally officially broke up!",
            "Press the arrow keys or the number keys 4,6 to control the hero move around, try to move it.",
            "Press the number keys 1,2,3 can use natural energy (bottom left green bar) summon companions. Now try to call out a fellow bar.",
            "7,8,9 number keys can launch Staff skills. \n course takes each skill magic (bottom right of the blue bar) is not the same, to properly select Staff.",
            "As victory conditions, even if the victory down the enemy's castle, and in turn, if the hero was knocked lose, oh, we must pay attention.",
            "Finally, see the foot of the hero aura Well? That was the protagonist of Halo, standing aura automatically return to the blood, can enhance companion attacks, the effect is more powerful after the upgrade, so try to make companions are in the aura!",
            "So, is this about basic training, there are some details you need to dig slightly. Come on ~ ~"};
    /**
     * Screen y of the ground line. Hero, aura and level-up sprite draw at heroY + groundY, and
     * paint's stage reset puts it back to 200.
     */
    static int groundY = 200;
    // units drawn before the hero
    private static Vector behindUnits = new Vector();
    // units drawn after the hero
    private static Vector frontUnits = new Vector();
    /**
     * allyUnits and enemyUnits are the side lists that findUnits and findUnitsInRange search. Each
     * unit is also in exactly one of behindUnits or frontUnits, which decide draw order, so
     * removing a dead unit takes two removeElement calls.
     */
    private static Vector allyUnits = new Vector();
    private static Vector enemyUnits = new Vector();
    /**
     * Index 0-23: stageIndex / 6 is the map (0-3) and stageIndex % 6 the stage within it; stage 5
     * of each map ends with a boss.
     */
    public static int stageIndex;
    private static int playerLevel;
    /**
     * Total milliseconds played, saved with the profile; saveSlot adds the time since the last
     * save or load.
     */
    private static long playTime;
    /**
     * Starting gold for a fresh profile; new games in drawSaveSlots set it to 200 again.
     */
    private static long gold = 200L;
    /**
     * Reset to 0 on every level-up, so it counts progress toward the next level only; updateGame
     * compares it with 3L² + 2L.
     */
    private static long experience;
    /**
     * Eleven upgrade levels, each from 0 to 5. drawUpgradeScreen only offers entries below 5, and
     * applyUpgradeStats turns them into stats.
     */
    private static int[] skillLevels = new int[11];
    /**
     * Twenty rows of {itemId, level}. Level 0 marks an empty row, and several loops stop counting
     * at the first one, so filled rows are kept at the front by compactInventory and
     * addToInventory.
     */
    private static int[][] inventory = new int[20][2];
    /**
     * Rows 0-2 are staff slots, holding ids 10 and up, and rows 3-4 are ring slots, holding ids
     * below 10; equipItem enforces this split. Level 0 means empty.
     */
    private static int[][] equippedItems = new int[5][2];
    /**
     * Level per army: 0 is locked, and drawArmyUpgrade caps it at 20.
     */
    static int[] armyLevels = new int[9];
    /**
     * Best star count, 0-3, per stage. A non-zero entry unlocks the following stage in
     * updateUnlockedStages.
     */
    private static int[] stageStars = new int[24];
    /**
     * Stars won by the stage just cleared (1-3), set by updateStageClear and drawn by
     * drawWinScreen.
     */
    private static int starRating;
    /**
     * The loading screen adds one per frame, and each value triggers its own slice of loading. At
     * 10, paint switches to nextScreen and sets it back to 0.
     */
    private int loadStep;
    /**
     * Screen the loading sequence prepares and enters once loadStep reaches 10.
     */
    private int nextScreen;
    /**
     * upgradeRefreshNeeded makes drawUpgradeScreen roll a fresh set of choices on its next frame.
     * It is set again after a pick so the next level-up rolls anew.
     */
    private boolean upgradeRefreshNeeded = true;
    private int upgradeCursor = 0;
    private int[] upgradeChoices = null;
    /**
     * introPhase selects the intro scene (0-3). screenTimer counts frames within it and is reset
     * at each phase change.
     */
    private int introPhase = 0;
    private int screenTimer = 0;
    private Sprite[] introSprites = new Sprite[8];
    private Sprite[] emoteSprites = new Sprite[8];
    private Image[] introImages = new Image[8];
    private Image emoteImage;
    private Animation[] introAnims = new Animation[8];
    private Animation emoteAnim;
    private Image starHolderImage;
    /**
     * Stage time in milliseconds, advanced by frameDelay each game frame; updateStageClear turns
     * it into seconds for the star rating.
     */
    private long gameTime = 0L;
    private int playSeconds;
    /**
     * Frame counter for the stage-end wipe. Starting at -30 delays the visible bars by 30 frames;
     * both transition methods set it back to -30 when they finish.
     */
    private int transitionOffset = -30;
    /**
     * Milliseconds until spawnEnemies adds the next random enemy; it is 0 at stage start, so one
     * enemy comes at once.
     */
    private static int spawnTimer = 0;
    /**
     * Rebuilt from stageStars by updateUnlockedStages. highestStage is the largest index it
     * unlocks, and several screens set stageIndex to it.
     */
    private boolean[] unlockedStages = new boolean[24];
    private int highestStage;
    /**
     * 0 is idle, 1 moves heroRawX in updateGame, and 2 is set for staff skills; the queued skill
     * fires when the sprite reaches frame 4 of it. setHeroAction only lets 0 and 1 be replaced
     * before the current animation ends.
     */
    private static int heroAction;
    /**
     * Recomputed every frame from LEFT; it picks the direction of movement and the flip flag when
     * the hero sprite is drawn.
     */
    private boolean facingLeft;
    /**
     * A staff skill waits here between the key press and frame 4 of the cast animation, where
     * updateGame pays its mana and creates the SkillEffect.
     */
    private static boolean skillQueued;
    private static int queuedSkillId;
    private static int queuedSkillLevel;
    private Vector skillEffects = new Vector();
    private Image[] armyHeadImages = new Image[9];
    private Image[] armyHeadDimImages = new Image[9];
    private Image borderVertImage;
    private Image borderHorzImage;
    private Image slotFrameImage;
    private Image selectorImage;
    private Image dataLabelImage;
    private Image[] armyBarImages = new Image[4];
    private Image barBackground;
    private Image armyBarWhiteImage;
    /**
     * Four-frame counter, 0 to 3, choosing the 44 px column of the animated selector image.
     */
    private int selectorFrame;
    /**
     * Army index in each of the three battle slots, or -1 for empty. It is static, saved with the
     * profile, and used by keys 1-3 in a stage.
     */
    private static int[] selectedArmies = {-1, -1, -1};
    private int armySlotCursor = 0;
    private int armyCursor = 0;
    /**
     * 0 moves the cursor over the three slots, 1 over the 3x3 army grid.
     */
    private int armySelectMode = 0;
    /**
     * Mirror of armyLevels > 0, refreshed by updateArmyUnlocks and set directly when an army is
     * unlocked.
     */
    private boolean[] armyUnlocked = new boolean[9];
    private Sprite[] armyPreviewSprites;
    private int tutorialTimer = 0;
    private int armyUpgradeCursor = 0;
    private Image coinImage;
    private Image levelBadgeImage;
    private Image staffSlotImage;
    private Image ringSlotImage;
    private Image shopSlotImage;
    private Image playerItemImage;
    private Image itemSheet;
    private Image itemSelImage;
    /**
     * Shared four-frame counter for the item selection frame. It advances only while drawItemSlot
     * draws a selected slot.
     */
    private int selectFrame;
    private int equipSlotCursor;
    private int bagCursor;
    /**
     * Page (0 or 1) of the 20-row inventory shown ten at a time; bag indices are cursor + page *
     * 10.
     */
    private int bagPage = 0;
    /**
     * 0 moves among the five equipment slots, 1 among the bag cells.
     */
    private int equipPanelMode = 0;
    /**
     * Ten {itemId, level} offers: rows 0-4 are staffs (ids 10-18) and rows 5-9 rings (ids 0-9),
     * rolled by setupShopItems.
     */
    private int[][] shopStock = new int[10][2];
    /**
     * Public, so code beyond these methods can change them. updateGame clamps hp to heroHpMax only
     * on the one-second regen tick, and the stage fails once hp is 0 or less.
     */
    public static int heroHpMax = 100;
    public static int heroHp = 100;
    /**
     * Displayed mana and energy; manaRaw and energyRaw hold the same pools at 40 times the scale.
     */
    private static int manaMax = 400;
    private static int mana = 0;
    private static int energyMax = 400;
    private static int energy = 0;
    /**
     * Added to the raw pools every frame, so 4 gives 4 / 40 = 0.1 point per frame, or 2 points a
     * second at 50 ms frames. heroRegen and allyRegen are instead added once per second.
     */
    private static int manaRegen = 2;
    private static int energyRegen = 2;
    private static int allyRegen = 2;
    private static int heroRegen = 2;
    /**
     * Fixed-point pools at 40 units per displayed point, so regen below 1 point per frame still
     * adds up. Costs are taken from these raw values.
     */
    private static int manaRaw = 0;
    public static int energyRaw = 0;
    private static int regenTimer = 0;
    /**
     * Percent taken off staff skill mana costs: cost * (100 - costReduction) / 100.
     */
    private static int costReduction = 0;
    /**
     * heroRawX units per frame; 80 is 4 px per frame.
     */
    private static int moveSpeed = 80;
    /**
     * Milliseconds taken off each army's summon cooldown.
     */
    private static int cooldownReduction = 0;
    /**
     * Public derived bonuses set by applyUpgradeStats.
     */
    public static int heroRangeBonus = 0;
    public static int heroAttackBonus = 0;
    /**
     * Percent added to gold and experience from kills; applyUpgradeStats sets them only from rings
     * 9 and 4.
     */
    private static int goldBonus = 0;
    private static int expBonus = 0;
    public static int allyAttackBonus = 0;
    private int buyCursor;
    private int sellCursor;
    private int sellPage;
    /**
     * Shop cursor row: 0 is the buy grid, 1 the sell grid. Opening the shop from the equip screen
     * sets it to 0.
     */
    private int shopBuyMode = 1;
    private int shopPrice = 0;
    private int shopItemId = 0;
    private int shopItemLevel = 0;
    private Image stageUnlockedImage;
    private Image stageLockedImage;
    private Image stageBaseImage;
    private Image stageSelImage;
    private Image starLitImage;
    private Image starBigImage;
    private Image stageDashImage;
    private Image[] mapPreviewImages = new Image[4];
    private Image mapTitleImage;
    private Image arrowImage;
    /**
     * Slot index 0-2 chosen on the save screen; every later saveSlot call writes to it.
     */
    private int saveSlotCursor = 0;
    private int slotMenuCursor = 0;
    /**
     * 0 picks a slot, 1 shows the read/delete submenu for a used slot.
     */
    private int saveSlotMode = 0;
    private Image softKeyLabelImage;
    private Image digit0Image;
    private Image digit1Image;
    private Image digit2Image;
    private Image digit3Image;
    private Image timeSeparatorImage;
    private int mainMenuCursor = 0;
    private int pauseMenuCursor = 0;
    private Image playerImage;
    private Animation playerAnim;
    private static Sprite heroSprite;
    /**
     * Set once experience reaches the threshold. It holds back the stage-clear transition until
     * the level-up animation has played.
     */
    private boolean levelUpPending = false;
    private Image levelUpImage;
    private Animation levelUpAnim;
    private Sprite levelUpSprite;
    /**
     * World x at the left screen edge; world positions are drawn at x - cameraX.
     */
    static int cameraX;
    /**
     * World width in pixels; it bounds the camera, the hero and findUnits' range, and sets where
     * the castle is drawn.
     */
    static int worldWidth = 600;
    private int auraFrame = 0;
    /**
     * Castle phase 0-2, see updateWaves.
     */
    private int waveState = 0;
    /**
     * Set to 1200 + 600 * stageIndex at stage load; public, so code beyond these methods can lower
     * it.
     */
    static int castleHpMax = 100;
    public static int castleHp = 100;
    /**
     * Frames of castle shake left; shakeCastle sets 4, and the odd values shift the castle 1 px.
     */
    private static int castleShake = 0;
    private Image[] castleImages = new Image[2];
    private Animation[] castleAnims = new Animation[2];
    private Sprite[] castleSprites = new Sprite[2];
    /**
     * Live bosses; updateFrontUnits clears the stage when one dies, and spawnEnemies keeps
     * spawning while the list is non-empty.
     */
    private Vector bossUnits = new Vector();
    /**
     * Milliseconds left before each of the three army slots can summon again; drawBottomBar lowers
     * them.
     */
    private int[] unitCooldowns = new int[3];
    private Image emptyHeadImage;
    private static Image[] backgroundImages = new Image[3];
    private Image auraImage;
    private static Image[] enemyImages = new Image[13];
    public static Animation[] enemyAnims = new Animation[13];
    private static Image[] bulletImages = new Image[5];
    public static Animation[] bulletAnims = new Animation[5];
    private static Image[] effectImages = new Image[9];
    static Animation[] effectAnims = new Animation[9];
    private static Image effectSheet;
    static Animation effectAnim;
    static Image frozenImage;
    private static Image[] armyImages = new Image[9];
    public static Animation[] armyAnims = new Animation[9];
    public static Image armyAuraImage;
    private Image titleImage;
    private long titleStartTime;
    /**
     * Bits of keys now down, set by the key and pointer callbacks.
     */
    private static int keysDown;
    /**
     * Bits that went down since the previous frame, computed in paint as keysDown & ~keysHeld.
     */
    private static int keysPressed;
    /**
     * Copy of keysDown from the previous paint; keyReleased also clears bits here so that a new
     * press counts again.
     */
    private static int keysHeld;
    /**
     * startScreenShake sets these; paint offsets the frame randomly for shakeAmount frames.
     */
    private static boolean shakeActive;
    private static int shakeCount;
    private static int shakeAmount;
    /**
     * Set to false only on the exit screen; run then leaves its loop and destroys the midlet.
     */
    private boolean running = true;
    /**
     * Per-slot summaries read by loadAllSlots for the save screen.
     */
    private int[] slotLevel = new int[3];
    private long[] slotPlaytime = new long[3];
    private boolean[] slotUsed = new boolean[3];
    /**
     * lastRecordTime is the time of the last save or load; saveSlot adds the gap since then to
     * playTime.
     */
    private static long currentTime;
    private static long lastRecordTime;
    /**
     * Set by setState to the screen left behind; Help, About and Exit return to it.
     */
    private int previousScreen = 0;
    /**
     * Screen to go back to when SCREEN_PAUSED is left.
     */
    private int resumeScreen = 0;
    /**
     * While true the message box is drawn over the screen and isKeyPressed and isKeyHeld return
     * false.
     */
    private static boolean messageBoxShown = false;
    private String messageText = "";
    /**
     * Width of the current message box in pixels; tutorial texts use 220, other messages 176.
     */
    private int messageWidth;
    private static String confirmText = "";
    private static boolean confirmBoxShown = false;
    /**
     * -1 means no answer, 1 yes, 0 no. The answer exists only in the frame after the box closes:
     * paint returns early when it is set, and the next paint sets it back to -1 after the screen
     * handler has read it.
     */
    private static int confirmResult = -1;
    /**
     * Drives the blinking "more" marker: the message box cycles it 2..11 and the confirm box 0..9,
     * with the first marker frame shown below 7.
     */
    private byte blinkTimer = 0;
    private Image moreMarkerImage;
    private Image yesImage;
    private Image noImage;

    /**
     * Runs each game frame while the tutorial is active. Each step waits for its condition (a
     * delay, the previous box being closed, the hero passing x 80, or a second ally) before
     * showing the next text and advancing.
     */
    private void updateTutorial() {
        switch (tutorialStep) {
            case 8:
                // Counts frames in step 8; the first in-stage text appears after 21 frames, about
                // a second at 50 ms.
                tutorialTimer++;
                if (tutorialTimer > 20) {
                    showMessageBox(tutorialTexts[8], boxWidth, boxHeight);
                    tutorialStep++;
                }
                break;
            case 9:
                if (!messageBoxShown) {
                    showMessageBox(tutorialTexts[9], boxWidth, boxHeight);
                    tutorialStep++;
                }
                break;
            case 10:
                // No wait for the previous box here; isKeyHeld returns false while a box is open,
                // so the hero cannot walk until it is closed.
                if (heroX > 80) {
                    clearKeys();
                    showMessageBox(tutorialTexts[10], boxWidth, boxHeight);
                    tutorialStep++;
                }
                break;
            case 11:
                // The ally list already holds the type-99 unit spawned at stage load, so a size
                // above 1 means the player has summoned.
                if (allyUnits.size() > 1) {
                    showMessageBox(tutorialTexts[11], boxWidth, boxHeight);
                    tutorialStep++;
                }
                break;
            case 12:
                if (!messageBoxShown) {
                    showMessageBox(tutorialTexts[12], boxWidth, boxHeight);
                    tutorialStep++;
                }
                break;
            case 13:
                if (!messageBoxShown) {
                    showMessageBox(tutorialTexts[13], boxWidth, boxHeight);
                    tutorialStep++;
                }
                break;
            case 14:
                if (!messageBoxShown) {
                    showMessageBox(tutorialTexts[14], boxWidth, boxHeight);
                    tutorialStep++;
                }
                break;
            case 15:
                // Ending clears the step and timer so a later tutorial would start from step 0.
                tutorialActive = false;
                tutorialStep = 0;
                tutorialTimer = 0;
                break;
            default:
                break;
        }
        // allies may not advance past x = 200 during the tutorial
        for (int i = 0; i < allyUnits.size(); i++) {
            Unit unit = (Unit) allyUnits.elementAt(i);
            if (unit.x > 200) {
                unit.x = 200;
            }
        }
    }

    /**
     * On the first frame after upgradeRefreshNeeded it rolls up to three skills still below level
     * 5. It then draws them with the cursor entry expanded, and on FIRE raises that skill,
     * recomputes stats and goes back to the stage.
     */
    private void drawUpgradeScreen(Graphics graphics) {
        if (upgradeRefreshNeeded) {
            // First pass counts skills that can still be raised; the second pass fills exactly
            // that many indices.
            int count = 0;
            for (int i = 0; i < skillLevels.length; i++) {
                if (skillLevels[i] < 5) {
                    count++;
                }
            }
            int[] choices;
            if (count > 0) {
                int[] all = new int[count];
                int pos = 0;
                for (int i = 0; i < skillLevels.length; i++) {
                    if (skillLevels[i] < 5) {
                        all[pos] = i;
                        pos++;
                    }
                }
                // pos equals count here. Three or fewer open skills are all offered in index
                // order, with no random pick.
                if (pos <= 3) {
                    choices = all;
                } else {
                    // pick three different upgrades at random
                    int[] picks = new int[3];
                    // >>> 1 clears the sign bit, so the modulo index is never negative; e.g. with
                    // 11 open skills the index is 0-10.
                    picks[0] = all[(rng.nextInt() >>> 1) % pos];
                    int next;
                    // Keeps drawing until it differs from the first pick. This ends because more
                    // than three distinct values exist.
                    while ((next = all[(rng.nextInt() >>> 1) % pos]) == picks[0]) {
                    }
                    picks[1] = next;
                    // Same rejection loop, avoiding both earlier picks, so the three choices are
                    // always different skills.
                    while ((next = all[(rng.nextInt() >>> 1) % pos]) == picks[0] || next == picks[1]) {
                    }
                    picks[2] = next;
                    choices = picks;
                }
            } else {
                // All eleven skills at level 5: the screen shows the full-level message below
                // instead.
                choices = null;
            }
            upgradeChoices = choices;
            upgradeRefreshNeeded = false;
        }
        graphics.setColor(0xffffff);
        graphics.drawString("People upgrade", screenWidth / 2 - 49, 20, 0);
        graphics.setColor(0xffffff);
        graphics.drawRoundRect(screenWidth / 2 - font.stringWidth("Select") / 2 - 4, screenHeight - font.getHeight() - 6,
                font.stringWidth("Select") + 8, font.getHeight() + 4, 3, 3);
        drawOutlinedText(graphics, "Select", screenWidth / 2 - font.stringWidth("Select") / 2, screenHeight - font.getHeight() - 4, 0x222222);
        // With choices, the entry under the cursor is drawn as a framed box with its full
        // description, the others as name plus current level out of 5.
        if (upgradeChoices != null || upgradeRefreshNeeded) {
            for (int i = 0; i < upgradeChoices.length; i++) {
                if (upgradeCursor == i) {
                    // Entries are 80 px apart starting at y 51, so three choices fill y 51-274.
                    int boxY = 51 + i * 80;
                    graphics.setColor(0xffffff);
                    graphics.fillRoundRect(20, boxY, 201, 63, 3, 3);
                    graphics.setColor(0x191919);
                    graphics.fillRoundRect(21, boxY + 1, 199, 61, 3, 3);
                    graphics.setColor(0x18d5da);
                    graphics.fillRect(22, boxY + 2, 197, 59);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(23, boxY + 3, 195, 57);
                    graphics.setColor(0);
                    graphics.fillRect(25, boxY + 5, 191, 53);
                    Dialog.drawText(graphics, GameData.upgradeDescriptions[upgradeChoices[i]], 0xffffff, screenWidth / 2 - 85, 58 + i * 80, 170, 50);
                } else {
                    graphics.setColor(0xffffff);
                    graphics.drawString(GameData.upgradeNames[upgradeChoices[i]], screenWidth / 2 - 85, 58 + i * 80, 0);
                    graphics.drawString("Current rating:" + skillLevels[upgradeChoices[i]] + "/5",
                            screenWidth / 2 - 85, 58 + i * 80 + font.getHeight() + 4, 0);
                }
            }
            if (isKeyPressed(UP)) {
                Dialog.playClick();
                upgradeCursor--;
                if (upgradeCursor < 0) {
                    upgradeCursor = 0;
                }
            }
            if (isKeyPressed(DOWN)) {
                Dialog.playClick();
                upgradeCursor++;
                if (upgradeCursor > upgradeChoices.length - 1) {
                    upgradeCursor = upgradeChoices.length - 1;
                }
            }
            if (isKeyPressed(FIRE)) {
                Dialog.playClick();
                // The cursor entry maps back to the skill index through upgradeChoices.
                skillLevels[upgradeChoices[upgradeCursor]]++;
                setState(SCREEN_GAME);
                upgradeCursor = 0;
                upgradeChoices = null;
                upgradeRefreshNeeded = true;
                // Derived stats must be rebuilt after the level change, or the new skill level has
                // no effect.
                applyUpgradeStats();
                for (int i = 0; i < skillLevels.length; i++) {
                    System.out.print(skillLevels[i] + " ");
                }
                System.out.println("");
            }
            return;
        }
        graphics.setColor(0xffffff);
        graphics.drawString("All skills are full level", screenWidth / 2 - font.stringWidth("All skills are full level") / 2,
                screenHeight / 2 - 20, 0);
        graphics.drawString("Please confirm by return", screenWidth / 2 - font.stringWidth("Please confirm by return") / 2,
                screenHeight / 2 - 20 + font.getHeight() + 4, 0);
        // When all skills are full, FIRE only returns to the stage and leaves the refresh flag set
        // for later.
        if (isKeyPressed(FIRE)) {
            setState(SCREEN_GAME);
            upgradeRefreshNeeded = true;
        }
    }

    /**
     * Plays the intro as four timed scenes counted in frames by screenTimer. Phase 0 is a fading
     * text, phase 1 text behind square wipes, phase 2 the party with emote bubbles, phase 3 the
     * march and a closing wipe, after which the title screen opens.
     */
    private void drawIntro(Graphics graphics) {
        int textColor = 0xffffff;
        clearScreen(graphics);
        switch (introPhase) {
            case 0: {
                screenTimer++;
                if (screenTimer > 100) {
                    // fade the text out
                    int fade = 255 * (120 - screenTimer) / 20;
                    textColor = fade + (fade << 8) + (fade << 16);
                }
                // The text shows from frame 11 while textColor stays positive; after frame 130 the
                // next phase starts.
                if (screenTimer <= 130) {
                    if (textColor > 0 && screenTimer > 10) {
                        Dialog.drawText(graphics,
                                "A chance to seal the space was opened enchantment, zombie king Adelaide led his army of zombies into the human world ......",
                                textColor, 20, 80, screenWidth - 40, screenHeight);
                    }
                } else {
                    introPhase++;
                    screenTimer = 0;
                    Dialog.playClick();
                }
                graphics.setColor(0xffffff);
                graphics.drawString("Press [0] key to skip animation",
                        screenWidth / 2 - font.stringWidth("Press [0] key to skip animation") / 2, screenHeight - font.getHeight() - 4, 0);
                // Key 0 skips to the title, and only during phase 0.
                if (isKeyPressed(NUM0)) {
                    Dialog.playClick();
                    setState(SCREEN_TITLE);
                    screenTimer = 0;
                    return;
                }
                break;
            }
            case 1:
                screenTimer++;
                graphics.fillRect(0, screenHeight - 80, screenWidth, 200);
                if (screenTimer >= 30) {
                    Dialog.drawText(graphics,
                            "Zombie king led his army defeated the holy city Beate, and took the world to maintain the balance of the \"natural mind\", the world is about to fall into chaos.",
                            0xffffff, 20, 80, screenWidth - 40, screenHeight);
                }
                graphics.setColor(0);
                // Opening wipe over 20 px cells: cell (x, y) stays covered by a black square of
                // side x + y + 20 - screenTimer. Squares shrink each frame and the cells with
                // small x + y clear first.
                if (screenTimer < 40) {
                    graphics.setColor(0);
                    for (int x = 0; x < screenWidth / 20; x++) {
                        for (int y = 0; y < screenHeight / 20; y++) {
                            if (x + 20 + y - screenTimer > 0) {
                                graphics.fillRect(x * 20, y * 20, x + 20 + y - screenTimer, x + 20 + y - screenTimer);
                            }
                        }
                    }
                }
                // Closing wipe from frame 185: each cell fills with a square of side screenTimer -
                // 185 - x - y. On 240x320 the farthest cell, x + y = 26, is full by frame 231,
                // before the phase ends after 235.
                if (screenTimer >= 185) {
                    graphics.setColor(0);
                    for (int x = 0; x < screenWidth / 20; x++) {
                        for (int y = 0; y < screenHeight / 20; y++) {
                            if (screenTimer - 185 - x - y > 0) {
                                graphics.fillRect(x * 20, y * 20, screenTimer - 185 - x - y, screenTimer - 185 - x - y);
                            }
                        }
                    }
                }
                if (screenTimer > 235) {
                    Dialog.playClick();
                    stageIndex = 0;
                    introPhase++;
                    screenTimer = 0;
                    return;
                }
                break;
            case 2: {
                screenTimer++;
                int[] introXs = {115, 65, 160, 45, 185, 35, 190};
                int[] introYs = {190, 162, 160, 190, 190, 230, 220};
                drawBackground(graphics);
                // Placing heroX and heroY at the first figure makes drawAura centre the aura on
                // it; heroY is stored relative to groundY, so 190 - 200 = -10.
                heroX = introXs[0];
                heroY = introYs[0] - groundY;
                drawAura(graphics);
                for (int i = 0; i < 7; i++) {
                    introSprites[i].draw(graphics, introXs[i], introYs[i], i % 2 == 0, false);
                }
                introSprites[0].nextFrame();
                // The emote bubbles repeat every 80 frames: the first set at frames 1-24, the
                // second at 40-69, with the leader's bubble shown before the others'.
                int ft = screenTimer % 80;
                if (ft == 1) {
                    emoteSprites[0].setAction(1);
                    emoteSprites[0].reset();
                    for (int i = 1; i < 7; i++) {
                        emoteSprites[i].setAction(3);
                        emoteSprites[i].reset();
                    }
                }
                if (ft > 0 && ft < 15) {
                    emoteSprites[0].draw(graphics, introXs[0], introYs[0] - 80, false, false);
                    emoteSprites[0].nextFrame();
                }
                if (ft >= 10 && ft < 25) {
                    for (int i = 1; i < 7; i++) {
                        emoteSprites[i].draw(graphics, introXs[i], introYs[i] - 80, i % 2 == 0, false);
                        emoteSprites[i].nextFrame();
                    }
                }
                if (ft == 40) {
                    emoteSprites[0].setAction(0);
                    emoteSprites[0].reset();
                    for (int i = 1; i < 7; i++) {
                        emoteSprites[i].setAction(2);
                        emoteSprites[i].reset();
                    }
                }
                if (ft >= 40 && ft < 60) {
                    emoteSprites[0].draw(graphics, introXs[0], introYs[0] - 80, false, false);
                    emoteSprites[0].nextFrame();
                }
                if (ft >= 50 && ft < 70) {
                    for (int i = 1; i < 7; i++) {
                        emoteSprites[i].draw(graphics, introXs[i], introYs[i] - 80, i % 2 == 0, false);
                        emoteSprites[i].nextFrame();
                    }
                }
                if (screenTimer >= 55) {
                    Dialog.drawTextAligned(graphics,
                            "To defeat the zombie king recapture \"natural heart\", a composition by the mercenary group Meng sister establishment, and they take up the task of saving the world.",
                            10, screenHeight - 75, screenWidth - 20, 70, 0xffffff, 1, 1);
                }
                if (screenTimer < 40) {
                    graphics.setColor(0);
                    for (int x = 0; x < screenWidth / 20; x++) {
                        for (int y = 0; y < screenHeight / 20; y++) {
                            if (x + 20 + y - screenTimer > 0) {
                                graphics.fillRect(x * 20, y * 20, x + 20 + y - screenTimer, x + 20 + y - screenTimer);
                            }
                        }
                    }
                }
                if (screenTimer >= 185) {
                    graphics.setColor(0);
                    for (int x = 0; x < screenWidth / 20; x++) {
                        for (int y = 0; y < screenHeight / 20; y++) {
                            if (screenTimer - 185 - x - y > 0) {
                                graphics.fillRect(x * 20, y * 20, screenTimer - 185 - x - y, screenTimer - 185 - x - y);
                            }
                        }
                    }
                }
                if (screenTimer > 235) {
                    Dialog.playClick();
                    stageIndex = 0;
                    introPhase++;
                    screenTimer = 0;
                    return;
                }
                break;
            }
            case 3: {
                // On the first frame all seven figures switch to action 1 for the march.
                if (screenTimer == 0) {
                    for (int i = 0; i < 7; i++) {
                        introSprites[i].setAction(1);
                    }
                }
                screenTimer++;
                drawBackground(graphics);
                if (screenTimer >= 30 && screenTimer < 80) {
                    // The figure with index 7 crosses from x 0 at 10 px per frame between frames
                    // 30 and 79.
                    introSprites[7].draw(graphics, (screenTimer - 30) * 10, 190, false, false);
                    introSprites[7].nextFrame();
                }
                int[] allyXs = {-5, -42, -95, -23, -60, -46, -77};
                int[] allyYs = {146, 173, 186, 190, 202, 210, 225};
                if (screenTimer >= 70) {
                    for (int i = 0; i < 7; i++) {
                        // The party enters from the left at 10 px per frame; each offset keeps its
                        // figure's place in the group, and at frame 100 the offsets alone give its
                        // x.
                        introSprites[i].draw(graphics, (screenTimer - 100) * 10 + allyXs[i], allyYs[i], false, false);
                        introSprites[i].nextFrame();
                    }
                }
                if (screenTimer >= 55) {
                    Dialog.drawTextAligned(graphics,
                            "Under the guidance of the Prophet, adorable daughter and domestic helper Corps found nests in Adelaide, war hair-trigger alert!!!!",
                            10, screenHeight - 75, screenWidth - 20, 70, 0xffffff, 1, 1);
                }
                if (screenTimer < 40) {
                    graphics.setColor(0);
                    for (int x = 0; x < screenWidth / 20; x++) {
                        for (int y = 0; y < screenHeight / 20; y++) {
                            if (x + 20 + y - screenTimer > 0) {
                                graphics.fillRect(x * 20, y * 20, x + 20 + y - screenTimer, x + 20 + y - screenTimer);
                            }
                        }
                    }
                }
                // Closing wipe starts earlier here (frame 125) and the title opens after frame
                // 165.
                if (screenTimer >= 125) {
                    graphics.setColor(0);
                    for (int x = 0; x < screenWidth / 20; x++) {
                        for (int y = 0; y < screenHeight / 20; y++) {
                            if (screenTimer - 125 - x - y > 0) {
                                graphics.fillRect(x * 20, y * 20, screenTimer - 125 - x - y, screenTimer - 125 - x - y);
                            }
                        }
                    }
                }
                if (screenTimer > 165) {
                    Dialog.playClick();
                    setState(SCREEN_TITLE);
                    screenTimer = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Drops references to most screen and stage assets before a SCREEN_LOADING transition so that
     * the next screen can load its own. Static arrays such as armyImages, enemyImages and
     * bulletImages are replaced by null as a whole; their load methods create new arrays. Images
     * the stage's bottom bar uses (barBackground, armyBarImages, coinImage, staffSlotImage,
     * itemSheet, the digit sheets, emptyHeadImage) are kept, since stage loading does not reload
     * them.
     */
    private void clearImages() {
        for (int i = 0; i < 3; i++) {
            backgroundImages[i] = null;
        }
        emoteImage = null;
        emoteAnim = null;
        for (int i = 0; i < 8; i++) {
            introImages[i] = null;
            introAnims[i] = null;
            introSprites[i] = null;
            emoteSprites[i] = null;
        }
        auraImage = null;
        titleImage = null;
        timeSeparatorImage = null;
        stageUnlockedImage = null;
        stageLockedImage = null;
        stageBaseImage = null;
        stageSelImage = null;
        starLitImage = null;
        starBigImage = null;
        stageDashImage = null;
        stageSelImage = null;
        for (int i = 0; i < 4; i++) {
            mapPreviewImages[i] = null;
        }
        mapTitleImage = null;
        arrowImage = null;
        // Head images are only emptied per element; stage loading reloads the heads of the
        // selected armies, and UI step 6 reloads all nine.
        for (int i = 0; i < 9; i++) {
            armyHeadImages[i] = null;
            armyHeadDimImages[i] = null;
        }
        borderVertImage = null;
        borderHorzImage = null;
        slotFrameImage = null;
        selectorImage = null;
        armyImages = null;
        armyAnims = null;
        armyPreviewSprites = null;
        dataLabelImage = null;
        armyBarWhiteImage = null;
        ringSlotImage = null;
        shopSlotImage = null;
        playerItemImage = null;
        itemSelImage = null;
        levelBadgeImage = null;
        for (int i = 0; i < 3; i++) {
            backgroundImages[i] = null;
        }
        playerImage = null;
        playerAnim = null;
        heroSprite = null;
        enemyImages = null;
        enemyAnims = null;
        castleImages[0] = null;
        castleAnims[0] = null;
        castleSprites[0] = null;
        castleImages[1] = null;
        castleAnims[1] = null;
        castleSprites[1] = null;
        bulletImages = null;
        bulletAnims = null;
        effectImages = null;
        effectAnims = null;
        effectAnim = null;
        effectSheet = null;
    }

    /**
     * Shows the star rating of the cleared stage. On FIRE it either opens the ending after the
     * last stage (23) or reloads the army screen with a new shop stock, then moves stageIndex to
     * the highest unlocked stage.
     */
    private void drawWinScreen(Graphics graphics) {
        graphics.setColor(0xa5a5a5);
        graphics.fillRect(screenWidth / 2 - 83, screenHeight / 3, 183, 117);
        graphics.setColor(0xffffff);
        graphics.drawString("    time                 Second", screenWidth / 2 - 83 + 26, screenHeight / 3 + 24, 0);
        // The star images are loaded on first use and dropped again on FIRE.
        if (starHolderImage == null) {
            starHolderImage = loadImage("/res/ui/winbg.png");
            starBigImage = loadImage("/res/ui/star_big.png");
        }
        // Three holders 42 px apart at x offsets 26, 68 and 110; the filled stars below use the
        // same offsets.
        for (int i = 26; i < 120; i += 42) {
            graphics.drawImage(starHolderImage, screenWidth / 2 - 83 + i, screenHeight / 3 + 47, 0);
            drawNumber(graphics, digit1Image, playSeconds, screenWidth / 2 + 8, screenHeight / 3 + 22, 2);
        }
        if (starRating > 0) {
            graphics.drawImage(starBigImage, screenWidth / 2 - 83 + 26, screenHeight / 3 + 47, 0);
        }
        if (starRating > 1) {
            graphics.drawImage(starBigImage, screenWidth / 2 - 83 + 68, screenHeight / 3 + 47, 0);
        }
        if (starRating > 2) {
            graphics.drawImage(starBigImage, screenWidth / 2 - 83 + 110, screenHeight / 3 + 47, 0);
        }
        graphics.setColor(0xffffff);
        graphics.drawRoundRect(screenWidth / 2 - font.stringWidth("Select") / 2 - 4, screenHeight - font.getHeight() - 6,
                font.stringWidth("Select") + 8, font.getHeight() + 4, 3, 3);
        drawOutlinedText(graphics, "Select", screenWidth / 2 - font.stringWidth("Select") / 2, screenHeight - font.getHeight() - 4, 0x222222);
        if (isKeyPressed(FIRE)) {
            starHolderImage = null;
            starBigImage = null;
            if (stageIndex == 23) {
                setState(SCREEN_ENDING);
            } else {
                heroAction = 0;
                nextScreen = SCREEN_ARMY_CHOOSE;
                clearImages();
                setState(SCREEN_LOADING);
                setupShopItems();
            }
            // Runs for both outcomes, so the stage just cleared has already unlocked its successor
            // when stageIndex jumps there.
            updateUnlockedStages();
            stageIndex = highestStage;
        }
    }

    /**
     * Runs every game frame but acts only after stageCleared is set and any level-up animation has
     * finished. It grows eleven black bars until they cover the screen, then rates, records and
     * saves the result and opens the win screen.
     */
    private void updateStageClear(Graphics graphics) {
        if (stageCleared && !levelUpPending) {
            transitionOffset++;
            if (transitionOffset >= 0) {
                graphics.setColor(0);
                // Bars start every screenWidth / 10 px and widen by one pixel a frame; on a 240 px
                // screen they join at width 24, 54 frames after the flag is set.
                for (int i = 0; i <= 10; i++) {
                    graphics.fillRect(i * screenWidth / 10, 0, transitionOffset, screenHeight);
                }
                if (transitionOffset >= screenWidth / 10) {
                    // gameTime counts frameDelay per frame, so e.g. 1800 frames give 90000 ms = 90
                    // s and three stars; 120 s gives two, anything over 150 s one.
                    playSeconds = (int) (gameTime / 1000L);
                    if (playSeconds <= 90) {
                        starRating = 3;
                    } else if (playSeconds <= 150) {
                        starRating = 2;
                    } else {
                        starRating = 1;
                    }
                    // Only a better result replaces the stored stars, so replaying a stage never
                    // lowers its rating.
                    if (starRating > stageStars[stageIndex]) {
                        stageStars[stageIndex] = starRating;
                    }
                    transitionOffset = -30;
                    stageCleared = false;
                    saveSlot(saveSlotCursor);
                    setState(SCREEN_WIN);
                }
            }
        }
    }

    /**
     * Runs every game frame. Once stageFailed is set it greys the screen, grows the same bars as
     * the clear transition, saves the profile and opens the fail screen.
     */
    private void updateStageFail(Graphics graphics) {
        if (stageFailed) {
            transitionOffset++;
            graphics.setColor(0x444444);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // While transitionOffset is negative the bars have negative width, and
            // Graphics.fillRect draws nothing for those.
            graphics.setColor(0);
            for (int i = 0; i <= 10; i++) {
                graphics.fillRect(i * screenWidth / 10, 0, transitionOffset, screenHeight);
            }
            // updateGame runs a second time this frame, so the hero is drawn over the grey fill;
            // its per-frame updates repeat too.
            updateGame(graphics);
            if (transitionOffset >= screenWidth / 10) {
                stageFailed = false;
                transitionOffset = -30;
                saveSlot(saveSlotCursor);
                setState(SCREEN_FAIL);
            }
        }
        System.gc();
    }

    /**
     * Called every game frame outside the tutorial. Once the castle is gone and no boss remains it
     * marks every enemy dead each frame; otherwise it adds one random stage enemy each time the
     * timer runs out.
     */
    private void spawnEnemies() {
        if (castleHp <= 0 && bossUnits.size() <= 0) {
            for (int i = 0; i < enemyUnits.size(); i++) {
                ((Unit) enemyUnits.elementAt(i)).dead = true;
            }
            return;
        }
        spawnTimer -= frameDelay;
        if (spawnTimer <= 0) {
            // nextInt() % 500 lies between -499 and 499, so the next spawn comes 3501-4499 ms
            // later.
            spawnTimer = 4000 + rng.nextInt() % 500;
            spawnEnemy(GameData.stageEnemies[stageIndex][(rng.nextInt() >>> 1) % GameData.stageEnemies[stageIndex].length]);
        }
    }

    /**
     * Army 0 is forced to level 1, so at least one army is always playable; armyUnlocked is then
     * rebuilt from the levels.
     */
    private void updateArmyUnlocks() {
        if (armyLevels[0] == 0) {
            armyLevels[0] = 1;
        }
        for (int i = 0; i < 9; i++) {
            if (armyLevels[i] > 0) {
                armyUnlocked[i] = true;
            } else {
                armyUnlocked[i] = false;
            }
        }
    }

    /**
     * Stage 0 is always open and stage i opens once stage i - 1 has a star. highestStage becomes
     * the last stage opened this way; e.g. stars on stages 0 and 1 open 0-2 and give 2.
     */
    private void updateUnlockedStages() {
        unlockedStages[0] = true;
        highestStage = 0;
        for (int i = 1; i < 24; i++) {
            if (stageStars[i - 1] != 0) {
                unlockedStages[i] = true;
                highestStage = i;
            } else {
                unlockedStages[i] = false;
            }
        }
    }

    /**
     * Only one skill waits at a time; a second press before frame 4 of the cast replaces the
     * first.
     */
    private static void queueSkill(int skillId, int skillLevel) {
        skillQueued = true;
        queuedSkillId = skillId;
        queuedSkillLevel = skillLevel;
    }

    /**
     * Draws every active skill effect and drops finished ones; the index steps back after a
     * removal so the element shifted into place is not skipped.
     */
    private void updateSkillEffects(Graphics graphics) {
        for (int i = 0; i < skillEffects.size(); i++) {
            SkillEffect effect = (SkillEffect) skillEffects.elementAt(i);
            effect.draw(graphics);
            if (effect.finished) {
                skillEffects.removeElement(effect);
                i--;
            }
        }
    }

    /**
     * Draws the army selection screen: a preview of the focused army, four stat bars, its
     * description, the three battle slots and the 3x3 grid of heads. Which army is focused depends
     * on armySelectMode. Input is handled separately in handleArmySelectInput.
     */
    private void drawArmySelect(Graphics graphics) {
        // Preview sprites are built on first draw from armyAnims, so the army animations must
        // already be loaded; clearImages nulls the array to force a rebuild.
        if (armyPreviewSprites == null) {
            armyPreviewSprites = new Sprite[9];
            for (int i = 0; i < 9; i++) {
                armyPreviewSprites[i] = new Sprite();
                armyPreviewSprites[i].animation = armyAnims[i];
                armyPreviewSprites[i].setAction(1);
            }
        }
        selectorFrame++;
        if (selectorFrame == 4) {
            selectorFrame = 0;
        }
        graphics.setColor(0x6c5747);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x502a15);
        graphics.fillRoundRect(8, 34, 72, 76, 4, 4);
        graphics.setColor(0xfffbcf);
        graphics.fillRoundRect(9, 35, 70, 74, 4, 4);
        // Clip keeps the animated preview inside its 70x74 frame.
        graphics.setClip(9, 35, 70, 74);
        if (armySelectMode == 0) {
            if (selectedArmies[armySlotCursor] >= 0) {
                armyPreviewSprites[selectedArmies[armySlotCursor]].draw(graphics, 45, 105, false, false);
                armyPreviewSprites[selectedArmies[armySlotCursor]].nextFrame();
            }
        } else {
            armyPreviewSprites[armyCursor].draw(graphics, 45, 105, false, false);
            armyPreviewSprites[armyCursor].nextFrame();
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int[] stats = new int[4];
        int[] statMax = {440, 1200, 20, 20};
        for (int i = 0; i < 4; i++) {
            int army = -1;
            drawImageRegion(graphics, dataLabelImage, 90, 38 + (i << 4), 0, i * 15, 28, 15);
            graphics.drawImage(barBackground, 120, 38 + (i << 4), 0);
            if (armySelectMode == 0) {
                if (selectedArmies[armySlotCursor] != -1) {
                    army = selectedArmies[armySlotCursor];
                }
            } else {
                army = armyCursor;
            }
            if (army != -1) {
                // Level L adds L - 1 steps of growth to the base value, e.g. base 100 with growth
                // 20 at level 3 gives 140. Entry 4 is used inversely, as 20000 divided by it.
                stats[0] = GameData.armyStats[army][2] + (armyLevels[army] - 1) * GameData.armyStats[army][11];
                stats[1] = GameData.armyStats[army][1] + (armyLevels[army] - 1) * GameData.armyStats[army][10];
                stats[2] = GameData.armyStats[army][3];
                stats[3] = 20000 / GameData.armyStats[army][4];
                // The bar image is revealed in proportion to stat / max, e.g. 220 of 440 shows
                // half its width.
                graphics.setClip(123, 41 + (i << 4), armyBarImages[i].getWidth() * stats[i] / statMax[i], 40);
                graphics.drawImage(armyBarImages[i], 123, 41 + (i << 4), 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(borderHorzImage, 90, screenHeight - 25 - borderHorzImage.getHeight(), 0);
        graphics.drawImage(borderVertImage, 78, screenHeight - 25 - borderVertImage.getHeight(), 0);
        drawMirrored(graphics, borderVertImage, screenWidth - 8 - borderVertImage.getWidth(), screenHeight - 25 - borderVertImage.getHeight(),
                borderVertImage.getWidth(), borderVertImage.getHeight());
        graphics.setColor(0x555555);
        graphics.fillRoundRect(8, 113, screenWidth - 16, 50, 4, 4);
        graphics.setColor(0xeeeeee);
        graphics.fillRoundRect(9, 114, screenWidth - 18, 48, 4, 4);
        graphics.setColor(0);
        graphics.fillRect(10, 115, screenWidth - 20, 46);
        String description;
        if (armySelectMode == 0) {
            if (selectedArmies[armySlotCursor] == -1) {
                description = "Press [5] to select the play of arms";
            } else {
                description = GameData.armyDescriptions[selectedArmies[armySlotCursor]];
            }
        } else {
            description = GameData.armyDescriptions[armyCursor];
        }
        // The description is not drawn under a message or confirm box.
        if (!messageBoxShown && !confirmBoxShown) {
            Dialog.drawTextAligned(graphics, description, 16, 117, screenWidth - 32, 42, 0xffffff, 2, -1);
        }
        for (int i = 0; i < 3; i++) {
            int slotY = 165 + i * slotFrameImage.getHeight();
            graphics.drawImage(slotFrameImage, 20, slotY, 0);
            if (selectedArmies[i] != -1) {
                graphics.drawImage(armyHeadImages[selectedArmies[i]], 23, slotY + 3, 0);
            }
            if (i == armySlotCursor && armySelectMode == 0) {
                // The selector image holds four 44 px frames in a row; selectorFrame picks one.
                drawImageRegion(graphics, selectorImage, 20, slotY, selectorFrame * 44, 0, 44, 44);
            }
        }
        for (int i = 0; i < 9; i++) {
            // Grid cell i is at column i % 3 and row i / 3, 40 px apart.
            int cellX = 95 + i % 3 * 40;
            int cellY = 165 + i / 3 * 40;
            graphics.drawImage(armyUnlocked[i] ? armyHeadImages[i] : armyHeadDimImages[i], cellX, cellY, 0);
            if (i == armyCursor && armySelectMode == 1) {
                drawImageRegion(graphics, selectorImage, cellX - 3, cellY - 3, selectorFrame * 44, 0, 44, 44);
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - 20, 54, 20);
        graphics.setColor(0);
        graphics.fillRect(screenWidth - 54, screenHeight - 20, 54, 20);
        // The coin sits 20 px left of the centred gold number, whose width numberWidth measures.
        graphics.drawImage(coinImage, screenWidth / 2 - numberWidth(digit1Image, gold) / 2 - 20, screenHeight - coinImage.getHeight() - 2, 0);
        drawLongNumber(graphics, digit1Image, gold, screenWidth / 2, screenHeight - 2 - digit1Image.getHeight(), 2);
        if (armySelectMode == 0) {
            // The soft-key label image holds 38x19 labels stacked 19 px apart; the source y picks
            // the label.
            drawImageRegion(graphics, softKeyLabelImage, 8, screenHeight - 18, 0, 114, 38, 19);
            drawImageRegion(graphics, softKeyLabelImage, screenWidth - 8 - 38, screenHeight - 18, 0, 95, 38, 19);
            return;
        }
        drawImageRegion(graphics, softKeyLabelImage, 8, screenHeight - 18, 0, 0, 38, 19);
        drawImageRegion(graphics, softKeyLabelImage, screenWidth - 8 - 38, screenHeight - 18, 0, 19, 38, 19);
    }

    /**
     * Mode 0 moves over the three slots: FIRE opens the grid, FIRE2 goes on to equipment if a slot
     * is filled, and CANCEL opens army upgrades outside the tutorial. Mode 1 moves in the grid,
     * and CONFIRM places an unlocked army in the current slot.
     */
    private void handleArmySelectInput() {
        if (armySelectMode == 0) {
            // FIRE is tested before FIRE2 in the same frame, and the grid branch below runs only
            // from the next frame.
            if (isKeyPressed(FIRE)) {
                Dialog.playClick();
                armySelectMode = 1;
            }
            if (isKeyPressed(UP) && armySlotCursor > 0) {
                armySlotCursor--;
                Dialog.playClick();
            }
            if (isKeyPressed(DOWN) && armySlotCursor < 2) {
                armySlotCursor++;
                Dialog.playClick();
            }
            if (isKeyPressed(FIRE2)) {
                Dialog.playClick();
                boolean anySelected = false;
                for (int i = 0; i < 3; i++) {
                    if (selectedArmies[i] != -1) {
                        anySelected = true;
                    }
                }
                // At least one army must be chosen before leaving; the profile is saved first so
                // the choice persists.
                if (anySelected) {
                    saveSlot(saveSlotCursor);
                    setState(SCREEN_EQUIP);
                    Dialog.playClick();
                    if (tutorialActive) {
                        showMessageBox(tutorialTexts[4], boxWidth, boxHeight);
                    }
                } else {
                    showMessage("Soldiers can not open do not choose to play Oh, the pro-");
                }
            }
            if (!tutorialActive && isKeyPressed(CANCEL)) {
                Dialog.playClick();
                setState(SCREEN_ARMY_CUSTOMIZE);
                return;
            }
        } else {
            // Up and down jump by three, the grid width, and stop at the top or bottom row.
            if (isKeyPressed(UP) && armyCursor > 2) {
                armyCursor -= 3;
                Dialog.playClick();
            }
            if (isKeyPressed(DOWN) && armyCursor < 6) {
                armyCursor += 3;
                Dialog.playClick();
            }
            if (isKeyPressed(LEFT) && armyCursor % 3 != 0) {
                armyCursor--;
                Dialog.playClick();
            }
            if (isKeyPressed(RIGHT) && armyCursor % 3 != 2) {
                armyCursor++;
                Dialog.playClick();
            }
            // An army already in another slot is taken out first, so no army fills two slots.
            if (isKeyPressed(CONFIRM) && armyUnlocked[armyCursor]) {
                armySelectMode = 0;
                for (int i = 0; i < 3; i++) {
                    if (selectedArmies[i] == armyCursor) {
                        selectedArmies[i] = -1;
                    }
                }
                selectedArmies[armySlotCursor] = armyCursor;
            }
            if (isKeyPressed(CANCEL)) {
                Dialog.playClick();
                armySelectMode = 0;
            }
        }
    }

    /**
     * Shows one army's stats, with a white preview of the next level's first two bars, and its
     * level and cost. CONFIRM opens a confirmation for unlocking or upgrading, and the purchase is
     * made on the frame the answer arrives.
     */
    private void drawArmyUpgrade(Graphics graphics) {
        selectorFrame++;
        if (selectorFrame == 4) {
            selectorFrame = 0;
        }
        graphics.setColor(0x6c5747);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x502a15);
        graphics.fillRoundRect(8, 35, 72, 76, 4, 4);
        graphics.setColor(0xfffbcf);
        graphics.fillRoundRect(9, 36, 70, 74, 4, 4);
        // The clip here starts 5 px above the frame's top edge.
        graphics.setClip(9, 31, 70, 74);
        armyPreviewSprites[armyUpgradeCursor].draw(graphics, 45, 106, false, false);
        armyPreviewSprites[armyUpgradeCursor].nextFrame();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int[] stats = new int[4];
        int[] nextStats = new int[2];
        int[] statMax = {440, 1200, 20, 20};
        for (int i = 0; i < 4; i++) {
            drawImageRegion(graphics, dataLabelImage, 90, 34 + i * 15, 0, i * 15, 28, 15);
            graphics.drawImage(barBackground, 120, 34 + i * 15, 0);
            int army = armyUpgradeCursor;
            if (army != -1) {
                stats[0] = GameData.armyStats[army][2] + (armyLevels[army] - 1) * GameData.armyStats[army][11];
                stats[1] = GameData.armyStats[army][1] + (armyLevels[army] - 1) * GameData.armyStats[army][10];
                stats[2] = GameData.armyStats[army][3];
                stats[3] = 20000 / GameData.armyStats[army][4];
                // preview of the next level for attack and hp
                if (armyUnlocked[army] && armyLevels[army] != 20 && (i == 0 || i == 1)) {
                    nextStats[0] = GameData.armyStats[army][2] + armyLevels[army] * GameData.armyStats[army][11];
                    nextStats[1] = GameData.armyStats[army][1] + armyLevels[army] * GameData.armyStats[army][10];
                    graphics.setClip(123, 37 + i * 15, armyBarImages[i].getWidth() * nextStats[i] / statMax[i], 40);
                    graphics.drawImage(armyBarWhiteImage, 123, 37 + i * 15, 0);
                }
                graphics.setClip(123, 37 + i * 15, armyBarImages[i].getWidth() * stats[i] / statMax[i], 40);
                graphics.drawImage(armyBarImages[i], 123, 37 + i * 15, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        if (armyLevels[armyUpgradeCursor] != 0) {
            graphics.setColor(0xe87c3b);
            graphics.drawString("Grade", 12, 128 - font.getHeight(), 0);
            drawNumber(graphics, digit1Image, armyLevels[armyUpgradeCursor], 52, 128 - digit1Image.getHeight(), 2);
            if (armyLevels[armyUpgradeCursor] != 20) {
                graphics.setColor(0xe87c3b);
                graphics.drawString("Need to upgrade", 90, 128 - font.getHeight(), 0);
                // Upgrade cost grows with level: level * entry 9, e.g. level 3 with entry 100
                // costs 300 gold. Level 20 shows the cap instead.
                drawNumber(graphics, digit1Image, armyLevels[armyUpgradeCursor] * GameData.armyStats[armyUpgradeCursor][9], 210,
                        128 - digit1Image.getHeight(), 1);
                graphics.drawImage(coinImage, 215, 128 - coinImage.getHeight(), 0);
            } else {
                graphics.setColor(0xe87c3b);
                graphics.drawString("Has reached the maximum grade", 90, 128 - font.getHeight(), 0);
            }
        } else {
            // Locked armies show their unlock price, entry 8, instead.
            System.out.println("dasdsa");
            graphics.setColor(0xe87c3b);
            graphics.drawString("Need to unlock", 90, 128 - font.getHeight(), 0);
            drawNumber(graphics, digit1Image, GameData.armyStats[armyUpgradeCursor][8], 210, 128 - digit1Image.getHeight(), 1);
            graphics.drawImage(coinImage, 215, 128 - coinImage.getHeight(), 0);
        }
        graphics.setColor(0x555555);
        graphics.fillRoundRect(8, 128, screenWidth - 16, 50, 4, 4);
        graphics.setColor(0xeeeeee);
        graphics.fillRoundRect(9, 129, screenWidth - 18, 48, 4, 4);
        graphics.setColor(0);
        graphics.fillRect(10, 130, screenWidth - 20, 46);
        Dialog.drawTextAligned(graphics, GameData.armyDescriptions[armyUpgradeCursor], 16, 132, screenWidth - 32, 42, 0xffffff, 2, -1);
        int gridLeft = screenWidth / 2 - 90 + (60 - armyHeadImages[0].getWidth()) / 2;
        graphics.setClip(0, 178, screenWidth, 124);
        // The grid is clipped to y 178-302; with the cursor on the last row it shifts up 10 px to
        // keep that row inside.
        int scrollOffset = armyUpgradeCursor > 5 ? -10 : 0;
        for (int i = 0; i < 9; i++) {
            int cellX = gridLeft + i % 3 * 60;
            int cellY = 180 + i / 3 * 40 + scrollOffset;
            graphics.drawImage(armyUnlocked[i] ? armyHeadImages[i] : armyHeadDimImages[i], cellX, cellY, 0);
            if (i == armyUpgradeCursor) {
                drawImageRegion(graphics, selectorImage, cellX - 3, cellY - 3, selectorFrame * 44, 0, 44, 44);
            }
        }
        graphics.drawImage(borderHorzImage, 10, screenHeight - 20 - borderHorzImage.getHeight(), 0);
        graphics.drawImage(borderHorzImage, screenWidth - 10 - borderHorzImage.getWidth(), screenHeight - 20 - borderHorzImage.getHeight(), 0);
        graphics.drawImage(borderVertImage, 8, screenHeight - 20 - borderVertImage.getHeight(), 0);
        drawMirrored(graphics, borderVertImage, screenWidth - 8 - borderVertImage.getWidth(), screenHeight - 20 - borderVertImage.getHeight(),
                borderVertImage.getWidth(), borderVertImage.getHeight());
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - 20, 54, 20);
        graphics.setColor(0);
        graphics.fillRect(screenWidth - 54, screenHeight - 20, 54, 20);
        drawImageRegion(graphics, softKeyLabelImage, 8, screenHeight - 18, 0, 0, 38, 19);
        drawImageRegion(graphics, softKeyLabelImage, screenWidth - 8 - 38, screenHeight - 18, 0, 19, 38, 19);
        graphics.drawImage(coinImage, screenWidth / 2 - numberWidth(digit1Image, gold) / 2 - 20, screenHeight - coinImage.getHeight() - 2, 0);
        drawLongNumber(graphics, digit1Image, gold, screenWidth / 2, screenHeight - 2 - digit1Image.getHeight(), 2);
        // confirmResult is 1 only in the frame after the player says yes. The cursor cannot move
        // while the box is open, so the purchase applies to the army the question was about.
        if (confirmResult == 1) {
            if (armyLevels[armyUpgradeCursor] == 0) {
                gold -= GameData.armyStats[armyUpgradeCursor][8];
                armyLevels[armyUpgradeCursor]++;
                armyUnlocked[armyUpgradeCursor] = true;
            } else {
                // The price is taken at the old level, matching the figure the confirm text
                // showed.
                gold -= armyLevels[armyUpgradeCursor] * GameData.armyStats[armyUpgradeCursor][9];
                armyLevels[armyUpgradeCursor]++;
            }
            saveSlot(saveSlotCursor);
        }
        if (isKeyPressed(UP) && armyUpgradeCursor > 2) {
            armyUpgradeCursor -= 3;
            Dialog.playClick();
        }
        if (isKeyPressed(DOWN) && armyUpgradeCursor < 6) {
            armyUpgradeCursor += 3;
            Dialog.playClick();
        }
        if (isKeyPressed(LEFT) && armyUpgradeCursor % 3 != 0) {
            armyUpgradeCursor--;
            Dialog.playClick();
        }
        if (isKeyPressed(RIGHT) && armyUpgradeCursor % 3 != 2) {
            armyUpgradeCursor++;
            Dialog.playClick();
        }
        if (isKeyPressed(CONFIRM)) {
            if (armyLevels[armyUpgradeCursor] == 0) {
                // Unlocks go in order: an army opens only after the one before it. Army 0 is held
                // at level 1 or more by updateArmyUnlocks, so index - 1 stays in range here.
                if (armyLevels[armyUpgradeCursor - 1] == 0) {
                    showMessage("Before an arms unlocked, you can not unlock the current arms");
                } else if (gold >= GameData.armyStats[armyUpgradeCursor][8]) {
                    showConfirm("Unlock this arms takes gold" + GameData.armyStats[armyUpgradeCursor][8]);
                } else {
                    showMessage("Unlock this arms takes gold" + GameData.armyStats[armyUpgradeCursor][8] + "Coins inadequate.");
                }
            } else if (armyLevels[armyUpgradeCursor] == 20) {
                showMessage("This arms have reached the level cap, you can not continue to escalate");
            } else if (gold >= armyLevels[armyUpgradeCursor] * GameData.armyStats[armyUpgradeCursor][9]) {
                showConfirm("This upgrade takes gold arms" + armyLevels[armyUpgradeCursor] * GameData.armyStats[armyUpgradeCursor][9]);
            } else {
                showMessage("This upgrade takes gold arms" + armyLevels[armyUpgradeCursor] * GameData.armyStats[armyUpgradeCursor][9]
                        + "Coins inadequate.");
            }
        }
        if (isKeyPressed(CANCEL)) {
            saveSlot(saveSlotCursor);
            setState(SCREEN_ARMY_CHOOSE);
            Dialog.playClick();
        }
    }

    /**
     * Draws a slot frame centred on (x, y) and, when the level is above 0, the item icon with a
     * level badge. The item sheet has ten 24 px icons per row, so id 13 is taken from (72, 24).
     */
    private void drawItemSlot(Graphics graphics, Image frame, int x, int y, int itemId, int itemLevel, boolean selected) {
        int srcX = itemId % 10 * 24;
        int srcY = itemId / 10 * 24;
        graphics.drawImage(frame, x - frame.getWidth() / 2, y - frame.getHeight() / 2, 0);
        if (itemLevel > 0) {
            drawImageRegion(graphics, itemSheet, x - 12, y - 12, srcX, srcY, 24, 24);
            graphics.drawImage(levelBadgeImage, x - 2 - 3, y + 8 - 2, 0);
            drawNumber(graphics, digit2Image, itemLevel, x + 10 - 3, y + 9 - 2, 0);
        }
        if (selected) {
            selectFrame++;
            if (selectFrame == 4) {
                selectFrame = 0;
            }
            // Selection frames are 36 px wide, four in a row.
            drawImageRegion(graphics, itemSelImage, x - 18, y - 18, selectFrame * 36, 0, 36, 36);
        }
    }

    /**
     * Handles the equipment screen: five equipment slots around the figure, ten bag cells per
     * page, and an info box. FIRE or FIRE2 in the bag swaps the item into the chosen slot. FIRE2
     * on the slots goes on to stage select once a staff is equipped, and CANCEL there opens the
     * shop.
     */
    private void drawEquipScreen(Graphics graphics) {
        int bagTop = 40 + playerItemImage.getHeight() + 5;
        int infoTop = bagTop + 86;
        // Slots 0-2 form the left column (staffs) and 3-4 the right column (rings).
        int[] slotXs = {40, 40, 40, screenWidth - 40, screenWidth - 40};
        int[] slotYs = {60, 40 + playerItemImage.getHeight() / 2, 40 + playerItemImage.getHeight() - 20, 40 + playerItemImage.getHeight() / 5,
                40 + (playerItemImage.getHeight() << 2) / 5};
        graphics.setColor(0x6c5747);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(playerItemImage, screenWidth / 2 - playerItemImage.getWidth() / 2, 40, 0);
        for (int i = 0; i < 3; i++) {
            drawItemSlot(graphics, staffSlotImage, slotXs[i], slotYs[i], equippedItems[i][0], equippedItems[i][1], equipPanelMode == 0 && equipSlotCursor == i);
        }
        for (int i = 3; i < 5; i++) {
            drawItemSlot(graphics, ringSlotImage, slotXs[i], slotYs[i], equippedItems[i][0], equippedItems[i][1], equipPanelMode == 0 && equipSlotCursor == i);
        }
        int spacing = (screenWidth - 80) / 4;
        int itemCount = 0;
        // Counts only the leading filled rows, which match the item count as long as the inventory
        // stays compacted.
        for (int i = 0; i < inventory.length && inventory[i][1] != 0; i++) {
            itemCount++;
        }
        if (equipPanelMode == 1 && itemCount > 10) {
            if (bagPage == 1) {
                drawImageRegion(graphics, arrowImage, 2, 200, 0, 0, 21, 19);
            } else {
                drawImageRegion(graphics, arrowImage, screenWidth - 2 - 21, 200, 21, 0, 21, 19);
            }
        }
        // Bag cells are five per row in two rows; cell i shows inventory row i + bagPage * 10.
        for (int i = 0; i < 10; i++) {
            drawItemSlot(graphics, shopSlotImage, 40 + i % 5 * spacing, bagTop + 36 + 30 * (i / 5), inventory[i + bagPage * 10][0],
                    inventory[i + bagPage * 10][1], equipPanelMode == 1 && bagCursor == i);
        }
        graphics.setColor(0x555555);
        graphics.fillRoundRect(8, infoTop, screenWidth - 16, 50, 4, 4);
        graphics.setColor(0xeeeeee);
        graphics.fillRoundRect(9, infoTop + 1, screenWidth - 18, 48, 4, 4);
        graphics.setColor(0);
        graphics.fillRect(10, infoTop + 2, screenWidth - 20, 46);
        int itemId;
        int itemLevel;
        if (equipPanelMode == 0) {
            itemId = equippedItems[equipSlotCursor][0];
            itemLevel = equippedItems[equipSlotCursor][1];
        } else {
            itemId = inventory[bagCursor + bagPage * 10][0];
            itemLevel = inventory[bagCursor + bagPage * 10][1];
        }
        if (itemLevel != 0) {
            if (!messageBoxShown) {
                Dialog.drawTextAligned(graphics,
                        GameData.itemNames[itemId] + "\n" + GameData.itemDescriptions[itemId],
                        16, infoTop + 4, screenWidth - 32, 42, 0xffffff, 2, -1);
            }
        } else if (equipPanelMode == 0) {
            graphics.setColor(0xffffff);
            graphics.drawString("Press the [5] key to select equipment", 16, infoTop + 4, 0);
        }
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - 20, 54, 20);
        graphics.setColor(0);
        graphics.fillRect(screenWidth - 54, screenHeight - 20, 54, 20);
        graphics.drawImage(coinImage, screenWidth / 2 - numberWidth(digit1Image, gold) / 2 - 20, screenHeight - coinImage.getHeight() - 2, 0);
        drawLongNumber(graphics, digit1Image, gold, screenWidth / 2, screenHeight - 2 - digit1Image.getHeight(), 2);
        if (equipPanelMode == 0) {
            drawImageRegion(graphics, softKeyLabelImage, 8, screenHeight - 18, 0, 114, 38, 19);
            drawImageRegion(graphics, softKeyLabelImage, screenWidth - 8 - 38, screenHeight - 18, 0, 76, 38, 19);
        } else {
            drawImageRegion(graphics, softKeyLabelImage, 8, screenHeight - 18, 0, 0, 38, 19);
            drawImageRegion(graphics, softKeyLabelImage, screenWidth - 8 - 38, screenHeight - 18, 0, 19, 38, 19);
        }
        if (isKeyPressed(UP)) {
            if (equipPanelMode == 0) {
                // Up stops at the top of each column, slots 0 and 3.
                if (equipSlotCursor != 0 && equipSlotCursor != 3) {
                    equipSlotCursor--;
                }
                Dialog.playClick();
            } else {
                if (bagCursor >= 5) {
                    bagCursor -= 5;
                }
                Dialog.playClick();
            }
        }
        if (isKeyPressed(DOWN)) {
            if (equipPanelMode == 0) {
                if (equipSlotCursor != 2 && equipSlotCursor != 4) {
                    equipSlotCursor++;
                    Dialog.playClick();
                }
            } else if (bagCursor < 5) {
                bagCursor += 5;
                Dialog.playClick();
            }
        }
        if (isKeyPressed(LEFT)) {
            if (equipPanelMode == 0) {
                // Left from either ring slot goes to slot 0; right from any staff slot goes to
                // slot 3.
                if (equipSlotCursor > 2) {
                    equipSlotCursor = 0;
                    Dialog.playClick();
                }
            } else if (bagCursor != 0 && bagCursor != 5) {
                bagCursor--;
                Dialog.playClick();
            } else if (bagPage != 0) {
                bagPage = 0;
                // Leaving page 1 from its left column lands on the right column of page 0, e.g.
                // cell 5 becomes 9.
                bagCursor += 4;
                Dialog.playClick();
            }
        }
        if (isKeyPressed(RIGHT)) {
            if (equipPanelMode == 0) {
                if (equipSlotCursor < 3) {
                    equipSlotCursor = 3;
                    Dialog.playClick();
                }
            } else if (bagCursor != 4 && bagCursor != 9) {
                bagCursor++;
                Dialog.playClick();
            } else if (itemCount > 10 && bagPage != 1) {
                bagPage++;
                bagCursor -= 4;
                Dialog.playClick();
            }
        }
        System.out.println("aaa " + equipPanelMode);
        if (isKeyPressed(FIRE)) {
            if (equipPanelMode == 0) {
                equipPanelMode = 1;
                Dialog.playClick();
            } else if (equipItem(equipSlotCursor, bagCursor + bagPage * 10)) {
                equipPanelMode = 0;
                compactInventory();
            }
        }
        if (isKeyPressed(FIRE2)) {
            if (equipPanelMode == 0) {
                // Counts any of the three staff slots; a stage needs at least one staff.
                boolean staffEquipped = false;
                for (int i = 0; i < 3; i++) {
                    if (equippedItems[i][1] != 0) {
                        staffEquipped = true;
                    }
                }
                if (staffEquipped) {
                    updateUnlockedStages();
                    // The tutorial skips stage select and loads stage 0 directly.
                    if (tutorialActive) {
                        stageIndex = 0;
                        setState(SCREEN_LOADING);
                        nextScreen = SCREEN_GAME;
                        clearImages();
                    } else {
                        setState(SCREEN_STAGE_SELECT);
                    }
                    stageIndex = highestStage;
                    saveSlot(saveSlotCursor);
                } else {
                    showMessage("Staff can continue to equip first pro.");
                }
            } else if (equipItem(equipSlotCursor, bagCursor + bagPage * 10)) {
                equipPanelMode = 0;
                compactInventory();
            }
        }
        if (equipPanelMode == 0) {
            if (!tutorialActive && isKeyPressed(CANCEL)) {
                Dialog.playClick();
                setState(SCREEN_SHOP);
                // The shop opens on the buy grid at its first item.
                shopBuyMode = 0;
                buyCursor = 0;
                sellCursor = 0;
                shopItemId = shopStock[buyCursor][0];
            }
        } else if (isKeyPressed(CANCEL)) {
            equipPanelMode = 0;
            Dialog.playClick();
        }
    }

    /**
     * Returns a random order of 0..count-1 by drawing without replacement: each pick comes from
     * the first count - i pool entries, and the last unused entry is moved into the picked place.
     * E.g. count 3, pick 1 leaves pool {0, 2}, so no value repeats.
     */
    private static int[] shuffledIndices(int count) {
        int[] pool = new int[count];
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            pool[i] = i;
        }
        for (int i = 0; i < count; i++) {
            System.out.println(count - 1);
            int pick = (rng.nextInt() >>> 1) % (count - i);
            result[i] = pool[pick];
            pool[pick] = pool[count - i - 1];
        }
        return result;
    }

    /**
     * Rolls new shop stock: five different staffs and five different rings, each with a level
     * around the tier, which is highestStage / 6 + 1, from 1 to 4.
     */
    private void setupShopItems() {
        int tier = highestStage / 6 + 1;
        int[] staffs = shuffledIndices(9);
        for (int i = 0; i < 5; i++) {
            // Staff ids start at 10, so shuffled indices 0-8 become ids 10-18.
            shopStock[i][0] = staffs[i] + 10;
        }
        int[] rings = shuffledIndices(10);
        for (int i = 0; i < 5; i++) {
            shopStock[i + 5][0] = rings[i];
        }
        for (int i = 0; i < 10; i++) {
            if (tier == 1) {
                // Tier 1 gives level 1 nine times in ten and level 2 otherwise.
                if ((rng.nextInt() >>> 1) % 10 < 9) {
                    shopStock[i][1] = 1;
                } else {
                    shopStock[i][1] = 2;
                }
            } else {
                // Higher tiers give tier - 1 three times in ten, tier six times and tier + 1 once;
                // e.g. highestStage 13 gives tier 3 and levels 2-4.
                int roll = (rng.nextInt() >>> 1) % 10;
                if (roll < 3) {
                    shopStock[i][1] = tier - 1;
                } else if (roll < 9) {
                    shopStock[i][1] = tier;
                } else {
                    shopStock[i][1] = tier + 1;
                }
            }
        }
    }

    /**
     * Rebuilds derived stats from playerLevel, skillLevels and the two ring slots. It must be
     * called after any of those change. By skill index: 0 energy regen, 1 mana regen, 2 max
     * energy, 3 max mana, 4 ally attack, 5 mana cost, 6 reach and speed, 7 skill damage, 8 summon
     * cooldown, 9 aura healing, 10 max hp.
     */
    private static void applyUpgradeStats() {
        // E.g. player level 3 with skill 10 at level 2 gives 20 * 2 + 100 + 80 = 220. heroHp
        // itself is left unchanged, so a raised max does not heal.
        heroHpMax = 20 * (playerLevel - 1) + 100 + skillLevels[10] * 40;
        energyMax = 40 + skillLevels[2] * 20;
        manaMax = 100 + skillLevels[3] * 20;
        energyRegen = 4 + skillLevels[0];
        manaRegen = 4 + skillLevels[1];
        allyAttackBonus = skillLevels[4] * 5;
        // One skill sets both the hero's and the allies' per-second regen.
        heroRegen = allyRegen = 2 + skillLevels[9];
        costReduction = skillLevels[5] * 10;
        heroRangeBonus = skillLevels[6] * 200;
        cooldownReduction = skillLevels[8] * 200;
        heroAttackBonus = skillLevels[7] << 1;
        moveSpeed = 80 + (skillLevels[6] << 1);
        // Reset before the ring loop because rings 4 and 9 assign their value; with two such rings
        // the one in slot 4 decides.
        goldBonus = expBonus = 0;
        // ring bonuses
        for (int i = 0; i < 2; i++) {
            if (equippedItems[i + 3][1] != 0) {
                switch (equippedItems[i + 3][0]) {
                    case 0:
                        energyMax += equippedItems[i + 3][1] * 40;
                        break;
                    case 1:
                        manaMax += equippedItems[i + 3][1] * 40;
                        break;
                    case 2:
                        energyRegen += equippedItems[i + 3][1];
                        break;
                    case 3:
                        manaRegen += equippedItems[i + 3][1];
                        break;
                    case 4:
                        expBonus = equippedItems[i + 3][1] * 20;
                        break;
                    case 5:
                        allyAttackBonus += equippedItems[i + 3][1] << 1;
                        break;
                    case 6:
                        moveSpeed += equippedItems[i + 3][1] << 1;
                        break;
                    case 7:
                        heroHpMax += equippedItems[i + 3][1] * 200;
                        break;
                    case 8:
                        allyRegen += equippedItems[i + 3][1];
                        break;
                    case 9:
                        goldBonus = equippedItems[i + 3][1] * 20;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the shop. The price of the focused item is worked out each frame, a random vendor
     * line is shown, and buy and sell grids are drawn. A yes to the confirm buys into the
     * inventory or sells the focused inventory row.
     */
    private void drawShop(Graphics graphics) {
        graphics.setColor(0x6c5747);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (shopBuyMode == 0) {
            shopItemId = shopStock[buyCursor][0];
            shopItemLevel = shopStock[buyCursor][1];
            // Price is base + step * (level - 1), e.g. base 100 and step 50 at level 3 cost 200.
            shopPrice = GameData.itemStats[shopItemId][0] + GameData.itemStats[shopItemId][1] * (shopItemLevel - 1);
        } else {
            shopItemLevel = inventory[sellCursor + sellPage * 10][1];
            shopItemId = inventory[sellCursor + sellPage * 10][0];
            // items sell for half their price
            shopPrice = (GameData.itemStats[shopItemId][0] + GameData.itemStats[shopItemId][1] * (shopItemLevel - 1)) / 2;
        }
        graphics.setColor(0x4e1310);
        graphics.fillRoundRect(35, 40, screenWidth - 95 - 15 + 30, 80, 4, 4);
        graphics.setColor(0xffffce);
        graphics.fillRoundRect(36, 41, screenWidth - 95 - 15 - 2 + 30, 78, 4, 4);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (!confirmBoxShown && !messageBoxShown) {
            String text = "";
            // The line variant is redrawn at random every frame.
            int variant = (rng.nextInt() >>> 1) % 3;
            if (shopBuyMode == 0) {
                if (variant == 0) {
                    text = "Kiss! Welcome to Hey shop! So good" + GameData.itemNames[shopItemId] + " Sell" + shopPrice + "Gold! Free shipping!" + "\n"
                            + GameData.itemDescriptions[shopItemId];
                } else if (variant == 1) {
                    text = "Yes, you heard it right, so quality" + GameData.itemNames[shopItemId] + "As long as" + shopPrice + "Gold!" + shopPrice + "Gold!"
                            + "\n" + GameData.itemDescriptions[shopItemId];
                } else if (variant == 2) {
                    text = "Sister paper, I see you're yintang black," + shopPrice + "Gold buy" + GameData.itemNames[shopItemId] + "Avoid evil does not?"
                            + "\n" + GameData.itemDescriptions[shopItemId];
                }
            } else if (shopItemLevel != 0) {
                if (variant == 0) {
                    text = "I do back good, which" + GameData.itemNames[shopItemId] + "\uff0c" + shopPrice
                            + "I received. Buy from me? Impossible, but hey my shop, fair trade!";
                } else if (variant == 1) {
                    text = "Kindness when I was fat, thou" + GameData.itemNames[shopItemId] + "I" + shopPrice + "Gold received smecta.";
                } else if (variant == 2) {
                    text = "Girl, what are you" + GameData.itemNames[shopItemId] + "I take it home and use it only pad Zhuojiao," + shopPrice
                            + "Gold price!";
                }
            }
            // A sale on an empty row leaves text as the empty literal, so nothing is drawn.
            if (text != "") {
                Dialog.drawTextAligned(graphics, text, 50, 45, screenWidth - 95 - 15 - 10 + 20, 75, 0, 1, -1);
            }
        }
        graphics.setColor(0xffffff);
        graphics.drawString("Buy", screenWidth / 2 - 15 + 3, 129, 0);
        int spacing = (screenWidth - 80) / 4;
        for (int i = 0; i < 10; i++) {
            // Rows are 32 px apart (i / 5 << 5).
            drawItemSlot(graphics, shopSlotImage, 40 + i % 5 * spacing, 164 + (i / 5 << 5), shopStock[i][0], shopStock[i][1],
                    shopBuyMode == 0 && buyCursor == i);
        }
        int itemCount = 0;
        for (int i = 0; i < inventory.length && inventory[i][1] != 0; i++) {
            itemCount++;
        }
        graphics.setColor(0xffffff);
        graphics.drawString("Sell", screenWidth / 2 - 15 + 3, 214, 0);
        for (int i = 0; i < 10; i++) {
            drawItemSlot(graphics, shopSlotImage, 40 + i % 5 * spacing, 249 + (i / 5 << 5), inventory[i + sellPage * 10][0],
                    inventory[i + sellPage * 10][1], shopBuyMode == 1 && sellCursor == i);
        }
        if (shopBuyMode == 1 && itemCount > 10) {
            if (sellPage == 1) {
                drawImageRegion(graphics, arrowImage, 2, 255, 0, 0, 21, 19);
            } else {
                drawImageRegion(graphics, arrowImage, screenWidth - 2 - 21, 255, 21, 0, 21, 19);
            }
        }
        graphics.drawImage(coinImage, screenWidth / 2 - numberWidth(digit1Image, gold) / 2 - 20, screenHeight - coinImage.getHeight() - 2, 0);
        drawLongNumber(graphics, digit1Image, gold, screenWidth / 2, screenHeight - 2 - digit1Image.getHeight(), 2);
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - 20, 54, 20);
        graphics.setColor(0);
        graphics.fillRect(screenWidth - 54, screenHeight - 20, 54, 20);
        drawImageRegion(graphics, softKeyLabelImage, 8, screenHeight - 18, 0, 0, 38, 19);
        drawImageRegion(graphics, softKeyLabelImage, screenWidth - 8 - 38, screenHeight - 18, 0, 19, 38, 19);
        if (isKeyPressed(UP)) {
            if (shopBuyMode == 0) {
                if (buyCursor >= 5) {
                    buyCursor -= 5;
                    Dialog.playClick();
                }
            } else {
                if (sellCursor >= 5) {
                    sellCursor -= 5;
                } else {
                    // Up from the first sell row moves to the second buy row, same column; down
                    // from there comes back.
                    shopBuyMode = 0;
                    buyCursor = sellCursor + 5;
                }
                Dialog.playClick();
            }
        }
        if (isKeyPressed(DOWN)) {
            if (shopBuyMode == 0) {
                if (buyCursor < 5) {
                    buyCursor += 5;
                } else {
                    shopBuyMode = 1;
                    sellCursor = buyCursor - 5;
                }
                Dialog.playClick();
            } else if (sellCursor < 5) {
                sellCursor += 5;
                Dialog.playClick();
            }
        }
        if (isKeyPressed(LEFT)) {
            if (shopBuyMode == 0) {
                if (buyCursor != 0 && buyCursor != 5) {
                    buyCursor--;
                    Dialog.playClick();
                }
            } else if (sellCursor != 0 && sellCursor != 5) {
                sellCursor--;
                Dialog.playClick();
            } else if (sellPage == 1) {
                sellCursor += 4;
                sellPage = 0;
                Dialog.playClick();
            }
        }
        if (isKeyPressed(RIGHT)) {
            if (shopBuyMode == 0) {
                if (buyCursor != 4 && buyCursor != 9) {
                    buyCursor++;
                    Dialog.playClick();
                }
            } else if (sellCursor != 4 && sellCursor != 9) {
                sellCursor++;
                Dialog.playClick();
            } else if (sellPage == 0 && itemCount > 10) {
                sellPage = 1;
                sellCursor -= 4;
                Dialog.playClick();
            }
        }
        if (isKeyPressed(CONFIRM)) {
            if (shopBuyMode == 0) {
                if (gold >= shopPrice) {
                    showConfirm("Need to purchase this article" + shopPrice + "Gold, OK to continue?");
                } else {
                    showMessage("Need to purchase this article" + shopPrice + "Gold, your gold shortage");
                }
            } else if (shopItemLevel != 0) {
                showConfirm("Sell \u200b\u200bthis item available" + shopPrice + "Gold, sure?");
            }
        }
        if (isKeyPressed(CANCEL)) {
            saveSlot(saveSlotCursor);
            setState(SCREEN_EQUIP);
            Dialog.playClick();
        }
        // The answer is read one frame after the box closes; the cursors could not move meanwhile,
        // so it applies to the item that was asked about.
        if (!confirmBoxShown && confirmResult == 1) {
            if (shopBuyMode == 0) {
                // When the bag is full nothing is charged.
                if (!addToInventory(shopItemId, shopItemLevel)) {
                    showMessage("Inventory is full, you cannot buy.");
                    return;
                }
                gold -= shopPrice;
                return;
            }
            gold += shopPrice;
            // Clearing the level empties the row; compaction then pulls later items up.
            inventory[sellCursor + sellPage * 10][1] = 0;
            compactInventory();
        }
    }

    /**
     * Fails when the last row is already used, which with a compacted inventory means all twenty
     * are. Otherwise every row shifts down one place and the new item goes first, so the newest
     * purchase shows at cell 0.
     */
    private static boolean addToInventory(int itemId, int itemLevel) {
        if (inventory[inventory.length - 1][1] != 0) {
            return false;
        }
        for (int i = inventory.length - 1; i > 0; i--) {
            inventory[i][0] = inventory[i - 1][0];
            inventory[i][1] = inventory[i - 1][1];
        }
        inventory[0][0] = itemId;
        inventory[0][1] = itemLevel;
        return true;
    }

    /**
     * Each empty row found is closed by shifting later rows up one place and clearing the last
     * row. With the single gap that a sale or an equip swap leaves, this puts the filled rows
     * first again.
     */
    private static void compactInventory() {
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i][1] == 0) {
                for (int j = i; j < inventory.length - 1; j++) {
                    inventory[j][0] = inventory[j + 1][0];
                    inventory[j][1] = inventory[j + 1][1];
                }
                inventory[inventory.length - 1][1] = 0;
            }
        }
    }

    /**
     * Swaps bag row bagIndex with equipment slot slot and returns true. It returns false, changing
     * nothing, for an empty bag row or a wrong item type: ids 10 and up only in slots 0-2, ids
     * below 10 only in 3-4. Swapping into an empty slot leaves an empty bag row for the caller to
     * compact. Stats are rebuilt at the next stage load.
     */
    private boolean equipItem(int slot, int bagIndex) {
        if (inventory[bagIndex][1] != 0) {
            int itemId = inventory[bagIndex][0];
            int itemLevel = inventory[bagIndex][1];
            if (slot < 3 && itemId < 10) {
                showMessage("Staff weapons can only be equipped bar, you can not equip jewelry .");
                return false;
            }
            if (slot >= 3 && itemId >= 10) {
                showMessage("Jewelry rings can only be equipped bar, not weaponry");
                return false;
            }
            inventory[bagIndex][0] = equippedItems[slot][0];
            inventory[bagIndex][1] = equippedItems[slot][1];
            equippedItems[slot][0] = itemId;
            equippedItems[slot][1] = itemLevel;
            return true;
        }
        return false;
    }

    /**
     * Shows the six stages of one map as two rows of three, with stars and locks. stageIndex
     * itself serves as the cursor: it is split into map, row and column, moved by the arrows, and
     * rebuilt at the end of every frame.
     */
    private void drawStageSelect(Graphics graphics) {
        graphics.setColor(0x6c5747);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int gridLeft = screenWidth / 2 - 96;
        int gridTop = screenHeight / 2;
        int column = stageIndex % 3;
        // E.g. stageIndex 10 gives map 1, row 1, column 1.
        int row = stageIndex % 6 / 3;
        int map = stageIndex / 6;
        graphics.drawImage(mapTitleImage, screenWidth / 2 - 35, 40, 0);
        drawNumber(graphics, digit0Image, map + 1, screenWidth / 2 + 22, 47, 0);
        graphics.drawImage(mapPreviewImages[map], screenWidth / 2 - mapPreviewImages[map].getWidth() / 2, 75, 0);
        if (map != 0) {
            drawImageRegion(graphics, arrowImage, 5, 90, 0, 0, 21, 19);
        }
        if (map != 3) {
            drawImageRegion(graphics, arrowImage, screenWidth - 5 - 21, 90, 21, 0, 21, 19);
        }
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 3; c++) {
                boolean selected = column == c && row == r;
                boolean unlocked = unlockedStages[map * 6 + r * 3 + c];
                int stage = c + r * 3 + map * 6;
                int cellY = gridTop + (r << 6);
                int cellX = gridLeft + (c << 6);
                graphics.drawImage(stageBaseImage, cellX, cellY + 33, 0);
                if (unlocked) {
                    graphics.drawImage(stageUnlockedImage, cellX, cellY, 0);
                    drawNumber(graphics, digit0Image, stage / 6 + 1, cellX + 5, cellY + 10, 0);
                    graphics.drawImage(stageDashImage, cellX + digit0Image.getWidth() / 10 + 8, cellY + 18, 0);
                    drawNumber(graphics, digit0Image, stage % 6 + 1, cellX + stageUnlockedImage.getWidth() - 5, cellY + 10, 1);
                    if (stageStars[stage] > 0) {
                        graphics.drawImage(starLitImage, cellX + 5, cellY + 40, 0);
                    }
                    if (stageStars[stage] > 1) {
                        graphics.drawImage(starLitImage, cellX + 20, cellY + 40, 0);
                    }
                    if (stageStars[stage] > 2) {
                        graphics.drawImage(starLitImage, cellX + 35, cellY + 40, 0);
                    }
                } else {
                    graphics.drawImage(stageLockedImage, cellX, cellY, 0);
                }
                if (selected) {
                    graphics.drawImage(stageSelImage, cellX - 4, cellY - 4, 0);
                }
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - 20, 54, 20);
        graphics.setColor(0);
        graphics.fillRect(screenWidth - 54, screenHeight - 20, 54, 20);
        drawImageRegion(graphics, softKeyLabelImage, 8, screenHeight - 18, 0, 0, 38, 19);
        drawImageRegion(graphics, softKeyLabelImage, screenWidth - 8 - 38, screenHeight - 18, 0, 19, 38, 19);
        if (isKeyPressed(CONFIRM)) {
            // CONFIRM uses the cursor from before this frame's moves and loads only unlocked
            // stages.
            stageIndex = column + row * 3 + map * 6;
            if (unlockedStages[stageIndex]) {
                setState(SCREEN_LOADING);
                nextScreen = SCREEN_GAME;
                clearImages();
            }
        }
        if (isKeyPressed(CANCEL)) {
            setState(SCREEN_ARMY_CHOOSE);
        }
        if (isKeyPressed(LEFT)) {
            // Moving past a row's edge steps to the neighbouring map, landing in its far column.
            if (column != 0) {
                column--;
            } else if (map != 0) {
                map--;
                column = 2;
            }
        }
        if (isKeyPressed(RIGHT)) {
            if (column != 2) {
                column++;
            } else if (map != 3) {
                map++;
                column = 0;
            }
        }
        if (isKeyPressed(UP)) {
            row = 0;
        }
        if (isKeyPressed(DOWN)) {
            row = 1;
        }
        stageIndex = column + row * 3 + map * 6;
    }

    /**
     * Lists the three save slots with level and play time. Mode 0 picks a slot: an empty one
     * starts a new game and asks about the tutorial, a used one opens the read/delete menu of mode
     * 1. Deleting asks for confirmation and overwrites the record with an empty one.
     */
    private void drawSaveSlots(Graphics graphics) {
        graphics.setColor(0x6c5747);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffe19e);
        graphics.fillRect(screenWidth / 2 - font.stringWidth("Start the game") / 2 - 53 - 5, 39, 182, 242);
        graphics.setColor(80, 42, 21);
        graphics.fillRect(screenWidth / 2 - font.stringWidth("Start the game") / 2 - 52 - 5, 40, 180, 240);
        for (int slot = 0; slot < 3; slot++) {
            for (int row = 0; row < 3; row++) {
                graphics.setColor(0);
                graphics.drawRect(screenWidth / 2 - 40 - 30, 45 + row * 75 + 24 - 5, 146, 45);
            }
            if (slot == saveSlotCursor) {
                graphics.setColor(0xffffff);
                graphics.fillRect(screenWidth / 2 - 42 - 30, 45 + saveSlotCursor * 75 + 22 - 5, 150, 49);
                graphics.setColor(0);
                graphics.fillRect(screenWidth / 2 - 40 - 30, 45 + saveSlotCursor * 75 + 24 - 5, 146, 45);
            }
            int offsetX = slot == saveSlotCursor ? 0 : 20;
            int offsetY = slot == saveSlotCursor ? 0 : 5;
            if (!slotUsed[slot]) {
                graphics.setColor(0xffffff);
                graphics.drawString("Blank Archive", 80 + offsetX, 40 + slot * 75 + 25 + offsetY, 0);
            } else {
                // Play time shows as hours:minutes with minutes forced to at least 1; e.g. 30 s
                // shows 00:01, and exactly one hour shows 01:01.
                int minutes = (int) (slotPlaytime[slot] / 60000L % 60L);
                if (minutes == 0) {
                    minutes = 1;
                }
                int hours = (int) (slotPlaytime[slot] / 60000L / 60L);
                int levelY = 40 + slot * 75 + 24 + offsetY;
                int timeY = levelY + 20;
                graphics.setColor(0xffffff);
                graphics.drawString("Character level", 50 + offsetX, levelY, 0);
                drawNumber(graphics, digit1Image, slotLevel[slot], 130 + offsetX - 20, levelY, 0);
                graphics.setColor(0xffffff);
                graphics.drawString("Playtime", 70 + offsetX, timeY, 0);
                drawNumber(graphics, digit1Image, minutes, 196 + offsetX - 20, timeY, 1);
                // drawNumber has no padding, so a separate 0 digit is drawn one cell to the left
                // for values below 10.
                if (minutes < 10) {
                    drawNumber(graphics, digit1Image, 0, 185 + offsetX - 20, timeY, 1);
                }
                graphics.drawImage(timeSeparatorImage, 168 + offsetX - 20, timeY + 5, 0);
                drawNumber(graphics, digit1Image, hours, 168 + offsetX - 20, timeY, 1);
                if (hours < 10) {
                    drawNumber(graphics, digit1Image, 0, 157 + offsetX - 20, timeY, 1);
                }
            }
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - 20, 54, 20);
            graphics.setColor(0);
            graphics.fillRect(screenWidth - 54, screenHeight - 20, 54, 20);
            drawImageRegion(graphics, softKeyLabelImage, 8, screenHeight - 18, 0, 0, 38, 19);
            drawImageRegion(graphics, softKeyLabelImage, screenWidth - 8 - 38, screenHeight - 18, 0, 19, 38, 19);
        }
        if (saveSlotMode == 0) {
            if (isKeyPressed(DOWN)) {
                saveSlotCursor++;
            }
            if (isKeyPressed(UP)) {
                saveSlotCursor--;
            }
            if (saveSlotCursor > 2) {
                saveSlotCursor = 2;
            }
            if (saveSlotCursor < 0) {
                saveSlotCursor = 0;
            }
            if (isKeyPressed(CONFIRM)) {
                if (slotUsed[saveSlotCursor]) {
                    saveSlotMode = 1;
                } else {
                    // start a new game in this slot
                    playerLevel = 1;
                    playTime = 1L;
                    gold = 200L;
                    experience = 0L;
                    skillLevels = new int[11];
                    inventory = new int[20][2];
                    equippedItems = new int[5][2];
                    inventory[0][0] = 10;
                    inventory[0][1] = 1;
                    armyLevels = new int[9];
                    armyLevels[0] = 1;
                    stageStars = new int[24];
                    selectedArmies = new int[] {-1, -1, -1};
                    saveSlot(saveSlotCursor);
                    updateArmyUnlocks();
                    setState(SCREEN_TUTORIAL_PROMPT);
                    // SCREEN_TUTORIAL_PROMPT reads the answer on the next frame.
                    showConfirm("Need to watch help?");
                }
            }
            if (isKeyPressed(CANCEL)) {
                setState(SCREEN_MAIN_MENU);
            }
        } else {
            graphics.setColor(0xffffff);
            graphics.fillRect(screenWidth / 2 - 42, 40 + saveSlotCursor * 75 + 22, 84, 54);
            graphics.setColor(0);
            graphics.fillRect(screenWidth / 2 - 40, 40 + saveSlotCursor * 75 + 24, 80, 50);
            graphics.setColor(0x888888);
            graphics.fillRect(screenWidth / 2 - 36, 40 + saveSlotCursor * 75 + 29 + slotMenuCursor * 20, 72, 20);
            graphics.setColor(0xffffff);
            graphics.drawString("Read Archive", screenWidth / 2 - font.stringWidth("Read Archive") / 2,
                    40 + saveSlotCursor * 75 + 29 + 10 - font.getHeight() / 2, 0);
            graphics.drawString("Delete Archive", screenWidth / 2 - font.stringWidth("Delete Archive") / 2,
                    40 + saveSlotCursor * 75 + 29 + 20 + 10 - font.getHeight() / 2, 0);
            // A "no" to the delete question also closes the read/delete menu.
            if (confirmResult == 0) {
                saveSlotMode = 0;
                slotMenuCursor = 0;
            }
            if (confirmResult == 1) {
                // overwrite the slot with an empty record
                byte[] data = null;
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(bos);
                    dos.writeBoolean(false);
                    data = bos.toByteArray();
                    dos.close();
                    bos.close();
                } catch (Exception e) {
                }
                try {
                    RecordStore rs = RecordStore.openRecordStore("mmz", true);
                    rs.setRecord(saveSlotCursor + 1, data, 0, data.length);
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
                saveSlotMode = 0;
                slotMenuCursor = 0;
                // Slot summaries are reread so the screen shows the slot as empty.
                loadAllSlots();
            }
            if (isKeyPressed(UP)) {
                slotMenuCursor = 0;
            }
            if (isKeyPressed(DOWN)) {
                slotMenuCursor = 1;
            }
            if (isKeyPressed(CONFIRM)) {
                if (slotMenuCursor == 0) {
                    // Reading a slot replaces the whole in-memory profile, then unlocks and shop
                    // stock are rebuilt from it.
                    loadSlot(saveSlotCursor);
                    setState(SCREEN_ARMY_CHOOSE);
                    updateArmyUnlocks();
                    saveSlotMode = 0;
                    setupShopItems();
                } else {
                    showConfirm("Do you want to delete this archive?");
                }
            }
            if (isKeyPressed(CANCEL)) {
                saveSlotMode = 0;
                slotMenuCursor = 0;
            }
        }
    }

    /**
     * Main menu with four entries that wrap around at both ends; CONFIRM enters the save slots,
     * Help, About or the exit prompt.
     */
    private void drawMainMenu(Graphics graphics) {
        graphics.setColor(0x6c5747);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xfffbcf);
        graphics.fillRoundRect(58, 59, 122, 195, 4, 4);
        graphics.setColor(0x502a15);
        graphics.fillRoundRect(59, 60, 120, 193, 4, 4);
        int menuTop = screenHeight - 143 - 90 - 15;
        for (int i = 0; i < 4; i++) {
            graphics.setColor(0);
            graphics.drawRect(screenWidth / 2 - font.stringWidth("Start the game") / 2 - 16, menuTop + i * 45 + 6 - 8, 84, 24);
        }
        for (int i = 0; i < 4; i++) {
            if (mainMenuCursor == i) {
                graphics.setColor(0xffffff);
                graphics.fillRect(screenWidth / 2 - font.stringWidth("Start the game") / 2 - 16, menuTop + i * 45 + 6 - 8, 86, 26);
                graphics.setColor(0);
                graphics.fillRect(screenWidth / 2 - font.stringWidth("Start the game") / 2 - 15, menuTop + i * 45 + 6 - 7, 84, 24);
                graphics.setColor(0xeea500);
            } else {
                graphics.setColor(0xffe19e);
            }
            switch (i) {
                case 0:
                    graphics.drawString("Start the game", screenWidth / 2 - font.stringWidth("Start the game") / 2, menuTop + i * 45 + 6 - 3, 0);
                    break;
                case 1:
                    graphics.drawString("Help", screenWidth / 2 - font.stringWidth("Help") / 2, menuTop + i * 45 + 6 - 3, 0);
                    break;
                case 2:
                    graphics.drawString("About", screenWidth / 2 - font.stringWidth("About") / 2, menuTop + i * 45 + 6 - 3, 0);
                    break;
                case 3:
                    graphics.drawString("Exit the game", screenWidth / 2 - font.stringWidth("Start the game") / 2, menuTop + i * 45 + 6 - 3, 0);
                    break;
                default:
                    break;
            }
        }
        if (isKeyPressed(UP)) {
            mainMenuCursor--;
        }
        if (isKeyPressed(DOWN)) {
            mainMenuCursor++;
        }
        if (mainMenuCursor < 0) {
            mainMenuCursor = 3;
        }
        if (mainMenuCursor >= 4) {
            mainMenuCursor = 0;
        }
        if (isKeyPressed(CONFIRM)) {
            switch (mainMenuCursor) {
                case 0:
                    setState(SCREEN_SAVE_SLOT);
                    // Slot summaries are read when the save screen opens.
                    loadAllSlots();
                    return;
                case 1:
                    setState(SCREEN_HELP);
                    return;
                case 2:
                    setState(SCREEN_ABOUT);
                    return;
                case 3:
                    setState(SCREEN_EXIT);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Pause menu with five wrapping entries; "abandon" asks for confirmation and ends the stage as
     * failed.
     */
    private void drawPauseMenu(Graphics graphics) {
        String[] labels = {"Back to the game", "Abandon this game", "Help", "About", "Back to the main menu"};
        int menuTop = screenHeight / 2 - 90 - 2;
        graphics.setColor(0x6c5747);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffe19e);
        graphics.fillRect(screenWidth / 2 - font.stringWidth("Back to the game") / 2 - 25 - 10, menuTop - 11, 122, 202);
        graphics.setColor(80, 42, 21);
        graphics.fillRect(screenWidth / 2 - font.stringWidth("Back to the game") / 2 - 24 - 10, menuTop - 10, 120, 200);
        for (int i = 0; i < 5; i++) {
            graphics.setColor(0);
            graphics.drawRect(screenWidth / 2 - font.stringWidth("Back to the game") / 2 - 15 - 2, menuTop + i * 36 + 6 - 2 - 3, 84, 22);
        }
        for (int i = 0; i < 5; i++) {
            if (pauseMenuCursor == i) {
                graphics.setColor(0xffffff);
                graphics.fillRect(screenWidth / 2 - font.stringWidth("Back to the game") / 2 - 16 - 2, menuTop + i * 36 + 6 - 3 - 3, 86, 24);
                graphics.setColor(0);
                graphics.fillRect(screenWidth / 2 - font.stringWidth("Back to the game") / 2 - 15 - 2, menuTop + i * 36 + 6 - 2 - 3, 84, 22);
                graphics.setColor(0xeea500);
            } else {
                graphics.setColor(0xffe19e);
            }
            graphics.drawString(labels[i], screenWidth / 2 - font.stringWidth(labels[i]) / 2 - 6, menuTop + i * 36 + 6 - 4, 0);
        }
        if (isKeyPressed(UP)) {
            pauseMenuCursor--;
        }
        if (isKeyPressed(DOWN)) {
            pauseMenuCursor++;
        }
        if (pauseMenuCursor < 0) {
            pauseMenuCursor = 4;
        }
        if (pauseMenuCursor >= 5) {
            pauseMenuCursor = 0;
        }
        // The confirm answer arrives the frame after the box closes, while the cursor is still on
        // "abandon".
        if (pauseMenuCursor == 1 && confirmResult == 1) {
            setState(SCREEN_FAIL);
        }
        if (isKeyPressed(CONFIRM)) {
            switch (pauseMenuCursor) {
                case 0:
                    setState(SCREEN_GAME);
                    return;
                case 1:
                    showConfirm("Select to abandon the game?");
                    return;
                case 2:
                    setState(SCREEN_HELP);
                    return;
                case 3:
                    setState(SCREEN_ABOUT);
                    return;
                case 4:
                    setState(SCREEN_BACK_TO_MENU);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Changes the hero's action and restarts its animation. The same action is ignored so a
     * running animation is not restarted, and actions other than 0 and 1 block changes until their
     * animation finishes; so a cast cannot be cut short by walking.
     */
    public static void setHeroAction(int action) {
        if (heroAction == action) {
            return;
        }
        switch (heroAction) {
            case 0:
            case 1:
                heroAction = action;
                heroSprite.setAction(action);
                return;
            default:
                // other actions must finish first
                if (heroSprite.isFinished()) {
                    heroAction = action;
                    heroSprite.setAction(action);
                }
                return;
        }
    }

    /**
     * Runs the hero for one stage frame and draws it. It checks for death and level-up,
     * regenerates the pools, heals on the one-second tick, summons armies on keys 1-3, queues
     * staff skills on keys 7-9 and moves on LEFT or RIGHT. It then plays any level-up animation
     * and draws the hero with its hp bar.
     */
    private void updateGame(Graphics graphics) {
        heroX = heroRawX / 20;
        // The hero is always on the ground line, so units compare their y with 0 when sorted.
        heroY = 0;
        if (heroHp <= 0) {
            stageFailed = true;
        } else {
            // Level L needs 3L² + 2L experience: 5 at level 1, 16 at level 2.
            if (!levelUpPending && experience >= 3 * playerLevel * playerLevel + 2 * playerLevel) {
                levelUpPending = true;
            }
            // Pools grow while below the cap; displayed values are the raw ones divided by 40 and
            // clamped below.
            if (manaRaw < manaMax * 40) {
                manaRaw += manaRegen;
            }
            if (energyRaw < energyMax * 40) {
                energyRaw += energyRegen;
            }
            mana = manaRaw / 40;
            energy = energyRaw / 40;
            regenTimer += frameDelay;
            // regenTimer gains 50 ms a frame, so the heal comes every 20 frames.
            if (regenTimer >= 1000) {
                regenTimer = 0;
                heroHp += heroRegen;
                if (heroHp > heroHpMax) {
                    heroHp = heroHpMax;
                }
                // heal allies standing in the aura
                Unit[] nearby = findUnitsInRange(1, heroX - 64, heroX + 64);
                // The aura heals allies within 64 px of heroX on either side.
                if (nearby != null) {
                    for (int i = 0; i < nearby.length; i++) {
                        nearby[i].hp += allyRegen;
                        if (nearby[i].hp > nearby[i].maxHp) {
                            nearby[i].hp = nearby[i].maxHp;
                        }
                    }
                }
            }
            if (mana > manaMax) {
                mana = manaMax;
            }
            if (energy > energyMax) {
                energy = energyMax;
            }
            if (heroSprite.isFinished()) {
                setHeroAction(0);
            }
            // Walking stops once neither LEFT nor RIGHT is down.
            if (heroAction == 1 && (keysDown & LEFT) == 0 && (keysDown & RIGHT) == 0) {
                setHeroAction(0);
            }
            if (skillQueued && heroAction == 2 && heroSprite.getFrame() == 4) {
                skillQueued = false;
                // The mana is paid in raw units at the cast's frame 4, e.g. cost 20 with 10 %
                // reduction takes 20 * 90 * 40 / 100 = 720 raw, 18 points. Staff id minus 10 gives
                // the row of the staff's item stats.
                manaRaw -= GameData.itemStats[queuedSkillId + 10][4] * (100 - costReduction) * 40 / 100;
                skillEffects.addElement(new SkillEffect(queuedSkillId, queuedSkillLevel));
            }
            facingLeft = false;
            if (isKeyHeld(RIGHT)) {
                setHeroAction(1);
            }
            if (isKeyHeld(LEFT)) {
                setHeroAction(1);
                if (heroAction == 1) {
                    facingLeft = true;
                }
            }
            // Slot 1 summons only with an army chosen, enough energy and no cooldown. The cost
            // comes off energyRaw at 40 units per point and the cooldown restarts at the army's
            // value minus cooldownReduction.
            if (isKeyPressed(NUM1) && selectedArmies[0] != -1 && energy >= GameData.armyStats[selectedArmies[0]][12] && unitCooldowns[0] == 0) {
                energyRaw -= GameData.armyStats[selectedArmies[0]][12] * 40;
                spawnAlly(selectedArmies[0]);
                unitCooldowns[0] = GameData.armyStats[selectedArmies[0]][5] - cooldownReduction;
            }
            if (isKeyPressed(NUM2) && selectedArmies[1] != -1 && energy >= GameData.armyStats[selectedArmies[1]][12] && unitCooldowns[1] == 0) {
                energyRaw -= GameData.armyStats[selectedArmies[1]][12] * 40;
                spawnAlly(selectedArmies[1]);
                unitCooldowns[1] = GameData.armyStats[selectedArmies[1]][5] - cooldownReduction;
            }
            if (isKeyPressed(NUM3) && selectedArmies[2] != -1 && energy >= GameData.armyStats[selectedArmies[2]][12] && unitCooldowns[2] == 0) {
                energyRaw -= GameData.armyStats[selectedArmies[2]][12] * 40;
                spawnAlly(selectedArmies[2]);
                unitCooldowns[2] = GameData.armyStats[selectedArmies[2]][5] - cooldownReduction;
            }
            if (isKeyPressed(NUM7)) {
                // The check uses displayed mana and the reduced cost; the actual payment waits for
                // frame 4.
                int cost = GameData.itemStats[equippedItems[0][0]][4] * (100 - costReduction) / 100;
                if (equippedItems[0][1] != 0 && mana >= cost) {
                    setHeroAction(2);
                    queueSkill(equippedItems[0][0] - 10, equippedItems[0][1]);
                }
            }
            if (isKeyPressed(NUM8)) {
                int cost = GameData.itemStats[equippedItems[1][0]][4] * (100 - costReduction) / 100;
                if (equippedItems[1][1] != 0 && mana >= cost) {
                    setHeroAction(2);
                    queueSkill(equippedItems[1][0] - 10, equippedItems[1][1]);
                }
            }
            if (isKeyPressed(NUM9)) {
                int cost = GameData.itemStats[equippedItems[2][0]][4] * (100 - costReduction) / 100;
                if (equippedItems[2][1] != 0 && mana >= cost) {
                    setHeroAction(2);
                    queueSkill(equippedItems[2][0] - 10, equippedItems[2][1]);
                }
            }
            switch (heroAction) {
                case 1:
                    // Walking moves moveSpeed raw units a frame, and the clamps keep the hero
                    // between x 20 and worldWidth - 60, i.e. 540 px on a 600 px world.
                    heroRawX += facingLeft ? -moveSpeed : moveSpeed;
                    if (heroRawX <= 400) {
                        heroRawX = 400;
                    }
                    if (heroRawX >= worldWidth * 20 - 1200) {
                        heroRawX = worldWidth * 20 - 1200;
                    }
                    break;
                default:
                    break;
            }
        }
        // Level-up art is loaded on demand and freed after it plays.
        if (levelUpPending) {
            if (levelUpSprite == null) {
                levelUpImage = loadImage("/res/lvup_img.png");
                levelUpAnim = new Animation();
                levelUpAnim.load("/res/lvup_anm.anim", levelUpImage);
                levelUpSprite = new Sprite();
                levelUpSprite.animation = levelUpAnim;
            }
            levelUpSprite.draw(graphics, heroX - cameraX, heroY + groundY, false, false);
            levelUpSprite.nextFrame();
            if (levelUpSprite.isFinished()) {
                playerLevel++;
                experience = 0L;
                // Levels 2 to 56 each open the upgrade screen, 55 picks for 11 skills at 5 levels
                // each; past that, stats are just recomputed.
                if (playerLevel <= 56) {
                    setState(SCREEN_UPGRADE);
                } else {
                    applyUpgradeStats();
                }
                Dialog.playClick();
                levelUpPending = false;
                levelUpSprite = null;
                levelUpAnim = null;
                levelUpImage = null;
            }
        }
        heroSprite.draw(graphics, heroX - cameraX, heroY + groundY, facingLeft, false);
        // The hero's animation freezes once the stage is lost.
        if (!stageFailed) {
            heroSprite.nextFrame();
        }
        graphics.setColor(0);
        graphics.fillRect(heroX - 30 - cameraX, heroY - 100 + groundY, 60, 8);
        graphics.setColor(0xff3333);
        // The hp bar is 58 px wide at full hp, e.g. 50 of 100 hp fills 29 px.
        graphics.fillRect(heroX - 29 - cameraX, heroY - 99 + groundY, heroHp * 58 / heroHpMax, 3);
        graphics.setColor(0xff0000);
        graphics.fillRect(heroX - 29 - cameraX, heroY - 96 + groundY, heroHp * 58 / heroHpMax, 3);
    }

    /**
     * Draws and updates the units behind the hero in y order and removes dead ones from both their
     * side list and this draw list. Dead enemies pay gold and experience scaled by the ring
     * bonuses; e.g. 10 gold with goldBonus 20 pays 12.
     */
    private static void updateBackUnits(Graphics graphics) {
        for (int i = 0; i < behindUnits.size(); i++) {
            Unit unit = (Unit) behindUnits.elementAt(i);
            unit.draw(graphics);
            if (unit.dead) {
                // Allied units except type 99 leave allyUnits; any other dead unit pays its reward
                // when its type has a unitStats row and is removed from enemyUnits.
                if (unit.side == 0 && unit.type != 99) {
                    allyUnits.removeElement(unit);
                } else {
                    if (unit.type < GameData.unitStats.length) {
                        gold += GameData.unitStats[unit.type][5] * (100 + goldBonus) / 100;
                        experience += GameData.unitStats[unit.type][4] * (100 + expBonus) / 100;
                    }
                    enemyUnits.removeElement(unit);
                }
                behindUnits.removeElement(unit);
                // Step back so the element shifted into this index is not skipped.
                i--;
            }
        }
    }

    /**
     * Same as updateBackUnits for units in front of the hero. Inside the loop it also checks the
     * boss list: a dead boss empties it, marks every enemy dead and sets stageCleared.
     */
    private void updateFrontUnits(Graphics graphics) {
        for (int i = 0; i < frontUnits.size(); i++) {
            Unit unit = (Unit) frontUnits.elementAt(i);
            unit.draw(graphics);
            if (unit.dead) {
                if (unit.side == 0 && unit.type != 99) {
                    allyUnits.removeElement(unit);
                } else {
                    if (unit.type < GameData.unitStats.length) {
                        gold += GameData.unitStats[unit.type][5] * (100 + goldBonus) / 100;
                        experience += GameData.unitStats[unit.type][4] * (100 + expBonus) / 100;
                    }
                    enemyUnits.removeElement(unit);
                }
                frontUnits.removeElement(unit);
                i--;
            }
            if (bossUnits.size() > 0) {
                for (int j = 0; j < bossUnits.size(); j++) {
                    Unit boss = (Unit) bossUnits.elementAt(j);
                    // the stage is won once the boss is dead
                    if (boss.dead) {
                        bossUnits.removeAllElements();
                        for (int k = 0; k < enemyUnits.size(); k++) {
                            ((Unit) enemyUnits.elementAt(k)).dead = true;
                        }
                        stageCleared = true;
                    }
                }
            }
        }
    }

    /**
     * Inserts before the first unit whose y is at least the new one, so the list is drawn from
     * smaller y (further back) to larger, and a new unit comes before existing units of equal y.
     */
    private static void addToBehindList(Unit unit) {
        if (behindUnits.size() == 0) {
            behindUnits.addElement(unit);
            return;
        }
        // keep the list sorted by y
        for (int i = 0; i < behindUnits.size(); i++) {
            if (((Unit) behindUnits.elementAt(i)).y >= unit.y) {
                behindUnits.insertElementAt(unit, i);
                return;
            }
        }
        behindUnits.addElement(unit);
    }

    private static void addToFrontList(Unit unit) {
        if (frontUnits.size() == 0) {
            frontUnits.addElement(unit);
            return;
        }
        for (int i = 0; i < frontUnits.size(); i++) {
            if (((Unit) frontUnits.elementAt(i)).y >= unit.y) {
                frontUnits.insertElementAt(unit, i);
                return;
            }
        }
        frontUnits.addElement(unit);
    }

    /**
     * The list depends on whether the new unit starts above the hero's y; paint draws behindUnits
     * before the hero and frontUnits after it.
     */
    private static void spawnAlly(int type) {
        Unit unit = new Unit(0, type);
        if (unit.y < heroY) {
            addToBehindList(unit);
        } else {
            addToFrontList(unit);
        }
        allyUnits.addElement(unit);
    }

    private static void spawnEnemy(int type) {
        // Enemy type 4 is spawned as type 1, matching loadEnemyAssets, which loads type 1's art
        // for it.
        if (type == 4) {
            type = 1;
        }
        Unit unit = new Unit(1, type);
        enemyUnits.addElement(unit);
        if (unit.y < heroY) {
            addToBehindList(unit);
            return;
        }
        addToFrontList(unit);
    }

    /**
     * Tiles the ground layer just above the 80 px bottom bar and the sky layer near the top across
     * the world. Only tiles that overlap the screen after subtracting cameraX are drawn; the sky's
     * y depends on the map.
     */
    private static void drawBackground(Graphics graphics) {
        int width = backgroundImages[0].getWidth();
        int height = backgroundImages[0].getHeight();
        for (int i = -1; i <= worldWidth / width; i++) {
            if (i * width - cameraX < screenWidth && (i + 1) * width - cameraX > 0) {
                graphics.drawImage(backgroundImages[0], width * i - cameraX, screenHeight - 80 - height, 0);
            }
        }
        int skyWidth = backgroundImages[1].getWidth();
        int skyY = 0;
        if (stageIndex / 6 == 1) {
            skyY = 32;
        }
        if (stageIndex / 6 == 2) {
            skyY = 5;
        } else if (stageIndex / 6 == 3) {
            skyY = 20;
        }
        for (int i = -1; i <= worldWidth / skyWidth; i++) {
            if (i * skyWidth - cameraX < screenWidth && (i + 1) * skyWidth - cameraX > 0) {
                graphics.drawImage(backgroundImages[1], skyWidth * i - cameraX, skyY + 10, 0);
            }
        }
    }

    /**
     * Draws the aura centred on the hero as its left half plus a mirrored copy to the right of
     * heroX. Every case of the frame switch picks the same image, so the aura itself does not
     * animate.
     */
    private void drawAura(Graphics graphics) {
        Image image = null;
        auraFrame++;
        if (auraFrame > 5) {
            auraFrame = 0;
        }
        switch (auraFrame) {
            case 0:
            case 1:
                image = auraImage;
                break;
            case 2:
            case 5:
                image = auraImage;
                break;
            case 3:
            case 4:
                image = auraImage;
                break;
            default:
                break;
        }
        graphics.drawImage(image, heroX - image.getWidth() - cameraX, heroY - image.getHeight() / 2 + groundY, 0);
        drawMirrored(graphics, image, heroX - cameraX, heroY - image.getHeight() / 2 + groundY, image.getWidth(), image.getHeight());
    }

    public static void shakeCastle() {
        castleShake = 4;
    }

    /**
     * Castle phases: 0 until half hp, when ten enemies rush out; 1 until it falls; 2 fallen, when
     * the stage is won or, on a map's sixth stage, its boss comes.
     */
    private void updateWaves(Graphics graphics) {
        // The shake counter runs down except once the castle has fallen.
        if (castleShake != 0 && waveState != 2) {
            castleShake--;
        }
        switch (waveState) {
            case 0:
                // Dropping to half hp, e.g. 1500 of 3000, sends ten random stage enemies at once.
                if (castleHp <= castleHpMax / 2) {
                    waveState = 1;
                    castleSprites[0].setAction(1);
                    for (int i = 0; i < 10; i++) {
                        spawnEnemy(GameData.stageEnemies[stageIndex][(rng.nextInt() >>> 1) % GameData.stageEnemies[stageIndex].length]);
                    }
                }
                break;
            case 1:
                if (castleHp <= 0) {
                    waveState = 2;
                    castleSprites[0].setAction(2);
                    castleSprites[0].reset();
                    // Every enemy dies with the castle and the spawn timer is pushed back 4000 ms.
                    for (int i = 0; i < enemyUnits.size(); i++) {
                        spawnTimer = 4000;
                        ((Unit) enemyUnits.elementAt(i)).dead = true;
                    }
                    if (stageIndex % 6 != 5) {
                        stageCleared = true;
                    } else {
                        // the last stage of each map ends with a boss
                        int bossType = ENEMY_BOSS_BASE + stageIndex / 6;
                        if (bossType == 10) {
                            bossType = 11;
                        }
                        Unit boss = new Unit(1, bossType);
                        // The boss starts on the hero's y, so it goes into the front draw list.
                        boss.y = heroY;
                        enemyUnits.addElement(boss);
                        addToFrontList(boss);
                        bossUnits.addElement(boss);
                    }
                }
                break;
            default:
                break;
        }
        // The castle stands 60 px past the world's right edge and moves 1 px on odd castleShake
        // values.
        castleSprites[0].draw(graphics, worldWidth + castleShake % 2 - cameraX + 60, groundY, false, false);
        castleSprites[0].nextFrame();
    }

    /**
     * Draws the bottom bar: energy and mana gauges with values, the three army heads with cooldown
     * pies, the three staff icons, gold and soft-key labels. It also counts the army cooldowns
     * down by frameDelay each frame.
     */
    private void drawBottomBar(Graphics graphics) {
        int rightX = screenWidth - 20 - barBackground.getWidth();
        int barTop = screenHeight - 80;
        graphics.setColor(0x0f142a);
        graphics.fillRect(0, barTop, screenWidth, screenHeight - barTop);
        graphics.drawImage(barBackground, 20, barTop + 1, 0);
        graphics.drawImage(barBackground, rightX, barTop + 1, 0);
        // Gauges are revealed in proportion to value / max, e.g. 20 of 40 energy shows half the
        // bar.
        graphics.setClip(23, barTop + 4, armyBarImages[2].getWidth() * energy / energyMax, armyBarImages[2].getHeight());
        graphics.drawImage(armyBarImages[2], 23, barTop + 4, 0);
        graphics.setClip(rightX + 3, barTop + 4, armyBarImages[0].getWidth() * mana / manaMax, armyBarImages[0].getHeight());
        graphics.drawImage(armyBarImages[0], rightX + 3, barTop + 4, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawNumber(graphics, digit3Image, energy, 68, barTop + 3, 2);
        drawNumber(graphics, digit3Image, mana, screenWidth - 68, barTop + 3, 2);
        for (int i = 0; i < 3; i++) {
            System.out.println("asdasd");
            if (selectedArmies[i] != -1) {
                // A head is drawn lit only when a summon would pass updateGame's energy test and
                // the cooldown is used up.
                boolean ready = energy >= GameData.armyStats[selectedArmies[i]][12] && unitCooldowns[i] <= 0;
                graphics.drawImage(ready ? armyHeadImages[selectedArmies[i]] : armyHeadDimImages[selectedArmies[i]], 4 + i * 38, barTop + 18, 0);
                if (unitCooldowns[i] > 0) {
                    graphics.setColor(0x555555);
                    // The grey pie covers 360 * remaining / total degrees from the top, e.g. 1500
                    // of 3000 ms is 180 degrees.
                    graphics.fillArc(4 + i * 38, barTop + 18, 38, 38, 90,
                            360 * unitCooldowns[i] / (GameData.armyStats[selectedArmies[i]][5] - cooldownReduction));
                    unitCooldowns[i] -= frameDelay;
                }
            } else {
                graphics.drawImage(emptyHeadImage, 4 + i * 38, barTop + 18, 0);
            }
        }
        for (int i = 0; i < 3; i++) {
            graphics.drawImage(staffSlotImage, screenWidth / 2 + 4 + i * 38, barTop + 22, 0);
            if (equippedItems[i][1] != 0) {
                drawImageRegion(graphics, itemSheet, screenWidth / 2 + 8 + i * 38, barTop + 26, equippedItems[i][0] % 10 * 24,
                        equippedItems[i][0] / 10 * 24, 24, 24);
            }
        }
        graphics.drawImage(coinImage, screenWidth / 2 - numberWidth(digit1Image, gold) / 2 - 20, screenHeight - coinImage.getHeight() - 2, 0);
        drawLongNumber(graphics, digit1Image, gold, screenWidth / 2, screenHeight - 2 - digit1Image.getHeight(), 2);
        graphics.setColor(0);
        graphics.drawRect(0, screenHeight - 20, 54, 20);
        graphics.setColor(0);
        graphics.drawRect(screenWidth - 54, screenHeight - 20, 54, 20);
        drawImageRegion(graphics, softKeyLabelImage, 8, screenHeight - 18, 0, 38, 38, 19);
        drawImageRegion(graphics, softKeyLabelImage, screenWidth - 8 - 38, screenHeight - 18, 0, 57, 38, 19);
    }

    /**
     * Picks a random living unit of the chosen side with x in [minX, maxX] and returns it alone
     * when radius is 0. Otherwise it returns every unit of that side within radius of it, alive or
     * not. Group 0 searches the enemies and any other value the allies. It returns null when
     * nothing alive is in range.
     */
    public static Unit[] findUnits(int group, int minX, int maxX, int radius) {
        if (maxX > worldWidth) {
            maxX = worldWidth;
        }
        Vector found = new Vector();
        Vector units;
        if (group == 0) {
            units = enemyUnits;
        } else {
            units = allyUnits;
        }
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.x >= minX && unit.x <= maxX && unit.hp > 0) {
                found.addElement(unit);
            }
        }
        if (found.size() == 0) {
            return null;
        }
        Unit target = (Unit) found.elementAt((rng.nextInt() >>> 1) % found.size());
        if (radius == 0) {
            return new Unit[]{target};
        }
        // everything around a random target
        int left = target.x - radius;
        int right = target.x + radius;
        found.removeAllElements();
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.x >= left && unit.x <= right) {
                found.addElement(unit);
            }
        }
        Unit[] result = new Unit[found.size()];
        for (int i = 0; i < found.size(); i++) {
            result[i] = (Unit) found.elementAt(i);
        }
        return result;
    }

    /**
     * Returns every living unit of the chosen side in [minX, maxX], group 0 meaning enemies;
     * unlike findUnits it returns an empty array, not null, when none match.
     */
    public static Unit[] findUnitsInRange(int group, int minX, int maxX) {
        if (maxX > worldWidth) {
            maxX = worldWidth;
        }
        Vector found = new Vector();
        Vector units;
        if (group == 0) {
            units = enemyUnits;
        } else {
            units = allyUnits;
        }
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.x >= minX && unit.x <= maxX && unit.hp > 0) {
                found.addElement(unit);
            }
        }
        Unit[] result = new Unit[found.size()];
        for (int i = 0; i < found.size(); i++) {
            result[i] = (Unit) found.elementAt(i);
        }
        return result;
    }

    /**
     * Loads the two background layers of the stage's map and resets the camera to the world's left
     * edge.
     */
    private static void loadBackgroundAssets(int stage) {
        int bgIndex = stage / 6;
        cameraX = 0;
        for (int i = 0; i < 2; i++) {
            backgroundImages[i] = loadImage("/res/bg/bg" + bgIndex + "_" + i + ".png");
        }
    }

    /**
     * Creates fresh enemy art arrays and loads each enemy type of the stage once, the boss art on
     * a map's sixth stage, and the castle sprite.
     */
    private void loadEnemyAssets(int[] enemyList) {
        if (enemyList == null) {
            return;
        }
        enemyImages = new Image[13];
        enemyAnims = new Animation[13];
        for (int i = 0; i < enemyList.length; i++) {
            // Duplicates in the stage list are loaded once; type 4 loads type 1's files, the type
            // it spawns as.
            if (enemyImages[enemyList[i]] == null) {
                if (enemyList[i] == 4) {
                    enemyImages[1] = loadImage("/res/enemy/1.png");
                    enemyAnims[1] = new Animation();
                    enemyAnims[1].load("/res/enemy/1.anim", enemyImages[1]);
                } else {
                    enemyImages[enemyList[i]] = loadImage("/res/enemy/" + enemyList[i] + ".png");
                    enemyAnims[enemyList[i]] = new Animation();
                    enemyAnims[enemyList[i]].load("/res/enemy/" + enemyList[i] + ".anim", enemyImages[enemyList[i]]);
                }
            }
        }
        if (stageIndex % 6 == 5) {
            if (stageIndex == 11) {
                enemyImages[11] = loadImage("/res/enemy/11.png");
                enemyAnims[11] = new Animation();
                enemyAnims[11].load("/res/enemy/11.anim", enemyImages[11]);
            } else {
                int boss = ENEMY_BOSS_BASE + stageIndex / 6;
                enemyImages[boss] = loadImage("/res/enemy/" + boss + ".png");
                enemyAnims[boss] = new Animation();
                enemyAnims[boss].load("/res/enemy/" + boss + ".anim", enemyImages[boss]);
            }
        }
        // Only castle 0 is loaded and used.
        for (int i = 0; i <= 0; i++) {
            castleImages[i] = loadImage("/res/enemy/castle_img" + i + ".png");
            castleAnims[i] = new Animation();
            castleAnims[i].load("/res/enemy/castle_anm" + i + ".anim", castleImages[i]);
            castleSprites[i] = new Sprite();
            castleSprites[i].animation = castleAnims[i];
        }
    }

    /**
     * Loads bullet art for the selected armies and stage enemies into new arrays. Armies 1, 5 and
     * 7 use bullets 0-2, enemies 3 and 5 use bullets 3 and 4, and any other entry, including an
     * empty slot's -1, loads bullet 0. Stage 5 also loads bullet 5.
     */
    private static void loadBulletAssets(int[] armies, int[] enemies) {
        bulletImages = new Image[15];
        bulletAnims = new Animation[15];
        if (armies != null) {
            for (int i = 0; i < armies.length; i++) {
                int bulletIndex = 0;
                switch (armies[i]) {
                    case 1:
                        bulletIndex = 0;
                        break;
                    case 5:
                        bulletIndex = 1;
                        break;
                    case 7:
                        bulletIndex = 2;
                        break;
                    default:
                        break;
                }
                if (bulletImages[bulletIndex] == null) {
                    bulletImages[bulletIndex] = loadImage("/res/bullet/" + bulletIndex + ".png");
                    bulletAnims[bulletIndex] = new Animation();
                    bulletAnims[bulletIndex].load("/res/bullet/" + bulletIndex + ".anim", bulletImages[bulletIndex]);
                }
            }
        }
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                int bulletIndex = 0;
                switch (enemies[i]) {
                    case 3:
                        bulletIndex = 3;
                        break;
                    case 5:
                        bulletIndex = 4;
                        break;
                    default:
                        break;
                }
                if (bulletImages[bulletIndex] == null) {
                    bulletImages[bulletIndex] = loadImage("/res/bullet/" + bulletIndex + ".png");
                    bulletAnims[bulletIndex] = new Animation();
                    bulletAnims[bulletIndex].load("/res/bullet/" + bulletIndex + ".anim", bulletImages[bulletIndex]);
                }
            }
        }
        if (stageIndex == 5) {
            bulletImages[5] = loadImage("/res/bullet/5.png");
            bulletAnims[5] = new Animation();
            bulletAnims[5].load("/res/bullet/5.anim", bulletImages[5]);
        }
    }

    /**
     * Loads the effect animation of each equipped staff, index id - 10, plus the shared effect
     * sheet and frozen image when clearImages has dropped them.
     */
    private static void loadEffectAssets() {
        effectAnims = new Animation[9];
        effectImages = new Image[9];
        for (int i = 0; i < 3; i++) {
            if (equippedItems[i][1] != 0) {
                int effectIndex = equippedItems[i][0] - 10;
                effectImages[effectIndex] = loadImage("/res/effect/e" + effectIndex + ".png");
                effectAnims[effectIndex] = new Animation();
                effectAnims[effectIndex].load("/res/effect/e" + effectIndex + ".anim", effectImages[effectIndex]);
            }
        }
        if (effectSheet == null) {
            effectSheet = loadImage("/res/effect/e.png");
            effectAnim = new Animation();
            effectAnim.load("/res/effect/e.anim", effectSheet);
            frozenImage = loadImage("/res/effect/frozen_img.png");
        }
    }

    /**
     * Loads body animation and both head icons for each listed army, skipping -1 entries and
     * repeats.
     */
    private void loadArmyAssets(int[] armies) {
        if (armies == null) {
            return;
        }
        armyAuraImage = loadImage("/res/army/gh.png");
        armyImages = new Image[9];
        armyAnims = new Animation[9];
        for (int i = 0; i < armies.length; i++) {
            if (armies[i] >= 0 && armyImages[armies[i]] == null) {
                armyImages[armies[i]] = loadImage("/res/army/" + armies[i] + ".png");
                armyAnims[armies[i]] = new Animation();
                armyAnims[armies[i]].load("/res/army/" + armies[i] + ".anim", armyImages[armies[i]]);
                armyHeadImages[armies[i]] = loadImage("/res/army/head0_" + armies[i] + ".png");
                armyHeadDimImages[armies[i]] = loadImage("/res/army/head1_" + armies[i] + ".png");
            }
        }
    }

    /**
     * Loads one slice of UI images per loading step: digits and labels at 2, stage-select art at
     * 3-5, army heads at 6, army screen art and all nine army animations at 7, bar, coin and item
     * art at 8. Step 1 and values from 9 up load nothing kept.
     */
    private void loadUiAssets() {
        if (loadStep != 1) {
            if (loadStep == 2) {
                softKeyLabelImage = loadImage("/res/ui/bt_zi.png");
                digit0Image = loadImage("/res/ui/num0.png");
                digit1Image = loadImage("/res/ui/num1.png");
                digit2Image = loadImage("/res/ui/num2.png");
                return;
            }
            if (loadStep == 3) {
                digit3Image = loadImage("/res/ui/num3.png");
                timeSeparatorImage = loadImage("/res/ui/mh.png");
                stageUnlockedImage = loadImage("/res/ui/selMap_unlock_bg.png");
                stageLockedImage = loadImage("/res/ui/selMap_locked_bg.png");
                stageBaseImage = loadImage("/res/ui/selMap_di.png");
                stageSelImage = loadImage("/res/ui/selMap_sel.png");
                return;
            }
            if (loadStep == 4) {
                starLitImage = loadImage("/res/ui/star_lit.png");
                starBigImage = loadImage("/res/ui/star_big.png");
                stageDashImage = loadImage("/res/ui/gang.png");
                stageSelImage = loadImage("/res/ui/selMap_sel.png");
                return;
            }
            if (loadStep == 5) {
                for (int i = 0; i < 4; i++) {
                    mapPreviewImages[i] = loadImage("/res/ui/mappr" + i + ".png");
                }
                mapTitleImage = loadImage("/res/ui/guanka.png");
                arrowImage = loadImage("/res/ui/jt.png");
                return;
            }
            if (loadStep == 6) {
                for (int i = 0; i < 9; i++) {
                    armyHeadImages[i] = loadImage("/res/army/head0_" + i + ".png");
                    armyHeadDimImages[i] = loadImage("/res/army/head1_" + i + ".png");
                }
                return;
            }
            if (loadStep == 7) {
                emptyHeadImage = loadImage("/res/army/head_null.png");
                borderVertImage = loadImage("/res/ui/selArmy_bian.png");
                borderHorzImage = loadImage("/res/ui/selArmy_heng.png");
                slotFrameImage = loadImage("/res/ui/selArmy_kuang.png");
                selectorImage = loadImage("/res/ui/selArmy_anm.png");
                int[] allArmies = {0, 1, 2, 3, 4, 5, 6, 7, 8};
                loadArmyAssets(allArmies);
                dataLabelImage = loadImage("/res/ui/army_data_zi.png");
                for (int i = 0; i < 4; i++) {
                    armyBarImages[i] = loadImage("/res/ui/army_data_bar" + i + ".png");
                }
                return;
            }
            if (loadStep == 8) {
                barBackground = loadImage("/res/ui/army_data_bar_bg.png");
                armyBarWhiteImage = loadImage("/res/ui/army_data_bar_w.png");
                coinImage = loadImage("/res/ui/coin.png");
                staffSlotImage = loadImage("/res/ui/item_k0.png");
                ringSlotImage = loadImage("/res/ui/item_k1.png");
                shopSlotImage = loadImage("/res/ui/item_k2.png");
                playerItemImage = loadImage("/res/ui/item_player.png");
                itemSheet = loadImage("/res/ui/item.png");
                itemSelImage = loadImage("/res/ui/item_sel.png");
                levelBadgeImage = loadImage("/res/ui/item_lv.png");
                return;
            }
            if (loadStep == 9) {
                loadImage("/res/ui/btk.png");
            }
        }
    }

    /**
     * Turns a raw key code into one game bit. Directions and soft keys come from the keyLayout
     * table, and the fallback maps digits, star, pound and some letter keys, returning 0 for
     * anything else. Math.abs lets negative and positive raw codes share one table entry.
     */
    private static int mapKeyCode(int keyCode) {
        switch (keyLayout) {
            case 1:
                switch (Math.abs(keyCode)) {
                    case 1:
                        return UP;
                    case 2:
                        return DOWN;
                    case 3:
                        return LEFT;
                    case 4:
                        return RIGHT;
                    case 5:
                        return FIRE;
                    case 6:
                        return FIRE2;
                    case 7:
                        return CANCEL;
                    default:
                        break;
                }
                break;
            case 2:
                switch (Math.abs(keyCode)) {
                    case 1:
                        return UP;
                    case 2:
                        return LEFT;
                    case 5:
                        return RIGHT;
                    case 6:
                        return DOWN;
                    case 20:
                        return FIRE;
                    case 21:
                        return FIRE2;
                    case 22:
                        return CANCEL;
                    default:
                        break;
                }
                break;
            case 3:
                switch (Math.abs(keyCode)) {
                    case 1:
                        return UP;
                    case 2:
                        return DOWN;
                    case 3:
                        return LEFT;
                    case 4:
                        return RIGHT;
                    case 5:
                        return FIRE;
                    case 21:
                        return FIRE2;
                    case 22:
                        return CANCEL;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        switch (Math.abs(keyCode)) {
            // Each digit constant and one letter share a code, so letter keys work as digits.
            case KEY_POUND:
            case 'j':
                return SHARP;
            case KEY_STAR:
            case 'u':
                return STAR;
            case KEY_NUM0:
            case 'm':
                return NUM0;
            case KEY_NUM1:
            case 'r':
                return NUM1;
            case KEY_NUM2:
            case 't':
                return NUM2;
            case KEY_NUM3:
            case 'y':
                return NUM3;
            case KEY_NUM4:
            case 'f':
                return NUM4;
            case KEY_NUM5:
            case 'g':
                return NUM5;
            case KEY_NUM6:
            case 'h':
                return NUM6;
            case KEY_NUM7:
            case 'v':
                return NUM7;
            case KEY_NUM8:
            case 'b':
                return NUM8;
            case KEY_NUM9:
            case 'n':
                return NUM9;
            default:
                return 0;
        }
    }

    /**
     * ORs the key's bit in, so several keys can be down together; paint derives pressed and held
     * states from this.
     */
    public final void keyPressed(int key) {
        if (inputLockTimer > 0) {
            return;
        }
        keysDown |= mapKeyCode(key);
    }

    /**
     * Clearing keysHeld too means a release and re-press within one frame still counts as a new
     * press.
     */
    public final void keyReleased(int key) {
        int code = mapKeyCode(key);
        keysDown &= ~code;
        keysHeld &= ~code;
    }

    private static void clearKeys() {
        keysHeld = 0;
        keysPressed = 0;
        keysDown = 0;
    }

    /**
     * Dragging into the bottom-left or bottom-right 35x40 corner presses raw codes 6 and 7, which
     * keyLayout 1 maps to FIRE2 and CANCEL. keysDown is replaced, not ORed.
     */
    protected final void pointerDragged(int x, int y) {
        if (inputLockTimer > 0) {
            return;
        }
        if (x > 0 && x < 35 && y > screenHeight - 40 && y < screenHeight) {
            keysDown = mapKeyCode(6);
        }
        if (x < screenWidth && x > screenWidth - 35 && y > screenHeight - 40 && y < screenHeight) {
            keysDown = mapKeyCode(7);
        }
    }

    /**
     * Lifting the finger releases every key, including any held by the keyboard.
     */
    protected final void pointerReleased(int x, int y) {
        clearKeys();
    }

    protected final void pointerPressed(int x, int y) {
        if (inputLockTimer > 0) {
            return;
        }
        // Left edges of the touch areas on a 240x320 bar: three 40 px army heads from x 5 and
        // three 35 px staff icons from x 127, matching the staff slots drawn at 124, 162 and 200.
        int[] xs = {5, 45, 75, 127, 163, 199};
        if (screenState == SCREEN_GAME) {
            // army heads and skill icons on the bottom bar
            if (x > xs[0] && x < xs[0] + 40 && y > 259 && y < 299) {
                // A tap acts like pressing the digit key, and only during a stage; the soft-key
                // corners below work on every screen.
                keysDown = mapKeyCode(KEY_NUM1);
            }
            if (x > xs[1] && x < xs[1] + 40 && y > 259 && y < 299) {
                keysDown = mapKeyCode(KEY_NUM2);
            }
            if (x > xs[2] && x < xs[2] + 40 && y > 259 && y < 299) {
                keysDown = mapKeyCode(KEY_NUM3);
            }
            if (x > xs[3] && x < xs[3] + 35 && y > 263 && y < 298) {
                keysDown = mapKeyCode(KEY_NUM7);
            }
            if (x > xs[4] && x < xs[4] + 35 && y > 263 && y < 298) {
                keysDown = mapKeyCode(KEY_NUM8);
            }
            if (x > xs[5] && x < xs[5] + 35 && y > 263 && y < 298) {
                keysDown = mapKeyCode(KEY_NUM9);
            }
        }
        if (inputLockTimer > 0) {
            return;
        }
        if (x > 0 && x < 35 && y > screenHeight - 40 && y < screenHeight) {
            keysDown = mapKeyCode(6);
        }
        if (x < screenWidth && x > screenWidth - 35 && y > screenHeight - 40 && y < screenHeight) {
            keysDown = mapKeyCode(7);
        }
    }

    /**
     * Ignores open boxes; the box overlay uses it so it can read keys while isKeyPressed is
     * blocked.
     */
    private static boolean isDialogKeyPressed(int key) {
        if ((keysPressed & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns false while a message or confirm box is open, so screen handlers cannot act on input
     * meant for the box.
     */
    private static boolean isKeyPressed(int key) {
        if (!messageBoxShown && !confirmBoxShown) {
            if ((keysPressed & key) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean isKeyHeld(int key) {
        if (!messageBoxShown && !confirmBoxShown) {
            if ((keysHeld & key) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Replaces keysDown with the repeated key's bit, dropping other keys held at the time.
     */
    public final void keyRepeated(int key) {
        if (inputLockTimer > 0) {
            return;
        }
        keysDown = mapKeyCode(key);
    }

    /**
     * Sets up the record store before the frame thread starts; state -2 makes the first paint
     * begin loading the intro.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        initRecordStore();
        screenState = -2;
        new Thread(this).start();
    }

    /**
     * Starts four frames of random offset, applied in paint.
     */
    public static void startScreenShake() {
        shakeActive = true;
        shakeAmount = 4;
        shakeCount = 0;
    }

    /**
     * Does one whole frame: optional shake, key edge detection, the handler for the current
     * screen, then any message or confirm box on top. The confirm answer is set and cleared here,
     * so screen handlers see it for exactly one frame.
     */
    protected final void paint(Graphics graphics) {
        if (shakeActive) {
            if (shakeCount < shakeAmount) {
                // nextInt() % 5 gives offsets from -4 to 4 on each axis.
                graphics.translate(rng.nextInt() % 5, rng.nextInt() % 5);
                shakeCount++;
            } else {
                shakeActive = false;
                shakeAmount = 0;
                shakeCount = 0;
                graphics.translate(0, 0);
            }
        }
        // New presses are bits down now but not down last frame, e.g. UP held for three frames is
        // "pressed" only in the first.
        keysPressed = ~keysHeld & keysDown;
        keysHeld = keysDown;
        graphics.setFont(font);
        clearScreen(graphics);
        switch (screenState) {
            case -2:
                screenState = SCREEN_LOADING;
                nextScreen = SCREEN_INTRO;
                break;
            case SCREEN_LOADING: {
                switch (nextScreen) {
                    // Stage loading takes ten frames: steps 1-6 load background, hero, enemies,
                    // armies, bullets and effects, step 7 resets the stage, and steps 8-10 do
                    // nothing.
                    case SCREEN_GAME:
                        loadStep++;
                        if (loadStep == 1) {
                            loadBackgroundAssets(stageIndex);
                        }
                        if (loadStep == 2) {
                            playerImage = loadImage("/res/player_img.png");
                            playerAnim = new Animation();
                            playerAnim.load("/res/player_anm.anim", playerImage);
                            heroSprite = new Sprite();
                            heroSprite.animation = playerAnim;
                            heroSprite.setAction(0);
                            auraImage = loadImage("/res/gh0.png");
                        }
                        if (loadStep == 3) {
                            loadEnemyAssets(GameData.stageEnemies[stageIndex]);
                        }
                        if (loadStep == 4) {
                            loadArmyAssets(selectedArmies);
                        }
                        if (loadStep == 5) {
                            loadBulletAssets(selectedArmies, GameData.stageEnemies[stageIndex]);
                        }
                        if (loadStep == 6) {
                            loadEffectAssets();
                        }
                        // Stage reset: lists and timers are cleared, the type-99 units are added
                        // to both sides, stats are rebuilt before heroHp is filled to the new max,
                        // and the castle gets 1200 + 600 * stageIndex hp (3000 on stage 3).
                        if (loadStep == 7) {
                            // reset the stage state
                            allyUnits.removeAllElements();
                            enemyUnits.removeAllElements();
                            behindUnits.removeAllElements();
                            frontUnits.removeAllElements();
                            bossUnits.removeAllElements();
                            skillEffects.removeAllElements();
                            gameTime = 0L;
                            playSeconds = 0;
                            spawnTimer = 0;
                            groundY = 200;
                            spawnAlly(99);
                            applyUpgradeStats();
                            manaRaw = 0;
                            mana = 0;
                            energyRaw = 0;
                            energy = 0;
                            heroHp = heroHpMax;
                            spawnEnemy(99);
                            castleHp = castleHpMax = 1200 + stageIndex * 600;
                            waveState = 0;
                            heroY = 0;
                            heroStartY = 0;
                            heroRawX = 400;
                            heroSprite.setAction(0);
                            setHeroAction(0);
                            castleSprites[0].setAction(0);
                        }
                        break;
                    // The intro path moves two steps on some frames: step 3 loads the intro scene
                    // and step 5 the title image, and loadUiAssets runs only for even steps. So
                    // the intro loads in five frames and the odd UI steps wait for the main-menu
                    // load.
                    case SCREEN_INTRO:
                        loadStep++;
                        if (loadStep == 3) {
                            for (int i = 0; i < 2; i++) {
                                backgroundImages[i] = loadImage("/res/bg/bg0_" + i + ".png");
                            }
                            introImages[0] = loadImage("/res/player_img.png");
                            introAnims[0] = new Animation();
                            introAnims[0].load("/res/player_anm.anim", introImages[0]);
                            introImages[7] = loadImage("/res/enemy/bs.png");
                            introAnims[7] = new Animation();
                            introAnims[7].load("/res/enemy/bs.anim", introImages[7]);
                            for (int i = 0; i < 6; i++) {
                                introImages[i + 1] = loadImage("/res/army/" + i + ".png");
                                introAnims[i + 1] = new Animation();
                                introAnims[i + 1].load("/res/army/" + i + ".anim", introImages[i + 1]);
                            }
                            emoteImage = loadImage("/res/emote.png");
                            emoteAnim = new Animation();
                            emoteAnim.load("/res/emote.anim", emoteImage);
                            for (int i = 0; i < 8; i++) {
                                introSprites[i] = new Sprite();
                                introSprites[i].animation = introAnims[i];
                                emoteSprites[i] = new Sprite();
                                emoteSprites[i].animation = emoteAnim;
                                emoteSprites[i].reset();
                            }
                            for (int i = 0; i <= 0; i++) {
                                auraImage = loadImage("/res/gh" + i + ".png");
                            }
                            loadStep++;
                            loadUiAssets();
                            break;
                        }
                        if (loadStep == 5) {
                            titleImage = loadImage("/res/title.png");
                            titleStartTime = System.currentTimeMillis();
                            loadStep++;
                            loadUiAssets();
                            break;
                        }
                        if (loadStep != 10) {
                            loadStep++;
                            loadUiAssets();
                        }
                        break;
                    // The main menu and army screen load every UI step in turn over ten frames.
                    case SCREEN_MAIN_MENU:
                    case SCREEN_ARMY_CHOOSE:
                        loadStep++;
                        loadUiAssets();
                        break;
                    default:
                        break;
                }
                // progress bar
                graphics.setColor(0x0b2862);
                graphics.fillRect(screenWidth / 4, screenHeight - 80, screenWidth / 2, 20);
                graphics.setColor(0x050f23);
                graphics.fillRect(screenWidth / 4 + 2, screenHeight - 78, screenWidth / 2 - 4, 16);
                // The bar fills a tenth of its width per step, e.g. step 5 on 240 px shows 57 of
                // 114 px.
                graphics.setClip(screenWidth / 4 + 3, screenHeight - 77, (screenWidth / 2 - 6) * loadStep / 10, 14);
                graphics.setColor(0x44ccf4);
                graphics.fillRect(screenWidth / 4 + 3, screenHeight - 77, screenWidth / 2 - 6, 7);
                graphics.setColor(0x097eff);
                graphics.fillRect(screenWidth / 4 + 3, screenHeight - 70, screenWidth / 2 - 6, 7);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawOutlinedText(graphics, "Loading...", (screenWidth - font.stringWidth("Loading...")) / 2, screenHeight - 80 - font.getHeight(), 0x097eff);
                // Keys are cleared so a key still held from the previous screen is not read as a
                // press on the new one.
                if (loadStep == 10) {
                    clearKeys();
                    heroAction = 0;
                    setState(nextScreen);
                    loadStep = 0;
                }
                break;
            }
            case SCREEN_GAME: {
                // Stage frame order: spawn, background, castle, aura, units behind, hero, skill
                // effects, units in front, bottom bar, then camera and end-of-stage checks.
                gameTime += frameDelay;
                if (!tutorialActive) {
                    spawnEnemies();
                }
                drawBackground(graphics);
                updateWaves(graphics);
                drawAura(graphics);
                updateBackUnits(graphics);
                updateGame(graphics);
                updateSkillEffects(graphics);
                updateFrontUnits(graphics);
                drawBottomBar(graphics);
                // scroll the camera to follow the hero
                int heroPos = heroRawX / 20;
                if (heroPos - cameraX > (screenWidth << 1) / 5 && heroPos + screenWidth * 3 / 5 < worldWidth) {
                    cameraX += heroPos - heroX;
                }
                if (heroPos - cameraX < screenWidth / 4 && heroPos - screenWidth / 4 > 0) {
                    cameraX += heroPos - heroX;
                }
                if (cameraX > worldWidth - screenWidth) {
                    cameraX = worldWidth - screenWidth;
                }
                if (cameraX < 0) {
                    cameraX = 0;
                }
                updateStageClear(graphics);
                updateStageFail(graphics);
                // The tutorial ends the frame here, so the pause keys do nothing during it.
                if (tutorialActive) {
                    updateTutorial();
                    break;
                }
                if (isKeyPressed(FIRE2)) {
                    setState(SCREEN_PAUSE_MENU);
                }
                // CANCEL during a stage pauses through pauseGame.
                if (isKeyPressed(CANCEL)) {
                    pauseGame();
                }
                break;
            }
            case SCREEN_INTRO:
                drawIntro(graphics);
                break;
            case SCREEN_TITLE:
                graphics.drawImage(titleImage, 0, 0, 0);
                // The prompt is hidden for 0.9 s and shown until 2 s, then the clock restarts, so
                // it blinks.
                if (System.currentTimeMillis() - titleStartTime > 900L) {
                    graphics.setColor(0xffffff);
                    graphics.drawString("Press any key to continue the game", screenWidth / 2 - 50, 280, 0);
                    if (System.currentTimeMillis() - titleStartTime > 2000L) {
                        titleStartTime = System.currentTimeMillis();
                    }
                }
                // Any mapped key reloads the UI for the main menu.
                if (isKeyPressed(KEY_ANY)) {
                    nextScreen = SCREEN_MAIN_MENU;
                    clearImages();
                    setState(SCREEN_LOADING);
                }
                break;
            case SCREEN_MAIN_MENU:
                drawMainMenu(graphics);
                break;
            case SCREEN_HELP:
                Dialog.drawScrollText(graphics,
                        "[Background] plot \n the game without music \n seal a chance, space was opened enchantment. \n zombie king Adelaide to lead an army of zombies into the human world and the world took to maintain the balance of \"natural heart.\" \n for world peace, Meng sister mercenary group dispatched, and you, as the leader of the Legion sister who will lead the fight with an army of zombies, writing their own history. \n [instructions] \n menu interface, the key is to select an option on the navigation, the navigation down key to select the next option \n left soft key or the navigation button to confirm or cancel the right soft key to return. \n games, navigation keys left and right to control the hero moves around \n click on the bottom left of the screen to call teammates arms avatar, click on the bottom right of the screen using the corresponding skill icon magic skills \n game the system by pressing the left soft key to pop-up menu, press the right soft key to pause the game.",
                        0xffffff, 30, 41, screenWidth - 60, screenHeight - 82);
                if (Dialog.canScrollUp() || Dialog.canScrollDown()) {
                    graphics.drawString("Page up and down keys", screenWidth / 2 - font.stringWidth("Page up and down keys") / 2,
                            screenHeight - font.getHeight() - 4, 0);
                }
                graphics.drawString("Return", screenWidth - 4 - font.stringWidth("Return"), screenHeight - font.getHeight() - 4, 0);
                if (isKeyPressed(DOWN)) {
                    Dialog.scrollDown();
                }
                if (isKeyPressed(UP)) {
                    Dialog.scrollUp();
                }
                if (isKeyPressed(CANCEL)) {
                    Dialog.playClick();
                    // Assigned directly rather than through setState, so previousScreen is kept
                    // and returning from the pause menu's Help still leads back to the pause menu.
                    screenState = previousScreen;
                }
                break;
            case SCREEN_ABOUT:
                Dialog.drawScrollText(graphics, "[Information about] \n :400 -555-0100", 0xffffff, 30, 40, screenWidth - 60, screenHeight - 80);
                if (Dialog.canScrollUp() || Dialog.canScrollDown()) {
                    graphics.drawString("Page up and down keys", screenWidth / 2 - font.stringWidth("Page up and down keys") / 2,
                            screenHeight - font.getHeight() - 4, 0);
                }
                graphics.drawString("Return", screenWidth - 4 - font.stringWidth("Return"), screenHeight - font.getHeight() - 4, 0);
                if (isKeyPressed(DOWN)) {
                    Dialog.scrollDown();
                }
                if (isKeyPressed(UP)) {
                    Dialog.scrollUp();
                }
                if (isKeyPressed(CANCEL)) {
                    Dialog.playClick();
                    screenState = previousScreen;
                }
                break;
            case SCREEN_PAUSE_MENU:
                drawPauseMenu(graphics);
                break;
            case SCREEN_EXIT:
                graphics.setColor(0xffffff);
                graphics.drawString("OK to exit the game?", screenWidth / 2 - font.stringWidth("OK to exit the game?") / 2, screenHeight / 2 - 20, 0);
                graphics.drawString("Yes", 4, screenHeight - 4 - font.getHeight(), 0);
                graphics.drawString("No", screenWidth - 4 - font.stringWidth("No"), screenHeight - 4 - font.getHeight(), 0);
                if (isKeyPressed(FIRE2)) {
                    running = false;
                }
                if (isKeyPressed(CANCEL)) {
                    screenState = previousScreen;
                }
                break;
            case SCREEN_PAUSED:
                clearScreen(graphics);
                graphics.setColor(0xffffff);
                graphics.drawString("Press any key to return to the game",
                        (screenWidth - font.stringWidth("Press any key to return to the game")) / 2, screenHeight / 2, 0);
                // Either test is enough, so any key resumes even under an open box.
                if (!isKeyPressed(KEY_ANY) && !isDialogKeyPressed(KEY_ANY)) {
                    break;
                }
                screenState = resumeScreen;
                break;
            case SCREEN_WIN:
                drawWinScreen(graphics);
                break;
            case SCREEN_FAIL:
                graphics.setColor(0x05a0f4);
                graphics.drawString("Game fails", screenWidth / 2 - font.stringWidth("Game fails") / 2, screenHeight / 2 - font.getHeight() / 2, 0);
                graphics.setColor(0xffffff);
                graphics.drawRoundRect(screenWidth / 2 - font.stringWidth("Select") / 2 - 4, screenHeight - font.getHeight() - 6,
                        font.stringWidth("Select") + 8, font.getHeight() + 4, 3, 3);
                drawOutlinedText(graphics, "Select", screenWidth / 2 - font.stringWidth("Select") / 2, screenHeight - font.getHeight() - 4, 0x222222);
                if (isKeyPressed(FIRE)) {
                    // A failed stage returns to army selection with the highest unlocked stage
                    // preselected and new shop stock.
                    nextScreen = SCREEN_ARMY_CHOOSE;
                    clearImages();
                    setState(SCREEN_LOADING);
                    updateUnlockedStages();
                    stageIndex = highestStage;
                    setupShopItems();
                }
                break;
            case SCREEN_BACK_TO_MENU:
                graphics.setColor(0xffffff);
                graphics.drawString(" back to the main menu?", screenWidth / 2 - font.stringWidth(" back to the main menu?") / 2, screenHeight / 2 - 20, 0);
                graphics.drawString("Yes", 4, screenHeight - 4 - font.getHeight(), 0);
                graphics.drawString("No", screenWidth - 4 - font.stringWidth("No"), screenHeight - 4 - font.getHeight(), 0);
                if (isKeyPressed(FIRE2)) {
                    nextScreen = SCREEN_MAIN_MENU;
                    clearImages();
                    screenState = SCREEN_LOADING;
                }
                if (isKeyPressed(CANCEL)) {
                    screenState = SCREEN_PAUSE_MENU;
                }
                break;
            case SCREEN_SHOP:
                drawShop(graphics);
                break;
            case SCREEN_STAGE_SELECT:
                drawStageSelect(graphics);
                break;
            case SCREEN_SAVE_SLOT:
                drawSaveSlots(graphics);
                break;
            case SCREEN_ARMY_CHOOSE:
                drawArmySelect(graphics);
                handleArmySelectInput();
                // Tutorial steps on army selection: wait for the first box, show text 1, wait for
                // an army to be chosen, then texts 2 and 3. Step 5 holds until the player leaves;
                // CANCEL only explains that upgrades are closed.
                if (tutorialActive) {
                    switch (tutorialStep) {
                        case 0:
                            if (!messageBoxShown) {
                                tutorialStep++;
                            }
                            break;
                        case 1:
                            showMessageBox(tutorialTexts[1], boxWidth, boxHeight);
                            tutorialStep++;
                            break;
                        case 2:
                            if (!messageBoxShown) {
                                tutorialStep++;
                            }
                            break;
                        case 3:
                            if (selectedArmies[0] == -1 && selectedArmies[1] == -1 && selectedArmies[2] == -1) {
                                break;
                            }
                            tutorialStep++;
                            showMessageBox(tutorialTexts[2], boxWidth, boxHeight);
                            break;
                        case 4:
                            if (!messageBoxShown) {
                                showMessageBox(tutorialTexts[3], boxWidth, boxHeight);
                                tutorialStep++;
                            }
                            break;
                        case 5:
                            if (isKeyPressed(CANCEL)) {
                                showMessage("After the upgrade feature will help put an end to unlock, now press the left soft key [Select] to continue");
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case SCREEN_ARMY_CUSTOMIZE:
                drawArmyUpgrade(graphics);
                break;
            case SCREEN_EQUIP:
                drawEquipScreen(graphics);
                // Tutorial steps on equipment: text 5 once the previous box is closed, text 6
                // after a staff is equipped, text 7, then step 8 holds until the stage starts.
                if (tutorialActive) {
                    switch (tutorialStep) {
                        case 5:
                            if (!messageBoxShown) {
                                showMessageBox(tutorialTexts[5], boxWidth, boxHeight);
                                tutorialStep++;
                            }
                            break;
                        case 6:
                            if (equippedItems[0][1] == 0 && equippedItems[1][1] == 0 && equippedItems[2][1] == 0) {
                                break;
                            }
                            showMessageBox(tutorialTexts[6], boxWidth, boxHeight);
                            tutorialStep++;
                            break;
                        case 7:
                            if (!messageBoxShown) {
                                showMessageBox(tutorialTexts[7], boxWidth, boxHeight);
                                tutorialStep++;
                            }
                            break;
                        case 8:
                            if (isKeyPressed(CANCEL)) {
                                showMessage("Store features will help end after unlocking, now press the left soft key [Select] to continue");
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case SCREEN_UPGRADE:
                drawUpgradeScreen(graphics);
                break;
            case SCREEN_TUTORIAL_PROMPT:
                // A yes starts the tutorial on army selection with the staff left in the bag for
                // the player to equip; a no equips it directly and empties its bag row.
                if (confirmResult == 1) {
                    tutorialActive = true;
                    tutorialStep = 0;
                    tutorialTimer = 0;
                    setState(SCREEN_ARMY_CHOOSE);
                    showMessageBox(tutorialTexts[0], boxWidth, boxHeight);
                }
                if (confirmResult == 0) {
                    // skipping the tutorial equips the starting staff directly
                    equippedItems[0][0] = 10;
                    equippedItems[0][1] = 1;
                    inventory[0][1] = 0;
                    tutorialActive = false;
                    setState(SCREEN_ARMY_CHOOSE);
                    setupShopItems();
                }
                break;
            case SCREEN_ENDING:
                Dialog.drawScrollText(graphics,
                        "Eventually, the devil Adelaide conspiracy Meng sister who was crushed under the \"nature of the heart,\" the blessing of the world restored to its former appearance. . Come here, we would be close to the end of the story, but the sister who's story continues\u2022\u2022\u2022\u2022\u2022",
                        0xffffff, 10, 30, screenWidth - 20, screenHeight);
                graphics.drawRoundRect(screenWidth / 2 - font.stringWidth("Select") / 2 - 4, screenHeight - font.getHeight() - 6,
                        font.stringWidth("Select") + 8, font.getHeight() + 4, 3, 3);
                drawOutlinedText(graphics, "Select", screenWidth / 2 - font.stringWidth("Select") / 2, screenHeight - font.getHeight() - 4, 0x222222);
                if (isKeyPressed(FIRE)) {
                    setState(SCREEN_LOADING);
                    nextScreen = SCREEN_MAIN_MENU;
                    clearImages();
                }
                break;
            default:
                break;
        }
        // The overlays are not drawn on the paused screen.
        if (screenState != SCREEN_PAUSED) {
            if (messageBoxShown) {
                if (yesImage == null) {
                    yesImage = loadImage("/res/yes.png");
                    noImage = loadImage("/res/no.png");
                    moreMarkerImage = loadImage("/res/ann.png");
                }
                blinkTimer++;
                if (blinkTimer == 12) {
                    blinkTimer = 2;
                }
                // The message box is messageWidth wide and 80 px high, centred on the screen.
                int msgWidth = messageWidth;
                int msgX = (screenWidth - msgWidth) / 2;
                int msgY = (screenHeight - 80) / 2;
                graphics.setColor(0x99ccff);
                graphics.fillRect(msgX, msgY, msgWidth, 80);
                graphics.setColor(0x88aadd);
                graphics.fillRect(msgX + 1, msgY + 1, msgWidth - 2, 78);
                graphics.setColor(0x6f96cf);
                graphics.fillRect(msgX + 4, msgY + 4, msgWidth - 8, 62);
                graphics.setColor(0xeeffff);
                graphics.fillRect(msgX + 5, msgY + 5, msgWidth - 10, 60);
                Dialog.drawScrollText(graphics, messageText, 0x446699, msgX + 8, msgY + 8, msgWidth - 16, 55);
                // While Dialog.canScrollUp() is true the box shows the blinking marker and CONFIRM
                // scrolls; otherwise it shows the yes image, and CONFIRM closes it.
                if (Dialog.canScrollUp()) {
                    // blinking "more" marker
                    if (blinkTimer < 7) {
                        drawImageRegion(graphics, moreMarkerImage, msgX + msgWidth - 20, msgY + 80 - 16, 0, 0, 14, 11);
                    } else {
                        drawImageRegion(graphics, moreMarkerImage, msgX + msgWidth - 20, msgY + 80 - 15, 0, 11, 14, 10);
                    }
                    if (isDialogKeyPressed(CONFIRM)) {
                        Dialog.scrollDown();
                    }
                } else {
                    graphics.drawImage(yesImage, screenWidth / 2 - yesImage.getWidth() / 2, msgY + 80 - yesImage.getHeight(), 0);
                    if (isDialogKeyPressed(CONFIRM)) {
                        messageBoxShown = false;
                        yesImage = null;
                        noImage = null;
                        moreMarkerImage = null;
                        // Keys are cleared so the closing press does not also reach the screen
                        // handler on the next frame.
                        clearKeys();
                        Dialog.playClick();
                    }
                }
            }
            if (confirmBoxShown) {
                if (yesImage == null) {
                    yesImage = loadImage("/res/yes.png");
                    noImage = loadImage("/res/no.png");
                    moreMarkerImage = loadImage("/res/ann.png");
                }
                blinkTimer++;
                if (blinkTimer == 10) {
                    blinkTimer = 0;
                }
                int msgWidth;
                // The confirm box is 176 px wide or the whole screen when narrower.
                if (screenWidth >= 176) {
                    msgWidth = 176;
                } else {
                    msgWidth = screenWidth;
                }
                int msgX = (screenWidth - msgWidth) / 2;
                int msgY = (screenHeight - 80) / 2;
                graphics.setColor(0x99ccff);
                graphics.fillRect(msgX, msgY, msgWidth, 80);
                graphics.setColor(0x88aadd);
                graphics.fillRect(msgX + 1, msgY + 1, msgWidth - 2, 78);
                graphics.setColor(0x6f96cf);
                graphics.fillRect(msgX + 4, msgY + 4, msgWidth - 8, 62);
                graphics.setColor(0xeeffff);
                graphics.fillRect(msgX + 5, msgY + 5, msgWidth - 10, 60);
                Dialog.drawScrollText(graphics, confirmText, 0x446699, msgX + 8, msgY + 8, msgWidth - 16, 55);
                if (Dialog.canScrollUp()) {
                    if (blinkTimer < 7) {
                        drawImageRegion(graphics, moreMarkerImage, msgX + msgWidth - 20, msgY + 80 - 16, 0, 0, 14, 11);
                    } else {
                        drawImageRegion(graphics, moreMarkerImage, msgX + msgWidth - 20, msgY + 80 - 15, 0, 11, 14, 10);
                    }
                    if (isDialogKeyPressed(CONFIRM)) {
                        Dialog.scrollDown();
                    }
                    // While text remains the answer stays -1 and the rest of the overlay is
                    // skipped.
                    confirmResult = -1;
                    return;
                }
                graphics.drawImage(yesImage, msgX, msgY + 80 - yesImage.getHeight(), 0);
                graphics.drawImage(noImage, msgX + msgWidth - noImage.getWidth(), msgY + 80 - noImage.getHeight(), 0);
                // CANCEL is tested after CONFIRM, so with both pressed in one frame the answer is
                // no.
                if (isDialogKeyPressed(CONFIRM)) {
                    confirmResult = 1;
                    yesImage = null;
                    noImage = null;
                    moreMarkerImage = null;
                    confirmBoxShown = false;
                    Dialog.playClick();
                }
                if (isDialogKeyPressed(CANCEL)) {
                    confirmResult = 0;
                    yesImage = null;
                    noImage = null;
                    moreMarkerImage = null;
                    confirmBoxShown = false;
                    Dialog.playClick();
                }
                // Returning here skips the reset below, so the answer survives until the screen
                // handler reads it on the next frame.
                return;
            }
            confirmResult = -1;
        }
    }

    /**
     * Frame loop: count down the input lock, request a repaint, then busy-wait until frameDelay ms
     * have passed since the frame began. A clock going backwards makes elapsed negative and ends
     * the wait at once. repaint only requests a paint, so paint runs on the display thread.
     */
    public final void run() {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Thread.yield();
        do {
            Thread.yield();
            if (inputLockTimer > 0) {
                inputLockTimer--;
            }
            lastFrameTime = System.currentTimeMillis();
            repaint();
            long elapsed;
            do {
                Thread.yield();
            } while ((elapsed = System.currentTimeMillis() - lastFrameTime) < frameDelay && elapsed >= 0L);
        } while (running);
        try {
            // Leaving the loop destroys the midlet; this happens only after the exit screen clears
            // running.
            JMIDlet.midlet.destroyApp(true);
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops all key state and saves the current screen so the paused screen can return to it;
     * calling it while already paused keeps the first saved screen.
     */
    public final void pauseGame() {
        inputLockTimer = 0;
        keysHeld = 0;
        keysPressed = 0;
        keysDown = 0;
        if (screenState != SCREEN_PAUSED) {
            resumeScreen = screenState;
            screenState = SCREEN_PAUSED;
        }
    }

    /**
     * Resets the clip as well, since many draw helpers leave narrower clips.
     */
    private static void clearScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a width x height part of image starting at (srcX, srcY) at (x, y): the clip is set to
     * the target rectangle and the whole image is offset so the wanted part lands there. The old
     * clip is then restored. The new clip replaces the old one rather than narrowing it.
     */
    private static void drawImageRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        int oldClipX = graphics.getClipX();
        int oldClipW = graphics.getClipWidth();
        int oldClipY = graphics.getClipY();
        int oldClipH = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * Passing 999 for x or y centres the image on that axis. TRANS_MIRROR is a horizontal flip.
     */
    private static void drawMirrored(Graphics graphics, Image image, int x, int y, int width, int height) {
        if (x == 999) {
            // Shift binds looser than minus, so this is (screenWidth - width) >> 1, the centred x.
            x = screenWidth - image.getWidth() >> 1;
        }
        if (y == 999) {
            y = screenHeight - image.getHeight() >> 1;
        }
        graphics.drawRegion(image, 0, 0, width, height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, 0);
    }

    /**
     * Digit sheets hold ten glyphs side by side, so width is digit count * sheetWidth / 10; e.g.
     * 1234 on an 80 px sheet is 4 * 8 = 32 px. Zero counts as one digit.
     */
    private static int numberWidth(Image digitSet, long value) {
        int digits = 0;
        long rest = value;
        do {
            rest = (int) (rest / 10L);
            digits++;
        } while (rest > 0L);
        return digits * digitSet.getWidth() / 10;
    }

    /**
     * Draws a non-negative int from a 0-9 digit sheet. Each digit is drawn by clipping one cell
     * and shifting the sheet so the right glyph lands in it. align 0 starts at x, 1 ends at x and
     * 2 centres on x. Negative values are drawn without a sign, and nothing is drawn when the
     * number lies wholly above or below the current clip.
     */
    private static void drawNumber(Graphics graphics, Image digitSet, int value, int x, int y, int align) {
        int origX = graphics.getClipX();
        int origW = graphics.getClipWidth();
        int origY = graphics.getClipY();
        int origH = graphics.getClipHeight();
        int digitW = digitSet.getWidth() / 10;
        int digitH = digitSet.getHeight();
        if (origY > y + digitH) {
            return;
        }
        if (origY + origH < y) {
            return;
        }
        int digitCount = 0;
        if (value < 0) {
            value = -value;
        }
        int rest = value;
        do {
            rest /= 10;
            digitCount++;
        } while (rest > 0);
        // Digits that would run past the bottom of the clip are cut to fit it.
        if (y + digitH > origY + origH) {
            digitH = origY + origH - (y > origY ? y : origY);
        }
        for (int i = digitCount; i > 0; i--) {
            switch (align) {
                case 0:
                    graphics.setClip(x + (i - 1) * digitW, y > origY ? y : origY, digitW, digitH);
                    // E.g. value 42 with 8 px glyphs at x 100: the 2 cell is clipped at 108 and
                    // the sheet drawn at 92, so glyph 2 (at +16) lands at 108.
                    graphics.drawImage(digitSet, x + (i - 1 - value % 10) * digitW, y, 0);
                    break;
                case 1:
                    graphics.setClip(x - (digitCount - i + 1) * digitW, y > origY ? y : origY, digitW, digitH);
                    graphics.drawImage(digitSet, x + (i - 1 - value % 10) * digitW - digitCount * digitW, y, 0);
                    break;
                case 2:
                    graphics.setClip(x + (i - 1) * digitW - digitCount * digitW / 2, y > origY ? y : origY, digitW, digitH);
                    graphics.drawImage(digitSet, x + (i - 1 - value % 10) * digitW - digitCount * digitW / 2, y, 0);
                    break;
                default:
                    graphics.setClip(x + (i - 1) * digitW, y > origY ? y : origY, digitW, digitH);
                    graphics.drawImage(digitSet, x + (i - 1 - value % 10) * digitW, y, 0);
                    break;
            }
            value /= 10;
        }
        graphics.setClip(origX, origY, origW, origH);
    }

    /**
     * Centred variant for long values such as gold; it resets the clip to the full screen
     * afterwards rather than restoring the previous clip.
     */
    private static void drawLongNumber(Graphics graphics, Image digitSet, long value, int x, int y, int align) {
        int digitW = digitSet.getWidth() / 10;
        int digitH = digitSet.getHeight();
        int digitCount = 0;
        long rest = value;
        do {
            rest /= 10L;
            digitCount++;
        } while (rest > 0L);
        for (int i = digitCount; i > 0; i--) {
            graphics.setClip(x + (i - 1) * digitW - digitCount * digitW / 2, y, digitW, digitH);
            graphics.drawImage(digitSet, x + (int) (i - 1 - value % 10L) * digitW - digitCount * digitW / 2, y, 0);
            value /= 10L;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the outline colour at four 1 px offsets, then the text in white on top.
     */
    private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, 0);
        graphics.drawString(text, x + 1, y, 0);
        graphics.drawString(text, x, y - 1, 0);
        graphics.drawString(text, x, y + 1, 0);
        graphics.setColor(0xffffff);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * Writes the whole profile to record slot + 1, since record ids start at 1. Play time grows by
     * the time since the last save or load. loadSlot reads the fields back in the same order.
     */
    private static void saveSlot(int slot) {
        currentTime = System.currentTimeMillis();
        // The first save after start-up adds nothing because no time has been recorded yet.
        long elapsed = lastRecordTime == 0L ? 0L : currentTime - lastRecordTime;
        lastRecordTime = currentTime;
        playTime += elapsed;
        System.out.println("Start recording data");
        byte[] data = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Layout: used flag, level, play time, gold, experience, 11 skills, 20 inventory
            // pairs, 5 equipment pairs, 9 army levels, 24 star counts and 3 selected armies. That
            // is 417 bytes, and loadAllSlots reads only the first three fields.
            dos.writeBoolean(true);
            dos.writeInt(playerLevel);
            dos.writeLong(playTime);
            dos.writeLong(gold);
            dos.writeLong(experience);
            for (int i = 0; i < skillLevels.length; i++) {
                dos.writeInt(skillLevels[i]);
            }
            for (int i = 0; i < inventory.length; i++) {
                dos.writeInt(inventory[i][0]);
                dos.writeInt(inventory[i][1]);
            }
            for (int i = 0; i < equippedItems.length; i++) {
                dos.writeInt(equippedItems[i][0]);
                dos.writeInt(equippedItems[i][1]);
            }
            for (int i = 0; i < armyLevels.length; i++) {
                dos.writeInt(armyLevels[i]);
            }
            for (int i = 0; i < stageStars.length; i++) {
                dos.writeInt(stageStars[i]);
            }
            for (int i = 0; i < 3; i++) {
                dos.writeInt(selectedArmies[i]);
            }
            data = bos.toByteArray();
            dos.close();
            bos.close();
        } catch (Exception e) {
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("mmz", true);
            rs.setRecord(slot + 1, data, 0, data.length);
            rs.closeRecordStore();
            System.out.println("Storage success");
        } catch (Exception e) {
            System.out.println("save err\uff1a" + e);
        }
    }

    private static void initRecordStore() {
        System.out.println("Start initialization archived data");
        // Each empty record is a single false boolean, which loadAllSlots reads as an unused slot.
        byte[] data = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            dos.writeBoolean(false);
            data = bos.toByteArray();
            dos.close();
            bos.close();
        } catch (Exception e) {
        }
        try {
            // Slots are records 1 to 3. A store holding any other number of records is deleted,
            // since record ids are never reused, and made anew with three empty ones. Exceptions
            // are swallowed.
            RecordStore rs = RecordStore.openRecordStore("mmz", true);
            // three save slots
            if (rs.getNumRecords() != 3) {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("mmz");
                rs = RecordStore.openRecordStore("mmz", true);
                for (int i = 0; i < 3; i++) {
                    rs.addRecord(data, 0, data.length);
                }
                rs.closeRecordStore();
                System.out.println("Archive completed initialization");
                return;
            }
            rs.closeRecordStore();
            System.out.println("No need to initialize archive");
        } catch (Exception e) {
        }
    }

    /**
     * Reads the used flag, level and play time of each slot for the save screen. It also restarts
     * the play-time clock; slots marked unused keep their earlier summary values, which the screen
     * does not show.
     */
    private void loadAllSlots() {
        lastRecordTime = System.currentTimeMillis();
        try {
            RecordStore rs = RecordStore.openRecordStore("mmz", true);
            for (int i = 0; i < 3; i++) {
                byte[] data = rs.getRecord(i + 1);
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                System.out.println("Start reading record");
                slotUsed[i] = dis.readBoolean();
                if (slotUsed[i]) {
                    slotLevel[i] = dis.readInt();
                    slotPlaytime[i] = dis.readLong();
                } else {
                    slotUsed[i] = false;
                }
                dis.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("load err\uff1a" + e);
        }
        for (int i = 0; i < 3; i++) {
            System.out.println(slotLevel[i]);
        }
    }

    /**
     * Replaces the in-memory profile with the slot's record, read in the order saveSlot writes it,
     * and restarts the play-time clock. Any read failure is printed and returns false with the
     * fields read so far already changed.
     */
    private boolean loadSlot(int slot) {
        lastRecordTime = System.currentTimeMillis();
        try {
            RecordStore rs = RecordStore.openRecordStore("mmz", true);
            // With the three records initRecordStore keeps, this holds for slots 0-2.
            if (rs.getNumRecords() >= slot) {
                byte[] data = rs.getRecord(slot + 1);
                rs.closeRecordStore();
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bis);
                System.out.println("Start reading record");
                slotUsed[slot] = dis.readBoolean();
                playerLevel = dis.readInt();
                playTime = dis.readLong();
                gold = dis.readLong();
                experience = dis.readLong();
                for (int i = 0; i < skillLevels.length; i++) {
                    skillLevels[i] = dis.readInt();
                }
                for (int i = 0; i < inventory.length; i++) {
                    inventory[i][0] = dis.readInt();
                    inventory[i][1] = dis.readInt();
                }
                for (int i = 0; i < equippedItems.length; i++) {
                    equippedItems[i][0] = dis.readInt();
                    equippedItems[i][1] = dis.readInt();
                }
                for (int i = 0; i < armyLevels.length; i++) {
                    armyLevels[i] = dis.readInt();
                }
                for (int i = 0; i < stageStars.length; i++) {
                    stageStars[i] = dis.readInt();
                }
                for (int i = 0; i < 3; i++) {
                    selectedArmies[i] = dis.readInt();
                }
                dis.close();
                return true;
            }
            return false;
        } catch (Exception e) {
            System.out.println("load err\uff1a" + e);
            return false;
        }
    }

    /**
     * Saves the current screen as previousScreen before switching; this is what Help, About and
     * Exit return to.
     */
    private void setState(int newState) {
        Dialog.playClick();
        previousScreen = screenState;
        screenState = newState;
    }

    /**
     * Pauses whenever the canvas is hidden; nothing resumes automatically, and the paused screen
     * waits for a key.
     */
    protected final void hideNotify() {
        pauseGame();
    }

    protected final void showNotify() {
    }

    /**
     * MIDP treats a null displayable as a request to move the application to the background.
     */
    public static void hideDisplay() {
        Display.getDisplay(JMIDlet.midlet).setCurrent(null);
    }

    /**
     * Returns null after printing the exception when the image cannot be read; callers draw the
     * result without checking it.
     */
    private static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    private void showMessage(String text) {
        showMessageBox(text, 176, 80);
    }

    /**
     * Keys are cleared so the press that opened the box does not count as a dialog key and close
     * it in the same frame. The height argument is not stored; the box is always 80 px high.
     */
    private void showMessageBox(String text, int width, int height) {
        Dialog.playClick();
        messageText = text;
        messageBoxShown = true;
        blinkTimer = 0;
        clearKeys();
        messageWidth = width;
    }

    /**
     * Also clears any earlier answer, so handlers see only the answer to this question, one frame
     * after it is given.
     */
    private static void showConfirm(String text) {
        Dialog.playClick();
        confirmText = text;
        confirmBoxShown = true;
        confirmResult = -1;
        clearKeys();
    }
}
