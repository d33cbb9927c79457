/*
 * Models an object on the tile map: its pixel and tile position, an animation state with a facing,
 * a current action with arguments, a pending action, and timed lists of effects, popups and number
 * bubbles drawn above it. Each tick, update runs tickRecovery (death countdown and regeneration),
 * then tickEffectsAll (ageing the timed lists), then updateAi (the state machine that advances
 * queued animations and pending actions), while processAction drives the current action. Movement
 * runs from planPath and followPath through moveToward, tryMoveBy and tryMoveInternal down to
 * tryMoveOffset and tryMoveTo, which commit the new tile and enter walking state 1. Stat accessors
 * return defaults for subclasses to override, and the static selection, icon cache and pendingMode
 * are shared by every entity.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for map entities.
 *
 * Entities combine animation state (sprite, facing, state), grid position
 * (pixelX, pixelY, tileCol, tileRow), stat accessors overridden by subclasses,
 * path following, a pending action and floating effects drawn above them.
 */
public class Entity extends Sprite2 {

    /**
     * Compared by getSelectedId, drawSelectionRing and getDirection, so two entities with the same
     * id are treated as the same one.
     */
    public int id;
    /**
     * Layer passed to World.isBlocked and PathFinder.findPath; setAction raises it into the 100s
     * for action 6, so block and path checks use the raised value until resetAction removes it.
     */
    public byte collisionLayer;
    public String name = "";
    /**
     * Pixel position in world space; syncPosition sets it from the tile centre, and tryMoveOffset
     * shifts it before tryMoveTo derives the tile from it by division.
     */
    public int pixelX;
    public int pixelY;
    /** Facing direction index. */
    public byte facing;
    /** Facing applied when the entity next returns to state 0. */
    public byte pendingFacing = -1;
    /**
     * Each typed getter below casts the element at its index to its own value class, so the
     * element at an index must match the getter used to read it.
     */
    public Vector items = new Vector();
    public Sprite sprite;
    /** Current animation state index. */
    public int state = -1;
    /** Text color shadow mode. 0=no shadow, 1+=color pair index. */
    public static int shadowMode = 0;
    public static byte defaultFlag = 1;
    /**
     * Colour for name labels; drawColoredName can overwrite it from a leading digit of the name.
     */
    public int textColor = GameStrings.colorPalette[0];
    /** Target tile X for movement destination. */
    public byte targetX;
    /** Target tile Y for movement destination. */
    public byte targetY;
    /** Computed movement path waypoints. */
    public Vector path = null;
    public byte spare = 0;
    /** Current movement direction code. */
    public byte moveCode = 0;
    /**
     * Effects found by findEffect and removeEffect and drawn each frame by drawEffects.
     */
    public ParticleSystem spriteList;
    /**
     * Bit set written by setFlag and read by hasFlag: bit 4 restricts setState and stops key
     * movement, and bit 128 together with state value 0 makes isVisible false.
     */
    private short flags = 0;
    /** Pending action data: type, state, source, sprite and arguments. */
    private Vector pending = new Vector();
    /** Countdown before the dead flag is applied. */
    public byte delay = 0;
    /** Active damage text popups above entity. */
    private Vector popups = new Vector();
    /** Active visual effects on entity. */
    public Vector effects = new Vector();
    /**
     * Maps an impact sprite's key to its motion array {x, y, key, speed, arrived}, which drawList
     * steps and tickList checks.
     */
    public IntMap animations = new IntMap();
    /**
     * Compared with 1, 8, 64 and 1024 in this class; type 1 entities are cast to Castle and type
     * 64 to Unit, so those values require those subclasses.
     */
    public int entityType;
    public LevelTable skillTable = new LevelTable();
    /**
     * IntValue entries read by advanceAction: the value modulo 10000 is the state to enter and the
     * value divided by 10000 goes to sprite.start; for example 30021 enters state 21 and starts
     * with 3.
     */
    public Vector actionQueue = new Vector();
    /** Floating number displays. */
    private Vector bubbles = new Vector();
    /**
     * Object arrays whose element 7, when not null, is a Sprite painted by drawOverlays.
     */
    public Vector overlays = new Vector();

    /** Currently selected/highlighted entity. */
    public static Entity selected = null;
    /**
     * One sprite shared by all entities for the selection ring; drawSelectionRing advances it only
     * for the selected entity.
     */
    private static Sprite hoverSprite = Sprite.loadDefault(2240000, 0);
    protected static Allocation nameColor = new Allocation(11001000);
    public static Allocation shadowSprite = new Allocation(2250000);
    public static boolean showHover = false;
    /**
     * Pixel step per move used by moveToward when no distance is given; tryMoveBy clamps it to one
     * tile.
     */
    public short range = 6;
    /**
     * 1 by default; updateSlotState sets 0 when the entity's order is in the player's slot list or
     * when it is on another team.
     */
    private byte stateValue = 1;
    /** Team number; 0 when not in a team. */
    public byte team = 0;
    /**
     * 0 means no action; resetAction and processAction handle 1, 3, 4, 5, 6 and 7, and args holds
     * the arguments of the current one.
     */
    public int action = 0;
    public Value[] args = null;
    public Entity target = null;
    public static Hashtable iconCache = new Hashtable();
    /**
     * Shared by all entities and written by getPendingTarget, 2 when the entity has a pending
     * action and 3 when not; processPending reads it right after that call.
     */
    protected static byte pendingMode = 0;

    /**
     * Picks and configures the sprite from spriteId, whose hundred-thousands part selects the
     * branch; kinds 1 and 2 start idle and kind 3 starts in state 1. An id matching no branch
     * leaves sprite null, and the sprite-guarded methods then do nothing.
     */
    public Entity(int col, int row, byte facing, int spriteId, int level, int color) {
        this.spriteList = new ParticleSystem();
        this.x = 1;
        this.y = 1;
        this.tileCol = (byte) col;
        this.tileRow = (byte) row;
        this.facing = facing;
        // For example spriteId 130000 gives kind 1, subId 3 and category id 13, which getCategory
        // maps to 200000.
        int kind = spriteId / 100000;
        if (kind == 1 || kind == 2) {
            int subId = spriteId / 10000 % 10;
            this.sprite = Sprite.loadDefault(getCategory(spriteId / 10000), 1);
            Sprite.scaleSlots(this.sprite, kind, subId);
            idle();
        } else if (kind == 4 || kind == 3) {
            // For example spriteId 312345 gives kind 3 and subId 12345 / 100 * 10000 = 1230000.
            int subId = spriteId % 100000 / 100 * 10000;
            if (kind == 3) {
                this.sprite = Sprite.loadDefault(subId, 1);
            } else {
                this.sprite = Sprite.loadDefault(subId, 0);
            }
            // loadDefault may return null here, so setState is only reached when a sprite exists.
            if (this.sprite != null) {
                if (kind == 3) {
                    setState(1, 0);
                }
            }
        } else if (kind == 7) {
            this.sprite = Sprite.loadSprite(spriteId, "", 2);
        } else if (kind == 8) {
            this.sprite = Dispatcher.loadSprite(spriteId, true, null);
        } else if (spriteId == 2010000 || spriteId == 1110000) {
            this.sprite = Sprite.loadDefault(spriteId, 0);
            this.sprite.setSequence(0, 0);
        }
    }

    /**
     * Undoes the previous action with resetAction(-1) before storing the new one, so an earlier
     * action 6 loses its layer offset and an earlier walking action has its path cancelled.
     */
    public void setAction(int action, Entity target, Value[] args) {
        resetAction(-1);
        this.action = action;
        this.target = target;
        this.args = args;
        // Action 6 moves the collision layer into the 100s; for example, 3 becomes 103. resetAction
        // undoes this with collisionLayer % 100.
        if (this.action == 6)
            this.collisionLayer = (byte) (100 + this.collisionLayer % 100);
    }

    /**
     * With filter -1 the current action is reset whatever it is; any other filter resets only when
     * it equals the current action, as processPending does with 5. Each action undoes its own side
     * effect before action, target and args are cleared.
     */
    public void resetAction(int filter) {
        if (filter != -1 && filter != action)
            return;
        switch (action) {
            case 1:
            case 3:
            case 4:
            case 7:
                cancelPath(false);
                break;
            case 5:
                // A type 1 entity in action 5 returns to idle only when it holds a state equal to
                // args[15], so action 5 arguments need at least 16 entries here.
                if (this.entityType == 1 && isMoveState(state) && state == args[15].getIntValue())
                    setState(0, -1);
                break;
            case 6:
                collisionLayer %= 100;
                break;
        }
        action = 0;
        target = null;
        args = null;
    }

    public Value[] getArgs(int action) {
        if (this.action == action)
            return args;
        return null;
    }

    /**
     * Gives the distance in tiles at which planPath and canReach treat the target as reached:
     * action 1 uses GameLogic.getRange or 2, action 3 uses args[0] or 1, and any other action 0,
     * meaning the exact tile.
     */
    public int getMoveRange() {
        switch (action) {
            case 1:
                if (this.args != null)
                    return GameLogic.getRange(this.args);
                return 2;
            case 3:
                if (this.args != null)
                    return this.args[0].getIntValue();
                return 1;
        }
        return 0;
    }

