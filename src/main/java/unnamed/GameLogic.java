/*
 * Static game-action logic. It checks whether a skill or item entry (a Value[] read by fixed slot
 * numbers) may be used, starts it with a timed cast bar or a cooldown, and sends move, skill and
 * sync commands through ValueTable. It also applies server results to entities. Hit lists arrive
 * first and are stored per key by queueActions. processAction later takes one queue and looks up
 * the cast, hit and impact ids in the skillEffects table filled by loadData. It then plays the
 * cast through applySkillToTarget, and each hit through applyHitStep and applyEffect. Status
 * entries in each target's overlays list drive flags, group locks and rangeLimit, while
 * cooldownList and grid hold cooldown timers and cost modifiers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameLogic {
    /**
     * Cost modifier table read by applyModifiers. Row 0 applies to every cost, and rows 1 to 3
     * apply to cost types 1 to 3. Its columns are an amount added, an amount subtracted, a
     * per-mille increase and a per-mille decrease. reset replaces it with zeros, which leave a
     * cost unchanged.
     */
    public static short[][] grid = new short[4][4];
    /**
     * executeAction writes its negative into slot 13 of an instant entry, and checkCooldown
     * refuses that exact value without a message.
     */
    public static short timeLimit = 1500;
    /**
     * Hit lists keyed by queue key. queueActions fills them, and processAction takes each one out
     * and removes it.
     */
    private static IntMap queues = new IntMap();
    /**
     * loadData sets this to true whenever it sends command 1311; nothing in this class sets it
     * back to false.
     */
    public static boolean syncRequired = false;
    /**
     * Maps a key to three ints: the cast code, the hit effect id and the impact effect id.
     * loadData rebuilds it and processAction reads it.
     */
    private static IntMap skillEffects = new IntMap();
    /**
     * Cast-bar state. effectStart is the start time in milliseconds, and 0 means no bar.
     * effectDuration is the bar length in milliseconds. clearEffect zeroes both and drops
     * activeEffect.
     */
    public static long effectStart = 0;
    public static int effectDuration = 0;
    public static Sprite activeEffect = null;
    /**
     * The smallest range imposed by the player's active kind-10 statuses, or -1 when there is
     * none. getRange caps an entry's range to it.
     */
    public static int rangeLimit = -1;
    /**
     * Texts indexed by a label index. getLabel returns an empty string when this array is null or
     * the index lies past its end.
     */
    public static String[] labels;
    /**
     * Written by applySkillToTarget when its delay is positive, and passed to every applyHitStep
     * of the current queue.
     */
    private static int queueDelay = 0;
    /**
     * Pairs of (1000 + skill id, key) built by prepareSkill for multi-hit skills. Even indices
     * feed the source's actionQueue, and odd indices are the spacing between hits. When it is
     * null, the spacing falls back to 5.
     */
    private static int[] pairTable;
    /**
     * Set once the current queue's cast effect has been added to the source, so that effect is
     * added at most once per queue.
     */
    private static boolean castShown = false;
    /**
     * true only while autoUseItems is inside its World.applyToSlot calls.
     */
    public static boolean autoUsing = false;
    /**
     * Reset at the start of each queue's hit pass; it keeps the style-12 text shown by
     * applyTextEffect to once per queue.
     */
    public static boolean missShown = false;

    /**
     * The index goes through GraphicsUtil.toUnsignedByte before the bounds check. A null table or
     * an index past the end gives an empty string, which applyTextEffect treats as no label.
     */
    private static String getLabel(int index) {
        int i = GraphicsUtil.toUnsignedByte(index);
        return labels != null && i < labels.length ? labels[i] : "";
    }

    /**
     * Clears the target only when key matches the id of the entity's current state-5 target or the
     * id of its pending source. Otherwise the method returns without any change.
     */
    public static void refreshOnTarget(final Entity entity, final int key) {
        if ((entity.state != 5 || entity.target == null || entity.target.getId() != key)
                && (entity.getPendingSource() == null || entity.getPendingSource().getId() != key)) {
            return;
        }
        clearTarget(entity);
    }

    /**
     * Drops the pending action through checkPending(0), then clears the cast bar. A null entity
     * only clears the bar.
     */
    public static void clearTarget(final Entity entity) {
        if (entity != null) {
            entity.checkPending(0);
        }
        clearEffect(entity);
    }

    /**
     * Forgets every hit queue, the cast bar and the range cap, and zeroes the cost modifiers.
     * skillEffects, labels and cooldownList are kept.
     */
    public static void reset() {
        queues.clear();
        clearEffect(null);
        rangeLimit = -1;
        grid = new short[4][4];
    }

    /**
     * When an entity is given, this also resets action slot 5, the slot executeAction fills for
     * timed entries.
     */
    public static void clearEffect(final Entity entity) {
        effectStart = 0;
        effectDuration = 0;
        activeEffect = null;
        if (entity != null) {
            entity.resetAction(5);
        }
    }

    /**
     * Slot 12 holds the range and may be negative. Its absolute value is capped by rangeLimit: for
     * example, slot 12 = -7 gives 4 when rangeLimit is 4, and 7 when rangeLimit is -1. A null
     * entry returns rangeLimit itself, so -1 when there is no cap.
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

    /**
     * The tens and higher digits of slot 8. For example, 53 gives type 5, and its last digit 3 is
     * the move mode that performMove reads.
     */
    public static int getActionType(final Value[] data) {
        return data[8].getIntValue() / 10;
    }

    /**
     * Type 5 skips the death check. Types 2 and 3 need a positive state value, and type 2 always
     * fails for an entity of type 1. Type 1 needs state value 0, plus a registered castle when
     * world flag bit 0 is set. Type 4 needs any entity, and every other type passes. Refusals show
     * a message only when showErrors is set.
     */
    public static boolean canPerformAction(final Value[] data, final Entity entity, final boolean showErrors) {
        final int actionType = getActionType(data);
        if (actionType != 5 && entity != null && entity.isDead(false)) {
            if (showErrors) {
                showMessage(GameStrings.messages[11]);
            }
            return false;
        }
        switch (actionType) {
            // Type 2 with an entity of type 1 breaks to the generic refusal. Any other type-2 case
            // falls through to the type-3 test.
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
                    // Entities of type 8 skip the world-flag check. Type 2 passes if
                    // Castle.registry holds its owner, and type 64 passes if the registry holds
                    // the entity itself. Every other case fails here with message 16.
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
                        if (showErrors) {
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
            default: {
                return true;
            }
        }
        // Reached by every case that breaks, with message 18 as the generic refusal.
        if (showErrors) {
            showMessage(GameStrings.messages[18]);
        }
        return false;
    }

    /**
     * Handles only type-5 entries and returns false for anything else. It works out a destination
     * from the facing and range, starts the entry through executeAction, and sends the move with
     * kind 1 when slot 3 is a ByteValue, or kind 2 otherwise. A zero range or a mode other than 3,
     * 4 and 5 sends the current position unchanged. A block directly in front shows message 80 and
     * returns true without starting or sending anything.
     */
    public static boolean performMove(final Entity entity, final Entity target, final Value[] data) {
        if (data != null && getActionType(data) == 5) {
            final int range = getRange(data);
            short pixelX = (short) entity.pixelX;
            short pixelY = (short) entity.pixelY;
            if (range > 0) {
                switch (data[8].getIntValue() % 10) {
                    case 5: {
                        int stepX = 0;
                        int stepY = 0;
                        // Facing 0 steps +y, 1 steps +x, 2 steps -y and 3 steps -x, one coordinate
                        // unit per step.
                        switch (entity.facing) {
                            case 0: {
                                stepY = 1;
                                break;
                            }
                            case 1: {
                                stepX = 1;
                                break;
                            }
                            case 2: {
                                stepY = -1;
                                break;
                            }
                            case 3: {
                                stepX = -1;
                                break;
                            }
                        }
                        // step along the facing direction and stop in front of the first blocked cell
                        int step = 1;
                        // The outer loop runs once. The inner loop either stops at the first
                        // blocked step or reaches range, so a clear path with range 6 moves
                        // exactly 6 units.
                        while (true) {
                            while (step <= range) {
                                if (World.getInstance().isBlocked(entity.collisionLayer, pixelX + step * stepX, pixelY + step * stepY)) {
                                    if (step == 1) {
                                        showMessage(GameStrings.messages[80]);
                                        return true;
                                    }
                                    // The first blocked cell is at step, so the entity lands one cell
                                    // short of it. For example, a block at step = 4 moves the entity
                                    // 3 cells.
                                    pixelX += (step - 1) * stepX;
                                    pixelY += (step - 1) * stepY;
                                    break;
                                } else {
                                    // Only the final step adds movement, so nothing is added while
                                    // earlier steps are still being checked.
                                    if (step == range) {
                                        pixelX += step * stepX;
                                        pixelY += step * stepY;
                                    }
                                    ++step;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 3:
                    case 4: {
                        // Modes 3 and 4 jump the full range along the facing with no block check.
                        switch (entity.facing) {
                            case 0: {
                                pixelY += range;
                                break;
                            }
                            case 1: {
                                pixelX += range;
                                break;
                            }
                            case 2: {
                                pixelY -= range;
                                break;
                            }
                            case 3: {
                                pixelX -= range;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            // executeAction runs with no target and before the move command, so the cast bar or
            // cooldown is already set when the command is sent.
            executeAction(entity, null, data);
            // Slots 1 and 2 become the action id and the action argument of the move command.
            sendMoveEvent((data[3] instanceof ByteValue) ? 1 : 2, entity, null, data[1].getIntValue(), data[2].getIntValue(), pixelX, pixelY);
            return true;
        }
        return false;
    }

    /**
     * Sends command 1041 with the kind, both ids and types (0 for a missing entity), the action id
     * and argument, and a destination cut to shorts. With a target, the target's position replaces
     * the given coordinates.
     */
    public static void sendMoveEvent(final int moveKind, final Entity source, final Entity target, final int actionId, final int actionArg, int pixelX, int pixelY) {
        int sourceId = 0;
        int targetId = 0;
        int sourceType = 0;
        int targetType = 0;
        if (source != null) {
            sourceId = source.getId();
            sourceType = source.entityType;
        }
        if (target != null) {
            targetId = target.getId();
            targetType = target.entityType;
            pixelX = target.pixelX;
            pixelY = target.pixelY;
            // If the source stands on the target's spot, the point is nudged one unit along the
            // source's facing. For example, facing 1 with both at (50, 60) sends (51, 60).
            if (source != null && source.pixelX == pixelX && source.pixelY == pixelY) {
                switch (source.facing) {
                    case 0: {
                        ++pixelY;
                        break;
                    }
                    case 1: {
                        ++pixelX;
                        break;
                    }
                    case 2: {
                        --pixelY;
                        break;
                    }
                    case 3: {
                        --pixelX;
                        break;
                    }
                }
            }
        }
        Dispatcher.dispatch(Resources.player);
        ValueTable.getInstance().sendCommand(1041, new IntValue(moveKind), new IntValue(sourceId), new IntValue(sourceType), new IntValue(targetId), new IntValue(targetType), new IntValue(actionId), new IntValue(actionArg), new ShortItem((short)pixelX), new ShortItem((short)pixelY));
    }

    /**
     * Acts only for arrow keys, and only when the entity is in state 5 or has a pending entry
     * whose slot 16 is positive. The entry is chosen before clearTarget runs, so the packet of
     * type 1 carries the entry that was active before clearing.
     */
    public static void triggerSkill(final Entity entity, final int keyCode) {
        if (GraphicsUtil.isArrowKey(keyCode) && (entity.state == 5 || (entity.getPendingArgs() != null && entity.getPendingArgs()[16].getIntValue() > 0))) {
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

    /**
     * Sends command 1415 with the packet type, the entity id, a zero byte, slot 1 as an int and
     * slot 2 cut to a short. triggerSkill and applyRangeCap send type 1, and processAction sends
     * type 2.
     */
    public static void sendSkillPacket(final short packetType, final Entity entity, final Value[] data) {
        ValueTable.getInstance().sendCommand(1415, new ShortItem(packetType), new IntValue(entity.getId()), new ByteValue((byte)0), new IntValue(data[1].getIntValue()), new ShortItem((short)data[2].getIntValue()));
    }

    /**
     * Starts an entry. A timed entry (slot 16 > 0) may play a state animation, takes action slot 5
     * and may start the cast bar. An instant entry goes into cooldownList at once. Afterwards,
     * modes 1, 3, 4 and 5 of slot 7 with slot 14 = 0 are requested immediately through
     * requestAction, and every other case ends with checkPending(0).
     */
    public static void executeAction(final Entity entity, final Entity target, Value[] data) {
        clearEffect(entity);
        // The cast to Castle requires entity to be a Castle; any other Entity throws
        // ClassCastException here.
        final boolean autoFight = ((Castle)entity).autoFight;
        // Slot 7 = 10 is skipped while auto-fight is on, and slot 7 = 2 with slot 10 = 1 is always
        // skipped. In both cases only the cast bar has been cleared.
        if ((autoFight && data[7].getIntValue() == 10) || (data[7].getIntValue() == 2 && data[10].getIntValue() == 1)) {
            return;
        }
        if (data[16].getIntValue() > 0) {
            // A positive slot 15 is the state to show. It cancels any path, switches auto-fight
            // off with a dispatch, and keeps the sprite built from slot 17 in activeEffect.
            if (data[15].getIntValue() > 0) {
                if (entity.path != null) {
                    entity.cancelPath(true);
                }
                if (autoFight) {
                    ((Castle)entity).autoFight = false;
                    Dispatcher.dispatch(0, false, entity);
                }
                entity.setState(data[15].getIntValue(), Entity.getDirection(entity, target));
                activeEffect = Entity.buildEffect(data[17].getIntValue(), entity, target);
            }
            entity.setAction(5, target, data);
            // The default action takes slot 5 but does not start the cast bar.
            if (data[1].getIntValue() != Resources.defaultAction[1].getIntValue()) {
                effectStart = System.currentTimeMillis();
                effectDuration = data[16].getIntValue();
            }
        }
        else {
            // Removing and then adding moves the entry to the end of cooldownList without creating
            // a duplicate, and slot 22 records the start time.
            Resources.cooldownList.removeElement(data);
            Resources.cooldownList.addElement(data);
            ((NumericValue)data[22]).value = System.currentTimeMillis();
            // checkCooldown refuses this exact value silently, and restoreCooldown leaves the
            // entry alone because slot 13 is no longer 0.
            data[13].setValue(-GameLogic.timeLimit);
            // While the pending action is the default one, an instant entry stops here and leaves
            // that pending action in place.
            if (entity.getPendingArgs() != null && entity.getPendingArgs()[1].getIntValue() == Resources.defaultAction[1].getIntValue()) {
                return;
            }
        }
        switch (data[7].getIntValue()) {
            case 1:
            case 3:
            case 4:
            case 5: {
                // Against a target whose state value is 0, an entry with a non-zero slot 14 is
                // replaced by the default action. The default action is then requested only if its
                // own slot 14 is 0.
                if (data[14].getIntValue() != 0 && target != null && target.getStateValue() == 0) {
                    data = Resources.defaultAction;
                }
                if (data[14].getIntValue() == 0) {
                    entity.requestAction(target, data[1].getIntValue(), data[15].getIntValue(), data[17].getIntValue(), data);
                    return;
                }
                break;
            }
        }
        // Reached for any other slot-7 mode, or when slot 14 is non-zero.
        entity.checkPending(0);
    }

    /**
     * Draws nothing while effectStart is 0. The bar is 80 by 10 pixels, centred, since the
     * subtraction binds before the shift, and 80 pixels above the bottom of the view. Its fill is
     * elapsed / effectDuration, with elapsed clamped so the bar stops full: 1200 ms into a 1500 ms
     * cast fills 80%.
     */
    public static void drawEffect(final Graphics graphics) {
        if (effectStart == 0L) {
            return;
        }
        final int barWidth = 80;
        final int barHeight = 10;
        final int barX = World.viewWidth - barWidth >> 1;
        final int barY = World.viewHeight - 80;
        long elapsed = System.currentTimeMillis() - effectStart;
        if (elapsed > GameLogic.effectDuration) {
            elapsed = GameLogic.effectDuration;
        }
        GameScreen.drawProgressBar(graphics, barX, barY, barWidth, barHeight, (int)elapsed, GameLogic.effectDuration, GameStrings.colorPalette[3], 0);
    }

    /**
     * Stores a result's hit list under key. A new list is stored as given, except that the last
     * entry of type 39 (type = action[1] / 10 % 1000) moves to its front. When a list already
     * exists, type-39 entries are inserted at its front and the others are appended. Because the
     * loop walks backwards, appended entries end up in reverse order.
     */
    public static void queueActions(final int key, final Vector actions) {
        final Vector queue = (Vector)queues.get(key);
        if (queue == null) {
            for (int i = actions.size() - 1; i >= 0; --i) {
                final Value[] action = (Value[])actions.elementAt(i);
                if (action[1].getIntValue() / 10 % 1000 == 39) {
                    actions.removeElement(action);
                    actions.insertElementAt(action, 0);
                    break;
                }
            }
            queues.put(key, actions);
        }
        else {
            for (int j = actions.size() - 1; j >= 0; --j) {
                final Value[] action = (Value[])actions.elementAt(j);
                if (action[1].getIntValue() / 10 % 1000 == 39) {
                    queue.insertElementAt(action, 0);
                }
                else {
                    queue.addElement(action);
                }
            }
        }
    }

    /**
     * data[3] packs several fields. The last digit is the kind. Digits /10%100 give the source
     * type, digits /1000%100 give the target type, and /100000 gives the queue key. For example,
     * 1200510 is kind 0, source type 51, target type 0 and queue 12.
     */
    public static void processAction(final Value[] data) {
        final int packed = data[3].getIntValue();
        final int kind = packed % 10;
        final int actionKey = data[0].getIntValue();
        int castCode = 0;
        int hitEffectId = 0;
        int impactEffectId = 0;
        // For kind 2, the effect key comes from data[4] / 1000; for other kinds it comes from
        // data[0] / 1000. A missing entry leaves all three values at 0.
        final int[] entry = (int[])skillEffects.get((kind == 2) ? (data[4].getIntValue() / 1000) : (actionKey / 1000));
        if (entry != null) {
            castCode = entry[0];
            hitEffectId = entry[1];
            impactEffectId = entry[2];
        }
        final int sourceId = data[1].getIntValue();
        final int targetId = data[2].getIntValue();
        final short queueKey = (short)(packed / 100000);
        final Entity source = Resources.findEntityByType(sourceId, GraphicsUtil.bitMask(packed / 10 % 100));
        Resources.findEntityByType(targetId, GraphicsUtil.bitMask(packed / 1000 % 100));
        short hitCount = 0;
        // The queue is removed as it is taken, so each result uses its hits once. A missing queue
        // gives hitCount 0, and no hit is processed.
        final Vector queue = (Vector)queues.get(queueKey);
        queues.remove(queueKey);
        if (queue != null) {
            hitCount = (short)queue.size();
        }
        int flags = 0;
        // For the player's own results other than kind 3, the loop tests the current slot-5 entry
        // and then the pending entry. Kind 2 compares actionKey with slot 1, and other kinds
        // compare it with slot 1 * 1000 + slot 2, so slots 12 and 3 match 12003. A match on the
        // current entry clears the target. A match on the pending entry sets flag bit 0 and may
        // restart the cast bar.
        if (kind != 3 && sourceId == Resources.player.getId()) {
            Value[] args = source.getArgs(5);
            for (int i = 0; i < 2; ++i) {
                if (args != null && actionKey == ((kind == 2) ? args[1].getIntValue() : (args[1].getIntValue() * 1000 + args[2].getIntValue()))) {
                    if (i == 0) {
                        clearTarget(source);
                    }
                    else {
                        flags |= 0x1;
                        if (args[16].getIntValue() > 0 && args[1].getIntValue() != Resources.defaultAction[1].getIntValue()) {
                            effectStart = System.currentTimeMillis();
                            effectDuration = args[16].getIntValue();
                        }
                    }
                }
                if (i == 0) {
                    args = source.getPendingArgs();
                }
            }
        }
        if (hitCount > 0) {
            // queueDelay, pairTable and castShown are shared between applySkillToTarget and
            // applyHitStep. They must be reset before each queue.
            queueDelay = 0;
            pairTable = null;
            castShown = false;
            // First pass: the first hit that applySkillToTarget accepts shows the cast effect and
            // ends the pass.
            if (source != null) {
                for (int j = 0; j < hitCount; ++j) {
                    final Value[] hit = (Value[])queue.elementAt(j);
                    final int hitTargetId = hit[0].getIntValue();
                    final int hitCode = hit[1].getIntValue();
                    final int hitType = hitCode / 10 % 1000;
                    final Entity hitTarget = Resources.findEntityByType(hitTargetId, GraphicsUtil.bitMask(hitCode / 10000 % 100));
                    // A type-39 hit is tried even when its target is missing, because
                    // applySkillToTarget moves the source for it.
                    if (hitTarget != null || hitType == 39) {
                        int hitValue = 0;
                        if (hit.length > 2) {
                            hitValue = hit[2].getIntValue();
                        }
                        // Only kinds 1, 2 and 3, or a hit of type 39, go through
                        // applySkillToTarget.
                        if ((kind == 3 || kind == 1 || kind == 2 || hitType == 39) && applySkillToTarget(hitCode % 10, castCode, hitValue, source, hitTarget, targetId, hitType)) {
                            if (!GameLogic.castShown) {
                                GameLogic.castShown = true;
                                // Multi-hit skills skip this cast effect; their extra animation
                                // states were queued from pairTable instead.
                                if (!isMultiHit(hitType, hitValue)) {
                                    source.addEffects((int)(Registration.toUnsigned(castCode) / 1000L), impactEffectId, source, null, 0);
                                }
                            }
                            break;
                        }
                    }
                }
                // If no hit was accepted and no multi-hit table was built, the cast effect is
                // still shown once, with castCode / 1000 as its effect id.
                if (!GameLogic.castShown && pairTable == null) {
                    GameLogic.castShown = true;
                    source.addEffects((int)(Registration.toUnsigned(castCode) / 1000L), impactEffectId, source, null, 0);
                }
            }
            // Second pass: every hit whose target is found is applied with the delay left by the
            // first pass. That delay stays 0 for kinds that skipped the first pass.
            GameLogic.missShown = false;
            for (int k = 0; k < hitCount; ++k) {
                final Value[] hit = (Value[])queue.elementAt(k);
                final int hitTargetId = hit[0].getIntValue();
                final int hitCode = hit[1].getIntValue();
                final Entity hitTarget = Resources.findEntityByType(hitTargetId, GraphicsUtil.bitMask(hitCode / 10000 % 100));
                if (hitTarget != null) {
                    int value = 0;
                    int value2 = 0;
                    int value3 = 0;
                    // Missing trailing values stay 0.
                    if (hit.length > 2) {
                        value = hit[2].getIntValue();
                        if (hit.length > 3) {
                            value2 = hit[3].getIntValue();
                            if (hit.length > 4) {
                                value3 = hit[4].getIntValue();
                            }
                        }
                    }
                    applyHitStep(source, hitTarget, GameLogic.queueDelay, hitEffectId, impactEffectId, hitCode, value, value2, value3);
                }
            }
        }
        // When the pending entry matched above and Castle.canPlace now rejects it, packet type 2
        // is sent and the target is cleared.
        if ((flags & 0x1) != 0x0 && source.getPendingArgs() != null && !((Castle)source).canPlace(source.getPendingArgs(), false)) {
            sendSkillPacket((short)2, source, source.getPendingArgs());
            clearTarget(source);
        }
        // Runs for every result, even one without hits; autoUseItems returns at once unless the
        // player has flag 48.
        autoUseItems(Resources.player);
    }

    /**
     * Acts once per setting of flag 48, and clears that flag at the end. The health potion
     * (autoPotion slot 2, threshold setting in slot 3) is tried first when flag 16 is set. The
     * mana potion (slots 6 and 7) is tried only if no health potion was used and flag 32 is set.
     * Setting 4 turns a potion off. A message naming the potion is posted when the health
     * registration is missing, or when the mana registration or its items are missing.
     */
    public static void autoUseItems(final Castle castle) {
        if (!castle.hasFlag(48)) {
            return;
        }
        boolean used = false;
        GameLogic.autoUsing = false;
        if (castle.hasFlag(16) && GameScreen2.autoPotion[2].getIntValue() != 0 && GameScreen2.autoPotion[3].getIntValue() != 4 && castle.getHealth() * 100 / castle.getMaxHealth() < getThreshold(GameScreen2.autoPotion[3].getIntValue())) {
            final Registration hpItem = Resources.findRegistrationByNumber(GameScreen2.autoPotion[2].getIntValue(), Resources.registrationList, true);
            if (hpItem != null) {
                if (hpItem.items != null && checkCooldown(hpItem.items, false)) {
                    // autoUsing is raised only around the applyToSlot call, and used blocks the
                    // mana potion in the same run.
                    GameLogic.autoUsing = true;
                    World.applyToSlot(castle, hpItem.items);
                    GameLogic.autoUsing = false;
                    used = true;
                }
            }
            else {
                Castle.addMessage(GameStrings.uiLabels[140] + GameStrings.uiLabels[141] + "\uff0c" + GameScreen2.autoPotion[1].toString() + GameStrings.uiLabels[142], false);
            }
        }
        if (!used && castle.hasFlag(32) && GameScreen2.autoPotion[6].getIntValue() != 0 && GameScreen2.autoPotion[7].getIntValue() != 4 && castle.getMana() * 100 / castle.getMaxMana() < getThreshold(GameScreen2.autoPotion[7].getIntValue())) {
            final Registration mpItem = Resources.findRegistrationByNumber(GameScreen2.autoPotion[6].getIntValue(), Resources.registrationList, true);
            if (mpItem != null && mpItem.items != null) {
                GameLogic.autoUsing = true;
                if (checkCooldown(mpItem.items, false))
                    World.applyToSlot(castle, mpItem.items);
                GameLogic.autoUsing = false;
            }
            else {
                Castle.addMessage(GameStrings.uiLabels[140] + GameStrings.uiLabels[141] + "\uff0c" + GameScreen2.autoPotion[5].toString() + GameStrings.uiLabels[142], false);
            }
        }
        castle.setFlag(48, false);
    }

    /**
     * Settings 1, 2 and 3 give 75, 50 and 25 percent, and any other setting gives 100. For
     * example, 30 of 100 health is 30 percent, which is below the 50 of setting 2, so the potion
     * is used.
     */
    private static int getThreshold(final int setting) {
        switch (setting) {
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
     * The castCode parameter is the cast word. Single-target skills keep only its low three
     * digits. For a move step (type 39), hitValue encodes the tile as x * 1000 + y.
     */
    private static boolean applySkillToTarget(final int hitFlag, int castCode, final int hitValue, final Entity source, final Entity target, int targetId, final int hitType) {
        // Multi-hit skills keep the full code so that prepareSkill can unpack every packed skill
        // id.
        if (!isMultiHit(hitType, hitValue)) {
            castCode = (int)(Registration.toUnsigned(castCode) % 1000L);
        }
        int delay = 0;
        Value[] moveArgs = null;
        boolean accepted = false;
        // A type-39 step stops the source, turns it toward the target and plans a move to the tile
        // at hitValue / 1000, hitValue % 1000, so 12034 gives (12, 34). The move's speed in slot 0
        // becomes the starting delay. This hit is accepted whatever its target.
        if (hitType == 39) {
            source.resetAction(-1);
            source.clearActions(false);
            source.cancelPath(true);
            source.setState(0, Entity.getDirection(source, target));
            final int tileX = hitValue / 1000;
            final int tileY = hitValue % 1000;
            if (source.pixelX != tileX || source.pixelY != tileY) {
                moveArgs = buildMoveTargets(source, tileX, tileY, 20, 5, 39);
                if (moveArgs != null) {
                    delay = moveArgs[0].getIntValue();
                }
            }
            accepted = true;
        }
        // Other hits are accepted only when the hit target is the result's main target.
        if (accepted || (target != null && targetId == target.getId())) {
            accepted = true;
            // prepareSkill runs first, so pairTable exists before the multi-hit states below read
            // it.
            final int skillCode = prepareSkill(castCode, source, target, hitType, hitValue);
            final int skillId = skillCode / 10;
            // A skill id of 0 accepts the hit without any animation, except for type 39.
            if (skillId == 0 && hitType != 39) {
                return accepted;
            }
            // The state is 1000 + skill id when the source has a level in that skill and the
            // code's last digit is 1; otherwise it is the generic state 21. For example, code 151
            // gives state 1015 when skill 15 has a level.
            int actionState = 1000 + skillId;
            if (source.getSkillLevel(skillCode / 10) == 0) {
                actionState = 21;
            }
            if (skillCode % 10 != 1) {
                actionState = 21;
            }
            // A counter other than -1 becomes the delay, and no new state is set.
            final int index = source.getCounter(actionState);
            if (index != -1) {
                delay = index;
            }
            else {
                // With no move pending, the state plays now. For a multi-hit skill, each extra hit
                // queues an even pairTable entry, starting at index 2 and wrapping to 0: 3 hits
                // with a four-entry table queue index 2 and then index 0.
                if (delay == 0) {
                    source.setState(actionState, Entity.getDirection(source, target));
                    if (isMultiHit(hitType, hitValue)) {
                        final int hits = Math.abs(hitValue) / 100000000;
                        int hit = 1;
                        int pairIndex = 2;
                        while (hit < hits) {
                            if (pairIndex >= GameLogic.pairTable.length) {
                                pairIndex = 0;
                            }
                            source.actionQueue.addElement(new IntValue(GameLogic.pairTable[pairIndex]));
                            ++hit;
                            pairIndex += 2;
                        }
                    }
                }
                else {
                    // With a move pending, the state is stored in the move's slot 4 and handed
                    // over as action 6 together with the move.
                    moveArgs[4].setValue(actionState);
                    source.setAction(6, target, moveArgs);
                }
                // The state's maximum turns are added, so the delay covers both the move and the
                // animation.
                delay += source.getMaxTurns(actionState);
            }
        }
        // Only a positive delay is stored; otherwise queueDelay keeps the 0 set at the start of
        // the queue.
        if (delay > 0) {
            GameLogic.queueDelay = delay;
        }
        return accepted;
    }

    // multi-hit skills carry the hit count in the digits above 10^8
    private static boolean isMultiHit(final int hitType, final int hitValue) {
        // Types 41 and 42 are always multi-hit. Types 74 and 75 are multi-hit only when the
        // hit-count digits are above 0, so 200000010 counts as 2 hits. A negative value gives a
        // negative quotient, so it does not count.
        switch (hitType) {
            case 41:
            case 42: {
                return true;
            }
            case 74:
            case 75: {
                if (hitValue / 100000000 > 0) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * For multi-hit skills, code / 10 packs up to three two-digit skill ids. A zero id becomes 21: for
     * example, code = 1 becomes 211. pairTable then gets one (1000 + id, key) pair per non-zero id,
     * and code is cut to its last three digits.
     */
    private static int prepareSkill(int code, final Entity source, final Entity target, final int hitType, final int hitValue) {
        if (isMultiHit(hitType, hitValue)) {
            // Queued actions are cleared and a moving source is stopped before the multi-hit
            // animation.
            source.clearActions(false);
            if (source.isMoving()) {
                source.setState(0, Entity.getDirection(source, target));
            }
            if (code / 10 == 0) {
                code = 210 + code % 10;
            }
            // up to three two-digit skill ids are packed into code / 10
            int rest = code / 10;
            int i = 0;
            int idCount = 0;
            // Non-zero pairs are counted first to size the table. For example, code 1215 gives ids
            // 121, with pairs 21 and 1, so the table gets 4 entries: 1021, key, 1001, key.
            while (i < 3) {
                if (rest % 100 != 0) {
                    ++idCount;
                }
                rest /= 100;
                ++i;
            }
            GameLogic.pairTable = new int[idCount * 2];
            int ids = code / 10;
            int pairIndex = 0;
            for (int j = 0; j < 3; ++j) {
                if (ids % 100 != 0) {
                    GameLogic.pairTable[pairIndex++] = 1000 + ids % 100;
                    // The odd entry is the skill table key for the skill's level, and applyHitStep
                    // and applyEffect use it as the spacing between hits.
                    GameLogic.pairTable[pairIndex++] = source.skillTable.lookupKey(source.getSkillLevel(ids % 100));
                }
                ids /= 100;
            }
            // Cut to three digits, so 1215 becomes 215, and the skill id seen by
            // applySkillToTarget is the lowest packed id, 21.
            code %= 1000;
        }
        return code;
    }

    /**
     * Adds hit animations only when the hit code's last digit is 1, then always applies the
     * effect. A multi-hit adds one animation per hit, each delayed by the running sum of the odd
     * pairTable entries (wrapping back to index 1), or spaced 5 apart without a table. Three hits
     * with spacing 4 start at 0, 4 and 8.
     */
    private static void applyHitStep(final Entity source, final Entity target, final int delay, final int hitEffectId, final int impactEffectId, final int hitCode, final int value, final int value2, final int value3) {
        final int hitType = hitCode / 10 % 1000;
        if (hitCode % 10 == 1) {
            if (isMultiHit(hitType, value)) {
                final int hits = Math.abs(value) / 100000000;
                int hitDelay = 0;
                int pairIndex = 1;
                int spacing = 5;
                for (int i = 0; i < hits; ++i, pairIndex += 2) {
                    if (GameLogic.pairTable != null) {
                        if (pairIndex >= GameLogic.pairTable.length) {
                            pairIndex = 1;
                        }
                        spacing = GameLogic.pairTable[pairIndex];
                    }
                    target.addEffects(hitEffectId, impactEffectId, source, target, hitDelay);
                    hitDelay += spacing;
                }
            }
            else {
                target.addEffects(hitEffectId, impactEffectId, source, target, 0);
            }
        }
        applyEffect(source, target, delay, hitType, value, value2, value3);
    }

    /**
     * Applies one hit's effect. Types 36, 43 and 50 first go through applyTextEffect; when it
     * handles them, the switch is skipped, but the cache refresh at the end still runs. Types 70
     * to 75 return at once for an entity of type 1. The target must not be null.
     */
    public static void applyEffect(final Entity source, final Entity target, int delay, final int type, final int value, final int value2, final int value3) {
        final boolean involvesPlayer = isPlayerOrAlly(source) || isPlayerOrAlly(target);
        if (applyTextEffect(source, target, delay, involvesPlayer, type, value, value2, value3)) {}
        else if (type >= 70 && type <= 75 && target.entityType == 1) {
            return;
        }
        else {
            switch (type) {
                case 22:
                case 38: {
                    // Type 38 shows style 6 text and type 22 shows style 1. value2 carries the
                    // packed health passed to applyHealing.
                    target.addDamageText(value, (type == 38) ? 6 : 1, delay, involvesPlayer);
                    applyHealing(target, value, value2, 0);
                    break;
                }
                case 23: {
                    target.restoreHealth(value, -1, 0);
                    break;
                }
                // Type 31 shows style 2 text and then falls into type 61, so both call
                // addFlagBit(value, 32) and restoreMana(0, value2).
                case 31: {
                    target.addDamageText(value, 2, delay, involvesPlayer);
                }
                case 61: {
                    target.addFlagBit(value, 32);
                    target.restoreMana(0, value2);
                    break;
                }
                case 32: {
                    target.restoreMana(value, -1);
                    break;
                }
                case 33:
                case 62: {
                    target.refreshValue(value2);
                    break;
                }
                case 37: {
                    startGroupCooldown(target, value, value2);
                    break;
                }
                // value = x * 1000 + y, so 12034 moves the target to (12, 34) with move type 40.
                case 40: {
                    startMoveTo(target, value / 1000, value % 1000, 40);
                    break;
                }
                case 41:
                case 42: {
                    // value is hits * 10^8 + amount. For example, 300000050 is 3 hits of 50. Each hit
                    // is delayed by the next odd pairTable entry, and the sum of all but the last
                    // delay is passed to applyHealing.
                    final int hits = Math.abs(value) / 100000000;
                    // amount keeps the sign of value: -300000050 % 10^8 is -50, while hits uses
                    // the absolute value and gives 3.
                    int amount = value % 100000000;
                    Value[] overlay = null;
                    // The overlay is built only when the player or an ally is involved. It holds
                    // delay + 1 as a byte for the first hit, then the spacing before each later
                    // hit, then the absolute amount (0 when it has six or more digits), and a
                    // trailing 0.
                    if (involvesPlayer) {
                        overlay = new Value[hits + 2];
                        overlay[hits] = new IntValue(Math.abs(isLargeValue(amount) ? 0 : amount));
                        overlay[hits + 1] = new IntValue(0);
                    }
                    int totalDelay = 0;
                    int pairIndex = 1;
                    int spacing = 5;
                    for (int i = 0; i < hits; ++i, pairIndex += 2) {
                        if (overlay != null) {
                            if (i == 0) {
                                overlay[i] = new ByteValue((byte)(delay + 1));
                            }
                            else {
                                overlay[i] = new IntValue(spacing);
                            }
                        }
                        if (GameLogic.pairTable != null) {
                            if (pairIndex >= GameLogic.pairTable.length) {
                                pairIndex = 1;
                            }
                            spacing = GameLogic.pairTable[pairIndex];
                        }
                        target.addDamageText(amount, (type == 41) ? 6 : 1, delay, involvesPlayer);
                        delay += spacing;
                        if (i < hits - 1) {
                            totalDelay += spacing;
                        }
                    }
                    // overlay stays null when neither side is the player or an ally.
                    target.addOverlay(overlay);
                    applyHealing(target, amount, value2, totalDelay);
                    break;
                }
                case 43: {
                    // Type 43 packs x in value / 100000 and y in (value / 100) % 1000. The last two
                    // digits are the label index used by applyTextEffect.
                    startMoveTo(target, value / 100000, value / 100 % 1000, 39);
                    break;
                }
                // Types 52 and 53 make a living source request value as an action on the target.
                // If the request is accepted and the source is not moving, the queued action runs
                // at once.
                case 52:
                case 53: {
                    if (source != null && !source.isDead(false) && source.requestAction(target, value, value2, value3, null) && !source.isMoving()) {
                        source.runQueued();
                        break;
                    }
                    break;
                }
                case 60: {
                    applyHealing(target, value, value2, 0);
                    break;
                }
                case 71: {
                    applyRecovery(target, value);
                    break;
                }
                case 72: {
                    target.restoreMana(0, value);
                    break;
                }
                case 73: {
                    applyMoveCode(target, value);
                    break;
                }
                // Type 75 applies its move code, then falls through to type 74's recovery.
                case 75: {
                    // For type 75 the move code comes from value3, while value2 keeps the health
                    // and value keeps the mana for the shared part below.
                    applyMoveCode(target, value3);
                }
                case 74: {
                    applyRecovery(target, value2);
                    target.restoreMana(0, value % 100000000);
                    break;
                }
            }
        }
        // Reached for every type except the early return for types 70 to 75 on an entity of type
        // 1.
        if (!World.getInstance().visibleList.contains(target)) {
            target.refreshCache();
        }
    }

    /**
     * True for entity type 1, and for a type-2 entity whose owner is the player. Null and other
     * types give false.
     */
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
     * health packs a state in its digits above 10^8 and an amount below them. The amount goes to
     * restoreHealth with deathDelay. A positive amount calls addFlagBit(amount, 16); otherwise
     * state 10 marks the entity, so 1000000000 gives amount 0 and marks it.
     */
    private static void applyHealing(final Entity entity, final int amount, final int health, final int deathDelay) {
        entity.restoreHealth(0, health % 100000000, deathDelay);
        if (health % 100000000 > 0) {
            entity.addFlagBit(amount, 16);
        }
        else if (health / 100000000 == 10) {
            entity.setMarked(true);
        }
    }

    /**
     * Uses the same split as applyHealing, with no delay and no flag bit. Only a non-positive
     * amount together with state 10 marks the entity.
     */
    private static void applyRecovery(final Entity entity, final int health) {
        entity.restoreHealth(0, health % 100000000, 0);
        if (health % 100000000 <= 0 && health / 100000000 == 10) {
            entity.setMarked(true);
        }
    }

    /**
     * code = x * 100000 + y * 10 + mode. For example, 1203452 gives x 12, y 345 and mode 2.
     */
    private static void applyMoveCode(final Entity entity, final int code) {
        final int tileX = code / 100000;
        final int tileY = code % 100000 / 10;
        // Mode 1 plans a path with both coordinates cast to bytes, so values above 127 wrap to
        // negative. Modes 2 and 3 move with types 40 and 39, and any other mode does nothing.
        switch (code % 10) {
            case 1: {
                entity.planPath((byte)tileX, (byte)tileY, (byte) - 1);
                break;
            }
            case 2: {
                startMoveTo(entity, tileX, tileY, 40);
                break;
            }
            case 3: {
                startMoveTo(entity, tileX, tileY, 39);
                break;
            }
        }
    }

    /**
     * Stops the entity's current action, queued actions and path, then sets action 6 toward the
     * tile unless the entity already stands on it. Slot 4 gets 0, where applySkillToTarget stores
     * an animation state instead.
     */
    private static void startMoveTo(final Entity entity, final int tileX, final int tileY, final int moveType) {
        entity.resetAction(-1);
        entity.clearActions(false);
        entity.cancelPath(true);
        if (entity.pixelX != tileX || entity.pixelY != tileY) {
            final Value[] moveArgs = buildMoveTargets(entity, tileX, tileY, 20, 5, moveType);
            if (moveArgs != null) {
                moveArgs[4].setValue(0);
                entity.setAction(6, null, moveArgs);
            }
        }
    }

    /**
     * True outside -99999..99999, that is, for six or more digits; applyEffect then shows 0 in the
     * overlay.
     */
    public static boolean isLargeValue(final int value) {
        return value > 99999 || value < -99999;
    }

    /**
     * Types 36, 43 and 50 carry a label index. The return value is true when the label or status
     * has been handled, so applyEffect skips its own switch. Type 50 also maintains the target's
     * pending status list.
     */
    private static boolean applyTextEffect(final Entity source, final Entity target, final int delay, final boolean involvesPlayer, final int type, final int value, final int value2, final int value3) {
        int color = -1;
        int labelIndex;
        // Type 36 uses value as the index, type 43 uses its last two digits, and type 50 uses the
        // last two digits of value3. For example, type 43 with 1203405 gives index 5.
        if (type == 36) {
            labelIndex = value;
        }
        else if (type == 43) {
            labelIndex = value % 100;
        }
        else {
            if (type != 50) {
                return false;
            }
            labelIndex = value3 % 100;
        }
        final String label = getLabel(labelIndex);
        // An empty label ends types 36 and 43 here, so applyEffect runs its own switch and type 43
        // still moves. Type 50 goes on with an empty label.
        if (label.equals("")) {
            if (type != 50) {
                return false;
            }
        }
        else if (label.equals("Né tránh")) {
            // Four fixed labels map to damage-text styles 10, 11, 13 and 14, which are shown on
            // the target below.
            color = 10;
        }
        else if (label.equals("Đỡ chiêu")) {
            color = 11;
        }
        else if (label.equals("Hụt")) {
            // This label shows style 12 on the source instead, only when the player or an ally is
            // involved, and at most once per queue until processAction resets missShown.
            if (!GameLogic.missShown && involvesPlayer && source != null) {
                source.addDamageText(0, 12, delay, true);
                GameLogic.missShown = true;
            }
        }
        else if (label.equals("Đề kháng")) {
            color = 13;
        }
        else if (label.equals("Miễn dịch")) {
            color = 14;
        }
        else if (GameScreen2.vibrationEnabled) {
            // Any other label is shown as a message on the target, but only while vibrationEnabled
            // is set.
            target.addMessage(label, delay, involvesPlayer);
        }
        if (color != -1) {
            target.addDamageText(0, color, delay, involvesPlayer);
        }
        // The status is an Object[]: [0] id (value), [1] colour allocation, [2] order, [3] kind,
        // [4] 1, [5] duration, [6] label, [7] sprite or null, [8] slot. A duration of 0 leaves
        // status null, which means removal.
        if (type == 50) {
            final Vector pending = target.overlays;
            // value2 packs the order (last digit), the kind (/10%100), the slot (/1000%100) and the
            // duration (/100000). A duration of 0 means the status is removed.
            final int order = value2 % 10;
            final int duration = value2 / 100000;
            Object[] status = null;
            final int statusKind = value2 / 10 % 100;
            if (duration > 0) {
                final long unsignedCode = Registration.toUnsigned(value3);
                // The high digits of the unsigned value3 choose the sprite group. The low seven digits
                // give the frame and the colour index.
                final int spriteGroup = (int)(unsignedCode / 10000000L);
                final int lowDigits = (int)(unsignedCode % 10000000L);
                Sprite sprite = null;
                if (spriteGroup > 0) {
                    // A sprite is loaded only for a group above 0. For lowDigits 1234567, the
                    // frame is 1234567 / 10000 % 1000 = 123, and the colour index is 45 % 8 = 5.
                    sprite = Sprite.loadAt(spriteGroup * 10000, lowDigits / 10000 % 1000);
                }
                final byte slot = (byte)(value2 / 1000 % 100);
                status = new Object[] { new IntValue(value), new Allocation(5931010, lowDigits / 100 % 100 % 8), new IntValue(order), new IntValue(statusKind), new IntValue(1), new IntValue(duration), new StringValue(label), sprite, new ByteValue(slot) };
                // Kind 7 acts only when flag 4 is not yet set. It stops the target, clears the
                // Unit offset with a dispatch for types 64 and 1, shows the slot as the target's
                // state and refreshes the slots.
                if (statusKind == 7) {
                    if (!target.hasFlag(4)) {
                        target.cancelPath(true);
                        target.clearActions(true);
                        target.setFlag(4, true);
                        if ((target.entityType == 64 || target.entityType == 1) && ((Unit)target).hasOffset) {
                            ((Unit)target).hasOffset = false;
                            Dispatcher.dispatch(0, false, target);
                        }
                        target.setState(slot, -1);
                        GameScreen2.getInstance().refreshSlots();
                    }
                }
                else if (statusKind == 11) {
                    // Kind 11 hides the target and kind 14 starts its move history; repeats do
                    // nothing while the flag is already set.
                    applyHiddenFlag(target);
                }
                else if (statusKind == 14) {
                    activateMoveHistory(target);
                }
                else if (target.getId() == Resources.player.getId()) {
                    // Kinds 8 and 10 act only on the player: kind 8 locks the slot's item group,
                    // and kind 10 caps the range to the slot.
                    if (statusKind == 8) {
                        setGroupLock(slot, 1);
                    }
                    else if (statusKind == 10) {
                        applyRangeCap(target, slot);
                    }
                }
            }
            // An entry with the same id is replaced, or removed when the new duration is 0. The
            // kind taken from value2 decides which re-check runs after removal, so a flag, lock or
            // cap stays while another status of that kind remains.
            for (int i = pending.size() - 1; i >= 0; --i) {
                final Object[] existing = (Object[])pending.elementAt(i);
                if (((IntValue)existing[0]).getIntValue() == value) {
                    if (status == null) {
                        pending.removeElement(existing);
                        if (statusKind == 7) {
                            clearStatusIfAbsent(target, pending);
                        }
                        else if (statusKind == 11) {
                            clearHiddenFlag(target, pending);
                        }
                        else if (statusKind == 14) {
                            deactivateMoveHistory(target, pending);
                        }
                        else if (target.getId() == Resources.player.getId()) {
                            if (statusKind == 8) {
                                // The lock group comes from the removed entry's slot [8], not from
                                // the incoming value2.
                                unlockIfAbsent(pending, ((Value)existing[8]).getIntValue());
                            }
                            else if (statusKind == 10) {
                                recomputeRangeLimit(pending);
                            }
                        }
                    }
                    else {
                        pending.setElementAt(status, i);
                    }
                    return true;
                }
            }
            if (status != null) {
                for (int j = pending.size() - 1; j >= 0; --j) {
                    // New statuses are kept sorted by the order field in slot 2. A new status goes
                    // after the last one whose order is not greater than its own.
                    if (((IntValue)((Object[])pending.elementAt(j))[2]).getIntValue() <= order) {
                        pending.insertElementAt(status, j + 1);
                        return true;
                    }
                }
                // An empty list, or one whose entries all have a greater order, gets the new
                // status at its end.
                pending.addElement(status);
            }
            // Type 50 always returns true here, so applyEffect has no case for it.
            return true;
        }
        return false;
    }

    /**
     * Acts only when the range is smaller than the current cap. If the state-5 target is now out
     * of reach, it sends packet type 1 and clears the cast. It drops a pending action whose source
     * is out of reach, then refreshes the slots.
     */
    private static void applyRangeCap(final Entity entity, final int range) {
        if (updateRangeLimit(range)) {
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
     * Rebuilds rangeLimit as the smallest slot among the remaining kind-10 statuses. With none
     * left it stays -1, and the selected tab returns to 0.
     */
    private static void recomputeRangeLimit(final Vector statuses) {
        GameLogic.rangeLimit = -1;
        for (int i = statuses.size() - 1; i >= 0; --i) {
            final Object[] status = (Object[])statuses.elementAt(i);
            if (((IntValue)status[3]).getIntValue() == 10) {
                updateRangeLimit(((Value)status[8]).getIntValue());
            }
        }
        if (GameLogic.rangeLimit == -1) {
            GameScreen2.selectedTab = 0;
        }
        GameScreen2.getInstance().refreshSlots();
    }

    /**
     * Keeps the minimum. With a limit of 5, range 3 sets 3 and returns true, while range 8 returns
     * false. The first range after -1 is always taken.
     */
    private static boolean updateRangeLimit(final int range) {
        if (GameLogic.rangeLimit == -1 || range < GameLogic.rangeLimit) {
            GameLogic.rangeLimit = range;
            return true;
        }
        return false;
    }

    /**
     * Clears flag 4 and resets the state to 0 only when no kind-7 status is left; the removed
     * entry has already left the list before this check.
     */
    private static void clearStatusIfAbsent(final Entity entity, final Vector statuses) {
        if (entity.hasFlag(4)) {
            for (int i = statuses.size() - 1; i >= 0; --i) {
                if (((Value)((Object[])statuses.elementAt(i))[3]).getIntValue() == 7) {
                    return;
                }
            }
            entity.setFlag(4, false);
            entity.setState(0, -1);
            GameScreen2.getInstance().refreshSlots();
        }
    }

    /**
     * For types 1 and 64, sets flag 64 once and resets the Unit's move history; later kind-14
     * statuses do not reset it again.
     */
    private static void activateMoveHistory(final Entity entity) {
        if ((entity.entityType == 1 || entity.entityType == 64) && !entity.hasFlag(64)) {
            entity.setFlag(64, true);
            ((Unit)entity).resetMoveHistory();
        }
    }

    /**
     * Clears flag 64 and the Unit's move history only when no kind-14 status remains.
     */
    private static void deactivateMoveHistory(final Entity entity, final Vector statuses) {
        if ((entity.entityType == 1 || entity.entityType == 64) && entity.hasFlag(64)) {
            for (int i = statuses.size() - 1; i >= 0; --i) {
                if (((Value)((Object[])statuses.elementAt(i))[3]).getIntValue() == 14) {
                    return;
                }
            }
            entity.setFlag(64, false);
            ((Unit)entity).clearMoveHistory();
        }
    }

    /**
     * Sets flag 128 once and drops any pending action. For an entity that is in the visible list
     * and visible, it updates the entity in the world and removes its cached icon, keyed by its id
     * as a string.
     */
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

    /**
     * Clears flag 128 only when no kind-11 status remains. If the entity's tile is in view but the
     * entity is not in the visible list, it is updated back into the world.
     */
    private static void clearHiddenFlag(final Entity entity, final Vector statuses) {
        if (entity.hasFlag(128)) {
            for (int i = statuses.size() - 1; i >= 0; --i) {
                if (((Value)((Object[])statuses.elementAt(i))[3]).getIntValue() == 11) {
                    return;
                }
            }
            entity.setFlag(128, false);
            if (World.getInstance().isInView(entity.tileCol, entity.tileRow, 0, 0) && !World.getInstance().visibleList.contains(entity)) {
                World.getInstance().updateEntity(entity, false);
            }
        }
    }

    /**
     * Returns null when the entity already stands at (tileX, tileY), compared with its pixel
     * fields. Otherwise the args are [0] speed, [1] a direction key, [2] x steps, [3] y steps, [4]
     * 0 for the caller's state, and [5] the facing, or -1 for move type 39.
     */
    public static Value[] buildMoveTargets(final Entity entity, int tileX, int tileY, int steps, int speed, final int moveType) {
        if (tileX == entity.pixelX && tileY == entity.pixelY) {
            return null;
        }
        final Value[] args = { new IntValue(0), new IntValue(0), new IntValue(0), new IntValue(0), new IntValue(0), new IntValue((moveType == 39) ? -1 : entity.facing) };
        // Diagonal moves use four fixed codes, and straight moves use keyCodeMap entries: [5] for
        // greater y, [4] for smaller y, and [3] or [2] along x when y is equal.
        if (entity.pixelY < tileY) {
            if (entity.pixelX < tileX) {
                args[1].setValue(10003);
            }
            else if (entity.pixelX == tileX) {
                args[1].setValue(GameStrings.keyCodeMap[5]);
            }
            else {
                args[1].setValue(10001);
            }
        }
        else if (entity.pixelY == tileY) {
            if (entity.pixelX < tileX) {
                args[1].setValue(GameStrings.keyCodeMap[3]);
            }
            else {
                args[1].setValue(GameStrings.keyCodeMap[2]);
            }
        }
        else if (entity.pixelX < tileX) {
            args[1].setValue(10002);
        }
        else if (entity.pixelX == tileX) {
            args[1].setValue(GameStrings.keyCodeMap[4]);
        }
        else {
            args[1].setValue(10000);
        }
        final GameEvent cellPoint = World.getInstance().getCellPoint(tileX, tileY);
        // The target point is the centre of the cell.
        cellPoint.x += World.tileWidth >> 1;
        cellPoint.y += World.tileHeight >> 1;
        final int dx = Math.abs(cellPoint.x - entity.pixelX);
        final int dy = Math.abs(cellPoint.y - entity.pixelY);
        int major;
        int minor;
        byte tileSize;
        // The longer axis is the major one, and its tile size sets the rounding margin.
        if (dx > dy) {
            major = dx;
            minor = dy;
            tileSize = World.tileWidth;
        }
        else {
            major = dy;
            minor = dx;
            tileSize = World.tileHeight;
        }
        final int halfTile = tileSize >> 1;
        // either shorten the step count or stretch the step size to cover the distance
        if (steps * speed > major + halfTile) {
            // For example, 20 steps of 5 with major 60 and half tile 8: 100 is more than 68, so
            // speed becomes 60 / 20 = 3, and a remainder of 0 keeps it at 3.
            speed = major / steps;
            if (speed == 0 || major % steps > halfTile) {
                ++speed;
            }
        }
        else {
            // Otherwise the step count follows from the speed: major 130 with speed 5 gives (130 +
            // 5) / 5 = 27 steps.
            steps = (major + speed) / speed;
        }
        // The minor axis reuses the speed, so it may need its own step count, kept in tileY.
        tileY = (minor + speed) / speed;
        args[0].setValue(speed);
        // Step counts are stored per axis, x in slot 2 and y in slot 3, whichever axis was major.
        if (dx > dy) {
            args[2].setValue(steps);
            args[3].setValue(tileY);
        }
        else {
            args[2].setValue(tileY);
            args[3].setValue(steps);
        }
        return args;
    }

    /**
     * Only for the player and a non-zero group: starts a cooldown of duration for every equipped
     * entry and registration item whose slot 18 is group. If none matched, it updates a group
     * placeholder in cooldownList (slot 1 null), or else adds a new 23-slot placeholder holding
     * only the group, duration and start time. A zero duration adds no placeholder.
     */
    public static void startGroupCooldown(final Entity entity, final int group, final int duration) {
        if (group == 0) {
            return;
        }
        if (entity.getId() == Resources.player.getId()) {
            final Vector equipped = Resources.equipList;
            int matched = 0;
            for (int i = equipped.size() - 1; i >= 0; --i) {
                // matched only records whether anything matched; the loops still go on and update
                // every entry of the group.
                if (applyGroupCooldown((Value[])equipped.elementAt(i), group, duration) && matched == 0) {
                    matched = 1;
                }
            }
            final Vector registrations = Resources.registrationList;
            for (int j = registrations.size() - 1; j >= 0; --j) {
                if (applyGroupCooldown(((Registration)registrations.elementAt(j)).items, group, duration) && matched == 0) {
                    matched = 1;
                }
            }
            if (matched == 0) {
                for (int k = Resources.cooldownList.size() - 1; k >= 0; --k) {
                    final Value[] entry = (Value[])Resources.cooldownList.elementAt(k);
                    if (entry[1] == null && applyGroupCooldown(entry, group, duration)) {
                        return;
                    }
                }
                if (duration != 0) {
                    final Value[] placeholder = new Value[23];
                    placeholder[18] = new IntValue(group);
                    placeholder[13] = new IntValue(duration);
                    placeholder[22] = new NumericValue(System.currentTimeMillis());
                    Resources.cooldownList.addElement(placeholder);
                }
            }
        }
    }

    /**
     * For an entry in group (slot 18), adds it to cooldownList if absent, stamps slot 22 with the
     * current time and sets slot 13 to duration, using 1 for 0. A zero duration on an entry not
     * yet cooling returns true without starting anything. A null entry or another group returns
     * false.
     */
    private static boolean applyGroupCooldown(final Value[] data, final int group, final int duration) {
        if (data != null && data[18].getIntValue() == group) {
            if (!Resources.cooldownList.contains(data)) {
                if (duration == 0) {
                    return true;
                }
                Resources.cooldownList.addElement(data);
            }
            ((NumericValue)data[22]).value = System.currentTimeMillis();
            int cooldown;
            if ((cooldown = duration) == 0) {
                cooldown = 1;
            }
            data[13].setValue(cooldown);
            return true;
        }
        return false;
    }

    /**
     * Slot 13 = 0 means ready, and any other value refuses. With showErrors, the remaining whole
     * seconds are slot 13 minus the time since slot 22: 10000 ms started 4500 ms ago gives 5. A
     * message appears only when at least 3 seconds remain, and the -timeLimit marker refuses
     * silently.
     */
    public static boolean checkCooldown(final Value[] data, final boolean showErrors) {
        if (data[13].getIntValue() == 0) {
            return true;
        }
        if (showErrors) {
            if (data[13].getIntValue() == -GameLogic.timeLimit) {
                return false;
            }
            long secondsLeft = (data[13].getIntValue() - (System.currentTimeMillis() - ((NumericValue)data[22]).value)) / 1000L;
            if (secondsLeft < 3L) {
                return false;
            }
            if (secondsLeft <= 0L) {
                secondsLeft = 1L;
            }
            showMessage("Cần hồi phục" + secondsLeft + "s");
        }
        return false;
    }

    /**
     * For an entry that is not cooling, takes over the time of the first same-group entry found
     * from the end of cooldownList. The entry is added with slot 22 set to now, and slot 13 set to
     * the other entry's length minus the time since it started, so 8000 ms started 3000 ms ago
     * leaves 5000. A placeholder (slot 1 null) is then removed.
     */
    public static void restoreCooldown(final Value[] data) {
        if (data[13].getIntValue() != 0 || Resources.cooldownList.size() <= 0) {
            return;
        }
        for (int i = Resources.cooldownList.size() - 1; i >= 0; --i) {
            final Value[] entry = (Value[])Resources.cooldownList.elementAt(i);
            if (entry[18].getIntValue() == data[18].getIntValue()) {
                Resources.cooldownList.addElement(data);
                ((NumericValue)data[22]).value = System.currentTimeMillis();
                final int sinceStart = (int)(((NumericValue)data[22]).value - ((NumericValue)entry[22]).value);
                data[13].setValue(entry[13].getIntValue() - sinceStart);
                if (entry[1] == null) {
                    Resources.cooldownList.removeElement(entry);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Slot 5 picks the resource: 1 health, 2 mana, 3 the state value with tier as its maximum; any
     * other value needs nothing. Slot 6 is amount * 10 + mode. Mode 2 is a fixed amount, and any
     * other mode is per mille of the maximum, so a maximum mana of 400 with slot 6 = 1501 costs
     * 400 * 150 / 1000 = 60 before modifiers.
     */
    public static boolean checkRequirement(final Entity entity, final Value[] data, final boolean showErrors) {
        int costType = data[5].getIntValue();
        if (costType < 1 || costType > 3) {
            return true;
        }
        final int[] stats = { entity.getHealth(), entity.getMaxHealth(), entity.getMana(), entity.getMaxMana(), entity.getStateValue(), entity.getTier() };
        final int costCode = data[6].getIntValue();
        final int costMode = costCode % 10;
        final int costAmount = costCode / 10;
        final int cost = calcAdjustedValue((costMode == 2) ? costAmount : (stats[(costType - 1) * 2 + 1] * costAmount / 1000), costType);
        // the first resource (index 0) may not be spent down to exactly zero
        if (cost <= stats[--costType * 2] && (costType != 0 || cost != stats[costType * 2])) {
            return true;
        }
        if (showErrors) {
            // costType was decremented above, so indices 0, 1 and 2 name health, mana and the
            // third resource with ui labels 71, 70 and 72.
            final String[] names = { GameStrings.uiLabels[71], GameStrings.uiLabels[70], GameStrings.uiLabels[72] };
            showMessage(new StringBuffer().append(names[costType]).append(GameStrings.messages[72]).toString());
        }
        return false;
    }

    private static int calcAdjustedValue(final int value, final int row) {
        return applyModifiers(applyModifiers(value, 0), row);
    }

    /**
     * The result is (value + add - sub) * (1000 + pct1) / 1000 * (1000 - pct2) / 1000. For example,
     * 100 with 10, 0, 200 and 100 gives 110, then 132, then 118. Row 0 always applies before the
     * cost's own row.
     */
    private static int applyModifiers(final int value, final int row) {
        return ((value + GameLogic.grid[row][0]) - GameLogic.grid[row][1]) * (1000 + GameLogic.grid[row][2]) / 1000 * (1000 - GameLogic.grid[row][3]) / 1000;
    }

    /**
     * Unlocks the group only when no remaining kind-8 status still has it as its slot.
     */
    private static void unlockIfAbsent(final Vector statuses, final int group) {
        for (int i = statuses.size() - 1; i >= 0; --i) {
            final Object[] status = (Object[])statuses.elementAt(i);
            if (((IntValue)status[3]).getIntValue() == 8 && ((Value)status[8]).getIntValue() == group) {
                return;
            }
        }
        setGroupLock(group, 0);
    }

    /**
     * Writes lockState into the tens digit of slot 21 for every equipped and registration entry
     * whose last digit of slot 21 equals group, then refreshes the slots. For example, 3 with
     * lockState 1 becomes 13, and becomes 3 again on unlock.
     */
    private static void setGroupLock(final int group, final int lockState) {
        final Vector equipped = Resources.equipList;
        for (int i = equipped.size() - 1; i >= 0; --i) {
            setLockState((Value[])equipped.elementAt(i), group, lockState);
        }
        final Vector registrations = Resources.registrationList;
        for (int j = registrations.size() - 1; j >= 0; --j) {
            setLockState(((Registration)registrations.elementAt(j)).items, group, lockState);
        }
        GameScreen2.getInstance().refreshSlots();
    }

    private static void setLockState(final Value[] data, final int group, final int lockState) {
        if (data != null && data[21].getIntValue() % 10 == group) {
            data[21].setValue(data[21].getIntValue() % 10 + lockState * 10);
        }
    }

    /**
     * Locked only when slot 21 / 10 is exactly 1, as in 13; other tens digits pass.
     */
    public static boolean checkNotLocked(final Value[] data, final boolean showErrors) {
        if (data[21].getIntValue() / 10 == 1) {
            if (showErrors) {
                showMessage(GameStrings.messages[71]);
            }
            return false;
        }
        return true;
    }

    /**
     * Slot 19 holds zone bits and slot 20 area bits, and both 0 means no restriction. A location
     * of 0 is treated as 7474. Zone bit 0 allows zone 7, bit 1 allows zone 6, and bit 2 allows
     * zone 7 with a tens digit of 7. Area bits then test the hundreds digit through bitMask, which
     * is 4 for 7474.
     */
    public static boolean checkMapRestriction(int location, final Value[] data, final boolean showErrors) {
        final int zoneBits = data[19].getIntValue();
        final int areaBits = data[20].getIntValue();
        if (zoneBits == 0 && areaBits == 0) {
            return true;
        }
        if (location == 0) {
            location = 7474;
        }
        final int zone = location / 1000;
        boolean allowed = true;
        if (zoneBits != 0) {
            allowed = (((zoneBits & 0x1) != 0x0 && zone == 7) || ((zoneBits & 0x2) != 0x0 && zone == 6) || ((zoneBits & 0x4) != 0x0 && zone == 7 && location % 100 / 10 == 7));
        }
        if (allowed && areaBits != 0) {
            allowed = ((areaBits & GraphicsUtil.bitMask(location / 100 % 10)) != 0x0);
        }
        if (!allowed && showErrors) {
            showMessage(GameStrings.messages[70]);
        }
        return allowed;
    }

    /**
     * The last digit of slot 11 chooses whose statuses are checked: 1 the entity, 2 the target
     * (false without one), and anything else passes. Slot 11 / 100 is the requirement. From 10000
     * up it must equal a status id / 1000; below that it must equal a status kind. For example,
     * 1500302 needs a target status whose id / 1000 is 15003.
     */
    public static boolean checkStatusRequirement(final Entity entity, final Entity target, final Value[] data, final boolean showErrors) {
        Vector statuses;
        switch (data[11].getIntValue() % 10) {
            case 1: {
                statuses = entity.overlays;
                break;
            }
            case 2: {
                if (target == null) {
                    return false;
                }
                statuses = target.overlays;
                break;
            }
            default: {
                return true;
            }
        }
        final int required = data[11].getIntValue() / 100;
        for (int i = statuses.size() - 1; i >= 0; --i) {
            final Object[] status = (Object[])statuses.elementAt(i);
            if (required >= 10000) {
                if (((IntValue)status[0]).getIntValue() / 1000 == required) {
                    return true;
                }
            }
            else if (((IntValue)status[3]).getIntValue() == required) {
                return true;
            }
        }
        if (showErrors) {
            showMessage(((data[11].getIntValue() % 10 == 1) ? GameStrings.messages[40] : GameStrings.messages[41]) + GameStrings.messages[42]);
        }
        return false;
    }

    /**
     * On screen type 3 the text goes to the castle message log; on every other screen it appears
     * as a toast.
     */
    public static void showMessage(final String text) {
        if (ScreenManager.getTopScreenType() == 3) {
            Castle.addMessage(text, false);
        }
        else {
            ScreenManager.showToast(text);
        }
    }

    /**
     * Reads code and value pairs. Codes 1 to 8 pick a label, with a plus sign for odd codes and a
     * minus sign for even ones, and post the label followed by the value. An unknown code skips
     * its value. For example, [3, 20, 9, 5, 2, 7] posts the messages[24] label with +20 and the
     * actionLabels[134] label with -7, and a trailing odd element is ignored.
     */
    public static void showStatChanges(final Value[] changes) {
        int i = 0;
    nextPair:
        while (i < changes.length - 1) {
            final int code = changes[i++].getIntValue();
            String label = null;
            switch (code) {
                case 1: {
                    label = GameStrings.actionLabels[134] + " +";
                    break;
                }
                case 2: {
                    label = GameStrings.actionLabels[134] + "-";
                    break;
                }
                case 3: {
                    label = GameStrings.messages[24] + "+";
                    break;
                }
                case 4: {
                    label = GameStrings.messages[24] + "-";
                    break;
                }
                case 5: {
                    label = GameStrings.messages[25] + "+";
                    break;
                }
                case 6: {
                    label = GameStrings.messages[25] + "-";
                    break;
                }
                case 7: {
                    label = GameStrings.messages[26] + "+";
                    break;
                }
                case 8: {
                    label = GameStrings.messages[26] + "-";
                    break;
                }
                default: {
                    ++i;
                    continue nextPair;
                }
            }
            Castle.addMessage(label + changes[i++].getIntValue(), true);
        }
    }

    /**
     * The data is a short sent back as sync, then a short count, then count records of an int key
     * and three ints. When sendSync is false, the leading short is skipped.
     */
    public static void loadData(final boolean sendSync, final byte[] data) {
        // Without data, the sync command with 0 is still sent when asked, and the effect table is
        // left as it was.
        if (data == null) {
            if (sendSync) {
                GameLogic.syncRequired = true;
                ValueTable.getInstance().sendCommand(1311, new ByteValue((byte)6), new ShortItem((short)0));
            }
            return;
        }
        try {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            if (sendSync) {
                GameLogic.syncRequired = true;
                ValueTable.getInstance().sendCommand(1311, new ByteValue((byte)6), new ShortItem(dataInputStream.readShort()));
            }
            else {
                // The leading short is read and dropped so that the count lines up.
                dataInputStream.readShort();
            }
            // The effect table is cleared before reading. A short or broken buffer leaves only
            // the records read so far, because exceptions are ignored.
            GameLogic.skillEffects.clear();
            // Each record is four big-endian ints: the key, then the cast code, the hit effect id
            // and the impact effect id that processAction reads.
            for (short count = dataInputStream.readShort(), i = 0; i < count; ++i) {
                GameLogic.skillEffects.put(dataInputStream.readInt(), new int[] { dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readInt() });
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
    public static void saveData(final boolean sendSync, final byte[] data) {
        // A null buffer is not written, so loadData then only sends the sync command when asked.
        if (data != null) {
            RecordStoreUtil.writeRecord(GameStrings.skillDataRecordName, 1, data);
        }
        loadData(sendSync, data);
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
