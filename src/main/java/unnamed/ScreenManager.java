package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps the stack of open screens; the last element is the topmost. A screen's key is its id times
 * 1000, so id 50 is stored under key 50000.
 */
public class ScreenManager {

    public static int activeIndex = 0;
    private static ScreenManager instance;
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
     * Only the topmost screen with this key is handled. With isVisible the screen is just hidden
     * and stays in the stack. With removeAll, onRemove is called before the screen is dropped.
     */
    private static boolean removeScreen(int key, boolean isVisible, boolean removeAll) {
        boolean removed = false;
        int sz = screens.size();
        Scene item = null;
        for (int index = sz - 1; index >= 0; index--) {
            item = (Scene) screens.elementAt(index);
            if (item != null && item.key == key) {
                if (isVisible)
                    item.setVisible(false);
                else {
                    if (removeAll)
                    {
                        item.onRemove();
                        item = null;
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
        // An empty stack reports 0. Otherwise the key is turned back into an id, for example 50000
        // gives 50.
        return ((Scene) screens.lastElement()).key / 1000;
    }

    /**
     * Only the topmost visible screen gets the real bounds, the screen effect and the pending
     * move. Every screen below it gets 0, 0, -1, -1.
     */
    public static void layout(int x, int y, int w, int h) {
        try {
            Scene item = null;
            boolean deactivated = true;
            activeIndex = 0;
            // The size check is repeated on every pass because a screen's layout can add or remove
            // screens while this loop runs.
            for (int index = screens.size() - 1; index >= 0 && index < screens.size(); index--) {
                item = (Scene) screens.elementAt(index);
                if (item.isVisible()) {
                    if (deactivated) {
                        deactivated = false;
                        applyScreenEffect(y, item);
                        if (GameScreen.actionCode != 0) {
                            x = GameScreen.moveKey;
                            y = GameScreen.moveCode;
                        }
                        Hud2.getInstance().refresh();
                        item.layout(x, y, w, h);
                    } else {
                        item.layout(0, 0, -1, -1);
                    }
                    // The index is looked up again, since the stack may have shifted during
                    // layout. This keeps the loop and activeIndex pointing at the right place.
                    if (screens.contains(item)) {
                        index = screens.indexOf(item);
                        if (isSolidScreen(item.key / 1000) && activeIndex == 0) 
                            activeIndex = index;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns false for the listed ids and true for every other id. The layout method uses the
     * result to choose where rendering starts.
     */
    private static boolean isSolidScreen(int id)
    {
        boolean tranparent = false;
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
                tranparent = false;
                break;
            default:
                tranparent = true;
                break;
        }
        return tranparent;
    }

    /**
     * Paints from activeIndex up to the top, so higher screens draw over lower ones. Screens below
     * activeIndex are skipped, and the HUD is drawn over everything.
     */
    public static void render(Graphics g) {
        Scene tr = null;
        for (int index = activeIndex; index < screens.size(); index++) {
            tr = (Scene) screens.elementAt(index);
            if (tr.isVisible()) {
                tr.paint(g);
            }
        }
        Hud2.getInstance().paint(g);
    }

    private static void applyScreenEffect(int key0, Scene tr) {
        if (tr.data == null)
            return;
        short actionCode = GameScreen.actionCode;

        // A state code ending in 4 suppresses the action code, so only the directional keys in
        // key0 can apply.
        if (GameScreen.stateCode % 10 == 4)
            actionCode = 0;
        if (actionCode != 0) {
            if (GameScreen.actionCode >= GameStrings.keyCodeMap[9] && actionCode <= GameStrings.keyCodeMap[18]) {
                // Key codes keyCodeMap[9] to keyCodeMap[18] map to effects 27 upward. A code of
                // keyCodeMap[9] + 3 applies effect 30.
                int index = 27 + actionCode - GameStrings.keyCodeMap[9];
                tr.apply(index, tr.data);
            }
        } else if (key0 == GameStrings.keyCodeMap[7]) {
            tr.apply(37, tr.data);
        } else if (key0 == GameStrings.keyCodeMap[8]) {
            tr.apply(38, tr.data);
        }
    }

    public static Scene findScreenById(int key) {
        Scene tr = null;
        for (int index = screens.size() - 1; index >= 0; index--) {
            tr = (Scene) screens.elementAt(index);
            // Takes a screen id, not a key, and compares it against id * 1000.
            if (tr != null && tr.getKey() == key * 1000)
                return tr;
        }
        return null;
    }

    public static Scene openScreen(int id) {
        // Rule 3 sets both bits, so the screen is visible and the other screens stay open.
        return pushScreen(id, (byte) 3, new Scene(0, 0, 0, -1));
    }


    /**
     * Bit 2 of rule makes the screen visible. Bit 1 keeps the other screens; without it the stack
     * is emptied without calling onRemove. A rule of exactly 2 also closes everything except keys
     * 0 and 3000, and then screen 3. Returns null if the screen is not already open and its
     * resource fails to load.
     */
    public static Scene pushScreen(int id, byte rule, Scene tr) {
        Scene panel = null;
        boolean lazy = false;
        if (id == 2) 
            SessionManager.state = 0;
        
        if (2 == rule) {
            clearScreensExcept(0);
            closeScreenById(3);
        }
        panel = findScreenById(id);
        if (panel != null)
            lazy = true;
            
        if (!lazy && tr != null) {
            int resourceId = id;
            // Screens 29 and 30 are built from the layout of screen 28.
            if (29 == id || 30 == id)
                resourceId = 28;
            panel = loadScreenResource(tr, resourceId);
        } else if (tr != null)
            tr = null;
        if (panel != null) {
            if (!lazy) 
                 //dont refresh the lazily loaded screens                             
                panel.onEnter();

            panel.setVisible((2 & rule) != 0);
            if ((1 & rule) == 0)
                screens.removeAllElements();
            else
                removeScreen(id * 1000, false, false);
            screens.addElement(panel);
            if (id == 2)
                LoginScreen.attach(panel);
            return panel;
        }
        return null;
    }

    public static void clearScreensExcept(int key) {
        int sz = screens.size();
        Scene item = null;
        for (int index = sz - 1; index >= 0; index--) {
            item = (Scene) screens.elementAt(index);
            // A screen with key 3000, which is id 3, always survives this call.
            if (item.key != 3000 && key != item.key&& item != null ){
                item.onRemove();
                screens.removeElementAt(index);
                item = null;               
            }
        }
        System.gc();
    }


    public static boolean closeScreenById(int id) {
        // Closing runs onRemove, unlike the move-to-top in pushScreen.
        return removeScreen(id * 1000, false, true);
    }


    private static Scene loadScreenResource(Scene tr, int key) 
    {
        // The path is a prefix followed by "u", the id and ".ui", for example prefix + "u28.ui".
        StringBuffer path = GraphicsUtil.appendString((StringBuffer) null, GameStrings.wapSpeedLabels[1]);
        GraphicsUtil.appendString(path, "u");
        GraphicsUtil.appendLong(path, key);
        GraphicsUtil.appendString(path, ".ui");
        String ensureScreens = path.toString();
        DataInputStream ds = null;
        try {
            InputStream in = GraphicsUtil.openResource(ensureScreens);
            ds = new DataInputStream(in);            
            if (ds == null || in == null)
                return null;
        } catch (Exception ex) {
        }
        Scene ui = null;
        try {
            ui = readScreen(tr, ds);
        } catch (Exception ex) {
            try { ds.close(); } catch (Exception e) {}
        }
        if (ui == null)
            return null;
        
        // The element count is a signed byte. Read errors are swallowed, so a screen can come back
        // with only some of its elements.
        try {
             //read ui components
            byte elNum = ds.readByte();
            ui.entryIds = new int[elNum];
            for (int x = 0; x < elNum; x++)
                ui.entryIds[x] = readScreenElement(ui, ds);
        } catch (Exception ex) {
        }
        try { ds.close(); } catch (Exception ex) {}
        return ui;
    }

    private static Scene readScreen(Scene tr, DataInputStream ds) throws
        IOException {
        return (Scene) tr.readFrom(tr, ds);
    }

    private static int readScreenElement(Scene tr, DataInputStream ds) throws
        IOException {
        int key = ds.readInt();
        byte type0 = ds.readByte();
        Widget page = readElement(key, type0, ds);
        if (page != null) {
            // File coordinates are relative to the screen's stored offset and are moved to the
            // screen's current position.
            page.setPosition(page.x - tr.offsetX + tr.x, page.y - tr.offsetY +
                             tr.y);
            short h = 0;
            // Bit 0x8000000 anchors the element to the bottom. h is the gap below it, for example
            // height 200 - y 150 - element 30 = 20.
            if ((page.bits & 0x8000000) != 0)
                h = (short) (tr.height - page.y - page.height);
            
            int usedHeight = Math.max(tr.height, GameScreen.screenHeight);
            // If the screen also has flag 0x200000, the element is stretched to keep that gap.
            // With a screen height of 320 the result is 320 - 150 - 20 = 150.
            if ((page.bits & 0x8000000) != 0 &&
                (tr.bits & 2097152) != 0 ) {
                if (type0 == 12)
                    ((ListElement) page).setHeight(usedHeight - page.y - h,
                    11);
                else
                    page.setSize(0, usedHeight - page.y - h);
            }
            tr.addWidget(page);
        }
        return key;
    }

    private static Widget readElement(int key, byte type0, DataInputStream ds)
        throws IOException {
        Widget page = null;
        if (type0 == 2)
            page = TextItem.readItem(key, type0, ds);
        else if (type0 == 4)
            page = ItemList.load(key, type0, ds);
        else if (type0 == 7)
            page = TextInputField.readFrom(key, type0, ds);
        else if (type0 == 11)
            page = PagedTextItem.readFrom(key, type0, ds);
        else if (type0 == 12)
            page = ListElement.readFrom(key, type0, ds);
        // Unknown element types give null. They are not added, but their key is still returned.
        return page;
    }


    public static Scene showDialog(String text, String title, int icon,
                                long delay) {
        Scene dlg = openScreen(50);
        int h = UnitStats.getInstance().layoutDialog(text, title, icon, delay, dlg);
        // Centres the dialog vertically, for example (320 - 120) >> 1 = 100.
        UnitStats.getInstance().place((GameScreen.screenHeight - h) >> 1, dlg);
        return dlg;
    }
    
    public static Scene showToast(String text) 
    {
        Hud2.getInstance().visible = false;
        return showDialog("", text, 112, 3500L);
    }
    
    public static Scene showMenu(String menuTitle, String menuId, int icon,
                                 int help, boolean isPinned,
                                 Callback base, String[] items) {
        // When the open menu's first item is checked, no new menu opens and null is returned.
        // Otherwise the old menu is closed with onRemove and reopened.
        Scene menu = findScreenById(1);
        if (menu != null)
            if (((CheckBoxItem) menu.getValueAt(0)).checked)
                return null;
        if (menu != null)
            closeScreenById(1);

        Scene sc = openScreen(1);
        UnitStats.getInstance().openMenu(menuTitle, menuId, icon, help, isPinned,
                                       base, sc, items);
        // Clearing the pending move keeps the next layout from passing it to the new menu.
        GameScreen.moveKey = 0;
        GameScreen.moveCode = 0;
        return sc;
    }
    
    public static void reorderScreens() {
        Scene info = null;
        info = findScreenById(21);
        if (info == null)
            info = findScreenById(22);
        if (info != null) {
            Scene sc = findScreenById(1);
            if (sc != null) {
                screens.removeElement(sc);
                // After removal, inserting at the info screen's index places the menu directly
                // below it, so the info screen paints over the menu.
                screens.insertElementAt(sc, screens.indexOf(info));
            }
        }
    }

    /**
     * Makes the open screen with this id visible again; it stays where it is in the stack.
     */
    public static void showIcon(int id) {
        Scene sc = findScreenById(id);
        if (sc != null)
            sc.setVisible(true);
    }

}
