/*
 * Draws a number or short string as glyphs cut from one of four shared image strips, picked by
 * style. Either constructor loads the strips once, stores the text through setValue or setText,
 * and then caches glyph and cell sizes from the chosen strip. Both setters widen the widget to fit
 * the measured text. paint aligns the text by the bit flags and hands each character to drawChar,
 * which moves the cursor on by one glyph cell, or by three pixels for a comma.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class DigitLabel extends Widget
{
	private String text;
	private int value;
	private int textWidth;
	private int glyphHeight;
	private int digitWidth;
	private int minHeight;
	private int style;
	public int tag;
	/**
	 * Shared by every instance, filled on first construction and indexed by style, so style must
	 * be 0..3.
	 */
	public static Allocation[] digitImages = null;

	public DigitLabel(int width, int height, int style, int flags, int extra)
	{
		super(width, height, flags, extra);
		this.style = style;
		loadDigitImages();
		setValue(0);
		initMetrics();
	}

	public DigitLabel(int width, int height, int style, int flags, String text)
	{
		super(width, height, flags, 0);
		this.style = style;
		loadDigitImages();
		setText(text);
		initMetrics();
	}

	public void setFlag(int flag, boolean mode)
	{
		super.setFlag(flag, mode);
	}

	private static void loadDigitImages()
	{
		if (digitImages == null)
		{
			digitImages = new Allocation[4];
			digitImages[0] = new Allocation(0x4637E0);
			digitImages[1] = new Allocation(0x46A8B4);
			digitImages[2] = new Allocation(0x4680DB);
			digitImages[3] = new Allocation(0x5CF16C);
		}
	}

	private void initMetrics()
	{
		glyphHeight = digitImages[style].getHeight();
		digitWidth = widthOf((byte) style);
		minHeight = heightOf((byte) style);
	}

	public void setValue(int newValue)
	{
		// The zero case lets the constructor's setValue(0) fill text, since value already starts
		// at 0; any other repeated value is skipped.
		if (newValue == 0 || value != newValue)
		{
			value = newValue;
			text = Integer.toString(value);
			textWidth = measureText(text);
			if (width < textWidth)
				width = textWidth;
		}
	}

	public void setText(String str)
	{
		if (str != null)
		{
			// Text that PageLayout.isIntNumber rejects still displays, but getValue then reports
			// 0.
			if (PageLayout.isIntNumber(str))
				value = Integer.parseInt(str);
			else
				value = 0;
			text = str;
			textWidth = measureText(str);
			if (width < textWidth)
				width = textWidth;
		}
	}

	private int measureText(String str)
	{
		int len = str.length();
		int total = 0;
		for (int i = 0; i < len; i++)
		{
			// A comma takes 3 pixels, matching the advance in drawChar; a digit or + - / % takes
			// a full glyph cell, and drawChar skips any other character.
			if (str.charAt(i) == ',')
				total += 3;
			else if ("0123456789+-/%".indexOf(str.charAt(i)) != -1)
				total += getDigitWidth();
		}
		return total;
	}

	public int getValue()
	{
		return value;
	}

	private int getDigitWidth()
	{
		return widthOf((byte) style);
	}

	private static int widthOf(byte index)
	{
		return digitImages[index].getFrameWidth();
	}

	private static int heightOf(byte index)
	{
		return digitImages[index].getHeight();
	}

	public void paint(Graphics g)
	{
		super.paint(g);
		int offset = 0;
		// Unless bit 0x10 is set, the vertical offset from getOffset decides whether the label is
		// out of range and skipped.
		if ((0x10 & bits) == 0)
			offset = getOffset(bits);
		if (isOutOfRange(y - offset, height))
			return;
		int cursorX = x;
		// Centres the strip vertically: height 20 and glyph height 12 give cursorY = y + 4.
		int cursorY = y + (height - glyphHeight >> 1);
		// Bit 8 right-aligns and bit 4 centres; otherwise text starts at x. Width 40 and textWidth
		// 24 centred give cursorX = x + 8.
		if ((bits & 8) != 0)
			cursorX = x + width - textWidth;
		else if ((bits & 4) != 0)
			cursorX = x + (width - textWidth >> 1);
		if (text != null)
		{
			int len = text.length();
			for (int i = 0; i < len; i++)
			{
				char ch = text.charAt(i);
				cursorX = drawChar(g, ch, cursorX, cursorY);
			}
		}
		// drawDigit leaves a one-cell clip set, so the clip must be reset after the last
		// character.
		GraphicsUtil.resetClip(g);
	}

	private int drawChar(Graphics g, char ch, int x, int y)
	{
		if (ch == '+')
			x = drawDigit(g, x, y, 10);
		else if (ch == '-')
			x = drawDigit(g, x, y, 11);
		else if (ch == '/')
			x = drawDigit(g, x, y, 12);
		else if (ch == '%')
			x = drawDigit(g, x, y, 13);
		else if (ch == ',')
		{
			GraphicsUtil.resetClip(g);
			g.setColor(color);
			// The comma comes from the current font, so the clip is cleared first and the comma is
			// drawn three pixels above the cursor.
			g.drawString(",", x, y - 3, 0);
			x += 3;
		}
		else if (ch >= '0' && ch <= '9')
			x = drawDigit(g, x, y, ch - 48);
		return x;
	}

	// The glyph image is a horizontal strip: clip to one cell and shift the strip left by the glyph index.
	private int drawDigit(Graphics g, int x, int y, int glyph)
	{
		// Grows height to the strip height so the clip never cuts a glyph short.
		if (height < minHeight)
			height = minHeight;
		g.setClip(x, y, digitWidth, height);
		// With digitWidth 8 and glyph 3, the strip is drawn at x - 24, so its fourth cell lands
		// inside the clip.
		digitImages[style].draw(g, x - digitWidth * glyph, y, 0);
		return x + digitWidth;
	}

	public String getText()
	{
		return this.text;
	}
}
