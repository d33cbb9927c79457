/*
 * Holds the game's shared static state: the current player, the unit, creature, pet, mount and
 * registration lists, the value-row lists, and sprites loaded at start. initLists creates most of
 * the lists and must run before they are searched, while resetState clears per-map state and, when
 * full, the whole session. The read methods fill these lists from a ValueTable whose values start
 * at index 1, and the find methods search them by id or by a key column. linkAlly, clearLinkedAlly
 * and linkDeployedPet tie an Ally to a unit, and World.updateEntity is called whenever an entity
 * is dropped or replaced.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public class Resources
{
  /**
   * While this is null, findUnitById returns null for every id, and methods that read
   * player.getId() directly need it to be set.
   */
  public static Castle player;
  public static Unit currentMap;
  public static String playerName = "";
  public static String saveKey = null;
  public static Vector registrationList;
  public static Vector itemList;
  public static int sessionCount = 0;
  public static String lastMessage = null;
  public static Vector petList;
  public static Vector mountList;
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
  /**
   * The equipList row picked by readSkills from the key at table index 3.
   */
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
  /**
   * Unlike most lists, these three are created here, so they exist before initLists runs;
   * resetState empties them rather than replacing them.
   */
  public static Vector cooldownList = new Vector();
  public static Vector party = new Vector();
  public static Vector markers = new Vector();
  public static Entity selected;
  public static Value pendingArg;

  // Replaces the row with the same key (column 1), or appends it
  private static void replaceOrAddRow(Value[] row, Vector rows)
  {
    // Linear scan comparing column 1 as ints; the first match is overwritten in place, so the row
    // keeps its position in the list.
    int count = rows.size();
    for (int j = 0; j < count; j++)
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
  public static Value[] collectRows(boolean replace, int countIndex, ValueTable table, Vector rows)
  {
    // Example with countIndex 1 and a count of 2: row 0 takes values 2..23 and row 1 values
    // 24..45, each followed by a new zero in column 22. The last row built is returned, or null
    // when the count is 0.
    int rowCount = ((Value)table.values.elementAt(countIndex)).getIntValue();
    int width = 23;
    int valueCount = width - 1;
    Value[] row = null;
    for (int m = 0; m < rowCount; m++)
    {
      row = new Value[width];
      for (int col = 0; col < width; col++) {
        if (col < valueCount) {
          row[col] = ((Value)table.values.elementAt(countIndex + 1 + m * valueCount + col));
        } else {
          row[col] = new NumericValue(0L);
        }
      }
      if (replace) {
        replaceOrAddRow(row, rows);
      } else {
        rows.addElement(row);
      }
      // Runs after the row is stored, on the same array that the list holds.
      GameLogic.restoreCooldown(row);
    }
    return row;
  }

  public static Value[] collectAllRows(boolean replace, ValueTable table, Vector rows)
  {
    // Rows of 7 are sliced starting at index 1; with 15 values, rowCount is 2 and the slices start
    // at 1 and 8. The last row is returned, or null if fewer than 7 values.
    int rowCount = table.values.size() / 7;
    Value[] row = null;
    for (int j = 0; j < rowCount; j++)
    {
      row = GraphicsUtil.sliceValuesFromVector(7, 1 + j * 7, table.values);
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
    // Searching from the end means the most recently added row wins when keys repeat.
    for (int i = rows.size() - 1; i >= 0; i--)
    {
      Value[] row = (Value[])rows.elementAt(i);
      if (row[1].getIntValue() == key) {
        return row;
      }
    }
    return null;
  }

  public static Creature findCreatureById(int creatureId)
  {
    int count = creatureList.size();
    for (int j = 0; j < count; j++)
    {
      Creature creature = (Creature)creatureList.elementAt(j);
      if (creature.getId() == creatureId) {
        return creature;
      }
    }
    return null;
  }

  /**
   * Matches pixelX and pixelY exactly against the arguments, returning the first creature in list
   * order.
   */
  public static Creature findCreatureAt(int tileX, int tileY)
  {
    int count = creatureList.size();
    for (int j = 0; j < count; j++)
    {
      Creature creature = (Creature)creatureList.elementAt(j);
      if ((creature.pixelX == tileX) && (creature.pixelY == tileY)) {
        return creature;
      }
    }
    return null;
  }

  public static Creature getOrCreateCreature(int creatureId, int creatureType)
  {
    // An existing creature is kept as it is and only passed to World.updateEntity; a new one is
    // built from creatureType alone and appended.
    Creature creature = findCreatureById(creatureId);
    if (creature == null)
    {
      creature = new Creature(creatureType);
      creatureList.addElement(creature);
    }
    else
    {
      World.getInstance().updateEntity(creature, true);
    }
    return creature;
  }

  public static void removeCreature(int creatureId, Creature creature)
  {
    int count = creatureList.size();
    for (int j = 0; j < count; j++)
    {
      Creature candidate = (Creature)creatureList.elementAt(j);
      if (candidate.getId() == creatureId)
      {
        // The break matters because removing shifts later elements and count is now stale; only
        // the first match is removed.
        creatureList.removeElementAt(j);
        World.getInstance().updateEntity(candidate, true);
        // The icon cache key is the id as a decimal string, matching removeUnit's key form.
        Entity.iconCache.remove("" + creatureId);
        break;
      }
    }
  }

  public static void setCreatureKind(int creatureId, byte kind)
  {
    Creature creature = findCreatureById(creatureId);
    if (creature != null)
    {
      creature.kind = kind;
      creature.render();
    }
    if (actionList != null)
    {
      // Starts at 1, so the first actionList row is never checked; only the first row whose column
      // 0 equals the id gets column 3 replaced.
      for (int i = 1; i < actionList.size(); i++)
      {
        Value[] row = (Value[])actionList.elementAt(i);
        if (row[0].getIntValue() == creatureId)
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
    // Same backward search as findRowByKey, but on rowList and keyed by column 0.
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
      // A refresh is sent only when screen 7 is open and its value 0 is zero: its text at 2 is
      // cleared, loading is shown and command 1006 is sent with byte 1.
      Scene scene = ScreenManager.findScreenById(7);
      if ((scene != null) && (scene.getValueAt(0).getIntValue() == 0))
      {
        scene.setValueAt(2, new StringValue(""));
        GameScreen.setLoadingState(true, false);
        ValueTable.getInstance().sendCommand(1006, new ByteValue((byte)1));
      }
    }
    else
    {
      Unit unit = findUnitById(unitId);
      if (unit != null) {
        ((Value)unit.items.elementAt(statIndex)).setValue(value);
      }
    }
  }

  public static Unit findUnitById(int unitId)
  {
    if (player == null) {
      return null;
    }
    if (unitId == player.getId()) {
      return player;
    }
    int count = unitList.size();
    for (int j = 0; j < count; j++)
    {
      Unit unit = (Unit)unitList.elementAt(j);
      if (unit.getId() == unitId) {
        return unit;
      }
    }
    return null;
  }

  public static Unit getOrCreateUnit(int unitId, String name, int arg2, int x, int y, int type, int flags, int arg7)
  {
    Unit unit = findUnitById(unitId);
    if (unit == null)
    {
      // Only a new unit gets the given position, type and name; an existing unit keeps its fields.
      unit = new Unit(x, y, (byte)0, type, flags, arg7, unitId, name);
      unitList.addElement(unit);
    }
    else
    {
      World.getInstance().updateEntity(unit, true);
    }
    return unit;
  }

  public static void removeUnit(int unitId, Unit unit)
  {
    if (unit == null)
    {
      int count = unitList.size();
      for (int j = 0; j < count; j++)
      {
        Unit candidate = (Unit)unitList.elementAt(j);
        if (candidate.getId() == unitId)
        {
          unit = candidate;
          break;
        }
      }
    }
    // removeElement works by reference, and the cache key comes from the unit's own id, so a
    // passed-in unit is removed even if unitId differs.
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
    // Walking backwards lets an update remove its own element without skipping the rest; units are
    // updated before creatures.
    for (i = unitList.size() - 1; i >= 0; i--) {
      ((Unit)unitList.elementAt(i)).update();
    }
    for (i = creatureList.size() - 1; i >= 0; i--) {
      ((Creature)creatureList.elementAt(i)).updateSlotState();
    }
  }

  public static Ally findAllyById(int allyId)
  {
    // Id 0 means no ally; any other id needs a non-null player
    if (allyId == 0) {
      return null;
    }
    if ((player.getLinkedUnit() != null) && (player.getLinkedUnit().getId() == allyId)) {
      return player.getLinkedUnit();
    }
    // Search order: player's linked ally, petList, mountList, then allies linked to other units
    Ally ally = findPetOrMountById(allyId);
    if (ally != null) {
      return ally;
    }
    int count = unitList.size();
    for (int j = 0; j < count; j++)
    {
      Unit unit = (Unit)unitList.elementAt(j);
      if ((unit.getLinkedUnit() != null) && (unit.getLinkedUnit().getId() == allyId)) {
        return unit.getLinkedUnit();
      }
    }
    return null;
  }

  public static void clearLinkedAlly(int unitId)
  {
    Unit unit = findUnitById(unitId);
    if ((unit != null) && (unit.getLinkedUnit() != null))
    {
      // The old ally is handed to World.updateEntity before the link is cleared.
      World.getInstance().updateEntity(unit.getLinkedUnit(), true);
      unit.setLinkedUnit(null);
    }
  }

  public static void linkDeployedPet()
  {
    int count = petList.size();
    for (int j = 0; j < count; j++)
    {
      Ally ally = (Ally)petList.elementAt(j);
      // Only the first pet whose status byte is 1 is placed next to the player and linked.
      if (ally.getByteValue(5) == 1)
      {
        ally.setTarget(player);
        player.setLinkedUnit(ally);
        break;
      }
    }
  }

  public static void linkAlly(Unit unit, Ally ally, boolean force)
  {
    if (unit.getLinkedUnit() != null)
    {
      // Relinking the same ally is skipped unless force is set; any other previous ally is handed
      // to World.updateEntity first.
      if ((!force) && (ally != null) && (unit.getLinkedUnit().getId() == ally.getId())) {
        return;
      }
      World.getInstance().updateEntity(unit.getLinkedUnit(), true);
    }
    unit.setLinkedUnit(ally);
    // A null ally just clears the link; otherwise the ally is placed beside the unit and copies
    // its state value and text color.
    if (ally == null) {
      return;
    }
    ally.setTarget(unit);
    ally.setStateValue(unit.getStateValue());
    ally.setTextColor(unit.textColor);
  }

  /**
   * skillList, buffList, effectList and chestList are not created here; getListByType returns an
   * empty Vector for the last three while they are null.
   */
  public static void initLists()
  {
    mountList = new Vector();
    shopList = new Vector(2);
    registrationList = new Vector(2);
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
    petList = new Vector();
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
      // Runs before player may be cleared below, so the path is cancelled on the old player.
      player.cancelPath(false);
    }
    if (full)
    {
      Hud2.getInstance().cachedPath = null;
      Renderer.getInstance().refreshCount = 0;
      player = null;
      itemList = new Vector();
      shopList = new Vector(2);
      cacheList.removeAllElements();
      registrationList = new Vector(2);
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
      petList.removeAllElements();
      mountList.removeAllElements();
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
        player.mapRoute = null;
      }
      SessionManager.getInstance().setFlag(-1, true);
      normalList.removeAllElements();
      alternateList.removeAllElements();
      Hud2.getInstance().reset();
    }
    // Per-map lists are replaced with new Vectors, so any reference kept to an old list still
    // holds the old contents.
    Unit.showNames = 0;
    currentMap = null;
    creatureList = new Vector(2);
    rowList = new Vector();
    unitList = new Vector(2);
    pendingList = new Vector(2);
    SessionManager.getInstance().setFlag(1, false);
    pathList = new Vector(2);
    markers.removeAllElements();
    recipeList.removeAllElements();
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

  public static Registration addRegistration(int id, int number, String name, Vector registrations)
  {
    // Appends without checking for an existing id; readItems removes the old entry first to avoid
    // duplicates.
    Registration registration = new Registration(id, number, name);
    registrations.addElement(registration);
    return registration;
  }

  public static boolean removeRegistration(int id, Vector registrations)
  {
    int count = registrations.size();
    for (int j = 0; j < count; j++)
    {
      Registration registration = (Registration)registrations.elementAt(j);
      if (registration.id == id)
      {
        // Only the first registration with the id is removed.
        registrations.removeElementAt(j);
        if (registration.tier == 0)
        {
          // Tier 0 registrations apply a cooldown; others clear queued slot digits, with tier as the
          // field number, so only tiers 13 and 9 change anything
          GameScreen2.getInstance().updateItemCount(registration.number, true);
        }
        else
        {
          setQueuedSlotField(registration.seed, registration.tier, 0);
        }
        return true;
      }
    }
    return false;
  }

  // Field 13 sets the hundreds part of the queued slot, field 9 the last two digits
  public static boolean setQueuedSlotField(int unitId, int field, int value)
  {
    // player must be non-null here
    if (unitId != player.getId()) {
      return false;
    }
    if (field == 13) {
      // Example with queuedSlot 1234: value 5 gives 5 * 100 + 34 = 534.
      player.queuedSlot = ((short)(value * 100 + player.queuedSlot % 100));
    } else if (field == 9) {
      // Example with queuedSlot 1234: value 7 gives 1200 + 7 = 1207; a value above 99 carries into
      // the hundreds, and the result is cast to short.
      player.queuedSlot = ((short)(player.queuedSlot / 100 * 100 + value));
    } else {
      return false;
    }
    // Slots are refreshed only when the field was written; every other case returns false first.
    GameScreen2.getInstance().refreshSlots();
    return true;
  }

  public static Registration findRegistrationById(int id, Vector registrations)
  {
    int count = registrations.size();
    for (int j = 0; j < count; j++)
    {
      Registration registration = (Registration)registrations.elementAt(j);
      if (registration.id == id) {
        return registration;
      }
    }
    return null;
  }

  public static Registration findRegistrationByNumber(int number, Vector registrations, boolean preferLowestLevel)
  {
    int count = registrations.size();
    Registration best = null;
    for (int j = 0; j < count; j++)
    {
      Registration registration = (Registration)registrations.elementAt(j);
      if (registration.number == number) {
        // Without preferLowestLevel, the first match is returned. With it, inactive matches still
        // return at once, while active ones keep the lowest level, earlier entries winning ties;
        // active levels 3 then 1 give the level 1 entry.
        if ((registration.isActive()) && (preferLowestLevel))
        {
          if ((best == null) || (best.level > registration.level)) {
            best = registration;
          }
        }
        else {
          return registration;
        }
      }
    }
    return best;
  }

  public static int countByNumber(int number)
  {
    int total = 0;
    // Sums the levels of active registrations with the number; active levels 2 and 5 give 7.
    // Meeting any inactive match returns 1 at once, discarding the sum.
    for (int j = registrationList.size() - 1; j >= 0; j--)
    {
      Registration registration = (Registration)registrationList.elementAt(j);
      if (registration.number == number)
      {
        if (!registration.isActive()) {
          return 1;
        }
        total += registration.level;
      }
    }
    return total;
  }

  public static Ally findPetOrMountById(int allyId)
  {
    // petList is searched before mountList
    Ally ally = findPetById(allyId);
    if (ally == null) {
      ally = findMountById(allyId);
    }
    return ally;
  }

  public static Ally findPetById(int allyId)
  {
    for (int i = 0; i < petList.size(); i++) {
      if (((Ally)petList.elementAt(i)).getId() == allyId) {
        return (Ally)petList.elementAt(i);
      }
    }
    return null;
  }

  public static Ally findMountById(int allyId)
  {
    for (int i = 0; i < mountList.size(); i++) {
      if (((Ally)mountList.elementAt(i)).getId() == allyId) {
        return (Ally)mountList.elementAt(i);
      }
    }
    return null;
  }

  public static Entity findEntityByType(int id, int type)
  {
    switch (type)
    {
    case 1: 
      // Type 1 treats id 0 as none, while type 64 passes it to findUnitById
      if (id == 0) {
        return null;
      }
      return findUnitById(id);
    case 64: 
      return findUnitById(id);
    // Types 4 and 8 both search creatures, and type 2 searches allies; other types give null.
    case 8: 
    case 4: 
      return findCreatureById(id);
    case 2: 
      return findAllyById(id);
    }
    return null;
  }

  public static Vector getListByType(int type, int filter)
  {
    switch (type)
    {
    case 524288: 
      // For these four types a null list yields a fresh Vector, so elements added to it are not
      // kept anywhere.
      return buffList == null ? new Vector() : buffList;
    case 1048576: 
      return effectList == null ? new Vector() : effectList;
    case 2097152: 
      return chestList == null ? new Vector() : chestList;
    case 4194304: 
      return skillList == null ? new Vector() : skillList;
    case 1024: 
    {
      // Each insert at index 0 walks its list backwards, so the result is petList followed by
      // mountList, each in its own order
      Vector combined = new Vector();
      for (int i = mountList.size() - 1; i >= 0; i--) {
        combined.insertElementAt(mountList.elementAt(i), 0);
      }
      for (int i = petList.size() - 1; i >= 0; i--) {
        combined.insertElementAt(petList.elementAt(i), 0);
      }
      return combined;
    }
    case 262144: 
    {
      // Each list is inserted at index 0 walking backwards, so the result is rewardList followed
      // by trashExtra, each in its own order.
      if (Hud2.trashExtra == null) {
        return rewardList;
      }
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
    // These return the shared lists themselves, so a caller that changes them changes this class's
    // state.
    case 32: 
      return itemList;
    case 2048: 
      return petList;
    case 16384: 
      return mountList;
    case 65536: 
      return equipList;
    case 256: 
      return unitList;
    case 1: 
      return registrationList;
    case 2: 
    case 4: 
    case 8: 
    case 16: 
    {
      // Keeps registrationList order; unknown types return null
      Vector matches = new Vector();
      for (int k = registrationList.size() - 1; k >= 0; k--)
      {
        Registration registration = (Registration)registrationList.elementAt(k);
        if (Registration.isAllowed(type, registration.number, filter)) {
          matches.insertElementAt(registration, 0);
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
    // Bit 0x8 of Castle.flags2 selects the alternate shortcut list.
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
    // The same rows go into both skillList and equipList as separate arrays sharing the table's
    // Value objects, each replaced by its key in column 1.
    collectRows(true, 1, table, skillList);
    collectRows(true, 1, table, equipList);
    // Index 3 is column 1 of the first row, which starts at index 2, so defaultAction is that
    // first row as stored in equipList.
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
    // The flags are read before items is replaced, so onFlagsChanged receives the old and the new
    // status flags.
    int flags = player.getStatusFlags();
    player.items = new Vector();
    // Value 0 of the table is skipped, so the player's item i is table value i + 1; the Vector is
    // replaced, not updated.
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
    // Each item takes 26 values, 4 header values and 22 row values; item 0 covers 2..27 and item 1
    // starts at 28.
    for (int i = 0, at = 2; i < count; i++, at += 26)
    {
      // An item already held under the same id is removed first, so a resent item replaces the old
      // one instead of being duplicated.
      removeRegistration(table.getInt(at), registrationList);
      Registration item = addRegistration(table.getInt(at), table.getInt(at + 1), table.getString(at + 2), registrationList);
      item.level = (short)table.getInt(at + 3);
      item.statusFlags = 0x80;
      item.items = new Value[23];
      System.arraycopy(GraphicsUtil.sliceValuesFromVector(22, at + 4, table.values), 0, item.items, 0, 22);
      // Column 22 is a zero filler, matching the 23-wide rows built by collectRows.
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
    // The list is emptied first and rows start at index 2; with 16 values, 2 rows are read from
    // 2..8 and 9..15, and leftover values are ignored.
    GraphicsUtil.appendValueRows((table.values.size() - 2) / 7, 7, 2, table.values, rows);
    GameScreen2.getInstance().loadShortcuts();
  }

  // The party: rows of 8 values from [1] (id, name, level, max HP, HP, class, MP, max MP), the
  // leader first
  public static void readParty(ValueTable table)
  {
    party.removeAllElements();
    // Rows start at index 1; with 17 values, 2 party rows are read from 1..8 and 9..16.
    GraphicsUtil.appendValueRows((table.values.size() - 1) / 8, 8, 1, table.values, party);
  }
}
