package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ScreenManager {

    public static int activeIndex = 0;
    private static ScreenManager instance;
    /**
     * Screens in stack order, last element on top.
     */
    private static Vector screens = new Vector(5);

    //singleton
    public static ScreenManager getInstance() {
        if(instance == null)
            instance = new ScreenManager();

        return instance;
    }
    
    public ScreenManager() {
        GraphicsUtil.initButtonSprites();
    }

    /**
     * Only the topmost screen with this key is handled. With hideOnly the screen is just hidden
     * and stays in the stack. With callOnRemove, onRemove is called before the screen is dropped.
     */
    private static boolean removeScreen(int key, boolean hideOnly, boolean callOnRemove) {
        boolean removed = false;
        Scene screen = null;
        for (int index = screens.size() - 1; index >= 0; index--) {
            screen = (Scene) screens.elementAt(index);
            if (screen != null && screen.key == key) {
                if (hideOnly)
                    screen.setVisible(false);
                else {
                    if (callOnRemove)
                    {
                        // The reference is cleared after onRemove, and System.gc runs after the
                        // removal.
                        screen.onRemove();
                        screen = null;
                    }
                    screens.removeElementAt(index);
                    System.gc();
                }
                removed = true;
                break;
            }
        }
        return removed;
    }

    public static int getTopScreenType() {
        if (screens.size() == 0)
            return 0;
        // Screen type is the key divided by 1000; an empty stack gives 0.
        return ((Scene) screens.lastElement()).key / 1000;
    }

    /**
     * Only the topmost visible screen gets the real input, the screen effect and the pending
     * move. Every screen below it gets 0, 0, -1, -1.
     */
    public static void layout(int key, int code, int pointerX, int pointerY) {
        try {
            Scene screen = null;
            boolean first = true;
            // Reset each pass so the topmost visible solid screen found below can claim it.
            activeIndex = 0;
            // The bound on size guards against screens closed by a layout call during the pass.
            for (int index = screens.size() - 1; index >= 0 && index < screens.size(); index--) {
                screen = (Scene) screens.elementAt(index);
                if (screen.isVisible()) {
                    if (first) {
                        first = false;
                        applyScreenEffect(code, screen);
                        // A pending action replaces the input with the stored move key and code.
                        if (GameScreen.actionCode != 0) {
                            key = GameScreen.moveKey;
                            code = GameScreen.moveCode;
                        }
                        Hud2.getInstance().refresh();
                        screen.layout(key, code, pointerX, pointerY);
                    } else {
                        screen.layout(0, 0, -1, -1);
                    }
                    // A layout call may move screens, so the index is looked up again before the
                    // loop goes on.
                    if (screens.contains(screen)) {
                        index = screens.indexOf(screen);
                        // activeIndex keeps the first, and so the topmost, visible solid screen
                        // found; screens below it are not painted.
                        if (isSolidScreen(screen.key / 1000) && activeIndex == 0) 
                            activeIndex = index;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private static boolean isSolidScreen(int id)
    {
        boolean solid = false;
        switch (id) {
            case 1:
            case 90:
            case 6:
            case 48:
            case 3:
            case 93:
            case 29:
            case 30:
            case 50:
            case 66:
            case 16:
            case 28:
            case 103:
                // The listed types let the screens beneath them stay painted; every other type
                // hides them.
                solid = false;
                break;
            default:
                solid = true;
                break;
        }
        return solid;
    }

    public static void render(Graphics g) {
        Scene screen = null;
        // Painting starts at activeIndex, so screens below the topmost solid one are skipped.
        for (int index = activeIndex; index < screens.size(); index++) {
            screen = (Scene) screens.elementAt(index);
            if (screen.isVisible()) {
                screen.paint(g);
            }
        }
        // The Hud is painted last, above every screen.
        Hud2.getInstance().paint(g);
    }

    private static void applyScreenEffect(int moveCode, Scene screen) {
        if (screen.handler == null)
            return;
        short actionCode = GameScreen.actionCode;

        // A state code ending in 4 suppresses the action code, so only the directional keys in
        // moveCode can apply.
        if (GameScreen.stateCode % 10 == 4)
            actionCode = 0;
        if (actionCode != 0) {
            // Action codes from keyCodeMap[9] to keyCodeMap[18] map to effect indexes 27 to 36;
            // keyCodeMap[9] itself gives 27.
            if (GameScreen.actionCode >= GameStrings.keyCodeMap[9] && actionCode <= GameStrings.keyCodeMap[18]) {
                int index = 27 + actionCode - GameStrings.keyCodeMap[9];
                screen.apply(index, screen.handler);
            }
        } else if (moveCode == GameStrings.keyCodeMap[7]) {
            screen.apply(37, screen.handler);
        } else if (moveCode == GameStrings.keyCodeMap[8]) {
            screen.apply(38, screen.handler);
        }
    }

    public static Scene findScreenById(int key) {
        Scene screen = null;
        for (int index = screens.size() - 1; index >= 0; index--) {
            screen = (Scene) screens.elementAt(index);
            // Searches from the top, so the topmost screen with this id is returned.
            if (screen != null && screen.getKey() == key * 1000)
                return screen;
        }
        return null;
    }

    public static Scene openScreen(int id) {
        // Rule 3 opens the screen visible (bit 2) and keeps the rest of the stack (bit 1).
        return pushScreen(id, (byte) 3, new Scene(0, 0, 0, -1));
    }


    public static Scene pushScreen(int id, byte rule, Scene scene) {
        Scene screen = null;
        boolean alreadyOpen = false;
        if (id == 2) 
            SessionManager.state = 0;
        
        // Rule 2 clears every screen except key 0 and screen 3000, then closes screen 3.
        if (2 == rule) {
            clearScreensExcept(0);
            closeScreenById(3);
        }
        screen = findScreenById(id);
        if (screen != null)
            alreadyOpen = true;
            
        if (!alreadyOpen && scene != null) {
            int resourceId = id;
            // Ids 29 and 30 are built from resource 28.
            if (29 == id || 30 == id)
                resourceId = 28;
            screen = loadScreenResource(scene, resourceId);
        } else if (scene != null)
            scene = null;
        if (screen != null) {
            if (!alreadyOpen) 
                 //dont refresh the lazily loaded screens                             
                screen.onEnter();

            screen.setVisible((2 & rule) != 0);
            // If bit 1 of rule is clear, the whole stack is emptied; otherwise the old copy is
            // removed, so the screen ends up on top once.
            if ((1 & rule) == 0)
                screens.removeAllElements();
            else
                removeScreen(id * 1000, false, false);
            screens.addElement(screen);
            if (id == 2)
                LoginScreen.attach(screen);
            return screen;
        }
        // Returns null when the screen is neither open nor loadable.
        return null;
    }

    public static void clearScreensExcept(int key) {
        Scene screen = null;
        for (int index = screens.size() - 1; index >= 0; index--) {
            screen = (Scene) screens.elementAt(index);
            // Screen 3000 and the given key are kept; every other screen gets onRemove and leaves
            // the stack.
            if (screen.key != 3000 && key != screen.key&& screen != null ){
                screen.onRemove();
                screens.removeElementAt(index);
                screen = null;               
            }
        }
        System.gc();
    }


    public static boolean closeScreenById(int id) {
        return removeScreen(id * 1000, false, true);
    }


    private static Scene loadScreenResource(Scene scene, int key) 
    {
        // The path is a prefix string, then "u", the key and ".ui", so key 50 gives the prefix
        // followed by "u50.ui".
        StringBuffer path = GraphicsUtil.appendString(null, GameStrings.wapSpeedLabels[1]);
        GraphicsUtil.appendString(path, "u");
        GraphicsUtil.appendLong(path, key);
        GraphicsUtil.appendString(path, ".ui");
        String fileName = path.toString();
        DataInputStream ds = null;
        try {
            InputStream in = GraphicsUtil.openResource(fileName);
            ds = new DataInputStream(in);            
            if (ds == null || in == null)
                return null;
        } catch (Exception ex) {
        }
        Scene screen = null;
        try {
            // If the header read fails, the stream is closed and no screen is returned.
            screen = readScreen(scene, ds);
        } catch (Exception ex) {
            try { ds.close(); } catch (Exception e) {}
        }
        if (screen == null)
            return null;
        
        try {
             //read ui components
            byte count = ds.readByte();
            screen.entryIds = new int[count];
            for (int i = 0; i < count; i++)
                screen.entryIds[i] = readScreenElement(screen, ds);
        } catch (Exception ex) {
        }
        try { ds.close(); } catch (Exception ex) {}
        return screen;
    }

    private static Scene readScreen(Scene scene, DataInputStream ds) throws
        IOException {
        return scene.readFrom(scene, ds);
    }

    private static int readScreenElement(Scene screen, DataInputStream ds) throws
        IOException {
        int key = ds.readInt();
        byte type = ds.readByte();
        Widget element = readElement(key, type, ds);
        if (element != null) {
            // Element coordinates are moved from the file's offset into the screen's position.
            element.setPosition(element.x - screen.offsetX + screen.x, element.y - screen.offsetY +
                             screen.y);
            short bottomGap = 0;
            // Bit 0x8000000 anchors the element to the bottom. bottomGap is the gap below it, for
            // example height 200 - y 150 - element 30 = 20.
            if ((element.bits & 0x8000000) != 0)
                bottomGap = (short) (screen.height - element.y - element.height);
            
            int usedHeight = Math.max(screen.height, GameScreen.screenHeight);
            // Only an element anchored to the bottom in a screen with bit 2097152 is stretched, to
            // the taller of screen and display height, less its y and its bottom gap. Type 12
            // lists use setHeight with 11.
            if ((element.bits & 0x8000000) != 0 &&
                (screen.bits & 2097152) != 0 ) {
                if (type == 12)
                    ((ListElement) element).setHeight(usedHeight - element.y - bottomGap,
                    11);
                else
                    element.setSize(0, usedHeight - element.y - bottomGap);
            }
            screen.addWidget(element);
        }
        // The key is returned even if the element type is not one of the five known types.
        return key;
    }

    private static Widget readElement(int key, byte type, DataInputStream ds)
        throws IOException {
        Widget element = null;
        if (type == 2)
            element = TextItem.readItem(key, type, ds);
        else if (type == 4)
            element = ItemList.load(key, type, ds);
        else if (type == 7)
            element = TextInputField.readFrom(key, type, ds);
        else if (type == 11)
            element = PagedTextItem.readFrom(key, type, ds);
        else if (type == 12)
            element = ListElement.readFrom(key, type, ds);
        return element;
    }


    public static Scene showDialog(String text, String title, int icon,
                                long delay) {
        Scene dialog = openScreen(50);
        int height = UnitStats.getInstance().layoutDialog(text, title, icon, delay, dialog);
        // Centred vertically, for example a display of 320 and a dialog of 100 give a top of 110.
        UnitStats.getInstance().place((GameScreen.screenHeight - height) >> 1, dialog);
        return dialog;
    }
    
    public static Scene showToast(String text) 
    {
        Hud2.getInstance().visible = false;
        // A toast is screen 50 with empty text, the message as its title, icon 112 and delay 3500;
        // the Hud is hidden first.
        return showDialog("", text, 112, 3500L);
    }
    
    public static Scene showMenu(String text, String title, int okCode,
                                 int cancelCode, boolean input,
                                 Callback callback, String[] items) {
        Scene previous = findScreenById(1);
        // If the open menu's first check box is ticked, no new menu opens and null is returned;
        // otherwise the old menu is replaced.
        if (previous != null)
            if (((CheckBoxItem) previous.getValueAt(0)).checked)
                return null;
        if (previous != null)
            closeScreenById(1);

        Scene menu = openScreen(1);
        UnitStats.getInstance().openMenu(text, title, okCode, cancelCode, input,
                                       callback, menu, items);
        // The pending move is cleared so the new menu does not receive it.
        GameScreen.moveKey = 0;
        GameScreen.moveCode = 0;
        return menu;
    }
    
    public static void reorderScreens() {
        Scene info = findScreenById(21);
        if (info == null)
            info = findScreenById(22);
        if (info != null) {
            Scene menu = findScreenById(1);
            if (menu != null) {
                // The menu is put directly below the info screen, screen 21 or else 22.
                screens.removeElement(menu);
                screens.insertElementAt(menu, screens.indexOf(info));
            }
        }
    }

    /**
     * Makes the open screen with this id visible again; it stays where it is in the stack.
     */
    public static void showScreen(int id) {
        Scene screen = findScreenById(id);
        if (screen != null)
            screen.setVisible(true);
    }

}
