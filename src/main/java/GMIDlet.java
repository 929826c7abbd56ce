import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts, and the static helpers that load and draw images and text for every
 * other class. All drawing goes to graphics, which ResourceManager.render sets each frame.
 */
public final class GMIDlet extends MIDlet {
    public static GMIDlet instance;
    public static Graphics graphics;
    /** The image table of /l, slot 4 being the level's tile sheet. */
    public static Image[] images;
    /** The PNG bytes beside each image, kept only where the loader was asked to keep them. */
    public static byte[][] imageData;
    /** Font ids 0-3: 0 small (level messages), 1 normal, 2 disabled, 3 selected. */
    private static Font[] fonts;
    private static int[] fontColors;

    /** Runs again after a pause, when the game is already running for this MIDlet. */
    protected final void startApp() {
        // Only the first start creates the game; a resume after a pause finds instance == this.
        if (instance != this) {
            instance = this;
            new ResourceManager(this).start();
        }
    }

    protected final void pauseApp() {
    }

    /**
     * Ends the MIDlet: the game loop stops and the host is told. The record was saved by the
     * caller.
     */
    public final void destroyApp(boolean unconditional) {
        if (ResourceManager.instance != null) {
            // runState -1 ends the game loop before the host is told.
            ResourceManager.instance.runState = -1;
        }
        SoundPlayer.stopSound();
        notifyDestroyed();
    }

    public static final void initImageTable(int count) {
        images = new Image[count];
        imageData = new byte[count][];
    }

    /**
     * One image record: a short length, then that many PNG bytes. Slot -1 returns the image
     * without storing it.
     */
    public static final Image readImage(DataInputStream in, int slot) throws IOException {
        // The length is a signed short, so a record holds at most 32767 bytes.
        byte[] buf = new byte[in.readShort()];
        in.readFully(buf);
        Image image = Image.createImage(buf, 0, buf.length);
        if (slot >= 0) {
            images[slot] = image;
        }
        return image;
    }

    /**
     * Reads image records into table[slot]. A stream may hold several records (a tile sheet file
     * holds one per palette): variant >= 0 skips that many records first, -1 takes the next one.
     * keepBytes also keeps the PNG bytes in data[slot].
     */
    public static final void loadImage(DataInputStream in, Image[] table, byte[][] data, int slot,
                                       int variant, boolean keepBytes) throws IOException {
        // Each skipped record is passed over by its own length; variant -1 skips none.
        for (int i = 0; i < variant; i++) {
            in.skipBytes(in.readShort());
        }
        byte[] buf = new byte[in.readShort()];
        in.readFully(buf);
        table[slot] = Image.createImage(buf, 0, buf.length);
        // Clears any bytes kept earlier for this slot when keepBytes is off.
        data[slot] = keepBytes ? buf : null;
    }

