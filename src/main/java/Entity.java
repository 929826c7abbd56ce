import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every actor, item, platform, projectile and sprite template of a level. worldX/worldY is the
 * point between the feet; boxes are offsets from it for an entity facing right (facing 1) and are
 * mirrored for facing 3. A template is an Entity loaded from /spr; copies share its action tables.
 */
public final class Entity {
    /**
     * Indexed by the template byte that levels place; allocate sets the size, loadFrom fills each
     * slot.
     */
    public static Entity[] spriteTemplates;
    /** The image-table index of the first sprite image, given by /l (setFirstImage). */
    private static int firstImage;
    /**
     * Parallel arrays indexed by the frame id that actions store, all filled by loadFrames.
     */
    private static byte[] frameImages;
    private static byte[] frameOffsetX;
    private static byte[] frameOffsetY;

    // Template data, shared by copies.
    private int variants;
    /**
     * Top, left, right, bottom offsets from the feet for facing 1; size always names the same
     * array.
     */
    private int[] body;
    private int[] reach;
    private byte[] actionFlags;
    private short[][] actionFrames;
    private byte[][] frameTicks;
    private boolean[][] frameAttacks;

    public int type;
    public int subType;
    private int variant;
    public int[] size;
    public int worldX, worldY, prevX, prevY;
    public short startX, startY;
    public int velocityX, velocityY;
    public int facing = 1;
    public int state;
    public int jumpFrame;
    public int currentAction = -1;
    private int animFrame;
    private int animTicks;
    public boolean active;
    public int health, maxHealth, moveSpeed, attackDelay, attackDelayMax, thinkTimer, flags;
    public boolean respawns, engaged, stunned, dying, corpse, onBlocker, attacking, droppingThrough;
    public int respawnTimer, autoTimer;
    private int status;
    public boolean attackLive, attackLanded;
    public Entity child, owner;
    public int speed, animation, linkId, ownerId, lifeTimer;
    public boolean persistent, inFlight;

    public Entity() {
    }

    public Entity(int templateIndex) {
        this(spriteTemplates[templateIndex]);
    }

    public Entity(Entity template) {
        copy(template);
    }

    /**
     * Action tables and boxes are shared by reference, so changing one copy's arrays changes the
     * template and every copy. Position, action and timers are left as they were.
     */
    private void copy(Entity t) {
        type = t.type;
        variants = t.variants;
        body = t.body;
        size = t.body;
        reach = t.reach;
        actionFlags = t.actionFlags;
        actionFrames = t.actionFrames;
        frameTicks = t.frameTicks;
        frameAttacks = t.frameAttacks;
        health = t.health;
        maxHealth = t.maxHealth;
        moveSpeed = t.moveSpeed;
        attackDelayMax = t.attackDelayMax;
        flags = t.flags;
        facing = t.facing;
        subType = t.subType;
        variant = t.variant;
        active = true;
    }

    public static final void allocate(int count) {
        spriteTemplates = new Entity[count];
    }

    public static final void setFirstImage(int index) {
        firstImage = index;
    }

    /**
     * /fr, the frame table: a short count, then per frame an image byte (counted from the first
     * sprite image) and the x, y bytes of the image's top-left corner from the feet, facing right.
     */
    public static final void loadFrames(DataInputStream in) throws IOException {
        // The count is a signed short, so at most 32767 frames.
        int count = in.readShort();
        frameImages = new byte[count];
        frameOffsetX = new byte[count];
        frameOffsetY = new byte[count];
        for (int i = 0; i < count; i++) {
            frameImages[i] = in.readByte();
            frameOffsetX[i] = in.readByte();
            frameOffsetY[i] = in.readByte();
        }
    }

    private static int[] readBox(DataInputStream in) throws IOException {
        // Signed bytes, so each edge is between -128 and 127 pixels from the feet.
        return new int[] {in.readByte(), in.readByte(), in.readByte(), in.readByte()};
    }

    /**
     * One template of /spr: a variants byte (how many character or subType looks it has; a look's
     * images follow the first look's one by one), the body box and the attack reach box as top,
     * left, right, bottom bytes, then an action count and per action a flags byte (1 loops, 2 holds
     * the actor still, 4 hides it when it ends), a frame count and per frame a short frame id
     * (/fr), a ticks byte and an attack byte (nonzero: the reach box hits on this frame).
     */
    public final void loadFrom(DataInputStream in) throws IOException {
        variants = in.readByte();
        body = readBox(in);
        size = body;
        reach = readBox(in);
        // Counts are signed bytes: at most 127 actions, and 127 frames per action.
        int count = in.readByte();
        actionFlags = new byte[count];
        actionFrames = new short[count][];
        frameTicks = new byte[count][];
        frameAttacks = new boolean[count][];
        for (int a = 0; a < count; a++) {
            actionFlags[a] = in.readByte();
            int frames = in.readByte();
            actionFrames[a] = new short[frames];
            frameTicks[a] = new byte[frames];
            frameAttacks[a] = new boolean[frames];
            for (int f = 0; f < frames; f++) {
                actionFrames[a][f] = in.readShort();
                frameTicks[a][f] = in.readByte();
                frameAttacks[a][f] = in.readByte() != 0;
            }
        }
    }

