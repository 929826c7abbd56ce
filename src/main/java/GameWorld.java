/*
 * Runs one level of a side-scrolling fighting platformer on a MIDP canvas. loadLevel reads the
 * level resources into entity arrays, tile layers and a table of short-array scripts. updateFrame
 * then advances one tick per call (scripts, input, actor physics and AI, combat, pickups, camera)
 * and returns true once finishLevel has ended the level. render draws the layers, entities, HUD
 * and message box through the shared static screenGraphics. Per-level state lives in instance
 * fields, while run progress (score, unlocks, star bits, lives, energy) lives in static fields
 * that saveState and loadState handle in one fixed order. A level is used as loadLevel, then
 * repeated updateFrame calls, then unloadLevel, which releases the entities and the tile image.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameWorld {
    /**
     * Shared drawing target; render and drawHud reset its translation and clip before they draw,
     * because both work in absolute coordinates on it.
     */
    public static Graphics screenGraphics;
    private ResourceManager gameCanvas;
    /**
     * While true, updateFrame skips the whole simulation and camera step, render draws nothing and
     * most key handling is ignored; resetWorld and disableInput set it, enableInput clears it.
     */
    private boolean paused;
    /**
     * Blocks key input while set: loadLevel sets it until the third updateFrame call, script op 2
     * sets it and stops the player, and op 3 or the level start clears it.
     */
    private boolean scriptLocked;
    public static int frameCount;
    /**
     * Height reserved above the play area; render translates all world drawing down by it, while
     * drawHud draws its 18-pixel strip at the untranslated top.
     */
    public static int hudOffsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int halfViewWidth;
    public static int halfViewHeight;
    public static GameWorld instance;
    private long lastFrameTime;
    /**
     * Held-key bits from keyToBit: 1 right, 2 left, 4 jump, 8 down, 16 jump left, 32 jump right,
     * 64 attack and 128 special. Presses set a bit and releases clear it, while auto-walk and some
     * script ops overwrite the whole mask.
     */
    public int inputMask;
    /**
     * Bit of the most recent press, or the auto-walk direction; handleInput reads it and sets it
     * back to 0, so a press triggers its one-shot action once even while the key stays held.
     */
    private int pendingInput;
    public boolean started;
    /**
     * Index of the script that op 14 marked as skippable, or -1; while set, render shows the
     * prompt text and key -4 requests a skip that updateFrame carries out.
     */
    private int skippableScript = -1;
    private boolean skipRequested;
    /**
     * Set in bonus mode while the intro or wave message waits; key -4 or the message timing out
     * clears it and starts the next wave.
     */
    private boolean confirmPending;
    private boolean levelOver = false;
    /**
     * Indexed by number-key digit 0-8; keyToBit maps a disabled key to 0, script op 40 disables
     * all nine and op 41 re-enables one.
     */
    private boolean[] buttonDisabled = new boolean[9];
    public static Random random = new Random();
    /**
     * Each script is a short array: slot 0 is the read position (0 when stopped, 7 when started),
     * slot 1 the tick countdown to the next op, slot 2 the completed-pass count, slots 3 and 4 the
     * arguments from runScript, slot 5 the pass limit and slot 6 the value runScript returns; ops
     * start at slot 7.
     */
    public static short[][] scripts; // script table
    private boolean scriptJustStarted = false;
    /**
     * When true, runScriptStep zeroes each op's delay, so a running script executes its following
     * ops in the same call instead of waiting.
     */
    public boolean stopAtStep;
    /**
     * Index of a script suspended by a wait op (12, 46, 49, 51 or 52), or -1; runScriptStep skips
     * that script until the awaited event sets this back to -1.
     */
    public int activeScript = -1;
    /**
     * Ids of the start script and of the two scripts whose completion calls finishLevel with
     * success or failure, read from the level header with tags 0, 1 and 2; -1 means none.
     */
    private static int startScriptId = -1;
    private static int winScriptId = -1;
    private static int loseScriptId = -1;
    public static final boolean[] solidTiles = {false, false, false, false, true, true, false, false,
                                                true, true, false, false, true, false, false, true,
                                                true, false, false, false, true};
    
    /**
     * Camera lead used only by resetWorld; these initializers read the static view size as it
     * stands when the object is constructed, before loadLevel assigns viewWidth and viewHeight.
     */
    private int cameraOffsetX = viewWidth / 4;
    private int cameraOffsetY = -viewHeight / 4;
    /**
     * Hit flash entity; tryMeleeHit places it at the attacker's box centre and render draws it
     * while its action runs, following targetActor with a random offset when one is set.
     */
    private Entity targetMarker;
    private Entity targetActor;
    /**
     * Shared prototype for projectiles; spawnActor copies it, and loadLevel creates it only when
     * missing, so it is reused until unloadLevel clears it.
     */
    public static Entity effectTemplate;
    /**
     * Pool of four hit effects reused by playEffectAt; rebuilt on each loadLevel.
     */
    private Entity[] effectSlots = new Entity[4];
    /**
     * The two projectiles of the first subType 3 character set up in a level; later ones do not
     * replace them.
     */
    public Entity primaryRival;
    public Entity secondaryRival;
    private static int tileSheetId = -1;
    private static int tileSheetVariant = -1;
    /**
     * Camera speed in pixels per tick; ops 0 and 1 set it, with zero or less mapped to
     * Integer.MAX_VALUE so the camera jumps straight to its target. It is static, so it keeps its
     * value into the next level.
     */
    private static int maxScrollStep = 10;
    /**
     * When true the camera target follows the player on both axes; op 0 turns it off and fixes a
     * target, op 1 turns it back on.
     */
    private boolean followPlayerX = true;
    /**
     * Camera target and current centre in world pixels; updateFrame moves scrollX/Y toward the
     * target in capped steps and render derives the top-left corner from them.
     */
    private int targetScrollX;
    private int targetScrollY;
    private int scrollX;
    private int scrollY;
    /**
     * Camera centre limits set at the end of loadLevel so the view stays inside the focus layer,
     * e.g. a 240-wide view on a 1600-pixel layer gives 120 to 1480.
     */
    private int minScrollX;
    private int minScrollY;
    private int maxScrollX;
    private int maxScrollY;
    private int layerCount;
    /**
     * Tile layers read from the /b resource; the one at focusLayerIndex handles collisions and
     * tile edits, and the ones before it are drawn behind the entities with parallax.
     */
    private TileMap[] parallaxLayers;
    /**
     * Scenery entity arrays; script actor types 2, 3 and 4 pick npcs, platforms and followers by
     * index.
     */
    private Entity[] npcs;
    public Entity[] platforms;
    private Entity[] items;
    private Entity[] followers;
    private int[] spawnDelays;
    private Entity[] enemies;
    /**
     * Per-enemy patrol counter: 0 means chase, a positive value walks right and a negative one
     * left, counting toward zero and flipping to the opposite 40 when it gets there.
     */
    private int[] enemyCooldowns;
    /**
     * First enemy with flag 128; its health bar shows in the HUD once it is engaged, and op 15
     * compares its health to a threshold.
     */
    private Entity hudTarget;
    private int focusLayerIndex;
    private Entity[] blockers;
    /**
     * Upper turning point of each moving blocker; loadLevelData orders it so it is not below
     * startY, and updateFrame reverses the blocker between the two.
     */
    private int[] blockerMinY;
    /**
     * Message box fill colours, indexed by subType when the anchor has the player's type.
     */
    public static int[] messageColors;
    private Entity[] hazards;
    /**
     * Entity type ids compared against an entity's type to pick pickup handling, per-character
     * rules and kill scores.
     */
    public static int healthPickupType;
    public static int switchType;
    public static int eliotType;
    public static int collectibleType;
    public static int finishType;
    public static int pointsTypeA;
    public static int pointsTypeB;
    public static int pointsTypeC;
    public static int pointsTypeD;
    public static int pointsTypeE;
    public static int characterType;
    public static int bossLevel;
    /**
     * Levels counted by countSpareLives; each one whose star byte has bit 8 costs one spare.
     */
    public static byte[] unlockedLevels;
    /**
     * Bonus mode data: actor types for the enemy pool, a wave schedule of enemy indexes with -1
     * closing each wave, and tile-coordinate pairs cycled as start points.
     */
    public static byte[] bonusEnemyActors;
    public static byte[] spawnSchedule;
    public static byte[] spawnPositions;
    /**
     * Set by startJump when jump is pressed early in a rise; at the apex updateActorAi turns the
     * queued attack into a jump-attack restart.
     */
    public boolean attackQueued;
    public boolean jumpQueued;
    /**
     * Horizontal drift kept while airborne with no direction key held: plus or minus moveSpeed
     * after a diagonal jump, 0 after other moves.
     */
    private int pendingJump;
    /**
     * Special energy in 64ths of a unit: maxCoins is coinsTotal times 64, coinsCollected regains
     * one per unfrozen tick up to it, and a special attack costs 320, five units.
     */
    private int maxCoins;
    private int coinsCollected;
    /**
     * Endless wave mode: loadLevel empties scenery and scripts and fills enemies from
     * bonusEnemyActors, and finishLevel records the score instead of progressing.
     */
    public static boolean inBonusMode;
    public static Entity secondaryPlayer;
    public Entity companion;
    /**
     * Ticks left of the current special (100 companion, 80 freeze, 20 spin); updateFrame ends the
     * effect when it reaches 0 and render uses it to blink the companion.
     */
    public static int specialTimer;
    /**
     * Horizontal walls in pixels set by setScrollLimits, -1 for none; updateFrame pushes the
     * player back inside them and, when lockScroll is set, keeps the camera edge on them.
     */
    private int scrollHintMin = -1;
    private int scrollHintMax = -1;
    private boolean lockScroll;
    /**
     * Wait conditions for the suspended activeScript: awaitedInput is a key bit, pendingKill an
     * enemy index, autoWalkTile a tile column to walk to and killsLeft a kill count; each is -1
     * when unused.
     */
    private int awaitedInput = -1;
    private int pendingKill = -1;
    private int autoWalkTile = -1;
    private int killsLeft = -1;
    /**
     * Letterbox bar height in pixels, moving one pixel per tick toward hudBarTarget, which op 53
     * sets.
     */
    private int hudBarHeight;
    private int hudBarTarget;
    private int messageWidth;
    /**
     * Ticks the message box stays up; render counts it down.
     */
    private int messageTimer;
    private Entity messageAnchor;
    private String[] messageLines;
    private boolean waveSpawning;
    /**
     * Op 9 sets a tick count and a script id; each advanceCountdown call (op 10 or a subType 2
     * collectible) lowers the count and runs the script when it hits zero.
     */
    private int countdownTicks;
    private int countdownScript;
    private int awaitedScript = -1;
    /**
     * Script to run once hudTarget's health drops below bossHealthThreshold; op 15 sets both, and
     * the id returns to -1 after it runs.
     */
    private int bossHealthScript = -1;
    private int bossHealthThreshold;
    /**
     * Chosen character 0-4; it sets the player's subType and look and picks the special attack.
     */
    public static int startPlayerIndex;
    public static Entity player;
    public static boolean altVariant;
    public static int currentLevel;
    public static int maxUnlocked;
    /**
     * One bit per level, set or cleared by op 13; loadLevel sets altVariant from the current
     * level's bit, which op 54 tests.
     */
    public static int levelFlags;
    /**
     * One bit per character index, set when that character loses a level; cleared when the boss
     * level is won.
     */
    public static int collectedMask;
    /**
     * Per-level bits: 1, 2 and 4 for the first three collectible items taken, and 8 when
     * finishLevel saw the level's last finish-type platform out of action 0.
     */
    public static byte[] starFlags;
    /**
     * Two bytes per level L, at 2L-2 and 2L-1, set to 5 by the finish platform and by the first
     * collectible item; allStarsCollected needs both for levels 1 to 5.
     */
    public static byte[] levelProgress; // level progress
    public static boolean bonusModeUnlocked;
    /**
     * Count of completed runs; loadLevelData adds it to every story enemy's health.
     */
    public static byte loopCounter;
    /**
     * Player maximum health, raised by one with each subType 0 collectible.
     */
    public static int maxLives;
    public static int coinsTotal;
    public int actorCount;
    /**
     * Projectiles created by spawnActor, in creation order; updateFrame steps them, render paints
     * them and checkAttacks tests them against targets.
     */
    public Entity[] actors = new Entity[25];
    /**
     * Vertical speed per jump tick: the first eight entries rise 53 pixels in total, index 8 is
     * the first falling value and the last, 8, holds as the fall speed.
     */
    public static final int[] jumpVelocities = {-9, -9, -8, -8, -7, -6, -4, -2, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Points earned this level by kills, pickups and op 19; resetWorld zeroes them.
     */
    public static int killScore;
    public static int pickupScore;
    public static int scriptScore;
    /**
     * Drawing switches: hideScenery skips platforms and npcs and hideEnemies skips enemies;
     * playerInvulnerable makes hitActor ignore hits on the player.
     */
    public static boolean hideScenery;
    public static boolean hideEnemies;
    public static boolean playerInvulnerable;
    /**
     * True for the tick in which the special key (bit 128) was pressed while the player could act.
     */
    public static boolean specialPressed;
    private int shakeTicks;
    /**
     * Camera shake as x,y byte pairs; shakeTicks starts at the pair count and render applies one
     * pair per frame from the last to the first.
     */
    public static byte[] shakeOffsets;
    /**
     * Frame of the last boss special, shared by all bosses to space their specials.
     */
    private int lastHitTime;
    /**
     * stunTicks is a boss pause length and nextThinkTick the ticks until the next pause roll; both
     * are shared by all bosses.
     */
    private int stunTicks;
    private int nextThinkTick;
    /**
     * Latch so a switch item hurts and bounces the player once per contact; cleared when the
     * player no longer overlaps it.
     */
    private boolean switchHeld;
    /**
     * Ground attack actions picked at random by handleInput.
     */
    private static int[] attackPattern = {4, 15, 5, 16};
    /**
     * Half-size in pixels of the square around the player in which character 1's special freezes
     * enemies.
     */
    private static final int attackRange = TileMap.tileSize * 8;
    private boolean flashHud;
    private int lastShownScore;
    private String scoreText;
    /**
     * Read position in spawnSchedule and in spawnPositions, the latter stepping by two, for the
     * next bonus wave.
     */
    private int spawnReadIndex;
    private int spawnPosIndex;
    private int waveNumber;
    
    /**
     * Creates a projectile copied from effectTemplate, links it to its owner both ways
     * (owner.child and slot.owner) and registers it in actors so updateFrame steps it and render
     * paints it. offsetX/offsetY are stored as startX/startY and speed as its travel speed;
     * visible marks it persistent and active from the start. owner.child is overwritten by each
     * call, so a subType 3 owner keeps the second of its two.
     */
    public final Entity spawnActor(Entity owner, int offsetX, int offsetY, int speed, boolean visible, int animIndex) {
        Entity slot;
        (slot = new Entity(effectTemplate)).animation = animIndex;
        owner.child = slot;
        slot.owner = owner;
        slot.init();
        slot.setAction(animIndex, false);
        slot.update();
        slot.fitBodyToImage();
        slot.startX = (short)offsetX;
        slot.startY = (short)offsetY;
        slot.speed = speed;
        slot.persistent = visible;
        slot.returnToOwner();
        // Persistent projectiles are made active at once; the others stay as returnToOwner left
        // them.
        if (visible) {
            slot.active = true;
        }
        // actors is created with 25 slots, and each call takes the next one.
        actors[actorCount++] = slot;
        return slot;
    }

    /**
     * Plays src's animation in the first free slot of the four-entity effect pool, a slot being
     * free while its currentAction is -1; with all four busy the effect is dropped.
     */
    public final void playEffectAt(Entity src) {
        for (int index = 0; index < effectSlots.length; index++) {
            Entity slot;
            if ((slot = effectSlots[index]).currentAction == -1) {
                slot.setAction(src.animation, false);
                slot.active = true;
                slot.worldX = src.worldX;
                slot.worldY = src.worldY;
                return;
            }
        }
    }
    
    public GameWorld(ResourceManager mgr) {
        this.gameCanvas = mgr;
    }
    
    /**
     * Stops every script by zeroing its position, countdown and pass count, pauses the world,
     * places the camera near the player and clears the per-level score parts.
     */
    public final void resetWorld() {
        for (int index = 0; index < scripts.length; index++) {
            short[] script;
            (script = scripts[index])[0] = 0;
            script[1] = 0;
            script[2] = 0;
        }
        paused = true;
        // The camera starts 20 pixels up and left of the player-plus-offset point; updateFrame
        // then eases it toward its target.
        scrollX = player.worldX + cameraOffsetX - 20;
        scrollY = player.worldY + cameraOffsetY - 20;
        lastFrameTime = System.currentTimeMillis();
        pickupScore = 0;
        scriptScore = 0;
        killScore = 0;
        specialTimer = 0;
    }
    
    /**
     * Ends the level and picks the follow-up screen, the save and the run progress from the
     * outcome, then sets levelOver so updateFrame returns true. In bonus mode it passes the bonus
     * score to insertScore, restores the story score and shows the bonus end screen instead.
     */
    public final void finishLevel(boolean success) {
        // Screen code for showLevelResult; 27 unless a case below picks 31, 26, 25 or 28.
        int resultScreen = 27;
        boolean isEliot = player.type == eliotType;
        if (inBonusMode) {
            gameCanvas.insertScore(ResourceManager.score, true);
            ResourceManager.score = ResourceManager.storyScore;
            levelOver = true;
            gameCanvas.showBonusOver();
            return;
        }
        boolean gameOver = false;
        // A win on the boss level clears collectedMask and uses screen 31; a win on the newest
        // level unlocks the next, e.g. winning level 2 with maxUnlocked 2 sets it to 3.
        if (success) {
            if (currentLevel == bossLevel) {
                collectedMask = 0;
                resultScreen = 31;
            } else if (currentLevel >= maxUnlocked) {
                maxUnlocked = currentLevel + 1;
            }
        } else if (currentLevel == 6) {
            gameOver = true;
        } else if (!isEliot) {
            resultScreen = 26;
            int livesLeft = 0;
            for (int index = 0; index < 5; index++) {
                if (ResourceManager.levelState(index) == 0) {
                    livesLeft++;
                }
            }
            if (livesLeft <= 1) {
                gameOver = true;
            } else {
                collectedMask |= 1 << startPlayerIndex;
            }
        } else {
            resultScreen = 25;
        }
        int platformCount;
        // If the level's last platform is the finish type and has left action 0, bit 8 is set for
        // this level and its first progress byte (2L-2) becomes 5.
        if ((platformCount = platforms.length) > 0 && platforms[platformCount - 1].type == finishType && platforms[platformCount - 1].currentAction != 0) {
            starFlags[currentLevel] |= 8;
            levelProgress[currentLevel + currentLevel - 2] = 5;
        }
        if (gameOver) {
            gameCanvas.saveState();
            gameCanvas.showGameOver();
        } else if (currentLevel == 6) {
            gameCanvas.insertScore(ResourceManager.score, false);
            boolean allStars = allStarsCollected();
            resetGame();
            loopCounter++;
            gameCanvas.saveState();
            gameCanvas.showVictory(allStars);
        } else if (currentLevel == bossLevel) {
            gameCanvas.saveState();
            gameCanvas.showLevelResult(resultScreen);
        } else {
            // In demo mode any unlock past level 1 is cut back to 1 and demoTriggered is set.
            if (ResourceManager.demoMode && maxUnlocked > 1) {
                maxUnlocked = 1;
                ResourceManager.demoTriggered = true;
            }
            // Screen 28 is used on level 0 or when isStageOpen is false for the previous stage.
            if (currentLevel == 0 || !ResourceManager.isStageOpen(currentLevel - 1)) {
                resultScreen = 28;
            }
            gameCanvas.saveState();
            gameCanvas.showLevelResult(resultScreen);
        }
        levelOver = true;
    }
    
    /**
     * True only when both progress bytes of each of the first five pairs (indices 0-9) equal 5;
     * e.g. nine 5s followed by a 0 fail on the last pair.
     */
    public static final boolean allStarsCollected() {
        for (int index = 0; index < 5; index++) {
            int itemIndex = index + index;
            byte itemA = levelProgress[itemIndex];
            byte itemB = levelProgress[itemIndex + 1];
            if (itemA != 5 || itemB != 5) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts from 3 once maxUnlocked is above 5, else 6, and subtracts one per listed level whose
     * star byte has bit 8; e.g. maxUnlocked 3 with two such levels gives 4.
     */
    public static final int countSpareLives() {
        int lives = maxUnlocked > 5 ? 3 : 6;
        for (int index = 0; index < unlockedLevels.length; index++) {
            byte level = unlockedLevels[index];
            if ((starFlags[level] & 8) != 0) {
                lives--;
            }
        }
        return lives;
    }
    
    /**
     * Subtracts one from collectibleCount for each of bits 1 and 2 set in any level's star byte;
     * e.g. 10 with one level holding both bits and another holding bit 1 gives 7.
     */
    public static final int computeRemainingBonus() {
        int bonus = ResourceManager.collectibleCount;
        for (int index = 0; index < starFlags.length; index++) {
            int state;
            if (((state = starFlags[index] & 3) & 1) != 0) {
                bonus--;
            }
            if ((state & 2) != 0) {
                bonus--;
            }
        }
        return bonus;
    }
    
    /**
     * Resumes the simulation and clears held keys, so a key held across the pause is not acted on;
     * disableInput pauses with the same clear.
     */
    public final void enableInput() {
        inputMask = 0;
        paused = false;
    }
    
    public final void disableInput() {
        inputMask = 0;
        paused = true;
    }
    
    /**
     * Key -4 is checked before the pause and lock test, so it can skip a skippable script or
     * confirm a bonus wave message even while input is blocked.
     */
    public final void onKeyPressed(int key) {
        if (key == -4) {
            if (skippableScript != -1) {
                skipRequested = true;
            }
            if (inBonusMode && confirmPending) {
                confirmPending = false;
                waveSpawning = false;
                advanceWave();
            }
        }
        if (paused || scriptLocked) {
            return;
        }
        // A disabled or unmapped key gives 0; a key matching the bit op 46 waits for resumes that
        // script.
        pendingInput = keyToBit(key);
        if (awaitedInput == pendingInput) {
            activeScript = -1;
            awaitedInput = -1;
        }
        inputMask |= pendingInput;
    }
    
    /**
     * Clears only the bit this key maps to now; keys released while paused or locked stay set
     * until enableInput, disableInput or a script op clears the mask.
     */
    public final void onKeyReleased(int key) {
        if (paused || scriptLocked) {
            return;
        }
        int keyBit = keyToBit(key);
        inputMask &= ~keyBit;
    }
    
    /**
     * Draws one frame unless paused: parallax layers up to the focus layer, then entities back to
     * front, the HUD strip, letterbox bars, the message box and prompts. World positions become
     * screen positions by subtracting the camera's top-left corner, which is the scroll centre
     * minus half the view.
     */
    public final void render() {
        if (paused) {
            return;
        }
        int cameraY;
        int cameraX = scrollX - (viewWidth >> 1);
        cameraY = scrollY - (viewHeight >> 1);
        // Clears any translation and moves the origin down by hudOffsetY so world drawing starts
        // under the HUD strip.
        screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY() + hudOffsetY);
        
        // Each shake frame uses the pair at shakeTicks, read from the last pair down to the first.
        if (shakeTicks > 0) {
            shakeTicks--;
            cameraX += shakeOffsets[shakeTicks + shakeTicks];
            cameraY += shakeOffsets[shakeTicks + shakeTicks + 1];
        }
        
        for (int index = 0; index <= focusLayerIndex; index++) {
            int adjOffX;
            int adjOffY;
            // Example: cameraX 400 with factor 5 and origin 0 draws the layer at offset 200.
            adjOffX = cameraX * parallaxLayers[index].scrollFactorX / 10 - parallaxLayers[index].originX;
            adjOffY = cameraY * parallaxLayers[index].scrollFactorY / 10 - parallaxLayers[index].originY;
            parallaxLayers[index].draw(adjOffX, adjOffY);
        }
        screenGraphics.setClip(0, 0, viewWidth, viewHeight);
        if (!hideScenery) {
            Entity.drawAll(platforms, -cameraX, -cameraY, 2);
        }
        
        Entity.drawAll(hazards, -cameraX, -cameraY, 0);
        if (!hideEnemies) {
            Entity.drawAll(enemies, -cameraX, -cameraY, 1);
        }
        Entity.drawAll(blockers, -cameraX, -cameraY, 0);
        
        // Projectiles are painted after enemies and before the companion and player, which end up
        // on top of them.
        for (int index = 0; index < actorCount; index++) {
            actors[index].paintAt(-cameraX, -cameraY);
        }
        
        // The companion is drawn every frame while specialTimer is 9 to 91 and only on even values
        // otherwise, so it blinks in the first and last eight ticks of its 100-tick run.
        if (companion != null && companion.active && (specialTimer > 8 && specialTimer < 92 || (specialTimer & 1) == 0)) {
            companion.paintAt(-cameraX, -cameraY);
        }
        
        player.paintAt(-cameraX, -cameraY);
        
        // While the marker's action runs it is moved onto targetActor, if set, halfway between its
        // worldY and bottom, with a random jitter of -7 to +8 pixels on each axis.
        if (targetMarker.currentAction != -1) {
            if (targetActor != null) {
                targetMarker.worldX = targetActor.worldX;
                targetMarker.worldY = (targetActor.worldY + targetActor.getBottom()) >> 1;
                targetMarker.worldX += (random.nextInt() & 15) - 7;
                targetMarker.worldY += (random.nextInt() & 15) - 7;
            }
            targetMarker.paintAt(-cameraX, -cameraY);
        }
        Entity.drawAll(effectSlots, -cameraX, -cameraY, 0);
        Entity.drawAll(items, -cameraX, -cameraY, 0);
        
        // npcs and followers are drawn last among the world entities, over the player and effects.
        screenGraphics.setClip(0, 0, viewWidth, viewHeight);
        if (!hideScenery) {
            Entity.drawAll(npcs, -cameraX, -cameraY, 2);
        }
            
        Entity.drawAll(followers, -cameraX, -cameraY, 0);
        
        // drawHud draws at the untranslated origin, so the translation and clip are restored
        // afterwards for the overlays.
        drawHud();
        screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY() + hudOffsetY);
        screenGraphics.setClip(0, 0, viewWidth, viewHeight);
        
        // Letterbox bars cover the top and bottom edges, with a white line on their inner side.
        if (hudBarHeight != 0) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, viewWidth, hudBarHeight);
            screenGraphics.fillRect(0, viewHeight - hudBarHeight, viewWidth, hudBarHeight);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(0, hudBarHeight, viewWidth, hudBarHeight);
            screenGraphics.drawLine(0, viewHeight - hudBarHeight, viewWidth, viewHeight - hudBarHeight);
        }
        
        if (messageTimer > 0) {
            messageTimer--;
            int fontHeight = GMIDlet.getFontHeight(0);
            // Box height is the line count times the font height plus 6, e.g. three lines of 12
            // pixels give 42.
            int msgHeight = messageLines.length * fontHeight + 6;
            int anchorX = messageAnchor != null ? messageAnchor.worldX - cameraX : halfViewWidth;
            // An anchored box is centred over the anchor with its bottom 55 pixels above the
            // anchor's position; an unanchored one is centred in the view.
            int anchorY = messageAnchor != null ? messageAnchor.worldY - cameraY - 55 - msgHeight : halfViewHeight - (msgHeight >> 1);
            int boxX = anchorX - (messageWidth >> 1);
            // The box is clamped horizontally inside the view and kept at least 20 pixels from the
            // top.
            if (boxX > viewWidth - messageWidth) {
                boxX = viewWidth - messageWidth;
            }
            if (boxX < 0) {
                boxX = 0;
            }
            if (anchorY < 20) {
                anchorY = 20;
            }
            
            // Player-typed anchors use their subType's colour; every other box gets a black fill.
            screenGraphics.setColor(messageAnchor != null && messageAnchor.type == player.type ? messageColors[messageAnchor.subType] : 0);
            screenGraphics.fillRect(boxX, anchorY, messageWidth, msgHeight);
            screenGraphics.setColor(3551021);
            screenGraphics.drawRect(boxX, anchorY, messageWidth - 1, msgHeight - 1);
            screenGraphics.drawRect(boxX + 1, anchorY + 1, messageWidth - 2, msgHeight - 2);
            screenGraphics.setColor(13087385);
            screenGraphics.drawRect(boxX, anchorY, messageWidth - 2, msgHeight - 2);
            // Text starts 3 pixels in and 5 down from the box corner; showMessage wraps to the
            // width minus 7 to leave room for this padding.
            boxX += 3;
            anchorY += 5;
            for (int lineIndex = 0; lineIndex < messageLines.length; lineIndex++) {
                GMIDlet.drawString(0, messageLines[lineIndex], boxX, anchorY, Graphics.TOP | Graphics.LEFT);
                anchorY += fontHeight;
            }
            // In bonus mode a wave message that times out starts the wave as if key -4 had been
            // pressed.
            if (inBonusMode && messageTimer == 0 && confirmPending) {
                waveSpawning = false;
                confirmPending = false;
                advanceWave();
            }
        }
        // Prompt text shown while a skip or a confirmation is possible.
        if (skippableScript != -1 || confirmPending) {
            GMIDlet.drawString(1, ResourceManager.texts[41], viewWidth - 1, viewHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
        GMIDlet.drawImage(26, 2, viewHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
    }
    
    /**
     * Builds the level from resources: the /l stream gives the header, npcs, player and, outside
     * bonus mode, the rest through loadLevelData; the /b stream gives the tile layers and the /bg
     * stream the tile image. Progress is reported in six steps, and the method ends with the world
     * unpaused but scriptLocked set, so play starts from updateFrame. Any exception is printed and
     * the remaining steps are skipped.
     */
    public final void loadLevel() {
        try {
            SoundPlayer.stopSound();
            instance = this;
            gameCanvas.render();
            // The projectile prototype and secondaryPlayer are built only when missing, the effect
            // pool on every load.
            if (effectTemplate == null) {
                effectTemplate = new Entity(ResourceManager.effectTemplateId);
                effectTemplate.fitBodyToImage();
                effectTemplate.setAction(0, false);
            }
            for (int index = 0; index < effectSlots.length; index++) {
                effectSlots[index] = new Entity(ResourceManager.effectSlotTemplateId);
            }
            if (secondaryPlayer == null) {
                secondaryPlayer = new Entity(ResourceManager.secondaryPlayerId);
                secondaryPlayer.setAction(0, false);
            }
            // altVariant is this level's bit of levelFlags, e.g. level 3 with levelFlags 8 gives
            // true.
            altVariant = (levelFlags & 1 << currentLevel) != 0;
            DataInputStream levelStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/l").append(currentLevel).toString()));
            int tileSetId;
            gameCanvas.setProgress(0, 6);
            // Header: tile set id, tile sheet variant and focus layer index as bytes, then tagged
            // script ids.
            tileSetId = levelStream.readByte();
            byte tileSheetVariantId = levelStream.readByte();
            focusLayerIndex = levelStream.readByte();
            // Each entry is a tag byte (0 start, 1 win, 2 lose) followed by the script id byte.
            int scriptCount = levelStream.readShort();
            while (--scriptCount >= 0) {
                switch (levelStream.readByte()) {
                    case 0:
                        startScriptId = levelStream.readByte();
                        break;
                    case 1:
                        winScriptId = levelStream.readByte();
                        break;
                    case 2:
                        loseScriptId = levelStream.readByte();
                        break;
                }
            }
            gameCanvas.setProgress(1, 6);
            npcs = new Entity[levelStream.readShort()];
            for (int index = 0; index < npcs.length; index++) {
                Entity npc;
                (npc = new Entity()).read(levelStream, false);
                npcs[index] = npc;
            }
            gameCanvas.setProgress(2, 6);
            // Special energy starts full; e.g. coinsTotal 7 gives 448, enough for one 320 special.
            coinsCollected = maxCoins = coinsTotal * 64;
            levelStream.readShort();
            // The player record follows a skipped short; it takes the chosen character's subType
            // and look, starts idle facing right, and gets maxLives as health.
            player = readActor(levelStream);
            player.subType = startPlayerIndex;
            player.setLook(startPlayerIndex);
            player.state = 0;
            player.setAction(1, false);
            player.facing = 1;
            player.health = player.maxHealth = maxLives;
            // A characterType player gets its projectile or companion set up the same way enemies
            // do.
            setupSpawnedActor(player);
            targetMarker = new Entity(ResourceManager.targetMarkerId);
            gameCanvas.setProgress(3, 6);
            // Bonus mode has no scenery or scripts: the camera is walled to tiles 3-23 and locked,
            // enemies come from bonusEnemyActors without respawning, and the intro message holds
            // waveSpawning until it is confirmed or times out.
            if (inBonusMode) {
                setScrollLimits(3, 23, true);
                startScriptId = -1;
                Entity[] emptyEntities = new Entity[0];
                hazards = emptyEntities;
                platforms = emptyEntities;
                followers = emptyEntities;
                items = emptyEntities;
                blockers = emptyEntities;
                scripts = new short[0][];
                enemies = new Entity[bonusEnemyActors.length];
                for (int index = 0; index < enemies.length; index++) {
                    Entity enemy = ResourceManager.createActor(bonusEnemyActors[index]);
                    checkSpecialActor(enemy);
                    enemy.respawns = false;
                    enemy.setLook(-1);
                    enemies[index] = enemy;
                }
                showMessage(null, ResourceManager.textTable[0][29], 140, 60);
                confirmPending = true;
                waveSpawning = true;
            } else {
                loadLevelData(levelStream);
            }
            
            levelStream.close();
            gameCanvas.setProgress(4, 6);
            // Patrol counters are sized once enemies exist, in both modes.
            enemyCooldowns = new int[enemies.length];
            // The view size is copied from ResourceManager here, after the player and enemies were
            // read.
            viewWidth = ResourceManager.screenWidth;
            viewHeight = ResourceManager.screenHeight;
            halfViewWidth = viewWidth >> 1;
            halfViewHeight = viewHeight >> 1;
            // Each layer is read, given a view-sized buffer and initialised; layer 0 names the
            // tile sheet used for all layers.
            DataInputStream tileStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/b").append(tileSetId).toString()));
            layerCount = tileStream.readByte();
            parallaxLayers = new TileMap[layerCount];
            for (int index = 0; index < layerCount; index++) {
                parallaxLayers[index] = new TileMap(viewWidth, viewHeight);
                parallaxLayers[index].load(tileStream);
                parallaxLayers[index].ensureBuffer(viewWidth, viewHeight);
                parallaxLayers[index].init(0, 0, 1, 1);
            }
            tileStream.close();
            gameCanvas.setProgress(5, 6);
            tileSheetId = parallaxLayers[0].tileSheetId;
            tileSheetVariant = tileSheetVariantId;
            GMIDlet.images[4] = null;
            DataInputStream bgStream;
            GMIDlet.loadImage(
                    bgStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/bg").append(tileSheetId).toString())), 
                    GMIDlet.images,
                    GMIDlet.imageData,
                    4,
                    tileSheetVariant,
                    false
                    );
            bgStream.close();
            TileMap.tileImage = GMIDlet.images[4];
            // tilesPerRow is the sheet width divided by tileSize, e.g. 160 pixels of 16-pixel
            // tiles gives 10.
            TileMap.tilesPerRow = TileMap.tileImage.getWidth() / TileMap.tileSize;
            gameCanvas.setProgress(6, 6);
            // npcs are initialised only after the tile image is loaded.
            for (int index = 0; index < npcs.length; index++) {
                Entity npc;
                (npc = npcs[index]).init();
                npc.setLook(-1);
                npc.resetToStart();
            }
            // resetWorld pauses and enableInput unpauses, so the world is live but locked:
            // scriptLocked blocks keys and started stays false until updateFrame's third call.
            resetWorld();
            enableInput();
            gameCanvas.render();
            frameCount = 0;
            started = false;
            scriptLocked = true;
            // Camera centre limits keep the view inside the focus layer.
            minScrollX = viewWidth >> 1;
            minScrollY = viewHeight >> 1;
            maxScrollX = parallaxLayers[focusLayerIndex].pixelWidth - (viewWidth >> 1);
            maxScrollY = parallaxLayers[focusLayerIndex].pixelHeight - (viewHeight >> 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Gives characterType actors their extras by subType: 0 one projectile, 2 an inactive clone
     * kept as the companion (only while none exists), 3 a pair of projectiles to either side with
     * opposite speeds. Other types and subtypes get nothing.
     */
    private void setupSpawnedActor(Entity actor) {
        if (actor.type != characterType) {
            return;
        }
        switch (actor.subType) {
            case 0: {
                spawnActor(actor, -18, -24, 8, false, 2);
                break;
            }
            case 2:
                if (companion == null) {
                    Entity clone;
                    (clone = new Entity(actor)).init();
                    clone.subType = 2;
                    clone.active = false;
                    clone.fitBodyToImage();
                    clone.state = 0;
                    companion = clone;
                    return;
                }
                break;
            case 3: {
                Entity rivalLeft = spawnActor(actor, -15, -22, 8, false, 3);
                Entity rivalRight = spawnActor(actor, 15, -22, -8, false, 3);
                if (primaryRival == null) {
                    primaryRival = rivalLeft;
                    secondaryRival = rivalRight;
                }
                break;
            }
            default:
                break;
        }
    }
    
    /**
     * Flag 128 makes the first such actor the HUD boss target; flag 64 gives the actor a
     * projectile, which updateEnemy's ranged attack uses.
     */
    private void checkSpecialActor(Entity actor) {
        if ((actor.flags & 128) != 0 && hudTarget == null) {
            hudTarget = actor;
        }
        if ((actor.flags & 64) != 0) {
            spawnActor(actor, -6, -30, 8, false, 1);
        }
    }
    
    /**
     * Reads the rest of a story level in this order: enemies, items, moving blockers, hazards,
     * platforms, followers and scripts, each led by a short count.
     */
    private void loadLevelData(DataInputStream in) throws IOException {
        short count = in.readShort();
        enemies = new Entity[count];
        hudTarget = null;
        for (int index = 0; index < count; index++) {
            Entity actor = readActor(in);
            enemies[index] = actor;
            // Each completed run adds loopCounter to enemy health, e.g. health 3 on the second run
            // (loopCounter 1) becomes 4.
            actor.health = actor.health + loopCounter;
            actor.maxHealth += loopCounter;
            actor.setLook(actor.subType);
            checkSpecialActor(actor);
            setupSpawnedActor(actor);
        }
        short itemCount = in.readShort();
        items = new Entity[itemCount];
        spawnDelays = new int[itemCount];
        for (int index = 0; index < itemCount; index++) {
            Entity item;
            (item = new Entity()).read(in, true);
            item.init();
            item.setLook(-1);
            item.resetToStart();
            item.setAction(0, false);
            items[index] = item;
            spawnDelays[index] = -1;
            // The first three items, when collectibles, start hidden if their star bit for this
            // level is already set, so each can be taken once per save.
            if (index < 3 && item.type == collectibleType) {
                item.active = (starFlags[currentLevel] & 1 << index) == 0;
            }
        }
        short blockerCount = in.readShort();
        blockers = new Entity[blockerCount];
        blockerMinY = new int[blockerCount];
        for (int index = 0; index < blockers.length; index++) {
            // A blocker record is its turning row in tiles, a moving flag, a speed, a skipped
            // short, then the entity.
            blockerMinY[index] = (short)(in.readShort() * TileMap.tileSize);
            boolean moving = in.readBoolean();
            byte speed = in.readByte();
            in.readShort();
            Entity blocker;
            (blocker = new Entity()).read(in, true);
            blocker.fitBodyToImage();
            blocker.init();
            blocker.active = true;
            blocker.setLook(-1);
            blocker.resetToStart();
            blocker.prevY = blocker.worldY;
            blocker.setAction(0, false);
            blocker.moveSpeed = speed;
            // The two turning points are ordered so startY is the lower one; e.g. start 32 and
            // turn 96 swap to start 96 and turn 32.
            if (blocker.startY < blockerMinY[index]) {
                int savedY = blocker.startY;
                blocker.startY = (short) blockerMinY[index];
                blockerMinY[index] = savedY;
            }
            // Only engaged blockers move in updateFrame; op 11 can start a still one.
            blocker.engaged = moving;
            blockers[index] = blocker;
        }
        short hazardCount = in.readShort();
        hazards = new Entity[hazardCount];
        for (int index = 0; index < hazards.length; index++) {
            Entity hazard = new Entity();
            // Hazard records carry a shot speed and link id before the entity; each hazard gets
            // one projectile that op 47 launches.
            byte shotSpeed = in.readByte();
            byte linkValue = in.readByte();
            in.readShort();
            hazard.read(in, true);
            hazard.init();
            hazard.setLook(-1);
            hazard.resetToStart();
            hazards[index] = hazard;
            Entity spawned = spawnActor(hazards[index], -8, -11, shotSpeed, false, 0);
            spawned.linkId = linkValue;
            spawned.ownerId = linkValue;
        }
        platforms = new Entity[in.readShort()];
        for (int index = 0; index < platforms.length; index++) {
            Entity platform;
            (platform = new Entity()).read(in, false);
            platforms[index] = platform;
            platform.init();
            platform.setLook(-1);
            platform.resetToStart();
            // The last platform, if it is the finish type, shows action 2 when this level's bit 8
            // is already set.
            if (platform.type == finishType && index == platforms.length - 1) {
                platform.setAction((starFlags[currentLevel] & 8) == 0 ? 0 : 2, false);
            }
        }
        followers = new Entity[in.readShort()];
        for (int index = 0; index < followers.length; index++) {
            Entity follower;
            (follower = new Entity()).read(in, false);
            follower.init();
            follower.setLook(-1);
            follower.resetToStart();
            followers[index] = follower;
        }
        // read level scripts
        scripts = new short[in.readShort()][];
        for (int index = 0; index < scripts.length; index++) {
            // The stored count is in bytes, so it is halved into shorts and placed from slot 5,
            // after the five runtime slots; e.g. 20 bytes give an array of 15.
            short[] script = new short[in.readShort() / 2 + 5];
            for (int slot = 5; slot < script.length; slot++) {
                script[slot] = in.readShort();
            }
            scripts[index] = script;
        }
    }
    
    /**
     * Reads an actor record: a type byte for createActor, start column and row in tiles, then
     * tagged properties where tags 0-3 set subType, respawns, flags and active, and tags 5-11 are
     * read and dropped.
     */
    private Entity readActor(DataInputStream in) throws IOException {
        Entity actor;
        (actor = ResourceManager.createActor(in.readByte())).startX = (short)(in.readShort() * TileMap.tileSize);
        actor.startY = (short)(in.readShort() * TileMap.tileSize);
        int count = in.readShort();
        while (--count >= 0) {
            switch (in.readByte()) {
                case 0:
                    actor.subType = in.readByte();
                    break;
                case 1:
                    actor.respawns = in.readBoolean();
                    break;
                case 2:
                    actor.flags = in.readShort();
                    break;
                case 3:
                    actor.active = in.readBoolean();
                    break;
                case 5:
                    in.readByte();
                    break;
                case 6:
                    in.readByte();
                    break;
                case 7:
                    in.readByte();
                    break;
                case 8:
                    in.readByte();
                    break;
                case 9:
                    in.readByte();
                    break;
                case 10:
                    in.readByte();
                    break;
                case 11:
                    in.readByte();
                    break;
            }
        }
        actor.resetToStart();
        return actor;
    }
    
    /**
     * Releases the level's entities and the tile image so they can be collected and clears the
     * instance reference; the static progress fields are kept.
     */
    public final void unloadLevel() {
        instance = null;
        player.release();
        player = null;
        targetMarker.release();
        targetMarker = null;
        effectTemplate.release();
        effectTemplate = null;
        releaseActors(enemies);
        enemies = null;
        releaseActors(items);
        items = null;
        releaseActors(npcs);
        npcs = null;
        releaseActors(platforms);
        platforms = null;
        releaseActors(followers);
        followers = null;
        if (secondaryPlayer != null) {
            secondaryPlayer.release();
        }
        secondaryPlayer = null;
        if (companion != null) {
            companion.release();
        }
        companion = null;
        if (targetMarker != null) {
            targetMarker.release();
        }
        targetMarker = null;
        if (effectTemplate != null) {
            effectTemplate.release();
        }
        effectTemplate = null;
        releaseActors(effectSlots);
        effectSlots = null;
        parallaxLayers = null;
        TileMap.tileImage = null;
        GMIDlet.images[4] = null;
        System.gc();
    }
    
    /**
     * Releases and nulls each non-null entry, leaving the array in place.
     */
    private void releaseActors(Entity[] actorList) {
        for (int index = 0; index < actorList.length; index++) {
            if (actorList[index] != null) {
                actorList[index].release();
                actorList[index] = null;
            }
        }
    }
    
    /**
     * Runs one game tick and paces it to at least 70 ms. Returns the levelOver flag, which
     * finishLevel sets to true to signal that the level is over.
     */
    public final boolean updateFrame() {
        // The level starts on the third call: frameCount is 0 after loadLevel and reaches 2 only
        // after two calls; then the locks lift, the start sound plays and the start script runs.
        if (!started && frameCount > 1) {
            started = true;
            scriptLocked = false;
            gameCanvas.setCurrentScreen(null);
            gameCanvas.render();
            SoundPlayer.playSound(1);
            if (startScriptId >= 0) {
                runScript(startScriptId, 0, 0);
            }
        }
        // lastFrameTime is stored, but the 70 ms pacing below measures from this local value.
        long currentTimeMillis = System.currentTimeMillis();
        lastFrameTime = currentTimeMillis;
        frameCount++;
        
        // The score is capped at seven digits.
        if (ResourceManager.score > 9999999) {
            ResourceManager.score = 9999999;
        }
        if (!paused) {
            if (hudBarTarget != hudBarHeight) {
                hudBarHeight += hudBarTarget > hudBarHeight ? 1 : -1;
            }
            // Once op 8's kill count reaches 0, whichever script is suspended resumes.
            if (killsLeft == 0 && activeScript != -1) {
                killsLeft = -1;
                activeScript = -1;
            }
            // Every script gets one step each tick, in index order, before any input or movement.
            for (int index = 0; index < scripts.length; index++) { // step scripts
                runScriptStep(index);
            }
            // A requested skip stops the skippable script and clears its message; if that script
            // has already finished, the skip state is dropped.
            if (skippableScript != -1) {
                if (isScriptRunning(scripts[skippableScript])) {
                    if (skipRequested) {
                        messageTimer = 0;
                        scripts[skippableScript][0] = 0;
                        skippableScript = -1;
                        skipRequested = false;
                    }
                } else {
                    skippableScript = -1;
                    skipRequested = false;
                }
            }
            // Moving blockers go up until they reach blockerMinY, then down to startY, at
            // moveSpeed pixels per tick.
            for (int index = 0; index < blockers.length; index++) {
                if (blockers[index].engaged) {
                    blockers[index].update(); // move platform
                    if (blockers[index].worldY <= blockerMinY[index]) {
                        blockers[index].velocityY = blockers[index].moveSpeed;
                    } else if (blockers[index].worldY >= blockers[index].startY) {
                        blockers[index].velocityY = -blockers[index].moveSpeed;
                    }
                }
            }

            // While waveSpawning is set, the player, enemies, projectiles and items are frozen;
            // only scripts, blockers, npcs, platforms and the camera advance.
            if (!waveSpawning) {
                // In bonus mode the next wave starts as soon as no enemy is active.
                if (inBonusMode) {
                    boolean allClear = true;
                    for (int index1 = 0; index1 < enemies.length; index1++) {
                        if (enemies[index1].active) {
                            allClear = false;
                            break;
                        }
                    }
                    if (allClear) {
                        advanceWave();
                    }
                }
                if (coinsCollected < maxCoins) {
                    coinsCollected++;
                }
                // Auto-walk sets the held direction toward autoWalkTile each tick, right (1) when
                // its column is greater, and stops and resumes the suspended script when the
                // player's column matches.
                if (autoWalkTile != -1) {
                    int playerTile;
                    if ((playerTile = player.worldX / TileMap.tileSize) == autoWalkTile) {
                        pendingInput = 0;
                        inputMask = 0;
                        autoWalkTile = -1;
                        activeScript = -1;
                    } else {
                        inputMask = pendingInput = autoWalkTile > playerTile ? 1 : 2;
                    }
                }
                specialPressed = false;
                // Input is ignored while the player is stunned, dying, a corpse, held by status 1
                // or in action 20.
                if (!player.stunned && !player.dying && !player.corpse) {
                    if (inputMask != 0 && !player.hasStatus(1) && player.currentAction != 20) {
                        if (pendingInput == 128) {
                            specialPressed = true;
                        }
                        handleInput();
                    }
                }
                // With no direction held, an airborne player keeps its jump drift, a grounded one
                // stops unless stunned, and walking falls back to idle.
                if ((inputMask & 2) == 0 && (inputMask & 1) == 0) {
                    if (player.state == 2 || player.state == 3) {
                        player.velocityX = pendingJump;
                    } else if (!player.stunned) {
                        player.velocityX = 0;
                    }
                    if (player.state == 1) {
                        player.state = 0;
                        player.setAction(1, false);
                    }
                }
                updateActorAi(player);
                if (companion != null) {
                    companion.advanceFrame(false);
                }
                for (int index = 0; index < enemies.length; index++) {
                    updateActorAi(enemies[index]);
                    // Enemy decisions stop once the player is dying or dead, but their movement
                    // continues.
                    if (!player.corpse && !player.dying) {
                        updateEnemy(index);
                    }
                }
                // Followers are updated and then pinned to the player at their start offset.
                for (int index = 0; index < followers.length; index++) {
                    followers[index].update();
                    followers[index].worldX = player.worldX + followers[index].startX;
                    followers[index].worldY = player.worldY + followers[index].startY;
                }
                // Projectiles whose stepProjectile returns true spawn an effect and go back to
                // their owner.
                for (int index = 0; index < actorCount; index++) {
                    Entity actor;
                    if ((actor = actors[index]).stepProjectile()) {
                        playEffectAt(actor);
                        actor.returnToOwner();
                    }
                }
                for (int index = 0; index < effectSlots.length; index++) {
                    effectSlots[index].advanceFrame(false);
                }
                // When specialTimer runs out, the companion plays action 22, enemies drop status 3
                // and character 4 returns to idle.
                if (specialTimer > 0) {
                    if (secondaryPlayer != null) {
                        secondaryPlayer.advanceFrame(false);
                    }
                    if (--specialTimer == 0) {
                        if (companion != null) {
                            companion.setAction(22, false);
                        }
                        for (int index = 0; index < enemies.length; index++) {
                            enemies[index].clearStatus(3);
                        }
                        if (startPlayerIndex == 4) {
                            player.state = 0;
                            player.setAction(1, false);
                        }
                    }
                }
                // Combat and pickups come after movement; projectiles touching a tile with flag 1
                // on the focus layer are then stopped with an effect.
                checkAttacks();
                collectItems();
                targetMarker.update();
                parallaxLayers[focusLayerIndex].updateObjects(player, enemies, this);
                if (specialPressed && specialTimer == 0) {
                    handleSpecialAttack();
                }
                for (int index = 0; index < actorCount; index++) {
                    Entity actor;
                    if ((actor = actors[index]).inFlight && parallaxLayers[focusLayerIndex].hasFlagInArea(actor.getHitLeft(), actor.getHitTop(), actor.getHitRight(), actor.getHitBottom(), 1)) {
                        playEffectAt(actor); // actor hit wall
                        actor.returnToOwner();
                    }
                }
                // The player is pushed back inside the scroll walls, e.g. a left edge 4 pixels
                // past scrollHintMin moves 4 right.
                int shift;
                if (scrollHintMin != -1 && (shift = scrollHintMin - player.getLeft()) > 0) {
                    player.worldX += shift;
                }
                int shiftBack;
                if (scrollHintMax != -1 && (shiftBack = player.getRight() - scrollHintMax) > 0) {
                    player.worldX -= shiftBack;
                }
                // Once the boss health drops below the threshold the script runs, and only once.
                if (bossHealthScript != -1 && hudTarget.health < bossHealthThreshold) {
                    runScript(bossHealthScript, 0, 0);
                    bossHealthScript = -1;
                }
            }
            for (int index = 0; index < npcs.length; index++) {
                npcs[index].update();
            }
            for (int index = 0; index < platforms.length; index++) {
                platforms[index].update();
            }

            // find target scroll position
            if (followPlayerX) {
                if (player.type == eliotType) {
                    targetScrollX = player.worldX;
                } else {
                    // The camera leads the player by a quarter screen in the facing direction,
                    // except for the eliotType actor, which is kept centred.
                    targetScrollX = player.worldX + (player.facing == 1 ? viewWidth >> 2 : -viewWidth >> 2);
                }
            }
            
            // With lockScroll, the camera centre stays half a view inside the walls, so the screen
            // edge meets them.
            if (lockScroll) {
                if (scrollHintMin != -1) {
                    int limit = scrollHintMin + halfViewWidth;
                    if (targetScrollX < limit) {
                        targetScrollX = limit;
                    }
                }
                if (scrollHintMax != -1) {
                    int limit = scrollHintMax - halfViewWidth;
                    if (targetScrollX > limit) {
                        targetScrollX = limit;
                    }
                }
            }
            int scrollDelta;
            // The camera snaps when closer than maxScrollStep and otherwise moves by it, doubled
            // when more than half a view away; e.g. step 10, view 240 and a gap of 150 move 20,
            // while a gap of 7 snaps.
            if ((scrollDelta = targetScrollX - scrollX) != 0) {
                int absDelta;
                if ((absDelta = Math.abs(scrollDelta)) < maxScrollStep) {
                    scrollX = targetScrollX;
                } else {
                    int step = absDelta > viewWidth / 2 ? maxScrollStep * 2 : maxScrollStep;
                    if (scrollDelta > 0) {
                        scrollX += step;
                    } else {
                        scrollX -= step;
                    }
                }
                // Clamping happens only on ticks where the camera moves.
                if (scrollX < minScrollX) {
                    scrollX = minScrollX;
                } else if (scrollX > maxScrollX) {
                    scrollX = maxScrollX;
                }
            }
            if (followPlayerX) {
                // The vertical target is the player's position plus half of size[0].
                targetScrollY = player.worldY + (player.size[0] >> 1);
            }
            int scrollDeltaY;
            if ((scrollDeltaY = targetScrollY - scrollY) != 0) {
                int absDeltaY;
                if ((absDeltaY = Math.abs(scrollDeltaY)) < maxScrollStep) {
                    scrollY = targetScrollY;
                } else {
                    int stepY = absDeltaY > viewHeight / 2 ? maxScrollStep * 2 : maxScrollStep;
                    if (scrollDeltaY > 0) {
                        scrollY += stepY;
                    } else {
                        scrollY -= stepY;
                    }
                }
                if (scrollY < minScrollY) {
                    scrollY = minScrollY;
                }
                if (scrollY > maxScrollY) {
                    scrollY = maxScrollY;
                }
            }
            for (int layer = 0; layer < layerCount; layer++) {
                // Layer scroll factors are in tenths; a factor of 10 moves with the camera and 5
                // moves at half speed.
                int layerX = parallaxLayers[layer].scrollFactorX * (scrollX - viewWidth / 2) / 10;
                int layerY = parallaxLayers[layer].scrollFactorY * (scrollY - viewHeight / 2) / 10;
                parallaxLayers[layer].scrollTo(layerX, layerY);
            }
            // A player that has become a corpse ends the level as a loss.
            if (player.corpse) {
                finishLevel(false);
            }
            gameCanvas.render();
        }
        // Sleeps the rest of the 70 ms tick measured from this call's start, e.g. 25 ms of work
        // sleeps 45; an over-long tick only yields.
        long sleepTime;
        if ((sleepTime = currentTimeMillis + 70L - System.currentTimeMillis()) > 0L) {
            synchronized (this) {
                try {
                    wait(sleepTime);
                } catch (InterruptedException interrupted) {
                }
            }
        } else {
            Thread.yield();
        }
        return levelOver;
    }
    
    /**
     * Applies dx with wall collision, then dy through moveAndCollide; a true collision result
     * while falling returns the actor to idle, and in state 2 switches it to state 3 at jumpFrame
     * 8, the first falling speed.
     */
    private void moveActor(Entity actor, int dx, int dy) {
        if (dx != 0) {
            actor.worldX += dx;
            parallaxLayers[focusLayerIndex].resolveCollisions(actor);
        }
        actor.worldY += dy;
        boolean landed = parallaxLayers[focusLayerIndex].moveAndCollide(actor, dy < 0, dy > 0);
        if (actor.state == 3 && landed) {
            actor.state = 0;
            actor.setAction(1, false);
            actor.velocityX = 0;
        }
        if (actor.state == 2 && landed) {
            actor.state = 3;
            actor.jumpFrame = 8;
        }
    }
    
    /**
     * Per-tick physics and state machine shared by the player and enemies: respawn countdown, jump
     * arc, movement with collision, death to corpse, blocker landing, edge falling, end-of-action
     * transitions and the attack window.
     */
    private void updateActorAi(Entity actor) {
        // A corpse with a respawn timer comes back at its start, idle and active, when the timer
        // runs out.
        if (actor.corpse && actor.respawnTimer > 0) {
            if (--actor.respawnTimer == 0) {
                actor.corpse = false;
                actor.resetToStart();
                actor.state = 0;
                actor.autoTimer = 0;
                actor.setAction(1, false);
                actor.active = true;
            }
        }
        if (!actor.active) {
            return;
        }
        if (actor.state == 5) { // attacking
            actor.velocityX = 0;
        }
        // In the air, the speed comes from jumpVelocities by jumpFrame, which stops advancing at
        // the last entry; e.g. frame 0 moves up 9 and frame 8 down 1.
        if (actor.state == 2 || actor.state == 3) { // jumping
            // A player whose jump attack was queued during the rise restarts the arc from frame 0
            // with action 11 at the apex.
            if (actor == player && actor.jumpFrame == 8) {
                if (attackQueued) {
                    attackQueued = false;
                    actor.jumpFrame = 0;
                    actor.setAction(11, false); // jump attack
                }
            }
            int velocity = jumpVelocities[actor.jumpFrame];
            if (actor.jumpFrame < jumpVelocities.length - 1) {
                actor.jumpFrame++;
            }
            actor.velocityY = velocity;
            // The jump animation is cut when the actor starts falling, and a finished animation in
            // the air is replaced by action 3.
            if (actor.currentAction == 2 && velocity > 0) {
                actor.currentAction = -1;
            }
            if (actor.currentAction == -1) {
                int actionId = 3;
                switch (actor.state) {
                    case 0:
                        actionId = 1;
                        break;
                    case 1:
                        actionId = 0;
                        break;
                }
                actor.setAction(actionId, false);
            }
        }
        actor.advanceFrame(false);
        // Airborne horizontal movement is reduced by 2 toward zero without changing velocityX,
        // e.g. a stored 6 moves 4.
        int velocityX = actor.velocityX;
        if (actor.state == 2 || actor.state == 3) {
            if (velocityX > 0) {
                velocityX -= 2;
            } else if (velocityX < 0) {
                velocityX += 2;
            }
        }
        moveActor(actor, velocityX, actor.velocityY);
        // A dying actor waits 40 frames after its death animation before it turns into a corpse;
        // it stays active only when flag 128 is set, and actors that respawn come back after a
        // further 50 frames.
        if (actor.dying && actor.currentAction == -1) {
            actor.velocityX = 0;
            if (actor.respawnTimer == 0) {
                actor.respawnTimer = 40;
            } else if (--actor.respawnTimer == 0) {
                actor.stunned = false;
                actor.dying = false;
                actor.corpse = true;
                actor.setAction(1, false);
                actor.active = (actor.flags & 128) != 0;
                if (actor.respawns) {
                    actor.respawnTimer = 50;
                }
            }
        }
        // Every actor is tested against every blocker after it has moved.
        for (int index = 0; index < blockers.length; index++) {
            handleBlockerCollision(actor, index);
        }
        // A grounded actor that is not on a blocker or attacking is probed one pixel lower; with
        // nothing under it, it starts falling from jump frame 8. The position is restored after
        // the probe.
        if (actor.state != 2 && actor.state != 3 && !actor.onBlocker && !actor.attacking) {
            int savedY = actor.worldY;
            actor.worldY++;
            if (!parallaxLayers[focusLayerIndex].moveAndCollide(actor, false, true)) {
                actor.state = 3;
                actor.jumpFrame = 8;
                actor.setAction(3, false);
            }
            actor.worldY = savedY;
        }
        // droppingThrough lasts only until this point after a move, so a drop request covers a
        // single moveActor call.
        actor.droppingThrough = false;
        // When the current action ends, an attacking actor launches its owned projectiles with a
        // life of 50 ticks for characterType owners or 15 for the player, and the state then picks
        // the next animation.
        if (actor.currentAction == -1) {
            if (actor.attacking) {
                for (int index = 0; index < actorCount; index++) {
                    if (actors[index].owner == actor) {
                        actors[index].launch();
                        if (actor.type == characterType) {
                            actors[index].lifeTimer = 50;
                        } else if (actor == player) {
                            actors[index].lifeTimer = 15;
                        }
                    }
                }
                actor.attacking = false;
                if (actor.state == 5) {
                    actor.state = 0;
                }
            }
            actor.stunned = false;
            if (actor.state == 4) {
                actor.setAction(7, false);
            } else if (actor.state == 1) {
                actor.setAction(0, false);
            } else if (actor.state != 3 && actor.state != 2) {
                actor.state = 0;
                actor.setAction(1, false);
                actor.velocityX = 0;
            }
        }
        if (actor.currentAction == 20) {
            actor.keepSpinAttackLive();
        } else {
            actor.updateAttack();
        }
    }
    
    /**
     * Lands an actor on a blocker top when, while overlapping it horizontally, it crossed or
     * touched that top this tick.
     */
    private void handleBlockerCollision(Entity actor, int index) {
        Entity blocker = blockers[index];
        if (actor.getLeft() <= blocker.getRight() && actor.getRight() >= blocker.getLeft()) {
            // The sign test compares the actor's height relative to the blocker before and after
            // moving; the same sign means no crossing, while e.g. -4 then +2 gives -8 and counts
            // as one.
            if ((actor.worldY - blocker.worldY) * (actor.prevY - blocker.prevY) > 0) {
                return;
            }
            // Only a downward or still actor is snapped to the blocker's y and loses its jump
            // state.
            if (actor.worldY - actor.prevY >= 0) {
                actor.onBlocker = true;
                moveActor(actor, 0, blocker.worldY - actor.worldY);
                if (actor.state == 2 || actor.state == 3) {
                    actor.state = 0;
                    actor.setAction(1, false);
                }
            }
        }
    }
    
    /**
     * Chooses the enemy's move each tick, targeting the companion while it is active, otherwise
     * the player. In order it handles holds, engagement, boss specials, idle pauses, attack
     * windups, boss pauses, patrols, chasing, jumping and dropping, and most branches return once
     * they have set the action.
     */
    private void updateEnemy(int index) {
        Entity enemy = enemies[index];
        Entity target = companion != null && companion.active ? companion : player;
        if (enemy.active && !enemy.corpse && !enemy.dying && !enemy.stunned) {
            if (enemy.hasStatus(1)) {
                enemy.velocityX = 0;
                return;
            }
            int dx = target.worldX - enemy.worldX;
            int dy = target.worldY - enemy.worldY;
            // An unengaged enemy wakes only through flag 8 (on screen) or flag 16 (within one tile
            // vertically of the target); without either it waits for hitActor or a script to
            // engage it.
            if (!enemy.engaged) {
                boolean spawnFlag = false;
                if ((enemy.flags & 8) != 0) {
                    spawnFlag = true;
                    if (!isOnScreen(enemy)) { // check if on screen
                        return;
                    }
                }
                if ((enemy.flags & 16) != 0) {
                    spawnFlag = true;
                    if (dy > TileMap.tileSize || dy < -TileMap.tileSize) { // check if on same floor
                        return;
                    }
                }
                if (!spawnFlag) {
                    return;
                }
                enemy.engaged = true;
            }
            // A boss is a characterType with flag 128; it frees the player after its special,
            // subType 4 after 20 ticks and subType 1 after 50.
            boolean isBoss = enemy.type == characterType && (enemy.flags & 128) != 0;
            if (isBoss) {
                if (enemy.subType == 4 && enemy.state == 5 && frameCount - lastHitTime > 20) {
                    enemy.setAction(1, false);
                    enemy.velocityX = 0;
                    enemy.state = 0;
                    player.clearStatus(2);
                } else if (enemy.subType == 1 && frameCount - lastHitTime > 50) {
                    player.clearStatus(1);
                }
            }
            
            if (enemy.state == 0 || enemy.state == 1) {
                if (enemy.isHeldStill()) {
                    return;
                }
                // stand still for awhile
                if ((enemy.flags & 128) == 0) {
                    // thinkTimer counts down; from -1 to -10 the enemy idles and at -11 it is
                    // reset to 22-29, giving 23-30 active ticks per 10 idle ones.
                    enemy.thinkTimer--;
                    if (enemy.thinkTimer < -10) {
                        enemy.thinkTimer = 22 + (random.nextInt() & 7);
                    }
                    if (enemy.thinkTimer < 0) {
                        enemy.state = 0;
                        if (enemy.currentAction != 1) {
                            enemy.setAction(1, false);
                        }
                        enemy.velocityX = 0;
                        return;
                    }
                }
                // With no windup running, bosses try their special by subType when lastHitTime is
                // far enough back: 0 after 70 ticks if its projectile is idle, 1 after 130
                // (holding the player), 3 after 80, 4 after 80 (a 20-tick spin).
                if (enemy.attackDelay == 0) {
                    if (isBoss) {
                        int sinceHit = frameCount - lastHitTime;
                        if (enemy.subType == 0) {
                            if (!enemy.child.inFlight && sinceHit > 70) {
                                lastHitTime = frameCount;
                                enemy.setAction(18, false);
                                enemy.attacking = true;
                                enemy.state = 5;
                                enemy.velocityX = 0;
                                return;
                            }
                        } else {
                            if (enemy.subType == 1 && sinceHit > 130) {
                                lastHitTime = frameCount;
                                enemy.state = 5;
                                enemy.setAction(17, false);
                                player.setStatus(1);
                                enemy.velocityX = 0;
                                player.velocityX = 0;
                                return;
                            }
                            if (enemy.subType == 3) {
                                if (sinceHit > 80) {
                                    lastHitTime = frameCount;
                                    enemy.setAction(19, false);
                                    enemy.attacking = true;
                                    enemy.state = 5;
                                    enemy.velocityX = 0;
                                    return;
                                }
                            } else if (enemy.subType == 4) {
                                if (sinceHit > 80) {
                                    lastHitTime = frameCount;
                                    enemy.facing = dx > 0 ? 1 : 3;
                                    enemy.setAction(20, false);
                                    enemy.state = 5;
                                    specialTimer = 20;
                                    return;
                                }
                            }
                        }
                    }
                    // Flag 64 enemies shoot when the target is within one tile vertically and
                    // their projectile is idle; other enemies start a melee windup when canAttack
                    // succeeds and drop any patrol.
                    if ((enemy.flags & 64) != 0 && !enemy.child.inFlight) {
                        if (dy < TileMap.tileSize && dy > -TileMap.tileSize) {
                            resetEnemyAttack(enemy);
                            enemy.attacking = true;
                            return;
                        }
                    } else if (enemy.canAttack(target)) {
                        resetEnemyAttack(enemy);
                        enemyCooldowns[index] = 0;
                    }
                }
                // When the windup ends, a shooter faces the target and plays action 15, whose end
                // launches the projectile; a melee enemy plays action 4 or 5 at random.
                if (enemy.attackDelay != 0) {
                    if (--enemy.attackDelay == 0) {
                        enemy.velocityX = 0;
                        if (enemy.attacking) {
                            enemy.facing = dx > 0 ? 1 : 3;
                            enemy.setAction(15, false);
                            enemy.attacking = true;
                        } else {
                            enemy.setAction(4 + Math.abs(random.nextInt()) % 2, false);
                        }
                    }
                    return;
                }
                // A boss pause set below holds for stunTicks and then marks the enemy engaged.
                if (stunTicks > 0) {
                    if (--stunTicks == 0) {
                        enemy.engaged = true;
                    }
                    return;
                }
                
                int cooldown;
                if ((cooldown = enemyCooldowns[index]) != 0) {
                    // A patrol ends as soon as the target is within one tile vertically and half a
                    // view horizontally.
                    if (dy < TileMap.tileSize && dy > -TileMap.tileSize && dx < halfViewWidth && dx > -halfViewWidth) {
                        enemyCooldowns[index] = 0;
                        return;
                    } else {
                        // The first patrol tick switches to walking; later ticks stop at ledges
                        // and turn round when blocked. E.g. 20 walks right for 20 ticks, then -40
                        // walks left for 40.
                        if (enemy.state != 1) {
                            enemy.state = 1;
                            enemy.setAction(0, false);
                        } else {
                            parallaxLayers[focusLayerIndex].stopAtLedge(enemy);
                            if (enemy.velocityX == 0 || enemy.prevX == enemy.worldX) {
                                enemyCooldowns[index] = cooldown > 0 ? -40 : 40;
                                cooldown = enemyCooldowns[index];
                            }
                        }
                        enemy.velocityX = cooldown > 0 ? enemy.moveSpeed : -enemy.moveSpeed;
                        enemy.facing = enemy.velocityX > 0 ? 1 : 3;
                        int savedCooldown = cooldown;
                        if (cooldown > 0) {
                            cooldown--;
                        } else {
                            cooldown++;
                        }
                        if (cooldown == 0) {
                            cooldown = savedCooldown > 0 ? -40 : 40;
                        }
                        enemyCooldowns[index] = cooldown;
                        return;
                    }
                }
                // Every sixth tick a boss has a 30% chance to stop for 25 ticks.
                if (isBoss && nextThinkTick-- <= 0) {
                    nextThinkTick = 5;
                    if (Math.abs(random.nextInt()) % 100 < 30) {
                        enemy.velocityX = 0;
                        enemy.state = 0;
                        enemy.setAction(1, false);
                        stunTicks = 25;
                        return;
                    }
                }
                // Chasing faces the target and walks when it is more than 10 pixels away; without
                // flag 2 the enemy stops at ledges.
                enemy.velocityX = 0;
                enemy.facing = dx > 0 ? 1 : 3;
                if (dx > 10) {
                    enemy.velocityX = enemy.moveSpeed;
                    if ((enemy.flags & 2) == 0) {
                        parallaxLayers[focusLayerIndex].stopAtLedge(enemy);
                    }
                } else if (dx < -10) {
                    enemy.velocityX = -enemy.moveSpeed;
                    if ((enemy.flags & 2) == 0) {
                        parallaxLayers[focusLayerIndex].stopAtLedge(enemy);
                    }
                }
                if (enemy.velocityX != 0) {
                    enemy.state = 1;
                    if (enemy.currentAction != 0) {
                        enemy.setAction(0, false);
                    }
                } else {
                    enemy.state = 0;
                    if (enemy.currentAction != 1) {
                        enemy.setAction(1, false);
                    }
                }
                // Flag 1 enemies jump when a grounded target is over 20 pixels above and
                // hasPlatformAbove finds support within 53 pixels, the rise of a full jump; half
                // the time they jump straight up.
                if ((enemy.flags & 1) != 0 && target.state != 2 && target.state != 3
                        && dy < -20 && parallaxLayers[focusLayerIndex].hasPlatformAbove(enemy, 53)) {
                    if ((random.nextInt() & 1) == 0) {
                        enemy.velocityX = 0;
                    }
                    enemy.jumpFrame = 0;
                    enemy.setAction(2, false);
                    enemy.state = 2;
                } else if ((enemy.flags & 4) != 0) {
                    if (dy > 10) {
                        enemy.velocityY = 1;
                        enemy.droppingThrough = true;
                    }
                }
                // A standing regular enemy on wide ground, with no patrol and a grounded target,
                // starts a 20-tick patrol in a random direction.
                if (enemy.state == 0 && (enemy.flags & 128) == 0 && cooldown == 0 && !enemy.onBlocker && target.state != 2 && target.state != 3) {
                    if (parallaxLayers[focusLayerIndex].isOnWideGround(enemy)) {
                        enemyCooldowns[index] = (random.nextInt() & 1) == 0 ? 20 : -20;
                    }
                }
            }
        }
    }
    
    /**
     * Returns the enemy to idle and starts its windup at one more than attackDelayMax; a melee
     * windup is decremented in the same tick, e.g. 3 gives 4, then 3 that tick, and the attack
     * starts three ticks later.
     */
    private void resetEnemyAttack(Entity actor) {
        actor.state = 0;
        actor.setAction(1, false);
        actor.attackDelay = actor.attackDelayMax;
        actor.attackDelay++;
        actor.velocityX = 0;
    }
    
    /**
     * Applies damage and returns true only when the hit kills the target. An invulnerable player
     * or a stunned target ignores the hit; otherwise the target is interrupted, engaged, turned to
     * the given facing and either knocked back 6 pixels per tick opposite it and stunned, or put
     * into its death action. The vibration and eliotType shake run before the stunned check.
     */
    private boolean hitActor(Entity target, int damage, int facing) {
        if (playerInvulnerable && target == player) {
            return false;
        }
        if (target == player) {
            GMIDlet.vibrate(100);
        }
        if (player.type == eliotType) {
            if (damage > 1) {
                shakeTicks = shakeOffsets.length >> 1;
            }
        }
        if (target.stunned) {
            return false;
        }
        if (target == player) {
            flashHud = true;
        }
        target.clearStatus(1);
        target.attackDelay = 0;
        target.attacking = false;
        target.engaged = true;
        target.facing = facing;
        target.health -= damage;
        if (target.health <= 0) {
            // On level 3 a regular characterType subType 2 that dies is hidden, and the last enemy
            // entry takes its place and plays the death instead.
            if (currentLevel == 3 && target != player && target.type == characterType && target.subType == 2 && (target.flags & 128) == 0) {
                target.active = false;
                Entity replacement;
                (replacement = enemies[enemies.length - 1]).worldX = target.worldX;
                replacement.worldY = target.worldY;
                replacement.active = true;
                replacement.facing = target.facing;
                target = replacement;
                replacement.corpse = false;
                target.respawnTimer = 0;
            }
            target.setAction(14, false);
            target.dying = true;
            target.velocityX = 0;
            return true;
        }
        
        target.velocityX = target.facing == 1 ? -6 : 6;
        target.setAction(13, false);
        target.stunned = true;
        return false;
    }
    
    /**
     * Melee hit test. A normal attack can land once per swing (attackLanded), while action 20 hits
     * each target once through status mark 2 and deals double damage.
     */
    private boolean tryMeleeHit(Entity attacker, Entity target, boolean checkFacing) {
        // An attack counts only while attackLive is set and it has not landed yet, and only on a
        // target that can still be hurt.
        if (!attacker.attackLive || attacker.attackLanded) {
            return false;
        }
        if (target.dying || target.corpse || target.stunned) {
            return false;
        }
        if (attacker.canAttack(target)) {
            int power = 1;
            if (attacker.currentAction == 20) {
                if (target.hasStatus(2)) {
                    return false;
                }
                target.setStatus(2);
                power = 2;
            } else {
                attacker.attackLanded = true;
            }
            // The checkFacing flag places the hit marker at the centre of the attacker's box.
            if (checkFacing) {
                targetMarker.setAction(0, false);
                targetMarker.worldX = attacker.worldX + (attacker.getBoxLeft() + attacker.getBoxRight() >> 1);
                targetMarker.worldY = attacker.worldY + (attacker.getBoxTop() + attacker.getBoxBottom() >> 1);
            }
            return hitActor(target, power, attacker.facing == 1 ? 3 : 1);
        }
        return false;
    }
    
    /**
     * Adds the enemy's kill score and settles script waits: a script waiting on this enemy
     * resumes, and op 8's kill count drops by one.
     */
    private void killEnemy(int index) {
        Entity enemy;
        int score = getKillScore(enemy = enemies[index]);
        ResourceManager.score += score;
        killScore += score;
        if (pendingKill == index) {
            activeScript = -1;
            pendingKill = -1;
        }
        if (killsLeft > 0) {
            killsLeft--;
        }
    }
    
    // melee hits between the player and enemies, then projectile hits
    private void checkAttacks() {
        for (int index = 0; index < enemies.length; index++) {
            Entity enemy;
            if ((enemy = enemies[index]).active) {
                if (tryMeleeHit(player, enemy, true)) {
                    killEnemy(index);
                }
                // Enemies cannot melee the player during its special (state 5); the taunt appears
                // only when an enemy's hit kills the player.
                if (player.state != 5 && tryMeleeHit(enemy, player, player.type == eliotType)) {
                    showTaunt(enemy);
                }
            }
        }
        nextActor:
        for (int index = 0; index < actorCount; index++) {
            Entity actor;
            if ((actor = actors[index]).inFlight) {
                // A player projectile hits the first live enemy it overlaps for 3 damage from
                // character 0 or 2 from the others, then stops; every other projectile hits the
                // player for 1.
                if (actor.owner == player) {
                    for (int enemyIndex = 0; enemyIndex < enemies.length; enemyIndex++) {
                        Entity enemy;
                        if ((enemy = enemies[enemyIndex]).active && !enemy.corpse && !enemy.dying && enemy.overlaps(actor)) {
                            // 4 - facing turns a direction of 1 into 3 and 3 into 1, so the knockback
                            // facing opposes the projectile's travel.
                            if (hitActor(enemy, player.subType == 0 ? 3 : 2, 4 - actor.facing)) {
                                killEnemy(enemyIndex);
                            }
                            playEffectAt(actor);
                            actor.returnToOwner();
                            continue nextActor;
                        }
                    }
                    continue;
                }
                if (player.overlaps(actor)) {
                    if (hitActor(player, 1, 4 - actor.facing)) {
                        showTaunt(actor.owner);
                    }
                    playEffectAt(actor);
                    actor.returnToOwner();
                }
            }
        }
    }
    
    /**
     * Regular enemies show one of three taunt texts, group 2 entries 12-14, over themselves.
     */
    private void showTaunt(Entity target) {
        if (target != null && (target.flags & 128) == 0) {
            showActorMessage(target, 2, 12 + Math.abs(random.nextInt()) % 3, 130, 70);
        }
    }
    
    private void showActorMessage(Entity target, int textGroup, int textIndex, int width, int height) {
        showMessage(target, ResourceManager.textTable[textGroup][textIndex], width, height);
    }
    
    /**
     * Opens the message box; the width is capped to the screen, and height becomes messageTimer,
     * so it is the display time in ticks.
     */
    private void showMessage(Entity anchor, String text, int width, int height) {
        if (width > ResourceManager.screenWidth) {
            width = ResourceManager.screenWidth;
        }
        messageAnchor = anchor;
        messageWidth = width;
        messageTimer = height;
        messageLines = ItemList.wrapText(text, width - 7, 0);
        scriptJustStarted = true;
    }
    
    /**
     * Lowers op 9's countdown and runs its script when it reaches 0, e.g. 3 runs on the third
     * call; further calls push it below zero, and script 0 cannot be a countdown target.
     */
    private void advanceCountdown() {
        if (countdownScript > 0 && --countdownTicks == 0) {
            runScript(countdownScript, 0, 0);
        }
    }
    
    /**
     * Reads the progress fields in the order saveState writes them; with no stream only the score
     * and level are reset. starFlags and levelProgress must already have the saved lengths, as
     * readFully fills them whole.
     */
    public static final void loadState(DataInputStream in) throws IOException {
        if (in == null) {
            ResourceManager.score = 0;
            currentLevel = 0;
        } else {
            ResourceManager.score = in.readInt();
            currentLevel = in.readByte();
            maxUnlocked = in.readByte();
            levelFlags = in.readShort();
            collectedMask = in.readByte();
            maxLives = in.readByte();
            coinsTotal = in.readByte();
            in.readFully(starFlags);
            in.readFully(levelProgress);
            bonusModeUnlocked = in.readBoolean();
            loopCounter = in.readByte();
        }
    }
    
    /**
     * Writes progress in the order loadState reads it: int score, byte level, byte unlock, short
     * flags, three bytes, both arrays, a boolean and the loop byte.
     */
    public static final void saveState(DataOutputStream out) throws IOException {
        out.writeInt(ResourceManager.score);
        out.writeByte(currentLevel);
        out.writeByte(maxUnlocked);
        out.writeShort(levelFlags);
        out.writeByte(collectedMask);
        out.writeByte(maxLives);
        out.writeByte(coinsTotal);
        out.write(starFlags);
        out.write(levelProgress);
        out.writeBoolean(bonusModeUnlocked);
        out.writeByte(loopCounter);
    }
    
    /**
     * True when the actor's box overlaps the view centred on the camera, widened by 20 pixels on
     * each side; the top test uses worldY.
     */
    public final boolean isOnScreen(Entity actor) {
        if (actor.getRight() - scrollX >= -halfViewWidth - 20 && actor.getLeft() - scrollX <= halfViewWidth + 20
                && actor.worldY - scrollY >= -halfViewHeight - 20 && actor.getBottom() - scrollY <= halfViewHeight + 20) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks each active item against the player: health refills only when not full, switches hurt
     * and bounce, collectibles score and raise stats. Unneeded health items and switches stay
     * active; everything else taken is hidden.
     */
    private void collectItems() {
        for (int index = 0; index < items.length; index++) {
            Entity item;
            if ((item = items[index]).active) {
                int itemType = item.type;
                if (player.overlaps(item)) {
                    if (itemType == healthPickupType) {
                        if (player.health >= player.maxHealth) {
                            continue;
                        }
                        player.health = player.maxHealth;
                        ResourceManager.score += 10;
                        pickupScore += 10;
                    } else {
                        if (itemType == switchType) {
                            if (!switchHeld && !player.corpse && !player.dying) {
                                switchHeld = true;
                                hitActor(player, 1, player.facing);
                                player.state = 0;
                                startJump();
                            }
                            continue;
                        } else if (itemType == collectibleType)  {
                            // subType 2 is worth 100 and advances the countdown; others are worth
                            // 500, with subType 0 adding max health and subType 1 an energy unit.
                            if (item.subType == 2) {
                                ResourceManager.score += 100;
                                pickupScore += 100;
                                advanceCountdown();
                            } else {
                                ResourceManager.score += 500;
                                pickupScore += 500;
                                if (item.subType == 0) {
                                    maxLives++;
                                    player.maxHealth = maxLives;
                                    showActorMessage(player, 2, 9, 110, 50);
                                } else if (item.subType == 1) {
                                    coinsTotal++;
                                    maxCoins = coinsTotal * 64;
                                    showActorMessage(player, 2, 10, 110, 50);
                                }
                                // Item 0 sets this level's second progress byte (2L-1) to 5, and
                                // items 0-2 set star bits 1, 2 and 4.
                                if (index == 0) {
                                    levelProgress[currentLevel + currentLevel - 1] = 5;
                                }
                                if (index < 3) {
                                    starFlags[currentLevel] |= 1 << index;
                                }
                            }
                        }
                    }
                    item.active = false;
                } else if (itemType == switchType) {
                    switchHeld = false;
                }
            }
        }
    }
    
    /**
     * Turns the last press into a one-shot action and the held bits into movement, then applies
     * the chosen animation once. Held right is checked after held left, so with both held the
     * player goes right.
     */
    private void handleInput() {
        int animIndex = -1; // new player animation
        switch (pendingInput) {
            case 1: // walk right
                if (player.state == 0 || player.state == 4) {
                    player.state = 1;
                    animIndex = 0;
                }
                pendingJump = 0;
                break;
            case 2: // walk left
                if (player.state == 0 || player.state == 4) {
                    player.state = 1;
                    animIndex = 0;
                }
                pendingJump = 0;
                break;
            case 4: // jump
                animIndex = startJump();
                pendingJump = 0;
                break;
            // Down crouches from standing or walking; down again while crouched drops through a
            // floor unless the player is on a blocker.
            case 8: // crouch/drop
                if (player.state == 0 || player.state == 1) {
                    player.state = 4;
                    animIndex = 6;
                    player.velocityX = 0;
                } else if (player.state == 4 && !player.onBlocker) {
                    player.velocityY = 1;
                    player.droppingThrough = true;
                }
                break;
            // Attacks are ignored while held or stunned; crouching gives action 8 or 9, the ground
            // one comes from attackPattern and the air one is 4 for eliotType, else 12.
            case 64: { // attack
                if (player.isHeldStill() || player.stunned) {
                    break;
                }
                if (player.state == 4) {
                    animIndex = 8 + Math.abs(random.nextInt()) % 2;
                    break;
                }
                if (player.state != 2 && player.state != 3) {
                    animIndex = attackPattern[Math.abs(random.nextInt()) % 4];
                } else {
                    animIndex = player.type == eliotType ? 4 : 12;
                }
                break;
            }
            // Diagonal jumps turn the player and keep plus or minus moveSpeed as drift while no
            // direction is held.
            case 16: // jump left
                player.facing = 3;
                animIndex = startJump();
                pendingJump = -player.moveSpeed;
                break;
            case 32: // jump right
                player.facing = 1;
                animIndex = startJump();
                pendingJump = player.moveSpeed;
                break;
        }
        // The press is used up here whatever it was.
        pendingInput = 0;
        if ((inputMask & 2) != 0) {
            player.velocityX = -player.moveSpeed;
            player.facing = 3;
            if (player.state == 0) {
                player.state = 1;
                animIndex = 0;
            }
        }
        if ((inputMask & 1) != 0) {
            player.velocityX = player.moveSpeed;
            player.facing = 1;
            if (player.state == 0) {
                player.state = 1;
                animIndex = 0;
            }
        }
        if (animIndex >= 0 && animIndex != player.currentAction) {
            player.setAction(animIndex, false);
        }
        // A crouching or held player cannot move sideways.
        if (player.state == 4 || player.isHeldStill()) {
            player.velocityX = 0;
        }
    }
    
    /**
     * Spends 320 energy on the character's special: 0 and 3 start an attack whose end launches
     * their projectile, 1 freezes nearby enemies for 80 ticks, 2 sends the companion out for 100
     * ticks and 4 spins for 20. Character 0 with its projectile in flight and character 4 in the
     * air return before the cost is taken.
     */
    private void handleSpecialAttack() {
        if (coinsCollected < 320) {
            return;
        }
        player.velocityX = 0;
        switch (startPlayerIndex) {
            case 0:
                if (player.child.inFlight) {
                    return;
                }
                player.setAction(18, false);
                player.attacking = true;
                player.state = 5;
                break;
            // The energy is spent even when no enemy is in range; specialTimer is set only when at
            // least one is frozen.
            case 1:
                player.setAction(17, false);
                player.state = 5;
                for (int index = 0; index < enemies.length; index++) {
                    Entity enemy;
                    if ((enemy = enemies[index]).active && !enemy.corpse && !enemy.dying
                     && enemy.worldX >= player.worldX - attackRange && enemy.worldX <= player.worldX + attackRange
                     && enemy.worldY >= player.worldY - attackRange && enemy.worldY <= player.worldY + attackRange) {
                        enemy.setStatus(1);
                        enemy.state = 0;
                        enemy.setAction(1, false);
                        specialTimer = 80;
                    }
                }
                break;
            case 2:
                companion.facing = player.facing;
                companion.worldX = player.worldX + (player.facing == 1 ? 6 : -6);
                companion.worldY = player.worldY;
                companion.active = true;
                companion.setAction(21, false);
                specialTimer = 100;
                break;
            case 3:
                player.setAction(19, false);
                player.attacking = true;
                player.state = 5;
                break;
            case 4:
                if (player.state == 3 || player.state == 2) {
                    return;
                }
                player.setAction(20, false);
                player.state = 5;
                specialTimer = 20;
                break;
        }
        coinsCollected -= 320;
    }
    
    /**
     * Returns the animation to play, or -1. From a crouch it only stands up (action 10); from the
     * ground it starts a rise (action 2). Early in a rise it queues a jump attack for the apex;
     * later in a rise, once per jump, it restarts the rise as a jump attack (action 11).
     */
    private int startJump() {
        boolean wasRising = player.state == 2;
        if (player.state == 4) {
            player.state = 0;
            return 10;
        }
        if (player.state != 0 && player.state != 1 && (!wasRising || jumpQueued)) {
            return -1;
        }
        if (player.state == 2 && player.jumpFrame < 8) {
            jumpQueued = true;
            attackQueued = true;
            return -1;
        }
        jumpQueued = player.state == 2;
        player.velocityX = 0;
        player.velocityY = 0;
        player.jumpFrame = 0;
        player.state = 2;
        if (jumpQueued) {
            return 11; // jump attack
        }
        return 2;
    }
    
    /**
     * Maps key codes, negative device codes or Canvas number keys, to input bits, returning 0 for
     * an unmapped key or a number key disabled by a script.
     */
    public final int keyToBit(int key) {
        switch (key) {
            case -62:
            case Canvas.KEY_NUM6:
                if (buttonDisabled[6]) {
                    return 0;
                }
                return 1;
            case -61:
            case Canvas.KEY_NUM4:
                if (buttonDisabled[4]) {
                    return 0;
                }
                return 2;
            case -60:
            case Canvas.KEY_NUM8:
                if (buttonDisabled[8]) {
                    return 0;
                }
                return 8;
            case Canvas.KEY_NUM1:
                if (buttonDisabled[1]) {
                    return 0;
                }
                return 16;
            case Canvas.KEY_NUM3:
                if (buttonDisabled[3]) {
                    return 0;
                }
                return 32;
            case Canvas.KEY_NUM0:
                if (buttonDisabled[0]) {
                    return 0;
                }
                return 128;
            case -26:
            case Canvas.KEY_NUM5:
                if (buttonDisabled[5]) {
                    return 0;
                }
                return 64;
            case -59:
            case Canvas.KEY_NUM2:
                if (buttonDisabled[2]) {
                    return 0;
                }
                return 4;
            default:
                return 0;
        }
    }
    
    /**
     * Starts a stopped script at slot 7 with two arguments and returns its slot 6 value, with
     * values above 1 returned as 0; a running script is left alone and -1 is returned, as for a
     * negative id. Any call with the win or lose id plays its sound.
     */
    public static final short runScript(int scriptId, int arg1, int arg2) {
        if (scriptId >= 0) {
            if (scriptId == winScriptId) {
                SoundPlayer.playSound(2);
            } else if (scriptId == loseScriptId) {
                SoundPlayer.playSound(3);
            }
            if (!isScriptRunning(scripts[scriptId])) {
                short[] script;
                short state = (script = scripts[scriptId])[6];
                script[0] = 7;
                script[2] = 0;
                script[1] = 0;
                script[3] = (short)arg1;
                script[4] = (short)arg2;
                if (state > 1) {
                    return 0;
                }
                return state;
            }
            System.out.println(new StringBuffer().append("script already running ").append(scriptId).toString());
        }
        return -1;
    }
    
    /**
     * A script runs while its read position is above 0; runScriptStep sets it to 0 when the script
     * ends.
     */
    public static final boolean isScriptRunning(short[] script) {
        if (script != null && script[0] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Script actor reference: type 0 is the player, 1-4 index into enemies, npcs, platforms or
     * followers, and other types give null.
     */
    private Entity getActorByType(int type, int index) {
        switch (type) {
            case 0:
                return player;
            case 1:
                return enemies[index];
            case 2:
                return npcs[index];
            case 3:
                return platforms[index];
            case 4:
                return followers[index];
            default:
                return null;
        }
    }
    
    /**
     * Executes one tick of a script: each time the countdown falls to -1 it reads the next op and
     * its delay, runs the op and checks again, so ops with delay 0 run in the same tick. At the
     * end of the array it counts a pass and either stops, once slot 5 passes are done and slot 5
     * is above 0, or starts again from slot 7.
     */
    public final void runScriptStep(int scriptId) {
        if (scriptId == activeScript) {
            return;
        }
        boolean stepped = false;
        short[] script;
        if ((script = scripts[scriptId]) != null && script[0] > 0) {
            // Example: after an op with delay 2 the same check lowers it to 1, the next tick to 0
            // and the tick after to -1, so the next op runs two ticks later.
            while (--script[1] == -1) {
                stepped = true;
                if (scriptJustStarted) {
                    scriptJustStarted = false;
                }
                // A win or lose script that finishes calls finishLevel with its outcome, clearing
                // both ids first so this happens once.
                if (script[0] == script.length) {
                    if (++script[2] >= script[5] && script[5] > 0) {
                        script[0] = 0;
                        if (scriptId == winScriptId || scriptId == loseScriptId) {
                            boolean won = scriptId == winScriptId;
                            winScriptId = -1;
                            loseScriptId = -1;
                            finishLevel(won);
                        }
                        return;
                    }
                    script[0] = 7;
                    script[1] = 0;
                }
                // Each op is an opcode and a delay followed by its operands, which the cases read
                // in order by advancing slot 0.
                short op = script[script[0]++];
                script[1] = script[script[0]++]; // number of steps to count down
                switch (op) {
                    // Op 0 fixes the camera target on a point scaled by 12/16, e.g. 160 becomes
                    // 120, with its own step speed.
                    case 0:
                        followPlayerX = false;
                        targetScrollX = script[script[0]++];
                        targetScrollY = script[script[0]++];
                        targetScrollX = 12 * targetScrollX / 16;
                        targetScrollY = 12 * targetScrollY / 16;
                        maxScrollStep = script[script[0]++];
                        if (maxScrollStep <= 0) {
                            maxScrollStep = Integer.MAX_VALUE;
                        }
                        break;
                    case 1:
                        followPlayerX = true;
                        maxScrollStep = script[script[0]++];
                        if (maxScrollStep <= 0) {
                            maxScrollStep = Integer.MAX_VALUE;
                        }
                        break;
                    // Ops that set activeScript suspend this script until their wait condition
                    // clears it.
                    case 51:
                        autoWalkTile = script[script[0]++];
                        activeScript = scriptId;
                        break;
                    case 47:
                        hazards[script[script[0]++]].child.launch();
                        break;
                    // Op 40 disables every number key and drops held keys; op 41 re-enables one
                    // digit.
                    case 40:
                        for (int slot = 0; slot < buttonDisabled.length; slot++) {
                            buttonDisabled[slot] = true;
                        }
                        inputMask = 0;
                        break;
                    case 41:
                        buttonDisabled[script[script[0]++]] = false;
                        break;
                    case 17:
                        items[script[script[0]++]].active = false;
                        break;
                    case 4:
                        // Op 4 shows a text, picked by table group and index, over an actor with a
                        // given width and duration.
                        showActorMessage(getActorByType(script[script[0]++], script[script[0]++]), script[script[0]++], script[script[0]++], script[script[0]++], script[script[0]++]);
                        break;
                    case 9:
                        countdownTicks = script[script[0]++];
                        countdownScript = script[script[0]++];
                        break;
                    case 10:
                        advanceCountdown();
                        break;
                    case 45:
                        setScrollLimits(script[script[0]++], script[script[0]++], script[script[0]++] != 0);
                        break;
                    case 50: {
                        Entity actor = getActorByType(script[script[0]++], script[script[0]++]);
                        short animIndex = script[script[0]++];
                        actor.init();
                        actor.active = true;
                        actor.setAction(animIndex, false);
                        break;
                    }
                    // Op 19 ends the script at once if this level's bit 8 is set; otherwise it
                    // shakes the camera, adds 500 points and refills energy.
                    case 19: {
                        if ((starFlags[currentLevel] & 8) != 0) {
                            scripts[scriptId][0] = 0;
                            return;
                        }
                        shakeTicks = shakeOffsets.length >> 1;
                        ResourceManager.score += 500;
                        scriptScore += 500;
                        coinsCollected = maxCoins;
                        break;
                    }
                    case 18:
                        shakeTicks = shakeOffsets.length >> 1;
                        break;
                    // Op 57 places an actor at the run arguments as tiles plus pixel offsets; op
                    // 55 edits the tile at the arguments plus offsets and op 44 at absolute tiles,
                    // both storing the value plus 3.
                    case 57: {
                        Entity actor;
                        (actor = getActorByType(script[script[0]++], script[script[0]++])).worldX = script[3] * TileMap.tileSize + script[script[0]++];
                        actor.worldY = script[4] * TileMap.tileSize + script[script[0]++];
                        break;
                    }
                    case 3:
                        scriptLocked = false;
                        break;
                    case 13:
                        if (script[script[0]++] == 0) {
                            levelFlags &= ~(1 << currentLevel);
                        } else {
                            levelFlags |= 1 << currentLevel;
                        }
                        break;
                    // Op 54 starts another script: always for flag 0, only on the normal variant
                    // for flag 1 and only on the alternate one for flag 2.
                    case 54: {
                        short targetScriptId = script[script[0]++];
                        int param1 = script[script[0]++];
                        int param2 = script[script[0]++];
                        int flag = script[script[0]++];
                        if (flag == 0 || flag == 1 && !altVariant || flag == 2 && altVariant) {
                            runScript(targetScriptId, param1, param2);
                        }
                        break;
                    }
                    case 46:
                        awaitedInput = script[script[0]++];
                        activeScript = scriptId;
                        break;
                    case 12:
                        awaitedScript = script[script[0]++];
                        activeScript = scriptId;
                        break;
                    case 15:
                        bossHealthScript = script[script[0]++];
                        bossHealthThreshold = script[script[0]++];
                        break;
                    case 53:
                        hudBarTarget = script[script[0]++];
                        break;
                    case 55: {
                        int tileX = script[3] + script[script[0]++];
                        int tileY = script[4] + script[script[0]++];
                        int tileValue = script[script[0]++] + 3;
                        parallaxLayers[focusLayerIndex].setTile(tileX, tileY, (byte) tileValue);
                        break;
                    }
                    case 16:
                        enemies[script[script[0]++]].engaged = false;
                        break;
                    case 7:
                        enemies[script[script[0]++]].engaged = true;
                        break;
                    case 44: {
                        short tileX = script[script[0]++];
                        short tileY = script[script[0]++];
                        int tileValue = script[script[0]++] + 3;
                        parallaxLayers[focusLayerIndex].setTile(tileX, tileY, (byte) tileValue);
                        break;
                    }
                    case 42:
                        getActorByType(script[script[0]++], script[script[0]++]).active = true;
                        break;
                    case 43:
                        getActorByType(script[script[0]++], script[script[0]++]).active = false;
                        break;
                    case 56: {
                        Entity actor;
                        (actor = getActorByType(script[script[0]++], script[script[0]++])).setAction(script[script[0]++], false);
                        actor.active = true;
                        break;
                    }
                    // Op 2 locks input and stops the player in idle.
                    case 2:
                        scriptLocked = true;
                        inputMask = 0;
                        player.velocityX = 0;
                        player.state = 0;
                        player.setAction(1, false);
                        break;
                    // Op 48 ends the level, as a win when its operand is 0.
                    case 48:
                        finishLevel(script[script[0]++] == 0);
                        break;
                    case 49:
                        pendingKill = script[script[0]++];
                        activeScript = scriptId;
                        break;
                    // Op 5 freezes or unfreezes play through waveSpawning.
                    case 5:
                        waveSpawning = script[script[0]++] != 0;
                        break;
                    case 8:
                        killsLeft = script[script[0]++];
                        System.out.println(new StringBuffer().append("set kill count: ").append(killsLeft).toString());
                        break;
                    case 11:
                        blockers[script[script[0]++]].engaged = true;
                        break;
                    // Op 14 marks this script as skippable.
                    case 14:
                        skippableScript = scriptId;
                        skipRequested = false;
                        break;
                    case 52:
                        activeScript = scriptId;
                        break;
                }
                if (stopAtStep) {
                    script[1] = 0;
                }
            }
            if (stopAtStep && !stepped) {
                script[1] = 0;
            }
        } else if (awaitedScript == scriptId) {
            awaitedScript = -1;
            activeScript = -1;
        }
    }
    
    /**
     * Stores the walls as pixels, keeping -1 as none; e.g. tiles 3 and 23 with 16-pixel tiles give
     * 48 and 368.
     */
    private void setScrollLimits(int minX, int maxX, boolean lock) {
        scrollHintMin = minX;
        scrollHintMax = maxX;
        lockScroll = lock;
        if (scrollHintMin != -1) {
            scrollHintMin *= TileMap.tileSize;
        }
        if (scrollHintMax != -1) {
            scrollHintMax *= TileMap.tileSize;
        }
    }
    
    /**
     * Draws the black top strip with the boss bar, the health and energy bars, their counters and
     * the score, at the untranslated origin above the play area.
     */
    private void drawHud() {
        screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());
        screenGraphics.setClip(0, 0, viewWidth, viewHeight + hudOffsetY);
        screenGraphics.setColor(0); // black
        screenGraphics.fillRect(0, 0, viewWidth, 18);
        
        if (hudTarget != null && hudTarget.engaged) { // draw boss health
            drawBar(2, 12, 57, hudTarget.health, hudTarget.maxHealth, 16774248, 15885602);
        }
        
        // draw player health
        int barColorA = 15539236;
        int barColorB = 15565446;
        if (flashHud) { // got hit
            barColorA = barColorB = 16777215; // white
            // The white flash lasts a single frame, as flashHud is cleared here.
            flashHud = false;
        }
        drawBar(2, 2, 57, player.health, player.maxHealth, barColorA, barColorB);
        // draw player coins
        drawBar(2, 7, 57, coinsCollected, maxCoins, coinsCollected < 320 ? 15623918 : 44527, 8311023);
        // draw health and coin counters
        drawScore(70, 1, player.health, player.maxHealth);
        // Energy counters show whole units, e.g. 448 of 448 as 7 and 7.
        drawScore(70, 7, coinsCollected / 64, maxCoins / 64);
        // The score string is rebuilt only when the score changes.
        if (scoreText == null || lastShownScore != ResourceManager.score) {
            lastShownScore = ResourceManager.score;
            scoreText = String.valueOf(ResourceManager.score);
        }
        GMIDlet.drawString(1, scoreText, 90, 3, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Draws value, a separator and max with image 12; max shifts right by 15 instead of 11 when it
     * has two digits.
     */
    private void drawScore(int x, int y, int value, int max) {
        GMIDlet.drawNumber(                
                12,
                value,
                value > 9 ? 2 : 1,
                x,
                y,
                2,
                11,
                false
                );
        GMIDlet.drawImageRegion(12, x + 3, y, 11, 1, 10, 0);
        GMIDlet.drawNumber(
                12,
                max,
                max > 9 ? 2 : 1,
                x + (max > 9 ? 15 : 11),
                y,
                2,
                11,
                false
                );
    }
    
    /**
     * Fills width*value/max pixels, at least 1 while value is above 0, at most width and none at 0
     * or below; e.g. width 57 and health 3 of 8 give 21.
     */
    private void drawBar(int x, int y, int width, int value, int max, int colorA, int colorB) {
        int filled;
        if ((filled = width * value / max) < 1) {
            filled = 1;
        } else if (filled > width) {
            filled = width;
        }
        if (value <= 0) {
            filled = 0;
        }
        int endX = filled + x;
        // The two middle rows use colorA and the top and bottom rows colorB.
        screenGraphics.setColor(colorA);
        screenGraphics.drawLine(x, y + 1, endX, y + 1);
        screenGraphics.drawLine(x, y + 2, endX, y + 2);
        screenGraphics.setColor(colorB);
        screenGraphics.drawLine(x, y, endX, y);
        screenGraphics.drawLine(x, y + 3, endX, y + 3);
    }
    
    /**
     * Resets run progress for a new game: score, unlocks, flags and character, 8 max health, 7
     * energy units, cleared star bits and default progress bytes; loopCounter and
     * bonusModeUnlocked are kept.
     */
    public static final void resetGame() {
        inBonusMode = false;
        ResourceManager.score = 0;
        maxUnlocked = 0;
        levelFlags = 0;
        startPlayerIndex = 0;
        currentLevel = 0;
        collectedMask = 0;
        maxLives = 8;
        coinsTotal = 7;
        for (int index = 0; index < starFlags.length; index++) {
            starFlags[index] = 0;
        }
        System.arraycopy(ResourceManager.defaultLevelProgress, 0, levelProgress, 0, levelProgress.length);
    }
    
    /**
     * Starts the next bonus wave: shows the wave number, retires every enemy, then spawns the
     * enemies listed in spawnSchedule up to the next -1, each at the next tile pair of
     * spawnPositions.
     */
    private void advanceWave() {
        showMessage(null, new StringBuffer().append(ResourceManager.textTable[2][15]).append(++waveNumber).toString(), 120, 30);
        for (int index = 0; index < enemies.length; index++) {
            enemyCooldowns[index] = 0;
            Entity enemy = enemies[index];
            enemy.active = false;
            enemy.engaged = false;
        }
        int savedReadIndex = spawnReadIndex;
        byte slot;
        while ((slot = spawnSchedule[spawnReadIndex]) != -1) {
            Entity enemy;
            (enemy = enemies[slot]).startX = (short)(spawnPositions[spawnPosIndex] * TileMap.tileSize);
            enemy.startY = (short)(spawnPositions[spawnPosIndex + 1] * TileMap.tileSize);
            enemy.corpse = false;
            enemy.resetToStart();
            enemy.state = 0;
            enemy.setAction(1, false);
            enemy.active = true;
            enemy.engaged = true;
            spawnPosIndex = (spawnPosIndex + 2) % spawnPositions.length;
            spawnReadIndex++;
        }
        // Skips the -1 marker; past the end of the schedule the same wave is replayed, e.g. with
        // 0,1,-1,2,-1 the waves spawn 0 and 1, then 2 on every later wave.
        spawnReadIndex++;
        if (spawnReadIndex >= spawnSchedule.length) {
            spawnReadIndex = savedReadIndex;
        }
    }
    
    /**
     * Kill points by type: 10, 20, 25, 30 or 50 for the five scored types, 200 for a boss and 0
     * otherwise.
     */
    private static int getKillScore(Entity actor) {
        int type;
        if ((type = actor.type) == pointsTypeA) {
            return 10;
        }
        if (type == pointsTypeB) {
            return 20;
        }
        if (type == pointsTypeC) {
            return 25;
        }
        if (type == pointsTypeD) {
            return 30;
        }
        if (type == pointsTypeE) {
            return 50;
        }
        if (type == characterType && (actor.flags & 128) != 0) {
            return 200;
        }
        return 0;
    }
}