    /**
     * /font: a short count, then for each font id an int colour (0xRRGGBB), a style byte and a
     * size byte as javax.microedition.lcdui.Font takes them; the face is the system font.
     */
    public static final void loadFont(DataInputStream in) throws IOException {
        int count = in.readShort();
        Font[] loaded = new Font[count];
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            colors[i] = in.readInt();
            // The style byte comes before the size byte in the stream.
            int style = in.readByte();
            loaded[i] = Font.getFont(Font.FACE_SYSTEM, style, in.readByte());
        }
        // Closes the stream the caller passed in.
        in.close();
        // The fields are assigned only after a full read, so a failed read leaves the default font
        // and colour.
        fontColors = colors;
        fonts = loaded;
    }

    private static Font font(int fontId) {
        // Before /font has loaded, text uses the default font, drawn in colour 0.
        return fonts == null ? Font.getDefaultFont() : fonts[fontId];
    }

    public static final int getFontHeight(int fontId) {
        return font(fontId).getHeight();
    }

    public static final int stringWidth(int fontId, String text) {
        return font(fontId).stringWidth(text);
    }

    /** Moves x from the anchor's horizontal point to the left edge of a box w wide. */
    private static int left(int x, int w, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - w;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - (w >> 1);
        }
        return x;
    }

    /** Moves y from the anchor's vertical point to the top edge of a box h high. */
    private static int top(int y, int h, int anchor) {
        // A BASELINE point is taken as the bottom of the font height.
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            return y - h;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (h >> 1);
        }
        return y;
    }

    /**
     * The anchor takes any mix of MIDP bits; where two horizontal or two vertical bits are set,
     * RIGHT and BOTTOM win over HCENTER and VCENTER, which win over LEFT and TOP.
     */
    public static final void drawString(int fontId, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        Font f = font(fontId);
        graphics.setFont(f);
        graphics.setColor(fontColors == null ? 0 : fontColors[fontId]);
        graphics.drawString(text, left(x, f.stringWidth(text), anchor), top(y, f.getHeight(), anchor),
                            Graphics.TOP | Graphics.LEFT);
    }

    public static final int getImageWidth(int index) {
        return images[index].getWidth();
    }

    public static final int getImageHeight(int index) {
        return images[index].getHeight();
    }

    public static final void drawImage(int index, int x, int y, int anchor) {
        drawImage(images[index], x, y, anchor);
    }

    public static final void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) {
            graphics.drawImage(image, left(x, image.getWidth(), anchor), top(y, image.getHeight(), anchor),
                               Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws cell (col, row) of an image cut into cols x rows equal cells, its top-left at x, y. */
    public static final void drawImageRegion(Image image, int x, int y, int cols, int rows, int col, int row) {
        // Integer division, so pixels left over when the size is not a multiple of cols or rows
        // are never drawn.
        int w = image.getWidth() / cols, h = image.getHeight() / rows;
        int cx = graphics.getClipX(), cy = graphics.getClipY();
        int cw = graphics.getClipWidth(), ch = graphics.getClipHeight();
        // clipRect intersects with the current clip. The old clip is restored afterwards so later
        // drawing is unaffected.
        graphics.clipRect(x, y, w, h);
        graphics.drawImage(image, x - col * w, y - row * h, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(cx, cy, cw, ch);
    }

    public static final void drawImageRegion(int index, int x, int y, int cols, int rows, int col, int row) {
        drawImageRegion(images[index], x, y, cols, rows, col, row);
    }

    /** Draws frame number frame of an image cut into cols x rows cells, counted row by row. */
    public static final void drawSprite(int index, int x, int y, int cols, int rows, int frame, int anchor) {
        Image image = images[index];
        int w = image.getWidth() / cols, h = image.getHeight() / rows;
        // With cols 4, frame 6 is cell (2, 1).
        drawImageRegion(image, left(x, w, anchor), top(y, h, anchor), cols, rows, frame % cols, frame / cols);
    }

    /**
     * Draws value with the given number of digits from a digit image cut into cells cells (0-9,
     * then other signs). Digits step by the cell width less overlap. x is the left edge of the
     * number when fromLeft is set, its right edge otherwise.
     */
    public static final void drawNumber(int index, int value, int digits, int x, int y, int overlap,
                                        int cells, boolean fromLeft) {
        int step = getImageWidth(index) / cells - overlap;
        // Digits are drawn right to left, lowest first. With 3 digits, step 10 and x 0 from the
        // left, they go at 20, 10 and 0; 1234 shows as 234.
        int cx = fromLeft ? x + (digits - 1) * step : x - step;
        for (int i = 0; i < digits; i++, cx -= step) {
            drawImageRegion(index, cx, y, cells, 1, value % 10, 0);
            value /= 10;
        }
    }

    /** The hit buzz, only while the vibration setting is on. */
    public static final void vibrate(int ms) {
        // isFlagSet returns an int, so any nonzero value means set.
        if (ResourceManager.isFlagSet(4) != 0) {
            Display.getDisplay(instance).vibrate(ms);
        }
    }
}
