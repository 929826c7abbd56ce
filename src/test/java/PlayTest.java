/*
 * Plays the shipped levels in the running game by placing the player directly and pressing keys,
 * then checks entity fields, GameWorld fields read by name, scores and stage marks. Before all
 * tests, the debug codes #56* and #22* open every stage and the player is made invulnerable. After
 * each test, endLevel ends any running level, so the next test starts from the main menu.
 * Positions use 12-pixel tiles, and these tests treat a worldY of 204 as the ground. Facing 1
 * points toward the larger x where enemies are placed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: playing a level, on the shipped levels, with every stage opened by the debug code 22*. */
public class PlayTest {
    /**
     * Shared by all tests; set once in openEveryStage.
     */
    private static ResourceManager rm;

    @BeforeClass
    public static void openEveryStage() {
        rm = GameHarness.toMainMenu();
        GameHarness.press(GameHarness.POUND, '5', '6', GameHarness.STAR, GameHarness.POUND, '2', '2', GameHarness.STAR);
        assertEquals(20, GameWorld.maxUnlocked);
        // Tests that need damage clear this themselves and restore it in a finally block.
        GameWorld.playerInvulnerable = true;
    }

    /** The result screen's continue; the first time past progress 5 it tells of the bonus mode. */
    private static void continueToStageSelect() {
        GameHarness.waitUntil("stage select", 3000, () -> {
            // Pressing only while another screen shows means the loop never presses SELECT on the
            // stage menu itself.
            if (rm.currentScreen != rm.stageMenu) {
                GameHarness.press(GameHarness.SELECT);
            }
            return rm.currentScreen == rm.stageMenu;
        });
    }

    /** Leaves the level through the pause menu's end game, back to the main menu. */
    @After
    public void endLevel() {
        // Also called directly between characters in the special-move test. When no level is open,
        // only the main-menu wait applies.
        if (ResourceManager.gameWorld != null) {
            GameHarness.press(GameHarness.SELECT);
            GameHarness.waitUntil("pause menu", 3000, () -> rm.currentScreen == rm.pauseMenu);
            // From the pause menu's first row, UP reaches end game, the first SELECT picks it and
            // the second confirms.
            GameHarness.press(GameHarness.UP, GameHarness.SELECT, GameHarness.SELECT);
        }
        GameHarness.waitUntil("main menu", 3000, () -> rm.currentScreen == rm.mainMenu);
        // Puts back the all-stages-open state each test starts from.
        GameWorld.maxUnlocked = 20;
    }

    private static Object field(String name) {
        // Reads a field of the current level's world by name through the harness, including
        // private ones.
        return GameHarness.get(GameWorld.class, ResourceManager.gameWorld, name);
    }

    private static Entity[] list(String name) {
        return (Entity[]) field(name);
    }

    private static Entity player() {
        return GameWorld.player;
    }

    private static void at(int tileX) {
        // Puts the player at the centre of tile column tileX, e.g. at(13) gives 13 * 12 + 6 = 162.
        // The sleep lets the world react before the test checks anything.
        player().worldX = tileX * 12 + 6;
        GameHarness.sleep(150);
    }

    @Test
    public void walkingJumpingCrouchingAndDroppingThroughAFloor() {
        // Level 0 with character 0.
        GameHarness.play(0, 0);
        int x = player().worldX;
        GameHarness.hold(GameHarness.RIGHT, 500);
        // Half a second of RIGHT must move the player more than a whole tile.
        assertTrue("walked right", player().worldX > x + 12);
        GameHarness.press(GameHarness.UP);
        GameHarness.sleep(150);
        // y grows downward, so a worldY below 204 means the jump is rising.
        assertTrue("rising", player().worldY < 204);
        GameHarness.waitUntil("landed", 3000, () -> player().state == 0 && player().worldY == 204);
        x = player().worldX;
        // Key 3 jumps right and key 1 jumps left; each waits for state 0, standing, again.
        GameHarness.press('3');
        GameHarness.waitUntil("landed right", 3000, () -> player().state == 0);
        assertTrue("jumped right", player().worldX > x);
        x = player().worldX;
        GameHarness.press('1');
        GameHarness.waitUntil("landed left", 3000, () -> player().state == 0);
        assertTrue("jumped left", player().worldX < x);
        // Column 13 lies under a one-way floor whose top the player lands on at y 156.
        at(13);
        GameHarness.press(GameHarness.UP);
        GameHarness.waitUntil("on the one-way floor", 3000, () -> player().state == 0 && player().worldY == 156);
        // The first DOWN crouches (state 4, action 7) and the second drops through the one-way
        // floor to the ground.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.waitUntil("crouching", 2000, () -> player().state == 4 && player().currentAction == 7);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.waitUntil("dropped to the ground", 3000, () -> player().worldY == 204);
    }

