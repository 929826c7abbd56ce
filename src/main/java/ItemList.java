/*
 * Holds a vertical list of Item rows. It tracks which rows fit in the window and which one is
 * selected, turns key codes into selection moves or item actions, and paints the rows, soft-key
 * labels and scroll arrows. Rows come in through addItem, addEntry or addTextEntry, which wrap
 * text into one row per line. resetSelection should run after filling, so that visibleCount and a
 * first selection exist. moveSelection and paint both depend on firstVisible and visibleCount,
 * which computeVisibleCount recomputes whenever the window scrolls. The canvas, topMargin and
 * animation thread are static and shared by every list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList implements Runnable
{
	/**
	 * Static, so one margin applies to every list; the constructor takes it off the height only
	 * when a top icon or header is shown.
	 */
	public static int topMargin = 0;
	private String leftLabel;
	private String rightLabel;
	public ResourceManager listener;
	/**
	 * Shared by all lists for repainting, painting items and switching screens; it must be set
	 * before handleKey or paint runs.
	 */
	public static ResourceManager canvas;
	/**
	 * While set, the up/down keys, the right soft key and the key-5 fallback to leftKeyItem are
	 * ignored.
	 */
	public boolean locked;
	private Image leftKeyImage;
	public Item leftKeyItem;
	public Item rightKeyItem;
	public int itemAnchor = Graphics.TOP | Graphics.LEFT;
	public int paddingX = 0;
	public int paddingY = 4;
	public final Vector items = new Vector();
	public Item selectedItem;
	public int selectedIndex = -1;
	public int firstVisible;
	/**
	 * Stays -1 until computeVisibleCount first runs; hasNext then reports no further rows.
	 */
	public int visibleCount = -1;
	public final int width;
	public int height;
	/**
	 * A positive value replaces height minus paddingY as the space rows may fill.
	 */
	public int maxHeight = -1;
	public int topIcon = -1;
	public int headerTextIndex = -1;
	// Selection stops at the list ends instead of wrapping around.
	static final int NO_WRAP = 0x100;
	// Selection cycles through all items without scrolling.
	static final int CYCLIC = 0x200;
	public int flags;
	/**
	 * While true, paint keeps a shared thread repainting every 100 ms; once it is false, paint
	 * clears that thread.
	 */
	public boolean animating;
	public static Thread animThread;
	public boolean leftArrow;
	public boolean rightArrow;
	/**
	 * While true, moveSelection does nothing.
	 */
	public boolean frozen;

	/**
	 * The usable height shrinks by the top icon's height (image 0), then the font-1 header line,
	 * then topMargin once. Example: height 300, icon 40, font 16 and topMargin 6 leave 238.
	 */
	public ItemList(int _width, int _height, boolean _hasTopIcon, int _headerTextIndex)
	{
		int icon = _hasTopIcon ? 0 : -1;
		width = _width;
		height = _height;
		if (icon >= 0)
		{
			topIcon = icon;
			height -= GMIDlet.getImageHeight(icon);
		}
		if (_headerTextIndex >= 0)
		{
			headerTextIndex = _headerTextIndex;
			height -= GMIDlet.getFontHeight(1);
		}
		if (_headerTextIndex >= 0 || icon >= 0)
			height -= topMargin;
		paddingX = 16;
	}

	public final void addItemWithExtra(Item item, int extra)
	{
		item.extra = extra;
		addItem(item);
	}

	public final void addItem(Item item)
	{
		items.addElement(item);
	}

	/**
	 * Kind 2 text is split at each newline, and each line is wrapped to width - 4 in font 1,
	 * adding one kind 1 row with spaceAbove 0 per piece. A String[] payload is added element by
	 * element, and kind 2 returns null. Any other kind, or kind 2 with a null payload, adds a
	 * single Item of that kind and returns it.
	 */
	public final Item addEntry(int kind, Object payload)
	{
		if (kind == 2 && payload != null)
		{
			if (payload instanceof String)
			{
				String targetString = (String) payload;
				int start = 0;
				int nextNewline;
				if ((nextNewline = targetString.indexOf("\n")) < 0)
					nextNewline = targetString.length();
				// Text that is empty or starts with a newline becomes one row holding the whole
				// unwrapped string.
				if (nextNewline == 0)
					items.addElement(new Item(1, null, targetString));
				else
					while (start < nextNewline)
					{
						String[] split = wrapText(targetString.substring(start, nextNewline), width - 4, 1);
						for (int i = 0; i < split.length; i++)
						{
							Item item;
							(item = new Item(1, null, split[i])).spaceAbove = 0;
							items.addElement(item);
						}

						start = nextNewline + 1;
						if ((nextNewline = targetString.indexOf("\n", start)) < 0)
							nextNewline = targetString.length();
					}
			}
			else
			{
				int length = ((String[]) payload).length;
				for (int i = 0; i < length; i++)
					addEntry(2, ((String[]) payload)[i]);
			}

			return null;
		}
		else
		{
			Item item = new Item(kind, null, payload);
			items.addElement(item);
			return item;
		}
	}

	/**
	 * For kind 2, after the payload text, the line at textIndex in ResourceManager.texts
	 * is also wrapped in; a negative textIndex adds an "Error!" row instead. The recursive call
	 * for array elements passes -1, so each array element is followed by "Error!".
	 */
	public final Item addTextEntry(int kind, int textIndex, Object payload)
	{
		if (kind == 2)
		{
			// A null payload adds no rows here, but the textIndex line or the Error! row below is
			// still added.
			if (payload != null)
				if (payload instanceof String)
				{
					String targetString = (String) payload;
					int start = 0;
					int nextNewline;
					if ((nextNewline = targetString.indexOf("\n")) < 0)
						nextNewline = targetString.length();
					while (start < nextNewline)
					{
						// Unlike addEntry, lines wrap to the full width, and spaceAbove is left as
						// Item sets it.
						String[] split = wrapText(targetString.substring(start, nextNewline), width, 1);
						for (int i = 0; i < split.length; i++)
							items.addElement(new Item(1, null, split[i]));

						start = nextNewline + 1;
						if ((nextNewline = targetString.indexOf("\n", start)) < 0)
							nextNewline = targetString.length();
					}
				}
				else
				{
					int length = ((String[]) payload).length;
					for (int i = 0; i < length; i++)
						addTextEntry(2, -1, ((String[]) payload)[i]);

				}
			if (textIndex >= 0)
			{
				String targetString = ResourceManager.texts[textIndex];
				int start = 0;
				int nextNewline;
				if ((nextNewline = targetString.indexOf("\n")) < 0)
					nextNewline = targetString.length();
				while (start < nextNewline)
				{
					String[] split = wrapText(targetString.substring(start, nextNewline), width, 1);
					for (int i = 0; i < split.length; i++)
						items.addElement(new Item(1, null, split[i]));

					start = nextNewline + 1;
					if ((nextNewline = targetString.indexOf("\n", start)) < 0)
						nextNewline = targetString.length();
				}
			}
			else
				items.addElement(new Item(1, null, "Error!"));
			return null;
		}
		else
		{
			Item item;
			if (textIndex != -1)
				item = new Item(kind, textIndex, payload);
			else
				item = new Item(kind, null, payload);
			items.addElement(item);
			return item;
		}
	}

	/**
	 * Scrolls back to the top and selects the first selectable row among those that fit. If none
	 * is selectable, the last visible row is taken: with a limit of 3, the index runs 0, 1, 2, 3
	 * and is pulled back to 2. With no visible rows, the index ends at -1 and selectedItem keeps
	 * its old value.
	 */
	public final void resetSelection()
	{
		firstVisible = 0;
		selectedIndex = -1;
		computeVisibleCount();
		int visibleLimit = Math.min(visibleCount, items.size());
		do
			selectedIndex++;
		while (selectedIndex < visibleLimit && !((Item) items.elementAt(selectedIndex)).isSelectable());
		if (selectedIndex == visibleLimit)
			selectedIndex = visibleLimit - 1;
		if (selectedIndex >= 0)
			selectedItem = (Item) items.elementAt(selectedIndex);
		updateLabels();
	}

	/**
	 * Counts the rows from firstVisible that fit. Each row uses its height plus spaceAbove, and one
	 * font-1 line is held back for the soft-key labels. The row that overflows is not counted.
	 */
	private void computeVisibleCount()
	{
		int usedHeight = 0;
		int itemCount = items.size();
		int availableHeight = height - paddingY;
		if (maxHeight > 0)
		{
			availableHeight = maxHeight;
		}
		availableHeight -= GMIDlet.getFontHeight(1);
		int iterIdx;
		for (iterIdx = firstVisible; iterIdx < itemCount; iterIdx++)
		{
			Item iterItem = (Item) items.elementAt(iterIdx);
			usedHeight += iterItem.getHeight() + iterItem.spaceAbove;
			// Example: height 200, paddingY 4 and a 16-pixel font leave 180. Rows of 20 reach
			// exactly 180 after nine; the tenth makes 200 and breaks, so visibleCount is 9.
			if (usedHeight > availableHeight)
				break;
		}

		visibleCount = iterIdx - firstVisible;
	}

	/**
	 * Moves one selectable row up or down and scrolls the window, one row at a time, until the
	 * selection is visible again. Sound 4 plays only when the old and new rows are both selectable
	 * and differ. The wrap-around jumps return early and play nothing.
	 */
	private void moveSelection(boolean up)
	{
		if (items.isEmpty() || frozen)
			return;
		if ((flags & CYCLIC) != 0)
		{
			int initialSelected = selectedIndex;
			do
			{
				int itemCount = items.size();
				// Adding itemCount - 1 instead of subtracting 1 keeps the remainder non-negative:
				// with 5 items, index 0 moving up gives 4.
				selectedIndex = up ? selectedIndex + itemCount - 1 : selectedIndex + 1;
				selectedIndex %= itemCount;
				selectedItem = (Item) items.elementAt(selectedIndex);
			}
			while (!selectedItem.isSelectable() && selectedIndex != initialSelected);
			updateLabels();
			return;
		}
		Item prevSelected = selectedItem;
		if (up)
		{
			// One row above the window is reachable, so moving up from the first visible row
			// scrolls by one. Only a selection already at this bound wraps to the last row.
			int topBound = Math.max(0, firstVisible - 1);
			if (selectedIndex == topBound && (flags & NO_WRAP) == 0)
			{
				selectedIndex = items.size() - 1;
				selectedItem = (Item) items.elementAt(selectedIndex);
				// Starts from the visibleCount before the jump, then scrolls on until the last
				// item fits, since the bottom rows can be taller.
				firstVisible = items.size() - visibleCount;
				computeVisibleCount();
				while (selectedIndex >= firstVisible + visibleCount)
				{
					firstVisible++;
					computeVisibleCount();
				}
				updateLabels();
				return;
			}
			// Stops at the first selectable row, or at topBound even if that row is not
			// selectable.
			while (selectedIndex > topBound)
			{
				selectedIndex--;
				if (((Item) items.elementAt(selectedIndex)).isSelectable())
					break;
			}

			while (selectedIndex < firstVisible)
			{
				firstVisible--;
				computeVisibleCount();
			}
		}
		else
		{
			// One row past the window is reachable, which scrolls the window down by one; a
			// selection already there wraps to row 0.
			int bottomBound = Math.min(items.size() - 1, firstVisible + visibleCount);
			if (selectedIndex == bottomBound && (flags & NO_WRAP) == 0)
			{
				selectedIndex = 0;
				selectedItem = (Item) items.elementAt(selectedIndex);
				firstVisible = 0;
				computeVisibleCount();
				updateLabels();
				return;
			}
			while (selectedIndex < bottomBound)
			{
				selectedIndex++;
				if (((Item) items.elementAt(selectedIndex)).isSelectable())
					break;
			}

			while (selectedIndex >= firstVisible + visibleCount)
			{
				firstVisible++;
				computeVisibleCount();
			}
		}
		selectedItem = (Item) items.elementAt(selectedIndex);
		updateLabels();
		if (prevSelected != null && prevSelected.isSelectable() && selectedItem != prevSelected && selectedItem.isSelectable())
			SoundPlayer.playSound(4);
	}

	/**
	 * The left label comes from the selected item when it is a kind 0 or 8 item, otherwise from
	 * leftKeyItem; the right label comes from rightKeyItem, hidden while the selected item is marked
	 * selected.
	 */
	public final void updateLabels()
	{
		leftLabel = null;
		rightLabel = null;
		if (selectedItem != null)
			if (leftKeyItem != null && leftKeyItem.kind == 4)
			{
				// A kind 4 leftKeyItem wins over the selected item; its payload must be an Image,
				// which paint draws in place of the text.
				leftLabel = ResourceManager.texts[0];
				leftKeyImage = (Image) leftKeyItem.payload;
			}
			else if (selectedItem.kind == 0)
			{
				// Because && binds tighter than ||, this reads as (payload neither String nor Item
				// and no textIndexes) or a header index is set. Either case shows text 16;
				// otherwise text 15.
				if (!(selectedItem.payload instanceof String) && !(selectedItem.payload instanceof Item) && selectedItem.textIndexes == null || selectedItem.headerTextIndex != -1)
					leftLabel = ResourceManager.texts[16];
				else
					leftLabel = ResourceManager.texts[15];
			}
			else if (selectedItem.kind == 8)
				leftLabel = ResourceManager.texts[15];
		if (leftLabel == null)
			leftLabel = labelOf(leftKeyItem);
		if (rightLabel == null && (selectedItem == null || !selectedItem.selected))
			rightLabel = labelOf(rightKeyItem);
	}

	/**
	 * Kind 0 uses its String payload or its first text index; kind 3 always uses the first text
	 * index. Other kinds and null give no label.
	 */
	private static String labelOf(Item item)
	{
		if (item != null)
			if (item.kind == 0)
			{
				if (item.payload instanceof String)
					return (String) item.payload;
				else
					return ResourceManager.texts[item.textIndexes[0]];
			}
			else if (item.kind == 3)
				return ResourceManager.texts[item.textIndexes[0]];
		return null;
	}

	/**
	 * Up/down keys scroll unless locked. Keys on a kind 0/8 selection pick it or cycle its
	 * choices. A key nobody used falls to leftKeyItem (fire/select keys) or rightKeyItem (key -4). A
	 * kind 3 action item opens its payload list and plays no sound.
	 */
	public final void handleKey(int keyCode)
	{
		Item actionItem = null;
		// -60 and KEY_NUM8 move down; -59 and KEY_NUM2 move up.
		if ((keyCode == -60 || keyCode == Canvas.KEY_NUM8) && !locked)
		{
			moveSelection(false);
			canvas.repaint();
		}
		else if ((keyCode == -59 || keyCode == Canvas.KEY_NUM2) && !locked)
		{
			moveSelection(true);
			canvas.repaint();
		}
		else if (selectedItem != null && (selectedItem.kind == 0 || selectedItem.kind == 8))
		{
			if (keyCode == -61 || keyCode == -62 || keyCode == -11 || keyCode == -1 || keyCode == -26 || keyCode == Canvas.KEY_NUM5)
			{
				actionItem = selectedItem;
				if (selectedItem.payload instanceof Object[] && selectedItem.kind == 0)
				{
					if (keyCode == -61)
					{
						// Wraps below zero to the last choice: with 3 choices, index 0 becomes 2.
						// Cycling keeps the item as actionItem, so the listener and sound 5 follow
						// each change.
						if (--selectedItem.index < 0)
							selectedItem.index = ((Object[]) selectedItem.payload).length - 1;
					}
					else if (++selectedItem.index == ((Object[]) selectedItem.payload).length)
						selectedItem.index = 0;
				}
				else if (selectedItem.textIndexes == null || selectedItem.textIndexes.length <= 1 || selectedItem.kind != 0)
				{
					// On a kind 8 item, or one with at most one choice, -61 and -62 do nothing;
					// the other keys still act.
					if (keyCode == -61 || keyCode == -62)
						actionItem = null;
				}
				else if (keyCode == -61)
				{
					if (--selectedItem.index < 0)
						selectedItem.index = selectedItem.textIndexes.length - 1;
				}
				else if (++selectedItem.index >= selectedItem.textIndexes.length)
					selectedItem.index = 0;
			}
			canvas.repaint();
		}
		if (actionItem == null)
			if ((keyCode == -1 || keyCode == -26 || keyCode == -11 || !locked && keyCode == Canvas.KEY_NUM5) && leftKeyItem != null)
				actionItem = leftKeyItem;
		if (actionItem == null)
			if (keyCode == -4 && rightKeyItem != null && !locked && (selectedItem == null || !selectedItem.selected))
				actionItem = rightKeyItem;
		// A kind 3 item's payload must be an ItemList, which becomes the current screen after the
		// listener runs.
		if (actionItem != null && actionItem.kind == 3)
		{
			if (listener != null)
				listener.handleItemAction(actionItem, this);
			canvas.setCurrentScreen((ItemList) actionItem.payload);
			actionItem = null;
		}
		if (actionItem != null)
		{
			if (listener != null)
				listener.handleItemAction(actionItem, this);
			SoundPlayer.playSound(5);
		}
	}

	public final void paint(Graphics g)
	{
		// The thread is static, so the first animating list starts it, and any list painted while
		// not animating stops it.
		if (animating)
		{
			if (animThread == null)
			{
				animThread = new Thread(this);
				animThread.start();
			}
		}
		else
			animThread = null;
		if (topIcon >= 0)
		{
			int midX = canvas.getWidth() >> 1;
			GMIDlet.drawImage(topIcon, -g.getTranslateX() + midX, topMargin, Graphics.TOP | Graphics.HCENTER);
			g.translate(0, GMIDlet.getImageHeight(topIcon));
		}
		if (headerTextIndex >= 0)
		{
			g.setColor(0xFF5900);
			GMIDlet.drawString(1, ResourceManager.texts[headerTextIndex], width >> 1, topMargin + 2, Graphics.TOP | Graphics.HCENTER);
			g.translate(0, GMIDlet.getFontHeight(1));
		}
		if (topIcon >= 0 || headerTextIndex >= 0)
			g.translate(0, topMargin);
		g.translate(paddingX, paddingY);
		int screenW = canvas.getWidth();
		int screenH = canvas.getHeight();
		int remaining = visibleCount;
		for (int i = firstVisible; i < items.size(); i++)
		{
			Item item = (Item) items.elementAt(i);
			// Only kind 0 and 8 rows get the highlight bar.
			boolean isSelected = selectedItem != null && (item == selectedItem && (selectedItem.kind == 0 || selectedItem.kind == 8));
			// Every row is shifted by the selected item's spaceAbove plus half its height, not by its
			// own offset.
			int offsetY = selectedItem == null ? 0 : selectedItem.spaceAbove + (selectedItem.getHeight() >> 1);
			if (isSelected)
			{
				// The bar is drawn relative to the screen's left edge under a full-screen clip,
				// inset 10 pixels on each side; the x offset is then restored.
				int curTransX = g.getTranslateX();
				g.translate(-curTransX, 0);
				g.setColor(0xD4EEF3);
				g.setClip(0, 0, ResourceManager.screenWidth, ResourceManager.screenHeight);
				g.fillRect(10, -2, ResourceManager.screenWidth - 20, item.getHeight() + 1);
				g.translate(curTransX, 0);
			}
			g.translate(0, offsetY);
			canvas.paintItem(g, itemAnchor, this, item, isSelected);
			g.translate(0, -offsetY);
			// Set after paintItem and before item.paint: kind 0 and 8 rows switch between font 3
			// when selected and font 1 otherwise, while a row on font 2 keeps it.
			if ((item.kind == 0 || item.kind == 8) && item.fontId != 2)
				if (i == selectedIndex)
					item.fontId = 3;
				else
					item.fontId = 1;
			g.setClip(-g.getTranslateX(), -g.getTranslateY(), screenW, screenH);
			item.paint(g, itemAnchor);
			// Stops after visibleCount rows, and after the first row when none fits or none was
			// counted yet.
			if (--remaining <= 0)
				break;
		}

		// Back to the origin; only topMargin and the icon height are re-applied here, not the
		// header line. x translation is now zero, so the labels sit 1 pixel in from each screen
		// edge.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		if (topIcon >= 0)
			g.translate(0, topMargin + GMIDlet.getImageHeight(topIcon));
		if (leftLabel != null || rightLabel != null)
		{
			int leftX = -g.getTranslateX() + 1;
			int rightX = g.getTranslateX() + ResourceManager.screenWidth - 1;
			if (leftKeyImage != null)
				g.drawImage(leftKeyImage, leftX, height - leftKeyImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			else if (leftLabel != null)
				GMIDlet.drawString(1, leftLabel, leftX, height, Graphics.BOTTOM | Graphics.LEFT);
			if (rightLabel != null)
				GMIDlet.drawString(1, rightLabel, rightX, height, Graphics.BOTTOM | Graphics.RIGHT);
		}
		int midX = ResourceManager.screenWidth >> 1;
		boolean hasNext = hasNext();
		boolean hasPrev = hasPrevious();
		if (hasNext || hasPrev || leftArrow || rightArrow)
		{
			final int arrowWidth = GMIDlet.getImageWidth(3);
			final int arrowHalf = GMIDlet.getImageHeight(3) >> 1;
			final int baseY = height - arrowHalf - 2;
			Image arrowImg = GMIDlet.images[3];
			// With both arrows, the next arrow sits left of centre and the previous arrow at
			// centre; alone, either is centred. Example: arrow width 10 and midX 120 give 110 and
			// 120, or 115 for a single arrow.
			if (hasNext)
				GMIDlet.drawImageRegion(arrowImg, midX + (hasPrev ? -arrowWidth : -(arrowWidth >> 1)), baseY, 1, 2, 0, 1);
			if (hasPrev)
				GMIDlet.drawImageRegion(arrowImg, midX + (hasNext ? 0 : -(arrowWidth >> 1)), baseY, 1, 2, 0, 0);
			int leftArrowY = baseY - ((arrowWidth >> 1) - 1);
			if (leftArrow)
				GMIDlet.drawImageRegion(arrowImg, midX - (arrowWidth << 1), leftArrowY, 2, 1, 0, 0);
			if (rightArrow)
				GMIDlet.drawImageRegion(arrowImg, arrowWidth + midX + (arrowWidth >> 1), leftArrowY, 2, 1, 1, 0);
		}
	}

	/**
	 * Greedy word wrap by measured width: end jumps from space to space, and once start..end
	 * reaches maxWidth, the text up to the last break that fitted becomes a line. A line must be
	 * narrower than maxWidth, and a word wider than that is cut inside the word. Example with
	 * 1-pixel characters, maxWidth 8 and "aaa bbb ccc": end goes 3, 7, 11. At 11 the width is 11,
	 * but up to 7 fits, so "aaa bbb" is emitted, start becomes 8, and "ccc" ends the list.
	 */
	public static final String[] wrapText(String text, int maxWidth, int font)
	{
		if (GMIDlet.stringWidth(font, text) > maxWidth)
		{
			Vector result = new Vector();
			int start = 0;
			int end = 1;
			int lastSpace = 1;
			while (start < end)
			{
				if (GMIDlet.stringWidth(font, text.substring(start, end)) >= maxWidth)
				{
					for (; GMIDlet.stringWidth(font, text.substring(start, lastSpace)) >= maxWidth; lastSpace--);
					// A break at a space drops that space; otherwise the character at lastSpace
					// stays on this line.
					if (text.charAt(lastSpace) == ' ')
						result.addElement(text.substring(start, lastSpace));
					else
						result.addElement(text.substring(start, lastSpace + 1));
					start = lastSpace + 1;
				}
				else if (end == text.length())
				{
					result.addElement(text.substring(start, end));
					break;
				}
				lastSpace = end;
				if ((end = text.indexOf(' ', end + 1)) == -1)
					end = text.length();
			}

			String[] output = new String[result.size()];
			result.copyInto(output);
			return output;
		}
		else
		{
			return new String[]
			{
				text
			};
		}
	}

	public final boolean hasPrevious()
	{
		if (firstVisible > 0)
			return true;
		else
			return false;
	}

	public final boolean hasNext()
	{
		if (items.size() == 0 || visibleCount == -1 || firstVisible + visibleCount >= items.size())
			return false;
		else
			return true;
	}

	/**
	 * Repaints every 100 ms until paint sets the shared animThread to null. The check after the
	 * sleep lets the thread stop without one last repaint.
	 */
	public final void run()
	{
		while (true)
		{
			if (animThread == null)
				break;
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException ie)
			{
			}
			if (animThread != null)
			{
				canvas.repaint();
				continue;
			}
			break;
		}
	}
}
