package unnamed;

/**
 * Lazily created single instance. getInstance has no locking, so the first call should come from
 * one thread.
 */
public class Hud {

    private UnitStats session = UnitStats.getInstance();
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
     * point. drawStatus fills the list before placeAt and link use it.
     */
    public Scene buildScene(Scene scene, int x, int y, int unitSlot) {
        if (scene == null) {
            scene = ScreenManager.openScreen(146);
        }
        scene.configure(146005, 2, 0, ((ListElement) scene.findWidget(146005)).getData(), null);
        scene.getValueAt(0).setValue(x);
        scene.getValueAt(1).setValue(y);
        drawStatus(scene);
        Renderer.placeAt(scene, x, y, unitSlot, 146004);
        renderer.link(scene, 146005, 146004, 0, -1, -1);
        return scene;
    }

    public void drawStatus(Scene scene) {
        // Serves two scene families. An id such as 146002 gives 146, so element 146006 is used.
        // Any other scene uses 145004.
        ListElement status = (ListElement) scene.findWidget(scene.key / 1000 == 146 ? 146006 : 145004);
        TextItem info = new TextItem("", 0, 0);
        info.setIcon(Registration.findByCode(4200));
        status.setItem(info, 0);
        // Shows "maps+towns/defaultLevel". Screens narrower than 240 pixels pass 2 instead of 1.
        DigitLabel compact = new DigitLabel(30, 8, GameScreen.screenWidth < 240 ? 2 : 1, 0,
                new StringBuffer().append(Resources.mapList.size() + Resources.townList.size()).append("/").append(GameStrings.defaultLevel).toString());
        status.setItem(compact, 1);
    }

    public void onTick(Scene hud) {
        hud.getValueAt(0).reset();
        // Selection is synced, and the overlay shown, only while list 146005 has focus.
        if (hud.getFocusId() == 146005) {
            renderer.select(hud, 146004, 146005, renderer.selectedId, false);
            Widget overlay = Scene.findWidget(hud, 146005, 1000);
            if (overlay != null) {
                session.show(null, 0, 0, overlay.anchorC);
            }
        }
    }

    public void onAction(Scene scene) {
        String selected = SessionManager.getInstance().getDialogText(10);
        Widget tab = Scene.findWidget(scene, 146005, 1000);
        // Actions are matched by label text. selected and tab are dereferenced here, so both must
        // be non-null.
        if (selected.equals(GameStrings.actionLabels[2])) {
            session.show(null, 0, 0, tab.anchorC);
        } else {
            if (selected.equals(GameStrings.messages[140])) {
                sendCommand((byte) 10, tab.anchorC, (byte) 0);
            } else if (selected.equals("C\u01b0\u1ee1i th\u00fa") || selected.equals(GameStrings.messages[141])) {
                sendCommand((byte) 10, tab.anchorC, (byte) 1);
            } else if (selected.equals(GameStrings.actionLabels[109])) {
                // Same command id, but with byte 1 and no trailing flag byte.
                Value needle = new IntValue(tab.anchorC);
                ValueTable.getInstance().sendCommand(1130, new ByteValue((byte) 1), needle);
            } else if (GameStrings.actionLabels[108].equals(selected)) {
                TextInputField field = (TextInputField) ScreenManager.showMenu(GameStrings.messages[151], "", scene.key + 2, -1, true, scene, null).findWidget(1003);
                field.setMode(2);
            }
        }
    }

    /**
     * Argument order matters: expand byte, tab id, then flag byte.
     */
    private void sendCommand(byte expand, int tabId, byte flags) {
        Value needle = new IntValue(tabId);
        ValueTable.getInstance().sendCommand(1130, new ByteValue(expand), needle, new ByteValue(flags));
    }
}
