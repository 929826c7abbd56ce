/*
 * Checks the rules behind the menus and play against the running game: score insertion, flag bits,
 * the saved record layout and its damaged or missing cases, and the fallback to the first
 * language. It also covers menu keys, stage unlocking, the script interpreter, bonus waves, tile
 * collision and drawing, item painting and the saved game state. The game starts once at the main
 * menu. Before each test, any level in play is ended, the world must be released, the main menu is
 * shown again and progress is reset. Tests that change statics such as flagBits, languageCodes or
 * spawnSchedule put them back before they end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, and their error paths, on the running game. */
public class RulesTest {
    private static ResourceManager rm;

    @BeforeClass
    public static void start() {
        rm = GameHarness.toMainMenu();
        GameWorld.playerInvulnerable = true;
    }

    @Before
    public void clean() {
        GameHarness.sleep(300);
        // runState 5 means in play; UP from the pause menu's first row reaches end game, and two
        // SELECTs end it.
        if (ResourceManager.gameWorld != null && rm.runState == 5) {
            GameHarness.press(GameHarness.SELECT);
            GameHarness.waitUntil("paused", 3000, () -> rm.state == 2 && rm.currentScreen == rm.pauseMenu);
            GameHarness.press(GameHarness.UP, GameHarness.SELECT, GameHarness.SELECT);
        }
        GameHarness.waitUntil("level left", 3000, () -> ResourceManager.gameWorld == null);
        rm.setCurrentScreen(rm.mainMenu);
        GameWorld.resetGame();
        GameWorld.bonusModeUnlocked = false;
    }

    @Test
    public void scoresGoInDescendingOrderEqualAboveAndTheLastDropsOff() {
        ResourceManager.storyScores = new int[] {50, 30, 10, 0, 0};
        // A new score goes in before the first lower entry, so 40 lands between 50 and 30.
        rm.insertScore(40, false);
        assertArrayEquals(new int[] {50, 40, 30, 10, 0}, ResourceManager.storyScores);
        rm.insertScore(30, false);
        // 30 goes in beside the existing 30 giving {50, 40, 30, 30, 10}; 99 then goes to the top
        // and pushes 10 off the end.
        rm.insertScore(99, false);
        assertArrayEquals(new int[] {99, 50, 40, 30, 30}, ResourceManager.storyScores);
        // 5 is lower than every entry, so the table is unchanged.
        rm.insertScore(5, false);
        assertArrayEquals("too low for the table", new int[] {99, 50, 40, 30, 30}, ResourceManager.storyScores);
    }

    @Test
    public void flagBitsKeepSoundLevelAndSwitches() {
        // With 7, bits 0 and 1 hold the sound level and bit 2 is flag 4. Clearing flag 4 gives 3.
        ResourceManager.flagBits = 7;
        ResourceManager.setFlag(4, 0);
        assertEquals(3, ResourceManager.flagBits);
        assertEquals(0, ResourceManager.isFlagSet(4));
        // Flag 3 stores the level as given, so 1 replaces the 3 in the low bits and flagBits
        // becomes 1.
        ResourceManager.setFlag(3, 1);
        assertEquals("the sound level is the raw value", 1, ResourceManager.flagBits);
        // Any nonzero value sets flag 4's bit: 1 | 4 = 5.
        ResourceManager.setFlag(4, 9);
        assertEquals(5, ResourceManager.flagBits);
        ResourceManager.setFlag(3, 0);
        assertEquals(0, ResourceManager.isFlagSet(3));
        assertFalse("no sound at level 0", playsAfter());
        ResourceManager.flagBits = 7;
    }

    private static boolean playsAfter() {
        // Asking to play at sound level 0 must leave soundEnabled false.
        SoundPlayer.playSound(0);
        return SoundPlayer.soundEnabled;
    }

