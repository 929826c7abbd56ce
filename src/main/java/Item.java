import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Display entry drawn by paint(). The payload type depends on kind: int[] for 10, byte[] for 4,
 * String[] for 8, String for 1, and any of the listed types for 0. paint() leaves the origin
 * advanced by spaceAbove plus getHeight().
 */
public final class Item {

    public final int kind;           // item type
    public int index;        // selection index into array payloads and text indexes
    public Object payload;   // payload data: String / String[] / byte[] / int[] / Image / nested Item / Item[]
    public int[] textIndexes = null;  //indexes into ResourceManager.texts
    public int headerTextIndex;           //index of the text drawn above the item

    public boolean selected;
    public boolean selectable = true;
    public int fontId;  //font id
    public int extra;
    
    public int spaceAbove=1;
    
    /**
     * textIndexes is kept as given and may be null. headerTextIndex starts at -1, so no header text
     * is drawn.
     */
    public Item(int kind, int[] textIndexes, Object payload) {
        this.kind = kind;
        this.textIndexes = textIndexes;
        this.payload = payload;
        this.headerTextIndex = -1;
        initStyle(kind);
    }
    
    /**
     * A negative textIndex leaves textIndexes null, which skips the text pass in paint() and
     * getHeight().
     */
    public Item(int kind, int textIndex, Object payload) {
        this.kind = kind;
        if (textIndex >= 0) {
            this.textIndexes = new int[]{textIndex};
        }
        this.payload = payload;
        this.headerTextIndex = -1;
        initStyle(kind);
    }

    public Item(int kind, int textIndex) {
        this.kind = kind;
        if (textIndex >= 0) {
            this.textIndexes = new int[]{textIndex};
        }
        this.payload = null;
        this.headerTextIndex = -1;
        initStyle(kind);
    }
    
    
    //set style
    private void initStyle(int kind) {
        switch (kind) {
            case 0: {
                fontId = 1;
                break;
            }
            default: {
                fontId = 1;
                break;
            }
        }
    }
    
    
    //paint
    public final void paint(Graphics g, int anchor) {
        int totalOffsetY = 0;
        
        //paint header text
        if (headerTextIndex != -1) {
            totalOffsetY += GMIDlet.getFontHeight(1);
            
            if (ResourceManager.texts != null && ResourceManager.texts[headerTextIndex] != null) {
                GMIDlet.drawString(1, ResourceManager.texts[headerTextIndex], 0, spaceAbove, anchor);
            }
            g.translate(0, totalOffsetY);
        }

        //paint depending on type
        if (kind == 10) {
            final int[] params = (int[]) this.payload;
            
            //draw line: params[0] is the width, params[1] the color
            GMIDlet.graphics.setColor(params[1]);
            int x = 0;
            final int width = params[0];
            if ((anchor & Graphics.RIGHT) != 0) {
                x = -width;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x = -(width >> 1);
            }
            GMIDlet.graphics.drawLine(x, 0, x + width, 0);
            g.translate(0, this.spaceAbove + this.getHeight() - totalOffsetY);
            return;
        }
        
        if (this.payload != null) {
            switch (this.kind) {
                case 4: {
                    if (this.payload instanceof byte[]) {
                        byte[] params = (byte[]) this.payload;
                        if (params.length == 2) {
                            //whole sprite
                            GMIDlet.drawImage(params[0], 0, this.spaceAbove, params[1]);
                        } else {
                            //sprite frame
                            GMIDlet.drawSprite(params[0], 0, this.spaceAbove, params[1], params[2], params[3], params[4]);
                        }
                    }
                    break;
                }

                // Here spaceAbove is the y of the first line, and each further string is one font
                // height lower.
                case 8: {
                    int offsetY = this.spaceAbove;
                    final int height = GMIDlet.getFontHeight(this.fontId);
                    for (int i = 0; i < ((String[])this.payload).length; i++, offsetY += height) {
                        GMIDlet.drawString(this.fontId, ((String[]) this.payload)[i], 0, offsetY, anchor);
                    }
                    break;
                }

                case 0:
                    if (this.payload instanceof Item) {
                        //sub item
                        ((Item)this.payload).paint(g, anchor);
                    } else if(this.payload instanceof String) {
                        //sub text
                        GMIDlet.drawString(this.fontId, (String)this.payload, 0, this.spaceAbove, anchor);
                    } else if(this.payload instanceof String[]) {
                        // index must be within the String[]; nothing here clamps it.
                        GMIDlet.drawString(this.fontId, ((String[])this.payload)[this.index], 0, this.spaceAbove, anchor);
                    } else if(this.payload instanceof Image) {
                        final Image image = ((Image)this.payload);
                        // The image is drawn 3 pixels above spaceAbove.
                        GMIDlet.drawImage(image, 0, this.spaceAbove - 3, anchor);
                    } else if(this.payload instanceof Item[]) {
                        //array of Item
                        ((Item[])this.payload)[this.index].paint(g, anchor);
                    }
                    break;

                case 1: {
                    GMIDlet.drawString(this.fontId, (String) this.payload, 0, this.spaceAbove, anchor);
                    break;
                }
            }
            
            //nested items draw their own texts
            if (this.kind == 0 && (this.payload instanceof Item || this.payload instanceof Item[])) {
                return;
            }
        }
        
        //draw texts
        if (this.textIndexes != null) {
            switch (this.kind) {
                case 0:
                    // When index is past the end of a multi-text array, or there is only one
                    // text, the first entry is drawn.
                    if (this.textIndexes.length > 1 && this.index < this.textIndexes.length) {
                        //array with texts
                        if (ResourceManager.texts != null) {
                            GMIDlet.drawString(this.fontId, ResourceManager.texts[this.textIndexes[this.index]], 0, this.spaceAbove, anchor);
                        }
                    } else {
                        //single text
                        GMIDlet.drawString(this.fontId, ResourceManager.texts[this.textIndexes[0]], 0, this.spaceAbove, anchor);
                    }
                    break;
                case 1: {
                    GMIDlet.drawString(this.fontId, ResourceManager.texts[this.textIndexes[0]], 0, this.spaceAbove, anchor);
                    break;
                }
                // One line per text index, as getHeight() counts them.
                case 8: {
                    int offsetY = 0;
                    final int height = GMIDlet.getFontHeight(this.fontId);
                    for (int i = 0; i < this.textIndexes.length; i++, offsetY += height) {
                        GMIDlet.drawString(this.fontId, ResourceManager.texts[this.textIndexes[i]], 0, this.spaceAbove + offsetY, anchor);
                    }
                    break;
                }
            }
        }
        
        //return translate
        g.translate(0, this.spaceAbove + this.getHeight() - totalOffsetY);
    }
    
