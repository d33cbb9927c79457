/*
 * Runs an A*-style search over the grid of one World layer. findPath scores cells, getNeighbors
 * and addNeighbor supply up to eight passable moves, and tracePath turns the parent links into a
 * list. Open and closed marks for each cell live in a byte array that is local to each findPath
 * call. Costs and next links are written onto the GameEvent nodes themselves, including the
 * caller's start node, and the goal's coordinates may be clamped in place.
 */
package unnamed;

import java.util.Vector;

public class PathFinder {
	/**
	 * Each byte packs bit pairs for four cells, and offset % 4 picks the pair. A visit bit marks a
	 * cell as queued, and a block bit marks it as expanded.
	 */
	private final short[] visitBits = { 0x01, 0x04, 0x10, 0x40 };
	private final short[] blockBits = { 0x02, 0x08, 0x20, 0x80 };

	private final byte straightCost = 10;
	private final byte diagonalCost = 14;

	/**
	 * These values serve only as distinct switch labels for isCornerBlocked.
	 */
	private final byte cornerUpLeft = 0x01;
	private final byte cornerDownLeft = 0x04;
	private final byte cornerUpRight = 0x06;
	private final byte cornerDownRight = 0x08;

	private static PathFinder instance = null;

	private PathFinder() {
	}

	public static PathFinder getInstance() {
		if (instance == null)
			instance = new PathFinder();
		return instance;
	}

	/**
	 * Follows the next links back from the given node and inserts each parent at the front, so the
	 * list runs from the start node to the given node.
	 */
	private Vector tracePath(GameEvent current) {
		Vector path = new Vector();
		path.addElement(current);

		while (current.next != null) {
			current = current.next;
			path.insertElementAt(current, 0);
		}

		return path;
	}

	/**
	 * Returns the cells from start to goal. After maxIterations polls it instead returns a partial
	 * path to the node polled next, and it returns null if the queue empties before the goal is
	 * reached. The goal is first clamped to the range 1 to size-1 on each axis.
	 */
	public Vector findPath(byte layer, GameEvent start, GameEvent goal, int maxIterations) {
		byte mapWidth = World.getInstance().mapWidth;
		byte mapHeight = World.getInstance().mapHeight;

		if (goal.x < 1)
			goal.x = 1;
		else if (goal.x > mapWidth - 1)
			goal.x = (byte) (mapWidth - 1);

		if (goal.y < 1)
			goal.y = 1;
		else if (goal.y > mapHeight - 1)
			goal.y = (byte) (mapHeight - 1);

		EventQueue openList = new EventQueue();
		// Uses two bits per cell, four cells per byte. On a map 10 wide, cell (5,2) has offset 25,
		// so it sits in byte 6 with visit bit 0x04 and block bit 0x08.
		byte[] state = new byte[mapWidth * mapHeight / 4 + 1];

		start.gCost = 0;
		start.hCost = estimateCost(start, goal);
		start.fCost = start.gCost + start.hCost;
		start.next = null;
		openList.insertSorted(start);
		markCell(state, mapWidth, start.x, start.y, true);

		int iterations = 0;

		// Open the N-node at which F is minimal
		while (openList.size() > 0) {
			// The counter rises before the poll, so with maxIterations 0 the path holds only the
			// start node.
			if (++iterations > maxIterations)
				return tracePath(openList.poll());

			GameEvent current = openList.poll();

			if (isSameCell(current, goal)) {
				return tracePath(current);
			}
			// A closed cell keeps its visit bit as well, and either bit is enough to skip the cell
			// later.
			markCell(state, mapWidth, current.x, current.y, false);

			Vector neighbors = getNeighbors(layer, current);

			for (int i = 0; i < neighbors.size(); ++i) {
				GameEvent neighbor = (GameEvent) neighbors.elementAt(i);
				int offset = neighbor.x + neighbor.y * mapWidth;
				byte cell = state[offset / 4];

				// Only cells that were never queued get scored. A queued cell keeps its first g
				// cost and parent even if a cheaper route reaches it later.
				if (((cell & blockBits[offset % 4]) == 0) && ((cell & visitBits[offset % 4]) == 0)) {
					neighbor.gCost = current.gCost + stepCost(layer, current, neighbor);
					neighbor.hCost = estimateCost(neighbor, goal);
					neighbor.fCost = neighbor.gCost + neighbor.hCost;
					neighbor.next = current;

					openList.insertSorted(neighbor);
					markCell(state, mapWidth, neighbor.x, neighbor.y, true);
				}
			}
		}

		return null;
	}

