/*
 * Models a map creature as an Entity whose stats live in indexed Value items read through the
 * inherited getters: int 0 is the id, 5 and 6 health and mana, 7 and 8 their maxima, 9 the stage,
 * 13 the status flags and 15 the mode, while bytes 1 and 2 hold the base tile and byte 10 the
 * level. The constructor picks render mode 8, or mode 16 for ids drawn as one Allocation frame,
 * which skips the bar, label, shield, badge and map icon. Each paint draws the body, health bar,
 * optional name, effects, shield and kind badge in that order. updateAi first handles removal in
 * tryRetreat, then path following or occasional wandering around the base tile. getName asks the
 * server once for a missing name, through command 1147.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Creature extends Entity {

    private String name;
    /**
     * Set on the first getName call that finds no name, so the 1147 request goes out at most once
     * per creature even if no name ever arrives.
     */
    private boolean nameAsked;
    /**
     * Shown above the creature by drawShield until shield.duration milliseconds have passed since
     * shieldStart; drawShield then sets it to null.
     */
    public TimedPanel shield;
    public long shieldStart;
    /**
     * Pending changes that tryRetreat shows once, in state 4, and then sets to null.
     */
    public Value[] statChanges;
    /**
     * Chooses the badge in drawKind and the cached map icon in render.
     */
    public byte kind;
    public static int lastId = -1;
    public int renderMode;
    /**
     * Frame anchor from Allocation; set only for render mode 16, otherwise left at 0.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Read by setHidden: while it is 0, a hide request is refused unless the creature is dead.
     */
    public int life;
    int blinkPhase = 0;

    public Creature(int id) {
        super(0, 0, (byte) 0, id, 0, 0);
        renderMode = 8;
        // The hundred-thousands digit selects frame drawing: id 512340 gives 512340 / 100000 = 5,
        // so mode 16 with frame (512340 % 100000) / 10 = 1234.
        if ((id / 100000) == 5) {
            renderMode = 16;
            offsetX = Allocation.getFrameAnchorX((id % 100000) / 10);
            offsetY = Allocation.getFrameAnchorY((id % 100000) / 10);
        }
        tileRow = 2;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        // Only the first call with no name sends 1147 with byte 1 and this id and turns on the
        // loading state; until setName runs, every call returns an empty string.
        if (name == null && !nameAsked) {
            nameAsked = true;
            ValueTable.getInstance().sendCommand(1147, new ByteValue((byte) 1), new IntValue(getId()));
            GameScreen.setLoadingState(true, false);
        }
        return name == null ? "" : name;
    }

    public int getLevel() {
        // Masking with 0xFF reads the byte as unsigned, so a stored -56 gives level 200, one of
        // the two levels that updateAi lets wander and that render gives icon -6.
        return getByteValue(10) & 0xFF;
    }

    public void paint(Graphics g) {
        int screenX = World.getInstance().toScreenX(pixelX);
        // subtract the height of the floor
        int screenY = World.getInstance().toScreenY(pixelY) - World.getInstance().getTileHeight(tileCol, tileRow);
        // The bar, name, shield and badge are placed labelOffset pixels above the feet: at least
        // 45, or the sprite height when taller, so a 30 px sprite gives 45 and a 60 px sprite
        // gives 60.
        int labelOffset = 45;
        if (sprite != null) {
            labelOffset = sprite.getHeight();
            labelOffset = (labelOffset < 45) ? 45 : labelOffset;
        }

        if (renderMode == 16) {
            // Frame creatures draw only their stage frame: stage 51234 gives frame (51234 %
            // 100000) / 10 = 5123 and sub-frame 4.
            int stage = getStage();
            Allocation.drawFrame(g, (stage % 100000) / 10, screenX, screenY, stage % 10);
            return;
        }

        drawBody(g, screenX, screenY);

        //draw health bar
        drawHpBar(g, screenX - 11, screenY - labelOffset, 20, 4);
        int nameLift = 0;
        // The name is drawn when all names are on, when this creature is the selected one, or when
        // flag 8 is set and music is enabled.
        if (World.showAllNames || getSelectedId() == getId() || (hasFlag(8) && GameScreen2.musicEnabled)) {
            // When the name is drawn elsewhere than screenX, nameLift lifts the shield one font line.
            if (super.drawNameLabel(g, screenX, screenY - labelOffset - GameStrings.fontHeight, screenY) != screenX) {
                nameLift = GameStrings.fontHeight;
            }
        }

        if (blinkPhase > 0) {
            blinkPhase = 0;
        } else {
            blinkPhase = 1;
        }

        // Effects are drawn before the entity and the shield, and the shield is drawn only after
        // nameLift is taken off screenY, so it sits above a shifted name.
        drawEffects(g, screenX, screenY);
        drawEntity(g, screenX, screenY, labelOffset);
        screenY -= nameLift;
        drawShield(g, screenX, screenY - labelOffset);

        // Status bit 17 (value 131072) draws panel item 6 with the kind badge 12 pixels to its
        // left, 10 pixels above the label line; without that bit the badge shows only when a
        // sprite exists.
        if ((getIntValue(13) & (1 << 17)) != 0) {
            int top = screenY - labelOffset - 10;
            GraphicsUtil.drawPanelItem(6, screenX, top, g);
            drawKind(g, screenX - 12, top);
        } else if (sprite != null) {
            drawKind(g, screenX, screenY - labelOffset - 10);
        }
    }

    /**
     * Maps kind to a panel item: 1 to 4, 2 to 3, 3 and 5 to 1, 4 and 6 to 0, 7 to 2 and 8 to 5;
     * any other kind draws nothing.
     */
    public void drawKind(Graphics g, int x, int top) {
        int item = -1;
        switch (kind) {
            case 1:
                item = 4;
                break;
            case 2:
                item = 3;
                break;
            case 3:
            case 5:
                item = 1;
                break;
            case 4:
            case 6:
                item = 0;
                break;
            case 7:
                item = 2;
                break;
            case 8:
                item = 5;
                break;
            default:
                break;
        }
        if (item != -1) {
            GraphicsUtil.drawPanelItem(item, x, top, g);
        }
    }

    public void drawEffects(Graphics g, int screenX, int screenY) {
        super.drawEffects(g, screenX, screenY);
        // Runs on every paint; once a level-0 creature has no particles left, it asks Resources to
        // remove its id, passing null instead of itself.
        if (getLevel() == 0 && spriteList.particles.size() == 0) {
            Resources.removeCreature(getId(), null);
        }
    }

    public void drawShield(Graphics g, int x, int y) {
        if (shield != null) {
            // The shield shows for duration ms after shieldStart, then is dropped. It is clamped
            // on screen: x=5, width 40 gives -15, then 1.
            if ((System.currentTimeMillis() - shieldStart) < shield.duration) {
                // Centres the shield on x: x=100 with width 40 gives 80, which then stays because
                // 80 + 40 fits within the screen width.
                x -= shield.width >> 1;
                if (x <= 0) {
                    x = 1;
                } else if ((x + shield.width) > GameScreen.screenWidth) {
                    x = GameScreen.screenWidth - shield.width;
                }
                shield.setPosition(x, y - shield.height);
                GraphicsUtil.drawTiledBar(g, x, shield.y, shield.width, shield.height, GameScreen.screenWidth, 0);
                shield.paint(g);
            } else {
                shield = null;
            }
        }
    }

    /**
     * Returns false only for ids 0, 203 and 300; every other id, negatives included, gives true.
     */
    public static boolean isSpecial(int id) {
        if (id == 300) {
            return false;
        } else if (id == 0) {
            return false;
        } else if (id == 203) {
            return false;
        } else {
            return true;
        }
    }

    public void applyCode() {
        int stage = getIntValue(9);
        // Each stage has its own sprite key, 11 + stage * 1000, so stage 2 reads key 2011. The
        // string found there is parsed as the animation number, and a non-numeric value makes
        // Integer.parseInt throw NumberFormatException; with no string the animation stays
        // unchanged.
        int key = 11 + stage * 1000;
        String code = null;
        if (sprite != null) {
            code = sprite.getString(key);
            if (code != null) {
                setSpriteAnim(Integer.parseInt(code));
                return;
            }
        }
    }

    public void reset() {
        getIntValue(9);
        // Puts the creature back on its base tile from bytes 1 and 2, then calls setState(0, -1).
        placeAt(getByteValue(1), getByteValue(2));
        setState(0, -1);
    }

    public int getId() {
        return getIntValue(0);
    }

    public String getTitle() {
        return getStringValue(11);
    }

    public int getRank() {
        return getByteValue(14);
    }

    public int getStage() {
        return getIntValue(9);
    }

    public int getHealth() {
        return getIntValue(5);
    }

    /**
     * The setters write items by index, so items needs more elements than the index; otherwise
     * Vector.elementAt throws ArrayIndexOutOfBoundsException.
     */
    public void setHealth(int value) {
        ((Value) items.elementAt(5)).setValue(value);
    }

    public int getMana() {
        return getIntValue(6);
    }

    public void setMana(int value) {
        ((Value) items.elementAt(6)).setValue(value);
    }

    public int getMaxHealth() {
        return getIntValue(7);
    }

    public void setMaxHealth(int value) {
        ((Value) items.elementAt(7)).setValue(value);
    }

    public int getMaxMana() {
        return getIntValue(8);
    }

    public void setMaxMana(int value) {
        ((Value) items.elementAt(8)).setValue(value);
    }

    public int getStatusFlags() {
        return getIntValue(13);
    }

    public int getMode() {
        return getIntValue(15);
    }

    protected void setStatusFlags(int value) {
        ((Value) items.elementAt(13)).setValue(value);
    }

    public void updateSlotState() {
        // When mode equals the selected castle slot, Entity.updateSlotState is bypassed.
        if (getMode() != Castle.selectedSlot) {
            super.updateSlotState();
        } else {
            // In the selected slot the state value is forced to 1 and onStateChanged is called
            // directly, which colours the name with palette entry 0 unless the id is registered.
            setStateValue(1);
            onStateChanged();
        }
    }

    public void onStateChanged() {
        // Registered ids and state value 0 get palette entry 2, state value 1 gets entry 0, other
        // values keep their colour.
        if (Castle.registry.get(getId()) != null) {
            setTextColor(GameStrings.colorPalette[2]);
        } else {
            switch (getStateValue()) {
                case 0:
                    setTextColor(GameStrings.colorPalette[2]);
                    break;
                case 1:
                    setTextColor(GameStrings.colorPalette[0]);
                default:
                    break;
            }
        }
    }

    public void refreshHero() {
        super.refreshHero();
        // With no target nothing more happens; otherwise UnitStats.refresh(3) runs only when the
        // target has this creature's id and the state value is 0.
        if (target == null) {
            return;
        }
        if (target.getId() == getId() && getStateValue() == 0) {
            UnitStats.getInstance().refresh(3);
        }
    }

    public void updateAi() {
        super.updateAi();
        if (this.tryRetreat()) {
            return;
        }

        // A creature standing on a blocked tile of its collision layer does nothing further this
        // update.
        if (World.getInstance().isBlocked(collisionLayer, tileCol, tileRow)) {
            return;
        }

        // A pending action takes priority over paths and wandering.
        if (action != 0) {
            moveToTarget();
            return;
        }

        // While flag 2 is set the creature neither follows a path nor wanders.
        if (hasFlag(2)) {
            return;
        }

        // Because && binds tighter than ||, the path is followed whenever one exists and also
        // whenever randomInt(30) is not 0; wandering is tried only with no path and a draw of 0.
        if (path != null && path.size() != 0 || GraphicsUtil.randomInt(30) != 0) {
            followPath(-1);
        } else {
            // small chance to walk randomly
            int level = getLevel();
            // Only levels 200 and 201 wander, and a radius of 0 in int item 3 turns wandering off.
            if (level != 200 && level != 201) {
                return;
            }
            int radius = getIntValue(3);
            if (radius == 0) {
                return;
            }
            byte baseX = (byte) getByteValue(1);
            byte baseY = (byte) getByteValue(2);
            // Each try offsets the current tile by randomInt(2 * radius) - radius: radius 3,
            // column 10 and a draw of 5 give column 12.
            int destCol = tileCol + GraphicsUtil.randomInt(radius + radius) - radius;
            int destRow = tileRow + GraphicsUtil.randomInt(radius + radius) - radius;

            int attempts = 0;
            // A target is kept only if it lies within radius of the base tile, not the current
            // one, and is not blocked; after 10 rejected retries the base tile itself is used.
            while (Math.abs(baseY - destRow) > radius || Math.abs(baseX - destCol) > radius || World.getInstance().isBlocked(collisionLayer, destCol, destRow)) {
                destCol = tileCol + GraphicsUtil.randomInt(radius + radius) - radius;
                destRow = tileRow + GraphicsUtil.randomInt(radius + radius) - radius;
                if (++attempts >= 10) {
                    destCol = baseX;
                    destRow = baseY;
                    break;
                }
            }
            // Tile coordinates are passed as bytes, so values above 127 wrap to negative numbers.
            planPath((byte) destCol, (byte) destRow, (byte) -1);
        }
    }

    public void render() {
        if (renderMode == 16) {
            return;
        }
        if (!isVisible()) {
            return;
        }

        // Kinds 2, 3, 4 and 7 are cached with the kind as icon; any other kind gets icon -6 at
        // levels 200 and 201 and the kind otherwise. Mode 16 creatures and invisible creatures
        // cache no icon.
        byte icon = kind;
        switch (kind) {
            case 2:
            case 3:
            case 4:
            case 7:
                break;
            default:
                switch (getLevel()) {
                    case 200:
                    case 201:
                        icon = (byte) -6;
                        setCachedIcon(getId(), icon, tileCol, tileRow);
                        return;
                    default:
                        setCachedIcon(getId(), icon, tileCol, tileRow);
                        return;
                }
        }
        setCachedIcon(getId(), icon, tileCol, tileRow);
    }

    public boolean isSelected() {
        // A creature counts as selected while Resources.pendingList contains it, as judged by
        // Vector.contains.
        return Resources.pendingList.contains(this);
    }

    private boolean tryRetreat() {
        // Only in state 4 and while not dead. Pending stat changes are shown once and then cleared.
        if (state != 4 || isDead(false)) {
            return false;
        }
        if (statChanges != null) {
            GameLogic.showStatChanges(statChanges);
            statChanges = null;
        }
        // Flag 1 removes the creature from Resources and World and ends this update.
        if (hasFlag(1)) {
            Resources.removeCreature(getId(), this);
            World.getInstance().updateEntity(this, true);
            return true;
        }
        return false;
    }

    public void setHidden(boolean hidden) {
        // A request to hide is ignored when life is 0 and not dead. Unhiding always applies.
        if (hidden && life == 0 && !isDead(false)) {
            return;
        }
        // Flag 1 is the flag that tryRetreat checks, so hiding a creature that is in state 4 and
        // not dead removes it from Resources and World on its next AI update.
        setFlag(1, hidden);
    }
}
