/*
 * Holds one scrolling tile level laid out as mapColumns bands of mapRows cells, with a small flag
 * grid for collision, and draws it. buildLevel fills tileMap from repeated patterns and overlays,
 * clones respawn templates into sprites, stamps triggers into flagMap, adds helper entities and
 * sorts the sprite list. cleanup prunes sprites and drops both grids, so buildLevel must run again
 * before any tile query or drawing. setViewport and updateVisibleColumns set static view state
 * shared by every instance, which the screen mapping and drawTiles read. The collision methods
 * decide blocking, sliding and clamping from the state nibble and edge bits of flagMap cells.
 */
package com.dalnevia.tilemap;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class TileMap {

	static int tileSize;

	static int mapColumns;
	private static final int[] columnOffsets;

	static byte rowMargin;

	static byte lastRow;

	/**
	 * One entry per column: an index into Game.tilePatterns repeated along that column, or -1 to
	 * leave the whole column empty.
	 */
	byte[] columnTiles;
	/**
	 * Each entry is a tile value, a column, then positions that Game.toTileIndex turns into row
	 * indexes. It must be set before buildLevel, since both constructors leave it null.
	 */
	byte[][] overlays;

	private static boolean[] obstacle;
	/**
	 * Indexed [column][row]; rows run along x (pixelToRow divides pixelX) and columns along y. A
	 * value of -1 is an empty cell that drawTiles skips.
	 */
	byte[][] tileMap;
	// two rows of cells: high nibble is the tile state, low bits are edge flags
	byte[][] flagMap;
	short startTile;

	int scrollX;
	int scrollY;
	short mapRows;
	private static int drawSpan;
	private static int visibleColumns;
	static int offsetX;
	static int offsetY;
	static int viewWidth;
	static int viewHeight;

	private static int firstColumn;
	private static int endColumn;
	private static int scrollOffset;
	Vector respawnTemplates;
	Vector sprites;
	/**
	 * Each value packs a position in bits 8..15 and a trigger type in the low byte; only entries
	 * whose triggerActive flag is set reach flagMap.
	 */
	short[] triggers;
	boolean[] triggerActive;
	boolean ready;
	/**
	 * Each row holds two entities; drawLinks finds a sprite in slot 0 or 1 and draws to the entity
	 * in the other slot.
	 */
	Entity[][] linkedSprites;
	boolean[] linkDrawn;

	static {
		final int[][] spriteSizes = { { 48, 48 }, { 24, 24 }, { 48, 48 }, { 24, 48 } };
		tileSize = 24;
		columnOffsets = new int[] {
		  22, 16, 16
		};
		final int[][] bands = {
		  { tileSize << 1, 0 }, { tileSize * 3, 0x00FFFFFF }, { tileSize, 0x2244 }, { tileSize << 1, 0 }
		};
		obstacle = new boolean[] {
		  false, false, true, true, false, false, true, true, true, false, false, false, false, false,
		  false, false, false, false, true, true, false, false
		};
		rowMargin = 4;
		lastRow = 5;
		mapColumns = 7;
	}

	TileMap(int tileX, int screen, int rows) {
		columnTiles = new byte[mapColumns];
		overlays = null;
		respawnTemplates = new Vector();
		sprites = new Vector();
		// Example: tileX 2 is 48 pixels, stored as 48 << 10 = 49152. scrollY for screen s is s *
		// 168 << 8, which screenIndex turns back into -s.
		scrollX = tileX * tileSize << 10;
		scrollY = screen * tileSize * mapColumns << 8;
		mapRows = (short) rows;
	}

	TileMap(int tileX, int screen, int rows, byte variant) {
		columnTiles = new byte[mapColumns];
		overlays = null;
		respawnTemplates = new Vector();
		sprites = new Vector();
		scrollX = tileX * tileSize << 10;
		scrollY = screen * tileSize * mapColumns << 8;
		mapRows = (short) rows;
	}

	final void buildLevel() {
		tileMap = new byte[mapColumns][mapRows];
		System.out.println("COMPUTE TILE MAP...");
		// Each non-empty column repeats its pattern along the rows: with pattern length 4 and
		// mapRows 10 the loop runs 3 times, copying 4, 4 and 2 cells; when mapRows is a multiple
		// of the length, the last pass copies 0 cells.
		for (int i = 0; i < mapColumns; i++)
			if (columnTiles[i] != -1)
				for (int j = 0; j < mapRows / Game.tilePatterns[columnTiles[i]].length + 1; j++)
					System.arraycopy(Game.tilePatterns[columnTiles[i]], 0, tileMap[i], j
					  * Game.tilePatterns[columnTiles[i]].length, Math.min(
					  Game.tilePatterns[columnTiles[i]].length, mapRows
					  - j * Game.tilePatterns[columnTiles[i]].length));
			else
				for (int k = 0; k < mapRows; k++)
					tileMap[i][k] = -1;

		// Overlays are applied after the patterns, so their tiles replace the repeated ones.
		for (int l = 0; l < overlays.length; l++) {
			final byte tile = overlays[l][0];
			byte column = overlays[l][1];
			for (int j1 = 2; j1 < overlays[l].length; j1++)
				tileMap[column][Game.toTileIndex(overlays[l][j1])] = tile;

		}

		System.out.println("COPY RESPAWN BUFFER...");
		// A new Enemy is built from each template and added instead of the template, so cleanup
		// can remove the live copy while respawnTemplates keeps the template.
		for (int i1 = 0; i1 < respawnTemplates.size(); i1++) {
			final Enemy enemy = new Enemy((Enemy) Game.elementAt(respawnTemplates, i1));
			System.out.println((new StringBuffer()).append("ADD RESPAWNABLE ").append(enemy).toString());
			sprites.addElement(enemy);
		}

		flagMap = new byte[2][mapRows];
		System.out.println("ADD TRIGGERS...");
		if (triggers != null)
			for (int j = 0; j < triggers.length; j++)
				if (triggerActive[j]) {
					// Example: 0x0503 gives position 5 and type 3, stored as 0x83 (state 8, edge
					// bits 0 and 1); type -1 stores 0x70 (state 7, no edge bits). The byte cast
					// makes 0x83 negative, which is why readers mask the shifted state with 0xf.
					int position = triggers[j] >> 8 & 0xff;
					byte triggerType = (byte) triggers[j];
					System.out.println(position);
					if (triggerType != -1) {
						flagMap[0][position] = flagMap[1][position] = (byte) (0x80 | triggerType & 0xf);
					} else {
						flagMap[0][position] = flagMap[1][position] = 0x70;
					}
					System.out.println((new StringBuffer()).append("ADD TRIGGER ").append(triggerType).append(" AT ")
					  .append(position).toString());
				}
		System.out.println("UPDATE PHYSICS...");
		for (int k1 = 0; k1 < sprites.size(); k1++)
			Game.elementAt(sprites, k1).updatePhysics();
		System.out.println("ADD GRAPHIC OBJECTS (PER OBJ)...");
		// Counts down from the old last index, so entities appended inside the loop are not
		// visited themselves.
		for (int l1 = sprites.size() - 1; l1 >= 0; l1--) {
			final Entity sprite = (Entity) Game.elementAt(sprites, l1);
			// Keys 0 and 1 (kind 0, subKind 0 or 1) get a subKind 10 entity one back in column and
			// row, except on stage 4; keys 4 and 5 get a subKind 9 entity at the next column.
			// cleanup removes both helper kinds.
			switch (sprite.kind << 8 | sprite.subKind) {
				case 0:
				case 1:
					if (Game.stage != 4)
						sprites.addElement(new Entity((byte) 0, (byte) 10, this, sprite.column - 1,
						  sprite.row - 1));
					break;

				case 4:
				case 5:
					sprites.addElement(new Entity((byte) 0, (byte) 9, this, sprite.column + 1, sprite.row));
					break;

				default:
					break;
			}
		}

		Game.sortSprites(sprites, false);
		ready = true;
	}

	final void cleanup() {
		// After each removal i is stepped back so the loop checks the same slot again.
		for (int i = 0; i < sprites.size(); i++) {
			final Entity sprite = (Entity) Game.elementAt(sprites, i);
			switch (sprite.kind) {
				default:
					break;

				case 0:
					switch (sprite.subKind) {
						case 9:
						case 10:
							Game.removeSprite(sprites, sprite);
							i--;
							break;
					}
					break;

				case 5:
					// A kind 5 sprite goes if it carries the 0x40000000 flag or has no life left;
					// a survivor in a state other than 0 or 1 is advanced and put back into state
					// 0.
					if ((sprite.flags & 0x40000000) != 0) {
						System.out.println((new StringBuffer()).append("REMOVE RESPAWNABLE : ").append(sprite)
						  .toString());
						Game.removeSprite(sprites, sprite);
						i--;
						break;
					}
					if (((Enemy) sprite).life <= 0) {
						System.out.println((new StringBuffer()).append("REMOVE DEAD : ").append(sprite)
						  .toString());
						Game.removeSprite(sprites, sprite);
						i--;
						break;
					}
					if (((Enemy) sprite).getState() != 0)
						if (((Enemy) sprite).getState() != 1) {
							((Enemy) sprite).advance();
							((Enemy) sprite).setState((byte) 0, true, true);
						}
					break;
			}
		}

		tileMap = null;
		flagMap = null;
	}

	static void setViewport(int x, int y, int width, int height) {
		offsetX = 0;
		offsetY = 24;
		viewWidth = width;
		viewHeight = height;
		// Two extra tiles cover partly shown tiles at both edges: width 240 gives 240 / 24 + 2 =
		// 12.
		drawSpan = viewWidth / tileSize + 2;
		updateVisibleColumns(Game.level == 7);
	}

	static void updateVisibleColumns(boolean allColumns) {
		if (allColumns) {
			visibleColumns = mapColumns;
			firstColumn = 0;
			endColumn = mapColumns;
		} else {
			// Example: viewHeight 100 gives min(7, 4 + 1) = 5 columns, so firstColumn is 5 + 1 - 5
			// = 1 and endColumn 6, keeping column lastRow as the lowest one shown.
			visibleColumns = Math.min(mapColumns, viewHeight / tileSize + 1);
			if (visibleColumns > 5) {
				// More than 5 columns are centred; the count takes mapColumns' parity so the
				// margin halves evenly, e.g. 6 becomes 7 with firstColumn 0.
				if ((visibleColumns & 1) != (mapColumns & 1))
					visibleColumns++;
				firstColumn = Math.max(0, mapColumns - visibleColumns >> 1);
			} else {
				firstColumn = Math.max(0, lastRow + 1 - visibleColumns);
			}
			endColumn = Math.min(mapColumns, firstColumn + visibleColumns);
		}
		// The height of the shown columns beyond the view, halved when centred: 5 columns at
		// height 100 give 120 - 100 = 20.
		scrollOffset = visibleColumns * tileSize - viewHeight >> (visibleColumns <= 5 ? 0 : 1);
		// If column lastRow's bottom would still fall below the view, its bottom is aligned with
		// the view's: level 7 at height 100 gives 34, then 144 - 34 = 110 > 100, so the offset
		// becomes 144 - 100 = 44.
		if ((lastRow - firstColumn + 1) * tileSize - scrollOffset > viewHeight)
			scrollOffset = (lastRow + 1) * tileSize - viewHeight;
	}

	final int screenIndex() {
		// Divides the negated pixel y by one screen height of 168, so a scrollY of -504 << 8 gives
		// 3.
		return -(scrollY >> 8) / (tileSize * mapColumns);
	}

	static int screenX(int cameraX, int pixelX) {
		return offsetX + pixelX - cameraX;
	}

	static int screenY(int cameraY, int pixelY) {
		// Column c's top edge is at pixelY c * 24, so this agrees with screenYOfColumn.
		return -firstColumn * tileSize + offsetY - scrollOffset + pixelY - cameraY;
	}

	static int screenYOfColumn(int cameraY, int column) {
		return (column - firstColumn) * tileSize + offsetY - scrollOffset - cameraY;
	}

	/**
	 * Example: column 4 gives 4 * 24 + columnOffsets[1] = 96 + 16 = 112.
	 */
	static int columnPixel(int column) {
		// Only columns rowMargin-1 up to rowMargin+1 have an entry in columnOffsets; any other
		// column throws.
		return column * tileSize + columnOffsets[column - (rowMargin - 1)];
	}

	final int pixelToRow(int pixelX) {
		return Math.max(0, Math.min(mapRows - 1, pixelX / tileSize));
	}

	static int pixelToColumn(int pixelY) {
		return Math.max(0, Math.min(mapColumns - 1, pixelY / tileSize));
	}

	final int pixelToRowBefore(int pixelX) {
		return pixelToRow(pixelX - tileSize);
	}

	final int pixelToRowAfter(int pixelX) {
		return pixelToRow(pixelX + Game.cameraOffset + tileSize);
	}

	static int offsetWithinTile(int row, int pixelX) {
		// Example: row 3 and pixelX 80 give 80 - 72 = 8.
		return pixelX - row * tileSize;
	}

	/**
	 * Must run before each frame's drawLinks calls, or pairs drawn earlier stay skipped.
	 */
	final void clearLinkDrawn() {
		if (linkDrawn == null)
			return;
		else {
			for (int i = 0; i < linkDrawn.length; i++)
				linkDrawn[i] = false;

			return;
		}
	}

	final void drawLinks(Graphics g, int cameraX, int cameraY, Entity sprite, int key) {
		int side = 0;
		// Key 11 puts the sprite in slot 0 of a pair, keys 1024 to 1026 in slot 1; any other key
		// draws nothing.
		switch (key) {
			default:
				return;

			case 11:
				side = 0;
				break;

			case 1024:
			case 1025:
			case 1026:
				side = 1;
				break;
		}
		for (int l = 0; l < linkedSprites.length; l++)
			if (sprite == linkedSprites[l][side]) {
				if (linkDrawn[l])
					return;
				Entity partner = linkedSprites[l][1 - side];
				g.setColor(0xff0000);
				// Either way, both red lines start 13 pixels above the slot-0 entity and end 12
				// pixels left and right of the slot-1 entity; positions are shifted right by 8 to
				// drop their fraction bits.
				if (side == 0) {
					g.drawLine(offsetX + (sprite.pixelX >> 8) - cameraX,
					  screenY(cameraY, sprite.pixelY >> 8) - 13,
					  (offsetX + (partner.pixelX >> 8) - cameraX) + 12,
					  screenY(cameraY, partner.pixelY >> 8));
					g.drawLine(offsetX + (sprite.pixelX >> 8) - cameraX,
					  screenY(cameraY, sprite.pixelY >> 8) - 13,
					  (offsetX + (partner.pixelX >> 8) - cameraX) - 12,
					  screenY(cameraY, partner.pixelY >> 8));
				} else {
					g.drawLine(offsetX + (partner.pixelX >> 8) - cameraX,
					  screenY(cameraY, partner.pixelY >> 8) - 13,
					  (offsetX + (sprite.pixelX >> 8) - cameraX) + 12,
					  screenY(cameraY, sprite.pixelY >> 8));
					g.drawLine(offsetX + (partner.pixelX >> 8) - cameraX,
					  screenY(cameraY, partner.pixelY >> 8) - 13,
					  (offsetX + (sprite.pixelX >> 8) - cameraX) - 12,
					  screenY(cameraY, sprite.pixelY >> 8));
				}
				linkDrawn[l] = true;
			}

	}

	final void drawTiles(Graphics g, int cameraX, int cameraY) {
		// The first visible row and the pixel remainder that shifts every tile left; cameraX 50
		// gives row 2, shifted by 2 pixels.
		int k = cameraX / tileSize;
		int l = k + drawSpan;
		final int i1 = cameraX % tileSize;
		g.setColor(0);
		// Rows outside the map are filled black; empty cells draw nothing. Anchor 20 is
		// Graphics.TOP | Graphics.LEFT.
		for (int j1 = k; j1 < l; j1++)
			for (int k1 = firstColumn; k1 < endColumn; k1++)
				if (j1 < 0 || j1 >= mapRows)
					g.fillRect((j1 - k) * tileSize + offsetX - i1, screenYOfColumn(cameraY, k1), tileSize,
					  tileSize);
				else if (tileMap[k1][j1] != -1)
					g.drawImage(Game.tileImages[tileMap[k1][j1]], (j1 - k) * tileSize + offsetX - i1,
					  screenYOfColumn(cameraY, k1), 20);

	}

	final void setTileState(int row, int column, int state) {
		if (column < 0 || column >= mapColumns || row < 0 || row >= mapRows)
			return;
		// Keeps the low edge bits and replaces the high nibble. Columns up to rowMargin all use
		// flagMap row 0; column rowMargin + 1 uses row 1.
		flagMap[Math.max(0, column - rowMargin)][row] &= 0xf;
		flagMap[Math.max(0, column - rowMargin)][row] |= state << 4;
	}

	final int getTileState(int row, int column) {
		// The debug view gets the raw state; otherwise only state 6 is reported and every other
		// state reads as 0.
		if (Enemy.debugView)
			return flagMap[Math.max(0, column - rowMargin)][row] >> 4 & 0xf;
		if ((flagMap[Math.max(0, column - rowMargin)][row] >> 4 & 0xf) == 6)
			return 6;
		else
			return 0;
	}

	final boolean isObstacle(int row, int column, boolean flag) {
		// The state nibble (0..15) picks a pair of entries, the second chosen by flag; obstacle
		// has 22 entries, so a state above 10 indexes past its end.
		return obstacle[((flagMap[Math.max(0, column - rowMargin)][row] >> 4 & 0xf) << 1) + (flag ? 1 : 0)];
	}

	final boolean canMove(int row, int column, boolean flag) {
		// Refuses a move only when collisions are on, the cell is an obstacle for this flag, and
		// at least one of bits 0/1 and one of bits 2/3 are set.
		if (isObstacle(row, column, flag) && Enemy.collisionEnabled) {
			final boolean firstPairSet = hasFlag(row, column, 0) || hasFlag(row, column, 1);
			final boolean secondPairSet = hasFlag(row, column, 2) || hasFlag(row, column, 3);
			if (!(firstPairSet & secondPairSet))
				return true;
		} else {
			return true;
		}
		return false;
	}

	final void setTileBit(int row, int column, int bit, boolean set) {
		if (column < 0 || column >= mapColumns || row < 0 || row >= mapRows)
			return;
		setTileState(row, column, flagMap[Math.max(0, column - rowMargin)][row] >> 4);
		if (set)
			flagMap[Math.max(0, column - rowMargin)][row] |= 1 << bit;
		else
			flagMap[Math.max(0, column - rowMargin)][row] &= ~(1 << bit);
	}

	/**
	 * An edge bit counts only while the cell is an obstacle for flag false. This lookup doesn't
	 * clamp, so column must be at least rowMargin.
	 */
	private boolean hasFlag(int row, int column, int bit) {
		if (!isObstacle(row, column, false))
			return false;
		if ((flagMap[column - rowMargin][row] >> bit & 1) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns the row to go on from, a neighbouring row when a diagonal pair shifts it, or -1 when
	 * blocked. For direction > 0, flag false stops on bits 0 and 1; pair 0 and 3 moves to the next
	 * row and pair 1 and 2 to the previous one. Negative direction swaps these. Example: direction
	 * 1, flag false, row 4, bits 0 and 3 gives 5.
	 */
	private int resolveSlide(int row, int column, int direction, boolean flag) {
		if (direction > 0) {
			if (!isObstacle(row, column, false))
				return row;
			if (flag && (!hasFlag(row, column, 2) || !hasFlag(row, column, 3)))
				return row;
			if (!flag && hasFlag(row, column, 0) && hasFlag(row, column, 1))
				return -1;
			if (hasFlag(row, column, 0) && hasFlag(row, column, 3) && row < mapRows - 1)
				return row + 1;
			if (hasFlag(row, column, 1) && hasFlag(row, column, 2) && row > 0)
				return row - 1;
			if (flag && hasFlag(row, column, 2) && hasFlag(row, column, 3))
				return -1;
			else
				return row;
		}
		if (!isObstacle(row, column, false))
			return row;
		if (flag && (!hasFlag(row, column, 0) || !hasFlag(row, column, 1)))
			return row;
		if (!flag && hasFlag(row, column, 2) && hasFlag(row, column, 3))
			return -1;
		if (hasFlag(row, column, 1) && hasFlag(row, column, 2) && row < mapRows - 1)
			return row + 1;
		if (hasFlag(row, column, 0) && hasFlag(row, column, 3) && row > 0)
			return row - 1;
		if (flag && hasFlag(row, column, 0) && hasFlag(row, column, 1))
			return -1;
		else
			return row;
	}

	final boolean hasSupport(int row, int direction) {
		if (!Enemy.collisionEnabled)
			return true;
		// Tests this column with flag true, then the next column in direction, with flag false,
		// from the row that returns; -1 from either step means no support.
		int column = Math.max(0, -Game.adjustedStep(direction, true)) + rowMargin;
		if ((row = resolveSlide(row, column, direction, true)) != -1)
			row = resolveSlide(row, column + direction, direction, false);
		if (row != -1)
			return true;
		else
			return false;
	}

	final int computeSlopeStep(int row, int column, int direction, int pixelX) {
		if (direction >= 0) {
			if (hasFlag(row, column, 0) && hasFlag(row, column, 1))
				return Game.adjustedStep(1 - (pixelX - row * tileSize) / (tileSize >> 1) << 1, true);
			if (hasFlag(row, column, 0) && hasFlag(row, column, 3))
				return -1;
			if (hasFlag(row, column, 1) && hasFlag(row, column, 2))
				return 1;
			else
				return Game.adjustedStep(1 - (pixelX - row * tileSize) / (tileSize >> 1) << 1, true);
		}
		if (hasFlag(row, column, 2) && hasFlag(row, column, 3))
			return Game.adjustedStep(1 - (pixelX - row * tileSize) / (tileSize >> 1) << 1, true);
		if (hasFlag(row, column, 0) && hasFlag(row, column, 3))
			return 1;
		if (hasFlag(row, column, 1) && hasFlag(row, column, 2))
			return -1;
		else
			return Game.adjustedStep(1 - (pixelX - row * tileSize) / (tileSize >> 1) << 1, true);
	}

	/**
	 * Returns an offset inside the tile: the current x offset if it is short of the limit set by
	 * the edge bits, else that limit. In that case it also copies the cell state into
	 * enemy.tileBits for an obstacle. Example: direction 1, bits 0 and 3, y offset 10, x offset
	 * 14, flag false gives 10.
	 */
	final int computeClampX(int row, int column, int direction, int pixelX, int pixelY, Enemy enemy, boolean flag) {
		if (direction >= 0) {
			int j1;
			if (hasFlag(row, column, 0) && hasFlag(row, column, 2))
				j1 = 0;
			else if (hasFlag(row, column, 0) && hasFlag(row, column, 3))
				j1 = pixelY - column * tileSize;
			else if (hasFlag(row, column, 1) && hasFlag(row, column, 2))
				j1 = tileSize - (pixelY - column * tileSize);
			else
				j1 = tileSize;
			if (pixelX - row * tileSize < j1 - (flag ? 1 : 0))
				return pixelX - row * tileSize;
			if (enemy != null && isObstacle(row, column, false))
				enemy.tileBits = (byte) (flagMap[Math.max(0, column - rowMargin)][row] >> 4 & 0xf);
			return j1 - (flag ? 1 : 0);
		}
		int k1;
		if (hasFlag(row, column, 1) && hasFlag(row, column, 3))
			k1 = tileSize;
		else if (hasFlag(row, column, 1) && hasFlag(row, column, 2))
			k1 = tileSize - (pixelY - column * tileSize);
		else if (hasFlag(row, column, 0) && hasFlag(row, column, 3))
			k1 = pixelY - column * tileSize;
		else
			k1 = 0;
		if (pixelX - row * tileSize > k1 + (flag ? 1 : 0))
			return pixelX - row * tileSize;
		if (enemy != null && isObstacle(row, column, false))
			enemy.tileBits = (byte) (flagMap[Math.max(0, column - rowMargin)][row] >> 4 & 0xf);
		return k1 + (flag ? 1 : 0);
	}
}
