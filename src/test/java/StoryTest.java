/*
 * Plays one game session as a chain of JUnit tests that must run in name order, since each test
 * starts where the previous one left the shared ResourceManager and the static GameWorld state.
 * The class setup reaches the main menu once and makes the player invulnerable. Tests then press
 * keys through GameHarness, wait for screens or world fields to change, and compare the menu text
 * with entries of ResourceManager.textTable. Helpers read GameWorld fields by name, run the player
 * into a level's end and flatten a menu into one string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 3 and 5-8: one story, played in order from a first start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /**
     * Created once in firstStart and shared by every test; its currentScreen and state are what
     * the waits poll.
     */
    private static ResourceManager rm;

    @BeforeClass
    public static void firstStart() {
        rm = GameHarness.toMainMenu();
        // Set once for the whole class; only g_ clears it, just before it lets the player die.
        GameWorld.playerInvulnerable = true;
    }

    private static Object field(String name) {
        // Looks the field up by name on the current ResourceManager.gameWorld; callers cast the
        // result to Integer, Boolean or Entity[] as they expect.
        return GameHarness.get(GameWorld.class, ResourceManager.gameWorld, name);
    }

    /** From four tiles before the level's end, holds right until the win script ends the level. */
    private static void reachTheEnd() {
        GameWorld.player.worldY = 204;
        // Tiles are 12 units wide, so column 53 is worldX 636.
        GameWorld.player.worldX = 53 * 12;
        // The key is held through the wait and released only afterwards, so the raw keyPressed and
        // keyReleased calls are used here.
        rm.keyPressed(GameHarness.RIGHT);
        // The final level ends on victoryList, the others on levelMenu, so either screen ends the
        // wait.
        GameHarness.waitUntil("level result", 8000, () -> rm.currentScreen == rm.levelMenu || rm.currentScreen == rm.victoryList);
        rm.keyReleased(GameHarness.RIGHT);
    }

    /** The text rows of a screen, joined again where they were wrapped. */
    private static String text(ItemList list) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.items.size(); i++) {
            Object payload = ((Item) list.items.elementAt(i)).payload;
            // Rows are joined with one space and no leading space, so rows "A" and "B" give "A B",
            // which can match a whole textTable entry.
            b.append(b.length() > 0 ? " " : "").append(payload);
        }
        return b.toString();
    }

    @Test
    public void a_newGameStartsTheIntroAtOnceWithItsMessagesAndCamera() {
        // SELECT on the main menu starts a new game at level 0, the intro.
        GameHarness.press(GameHarness.SELECT);
        GameWorld world = GameHarness.playing();
        assertEquals(0, GameWorld.currentLevel);
        assertTrue("welcome message", (Integer) field("messageTimer") > 0);
        assertFalse("camera pans away from the player", (Boolean) field("followPlayerX"));
        GameHarness.waitUntil("camera follows again", 4000, () -> (Boolean) field("followPlayerX"));
        // Column 15 (worldX 180) is where the intro raises the message that BACK can skip.
        GameWorld.player.worldX = 15 * 12;
        GameHarness.waitUntil("skippable message", 2000, () -> (Integer) field("skippableScript") == 3);
        GameHarness.press(GameHarness.BACK);
        assertEquals("skipped", 0, field("messageTimer"));
        reachTheEnd();
        // After the intro, maxUnlocked is 1.
        assertEquals(ResourceManager.textTable[0][28], text(rm.levelMenu));
        assertEquals(1, GameWorld.maxUnlocked);
        assertTrue(world.started);
    }

    @Test
    public void b_stageSelectThenCharacterSelectThenLoadingThenTheLevel() {
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitUntil("stage select", 2000, () -> rm.currentScreen == rm.stageMenu);
        // With only stage 0 open, RIGHT leaves selectedStage at 0.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("only stage 0 is open", 0, GameHarness.get(ResourceManager.class, rm, "selectedStage"));
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitUntil("character select", 2000, () -> rm.currentScreen == rm.worldMenu);
        assertFalse("fourth character locked", ((Item) rm.worldMenu.items.elementAt(3)).selectable);
        // The locked fourth row is passed over, so after three DOWN presses the selection is back
        // at index 0.
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN, GameHarness.DOWN);
        assertEquals("selection skips locked characters", 0, rm.worldMenu.selectedIndex);
        GameHarness.press(GameHarness.DOWN);
        Entity hero = (Entity) GameHarness.get(ResourceManager.class, rm, "hero");
        assertEquals("the chosen character is shown", 1, hero.currentAction);
        int step = (Integer) GameHarness.get(Entity.class, hero, "animFrame");
        // The frame is read before the wait, so the wait passes only once animFrame has changed.
        GameHarness.waitUntil("it animates", 2000, () -> (Integer) GameHarness.get(Entity.class, hero, "animFrame") != step);
        rm.keyPressed(GameHarness.SELECT);
        // SELECT is held until state reaches 3, the loading screen, and is released only then.
        GameHarness.waitUntil("loading screen", 2000, () -> rm.state == 3);
        rm.keyReleased(GameHarness.SELECT);
        GameHarness.playing();
        // The level is the stage index plus one: stage 0 gives level 1, and later stage 1 gives 2,
        // stage 5 gives 6 and stage 6 gives 7.
        assertEquals(1, GameWorld.currentLevel);
        assertEquals(1, GameWorld.startPlayerIndex);
        assertEquals(1, GameWorld.player.subType);
    }

    @Test
    public void c_aWonLevelShowsItsStatsOpensTheNextStageAndIsSaved() {
        GameWorld.player.worldY = 156;
        GameWorld.player.worldX = 50 * 12;
        // Column 50 at height 156 (worldX 600) reaches platforms[1], the finish star, which turns
        // to action 2.
        GameHarness.waitUntil("finish star", 2000, () -> ((Entity[]) field("platforms"))[1].currentAction == 2);
        reachTheEnd();
        assertEquals(ResourceManager.textTable[0][27], text(rm.levelMenu));
        assertEquals(2, GameWorld.maxUnlocked);
        assertNotNull("progress saved", ResourceManager.savedState);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitUntil("stage select", 2000, () -> rm.currentScreen == rm.stageMenu);
        assertEquals("the new stage is selected", 1, GameHarness.get(ResourceManager.class, rm, "selectedStage"));
        GameHarness.press(GameHarness.RIGHT);
        // With stages 0 and 1 open, RIGHT from stage 1 wraps back to 0.
        assertEquals("right wraps past the closed stages", 0, GameHarness.get(ResourceManager.class, rm, "selectedStage"));
        assertTrue("finish star shown", ((String) GameHarness.get(ResourceManager.class, rm, "stageTitle")).endsWith("5"));
    }

    @Test
    public void d_aLostLevelLosesTheCharacterAndTheLastOneIsGameOver() {
        GameHarness.play(1, 0);
        // 32 * 12 + 6 is worldX 390, mid-column 32, where the level is lost even with
        // invulnerability on.
        GameWorld.player.worldX = 32 * 12 + 6;
        GameHarness.waitUntil("lost", 8000, () -> rm.currentScreen == rm.levelMenu);
        assertEquals(ResourceManager.textTable[0][26], text(rm.levelMenu));
        assertEquals(2, ResourceManager.levelState(0));
        // Setting bits 2 and 4 in collectedMask leaves index 3 as the only starting character, as
        // the next assertion checks.
        GameWorld.collectedMask |= 2 | 4;
        GameHarness.play(1, 0);
        assertEquals("the only one left", 3, GameWorld.startPlayerIndex);
        GameWorld.player.worldX = 32 * 12 + 6;
        GameHarness.waitUntil("game over", 8000, () -> rm.currentScreen == rm.gameOverList);
        assertEquals(ResourceManager.textTable[1][66], text(rm.gameOverList));
        GameHarness.press(GameHarness.SELECT);
        GameHarness.playing();
        // Retry restarts the same level, 2, from the game-over screen.
        assertEquals("retry plays the level again", 2, GameWorld.currentLevel);
        GameWorld.player.worldX = 32 * 12 + 6;
        GameHarness.waitUntil("game over again", 8000, () -> rm.currentScreen == rm.gameOverList);
        GameHarness.press(GameHarness.BACK);
        // BACK on the game-over screen goes straight to the main menu.
        assertSame(rm.mainMenu, rm.currentScreen);
    }

    @Test
    public void e_theRescueLevelBringsEveryoneBack() {
        assertTrue(ResourceManager.isStageOpen(6));
        GameHarness.play(6, 0);
        assertEquals(7, GameWorld.currentLevel);
        reachTheEnd();
        assertEquals(ResourceManager.textTable[0][31], text(rm.levelMenu));
        // Finishing the rescue level clears collectedMask to 0, so every lost character can start
        // again.
        assertEquals(0, GameWorld.collectedMask);
        GameHarness.press(GameHarness.SELECT);
    }

    @Test
    public void f_theFinalLevelsVictoryStartsATougherLoop() {
        // Progress is forced here: maxUnlocked 6 and bit 8 set in starFlags for levels 1 to 3, so
        // stage 5 starts with eliotType as the hero.
        GameWorld.maxUnlocked = 6;
        for (int level = 1; level <= 3; level++) {
            GameWorld.starFlags[level] |= 8;
        }
        GameHarness.press(GameHarness.BACK);
        GameHarness.waitUntil("main menu", 2000, () -> rm.currentScreen == rm.mainMenu);
        GameHarness.play(5, 0);
        assertEquals(6, GameWorld.currentLevel);
        assertEquals("the final hero", GameWorld.eliotType, GameWorld.player.type);
        reachTheEnd();
        assertSame(rm.victoryList, rm.currentScreen);
        assertEquals(ResourceManager.textTable[1][64], text(rm.victoryList));
        // The victory starts loop 1 and resets maxUnlocked to 0, so the next new game begins at
        // the intro.
        assertEquals(1, GameWorld.loopCounter);
        assertEquals(0, GameWorld.maxUnlocked);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.press(GameHarness.BACK);
        GameHarness.waitUntil("main menu", 2000, () -> rm.currentScreen == rm.mainMenu);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.playing();
        Entity enemy = ((Entity[]) field("enemies"))[0];
        // In loop 1 the first enemy has maxHealth 3.
        assertEquals("enemies are tougher in the next loop", 3, enemy.maxHealth);
    }

    @Test
    public void g_bonusModeOpensAtProgressFiveAndPlaysWavesUntilDeath() {
        // With maxUnlocked at 5, winning this level shows the bonus-mode text and sets
        // bonusModeUnlocked.
        GameWorld.maxUnlocked = 5;
        reachTheEnd();
        GameHarness.press(GameHarness.SELECT);
        assertEquals(ResourceManager.textTable[1][71], text(rm.currentScreen));
        assertTrue(GameWorld.bonusModeUnlocked);
        GameHarness.press(GameHarness.SELECT, GameHarness.BACK);
        GameHarness.waitUntil("main menu", 2000, () -> rm.currentScreen == rm.mainMenu);
        // The story score is kept so the end of the test can check that bonus mode restores it.
        int story = ResourceManager.score;
        // DOWN then SELECT picks the main menu's second entry, bonus mode.
        GameHarness.press(GameHarness.DOWN, GameHarness.SELECT);
        GameHarness.waitUntil("character select", 2000, () -> rm.currentScreen == rm.worldMenu);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.playing();
        assertTrue(GameWorld.inBonusMode);
        GameHarness.press(GameHarness.BACK);
        GameHarness.waitUntil("first wave", 2000, () -> (Integer) field("waveNumber") == 1);
        Entity[] enemies = (Entity[]) field("enemies");
        // Deactivating the single enemy of wave 1 ends that wave; wave 2 is seen when waveNumber
        // is 2 and enemies[1] is active.
        enemies[0].active = false;
        GameHarness.waitUntil("second wave", 3000, () -> (Integer) field("waveNumber") == 2 && enemies[1].active);
        ResourceManager.score = 70;
        GameWorld.playerInvulnerable = false;
        // With invulnerability off and 1 health, the player dies; the bonus score of 70 goes to
        // bonusModeScores[0].
        GameWorld.player.health = 1;
        GameHarness.waitUntil("bonus over", 20000, () -> rm.currentScreen == rm.bonusOverList);
        assertEquals(70, ResourceManager.bonusModeScores[0]);
        assertEquals(story, ResourceManager.score);
    }
}