    /**
     * Places a copy of a template as a level does: a template byte, start x and y in tiles, and,
     * when typed is set, a count of tagged fields (0 subType, 1 respawns, 2 flags, 3 active).
     */
    public final void read(DataInputStream in, boolean typed) throws IOException {
        // The template byte is signed, so only templates 0-127 can be placed.
        copy(spriteTemplates[in.readByte()]);
        // Tiles become pixels here. The short cast wraps any pixel position past 32767.
        startX = (short) (in.readShort() * TileMap.tileSize);
        startY = (short) (in.readShort() * TileMap.tileSize);
        if (typed) {
            for (int count = in.readShort(); count > 0; count--) {
                // Tag 2 reads a short and the others a byte or a boolean; an unlisted tag reads no
                // value.
                switch (in.readByte()) {
                    case 0:
                        subType = in.readByte();
                        break;
                    case 1:
                        respawns = in.readBoolean();
                        break;
                    case 2:
                        flags = in.readShort();
                        break;
                    case 3:
                        active = in.readBoolean();
                        break;
                }
            }
        }
    }

    /** A fresh life: full health, standing, no status. */
    public final void init() {
        health = maxHealth;
        active = true;
        state = 0;
        velocityX = velocityY = 0;
        stunned = dying = corpse = attacking = onBlocker = droppingThrough = false;
        // Status bits are cleared too, so no effect carries into a new life.
        attackDelay = thinkTimer = respawnTimer = autoTimer = status = 0;
    }

    /** Back at the start position with full health (respawn, waves). */
    public final void resetToStart() {
        health = maxHealth;
        prevX = worldX = startX;
        prevY = worldY = startY;
        velocityX = velocityY = 0;
    }

    public final void resetAnim() {
        setAction(1, false);
    }

    public final void release() {
        child = null;
        owner = null;
    }

    /** The character or subType look; -1 is the template's own. */
    public final void setLook(int look) {
        // An out-of-range look, -1 included, falls back to look 0.
        variant = look >= 0 && look < variants ? look : 0;
    }

    /**
     * Starts action a from its first frame; with keep, an action already running goes on. A dying
     * entity starts nothing: its death has ended (currentAction -1) until it is a corpse.
     */
    public final void setAction(int a, boolean keep) {
        // Read as (keep and the same action) or dying; dying blocks every call, keep or not.
        if (keep && a == currentAction || dying) {
            return;
        }
        // An unknown or empty action stops the animation, and paintAt then draws nothing.
        if (a < 0 || a >= actionFrames.length || actionFrames[a].length == 0) {
            currentAction = -1;
            return;
        }
        currentAction = a;
        animFrame = 0;
        animTicks = 0;
        // Cleared so that each new attack action can land again.
        attackLanded = false;
    }

    /**
     * The start of a step: remembers where the entity stood and moves the animation on one tick.
     * A one-shot action ends with currentAction -1, unless hold keeps it on its last frame.
     */
    public final void advanceFrame(boolean hold) {
        // Saved before anything moves the entity this step, so prevX/prevY hold the last step's
        // position.
        prevX = worldX;
        prevY = worldY;
        onBlocker = false;
        if (currentAction < 0) {
            return;
        }
        // A frame shows for its ticks byte in steps; 0 and 1 both show it one step. With ticks 3
        // the frame changes on the third call.
        if (++animTicks < frameTicks[currentAction][animFrame]) {
            return;
        }
        animTicks = 0;
        if (++animFrame < actionFrames[currentAction].length) {
            return;
        }
        if ((actionFlags[currentAction] & 1) != 0) {
            animFrame = 0;
        } else if (hold) {
            // Steps back to the last frame. Each later wrap steps back again, so the frame stays
            // until another action is set.
            animFrame--;
        } else {
            // Flag 4: the entity leaves with its action (effects, a companion walking off).
            active &= (actionFlags[currentAction] & 4) == 0;
            currentAction = -1;
            animFrame = 0;
        }
    }

    /** A step of an entity that no actor code moves: animation, then its velocity. */
    public final void update() {
        advanceFrame(false);
        worldX += velocityX;
        worldY += velocityY;
    }

    /** The end of an actor's step: the attack is live on frames that say so. */
    public final void updateAttack() {
        // Runs after advanceFrame, so it tests the frame now showing.
        attackLive = currentAction >= 0 && frameAttacks[currentAction][animFrame];
    }

    /** The end of a step in the spin (action 20): every frame hits, each target once. */
    public final void keepSpinAttackLive() {
        attackLive = true;
    }

    /** The body box from the image of action 0's first frame, centred on the entity's point. */
    public final void fitBodyToImage() {
        velocityX = velocityY = 0;
        if (actionFrames.length == 0 || actionFrames[0].length == 0) {
            return;
        }
        Image image = image(actionFrames[0][0]);
        int w = image.getWidth(), h = image.getHeight();
        // For a 15x10 image: top -5, left -7, right 8, bottom 5; an odd pixel goes right and down.
        body = new int[] {-(h >> 1), -(w >> 1), w - (w >> 1), h - (h >> 1)};
        size = body;
    }

