package unnamed;

import java.util.Hashtable;

/**
 * Keeps a list of a scene and its detail widget together: where the detail sits, how focus moves
 * between the two, and which entry (by its id, kept in the cell's anchorUp) is selected.
 */
public class Renderer {
    private static Renderer instance;
    /**
     * -1 means no entry is selected; clearCache returns to it.
     */
    public int selectedId = -1;
    public int refreshCount;
    private Hashtable labels = new Hashtable();

    public static Renderer getInstance() {
        if (instance == null) {
            instance = new Renderer();
        }
        return instance;
    }

    /**
     * Puts widget widgetId at x, y on the scene and preselects the entry with id selected.
     */
    public static void placeAt(Scene scene, int x, int y, int selected, int widgetId) {
        Widget widget = scene.findWidget(widgetId);
        if (widget == null) {
            return;
        }
        // x and y are relative to the scene's origin, and the sums are cut to short.
        widget.x = (short) (x + scene.x);
        widget.y = (short) (y + scene.y);
        widget.setVisible(true);
        // Only a positive id preselects; 0 or less leaves the current selection as it is.
        if (selected > 0) {
            getInstance().selectedId = selected;
        }
    }

    /**
     * Right from the list reaches the detail and left comes back; up and down are the list's
     * other neighbours (-1 for none). The list then selects row.
     */
    public void link(Scene scene, int listId, int detailId, int row, int up, int down) {
        Widget list = scene.findWidget(listId);
        Widget detail = scene.findWidget(detailId);
        if (list == null || detail == null) {
            return;
        }
        list.anchorRight = detailId;
        list.anchorUp = up;
        list.anchorDown = down;
        detail.anchorLeft = listId;
        if (list instanceof ListElement) {
            ((ListElement) list).select(row);
        }
        scene.setFocus(listId);
    }

    /**
     * Selects the row of list whose id is id (the selected one stays when none has it), and shows
     * that row's label in the detail widget. With fire the list's owner gets the row.
     */
    public void select(Scene scene, int detailId, int listId, int id, boolean fire) {
        Widget list = scene.findWidget(listId);
        if (!(list instanceof ListElement)) {
            return;
        }
        ListElement panel = (ListElement) list;
        // Each row's id is read from its first cell, at index row times columns. The first match
        // wins, and a row already selected is not selected again.
        for (int i = 0; i < panel.getData().size(); i++) {
            Widget cell = panel.getItem(i * panel.getColumns());
            if (cell != null && cell.anchorUp == id) {
                if (panel.getSelectedItem() != cell) {
                    panel.select(i);
                }
                break;
            }
        }
        Widget row = panel.getSelectedItem();
        // Without a selected text row nothing more happens: selectedId, the detail and the owner
        // are left alone.
        if (!(row instanceof TextItem)) {
            return;
        }
        selectedId = row.anchorUp;
        Widget detail = scene.findWidget(detailId);
        if (detail instanceof TextItem) {
            // The first label seen for an id is kept until clearCache, even if the row's text
            // changes later. refreshCount counts these first reads.
            Integer key = new Integer(selectedId);
            String label = (String) labels.get(key);
            if (label == null) {
                label = ((TextItem) row).getText();
                labels.put(key, label);
                refreshCount++;
            }
            ((TextItem) detail).setText(label);
        }
        if (fire && panel.owner != null) {
            // Action 3 hands the list itself to its owner.
            panel.owner.onEvent(3, panel);
        }
    }

    public void clearCache() {
        labels.clear();
        selectedId = -1;
    }
}
