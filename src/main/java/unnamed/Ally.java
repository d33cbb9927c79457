package unnamed;

import javax.microedition.lcdui.Graphics;

public class Ally extends Entity
{
  public static short MAX_VALUE = 10000;
  public Unit linkedMonster = null;
  
  public int getId()
  {
    return getInt(0);
  }
  
  public String getName()
  {
    return getString(3);
  }
  
  public int getSpeed()
  {
    return getInt(1);
  }
  
  public int getDefense()
  {
    return getInt(14);
  }
  
  public void setDefense(int value)
  {
    ((Value)this.attributes.elementAt(14)).setValue(value);
  }
  
  public int getHealthBonus()
  {
    return getInt(15);
  }
  
  public void setHealthBonus(int value)
  {
    ((Value)this.attributes.elementAt(15)).setValue(value);
  }
  
  public int getAttackBonus()
  {
    return getInt(16);
  }
  
  public void setAttackBonus(int value)
  {
    ((Value)this.attributes.elementAt(16)).setValue(value);
  }
  
  public int getDefenseBonus()
  {
    return getInt(17);
  }
  
  public void setDefenseBonus(int value)
  {
    ((Value)this.attributes.elementAt(17)).setValue(value);
  }
  
  public byte getElement()
  {
    // A linked monster's element overrides the object's own
    if (this.linkedMonster != null) {
      return this.linkedMonster.getElement();
    }
    return super.getElement();
  }
  
  public void onHide() {}
  
  public byte getStatus()
  {
    return getByte(5);
  }
  
  // Allies of the current player can always act; others only below zoom level 2
  protected boolean canActNow()
  {
    if (getOwnerId() == Resources.currentPlayer.getId()) {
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
    this.palette = GameStrings.colorPalette[0];
  }
  
  public int getOwnerId()
  {
    return getInt(2);
  }
  
  public static Allocation findTemplate(Ally ally, int templateId)
  {
    // A non-null ally replaces templateId with its own column 9 value
    if (ally != null) {
      templateId = ally.getInt(9);
    }
    return Registration.lookup(templateId);
  }
  
  public int getCost()
  {
    return getShort(4);
  }
  
  public String getDescription()
  {
    return getString(10);
  }
  
  public int getMaxHealth()
  {
    return getShort(11);
  }
  
  public int getMaxMana()
  {
    return getShort(12);
  }
  
  public short getLevel()
  {
    return getShort(8);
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
    if (Unit.tryMove(this.moveType, target.tileX, target.tileY, target.dir, 0, target.hasOffset ? 3 : 2)) {
      relocate(Unit.cursorX, Unit.cursorY);
    } else {
      relocate(target.tileX, target.tileY);
    }
  }
  
  public void onTurnUpdate()
  {
    super.onTurnUpdate();
    // An automatic move ends this turn's update, so timers wait until the next turn
    if (tryAutoMove()) {
      return;
    }
    if (this.timer != 0) {
      updateTimers();
    }
  }
  
  public boolean isValid()
  {
    // An ally whose owner can no longer be found is invalid, whatever the base check says
    Unit owner = Resources.findMonsterById(getOwnerId());
    if (owner == null) {
      return false;
    }
    return super.isValid();
  }
  
  public void onTargetSelected(Unit target)
  {
    // Nothing happens while a timer runs or flag 2 is set
    if ((this.timer != 0) || (checkFlag(2))) {
      return;
    }
    int i = target.tileX;
    int j = target.tileY;
    if (Unit.tryMove(this.moveType, i, j, target.dir, 0, target.hasOffset ? 3 : 2))
    {
      i = Unit.cursorX;
      j = Unit.cursorY;
    }
    // Already on the tile: only a status 1 ally has its counter reset
    if ((i == this.tileX) && (j == this.tileY))
    {
      if (this.status == 1) {
        resetCounter();
      }
      return;
    }
    // Off the visible list the ally jumps with relocate if the tile is unwalkable, the ally isn't
    // buildable or may not act; on the list only the last check applies
    if (!World.getInstance().visibleList.contains(this))
    {
      if (!World.getInstance().isWalkable(i, j, 0, 0)) {
        relocate(i, j);
        return;
      } else if ((!isBuildable()) || (!canActNow())) {
        relocate(i, j);
        return;
      }
    }
    else if (!canActNow()) {
      relocate(i, j);
      return;
    }
    // Only here does the ally walk to the tile instead of jumping
    startMove(i, j, false, -1);
  }
  
  public void setSelected(boolean selected)
  {
    // Deselecting always goes through; selecting with a zero delay first needs checkActionAllowed
    if ((selected) && (this.delay == 0) && (!checkActionAllowed(false))) {
      return;
    }
    setFlag(1, selected);
  }
  
  private boolean tryAutoMove()
  {
    // Status 4 with flag 1 set and no busy work hands the ally to the world update
    if ((this.status == 4) && (!isBusy()) && (checkFlag(1)))
    {
      World.getInstance().updateEntity(this, true);
      return true;
    }
    return false;
  }
  
  public void render(Graphics graphics)
  {
    int i = World.getInstance().toScreenX(this.x);
    int j = World.getInstance().toScreenY(this.y) - World.getInstance().getHeightAt(this.tileX, this.tileY);
    int k = this.body.getHeight();
    // m is the label line, one font height above the top of the body
    int m = j - k - GameStrings.fontHeight;
    if (canActNow())
    {
      drawSelected(graphics, i, j);
    }
    else
    {
      drawNormal(graphics, i, j);
      this.sprite.drawAt(graphics, i - 18, j - 8, 0);
    }
    drawBar(graphics, i - 11, j - k, 20, 4);
    // The object is drawn on even zoom levels, and always for the current player's own allies
    if (((GameScreen2.zoomLevel & 0x1) == 0) || (getOwnerId() == Resources.currentPlayer.getId())) {
      super.drawObject(graphics, i, m, j);
    }
    drawInfo(graphics, i, j, k);
  }
}
