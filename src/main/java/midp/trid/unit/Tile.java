package midp.trid.unit;

public final class Tile {
	public int row;
	public int col;
	public int nextRow;
	public int nextCol;
	public boolean isEdge;
	public int hits;
	public int stepsLeft;
	private boolean flipped;

	public static int keyA = 53479;
	private static int keyB = 63799;

	private Tile(int startRow, int startCol, int endRow, int endCol, boolean isEdge) {
		row = startRow;
		col = startCol;
		nextRow = endRow;
		nextCol = endCol;
		this.isEdge = isEdge;
		hits = 0;
		stepsLeft = 3;
		flipped = true;
	}

	/**
	 * Swap current and next position and toggle the flipped flag.
	 */
	public final void flip() {
		// Does nothing unless keyA equals GameCanvas.table[18]. Two calls in a row restore the
		// original positions and flag.
		if (keyA != (unnamed.GameCanvas.table[18]))
			return;
		int oldRow = row;
		row = nextRow;
		nextRow = oldRow;
		int oldCol = col;
		col = nextCol;
		nextCol = oldCol;
		flipped = !flipped;
	}

	/**
	 * Count cells in map whose value lies between 10 and 20 (exclusive).
	 */
	public static int countMarked(byte[][] map, int size) {
		if (keyA != (unnamed.GameCanvas.table[18]))
			return 0;
		int count = 0;
		// Scans a fixed 32 by 32 area whatever size is. Values 11 to 19 count as marked.
		for (int r = 0; r < 32; r++) {
			for (int c = 0; c < 32; c++) {
				if (map[r][c] > 10 && map[r][c] < 20)
					count++;
			}
		}
		return count;
	}

	/**
	 * Fill tiles array with an entry for each cell whose value lies between 10 and 20
	 * (exclusive), paired with its neighbouring cell whose value is above 20.
	 */
	public static void collectCells(byte[][] map, int size, Tile[] tiles, int level) {
		if (keyB != (unnamed.GameCanvas.table[19]))
			return;
		int i = 0;
		for (int r = 0; r < 32; r++) {
			for (int c = 0; c < 32; c++) {
				if (map[r][c] <= 10 || map[r][c] >= 20)
					continue;
				// The neighbour is packed as row << 10 plus column. Row 4, column 7 gives 4103,
				// which unpacks below as 4103 / 1024 = 4 and 4103 % 1024 = 7. Neighbours are tried
				// up, down, left, then right.
				int dest = 0;
				if (keyA == (unnamed.GameCanvas.table[18])) {
					if (map[r - 1][c] > 20)
						dest = ((r - 1) << 10) + c;
					else if (map[r + 1][c] > 20)
						dest = ((r + 1) << 10) + c;
					else if (map[r][c - 1] > 20)
						dest = (r << 10) + c - 1;
					else if (map[r][c + 1] > 20)
						dest = (r << 10) + c + 1;
				}

				// Zero means no neighbour above 20 was found. Filling stops here, and the later
				// slots of tiles stay unset.
				if (dest == 0) {
					System.out.println("nextDoor Error:" + r + ":" + c);
					return;
				}

				int targetRow = dest / 1024;
				int targetCol = dest % 1024;
				tiles[i] = new Tile(r, c, targetRow, targetCol, (map[r][c] % 10) == 1 && level < 4);
				// Clearing the claimed neighbour stops a second marked cell from pairing with it.
				map[targetRow][targetCol] = 0;
				i++;
			}
		}
	}
}