    private static void writeRecord(byte[] data) throws Exception {
        // Replaces record 1 of the "op" store, adding it when the store is empty, since record ids
        // start at 1.
        RecordStore store = RecordStore.openRecordStore("op", true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    @Test
    public void theRecordHoldsFlagsLanguageReversedStateAndScorePairs() throws Exception {
        ResourceManager.flagBits = 5;
        ResourceManager.languageIndex = 1;
        ResourceManager.savedState = new byte[] {1, 2, 3};
        ResourceManager.storyScores = new int[] {70, 0, 0, 0, 0};
        ResourceManager.bonusModeScores = new int[] {80, 0, 0, 0, 0};
        rm.saveGame();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameHarness.record()));
        // Layout: flags byte, language byte, a short with the state length, and the state bytes in
        // reverse. Then come the scores, the first story score before the first bonus score.
        assertEquals(5, in.readByte());
        assertEquals(1, in.readByte());
        assertEquals(3, in.readShort());
        assertEquals(3, in.readByte());
        assertEquals(2, in.readByte());
        assertEquals(1, in.readByte());
        assertEquals(70, in.readInt());
        assertEquals(80, in.readInt());
        ResourceManager.savedState = null;
        rm.loadRecord();
        assertArrayEquals(new byte[] {1, 2, 3}, ResourceManager.savedState);
        assertEquals(80, ResourceManager.bonusModeScores[0]);

        // This record claims 9 state bytes but holds one. Fields read before the short read keep
        // their values, and every score is zeroed.
        writeRecord(new byte[] {6, 0, 0, 9, 1});
        rm.loadRecord();
        assertEquals("read before the damage", 6, ResourceManager.flagBits);
        assertEquals("a short record zeroes the scores", 0, ResourceManager.bonusModeScores[0] + ResourceManager.storyScores[0]);

        // With the store deleted, loading starts from zeroed scores.
        RecordStore.deleteRecordStore("op");
        ResourceManager.bonusModeScores[0] = 5;
        rm.loadRecord();
        assertEquals("a missing record starts clean", 0, ResourceManager.bonusModeScores[0]);
        // Restores sound, vibration and English text for the later tests.
        ResourceManager.flagBits = 7;
        ResourceManager.languageIndex = 0;
        ResourceManager.loadText();
    }

    @Test
    public void aLanguageWhoseTextIsMissingFallsBackToTheFirst() {
        String[] codes = ResourceManager.languageCodes;
        // "xx" has no text, so loading falls back to language 0.
        ResourceManager.languageCodes = new String[] {"en", "xx"};
        ResourceManager.languageIndex = 1;
        ResourceManager.loadText();
        assertEquals(0, ResourceManager.languageIndex);
        assertEquals("English", ResourceManager.texts[12]);
        ResourceManager.languageCodes = codes;
    }

