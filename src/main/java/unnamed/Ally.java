package unnamed;

import javax.microedition.lcdui.Graphics;

public class Ally extends Entity
{
  public static short MAX_VALUE = 10000;
  public Unit linkedMonster = null;
  
  public int getId()
  {
    return getIntValue(0);
  }
  
  public String getName()
  {
    return getStringValue(3);
  }
  
  public int getSpeed()
  {
    return getIntValue(1);
  }
  
  public int getDefense()
  {
    return getIntValue(14);
  }
  
  public void setDefense(int value)
  {
    ((Value)this.items.elementAt(14)).setValue(value);
  }
  
  public int getHealthBonus()
  {
    return getIntValue(15);
  }
  
  public void setHealthBonus(int value)
  {
    ((Value)this.items.elementAt(15)).setValue(value);
  }
  
  public int getAttackBonus()
  {
    return getIntValue(16);
  }
  
  public void setAttackBonus(int value)
  {
    ((Value)this.items.elementAt(16)).setValue(value);
  }
  
  public int getDefenseBonus()
  {
    return getIntValue(17);
  }
  
  public void setDefenseBonus(int value)
  {
    ((Value)this.items.elementAt(17)).setValue(value);
  }
  
  public byte getStateValue()
  {
    // A linked monster's element overrides the object's own
    if (this.linkedMonster != null) {
      return this.linkedMonster.getStateValue();
    }
    return super.getStateValue();
  }
  
  public void onHide() {}
  
  public byte getStatus()
  {
    return getByteValue(5);
  }
  
  // Allies of the current player can always act; others only below zoom level 2
  protected boolean canActNow()
  {
    if (getOwnerId() == Resources.player.getId()) {
      return true;
    }
    if (GameScreen2.zoomLevel < 2) {
      return true;
    }
    return false;
  }
  
  public Ally(int id, int variant, int imageId, int reserved)
  {
    super(0, 0, (byte)0, imageId, 0, variant);
    this.id = id;
    this.state = 2;
    this.textColor = GameStrings.colorPalette[0];
  }
  
  public int getOwnerId()
  {
    return getIntValue(2);
  }
  
  public static Allocation findTemplate(Ally ally, int templateId)
  {
    // A non-null ally replaces templateId with its own column 9 value
    if (ally != null) {
      templateId = ally.getIntValue(9);
    }
    return Registration.lookup(templateId);
  }
  
  public int getCost()
  {
    return getShortValue(4);
  }
  
  public String getDescription()
  {
    return getStringValue(10);
  }
  
  public int getMaxHealth()
  {
    return getShortValue(11);
  }
  
  public int getMaxMana()
  {
    return getShortValue(12);
  }
  
  public int getLevel()
  {
    return getShortValue(8);
  }
  
  // Type codes are multiples of ten, starting at 10
  public static String getTypeName(int typeCode)
  {
    // The tens digit picks the name, so 10 gives index 0 and 90 gives index 8; codes under 10 or
    // from 100 up throw
    return new String[] { "灵长类", "四足兽", "精怪类", "肉食兽", "飞虫类", "走禽类", "人型类", "四蹄类", "漂浮幽灵" }[(typeCode / 10 - 1)];
  }
  
  public void setTarget(Unit target)
  {
    // On success tryMove leaves its chosen tile in Unit.cursorX and Unit.cursorY; otherwise the
    // target's own tile is used
    if (Unit.tryMove(this.collisionLayer, target.tileCol, target.tileRow, target.facing, 0, target.hasOffset ? 3 : 2)) {
      placeAt(Unit.cursorX, Unit.cursorY);
    } else {
      placeAt(target.tileCol, target.tileRow);
    }
  }
  
  public void update()
  {
    super.update();
    // An automatic move ends this turn's update, so timers wait until the next turn
    if (tryAutoMove()) {
      return;
    }
    if (this.action != 0) {
      advanceAction();
    }
  }
  
  public boolean isInScene()
  {
    // An ally whose owner can no longer be found is invalid, whatever the base check says
    Unit owner = Resources.findUnitById(getOwnerId());
    if (owner == null) {
      return false;
    }
    return super.isInScene();
  }
  
  public void onTargetSelected(Unit target)
  {
    // Nothing happens while an action runs or flag 2 is set
    if ((this.action != 0) || (hasFlag(2))) {
      return;
    }
    int col = target.tileCol;
    int row = target.tileRow;
    if (Unit.tryMove(this.collisionLayer, col, row, target.facing, 0, target.hasOffset ? 3 : 2))
    {
      col = Unit.cursorX;
      row = Unit.cursorY;
    }
    // Already on the tile: only an ally in state 1 has its action reset
    if ((col == this.tileCol) && (row == this.tileRow))
    {
      if (this.state == 1) {
        resetAction(-1);
      }
      return;
    }
    // Off the visible list the ally jumps with placeAt if the tile is out of view, the ally can't
    // move or may not act; on the list only the last check applies
    if (!World.getInstance().visibleList.contains(this))
    {
      if (!World.getInstance().isInView(col, row, 0, 0)) {
        placeAt(col, row);
        return;
      } else if ((!canMove()) || (!canActNow())) {
        placeAt(col, row);
        return;
      }
    }
    else if (!canActNow()) {
      placeAt(col, row);
      return;
    }
    // Only here does the ally walk to the tile instead of jumping
    moveToward(col, row, false, -1);
  }
  
  public void setSelected(boolean selected)
  {
    // Deselecting always goes through; selecting with a zero delay only goes through when dead
    if ((selected) && (this.delay == 0) && (!isDead(false))) {
      return;
    }
    setFlag(1, selected);
  }
  
  private boolean tryAutoMove()
  {
    // State 4 with flag 1 set, while not dead, hands the ally to the world update
    if ((this.state == 4) && (!isDead(false)) && (hasFlag(1)))
    {
      World.getInstance().updateEntity(this, true);
      return true;
    }
    return false;
  }
  
  public void paint(Graphics graphics)
  {
    int screenX = World.getInstance().toScreenX(this.pixelX);
    int screenY = World.getInstance().toScreenY(this.pixelY) - World.getInstance().getTileHeight(this.tileCol, this.tileRow);
    int bodyHeight = this.sprite.getHeight();
    // The label line, one font height above the top of the body
    int labelY = screenY - bodyHeight - GameStrings.fontHeight;
    if (canActNow())
    {
      drawBody(graphics, screenX, screenY);
    }
    else
    {
      drawBody(graphics, screenX, screenY);
      shadowSprite.draw(graphics, screenX - 18, screenY - 8, 0);
    }
    drawHpBar(graphics, screenX - 11, screenY - bodyHeight, 20, 4);
    // The name is drawn on even zoom levels, and always for the current player's own allies
    if (((GameScreen2.zoomLevel & 0x1) == 0) || (getOwnerId() == Resources.player.getId())) {
      super.drawNameLabel(graphics, screenX, labelY, screenY);
    }
    drawEntity(graphics, screenX, screenY, bodyHeight);
  }
}
