/*
 * Runs a first-person flight game: the player aims a sight at bats circling the view, shoots them,
 * and flies on until the cave ahead has been in view long enough to end the level. A thread
 * started by startGame ticks the world in run. Each tick calls updateScroll, moveSight, checkShots
 * and updateBats, moves the bonus item, then repaints and waits frameDelay milliseconds. paint
 * draws either the scenery, bats, sight and HUD, or a scroll screen of story text chosen by the
 * flags levelComplete, levelClearShown, confirmRestart, gameOver and showEpisodeEnd. Key handlers
 * steer, fire, spend power orbs and step through those screens, opening the PlayCanvas memory
 * challenge between levels. Every per-level table is read at levelIndex, which advances as soon as
 * a level's distance runs out.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Being Runnable lets the same object drive its own tick thread; the loop in run synchronizes on
 * this object so that its wait call holds the monitor it needs.
 */
public class CaveGameCanvas extends FullCanvas implements Runnable {
    /**
     * steerState holds one of these codes. A new direction key replaces the previous one, so only
     * one direction acts at a time, and releasing any direction key returns to STEER_NONE.
     */
    private static final int STEER_NONE = 0;
    private static final int STEER_LEFT = 1;
    private static final int STEER_RIGHT = 2;
    private static final int STEER_UP = 3;
    private static final int STEER_DOWN = 4;

    private static final boolean doubleBuffered = true;
    private static final boolean showFps = false;
    private static final boolean soundEnabled = false;
    private static final boolean cheatMode = false;
    private static final boolean invincible = false;
    private static final boolean skipIntro = false;

    private static final int ANIM_STILL = 0;
    private static final String RESOURCE_PREFIX = "/icarus/";

    /**
     * turnSpeed is set from SPEED_NORMAL: with 2, each steering tick moves the heading and every
     * active bat's angle by 2 degrees and the cave by 2 pixels.
     */
    private static final int SPEED_NORMAL = 2;
    private static final int SPEED_SLOW = 1;

    private static final int COLOR_SKY = 0x317910;
    private static final String MENU_TEXT = "Menu";
    private static final String PAUSE_TEXT = "Pause";
    private static final String RESUME_TEXT = "Resume";

    private static final int SPAWN_DELAY = 100;
    public int score = 0;

    /**
     * Heights of the ground bands drawn below groundY, growing downward for perspective; they
     * total 143 pixels, and paint stops early once a band runs past the screen bottom.
     */
    private static final int[] STRIPE_HEIGHTS = {
        1, 2, 3, 4, 5, 5, 5, 6, 7, 7, 8, 12, 18, 25, 35
    };
    /**
     * Each row is a color cycle of two shades in equal runs (rows of 4, 8, 12 and 16 entries);
     * paint uses the row picked by stripeSet and walks it with stripeOffset.
     */
    private static final int[][] STRIPE_COLORS = {
        {0x317910, 0x2D700F, 0x2D700F, 0x317910},
        {0x317910, 0x317910, 0x2D700F, 0x2D700F, 0x2D700F, 0x2D700F, 0x317910, 0x317910},
        {0x317910, 0x317910, 0x317910, 0x2D700F, 0x2D700F, 0x2D700F, 0x2D700F, 0x2D700F,
         0x2D700F, 0x317910, 0x317910, 0x317910},
        {0x317910, 0x317910, 0x317910, 0x317910, 0x2D700F, 0x2D700F, 0x2D700F, 0x2D700F,
         0x2D700F, 0x2D700F, 0x2D700F, 0x2D700F, 0x317910, 0x317910, 0x317910, 0x317910}
    };

    /**
     * stripeOffset is decreased on every unpaused gameplay paint, so each band takes the next
     * color of the cycle and the ground seems to flow; stripeSet 1 selects the 8-entry cycle.
     */
    private int stripeOffset = 0;
    private int stripeSet = 1;

    private GameListener navigator = null;

    private Image skyImage;
    private Image mountainImage;

    private Image sightImage;
    private Image radarImage;

    private Image spareImageA;

    private Image spareImageB;
    private Image spareImageC;
    private Image spareImageD;
    private Image spareImageE;
    private Image spareImageF;
    private Image spareImageG;
    private Image spareImageH;
    private Image spareImageI;
    private Image spareImageJ;
    private Image spareImageK;
    private Image spareImageL;
    private Image spareImageM;
    /**
     * Four-step flight cycle; loadImages makes the last slot reuse the second image, so the loop
     * shows images 0, 1, 2, 1.
     */
    private Image[] iconFrames = new Image[4];

    private Image icarusRightIdle;

    private Image icarusRightFlap;

    private Image icarusLeftIdle;

    private Image icarusLeftFlap;

    private Image healthImage;
    private Image spareImageN;

    private Image groundImage;
    private Image spareImageO;

    private Image fireballImage;

    private Image spareImageP;

    private Image batApproachImage;
    private Image batAwayImage;
    private Image divebombImage;

    /**
     * Stacked sprite sheet layout for the bat, from largest (index 0, nearest) to smallest: width,
     * height and the row where that size starts. drawBats clips to width by height and draws the
     * whole sheet shifted up by the offset, so only that size shows; checkShots reuses the widths
     * and heights as the hit box.
     */
    private int[] batWidthsApproach = {78, 68, 58, 47, 42, 38, 33, 28, 23, 18, 6};
    private int[] batHeightsApproach = {15, 13, 11, 9, 8, 7, 6, 5, 4, 3, 2};
    private int[] batOffsetsApproach = {0, 16, 30, 42, 52, 61, 68, 76, 82, 86, 90};

    private Image batApproachFlapImage;
    private Image batAwayFlapImage;

    /**
     * Same layout for the wing-flap sheets, used for about four of every nine animation steps.
     */
    private int[] batWidthsFlap = {59, 52, 44, 38, 33, 30, 25, 22, 19, 16, 11};
    private int[] batHeightsFlap = {19, 18, 15, 13, 11, 10, 9, 8, 6, 5, 3};
    private int[] batOffsetsFlap = {0, 20, 39, 55, 69, 81, 92, 102, 111, 118, 124};

    private Image batFallImage;

    /**
     * Layout for the falling-bat sheet; its values match the approach table entry by entry.
     */
    private int[] batWidthsFall = {78, 68, 58, 47, 42, 38, 33, 28, 23, 18, 6};
    private int[] batHeightsFall = {15, 13, 11, 9, 8, 7, 6, 5, 4, 3, 2};
    private int[] batOffsetsFall = {0, 16, 30, 42, 52, 61, 68, 76, 82, 86, 90};

    private Image splatImage;

    private Image spareImageQ;

    private Image meshRedImage;
    private Image meshWhiteImage;
    private Image meshWhite2Image;

    private Image blasterOnImage;
    private Image powerUpImage;

    private Image spareImageR;
    // sine of each whole degree, scaled by 1000
    private int[] sinTable = {
        0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292,
        309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559,
        574, 588, 602, 616, 629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777,
        788, 799, 809, 819, 829, 839, 848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927,
        934, 940, 946, 951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996,
        998, 999, 999, 1000, 1000, 1000, 999, 999, 998, 996, 995, 993, 990, 988, 985, 982,
        978, 974, 970, 966, 961, 956, 951, 946, 940, 934, 927, 921, 914, 906, 899, 891, 883,
        875, 866, 857, 848, 839, 829, 819, 809, 799, 788, 777, 766, 755, 743, 731, 719, 707,
        695, 682, 669, 656, 643, 629, 616, 602, 588, 574, 559, 545, 530, 515, 500, 485, 469,
        454, 438, 423, 407, 391, 375, 358, 342, 326, 309, 292, 276, 259, 242, 225, 208, 191,
        174, 156, 139, 122, 105, 87, 70, 52, 35, 17, 0, -17, -35, -52, -70, -87, -105, -122,
        -139, -156, -174, -191, -208, -225, -242, -259, -276, -292, -309, -326, -342, -358,
        -375, -391, -407, -423, -438, -454, -469, -485, -500, -515, -530, -545, -559, -574,
        -588, -602, -616, -629, -643, -656, -669, -682, -695, -707, -719, -731, -743, -755,
        -766, -777, -788, -799, -809, -819, -829, -839, -848, -857, -866, -875, -883, -891,
        -899, -906, -914, -921, -927, -934, -940, -946, -951, -956, -961, -966, -970, -974,
        -978, -982, -985, -988, -990, -993, -995, -996, -998, -999, -999, -1000, -1000, -1000,
        -999, -999, -998, -996, -995, -993, -990, -988, -985, -982, -978, -974, -970, -966,
        -961, -956, -951, -946, -940, -934, -927, -921, -914, -906, -899, -891, -883, -875,
        -866, -857, -848, -839, -829, -819, -809, -799, -788, -777, -766, -755, -743, -731,
        -719, -707, -695, -682, -669, -656, -643, -629, -616, -602, -588, -574, -559, -545,
        -530, -515, -500, -485, -469, -454, -438, -423, -407, -391, -375, -358, -342, -326,
        -309, -292, -276, -259, -242, -225, -208, -191, -174, -156, -139, -122, -105, -87, -70,
        -52, -35, -17
    };

    /**
     * Filled in the constructor from sinTable shifted by 90 degrees, so cosTable[a] equals the
     * cosine of a degrees times 1000.
     */
    private int[] cosTable = new int[360];

    /**
     * Heading in degrees, kept within 0 to 359 while steering; this class only updates it.
     */
    private int headingIndex = 0;
    private int turnSpeed = SPEED_NORMAL;
    private Random random = new Random();
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;
    private boolean paused = false;
    private Thread gameThread = null;
    /**
     * Milliseconds run waits between ticks, on top of the time the tick and its paint take.
     */
    private int frameDelay = 30;
    /**
     * When false, the next paint first fills the whole screen white; show, hide, pause and resume
     * clear it so no stale pixels remain around the scenery.
     */
    private boolean backgroundCleared = false;
    private int frameCounter = 0;
    private int steerState = 0;
    /**
     * Ranges from -screenWidth up to 0; paint draws the sky at this x and one screen width further
     * right, so the pair always covers the display while it wraps.
     */
    private int backgroundScrollX;
    private int mountainScrollX;
    /**
     * mountainY and groundY are rows inside the sky image's frame; paint adds stripeBase to both
     * so they follow the sight up and down.
     */
    private int mountainY;
    private int groundY;
    /**
     * Height from the ground line to the screen bottom; updateClouds recycles particles once their
     * y passes it.
     */
    private int bottomMargin;

