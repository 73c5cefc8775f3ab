/**
 * The game's static tables: hero upgrades, armies, items (rings and staves), the enemies of each
 * stage and the enemy stats. Times are in ms, distances in px, speeds as speed / 4 px per frame.
 */
public class GameData {

    // hero upgrades, by the skill index of GameCanvas.applyUpgradeStats
    public static String[] upgradeNames = {
            "Energy Flow",
            "Mana Flow",
            "Energy Pool",
            "Mana Pool",
            "Aura Might",
            "Mana Saver",
            "Long Reach",
            "Magic Power",
            "Quick Call",
            "Aura Healing",
            "Tough Body"};

    public static String[] upgradeDescriptions = {
            "Energy Flow: energy comes back faster, +0.5 per second for each rank.",
            "Mana Flow: mana comes back faster, +0.5 per second for each rank.",
            "Energy Pool: max energy +20 for each rank.",
            "Mana Pool: max mana +20 for each rank.",
            "Aura Might: friends in the aura attack 5% harder for each rank.",
            "Mana Saver: staff skills cost 10% less mana for each rank.",
            "Long Reach: skills reach 10 px further and the hero walks faster.",
            "Magic Power: skill damage +20% for each rank.",
            "Quick Call: friends can be summoned again 0.2 seconds sooner for each rank.",
            "Aura Healing: the hero and friends in the aura heal +1 hp per second.",
            "Tough Body: hero max hp +40 for each rank."};

    // armies: 0 attack range, 1 hp, 2 attack, 3 speed (1-20), 4 attack interval ms, 5 summon cooldown ms,
    // 6 bullet set (-1 melee), 7 splash radius (0 one target), 8 unlock gold, 9 upgrade gold per level,
    // 10 hp per level, 11 attack per level, 12 energy cost
    public static int[][] armyStats = {
            {24, 80, 12, 6, 1200, 3000, -1, 0, 0, 30, 30, 5, 10},
            {120, 60, 12, 5, 1500, 4000, 0, 0, 300, 50, 25, 7, 15},
            {24, 200, 8, 4, 1500, 5000, -1, 0, 600, 60, 50, 4, 15},
            {28, 140, 20, 6, 1200, 5000, -1, 0, 1000, 80, 40, 10, 20},
            {30, 160, 24, 12, 1100, 6000, -1, 0, 1500, 100, 45, 12, 25},
            {140, 90, 25, 5, 2000, 7000, 1, 40, 2200, 120, 30, 14, 25},
            {32, 300, 35, 4, 2000, 8000, -1, 36, 3000, 150, 45, 16, 30},
            {180, 120, 45, 3, 2500, 10000, 2, 50, 4000, 180, 35, 20, 35},
            {32, 320, 50, 8, 1000, 12000, -1, 24, 5500, 220, 46, 20, 35}};

    public static String[] armyDescriptions = {
            "Squire: a cheap melee fighter, quick to call. Not strong, but always ready to help!",
            "Archer: shoots arrows from far away. Weak up close, so keep her behind friends.",
            "Shield Guard: a slow melee wall with lots of hp. Holds the line for the others.",
            "Swordsman: a strong melee fighter with good hp and a sharp blade.",
            "Rider: a fast melee fighter on horseback. First to reach the enemy!",
            "Mage: throws fireballs from far away that hurt a small group. Fragile!",
            "Hammer Giant: slow but tough. Each swing hits every enemy around.",
            "Cannon: very long range, heavy shots that blast a whole crowd. Very slow.",
            "Champion: the best fighter. Quick, strong blows that hit nearby enemies too."};

    // items: ids 0-9 rings (in the order of the ring switch of applyUpgradeStats), 10-18 staves for skills 0-8
    public static String[] itemNames = {
            "Ring of Energy",
            "Ring of Mana",
            "Ring of Vigor",
            "Ring of Spirit",
            "Ring of Wisdom",
            "Ring of Courage",
            "Ring of Swiftness",
            "Ring of Life",
            "Ring of Mercy",
            "Ring of Fortune",
            "Fire Staff",
            "Ice Staff",
            "Thunder Staff",
            "Quake Staff",
            "Healing Staff",
            "Wind Staff",
            "Meteor Staff",
            "Poison Staff",
            "Holy Staff"};

