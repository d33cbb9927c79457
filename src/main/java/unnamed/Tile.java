/*
 * Draws one map tile from the frame id in tileData through Allocation.drawFrame, placing it by
 * tileCol and tileRow relative to the World view. paint passes 1 as the last drawFrame argument
 * when the tile's bit is set in World.collisionFlags. paintTileAt instead takes that argument from
 * the caller and chooses the screen offset from the frame's flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Tile extends Sprite2{

    public static int FLAG_HIDDEN = 32768;
    public static int FLAG_BLOCKED = 16384;
    public static int FLAG_WATER = 8192;
    public static int FLAG_FOREST = 4096;
    public static int FLAG_ROAD = 2048;
    public static int MASK_ALL = 255;

    public static short BIT_1 = 1;
    public static short BIT_2 = 2;
    public static short BIT_4 = 4;
    public static short BIT_8 = 8;
    public static short BIT_16 = 16;
    public static short BIT_32 = 32;
    public static short BIT_64 = 64;
    public static short BIT_128 = 128;
    public static short[] BIT_TABLE = {Tile.BIT_1, Tile.BIT_2, Tile.BIT_4, Tile.BIT_8, Tile.BIT_16, Tile.BIT_32, Tile.BIT_64, Tile.BIT_128};

    public static int FLIP_X = 1;
    public static int FLIP_Y = 32;
    public short tileData;

    public static byte animFrame;

    public Tile(){
        frame = 32;
        x = 1;
        y = 1;
    }
    public void setPosition(int tileId, byte newX, byte newY){
        x = newX;
        y = newY;
        tileData = (short) tileId;
    }

    @Override
    public void paint(Graphics g) {
        // Shifts the cell's top-left screen point by half a tile width and a full tile height.
        int xCoord = World.tileWidth * tileCol - World.getInstance().viewX + (World.tileWidth >> 1);
        int yCoord = World.tileHeight * tileRow - World.getInstance().viewY + World.tileHeight;
        int isBlocked = 0;

        // Cells are packed eight per byte by index tileCol + tileRow * mapWidth; col 10, row 2 on
        // a 20-wide map gives 50, so byte 6 and BIT_TABLE[2] = 4.
        if ((World.getInstance().collisionFlags[(tileCol + tileRow * World.getInstance().mapWidth) / 8] & BIT_TABLE[(tileCol + tileRow * World.getInstance().mapWidth) % 8]) != 0) {
            isBlocked = 1;
        }

        paintTileRaw(g, xCoord, yCoord, isBlocked);
    }

    public void paintTileAt(Graphics g, int flip) {
        int xCoord = World.tileWidth * this.tileCol - World.getInstance().viewX;
        int yCoord = World.tileHeight * this.tileRow - World.getInstance().viewY;

        short tileFlag = Allocation.getFrameFlags(this.tileData);

        // The half-tile and full-tile offset is applied only when the frame flags carry neither
        // FLAG_WATER nor FLAG_BLOCKED.
        if ((tileFlag & FLAG_WATER) == 0 && (tileFlag & FLAG_WATER) == 0 && (tileFlag & FLAG_BLOCKED) == 0) {
            xCoord += World.tileWidth >> 1;
            yCoord += World.tileHeight;
        }

        paintTileRaw(g, xCoord, yCoord, flip);
    }

    public static void advanceAnimFrame() {
        // animFrame runs 0 to 126 and then wraps to 0, staying inside the byte range.
        if (animFrame >= 126) {
            animFrame = 0;
        } else animFrame++;
    }

    public void paintTileRaw(Graphics g, int x, int y, int flip) {
        Allocation.drawFrame(g, this.tileData, x, y, flip);
    }






}