    private int CLOUD_COUNT = 10;
    private int[] cloudX = new int[CLOUD_COUNT];
    private int[] cloudY = new int[CLOUD_COUNT];

    private int BIRD_COUNT = 2;
    private int[] birdX = new int[BIRD_COUNT];
    private int[] birdY = new int[BIRD_COUNT];

    private int DOT_COUNT = 5;
    private int[] dotX = new int[DOT_COUNT];
    private int[] dotY = new int[DOT_COUNT];

    /**
     * Capacity of the bat arrays; each level uses only the first levelConfig[levelIndex][1] slots,
     * between 3 and 5 in the table.
     */
    private int BAT_COUNT = 5;
    /**
     * Position in radar space, sine and cosine of the bat's angle times distance / 8, divided by
     * 1000; drawHud scales it to the radar and updateBats uses the x part for the screen x.
     */
    private int[] batProjectedX = new int[BAT_COUNT];
    private int[] batProjectedY = new int[BAT_COUNT];
    private int[] batX = new int[BAT_COUNT];
    private int[] batY = new int[BAT_COUNT];

    /**
     * Per-bat vertical jitter, 0 to bobRange - 1, so bats at the same bearing do not overlap
     * exactly.
     */
    private int[] batBobOffset = new int[BAT_COUNT];
    /**
     * Bearing of each bat relative to the view in whole degrees, 0 to 359 after every update;
     * values near 0 or 359 are straight ahead.
     */
    private int[] batAngle = new int[BAT_COUNT];
    /**
     * Distance in world units from the player: 0 starts a dive, farDistance is the far limit, and
     * spawning may place a bat up to half as far again.
     */
    private int[] batDistance = new int[BAT_COUNT];
    private int[] batHitPoints = new int[BAT_COUNT];
    /**
     * True while the bat is closing in or swinging back toward the front; false while it flies
     * away after a dive or after drifting too far to the side.
     */
    private boolean[] batReturning = new boolean[BAT_COUNT];
    /**
     * Per-bat animation counter advanced by drawBats; values above 4 select the flap sprite.
     */
    private int[] batFlapFrame = new int[BAT_COUNT];
    /**
     * -1 means not falling; 0 or more counts the frames left before the bat respawns far away.
     */
    private int[] batFallTimer = new int[BAT_COUNT];
    private int[] batFallSpeed = new int[BAT_COUNT];

    /**
     * Frames a shot bat falls before respawning; a super nova uses fallFrames + 5.
     */
    private int fallFrames = 15;

    /**
     * -1 when no dive is in progress; otherwise the dive steps still to go before the dive
     * resolves.
     */
    private int[] batDiveTimer = new int[BAT_COUNT];
    private int[] diveStepX = new int[BAT_COUNT];
    private int[] diveStepY = new int[BAT_COUNT];

    /**
     * Number of steps a dive is split into; with 1 the bat reaches the bottom center in a single
     * step.
     */
    private int diveSpeedFactor = 1;
    private int farDistance = 1200;
    private int bobRange = 60;
    private int batMaxHitPoints = 5;
    /**
     * Bats are drawn only within this many degrees either side of straight ahead.
     */
    private int attackAngle = 45;
    /**
     * Vertical offset of the horizon in the sky image, and also the limit in pixels on how far the
     * sight may move from its origin on each axis.
     */
    private int horizonOffset = 35;

    /**
     * The origin centers the sight image on screen; the offsets, each kept within plus or minus
     * horizonOffset, move it with the joystick.
     */
    private int sightOriginX = 0;
    private int sightOriginY = 0;
    private int sightOffsetX = 0;
    private int sightOffsetY = 0;

    /**
     * Number of shots that can be in flight at once; a shot is free when its timer has reached
     * shotReloadTime.
     */
    private int SHOT_COUNT = 1;
    private int shotReloadTime = 10;
    private int[] shotTimer = new int[SHOT_COUNT];
    private int[] shotDx = new int[SHOT_COUNT];
    private int[] shotDy = new int[SHOT_COUNT];
    private int[] shotX = new int[SHOT_COUNT];
    private int[] shotY = new int[SHOT_COUNT];
    /**
     * Fixed launch point near the bottom center from which in-flight shot positions are computed.
     */
    private int shotTargetX;
    private int shotTargetY;
    private int splatX;
    private int splatY;
    /**
     * Paints left on which the hit splash is drawn; paint counts it down.
     */
    private int splatTimer;
    /**
     * Position of the cave around a 720-step circle, wrapped to 0 to 719; updateScroll maps it to
     * the screen x caveX.
     */
    private int caveOffset = 0;
    private int caveX = 0;
    /**
     * Ticks the cave must still be on screen before the level ends; reset from
     * levelConfig[levelIndex][0].
     */
    private int distanceLeft = 0;

    private Image caveImage;
    private Image distanceImage;
    private int icarusX;
    private int icarusY;
    private int icarusFrame;
    /**
     * Player health, capped at 170 everywhere it is raised; the HUD bar shows half of it in
     * pixels.
     */
    private int health = 170;
    /**
     * Power orbs in hand, at most 3; each press of 1 spends one for a super nova.
     */
    private int powerOrbs = 3;
    /**
     * Counts down once per tick from 8 after a super nova; paint turns its halved value into a
     * flash.
     */
    private int superNovaTimer = 0;
    /**
     * Ticks left during which the player loses levelConfig[levelIndex][3] health per tick and
     * paint shows the red overlay.
     */
    private int damageTimer = 0;
    /**
     * Counts down per idle paint; while 20 or lower the flight cycle animates, otherwise a single
     * frame is held.
     */
    private int idleTimer = 20;
    private Icarus midlet = null;

    /**
     * Item codes index itemNames and also the rows of the power-up label strip, each 9 pixels
     * tall, that checkShots and paint use for the pickup popup.
     */
    public static final int ITEM_2000_PTS = 0;
    public static final int ITEM_4000_PTS = 1;
    public static final int ITEM_6000_PTS = 2;
    public static final int ITEM_SUPER_NOVA = 3;
    public static final int ITEM_POWER_ORB = 4;
    public static final int ITEM_HEALTH_BONUS = 5;
    public static final int ITEM_TYPE_COUNT = 6;

    // Level configuration: [distance to cave, number of bats, bat approach speed, damage per tick, bat hit points, sinking tiles, memory rounds]
    public int[][] levelConfig = {
        {1800, 3, 4, 3, 3, 2, 2},
        {2000, 4, 6, 3, 5, 3, 3},
        {2300, 5, 8, 3, 6, 5, 4},
        {2500, 5, 9, 4, 6, 6, 5}
    };

    /**
     * While any of these screen flags is set, run skips the world update and paint shows a scroll
     * screen instead of the scenery.
     */
    public boolean levelComplete = false;
    public boolean levelClearShown = false;
    public boolean showEpisodeEnd = false;
    public boolean retryLevel = false;
    public boolean showingInstructions = false;
    public boolean showingTutorial = false;

    public int levelIndex = 0;

    /**
     * Entry 0 is the general instructions page; entries 1 to 4 are read at the already advanced
     * levelIndex when a level has been completed.
     */
    private static String[] instructionTexts = {
        "Instructions\n\nSteer Arthur with the joystick and fire arrows by pressing the joystick button. Use a 'Power Orb' by pressing 1. Defeat the evil bats to reach the caves and your destiny!\n\nPress Any Key",
        "Sir Gareth is being held captive by an evil sorceror, now you must drink from the magic vials and cast a spell on the sorcerer, picking the wrong one will mean certain doom!\n\nPress 5 to Continue",
        "You hunt around the Dark Caves to find Sir Percival, eventually you come across him being held by the evil Warlock. Find the correct magic potion to defeat him!\n\nPress 5 To Continue",
        "After a treacherous journey you make it to the caves of Gundor... suddenly the Orc Lord appears! Find the correct magic potion to defeat him and rescue Sir Lamorak!\n\nPress 5 To Continue",
        "Deep in the Caves of Mordred an evil lurks, can you find the right potion to defeat such power and rescue Sir Tristan?\n\nPress 5 To Continue"
    };

    /**
     * Shown on the level clear screen at levelIndex; entry 0 is empty.
     */
    private static String[] briefingTexts = {
        "",
        "He tells you Sir Percival is being held captive by a Warlock in the Dark Caves.\n\nPress 5 to\nContinue your quest!",
        "Sir Lamorak has been captured by an Orc Lord and is being held in deep in the Caves of Gundor.\n\nPress 5 to\nContinue your quest!",
        "He tells you Sir Tristan is being held in the Caves of Mordred... an arduous journey awaits!\n\nPress 5 to\nContinue your quest!",
        "You have rescued all four knights and conquered the Caves of Mordred!\n\nYour quest is over...for now.\n\nPress 5 To Continue"
    };

    /**
     * Set by showRestartPrompt; the 5 key then restarts the level and the menu key goes to the
     * midlet's resume-or-menu action.
     */
    private boolean confirmRestart = false;
    private static String restartMessage = "Do you want to continue your game from the start of the current level?\n\nPress 5 to Continue";
    private static String episodeEndMessage = "You've completed Episode 1: The Caves of Mordred. The saga continues in Episodes 2 and 3... \n\nDo you think you can do better, play again for more points, see how high you can go!\n\nPress 5 To Continue";
    private static String tutorialText = "To rescue the knight you will need to get through a series of memory challenges.\n\nYou will need to memorise where the poisoned vials are before the tiles flip. Click on a tile to flip it and drink the potion, choose wisely, as the poisoned vial will cost your life!";