    @Test
    public void hitsKnockThePlayerAgainstTheLevelsLeftEdgeNotPastIt() {
        GameHarness.play(0, 0);
        Entity grunt = list("enemies")[0];
        // The try block makes sure invulnerability is restored even if an assertion fails.
        GameWorld.playerInvulnerable = false;
        try {
            player().health = 100;
            at(1);
            // Tile 1 is next to the left edge, and the grunt is placed 14 px to the player's right
            // so its hit knocks the player left.
            grunt.worldX = player().worldX + 14;
            GameHarness.waitUntil("hit", 8000, () -> player().health < 100);
            // For about two seconds, both actors must keep their left edge at 12 or more and stay
            // no lower than the ground.
            for (int i = 0; i < 50; i++) {
                assertTrue("player inside at " + player().worldX, player().getLeft() >= 12 && player().worldY <= 204);
                assertTrue("grunt inside at " + grunt.worldX, grunt.getLeft() >= 12 && grunt.worldY <= 204);
                GameHarness.sleep(40);
            }
        } finally {
            GameWorld.playerInvulnerable = true;
        }
    }

    @Test
    public void threeAttacksHitAndKillAnEnemyThatEngagedAndChased() {
        GameHarness.play(0, 0);
        Entity grunt = list("enemies")[0];
        at(17);
        // Tile 17 is close enough for the grunt to notice the player and come within 20 px.
        GameHarness.waitUntil("enemy engaged and came close", 5000, () -> grunt.engaged && grunt.worldX - player().worldX < 20);
        player().facing = 1;
        GameHarness.press('5');
        int a = player().currentAction;
        // A standing attack shows one of actions 4, 5, 15 or 16.
        assertTrue("standing attack " + a, a == 4 || a == 5 || a == 15 || a == 16);
        GameHarness.waitUntil("enemy died", 6000, () -> {
            // Attacks again only when the player is not held still, so presses are not wasted
            // during an attack.
            if (!player().isHeldStill()) {
                player().facing = 1;
                GameHarness.press('5');
            }
            return grunt.dying || grunt.corpse;
        });
        // A corpse stays until it becomes inactive; the kill adds at least 10 to the score.
        GameHarness.waitUntil("corpse left the level", 6000, () -> grunt.corpse && !grunt.active);
        assertTrue("kill scored", ResourceManager.score >= 10);
        // keyPressed and keyReleased are sent separately, so '5' is held while crouching (attack
        // action 8 or 9) and on release the crouch (action 7) returns.
        GameHarness.hold(GameHarness.DOWN, 300);
        rm.keyPressed('5');
        GameHarness.waitUntil("crouching attack", 1000, () -> player().currentAction == 8 || player().currentAction == 9);
        rm.keyReleased('5');
        GameHarness.waitUntil("crouched", 2000, () -> player().currentAction == 7);
        GameHarness.press(GameHarness.UP);
        GameHarness.waitUntil("stood up", 2000, () -> player().state == 0 && player().currentAction == 1);
        // UP jumps and '5' in the air gives action 12; a double UP gives action 11 at the top of
        // the jump.
        GameHarness.press(GameHarness.UP);
        rm.keyPressed('5');
        GameHarness.waitUntil("air attack", 1000, () -> player().currentAction == 12);
        rm.keyReleased('5');
        GameHarness.waitUntil("landed", 3000, () -> player().state == 0);
        GameHarness.press(GameHarness.UP, GameHarness.UP);
        GameHarness.waitUntil("jump attack at the top of the jump", 2000, () -> player().currentAction == 11);
    }