    /**
     * Fails for a null or off-scene target, for a hidden target when the source has type 1, and,
     * with checkState, for a target in state 4.
     */
    public static boolean canInteract(Entity source, Entity target, boolean checkState) {
        if (target == null || !target.isInScene())
            return false;
        if (source.entityType == 1 && !target.isVisible())
            return false;
        if (checkState) {
            if (target.isInState(4))
                return false;
        }
        return true;
    }

    /**
     * Linear search of the world's visible list, so its cost grows with the number of visible
     * entities.
     */
    public boolean isInScene() {
        return World.getInstance().visibleList.contains(this);
    }

    /**
     * Refreshes the screen slots and status icon on every call, even when the same entity is
     * selected again.
     */
    public static void setSelected(Entity entity) {
        selected = entity;
        GameScreen2.getInstance().refreshSlots();
        GameScreen2.getInstance().updateStatusIcon();
    }

    public static Entity getSelected() {
        return selected;
    }

    /**
     * Returns -1 when nothing is selected.
     */
    public static int getSelectedId() {
        if (selected != null)
            return selected.getId();
        return -1;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The stat accessors from here on return fixed defaults and their setters do nothing;
     * subclasses that keep real stats override them, and restoreHealth, restoreMana, isDead and
     * tickRecovery work only through these methods.
     */
    public int getLevel() {
        return 0;
    }

    public byte getKind() {
        return -1;
    }

    public int getCode() {
        return 0;
    }

    public int getHealth() {
        return 0;
    }

    public void setHealth(int health) {
    }

    public int getMaxHealth() {
        return 0;
    }

    public void setMaxHealth(int maxHealth) {
    }

    public int getMana() {
        return 0;
    }

    public void setMana(int mana) {
    }

    public int getMaxMana() {
        return 0;
    }

    public void setMaxMana(int maxMana) {
    }

    public int getHealthRegen() {
        return 0;
    }

    public int getManaRegen() {
        return 0;
    }

    /**
     * Adds maxDelta to the current maximum, keeps the current health when health is negative, and
     * starts death when health is 0, the entity is alive and no death delay runs. For example,
     * maximum 50, maxDelta 10 and health 80 give maximum 60 and health clamped to 60.
     */
    public void restoreHealth(int maxDelta, int health, int deathDelay) {
        int maxHealth = getMaxHealth() + maxDelta;

        if (health < 0) {
            health = getHealth();
        } else if (health == 0 && !isDead(false) && delay <= 0) {
            // Entity died — brief delay before marking fully dead
            delay = (byte) deathDelay;
            // markDead acts only when delay is 0 or less, so deathDelay 0 marks death at once;
            // with deathDelay 3, tickRecovery counts down 2, 1, 0 and marks it on the third tick.
            markDead();
        }

        // A maximum of zero or less becomes 1, so the stored maximum is at least 1.
        if (maxHealth <= 0)
            maxHealth = 1;
        if (health > maxHealth)
            health = maxHealth;

        setHealth(health);
        setMaxHealth(maxHealth);
    }

    /**
     * Works like restoreHealth without the death check: a negative mana keeps the current value,
     * and the result is clamped to the new maximum, itself at least 1. For example, maximum 20,
     * maxDelta -5 and mana 18 give maximum 15 and mana 15.
     */
    public void restoreMana(int maxDelta, int mana) {
        int maxMana = getMaxMana() + maxDelta;

        if (mana < 0)
            mana = getMana();
        if (maxMana <= 0)
            maxMana = 1;
        if (mana > maxMana)
            mana = maxMana;

        setMana(mana);
        setMaxMana(maxMana);
    }

    public short getWeight() {
        return 0;
    }

    public void setWeight(int weight) {
    }

    public int getTier() {
        return 5;
    }

    public int getStatusFlags() {
        return 0;
    }

    public int getOrder() {
        return 0;
    }

    protected void setStatusFlags(int flags) {
    }

    /**
     * Dead means bit 32 is set in getStatusFlags; with the base getStatusFlags returning 0, a
     * plain Entity never reports dead.
     */
    public boolean isDead(boolean strict) {
        if ((getStatusFlags() & 32) != 0)
            return true;
        return false;
    }

    public byte getStateValue() {
        return stateValue;
    }

    public void setStateValue(int value) {
        stateValue = (byte) value;
    }

    /**
     * Sets the state value from the player's slot list, or from team
     * membership when both this entity and the current one have a team.
     */
    public void updateSlotState() {
        int order = getOrder();
        // Returns before any change when the slot list is empty or the order is 0, so
        // onStateChanged is not called in those cases.
        if (Castle.slotItems == null || Castle.slotItems.length == 0)
            return;
        if (order == 0)
            return;

        setStateValue(1);

        // Team membership on both sides decides first; only otherwise is the slot list searched.
        if (team != 0 && Resources.player.team != 0) {
            setStateValue(team == Resources.player.team ? 1 : 0);
        } else {

            // For example, slot items {4, 9} and order 9 give state value 0; order 5 leaves it at
            // 1.
            for (int i = 0; i < Castle.slotItems.length; i++) {
                if (Castle.slotItems[i] == order) {
                    setStateValue(0);
                    break;
                }
            }
        }

        onStateChanged();
    }

    public void onStateChanged() {
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getSlotIndex() {
        return -1;
    }

    /**
     * Used by the constructor for kinds 1 and 2 with the id spriteId / 10000; for example 22 gives
     * 300000 and 15 gives 100000.
     */
    public static int getCategory(int id) {
        switch (id) {
            case 13:
            case 14:
            case 24:
                return 200000;
            case 22:
            case 26:
                return 300000;
        }
        return 100000;
    }

    /**
     * Reacts to bit 32 of the status flags: the first branch runs when the bit becomes set, or
     * when it is set while the state is neither 3 nor 4, and the second when the bit is cleared.
     * Any other change returns without touching delay; both branches reset it to 0.
     */
    public void onFlagsChanged(int oldFlags, int newFlags) {
        if ((oldFlags & 32) == 0 && (newFlags & 32) != 0
                || (this.state != 3 && this.state != 4 && (newFlags & 32) != 0)) {
            // The action, path and queue are dropped and bit 4 cleared first so nothing left over
            // drives the entity after it enters state 3, from which updateAi moves on once the
            // sprite finishes.
            resetAction(-1);
            cancelPath(true);
            clearActions(true);
            setFlag(4, false);
            refreshHero();
            setState(3, -1);
        } else if ((oldFlags & 32) != 0 && (newFlags & 32) == 0) {
            setState(0, -1);
            // A type 1 entity that comes back also hides choices, refreshes the slots and shows
            // screen 1.
            if (this.entityType == 1) {
                GameScreen2.getInstance().hideChoices();
                GameScreen2.getInstance().refreshSlots();
                ScreenManager.showScreen(1);
            }
            setTargetState(false);
        } else {
            return;
        }
        this.delay = 0;
    }

    protected void refreshHero() {
        GameLogic.refreshOnTarget(Resources.player, getId());
    }

    /**
     * Sets bit 32 only once the death delay has run out, and calls onFlagsChanged itself so the
     * state change runs even when setStatusFlags stores nothing.
     */
    private void markDead() {
        if (this.delay <= 0) {
            int flags = getStatusFlags();
            setStatusFlags(flags | 32);
            onFlagsChanged(flags, flags | 32);
        }
    }

    /**
     * Returns true only when the new state or facing reached the sprite. Dead entities accept only
     * states 3 and 4; with flag 4, states other than 3, 2 and 9 become 2, or are refused while
     * already in 3, 2 or 9; state 1 is refused while a moving state plays. For example, with flag
     * 4 in state 0, a request for 1 enters 2.
     */
    public boolean setState(int newState, int newFacing) {
        if (isDead(false)) {
            if (newState != 3 && newState != 4)
                return false;
        } else if (hasFlag(4)) {
            if (newState != 3 && newState != 2 && newState != 9) {
                if (this.state == 3 || this.state == 2 || this.state == 9)
                    return false;
                newState = 2;
            }
        } else if (isMoving() && newState == 1) {
            return false;
        }
        // pendingFacing is applied only on a return to state 0, and it is cleared so it applies
        // once; a negative value is clamped to facing 0.
        if (newState == 0 && this.pendingFacing != -1) {
            this.facing = this.pendingFacing;
            this.pendingFacing = -1;
            if (this.facing < 0)
                this.facing = 0;
        }
        // An unchanged state with no new facing changes nothing, which is why advanceAction sets
        // sprite flag 1 itself before repeating a state.
        if (this.state == newState && (newFacing == -1 || this.facing == newFacing))
            return false;
        if (newFacing != -1) {
            this.facing = (byte) newFacing;
        }
        // State and facing are stored before the null sprite check, so they change even when false
        // is returned for a missing sprite.
        int prev = this.state;
        this.state = newState;
        if (this.sprite == null)
            return false;
        // A facing change within the same state keeps the current animation frame; a real state
        // change goes through setSpriteAnim and sets sprite flag 1.
        if (prev == this.state) {
            this.sprite.setSequenceKeepFrame(getSpriteCode(newState));
        } else {
            setSpriteAnim(getSpriteCode(newState));
            this.sprite.setFlag(1, true);
        }
        return true;
    }

    /**
     * Gives 0 for a target with larger pixelY, 2 for smaller, 1 for larger pixelX and 3 for
     * smaller, by the larger distance with ties going horizontal; -1 for the same id or two nulls,
     * 0 on the same pixel, and the known side's facing when the other is null. For example, source
     * (10, 10) and target (40, 20) give 1.
     */
    public static int getDirection(Entity source, Entity target) {
        if (source == null) {
            if (target != null)
                return target.facing;
            return -1;
        }
        if (target != null) {
            if (source.getId() == target.getId())
                return -1;
            int diffX = Math.abs(source.pixelX - target.pixelX);
            int diffY = Math.abs(source.pixelY - target.pixelY);
            if (diffX == 0 && diffY == 0)
                return 0;
            if (diffY <= diffX) {
                if (source.pixelX < target.pixelX)
                    return 1;
                return 3;
            }
            if (source.pixelY < target.pixelY)
                return 0;
            return 2;
        }
        return source.facing;
    }

    private void refreshSprite() {
        if (this.sprite != null)
            setSpriteAnim(getSpriteCode(this.state));
    }

    public void setSpriteFrame(int frame) {
        if (this.sprite != null)
            this.sprite.setSequence(frame, 0);
    }

    public void setSpriteAnim(int animIndex) {
        if (this.sprite != null)
            this.sprite.setSequence(animIndex, 0);
    }

    public boolean isInState(int state) {
        return this.state == state;
    }

    /**
     * Asks Dispatcher for the sequence of the base state in the current facing, so one state plays
     * a different sequence per direction.
     */
    public int getSpriteCode(int state) {
        return Dispatcher.facingSequence(toBaseState(state), this.facing, this.sprite);
    }

    /**
     * Drops the thousands part and maps 11 to 1; for example 1011 and 11 both give 1, and 1023
     * gives 23.
     */
    public static int toBaseState(int state) {
        int baseState = state % 1000;
        if (baseState == 11)
            baseState = 1;
        return baseState;
    }

    public boolean idle() {
        return setState(0, -1);
    }

    /**
     * Sets the tile first, then moves the pixel position to that tile's centre.
     */
    public void placeAt(int col, int row) {
        this.tileCol = (byte) col;
        this.tileRow = (byte) row;
        syncPosition();
    }

    /**
     * The cell centre is narrowed to short before being stored, and the world is told of the new
     * position through updateEntity.
     */
    public void syncPosition() {
        GameEvent screenPos = World.getInstance().getCellCenter(this.tileCol, this.tileRow);
        this.pixelX = (short) screenPos.x;
        this.pixelY = (short) screenPos.y;
        screenPos = null;
        World.getInstance().updateEntity(this, false);
    }

    /**
     * An index past the end gives 0 instead of failing; the element there must be a ByteValue.
     */
    public byte getByteValue(int index) {
        if (index < items.size())
            return ((ByteValue) items.elementAt(index)).value;
        return 0;
    }

    /**
     * Same bounds rule, but the element must be a ShortItem.
     */
    public short getShortValue(int index) {
        if (index < items.size())
            return ((ShortItem) items.elementAt(index)).value;
        return 0;
    }

    /**
     * Same bounds rule, but the element must be an IntValue.
     */
    public int getIntValue(int index) {
        if (index < items.size())
            return ((IntValue) items.elementAt(index)).value;
        return 0;
    }

    /**
     * Same bounds rule with null past the end; the element must be a StringValue.
     */
    public String getStringValue(int index) {
        if (index < items.size())
            return ((StringValue) items.elementAt(index)).getText();
        return null;
    }

    /**
     * The draw point is the screen position of pixelX and pixelY raised by the tile height of the
     * entity's cell; body and effects are drawn there.
     */
    public void draw(Graphics g) {
        int drawX = World.getInstance().toScreenX(this.pixelX);
        int drawY = World.getInstance().toScreenY(this.pixelY)
                - World.getInstance().getTileHeight(this.tileCol, this.tileRow);

        drawBody(g, drawX, drawY);
        drawEffects(g, drawX, drawY);

        // Type 1024 entities also get a name in palette colour 6, placed 60 pixels plus one font
        // height above that point; a leading digit in the name then overrides the colour in
        // drawColoredName.
        if (this.entityType == 1024) {
            this.textColor = GameStrings.colorPalette[6];
            drawColoredName(g, drawX, drawY - 60 - GameStrings.fontHeight);
        }
    }

    /**
     * Stores the current tile with sprite index -1 in the shared icon cache; tryMoveOffset calls
     * it after every successful step.
     */
    public void refreshCache() {
        setCachedIcon(getId(), -1, this.tileCol, this.tileRow);
    }

    /**
     * Entries are keyed by the id as a string and reused rather than replaced; positions are
     * stored doubled, so column 7 is stored as 14.
     */
    public static void setCachedIcon(int entityId, int spriteIndex, int col, int row) {
        Value[] cachedProps = (Value[]) iconCache.get("" + entityId);
        if (cachedProps == null) {
            cachedProps = new Value[3];
            cachedProps[0] = new IntValue(spriteIndex);
            cachedProps[1] = new IntValue(col * 2);
            cachedProps[2] = new IntValue(row * 2);
            iconCache.put("" + entityId, cachedProps);
        } else {
            cachedProps[0].setValue(spriteIndex);
            cachedProps[1].setValue(col * 2);
            cachedProps[2].setValue(row * 2);
        }
    }

    /**
     * When no effect matches, findEffect passes on null and no effect is removed.
     */
    public boolean removeEffect(int effectId) {
        return this.spriteList.particles.removeElement(findEffect(effectId));
    }

    /**
     * Splits effectId into a sprite key and a sequence index: for example 12005 gives key 120000
     * and index 5, and the first effect with both is returned.
     */
    public Sprite findEffect(int effectId) {
        int category = effectId / 1000 * 10000;
        int index = effectId % 1000;
        for (int i = 0; i < this.spriteList.count(); i++) {
            Sprite effect = (Sprite) this.spriteList.particles.elementAt(i);
            if (effect.key == category && effect.sequenceIndex == index)
                return effect;
        }
        return null;
    }

    public void drawEffects(Graphics g, int screenX, int screenY) {
        this.spriteList.updateAndDraw(g, screenX, screenY, true);
    }

    /**
     * The selection ring is drawn before the sprite so that it sits beneath it.
     */
    protected void drawBody(Graphics g, int screenX, int screenY) {
        drawSelectionRing(g, screenX, screenY);
        if (this.sprite != null)
            this.sprite.paint(screenX, screenY, g);
    }

    /**
     * Only the selected entity draws the shared hover sprite, with sequence 0 when its state value
     * is 0 and 1 otherwise, advancing it by 100 per draw.
     */
    protected void drawSelectionRing(Graphics g, int screenX, int screenY) {
        if (getSelectedId() == getId()) {
            hoverSprite.setSequenceKeepFrame(getStateValue() == 0 ? 0 : 1);
            hoverSprite.paint(screenX, screenY, g);
            hoverSprite.update(100);
        }
    }

    /**
     * Fills name from getName when it is empty, centres the text on screenX, adds a box only for
     * the selected entity, and returns the left edge used.
     */
    public int drawNameLabel(Graphics g, int screenX, int screenY, int offsetY) {
        if (this.name.equals(""))
            this.name = getName();

        int textWidth = GameStrings.baseFont.stringWidth(this.name);
        int drawX = screenX - textWidth / 2;
        if (getSelectedId() == getId()) {
            drawNameBox(g, drawX, screenY);
        }
        drawLabel(g, this.name, drawX, screenY);
        return drawX;
    }

    /**
     * A nonzero shadowMode picks a shadow colour from colorPair by (shadowMode - 1) modulo its
     * length; for example with three pairs, modes 1 and 4 both use pair 0.
     */
    protected void drawLabel(Graphics g, String text, int x, int y) {
        if (shadowMode == 0) {
            GraphicsUtil.drawText(g, text, x, y, this.textColor);
        } else {
            GraphicsUtil.drawShadowText(g, text, x, y, this.textColor,
                    GameStrings.colorPair[(shadowMode - 1) % GameStrings.colorPair.length]);
        }
    }

    /**
     * Draws a centred, boxed name whose leading digit, when present, picks the palette colour and
     * is not shown.
     */
    private void drawColoredName(Graphics g, int screenX, int screenY) {
        if (this.name.equals(""))
            this.name = getName();

        int offset;
        String displayText = this.name;

        if (this.name.length() < 1)
            return;

        // A leading digit selects the palette color
        try {
            // For example "3Guard" is drawn as "Guard" in palette colour 3. A non-digit first
            // character, or a digit past the palette's end, throws inside the try, so the full
            // name is drawn in the unchanged colour.
            offset = Integer.parseInt(this.name.substring(0, 1));
            this.textColor = GameStrings.colorPalette[offset];
            displayText = this.name.substring(1, this.name.length());
        } catch (Exception e) {
        }

        offset = GameStrings.baseFont.stringWidth(displayText);
        int drawX = screenX - offset / 2;
        drawNameBox(g, drawX, screenY);

        if (shadowMode == 0) {
            GraphicsUtil.drawText(g, displayText, drawX, screenY, this.textColor);
        } else {
            GraphicsUtil.drawShadowText(g, displayText, drawX, screenY, this.textColor,
                    GameStrings.colorPair[(shadowMode - 1) % GameStrings.colorPair.length]);
        }
    }

    public void drawNameBox(Graphics g, int screenX, int screenY) {
        GraphicsUtil.drawWhiteFrame(g, screenX, screenY, GameStrings.baseFont.stringWidth(this.name),
                GameStrings.fontHeight);
    }

    /**
     * Draws only in debug mode and for a positive maximum, filling the bar by current over maximum
     * health; returns whether it drew.
     */
    public boolean drawHpBar(Graphics g, int x, int y, int width, int height) {
        int maxHp = getMaxHealth();
        if (maxHp <= 0 || !GameScreen2.debugMode)
            return false;
        GraphicsUtil.drawProgressBar(g, x, y, width, height,
                getHealth(), maxHp,
                GameStrings.colorPalette[2], 4079166, true);
        return true;
    }

    /**
     * Forwards the value to sprite.update; updateAi passes 100 for entities outside the visible
     * list so their sprite keeps advancing.
     */
    public void setAlpha(int alpha) {
        if (this.sprite != null)
            this.sprite.update(alpha);
    }

    /**
     * Between entities, draw order goes by pixelY and then pixelX; any other sprite uses the base
     * rule.
     */
    public boolean isBehind(Sprite2 other) {
        if (other instanceof Entity) {
            // For example, this returns true for another entity at pixelY 40 when this one is at
            // 50, and at equal pixelY when the other's pixelX is smaller.
            if (((Entity) other).pixelY < this.pixelY
                    || (((Entity) other).pixelY == this.pixelY && ((Entity) other).pixelX < this.pixelX))
                return true;
            return false;
        }
        return super.isBehind(other);
    }

    /**
     * Reads the hundred-thousands digit of the id: 2 gives side 0, any other digit 1, and a
     * negative id -1. For example 1234567 has digit 2 and gives 0.
     */
    public static byte getSideOf(int entityId) {
        if (entityId < 0)
            return -1;

        int digit = entityId / 100000 % 10;
        byte side = 1;
        if (digit == 2) {
            side = 0;
        }
        return side;
    }

    /**
     * Clamps each step to one tile so a single move cannot pass over a tile, since tryMoveTo
     * checks only the tile holding the new position; the world entry is updated only when the move
     * succeeded.
     */
    public boolean tryMoveBy(int keyCode, boolean clientSide, boolean followWhenBlocked, int stepX, int stepY) {
        World world = World.getInstance();

        if (stepX > World.tileWidth)
            stepX = World.tileWidth;
        if (stepY > World.tileHeight)
            stepY = World.tileHeight;

        boolean result = tryMoveInternal(keyCode, clientSide, followWhenBlocked, stepX, stepY);
        if (result)
            world.updateEntity(this, false);
        return result;
    }

    /**
     * Returns true for dead or flag-4 entities without moving, so callers treat them as handled.
     * Key indices 5, 4, 2 and 3 move by +y, -y, -x and +x and face 0, 2, 3 and 1, matching
     * getDirection; a blocked straight move slides through tryStep only when followWhenBlocked is
     * set.
     */
    public boolean tryMoveInternal(int keyCode, boolean clientSide, boolean followWhenBlocked, int stepX, int stepY) {
        if (isDead(false) || hasFlag(4))
            return true;
        if (keyCode == GameStrings.keyCodeMap[5]) {
            if (tryMoveOffset((byte) 0, clientSide, followWhenBlocked, 0, stepY))
                return true;
            if (followWhenBlocked)
                return tryStep(5, clientSide, stepX, stepY);
            return false;
        }
        if (keyCode == GameStrings.keyCodeMap[4]) {
            if (tryMoveOffset((byte) 2, clientSide, followWhenBlocked, 0, -stepY))
                return true;
            if (followWhenBlocked)
                return tryStep(4, clientSide, stepX, stepY);
            return false;
        }
        if (keyCode == GameStrings.keyCodeMap[2]) {
            if (tryMoveOffset((byte) 3, clientSide, followWhenBlocked, -stepX, 0))
                return true;
            if (followWhenBlocked)
                return tryStep(2, clientSide, stepX, stepY);
            return false;
        }
        if (keyCode == GameStrings.keyCodeMap[3]) {
            if (tryMoveOffset((byte) 1, clientSide, followWhenBlocked, stepX, 0))
                return true;
            if (followWhenBlocked)
                return tryStep(3, clientSide, stepX, stepY);
            return false;
        }
        // Diagonal codes: horizontal step first, then the vertical one
        if (keyCode == 10000) {
            // Code 10000 goes -x then -y, 10001 -x then +y, 10002 +x then -y, and 10003 +x then
            // +y. The vertical half passes followWhenBlocked false, so it neither slides nor
            // turns; once the horizontal half moved, the result is true whatever the vertical half
            // did.
            if (tryMoveOffset((byte) 3, clientSide, followWhenBlocked, -stepX, 0)) {
                tryMoveInternal(GameStrings.keyCodeMap[4], clientSide, false, 0, stepY);
            } else {
                return tryMoveInternal(GameStrings.keyCodeMap[4], clientSide, false, 0, stepY);
            }
            return true;
        }
        if (keyCode == 10001) {
            if (tryMoveOffset((byte) 3, clientSide, true, -stepX, 0)) {
                tryMoveInternal(GameStrings.keyCodeMap[5], clientSide, false, 0, stepY);
            } else {
                return tryMoveInternal(GameStrings.keyCodeMap[5], clientSide, false, 0, stepY);
            }
            return true;
        }
        if (keyCode == 10002) {
            if (tryMoveOffset((byte) 1, clientSide, true, stepX, 0)) {
                tryMoveInternal(GameStrings.keyCodeMap[4], clientSide, false, 0, stepY);
            } else {
                return tryMoveInternal(GameStrings.keyCodeMap[4], clientSide, false, 0, stepY);
            }
            return true;
        }
        if (keyCode == 10003) {
            if (tryMoveOffset((byte) 1, clientSide, true, stepX, 0)) {
                tryMoveInternal(GameStrings.keyCodeMap[5], clientSide, false, 0, stepY);
            } else {
                return tryMoveInternal(GameStrings.keyCodeMap[5], clientSide, false, 0, stepY);
            }
            return true;
        }
        return false;
    }

    /**
     * Slides around an obstacle for key index 2 to 5 by probing the two tiles diagonally ahead,
     * stepping sideways toward a free one and then retrying the original move. For example, for
     * index 2 (-x) it checks col-1, row-1: if free it steps with index 4 (-y), else if col-1,
     * row+1 is free it steps with index 5 (+y). Returns whether the sideways step worked, not the
     * retry.
     */
    private boolean tryStep(int moveCode, boolean clientSide, int stepX, int stepY) {
        int offX = moveCode == 2 || moveCode == 3 ? 1 : -1;
        int offY = moveCode == 4 || moveCode == 5 ? 1 : -1;
        int stepCol = moveCode == 2 ? -1 : moveCode == 3 ? 1 : -1;
        int stepRow = moveCode == 4 ? -1 : moveCode == 5 ? 1 : -1;
        boolean moved = false;

        if (World.getInstance().isBlocked(this.collisionLayer, this.tileCol + stepCol, this.tileRow + stepRow)) {
            if (!World.getInstance().isBlocked(this.collisionLayer, this.tileCol + offX * stepCol, this.tileRow + offY * stepRow)) {
                int anotherMoveCode = moveCode <= 3 ? 2 : 0;
                if (tryMoveInternal(GameStrings.keyCodeMap[3 + anotherMoveCode], clientSide, false, stepX, stepY)) {
                    moved = true;
                    tryMoveInternal(GameStrings.keyCodeMap[moveCode], clientSide, false, stepX, stepY);
                }
            }
        } else {
            int anotherMoveCode = moveCode <= 3 ? 2 : 0;
            if (tryMoveInternal(GameStrings.keyCodeMap[2 + anotherMoveCode], clientSide, false, stepX, stepY)) {
                moved = true;
                tryMoveInternal(GameStrings.keyCodeMap[moveCode], clientSide, false, stepX, stepY);
            }
        }
        return moved;
    }

    /**
     * Shifts the pixel position first so tryMoveTo can test the destination tile, then undoes the
     * shift when the move is refused; on success the camera is centred on the new point and the
     * icon cache updated.
     */
    private boolean tryMoveOffset(byte newFacing, boolean clientSide, boolean followWhenBlocked, int offsetX, int offsetY) {
        this.pixelX += offsetX;
        this.pixelY += offsetY;
        boolean moved = tryMoveTo(newFacing, followWhenBlocked);
        if (!moved) {
            this.pixelX -= offsetX;
            this.pixelY -= offsetY;
        } else {
            World.getInstance().centerOn(this.pixelX, this.pixelY, clientSide);
            refreshCache();
        }
        return moved;
    }


    private boolean tryMoveTo(byte newFacing, boolean followWhenBlocked) {
        // Converts the pixel position to tile indices; for example, pixelX 95 with a tile width of
        // 32 gives tile 2.
        int newCol = this.pixelX / World.tileWidth;
        int newRow = this.pixelY / World.tileHeight;
        // A move is accepted only when isBlocked returns false. Tiles
        // below index 1 are always refused.
        if (!World.getInstance().isBlocked(this.collisionLayer, newCol, newRow)) {
            if (newCol < 1 || newRow < 1)
                return false;
            // The tile is committed and walking state 1 entered here; the facing changes only with
            // followWhenBlocked, so the vertical half of a diagonal keeps the horizontal facing.
            this.tileCol = (byte) newCol;
            this.tileRow = (byte) newRow;
            setState(1, -1);
            if (followWhenBlocked && this.facing != newFacing) {
                this.facing = newFacing;
                refreshSprite();
            }
            return true;
        }
        return false;
    }

    public short getRangeValue() {
        return this.range;
    }

    public void setRangeValue(int value) {
        this.range = (short) value;
    }

    /**
     * Chooses one key from the signs of the column and row differences, diagonal when both differ,
     * stepping by range or by distance when it is not -1; on the same tile it returns with
     * moveCode -1. For example, from (5, 5) toward (7, 3) it uses 10002, +x then -y.
     */
    public void moveToward(int targetCol, int targetRow, boolean clientSide, int distance) {
        short step = getRangeValue();
        if (distance != -1)
            step = (short) distance;
        this.moveCode = -1;

        int keyCode = -1;

        if (this.tileCol < targetCol && this.tileRow < targetRow) {
            this.moveCode = 3;
            keyCode = 10003;
        } else if (this.tileCol > targetCol && this.tileRow > targetRow) {
            this.moveCode = 2;
            keyCode = 10000;
        } else if (this.tileCol > targetCol && this.tileRow < targetRow) {
            this.moveCode = 2;
            keyCode = 10001;
        } else if (this.tileCol < targetCol && this.tileRow > targetRow) {
            this.moveCode = 3;
            keyCode = 10002;
        } else if (this.tileCol == targetCol && this.tileRow < targetRow) {
            this.moveCode = 5;
            keyCode = GameStrings.keyCodeMap[this.moveCode];
        } else if (this.tileCol > targetCol && this.tileRow == targetRow) {
            this.moveCode = 2;
            keyCode = GameStrings.keyCodeMap[this.moveCode];
        } else if (this.tileCol == targetCol && this.tileRow > targetRow) {
            this.moveCode = 4;
            keyCode = GameStrings.keyCodeMap[this.moveCode];
        } else if (this.tileCol < targetCol && this.tileRow == targetRow) {
            this.moveCode = 3;
            keyCode = GameStrings.keyCodeMap[this.moveCode];
        } else {
            return;
        }

        // A failed step makes a non-client entity, or a type 1 entity in auto mode, jump to the
        // target tile; other client-side entities only refresh their world entry.
        if (this.moveCode > 0 && !tryMoveBy(keyCode, clientSide, true, step, step)) {
            if (clientSide) {
                if (this.entityType == 1 && Castle.autoMode)
                    placeAt(targetCol, targetRow);
                else
                    World.getInstance().updateEntity(this, false);
            } else {
                placeAt(targetCol, targetRow);
            }
        }
    }

    /**
     * Returns the number of waypoints left to walk, or 0 when there is nothing to walk. A path
     * already ending at the target is kept; otherwise PathFinder searches with a limit of 4096,
     * trailing waypoints within getMoveRange of the target are dropped, and the first waypoint is
     * removed.
     */
    public int planPath(byte targetX, byte targetY, byte direction) {
        if (this.tileCol == targetX && this.tileRow == targetY)
            return 0;

        boolean teleport = false;
        Ally ally = null;

        if (!World.getInstance().visibleList.contains(this)) {
            // An entity not in the scene only walks when the target tile is in view, the entity
            // is visible, and it can move.
            if (!World.getInstance().isInView(targetX, targetY, 0, 0) || !isVisible() || !canMove()) {
                teleport = true;
            }
        } else if (!canMove()) {
            teleport = true;
        }
        if (teleport) {
            placeAt(targetX, targetY);
            stopMoving();
            // A type 64 entity that jumped also hands itself to its linked ally through
            // onTargetSelected, but only when the ally exists, is not both in the scene and able
            // to move, has no action and lacks flag 2.
            if (this.entityType == 64) {
                ally = ((Unit) this).linkedUnit;
                if (ally == null
                        || (World.getInstance().visibleList.contains(ally) && ally.canMove())
                        || ally.action != 0
                        || ally.hasFlag(2))
                    ;
                else {
                    ally.onTargetSelected((Unit) this);
                }
            }
            return 0;
        }

        if (this.path != null && this.path.size() > 1) {
            GameEvent last = (GameEvent) this.path.lastElement();
            if (targetX == last.x && targetY == last.y)
                return this.path.size();
        }

        this.targetX = targetX;
        this.targetY = targetY;
        GameEvent start = new GameEvent(this.tileCol, this.tileRow);
        GameEvent goal = new GameEvent(this.targetX, this.targetY);
        this.path = PathFinder.getInstance().findPath(this.collisionLayer, start, goal, 4096);
        if (this.path != null && this.path.size() > 1) {
            int moveRange = getMoveRange();
            if (moveRange > 0) {
                // Drop trailing waypoints already within range of the target
                for (int i = this.path.size() - 1; i >= 0; i--) {
                    // For example, with range 2, target (10, 10) and path (6,10) to (10,10), the
                    // entries (10,10) and (9,10) are dropped and (8,10) stops the loop, leaving
                    // three; removing the first then returns 2.
                    GameEvent point = (GameEvent) this.path.elementAt(i);
                    if (Math.abs(point.x - targetX) >= moveRange || Math.abs(point.y - targetY) >= moveRange)
                        break;
                    this.path.removeElementAt(i);
                }
                // A type 1 entity already within range after trimming dispatches its target now
                // instead of walking.
                if (this.entityType == 1 && this.path.size() <= 1) {
                    Dispatcher.getInstance().dispatch(this.target);
                    this.path = null;
                    return 0;
                }
            }
            if (this.path.size() > 1) {
                this.path.removeElementAt(0);
                return this.path.size();
            }
            return 0;
        }

        clearPath();
        return 0;
    }

    protected void clearPath() {
        this.path = null;
    }

    /**
     * Drops the first waypoint once the entity stands on it and steps toward the next, returning
     * true while waypoints remain; an emptied path ends the walk with stopMoving and false, and a
     * null path gives false.
     */
    public boolean followPath(int distance) {
        if (this.path != null) {
            if (this.path.size() > 0) {
                GameEvent waypoint = (GameEvent) this.path.elementAt(0);
                if (this.tileCol == waypoint.x && this.tileRow == waypoint.y) {
                    this.path.removeElementAt(0);
                    if (this.path.size() > 0)
                        waypoint = (GameEvent) this.path.elementAt(0);
                }
                // When the last waypoint was just removed, waypoint still refers to it, so this is a
                // no-op move onto the current tile.
                moveToward(waypoint.x, waypoint.y, this.entityType == 1, distance);
                return true;
            }
            stopMoving();
            return false;
        }
        return false;
    }

    public void stopMoving() {
        idle();
        this.path = null;
    }

    /**
     * Empties and drops any path, idles an entity in walking state 1, and returns whether a path
     * existed.
     */
    public boolean cancelPath(boolean setIdle) {
        if (this.path != null) {
            this.path.removeAllElements();
            this.path = null;
            if (this.state == 1)
                idle();
            return true;
        }
        return false;
    }

    /**
     * A null target counts as reachable.
     */
    public boolean canReach(Entity target) {
        if (target != null)
            return canReachTile(target.tileCol, target.tileRow, getMoveRange());
        return true;
    }

    /**
     * Returns true when within range or when the walk has ended, and false while the entity is
     * still walking. A path whose end is out of range is discarded and replanned.
     */
    public boolean canReachTile(int targetCol, int targetRow, int range) {
        if (!World.isInRange(this.tileCol, this.tileRow, targetCol, targetRow, range)) {
            if (this.path != null && this.path.size() > 0) {
                GameEvent point = (GameEvent) this.path.lastElement();
                if (!World.isInRange(point.x, point.y, targetCol, targetRow, range)) {
                    this.path.removeAllElements();
                    this.path = null;
                }
            }
            if (this.path == null) {
                planPath((byte) targetCol, (byte) targetRow, this.facing);
                // No path and still out of range: the target cannot be reached, so the walk ends.
                if (this.path == null
                        && !World.isInRange(this.tileCol, this.tileRow, targetCol, targetRow, range)) {
                    resetAction(-1);
                    return false;
                }
            }
            return !followPath(-1);
        }
        return true;
    }

    /**
     * Runs the current action once per tick and clears it when done; returning early keeps the
     * action for the next tick.
     */
    public void processAction() {
        switch (this.action) {
            case 1:
            case 3:
                // Actions 1 and 3 end when the target cannot be interacted with, and wait while
                // canReach still walks toward it.
                if (canInteract(this, this.target, false)) {
                    if (!canReach(this.target))
                        return;
                    switch (this.action) {
                        case 1:
                            // Action 1 stays set only when dispatch succeeded and changed the
                            // action; otherwise it is reset below.
                            if (!Dispatcher.getInstance().dispatch(this.target)
                                    || this.action == 1)
                                break;
                            return;
                        case 3:
                            // Action 3 keeps running and only turns an idle or walking entity
                            // toward the target.
                            if (this.state == 0 || this.state == 1) {
                                setState(0, getDirection(this, this.target));
                            }
                            return;
                        default:
                            break;
                    }
                }
                break;
            case 4:
            case 7:
                // Actions 4 and 7 walk to tile (args[0], args[1]) with range 0; once there, action
                // 4 sends a command carrying args[2], and both set range to 2.
                if (!canReachTile(this.args[0].getIntValue(), this.args[1].getIntValue(), 0))
                    return;
                if (this.action == 4) {
                    ValueTable.getInstance().sendCommand(2032, new ShortItem((short) 0),
                            new ShortItem((short) 0), new IntValue(this.args[2].getIntValue()),
                            new ShortItem((short) 0), new ByteValue((byte) 0), new ByteValue((byte) 102),
                            new StringValue(""));
                }
                this.range = 2;
                break;
            case 5:
                // Action 5 is not advanced here; resetAction(5) in processPending or
                // resetAction(-1) ends it.
                return;
            case 6:
                if (this.args != null) {
                    // args[0] counts remaining steps: each tick takes one key move with args[1]
                    // and steps args[2] and args[3], and turns to facing args[5] when it is not
                    // -1; for example args[0] of 3 gives three ticks of movement.
                    if (this.args[0].getIntValue() > 0) {
                        this.args[0].setValue(this.args[0].getIntValue() - 1);
                        tryMoveInternal(this.args[1].getIntValue(), this.entityType == 1, true, this.args[2].getIntValue(), this.args[3].getIntValue());
                        World.getInstance().updateEntity(this, false);
                        if (this.entityType == 1)
                            ((Castle) this).updatePosition(true);
                        if (this.args[5].getIntValue() != -1)
                            setState(0, this.args[5].getIntValue());
                        return;
                    }
                    // After the last step the queued or pending action runs; when neither exists
                    // and no facing was given, the entity enters state args[4] facing its target.
                    if (!advanceAction() && this.args[5].getIntValue() == -1) {
                        setState(this.args[4].getIntValue(), getDirection(this, this.target));
                    }
                }
                break;
        }
        resetAction(-1);
    }

    /**
     * The death countdown and regeneration run first, so updateAi in the same tick already sees a
     * death just marked.
     */
    public void update() {
        tickRecovery();
        tickEffectsAll();
        updateAi();
    }

    /**
     * A running death delay is counted down instead of regenerating. Regeneration runs only while
     * the shared GameScreen2.timerPaused is true and not for type 8; a type 1 entity clears that
     * flag after its pass, so entities updated after it in the same tick do not regenerate.
     */
    private void tickRecovery() {
        if (this.delay > 0) {
            this.delay = (byte) (this.delay - 1);
            markDead();
        } else {
            if (this.entityType != 8 && GameScreen2.timerPaused) {
                if (!isDead(false)) {
                    int healthGain;
                    // The gains per pass are capped at the maximum by restoreHealth and
                    // restoreMana.
                    if ((healthGain = getHealthRegen()) > 0) {
                        // For example, health 45 of 50 with regen 10 asks for 55, which
                        // restoreHealth clamps to 50.
                        int health = getHealth();
                        if (health < getMaxHealth())
                            restoreHealth(0, health + healthGain, 0);
                    }
                    int manaGain;
                    if ((manaGain = getManaRegen()) > 0) {
                        int mana = getMana();
                        if (mana < getMaxMana())
                            restoreMana(0, mana + manaGain);
                    }
                }
                if (this.entityType == 1)
                    GameScreen2.timerPaused = false;
            }
        }
    }

    public void clearActions(boolean keepFirst) {
        this.actionQueue.removeAllElements();
    }

    /**
     * Empties every timed list and the action queue; a moving entity then runs its pending action
     * or, when none exists, returns to idle.
     */
    public void reset() {
        this.popups.removeAllElements();
        this.effects.removeAllElements();
        this.animations.clear();
        this.actionQueue.removeAllElements();
        this.bubbles.removeAllElements();
        if (isMoving() && !runQueued())
            setState(0, -1);
    }

    /**
     * Drives the animation states once per tick: moving states wait for the sprite and then take
     * the next queued entry or pending action, hold states check the pending target, and states 3
     * and 9 move on once their sprite stops.
     */
    public void updateAi() {
        if (!World.getInstance().visibleList.contains(this))
            setAlpha(100);
        if (isMoving()) {
            if (this.isSpriteBusy())
                return;
            if (!advanceAction())
                if ((getStatusFlags() & 0x20000) == 0) {
                    setState(0, -1);
                } else {
                    setState(getBaseCode(this.state), getDirection(this, getPendingTarget()));
                }
            return;
        }
        if (isMoveState(this.state)) {
            processPending();
            return;
        }
        int nextState = 3;
        switch (this.state) {
            case 3:
                if (isSpriteBusy())
                    return;
                // State 3 leads to 4 for a dead entity and to 2 otherwise.
                nextState = isDead(false) ? 4 : 2;
                break;
            case 9:
                if (isSpriteBusy())
                    return;
                nextState = 2;
                break;
            default:
                return;
        }
        setState(nextState, -1);
    }

    /**
     * For example 1005 and 23 are moving states, while 22 and 1 are not.
     */
    public boolean isMoving() {
        if (this.state / 1000 == 1 ||
                (this.state >= 21 && this.state <= 61 && this.state % 2 == 1))
            return true;
        return false;
    }

    /**
     * The even states 20 to 60 are hold states; each odd moving state 21 to 61 returns to the one
     * below it through getBaseCode.
     */
    public static boolean isMoveState(int state) {
        if (state >= 20 && state <= 60 && state % 2 == 0)
            return true;
        return false;
    }

    /**
     * States outside 21 to 61 fall back to 20; for example 1035 becomes 34 and 7 becomes 20.
     */
    private static int getBaseCode(int state) {
        int baseState = state % 1000;
        if (baseState >= 21 && baseState <= 61)
            return baseState - 1;
        return 20;
    }

    public int getCounter(int state) {
        return -1;
    }

    /**
     * Pops the first queued entry and enters its state; only when the queue is empty does it fall
     * back to the pending action, and it returns whether either happened.
     */
    public boolean advanceAction() {
        if (this.actionQueue.size() > 0) {
            IntValue entry = (IntValue) this.actionQueue.elementAt(0);
            this.actionQueue.removeElement(entry);
            // setState does nothing when the state is unchanged, so sprite flag 1 is set directly
            // for a repeated state.
            if (this.state == entry.value % 10000)
                this.sprite.setFlag(1, true);
            setState(entry.value % 10000, -1);
            this.sprite.start(entry.value / 10000);
            return true;
        }
        if (runQueued())
            return true;
        return false;
    }

    /**
     * Returns the sprite's record count, or 0 without a sprite.
     */
    public int getSpriteFrame() {
        if (this.sprite != null)
            return this.sprite.getRecordCount();
        return 0;
    }

    public boolean isSpriteBusy() {
        if (this.sprite != null)
            return this.sprite.isPlaying();
        return false;
    }

    public int getMaxTurns(int state) {
        return 3;
    }

    /**
     * Ignored unless fromServer. A countdown of loopDelay + 1 is queued before the sprite, so
     * drawList shows the number only once that countdown has run down.
     */
    public void addDamageText(int value, int color, int loopDelay, boolean fromServer) {
        int sequence;
        if (!fromServer)
            return;
        this.popups.addElement(new IntValue((loopDelay > 0 ? loopDelay : 0) + 1));
        Sprite popup = Sprite.loadDefault(10000, 0);
        // Colours 1 and 6 with a non-negative value become 3 and 8; values that
        // GameLogic.isLargeValue flags are shown as 0, and colours 2 and 7 choose slot 0 by sign.
        switch (color) {
            case 1:
            case 6:
                if (GameLogic.isLargeValue(value)) {
                    value = 0;
                    break;
                }
                if (value >= 0) {
                    color = color / 5 * 5 + 3;
                    Sprite.setSlot(popup, 0, 4000);
                }
                break;
            case 2:
            case 7:
                if (GameLogic.isLargeValue(value)) {
                    value = 0;
                    Sprite.setSlot(popup, 0, 4003);
                } else {
                    Sprite.setSlot(popup, 0, value >= 0 ? 4001 : 4003);
                }
                break;
        }
        sequence = color;
        value = Math.abs(value);
        // Colours below 10 select a sequence from the colour group and the digit count; for
        // example colour 2 and value 345 give 0 + 3 - 1 = 2. Colour 10 or above is used as the
        // sequence itself, with no digit slots.
        if (sequence < 10)
            sequence = color / 5 * 5 + String.valueOf(value).length() - 1;
        popup.setSequence(sequence, 0);
        popup.setFlag(1, true);
        if (sequence < 10) {
            // One digit frame per character, written from the last digit
            String digits = String.valueOf(value);
            // For colour 2 and value 345 the base is 2000, and slots 1, 2 and 3 get 2005, 2004 and
            // 2003.
            int base = color % 5 * 1000;
            int j = 1;
            for (int i = digits.length() - 1; i >= 0; j++, i--)
                Sprite.setSlot(popup, j,
                        base + Integer.parseInt(digits.charAt(i) + ""));
        }
        this.popups.addElement(popup);
    }

    /**
     * Non-server messages are kept only for type 1. The text entry ages by one per tick and is
     * removed past 20, and drawList lifts it 2 pixels per tick of age.
     */
    public void addMessage(String text, int loopDelay, boolean fromServer) {
        if (!fromServer && this.entityType != 1)
            return;
        this.popups.addElement(new IntValue((loopDelay > 0 ? loopDelay : 0) + 1));
        this.popups.addElement(new Value[]{
                new StringValue(text),
                new IntValue(0)
        });
    }

    /**
     * Nothing is added when the cast effect cannot be built. The impact id splits into an effect
     * id and a speed, for example 1234508 gives effect 12345 and speed 8; the impact sprite starts
     * at the source's draw point and drawList steps it toward this entity.
     */
    public void addEffects(int castEffectId, int impactEffectId, Entity source, Entity target, int currentLoop) {
        Sprite castEffect = buildEffect(castEffectId, source, target);
        if (castEffect != null) {
            Sprite impactEffect;
            if ((impactEffect = buildEffect(impactEffectId / 100, source, target)) != null) {
                int x = World.getInstance().toScreenX(source.pixelX);
                int y = World.getInstance().toScreenY(source.pixelY)
                        - World.getInstance().getTileHeight(source.tileCol, source.tileRow);
                // The key is derived from animations.load() plus 10, and tickList and drawList
                // use it to find the animation's movement record.
                impactEffect.key = this.animations.load() + 10;
                int[] motion = new int[5];
                motion[0] = x;
                motion[1] = y;
                motion[2] = impactEffect.key;
                motion[3] = impactEffectId % 100;
                motion[4] = 0;
                this.animations.put(impactEffect.key, motion);
            }
            // One countdown of currentLoop + 1 precedes both sprites in effects.
            this.effects.addElement(new IntValue(currentLoop + 1));
            castEffect.setFlag(1, true);
            this.effects.addElement(castEffect);
            if (impactEffect != null) {
                impactEffect.setFlag(1, true);
                this.effects.addElement(impactEffect);
            }
        }
    }

    /**
     * Ids below 10000 give null. The sprite base is the id rounded down to 10000 and the sequence
     * is the next three digits; a last digit of 1 adds the direction from source to target, +1
     * with sprite flag 2 for direction 1, +2 for 2 and +1 for 3. For example 120051 gives base
     * 120000 and sequence 5, or 6 for direction 1.
     */
    public static Sprite buildEffect(int effectId, Entity source, Entity target) {
        if (effectId < 10000)
            return null;
        Sprite effect = Sprite.loadDefault(effectId / 10000 * 10000, 0);
        if (effect != null) {
            int sequence = effectId % 10000 / 10;
            if (effectId % 10 == 1) {
                switch (getDirection(source, target)) {
                    case 1:
                        sequence++;
                        effect.setFlag(2, true);
                        break;
                    case 2:
                        sequence += 2;
                        break;
                    case 3:
                        sequence++;
                        break;
                }
            }
            effect.setSequence(sequence, 0);
        }
        return effect;
    }

    public void tickEffectsAll() {
        tickList(this.effects);
        tickList(this.popups);
        tickBubbles();
    }

    /**
     * Countdowns drop by one per tick and are removed at 0, which lets drawList show what follows
     * them; sprites advance by 100 and leave once finished, except moving sprites that have not
     * arrived, which restart; text entries leave after 20 ticks.
     */
    private void tickList(Vector list) {
        int index = 0;
        while (index < list.size()) {
            if (list.elementAt(index) instanceof IntValue) {
                IntValue counter = (IntValue) list.elementAt(index);
                if (counter.value <= 0) {
                    list.removeElement(counter);
                } else {
                    counter.value--;
                    index++;
                }
            } else if (list.elementAt(index) instanceof Sprite) {
                Sprite effect = (Sprite) list.elementAt(index);
                effect.update(100);
                if (!effect.isPlaying()) {
                    int[] motion = (int[]) this.animations.get(effect.key);
                    if (motion != null) {
                        if (motion[4] == 0) {
                            effect.setFlag(1, true);
                            // continue without index++ revisits the same element on the next pass.
                            continue;
                        }
                        // An arrived moving sprite also frees its motion entry in animations.
                        this.animations.remove(effect.key);
                        list.removeElement(effect);
                        continue;
                    }
                    list.removeElement(effect);
                    continue;
                }
            } else {
                Value[] entry = (Value[]) list.elementAt(index);
                if (((IntValue) entry[1]).value++ >= 20) {
                    list.removeElement(entry);
                    continue;
                }
            }
            index++;
        }
    }

    /**
     * Moves the pair [x, y] toward the final point by motion[3] on each axis, never overshooting,
     * and sets motion[4] to 1 on arrival.
     */
    private int[] stepMove(int[] motion, int finalX, int finalY) {
        // For example, x 100 moving to 40 at speed 8 goes 92, 84 and on to 44, then stops at 40
        // instead of 36.
        if (motion[0] > finalX) {
            motion[0] -= motion[3];
            if (motion[0] <= finalX)
                motion[0] = finalX;
        } else {
            motion[0] += motion[3];
            if (motion[0] >= finalX)
                motion[0] = finalX;
        }
        if (motion[1] > finalY) {
            motion[1] -= motion[3];
            if (motion[1] <= finalY)
                motion[1] = finalY;
        } else {
            motion[1] += motion[3];
            if (motion[1] >= finalY)
                motion[1] = finalY;
        }
        if (motion[0] == finalX && motion[1] == finalY)
            motion[4] = 1;
        else
            motion[4] = 0;
        return motion;
    }

    /**
     * Draws in layers from the bottom: overlays, effects at the base point, the pending action's
     * sprite, popups 5 pixels right and 25 up, and bubbles 30 up.
     */
    public void drawEntity(Graphics g, int screenX, int screenY, int bodyHeight) {
        screenY = adjustBaseY(screenY);
        drawOverlays(g, screenX, screenY);
        drawList(g, screenX, screenY, this.effects, true);
        Sprite pendingSprite = getPendingSprite();
        if (pendingSprite != null) {
            pendingSprite.paint(screenX, screenY, g);
            pendingSprite.update(100);
        }
        drawList(g, screenX + 5, screenY - 25, this.popups, false);
        drawBubbles(g, screenX, screenY - 30);
    }

    /**
     * Hook for subclasses to move the base point; here it is unchanged.
     */
    protected int adjustBaseY(int screenY) {
        return screenY;
    }

    /**
     * A positive countdown hides the element right after it; a countdown at 0 lets that element
     * draw.
     */
    private void drawList(Graphics g, int screenX, int screenY, Vector list, boolean samePoint) {
        int lastKey = -1;
        int repeats = 0;
        int textCount = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.elementAt(i) instanceof IntValue) {
                IntValue counter = (IntValue) list.elementAt(i++);
                if (counter.getIntValue() > 0)
                    continue;
            }
            if (list.elementAt(i) instanceof Sprite) {
                Sprite effect = (Sprite) list.elementAt(i);
                int motion[] = (int[]) this.animations.get(effect.key);
                if (motion != null) {
                    // A moving sprite is drawn at its stepped point, and because screenX and
                    // screenY are replaced, later entries in this list draw from that point too.
                    stepMove(motion, screenX, screenY);
                    screenX = motion[0];
                    screenY = motion[1];
                }
                if (!samePoint) {
                    // Spread repeated sprites of the same kind left and right
                    if (lastKey == effect.key) {
                        repeats++;
                    } else {
                        lastKey = effect.key;
                        repeats = 0;
                    }
                    if (repeats == 0) {
                        effect.paint(screenX, screenY, g);
                    } else {
                        // Repeats alternate right and left in growing steps: repeat 1 draws 10
                        // right and 5 down, repeat 2 10 left and 10 down, repeat 3 20 right and 15
                        // down.
                        int side = 1;
                        if (repeats % 2 == 0) {
                            side = -1;
                        }
                        effect.paint(screenX
                                + side * (repeats + 1 >> 1) * 10, screenY
                                + repeats * 5, g);
                    }
                } else {
                    effect.paint(screenX, screenY, g);
                }
                continue;
            }
            // Text entries stack 20 pixels higher for each earlier text and rise 2 pixels per tick
            // of age.
            Value[] entry = (Value[]) list.elementAt(i);
            GraphicsUtil.drawShadowText(g, entry[0].toString(), screenX, screenY - ((IntValue) entry[1]).value
                    * 2 - GameStrings.fontHeight - 20 * textCount, GameStrings.colorPalette[0],
                    GameStrings.colorPalette[1]);
            textCount++;
        }
    }

