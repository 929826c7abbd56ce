import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile layer that scrolls over a ring buffer of tile images. It also answers collision and flag
 * queries and triggers object scripts. Tile rows are run-length coded; see getTile.
 */
public final class TileMap {

    private boolean buffered = true;

    public static int tileSize = 12;

    private int mapWidth;
    private int mapHeight;
    public int pixelWidth;
    public int pixelHeight;
    public byte tileSheetId;
    public int scrollFactorX;
    public int scrollFactorY;
    public int originX;
    public int originY;
    public int tileX;
    public int tileY;
    public int offsetX;

    private byte[] tileData;
    public int[] objectIds;
    public byte[] objectSizes;
    private int minTileX;
    private int minTileY;
    private int maxTileX;
    private int maxTileY;

    private short[] tileOffsets;

    /** Per-tile flag byte, indexed by tile id. */
    private byte[] tileFlags;

    private int[] tileIndexOffsets;
    public static Image tileImage;
    private Image buffer;
    private Graphics bufferGraphics;
    public static int tilesPerRow;

    private int viewWidth;
    private int viewHeight;
    private int viewTileX;
    private int viewTileY;
    /** wrap offset X within buffer, in tiles. */
    private int subOffsetX;
    /** wrap offset Y within buffer, in tiles. */
    private int subOffsetY;
    private int viewCols;
    private int viewRows;


    /**
     * Allocates the ring buffer only once. Later calls with other sizes keep the first buffer.
     * Example: 176 px wide with 12 px tiles gives (176+6+1)/12+1 = 16 columns, so 192 px.
     */
    public final void ensureBuffer(int destWidth, int destHeight) {
        if (!this.buffered) {
                return;
        }
        final int cols = (destWidth + (tileSize >> 1) + 1) / tileSize + 1;
        final int rows = (destHeight + (tileSize >> 1) + 1) / tileSize + 1;

        if (this.buffer == null) {
                this.buffer = Image.createImage(cols * tileSize, rows * tileSize);
                this.bufferGraphics = this.buffer.getGraphics();
        }
    }

	/**
	 * Returns value in 0..mod-1; -1 with mod 5 gives 4. mod must be positive: with 0, a negative
	 * value loops forever and a non-negative one divides by zero.
	 */
	public static final int wrap(int value, int mod) {
		while (value < 0) {
			value += mod;
		}
		if (value >= mod) {
			value %= mod;
		}
		return value;
	}

	public TileMap(int w, int h) {
		this.viewWidth = w;
        this.viewHeight = h;
	}

    public final boolean scrollTo(int screenX, int screenY) {
        if (!this.buffered) {
            return false;
        }

        // Convert screen coords to tile coords
        final int scrollX = screenX + this.offsetX;
        final int oldTileX = this.viewTileX;
        final int oldTileY = this.viewTileY;
        // Only x gets offsetX added before the conversion to tiles.
        this.viewTileX = scrollX / tileSize;
        this.viewTileY = screenY / tileSize;

        // Clamp to level bounds
        if (this.viewTileX < this.minTileX) {
            this.viewTileX = this.minTileX;
        }
        if (this.viewTileY < this.minTileY) {
            this.viewTileY = this.minTileY;
        }
        if (this.viewTileX > this.maxTileX) {
            this.viewTileX = this.maxTileX;
        }
        if (this.viewTileY > this.maxTileY) {
            this.viewTileY = this.maxTileY;
        }

        final int deltaTileX = this.viewTileX - oldTileX;
        final int deltaTileY = this.viewTileY - oldTileY;

        // No change
        if (deltaTileX == 0 && deltaTileY == 0) {
            return false;
        }

        final int rightTile = this.viewTileX + this.viewCols;
        final int bottomTile = this.viewTileY + this.viewRows;

        // Small delta: shift the wrapped buffer and redraw only the edge strips
        if (Math.abs(deltaTileX) < 2 && Math.abs(deltaTileY) < 2) {
            // Update wrap offset within the buffer
            this.subOffsetX = wrap(this.subOffsetX + deltaTileX, this.viewCols);
            this.subOffsetY = wrap(this.subOffsetY + deltaTileY, this.viewRows);

            // Redraw bottom row if scrolling down
            if (deltaTileY > 0) {
                for (int tx = this.viewTileX; tx < rightTile; tx++) {
                    this.drawTile(tx, bottomTile - 1);
                }
            }
            // Redraw top row if scrolling up
            if (deltaTileY < 0) {
                for (int tx = this.viewTileX; tx < rightTile; tx++) {
                    this.drawTile(tx, this.viewTileY);
                }
            }
            // Redraw right column if scrolling right
            if (deltaTileX > 0) {
                for (int ty = this.viewTileY; ty < bottomTile; ty++) {
                    this.drawTile(rightTile - 1, ty);
                }
            }
            // Redraw left column if scrolling left
            if (deltaTileX < 0) {
                for (int ty = this.viewTileY; ty < bottomTile; ty++) {
                    this.drawTile(this.viewTileX, ty);
                }
            }
            return true;
        }

        // Large delta: full redraw of all tiles in buffer
        this.subOffsetX = 0;
        this.subOffsetY = 0;
        for (int tx = this.viewTileX; tx < rightTile; tx++) {
            for (int ty = this.viewTileY; ty < bottomTile; ty++) {
                this.drawTile(tx, ty);
            }
        }
        return true;
    }