    @Test
    public void eachCharactersSpecialCostsFiveCoinsOfMeter() {
        // Each character's special uses key '0' at tile 20 with the grunt ahead.
        for (int character = 0; character < 5; character++) {
            GameWorld world = GameHarness.play(0, character);
            Entity grunt = list("enemies")[0];
            at(20);
            player().facing = 1;
            int meter = (Integer) field("coinsCollected");
            GameHarness.press('0');
            // The meter, coinsCollected, must fall by more than 300 units.
            assertTrue("meter spent", (Integer) field("coinsCollected") < meter - 300);
            switch (character) {
                // Characters 0 and 3 fire a shot: the player's child in flight, or the grunt
                // already dying.
                case 0:
                case 3:
                    GameHarness.waitUntil("shot flies", 3000, () -> player().child.inFlight || grunt.dying);
                    break;
                case 1:
                    // Character 1 freezes the enemy with status 1 and starts specialTimer.
                    assertTrue("enemy frozen", grunt.hasStatus(1) && GameWorld.specialTimer > 0);
                    break;
                case 2:
                    // Character 2 sends out the companion with action 21 until it goes inactive;
                    // the last character spins with action 20.
                    assertTrue("decoy", world.companion.active && world.companion.currentAction == 21);
                    GameHarness.waitUntil("decoy leaves", 10000, () -> !world.companion.active);
                    break;
                default:
                    assertEquals(20, player().currentAction);
                    GameHarness.waitUntil("spin ends", 3000, () -> player().currentAction != 20);
            }
            // Ends this character's level so the next loop starts from the main menu; @After runs
            // once more when the test ends.
            endLevel();
        }
    }

    @Test
    public void pickupsGiveLifeMeterScoreAndHealth() {
        // Clears stage 1's marks so exactly this run's marks can be checked afterwards.
        GameWorld.starFlags[1] = 0;
        GameHarness.play(0, 0);
        int lives = GameWorld.maxLives, coins = GameWorld.coinsTotal, score = ResourceManager.score;
        Entity[] items = list("items");
        at(15);
        // Lifting the player to the one-way floor over tile 15 reaches the extra life, which
        // raises both maxLives and maxHealth by one.
        player().worldY = 156;
        GameHarness.waitUntil("extra life", 2000, () -> GameWorld.maxLives == lives + 1 && player().maxHealth == lives + 1);
        player().worldY = 204;
        at(24);
        GameHarness.waitUntil("extra meter", 2000, () -> GameWorld.coinsTotal == coins + 1);
        at(30);
        GameHarness.waitUntil("score gem", 2000, () -> !items[2].active);
        // The score gained across the three pickups totals 1100.
        assertEquals(score + 1100, ResourceManager.score);
        // Bits 1 and 2 of stage 1's marks record the two collectibles; the finish test shows bit 8
        // is the finish star.
        assertEquals("both collectibles saved for the stage", 1 | 2, GameWorld.starFlags[1] & 7);
        // Health is lowered so the heal at tile 36 has something to restore.
        player().health = 2;
        at(36);
        GameHarness.waitUntil("healed", 2000, () -> player().health == player().maxHealth);
        // Cleared again so the marks don't carry into other tests.
        GameWorld.starFlags[1] = 0;
    }