    /**
     * auxData[0] is the countdown, the next-to-last entry the increment and the last entry the
     * running total, which tickBubbles casts to IntValue. Slots 5 down to 1 take the increment's
     * digits from the left; for example 47 sets slot 5 to 1004, slot 4 to 1007 and the rest to 0.
     */
    public void addOverlay(Value[] auxData) {
        if (auxData != null) {
            int index = 0;
            Sprite effect = Sprite.loadDefault(10000, 0);
            effect.setSequence(15, 0);
            String decimal = String.valueOf(auxData[auxData.length - 2].getIntValue());
            for (int i = 5; i > 0; i--) {
                int value = 0;
                if (index < decimal.length())
                    value = 1000 + Integer.parseInt(decimal.charAt(index) + "");
                Sprite.setSlot(effect, i, value);
                index++;
            }
            this.bubbles.addElement(auxData);
            this.bubbles.addElement(effect);
        }
    }

    /**
     * When the head countdown reaches 0, the increment is added to the total, the digits rewritten
     * and the head dropped so the next entry counts down; with three or fewer entries the array
     * becomes a timer of 9 that removes the pair. For example {2, 5, 10, 0} shows 10 after three
     * ticks, then {5, 10, 10} shows 20 six ticks later.
     */
    private void tickBubbles() {
        int i = 0;
        while (i < this.bubbles.size()) {
            if (this.bubbles.elementAt(i) instanceof Value[]) {
                Value[] auxData = (Value[]) this.bubbles.elementAt(i);
                if (auxData[0].getIntValue() <= 0) {
                    ((IntValue) auxData[auxData.length - 1]).value += auxData[auxData.length - 2].getIntValue();
                    Sprite effect = (Sprite) this.bubbles.elementAt(i + 1);
                    String decimal = String.valueOf(auxData[auxData.length - 1].getIntValue());
                    int index = 0;
                    int slot = 5;
                    while (index < decimal.length()) {
                        Sprite.setSlot(effect, slot, 1000 + Integer.parseInt(decimal.charAt(index) + ""));
                        index++;
                        slot--;
                    }
                    if (auxData.length <= 3) {
                        this.bubbles.setElementAt(new IntValue(9), i);
                    } else {
                        Value[] rest = new Value[auxData.length - 1];
                        // The copy shares the Value objects, so the running total object carries
                        // over.
                        System.arraycopy(auxData, 1, rest, 0, rest.length);
                        this.bubbles.setElementAt(rest, i);
                    }
                } else {
                    auxData[0].setValue(auxData[0].getIntValue() - 1);
                }
            } else if (this.bubbles.elementAt(i) instanceof IntValue) {
                IntValue timer = (IntValue) this.bubbles.elementAt(i);
                if (timer.value <= 0) {
                    this.bubbles.removeElementAt(i);
                    this.bubbles.removeElementAt(i);
                    continue;
                }
                timer.value--;
            } else if (this.bubbles.elementAt(i) instanceof Sprite) {
                i++;
                continue;
            }
            i += 2;
        }
    }

