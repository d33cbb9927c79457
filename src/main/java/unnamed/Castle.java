package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The player's own unit. It also holds static state for floating messages, move queues and
 * building observers.
 */
public class Castle extends Unit 
{
    public static int flags2;
    public static short bonusCount;
    public static volatile boolean isWaiting;
    public static volatile boolean stopRequested;
    public static boolean isLocked;
    public static boolean isEnabled;
    public static volatile boolean isProcessing;
    public static boolean isHidden;

    public static int waitTimer;
        
    public static int[] upgradeCosts;
    public static short selectedSlot = -1;
    public short queuedSlot;        
    
    public static IntMap registry;
    public static Entity pendingTarget;
    public static int pageCount;
    public static int total;
    public static int remaining;
    public static Vector messages;
    public static Vector messageTimers;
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
    public int lastTileX;
    public int lastTileY;
    public Entity attackTarget;
    public Entity defaultTarget;
    public Vector pendingUpgrades = new Vector();
    public LevelTable upgradeTable = new LevelTable();

    public Vector actionQueue;
    public int totalSteps;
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

    public Castle(int id, int type, byte keyCode, int x, int y, int range, int progress, String name) 
    {
        super(id, type, keyCode, x, y, range, progress, name);
        totalSteps = 0;
        pendingIndex = 0;
        queuedSlot = 0;
        // mode 1 and palette colour 3 are set after the super constructor, so they replace
        // whatever it assigned.
        Allocation.flushPendingImages();
        entityType = 1;
        textColor = GameStrings.colorPalette[3];
    }

    /**
     * When flag is false, a text already queued is not added again. messages and messageTimers are
     * parallel lists and must stay index-aligned.
     */
    public static void addMessage(String s, boolean flag) 
    {
        if(!flag)
            for(int i = 0; i < messages.size(); i++)
                if(((String)messages.elementAt(i)).equals(s))
                    return;

        messages.addElement(s);
        messageTimers.addElement(new IntValue(0));
    }

    public void paint(Graphics g) 
    {
        int num = messages.size();
        if(num > 0) 
        {
            int dx = World.getInstance().toScreenX(tileX);
            int dy = World.getInstance().toScreenY(tileY);
            int cliph = 0;
            GraphicsUtil.saveClip(g);
            int cw = 100;
            int ch = 80;
            int yOffset = 20;
            // The clip is a box 200 wide and 80 tall, centred above the unit. Messages scroll
            // upward inside it.
            g.setClip(dx - cw, dy - yOffset - ch, cw << 1, ch);
            for(int i = 0; i < num; i++) 
            {
                String message = ((String)messages.elementAt(i));
                IntValue timer = (IntValue)messageTimers.elementAt(i);
                int iColor = 3;
                try{
                    // A leading digit selects the palette colour. A message without one keeps
                    // colour 3.
                    iColor = Integer.parseInt(message.substring(0, 1));
                }catch(Exception e){}
                int time = timer.getIntValue();

                //free remaining height
                int range = ch + GameStrings.fontHeight * 2 - time;

                // A message only advances once the one before it has risen more than two font
                // heights. A message not yet started then stops the loop, so messages leave one
                // after another.
                if(cliph == 0 || cliph > 2 * GameStrings.fontHeight) 
                {
                    //add to top position
                    int n = num;
                    n = (n > 14) ? 14 : n;                      
                    // Longer queues move faster. With a font height of 12, time 0 and 3 messages,
                    // the step is 104 / 11 = 9. At 14 or more messages the divisor is 1.
                    int weight = (n > 5) ? (n - 4) : 0;
                    timer.value += range / (11 - weight) + (range % 2);
                } 
                else if(time == 0) 
                    break;

                time = timer.getIntValue();

                GraphicsUtil.drawShadowText(g, message, dx - (GameStrings.baseFont.stringWidth(message) >> 1),
                                             dy - time - yOffset, GameStrings.colorPalette[iColor],
                                             0);
                cliph = time;
                //check if it's entirely hidden
                if(time > ch + GameStrings.fontHeight) 
                {
                    messages.removeElement(message);
                    messageTimers.removeElement(timer);
                    num--;
                    i--;
                }
            }
            GraphicsUtil.restoreClip(g);
        }
        super.paint(g);
    }
    
