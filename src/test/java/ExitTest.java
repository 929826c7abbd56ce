/*
 * Drives the running game with key presses in three tests that run in name order and share one
 * game, started by the first test, so each test begins at the main menu where the last one left
 * it. The first plays two levels in demo mode and checks that the story stops. The second exits
 * with saving, then restarts the MIDlet over the same record stores. The third leaves through the
 * portal request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 13-15: the demo cap, exit with saving and a restart, and more games. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
    /**
     * Set by the first test and reused by the others; the second test replaces it with the
     * restarted game's manager.
     */
    private static ResourceManager rm;

    private static void open(int row) {
        assertSame(rm.mainMenu, rm.currentScreen);
        // Steps down at most eight times, so a row the menu never reaches ends the loop and
        // selects whatever is highlighted, instead of hanging the test.
        for (int i = 0; i < 8 && rm.mainMenu.selectedIndex != row; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.SELECT);
    }

    private static void win(boolean star) {
        GameHarness.playing();
        // With star set, the player first stands at another point for 300 ms before the finishing
        // move.
        if (star) {
            GameWorld.player.worldX = 50 * 12;
            GameWorld.player.worldY = 156;
            GameHarness.sleep(300);
        }
        GameWorld.player.worldX = 57 * 12;
        GameHarness.waitUntil("level won", 6000, () -> rm.currentScreen == rm.levelMenu);
    }

    @Test
    public void a_theDemoBuildStopsTheStoryAfterLevelOne() {
        rm = GameHarness.toMainMenu();
        ResourceManager.demoMode = true;
        GameWorld.playerInvulnerable = true;
        open(0);
        win(false);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.play(0, 0);
        win(true);
        assertEquals("held at the first stage", 1, GameWorld.maxUnlocked);
        GameHarness.press(GameHarness.SELECT);
        assertTrue(((String) ((Item) rm.currentScreen.items.elementAt(0)).payload).startsWith("The full game"));
        GameHarness.press(GameHarness.BACK);
        assertSame(rm.mainMenu, rm.currentScreen);
        // Both demo flags are cleared so the later tests play the full game.
        ResourceManager.demoMode = false;
        ResourceManager.demoTriggered = false;
    }

    @Test
    public void b_exitAsksThenSavesAndEndsAndARestartBringsEverythingBack() {
        open(4);
        GameHarness.press(GameHarness.DOWN, GameHarness.SELECT, GameHarness.DOWN, GameHarness.SELECT, GameHarness.BACK);
        rm.insertScore(450, false);
        rm.insertScore(90, true);
        byte flags = ResourceManager.flagBits;
        open(7);
        // Backing out of the exit question must leave the game running.
        GameHarness.press(GameHarness.BACK);
        assertSame("no stays", rm.mainMenu, rm.currentScreen);
        open(7);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitUntil("MIDlet ended", 3000, GameHarness::ended);
        // Clearing these in memory first means the checks below pass only if the values come back
        // from the saved record.
        ResourceManager.storyScores[0] = 0;
        GameWorld.maxUnlocked = 0;
        GameWorld.starFlags[1] = 0;
        rm = GameHarness.restart();
        GameHarness.waitUntil("sound question", 20000, () -> rm.currentScreen == rm.settingsMenu && rm.state == 2);
        assertEquals("no language list after the first run", 1, ResourceManager.languageIndex);
        assertEquals("Deutsch", ResourceManager.texts[12]);
        assertEquals(flags, ResourceManager.flagBits);
        assertEquals(450, ResourceManager.storyScores[0]);
        assertEquals(90, ResourceManager.bonusModeScores[0]);
        assertEquals(1, GameWorld.maxUnlocked);
        assertEquals(8, GameWorld.starFlags[1] & 8);
        GameHarness.press(GameHarness.SELECT);
        assertSame(rm.mainMenu, rm.currentScreen);
    }

    @Test
    public void c_moreGamesSendsThePlatformRequestToThePortalAndEnds() {
        assertNotNull(ResourceManager.portalUrl);
        open(3);
        GameHarness.press(GameHarness.BACK);
        assertFalse(GameHarness.ended());
        open(3);
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitUntil("MIDlet ended", 3000, GameHarness::ended);
        // MicroEmulator reports platformRequest as a message, so the URL is looked for among the
        // collected messages.
        GameHarness.waitUntil("platform request", 3000, () -> GameHarness.messages.toString().contains("http://127.0.0.1:8080/games"));
    }
}