    /**
     * Each pair is drawn 30 pixels above the one before; a pair whose head array starts with a
     * ByteValue is not drawn.
     */
    private void drawBubbles(Graphics g, int x, int y) {
        for (int i = 0; i < this.bubbles.size(); i += 2)
            if (!(this.bubbles.elementAt(i) instanceof Value[]) ||
                    !(((Value[]) this.bubbles.elementAt(i))[0] instanceof ByteValue))
                ((Sprite) this.bubbles.elementAt(i + 1)).paint(x, y - (i / 2)
                        * 30, g);
    }

    /**
     * Painted from last to first, so the first overlay ends on top.
     */
    private void drawOverlays(Graphics g, int x, int y) {
        for (int i = this.overlays.size() - 1; i >= 0; i--) {
            Object[] overlay = (Object[]) this.overlays.elementAt(i);
            if (overlay[7] != null) {
                ((Sprite) overlay[7]).paint(x, y, g);
                ((Sprite) overlay[7]).update(100);
            }
        }
    }

    public void setTargetState(boolean state) {
    }

    /**
     * flag is a bit mask, so several bits can be set or cleared in one call.
     */
    public void setFlag(int flag, boolean set) {
        if (set) {
            this.flags |= flag;
        } else {
            this.flags &= ~flag;
        }
    }