    @Test
    public void shooterFiresHeavyEnemyRespawnsLiftCarriesBirdFollowsAndThePitLoses() {
        GameHarness.play(1, 0);
        Entity lift = list("blockers")[0];
        Entity bird = list("followers")[0];
        Entity brute = list("enemies")[0];
        at(40);
        // The second enemy shoots; its child is the projectile.
        GameHarness.waitUntil("shooter fired", 8000, () -> list("enemies")[1].child.inFlight);
        assertTrue(brute.respawns);
        // Forcing action 14 and dying kills the respawning brute without a fight; it later comes
        // back active at full health.
        brute.setAction(14, false);
        brute.dying = true;
        GameHarness.waitUntil("heavy corpse", 8000, () -> brute.corpse);
        GameHarness.waitUntil("heavy enemy back", 8000, () -> brute.active && !brute.corpse && brute.health == brute.maxHealth);
        // Placing the player 2 px above the lift lets a second of carrying settle it onto the
        // lift's y. The bird trails 24 px behind on x.
        player().worldX = lift.worldX;
        player().worldY = lift.worldY - 2;
        GameHarness.sleep(1000);
        assertEquals("rides the lift", lift.worldY, player().worldY);
        assertEquals(player().worldX - 24, bird.worldX);
        player().worldY = 204;
        // Tile 32 is over the pit; falling in loses the level and marks character 0 in bit 0 of
        // collectedMask.
        at(32);
        GameHarness.waitUntil("fell in the pit and lost", 8000, () -> rm.currentScreen == rm.levelMenu);
        assertTrue("the character is lost", (GameWorld.collectedMask & 1) != 0);
        // levelState 2 means lost, and a lost character opens rescue stage 6.
        assertEquals(2, ResourceManager.levelState(0));
        continueToStageSelect();
        assertTrue("rescue stage open", ResourceManager.isStageOpen(6));
        GameHarness.press(GameHarness.BACK);
        // Clears the lost mark so later tests see no rescue.
        GameWorld.collectedMask = 0;
    }

    @Test
    public void turretShootsScriptsWakeAnEnemyCountKillsPayABonusOnceAndATurnedCharacterHandsOnItsDeath() {
        GameHarness.play(2, 0);
        Entity[] hazards = list("hazards");
        // The first hazard is a turret; its child is the shot.
        GameHarness.waitUntil("turret fired", 5000, () -> hazards[0].child.inFlight);
        Entity sleeper = list("enemies")[1];
        assertFalse(sleeper.active);
        TileMap focus = ((TileMap[]) field("parallaxLayers"))[(Integer) field("focusLayerIndex")];
        // Overwrites object 2's size byte in the focus layer so that tile 31 falls inside it and
        // triggers its script.
        focus.objectSizes[2] = (byte) 0x83;
        at(31);
        GameHarness.waitUntil("the eight tiles wide object's script woke it", 2000, () -> sleeper.active && sleeper.engaged);
        // The script waits with one kill left, still running script 4.
        assertEquals(1, field("killsLeft"));
        assertTrue("waits for the kill", GameWorld.isScriptRunning(((short[][]) field("scripts"))[4]));
        sleeper.worldX = player().worldX + 30;
        player().facing = 1;
        GameHarness.press('0');
        // The kill is confirmed by killsLeft reaching 0, or by the script having already finished.
        GameHarness.waitUntil("kill count reached", 4000, () -> (Integer) field("killsLeft") == 0 || ResourceManager.gameWorld.activeScript == -1);
        GameHarness.waitUntil("script ran on", 2000, () -> ResourceManager.gameWorld.activeScript == -1);
        // Refills the meter to 448 so another special can be fired.
        GameHarness.set(GameWorld.class, ResourceManager.gameWorld, "coinsCollected", 448);
        int score = ResourceManager.score;
        at(31);
        player().facing = 1;
        GameHarness.press('0');
        GameHarness.waitUntil("the shot's object pays 500", 4000, () -> ResourceManager.score >= score + 500);
        // Waiting longer shows the 500 is paid once, not on every frame the shot touches the
        // object.
        GameHarness.sleep(700);
        assertEquals("once", score + 500, ResourceManager.score);
        Entity turned = list("enemies")[0], last = list("enemies")[3];
        // Attacks the turned character until it is gone; its death must pass to the last enemy,
        // which is then dying.
        turned.worldX = player().worldX + 14;
        GameHarness.waitUntil("a turned character's death goes to the last enemy", 8000, () -> {
            player().facing = 1;
            GameHarness.press('5');
            return !turned.active && last.active && last.dying;
        });
    }

