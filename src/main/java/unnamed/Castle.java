/*
 * Castle is a controllable unit whose stats are read from and written to indexed Value slots
 * inherited from Unit; most setters refresh the game screen's slots so the display follows the
 * change. It floats short coloured messages upward above itself from two static parallel lists
 * filled by addMessage and drained by paint. Moves within the same section of 100 maps are planned
 * locally through planMove, and other sections are requested from the server with command 1145. A
 * queue of route records in mapRoute is started by startNextAction and checked by update once a
 * path ends; pendingAction holds the step under way. Upgrade requests are packed into
 * pendingUpgrades and weighed against upgradeTable.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Castle extends Unit 
{
    /**
     * Bit set changed only through setFlag2.
     */
    public static int flags2;
    public static short bonusCount;
    /**
     * The volatile flags are read and written without locks, so each read sees the latest write
     * from any thread. While isWaiting is set, planMove refuses moves and path endings raise no
     * toast.
     */
    public static volatile boolean isWaiting;
    public static volatile boolean stopRequested;
    public static boolean isLocked;
    public static boolean isEnabled;
    public static volatile boolean isProcessing;
    public static boolean isHidden;

    public static int waitTimer;
        
    public static int[] upgradeCosts;
    /**
     * Static, so one selected slot is shared by every Castle; -1 means none is selected.
     */
    public static short selectedSlot = -1;
    public short queuedSlot;        
    
    /**
     * Maps a nonzero key to the Unit registered for it; the first registration for a key is kept.
     */
    public static IntMap registry;
    public static Entity pendingTarget;
    public static int pageCount;
    public static int total;
    public static int remaining;
    /**
     * Message texts; messageTimers holds, at the same index, how many pixels that message has
     * risen.
     */
    public static Vector messages;
    public static Vector messageTimers;
    /**
     * Route record {map, x, y, flag} of the step now being walked, used by update to detect
     * arrival.
     */
    public static Value[] pendingAction;

    public static int[] slotItems;
    public static IntMap unitSlots = new IntMap();
    public static boolean autoMode;
    public static boolean autoAttack;
    public static int autoCount;
    public static int friendRule;
    public static int money;
    public static int score;
    public static Widget respawnTimer = new DigitLabel(0, 0, 0, 0, 0);
    public boolean autoFight;
    /**
     * Tile last recorded by updatePosition(true).
     */
    public int lastTileX;
    public int lastTileY;
    public Entity attackTarget;
    public Entity defaultTarget;
    /**
     * Each entry is an IntValue packed as slots * 10000 + level, built in getCounter.
     */
    public Vector pendingUpgrades = new Vector();
    public LevelTable upgradeTable = new LevelTable();

    /**
     * Queue of Value[] route records {map, x, y, flag}; null when no route is queued.
     */
    public Vector mapRoute;
    /**
     * Step count of the planned path when it was made, the denominator of the progress bar.
     */
    public int totalSteps;
    /**
     * Id of a creature to engage once the route is finished; 0 means none.
     */
    public int pendingIndex;

    static {
        flags2 = 0;
        bonusCount = 0;
        isWaiting = false;
        stopRequested = false;
        isLocked = false;
        isEnabled = true;
        isProcessing = false;
        isHidden = false;
        waitTimer = 0;
        registry = new IntMap();
        pendingTarget = null;
        pageCount = 0;
        total = 0;
        remaining = 0;
        messages = new Vector();
        messageTimers = new Vector();
        pendingAction = null;
    }

    public Castle(int col, int row, byte facing, int type, int flags, int id, int owner, String name) 
    {
        super(col, row, facing, type, flags, id, owner, name);
        totalSteps = 0;
        pendingIndex = 0;
        queuedSlot = 0;
        // Pending images are flushed before the unit is set up.
        Allocation.flushPendingImages();
        entityType = 1;
        // Same palette entry that onStateChanged restores.
        textColor = GameStrings.colorPalette[3];
    }

    /**
     * When repeat is false, a text already queued is not added again. messages and messageTimers
     * are parallel lists and must stay index-aligned.
     */
    public static void addMessage(String text, boolean repeat) 
    {
        if(!repeat)
            for(int i = 0; i < messages.size(); i++)
                if(((String)messages.elementAt(i)).equals(text))
                    return;

        // A new message starts at rise 0, just above the unit, and paint moves it up from there.
        messages.addElement(text);
        messageTimers.addElement(new IntValue(0));
    }

    public void paint(Graphics g) 
    {
        int num = messages.size();
        if(num > 0) 
        {
            // Messages are drawn in a box 200 wide and 80 high that ends 20 pixels above the
            // unit's screen position.
            int screenX = World.getInstance().toScreenX(pixelX);
            int screenY = World.getInstance().toScreenY(pixelY);
            int lastRise = 0;
            GraphicsUtil.saveClip(g);
            int halfWidth = 100;
            int clipHeight = 80;
            int yOffset = 20;
            g.setClip(screenX - halfWidth, screenY - yOffset - clipHeight, halfWidth << 1, clipHeight);
            for(int i = 0; i < num; i++) 
            {
                String message = ((String)messages.elementAt(i));
                IntValue timer = (IntValue)messageTimers.elementAt(i);
                int color = 3;
                try{
                    // A leading digit picks the palette colour; if the first character is not a
                    // digit, parsing fails and colour 3 is kept.
                    color = Integer.parseInt(message.substring(0, 1));
                }catch(Exception e){}
                int time = timer.getIntValue();

                //free remaining height
                int freeHeight = clipHeight + GameStrings.fontHeight * 2 - time;

                // A message moves up only when it is the first one or the one before it has risen
                // more than two font lines, which keeps them spaced. Otherwise a message that has
                // not started yet ends the pass, so later messages wait their turn.
                if(lastRise == 0 || lastRise > 2 * GameStrings.fontHeight) 
                {
                    //add to top position
                    int queued = num;
                    // The step shrinks as the message rises and grows with the queue length. With
                    // font height 12 at rise 0, free height is 104: three messages give 104 / 11 =
                    // 9, and ten messages (weight 6) give 104 / 5 = 20.
                    queued = (queued > 14) ? 14 : queued;                      
                    int weight = (queued > 5) ? (queued - 4) : 0;
                    timer.value += freeHeight / (11 - weight) + (freeHeight % 2);
                } 
                else if(time == 0) 
                    break;

                time = timer.getIntValue();

                GraphicsUtil.drawShadowText(g, message, screenX - (GameStrings.baseFont.stringWidth(message) >> 1),
                                             screenY - time - yOffset, GameStrings.colorPalette[color],
                                             0);
                lastRise = time;
                //check if it's entirely hidden
                if(time > clipHeight + GameStrings.fontHeight) 
                {
                    messages.removeElement(message);
                    messageTimers.removeElement(timer);
                    num--;
                    i--;
                }
            }
            GraphicsUtil.restoreClip(g);
        }
        // The unit is drawn after the messages, on top of them.
        super.paint(g);
    }
    
    protected void drawLabel(Graphics g, String text, int x, int y)
    {
        if (shadowMode == 0)
            GraphicsUtil.drawShadowText(g, text, x, y, textColor, 0);
        else
             //alternate colors for castles
            GraphicsUtil.drawShadowText(g, text, x, y, textColor,
                                        GameStrings.colorPair[(shadowMode - 1) %
                                        GameStrings.colorPair.length]);
    }
    

    public void refreshState() 
    {
        setCachedIcon(getId(), -2, tileCol, tileRow);
    }

    public boolean onTouch(Graphics g, int dx, int dy, int cx, int cy) 
    {
        return false;
    }

    public void updateHealthBar(int code, int type) 
    {
        // The screen is resumed after the base update so it reflects the new bar.
        super.updateHealthBar(code, type);
        GameScreen2.getInstance().onResume();
    }

    public boolean updatePosition(boolean remember) 
    {
        // Without remember this only reports a change. With remember it also records the current
        // tile as seen.
        if(lastTileX == tileCol && lastTileY == tileRow)
            return false;
        if(remember) 
        {
            lastTileX = tileCol;
            lastTileY = tileRow;
        }
        return true;
    }

    protected boolean isVisibleToPlayer() 
    {
        return true;
    }

    protected boolean isAnimating() 
    {
        return true;
    }

    protected boolean showsLabel() 
    {
        return false;
    }
    
    protected String buildLinkText(Unit unit, Graphics g, int x, int y) 
    {
        // Draws text such as "3/9", right-aligned so it ends at x.
        StringBuffer sb = GraphicsUtil.appendLong(null, Resources.party.size());
        GraphicsUtil.appendString(sb, "/");
        GraphicsUtil.appendLong(sb, 9L);
        GraphicsUtil.drawText(g, sb.toString(), x - GameStrings.baseFont.stringWidth(sb.toString()),
                                y , textColor);
        return sb.toString();
    }
    public int getId() 
    {
        return getIntValue(2);
    }

    public String getName() 
    {
        return getStringValue(4);
    }

    public byte getStatus() 
    {
        return getByteValue(22);
    }

    public String getTitle() 
    {
        return getStringValue(38);
    }

    public int getLevel() 
    {
        return getByteValue(5);
    }

    public byte getKind() 
    {
        // Stored value divided by ten, for example 37 gives kind 3.
        return (byte)(getByteValue(6) / 10);
    }

    public int getCode() 
    {
        return getIntValue(3);
    }

    public int getStatusFlags() 
    {
        return getIntValue(33);
    }

    protected void setStatusFlags(int flags) 
    {
        ((Value)items.elementAt(33)).setValue(flags);
    }
    
    public boolean isDead(boolean showMessage) 
    {
        // The toast is shown only when the unit is really dead and showMessage is set.
        if(!super.isDead(showMessage))
            return false;

        if(showMessage)
            ScreenManager.showToast(GameStrings.messages[12]);
        return true;
    }

    protected void onFinish() 
    {
        ScreenManager.closeScreenById(20);
        GameScreen2.getInstance().refreshSlots();
        GameScreen2.getInstance().showChoices(null, null);
        // The flag is cleared before setRiding, so the unit gets off its mount only once.
        if(hasOffset) 
        {
            hasOffset = false;
            SessionManager.setRiding(0, false, this);
        }
    }

    public int getCount() 
    {
        return getByteValue(39);
    }

    public String getSubtitle() 
    {
        return getStringValue(42);
    }

    public int getHealth() 
    {
        return getIntValue(10);
    }

    public void setHealth(int health) 
    {
        ((Value)items.elementAt(10)).setValue(health);
        // Each setter refreshes the screen's slots so the shown value follows the change.
        GameScreen2.getInstance().refreshSlots();
    }

    public int getMaxHealth() 
    {
        return getIntValue(11);
    }

    public void setMaxHealth(int maxHealth) 
    {
        ((Value)items.elementAt(11)).setValue(maxHealth);
        GameScreen2.getInstance().refreshSlots();
    }

    public int getMana() 
    {
        return getIntValue(12);
    }

    public void setMana(int mana) 
    {
        ((Value)items.elementAt(12)).setValue(mana);
        GameScreen2.getInstance().refreshSlots();
    }

    public int getMaxMana() 
    {
        return getIntValue(13);
    }

    public void setMaxMana(int maxMana) 
    {
        ((Value)items.elementAt(13)).setValue(maxMana);
        GameScreen2.getInstance().refreshSlots();
    }

    public int getHealthRegen() 
    {
        return getShortValue(45);
    }

    public int getManaRegen() 
    {
        return getShortValue(46);
    }

    public short getPopulation() 
    {
        return getShortValue(14);
    }

    public void setPopulation(int population) 
    {
        ((Value)items.elementAt(14)).setValue(population);
        GameScreen2.getInstance().refreshSlots();
    }

    public int getOrder() 
    {
        return getIntValue(44);
    }

    public byte getStateValue() 
    {
        // Constant 1 for every Castle.
        return (byte)1;
    }

    public void onUpdate() {}

    public void onStateChanged() 
    {
        setTextColor(GameStrings.colorPalette[3]);
    }
    
    public void placeAt(int col, int row)
    {
        super.placeAt(col, row);
        // The camera is centred on the new position after the base placement.
        World.getInstance().centerOn(pixelX, pixelY, true);
    }
    
    public boolean moveByKey(int keyCode) 
    {
        // Key code 0 is ignored.
        if(keyCode == 0) 
            return false;
        // Arrow keys are refused while dead, which also shows the death toast, or while flag 4 is
        // set; other keys still go through.
        if(GraphicsUtil.isArrowKey(keyCode) &&
            (isDead(true) ||
            hasFlag(4)))
            return false;

        // The same step is used on both axes.
        short step = getRangeValue();
        return tryMoveBy(keyCode, true, true, step, step);
    }

    public static void setFlag2(int bit, boolean set) {
        // For example, with flags2 at 0, setFlag2(4, true) gives 4 and setFlag2(4, false) gives 0
        // again.
        if(set)
            flags2 |= bit;
        else
            flags2 &= ~bit;
    }

    public void moveTowards(int x, int y, boolean useLinks) {
        GameEvent next = new GameEvent(x, y);
        // For a blocked target, a path of up to 0x1000 is searched, and its points are taken from
        // the end until one is free. If no path is found, the blocked target is kept.
        if(World.getInstance().isBlocked(collisionLayer, x, y)) {
            Vector route = PathFinder.getInstance().findPath((byte)2, new GameEvent(tileCol, tileRow), next, 0x1000);
            if(route != null) 
                while(route.size() > 0 && World.getInstance().isBlocked(collisionLayer, next.x, next.y)) {
                next = (GameEvent)route.lastElement();
                route.removeElement(next);
             }
        }
        if(useLinks && Resources.rowList != null && Resources.rowList.size() > 0) 
        {
            Value row[] = null;
            int rowCount = Resources.rowList.size();
            for(int i = 0; i < rowCount; i++) {
                row = (Value[])Resources.rowList.elementAt(i);
                // Rows with a nonzero field 7 are skipped.
                if(row[7].getIntValue() != 0)
                    continue;
                ByteValue rowX = (ByteValue)row[3];
                ByteValue rowY = (ByteValue)row[4];
                // A row within 2 tiles on both axes snaps the target to its position; the first
                // match wins. If its field 5 is 0, the creature with the row's id becomes the
                // action-1 target.
                if(Math.abs(rowX.value - next.x) < 3 &&
                    Math.abs(rowY.value - next.y) < 3) {
                    next.x = rowX.value;
                    next.y = rowY.value;
                    if(row[5].getIntValue() == 0) {
                        Creature target = Resources.findCreatureById(row[0].getIntValue());
                        if(target != null)
                            setAction(1, target, null);
                    }
                    break;
                }
            }

        }
        // The current map id is passed, so the section check in planMove passes and only path
        // planning can fail.
        planMove(World.getInstance().currentTile, next.x, next.y);
    }

    public boolean planMove(int mapId, int x, int y) 
    {
        boolean success = false;
        int currentMap = World.getInstance().currentTile;

        if(!isDead(true)) 
        {
            // A dead unit or one still waiting gets no new path; isDead(true) shows its own toast.
            if(isWaiting)
                ScreenManager.showToast(GameStrings.messages[594]);
            else 
            {
                // Maps are split into sections of 100, so maps 1203 and 1215 are both in section
                // 12. totalSteps keeps the step count that the progress bar uses.
                if(currentMap / 100 == mapId / 100)
                {
                    // move to tile in same section
                    totalSteps = super.planPath((byte)x, (byte)y, (byte)-1);
                    if(totalSteps > 0)
                        success = true;
                    else
                        ScreenManager.showToast(GameStrings.messages[76]);
                } 
                else
                       //move to tile in another section
                    ScreenManager.showToast(GameStrings.messages[369]);
            }
        }
        return success;
    }
    
    protected void clearPath()
    {
        super.clearPath();
        
          //if not waiting
        if(!isWaiting)
            ScreenManager.showToast(GameStrings.messages[117]);
    }
    
    /**
     * Each queue entry is {map, x, y, flag}. An empty queue is set to null. If no route results,
     * the whole queue is dropped.
     */
    public void startNextAction() 
    {
        if(mapRoute == null)
            return;

        if(mapRoute.size() == 0) 
            {
            mapRoute = null;
            return;
        }
        Value record[] = (Value[])mapRoute.elementAt(0);
        // The result is judged by path, not by planMove's return value; the record leaves the
        // queue only when a path exists, and it stays in pendingAction so update can check
        // arrival.
        planMove(record[0].getIntValue(), record[1].getIntValue(), record[2].getIntValue());

        if(path == null) 
        {
            ScreenManager.showToast(GameStrings.messages[77]);
            mapRoute = null;
        } 
        else {
            pendingAction = record;
            mapRoute.removeElementAt(0);
            GameScreen2.getInstance().showGuide(true);
        }        
    }    

    /**
     * Returns true when the move is refused or is sent to the server for another section. A
     * closeScreen of 0 closes all screens except key 0, a positive one closes that screen, and a
     * negative one leaves the screens as they are.
     */
    public boolean requestMove(int mapId, int x, int y, int closeScreen) 
    {
        boolean otherSection = true;
        if(isDead(true))
            return true;

        if(mapId / 100 != World.getInstance().currentTile / 100) 
        {
            GameScreen.setLoadingState(true, false);
            // Command 1145 with subcode 0 and the target map and tile; the loading state is shown
            // while the server answers.
            ValueTable.getInstance().sendCommand(1145, new ByteValue((byte)0), new IntValue(mapId),
                                              new ByteValue((byte)x), new ByteValue((byte)y));
        } 
        else {
            otherSection = false;
            if(planMove(mapId, x, y))
                GameScreen2.getInstance().showGuide(true);
        }
        if(closeScreen == 0) 
            ScreenManager.clearScreensExcept(0);
        else if(closeScreen > 0) 
            ScreenManager.closeScreenById(closeScreen);
        return otherSection;
    }

    protected void moveToTarget() 
    {
        // Distance -1 is passed to followPath.
        followPath(-1);
    }

    public boolean followPath(int distance) 
    {
        boolean active = false;
        if(isDead(false)) 
        {
            // A dead unit drops both its path and the queued route.
            cancelPath(false);
            mapRoute = null;
            return false;
        }
        if(super.followPath(distance)) 
        {
            // The progress bar is updated after each step that the base class reports as taken.
            updateProgressBar();
            active = true;
        }
        return active;
    }
    
    public void update() 
    {
        super.update();
        // Nothing more happens while a path is still being walked.
        if(path != null)
            return;
        int queued = 0;

        //reset action info
        totalSteps = 0;

        if(mapRoute != null)
            queued = mapRoute.size();

        // With no route left and no wait, the guide is hidden; the arrival toast appears only if
        // the guide was showing and waitTimer has run out.
        if(!isWaiting && queued == 0) 
        {
            if(waitTimer <= 0 && GameScreen2.getInstance().isGuideShown())
                ScreenManager.showToast(GameStrings.messages[76]);
            GameScreen2.getInstance().showGuide(false);
        }

        isProcessing = false;

        // actively running
        if(queued > 0) 
        {
            // The route goes on only if the unit stands on pendingAction's tile in the same
            // section. A flag of 1 sends command 1145 with subcode 3 and the next record's map.
            // Otherwise the route is dropped.
            if(pendingAction != null &&
                World.getInstance().currentTile / 100 == pendingAction[0].getIntValue() / 100 &&
                tileCol == pendingAction[1].getIntValue() &&
                tileRow == pendingAction[2].getIntValue()) 
            {
                if(pendingAction[3].getIntValue() == 1)
                {
                    Value record[] = (Value[])mapRoute.elementAt(0);
                    ValueTable.getInstance().sendCommand(1145, new ByteValue((byte)3),
                                                      (IntValue)record[0]);
                    GameScreen.setLoadingState(true, false);
                }
            } 
            else 
            {
                pendingAction = null;
                mapRoute = null;
            }
        } 
        else if(mapRoute != null && pendingIndex != 0) 
        {
            Creature item = Resources.findCreatureById(pendingIndex);
            if(item != null) 
            {
                if(item.getHealth() > 0)
                    Resources.player.setAction(1, item, null);
                else
                    World.dispatch(item, null);
                pendingIndex = 0;
                mapRoute = null;
            }
        }
    }

    public boolean cancelPath(boolean full)
    {
        boolean cancelled = super.cancelPath(full);
        // Nothing is reset if the base class cancelled nothing.
        if(!cancelled)
            return false;
        totalSteps = 0;
        action = 0;
        pendingAction = null;
        // Only a full cancel drops the queued route and reports it when the guide was visible.
        if(full)
        {
            if(GameScreen2.getInstance().isGuideShown())
                ScreenManager.showToast(GameStrings.messages[77]);
            mapRoute = null;
        }
        GameScreen2.getInstance().showGuide(false);
        isProcessing = false;
        return true;
    }

    public void updateProgressBar() 
    {
        ListElement guide = (ListElement)GameScreen2.getInstance().findWidget(3013);
        if(guide != null && guide.isVisible() && totalSteps > 0)
            //only if visible
           ((TextItem)guide.getItem(1)).progress = (totalSteps - path.size()) * 100 / totalSteps * 10;
    }

    public boolean isSelected() 
    {
        return true;
    }
    /**
     * Action 6 never starts. Otherwise a start is allowed with an open popup when active, or when
     * there is no route or processing is under way.
     */
    public boolean canStart(boolean active) 
    {
        if(action == 6)
            return false;
        if(active && GameScreen2.getInstance().isGuideShown())
            return true;
        if(path == null || isProcessing)
            return true;
        return false;
    }

    public void setActive(boolean active) 
    {
        super.setActive(active);
        if(!active)
            return;
        // On activation both targets are cleared with mode 0 and the effect is removed.
        resetTarget(0);
        GameLogic.clearEffect(this);
    }
    
    public int getCounter(int toLevel) 
    {
        int upgradeCost;
        if(canUpgrade()) 
        {
            // Free slots start at the maximum less the reserved count and one.
            int slots = getMaxSlots() - upgradeTable.getReserved() - 1;
            for(int i = pendingUpgrades.size() - 1; i >= 0; i--) 
            {
                int entry = ((IntValue)pendingUpgrades.elementAt(i)).value;
                // Each pending entry decodes as level = entry % 10000 and stored slots = entry /
                // 10000; for example 30025 is level 25 stored with 3 slots. The level's key value
                // less those stored slots is added back.
                slots += upgradeTable.lookupKey(getLevelIndex(entry % 10000)) - entry / 10000;
            }
            // A request is queued only while the unit is alive and the free slots fall short of
            // the level's key value. The returned cost is getMaxTurns, or -1 when upgradeTable has
            // no keys.
            if(slots < upgradeTable.lookupKey(getLevelIndex(toLevel)) &&
                !isDead(false))
                pendingUpgrades.addElement(new IntValue(slots * 10000 + toLevel));
            upgradeCost = getMaxTurns(toLevel);
        }
        else
            upgradeCost = -1;
        return upgradeCost;
    }
    
    public boolean canAfford(Value[] row, boolean active) 
    {
        if(isDead(active))
            return false;
        // Checks run in order and the first failure returns false; messages are shown only when
        // active is set.
        if(hasFlag(4)) 
        {
            if(active)
                GameLogic.showMessage(GameStrings.messages[71]);
            return false;
        }

        else if(!GameLogic.checkNotLocked(row, active))
            return false;
        else if(!GameLogic.checkRequirement(this, row, active))
            return false;
        else if(!GameLogic.checkMapRestriction(queuedSlot, row, active))
            return false;
        return true;
    }

    public boolean canPlace(Value row[], boolean active)
    {
        if(!canAfford(row, active))
            return false;

        // Action type 5, or having no default target, skips the target checks.
        if(GameLogic.getActionType(row) == 5 || defaultTarget == null)
            return true;

         //check target entitlement                  
        if(!GameLogic.canPerformAction(row, defaultTarget, active))
            return false;

        // Range is measured from the default target to the player, using the row's range.
        if(World.canReach(defaultTarget, Resources.player,GameLogic.getRange(row)))
            return true;//in range

        if(active)
            GameLogic.showMessage(GameStrings.messages[15]);

        return false;
    }
    
    protected boolean canMove() 
    {
        return true;
    }

    public void onDrop(int buttonType, int buttonCode) 
    {   
        // Only negative button types select the slot, with the code as its number.
        if(buttonType < 0)
            selectSlot(buttonCode, true);
    }


    public boolean requestAction(Entity source, int itemId, int speed, int effectId, Value equip[]) {
        // Without an equip row, one is looked up by item id; an unknown id returns false and super
        // is not called.
        if(equip == null) {
            equip = Resources.findRowByKey(itemId, Resources.equipList);
            if(equip == null)
                return false;
        }
        return super.requestAction(source, itemId, speed, effectId, equip);
    }

    protected Entity getPendingTarget() 
    {
        // Action 5 forces pendingMode 1 and the attack target. Otherwise super's target is used
        // only if pendingMode is 2 after that call.
        if(action == 5) {
            pendingMode = 1;
            return attackTarget;
        }
        Entity target = super.getPendingTarget();
        if(pendingMode == 2)
            return target;
        return defaultTarget;
    }

    public Sprite getPendingSprite() 
    {
        if(action == 5)
            return GameLogic.activeEffect;
        else
            return super.getPendingSprite();
    }
    
    public static void registerBuilding(int key, Unit observer)
    {
        // Key 0 is ignored and the first registration for a key is kept; a null observer registers
        // the player instead.
        if(key != 0 && registry.get(key) == null) {
            if(observer != null)
                registry.put(key, observer);
            else
                registry.put(key, Resources.player);
        }
    }

    public void resetTarget(int mode) {
        pendingMode = (byte) mode;
        attackTarget = null;
        defaultTarget = null;
    }

    public boolean canUpgrade() {
        // Upgrading is possible only when upgradeTable has at least one key, and that key count is
        // also the slot maximum.
        return upgradeTable.keys.length > 0;
    }

    public int getMaxSlots() {
        return upgradeTable.keys.length;
    }

    public int getLevelIndex(int level) {
        return level;
    }

    public void selectSlot(int code, boolean selected) {
        selectedSlot = (short) (selected ? code : -1);
    }
}
