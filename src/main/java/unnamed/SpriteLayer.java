/*
 * While the shared sprite is playing, draws it at a map cell's centre raised by that tile's
 * height, then advances its animation; each new instance reloads sprite 2020000 at sequence 6.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SpriteLayer extends Tile {

  public SpriteLayer() {
    sprite = Sprite.loadAt(2020000, 6);
  }

  public void paint(Graphics g) {
    if (sprite.isPlaying()) {
      GameEvent event = World.getInstance().getCellCenter(tileCol, tileRow);
      int sx = World.getInstance().toScreenX(event.x);
      int sy = World.getInstance().toScreenY(event.y) - World.getInstance().getTileHeight(tileCol, tileRow);
      sprite.paint(sx, sy, g);
      sprite.update(-1);
    }
  }

  public static Sprite sprite;
}
