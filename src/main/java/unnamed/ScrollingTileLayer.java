/*
 * Keeps an off-screen buffer larger than the view by a border on each side and uses it as a
 * wrap-around cache of the map. mapX and mapY are the buffer's map position, and their remainders
 * modulo the buffer size show where that position sits inside it. moveBy snaps or drops moves, and
 * redraw works out which strips went stale, splitting the work where a move crosses the buffer
 * edge. drawWrapped then hands up to four rectangles to the subclass's drawSegment, and paint
 * copies the buffer to the screen in up to four pieces.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScrollingTileLayer
{
	protected Graphics bufferGraphics;
	public Image buffer;
	public int offsetX;
	public int offsetY;
	/**
	 * Map position at the last redraw; redraw measures the move from here.
	 */
	private int lastX;
	private int lastY;
	protected int mapX;
	protected int mapY;
	protected int bufferWidth;
	protected int bufferHeight;
	/**
	 * Level size in map units; moveBy clamps so the buffer does not run past the right or bottom
	 * edge.
	 */
	public static int levelWidth = 0;
	public static int levelHeight = 0;
	/**
	 * Static and set by every constructor, so the last layer built decides the view size for all
	 * layers.
	 */
	public static int viewWidth = 0;
	public static int viewHeight = 0;

	public ScrollingTileLayer(int width, int height, int borderWidth, int borderHeight)
	{
		viewWidth = width;
		viewHeight = height;
		buffer = Image.createImage(width + borderWidth * 2, height + borderHeight * 2);
		bufferGraphics = buffer.getGraphics();
		bufferWidth = buffer.getWidth();
		bufferHeight = buffer.getHeight();
		bufferGraphics.setColor(0x596673);
		// Fills the buffer with one colour, which shows wherever drawSegment has not drawn yet.
		bufferGraphics.fillRect(0, 0, width + borderWidth * 2, height + borderHeight * 2);
	}

	// the buffer wraps around, so it is drawn in four parts
	public final void paint(Graphics g, int x, int y)
	{
		int sx = offsetX % bufferWidth;
		int sy = offsetY % bufferHeight;
		int w1 = bufferWidth - sx;
		int h1 = bufferHeight - sy;
		// Example: bufferWidth 200, offsetX 450 and viewWidth 176 give sx 50 and w1 150, so w2 is
		// 26 columns, taken from buffer column 0 and drawn at x + 150.
		int w2 = viewWidth - w1;
		int h2 = viewHeight - h1;
		drawClipped(g, buffer, sx, sy, w1, h1, 0, x, y, 0);
		drawClipped(g, buffer, 0, sy, w2, h1, 0, x + w1, y, 0);
		drawClipped(g, buffer, sx, 0, w1, h2, 0, x, y + h1, 0);
		drawClipped(g, buffer, 0, 0, w2, h2, 0, x + w1, y + h1, 0);
	}

	private void drawClipped(Graphics graphics, Image image, int sx, int sy, int width, int height, int orientation, int dx, int dy, int anchor)
	{
		// A non-positive size means that piece is not needed. Sizes are capped at the view because
		// w1 and h1 can exceed it.
		if(width <= 0 || height <= 0)
			return;
		if(width > viewWidth)
			width = viewWidth;
		if(height > viewHeight)
			height = viewHeight;
		try
		{
			Sprite.drawRegion(graphics, image, sx, sy, width, height, orientation, dx, dy, anchor);
		}
		catch(Exception ex)
		{
			return;
		}
	}

	public void scrollTo(int x, int y, boolean forceRedraw)
	{
		moveBy(x - mapX, y - mapY, forceRedraw);
	}

	public void moveBy(int deltaX, int deltaY, boolean force)
	{
		// A forced move, or one larger than the view, jumps straight there and repaints the whole
		// buffer.
		if(force || viewWidth < Math.abs(deltaX) || viewHeight < Math.abs(deltaY))
		{
			mapX += deltaX;
			mapY += deltaY;
			redraw(true, 0);
			return;
		}
		if(deltaX < 0)
		{
			// Example: deltaX -5 at mapX 100 becomes -16. At mapX 10 it becomes -10, which stops
			// at the left edge. Positive moves of 32 or less are dropped.
			if(mapX - 16 < 0 || mapX + deltaX < 0)
				deltaX = -mapX;
			else
			if(16 > -deltaX)
				deltaX = 0 - 16;
		} else
		if(deltaX > 32)
		{
			if(mapX + 16 > levelWidth - bufferWidth || mapX + deltaX > levelWidth - bufferWidth)
				deltaX = (levelWidth - bufferWidth) - mapX;
			else
			if(deltaX - 32 < 16)
				deltaX = 16;
		} else
		{
			deltaX = 0;
		}
		if(deltaY < 0)
		{
			if(mapY - 16 < 0 || mapY + deltaY < 0)
				deltaY = -mapY;
			else
			if(16 > -deltaY)
				deltaY = 0 - 16;
		} else
		if(deltaY > 32)
		{
			if(mapY + 16 > levelHeight - bufferHeight || mapY + deltaY > levelHeight - bufferHeight)
				deltaY = (levelHeight - bufferHeight) - mapY;
			else
			if(deltaY - 32 < 16)
				deltaY = 16;
		} else
		{
			deltaY = 0;
		}
		mapX += deltaX;
		mapY += deltaY;
		// Orientation is 1 for positive x, 3 for negative x, 0 for positive y and 2 for negative
		// y.
		if(deltaX != 0)
			redraw(force, deltaX <= 0 ? 3 : 1);
		if(deltaY != 0)
			redraw(force, deltaY <= 0 ? 2 : 0);
	}

	protected void redraw(boolean force, int orientation)
	{
		if(!force && lastX == mapX && lastY == mapY)
			return;
		World.getInstance().requestRedraw(force, World.getInstance().scrollMode);
		int startX = mapX % bufferWidth;
		int startY = mapY % bufferHeight;
		int lastStartX = lastX % bufferWidth;
		int lastStartY = lastY % bufferHeight;
		int dx = mapX - lastX;
		int dy = mapY - lastY;
		// This is the old buffer position plus the move; it leaves 0 to buffer size only when the
		// move crosses the buffer edge.
		int nextStartX = lastStartX + dx % bufferWidth;
		int nextStartY = lastStartY + dy % bufferHeight;
		if((nextStartX < bufferWidth && nextStartX >= 0 && nextStartY < bufferHeight && nextStartY >= 0) || force)
		{
			drawWrapped(startX, startY, 0, 0, orientation, force, dx, dy, lastStartX, lastStartY);
		} else
		if(nextStartX >= bufferWidth)
		{
			drawWrapped(bufferWidth, startY, bufferWidth, 0, orientation, force, bufferWidth - lastStartX, dy, lastStartX, lastStartY);
			drawWrapped(startX, startY, 0, 0, orientation, force, nextStartX - bufferWidth, dy, 0, lastStartY);
		} else
		if(nextStartX < 0)
		{
			drawWrapped(0, startY, -bufferWidth, 0, orientation, force, 0 - lastStartX, dy, lastStartX, lastStartY);
			drawWrapped(startX, startY, 0, 0, orientation, force, nextStartX, dy, bufferWidth, lastStartY);
		} else
		if(nextStartY >= bufferHeight)
		{
			drawWrapped(startX, bufferHeight, 0, bufferHeight, orientation, force, dx, bufferHeight - lastStartY, lastStartX, lastStartY);
			drawWrapped(startX, startY, 0, 0, orientation, force, dx, nextStartY - bufferHeight, lastStartX, 0);
		} else
		if(nextStartY < 0)
		{
			drawWrapped(startX, 0, 0, -bufferHeight, orientation, force, dx, 0 - lastStartY, lastStartX, lastStartY);
			drawWrapped(startX, startY, 0, 0, orientation, force, dx, nextStartY, lastStartX, bufferHeight);
		}
		// Recording the position here makes a repeat call without force return at once.
		lastX = mapX;
		lastY = mapY;
	}

	private void drawWrapped(int startX, int startY, int tileOffsetX, int tileOffsetY, int orientation, 
			boolean force, int deltaX, int deltaY, int oldStartX, int oldStartY)
	{
		// Region bits 1, 2, 4 and 8 tell drawSegment which piece around the split at startX,
		// startY it gets. Pieces left of or above the split get tile offsets shifted by minus one
		// buffer width or height.
		drawSegment(bufferGraphics, 1, startX, startY, bufferWidth - startX, bufferHeight - startY, 
			tileOffsetX, tileOffsetY, orientation, force, deltaX, deltaY, oldStartX, oldStartY);
		if(startX > 0)
			drawSegment(bufferGraphics, 2, 0, startY, startX, bufferHeight - startY, 
				tileOffsetX - bufferWidth, tileOffsetY, orientation, force, deltaX, deltaY, oldStartX, oldStartY);
		if(startY > 0)
			drawSegment(bufferGraphics, 4, startX, 0, bufferWidth - startX, startY, 
				tileOffsetX, tileOffsetY - bufferHeight, orientation, force, deltaX, deltaY, oldStartX, oldStartY);
		if(startX > 0 && startY > 0)
			drawSegment(bufferGraphics, 8, 0, 0, startX, startY, tileOffsetX - bufferWidth, tileOffsetY - bufferHeight, 
				orientation, force, deltaX, deltaY, oldStartX, oldStartY);
	}

	protected abstract void drawSegment(Graphics graphics, int region, int sx, int sy, int width, int height, 
		int tileOffsetX, int tileOffsetY, int orientation, boolean force, int deltaX, int deltaY, 
		int oldStartX, int oldStartY);
}
