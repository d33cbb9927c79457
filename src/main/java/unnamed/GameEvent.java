/*
 * Holds a grid cell's x, y and three cost values, chained through next.
 */
package unnamed;

public class GameEvent {
	public int fCost;
	public int gCost;
	public int hCost;
	public GameEvent next; 
	public int x;
	public int y;
    
    public GameEvent(int px, int py) {
        x = px;
        y = py;
        next = null;
    }
}