    //draw the TileMap
    public final void draw(int screenX, int screenY) {
        final int scrollX = screenX + this.offsetX;

        if (this.buffered) {
            // Pixel offset within current tile block
            final int offsetX = scrollX - this.viewTileX * tileSize;
            final int offsetY = screenY - this.viewTileY * tileSize;

            // Split screen into 4 quadrants
            final int quadA_w = Math.min(this.viewWidth, (this.viewCols - this.subOffsetX) * tileSize - offsetX);
            final int quadA_h = Math.min(this.viewHeight, (this.viewRows - this.subOffsetY) * tileSize - offsetY);
            final int quadB_w = this.viewWidth - quadA_w;
            final int quadB_h = this.viewHeight - quadA_h;

            // Draw quadrant A (top-left)
            if (quadA_w > 0 && quadA_h > 0) {
                GMIDlet.graphics.setClip(0, 0, quadA_w, quadA_h);
                GMIDlet.graphics.drawImage(this.buffer,
                    -(offsetX + this.subOffsetX * tileSize),
                    -(offsetY + this.subOffsetY * tileSize),
                    Graphics.TOP | Graphics.LEFT);
            }
            // Draw quadrant B (top-right)
            if (quadB_w > 0 && quadA_h > 0) {
                GMIDlet.graphics.setClip(quadA_w, 0, quadB_w, quadA_h);
                GMIDlet.graphics.drawImage(this.buffer,
                    quadA_w,
                    -(offsetY + this.subOffsetY * tileSize),
                    Graphics.TOP | Graphics.LEFT);
            }
            // Draw quadrant C (bottom-left)
            if (quadA_w > 0 && quadB_h > 0) {
                GMIDlet.graphics.setClip(0, quadA_h, quadA_w, quadB_h);
                GMIDlet.graphics.drawImage(this.buffer,
                    -(offsetX + this.subOffsetX * tileSize),
                    quadA_h,
                    Graphics.TOP | Graphics.LEFT);
            }
            // Draw quadrant D (bottom-right)
            if (quadB_w > 0 && quadB_h > 0) {
                GMIDlet.graphics.setClip(quadA_w, quadA_h, quadB_w, quadB_h);
                GMIDlet.graphics.drawImage(this.buffer,
                    quadA_w,
                    quadA_h,
                    Graphics.TOP | Graphics.LEFT);
            }

            return;
        }

        // Unbuffered: draw tiles directly to MIDlet graphics every frame

        // Calculate visible tile range
        this.viewTileX = scrollX / tileSize;
        this.viewTileY = screenY / tileSize;

        // Clamp
        if (this.viewTileX < this.minTileX) {
            this.viewTileX = this.minTileX;
        }
        if (this.viewTileY < this.minTileY) {
            this.viewTileY = this.minTileY;
        }
        if (this.viewTileX > this.maxTileX) {
            this.viewTileX = this.maxTileX;
        }
        if (this.viewTileY > this.maxTileY) {
            this.viewTileY = this.maxTileY;
        }

        final int rightTile = this.viewTileX + this.viewCols;
        final int bottomTile = this.viewTileY + this.viewRows;

        // Draw directly to MIDlet graphics
        this.bufferGraphics = GMIDlet.graphics;
        this.subOffsetX = 0;
        this.subOffsetY = 0;
        final int offsetX = scrollX - this.viewTileX * tileSize;
        final int offsetY = screenY - this.viewTileY * tileSize;

        // The translate applies the sub-tile scroll, and the translate after the loop undoes it.
        GMIDlet.graphics.translate(-offsetX, -offsetY);
        for (int tx = this.viewTileX; tx < rightTile; tx++) {
            for (int ty = this.viewTileY; ty < bottomTile; ty++) {
                this.drawTile(tx, ty);
            }
        }
        GMIDlet.graphics.translate(offsetX, offsetY);
    }


