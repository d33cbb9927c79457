package unnamed;

/**
 * Nodes of a singly linked list through next; null ends it.
 */
public class GameEvent {
	public int tag;
	public int kind;
	public int hits;
	public GameEvent next; 
	public int x;
	public int y;
    
    public GameEvent(int px, int py) {
        x = px;
        y = py;
        next = null;
    }
}
