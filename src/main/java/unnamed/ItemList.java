/*
 * Shows a selectable list or grid of text items, with optional icons and per-item colours, and
 * moves the selection by key codes from GameStrings.keyCodeMap. setItems fills two vectors: labels
 * keeps every entry in order, empty ones included, while items keeps only the non-empty ones.
 * layout then derives columns, visible rows and row count from the widget and cell sizes. Key
 * handling moves selectedIndex, selectedRow and topRow together and reports each move to the owner
 * as event 2; the keys at keyCodeMap[6] and [1] send event 3. With bit 0x10 set, the list becomes
 * one horizontally scrolling row that uses scrollOffset instead of topRow.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ItemList extends Widget
{
	/**
	 * Indexes items, not labels, so it skips empty entries.
	 */
	private int selectedIndex;
	private int selectedRow;
	private int topRow;
	public int itemCount;
	private int rowCount;
	public int cellWidth;
	public int cellHeight = 20;
	private int columns = 1;
	private int visibleRows = 1;
	private Vector items = null;
	public Vector labels = null;
	private int iconWidth;
	private int maxTextWidth = 0;
	private Allocation[] icons;
	private Allocation arrowImage = null;
	private int[] colors;
	/**
	 * First item shown in single-row mode.
	 */
	private int scrollOffset;
	/**
	 * Horizontal shift applied to every unselected label, shared by all cells.
	 */
	private int marqueeOffset;
	private int maxLabelWidth;
	private boolean marqueeFlip;

	public ItemList(int cellWidth, int cellHeight, int width, int height, int flags, int extra)
	{
		super(width, height, flags, extra);
		this.width = width;
		this.height = height;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		afterLoad();
	}

	public int getContentHeight()
	{
		// Rounds up to whole rows: 7 items in 3 columns give 3 rows of cellHeight.
		if (items.size() % columns == 0)
			return items.size() / columns * cellHeight;
		else
			return (items.size() / columns + 1) * cellHeight;
	}

	public void setIcons(Allocation[] icons)
	{
		this.icons = icons;
		this.iconWidth = 0;
		if (this.icons != null)
		{
			int len = this.icons.length;
			for (int i = 0; i < len; i++)
			{
				// iconWidth becomes the widest non-null icon, and paint reserves that width before
				// every label so the text lines up.
				if (this.icons[i] != null && iconWidth < this.icons[i].getWidth())
				{
					iconWidth = this.icons[i].getWidth();
				}
			}
		}
		recomputeWidths();
	}

	public void setColors(int[] colors)
	{
		this.colors = colors;
	}

	private void recomputeWidths()
	{
		if (items == null)
			return;
		// Only bit 4 uses maxTextWidth. It measures items, not labels, so empty entries never
		// count.
		if ((bits & 4) != 0)
		{
			maxTextWidth = 0;
			int size = items.size();
			for (int i = 0; i < size; i++)
			{
				String itemStr = (String) items.elementAt(i);
				int textWidth = GameStrings.baseFont.stringWidth(itemStr);
				if (textWidth > maxTextWidth)
					maxTextWidth = textWidth;
			}
		}
	}

	public void setItems(String[] arr)
	{
		if (arr == null)
			return;
		// Empty strings go into labels but not items, so the two sets of indices part after the
		// first empty entry; selectLabel maps between them by text.
		items.removeAllElements();
		labels.removeAllElements();
		maxLabelWidth = 0;
		for (int i = 0; i < arr.length; i++)
		{
			if (maxLabelWidth < GameStrings.baseFont.stringWidth(arr[i]))
				maxLabelWidth = GameStrings.baseFont.stringWidth(arr[i]);
			labels.addElement(arr[i]);
			if (!arr[i].equals(""))
				items.addElement(arr[i]);
		}
		recomputeWidths();
		// Mode 3 only resets columns and itemCount and keeps the row values; mode 2 recounts rows.
		int mode = (bits & 0x10) != 0 ? 3 : 2;
		layout(mode);
	}

	private void layout(int mode)
	{
		// Columns are the whole cells that fit across, at least one: width 100 and cellWidth 30
		// give 3.
		columns = width / cellWidth;
		if (columns == 0)
			columns = 1;
		if (mode == 3 || mode == 1)
		{
			itemCount = items.size();
			// When there are more items than fit, one column is dropped, and paint draws "..."
			// markers beside the row.
			if (columns > 1 && columns < itemCount)
				columns--;
			if (mode == 1)
			{
				visibleRows = 1;
				rowCount = 1;
			}
		}
		else
		{
			// Visible rows are the whole cells that fit vertically, at least one.
			visibleRows = height / cellHeight;
			if (visibleRows == 0)
				visibleRows = 1;
			// Also sets itemCount and rowCount, which navigation depends on.
			setRowCount(items.size());
		}
	}

	public void afterLoad()
	{
		super.afterLoad();
		if (items == null)
			items = new Vector();
		if (labels == null)
			labels = new Vector();
		// Only the first icon is measured here; setIcons scans all of them.
		if (icons != null && icons[0] != null)
			iconWidth = icons[0].getWidth();
		recomputeWidths();
	}

	public void onFocusChanged(boolean gained)
	{
		super.onFocusChanged(gained);
	}

	public void clearItems()
	{
		if (items != null)
			items.removeAllElements();
		if (labels != null)
			labels.removeAllElements();
	}

	/**
	 * Moves the selection to the first item and scrolls to the top; moveDown also uses this to
	 * wrap past the last row.
	 */
	public void reset()
	{
		selectedRow = 0;
		topRow = 0;
		selectedIndex = 0;
		scrollOffset = 0;
	}

	public int getItemX(int index)
	{
		if (index == -1)
			index = selectedIndex;
		if ((bits & 0x10) != 0)
		{
			if (scrollOffset == 0)
				return x + index * cellWidth;
			// Once scrolled, cells shift right by half a cell to match the leading "..." in paint:
			// index 5, scrollOffset 3 and cellWidth 30 give x + 75.
			return x + (index - scrollOffset) * cellWidth + cellWidth / 2;
		}
		return x + index % columns * cellWidth;
	}

	public int getItemY(int index)
	{
		if ((bits & 0x10) != 0)
			return y;
		if (index == -1)
			index = selectedIndex;
		// Index 7 in 3 columns with topRow 1 sits on visible row 1, so the result is y +
		// cellHeight.
		return y + (index / columns - topRow) * cellHeight;
	}

	public int resolveKey(int key)
	{
		// Returns the anchor stored for a direction only when that key is pressed at the matching
		// edge of the grid, otherwise -1.
		int anchor = -1;
		int col = selectedIndex % columns;
		if (key == GameStrings.keyCodeMap[2] && anchorLeft != -1 && col <= 0)
			anchor = anchorLeft;
		else if (key == GameStrings.keyCodeMap[3] && anchorRight != -1 && col >= columns - 1)
			anchor = anchorRight;
		else if (key == GameStrings.keyCodeMap[4] && anchorUp != -1 && selectedRow <= 0)
			anchor = anchorUp;
		else if (key == GameStrings.keyCodeMap[5] && anchorDown != -1 && (selectedRow + 1 >= rowCount || selectedIndex + columns >= itemCount))
			anchor = anchorDown;
		return anchor;
	}

	public void handleKey(int key, int mapped, int touchX, int touchY)
	{
		// Nothing moves when key is 0 or there is no selection, but the event 3 check below still
		// runs.
		if (key == 0 || selectedIndex == -1)
			;
		else
		{
			// Single-row mode moves by the mapped code and ignores up and down; grid mode uses the
			// raw key.
			int resolved = (bits & 0x10) != 0 ? mapped : key;
			if (resolved == GameStrings.keyCodeMap[5])
			{
				if ((bits & 0x10) == 0)
				{
					moveByKey(resolved);
					if (owner != null)
						owner.onEvent(2, this);
				}
			}
			else if (resolved == GameStrings.keyCodeMap[4])
			{
				if ((bits & 0x10) == 0)
				{
					moveByKey(resolved);
					if (owner != null)
						owner.onEvent(2, this);
				}
			}
			else if (resolved == GameStrings.keyCodeMap[2])
			{
				moveByKey(resolved);
				if (owner != null)
					owner.onEvent(2, this);
			}
			else if (resolved == GameStrings.keyCodeMap[3])
			{
				moveByKey(resolved);
				if (owner != null)
					owner.onEvent(2, this);
			}
		}
		if ((mapped == GameStrings.keyCodeMap[6]
			|| mapped == GameStrings.keyCodeMap[1])
			&& owner != null)
		{
			owner.onEvent(3, this);
		}
	}

	public int getCursorX()
	{
		return getItemX(-1);
	}

	public int getCursorY()
	{
		return getItemY(-1);
	}

	private void moveByKey(int key)
	{
		if (key == GameStrings.keyCodeMap[5])
			moveDown();
		else if (key == GameStrings.keyCodeMap[4])
			moveUp();
		else if (key == GameStrings.keyCodeMap[2])
			moveLeft();
		else if (key == GameStrings.keyCodeMap[3])
			moveRight();
	}

	private void moveLeft()
	{
		// In single-row mode, scrollHorizontal handles both the scroll and the wrap, so the grid
		// wrap below is skipped.
		selectedIndex--;
		if (scrollHorizontal(0))
			return;
		// Left from the first item wraps to the last.
		if (selectedIndex < 0)
			selectedIndex = itemCount - 1;
		// setSelectedIndex reports event 2 and moves topRow so the row is visible.
		setSelectedIndex(selectedIndex);
	}

	private void moveRight()
	{
		selectedIndex++;
		if (scrollHorizontal(1))
			return;
		// Right from the last item wraps to the first.
		if (selectedIndex >= itemCount)
			selectedIndex = 0;
		setSelectedIndex(selectedIndex);
	}

	private void moveDown()
	{
		selectedRow++;
		if (selectedRow >= rowCount)
		{
			reset();
			return;
		}
		// The last item does not move. Otherwise the selection steps down one row, and a step past
		// the end of a short last row falls back to the item after the old one: with 8 items in 3
		// columns, 5 becomes 8 and then 6.
		if (selectedIndex < itemCount - 1)
		{
			selectedIndex += columns;
			if (selectedIndex >= itemCount)
				selectedIndex = selectedIndex - columns + 1;
		}
		// topRow advances only while rows remain below the window and the selection has passed the
		// first visibleRows rows.
		if (topRow + visibleRows < rowCount && selectedRow >= visibleRows)
			topRow++;
	}

	private void moveUp()
	{
		selectedRow--;
		if (selectedRow < 0)
		{
			// Up from the first row wraps to the last item.
			setSelectedIndex(itemCount - 1);
			return;
		}
		// Steps up a row, clamped at item 0; topRow drops when the selection rises above the
		// window.
		selectedIndex -= columns;
		if (selectedIndex < 0)
			selectedIndex = 0;
		if (topRow == selectedRow + 1)
			topRow--;
		if (topRow < 0)
			topRow = itemCount - 1;
	}

	private void setRowCount(int count)
	{
		itemCount = count;
		if (columns == 0)
			return;
		// Rounds up: 8 items in 3 columns give 3 rows.
		rowCount = itemCount / columns;
		if (itemCount % columns != 0)
			rowCount++;
	}

	public void paint(Graphics g)
	{
		super.paint(g);
		g.setColor(98, 0, 0);
		int offset = 0;
		// Only grid mode moves with getOffset; the single row stays in place.
		if ((bits & 0x10) == 0)
			offset = getOffset(bits);
		int drawY = y - offset;
		if (isOutOfRange(drawY, height))
			return;
		int baseX = x;
		int curX = baseX;
		int curY = drawY + 1;
		if ((bits & 0x80) != 0)
			GraphicsUtil.drawWhiteFrame(g, x - 1, drawY - 1, width + 3, height + 2);
		if (items.size() <= 0)
			return;
		int col = 0;
		String label = null;
		// Draws from the first item of topRow to the end of the last visible row: topRow 1, 2
		// visible rows and 3 columns give indices 3..8, cut to itemCount.
		int startIdx = topRow * columns + scrollOffset;
		int endIdx = (topRow + visibleRows) * columns + scrollOffset;
		if (endIdx > itemCount)
			endIdx = itemCount;
		if ((bits & 0x10) != 0)
		{
			GraphicsUtil.drawStripedBar(g, x, curY, width, cellHeight);
			if (scrollOffset > 0)
			{
				GraphicsUtil.drawShadowText(g, "...", curX + 6, curY + 4, color, 0);
				curX += cellWidth / 2;
			}
			if (scrollOffset + columns < itemCount)
			{
				GraphicsUtil.drawShadowText(g, "...", curX + columns * cellWidth + 6, curY + 4, color, 0);
			}
		}
		// A full row sends control to the else branch, which moves down a row and steps idx back
		// so the same item starts the new row; drawing stops below the screen.
		for (int idx = startIdx; idx < endIdx; idx++)
		{
			int textOff = 0;
			int iconExtra = 0;
			// icons is indexed by item position, so it needs an entry for every drawn item.
			if (icons != null && icons[idx] != null)
				iconExtra = 2;
			if (col < columns)
			{
				label = (String) items.elementAt(idx);
				// Bit 4 centres the text in the cell, and 0x40 adds centring on the widest item so
				// that labels line up: cellWidth 80, maxTextWidth 40, iconWidth 16 and iconExtra 2
				// give textOff 11.
				if ((bits & 4) != 0)
				{
					if ((bits & 0x40) != 0)
					{
						textOff = (cellWidth - maxTextWidth - iconWidth - iconExtra) / 2;
						if (textOff < 0)
							textOff = 0;
					}
					else
						textOff = (cellWidth - GameStrings.baseFont.stringWidth(label) - iconWidth - iconExtra) / 2;
				}
				else if ((bits & 0x40) != 0)
					textOff = 6;
				if (label != null)
				{
					int colorVal = color;
					if (colors != null)
						colorVal = colors[idx];
					// Bit 0x200 marks the selection with a filled bar. Otherwise the selected
					// label turns red and each cell gets a button or highlight box.
					if ((bits & 0x200) != 0)
					{
						if (idx == selectedIndex && isSelectable())
						{
							if ((bits & 0x20) == 0)
								GraphicsUtil.fillColorRect(g, x + 4, curY, width - 8, cellHeight, GameStrings.textColor);
							else
								GraphicsUtil.fillColorRect(g, x - 2, curY, width + 2, cellHeight, GameStrings.textColor);
						}
					}
					else
					{
						if (isSelectable() && idx == selectedIndex)
							colorVal = 0xFF0000;
						if ((bits & 0x10) != 0)
							GraphicsUtil.drawHighlightBox(g, curX, curY + 3, cellWidth - 1, cellHeight - 6, idx == selectedIndex);
						else
							GraphicsUtil.drawButton(g, curX, curY, cellWidth, cellHeight - 2, idx == selectedIndex);
					}
					// Labels wider than a cell scroll one pixel every other frame.
					if (maxLabelWidth > cellWidth && marqueeFlip)
					{
						marqueeOffset--;
						if (maxLabelWidth + marqueeOffset < 0)
							marqueeOffset = maxLabelWidth;
					}
					if (marqueeFlip)
						marqueeFlip = false;
					else
						marqueeFlip = true;
					// The selected label is drawn whole and unshifted; the others are clipped to
					// their cell and shifted by marqueeOffset.
					if (idx == selectedIndex)
					{
						GraphicsUtil.drawShadowText(g, label, curX + textOff + iconWidth + iconExtra, curY + (cellHeight - GameStrings.fontHeight + GraphicsUtil.lineHeight >> 1), colorVal, 0);
					}
					else
					{
						g.setClip(curX + textOff + iconWidth + iconExtra, curY + (cellHeight - GameStrings.fontHeight + GraphicsUtil.lineHeight >> 1), cellWidth, cellHeight);
						GraphicsUtil.drawShadowText(g, label, curX + textOff + iconWidth + iconExtra + marqueeOffset, curY + (cellHeight - GameStrings.fontHeight + GraphicsUtil.lineHeight >> 1), colorVal, 0);
					}
					GraphicsUtil.resetClip(g);
				}
				if (iconExtra == 2)
					icons[idx].draw(g, curX + textOff, curY + (cellHeight - icons[idx].getHeight() >> 1), 0);
				curX += cellWidth;
				col++;
			}
			else
			{
				col = 0;
				curX = baseX;
				curY += cellHeight;
				idx--;
				if (curY > GameScreen.screenHeight)
					break;
			}
		}
		drawScrollArrows(g);
	}

	private void drawScrollArrows(Graphics g)
	{
		// Arrows appear only when the rows exceed the window: up unless on the first row, down
		// unless on the last.
		if (visibleRows >= rowCount)
			return;
		if (selectedRow != 0)
		{
			if (arrowImage == null)
				arrowImage = new Allocation(0x5722AD);
			else
				arrowImage.draw(g, x + (width >> 1), y, javax.microedition.lcdui.game.Sprite.TRANS_ROT90);
		}
		if (selectedRow != rowCount - 1)
		{
			if (arrowImage == null)
				arrowImage = new Allocation(0x5722AD);
			else
				arrowImage.draw(g, x + (width >> 1), y + height - 6, javax.microedition.lcdui.game.Sprite.TRANS_ROT270);
		}
	}

	public String getSelectedText()
	{
		// Returns "" when the selection lies past the items, for example after clearItems.
		if (selectedIndex < items.size())
			return (String) items.elementAt(selectedIndex);
		return "";
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	public void setSelectedIndex(int index)
	{
		// Out-of-range indices, including -1 from a failed indexOf in selectLabel, are ignored.
		// owner is used here without a null check, so it must be set before the selection changes.
		if (index >= 0 && index < itemCount)
		{
			selectedIndex = index;
			owner.onEvent(2, this);
			if ((bits & 0x10) != 0)
			{
				// The last item shows the final full window (10 items in 4 columns give
				// scrollOffset 6). An item outside the window becomes its first cell, and items in
				// the first window reset the offset to 0.
				if (index == itemCount - 1)
				{
					scrollOffset = itemCount - columns;
					if (scrollOffset < 0)
						scrollOffset = 0;
				}
				else if (index >= columns)
				{
					if (scrollOffset > index || index - scrollOffset >= columns)
						scrollOffset = selectedIndex;
				}
				else
					scrollOffset = 0;
				return;
			}
			// Clamps topRow so the selected row is visible and the window never runs past the last
			// row.
			selectedRow = selectedIndex / columns;
			if (selectedRow < topRow)
				topRow = selectedRow;
			else if (selectedRow - topRow >= visibleRows)
				topRow = selectedRow - visibleRows + 1;
			if (rowCount < visibleRows)
				topRow = 0;
			else if (topRow > rowCount - visibleRows)
				topRow = rowCount - visibleRows;
		}
	}

	public boolean selectLabel(int labelIndex)
	{
		// Takes an index into labels, which counts empty entries, and finds the item by its text;
		// with duplicate texts the first match is selected, and an empty label returns false.
		String label = (String) labels.elementAt(labelIndex);
		if (label.equals(""))
			return false;
		else
			setSelectedIndex(items.indexOf(label));
		return true;
	}

	public void setCellSize(int cellWidth, int cellHeight)
	{
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
	}

	public static Widget load(int objId, byte objType, DataInputStream stream) throws IOException
	{
		// After the common widget fields, the stream holds a skipped byte, the items joined by
		// '_', a count byte, that many unsigned size bytes (the first two are cell width and
		// height) and a skipped int.
		ItemList widget = new ItemList(20, 20, 10, 10, 0, -1);
		Widget.readFrom(widget, objId, objType, stream);
		stream.readByte();
		String labelStr = stream.readUTF();
		byte sizeCount = stream.readByte();
		int len = sizeCount;
		int sizes[] = new int[len];
		for (int i = 0; i < len; i++)
		{
			byte val = stream.readByte();
			sizes[i] = GraphicsUtil.toUnsignedByte(val);
		}
		stream.readInt();
		// afterLoad creates the vectors before setItems fills them.
		widget.afterLoad();
		widget.setCellSize(sizes[0], sizes[1]);
		if (labelStr.length() > 0)
		{
			String items[] = GraphicsUtil.split(labelStr, "_");
			widget.setItems(items);
		}
		return widget;
	}

	public void onShow() {}
	public int getLabelCount()
	{
		return labels.size();
	}

	public void setFlag(int flag, boolean mode)
	{
		super.setFlag(flag, mode);
		// Toggling bit 0x10 lays the list out again (mode 1 for one row; mode 0, like mode 2,
		// recounts rows) and then resets the selection.
		if ((flag & 0x10) != 0)
		{
			int layoutMode = mode ? 1 : 0;
			layout(layoutMode);
			reset();
		}
	}

	/**
	 * Returns false in grid mode. In single-row mode it finishes a move the caller has already
	 * applied to selectedIndex: it wraps off either end through setSelectedIndex, or otherwise
	 * slides scrollOffset just enough to keep the selection in the window.
	 */
	private boolean scrollHorizontal(int direction)
	{
		if ((bits & 0x10) != 0)
		{
			if (direction == 0)
			{
				if (selectedIndex < 0)
					setSelectedIndex(itemCount - 1);
				else if (selectedIndex == 0)
					scrollOffset = 0;
				else if (selectedIndex < scrollOffset)
					scrollOffset = selectedIndex;
			}
			else if (direction == 1)
			{
				if (selectedIndex >= itemCount)
					setSelectedIndex(0);
				else if (selectedIndex >= itemCount - 1)
				{
					// Reaching the last item pins the window so it shows the final columns items.
					selectedIndex = itemCount - 1;
					scrollOffset = itemCount - columns;
					if (scrollOffset < 0)
						scrollOffset = 0;
					owner.onEvent(2, this);
				}
				else if (selectedIndex >= scrollOffset + columns)
					scrollOffset = selectedIndex - columns + 1;
			}
			return true;
		}
		return false;
	}

	// Two-way mapping between slot indices 0..6 and their key codes.
	public static int encodeKey(int key)
	{
		// Slots 0..6 map to 28, 30, 34, 36, 27, 37 and 38, and each of these codes maps back;
		// other input gives -1.
		switch (key)
		{
			case 0:
				return 28;
			case 1:
				return 30;
			case 2:
				return 34;
			case 3:
				return 36;
			case 4:
				return 27;
			case 5:
				return 37;
			case 6:
				return 38;
			case 27:
				return 4;
			case 28:
				return 0;
			case 30:
				return 1;
			case 34:
				return 2;
			case 36:
				return 3;
			case 37:
				return 5;
			case 38:
				return 6;
			default:
				return -1;
		}
	}

	public static int decodeKey(int key)
	{
		// Maps codes 27..38 to 9, 0..8, 10 and 11 and back again: 30 gives 2, 2 gives 30, 37 gives
		// 10.
		if (key >= 28 && key <= 36)
			return key - 28;
		else if (key == 27)
			return 9;
		else if (key == 37 || key == 38)
			return key - 27;
		else if (key >= 0 && key <= 8)
			return key + 28;
		else if (key == 9)
			return 27;
		else if (key == 10 || key == 11)
			return key + 27;
		else
			return -1;
	}

	public static int keyToSlot(int key)
	{
		// Covers only 29, 31, 33 and 35, codes that encodeKey leaves unmapped.
		if (key == 29)
			return 4;
		else if (key == 31)
			return 2;
		else if (key == 33)
			return 3;
		else if (key == 35)
			return 5;
		return -1;
	}

	public static void applyIconSet(ItemList list)
	{
		// Builds one icon per non-empty label in label order, so the icons line up with items; the
		// frame is encodeKey of the label's index minus 27. It stops at itemCount or at seven
		// icons, so it needs itemCount set by setItems first.
		int count = list.itemCount;
		int labelCount = list.getLabelCount();
		Allocation[] icons = new Allocation[count];
		int filled = 0;
		for (int i = 0; i < labelCount; i++)
		{
			String entry = (String) list.labels.elementAt(i);
			if (entry.equals(""))
				continue;
			icons[filled] = new Allocation(0x465B60, encodeKey(i) - 27);
			filled++;
			if (filled == count)
				break;
			if (filled == 7)
				break;
		}
		list.setIcons(icons);
	}

	public static String labelForKey(int key)
	{
		// Codes 37 and 38 show as * and #, and any other shows key - 27 (30 gives 3); each is
		// followed by actionLabels[61].
		if (key == 37)
			return (new StringBuffer()).append("*").append(GameStrings.actionLabels[61]).toString();
		else if (key == 38)
			return (new StringBuffer()).append("#").append(GameStrings.actionLabels[61]).toString();
		else
			return (new StringBuffer()).append(key - 27).append(GameStrings.actionLabels[61]).toString();
	}

	public static int countNonEmpty(String[] arr)
	{
		int count = 0;
		// Counts the entries that setItems would keep in items.
		for (int i = 0; i < arr.length; i++)
		{
			if (!arr[i].equals(""))
				count++;
		}

		return count;
	}
}