    public boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    /**
     * Hidden only when bit 128 is set and the state value is 0; canInteract and planPath check
     * this.
     */
    public boolean isVisible() {
        if (hasFlag(128) && getStateValue() == 0)
            return false;
        return true;
    }

    /**
     * planPath places an entity that cannot move directly on its target.
     */
    protected boolean canMove() {
        return true;
    }

    public void onAction(int a, int b) {
    }

    /**
     * Replaces the pending action unless the stored one has the same type, which is refused; a
     * hold in the old action's state is ended, except for a type 1 entity in action 5. The old
     * action is cleared before a dead source is refused, so such a request still removes it.
     * Returns false while action 5 runs even though the request was stored.
     */
    public boolean requestAction(Entity source, int actionType, int speed, int effectId, Value[] auxData) {
        if (this.pending.size() > 0) {
            if (((IntValue) this.pending.elementAt(0)).getIntValue() == actionType)
                return false;
            if (isMoveState(this.state) && this.state == ((IntValue) this.pending.elementAt(1)).getIntValue() && (
                    this.entityType != 1 || this.action != 5)) {
                setState(0, -1);
                if (this.entityType == 1)
                    GameLogic.clearEffect(null);
            }
            this.pending.removeAllElements();
        }
        if (source != null && source.isDead(false))
            return false;
        this.pending.addElement(new IntValue(actionType));
        this.pending.addElement(new IntValue(speed));
        this.pending.addElement(source);
        // The sprite's direction is taken from this entity toward the source.
        this.pending.addElement(buildEffect(effectId, this, source));
        this.pending.addElement(auxData);
        if (this.action == 5)
            return false;
        return true;
    }