    /**
     * Only kinds 0, 3 and 8 can take focus, and only while selectable is true.
     */
    public final boolean isSelectable() {
        if (!this.selectable) {
            return false;
        }
        return this.kind == 3 || this.kind == 0 || this.kind == 8;
    }
    
    /**
     * Must agree with the vertical advance in paint(). A non-null payload decides the result
     * before textIndexes is looked at.
     */
    public final int getHeight() {
        int h = 0;

        //set header text height
        if (headerTextIndex != -1) {
            h += GMIDlet.getFontHeight(this.fontId);
        }

        if (this.payload != null) {
            switch (this.kind) {
                case 1:
                    if (this.payload instanceof Item) {
                        return h + ((Item) this.payload).getHeight() ;
                    } else if (this.payload instanceof Item[]) {
                        return h + ((Item[]) this.payload)[this.index].getHeight();
                    } else {
                        return h + GMIDlet.getFontHeight(this.fontId);
                    }

                // A byte[] of length 2 is a whole sprite. Longer arrays divide the sprite height
                // by params[2] as a frame count, e.g. 64 / 4 = 16. params[2] must not be 0.
                case 4:
                    if (this.payload instanceof byte[]) {
                        byte[] params = (byte[]) this.payload;
                        if (params.length == 2) {
                            //whole sprite
                            return h + GMIDlet.getImageHeight(params[0]);
                        } else {
                            //sprite frame
                            return h + GMIDlet.getImageHeight(params[0]) / params[2];
                        }
                    }
                    // A kind-4 item without a byte[] payload is 1 pixel high, and the header text
                    // height is not added.
                    return 1;

                case 8:
                    return h + ((String[]) this.payload).length * (GMIDlet.getFontHeight(this.fontId));

                case 0: {
                    if (this.payload instanceof Item) {
                        return h + ((Item) this.payload).getHeight();
                    } else if (this.payload instanceof Item[]) {
                        return h + ((Item[]) this.payload)[this.index].getHeight();
                    } else {
                        return h + GMIDlet.getFontHeight(this.fontId);
                    }
                }
                // Line items are always 1 pixel high.
                case 10:
                    return 1;
            }
        }
                
        //set texts height
        if (this.textIndexes != null) {
            switch (this.kind) {
                case 0:
                    return h + GMIDlet.getFontHeight(this.fontId);
                case 1:
                    return h + GMIDlet.getFontHeight(this.fontId);
                case 8:
                    // One font line per text index, as paint() draws them.
                    return h + this.textIndexes.length * (GMIDlet.getFontHeight(this.fontId));
            }
        }
        return h;
    }
    
}