    @Test
    public void menusIgnoreKeysTheyDoNotUse() {
        int selected = rm.mainMenu.selectedIndex;
        // Digits 1, 7 and 9 and the raw codes -5 and -7 change neither the screen nor the
        // selection.
        GameHarness.press('1', '7', '9', -5, -7);
        assertSame(rm.mainMenu, rm.currentScreen);
        assertEquals(selected, rm.mainMenu.selectedIndex);
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN);
        GameHarness.press(GameHarness.LEFT, GameHarness.RIGHT);
        assertSame("left and right only cycle choices", rm.mainMenu, rm.currentScreen);
    }

    @Test
    public void stagesOpenByProgressAndCharactersByRequirement() {
        GameWorld.maxUnlocked = 2;
        // maxUnlocked 2 opens stages 0 and 1. levelState gives 0 for open and 1 for locked or out
        // of range.
        assertTrue(ResourceManager.isStageOpen(0) && ResourceManager.isStageOpen(1));
        assertFalse(ResourceManager.isStageOpen(2));
        assertFalse("final stage needs the stars", ResourceManager.isStageOpen(5));
        assertFalse("rescue needs a lost character", ResourceManager.isStageOpen(6));
        assertEquals(0, ResourceManager.levelState(2));
        assertEquals("locked", 1, ResourceManager.levelState(4));
        assertEquals("out of range", 1, ResourceManager.levelState(5));
        // Bit 0 of collectedMask marks character 0 lost: levelState 2, and rescue stage 6 opens.
        GameWorld.collectedMask = 1;
        assertEquals("lost", 2, ResourceManager.levelState(0));
        assertTrue(ResourceManager.isStageOpen(6));
        GameWorld.maxUnlocked = 3;
        // Progress 5 marks a stage finished; once stage 2 is the newest, finished stage 0 closes.
        GameWorld.levelProgress[0] = GameWorld.levelProgress[1] = 5;
        assertFalse("a finished stage below the newest closes", ResourceManager.isStageOpen(0));
        GameWorld.maxUnlocked = 6;
        // Bit 8 in stages 1 to 3 is the finish star; with all three set, only the final stage 5 is
        // open.
        GameWorld.starFlags[1] = GameWorld.starFlags[2] = GameWorld.starFlags[3] = 8;
        assertEquals(0, GameWorld.countSpareLives());
        for (int stage = 0; stage < 7; stage++) {
            assertEquals("only the final stage once all stars are found", stage == 5, ResourceManager.isStageOpen(stage));
        }
        GameWorld.maxUnlocked = 20;
        assertTrue(ResourceManager.isStageOpen(2) && ResourceManager.isStageOpen(6));
    }

    @Test
    public void theFinalLevelLostIsGameOverWhateverIsLeft() {
        // The three stars open final stage 5; losing there shows the game over list and clears
        // collectedMask.
        GameWorld.maxUnlocked = 6;
        GameWorld.starFlags[1] = GameWorld.starFlags[2] = GameWorld.starFlags[3] = 8;
        GameWorld world = GameHarness.play(5, 0);
        world.finishLevel(false);
        GameHarness.waitUntil("game over", 3000, () -> rm.currentScreen == rm.gameOverList);
        assertEquals(0, GameWorld.collectedMask);
        GameHarness.press(GameHarness.BACK);
    }

    /** Every opcode with its operands, then op 48 (finish): the level ends only if all were read. */
    @Test
    public void theScriptInterpreterReadsEachOpcodesOperands() {
        GameWorld.maxUnlocked = 20;
        GameWorld.playerInvulnerable = true;
        GameWorld world = GameHarness.play(2, 0);
        short[] code = {1, 0, 10, /* camera */ 0, 0, 100, 60, 4, /* auto walk */ 51, 0, 10, /* fire */ 47, 0, 0,
            /* buttons */ 40, 0, 41, 0, 5, /* item off */ 17, 0, 1, /* message */ 4, 0, 0, 0, 2, 9, 100, 20,
            /* countdown */ 9, 0, 5, 0, 10, 0, /* scroll limits */ 45, 0, -1, -1, 0, /* revive */ 50, 0, 1, 0, 1,
            /* bonus, shake */ 19, 0, 18, 0, /* place */ 57, 0, 3, 0, 0, 0, /* unlock */ 3, 0, /* variant */ 13, 0, 1,
            /* run if */ 54, 0, 0, 0, 0, 3, /* waits */ 46, 0, 64, 12, 0, 1, /* bars */ 53, 0, 4,
            /* tiles */ 55, 0, 0, 0, -2, 44, 0, 1, 1, -2, /* engage */ 16, 0, 0, 7, 0, 0,
            /* show, hide, act */ 42, 0, 1, 1, 43, 0, 1, 1, 56, 0, 1, 1, 1, /* lock */ 2, 0, /* kill wait */ 49, 0, 2,
            /* waves */ 5, 0, 0, /* kill count */ 8, 0, 3, /* lift */ 11, 0, 0, /* skippable */ 14, 0, 52, 0,
            /* finish, won */ 48, 0, 0};
        // The code follows a 7-short header with header slot 5 set to 1. It is installed as script
        // 2 and run from its start.
        short[] script = new short[code.length + 7];
        script[5] = 1;
        System.arraycopy(code, 0, script, 7, code.length);
        // Clears stage 3's marks before the run.
        GameWorld.starFlags[3] = 0;
        GameWorld.scripts[2] = script;
        GameWorld.runScript(2, 0, 0);
        GameHarness.waitUntil("level finished by the last opcode", 3000, () -> rm.currentScreen == rm.levelMenu);
        // Afterwards, op 13 has set bit 3 of levelFlags, scriptScore is 500, and op 17 has turned
        // item 1 off.
        assertEquals("op 13 set the alternate variant", 1 << 3, GameWorld.levelFlags & 1 << 3);
        assertEquals(500, GameWorld.scriptScore);
        assertFalse("op 17", ((Entity[]) GameHarness.get(GameWorld.class, world, "items"))[1].active);
    }

    @Test
    public void bonusWavesComeFromTheScheduleAndTheLastOneRepeats() throws Exception {
        GameWorld.bonusModeUnlocked = true;
        // With bonus mode unlocked, row 1 of the main menu is selectable, and DOWN, SELECT, SELECT
        // starts it.
        rm.setCurrentScreen(rm.mainMenu);
        GameHarness.press(GameHarness.DOWN, GameHarness.SELECT, GameHarness.SELECT);
        GameWorld world = GameHarness.playing();
        byte[] schedule = GameWorld.spawnSchedule;
        // -1 ends a wave: the first wave spawns enemy 0 and the second enemies 1 and 2.
        GameWorld.spawnSchedule = new byte[] {0, -1, 1, 2, -1};
        // advanceWave is private, so it is called by reflection after the read and position
        // indexes are reset to 0.
        java.lang.reflect.Method wave = GameWorld.class.getDeclaredMethod("advanceWave");
        wave.setAccessible(true);
        Entity[] enemies = (Entity[]) GameHarness.get(GameWorld.class, world, "enemies");
        GameHarness.set(GameWorld.class, world, "spawnReadIndex", 0);
        GameHarness.set(GameWorld.class, world, "spawnPosIndex", 0);
        wave.invoke(world);
        assertTrue(enemies[0].active && !enemies[1].active && !enemies[2].active);
        assertEquals(GameWorld.spawnPositions[0] * 12, enemies[0].worldX);
        wave.invoke(world);
        assertTrue(!enemies[0].active && enemies[1].active && enemies[2].active);
        // Each spawn uses a pair of positions, so the second spawn reads spawnPositions[2].
        assertEquals("positions go on in pairs", GameWorld.spawnPositions[2] * 12, enemies[1].worldX);
        wave.invoke(world);
        // Past the schedule's end, the last wave spawns again.
        assertTrue("the last wave repeats", !enemies[0].active && enemies[1].active && enemies[2].active);
        GameWorld.spawnSchedule = schedule;
    }

    private static TileMap map() throws IOException {
        // 4 x 4 tiles of 12: row 1 one-way (tile 4) in columns 0-1, column 3 of row 2 and row 3 solid (tile 3).
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 12, 0, 0, 4, 0, 4, 1, 10, 10, 0, 0, 0, 0});
        // Each of the four rows gets an offset 8 past the previous one, starting at n, and one
        // more offset follows the last.
        int n = 10;
        for (int row = 0; row < 4; row++) {
            out.writeShort(n + row * 8);
        }
        out.writeShort(n + 32);
        out.write(new byte[] {0, 1, 4, 1, 1, 1, 1, 1, 0, 1, 4, 1, 4, 4, 1, 1, 0, 1, 4, 1, 1, 1, 1, 3, 0, 1, 4, 1, 3, 3, 3, 3});
        out.write(new byte[] {2, 1, 0, 3, 3, 0, 4, 4, 0, 0, 2, 3, 1, 4, 4, 0, 0, 0, 0, 0});
        TileMap map = new TileMap(48, 48);
        map.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Repeats the map once each way; the collision test widens this to 2 x 2.
        map.init(0, 0, 1, 1);
        return map;
    }

    @Test
    public void actorsLandOnSolidAndOneWayTilesAndDropOrPassThroughOneWay() throws IOException {
        TileMap map = map();
        Entity e = new Entity(0);
        e.facing = 1;
        e.worldX = 6;
        // Moving from y 12 to 16 crosses the one-way floor's top from above, so the actor is set
        // back to 12.
        e.prevY = 12;
        e.worldY = 16;
        assertTrue("lands on the one-way floor", map.moveAndCollide(e, false, true));
        assertEquals(12, e.worldY);
        // Coming from below (prevY 20), the one-way floor does not stop it.
        e.prevY = 20;
        e.worldY = 22;
        assertFalse("from below it does not hold", map.moveAndCollide(e, false, true));
        e.prevY = 12;
        e.worldY = 16;
        e.droppingThrough = true;
        assertFalse("dropping passes through", map.moveAndCollide(e, false, true));
        // While droppingThrough is set, the solid floor at 36 still holds.
        e.prevY = 36;
        e.worldY = 40;
        assertTrue("solid ground holds while dropping", map.moveAndCollide(e, false, true));
        assertEquals(36, e.worldY);
        // Column 3 starts at x 36; an actor at 32 moving right is set back to 30 and loses its x
        // speed.
        e.worldX = 32;
        e.velocityX = 3;
        map.resolveCollisions(e);
        assertEquals("pushed out of the wall", 30, e.worldX);
        assertEquals(0, e.velocityX);
        // A one-way floor does not push sideways, so x stays 6.
        e.worldX = 6;
        e.worldY = 20;
        map.resolveCollisions(e);
        assertEquals("a one-way floor is no wall", 6, e.worldX);
        // With 2 x 2 repeats, the wall column appears again 48 px to the right and 48 px below.
        map.init(0, 0, 2, 2);
        assertTrue("the repeat to the right has the walls", map.hasFlagInArea(84, 36, 96, 48, 1));
        assertTrue("the repeat below has the walls", map.hasFlagInArea(36, 84, 48, 96, 1));
    }

    @Test
    public void aTileSetToEmptyClearsItsSlotInTheBuffer() throws IOException {
        TileMap map = map();
        // A fully red 48 x 12 sheet with 4 tiles per row draws every tile as solid red.
        Image sheet = Image.createImage(48, 12);
        Graphics g = sheet.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 48, 12);
        TileMap.tileImage = sheet;
        TileMap.tilesPerRow = 4;
        try {
            map.ensureBuffer(48, 48);
            map.scrollTo(0, 0);
            Image buffer = (Image) GameHarness.get(TileMap.class, map, "buffer");
            int[] pixel = new int[1];
            // Pixel (42, 42) lies in tile (3, 3), a solid tile.
            buffer.getRGB(pixel, 0, 1, 42, 42, 1, 1);
            assertEquals("the wall is drawn", 0xFF0000, pixel[0] & 0xFFFFFF);
            // Setting it to 0 clears its place in the buffer to white.
            map.setTile(3, 3, (byte) 0);
            buffer.getRGB(pixel, 0, 1, 42, 42, 1, 1);
            assertEquals("emptied", 0xFFFFFF, pixel[0] & 0xFFFFFF);
        } finally {
            // tileImage is static, so it is cleared even when an assertion fails.
            TileMap.tileImage = null;
        }
    }

    @Test
    public void everyItemKindPaintsAndMovesTheOriginOnAndAMissingTextAddsAnErrorRow() {
        Graphics g = Image.createImage(100, 100).getGraphics();
        // Kind 10 with an int payload paints a line and moves the origin down by spaceAbove plus
        // its height.
        Item line = new Item(10, null, new int[] {40, 0xFF0000});
        line.paint(g, 20);
        assertEquals("a line moves the origin on", line.spaceAbove + line.getHeight(), g.getTranslateY());
        // Moves the origin back to 0 before the next item.
        g.translate(0, -g.getTranslateY());
        Item texts = new Item(8, new int[] {21, 22}, null);
        texts.paint(g, 20);
        // Kind 8 paints one line of the item's font per text index.
        assertEquals("a line per text index", texts.spaceAbove + 2 * GMIDlet.getFontHeight(texts.fontId), g.getTranslateY());
        new Item(0, new int[] {21}, new int[] {1, 2}).paint(g, 20);
        ItemList list = new ItemList(100, 100, false, -1);
        // The list gains a second row holding "Error!".
        list.addTextEntry(2, -1, "Hello");
        assertEquals(2, list.items.size());
        assertEquals("Error!", ((Item) list.items.elementAt(1)).payload);
    }

    @Test
    public void theSavedStateRoundTrips() throws IOException {
        // Sets every field this test expects saveState to store, then clears them before
        // restoring.
        ResourceManager.score = 1234;
        GameWorld.currentLevel = 3;
        GameWorld.maxUnlocked = 4;
        GameWorld.levelFlags = 9;
        GameWorld.collectedMask = 2;
        GameWorld.maxLives = 9;
        GameWorld.coinsTotal = 8;
        GameWorld.starFlags[2] = 11;
        GameWorld.levelProgress[3] = 5;
        GameWorld.bonusModeUnlocked = true;
        GameWorld.loopCounter = 2;
        rm.saveState();
        byte[] state = ResourceManager.savedState;
        GameWorld.resetGame();
        // Reset by hand alongside resetGame so the restore is what brings them back.
        GameWorld.bonusModeUnlocked = false;
        GameWorld.loopCounter = 0;
        rm.loadRecord();
        // Reloads the record and applies the saved state; the bytes round-trip unchanged and no
        // level is started.
        rm.loadSavedState();
        assertArrayEquals(state, ResourceManager.savedState);
        assertEquals(1234, ResourceManager.score);
        assertEquals(3, GameWorld.currentLevel);
        assertEquals(4, GameWorld.maxUnlocked);
        assertEquals(9, GameWorld.levelFlags);
        assertEquals(2, GameWorld.collectedMask);
        assertEquals(9, GameWorld.maxLives);
        assertEquals(8, GameWorld.coinsTotal);
        assertEquals(11, GameWorld.starFlags[2]);
        assertEquals(5, GameWorld.levelProgress[3]);
        assertTrue(GameWorld.bonusModeUnlocked);
        assertEquals(2, GameWorld.loopCounter);
        assertNull(ResourceManager.gameWorld);
        GameWorld.loopCounter = 0;
    }
}