    @Test
    public void letterboxBarsShowThenADoorWaitsForTheAttackKeyChangesTilesAndLiftsTheScrollLimit() {
        // Level 3 with character 1.
        GameHarness.play(3, 1);
        GameHarness.hold(GameHarness.RIGHT, 200);
        // Placed at tile 40, the player is pushed back so its right edge stays at 36 * 12 = 432.
        player().worldX = 40 * 12;
        GameHarness.sleep(200);
        assertTrue("held by the scroll limit", player().getRight() <= 36 * 12);
        at(19);
        GameHarness.hold(GameHarness.RIGHT, 300);
        // Walking right from tile 19 raises 12-pixel bars, which clear after a wait.
        GameHarness.waitUntil("letterbox bars", 2000, () -> (Integer) field("hudBarHeight") == 12);
        GameHarness.waitUntil("bars cleared after the wait", 3000, () -> (Integer) field("hudBarHeight") == 0);
        at(33);
        GameHarness.hold(GameHarness.RIGHT, 700);
        // At the door, awaitedInput 64 stands for the attack key, and scrollHintMax stays 432
        // until '5' is pressed.
        assertEquals("waits for the attack key", 64, field("awaitedInput"));
        assertTrue("the door stays shut", player().getRight() <= 36 * 12 && (Integer) field("scrollHintMax") == 36 * 12);
        GameHarness.press('5');
        // -1 means no scroll limit, so the player can walk past 37 * 12 = 444.
        GameHarness.waitUntil("limit lifted", 2000, () -> (Integer) field("scrollHintMax") == -1);
        GameHarness.hold(GameHarness.RIGHT, 2500);
        assertTrue("walked through the open door", player().worldX > 37 * 12);
    }

    @Test
    public void bossShowsItsBarFreezesThePlayerAndTalksWhenHurt() {
        GameHarness.play(4, 0);
        // The world's hudTarget is the boss whose bar is drawn.
        Entity boss = (Entity) field("hudTarget");
        assertNotNull(boss);
        at(44);
        GameHarness.waitUntil("boss engaged", 3000, () -> boss.engaged);
        // The boss freezes the player with status 1, the same status character 1's special gives
        // enemies.
        GameHarness.waitUntil("player frozen", 12000, () -> player().hasStatus(1));
        BufferedImage screen = GameHarness.screen();
        // Pixel (3, 12) lies on the boss bar and must show its colour.
        assertEquals("boss bar drawn", 0xF26522, screen.getRGB(3, 12) & 0xFFFFFF);
        // Lowering the boss's health to 3 must start a message.
        boss.health = 3;
        GameHarness.waitUntil("boss message", 2000, () -> (Integer) field("messageTimer") > 0);
    }

    @Test
    public void finishStarShakesTheScreenAndMarksTheStage() {
        GameHarness.play(0, 0);
        at(50);
        player().worldY = 156;
        // Tile 50 at y 156 reaches the star, platform 1; action 2 marks it reached, and shakeTicks
        // goes above 0.
        GameHarness.waitUntil("star reached", 2000, () -> list("platforms")[1].currentAction == 2);
        assertTrue("screen shakes", (Integer) field("shakeTicks") > 0);
        at(57);
        GameHarness.waitUntil("won", 5000, () -> rm.currentScreen == rm.levelMenu);
        // Winning sets bit 8 of stage 1's marks and stage 0's progress to 5, which RulesTest
        // treats as finished.
        assertEquals(8, GameWorld.starFlags[1] & 8);
        assertEquals(5, GameWorld.levelProgress[0]);
        continueToStageSelect();
        GameHarness.press(GameHarness.BACK);
    }
}
