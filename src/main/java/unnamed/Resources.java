package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class Resources
{
  public static Castle player;
  public static Unit currentMap;
  public static String playerName = "";
  public static String saveKey = null;
  public static Vector monsterList;
  public static Vector itemList;
  public static int sessionCount = 0;
  public static String lastMessage = null;
  public static Vector mapList;
  public static Vector townList;
  public static Vector shopList;
  public static Vector questList;
  public static Vector eventList;
  public static Vector equipList;
  public static Vector rewardList;
  public static Value[] tileArray;
  public static Vector traderList;
  public static Vector creatureList;
  public static Vector rowList;
  public static Vector unitList;
  public static Vector actionList;
  public static Vector pendingList;
  public static Vector pathList;
  public static Vector recipeList;
  public static Vector buffList;
  public static Vector effectList;
  public static Vector chestList;
  public static Vector skillList;
  public static String currentTitle = null;
  public static Value selectedTile;
  public static Vector normalList;
  public static Vector alternateList;
  public static Value[] defaultAction;
  public static Vector cacheList;
  public static Hashtable settingsMap = null;
  public static Sprite pendingSave;
  public static Sprite moveQueue;
  public static Sprite fightQueue;
  public static Sprite battleSprite;
  public static Sprite eliteSprite;
  public static Sprite goldSprite;
  public static Sprite coinSprite;
  public static Allocation commonSprite;
  public static Allocation rareSprite;
  public static Allocation defaultSprite;
  public static Vector cooldownList = new Vector();
  public static Vector party = new Vector();
  public static Vector markers = new Vector();
  public static Entity selected;
  public static Value pendingArg;

  // Replaces the row with the same key (column 1), or appends it
  private static void replaceOrAddRow(Value[] row, Vector rows)
  {
    int i = rows.size();
    // Only the first row with a matching key is replaced
    for (int j = 0; j < i; j++)
    {
      Value[] existing = (Value[])rows.elementAt(j);
      if (existing[1].getIntValue() == row[1].getIntValue())
      {
        rows.setElementAt(row, j);
        return;
      }
    }
    rows.addElement(row);
  }

  // Reads a row count at countIndex, followed by that many rows of 22 values; each row gets an extra zero column
  public static Value[] collectRowsFromFile(boolean replace, int countIndex, ValueTable table, Vector rows)
  {
    int i = ((Value)table.values.elementAt(countIndex)).getIntValue();
    int j = 23;
    int k = j - 1;
    Value[] row = null;
    // Row m starts at countIndex + 1 + m * 22, so with countIndex 5 the second row starts at value
    // 28; a zero count returns null
    for (int m = 0; m < i; m++)
    {
      row = new Value[j];
      for (int n = 0; n < j; n++) {
        if (n < k) {
          row[n] = ((Value)table.values.elementAt(countIndex + 1 + m * k + n));
        } else {
          row[n] = new NumericValue(0L);
        }
      }
      if (replace) {
        replaceOrAddRow(row, rows);
      } else {
        rows.addElement(row);
      }
      // Runs once per row, after the row is stored
      GameLogic.restoreCooldown(row);
    }
    return row;
  }

  public static Value[] collectAllRows(boolean replace, ValueTable table, Vector rows)
  {
    // Row j starts at value 1 + j * 7, so the third row starts at value 15; fewer than 7 values
    // returns null
    int i = table.values.size() / 7;
    Value[] row = null;
    for (int j = 0; j < i; j++)
    {
      row = GraphicsUtil.sliceTilesFromVector(7, 1 + j * 7, table.values);
      if (replace) {
        replaceOrAddRow(row, rows);
      } else {
        rows.addElement(row);
      }
    }
    return row;
  }

  public static Value[] findRowByKey(int key, Vector rows)
  {
    // Scans from the end so the newest row with a duplicate key wins; null when none matches
    for (int i = rows.size() - 1; i >= 0; i--)
    {
      Value[] row = (Value[])rows.elementAt(i);
      if (row[1].getIntValue() == key) {
        return row;
      }
    }
    return null;
  }

  public static Creature findItemById(int itemId)
  {
    int i = creatureList.size();
    for (int j = 0; j < i; j++)
    {
      Creature creature = (Creature)creatureList.elementAt(j);
      if (creature.getId() == itemId) {
        return creature;
      }
    }
    return null;
  }

  public static Creature findItemByPos(int tileX, int tileY)
  {
    int i = creatureList.size();
    for (int j = 0; j < i; j++)
    {
      Creature creature = (Creature)creatureList.elementAt(j);
      if ((creature.tileX == tileX) && (creature.tileY == tileY)) {
        return creature;
      }
    }
    return null;
  }

  public static Creature getOrCreateItem(int itemId, int creatureType)
  {
    Creature creature = findItemById(itemId);
    if (creature == null)
    {
      // A new creature is appended, while an existing one is only refreshed in the world
      creature = new Creature(creatureType);
      creatureList.addElement(creature);
    }
    else
    {
      World.getInstance().updateEntity(creature, true);
    }
    return creature;
  }

  public static void removeItem(int itemId, Creature item)
  {
    int i = creatureList.size();
    for (int j = 0; j < i; j++)
    {
      Creature creature = (Creature)creatureList.elementAt(j);
      if (creature.getId() == itemId)
      {
        creatureList.removeElementAt(j);
        World.getInstance().updateEntity(creature, true);
        // The object map is keyed by the id as a decimal string
        Entity.iconCache.remove("" + itemId);
        break;
      }
    }
  }

  public static void setItemState(int itemId, byte kind)
  {
    Creature creature = findItemById(itemId);
    if (creature != null)
    {
      creature.kind = kind;
      creature.render();
    }
    if (actionList != null)
    {
      // Row 0 is never matched; only the first matching row gets the new kind in column 3
      for (int i = 1; i < actionList.size(); i++)
      {
        Value[] row = (Value[])actionList.elementAt(i);
        if (row[0].getIntValue() == itemId)
        {
          row[3] = new IntValue(kind);
          return;
        }
      }
      return;
    }
  }

  public static Value[] findLastRowByKey(int key)
  {
    // Key is column 0 here, not column 1 as in findRowByKey; the last match wins
    for (int i = rowList.size() - 1; i >= 0; i--)
    {
      Value[] row = (Value[])rowList.elementAt(i);
      if (row[0].getIntValue() == key) {
        return row;
      }
    }
    return null;
  }

  public static void updatePlayerStat(int unitId, int statIndex, int value)
  {
    if ((player != null) && (player.getId() == unitId))
    {
      ((Value)player.items.elementAt(statIndex)).setValue(value);
      Scene scene = ScreenManager.findScreenById(7);
      // For the current player, an open screen 7 whose first value is 0 has its text cleared and
      // command 1006 sent; unknown unit ids are ignored
      if ((scene != null) && (scene.getValueAt(0).getIntValue() == 0))
      {
        scene.setValueAt(2, new StringValue(""));
        GameScreen.setLoadingState(true, false);
        ValueTable.getInstance().sendCommand(1006, new ByteValue((byte)1));
      }
    }
    else
    {
      Unit unit = findMonsterById(unitId);
      if (unit != null) {
        ((Value)unit.items.elementAt(statIndex)).setValue(value);
      }
    }
  }

  public static Unit findMonsterById(int unitId)
  {
    // With no current player every lookup returns null, even for ids in unitList
    if (player == null) {
      return null;
    }
    if (unitId == player.getId()) {
      return player;
    }
    int i = unitList.size();
    for (int j = 0; j < i; j++)
    {
      Unit unit = (Unit)unitList.elementAt(j);
      if (unit.getId() == unitId) {
        return unit;
      }
    }
    return null;
  }

  public static Unit getOrCreateMonster(int unitId, String name, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7)
  {
    Unit unit = findMonsterById(unitId);
    if (unit == null)
    {
      unit = new Unit(arg3, arg4, (byte)0, arg5, arg6, arg7, unitId, name);
      unitList.addElement(unit);
    }
    else
    {
      World.getInstance().updateEntity(unit, true);
    }
    return unit;
  }

  public static void removeMonster(int unitId, Unit unit)
  {
    // A null unit is looked up by id; an id that isn't found leaves everything unchanged
    if (unit == null)
    {
      int i = unitList.size();
      for (int j = 0; j < i; j++)
      {
        Unit candidate = (Unit)unitList.elementAt(j);
        if (candidate.getId() == unitId)
        {
          unit = candidate;
          break;
        }
      }
    }
    if (unit != null)
    {
      unitList.removeElement(unit);
      Entity.iconCache.remove("" + unit.getId());
      World.getInstance().updateEntity(unit, true);
    }
  }

  public static void updateAllEntities()
  {
    int i;
    // Walking backwards lets an act() call remove its own entry without skipping the next one
    for (i = unitList.size() - 1; i >= 0; i--) {
      ((Unit)unitList.elementAt(i)).update();
    }
    for (i = creatureList.size() - 1; i >= 0; i--) {
      ((Creature)creatureList.elementAt(i)).updateSlotState();
    }
  }

  public static Ally findMapById(int allyId)
  {
    // Id 0 means no ally; any other id needs a non-null player
    if (allyId == 0) {
      return null;
    }
    if ((player.getLinkedUnit() != null) && (player.getLinkedUnit().getId() == allyId)) {
      return player.getLinkedUnit();
    }
    // Search order: player's linked ally, mapList, townList, then allies linked to other units
    Ally ally = getMapById(allyId);
    if (ally != null) {
      return ally;
    }
    int i = unitList.size();
    for (int j = 0; j < i; j++)
    {
      Unit unit = (Unit)unitList.elementAt(j);
      if ((unit.getLinkedUnit() != null) && (unit.getLinkedUnit().getId() == allyId)) {
        return unit.getLinkedUnit();
      }
    }
    return null;
  }

  public static void clearMonsterMap(int unitId)
  {
    Unit unit = findMonsterById(unitId);
    if ((unit != null) && (unit.getLinkedUnit() != null))
    {
      // The world is updated while the ally is still linked, then the link is dropped
      World.getInstance().updateEntity(unit.getLinkedUnit(), true);
      unit.setLinkedUnit(null);
    }
  }

  public static void linkMaps()
  {
    int i = mapList.size();
    for (int j = 0; j < i; j++)
    {
      Ally ally = (Ally)mapList.elementAt(j);
      // Only the first ally with status 1 is placed at and linked to the player
      if (ally.getEffectValue(5) == 1)
      {
        ally.setTarget(player);
        player.setLinkedUnit(ally);
        break;
      }
    }
  }

  public static void moveMonsterToMap(Unit unit, Ally ally, boolean force)
  {
    if (unit.getLinkedUnit() != null)
    {
      // Unless forced, relinking the same ally does nothing
      if ((!force) && (ally != null) && (unit.getLinkedUnit().getId() == ally.getId())) {
        return;
      }
      World.getInstance().updateEntity(unit.getLinkedUnit(), true);
    }
    // A null ally just unlinks; otherwise it moves to the unit and takes its element and palette
    unit.setLinkedUnit(ally);
    if (ally == null) {
      return;
    }
    ally.setTarget(unit);
    ally.setStateValue(unit.getStateValue());
    ally.setTextColor(unit.textColor);
  }

  public static void initLists()
  {
    // Must run before resetState, which empties several of these lists in place
    townList = new Vector();
    shopList = new Vector(2);
    monsterList = new Vector(2);
    itemList = new Vector();
    creatureList = new Vector(2);
    rowList = new Vector();
    unitList = new Vector(2);
    equipList = new Vector(7);
    traderList = new Vector();
    cacheList = new Vector();
    settingsMap = new Hashtable();
    actionList = new Vector();
    pendingList = new Vector(2);
    mapList = new Vector();
    questList = new Vector(2);
    eventList = new Vector(2);
    rewardList = new Vector(2);
    pathList = new Vector(2);
    recipeList = new Vector();
    goldSprite = Sprite.loadAt(2020000, 0);
    goldSprite.loopCount = 999000;
    eliteSprite = Sprite.loadAt(6040000, 0);
    eliteSprite.loopCount = 999000;
    coinSprite = Sprite.loadAt(2070000, 0);
    commonSprite = new Allocation(4521916, 0);
    rareSprite = new Allocation(30014);
    defaultSprite = Registration.lookup(2911);
    normalList = new Vector();
    alternateList = new Vector();
  }

  // Clears map state; a full reset also drops the player and all session data
  public static void resetState(boolean full)
  {
    if (player != null) {
      // Runs before a full reset drops the player
      player.cancelPath(false);
    }
    if (full)
    {
      Hud2.getInstance().cachedPath = null;
      Renderer.getInstance().refreshCount = 0;
      player = null;
      shopList = null;
      itemList = null;
      itemList = new Vector();
      shopList = new Vector(2);
      cacheList.removeAllElements();
      monsterList = null;
      monsterList = new Vector(2);
      defaultAction = null;
      Castle.stopRequested = false;
      Castle.isWaiting = false;
      Castle.bonusCount = 0;
      Castle.upgradeCosts = null;
      Castle.selectedSlot = -1;
      GameStrings.running = false;
      Renderer.getInstance().clearCache();
      equipList.removeAllElements();
      traderList.removeAllElements();
      mapList.removeAllElements();
      townList.removeAllElements();
      questList.removeAllElements();
      eventList.removeAllElements();
      tileArray = null;
      selectedTile = null;
      rewardList.removeAllElements();
      cooldownList.removeAllElements();
      party.removeAllElements();
      selected = null;
      pendingArg = null;
      if (player != null) {
        player.actionQueue = null;
      }
      SessionManager.getInstance().setFlag(-1, true);
      normalList.removeAllElements();
      alternateList.removeAllElements();
      Hud2.getInstance().reset();
    }
    Unit.showNames = 0;
    currentMap = null;
    // These lists are replaced with new objects rather than cleared, so references taken before
    // the reset keep the old contents
    creatureList = null;
    creatureList = new Vector(2);
    rowList = null;
    rowList = new Vector();
    unitList = null;
    unitList = new Vector(2);
    pendingList = null;
    pendingList = new Vector(2);
    SessionManager.getInstance().setFlag(1, false);
    pathList = null;
    pathList = new Vector(2);
    markers.removeAllElements();
    recipeList.removeAllElements();
    actionList = null;
    actionList = new Vector();
    World.getInstance().visibleList = new Vector(5);
    Allocation.resetCache();
    UnitStats.statList.removeAllElements();
    GameLogic.reset();
    Castle.registry.clear();
    Castle.pendingTarget = null;
    GameScreen2.addTime(0L, false);
    GameScreen2.messageOverlay = null;
    GameScreen2.progressPercent = -1;
    Entity.selected = null;
    Entity.iconCache.clear();
  }

  public static Registration addHero(int typeCode, int number, String name, Vector heroes)
  {
    Registration hero = new Registration(typeCode, number, name);
    heroes.addElement(hero);
    return hero;
  }

  public static boolean removeHero(int typeCode, Vector heroes)
  {
    int i = heroes.size();
    for (int j = 0; j < i; j++)
    {
      Registration hero = (Registration)heroes.elementAt(j);
      if (hero.typeCode == typeCode)
      {
        heroes.removeElementAt(j);
        if (hero.tier == 0)
        {
          // Tier 0 heroes apply a cooldown; others clear queued slot digits, with tier as the
          // field number, so only tiers 13 and 9 change anything
          GameScreen2.getInstance().updateItemCount(hero.number, true);
        }
        else
        {
          setHeroField(hero.seed, hero.tier, 0);
        }
        return true;
      }
    }
    return false;
  }

  // Field 13 sets the hundreds part of the queued slot, field 9 the last two digits
  public static boolean setHeroField(int unitId, int field, int value)
  {
    // player must be non-null here
    if (unitId != player.getId()) {
      return false;
    }
    if (field == 13) {
      // With queuedSlot 1234, field 13 value 5 gives 534 and field 9 value 7 gives 1207; a field 9
      // value of 100 or more spills into the hundreds, and results are cut to a short
      player.queuedSlot = ((short)(value * 100 + player.queuedSlot % 100));
    } else if (field == 9) {
      player.queuedSlot = ((short)(player.queuedSlot / 100 * 100 + value));
    } else {
      return false;
    }
    GameScreen2.getInstance().refreshSlots();
    return true;
  }

  public static Registration findHeroById(int typeCode, Vector heroes)
  {
    int i = heroes.size();
    for (int j = 0; j < i; j++)
    {
      Registration hero = (Registration)heroes.elementAt(j);
      if (hero.typeCode == typeCode) {
        return hero;
      }
    }
    return null;
  }

  public static Registration findHeroByType(int number, Vector heroes, boolean preferLowestLevel)
  {
    int i = heroes.size();
    Registration best = null;
    for (int j = 0; j < i; j++)
    {
      Registration hero = (Registration)heroes.elementAt(j);
      if (hero.number == number) {
        // Without preferLowestLevel the first match is returned; with it an inactive match still
        // returns at once, and among active ones the lowest level wins, the earliest on ties
        if ((hero.isActive()) && (preferLowestLevel))
        {
          if ((best == null) || (best.level > hero.level)) {
            best = hero;
          }
        }
        else {
          return hero;
        }
      }
    }
    return best;
  }

  public static int countHeroLevel(int number)
  {
    int i = 0;
    for (int j = monsterList.size() - 1; j >= 0; j--)
    {
      Registration hero = (Registration)monsterList.elementAt(j);
      if (hero.number == number)
      {
        // Any inactive match returns 1 at once; otherwise the levels are summed, 0 when nothing
        // matches
        if (!hero.isActive()) {
          return 1;
        }
        i += hero.level;
      }
    }
    return i;
  }

  public static Ally getMapById(int allyId)
  {
    // mapList is searched before townList
    Ally ally = findMapInList(allyId);
    if (ally == null) {
      ally = findTownById(allyId);
    }
    return ally;
  }

  public static Ally findMapInList(int allyId)
  {
    for (int i = 0; i < mapList.size(); i++) {
      if (((Ally)mapList.elementAt(i)).getId() == allyId) {
        return (Ally)mapList.elementAt(i);
      }
    }
    return null;
  }

  public static Ally findTownById(int allyId)
  {
    for (int i = 0; i < townList.size(); i++) {
      if (((Ally)townList.elementAt(i)).getId() == allyId) {
        return (Ally)townList.elementAt(i);
      }
    }
    return null;
  }

  public static Entity findEntityByType(int id, int type)
  {
    switch (type)
    {
    case 1: 
      // Type 1 treats id 0 as none, while type 64 passes it to findMonsterById
      if (id == 0) {
        return null;
      }
      return findMonsterById(id);
    case 64: 
      return findMonsterById(id);
    case 8: 
    case 4: 
      return findItemById(id);
    case 2: 
      return findMapById(id);
    }
    return null;
  }

  public static Vector getListByType(int type, int filter)
  {
    switch (type)
    {
    case 524288: 
      // Missing lists yield a fresh empty Vector; several other types return the live list, so
      // changes to it change the game state
      return buffList == null ? new Vector() : buffList;
    case 1048576: 
      return effectList == null ? new Vector() : effectList;
    case 2097152: 
      return chestList == null ? new Vector() : chestList;
    case 4194304: 
      return skillList == null ? new Vector() : skillList;
    case 1024: 
    {
      // Each insert at index 0 walks its list backwards, so the result is mapList followed by
      // townList, each in its own order
      Vector combined = new Vector();
      for (int i = townList.size() - 1; i >= 0; i--) {
        combined.insertElementAt(townList.elementAt(i), 0);
      }
      for (int i = mapList.size() - 1; i >= 0; i--) {
        combined.insertElementAt(mapList.elementAt(i), 0);
      }
      return combined;
    }
    case 262144: 
    {
      if (Hud2.trashExtra == null) {
        return rewardList;
      }
      // Result is rewardList followed by trashExtra; with no trashExtra the live rewardList is
      // returned
      Vector combined = new Vector();
      for (int j = Hud2.trashExtra.size() - 1; j >= 0; j--) {
        combined.insertElementAt(Hud2.trashExtra.elementAt(j), 0);
      }
      for (int j = rewardList.size() - 1; j >= 0; j--) {
        combined.insertElementAt(rewardList.elementAt(j), 0);
      }
      return combined;
    }
    case 131072: 
      if (Hud2.trashList != null) {
        return Hud2.trashList;
      }
      return new Vector();
    case 32: 
      return itemList;
    case 2048: 
      return mapList;
    case 16384: 
      return townList;
    case 65536: 
      return equipList;
    case 256: 
      return unitList;
    case 1: 
      return monsterList;
    case 2: 
    case 4: 
    case 8: 
    case 16: 
    {
      // Keeps monsterList order; unknown types return null
      Vector matches = new Vector();
      for (int k = monsterList.size() - 1; k >= 0; k--)
      {
        Registration hero = (Registration)monsterList.elementAt(k);
        if (Registration.isAllowed(type, hero.number, filter)) {
          matches.insertElementAt(hero, 0);
        }
      }
      return matches;
    }
    }
    return null;
  }

  public static Value[] findRowByValue(int key, Vector rows)
  {
    for (int i = rows.size() - 1; i >= 0; i--)
    {
      Value[] row = (Value[])rows.elementAt(i);
      if (row[1].getIntValue() == key) {
        return row;
      }
    }
    return null;
  }

  public static Vector getActiveList()
  {
    // Bit 0x8 of Castle.flags2 selects the alternate list
    if ((Castle.flags2 & 0x8) != 0) {
      return alternateList;
    }
    return normalList;
  }

  // The skill rows: [1] count, then rows of 22 values; the first row is the plain attack
  public static void readSkills(ValueTable table)
  {
    if (skillList == null) {
      skillList = new Vector();
    }
    collectRowsFromFile(true, 1, table, skillList);
    collectRowsFromFile(true, 1, table, equipList);
    defaultAction = findRowByKey(table.getInt(3), equipList);
    GameScreen2.getInstance().loadShortcuts();
  }

  // The player's stats from [1] on, by index: 2 int id, 4 name, 5 byte level, 6 byte class * 10,
  // 10-13 int HP, max HP, MP, max MP, 18/19 int EXP and its max, 22 byte, 33 int status flags
  // (bit 32 dead), 38 and 42 texts, 39 and 41 bytes, 14, 45 and 46 shorts, the others ints
  public static void readStats(ValueTable table)
  {
    if (player == null) {
      return;
    }
    int flags = player.getStatusFlags();
    player.items = new Vector();
    for (int i = 1; i < table.values.size(); i++) {
      player.items.addElement(table.values.elementAt(i));
    }
    player.onFlagsChanged(flags, player.getStatusFlags());
    // The revive choices come once the dead flag is set
    if (player.isDead(false)) {
      GameScreen2.getInstance().showChoices(null, null);
    }
    GameScreen2.getInstance().refreshSlots();
  }

  // The bag's usable items: [1] count, then per item int id, int number, name, int count and the
  // 22 values of its use row
  public static void readItems(ValueTable table)
  {
    int count = table.getInt(1);
    for (int i = 0, at = 2; i < count; i++, at += 26)
    {
      removeHero(table.getInt(at), monsterList);
      Registration item = addHero(table.getInt(at), table.getInt(at + 1), table.getString(at + 2), monsterList);
      item.level = (short)table.getInt(at + 3);
      item.statusFlags = 0x80;
      item.items = new Value[23];
      System.arraycopy(GraphicsUtil.sliceTilesFromVector(22, at + 4, table.values), 0, item.items, 0, 22);
      item.items[22] = new NumericValue(0L);
      GameLogic.restoreCooldown(item.items);
      GameScreen2.getInstance().updateItemCount(item.number, false);
    }
  }

  // The shortcut bar: [1] 0 the normal list, 1 the alternate one, then rows of 7 values
  public static void readShortcuts(ValueTable table)
  {
    Vector rows = table.getByte(1) == 0 ? normalList : alternateList;
    rows.removeAllElements();
    GraphicsUtil.appendTileRows((table.values.size() - 2) / 7, 7, 2, table.values, rows);
    GameScreen2.getInstance().loadShortcuts();
  }

  // The party: rows of 8 values from [1] (id, name, level, max HP, HP, class, MP, max MP), the
  // leader first
  public static void readParty(ValueTable table)
  {
    party.removeAllElements();
    GraphicsUtil.appendTileRows((table.values.size() - 1) / 8, 8, 1, table.values, party);
  }
}