    public static String[] itemDescriptions = {
            "Max energy +40 for each level.",
            "Max mana +40 for each level.",
            "Energy comes back faster, +0.5 per second for each level.",
            "Mana comes back faster, +0.5 per second for each level.",
            "Earn 20% more experience for each level.",
            "Friends in the aura attack 2% harder for each level.",
            "The hero walks a little faster. Even faster at higher levels.",
            "Hero max hp +200 for each level.",
            "Friends in the aura heal 1 more hp per second for each level.",
            "Earn 20% more gold for each level.",
            "Throws a fireball at one enemy in front of you. Cheap and handy!",
            "Hurts every enemy in reach and freezes them for 3 seconds.",
            "A bolt hits one enemy and zaps everyone close to it.",
            "Shakes the ground to hurt every enemy in reach.",
            "Heals the hero and the friends nearby.",
            "A strong gust hurts enemies in reach and blows them back.",
            "A big rock falls from the sky! Hurts a whole crowd.",
            "A poison cloud: enemies in reach lose hp bit by bit.",
            "Holy light hurts enemies in reach and heals the hero a little."};

    // items: 0 price, 1 price per level, 2 damage (or heal) at level 1, 3 damage per level, 4 mana cost,
    // 5 reach px in front of the hero, 6 skill value (Ice freeze ms, Thunder/Meteor radius, Wind push px, Holy heal)
    public static int[][] itemStats = {
            {180, 120, 0, 0, 0, 0, 0},
            {180, 120, 0, 0, 0, 0, 0},
            {200, 150, 0, 0, 0, 0, 0},
            {200, 150, 0, 0, 0, 0, 0},
            {250, 200, 0, 0, 0, 0, 0},
            {220, 160, 0, 0, 0, 0, 0},
            {150, 100, 0, 0, 0, 0, 0},
            {300, 200, 0, 0, 0, 0, 0},
            {220, 160, 0, 0, 0, 0, 0},
            {300, 250, 0, 0, 0, 0, 0},
            {100, 80, 40, 20, 15, 160, 0},
            {160, 100, 15, 8, 25, 140, 3000},
            {200, 120, 50, 25, 30, 180, 40},
            {260, 150, 25, 12, 35, 200, 0},
            {180, 100, 30, 15, 25, 120, 0},
            {220, 130, 20, 10, 25, 160, 60},
            {400, 200, 90, 45, 50, 200, 60},
            {240, 140, 60, 30, 30, 160, 0},
            {350, 180, 45, 22, 45, 180, 30}};

    // enemy types that spawn on each stage (map = stage / 6)
    public static int[][] stageEnemies = {
            {0, 0, 1},
            {0, 1, 1},
            {0, 1, 2},
            {0, 1, 2, 2},
            {1, 2, 3},
            {1, 2, 3},
            {1, 2, 3},
            {2, 3, 3},
            {2, 3, 5},
            {2, 3, 5, 5},
            {3, 5, 6},
            {3, 5, 6},
            {3, 5, 6},
            {5, 6, 6},
            {5, 6, 7},
            {5, 6, 7, 7},
            {6, 7, 8},
            {6, 7, 8},
            {6, 7, 8},
            {6, 7, 7, 8},
            {7, 8, 8},
            {5, 7, 8, 8},
            {7, 8, 8},
            {7, 8, 8, 8}};

    // enemies: 0 hp, 1 attack, 2 speed, 3 attack interval ms, 4 experience, 5 gold, 6 attack range,
    // 7 bullet set (-1 melee), 8 splash radius; 9, 11, 12 bosses, 4 and 10 never spawn as themselves
    public static int[][] unitStats = {
            {36, 3, 4, 1500, 2, 3, 20, -1, 0},
            {30, 4, 7, 1400, 2, 4, 20, -1, 0},
            {120, 8, 3, 1800, 4, 6, 24, -1, 0},
            {70, 10, 4, 2000, 5, 8, 130, 3, 0},
            {30, 4, 7, 1400, 2, 4, 20, -1, 0},
            {150, 20, 4, 2200, 8, 12, 150, 4, 30},
            {400, 25, 4, 1600, 10, 15, 28, -1, 0},
            {300, 35, 10, 1200, 12, 18, 24, -1, 0},
            {900, 60, 3, 2200, 20, 30, 36, -1, 40},
            {3000, 40, 3, 2000, 100, 300, 150, 5, 40},
            {120, 8, 3, 1800, 4, 6, 24, -1, 0},
            {9000, 80, 4, 2000, 300, 800, 40, -1, 50},
            {20000, 150, 4, 2000, 800, 2000, 60, -1, 60}};
}
