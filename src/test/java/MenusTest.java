/*
 * Drives the running game through its menus with simulated key presses, then checks screens,
 * flags, the saved record and sound state after each step. All tests share one ResourceManager,
 * started in the first test, and JUnit's name-ascending order. Each later test starts where the
 * previous one left the game, mostly on the main menu. Helpers render a list's rows as one string,
 * walk the main menu to a row, and read SoundPlayer fields by name to tell whether a tune was
 * started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1, 2, 9-12, 16 and 17, from a first start, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    /**
     * Assigned only in the first test, so running a later test on its own leaves it null.
     */
    private static ResourceManager rm;

    /** The text each row of a list shows, its items' texts or strings joined. */
    private static String rows(ItemList list) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.items.size(); i++) {
            Item item = (Item) list.items.elementAt(i);
            // A String payload wins over text indexes. Otherwise the item's index, modulo the
            // number of its text indexes, picks the text shown, so a cycling choice shows its
            // current value. An item with neither adds an empty row.
            Object text = item.payload instanceof String ? item.payload
                    : item.textIndexes == null ? "" : ResourceManager.texts[item.textIndexes[item.index % item.textIndexes.length]];
            // The separator goes only before rows after the first, so three rows give "a|b|c".
            b.append(i > 0 ? "|" : "").append(text);
        }
        return b.toString();
    }

    private static Object sound(String name) {
        // Reads the named SoundPlayer field through the harness with a null instance; callers cast
        // the result to the type they expect.
        return GameHarness.get(SoundPlayer.class, null, name);
    }

    /** True when the tune of sound id was started, or dropped because this machine can't play it. */
    private static boolean tried(int id) {
        // soundIndex maps a sound id to its slot; test i shows that id n sits in slot n + 1. The
        // tune counts as tried when that slot is the current sound, or when its data entry has
        // been nulled, as happens to a sound that fails to play.
        int slot = ((int[]) sound("soundIndex"))[id];
        return ((Integer) sound("currentSound")) == slot || ((Object[]) sound("soundData"))[slot] == null;
    }

    @Test
    public void a_startShowsIntroSplashLanguagesSoundQuestionAndMenuWithItsTune() {
        rm = GameHarness.start();
        // The game moves through state -2, then state -1 while loading reports progress, before
        // the language list shows. The long waits cover resource loading.
        GameHarness.waitUntil("intro", 5000, () -> rm.state == -2);
        GameHarness.waitUntil("splash loading", 60000, () -> rm.state == -1 && ResourceManager.progressValue > 0);
        GameHarness.waitUntil("language list", 60000, () -> rm.languageMenu != null && rm.currentScreen == rm.languageMenu);
        assertEquals(2, rm.languageMenu.items.size());
        // DOWN then SELECT picks the second of the two languages; text 12 reading "Deutsch" shows
        // the text table was reloaded for it.
        GameHarness.press(GameHarness.DOWN, GameHarness.SELECT);
        assertEquals("Deutsch", ResourceManager.texts[12]);
        assertSame(rm.settingsMenu, rm.currentScreen);
        // The settings list here has a single row, text 9, the sound question.
        assertEquals(ResourceManager.texts[9], rows(rm.settingsMenu));
        // Answering yes sets flag 3 to 1 and opens the main menu, whose tune (sound id 0) must be
        // at least tried within two seconds.
        GameHarness.press(GameHarness.SELECT);
        assertSame(rm.mainMenu, rm.currentScreen);
        assertEquals(1, ResourceManager.isFlagSet(3));
        GameHarness.waitUntil("menu tune", 2000, () -> tried(0));
    }

    @Test
    public void b_mainMenuListsItsEntriesAndSkipsTheLockedBonusMode() {
        String[] t = ResourceManager.texts;
        // Eight rows show. Row 1 is there but not selectable while bonus mode is locked, so DOWN
        // from row 0 lands on row 2 and UP comes back to 0.
        assertEquals(t[4] + "|" + t[10] + "|" + t[28] + "|" + t[44] + "|" + t[3] + "|" + t[7] + "|" + t[8] + "|" + t[1],
                rows(rm.mainMenu));
        assertFalse(((Item) rm.mainMenu.items.elementAt(1)).selectable);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("bonus mode skipped", 2, rm.mainMenu.selectedIndex);
        GameHarness.press(GameHarness.UP);
        assertEquals(0, rm.mainMenu.selectedIndex);
    }

    /**
     * Needs the main menu on screen. Presses DOWN until the row is highlighted, at most eight
     * times, then selects. If the row is never reached, the cap makes it select whatever is
     * highlighted instead of looping forever.
     */
    private static void open(int row) {
        assertSame(rm.mainMenu, rm.currentScreen);
        for (int i = 0; i < 8 && rm.mainMenu.selectedIndex != row; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        GameHarness.press(GameHarness.SELECT);
    }

    @Test
    public void c_highScoresShowBothTablesAndEraseAfterConfirmation() {
        String[] t = ResourceManager.texts;
        open(2);
        // With no scores, row 2's list ends with text 33 and has no left key item, so nothing can
        // be erased.
        assertTrue(rows(rm.currentScreen).endsWith(t[33]));
        assertNull("nothing to erase", rm.currentScreen.leftKeyItem);
        GameHarness.press(GameHarness.BACK);
        // One story and one bonus score give each table a first row; the story table shows first
        // and RIGHT switches to the bonus one.
        rm.insertScore(120, false);
        rm.insertScore(300, true);
        open(2);
        assertEquals(t[28] + "|(" + t[4] + ")|1: 120", rows(rm.currentScreen));
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(t[28] + "|(" + t[10] + ")|1: 300", rows(rm.currentScreen));
        // SELECT asks for confirmation. BACK answers no and keeps the scores. SELECT twice then
        // asks again and confirms, clearing both tables.
        GameHarness.press(GameHarness.SELECT);
        assertTrue(rows(rm.currentScreen).startsWith(t[30].substring(0, 8)));
        GameHarness.press(GameHarness.BACK);
        assertEquals("no keeps them", 300, ResourceManager.bonusModeScores[0]);
        GameHarness.press(GameHarness.SELECT, GameHarness.SELECT);
        assertEquals(0, ResourceManager.bonusModeScores[0]);
        assertEquals(0, ResourceManager.storyScores[0]);
        assertTrue(rows(rm.currentScreen).endsWith(t[33]));
        GameHarness.press(GameHarness.BACK);
        assertSame(rm.mainMenu, rm.currentScreen);
    }

    @Test
    public void d_settingsSwitchSoundVibrationAndLanguageAndSave() {
        // The four settings rows are sound, vibration, language and, reached by UP from the first
        // row, reset progress.
        open(4);
        ItemList settings = rm.currentScreen;
        assertEquals(4, settings.items.size());
        GameHarness.press(GameHarness.SELECT);
        // The low two flag bits hold the sound level, so turning sound off leaves them 0 and stops
        // the tune (-1).
        assertEquals("sound off", 0, ResourceManager.flagBits & 3);
        assertEquals("tune stopped", -1, sound("currentSound"));
        GameHarness.press(GameHarness.SELECT);
        assertEquals("sound on", 1, ResourceManager.isFlagSet(3));
        assertTrue("tune again", tried(0));
        // The second row switches vibration (flag 4) and the third cycles the language back to
        // index 0.
        GameHarness.press(GameHarness.DOWN, GameHarness.SELECT);
        assertEquals("vibration off", 0, ResourceManager.isFlagSet(4));
        GameHarness.press(GameHarness.DOWN, GameHarness.SELECT);
        assertEquals(0, ResourceManager.languageIndex);
        assertEquals("English", ResourceManager.texts[12]);
        GameHarness.press(GameHarness.BACK);
        assertSame(rm.mainMenu, rm.currentScreen);
        // Leaving settings saves; byte 0 of the record holds flagBits and byte 1 the language
        // index.
        byte[] record = GameHarness.record();
        assertEquals("saved flags", ResourceManager.flagBits, record[0]);
        assertEquals("saved language", 0, record[1]);
    }

    @Test
    public void e_resetProgressAsksFirst() {
        // Progress is set up front so the reset has something to clear.
        GameWorld.maxUnlocked = 3;
        GameWorld.bonusModeUnlocked = true;
        open(4);
        // BACK at the confirmation keeps progress; the second pass confirms with SELECT and
        // returns straight to the main menu.
        GameHarness.press(GameHarness.UP, GameHarness.SELECT);
        GameHarness.press(GameHarness.BACK);
        assertEquals("no keeps it", 3, GameWorld.maxUnlocked);
        GameHarness.press(GameHarness.UP, GameHarness.SELECT, GameHarness.SELECT);
        assertSame(rm.mainMenu, rm.currentScreen);
        assertEquals(0, GameWorld.maxUnlocked);
        assertFalse(GameWorld.bonusModeUnlocked);
    }

    @Test
    public void f_helpAndAboutPagesComeFromTheTextFile() {
        open(5);
        // Row 5 is help and row 6 is about; both lists are built from the loaded text, the about
        // page ending with text 25 and the version.
        assertTrue(rows(rm.currentScreen).startsWith("Walk: 4 and 6."));
        GameHarness.press(GameHarness.BACK);
        open(6);
        assertTrue(rows(rm.currentScreen).endsWith(ResourceManager.texts[25] + ": 1.0.0"));
        GameHarness.press(GameHarness.BACK);
        assertSame(rm.mainMenu, rm.currentScreen);
    }

    @Test
    public void g_pauseFromPlayAndFromHidingTheAppThenEndTheGame() {
        open(0);
        // Row 0 starts a game. SELECT during play pauses it: state 2, the pause menu on screen and
        // the tune stopped.
        GameHarness.playing();
        GameHarness.press(GameHarness.SELECT);
        GameHarness.waitUntil("paused", 2000, () -> rm.state == 2 && rm.currentScreen == rm.pauseMenu);
        assertEquals(-1, sound("currentSound"));
        String[] t = ResourceManager.texts;
        assertEquals(t[17] + "|" + t[3] + "|" + t[7] + "|" + t[13], rows(rm.pauseMenu));
        GameHarness.press(GameHarness.SELECT);
        // The first pause row resumes; state 1 with runState 5 is what these tests treat as
        // playing.
        GameHarness.waitUntil("playing", 2000, () -> rm.state == 1 && rm.runState == 5);
        // Hiding and showing the app while playing also pauses.
        rm.hideNotify();
        rm.showNotify();
        GameHarness.waitUntil("paused by hiding", 2000, () -> rm.state == 2 && rm.currentScreen == rm.pauseMenu);
        // The key sequences assume the pause menu reopens on its first row. DOWN reaches settings,
        // DOWN twice reaches help, and UP wraps to end game.
        GameHarness.press(GameHarness.DOWN, GameHarness.SELECT);
        assertEquals("no language or reset in a game", 2, rm.currentScreen.items.size());
        GameHarness.press(GameHarness.BACK, GameHarness.DOWN, GameHarness.DOWN, GameHarness.SELECT);
        assertTrue(rows(rm.currentScreen).startsWith("Walk"));
        // BACK at the end game confirmation stays in the pause menu; the second try confirms and
        // frees the game world.
        GameHarness.press(GameHarness.BACK, GameHarness.UP, GameHarness.SELECT);
        GameHarness.press(GameHarness.BACK);
        assertSame("no goes back", rm.pauseMenu, rm.currentScreen);
        GameHarness.press(GameHarness.UP, GameHarness.SELECT, GameHarness.SELECT);
        assertSame(rm.mainMenu, rm.currentScreen);
        assertNull("level released", ResourceManager.gameWorld);
        // Hiding and showing the app on the main menu schedules a tune restart. tuneRestartTime
        // leaves Long.MAX_VALUE while one is pending and returns to it once the tune is started.
        rm.hideNotify();
        rm.showNotify();
        GameHarness.waitUntil("menu tune back after a second", 3000, () -> rm.tuneRestartTime != Long.MAX_VALUE);
        GameHarness.waitUntil("menu tune back after a second", 3000, () -> rm.tuneRestartTime == Long.MAX_VALUE && tried(0));
    }

    @Test
    public void h_debugCodesArmShowCAndSwitch() {
        // The code #56* arms the debug codes and draws a green C in the top-left corner. The scan
        // looks for any pixel in the 8 x 12 corner with green above 0xC0 and red below 0x60.
        GameHarness.press(GameHarness.POUND, '5', '6', GameHarness.STAR);
        GameHarness.sleep(200);
        boolean green = false;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 12; y++) {
                int rgb = GameHarness.screen().getRGB(x, y);
                green |= (rgb >> 8 & 0xFF) > 0xC0 && (rgb >> 16 & 0xFF) < 0x60;
            }
        }
        assertTrue("C drawn", green);
        // Codes #44*, #88* and #99* together set the three debug switches checked next.
        GameHarness.press(GameHarness.POUND, '4', '4', GameHarness.STAR, GameHarness.POUND, '8', '8', GameHarness.STAR,
                GameHarness.POUND, '9', '9', GameHarness.STAR);
        assertTrue(GameWorld.hideEnemies && GameWorld.hideScenery && GameWorld.playerInvulnerable);
        open(0);
        GameHarness.playing();
        // In play, #66* switches the alternate variant, #11* wins the level, whose result screen
        // is levelMenu, and #22* opens all 20 stages.
        GameHarness.press(GameHarness.POUND, '6', '6', GameHarness.STAR);
        assertTrue("alternate variant", GameWorld.altVariant);
        GameHarness.press(GameHarness.POUND, '1', '1', GameHarness.STAR);
        GameHarness.waitUntil("won", 3000, () -> rm.currentScreen == rm.levelMenu);
        GameHarness.press(GameHarness.POUND, '2', '2', GameHarness.STAR);
        assertEquals("every stage open", 20, GameWorld.maxUnlocked);
    }

    @Test
    public void i_eachSoundIdPlaysItsSlotWithItsLoopsAndAFailingOneIsDropped() {
        // Ids 0 to 5 use slots 1 to 6. Ids 0 and 1 have loop count -1, and the others play once.
        int[] index = (int[]) sound("soundIndex");
        int[] loops = (int[]) sound("loopCounts");
        Object[] data = (Object[]) sound("soundData");
        for (int id = 0; id < 6; id++) {
            assertEquals("slot of id " + id, id + 1, index[id]);
            assertEquals(id < 2 ? -1 : 1, loops[index[id]]);
        }
        // Changing the last byte of id 2's data makes it fail to play, and a failing sound has its
        // data entry set to null. The check is skipped when the data is already gone.
        byte[] jingle = (byte[]) data[index[2]];
        if (jingle != null) {
            jingle[jingle.length - 1] = 8;
        }
        SoundPlayer.playSound(2);
        assertNull("dropped", data[index[2]]);
        // At sound level 0, playSound turns soundEnabled off and leaves no sound current.
        ResourceManager.setFlag(3, 0);
        SoundPlayer.playSound(3);
        assertFalse(SoundPlayer.soundEnabled);
        assertEquals(-1, sound("currentSound"));
    }
}
