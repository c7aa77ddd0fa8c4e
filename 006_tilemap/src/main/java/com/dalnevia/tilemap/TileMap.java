package com.dalnevia.tilemap;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class TileMap {

	static int tileSize;

	static int mapColumns;
	private static final int[] rowOffsets;

	static byte rowMargin;

	static byte lastRow;

	byte[] columnTiles;
	byte[][] overlays;

	private static boolean[] obstacle;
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
	short[] triggers;
	boolean[] triggerActive;
	boolean ready;
	Entity[][] linkedSprites;
	boolean[] linkDrawn;

	static {
		final int[][] spriteSizes = { { 48, 48 }, { 24, 24 }, { 48, 48 }, { 24, 48 } };
		tileSize = 24;
		rowOffsets = new int[] {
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

	TileMap(int i, int j, int k) {
		columnTiles = new byte[mapColumns];
		overlays = null;
		respawnTemplates = new Vector();
		sprites = new Vector();
		// scrollX is in 1/1024-pixel units, while scrollY is in 1/256-pixel units and counts whole
		// screens of tileSize * mapColumns pixels.
		scrollX = i * tileSize << 10;
		scrollY = j * tileSize * mapColumns << 8;
		mapRows = (short) k;
	}

	TileMap(int i, int j, int k, byte variant) {
		columnTiles = new byte[mapColumns];
		overlays = null;
		respawnTemplates = new Vector();
		sprites = new Vector();
		scrollX = i * tileSize << 10;
		scrollY = j * tileSize * mapColumns << 8;
		mapRows = (short) k;
	}

	final void buildLevel() {
		tileMap = new byte[mapColumns][mapRows];
		System.out.println("COMPUTE TILE MAP...");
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

		// Each overlay is laid out as tile, column, then cell positions, and overlays must be set
		// before this runs.
		for (int l = 0; l < overlays.length; l++) {
			final byte tile = overlays[l][0];
			byte column = overlays[l][1];
			for (int j1 = 2; j1 < overlays[l].length; j1++)
				tileMap[column][Game.toTileIndex(overlays[l][j1])] = tile;

		}

		System.out.println("COPY RESPAWN BUFFER...");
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
					// Position must be below mapRows, or the write into flagMap throws.
					int position = triggers[j] >> 8 & 0xff;
					byte triggerType = (byte) triggers[j];
					System.out.println(position);
					if (triggerType != -1) {
						// A trigger is packed as position in bits 8..15 and type in the low byte;
						// type -1 stores state 7, any other type stores state 8 plus its low three
						// bits, since bit 3 also feeds the state.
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
		// The loop runs backwards so the sprites appended here are not visited again by this loop.
		for (int l1 = sprites.size() - 1; l1 >= 0; l1--) {
			final Entity sprite = (Entity) Game.elementAt(sprites, l1);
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

		// Sorting comes after the added sprites so the draw order includes them.
		Game.sortSprites(sprites, false);
		ready = true;
	}

	final void cleanup() {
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
							// Removal shifts the following elements down, so the index is stepped
							// back to avoid skipping one.
							i--;
							break;
					}
					break;

				case 5:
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

		// Dropping both maps means buildLevel must run again before any tile or flag lookup.
		tileMap = null;
		flagMap = null;
	}

	static void setViewport(int i, int j, int k, int l) {
		offsetX = 0;
		offsetY = 24;
		viewWidth = k;
		viewHeight = l;
		drawSpan = viewWidth / tileSize + 2;
		updateVisibleColumns(Game.level == 7);
	}

	static void updateVisibleColumns(boolean flag) {
		if (flag) {
			visibleColumns = mapColumns;
			firstColumn = 0;
			endColumn = mapColumns;
		} else {
			// One extra column covers a partly shown tile; above 5, the count is made to match
			// mapColumns in parity so the band can be centred.
			visibleColumns = Math.min(mapColumns, viewHeight / tileSize + 1);
			if (visibleColumns > 5) {
				if ((visibleColumns & 1) != (mapColumns & 1))
					visibleColumns++;
				firstColumn = Math.max(0, mapColumns - visibleColumns >> 1);
			} else {
				firstColumn = Math.max(0, lastRow + 1 - visibleColumns);
			}
			endColumn = Math.min(mapColumns, firstColumn + visibleColumns);
		}
		// A centred band splits the overflow evenly, so it is halved; a short band anchored at
		// lastRow keeps all of it.
		scrollOffset = visibleColumns * tileSize - viewHeight >> (visibleColumns <= 5 ? 0 : 1);
		// If the rows up to lastRow would still fall below the view, the offset is set to bring
		// lastRow's bottom edge to the view's bottom.
		if ((lastRow - firstColumn + 1) * tileSize - scrollOffset > viewHeight)
			scrollOffset = (lastRow + 1) * tileSize - viewHeight;
	}

	final int screenIndex() {
		// With tileSize 24 and 7 columns, one screen is 168 pixels, so scrollY = -(336 << 8) gives
		// screen 2.
		return -(scrollY >> 8) / (tileSize * mapColumns);
	}

	static int screenX(int i, int j) {
		return offsetX + j - i;
	}

	static int screenYOfRow(int i, int j) {
		return -firstColumn * tileSize + offsetY - scrollOffset + j - i;
	}

	static int screenYOfColumn(int i, int j) {
		return (j - firstColumn) * tileSize + offsetY - scrollOffset - i;
	}

	static int columnPixel(int i) {
		// Only columns rowMargin-1 up to rowMargin+1 have an entry in rowOffsets; any other column
		// throws.
		return i * tileSize + rowOffsets[i - (rowMargin - 1)];
	}

	final int pixelToRow(int i) {
		return Math.max(0, Math.min(mapRows - 1, i / tileSize));
	}

	static int pixelToColumn(int i) {
		return Math.max(0, Math.min(mapColumns - 1, i / tileSize));
	}

	final int pixelToRowBefore(int i) {
		return pixelToRow(i - tileSize);
	}

	final int pixelToRowAfter(int i) {
		// Looks one tile past the camera offset, so an object is checked against the row it is
		// about to enter.
		return pixelToRow(i + Game.cameraOffset + tileSize);
	}

	static int offsetWithinTile(int i, int j) {
		return j - i * tileSize;
	}

	final void clearLinkDrawn() {
		if (linkDrawn == null)
			return;
		else {
			for (int i = 0; i < linkDrawn.length; i++)
				linkDrawn[i] = false;

			return;
		}
	}

	final void drawLinks(Graphics g, int i, int j, Entity sprite, int k) {
		int flag = 0;
		switch (k) {
			default:
				return;

			case 11:
				flag = 0;
				break;

			case 1024:
			case 1025:
			case 1026:
				flag = 1;
				break;
		}
		// Each link pair is drawn once per frame; clearLinkDrawn must run before each frame or
		// links stay hidden.
		for (int l = 0; l < linkedSprites.length; l++)
			if (sprite == linkedSprites[l][flag]) {
				if (linkDrawn[l])
					return;
				Entity partner = linkedSprites[l][1 - flag];
				g.setColor(0xff0000);
				// Two lines fan from 13 pixels above one end to 12 pixels either side of the other
				// end, whichever side is given.
				if (flag == 0) {
					g.drawLine(offsetX + (sprite.pixelX >> 8) - i,
					  screenYOfRow(j, sprite.pixelY >> 8) - 13,
					  (offsetX + (partner.pixelX >> 8) - i) + 12,
					  screenYOfRow(j, partner.pixelY >> 8));
					g.drawLine(offsetX + (sprite.pixelX >> 8) - i,
					  screenYOfRow(j, sprite.pixelY >> 8) - 13,
					  (offsetX + (partner.pixelX >> 8) - i) - 12,
					  screenYOfRow(j, partner.pixelY >> 8));
				} else {
					g.drawLine(offsetX + (partner.pixelX >> 8) - i,
					  screenYOfRow(j, partner.pixelY >> 8) - 13,
					  (offsetX + (sprite.pixelX >> 8) - i) + 12,
					  screenYOfRow(j, sprite.pixelY >> 8));
					g.drawLine(offsetX + (partner.pixelX >> 8) - i,
					  screenYOfRow(j, partner.pixelY >> 8) - 13,
					  (offsetX + (sprite.pixelX >> 8) - i) - 12,
					  screenYOfRow(j, sprite.pixelY >> 8));
				}
				linkDrawn[l] = true;
			}

	}

	final void drawTiles(Graphics g, int i, int j) {
		int k = i / tileSize;
		int l = k + drawSpan;
		final int i1 = i % tileSize;
		g.setColor(0);
		for (int j1 = k; j1 < l; j1++)
			for (int k1 = firstColumn; k1 < endColumn; k1++)
				if (j1 < 0 || j1 >= mapRows)
					g.fillRect((j1 - k) * tileSize + offsetX - i1, screenYOfColumn(j, k1), tileSize,
					  tileSize);
				else if (tileMap[k1][j1] != -1)
					g.drawImage(Game.tileImages[tileMap[k1][j1]], (j1 - k) * tileSize + offsetX - i1,
					  screenYOfColumn(j, k1), 20);

	}

	final void setTileState(int i, int j, int k) {
		if (j < 0 || j >= mapColumns || i < 0 || i >= mapRows)
			return;
		// Columns at or below rowMargin all share flagMap row 0, and column rowMargin+1 uses row
		// 1, so only the bottom two columns keep separate cell state.
		flagMap[Math.max(0, j - rowMargin)][i] &= 0xf;
		flagMap[Math.max(0, j - rowMargin)][i] |= k << 4;
	}

	final int getTileState(int i, int j) {
		if (Enemy.debugView)
			return flagMap[Math.max(0, j - rowMargin)][i] >> 4 & 0xf;
		if ((flagMap[Math.max(0, j - rowMargin)][i] >> 4 & 0xf) == 6)
			return 6;
		else
			return 0;
	}

	final boolean isObstacle(int i, int j, boolean flag) {
		// The state nibble (0..15) picks a pair of entries, the second chosen by flag; obstacle
		// has 22 entries, so a state above 10 indexes past its end.
		return obstacle[((flagMap[Math.max(0, j - rowMargin)][i] >> 4 & 0xf) << 1) + (flag ? 1 : 0)];
	}

	final boolean canMove(int i, int j, boolean flag) {
		if (isObstacle(i, j, flag) && Enemy.collisionEnabled) {
			final boolean firstPairSet = hasFlag(i, j, 0) || hasFlag(i, j, 1);
			final boolean secondPairSet = hasFlag(i, j, 2) || hasFlag(i, j, 3);
			// Movement is blocked only when the cell has an edge from both pair {0,1} and pair
			// {2,3}.
			if (!(firstPairSet & secondPairSet))
				return true;
		} else {
			return true;
		}
		return false;
	}

	final void setTileBit(int i, int j, int k, boolean flag) {
		if (j < 0 || j >= mapColumns || i < 0 || i >= mapRows)
			return;
		// Writing the current state back first runs the same bounds check and keeps the high
		// nibble unchanged before one low edge bit is set or cleared.
		setTileState(i, j, flagMap[Math.max(0, j - rowMargin)][i] >> 4);
		if (flag)
			flagMap[Math.max(0, j - rowMargin)][i] |= 1 << k;
		else
			flagMap[Math.max(0, j - rowMargin)][i] &= ~(1 << k);
	}

	private boolean hasFlag(int i, int j, int k) {
		if (!isObstacle(i, j, false))
			return false;
		// Unlike the other accessors this does not clamp with Math.max, so a column below
		// rowMargin gives a negative index and throws.
		if ((flagMap[j - rowMargin][i] >> k & 1) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns the row after a slide along an edge pair, or -1 when the edges block the move;
	 * slides stay inside 0..mapRows-1.
	 */
	private int resolveSlide(int i, int j, int k, boolean flag) {
		if (k > 0) {
			if (!isObstacle(i, j, false))
				return i;
			if (flag && (!hasFlag(i, j, 2) || !hasFlag(i, j, 3)))
				return i;
			if (!flag && hasFlag(i, j, 0) && hasFlag(i, j, 1))
				return -1;
			if (hasFlag(i, j, 0) && hasFlag(i, j, 3) && i < mapRows - 1)
				return i + 1;
			if (hasFlag(i, j, 1) && hasFlag(i, j, 2) && i > 0)
				return i - 1;
			if (flag && hasFlag(i, j, 2) && hasFlag(i, j, 3))
				return -1;
			else
				return i;
		}
		if (!isObstacle(i, j, false))
			return i;
		if (flag && (!hasFlag(i, j, 0) || !hasFlag(i, j, 1)))
			return i;
		if (!flag && hasFlag(i, j, 2) && hasFlag(i, j, 3))
			return -1;
		if (hasFlag(i, j, 1) && hasFlag(i, j, 2) && i < mapRows - 1)
			return i + 1;
		if (hasFlag(i, j, 0) && hasFlag(i, j, 3) && i > 0)
			return i - 1;
		if (flag && hasFlag(i, j, 0) && hasFlag(i, j, 1))
			return -1;
		else
			return i;
	}

	final boolean hasSupport(int i, int j) {
		if (!Enemy.collisionEnabled)
			return true;
		int k = Math.max(0, -Game.adjustedStep(j, true)) + rowMargin;
		// Both the start column and the column after the step must resolve, or the object has no
		// support.
		if ((i = resolveSlide(i, k, j, true)) != -1)
			i = resolveSlide(i, k + j, j, false);
		if (i != -1)
			return true;
		else
			return false;
	}

	final int computeSlopeStep(int i, int j, int k, int l) {
		if (k >= 0) {
			if (hasFlag(i, j, 0) && hasFlag(i, j, 1))
				return Game.adjustedStep(1 - (l - i * tileSize) / (tileSize >> 1) << 1, true);
			if (hasFlag(i, j, 0) && hasFlag(i, j, 3))
				return -1;
			if (hasFlag(i, j, 1) && hasFlag(i, j, 2))
				return 1;
			else
				return Game.adjustedStep(1 - (l - i * tileSize) / (tileSize >> 1) << 1, true);
		}
		if (hasFlag(i, j, 2) && hasFlag(i, j, 3))
			return Game.adjustedStep(1 - (l - i * tileSize) / (tileSize >> 1) << 1, true);
		if (hasFlag(i, j, 0) && hasFlag(i, j, 3))
			return 1;
		if (hasFlag(i, j, 1) && hasFlag(i, j, 2))
			return -1;
		else
			return Game.adjustedStep(1 - (l - i * tileSize) / (tileSize >> 1) << 1, true);
	}

	final int computeClampX(int i, int j, int k, int l, int i1, Enemy enemy, boolean flag) {
		if (k >= 0) {
			int j1;
			if (hasFlag(i, j, 0) && hasFlag(i, j, 2))
				j1 = 0;
			else if (hasFlag(i, j, 0) && hasFlag(i, j, 3))
				j1 = i1 - j * tileSize;
			else if (hasFlag(i, j, 1) && hasFlag(i, j, 2))
				j1 = tileSize - (i1 - j * tileSize);
			else
				j1 = tileSize;
			// Inside the free part of the cell the offset is returned unchanged; only at the limit
			// is tileBits recorded and the limit returned.
			if (l - i * tileSize < j1 - (flag ? 1 : 0))
				return l - i * tileSize;
			if (enemy != null && isObstacle(i, j, false))
				enemy.tileBits = (byte) (flagMap[Math.max(0, j - rowMargin)][i] >> 4 & 0xf);
			return j1 - (flag ? 1 : 0);
		}
		int k1;
		if (hasFlag(i, j, 1) && hasFlag(i, j, 3))
			k1 = tileSize;
		else if (hasFlag(i, j, 1) && hasFlag(i, j, 2))
			k1 = tileSize - (i1 - j * tileSize);
		else if (hasFlag(i, j, 0) && hasFlag(i, j, 3))
			k1 = i1 - j * tileSize;
		else
			k1 = 0;
		if (l - i * tileSize > k1 + (flag ? 1 : 0))
			return l - i * tileSize;
		if (enemy != null && isObstacle(i, j, false))
			enemy.tileBits = (byte) (flagMap[Math.max(0, j - rowMargin)][i] >> 4 & 0xf);
		return k1 + (flag ? 1 : 0);
	}
}