    /**
     * Enters the pending state facing the source and keeps the entry so processPending can keep
     * checking it; a dead source discards the pending action instead.
     */
    public boolean runQueued() {
        if (this.pending.size() > 0) {
            Entity entity = (Entity) this.pending.elementAt(2);
            if (entity == null || !entity.isDead(false)) {
                setState(((IntValue) this.pending.elementAt(1)).getIntValue(),
                        getDirection(this, entity));
                return true;
            }
            this.pending.removeAllElements();
        }
        return false;
    }

    protected boolean processPending() {

        // With the base getPendingTarget, the else branch is reached only when a pending source
        // exists and pendingMode is 2, so the pending action is dropped once its source left the
        // scene or died.
        Entity target = getPendingTarget();
        if (target == null || (target.isInScene() && !target.isDead(false))) {
            // The hold state is kept and only the facing is turned toward the target.
            setState(this.state, getDirection(this, target));
        } else {
            if (pendingMode == 1 || pendingMode == 2) {
                if (this.entityType == 1)
                    GameLogic.clearEffect(null);
                if (pendingMode == 1) {
                    resetAction(5);
                } else {
                    this.pending.removeAllElements();
                }
            }
            setState(0, -1);
            return false;
        }
        return true;
    }

    /**
     * Cancels the pending action when actionType is 0 or equals its type, ending a hold in its
     * state as requestAction does; returns whether one was cancelled.
     */
    public boolean checkPending(int actionType) {
        if (this.pending.size() > 0 && (
                actionType == 0 || actionType == ((IntValue) this.pending.elementAt(0)).getIntValue())) {
            if (isMoveState(this.state) && this.state == ((IntValue) this.pending.elementAt(1)).getIntValue() && (
                    this.entityType != 1 || this.action != 5)) {
                setState(0, -1);
                if (this.entityType != 1 || this.action == 5)
                    ;
                else {
                    GameLogic.clearEffect(null);
                }
            }
            this.pending.removeAllElements();
            return true;
        }
        return false;
    }

