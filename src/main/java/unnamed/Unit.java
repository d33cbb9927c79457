/*
 * Draws a map unit with its labels, status markers and a trail of recent positions, reads its
 * stats from numbered item slots, and mirrors rank, text colour, range and collision layer onto a
 * linked Ally. Each frame paint calls paintMoves, which records the current position into
 * moveHistory and draws the trail and body, then overlays the HP bar, name, level badge, title or
 * subtitle and markers chosen by status flag bits. The trail appears only after resetMoveHistory
 * has built moveHistory and moveAnimation, and clearMoveHistory turns it off. Health and mana
 * setters also write to UnitStats while flag 256 is set, which onStateChanged keeps in step with
 * the unlock state. The static tryMove and tryStep search diagonal cells for an unblocked spot and
 * report it through cursorX and cursorY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Unit extends Entity{
    /**
     * Stays null until loadBadge runs; paint skips the level badge while it is null.
     */
    private static Sprite levelBadge;
    private static Sprite healthBar = Sprite.loadAt(2090000, 0);
    /**
     * Pointed back at this unit through setLinkedUnit; it receives this unit's text colour, rank,
     * range and collision layer and is updated right after this unit.
     */
    public Ally linkedUnit = null;

    /**
     * Bit 0x01 picks the first faction label in paint and bit 0x02 the second; with both set only
     * the first is drawn.
     */
    public byte flags = 0;
    public int owner;
    public static int counter;
    /**
     * Any non-zero value stops paint drawing the subtitle, leaving only the title badge.
     */
    public static byte showNames = 0;

    /**
     * Rows hold x, y, sequence index, frame index and facing, newest at row 0; a row whose x is 0
     * counts as empty. Stays null until resetMoveHistory runs, and paintMoves skips the trail
     * while it is null.
     */
    private int[][] moveHistory;
    private Sprite moveAnimation;

    public Unit(int col, int row, byte facing, int type, int flags, int id, int owner, String name) {
        super(col, row, facing, type, flags, id);
        this.owner = owner;
        this.name = name;

        updateHealthBar(flags, type);
        textColor = GameStrings.colorPalette[4];
        this.entityType = 64;

        syncPosition();
    }

    public void updateHealthBar(int code, int type) {
        if (sprite != null) {
            // Splits type / 10000 into its last digit and the digits above it
            int typeGroup = type / 10000;
            int typeDigit = typeGroup % 10;
            int typeTens = typeGroup / 10;

            // Example: type 1230000 gives typeGroup 123, so typeTens 12 and typeDigit 3, and with
            // code 5 the slot key is 120000000 + 3000 + 5 = 120003005. Nothing changes while
            // sprite is null.
            Sprite.setSlot(sprite, 0, typeTens * 10000000 + typeDigit * 1000 + code);
        }
    }

    public static void loadBadge() {
        levelBadge = Sprite.loadAt(4960000 + 961616, 0);
    }

    /**
     * Layout is measured upward from the unit's foot point: body top is screenY minus the sprite
     * height, and labels sit one font height above that, raised 10 more when hasOffset is set.
     */
    public void paint(Graphics g) {
        int screenX = World.getInstance().toScreenX(pixelX);
        int screenY = World.getInstance().toScreenY(pixelY) - World.getInstance().getTileHeight(tileCol, tileRow);
        int bodyHeight = sprite.getHeight();
        int bodyTopY = screenY - bodyHeight;
        int baseLabelY = bodyTopY - GameStrings.fontHeight;

        int flagBits = getStatusFlags();
        int offsetOver = (hasOffset ? 10 : 0);
        int labelY = baseLabelY - offsetOver;

        int xOffsetBuff = 0;
        int markerLift = 0;

        // Trail and body are drawn first, so every marker and label below is painted over them.
        paintMoves(g, screenX, screenY);

        // Bit 1<<24 draws coin frame 1 beside the labels and pushes the faction label 15 pixels
        // right.
        if ((flagBits & 16777216) != 0) {
            xOffsetBuff = 15;
            GraphicsUtil.drawWidgetAt(Resources.coinSprite, 1, screenX + xOffsetBuff, labelY + 20 + offsetOver, g);
        }

        // A 20 by 4 bar starting 11 pixels left of the foot point, at the body top.
        drawHpBar(g, screenX - 11, bodyTopY, 20, 4);

        if (isVisibleToPlayer()) {
            drawNameLabel(g, screenX, labelY, screenY);

            if (showsLabel()) {
                boolean factionBit1 = (flags & 0x01) != 0;
                boolean factionBit2 = (flags & 0x02) != 0;

                if (factionBit1) {
                    GraphicsUtil.drawText(g, "Minh", screenX + xOffsetBuff + 8, labelY + GameStrings.fontHeight - 4, textColor);
                } else if (factionBit2) {
                    GraphicsUtil.drawText(g, "Địch", screenX + xOffsetBuff + 8, labelY + GameStrings.fontHeight - 4, GameStrings.colorPalette[2]);
                }
            }

            // nameX lies just right of the centred name, half its width plus 2 from screenX; the
            // level badge goes 8 pixels further right.
            int nameWidth = GameStrings.baseFont.stringWidth(name);
            int nameX = screenX + nameWidth / 2 + 2;

            int level = getCount();
            // Counts below 2 draw no badge.
            if (level > 1 && levelBadge != null) {
                // levelBadge is shared by all units, so its frame is set to the level only for
                // this draw and then put back to 0.
                levelBadge.update(level);
                levelBadge.paint(nameX + 8, labelY, g);
                levelBadge.update(0);
            }

            // Parsed as (showNames == 0 && drawSubtitle) || drawBadge: a drawn subtitle skips
            // drawBadge, otherwise the title badge is tried. Either one takes the line above
            // labelY, so the markers below are lifted one font height.
            if (showNames == 0 && drawSubtitle(g, screenX, labelY) || drawBadge(g, screenX, labelY)) {
                markerLift = GameStrings.fontHeight;
            }
        }

        // Bit 131072 wins over bit 128. The bit 128 marker also needs worldFlags clear of mask
        // 134219776, and each frame it is drawn it calls setState(5, -1).
        if ((flagBits & 131072) != 0) {
            GraphicsUtil.drawPanelItem(6, screenX, labelY - markerLift, g);
        } else if ((flagBits & 128) != 0 && (World.getInstance().worldFlags & 134219776) == 0) {
            GraphicsUtil.drawWidgetAt(Resources.coinSprite, 0, screenX, labelY - markerLift, g);
            setState(5, -1);
        }

        // Bit 1<<25 adds healthBar frame 0 at the same lifted spot, so it can overlap the marker
        // above.
        if ((flagBits & 33554432) != 0) {
            GraphicsUtil.drawWidgetAt(healthBar, 0, screenX, labelY - markerLift, g);
        }

        if (hasFlagBit40(flagBits)) {
            int linkY = baseLabelY - offsetOver;
            drawLink(g, this, screenX - GameStrings.baseFont.stringWidth(name), linkY);
        }

        // Bit 262144 adds a commonSprite mark 12 pixels right of the foot point, just above the
        // body top.
        if ((flagBits & 262144) != 0) {
            Resources.commonSprite.draw(g, screenX + 12, bodyTopY - 2, 0);
        }

        // The entity itself is drawn last, on top of the labels and markers.
        drawEffects(g, screenX, screenY);
        drawEntity(g, screenX, screenY, bodyHeight);
    }

    public void refreshState() {
        // Off-scene units keep their cached icon unchanged.
        if (!isInScene())
            return;

        int status;
        // UnitStats is loaded before the unlock check reads it.
        UnitStats.load();

        // Unlocked wins over a positive rank: unlocked gives -3, a rank above 0 gives -4, anything
        // else gives -5.
        if (UnitStats.isUnlocked(getId())) {
            status = -3;
        } else if (getStateValue() > 0) {
            status = -4;
        } else {
            status = -5;
        }

        setCachedIcon(getId(), status, tileCol, tileRow);
    }

    public void resetMoveHistory() {
        if (sprite == null)
            return;

        // Four rows, but only rows 0 to 2 are filled here; row 3 stays zero and so counts as
        // empty.
        moveHistory = new int[4][5];

        fillMoveEntry(moveHistory[0], pixelX, pixelY, sprite.sequenceIndex, sprite.getFrameIndex(), facing);

        // Each copy starts from the previous row, so the frame index drops once per row: frame 3
        // gives 3, 2 and 1 in rows 0 to 2, while 0 stays 0.
        for (int i = 1; i < 3; ++i) {
            System.arraycopy(moveHistory[i - 1], 0, moveHistory[i], 0, moveHistory[i].length);

            if (moveHistory[i][3] > 0) {
                moveHistory[i][3]--;
            }
        }

        // The trail sprite shares the unit's slot images and starts at row 2's sequence and frame.
        moveAnimation = Sprite.loadAt(sprite.key, 1);
        moveAnimation.slotImages = sprite.slotImages;
        moveAnimation.setSequence(moveHistory[2][2], moveHistory[2][3]);
        moveAnimation.setFlag(1, true);

        // Rows 1 and 2 are set 8 and 16 pixels back from the facing: facing 0 lowers y, 2 raises
        // y, 1 lowers x and 3 raises x. Flag 2 is set for facing 1 and cleared for facing 3, the
        // state paintMoves expects for those facings.
        switch (facing) {
            case 0:
                moveHistory[1][1] -= 8;
                moveHistory[2][1] -= 16;
                break;

            case 1:
                moveHistory[1][0] -= 8;
                moveHistory[2][0] -= 16;
                moveAnimation.setFlag(2, true);
                break;

            case 2:
                moveHistory[1][1] += 8;
                moveHistory[2][1] += 16;
                break;

            case 3:
                moveHistory[1][0] += 8;
                moveHistory[2][0] += 16;
                moveAnimation.setFlag(2, false);
                break;

            default:
                break;
        }
    }

    /**
     * Drops the trail; paintMoves then draws only the body.
     */
    public void clearMoveHistory() {
        moveHistory = null;
        moveAnimation = null;
    }

    private void fillMoveEntry(int[] entry, int x, int y, int spriteId, int duration, int dir) {
        entry[0] = x;
        entry[1] = y;
        entry[2] = spriteId;
        entry[3] = duration;
        entry[4] = dir;
    }

    private void recordMove(int x, int y, int dir) {
        // At the same position as row 0, a changed sprite key or facing moves the positions of
        // rows 1 and 2 up one row, then control falls through to the full push below.
        if (x == moveHistory[0][0] && y == moveHistory[0][1]) {
            if (sprite.key != moveHistory[0][2] || dir != moveHistory[0][4]) {
                moveHistory[0][0] = moveHistory[1][0];
                moveHistory[0][1] = moveHistory[1][1];
                moveHistory[1][0] = moveHistory[2][0];
                moveHistory[1][1] = moveHistory[2][1];
            } else {
                // With four rows this checks row 3 alone: a non-empty row 3 is cleared and the
                // call ends, so a standing unit's trail loses its tail first.
                for (int i = moveHistory.length - 1; i > 2; --i) {
                    if (moveHistory[i][0] != 0) {
                        for (int j = moveHistory[i].length - 1; j >= 0; --j) {
                            moveHistory[i][j] = 0;
                        }
                        return;
                    }
                }

                // Otherwise only the sequence, frame and facing columns ripple back. Row 1 is
                // copied into row 2 before row 0 into row 1, so row 1's old values reach row 2
                // before they are overwritten.
                if (moveHistory[1][2] == moveHistory[0][2] && moveHistory[1][4] == moveHistory[0][4]) {
                    if (moveHistory[1][2] != moveHistory[2][2] || moveHistory[1][4] != moveHistory[2][4]) {
                        shiftMoveHistory(1);
                    }
                } else {
                    shiftMoveHistory(1);
                    shiftMoveHistory(0);
                }
                return;
            }
        }

        // A new position pushes every row back one, dropping row 3; copying from the end means no
        // row is overwritten before it is copied.
        for (int i = moveHistory.length - 2; i >= 0; --i) {
            System.arraycopy(moveHistory[i], 0, moveHistory[i + 1], 0, moveHistory[i].length);
        }

        fillMoveEntry(moveHistory[0], x, y, sprite.sequenceIndex, sprite.getFrameIndex(), facing);
    }

    private void shiftMoveHistory(int index) {
        // Copies only columns 2 to 4, leaving the target row's position unchanged.
        for (int i = 2; i < 5; ++i) {
            moveHistory[index + 1][i] = moveHistory[index][i];
        }
    }

    protected void paintMoves(Graphics g, int screenX, int screenY) {
        // zoomLevel 0 and 1 take the trail path; higher levels draw the body with a shadow
        // instead.
        if (isAnimating()) {
            // Flag 64 and a built moveHistory are both needed for the trail.
            if (hasFlag(64) && moveHistory != null) {
                recordMove(pixelX, pixelY, facing);

                int currentIndex = 0;
                // Picks the oldest non-empty row after row 0; a dead unit draws no trail.
                for (int i = moveHistory.length - 1; i > 0; --i) {
                    if (moveHistory[i][0] != 0) {
                        currentIndex = i;
                        break;
                    }
                }

                if (isDead(false))
                    currentIndex = 0;

                if (currentIndex > 0) {
                    boolean canUpdate = true;

                    // Facing 3 needs flag 2 clear and facing 1 needs it set; changing the flag
                    // here sets canUpdate false, so the sequence is restarted rather than
                    // advanced.
                    if (moveHistory[currentIndex][4] == 3) {
                        if ((moveAnimation.flags & 2) != 0) {
                            canUpdate = false;
                            moveAnimation.setFlag(2, false);
                        }
                    } else if (moveHistory[currentIndex][4] == 1) {
                        if ((moveAnimation.flags & 2) == 0) {
                            canUpdate = false;
                            moveAnimation.setFlag(2, true);
                        }
                    }

                    // When the trail sprite's key equals the row's stored sequence and no flip
                    // changed, it advances by 100; otherwise it restarts at the row's sequence and
                    // frame.
                    if (moveAnimation.key == moveHistory[currentIndex][2] && canUpdate) {
                        moveAnimation.update(100);
                    } else {
                        moveAnimation.setSequence(moveHistory[currentIndex][2], moveHistory[currentIndex][3]);
                        moveAnimation.setFlag(1, true);
                    }

                    int interpolatedX = World.getInstance().toScreenX(moveHistory[currentIndex][0]);
                    int interpolatedY = World.getInstance().toScreenY(moveHistory[currentIndex][1])
                            - World.getInstance().getTileHeight(tileCol, tileRow);

                    // A trail point lower on screen than the body is painted after it so it sits
                    // in front; the return keeps the body from being drawn twice.
                    if (interpolatedY > screenY) {
                        super.drawBody(g, screenX, screenY);

                        moveAnimation.paint(interpolatedX, interpolatedY, g);
                        return;
                    } else {
                        moveAnimation.paint(interpolatedX, interpolatedY, g);
                    }
                }
            }

            super.drawBody(g, screenX, screenY);

        } else {
            drawBody(g, screenX, screenY);
            // The shadow is drawn after the body, 18 pixels left of and 8 pixels above the foot
            // point.
            shadowSprite.draw(g, screenX - 18, screenY - 8, 0);
        }
    }

    protected boolean isVisibleToPlayer() {
        // On odd zoom levels, names show only for units whose owner matches the current player's
        // owner.
        return (GameScreen2.zoomLevel & 1) == 0 || getOwner() == owner;
    }

    protected boolean isAnimating() {
        return GameScreen2.zoomLevel < 2;
    }

    protected boolean showsLabel() {
        return true;
    }

    protected boolean hasFlagBit40(int flags) {
        return (flags & 64) != 0;
    }

    public int getId() {
        return getIntValue(0);
    }

    public String getName() {
        return getStringValue(17);
    }

    public String getTitle() {
        return getStringValue(23);
    }

    public int getLevel() {
        return getShortValue(5);
    }

    public byte getKind() {
        return getByteValue(19);
    }

    public String getSubtitle() {
        return getStringValue(27);
    }

    public byte getStatus() {
        return getByteValue(21);
    }

    public int getCode() {
        return getIntValue(1);
    }

    public int getHealth() {
        return getIntValue(29);
    }

    /**
     * Slot 29 always changes, but UnitStats stat 4 is written only while flag 256 is set. The
     * other three setters follow the same rule with stats 3, 6 and 7.
     */
    public void setHealth(int health) {
        ((Value) items.elementAt(29)).setValue(health);
        if (hasFlag(256)) {
            UnitStats.setStat(getId(), 4, health);
        }
    }

    public int getMaxHealth() {
        return getIntValue(30);
    }

    public void setMaxHealth(int maxHealth) {
        ((Value) items.elementAt(30)).setValue(maxHealth);
        if (hasFlag(256)) {
            UnitStats.setStat(getId(), 3, maxHealth);
        }
    }

    public int getMana() {
        return getIntValue(31);
    }

    public void setMana(int mana) {
        ((Value) items.elementAt(31)).setValue(mana);
        if (hasFlag(256)) {
            UnitStats.setStat(getId(), 6, mana);
        }
    }

    public int getMaxMana() {
        return getIntValue(32);
    }

    public void setMaxMana(int maxMana) {
        ((Value) items.elementAt(32)).setValue(maxMana);
        if (hasFlag(256)) {
            UnitStats.setStat(getId(), 7, maxMana);
        }
    }

    public int getHealthRegen() {
        return getShortValue(33);
    }

    public int getManaRegen() {
        return getShortValue(34);
    }

    public int getTier() {
        // A 1 in the hundred-thousands digit gives tier 7, any other digit gives 5; code 2150000
        // gives 21 % 10 = 1, so tier 7.
        int type = getCode() / 100000 % 10;
        return (type == 1) ? 7 : 5;
    }

    public int getOrder() {
        return getIntValue(28);
    }

    /**
     * A unit that has a castle slot always reports rank 0, and setStateValue passes 0 to the linked
     * unit in that case too.
     */
    public byte getStateValue() {
        return (Castle.unitSlots.get(getId()) != null) ? 0 : super.getStateValue();
    }

    public void setStateValue(int newRank) {
        super.setStateValue(newRank);
        if (linkedUnit != null) {
            linkedUnit.setStateValue((Castle.unitSlots.get(getId()) != null) ? 0 : newRank);
        }
    }

    public void onStateChanged() {
        // Castle-slot units skip the rank switch; since their rank reads as 0, this keeps the rank
        // 0 colouring from applying to them.
        if (Castle.unitSlots.get(getId()) != null) {
            setTextColor(GameStrings.colorPalette[2]);
            setFlag(256, UnitStats.isUnlocked(getId()));
            return;
        }

        byte rank = getStateValue();
        switch (rank) {
            case 0: {
                // Colour 7 while worldFlags bit 1 is clear, colour 6 while it is set.
                boolean isPlayerTurn = (World.getInstance().worldFlags & 1) == 0;
                setTextColor(isPlayerTurn ? GameStrings.colorPalette[7] : GameStrings.colorPalette[6]);
                break;
            }

            case 1: {
                boolean unlocked = UnitStats.isUnlocked(getId());
                setTextColor(unlocked ? GameStrings.colorPalette[3] : GameStrings.colorPalette[4]);
                setFlag(256, unlocked);
                break;
            }

            // Ranks other than 0 and 1 keep their colour and flag 256.
            default:
                // do nothing
        }
    }

    public void setTextColor(int color) {
        // The colour also reaches the linked ally, including calls made from onStateChanged.
        super.setTextColor(color);
        if (linkedUnit != null) {
            linkedUnit.setTextColor(color);
        }
    }

    public int getCount() {
        return getByteValue(25);
    }

    public int getStatusFlags() {
        return getIntValue(2);
    }

    protected void setStatusFlags(int flags) {
        ((Value) items.elementAt(2)).setValue(flags);
    }

    /**
     * Copies range to the linked unit. That unit keeps its own hundreds part of collisionLayer and
     * takes this unit's full collisionLayer on top of it.
     */
    public short getRangeValue() {
        if (linkedUnit != null) {
            linkedUnit.range = range;
            linkedUnit.collisionLayer = (byte) ((linkedUnit.collisionLayer / 100) * 100 + this.collisionLayer);
        }
        return range;
    }

    /**
     * Only the part of collisionLayer below 100 is replaced with 0 or 1 from bit 8192; the hundreds are
     * kept. For example, 205 becomes 201 when the bit is set. The linked unit gets the same low
     * part before this unit's hundreds are added back.
     */
    public void setHealthBits(int flags) {
        byte baseVariant = (byte) ((collisionLayer / 100) * 100);

        if ((flags & 8192) != 0) {
            collisionLayer = 1;
        } else {
            collisionLayer = 0;
        }

        if (linkedUnit != null) {
            linkedUnit.collisionLayer = (byte) ((linkedUnit.collisionLayer / 100) * 100 + collisionLayer);
        }

        collisionLayer += baseVariant;
    }

    private boolean drawBadge(Graphics g, int x, int y) {
        byte status = getStatus();
        // Drawn for a non-zero status on an entityType 1 unit, or on any unit while Castle.flags2
        // bit 2 is clear.
        if (status != 0 && (entityType == 1 || (Castle.flags2 & 2) == 0)) {
            // Status 1 appends message 429 to the title; other statuses show the title alone.
            String suffix = (status == 1) ? GameStrings.messages[429] : "";

            String label = getTitle() + suffix;

            int labelX = x - GameStrings.baseFont.stringWidth(label) / 2;
            int labelY = y - GameStrings.fontHeight;

            // The Graphics colour is put back after drawing, so later painting in this frame keeps
            // it.
            int prevColor = g.getColor();

            GraphicsUtil.drawText(g, label, labelX, labelY, textColor);
            g.setColor(prevColor);
            return true;
        }
        return false;
    }

    private boolean drawSubtitle(Graphics g, int screenX, int labelY) {
        String sub = getSubtitle();
        // A null or empty subtitle draws nothing and returns false, letting paint try the title
        // badge.
        if (sub != null && !sub.equals("")) {
            GraphicsUtil.drawText(g, sub,
                    screenX - GameStrings.baseFont.stringWidth(sub) / 2,
                    labelY - GameStrings.fontHeight, textColor);
            return true;
        }
        return false;
    }

    private void drawLink(Graphics g, Unit unit, int x, int y) {
        // The anchor moves right by a third of the name width; the link text's width then places
        // coin frame 2 a further 15 pixels to its left.
        x += GameStrings.baseFont.stringWidth(name) / 3;
        String linkText = buildLinkText(unit, g, x + 4, y);
        GraphicsUtil.drawWidgetAt(Resources.coinSprite, 2,
                x - GameStrings.baseFont.stringWidth(linkText) - 15, y + 3, g);
    }

    protected String buildLinkText(Unit unit, Graphics g, int x, int y) {
        if (GameStrings.enabled) {
            StringBuffer sb = new StringBuffer();
            // Reads byte slot 12 of the given unit and formats it over 9, so 4 gives "4/9". With
            // GameStrings.enabled off the text is empty and the coin sits 15 pixels left of the
            // anchor.
            int count = unit.getByteValue(12);

            GraphicsUtil.appendLong(sb, count);
            GraphicsUtil.appendString(sb, "/");
            GraphicsUtil.appendLong(sb, 9L);
            return sb.toString();
        }
        return "";
    }

    public static Allocation createAnimation(int index) {
        return new Allocation(4960000 + 961515, index);
    }

    public static void placeUnit(Unit unit, int x, int y, byte facing) {
        // Facing is set after placeAt and before syncPosition, so the sync sees both.
        unit.placeAt(x, y);
        unit.facing = facing;
        unit.syncPosition();

        // entityType 1 units must be Castle instances for this cast; they are activated and the
        // view centres on them.
        if (unit.entityType == 1) {
            ((Castle) unit).setActive(true);
            World.getInstance().centerOn(unit.pixelX, unit.pixelY, true);
        }
    }

    public static int cursorX = 0;
    public static int cursorY = 0;
    private static byte[] rotationOrder = new byte[4];

    private static boolean tryStep(byte floorId, int x, int y, int dir, int steps) {
        // Each direction is a diagonal: 0 adds steps to x and y, 1 adds to x and subtracts from y,
        // 2 subtracts from both, and 3 subtracts from x and adds to y. Any other value tests the
        // start cell itself.
        switch (dir) {
            case 0:
                y += steps;
                x += steps;
                break;

            case 1:
                x += steps;
                y -= steps;
                break;

            case 2:
                y -= steps;
                x -= steps;
                break;

            case 3:
                x -= steps;
                y += steps;
                break;

            default:
                break;
        }

        // cursorX and cursorY change only on success; on failure they keep their earlier values.
        if (!World.getInstance().isBlocked(floorId, x, y)) {
            cursorX = x;
            cursorY = y;
            return true;
        }

        return false;
    }

    public static boolean tryMove(byte floorId, int x, int y, int facing, int unused, int maxSteps) {
        // Each order tries the opposite of facing first and facing itself last, so facing 0 tries
        // 2, 3, 1, 0. Any other facing value reuses the order left in the static array by the
        // previous call.
        switch (facing) {
            case 0:
                rotationOrder[0] = 2;
                rotationOrder[1] = 3;
                rotationOrder[2] = 1;
                rotationOrder[3] = 0;
                break;

            case 1:
                rotationOrder[0] = 3;
                rotationOrder[1] = 0;
                rotationOrder[2] = 2;
                rotationOrder[3] = 1;
                break;

            case 2:
                rotationOrder[0] = 0;
                rotationOrder[1] = 3;
                rotationOrder[2] = 1;
                rotationOrder[3] = 2;
                break;

            case 3:
                rotationOrder[0] = 1;
                rotationOrder[1] = 0;
                rotationOrder[2] = 2;
                rotationOrder[3] = 3;
                break;

            default:
                break;
        }

        if (rotationOrder != null) {
            // The first open cell wins, and every try uses the full maxSteps rather than a shorter
            // step.
            for (int i = 0; i < 4; i++) {
                if (tryStep(floorId, x, y, rotationOrder[i], maxSteps)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void setLinkedUnit(Ally linked) {
        // The old ally's back reference is cleared first, so it no longer points at this unit.
        if (this.linkedUnit != null) {
            this.linkedUnit.linkedMonster = null;
        }
        this.linkedUnit = linked;
        if (linked != null) {
            linked.linkedMonster = this;
        }
    }

    public Ally getLinkedUnit() {
        return linkedUnit;
    }

    public void update() {
        // The parent update runs before this unit acts.
        super.update();

        if (action != 0) {
            processAction();
        } else {
            moveToTarget();
        }

        // The ally updates after this unit and is then given it as its target, so it sees this
        // frame's state.
        if (this.linkedUnit != null) {
            this.linkedUnit.update();
            this.linkedUnit.onTargetSelected(this);
        }
    }

    protected void moveToTarget() {
        // Path following waits while the unit's own cell is blocked for its collision layer.
        if (!World.getInstance().isBlocked(this.collisionLayer, this.tileCol, this.tileRow)) {
            followPath(-1);
        }
    }

    public boolean isSelected() {
        return Resources.pendingList.contains(this);
    }

    /**
     * Three equal rows stored back to back and read by getMaxTurns; while null, getMaxTurns
     * returns 3.
     */
    public static byte[] levelTable = null;

    /**
     * Only the last three digits of state count. The range 21 to 61 maps two states to one tier, so
     * 21 and 22 give tier 0 and 61 gives tier 20. Anything outside that range, a tier beyond the
     * row, or a null table returns 3.
     */
    public int getMaxTurns(int state) {
        state %= 1000;

        if (levelTable != null) {
            int tableIndex;
            // type is code / 10000, so code 140000 gives 14 and reads row 1.
            int type = getCode() / 10000;

            switch (type) {
                case 13:
                case 14:
                case 24:
                    tableIndex = 1;
                    break;
                case 22:
                case 26:
                    tableIndex = 2;
                    break;
                default:
                    tableIndex = 0;
                    break;
            }

            // levelTable holds three equal rows, one per tableIndex
            if (state >= 21 && state <= 61) {
                // Example: state 1045 becomes 45, and moveLevel is (45 - 21) >> 1 = 12; a 63-byte
                // table has 21 entries per row, so row 2 reads index 54.
                int moveLevel = (state - 21) >> 1;
                int totalTiers = levelTable.length / 3;

                if (moveLevel < totalTiers) {
                    return levelTable[tableIndex * totalTiers + moveLevel];
                }
            }
        }

        return 3; // default
    }

    /**
     * Raises labels 10 pixels in paint and moves adjustX results 17 pixels left.
     */
    public boolean hasOffset = false;

    protected int adjustX(int x) {
        if (!hasOffset)
            return x;
        return x - 17;
    }

    public static byte labelColor = 21;

    public int getOwner() {
        // Returns the current player's owner rather than this unit's, or -1 when there is no
        // player.
        return Resources.player == null ? -1 : Resources.player.owner;
    }
}