    /** Last accessed row index for getTile cache. */
    private int cachedRow;

    /** Current row's data start offset for getTile. */
    private int dataPos;

    /** Current row parameters for getTile. */
    private int rowStart, leftValue, rangeLength, rightValue;

    /**
     * Get tile value at grid position (tx, ty).
     * Each row stores 4 header bytes: [startX, leftVal, rangeCount, rightVal]
     * followed by (rangeCount) tile bytes; tiles before the range read as
     * leftValue and tiles after it as rightValue.
     */
    private int getTile(int tx, int ty) {
        // Read header when row changes
        if (ty != this.cachedRow) {
            this.dataPos = this.tileOffsets[ty];
            this.rowStart = this.tileData[this.dataPos++] & 0xFF;
            this.leftValue = this.tileData[this.dataPos++] & 0xFF;
            this.rangeLength = this.tileData[this.dataPos++] & 0xFF;
            this.rightValue = this.tileData[this.dataPos++] & 0xFF;
            this.cachedRow = ty;
        }
        if (tx < this.rowStart) {
            return this.leftValue;
        }
        if (tx >= this.rowStart + this.rangeLength) {
            return this.rightValue;
        }
        return this.tileData[this.dataPos + tx - this.rowStart] & 0xFF;
    }


    private void drawTile(int tx, int ty) {
        // Wrap coordinates for looping maps
        final int wrappedTX = wrap(tx, this.mapWidth);
        final int wrappedTY = wrap(ty, this.mapHeight);

        // Get tile value
        final int tileValue = this.getTile(wrappedTX, wrappedTY);

        // Skip empty tiles (unbuffered, draw nothing for zero)
        if (!this.buffered && tileValue == 0) {
            return;
        }

        // This is the tile's slot in the ring buffer, relative to the wrap offset.
        final int ox = wrap(tx - this.viewTileX + this.subOffsetX, this.viewCols) * tileSize;
        final int oy = wrap(ty - this.viewTileY + this.subOffsetY, this.viewRows) * tileSize;

        // Convert tile value to frame index on the tileset sheet:
        // values 1-2 map to frames 0-1, larger values go through the offset table
        int frame = tileValue - 1;
        // The clip limits the shifted sheet to one tile cell.
        this.bufferGraphics.setClip(ox, oy, tileSize, tileSize);
        if (tileValue == 0) {
            // An empty tile clears its ring-buffer slot to the white of a new buffer.
            this.bufferGraphics.setColor(0xFFFFFF);
            this.bufferGraphics.fillRect(ox, oy, tileSize, tileSize);
            return;
        }

        //not empty tile
        if (tileValue > 2) {
            frame = this.tileIndexOffsets[tileValue - 3] + 2;
        }

        this.bufferGraphics.drawImage(
            tileImage,
            ox - frame % tilesPerRow * tileSize,
            oy - frame / tilesPerRow * tileSize,
            Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Redraw a tile in the buffer if it is within the current view range.
     * Used after a tile change.
     */
    private void drawTileIfVisible(int tx, int ty) {
        // Only tiles inside the current buffer window are repainted.
        if (tx < this.viewTileX || tx >= this.viewTileX + this.viewCols) {
            return;
        }
        if (ty < this.viewTileY || ty >= this.viewTileY + this.viewRows) {
            return;
        }
        this.drawTile(tx, ty);
    }

	/**
	 * Reads the map in stream order, so the sequence of reads must not change. It also sets the
	 * shared static tileSize.
	 */
	public final void load(DataInputStream file) throws IOException {
		int n;
		int val;
		
		this.tileSheetId = file.readByte();
		
		TileMap.tileSize = file.readByte();
		file.readByte();  //unused
		
		this.mapWidth = file.readShort();
		this.mapHeight = file.readShort();
		
		this.buffered = file.readByte() != 0;
		
		this.scrollFactorX = file.readByte();
		this.scrollFactorY = file.readByte();
		this.originX = file.readShort();
		this.originY = file.readShort();

		//size of the row offset table plus the data length field
		n = (this.mapHeight + 1) << 1;
		this.tileOffsets = new short[this.mapHeight];
        for (int i=0; i<this.mapHeight; i++) {
			val=file.readShort();

			this.tileOffsets[i]=(short)(val-n);
		}

		val = file.readShort();
		// The stored length has the same n included, so the byte count is val - n.
		this.tileData = new byte[val-n];
		file.readFully(this.tileData);

		n = file.readByte() & 0xFF;
		final int size = (file.readByte() & 0xFF) + 1;

		//tile-id offsets
		this.tileIndexOffsets = new int[size];
        while (n > 0) {
			// Both the id and the offset are shifted by 3, matching drawTile(), which treats
			// values 1 and 2 directly. The id read from the file must be at least 3.
			final int offset=file.readShort()-3;
			final int index=(file.readByte()&0xFF)-3;
			this.tileIndexOffsets[index]=offset;

			n--;
		}

		//tile flags
		byte flags = file.readByte();
		// Every tile gets the default flags, then ids 0 to 2 are forced to 0 so they never block.
		// The listed overrides follow.
		this.tileFlags=new byte[size+3];
		for(n=this.tileFlags.length-1;n>=0;n--){
			this.tileFlags[n]=flags;
		}
		this.tileFlags[0]=this.tileFlags[1]=this.tileFlags[2]=0;

        for (int flagCount = file.readShort(); flagCount > 0; flagCount--) {
			final int index = file.readByte()&0xFF;
			final byte flagValue = file.readByte();
			this.tileFlags[index]=flagValue;
		}

		file.readShort();  //unused
		file.readByte();  //unused

		// load objects (5 bytes each)
		final int objectCount = file.readShort();
		this.objectIds = new int[objectCount];
		this.objectSizes = new byte[objectCount];
		for (int i = 0; i < objectCount; i++) {
			val = file.readInt();
			final byte sizeByte = file.readByte();
			// Bits 29-30 select a variant. 1 is dropped when altVariant is set and 2 when it is
			// not. A dropped object is stored as -1, which every object routine skips.
			final int s = val >> 29&3;

			if (s == 1 && GameWorld.altVariant
					|| s == 2 && !GameWorld.altVariant)
				val = -1;

			this.objectIds[i] = val;
			this.objectSizes[i] = sizeByte;
		}

		//invalidate row cache
		this.cachedRow = -1000;
	}

	/**
	 * x1..x2 and y1..y2 count whole map repeats. The bounds keep the view inside them, e.g.
	 * maxTileX = x2 * mapWidth - viewCols.
	 */
	public final void init(int x1,int y1,int x2,int y2) {
		//calculate dimension
		final int w=(x2-x1)*this.mapWidth;
		final int h=(y2-y1)*this.mapHeight;
		this.pixelWidth=w*TileMap.tileSize;
		this.pixelHeight=h*TileMap.tileSize;

		this.viewCols = ((this.viewWidth + (TileMap.tileSize >> 1)) + 1) / TileMap.tileSize + 1;
		this.viewRows = ((this.viewHeight + (TileMap.tileSize >> 1)) + 1) / TileMap.tileSize + 1;

		//fix size
		if(this.viewCols>w)this.viewCols=w;
		if(this.viewRows>h)this.viewRows=h;

		//calculate bounding
		this.minTileX=x1*this.mapWidth;
		this.minTileY=y1*this.mapHeight;
		this.maxTileX = x2 * this.mapWidth - this.viewCols;
        this.maxTileY = y2 * this.mapHeight - this.viewRows;

		//invalidate draw
        this.viewTileX = -1 << 30;
	}

	
	private boolean isInside(int tx, int ty) {
		// The right and bottom limits equal x2*mapWidth and y2*mapHeight, so the whole level is
		// included, not only scrollable positions.
		if(!(tx>=this.minTileX && tx<this.maxTileX+this.viewCols && ty>=this.minTileY && ty<this.maxTileY+this.viewRows)) {
			return false;
		}
		return true;
	}


    /**
     * Set tile value at grid position, triggering redraw if visible.
     */
    public final void setTile(int tx, int ty, byte value) {
        // Ensure row cache is loaded for this row
        if (ty != this.cachedRow) {
            this.dataPos = this.tileOffsets[ty];
            this.rowStart = this.tileData[this.dataPos++] & 0xFF;
            this.leftValue = this.tileData[this.dataPos++] & 0xFF;
            this.rangeLength = this.tileData[this.dataPos++] & 0xFF;
            this.rightValue = this.tileData[this.dataPos++] & 0xFF;
            this.cachedRow = ty;
        }
        if (tx < this.rowStart) {
            return; // Before range
        }
        if (tx >= this.rowStart + this.rangeLength) {
            return; // After range
        }
        this.tileData[this.dataPos + tx - this.rowStart] = value;
        this.drawTileIfVisible(tx, ty);
    }

    /**
     * Pushes the entity out of tiles with flag 1 at its left and right edges,
     * row by row, and stops its horizontal movement when it hits one.
     */
    public final void resolveCollisions(Entity entity) {
        int yValue = entity.getTop();
        yValue /= tileSize;
        int yMax = entity.worldY - 1;
        yMax /= tileSize;

        while (yValue <= yMax) {
            final int left = entity.getLeft();
            int xValue = left / tileSize;
            if (this.isBlocked(xValue, yValue, 1)) {
                xValue++;
                xValue *= tileSize;
                xValue -= left;
                entity.worldX += xValue;
                entity.velocityX = 0;
            }

            final int right = entity.getRight();
            xValue = right - 1;
            xValue /= tileSize;
            if (this.isBlocked(xValue, yValue, 1)) {
                xValue *= tileSize;
                xValue = right - xValue;
                entity.worldX -= xValue;
                entity.velocityX = 0;
            }
            yValue++;
        }
    }

	/**
	 * Checks each tile column under the entity. Ground uses flag 1 only when droppingThrough is set,
	 * otherwise flag 1 or 4. Returns true when the entity was moved.
	 */
	public final boolean moveAndCollide(Entity entity,boolean checkCeiling,boolean checkGround) {
		int x1,x2,y1,y;
		int value;
		boolean collided=false;

		//tile columns covered by the entity
		x1=entity.getLeft();
		x1/=tileSize;

		x2=entity.getRight()-1;
		x2/=tileSize;

		while(x1<=x2) {
			int flag;

			if(checkGround) {
				//current y position
				y1=entity.worldY;

				//find coordinate
				y=(y1-1)/tileSize;

				//check collision with ground
				if (entity.droppingThrough) {
                   flag=1;
				} else {
					flag=5;
				}

                if(isBlocked(x1,y,flag)) {
					//we can't fall lower!
					if(entity.prevY<=y*tileSize) {
						//set entity on ground
						y1-=y*tileSize;

                        entity.worldY -= y1;
                        entity.velocityY = 0;
						collided=true;
					}
				}
			}

			if(checkCeiling) {
				//current y position
				y1=entity.getTop();

                //find coordinate
                y = y1 / tileSize;

                flag = 1;

                //check collision with roof
                if(isBlocked(x1,y,flag)) {
                    // Pushes the entity down so that its top sits on the bottom edge of the
                    // ceiling tile.
                    value = (y + 1) * tileSize - y1;
                    entity.worldY += value;
                    entity.velocityY = 0;
					collided=true;
				}
			}

			++x1;
		}
		return collided;
	}


    /**
     * Outside the level bounds nothing blocks. As a side effect, tileX/tileY are left at the
     * wrapped coordinates of the last tile tested.
     */
    private boolean isBlocked(int x, int y, int mask) {
        if (!this.isInside(x, y)) {
            return false;
        }

        this.tileX = x % this.mapWidth;
        this.tileY = y % this.mapHeight;

        int flags;
        if ((flags = this.tileFlags[this.getTile(this.tileX, this.tileY)]) != 0) {
            if ((flags & mask) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if any tile in the given rectangular area has the specified flag.
     */
    public final boolean hasFlagInArea(int x1, int y1, int x2, int y2, int mask) {
        // Convert to tile coordinates
        final int tileLeft = x1 / tileSize;
        // x2 and y2 are exclusive pixel edges.
        final int tileRight = (x2 - 1) / tileSize;
        final int tileTop = y1 / tileSize;
        final int tileBottom = (y2 - 1) / tileSize;

        for (int ty = tileTop; ty <= tileBottom; ty++) {
            for (int tx = tileLeft; tx <= tileRight; tx++) {
                // Bounds check
                if (!this.isInside(tx, ty)) {
                    continue;
                }
                final int flags = this.tileFlags[this.getTile(tx % this.mapWidth, ty % this.mapHeight)];
                if ((flags & mask) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stops the entity's horizontal movement when the tile below the column
     * it is moving into has neither flag 1 nor flag 4.
     */
    public final void stopAtLedge(Entity entity) {
        int cx;
        if (entity.velocityX < 0) {
            cx = entity.velocityX + entity.getLeft();
            cx /= tileSize;
        } else if(entity.velocityX > 0) {
            cx = entity.velocityX + entity.getRight();
            cx--;
            cx /= tileSize;
        } else{
            return;
        }

        final int y = entity.worldY / tileSize;

        if (!this.isBlocked(cx, y, 5)) {
            entity.velocityX = 0;
        }
    }


    /**
     * True if at least three consecutive tiles with flag 1 or 4 lie in the row
     * below the entity, within two tiles to either side of it.
     */
    public final boolean isOnWideGround(Entity entity) {
        final int tx = entity.worldX / tileSize;
        final int ty = entity.worldY / tileSize;
        int consecutiveBlocked = 0;

        for (int dx = tx - 2; dx <= tx + 2; dx++) {
            if (this.isBlocked(dx, ty, 5)) {
                consecutiveBlocked++;
            } else {
                consecutiveBlocked = 0;
            }
            if (consecutiveBlocked > 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if a tile with flag 4 lies in the entity's column between
     * checkHeight above its feet and its feet.
     */
    public final boolean hasPlatformAbove(Entity entity, int checkHeight) {
        final int tx = entity.worldX / tileSize;
        final int bottomTile = (entity.worldY - 1) / tileSize;

        int yValue = (entity.worldY - checkHeight) / tileSize;
        // The tile containing the pixel checkHeight above the feet is left out.
        ++yValue;

        while (yValue <= bottomTile) {
            if (this.isBlocked(tx, yValue, 4)) {
                return true;
            }
            ++yValue;
        }
        return false;
    }

    /**
     * Needs objX/objY/objRight/objBottom to have been set for this index by updateObjects(). The
     * comparison is in tile units against the entity's body box.
     */
    private boolean triggerObject(Entity entity,int index) {
        if (!entity.active) {
            return false;
        }
        int value = this.objectIds[index];
        if (value == -1) {
            return false;
        }

        int left = entity.getLeft() / tileSize;
        int right = (entity.getRight() - 1) / tileSize;
        int top = entity.getTop() / tileSize;
        int bottom = (entity.worldY - 1) / tileSize;

        if(!(left < this.objRight && right >= this.objX
                && top < this.objBottom && bottom >= this.objY)){
            return false;
        }

        //de-activate object
        if((value >> 25&1)==0) {
            this.objectIds[index]=-1;
        }

        // The script id is in bits 18-24.
        final int sid=value >> 18&127;
        GameWorld.runScript(sid,this.objX, this.objY);

        return true;
    }

    /**
     * Same as triggerObject() but tested against the hit box, and without a return value.
     */
    private void triggerObjectByReach(Entity entity, int index) {
        if (!entity.active) return;
        int value = this.objectIds[index];
        if (value == -1) return;

        int left = entity.getHitLeft() / tileSize;
        int right = (entity.getHitRight() - 1) / tileSize;
        int top = entity.getHitTop() / tileSize;
        int bottom = (entity.getHitBottom() - 1) / tileSize;

        if (!(left < this.objRight && right >= this.objX
                && top < this.objBottom && bottom >= this.objY)) return;

        if ((value >> 25 & 1) == 0) {
            this.objectIds[index] = -1;
        }
        GameWorld.runScript(value >> 18 & 127, this.objX, this.objY);
    }

    // Cached object coordinates for triggerObject / triggerObjectByReach
    private int objX, objY, objRight, objBottom;

    /**
     * Object word layout: bits 0-8 x, 9-17 y, 18-24 script, 25 keep, 26-28 type, 29-30 variant.
     * Coordinates and sizes are in tiles. An entry can be set to -1 during this pass.
     */
    public final void updateObjects(Entity player, Entity[] enemies, GameWorld level) {
        for (int i = 0; i < this.objectIds.length; ++i) {
            int value = this.objectIds[i];
            if (value == -1) continue;

            // bits 0-8: x, bits 9-17: y, size byte: width (high nibble) and height (low nibble)
            this.objX = value & 0x1FF;
            this.objY = value >> 9 & 0x1FF;
            this.objRight = this.objX + ((this.objectSizes[i] & 0xFF) >> 4);
            this.objBottom = this.objY + (this.objectSizes[i] & 0xF);

            // object type in bits 26-28
            int type = value >> 26 & 7;

            // Type 3 is checked only against the partner, type 6 only against the two rivals, and
            // each applies only for one startPlayerIndex.
            if (type == 3) {
                if (GameWorld.startPlayerIndex == 0 && player.child.inFlight) {
                    this.triggerObjectByReach(player.child, i);
                }
                continue;
            }

            if (type == 6) {
                if (GameWorld.startPlayerIndex == 3) {
                    if (level.primaryRival.inFlight) this.triggerObjectByReach(level.primaryRival, i);
                    if (level.secondaryRival.inFlight) this.triggerObjectByReach(level.secondaryRival, i);
                }
                continue;
            }

            // Types 4 and 5 need input bit 0x80. A successful trigger clears specialPressed.
            if (type == 4) {
                if (GameWorld.startPlayerIndex == 1 && (level.inputMask & 0x80) != 0) {
                    if (this.triggerObject(player, i)) GameWorld.specialPressed = false;
                }
            } else if (type == 5) {
                if (GameWorld.startPlayerIndex == 2 && (level.inputMask & 0x80) != 0) {
                    if (this.triggerObject(player, i)) GameWorld.specialPressed = false;
                }
            }

            // General object collisions
            if (type == 0 || type == 2) {
                if (player.active) this.triggerObject(player, i);
            }
            if (type == 1 || type == 2) {
                for (int j = 0; j < enemies.length; ++j) {
                    Entity e = enemies[j];
                    if (e.active) this.triggerObject(e, i);
                }
            }
        }
    }
}
