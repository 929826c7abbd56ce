import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Runs GMIDlet in MicroEmulator's Headless host inside the test JVM (one start per JVM).
 * Headless.main runs startApp on the calling thread and returns; notifyDestroyed does not exit the
 * JVM (no --quit), it swaps in MicroEmulator's Launcher, see {@link #ended()}. platformRequest and
 * host errors arrive as Message calls, kept in {@link #messages}.
 */
public final class GameHarness {
    /**
     * Key codes as MicroEmulator sends them; soft and direction keys are negative.
     */
    public static final int SELECT = -1, BACK = -4, FIRE = -26, UP = -59, DOWN = -60, LEFT = -61,
            RIGHT = -62, STAR = 42, POUND = 35;
    /** "title: text" of every MicroEmulator message, e.g. the platformRequest URL. */
    public static final List<String> messages = new CopyOnWriteArrayList<String>();
    private static boolean started;

    private GameHarness() {
    }

    public static synchronized ResourceManager start() {
        if (!started) {
            started = true;
            // Added once, because the game starts only once per JVM.
            Message.addListener((level, title, text, t) -> messages.add(title + ": " + text));
            launch();
        }
        // Every call waits, so a later start still returns a running game.
        waitUntil("ResourceManager.instance", 60000, () -> ResourceManager.instance != null);
        return ResourceManager.instance;
    }

    /** The suite's properties (MIDlet-Version) come from the same values the jar's manifest has. */
    private static void launch() {
        File jad = new File("target/test-classes/game.jad");
        try {
            // The jad is rewritten on each launch, restart included.
            java.nio.file.Files.write(jad.toPath(), ("MIDlet-1: Game,,GMIDlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\n"
                    + "MIDlet-Version: " + System.getProperty("midlet.version") + "\n").getBytes("UTF-8"));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad",
                jad.getAbsolutePath(), "GMIDlet"});
    }

    /** Starts a new GMIDlet as the host would after an exit, keeping the record stores. */
    public static ResourceManager restart() {
        ResourceManager old = rm();
        RecordStoreManager stores = MIDletBridge.getRecordStoreManager();
        launch();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
        // The old instance stays in place until the new game replaces it.
        waitUntil("restarted game", 20000, () -> rm() != old);
        return rm();
    }

    /** A private field of the game, read or written by tests (null target: a static field). */
    public static Object get(Class<?> type, Object target, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Class<?> type, Object target, String name, Object value) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** From a first start: the language list, then yes to sound, then the main menu. */
    public static ResourceManager toMainMenu() {
        ResourceManager rm = start();
        waitUntil("language list", 60000, () -> rm.languageMenu != null && rm.currentScreen == rm.languageMenu);
        press(SELECT, SELECT);
        waitUntil("main menu", 5000, () -> rm.currentScreen == rm.mainMenu);
        return rm;
    }

    /** From the main menu or the stage select: stage slot, then character (none for slot 5). */
    public static GameWorld play(int stage, int character) {
        ResourceManager rm = rm();
        if (rm.currentScreen != rm.stageMenu) {
            press(SELECT);
        }
        waitUntil("stage select", 3000, () -> rm.currentScreen == rm.stageMenu);
        // Presses RIGHT until the private selectedStage reaches the slot.
        while ((Integer) get(ResourceManager.class, rm, "selectedStage") != stage) {
            press(RIGHT);
        }
        press(SELECT);
        // Slot 5 goes straight to the level, with no character select.
        if (stage != 5) {
            waitUntil("character select", 3000, () -> rm.currentScreen == rm.worldMenu);
            for (int i = 0; i < character; i++) {
                press(DOWN);
            }
            press(SELECT);
        }
        return playing();
    }

    /** Waits until a level has loaded and its start has run. */
    public static GameWorld playing() {
        waitUntil("level started", 8000, () -> ResourceManager.gameWorld != null && ResourceManager.gameWorld.started);
        // Gives the level's first steps time to run after started is set.
        sleep(200);
        return ResourceManager.gameWorld;
    }

    /** The game's saved record, record 1 of the store "op". */
    public static byte[] record() {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("op", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new RuntimeException(e);
        }
    }

    public static ResourceManager rm() {
        return ResourceManager.instance;
    }

    /** True once the MIDlet has called notifyDestroyed. */
    public static boolean ended() {
        // notifyDestroyed swaps in MicroEmulator's Launcher, so any other current MIDlet means the
        // game has ended.
        return !(MIDletBridge.getCurrentMIDlet() instanceof GMIDlet);
    }

    /**
     * Polls every 20 ms; an exception in the condition counts as false. Fails with a screenshot.
     * The deadline is on nanoTime, so a wall clock set forward (a fresh machine's time sync) does
     * not end the wait early.
     */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier cond) {
        long end = System.nanoTime() + timeoutMs * 1000000L;
        while (true) {
            try {
                if (cond.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not ready yet
            }
            // Comparing the difference stays right even if nanoTime wraps.
            if (System.nanoTime() - end > 0) {
                shot("timeout-" + what.replaceAll("\\W+", "_"));
                Assert.fail("timed out after " + timeoutMs + " ms waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Presses and releases each key, leaving the game loop time (about 4 menu frames) to take it. */
    public static void press(int... keys) {
        for (int k : keys) {
            // Each key is held 100 ms so the game loop sees it down.
            hold(k, 100);
            sleep(200);
        }
    }

    public static void hold(int key, long ms) {
        rm().keyPressed(key);
        sleep(ms);
        rm().keyReleased(key);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The canvas as it was last drawn (GameCanvas.paint copies its offscreen buffer). */
    public static BufferedImage screen() {
        ResourceManager rm = rm();
        // The last drawn frame is painted into a fresh image of the canvas size.
        Image img = Image.createImage(rm.getWidth(), rm.getHeight());
        rm.paint(img.getGraphics());
        int w = img.getWidth(), h = img.getHeight();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
    }

    /** Saves target/shots/NAME.png; never fails the test. */
    public static void shot(String name) {
        try {
            File f = new File("target/shots/" + name + ".png");
            f.getParentFile().mkdirs();
            ImageIO.write(screen(), "png", f);
        } catch (Exception e) {
            System.err.println("shot " + name + ": " + e);
        }
    }
}