    private Image levelClearImage = null;
    private Image currentLevelClearImage = null;
    private Image gameOverImage = null;
    public boolean gameOver = false;
    private static String gameOverMessage = "Your quest has come\nto an end.\n\nYou have failed to reunite the Knights of the Round Table!\n\nPress 5 To Continue";

    /**
     * Memory challenge screen shown between levels; its points become the score when the level
     * clear or game over screen is entered.
     */
    private PlayCanvas challenge;

    private String[] itemNames = {
        "2,000 pts", "4,000 pts", "6,000 pts", "Super Nova", "Power Orb", "Health Bonus"
    };

    /**
     * Ticks until the bonus item starts crossing the screen; it stays 0 while the item is
     * crossing, and checkShots only awards a pickup when it is 0.
     */
    private int itemTimer = 100;
    private int nextItemType = ITEM_2000_PTS;
    /**
     * Item position; x starts left of the screen and drifts right 1 pixel per tick, plus 1 either
     * way while steering.
     */
    private int itemX = -100;
    private int itemY = 60;
    private boolean itemVisible = false;
    private Image powerUpsImage = null;
    /**
     * Paints left for the rising popup showing the picked-up item's label.
     */
    private int itemPopTimer = 0;
    private int popupX = 0;
    private int popupY = 0;
    private int popupClipX = 0;
    private int popupClipY = 0;
    /**
     * First text line drawn by drawWrappedText; shared by every scroll screen, so each screen
     * change resets it to 0.
     */
    private int scrollOffset = 0;
    /**
     * Written by drawWrappedText and read by the DOWN key to decide whether scrolling further is
     * allowed.
     */
    private boolean hasMoreLines = false;

    public CaveGameCanvas(GameListener navigator, Icarus midlet) {
        // Images must load first, because the layout below reads the sizes of the sky, mountain,
        // sight and flight images.
        loadImages();
        this.challenge = new PlayCanvas(midlet, this);
        this.midlet = midlet;
        this.navigator = navigator;
        // cosine table built from the sine table shifted by 90 degrees
        int sinIndex = 90;
        // sinIndex runs 90 to 359 and then 0 to 89, so for example cosTable[0] is sinTable[90],
        // 1000, and cosTable[270] is sinTable[0], 0.
        for (int cosIndex = 0; cosIndex < 360; cosIndex++) {
            cosTable[cosIndex] = sinTable[sinIndex];
            // After sinTable[359] the index is reset to -1, so the increment makes the next read
            // sinTable[0].
            if (sinIndex >= 359) {
                sinIndex = -1;
            }
            sinIndex++;
        }
        paused = false;

        screenWidth = getWidth();
        centerX = screenWidth / 2;
        screenHeight = getHeight();
        centerY = screenHeight / 2;
        // The mountains sit on the horizon, horizonOffset above the sky image's bottom,
        // overlapping it by 5 pixels; the ground bands start at groundY.
        mountainY = skyImage.getHeight() - horizonOffset - mountainImage.getHeight() + 5;
        groundY = skyImage.getHeight() - horizonOffset;
        bottomMargin = screenHeight - groundY;
        sightOriginX = (screenWidth - sightImage.getWidth()) / 2;
        sightOriginY = (screenHeight - sightImage.getHeight()) / 2;
        // The flier is centered horizontally and placed 85 pixels above the screen bottom.
        icarusX = (screenWidth - iconFrames[0].getWidth()) / 2;
        icarusY = screenHeight - 85;

        // Particles start at random x and up to 100 pixels above their start line, so they enter
        // at staggered times.
        for (int i = 0; i < CLOUD_COUNT; i++) {
            cloudX[i] = randomInt(screenWidth);
            cloudY[i] = -randomInt(100);
        }

        for (int i = 0; i < BIRD_COUNT; i++) {
            birdX[i] = randomInt(screenWidth);
            birdY[i] = -randomInt(100);
        }

        for (int i = 0; i < DOT_COUNT; i++) {
            dotX[i] = randomInt(screenWidth);
            dotY[i] = -randomInt(100);
        }

        // Each bat starts at farDistance on a random bearing with full hit points, approaching,
        // with no dive and no fall in progress.
        for (int i = 0; i < BAT_COUNT; i++) {
            batBobOffset[i] = randomInt(bobRange);
            batAngle[i] = randomInt(360);
            batDistance[i] = farDistance;
            batProjectedX[i] = sinTable[batAngle[i]] * batDistance[i];
            batProjectedY[i] = cosTable[batAngle[i]] * batDistance[i];
            batReturning[i] = true;
            batHitPoints[i] = batMaxHitPoints;
            batDiveTimer[i] = -1;
            batFallTimer[i] = -1;
        }

        for (int i = 0; i < SHOT_COUNT; i++) {
            shotTimer[i] = shotReloadTime;
        }

        // Shots are computed from one pixel left of center, 20 pixels above the bottom.
        shotTargetX = centerX - 1;
        shotTargetY = screenHeight - 20;
    }

    /**
     * Loads every sprite under the resource prefix; any image that fails stays null, and the
     * constructor and paint read the sizes of several of them.
     */
    private void loadImages() {
        skyImage = loadImage("sky.png");
        mountainImage = loadImage("mountains.png");
        iconFrames[0] = loadImage("icarus0.png");
        iconFrames[1] = loadImage("icarus1.png");
        iconFrames[2] = loadImage("icarus2.png");
        iconFrames[3] = iconFrames[1];
        meshWhiteImage = loadImage("mesh_white.png");
        meshWhite2Image = loadImage("mesh_white2.png");
        meshRedImage = loadImage("mesh_red.png");
        radarImage = loadImage("radar.png");
        batApproachImage = loadImage("bats/bat_approach.png");
        batApproachFlapImage = loadImage("bats/bat_approach_flap.png");
        batAwayImage = loadImage("bats/bat_away.png");
        batAwayFlapImage = loadImage("bats/bat_away_flap.png");
        batFallImage = loadImage("bats/bat_fall.png");
        divebombImage = loadImage("bats/divebomb.png");
        icarusLeftIdle = loadImage("icarus_l0.png");
        icarusRightIdle = loadImage("icarus_r0.png");
        icarusLeftFlap = loadImage("icarus_l1.png");
        icarusRightFlap = loadImage("icarus_r1.png");
        sightImage = loadImage("sight.png");
        healthImage = loadImage("health.png");
        groundImage = loadImage("ground.png");
        caveImage = loadImage("cave.png");
        distanceImage = loadImage("distance.png");
        fireballImage = loadImage("fireball.png");
        splatImage = loadImage("splat.png");
        levelClearImage = loadImage("level_clear.png");
        gameOverImage = loadImage("gameover.png");
        blasterOnImage = loadImage("blaster_on.png");
        powerUpImage = loadImage("power_up.png");
        powerUpsImage = loadImage("power_ups.png");
    }

    /**
     * Prefixes the resource folder and returns the image, or null after printing the name when
     * loading throws.
     */
    public Image loadImage(String resourceName) {
        Image image = null;
        try {
            image = Image.createImage(RESOURCE_PREFIX + resourceName);
        } catch (Exception e) {
            System.out.println("Unable to load " + resourceName);
        }
        return image;
    }