    public final void setStatus(int bits) {
        status |= bits;
    }

    public final boolean hasStatus(int bits) {
        return (status & bits) != 0;
    }

    public final void clearStatus(int bits) {
        status &= ~bits;
    }

    /** True while an action that holds the actor still is running. */
    public final boolean isHeldStill() {
        return currentAction >= 0 && (actionFlags[currentAction] & 2) != 0;
    }

    private int boxLeft(int[] box) {
        // Mirroring negates and swaps the edges: left -4 and right 10 become -10 and 4 for facing
        // 3.
        return facing == 3 ? -box[2] : box[1];
    }

    private int boxRight(int[] box) {
        return facing == 3 ? -box[1] : box[2];
    }

    public final int getTop() {
        return worldY + body[0];
    }

    public final int getLeft() {
        return worldX + boxLeft(body);
    }

    public final int getRight() {
        return worldX + boxRight(body);
    }

    public final int getBottom() {
        return worldY + body[3];
    }

    /**
     * The getBox values are offsets from the feet; the getHit values add the world position.
     */
    public final int getBoxTop() {
        return reach[0];
    }

    public final int getBoxLeft() {
        return boxLeft(reach);
    }

    public final int getBoxRight() {
        return boxRight(reach);
    }

    public final int getBoxBottom() {
        return reach[3];
    }

    public final int getHitTop() {
        return worldY + reach[0];
    }

    public final int getHitLeft() {
        return worldX + boxLeft(reach);
    }

    public final int getHitRight() {
        return worldX + boxRight(reach);
    }

    public final int getHitBottom() {
        return worldY + reach[3];
    }

    /** Body boxes touch. */
    public final boolean overlaps(Entity e) {
        // Strict comparisons, so boxes that only share an edge do not overlap.
        return getLeft() < e.getRight() && e.getLeft() < getRight() && getTop() < e.getBottom() && e.getTop() < getBottom();
    }

    /** The reach box touches e's body box. */
    public final boolean canAttack(Entity e) {
        return getHitLeft() < e.getRight() && e.getLeft() < getHitRight() && getHitTop() < e.getBottom() && e.getTop() < getHitBottom();
    }

    /** Launches a projectile from its owner, in the owner's direction at speed pixels a step. */
    public final void launch() {
        // owner must be set. startX/startY serve here as an offset from the owner, not a level
        // position.
        place();
        inFlight = true;
        active = true;
        // The projectile lasts 30 steps unless it is returned first.
        lifeTimer = 30;
        velocityX = owner.facing == 3 ? -speed : speed;
        facing = owner.facing;
        setAction(animation, false);
    }

    /** Puts a projectile back on its owner, shown only when persistent. */
    public final void returnToOwner() {
        inFlight = false;
        active = persistent;
        velocityX = 0;
        place();
    }

    private void place() {
        facing = owner.facing;
        // The x offset mirrors with the owner's facing, so the projectile starts on the side the
        // owner faces.
        worldX = owner.worldX + (facing == 3 ? -startX : startX);
        worldY = owner.worldY + startY;
    }

    /**
     * A projectile's step: in flight it moves and its life runs down, and the result tells that
     * its life is over; on its owner it only follows the owner.
     */
    public final boolean stepProjectile() {
        advanceFrame(false);
        // A one-shot animation starts again, so a projectile is always in an action.
        if (currentAction < 0) {
            setAction(animation, false);
        }
        if (!inFlight) {
            place();
            return false;
        }
        worldX += velocityX;
        // True on the 30th step after launch.
        return --lifeTimer <= 0;
    }

    private Image image(int frame) {
        // A look's images follow the first look's one by one, so the variant is added to the image
        // index.
        return GMIDlet.images[firstImage + frameImages[frame] + variant];
    }

    /** Draws the current frame, the view being moved by dx, dy; only active entities in an action. */
    public final void paintAt(int dx, int dy) {
        if (!active || currentAction < 0) {
            return;
        }
        int frame = actionFrames[currentAction][animFrame];
        Image image = image(frame);
        int w = image.getWidth();
        // For facing 3 the offset is negated and the width subtracted. With offset -8 and width
        // 20, the image spans -12..8 instead of -8..12.
        int x = worldX + dx + (facing == 3 ? -frameOffsetX[frame] - w : frameOffsetX[frame]);
        GMIDlet.graphics.drawRegion(image, 0, 0, w, image.getHeight(), facing == 3 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                                    x, worldY + dy + frameOffsetY[frame], Graphics.TOP | Graphics.LEFT);
    }

    /** Layer 1 is the actors': a stunned or dying one blinks and a corpse is not drawn. */
    public static final void drawAll(Entity[] list, int dx, int dy, int layer) {
        for (int i = 0; i < list.length; i++) {
            Entity e = list[i];
            // Stunned and dying actors are hidden on odd frames, which makes them blink.
            if (layer == 1 && (e.corpse || (e.stunned || e.dying) && (GameWorld.frameCount & 1) != 0)) {
                continue;
            }
            e.paintAt(dx, dy);
        }
    }
}
