/*
 * Keeps GameEvents in ascending fCost order; poll removes and returns the lowest-cost event from
 * the front, or null when the queue is empty.
 */
package unnamed;

import java.util.Vector;

public class EventQueue extends Vector{
    public GameEvent poll() {
        if (isEmpty())
            return null;
        GameEvent first = (GameEvent)elementAt(0);
        removeElement(first);
        return first;
    }

    public void insertSorted(GameEvent event) {
        // Scanning from the back puts a new event after any equal costs, so ties leave in arrival
        // order.
        for (int i = size() - 1; i >= 0; --i) {
            if (((GameEvent)elementAt(i)).fCost <= event.fCost) {
                insertElementAt(event, i + 1);
                return;
            }
        }
        insertElementAt(event, 0);
        return;
    }
}