    /**
     * Begins a new game at level 0 with 3 orbs, 170 health and score 0, then starts a tick thread.
     * Any older thread stops at its next loop check, because run keeps going only while gameThread
     * is its own thread.
     */
    public void startGame(boolean showInstructions) {
        levelIndex = 0;
        powerOrbs = 3;
        health = 170;
        score = 0;
        confirmRestart = false;
        gameOver = false;
        levelComplete = false;
        levelClearShown = false;
        confirmRestart = false;
        showEpisodeEnd = false;
        retryLevel = false;
        // Called after the health reset, so its health doubling and orb bonus leave 170 and 3
        // unchanged here.
        resetForNewLevel();
        showingInstructions = showInstructions;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Replays a level from its start after the restart prompt. Unlike resetForNewLevel, it resets
     * score to 0 and health and orbs to full, and clears the game over and instruction flags.
     */
    public void restartLevel() {
        paused = false;
        // retryLevel is set when the memory challenge was opened, which happens after levelIndex
        // was already advanced by completing the cave run; stepping back one returns to the level
        // just played.
        if (retryLevel) {
            levelIndex--;
        }
        System.out.println("Continuing level " + levelIndex + " ...");
        retryLevel = false;
        steerState = 0;
        backgroundScrollX = 0;
        mountainScrollX = 0;
        frameCounter = 0;
        icarusFrame = 0;
        caveX = centerX;
        caveOffset = 0;
        score = 0;
        health = 170;
        distanceLeft = levelConfig[levelIndex][0];
        powerOrbs = 3;
        levelComplete = false;
        levelClearShown = false;
        confirmRestart = false;
        gameOver = false;
        showingInstructions = false;
        damageTimer = 0;
        for (int i = 0; i < BAT_COUNT; i++) {
            batBobOffset[i] = randomInt(bobRange);
            batAngle[i] = randomInt(360);
            // Bats respawn between farDistance and one and a half times it (1200 to 1799), so they
            // arrive at different times.
            batDistance[i] = farDistance + randomInt(farDistance / 2);
            batProjectedX[i] = sinTable[batAngle[i]] * batDistance[i];
            batProjectedY[i] = cosTable[batAngle[i]] * batDistance[i];
            batReturning[i] = true;
            batHitPoints[i] = levelConfig[levelIndex][4];
            batDiveTimer[i] = -1;
        }
        for (int i = 0; i < SHOT_COUNT; i++) {
            shotTimer[i] = shotReloadTime;
        }
    }

    /**
     * Prepares the level at levelIndex: resets scrolling, cave position and distance, schedules
     * the first item in 300 to 599 ticks, and respawns bats with that level's hit points. Health
     * doubles up to the 170 cap (60 becomes 120, 100 becomes 170), and one orb is granted if fewer
     * than 3 are held.
     */
    public void resetForNewLevel() {
        paused = false;
        steerState = 0;
        backgroundScrollX = 0;
        mountainScrollX = 0;
        frameCounter = 0;
        icarusFrame = 0;
        caveX = centerX;
        distanceLeft = levelConfig[levelIndex][0];
        caveOffset = 0;
        damageTimer = 0;
        itemTimer = 300 + randomInt(300);
        itemVisible = false;
        nextItemType = randomInt(itemNames.length);
        health *= 2;
        if (health > 170) {
            health = 170;
        }
        if (powerOrbs < 3) {
            powerOrbs += 1;
        }
        retryLevel = false;
        levelComplete = false;
        levelClearShown = false;
        for (int i = 0; i < BAT_COUNT; i++) {
            batBobOffset[i] = randomInt(bobRange);
            batAngle[i] = randomInt(360);
            batDistance[i] = farDistance + randomInt(farDistance / 2);
            batProjectedX[i] = sinTable[batAngle[i]] * batDistance[i];
            batProjectedY[i] = cosTable[batAngle[i]] * batDistance[i];
            batReturning[i] = true;
            batHitPoints[i] = levelConfig[levelIndex][4];
            batDiveTimer[i] = -1;
        }
        for (int i = 0; i < SHOT_COUNT; i++) {
            shotTimer[i] = shotReloadTime;
        }
    }

    /**
     * Takes the score from the memory challenge's points and tries to load a per-level clear
     * image; if it is missing, currentLevelClearImage keeps whatever it held before and paint
     * skips drawing it when null.
     */
    public void showLevelClear() {
        score = challenge.points;
        levelClearShown = true;
        try {
            currentLevelClearImage = Image.createImage("/icarus/level" + levelIndex + "_clear.png");
        } catch (Exception e) {
        }
        repaint();
    }

    /**
     * Sets levelClearShown as well, so the tick loop stops; paint still shows the game over screen
     * because it checks gameOver first.
     */
    public void showGameOver() {
        score = challenge.points;
        levelClearShown = true;
        levelComplete = false;
        gameOver = true;
        repaint();
    }

    /**
     * Stops the tick loop and makes paint and the 5 key use the restart screen.
     */
    public void showRestartPrompt() {
        confirmRestart = true;
        repaint();
    }

    /**
     * Tick loop; it runs while gameThread still names this thread, so stopGame or a new startGame
     * ends it at the next check.
     */
    public void run() {
        Thread currentThread = Thread.currentThread();
        while (currentThread == gameThread) {
            // wait needs this object's monitor; waiting releases it, so key handlers and paint can
            // run between ticks.
            synchronized(this) {
                try {
                    // World updates run only when no screen flag, pause, instruction page or
                    // tutorial is active; the health check, nova countdown and repaint below run
                    // on every tick.
                    if (!paused && !showingInstructions && !showingTutorial && !levelComplete && !levelClearShown && !gameOver && !confirmRestart) {
                        icarusFrame += 1;
                        frameCounter++;
                        // icarusFrame counts 0 to 7 and paint shows frame icarusFrame >> 1, so
                        // each of the four cycle images is held for two ticks.
                        if (icarusFrame == (iconFrames.length << 1)) {
                            icarusFrame = 0;
                        }
                        updateScroll();
                        // updateScroll may just have set levelComplete; if it did, the sight,
                        // shots and bats stay frozen on the tick the level ends.
                        if (!levelComplete) {
                            moveSight();
                            checkShots();
                            updateBats();
                        }
                        // Item cycle: count down, then enter from the left edge, cross 1 pixel per
                        // tick, and once past the right edge hide and wait another 300 to 699
                        // ticks.
                        if (itemTimer > 0) {
                            itemTimer--;
                        } else {
                            if (!itemVisible) {
                                itemX = -powerUpImage.getWidth();
                                itemVisible = true;
                            } else {
                                if (itemX > getWidth()) {
                                    itemVisible = false;
                                    itemTimer = 300 + randomInt(400);
                                } else {
                                    itemX++;
                                }
                            }
                        }
                    }
                    // Game over starts as soon as health reaches 0 or less, whatever screen is
                    // showing.
                    if (health <= 0) {
                        gameOver = true;
                    }
                    if (superNovaTimer > 0) {
                        superNovaTimer--;
                    }
                    // serviceRepaints makes paint finish before the wait, so each tick shows
                    // exactly one frame of the state it produced.
                    repaint();
                    serviceRepaints();
                    wait(frameDelay);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Pausing only stops the world update in run; paint keeps drawing the paused scene with the
     * Paused text.
     */
    public void pauseGame() {
        paused = true;
        backgroundCleared = false;
    }

    public void resumeGame() {
        paused = false;
        backgroundCleared = false;
    }

    /**
     * Clearing gameThread makes run's loop exit after its current wait.
     */
    public void stopGame() {
        gameThread = null;
        paused = true;
    }

    /**
     * Turns the view for the current steering direction, then counts down the level distance while
     * the cave is on screen. Steering left moves the sky 1 pixel and the mountains 2 pixels right
     * per tick, for parallax. The cave moves turnSpeed pixels the same way, and steering right
     * mirrors all of this.
     */
    private void updateScroll() {
        if (steerState == STEER_LEFT) {
            headingIndex -= turnSpeed;
            // The heading wraps to 359 rather than adding 360, so a step from 1 by 2 lands on 359,
            // not 358.
            if (headingIndex < 0) {
                headingIndex = 359;
            }
            backgroundScrollX++;
            if (backgroundScrollX >= 0) {
                backgroundScrollX = -screenWidth;
            }
            mountainScrollX += 2;
            if (mountainScrollX >= 0) {
                mountainScrollX = -screenWidth;
            }
            // caveOffset is wrapped into 0 to 719 before it is mapped to a screen x.
            caveOffset += turnSpeed;
            if (caveOffset <= -1) {
                caveOffset = 719;
            }
            if (caveOffset >= 720) {
                caveOffset = 0;
            }
            // With centerX 88 and a cave 40 wide: an offset of 700 (at least 720 - 88 - 40 = 592)
            // gives caveX 88 - 20 = 68. An offset of 50 gives 88 + 50 = 138. An offset of 300
            // falls in neither range and parks the cave at -100, off screen.
            if (caveOffset >= 720 - centerX - caveImage.getWidth()) {
                caveX = centerX - (720 - caveOffset);
            } else if (caveOffset <= centerX) {
                caveX = centerX + caveOffset;
            } else {
                caveX = -100;
            }
        } else if (steerState == STEER_RIGHT) {
            headingIndex += turnSpeed;
            if (headingIndex > 359) {
                headingIndex = 0;
            }
            backgroundScrollX--;
            if (backgroundScrollX <= -screenWidth) {
                backgroundScrollX = 0;
            }
            mountainScrollX -= 2;
            if (mountainScrollX <= -screenWidth) {
                mountainScrollX = 0;
            }
            caveOffset -= turnSpeed;
            if (caveOffset <= -1) {
                caveOffset = 719;
            }
            if (caveOffset >= 720) {
                caveOffset = 0;
            }
            if (caveOffset >= 720 - centerX - caveImage.getWidth()) {
                caveX = centerX - (720 - caveOffset);
            } else if (caveOffset <= centerX) {
                caveX = centerX + caveOffset;
            } else {
                caveX = -100;
            }
        }
        // the level counts down only while the cave is on screen
        if (caveX >= 0 && caveX <= screenWidth) {
            // At the tick the count reaches 0, levelIndex moves to the next level right away, so
            // the level complete screen and the challenge read the advanced index.
            distanceLeft--;
            if (distanceLeft == 0) {
                levelComplete = true;
                levelIndex += 1;
            }
        }
    }

    /**
     * Moves three particle layers (clouds, birds, dots) toward the viewer. Each y grows by 1 per
     * tick and, once positive, by another y / 16, so a particle speeds up as it descends. Each x
     * is pushed away from the center in proportion to y. Steering shifts each visible particle
     * sideways by y / 2, so lower ones move faster.
     */
    private void updateClouds() {
        if (steerState == STEER_LEFT) {
            int i;
            for (i = 0; i < CLOUD_COUNT; i++) {
                if (cloudY[i] > 0) {
                    cloudX[i] += cloudY[i] >> 1;
                }
            }
            for (i = 0; i < BIRD_COUNT; i++) {
                if (birdY[i] > 0) {
                    birdX[i] += birdY[i] >> 1;
                }
            }
            for (i = 0; i < DOT_COUNT; i++) {
                if (dotY[i] > 0) {
                    dotX[i] += dotY[i] >> 1;
                }
            }
        } else if (steerState == STEER_RIGHT) {
            int i;
            for (i = 0; i < CLOUD_COUNT; i++) {
                if (cloudY[i] > 0) {
                    cloudX[i] -= cloudY[i] >> 1;
                }
            }
            for (i = 0; i < BIRD_COUNT; i++) {
                if (birdY[i] > 0) {
                    birdX[i] -= birdY[i] >> 1;
                }
            }
            for (i = 0; i < DOT_COUNT; i++) {
                if (dotY[i] > 0) {
                    dotX[i] -= dotY[i] >> 1;
                }
            }
        }
        int i;
        for (i = 0; i < CLOUD_COUNT; i++) {
            cloudY[i]++;
            if (cloudY[i] > 0) {
                cloudY[i] += cloudY[i] >> 4;
                int deltaX = (screenWidth >> 1) - cloudX[i];
                // deltaX is the distance from the center, so subtracting deltaX * y / 256 pushes a
                // particle outward: at x 40 with center 88 and y 32, x moves 48 * 32 / 256 = 6
                // pixels left.
                cloudX[i] -= (deltaX * cloudY[i]) >> 8;
            }
            // Particles past the ground margin or off either side restart at a random x; clouds
            // restart just above the line and the other layers up to 100 pixels above it.
            if (cloudY[i] > bottomMargin || cloudX[i] < -5 || cloudX[i] > screenWidth) {
                cloudX[i] = randomInt(screenWidth);
                cloudY[i] = -5;
            }
        }
        for (i = 0; i < BIRD_COUNT; i++) {
            birdY[i]++;
            if (birdY[i] > 0) {
                birdY[i] += birdY[i] >> 4;
                int deltaX = centerX - birdX[i];
                birdX[i] -= (deltaX * birdY[i]) >> 8;
            }
            if (birdY[i] > bottomMargin || birdX[i] < -5 || birdX[i] > screenWidth) {
                birdX[i] = randomInt(screenWidth);
                birdY[i] = -randomInt(100);
            }
        }
        for (i = 0; i < DOT_COUNT; i++) {
            dotY[i]++;
            if (dotY[i] > 0) {
                dotY[i] += dotY[i] >> 4;
                int deltaX = centerX - dotX[i];
                dotX[i] -= (deltaX * dotY[i]) >> 8;
            }
            if (dotY[i] > bottomMargin || dotX[i] < -5 || dotX[i] > screenWidth) {
                dotX[i] = randomInt(screenWidth);
                dotY[i] = -randomInt(100);
            }
        }
    }

    /**
     * Moves the sight 1 pixel per tick in the held direction, up to horizonOffset either way.
     * Releasing the key leaves the sight where it is.
     */
    public void moveSight() {
        if (steerState == STEER_RIGHT) {
            if (sightOffsetX < horizonOffset) {
                sightOffsetX++;
            }
        } else if (steerState == STEER_LEFT) {
            if (sightOffsetX > -horizonOffset) {
                sightOffsetX--;
            }
        } else if (steerState == STEER_UP) {
            if (sightOffsetY > -horizonOffset) {
                sightOffsetY--;
            }
        } else if (steerState == STEER_DOWN) {
            if (sightOffsetY < horizonOffset) {
                sightOffsetY++;
            }
        }
    }

    /**
     * Advances every active bat for one tick and applies dive damage. A falling bat counts down
     * and respawns far away on a random bearing with full hit points. An approaching bat turns
     * toward the front and then closes in, dives when its distance reaches 0, and turns away
     * afterwards. A retreating bat drifts back toward the front while moving out to farDistance,
     * then approaches again. Finally each bat's radar and screen positions are recomputed.
     */
    public void updateBats() {
        // A dive that lands in front sets damageTimer to 5, so on level 0, at 3 per tick, it costs
        // 15 of the 170 health.
        if (damageTimer > 0) {
            health -= levelConfig[levelIndex][3];
            damageTimer--;
        }
        // Turning rotates the bats and the item the opposite way from the view, so they stay fixed
        // in the world.
        if (steerState == STEER_LEFT) {
            for (int i = 0; i < levelConfig[levelIndex][1]; i++) {
                batAngle[i] += turnSpeed;
            }
            itemX++;
        } else if (steerState == STEER_RIGHT) {
            for (int i = 0; i < levelConfig[levelIndex][1]; i++) {
                batAngle[i] -= turnSpeed;
            }
            itemX--;
        }
        for (int i = 0; i < levelConfig[levelIndex][1]; i++) {
            // A dying bat falls for its fall timer, then respawns at farDistance on a random
            // bearing with full hit points. Setting -1 again is redundant with the loop condition.
            if (batFallTimer[i] >= 0) {
                batFallTimer[i]--;
                if (batFallTimer[i] == -1) {
                    batDistance[i] = farDistance;
                    batAngle[i] = randomInt(360);
                    batHitPoints[i] = levelConfig[levelIndex][4];
                    batBobOffset[i] = randomInt(bobRange);
                    batFallTimer[i] = -1;
                }
            } else if (batReturning[i]) {
                if (batAngle[i] > 10 && batAngle[i] < 350) {
                    if (batAngle[i] > 60 && batAngle[i] < 300) {
                        batReturning[i] = false;
                    } else if (batAngle[i] <= 180) {
                        batAngle[i]--;
                    } else {
                        batAngle[i]++;
                    }
                } else {
                    batDistance[i] -= levelConfig[levelIndex][2];
                }
                // The dive step is computed once, from the bat's last screen position to the
                // bottom center; with diveSpeedFactor 1 it covers the whole way. A bat at (120,
                // 70) on a screen with centerX 88 and height 208 steps by (-32, 138).
                if (batDistance[i] <= 0) {
                    if (batDiveTimer[i] == -1) {
                        batDiveTimer[i] = diveSpeedFactor;
                        diveStepX[i] = (centerX - batX[i]) / diveSpeedFactor;
                        diveStepY[i] = (screenHeight - batY[i]) / diveSpeedFactor;
                    }
                    // When the dive resolves, damage applies only if the bat is still within 10
                    // degrees of the front. The bat then flips 180 degrees and starts retreating,
                    // so it leaves the drawn arc.
                    if (batDiveTimer[i] == 0) {
                        if (batAngle[i] <= 10 || batAngle[i] >= 350) {
                            damageTimer = 5;
                        }
                        batReturning[i] = false;
                        if (batAngle[i] >= 180) {
                            batAngle[i] -= 180;
                        } else {
                            batAngle[i] += 180;
                        }
                        batDiveTimer[i] = -1;
                    } else {
                        batDiveTimer[i]--;
                    }
                }
            } else {
                // Retreating bats move out 4 units per tick and swing 1 degree per tick back
                // toward the front, so a bat flipped to 185 counts up to 360, back into view as it
                // recedes. At farDistance they approach again.
                if (batDistance[i] < farDistance) {
                    batDistance[i] += 4;
                }
                if (batAngle[i] <= 180) {
                    batAngle[i]--;
                } else {
                    batAngle[i]++;
                }
                if (batDistance[i] >= farDistance) {
                    batReturning[i] = true;
                }
            }
            // Bearings are kept within 0 to 359 before they index the sine tables; steps are at
            // most turnSpeed + 1, so one wrap per tick is enough.
            if (batAngle[i] <= -1) {
                batAngle[i] = 359;
            }
            if (batAngle[i] >= 360) {
                batAngle[i] = 0;
            }
            // Example: bearing 30 at distance 800 gives x 500 * 100 / 1000 = 50 and y 866 * 100 /
            // 1000 = 86.
            batProjectedX[i] = (sinTable[batAngle[i]] * (batDistance[i] / 8)) / 1000;
            batProjectedY[i] = (cosTable[batAngle[i]] * (batDistance[i] / 8)) / 1000;
            // Diving and falling bats move by their own steps. Others sit at centerX plus twice
            // the projected x (138 pixels right of center for the example above), at a height of
            // centerY - bobRange / 2 plus their jitter, from centerY - 30 to centerY + 29.
            if (batDiveTimer[i] >= 0) {
                batX[i] += diveStepX[i];
                batY[i] += diveStepY[i];
            } else if (batFallTimer[i] >= 0) {
                batY[i] += batFallSpeed[i];
                if (batDistance[i] + 5 < farDistance) {
                    batDistance[i] += 5;
                }
            } else {
                batX[i] = centerX + batProjectedX[i] * 2;
                batY[i] = centerY - (bobRange >> 1) + batBobOffset[i];
            }
        }
    }

    /**
     * Moves shots in flight and resolves the one that lands this tick against the bats and the
     * bonus item. Nothing happens once levelIndex has passed the last level, where the per-level
     * tables would not exist.
     */
    public void checkShots() {
        if (levelIndex >= levelConfig.length) {
            return;
        }
        // The hit point is the center of the sight image at its current offset.
        int hitCenterX = ((sightOriginX + sightOffsetX) + (sightImage.getWidth() / 2));
        int hitCenterY = ((sightOriginY + sightOffsetY) + (sightImage.getHeight() / 2));
        for (int i = 0; i < SHOT_COUNT; i++) {
            if (steerState == STEER_LEFT) {
                shotX[i] += turnSpeed;
            } else if (steerState == STEER_RIGHT) {
                shotX[i] -= turnSpeed;
            }
            // A shot's position is recomputed each tick from the launch point, timer times
            // velocity / 100, so it reaches its full displacement when the timer hits
            // shotReloadTime.
            if (shotTimer[i] < shotReloadTime) {
                shotTimer[i]++;
                shotX[i] = shotTargetX + (((shotTimer[i]) * shotDx[i]) / 100);
                shotY[i] = shotTargetY - (((shotTimer[i]) * shotDy[i]) / 100);
                // A shot resolves only on the tick its timer reaches shotReloadTime, which is also
                // when it becomes free to fire again.
                if (shotTimer[i] == shotReloadTime) {
                    // test bats from nearest to farthest; only the first one hit takes damage
                    boolean[] batAlreadyChecked = new boolean[levelConfig[levelIndex][1]];
                    for (int c = 0; c < levelConfig[levelIndex][1]; c++) {
                        batAlreadyChecked[c] = false;
                    }
                    for (int nextClosestBat = 0; nextClosestBat < levelConfig[levelIndex][1]; nextClosestBat++) {
                        int closest = 100000;
                        int closestBat = -1;
                        for (int batCounter = 0; batCounter < levelConfig[levelIndex][1]; batCounter++) {
                            // Picks the nearest bat not yet tested; across the outer loop each
                            // active bat is tested once, in order of distance.
                            if ((!batAlreadyChecked[batCounter] && batDistance[batCounter] < closest) || (!batAlreadyChecked[0] && closestBat == -1)) {
                                closestBat = batCounter;
                                closest = batDistance[batCounter];
                            }
                        }
                        batAlreadyChecked[closestBat] = true;
                        // Distance maps to a size index in steps of farDistance / 11 = 109:
                        // distance 600 gives 5 - 1 = 4, a 42 by 8 box. A bat at 1308 or more gives
                        // index 11 or more and cannot be hit.
                        int sizeStep = closest / (farDistance / batWidthsApproach.length);
                        sizeStep -= 1;
                        if (sizeStep < 0) {
                            sizeStep = 0;
                        }
                        if (sizeStep < batWidthsApproach.length) {
                            int halfWidth = batWidthsApproach[sizeStep] >> 1;
                            int halfHeight = batHeightsApproach[sizeStep] >> 1;
                            // The box spans half the sprite width either side of the bat but its
                            // full height above and below, shifted by the sight offset like the
                            // drawing. Only bats within 60 degrees of the front that are not
                            // already falling count.
                            if (hitCenterX >= batX[closestBat] - halfWidth && hitCenterX <= batX[closestBat] + halfWidth && hitCenterY >= batY[closestBat] - batHeightsApproach[sizeStep] - sightOffsetY && hitCenterY <= batY[closestBat] + batHeightsApproach[sizeStep] - sightOffsetY && (batAngle[closestBat] < 60 || batAngle[closestBat] > 300) && batFallTimer[closestBat] == -1) {
                                score += 100;
                                splatX = hitCenterX - (splatImage.getWidth() >> 1);
                                splatY = hitCenterY - (splatImage.getHeight() >> 1);
                                splatTimer = 3;
                                // Damage is one point per hit. The last point sends the bat into a
                                // fall lasting fallFrames frames, at a speed that reaches the
                                // bottom edge in that time.
                                if (batHitPoints[closestBat] == 1) {
                                    batFallTimer[closestBat] = fallFrames;
                                    batFallSpeed[closestBat] = (screenHeight - batY[closestBat]) / fallFrames;
                                } else {
                                    batHitPoints[closestBat]--;
                                }
                                break;
                            }
                        }
                    }
                    // The item is hit only while its crossing is active (itemTimer 0), using its
                    // sprite size as the box and the same vertical sight shift as paint.
                    if ((itemTimer == 0) && hitCenterX >= itemX && hitCenterX <= itemX + powerUpImage.getWidth()
                            && hitCenterY >= itemY - sightOffsetY
                            && hitCenterY <= itemY + powerUpImage.getHeight() - sightOffsetY) {
                        System.out.println(itemNames[nextItemType] + " given");
                        // The printed name is the rolled type; a power orb at 3 orbs then becomes
                        // a super nova, and a health bonus at full health becomes 4000 points.
                        if (nextItemType == ITEM_POWER_ORB && powerOrbs >= 3) {
                            nextItemType = ITEM_SUPER_NOVA;
                        }
                        if ((health == 170) && (nextItemType == ITEM_HEALTH_BONUS)) {
                            nextItemType = ITEM_4000_PTS;
                        }
                        switch (nextItemType) {
                            case ITEM_2000_PTS: {
                                score += 2000;
                                break;
                            }
                            case ITEM_4000_PTS: {
                                score += 4000;
                                break;
                            }
                            case ITEM_6000_PTS: {
                                score += 6000;
                                break;
                            }
                            // Every active bat falls, including ones already falling or out of
                            // view, and each adds 100 points.
                            case ITEM_SUPER_NOVA: {
                                superNovaTimer = 8;
                                for (int c = 0; c < levelConfig[levelIndex][1]; c++) {
                                    score += 100;
                                    batFallTimer[c] = fallFrames + 5;
                                    batFallSpeed[c] = (screenHeight - batY[c]) / (fallFrames + 5);
                                }
                                break;
                            }
                            case ITEM_POWER_ORB: {
                                if (powerOrbs < 3) {
                                    powerOrbs++;
                                }
                                break;
                            }
                            case ITEM_HEALTH_BONUS: {
                                health += 40;
                                if (health > 170) {
                                    health = 170;
                                }
                                break;
                            }
                        }
                        // The popup clip is a 9-pixel band at the hit point, and the label strip
                        // is drawn 9 * type pixels above it, so only that item's label shows (type
                        // 3 shows rows 27 to 35). paint moves both up 1 pixel per frame for 15
                        // frames.
                        itemPopTimer = 15;
                        popupX = hitCenterX - (powerUpsImage.getWidth() / 2);
                        popupY = hitCenterY - 9 * nextItemType;
                        popupClipX = popupX;
                        popupClipY = hitCenterY;
                        itemVisible = false;
                        // The next item comes 300 to 899 ticks later, with a freshly rolled type.
                        itemTimer = 300 + randomInt(600);
                        nextItemType = randomInt(ITEM_TYPE_COUNT);
                    }
                }
            }
        }
    }

    /**
     * Draws either the flight scene or a scroll screen. The flight scene layers sky, ground bands,
     * mountains, cave, item, bats, sight, shots, splash, flier, nova flash, HUD and labels, so
     * later layers cover earlier ones. Several counters (stripeOffset, popup, splash, flap frames,
     * idle timer) advance here, so their speed follows the paint rate rather than the tick rate.
     */
    public void paint(Graphics graphics) {
        if (!backgroundCleared) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            backgroundCleared = true;
        }
        int stripeBase;
        if (!levelComplete && !gameOver && !levelClearShown && !confirmRestart && !showEpisodeEnd) {
            // The scenery moves opposite to the sight's vertical offset, so aiming up lowers the
            // horizon.
            stripeBase = -sightOffsetY;
            graphics.drawImage(skyImage, backgroundScrollX, -horizonOffset + stripeBase, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(skyImage, backgroundScrollX + screenWidth, -horizonOffset + stripeBase, Graphics.TOP | Graphics.LEFT);
            int stripeY = groundY + stripeBase;
            for (int stripe = 0; stripe < STRIPE_HEIGHTS.length; stripe++) {
                // Math.abs keeps the color index valid as stripeOffset goes negative: offset -3
                // with band 0 picks entry 3 of the 8-color cycle.
                int colorIndex = Math.abs(stripeOffset + stripe) % STRIPE_COLORS[stripeSet].length;
                graphics.setColor(STRIPE_COLORS[stripeSet][colorIndex]);
                graphics.fillRect(0, stripeY, screenWidth, STRIPE_HEIGHTS[stripe]);
                stripeY += STRIPE_HEIGHTS[stripe];
                if (stripeY > screenHeight) {
                    break;
                }
            }
            if (!paused) {
                stripeOffset--;
            }
            graphics.drawImage(mountainImage, mountainScrollX, mountainY + stripeBase, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(mountainImage, mountainScrollX + screenWidth, mountainY + stripeBase, Graphics.TOP | Graphics.LEFT);
            // The cave stands on the ground line; at caveX -100 it is drawn off screen.
            graphics.drawImage(caveImage, caveX, groundY + stripeBase - caveImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            if (!showingInstructions && !showingTutorial) {
                if (itemVisible) {
                    graphics.drawImage(powerUpImage, itemX, itemY - sightOffsetY, Graphics.TOP | Graphics.LEFT);
                }
                // The clip limits the label strip to one 9-pixel row, and it is restored to the
                // full screen right after.
                if (itemPopTimer > 0) {
                    graphics.setClip(popupClipX, popupClipY, powerUpsImage.getWidth(), 9);
                    graphics.drawImage(powerUpsImage, popupX, popupY, Graphics.TOP | Graphics.LEFT);
                    popupY--;
                    popupClipY--;
                    itemPopTimer--;
                    graphics.setClip(0, 0, getWidth(), getHeight());
                }
                drawBats(graphics);
                if (!paused) {
                    graphics.drawImage(sightImage, sightOriginX + sightOffsetX, sightOriginY + sightOffsetY, Graphics.TOP | Graphics.LEFT);
                }
                for (int s = 0; s < SHOT_COUNT; s++) {
                    if (shotTimer[s] < shotReloadTime) {
                        graphics.drawImage(fireballImage, shotX[s], shotY[s], Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (splatTimer > 0) {
                    graphics.drawImage(splatImage, splatX, splatY, Graphics.TOP | Graphics.LEFT);
                    splatTimer--;
                }
                // The flier follows the sight at half its offset; past half of horizonOffset
                // sideways, the banking image switches to its flap pose.
                if (steerState == STEER_LEFT) {
                    if (sightOffsetX < -(horizonOffset >> 1)) {
                        graphics.drawImage(icarusLeftFlap, icarusX + (sightOffsetX >> 1), icarusY + (sightOffsetY >> 1), Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(icarusLeftIdle, icarusX + (sightOffsetX >> 1), icarusY + (sightOffsetY >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                } else if (steerState == STEER_RIGHT) {
                    if (sightOffsetX > (horizonOffset >> 1)) {
                        graphics.drawImage(icarusRightFlap, icarusX + (sightOffsetX >> 1), icarusY + (sightOffsetY >> 1), Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(icarusRightIdle, icarusX + (sightOffsetX >> 1), icarusY + (sightOffsetY >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    // With no steering, the flier animates while idleTimer is 20 or less, then
                    // holds one frame after the timer reloads to 100 to 129.
                    if (idleTimer <= 20) {
                        graphics.drawImage(iconFrames[icarusFrame >> 1], icarusX + (sightOffsetX >> 1), icarusY + (sightOffsetY >> 1), Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage(iconFrames[2], icarusX + (sightOffsetX >> 1), icarusY + (sightOffsetY >> 1), Graphics.TOP | Graphics.LEFT);
                    }
                    if (!paused) {
                        idleTimer--;
                    }
                    if (idleTimer == 0) {
                        idleTimer = 100 + randomInt(30);
                    }
                }
                // From the nova timer set to 8 and counted down per tick: halved values of 3
                // (timer 7 and 6) fill the screen white, 2 tiles one mesh and 1 the other.
                if (superNovaTimer <= 0) {
                } else {
                    if ((superNovaTimer >> 1) == 1 || (superNovaTimer >> 1) == 2) {
                        for (int y = 0; y < screenHeight; y += meshWhiteImage.getHeight()) {
                            for (int x = 0; x < screenWidth; x += meshWhiteImage.getWidth()) {
                                if ((superNovaTimer >> 1) == 1) {
                                    graphics.drawImage(meshWhite2Image, x, y, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    graphics.drawImage(meshWhiteImage, x, y, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    } else if ((superNovaTimer >> 1) == 3) {
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(0, 0, getWidth(), getHeight());
                    }
                }
                drawHud(graphics);
                // While damage is being taken, a red mesh covers the screen in place of the Menu
                // and Pause labels.
                if (damageTimer <= 0) {
                    if (paused) {
                        midlet.gothicFont.drawString(graphics, "Paused!", (screenWidth - midlet.gothicFont.stringWidth("Paused!")) >> 1, (screenHeight - midlet.gothicFont.getLineHeight()) >> 1);
                        midlet.gothicFont.drawString(graphics, MENU_TEXT, 10, screenHeight - midlet.gothicFont.getLineHeight() - 1);
                        midlet.gothicFont.drawString(graphics, RESUME_TEXT, screenWidth - midlet.gothicFont.stringWidth(RESUME_TEXT) - 10, screenHeight - midlet.gothicFont.getLineHeight() - 1);
                    } else {
                        midlet.gothicFont.drawString(graphics, MENU_TEXT, 10, screenHeight - midlet.gothicFont.getLineHeight() - 1);
                        midlet.gothicFont.drawString(graphics, PAUSE_TEXT, screenWidth - midlet.gothicFont.stringWidth(PAUSE_TEXT) - 10, screenHeight - midlet.gothicFont.getLineHeight() - 1);
                    }
                } else {
                    for (int y = 0; y < screenHeight; y += meshRedImage.getHeight()) {
                        for (int x = 0; x < screenWidth; x += meshRedImage.getWidth()) {
                            graphics.drawImage(meshRedImage, x, y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            } else {
                drawTutorial(graphics);
            }
        } else {
            // Scroll screens: a black background with the scroll image centered vertically;
            // stripeBase is reused as the scroll's top.
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            stripeBase = (getHeight() - midlet.scrollImage.getHeight()) / 2;
            graphics.drawImage(midlet.scrollImage, 0, stripeBase, Graphics.TOP | Graphics.LEFT);
            if (gameOver || levelComplete || showEpisodeEnd) {
                Image screenImage;
                if (gameOver) {
                    screenImage = gameOverImage;
                } else {
                    screenImage = levelClearImage;
                }
                graphics.drawImage(screenImage, 0, stripeBase, Graphics.TOP | Graphics.LEFT);
            } else if (levelClearShown && currentLevelClearImage != null) {
                graphics.drawImage(currentLevelClearImage, 0, stripeBase, Graphics.TOP | Graphics.LEFT);
            }
            // Only one text is shown, in this priority; level complete text reads instructionTexts
            // at the advanced levelIndex, so finishing level 0 shows entry 1.
            if (showEpisodeEnd) {
                drawWrappedText(graphics, episodeEndMessage, stripeBase + 65, 105);
            } else if (confirmRestart) {
                drawWrappedText(graphics, restartMessage, stripeBase + 65, 105);
                midlet.gothicFont.drawString(graphics, MENU_TEXT, 5, getHeight() - 15);
            } else if (gameOver) {
                drawWrappedText(graphics, gameOverMessage, stripeBase + 65, 105);
            } else if (levelComplete) {
                drawWrappedText(graphics, instructionTexts[levelIndex], stripeBase + 65, 105);
            } else if (levelClearShown) {
                drawWrappedText(graphics, briefingTexts[levelIndex], stripeBase + 90, 80);
            }
        }
    }

    /**
     * Draws active bats from farthest to nearest, so nearer sprites cover farther ones. Only bats
     * nearer than farDistance and within attackAngle of the front are drawn, each from the sheet
     * matching its state and size. Approaching bats that are not falling also get a health bar. An
     * index past the end of an array ends drawing for that frame without an error.
     */
    public void drawBats(Graphics graphics) {
        if (levelIndex >= levelConfig.length) {
            return;
        }
        try {
            graphics.setColor(0xFF0000);
            // draw from the farthest bat to the nearest so near bats overlap far ones
            boolean[] batAlreadyChecked = new boolean[levelConfig[levelIndex][1]];
            for (int i = 0; i < levelConfig[levelIndex][1]; i++) {
                batAlreadyChecked[i] = false;
            }
            for (int i = 0; i < levelConfig[levelIndex][1]; i++) {
                int farthest = -1;
                int farthestBat = -1;
                for (int j = 0; j < levelConfig[levelIndex][1]; j++) {
                    // Picks the farthest bat not yet drawn; the second test makes sure an undrawn
                    // bat is taken even when all remaining distances are 0 or less.
                    if ((!batAlreadyChecked[j] && batDistance[j] > farthest) || (farthestBat == -1 && !batAlreadyChecked[j])) {
                        farthestBat = j;
                        farthest = batDistance[j];
                    }
                }
                batAlreadyChecked[farthestBat] = true;
                int index;
                if (batDistance[farthestBat] < farDistance) {
                    if (batAngle[farthestBat] >= 360 - attackAngle || batAngle[farthestBat] <= attackAngle) {
                        // Same size mapping as checkShots: distance 600 gives index 4, the 42 by 8
                        // sprite, drawn from row 52 of the approach sheet.
                        index = batDistance[farthestBat] / (farDistance / batWidthsApproach.length);
                        index -= 1;
                        if (index < 0) {
                            index = 0;
                        }
                        // Retreating bats use the sheets that face away; falling takes precedence
                        // over flapping.
                        if (!batReturning[farthestBat]) {
                            if (batFallTimer[farthestBat] >= 0) {
                                int batDrawX = (batX[farthestBat] - (batWidthsFall[index] >> 1));
                                int batDrawY = (batY[farthestBat] - (batHeightsFall[index] >> 1)) - sightOffsetY;
                                graphics.setClip(batDrawX, batDrawY, batWidthsFall[index], batHeightsFall[index]);
                                graphics.drawImage(batFallImage, batDrawX, batDrawY - batOffsetsFall[index], Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(0, 0, getWidth(), getHeight());
                            } else {
                                // The counter shows the plain sprite for values 0 to 4 and the
                                // flap sprite for 5 to 8, then wraps, a nine-paint wingbeat; it
                                // only advances while unpaused.
                                if (batFlapFrame[farthestBat] > 4) {
                                    int batDrawX = (batX[farthestBat] - (batWidthsFlap[index] >> 1));
                                    int batDrawY = (batY[farthestBat] - (batHeightsFlap[index] >> 1)) - sightOffsetY;
                                    graphics.setClip(batDrawX, batDrawY, batWidthsFlap[index], batHeightsFlap[index]);
                                    graphics.drawImage(batAwayFlapImage, batDrawX, batDrawY - batOffsetsFlap[index], Graphics.TOP | Graphics.LEFT);
                                    graphics.setClip(0, 0, getWidth(), getHeight());
                                    if (!paused) {
                                        batFlapFrame[farthestBat]++;
                                    }
                                    if (batFlapFrame[farthestBat] > 8) {
                                        batFlapFrame[farthestBat] = 0;
                                    }
                                } else {
                                    int batDrawX = (batX[farthestBat] - (batWidthsApproach[index] >> 1));
                                    int batDrawY = (batY[farthestBat] - (batHeightsApproach[index] >> 1)) - sightOffsetY;
                                    graphics.setClip(batDrawX, batDrawY, batWidthsApproach[index], batHeightsApproach[index]);
                                    graphics.drawImage(batAwayImage, batDrawX, batDrawY - batOffsetsApproach[index], Graphics.TOP | Graphics.LEFT);
                                    graphics.setClip(0, 0, getWidth(), getHeight());
                                    if (!paused) {
                                        batFlapFrame[farthestBat]++;
                                    }
                                }
                            }
                        } else {
                            // Approaching bats show the dive sprite, centered, while a dive is in
                            // progress.
                            if (batDiveTimer[farthestBat] >= 0) {
                                graphics.drawImage(divebombImage, (batX[farthestBat]) - (divebombImage.getWidth() >> 1), (batY[farthestBat]) - (divebombImage.getHeight() >> 1) - sightOffsetY, Graphics.TOP | Graphics.LEFT);
                            } else if (batFallTimer[farthestBat] >= 0) {
                                int batDrawX = (batX[farthestBat] - (batWidthsFall[index] >> 1));
                                int batDrawY = (batY[farthestBat] - (batHeightsFall[index] >> 1)) - sightOffsetY;
                                graphics.setClip(batDrawX, batDrawY, batWidthsFall[index], batHeightsFall[index]);
                                graphics.drawImage(batFallImage, batDrawX, batDrawY - batOffsetsFall[index], Graphics.TOP | Graphics.LEFT);
                                graphics.setClip(0, 0, getWidth(), getHeight());
                            } else {
                                if (batFlapFrame[farthestBat] > 4) {
                                    int batDrawX = (batX[farthestBat] - (batWidthsFlap[index] >> 1));
                                    int batDrawY = (batY[farthestBat] - (batHeightsFlap[index] >> 1)) - sightOffsetY;
                                    graphics.setClip(batDrawX, batDrawY, batWidthsFlap[index], batHeightsFlap[index]);
                                    graphics.drawImage(batApproachFlapImage, batDrawX, batDrawY - batOffsetsFlap[index], Graphics.TOP | Graphics.LEFT);
                                    graphics.setClip(0, 0, getWidth(), getHeight());
                                    if (!paused) {
                                        batFlapFrame[farthestBat]++;
                                    }
                                    if (batFlapFrame[farthestBat] > 8) {
                                        batFlapFrame[farthestBat] = 0;
                                    }
                                } else {
                                    int batDrawX = (batX[farthestBat] - (batWidthsApproach[index] >> 1));
                                    int batDrawY = (batY[farthestBat] - (batHeightsApproach[index] >> 1)) - sightOffsetY;
                                    graphics.setClip(batDrawX, batDrawY, batWidthsApproach[index], batHeightsApproach[index]);
                                    graphics.drawImage(batApproachImage, batDrawX, batDrawY - batOffsetsApproach[index], Graphics.TOP | Graphics.LEFT);
                                    graphics.setClip(0, 0, getWidth(), getHeight());
                                    if (!paused) {
                                        batFlapFrame[farthestBat]++;
                                    }
                                }
                            }
                            // An 11 by 3 outline with a fill of (100 / maxHP) * hp / 10 pixels: 5
                            // max and 3 left gives 20 * 3 / 10 = 6; 6 of 6 gives 96 / 10 = 9.
                            if (batFallTimer[farthestBat] < 0) {
                                int barY = batY[farthestBat] - (batHeightsApproach[index] >> 1) - sightOffsetY - 5;
                                graphics.setColor(0x000000);
                                graphics.drawRect(batX[farthestBat] - 5, barY, 11, 3);
                                int barWidth = (100 / levelConfig[levelIndex][4]) * batHitPoints[farthestBat];
                                graphics.setColor(0xFF0000);
                                graphics.fillRect(batX[farthestBat] - 4, barY + 1, barWidth / 10, 2);
                            }
                        }
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
        }
    }

    /**
     * Draws the radar with one dot per bat within farDistance, the clipped health and progress
     * bars, the score and one icon per power orb. It reads levelConfig at levelIndex, so it is
     * only drawn during flight.
     */
    public void drawHud(Graphics graphics) {
        int radarCenterX = 21;
        int radarCenterY = 22;
        int radarRadius = 19;
        graphics.drawImage(radarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0x000000);
        // Projected positions reach farDistance / 8 = 150 at the edge, so they scale to the
        // 19-pixel radius: x 50 lands 50 * 19 / 150 = 6 pixels from center. Y is subtracted so
        // bats ahead appear above center.
        for (int i = 0; i < levelConfig[levelIndex][1]; i++) {
            if (batDistance[i] <= farDistance) {
                graphics.fillRect(radarCenterX + ((batProjectedX[i]) * radarRadius) / ((farDistance) / 8), radarCenterY - ((batProjectedY[i]) * radarRadius) / (farDistance / 8), 2, 2);
            }
        }
        // The bar image is clipped to health / 2 pixels, 85 at full health.
        graphics.setClip(85, 4, health >> 1, 4);
        graphics.drawImage(healthImage, 85, 4, Graphics.TOP | Graphics.LEFT);
        // Progress in percent, times the bar width / 100: 900 left of 1800 gives 50 percent, so an
        // 80-pixel bar shows 50 * 800 / 1000 = 40 pixels.
        graphics.setClip(85, 15, (((levelConfig[levelIndex][0] - distanceLeft) * 1000) / levelConfig[levelIndex][0]) / 10 * ((distanceImage.getWidth() * 1000) / 100) / 1000, 4);
        graphics.drawImage(distanceImage, 85, 15, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        midlet.gothicFont.drawString(graphics, Integer.toString(score), 85, 23);
        for (int i = 0; i < powerOrbs; i++) {
            graphics.drawImage(blasterOnImage, 134 + i * blasterOnImage.getWidth(), 22, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows either instruction page 0 or the memory challenge tutorial on the scroll, 38 pixels
     * below its top in a 132-pixel area.
     */
    public void drawTutorial(Graphics graphics) {
        int scrollY = (getHeight() - midlet.scrollImage.getHeight()) / 2;
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        if (midlet.scrollImage != null) {
            graphics.drawImage(midlet.scrollImage, 0, scrollY, Graphics.TOP | Graphics.LEFT);
        }
        if (showingInstructions) {
            drawWrappedText(graphics, instructionTexts[0], scrollY + 38, 132);
        } else {
            drawWrappedText(graphics, tutorialText, scrollY + 38, 132);
        }
    }

    /**
     * Draws the text wrapped to 150 pixels, starting at line scrollOffset. It stops when maxHeight
     * pixels are filled. hasMoreLines stays true until one of the last two lines has been drawn,
     * and DOWN scrolling depends on it.
     */
    public void drawWrappedText(Graphics graphics, String text, int textY, int maxHeight) {
        // Wraps the text to 150 pixels, trims it, and splits it into lines at newline characters;
        // each line is centered and spaced two pixels tighter than the font's line height.
        Vector lines = GothicFont.splitString("\n", midlet.gothicFont.wrapText(text, 150).trim());
        int lineY = textY;
        hasMoreLines = true;
        for (int i = 0; i < lines.size(); i++) {
            if (i >= scrollOffset && lineY < textY + maxHeight) {
                String line = (String) lines.elementAt(i);
                midlet.gothicFont.drawString(graphics, line, (screenWidth - midlet.gothicFont.stringWidth(line)) / 2, lineY);
                lineY += midlet.gothicFont.getLineHeight() - 2;
                if (i >= lines.size() - 2) {
                    hasMoreLines = false;
                }
            }
        }
    }

    /**
     * Each finished level opens its memory challenge, index levelIndex - 1. retryLevel marks that
     * a later retry must step levelIndex back.
     */
    public void openChallenge() {
        // Level 1 maps to challenge index 0 and so on up to 4; for any other levelIndex no level
        // is started, but the display still switches to the challenge.
        retryLevel = true;
        if (levelIndex == 1) {
            challenge.startLevel(1, 0);
        } else if (levelIndex == 2) {
            challenge.startLevel(1, 1);
        } else if (levelIndex == 3) {
            challenge.startLevel(1, 2);
        } else if (levelIndex == 4) {
            challenge.startLevel(1, 3);
        }
        midlet.display.setCurrent(challenge);
    }

    /**
     * Handles keys in order: dismissing the instruction or tutorial page, the 5 key on scroll
     * screens, menu and pause keys, then (unless paused) the orb key, text scrolling, steering and
     * firing. Each earlier branch that returns keeps the key from reaching the later ones.
     */
    public void keyPressed(int keyCode) {
        // Any key dismisses these pages; after the tutorial, the memory challenge opens.
        if (showingInstructions) {
            showingInstructions = false;
            scrollOffset = 0;
            return;
        }
        if (showingTutorial) {
            showingTutorial = false;
            scrollOffset = 0;
            openChallenge();
            return;
        }
        // The '5' key confirms the scroll screens. The order of checks decides which screen takes
        // the press.
        if (keyCode == KEY_NUM5) {
            if (showEpisodeEnd) {
                scrollOffset = 0;
                midlet.checkHighScore();
                return;
            } else if (confirmRestart) {
                scrollOffset = 0;
                restartLevel();
                return;
            } else if (gameOver) {
                scrollOffset = 0;
                midlet.checkHighScore();
                return;
            } else if (levelComplete) {
                // Level complete leads to the challenge for the level just finished, after the
                // tutorial page the first time.
                levelComplete = false;
                scrollOffset = 0;
                // After the first level, the tutorial page is shown once before the memory
                // challenge opens.
                if (levelIndex == 1) {
                    showingTutorial = true;
                } else {
                    openChallenge();
                }
                return;
            } else if (levelClearShown) {
                scrollOffset = 0;
                // After the fourth level's clear screen, the episode end text follows; otherwise
                // the next level begins.
                if (levelIndex >= 4) {
                    showEpisodeEnd = true;
                    repaint();
                } else {
                    resetForNewLevel();
                }
                return;
            }
        }
        // These codes open the menu path: the resume-or-menu action on the restart screen,
        // otherwise the game listener with result 0. The codes in the next branch toggle pause.
        if (keyCode == -6 || keyCode == 21) {
            if (confirmRestart) {
                midlet.resumeOrMenu();
            } else {
                if (navigator != null) {
                    navigator.onGameResult(this, 0);
                }
            }
        } else if (keyCode == -7 || keyCode == 22) {
            if (!paused) {
                pauseGame();
            } else {
                resumeGame();
            }
        }
        // While paused, only the keys above have any effect.
        if (paused) {
            return;
        }
        // The '1' key spends a power orb for the same effect as a super nova pickup, in flight
        // only: on the scroll screens levelIndex may be past the last level.
        if (keyCode == KEY_NUM1) {
            if (powerOrbs > 0 && !levelComplete && !gameOver && !levelClearShown && !confirmRestart && !showEpisodeEnd) {
                powerOrbs--;
                superNovaTimer = 8;
                for (int c = 0; c < levelConfig[levelIndex][1]; c++) {
                    score += 100;
                    batFallTimer[c] = fallFrames + 5;
                    batFallSpeed[c] = (screenHeight - batY[c]) / (fallFrames + 5);
                }
                repaint();
            }
            return;
        }
        int gameAction = getGameAction(keyCode);
        // On scroll screens the direction keys scroll text; DOWN stops once drawWrappedText has
        // shown one of the last two lines.
        if (levelComplete || showEpisodeEnd || levelClearShown || showingInstructions) {
            if (gameAction == UP) {
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
            } else if (gameAction == DOWN) {
                if (hasMoreLines) {
                    scrollOffset++;
                }
            }
            repaint();
            return;
        }
        if (gameAction == LEFT) {
            steerState = STEER_LEFT;
        } else if (gameAction == RIGHT) {
            steerState = STEER_RIGHT;
        } else if (gameAction == UP) {
            steerState = STEER_UP;
        } else if (gameAction == DOWN) {
            steerState = STEER_DOWN;
        } else if (gameAction == FIRE) {
            int shotIndex = -1;
            for (int s = 0; s < SHOT_COUNT; s++) {
                if (shotTimer[s] >= shotReloadTime) {
                    shotIndex = s;
                    break;
                }
            }
            if (shotIndex >= 0) {
                shotTimer[shotIndex] = 0;
                // These starting values are replaced by the computed path on the shot's first
                // tick.
                shotX[shotIndex] = centerX;
                shotY[shotIndex] = screenHeight;
                // The velocity is set so that after shotReloadTime ticks the shot has moved
                // sightOffsetX horizontally and (sightOriginY - sightOffsetY) vertically from its
                // start, in hundredths of a pixel per tick.
                shotDx[shotIndex] = sightOffsetX * 100 / shotReloadTime;
                shotDy[shotIndex] = (sightOriginY - sightOffsetY) * 100 / shotReloadTime;
            }
            return;
        }
    }

    /**
     * Releasing any direction key stops steering, even if it is not the key that set the current
     * direction.
     */
    public void keyReleased(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (gameAction == LEFT) {
            steerState = STEER_NONE;
        } else if (gameAction == DOWN) {
            steerState = STEER_NONE;
        } else if (gameAction == UP) {
            steerState = STEER_NONE;
        } else if (gameAction == RIGHT) {
            steerState = STEER_NONE;
        }
    }

    public void showNotify() {
        backgroundCleared = false;
    }

    /**
     * Hiding the canvas pauses the game, so play does not go on behind another screen.
     */
    public void hideNotify() {
        pauseGame();
        backgroundCleared = false;
    }

    /**
     * Returns a value from 0 to max - 1 by taking the absolute remainder: a draw of -7 with max 5
     * gives 2. A max of 0 throws ArithmeticException.
     */
    private int randomInt(int max) {
        return Math.abs(random.nextInt() % max);
    }
}
