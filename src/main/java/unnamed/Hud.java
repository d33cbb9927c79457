/*
 * Drives the pet screen, scene 146, as the one Callback for its list. loadPets rebuilds
 * Resources.petList, mountList and their registrations from a server table and, if the screen is
 * open, rebuilds it through buildScene, which lays out list 146005 and the status row that
 * fillStatus fills. onEvent turns list moves and menu choices into 1130 commands via onAction,
 * using the focused row (widget 1000 under 146005), whose anchorUp is the pet id.
 * Renderer.selectedId is the shared selection: onEvent sets it, onTick reselects it and loadPets
 * carries it across clearCache.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public class Hud implements Callback {

    /**
     * Both singletons are captured once, when the Hud is first created.
     */
    private UnitStats unitStats = UnitStats.getInstance();
    private Renderer renderer = Renderer.getInstance();

    private static Hud instance;

    public static Hud getInstance() {
        if (instance == null) {
            instance = new Hud();
        }
        return instance;
    }

    private Hud() {
    }

    /**
     * Reuses the given scene, or creates scene 146 when it is null. Fields 0 and 1 keep the anchor
     * point. fillStatus fills the list before placeAt and link use it.
     */
    public Scene buildScene(Scene scene, int x, int y, int unitSlot) {
        if (scene == null) {
            scene = ScreenManager.openScreen(146);
        }
        scene.handler = this;
        // Fresh zero values replace whatever values 0 and 1 held before configure runs; they are
        // set to x and y only afterwards.
        scene.setValueAt(0, new IntValue(0));
        scene.setValueAt(1, new IntValue(0));
        // The list is configured with its own current data, so a reused scene keeps its rows.
        scene.configure(146005, 2, 0, ((ListElement) scene.findWidget(146005)).getData(), null);
        scene.getValueAt(0).setValue(x);
        scene.getValueAt(1).setValue(y);
        fillStatus(scene);
        Renderer.placeAt(scene, x, y, unitSlot, 146004);
        renderer.link(scene, 146005, 146004, 0, -1, -1);
        // Ends with onTick so that a focused list shows the selected pet right away.
        onTick(scene);
        return scene;
    }

    public void fillStatus(Scene scene) {
        // The status row is 146006 on scene 146 and 145004 on any other scene; key 145002 gives
        // 145002 / 1000 = 145, so 145004.
        ListElement status = (ListElement) scene.findWidget(scene.key / 1000 == 146 ? 146006 : 145004);
        TextItem info = new TextItem("", 0, 0);
        info.setIcon(Registration.findByCode(4200));
        status.setItem(info, 0);
        // Shows pets plus mounts over GameStrings.defaultLevel: 3 pets, 1 mount and a default of
        // 10 give "4/10". Screens narrower than 240 px use style 2, others style 1.
        DigitLabel compact = new DigitLabel(30, 8, GameScreen.screenWidth < 240 ? 2 : 1, 0,
                new StringBuffer().append(Resources.petList.size() + Resources.mountList.size()).append("/").append(GameStrings.defaultLevel).toString());
        status.setItem(compact, 1);
    }

    public void onTick(Scene scene) {
        scene.getValueAt(0).reset();
        // The stored selection is re-applied and the focused pet's stats are shown only while the
        // list has focus.
        if (scene.getFocusId() == 146005) {
            renderer.select(scene, 146004, 146005, renderer.selectedId, false);
            Widget overlay = Scene.findWidget(scene, 146005, 1000);
            if (overlay != null) {
                unitStats.show(null, 0, 0, overlay.anchorUp);
            }
        }
    }

    public void onAction(Scene scene) {
        String selected = SessionManager.getInstance().getDialogText(10);
        Widget row = Scene.findWidget(scene, 146005, 1000);
        // Actions are matched by label text. selected and row are dereferenced here, so both must
        // be non-null.
        if (selected.equals(GameStrings.actionLabels[2])) {
            unitStats.show(null, 0, 0, row.anchorUp);
        } else {
            // The menu's third entry is the literal label for a mount and messages[141] otherwise;
            // both send action 10 with flag 1, while messages[140] sends flag 0.
            if (selected.equals(GameStrings.messages[140])) {
                sendCommand((byte) 10, row.anchorUp, (byte) 0);
            } else if (selected.equals("C\u01b0\u1ee1i th\u00fa") || selected.equals(GameStrings.messages[141])) {
                sendCommand((byte) 10, row.anchorUp, (byte) 1);
            } else if (selected.equals(GameStrings.actionLabels[109])) {
                // actionLabels[109] sends 1130 with byte 1 and the pet id, without a flag byte.
                ValueTable.getInstance().sendCommand(1130, new ByteValue((byte) 1), new IntValue(row.anchorUp));
            } else if (GameStrings.actionLabels[108].equals(selected)) {
                // The rename menu answers with code scene.key + 2, which onEvent handles by
                // sending the typed name.
                TextInputField field = (TextInputField) ScreenManager.showMenu(GameStrings.messages[151], "", scene.key + 2, -1, true, scene, null).findWidget(1003);
                field.setMode(2);
            }
        }
    }

    /**
     * Argument order matters: action byte, pet id, then flag byte.
     */
    private void sendCommand(byte action, int petId, byte flags) {
        ValueTable.getInstance().sendCommand(1130, new ByteValue(action), new IntValue(petId), new ByteValue(flags));
    }

    /**
     * The pet list's events: a moved row shows that pet, FIRE opens the pet's actions (a pet
     * deploys, a mount is ridden), a chosen action runs, and the rename menu's OK sends the name.
     */
    public void onEvent(int action, Widget source) {
        Scene scene = ScreenManager.findScreenById(146);
        if (scene == null) {
            return;
        }
        Widget row = Scene.findWidget(scene, 146005, 1000);
        // Code 2 selects the focused pet and code 3 opens its action menu; every branch needs a
        // focused row.
        if (action == 2 && row != null) {
            renderer.selectedId = row.anchorUp;
            onTick(scene);
        } else if (action == 3 && row != null) {
            Dispatcher.showMenu(-2, -2, 2, 0, new String[] { GameStrings.actionLabels[2], GameStrings.messages[140],
                    Resources.findMountById(row.anchorUp) != null ? "C\u01b0\u1ee1i th\u00fa" : GameStrings.messages[141],
                    GameStrings.actionLabels[109], GameStrings.actionLabels[108] }, this);
        } else if (action == Dispatcher.MENU_CODE && row != null) {
            String chosen = SessionManager.getInstance().getDialogText(10);
            onAction(scene);
            // Every chosen action closes all dialogs except rename, whose text menu has to stay
            // open for the name.
            if (!GameStrings.actionLabels[108].equals(chosen)) {
                Dispatcher.closeAll();
            }
        } else if (action == scene.key + 2 && row != null) {
            // The name is read from widget 1003 of screen 1; empty text shows the messages[152]
            // toast and sends nothing, otherwise 1130 goes out with byte 2, the pet id and the
            // name.
            TextInputField field = (TextInputField) ScreenManager.findScreenById(1).findWidget(1003);
            if (field.getText().length() == 0) {
                ScreenManager.showToast(GameStrings.messages[152]);
                return;
            }
            ValueTable.getInstance().sendCommand(1130, new ByteValue((byte) 2), new IntValue(row.anchorUp),
                    new StringValue(field.getText()));
        }
    }

    /**
     * The remaining Callback methods have no body for this screen.
     */
    public void onMessage(String title, String text, int type) {
    }

    public void onData(DataInputStream stream) {
    }

    public void onStatus(String message) {
    }

    /**
     * The player's pets as the server sends them (answer to 1130): [1] byte count, then per pet int
     * id, int kind, string name, short level, byte status (1 deployed or ridden), byte mount.
     * Pets go to petList, mounts to mountList, each also as a registration that the list shows.
     */
    public void loadPets(ValueTable data) {
        // Registrations of every ally in the type-1024 list are removed first, so rows from the
        // previous load do not stay in registrationList.
        Vector old = Resources.getListByType(1024, 0);
        for (int i = 0; i < old.size(); i++) {
            Registration row = Resources.findRegistrationById(((Ally) old.elementAt(i)).getId(), Resources.registrationList);
            Resources.registrationList.removeElement(row);
        }
        Resources.petList.removeAllElements();
        Resources.mountList.removeAllElements();
        int count = data.getByte(1);
        // Each pet takes six table slots starting at at, so the second pet reads slots 8 to 13.
        for (int i = 0, at = 2; i < count; i++, at += 6) {
            int id = data.getInt(at);
            Ally pet = new Ally(id, 0, 0, 0);
            pet.items.addElement(new IntValue(id));
            pet.items.addElement(new IntValue(0));
            // Items are appended in this order: id, 0, the owning player's id (0 with no player),
            // name, a short 0 and the status byte.
            pet.items.addElement(new IntValue(Resources.player != null ? Resources.player.getId() : 0));
            pet.items.addElement(new StringValue(data.getString(at + 2)));
            pet.items.addElement(new ShortItem((short) 0));
            pet.items.addElement(new ByteValue(data.getByte(at + 4)));
            (data.getByte(at + 5) == 1 ? Resources.mountList : Resources.petList).addElement(pet);
            Registration row = Resources.addRegistration(id, data.getInt(at + 1), data.getString(at + 2), Resources.registrationList);
            row.level = data.getShort(at + 3);
            // Status 0 shows messages[140]; a nonzero status shows the literal label for mounts
            // and messages[141] for pets, matching the menu labels in onEvent.
            row.description = data.getByte(at + 4) == 0 ? GameStrings.messages[140]
                    : data.getByte(at + 5) == 1 ? "C\u01b0\u1ee1i th\u00fa" : GameStrings.messages[141];
        }
        GameState.bottomText = null;
        // The selection is saved before clearCache and restored on the rebuilt screen.
        int selected = renderer.selectedId;
        renderer.clearCache();
        Scene scene = ScreenManager.findScreenById(146);
        if (scene != null) {
            buildScene(scene, 0, 0, selected);
            renderer.select(scene, 146004, 146005, selected, false);
        }
    }
}