	private void markCell(byte[] state, int mapWidth, int x, int y, boolean open) {
		int offset = x + y * mapWidth;
		if (open)
			state[offset / 4] |= visitBits[offset % 4];
		else
			state[offset / 4] |= blockBits[offset % 4];
	}

	private boolean isSameCell(GameEvent a, GameEvent b) {
		return a.x == b.x && a.y == b.y;
	}

	/**
	 * Returns the Manhattan distance times 14. From (2,3) to (5,5) this gives (3+2)*14 = 70.
	 */
	private int estimateCost(GameEvent from, GameEvent dst) {
		int xDist = Math.abs(from.x - dst.x);
		int yDist = Math.abs(from.y - dst.y);

		return (xDist + yDist) * diagonalCost;
	}

	private int stepCost(byte layer, GameEvent from, GameEvent dst) {
		int xDist = Math.abs(from.x - dst.x);
		int yDist = Math.abs(from.y - dst.y);

		// A diagonal step is 14, while a straight step is 1*10 = 10.
		if (xDist == 1 && yDist == 1) {
			// Diagonal cost
			return diagonalCost;
		} else
			return (xDist + yDist) * straightCost;
	}

	private boolean isBlocked(byte layer, int x, int y) {
		return World.getInstance().isBlocked(layer, x, y);
	}

	/**
	 * Rejects a move into a blocked cell, and also a diagonal move that would cut past a blocked
	 * orthogonal neighbour. Each accepted move becomes a new GameEvent with no costs set.
	 */
	private void addNeighbor(byte layer, Vector neighbors, GameEvent node, int xOffset, int yOffset) {
		int x = node.x;
		int y = node.y;

		int newX = x + xOffset;
		int newY = y + yOffset;

		// Cannot move through blocked cells
		if (isBlocked(layer, newX, newY))
			return;

		if (xOffset == -1 && yOffset == -1 && isCornerBlocked(layer, cornerUpLeft, newX, newY))
			return;

		if (xOffset == -1 && yOffset == 1 && isCornerBlocked(layer, cornerDownLeft, newX, newY))
			return;

		if (xOffset == 1 && yOffset == -1 && isCornerBlocked(layer, cornerUpRight, newX, newY))
			return;

		if (xOffset == 1 && yOffset == 1 && isCornerBlocked(layer, cornerDownRight, newX, newY))
			return;

		neighbors.addElement(new GameEvent(newX, newY));
	}

	/**
	 * Checks the two cells that share the corner the diagonal step crosses. For a down-right move
	 * from (4,4) to (5,5), these are (5,4) and (4,5).
	 */
	private boolean isCornerBlocked(byte layer, int corner, int newX, int newY) {
		int blocked1X = 0, blocked1Y = 0, blocked2X = 0, blocked2Y = 0;

		switch (corner) {
		case cornerUpLeft: {
			blocked1X = newX;
			blocked1Y = newY + 1;
			blocked2X = newX + 1;
			blocked2Y = newY;
			break;
		}

		case cornerDownLeft: {
			blocked1X = newX;
			blocked1Y = newY - 1;
			blocked2X = newX + 1;
			blocked2Y = newY;
			break;
		}

		case cornerUpRight: {
			blocked1X = newX;
			blocked1Y = newY + 1;
			blocked2X = newX - 1;
			blocked2Y = newY;
			break;
		}

		case cornerDownRight: {
			blocked1X = newX;
			blocked1Y = newY - 1;
			blocked2X = newX - 1;
			blocked2Y = newY;
			break;
		}
		}

		if (isBlocked(layer, blocked1X, blocked1Y) || isBlocked(layer, blocked2X, blocked2Y)) {
			return true;
		}

		return false;
	}

	/**
	 * Tries all eight directions. The result holds only the moves that addNeighbor accepts.
	 */
	public Vector getNeighbors(byte layer, GameEvent node) {
		Vector neighbors = new Vector();

		addNeighbor(layer, neighbors, node, -1, -1);
		addNeighbor(layer, neighbors, node, -1, 0);
		addNeighbor(layer, neighbors, node, -1, 1);

		addNeighbor(layer, neighbors, node, 0, -1);
		addNeighbor(layer, neighbors, node, 0, 1);

		addNeighbor(layer, neighbors, node, 1, -1);
		addNeighbor(layer, neighbors, node, 1, 0);
		addNeighbor(layer, neighbors, node, 1, 1);

		return neighbors;
	}
}
