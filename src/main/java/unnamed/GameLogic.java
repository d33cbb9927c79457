package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameLogic {
    public static short[][] grid = new short[4][4];
    public static short timeLimit = 1500;
    private static IntMap queues = new IntMap();
    public static boolean syncRequired = false;
    private static IntMap cooldowns = new IntMap();
    public static long effectStart = 0;
    public static int effectDuration = 0;
    public static Sprite activeEffect = null;
    public static int rangeLimit = -1;
    public static String[] labels;
    private static int pendingCount = 0;
    private static int[] pairTable;
    private static boolean handled = false;
    public static boolean autoUsing = false;
    public static boolean missShown = false;

    private static String getLabel(int index) {
        int i = GraphicsUtil.toUnsignedByte(index);
        return labels != null && i < labels.length ? labels[i] : "";
    }

    public static void refreshOnTarget(final Entity entity, final int key) {
        if ((entity.state != 5 || entity.target == null || entity.target.getId() != key)
                && (entity.getPendingSource() == null || entity.getPendingSource().getId() != key)) {
            return;
        }
        clearTarget(entity);
    }

    public static void clearTarget(final Entity entity) {
        if (entity != null) {
            entity.checkPending(0);
        }
        clearEffect(entity);
    }

    public static void reset() {
        queues.clear();
        clearEffect(null);
        rangeLimit = -1;
        grid = new short[4][4];
    }

    public static void clearEffect(final Entity entity) {
        effectStart = 0;
        effectDuration = 0;
        activeEffect = null;
        if (entity != null) {
            entity.resetAction(5);
        }
    }

    /**
     * A negative data[12] is treated by magnitude. rangeLimit of -1 means no cap; otherwise it
     * caps the result. With null data, the cap itself is returned, which may be -1.
     */
    public static int getRange(final Value[] data) {
        if (data != null) {
            final int abs = Math.abs(data[12].getIntValue());
            if (rangeLimit != -1 && rangeLimit < abs) {
                return rangeLimit;
            }
            return abs;
        }
        return rangeLimit;
    }

    public static int getActionType(final Value[] array) {
        // The action type is the tens part of data[8]. For example, 53 gives type 5, and its style
        // digit is 3.
        return array[8].getIntValue() / 10;
    }

    public static boolean canPerformAction(final Value[] data, final Entity entity, final boolean b9) {
        final int actionType = getActionType(data);
        // Type 5 skips the busy check, so it can run while the entity is busy.
        if (actionType != 5 && entity != null && entity.isDead(false)) {
            if (b9) {
                showMessage(GameStrings.messages[11]);
            }
            return false;
        }
        switch (actionType) {
            // A class 1 entity breaks out to the failure message. Other entities fall through into
            // the case 3 mode check.
            case 2: {
                if (entity != null && entity.entityType == 1) {
                    break;
                }
            }
            case 3: {
                if (entity != null && entity.getStateValue() > 0) {
                    return true;
                }
                break;
            }
            case 1: {
                if (entity != null && entity.getStateValue() == 0) {
                    // With rule bit 0x1 set, only class 2 and class 64 entities found in the item
                    // registry may act. Class 8 is exempt from this check.
                    if (entity.entityType != 8 && (World.getInstance().worldFlags & 0x1) != 0x0) {
                        switch (entity.entityType) {
                            case 2: {
                                if (Castle.registry.get(((Ally) entity).getOwnerId()) != null) {
                                    return true;
                                }
                                break;
                            }
                            case 64: {
                                if (Castle.registry.get(entity.getId()) != null) {
                                    return true;
                                }
                                break;
                            }
                        }
                        if (b9) {
                            showMessage(GameStrings.messages[16]);
                        }
                        return false;
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (entity != null) {
                    return true;
                }
                break;
            }
            // Unknown action types are always allowed.
            default: {
                return true;
            }
        }
        if (b9) {
            showMessage(GameStrings.messages[18]);
        }
        return false;
    }

    /**
     * A dash-type action (type 5) never fails here. If the first cell ahead is blocked, it returns
     * true after the message without running the action or sending an event.
     */
    public static boolean performMove(final Entity entity, final Entity entity2, final Value[] data) {
        if (data != null && getActionType(data) == 5) {
            final int range = getRange(data);
            short n = (short) entity.tileX;
            short n2 = (short) entity.tileY;
            if (range > 0) {
                // The last digit of data[8] picks the movement style. Style 5 walks cell by cell
                // and stops before an obstacle. Styles 3 and 4 jump the full range without
                // checking cells. Any other style keeps the current tile.
                switch (data[8].getIntValue() % 10) {
                    case 5: {
                        int n3 = 0;
                        int n4 = 0;
                        // Facing 0 is +y, 1 is +x, 2 is -y and 3 is -x. The same mapping is used
                        // in sendMoveEvent.
                        switch (entity.facing) {
                            case 0: {
                                n4 = 1;
                                break;
                            }
                            case 1: {
                                n3 = 1;
                                break;
                            }
                            case 2: {
                                n4 = -1;
                                break;
                            }
                            case 3: {
                                n3 = -1;
                                break;
                            }
                        }
                        // step along the facing direction and stop in front of the first blocked cell
                        int n5 = 1;
                        while (true) {
                            while (n5 <= range) {
                                if (World.getInstance().isBlocked(entity.direction, n + n5 * n3, n2 + n5 * n4)) {
                                    if (n5 == 1) {
                                        showMessage(GameStrings.messages[80]);
                                        return true;
                                    }
                                    // The first blocked step is n5, so the entity lands one cell
                                    // short of it. For example, a block at n5 = 4 moves the entity
                                    // 3 cells.
                                    n += (n5 - 1) * n3;
                                    n2 += (n5 - 1) * n4;
                                    break;
                                } else {
                                    // The end tile is applied only when the full range is clear.
                                    // Otherwise the break above has already set it.
                                    if (n5 == range) {
                                        n += n5 * n3;
                                        n2 += n5 * n4;
                                    }
                                    ++n5;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 3:
                    case 4: {
                        switch (entity.facing) {
                            case 0: {
                                n2 += range;
                                break;
                            }
                            case 1: {
                                n += range;
                                break;
                            }
                            case 2: {
                                n2 -= range;
                                break;
                            }
                            case 3: {
                                n -= range;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            executeAction(entity, null, data);
            // A ByteValue in slot 3 marks move kind 1, and any other value marks kind 2.
            sendMoveEvent((data[3] instanceof ByteValue) ? 1 : 2, entity, null, data[1].getIntValue(), data[2].getIntValue(), n, n2);
            return true;
        }
        return false;
    }

    public static void sendMoveEvent(final int n, final Entity entity, final Entity entity2, final int intValue, final int intValue2, int tileX, int tileY) {
        int id = 0;
        int id2 = 0;
        int classType = 0;
        int n2 = 0;
        if (entity != null) {
            id = entity.getId();
            classType = entity.entityType;
        }
        if (entity2 != null) {
            id2 = entity2.getId();
            n2 = entity2.entityType;
            tileX = entity2.tileX;
            tileY = entity2.tileY;
            // A target on the caller's own tile is reported one tile further along the caller's
            // facing, so the sent coordinates differ from the caller's.
            if (entity != null && entity.tileX == tileX && entity.tileY == tileY) {
                switch (entity.facing) {
                    case 0: {
                        ++tileY;
                        break;
                    }
                    case 1: {
                        ++tileX;
                        break;
                    }
                    case 2: {
                        --tileY;
                        break;
                    }
                    case 3: {
                        --tileX;
                        break;
                    }
                }
            }
        }
        Dispatcher.dispatch(Resources.player);
        // The tile coordinates are truncated to shorts for the packet.
        ValueTable.getInstance().sendCommand(1041, new IntValue(n), new IntValue(id), new IntValue(classType), new IntValue(id2), new IntValue(n2), new IntValue(intValue), new IntValue(intValue2), new ShortItem((short)tileX), new ShortItem((short)tileY));
    }

    public static void triggerSkill(final Entity entity, final int n) {
        if (GraphicsUtil.isArrowKey(n) && (entity.state == 5 || (entity.getPendingArgs() != null && entity.getPendingArgs()[16].getIntValue() > 0))) {
            Value[] pendingAction;
            if (entity.state == 5) {
                pendingAction = entity.args;
            }
            else {
                pendingAction = entity.getPendingArgs();
            }
            clearTarget(entity);
            sendSkillPacket((short)1, entity, pendingAction);
        }
    }

    public static void sendSkillPacket(final short n, final Entity entity, final Value[] array) {
        ValueTable.getInstance().sendCommand(1415, new ShortItem(n), new IntValue(entity.getId()), new ByteValue((byte)0), new IntValue(array[1].getIntValue()), new ShortItem((short)array[2].getIntValue()));
    }

    public static void executeAction(final Entity entity, final Entity entity2, Value[] defaults) {
        clearEffect(entity);
        final boolean autoFight = ((Castle)entity).autoFight;
        // In auto-fight, kind 10 does nothing. Kind 2 with data[10] == 1 also does nothing.
        if ((autoFight && defaults[7].getIntValue() == 10) || (defaults[7].getIntValue() == 2 && defaults[10].getIntValue() == 1)) {
            return;
        }
        // A positive data[16] is a cast time. It starts the progress effect unless this is the
        // default action. Otherwise the action enters the cooldown list.
        if (defaults[16].getIntValue() > 0) {
            if (defaults[15].getIntValue() > 0) {
                if (entity.path != null) {
                    entity.cancelPath(true);
                }
                if (autoFight) {
                    ((Castle)entity).autoFight = false;
                    Dispatcher.dispatch(0, false, entity);
                }
                entity.setState(defaults[15].getIntValue(), Entity.getDirection(entity, entity2));
                activeEffect = Entity.buildEffect(defaults[17].getIntValue(), entity, entity2);
            }
            entity.setAction(5, entity2, defaults);
            if (defaults[1].getIntValue() != Resources.defaultAction[1].getIntValue()) {
                effectStart = System.currentTimeMillis();
                effectDuration = defaults[16].getIntValue();
            }
        }
        else {
            // Remove before add so the entry appears once, at the end.
            Resources.cooldownList.removeElement(defaults);
            Resources.cooldownList.addElement(defaults);
            ((NumericValue)defaults[22]).value = System.currentTimeMillis();
            // The value -timeLimit in slot 13 marks the cooldown as started but not yet confirmed.
            // checkCooldown treats it as silently blocked.
            defaults[13].setValue(-GameLogic.timeLimit);
            if (entity.getPendingArgs() != null && entity.getPendingArgs()[1].getIntValue() == Resources.defaultAction[1].getIntValue()) {
                return;
            }
        }
        switch (defaults[7].getIntValue()) {
            case 1:
            case 3:
            case 4:
            case 5: {
                // When data[14] is set and the target has mode 0, the default action is used
                // instead.
                if (defaults[14].getIntValue() != 0 && entity2 != null && entity2.getStateValue() == 0) {
                    defaults = Resources.defaultAction;
                }
                if (defaults[14].getIntValue() == 0) {
                    entity.requestAction(entity2, defaults[1].getIntValue(), defaults[15].getIntValue(), defaults[17].getIntValue(), defaults);
                    return;
                }
                break;
            }
        }
        entity.checkPending(0);
    }

    public static void drawEffect(final Graphics graphics) {
        if (effectStart == 0L) {
            return;
        }
        final int n = 80;
        final int n2 = 10;
        // The bar is 80 by 10 pixels, centred horizontally and 80 pixels above the bottom of the
        // view.
        final int n3 = World.viewWidth - n >> 1;
        final int n4 = World.viewHeight - 80;
        long n5 = System.currentTimeMillis() - effectStart;
        // Elapsed time is clamped so the bar never overfills after the cast ends.
        if (n5 > GameLogic.effectDuration) {
            n5 = GameLogic.effectDuration;
        }
        GameScreen.drawProgressBar(graphics, n3, n4, n, n2, (int)n5, GameLogic.effectDuration, GameStrings.colorPalette[3], 0);
    }

    /**
     * A value of 39 in digits 10..9999 of slot 1 marks a move step. It must come first in a queue
     * so that processAction handles it before the hits.
     */
    public static void queueActions(final int n, final Vector vector) {
        final Vector vector2 = (Vector)queues.get(n);
        if (vector2 == null) {
            // For a new key, only the last move entry found is moved to the front. The vector is
            // stored as is, not copied.
            for (int i = vector.size() - 1; i >= 0; --i) {
                final Value[] array = (Value[])vector.elementAt(i);
                if (array[1].getIntValue() / 10 % 1000 == 39) {
                    vector.removeElement(array);
                    vector.insertElementAt(array, 0);
                    break;
                }
            }
            queues.put(n, vector);
        }
        else {
            // When merging into an existing queue, each move entry is put in front and the rest
            // are appended. Iteration runs backwards, so appended entries come out in reverse
            // order.
            for (int j = vector.size() - 1; j >= 0; --j) {
                final Value[] array2 = (Value[])vector.elementAt(j);
                if (array2[1].getIntValue() / 10 % 1000 == 39) {
                    vector2.insertElementAt(array2, 0);
                }
                else {
                    vector2.addElement(array2);
                }
            }
        }
    }

    /**
     * array[3] packs several fields. The last digit is the kind. Digits /10%100 give the source
     * type, digits /1000%100 give the target type, and /100000 gives the queue key. For example,
     * 1200510 is kind 0, source type 51, target type 0 and queue 12.
     */
    public static void processAction(final Value[] array) {
        final int intValue = array[3].getIntValue();
        final int n = intValue % 10;
        final int intValue2 = array[0].getIntValue();
        int int1 = 0;
        int int2 = 0;
        int n2 = 0;
        // For kind 2, the cooldown key comes from array[4] / 1000; for other kinds it comes from
        // array[0] / 1000. A missing entry leaves all three values at 0.
        final int[] array2 = (int[])cooldowns.get((n == 2) ? (array[4].getIntValue() / 1000) : (intValue2 / 1000));
        if (array2 != null) {
            int1 = array2[0];
            int2 = array2[1];
            n2 = array2[2];
        }
        final int intValue3 = array[1].getIntValue();
        final int intValue4 = array[2].getIntValue();
        final short n3 = (short)(intValue / 100000);
        final Entity entity = Resources.findEntityByType(intValue3, GraphicsUtil.bitMask(intValue / 10 % 100));
        Resources.findEntityByType(intValue4, GraphicsUtil.bitMask(intValue / 1000 % 100));
        short n4 = 0;
        final Vector vector = (Vector)queues.get(n3);
        // The queue is consumed once and removed even if it is empty.
        queues.remove(n3);
        if (vector != null) {
            n4 = (short)vector.size();
        }
        int n5 = 0;
        if (n != 3 && intValue3 == Resources.player.getId()) {
            Value[] array3 = entity.getArgs(5);
            // The first pass checks the current slot-5 action, and the second pass checks the
            // pending action. Only a match on the current action clears the target. A match on the
            // pending action restarts the progress bar.
            for (int i = 0; i < 2; ++i) {
                // Kind 2 matches on the id alone. Other kinds match on id * 1000 + slot 2. For
                // example, id 7 and slot 2 value 3 give 7003.
                if (array3 != null && intValue2 == ((n == 2) ? array3[1].getIntValue() : (array3[1].getIntValue() * 1000 + array3[2].getIntValue()))) {
                    if (i == 0) {
                        clearTarget(entity);
                    }
                    else {
                        n5 |= 0x1;
                        if (array3[16].getIntValue() > 0 && array3[1].getIntValue() != Resources.defaultAction[1].getIntValue()) {
                            effectStart = System.currentTimeMillis();
                            effectDuration = array3[16].getIntValue();
                        }
                    }
                }
                if (i == 0) {
                    array3 = entity.getPendingArgs();
                }
            }
        }
        if (n4 > 0) {
            // pendingCount, pairTable and handled are shared between applySkillToTarget and
            // applyHitStep. They must be reset before each queue.
            pendingCount = 0;
            pairTable = null;
            handled = false;
            if (entity != null) {
                for (int j = 0; j < n4; ++j) {
                    final Value[] array4 = (Value[])vector.elementAt(j);
                    final int intValue5 = array4[0].getIntValue();
                    final int intValue6 = array4[1].getIntValue();
                    final int n6 = intValue6 / 10 % 1000;
                    final Entity entity2 = Resources.findEntityByType(intValue5, GraphicsUtil.bitMask(intValue6 / 10000 % 100));
                    if (entity2 != null || n6 == 39) {
                        int intValue7 = 0;
                        if (array4.length > 2) {
                            intValue7 = array4[2].getIntValue();
                        }
                        if ((n == 3 || n == 1 || n == 2 || n6 == 39) && applySkillToTarget(intValue6 % 10, int1, intValue7, entity, entity2, intValue4, n6)) {
                            if (!GameLogic.handled) {
                                GameLogic.handled = true;
                                if (!isAreaSkill(n6, intValue7)) {
                                    entity.addEffects((int)(Registration.toUnsigned(int1) / 1000L), n2, entity, null, 0);
                                }
                            }
                            break;
                        }
                    }
                }
                // If no target accepted the skill and no multi-hit table was built, the caster
                // still plays its animation once.
                if (!GameLogic.handled && pairTable == null) {
                    GameLogic.handled = true;
                    entity.addEffects((int)(Registration.toUnsigned(int1) / 1000L), n2, entity, null, 0);
                }
            }
            // This lets the miss label appear at most once per processed queue.
            GameLogic.missShown = false;
            for (int k = 0; k < n4; ++k) {
                final Value[] array5 = (Value[])vector.elementAt(k);
                final int intValue8 = array5[0].getIntValue();
                final int intValue9 = array5[1].getIntValue();
                final Entity entity3 = Resources.findEntityByType(intValue8, GraphicsUtil.bitMask(intValue9 / 10000 % 100));
                if (entity3 != null) {
                    int intValue10 = 0;
                    int intValue11 = 0;
                    int intValue12 = 0;
                    if (array5.length > 2) {
                        intValue10 = array5[2].getIntValue();
                        if (array5.length > 3) {
                            intValue11 = array5[3].getIntValue();
                            if (array5.length > 4) {
                                intValue12 = array5[4].getIntValue();
                            }
                        }
                    }
                    applyHitStep(entity, entity3, GameLogic.pendingCount, int2, n2, intValue9, intValue10, intValue11, intValue12);
                }
            }
        }
        // If the pending action no longer passes its slot checks after this round, it is cancelled
        // with packet type 2.
        if ((n5 & 0x1) != 0x0 && entity.getPendingArgs() != null && !((Castle)entity).canPlace(entity.getPendingArgs(), false)) {
            sendSkillPacket((short)2, entity, entity.getPendingArgs());
            clearTarget(entity);
        }
        autoUseItems(Resources.player);
    }

    public static void autoUseItems(final Castle castle) {
        // Auto-use runs only while flag 48 is set, and that flag is cleared at the end. HP is
        // checked first, and MP is tried only when no HP item was used.
        if (!castle.hasFlag(48)) {
            return;
        }
        boolean b = false;
        GameLogic.autoUsing = false;
        // Slot 3 or 7 selects the threshold. The value 4 disables auto-use. For example, 60 of 100
        // HP with setting 2 is 60% against 50%, so nothing is used. A max of zero would divide by
        // zero here.
        if (castle.hasFlag(16) && GameScreen2.slotItems[2].getIntValue() != 0 && GameScreen2.slotItems[3].getIntValue() != 4 && castle.getHealth() * 100 / castle.getMaxHealth() < getHealthThreshold(GameScreen2.slotItems[3].getIntValue())) {
            final Registration registration = Resources.findHeroByType(GameScreen2.slotItems[2].getIntValue(), Resources.monsterList, true);
            if (registration != null) {
                if (registration.items != null && checkCooldown(registration.items, false)) {
                    GameLogic.autoUsing = true;
                    World.applyToSlot(castle, registration.items);
                    GameLogic.autoUsing = false;
                    b = true;
                }
            }
            else {
                Castle.addMessage(GameStrings.uiLabels[140] + GameStrings.uiLabels[141] + "\uff0c" + GameScreen2.slotItems[1].toString() + GameStrings.uiLabels[142], false);
            }
        }
        if (!b && castle.hasFlag(32) && GameScreen2.slotItems[6].getIntValue() != 0 && GameScreen2.slotItems[7].getIntValue() != 4 && castle.getMana() * 100 / castle.getMaxMana() < getHealthThreshold(GameScreen2.slotItems[7].getIntValue())) {
            final Registration registration2 = Resources.findHeroByType(GameScreen2.slotItems[6].getIntValue(), Resources.monsterList, true);
            if (registration2 != null && registration2.items != null) {
                GameLogic.autoUsing = true;
                if (checkCooldown(registration2.items, false))
                    World.applyToSlot(castle, registration2.items);
                GameLogic.autoUsing = false;
            }
            else {
                Castle.addMessage(GameStrings.uiLabels[140] + GameStrings.uiLabels[141] + "\uff0c" + GameScreen2.slotItems[5].toString() + GameStrings.uiLabels[142], false);
            }
        }
        castle.setFlag(48, false);
    }

    /**
     * Thresholds are in percent. Settings other than 1 to 3 give 100, which fires whenever the
     * stat is not full.
     */
    private static int getHealthThreshold(final int n) {
        switch (n) {
            case 1: {
                return 75;
            }
            case 2: {
                return 50;
            }
            case 3: {
                return 25;
            }
            default: {
                return 100;
            }
        }
    }

    /**
     * The unsigned parameter is the cooldown word. Single-target skills keep only its low three
     * digits. For a move step (type 39), intValue encodes the tile as x * 1000 + y.
     */
    private static boolean applySkillToTarget(final int n, int unsigned, final int intValue, final Entity entity, final Entity entity2, int n2, final int n3) {
        if (!isAreaSkill(n3, intValue)) {
            unsigned = (int)(Registration.toUnsigned(unsigned) % 1000L);
        }
        int n4 = 0;
        Value[] array = null;
        boolean b = false;
        if (n3 == 39) {
            entity.resetAction(-1);
            entity.clearActions(false);
            entity.cancelPath(true);
            entity.setState(0, Entity.getDirection(entity, entity2));
            final int tileX = intValue / 1000;
            final int tileY = intValue % 1000;
            if (entity.tileX != tileX || entity.tileY != tileY) {
                array = buildMoveTargets(entity, tileX, tileY, 20, 5, 39);
                if (array != null) {
                    n4 = array[0].getIntValue();
                }
            }
            b = true;
        }
        if (b || (entity2 != null && n2 == entity2.getId())) {
            b = true;
            final int prepareSkill = prepareSkill(unsigned, entity, entity2, n3, intValue);
            final int n5 = prepareSkill / 10;
            // A prepared id of 0 ends here unless this is a move step.
            if (n5 == 0 && n3 != 39) {
                return b;
            }
            int n6 = 1000 + n5;
            // An unlearned skill, or a prepare code whose last digit is not 1, falls back to
            // action 21.
            if (entity.getSkillLevel(prepareSkill / 10) == 0) {
                n6 = 21;
            }
            if (prepareSkill % 10 != 1) {
                n6 = 21;
            }
            // An existing slot for the action is reused. Otherwise the action is set on a fresh
            // slot, or on the move produced above.
            final int index = entity.getCounter(n6);
            if (index != -1) {
                n4 = index;
            }
            else {
                if (n4 == 0) {
                    entity.setState(n6, Entity.getDirection(entity, entity2));
                    if (isAreaSkill(n3, intValue)) {
                        // The hit count is the digits above 10^8. Extra hits take their effect ids
                        // from the even entries of pairTable, wrapping to the start.
                        final int n7 = Math.abs(intValue) / 100000000;
                        int n8 = 1;
                        int n9 = 2;
                        while (n8 < n7) {
                            if (n9 >= GameLogic.pairTable.length) {
                                n9 = 0;
                            }
                            entity.actionQueue.addElement(new IntValue(GameLogic.pairTable[n9]));
                            ++n8;
                            n9 += 2;
                        }
                    }
                }
                else {
                    array[4].setValue(n6);
                    entity.setAction(6, entity2, array);
                }
                n4 += entity.getMaxTurns(n6);
            }
        }
        if (n4 > 0) {
            // The largest non-zero cost becomes the delay passed to every later hit in the queue.
            GameLogic.pendingCount = n4;
        }
        return b;
    }

    // multi-hit skills carry the hit count in the digits above 10^8
    private static boolean isAreaSkill(final int n, final int n2) {
        switch (n) {
            case 41:
            case 42: {
                return true;
            }
            case 74:
            case 75: {
                if (n2 / 100000000 > 0) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * For area skills, n / 10 packs up to three two-digit skill ids. A zero id becomes 21: for
     * example, n = 1 becomes 211. pairTable then gets one (1000 + id, key) pair per non-zero id,
     * and n is cut to its last three digits.
     */
    private static int prepareSkill(int n, final Entity entity, final Entity entity2, final int n2, final int n3) {
        if (isAreaSkill(n2, n3)) {
            entity.clearActions(false);
            if (entity.isMoving()) {
                entity.setState(0, Entity.getDirection(entity, entity2));
            }
            if (n / 10 == 0) {
                n = 210 + n % 10;
            }
            // up to three two-digit skill ids are packed into n / 10
            int n4 = n / 10;
            int i = 0;
            int n5 = 0;
            while (i < 3) {
                if (n4 % 100 != 0) {
                    ++n5;
                }
                n4 /= 100;
                ++i;
            }
            GameLogic.pairTable = new int[n5 * 2];
            int n6 = n / 10;
            int n7 = 0;
            for (int j = 0; j < 3; ++j) {
                if (n6 % 100 != 0) {
                    GameLogic.pairTable[n7++] = 1000 + n6 % 100;
                    GameLogic.pairTable[n7++] = entity.skillTable.lookupKey(entity.getSkillLevel(n6 % 100));
                }
                n6 /= 100;
            }
            n %= 1000;
        }
        return n;
    }

    private static void applyHitStep(final Entity entity, final Entity entity2, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        final int n8 = n4 / 10 % 1000;
        // Only a last digit of 1 plays a hit animation. Multi-hit skills space their hits by the
        // odd pairTable entries, or by 5 if there is no table.
        if (n4 % 10 == 1) {
            if (isAreaSkill(n8, n5)) {
                final int n9 = Math.abs(n5) / 100000000;
                int n10 = 0;
                int n11 = 0;
                int n12 = 1;
                int n13 = 5;
                for (int i = n11; i < n9; ++i, n12 += 2) {
                    if (GameLogic.pairTable != null) {
                        if (n12 >= GameLogic.pairTable.length) {
                            n12 = 1;
                        }
                        n13 = GameLogic.pairTable[n12];
                    }
                    entity2.addEffects(n2, n3, entity, entity2, n10);
                    n10 += n13;
                }
            }
            else {
                entity2.addEffects(n2, n3, entity, entity2, 0);
            }
        }
        applyEffect(entity, entity2, n, n8, n5, n6, n7);
    }

    public static void applyEffect(final Entity entity, final Entity entity2, int n, final int n2, final int n3, final int n4, final int n5) {
        // Floating numbers are marked when either side is the player, or a hero owned by the
        // player.
        final boolean b = isPlayerOrAlly(entity) || isPlayerOrAlly(entity2);
        if (applyTextEffect(entity, entity2, n, b, n2, n3, n4, n5)) {}
        else if (n2 >= 70 && n2 <= 75 && entity2.entityType == 1) {
            return;
        }
        else {
            switch (n2) {
                case 22:
                case 38: {
                    entity2.addDamageText(n3, (n2 == 38) ? 6 : 1, n, b);
                    applyHealing(entity2, n3, n4, 0);
                    break;
                }
                case 23: {
                    entity2.restoreHealth(n3, -1, 0);
                    break;
                }
                // Type 31 falls through to case 61 after its action.
                case 31: {
                    entity2.addDamageText(n3, 2, n, b);
                }
                case 61: {
                    entity2.addFlagBit(n3, 32);
                    entity2.restoreMana(0, n4);
                    break;
                }
                case 32: {
                    entity2.restoreMana(n3, -1);
                    break;
                }
                case 33:
                case 62: {
                    entity2.refreshValue(n4);
                    break;
                }
                case 37: {
                    sendAttackToEnemies(entity2, n3, n4);
                    break;
                }
                case 40: {
                    startMoveTo(entity2, n3 / 1000, n3 % 1000, 40);
                    break;
                }
                case 41:
                case 42: {
                    // n3 is hits * 10^8 + value. For example, 300000050 is 3 hits of 50. Each hit
                    // is delayed by the next odd pairTable entry, and the sum of all but the last
                    // delay is passed to applyHealing.
                    final int n6 = Math.abs(n3) / 100000000;
                    int n7 = n3 % 100000000;
                    Value[] array = null;
                    if (b) {
                        array = new Value[n6 + 2];
                        // The player's slot array holds the start delay, then each spacing, then
                        // the value. Values beyond ±99999 show as 0.
                        array[n6] = new IntValue(Math.abs(isLargeValue(n7) ? 0 : n7));
                        array[n6 + 1] = new IntValue(0);
                    }
                    int n8 = 0;
                    int n9 = 0;
                    int n10 = 1;
                    int n11 = 5;
                    for (int i = n9; i < n6; ++i, n10 += 2) {
                        if (array != null) {
                            if (i == 0) {
                                array[i] = new ByteValue((byte)(n + 1));
                            }
                            else {
                                array[i] = new IntValue(n11);
                            }
                        }
                        if (GameLogic.pairTable != null) {
                            if (n10 >= GameLogic.pairTable.length) {
                                n10 = 1;
                            }
                            n11 = GameLogic.pairTable[n10];
                        }
                        entity2.addDamageText(n7, (n2 == 41) ? 6 : 1, n, b);
                        n += n11;
                        if (i < n6 - 1) {
                            n8 += n11;
                        }
                    }
                    entity2.addOverlay(array);
                    applyHealing(entity2, n7, n4, n8);
                    break;
                }
                case 43: {
                    // Type 43 packs x in n3 / 100000 and y in (n3 / 100) % 1000. The last two
                    // digits are the label index used by applyTextEffect.
                    startMoveTo(entity2, n3 / 100000, n3 / 100 % 1000, 39);
                    break;
                }
                case 52:
                case 53: {
                    if (entity != null && !entity.isDead(false) && entity.requestAction(entity2, n3, n4, n5, null) && !entity.isMoving()) {
                        entity.runQueued();
                        break;
                    }
                    break;
                }
                case 60: {
                    applyHealing(entity2, n3, n4, 0);
                    break;
                }
                case 71: {
                    applyRecovery(entity2, n3);
                    break;
                }
                case 72: {
                    entity2.restoreMana(0, n3);
                    break;
                }
                case 73: {
                    applyItemCode(entity2, n3);
                    break;
                }
                // Type 75 applies its item code, then falls through to type 74's recovery.
                case 75: {
                    applyItemCode(entity2, n5);
                }
                case 74: {
                    applyRecovery(entity2, n4);
                    entity2.restoreMana(0, n3 % 100000000);
                    break;
                }
            }
        }
        // Entities that are not in the active list are refreshed directly.
        if (!World.getInstance().visibleList.contains(entity2)) {
            entity2.refreshCache();
        }
    }

    private static boolean isPlayerOrAlly(final Entity entity) {
        if (entity != null) {
            switch (entity.entityType) {
                case 1: {
                    return true;
                }
                case 2: {
                    return ((Ally)entity).getOwnerId() == Resources.player.getId();
                }
            }
        }
        return false;
    }

    /**
     * A value of exactly 10 * 10^8 with no amount marks the entity. A positive amount sets flag
     * bit 16 instead.
     */
    private static void applyHealing(final Entity entity, final int n, final int n2, final int n3) {
        entity.restoreHealth(0, n2 % 100000000, n3);
        if (n2 % 100000000 > 0) {
            entity.addFlagBit(n, 16);
        }
        else if (n2 / 100000000 == 10) {
            entity.setMarked(true);
        }
    }

    private static void applyRecovery(final Entity entity, final int n) {
        entity.restoreHealth(0, n % 100000000, 0);
        if (n % 100000000 <= 0 && n / 100000000 == 10) {
            entity.setMarked(true);
        }
    }

    /**
     * n = x * 100000 + y * 10 + mode. For example, 1203452 gives x 12, y 345 and mode 2.
     */
    private static void applyItemCode(final Entity entity, final int n) {
        final int n2 = n / 100000;
        final int n3 = n % 100000 / 10;
        switch (n % 10) {
            case 1: {
                entity.planPath((byte)n2, (byte)n3, (byte) - 1);
                break;
            }
            case 2: {
                startMoveTo(entity, n2, n3, 40);
                break;
            }
            case 3: {
                startMoveTo(entity, n2, n3, 39);
                break;
            }
        }
    }

    private static void startMoveTo(final Entity entity, final int n, final int n2, final int n3) {
        entity.resetAction(-1);
        entity.clearActions(false);
        entity.cancelPath(true);
        if (entity.tileX != n || entity.tileY != n2) {
            final Value[] buildMoveTargets = buildMoveTargets(entity, n, n2, 20, 5, n3);
            if (buildMoveTargets != null) {
                buildMoveTargets[4].setValue(0);
                entity.setAction(6, null, buildMoveTargets);
            }
        }
    }

    public static boolean isLargeValue(final int n) {
        return n > 99999 || n < -99999;
    }

    /**
     * Types 36, 43 and 50 carry a label index. The return value is true when the label or status
     * has been handled, so applyEffect skips its own switch. Type 50 also maintains the entity's
     * pending status list.
     */
    private static boolean applyTextEffect(final Entity entity, final Entity entity2, final int n, final boolean b, final int n2, final int n3, final int n4, final int n5) {
        int n6 = -1;
        int n7;
        if (n2 == 36) {
            n7 = n3;
        }
        else if (n2 == 43) {
            n7 = n3 % 100;
        }
        else {
            if (n2 != 50) {
                return false;
            }
            n7 = n5 % 100;
        }
        final String label = getLabel(n7);
        // An empty label ends here unless the type is 50, which still updates the status list.
        if (label.equals("")) {
            if (n2 != 50) {
                return false;
            }
        }
        else if (label.equals("Né tránh")) {
            n6 = 10;
        }
        else if (label.equals("Đỡ chiêu")) {
            n6 = 11;
        }
        else if (label.equals("Hụt")) {
            if (!GameLogic.missShown && b && entity != null) {
                entity.addDamageText(0, 12, n, true);
                GameLogic.missShown = true;
            }
        }
        else if (label.equals("Đề kháng")) {
            n6 = 13;
        }
        else if (label.equals("Miễn dịch")) {
            n6 = 14;
        }
        else if (GameScreen2.vibrationEnabled) {
            entity2.addMessage(label, n, b);
        }
        if (n6 != -1) {
            entity2.addDamageText(0, n6, n, b);
        }
        if (n2 == 50) {
            final Vector pending = entity2.overlays;
            // n4 packs the order (last digit), the kind (/10%100), the slot (/1000%100) and the
            // duration (/100000). A duration of 0 means the status is removed.
            final int n8 = n4 % 10;
            final int n9 = n4 / 100000;
            Object[] array = null;
            final int n10 = n4 / 10 % 100;
            if (n9 > 0) {
                final long unsignedCode = Registration.toUnsigned(n5);
                // The high digits of the unsigned n5 choose the sprite group. The low seven digits
                // give the frame and the colour index.
                final int n11 = (int)(unsignedCode / 10000000L);
                final int n12 = (int)(unsignedCode % 10000000L);
                Sprite sprite = null;
                if (n11 > 0) {
                    sprite = Sprite.loadAt(n11 * 10000, n12 / 10000 % 1000);
                }
                final byte strIndex = (byte)(n4 / 1000 % 100);
                array = new Object[] { new IntValue(n3), new Allocation(5931010, n12 / 100 % 100 % 8), new IntValue(n8), new IntValue(n10), new IntValue(1), new IntValue(n9), new StringValue(label), sprite, new ByteValue(strIndex) };
                if (n10 == 7) {
                    if (!entity2.hasFlag(4)) {
                        entity2.cancelPath(true);
                        entity2.clearActions(true);
                        entity2.setFlag(4, true);
                        if ((entity2.entityType == 64 || entity2.entityType == 1) && ((Unit)entity2).hasOffset) {
                            ((Unit)entity2).hasOffset = false;
                            Dispatcher.dispatch(0, false, entity2);
                        }
                        entity2.setState(strIndex, -1);
                        GameScreen2.getInstance().refreshSlots();
                    }
                }
                else if (n10 == 11) {
                    applyHiddenFlag(entity2);
                }
                else if (n10 == 14) {
                    activateMoveHistory(entity2);
                }
                else if (entity2.getId() == Resources.player.getId()) {
                    if (n10 == 8) {
                        broadcastToQueues(strIndex, 1);
                    }
                    else if (n10 == 10) {
                        useAutoItem(entity2, strIndex);
                    }
                }
            }
            // A status with the same id is replaced, or removed when it has no duration. Each
            // removal kind clears its flag only if no other status of that kind remains.
            for (int i = pending.size() - 1; i >= 0; --i) {
                final Object[] array2 = (Object[])pending.elementAt(i);
                if (((IntValue)array2[0]).getIntValue() == n3) {
                    if (array == null) {
                        pending.removeElement(array2);
                        if (n10 == 7) {
                            clearStatusIfAbsent(entity2, pending);
                        }
                        else if (n10 == 11) {
                            clearHiddenFlag(entity2, pending);
                        }
                        else if (n10 == 14) {
                            deactivateMoveHistory(entity2, pending);
                        }
                        else if (entity2.getId() == Resources.player.getId()) {
                            if (n10 == 8) {
                                addSpawnIfMissing(pending, ((Value)array2[8]).getIntValue());
                            }
                            else if (n10 == 10) {
                                applyRangeLimit(pending);
                            }
                        }
                    }
                    else {
                        pending.setElementAt(array, i);
                    }
                    return true;
                }
            }
            if (array != null) {
                for (int j = pending.size() - 1; j >= 0; --j) {
                    // New statuses are kept sorted by the order field in slot 2. A new status goes
                    // after the last one whose order is not greater than its own.
                    if (((IntValue)((Object[])pending.elementAt(j))[2]).getIntValue() <= n8) {
                        pending.insertElementAt(array, j + 1);
                        return true;
                    }
                }
                pending.addElement(array);
            }
            return true;
        }
        return false;
    }

    private static void useAutoItem(final Entity entity, final int n) {
        if (updateRangeLimit(n)) {
            if (entity.state == 5 && entity.target != null && !World.canReach(entity.target, entity, getRange(entity.args))) {
                sendSkillPacket((short)1, entity, entity.args);
                clearEffect(entity);
            }
            if (entity.getPendingSource() != null && !World.canReach(entity.getPendingSource(), entity, getRange(entity.getPendingArgs()))) {
                entity.checkPending(0);
            }
            GameScreen2.getInstance().refreshSlots();
        }
    }

    /**
     * The cap is rebuilt from the remaining kind-10 statuses as the smallest of their values. When
     * none remain, the slot tab goes back to 0.
     */
    private static void applyRangeLimit(final Vector vector) {
        GameLogic.rangeLimit = -1;
        for (int i = vector.size() - 1; i >= 0; --i) {
            final Object[] array = (Object[])vector.elementAt(i);
            if (((IntValue)array[3]).getIntValue() == 10) {
                updateRangeLimit(((Value)array[8]).getIntValue());
            }
        }
        if (GameLogic.rangeLimit == -1) {
            GameScreen2.selectedTab = 0;
        }
        GameScreen2.getInstance().refreshSlots();
    }

    /**
     * The value -1 means no cap, and a smaller value always wins.
     */
    private static boolean updateRangeLimit(final int n) {
        if (GameLogic.rangeLimit == -1 || n < GameLogic.rangeLimit) {
            GameLogic.rangeLimit = n;
            return true;
        }
        return false;
    }

    private static void clearStatusIfAbsent(final Entity entity, final Vector vector) {
        if (entity.hasFlag(4)) {
            for (int i = vector.size() - 1; i >= 0; --i) {
                if (((Value)((Object[])vector.elementAt(i))[3]).getIntValue() == 7) {
                    return;
                }
            }
            entity.setFlag(4, false);
            entity.setState(0, -1);
            GameScreen2.getInstance().refreshSlots();
        }
    }

    private static void activateMoveHistory(final Entity entity) {
        if ((entity.entityType == 1 || entity.entityType == 64) && !entity.hasFlag(64)) {
            entity.setFlag(64, true);
            ((Unit)entity).resetMoveHistory();
        }
    }

    private static void deactivateMoveHistory(final Entity entity, final Vector vector) {
        if ((entity.entityType == 1 || entity.entityType == 64) && entity.hasFlag(64)) {
            for (int i = vector.size() - 1; i >= 0; --i) {
                if (((Value)((Object[])vector.elementAt(i))[3]).getIntValue() == 14) {
                    return;
                }
            }
            entity.setFlag(64, false);
            ((Unit)entity).clearMoveHistory();
        }
    }

    private static void applyHiddenFlag(final Entity entity) {
        if (!entity.hasFlag(128)) {
            entity.setFlag(128, true);
            entity.checkPending(0);
            if (World.getInstance().visibleList.contains(entity) && entity.isVisible()) {
                World.getInstance().updateEntity(entity, true);
                Entity.iconCache.remove(new StringBuffer().append("").append(entity.getId()).toString());
            }
        }
    }

    private static void clearHiddenFlag(final Entity entity, final Vector vector) {
        if (entity.hasFlag(128)) {
            for (int i = vector.size() - 1; i >= 0; --i) {
                if (((Value)((Object[])vector.elementAt(i))[3]).getIntValue() == 11) {
                    return;
                }
            }
            entity.setFlag(128, false);
            if (World.getInstance().isInView(entity.priority, entity.layer, 0, 0) && !World.getInstance().visibleList.contains(entity)) {
                World.getInstance().updateEntity(entity, false);
            }
        }
    }

    /**
     * This returns null when the target tile is the current tile. Otherwise it returns [speed,
     * direction key, x steps, y steps, slot, facing]; facing is -1 for move steps.
     */
    public static Value[] buildMoveTargets(final Entity entity, int n, int n2, int n3, int n4, final int n5) {
        if (n == entity.tileX && n2 == entity.tileY) {
            return null;
        }
        final Value[] array = { new IntValue(0), new IntValue(0), new IntValue(0), new IntValue(0), new IntValue(0), new IntValue((n5 == 39) ? -1 : entity.facing) };
        if (entity.tileY < n2) {
            if (entity.tileX < n) {
                array[1].setValue(10003);
            }
            else if (entity.tileX == n) {
                array[1].setValue(GameStrings.keyCodeMap[5]);
            }
            else {
                array[1].setValue(10001);
            }
        }
        else if (entity.tileY == n2) {
            if (entity.tileX < n) {
                array[1].setValue(GameStrings.keyCodeMap[3]);
            }
            else {
                array[1].setValue(GameStrings.keyCodeMap[2]);
            }
        }
        else if (entity.tileX < n) {
            array[1].setValue(10002);
        }
        else if (entity.tileX == n) {
            array[1].setValue(GameStrings.keyCodeMap[4]);
        }
        else {
            array[1].setValue(10000);
        }
        World.getInstance();
        final GameEvent cellPoint = World.getInstance().getCellPoint(n, n2);
        cellPoint.x += World.tileWidth >> 1;
        cellPoint.y += World.tileHeight >> 1;
        final int abs = Math.abs(cellPoint.x - entity.tileX);
        final int abs2 = Math.abs(cellPoint.y - entity.tileY);
        int n6;
        int n7;
        byte b;
        if (abs > abs2) {
            n6 = abs;
            n7 = abs2;
            b = World.tileWidth;
        }
        else {
            n6 = abs2;
            n7 = abs;
            b = World.tileHeight;
        }
        final int n8 = b >> 1;
        // either shorten the step count or stretch the step size to cover the distance
        if (n3 * n4 > n6 + n8) {
            n4 = n6 / n3;
            if (n4 == 0 || n6 % n3 > n8) {
                ++n4;
            }
        }
        else {
            n3 = (n6 + n4) / n4;
        }
        // The minor axis reuses the speed, so it may need a different step count.
        n2 = (n7 + n4) / n4;
        array[0].setValue(n4);
        if (abs > abs2) {
            array[2].setValue(n3);
            array[3].setValue(n2);
        }
        else {
            array[2].setValue(n2);
            array[3].setValue(n3);
        }
        return array;
    }

    public static void sendAttackToEnemies(final Entity entity, final int n, final int n2) {
        if (n == 0) {
            return;
        }
        if (entity.getId() == Resources.player.getId()) {
            final Vector activeList = Resources.equipList;
            int n4 = 0;
            for (int i = activeList.size() - 1; i >= 0; --i) {
                // All matches are updated, not just the first.
                if (matchesTarget((Value[])activeList.elementAt(i), n, n2) && n4 == 0) {
                    n4 = 1;
                }
            }
            final Vector registrations = Resources.monsterList;
            for (int j = registrations.size() - 1; j >= 0; --j) {
                if (matchesTarget(((Registration)registrations.elementAt(j)).items, n, n2) && n4 == 0) {
                    n4 = 1;
                }
            }
            if (n4 == 0) {
                for (int k = Resources.cooldownList.size() - 1; k >= 0; --k) {
                    final Value[] array = (Value[])Resources.cooldownList.elementAt(k);
                    // Entries without an id in slot 1 are placeholders created below for cooldowns
                    // without an owner. A matching placeholder stops a duplicate from being
                    // created.
                    if (array[1] == null && matchesTarget(array, n, n2)) {
                        return;
                    }
                }
                if (n2 != 0) {
                    final Value[] array2 = new Value[23];
                    array2[18] = new IntValue(n);
                    array2[13] = new IntValue(n2);
                    array2[22] = new NumericValue(System.currentTimeMillis());
                    Resources.cooldownList.addElement(array2);
                }
            }
        }
    }

    private static boolean matchesTarget(final Value[] array, final int n, final int n2) {
        if (array != null && array[18].getIntValue() == n) {
            if (!Resources.cooldownList.contains(array)) {
                // A zero duration only reports matches that are already cooling down. Other
                // entries are added to the list.
                if (n2 == 0) {
                    return true;
                }
                Resources.cooldownList.addElement(array);
            }
            ((NumericValue)array[22]).value = System.currentTimeMillis();
            final Value value = array[13];
            int intValue;
            // A zero duration is stored as 1 so the slot does not read as ready.
            if ((intValue = n2) == 0) {
                intValue = 1;
            }
            value.setValue(intValue);
            return true;
        }
        return false;
    }

    public static boolean checkCooldown(final Value[] array, final boolean b) {
        if (array[13].getIntValue() == 0) {
            return true;
        }
        if (b) {
            if (array[13].getIntValue() == -GameLogic.timeLimit) {
                return false;
            }
            // The remaining time is in whole seconds. Under 3 seconds nothing is shown, but the
            // result is still false.
            long n = (array[13].getIntValue() - (System.currentTimeMillis() - ((NumericValue)array[22]).value)) / 1000L;
            if (n < 3L) {
                return false;
            }
            if (n <= 0L) {
                n = 1L;
            }
            showMessage("Cần hồi phục" + n + "s");
        }
        return false;
    }

    public static void restoreCooldown(final Value[] array) {
        if (array[13].getIntValue() != 0 || Resources.cooldownList.size() <= 0) {
            return;
        }
        for (int i = Resources.cooldownList.size() - 1; i >= 0; --i) {
            final Value[] array2 = (Value[])Resources.cooldownList.elementAt(i);
            // A new entry inherits the time left on the first entry with the same group in slot
            // 18. A placeholder is replaced by it.
            if (array2[18].getIntValue() == array[18].getIntValue()) {
                Resources.cooldownList.addElement(array);
                ((NumericValue)array[22]).value = System.currentTimeMillis();
                final int n = (int)(((NumericValue)array[22]).value - ((NumericValue)array2[22]).value);
                array[13].setValue(array2[13].getIntValue() - n);
                if (array2[1] == null) {
                    Resources.cooldownList.removeElement(array2);
                    break;
                }
                break;
            }
        }
    }

    public static boolean checkRequirement(final Entity entity, final Value[] array, final boolean b) {
        int intValue = array[5].getIntValue();
        // Only costs 1 to 3 are checked: HP, MP or rank. The last digit of slot 6 chooses an
        // absolute cost (2) or per-mille of the maximum. For example, 2501 means 250/1000 of the
        // maximum.
        if (intValue < 1 || intValue > 3) {
            return true;
        }
        final int[] array2 = { entity.getHealth(), entity.getMaxHealth(), entity.getMana(), entity.getMaxMana(), entity.getStateValue(), entity.getTier() };
        final int intValue2 = array[6].getIntValue();
        final int n = intValue2 % 10;
        final int n2 = intValue2 / 10;
        final int calcAdjustedValue = calcAdjustedValue((n == 2) ? n2 : (array2[(intValue - 1) * 2 + 1] * n2 / 1000), intValue);
        // the first resource (index 0) may not be spent down to exactly zero
        if (calcAdjustedValue <= array2[--intValue * 2] && (intValue != 0 || calcAdjustedValue != array2[intValue * 2])) {
            return true;
        }
        if (b) {
            final String[] array3 = { GameStrings.uiLabels[71], GameStrings.uiLabels[70], GameStrings.uiLabels[72] };
            showMessage(new StringBuffer().append(array3[intValue]).append(GameStrings.messages[72]).toString());
        }
        return false;
    }

    private static int calcAdjustedValue(final int n, final int n2) {
        return applyModifiers(applyModifiers(n, 0), n2);
    }

    /**
     * The result is (n + add - sub) * (1000 + pct1) / 1000 * (1000 - pct2) / 1000. For example,
     * 100 with 10, 0, 200 and 100 gives 110, then 132, then 118. Row 0 always applies before the
     * cost's own row.
     */
    private static int applyModifiers(final int n, final int n2) {
        return ((n + GameLogic.grid[n2][0]) - GameLogic.grid[n2][1]) * (1000 + GameLogic.grid[n2][2]) / 1000 * (1000 - GameLogic.grid[n2][3]) / 1000;
    }

    private static void addSpawnIfMissing(final Vector vector, final int n) {
        for (int i = vector.size() - 1; i >= 0; --i) {
            final Object[] array = (Object[])vector.elementAt(i);
            if (((IntValue)array[3]).getIntValue() == 8 && ((Value)array[8]).getIntValue() == n) {
                return;
            }
        }
        broadcastToQueues(n, 0);
    }

    private static void broadcastToQueues(final int n, final int n2) {
        final Vector activeList = Resources.equipList;
        for (int i = activeList.size() - 1; i >= 0; --i) {
            updateActionState((Value[])activeList.elementAt(i), n, n2);
        }
        final Vector registrations = Resources.monsterList;
        for (int j = registrations.size() - 1; j >= 0; --j) {
            updateActionState(((Registration)registrations.elementAt(j)).items, n, n2);
        }
        GameScreen2.getInstance().refreshSlots();
    }

    private static void updateActionState(final Value[] array, final int n, final int n2) {
        // The last digit of slot 21 is the group, and the tens digit is the lock state. A state of
        // 1 is rejected by checkNotLocked.
        if (array != null && array[21].getIntValue() % 10 == n) {
            array[21].setValue(array[21].getIntValue() % 10 + n2 * 10);
        }
    }

    public static boolean checkNotLocked(final Value[] array, final boolean b) {
        if (array[21].getIntValue() / 10 == 1) {
            if (b) {
                showMessage(GameStrings.messages[71]);
            }
            return false;
        }
        return true;
    }

    public static boolean checkMapRestriction(int n, final Value[] array, final boolean b) {
        final int intValue = array[19].getIntValue();
        final int intValue2 = array[20].getIntValue();
        if (intValue == 0 && intValue2 == 0) {
            return true;
        }
        // Location 0 falls back to 7474.
        if (n == 0) {
            n = 7474;
        }
        final int n2 = n / 1000;
        boolean b2 = true;
        if (intValue != 0) {
            // Bit 0x1 allows thousands digit 7, and 0x2 allows 6. Bit 0x4 allows 7 only when the
            // tens digit is also 7. Slot 20 also requires the hundreds digit's bit.
            b2 = (((intValue & 0x1) != 0x0 && n2 == 7) || ((intValue & 0x2) != 0x0 && n2 == 6) || ((intValue & 0x4) != 0x0 && n2 == 7 && n % 100 / 10 == 7));
        }
        if (b2 && intValue2 != 0) {
            b2 = ((intValue2 & GraphicsUtil.bitMask(n / 100 % 10)) != 0x0);
        }
        if (!b2 && b) {
            showMessage(GameStrings.messages[70]);
        }
        return b2;
    }

    public static boolean checkItemRequirement(final Entity entity, final Entity entity2, final Value[] array, final boolean b) {
        Vector vector;
        switch (array[11].getIntValue() % 10) {
            case 1: {
                vector = entity.overlays;
                break;
            }
            case 2: {
                if (entity2 == null) {
                    return false;
                }
                vector = entity2.overlays;
                break;
            }
            default: {
                return true;
            }
        }
        final int n = array[11].getIntValue() / 100;
        for (int i = vector.size() - 1; i >= 0; --i) {
            final Object[] array2 = (Object[])vector.elementAt(i);
            // Requirement values of 10000 or more match status ids by their thousands group.
            // Smaller values match the status kind.
            if (n >= 10000) {
                if (((IntValue)array2[0]).getIntValue() / 1000 == n) {
                    return true;
                }
            }
            else if (((IntValue)array2[3]).getIntValue() == n) {
                return true;
            }
        }
        if (b) {
            showMessage(((array[11].getIntValue() % 10 == 1) ? GameStrings.messages[40] : GameStrings.messages[41]) + GameStrings.messages[42]);
        }
        return false;
    }

    public static void showMessage(final String s) {
        if (ScreenManager.getTopScreenType() == 3) {
            Castle.addMessage(s, false);
        }
        else {
            ScreenManager.showToast(s);
        }
    }

    public static void showStatChanges(final Value[] array) {
        int i = 0;
    // The array holds pairs of code and value. An unknown code skips its value.
    Label_0116:
        while (i < array.length - 1) {
            final int intValue = array[i++].getIntValue();
            String s = null;
            switch (intValue) {
                case 1: {
                    s = GameStrings.actionLabels[134] + " +";
                    break;
                }
                case 2: {
                    s = GameStrings.actionLabels[134] + "-";
                    break;
                }
                case 3: {
                    s = GameStrings.messages[24] + "+";
                    break;
                }
                case 4: {
                    s = GameStrings.messages[24] + "-";
                    break;
                }
                case 5: {
                    s = GameStrings.messages[25] + "+";
                    break;
                }
                case 6: {
                    s = GameStrings.messages[25] + "-";
                    break;
                }
                case 7: {
                    s = GameStrings.messages[26] + "+";
                    break;
                }
                case 8: {
                    s = GameStrings.messages[26] + "-";
                    break;
                }
                default: {
                    ++i;
                    continue Label_0116;
                }
            }
            Castle.addMessage(s + array[i++].getIntValue(), true);
        }
    }

    /**
     * The data is a short sent back as sync, then a short count, then count records of an int key
     * and three ints. When b is false, the leading short is skipped.
     */
    public static void loadData(final boolean b, final byte[] array) {
        if (array == null) {
            if (b) {
                GameLogic.syncRequired = true;
                ValueTable.getInstance().sendCommand(1311, new ByteValue((byte)6), new ShortItem((short)0));
            }
            return;
        }
        try {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            if (b) {
                GameLogic.syncRequired = true;
                ValueTable.getInstance().sendCommand(1311, new ByteValue((byte)6), new ShortItem(dataInputStream.readShort()));
            }
            else {
                dataInputStream.readShort();
            }
            // The cooldown table is cleared before reading. A short or broken buffer leaves only
            // the records read so far, because exceptions are ignored.
            GameLogic.cooldowns.clear();
            for (short n = dataInputStream.readShort(), i = 0; i < n; ++i) {
                GameLogic.cooldowns.put(dataInputStream.readInt(), new int[] { dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt() });
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * The skill table as the server sends it: kept in record BAT_SK_DATA_A for the next start,
     * then read.
     */
    public static void saveData(final boolean b, final byte[] array) {
        if (array != null) {
            RecordStoreUtil.writeRecord(GameStrings.skillDataRecordName, 1, array);
        }
        loadData(b, array);
    }

    /**
     * The action of a result (its hits were queued before): [1..5] as processAction reads them.
     */
    public static void readAction(final ValueTable valueTable) {
        processAction(GraphicsUtil.sliceValuesFromVector(5, 1, valueTable.values));
    }

    /**
     * Kill rewards: code and value pairs from [1] on.
     */
    public static void readRewards(final ValueTable valueTable) {
        showStatChanges(GraphicsUtil.sliceValuesFromVector(valueTable.values.size() - 1, 1, valueTable.values));
    }
}