    /**
     * Also records in pendingMode whether a pending action exists.
     */
    protected Entity getPendingTarget() {
        if (this.pending.size() > 0) {
            pendingMode = 2;
            return (Entity) this.pending.elementAt(2);
        }
        pendingMode = 3;
        return null;
    }

    /**
     * Reads index 0, the action type, or -1 when nothing is pending.
     */
    public int getPendingType() {
        if (this.pending.size() > 0)
            return ((IntValue) this.pending.elementAt(0)).getIntValue();
        return -1;
    }

    /**
     * Reads index 4, the argument array given to requestAction.
     */
    public Value[] getPendingArgs() {
        if (this.pending.size() > 0)
            return (Value[]) this.pending.elementAt(4);
        return null;
    }

    public Entity getPendingSource() {
        if (this.pending.size() > 0)
            return (Entity) this.pending.elementAt(2);
        return null;
    }

    /**
     * Reads index 3, which is null when buildEffect built nothing; drawEntity paints it when
     * present.
     */
    public Sprite getPendingSprite() {
        if (this.pending.size() > 0)
            return (Sprite) this.pending.elementAt(3);
        return null;
    }

    public void setSpriteSlot(int slot, int value) {
        if (this.sprite != null)
            setSpriteSlot(this.sprite, slot, value);
    }