    protected void drawLabel(Graphics g, String key, int dx, int dy)
    {
        if (shadowMode == 0)
            GraphicsUtil.drawShadowText(g, key, dx, dy, textColor, 0);
        else
             //alternate colors for castles
            GraphicsUtil.drawShadowText(g, key, dx, dy, textColor,
                                        GameStrings.colorPair[(shadowMode - 1) %
                                        GameStrings.colorPair.length]);
    }
    

    public void refreshState() 
    {
        setCachedIcon(getId(), -2, priority, layer);
    }

    public boolean onTouch(Graphics g, int dx, int dy, int cx, int cy) 
    {
        return false;
    }

    public void updateHealthBar(int i, int j) 
    {
        super.updateHealthBar(i, j);
        GameScreen2.getInstance().onResume();
    }

    public boolean updatePosition(boolean flag) 
    {
        // Without flag this only reports a change. With flag it also records the current tile as
        // seen.
        if(lastTileX == priority && lastTileY == layer)
            return false;
        if(flag) 
        {
            lastTileX = priority;
            lastTileY = layer;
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
    
    protected String buildLinkText(Unit unit, Graphics g, int dx, int dy) 
    {
        // Draws text such as "3/9", right-aligned so it ends at dx.
        StringBuffer sb = GraphicsUtil.appendLong((StringBuffer) null, (long) Resources.party.size());
        GraphicsUtil.appendString(sb, "/");
        GraphicsUtil.appendLong(sb, 9L);
        GraphicsUtil.drawText(g, sb.toString(), dx - GameStrings.baseFont.stringWidth(sb.toString()),
                                dy , textColor);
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
        return getEffectValue(22);
    }

    public String getTitle() 
    {
        return getStringValue(38);
    }

    public int getLevel() 
    {
        return getEffectValue(5);
    }

    public byte getKind() 
    {
        // The byte stat is divided by 10, for example 47 gives 4.
        return (byte)(getEffectValue(6) / 10);
    }

    public int getCode() 
    {
        return getIntValue(3);
    }

    public int getStatusFlags() 
    {
        return getIntValue(33);
    }

    protected void onHit(int i) 
    {
        ((Value)items.elementAt(33)).setValue(i);
    }
    
    /**
     * Returns false whenever super does. Otherwise it shows message 12 on request and returns
     * true. Callers in this class treat true as refusing the action.
     */
    public boolean isDead(boolean showMessage) 
    {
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
        GameScreen2.getInstance().showChoices((String) null, (String[]) null);
        // The flag is cleared before loadTile, so the tile load runs only once per offset.
        if(hasOffset) 
        {
            hasOffset = false;
            SessionManager.loadTile(0, false, this);
        }
    }

    public int getCount() 
    {
        return getEffectValue(39);
    }

    public String getSubtitle() 
    {
        return getStringValue(42);
    }

    public int getHealth() 
    {
        return getIntValue(10);
    }

    public void setHealth(int i) 
    {
        ((Value)items.elementAt(10)).setValue(i);
        GameScreen2.getInstance().refreshSlots();
    }

    public int getMaxHealth() 
    {
        return getIntValue(11);
    }

    public void setMaxHealth(int i) 
    {
        ((Value)items.elementAt(11)).setValue(i);
        GameScreen2.getInstance().refreshSlots();
    }

    public int getMana() 
    {
        return getIntValue(12);
    }

    public void setMana(int i) 
    {
        ((Value)items.elementAt(12)).setValue(i);
        GameScreen2.getInstance().refreshSlots();
    }

    public int getMaxMana() 
    {
        return getIntValue(13);
    }

    public void setMaxMana(int i) 
    {
        ((Value)items.elementAt(13)).setValue(i);
        GameScreen2.getInstance().refreshSlots();
    }

    public int getMinDamage() 
    {
        return getShortValue(45);
    }

    public int getMaxDamage() 
    {
        return getShortValue(46);
    }

    public short getPopulation() 
    {
        return getShortValue(14);
    }

    public void setPopulation(int i) 
    {
        ((Value)items.elementAt(14)).setValue(i);
        GameScreen2.getInstance().refreshSlots();
    }

    public int getOrder() 
    {
        return getIntValue(44);
    }

    public byte getStateValue() 
    {
        return (byte)1;
    }

    public void onUpdate() {}

    public void onStateChanged() 
    {
        setTextColor(GameStrings.colorPalette[3]);
    }
    
    public void placeAt(int matchId, int position)
    {
        super.placeAt(matchId, position);
        World.getInstance().centerOn(tileX, tileY, true);
    }
    
    public boolean tryBuild(int keyStatus) 
    {
        if(keyStatus == 0) 
            return false;
        if(GraphicsUtil.isArrowKey(keyStatus) &&
            (isDead(true) ||
            hasFlag(4)))
            return false;

        short r = getRangeValue();
        return tryMoveBy(keyStatus, true, true, r, r);
    }

    public static void setFlag2(int i, boolean flag) {
        if(flag)
            flags2 |= i;
        else
            flags2 &= ~i;
    }

    public void moveTowards(int x, int y, boolean useLinks) {
        byte n = direction;
        GameEvent next = new GameEvent(x, y);
        // A blocked target is replaced by the last path point that is not blocked. If no path is
        // found, the blocked target is kept.
        if(World.getInstance().isBlocked(n, x, y)) {
            Vector v = PathFinder.getInstance().findPath((byte)2, new GameEvent(priority, layer), next, 0x1000);
            if(v != null) 
                while(v.size() > 0 && World.getInstance().isBlocked(n, next.x, next.y)) {
                next = (GameEvent)v.lastElement();
                v.removeElement(next);
             }
        }
        if(useLinks && Resources.rowList != null && Resources.rowList.size() > 0) 
        {
            Value r0[] = null;
            int sz = Resources.rowList.size();
            for(int i = 0; i < sz; i++) {
                r0 = (Value[])Resources.rowList.elementAt(i);
                if(r0[7].getIntValue() != 0)
                    continue;
                ByteValue f0 = (ByteValue)r0[3];
                ByteValue f1 = (ByteValue)r0[4];
                // Only rows with column 7 equal to 0 count. A target within 2 tiles of a row on
                // both axes snaps to that row's point. Only the first matching row is used, and
                // column 5 equal to 0 also triggers action 1 on the row's item.
                if(Math.abs(((int)(f0.value)) - next.x) < 3 &&
                    Math.abs(((int)(f1.value)) - next.y) < 3) {
                    next.x = f0.value;
                    next.y = f1.value;
                    if(r0[5].getIntValue() == 0) {
                        Creature target = Resources.findItemById(r0[0].getIntValue());
                        if(target != null)
                            setAction(1, (Entity) target, (Value[]) null);
                    }
                    break;
                }
            }

        }
        recordMove(World.getInstance().currentTile, next.x, next.y);
    }

    public boolean recordMove(int dstGrid, int dstX, int dstY) 
    {
        boolean success = false;
        int srcGrid = World.getInstance().currentTile;

        if(!isDead(true)) 
        {
            if(isWaiting)
                ScreenManager.showToast(GameStrings.messages[594]);
            else 
            {
                // Grids are split into sections of 100, so grids 1203 and 1215 are both in section
                // 12. totalSteps keeps the step count that the progress bar uses.
                if(srcGrid / 100 == dstGrid / 100)
                {
                    // move to tile in same section
                    totalSteps = super.planPath((byte)dstX, (byte)dstY, (byte)-1);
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
     * Each queue entry is {grid, x, y, flag}. An empty queue is set to null. If no route results,
     * the whole queue is dropped.
     */
    public void startNextAction() 
    {
        if(actionQueue == null)
            return;

        int length = actionQueue.size();
        if(length == 0) 
            {
            actionQueue = null;
            return;
        }
        Value record[] = (Value[])actionQueue.elementAt(0);
        recordMove(record[0].getIntValue(), record[1].getIntValue(), record[2].getIntValue());

        if(path == null) 
        {
            ScreenManager.showToast(GameStrings.messages[77]);
            actionQueue = null;
        } 
        else {
            pendingAction = record;
            actionQueue.removeElementAt(0);
            GameScreen2.getInstance().showGuide(true);
        }        
    }    

    /**
     * Returns true when the move is refused or is sent to the server for another section. A
     * bearing of 0 closes all screens except key 0, a positive bearing closes that screen, and a
     * negative bearing leaves the screens as they are.
     */
    public boolean requestMove(int mapId, int x, int y, int bearing) 
    {
        boolean currentTile = true;
        if(isDead(true))
            return true;

        if(mapId / 100 != World.getInstance().currentTile / 100) 
        {
            GameScreen.setLoadingState(true, false);
            ValueTable.getInstance().sendCommand(1145, new ByteValue((byte)0), new IntValue(mapId),
                                              new ByteValue((byte)x), new ByteValue((byte)y));
        } 
        else {
            currentTile = false;
            if(recordMove(mapId, x, y))
                GameScreen2.getInstance().showGuide(true);
        }
        if(bearing == 0) 
            ScreenManager.clearScreensExcept(0);
        else if(bearing > 0) 
            ScreenManager.closeScreenById(bearing);
        return currentTile;
    }

    protected void moveToTarget() 
    {
        followPath(-1);
    }

    public boolean followPath(int key) 
    {
        boolean active = false;
        if(isDead(false)) 
        {
            cancelPath(false);
            actionQueue = null;
            return false;
        }
        if(super.followPath(key)) 
        {
            updateProgressBar();
            active = true;
        }
        return active;
    }
    
    public void update() 
    {
        super.update();
        if(path != null)
            return;
        int n = 0;

        //reset action info
        totalSteps = 0;

        if(actionQueue != null)
            n = actionQueue.size();

        if(!isWaiting && n == 0) 
        {
            if(waitTimer <= 0 && GameScreen2.getInstance().isGuideShown())
                ScreenManager.showToast(GameStrings.messages[76]);
            GameScreen2.getInstance().showGuide(false);
        }

        isProcessing = false;

        // actively running
        if(n > 0) 
        {
            // On reaching the pending destination with flag 1, command 1145 with subcode 3 is
            // sent. In every other case the queue is dropped.
            if(pendingAction != null &&
                World.getInstance().currentTile / 100 == pendingAction[0].getIntValue() / 100 &&
                priority == pendingAction[1].getIntValue() &&
                layer == pendingAction[2].getIntValue()) 
            {
                if(pendingAction[3].getIntValue() == 1)
                {
                    Value record[] = (Value[])actionQueue.elementAt(0);
                    ValueTable.getInstance().sendCommand(1145, new ByteValue((byte)3),
                                                      (IntValue)record[0]);
                    GameScreen.setLoadingState(true, false);
                }
            } 
            else 
            {
                pendingAction = null;
                actionQueue = null;
            }
        } 
        else if(actionQueue != null && pendingIndex != 0) 
        {
            // pendingIndex and the queue are only cleared once the item is found, so a missing
            // item is retried on the next update.
            Creature unit = Resources.findItemById(pendingIndex);
            if(unit != null) 
            {
                if(unit.getHealth() > 0)
                    Resources.player.setAction(1, (Entity) unit, (Value[]) null);
                else
                    World.dispatch(unit, null);
                pendingIndex = 0;
                actionQueue = null;
            }
        }
    }

    public boolean cancelPath(boolean full)
    {
        boolean active = super.cancelPath(full);
        if(!active)
            return false;
        totalSteps = 0;
        action = 0;
        pendingAction = null;
        // Only a full reset drops the queue; a partial reset keeps it.
        if(full)
        {
            if(GameScreen2.getInstance().isGuideShown())
                ScreenManager.showToast(GameStrings.messages[77]);
            actionQueue = null;
        }
        GameScreen2.getInstance().showGuide(false);
        isProcessing = false;
        return true;
    }

    public void updateProgressBar() 
    {
        ListElement cntrl = (ListElement)GameScreen2.getInstance().findWidget(3013);
        if(cntrl != null && cntrl.isVisible() && totalSteps > 0)
            //only if visible
           ((TextItem)cntrl.getItem(1)).progress = (totalSteps - path.size()) * 100 / totalSteps * 10;
    }

    public boolean isSelected() 
    {
        return true;
    }
    /**
     * Tier 6 never starts. Otherwise a start is allowed with an open popup when active, or when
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
        resetTarget(0);
        GameLogic.clearEffect(this);
    }
    
    public int getCounter(int toLevel) 
    {
        int upgradeCost;
        if(canUpgrade()) 
        {
            // Pending entries are encoded as slots * 10000 + level, so 3 slots at level 12 gives
            // 30012. Levels must stay below 10000. The cost is returned even when nothing is
            // queued, and -1 when canUpgrade fails.
            int slots = getMaxSlots() - upgradeTable.getReserved() - 1;
            int index = pendingUpgrades.size() - 1;
            for(int i = index; i >= 0; i--) 
            {
                int val = ((IntValue)pendingUpgrades.elementAt(i)).value;
                slots += upgradeTable.lookupKey(getLevelIndex(val % 10000)) - val / 10000;
            }
            if(slots < upgradeTable.lookupKey(getLevelIndex(toLevel)) &&
                !isDead(false))
                pendingUpgrades.addElement(new IntValue(slots * 10000 + toLevel));
            upgradeCost = getMaxTurns(toLevel);
        }
        else
            upgradeCost = -1;
        return upgradeCost;
    }
    
    /**
     * Checks run in this order. The first one that fails decides the result and shows its message
     * when active is set.
     */
    public boolean canAfford(Value[] val, boolean active) 
    {
        if(isDead(active))
            return false;
        if(hasFlag(4)) 
        {
            if(active)
                GameLogic.showMessage(GameStrings.messages[71]);
            return false;
        }

        else if(!GameLogic.checkNotLocked(val, active))
            return false;
        else if(!GameLogic.checkRequirement(this, val, active))
            return false;
        else if(!GameLogic.checkMapRestriction(queuedSlot, val, active))
            return false;
        return true;
    }

    public boolean canPlace(Value row[], boolean active)
    {
        if(!canAfford(row, active))
            return false;

        // Action type 5, or having no default target, skips the target and range checks.
        if(GameLogic.getActionType(row) == 5 || defaultTarget == null)
            return true;

         //check target entitlement                  
        if(!GameLogic.canPerformAction(row, defaultTarget, active))
            return false;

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
        if(buttonType < 0)
            selectSlot(buttonCode, true);
    }


    public boolean requestAction(Entity object, int itemId, int tx, int ty, Value equip[]) {
        if(equip == null) {
            // A missing equip row is looked up by itemId. If it is not in equipList, nothing is
            // placed.
            equip = Resources.findRowByKey(itemId, Resources.equipList);
            if(equip == null)
                return false;
        }
        return super.requestAction(object, itemId, tx, ty, equip);
    }

    protected Entity getPendingTarget() 
    {
        // Tier 5 forces targetState 1 and the attack target. Otherwise super's target is used only
        // if targetState is 2 after that call.
        if(action == 5) {
            pendingMode = 1;
            return attackTarget;
        }
        Entity o = super.getPendingTarget();
        if(pendingMode == 2)
            return o;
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
        // Key 0 is ignored and the first registration for a key wins. A null observer registers
        // the current player.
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