    /**
     * slot and value are passed on to Sprite.setSlot as a frame index and a value.
     */
    public static void setSpriteSlot(Sprite sprite, int slot, int value) {
        Sprite.setSlot(sprite, slot, value);
    }
    /**
     * Looks the skill up in the shared Resources.skillList, so the answer is the same for every
     * entity; column 1 holds the level and a missing row gives 0.
     */
    public int getSkillLevel(int skillId) {
        Value[] row = Resources.findRowByKey(skillId, Resources.skillList);
        return row == null ? 0 : row[1].getIntValue();
    }

    /**
     * Sets the bit when amount is nonzero and never clears it.
     */
    public void addFlagBit(int amount, int bit) {
        if (amount != 0) {
            setFlag(bit, true);
        }
    }

    public void refreshValue(int value) {
        setRangeValue(value);
    }

    public void setMarked(boolean marked) {
        setTargetState(marked);
    }

    /**
     * Counts the queued actionQueue entries, not the pending action.
     */
    public int getPendingCount() {
        return this.actionQueue.size();
    }

    /**
     * Same as getKind, -1 in this class.
     */
    public int getClassId() {
        return getKind();
    }

    /**
     * Keeps only the lowest bit; for example 5 gives 1 and 4 gives 0.
     */
    public static int readFlag(int value) {
        return value & 1;
    }

    /**
     * Only true has an effect, emptying the action queue.
     */
    public void setActive(boolean active) {
        if (active) {
            clearActions(false);
        }
    }

    /**
     * Takes one path step with the default distance from range.
     */
    protected void moveToTarget() {
        followPath(-1);
    }
}
