/*
 * Holds one horizontal block of the level: a grid of rowCount rows by colCount columns of tile
 * ids, two rows of per-column collision flags, and the actors placed in the block. build has to
 * run before drawing or any collision query, because it creates the tile grid and flag rows from
 * the row patterns, overrides and tile codes, and it creates the actors plus extra helper sprites.
 * dispose removes those helper sprites again and drops both grids. Static view fields set by
 * setupView and computeCamera decide which rows are shown and how far they are shifted, and the
 * toScreen and rowToScreen helpers convert map coordinates with them. The flag queries decide
 * whether a tile blocks movement and clamp a position against a tile's blocked sides.
 */
package com.dalnevia.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class TileMap {
    static int TILE_SIZE = 16;
    /**
     * Indexed by index - (rowPad - 1) in rowToPixel, so only indices rowPad-1 .. rowPad+1 stay in
     * range.
     */
    private static final int[] rowOffsets = new int[]{15, 11, 11};
    private static boolean[] solidTable;
    /**
     * Map rows up to rowPad share the first flag row, and row rowPad+1 uses the second one.
     */
    static byte rowPad;
    /**
     * Lowest row kept in view by computeCamera when no more than five rows fit on screen.
     */
    static byte lastRow;
    static int rowCount;
    short startCol;
    int pixelX;
    int pixelY;
    short colCount;
    /**
     * One pattern id per row, used as an index into GameEngine.tileData, or -1 for a row with no
     * tiles.
     */
    byte[] tileIds;
    /**
     * Each entry holds a tile id, a target row, and then encoded column indices; this must be set
     * to a non-null array before build runs.
     */
    byte[][] tileOverrides;
    /**
     * Indexed [row][col]; a value of -1 means nothing is drawn in that cell.
     */
    byte[][] tiles;
    byte[][] flags;
    private static int visibleCols;
    private static int visibleRows;
    static int cameraX;
    static int originY;
    static int viewWidth;
    static int viewHeight;
    private static int firstRow;
    private static int endRow;
    private static int scrollOffset;
    Vector actorSpecs;
    Vector actors;
    /**
     * Parallel to tileFlagged: each code keeps a column in its high byte and a flag code in its
     * low byte, and build only applies entries whose tileFlagged value is true.
     */
    short[] tileCodes;
    boolean[] tileFlagged;
    /**
     * Each pair holds the sprite on side 0 and the sprite on side 1; linkDrawn marks the pairs
     * already drawn since the last clearLinks.
     */
    Sprite[][] linkPairs;
    boolean[] linkDrawn;
    boolean built;

    TileMap(int blockX, int blockY, int columns, byte kind) {
        this.tileIds = new byte[rowCount];
        this.tileOverrides = null;
        this.actorSpecs = new Vector();
        this.actors = new Vector();
        // The shift binds after the multiplication, so blockX 2 gives (2 * 16) << 10 = 32768,
        // which is 128 pixels in 8.8 fixed point, four tiles per block step.
        this.pixelX = blockX * TILE_SIZE << 10;
        // A block is rowCount tiles tall, so blockY 1 gives 7 * 16 = 112 pixels, stored in fixed
        // point.
        this.pixelY = blockY * TILE_SIZE * rowCount << 8;
        this.colCount = (short)columns;
    }

    TileMap(int blockX, int blockY, int columns) {
        this.tileIds = new byte[rowCount];
        this.tileOverrides = null;
        this.actorSpecs = new Vector();
        this.actors = new Vector();
        this.pixelX = blockX * TILE_SIZE << 10;
        this.pixelY = blockY * TILE_SIZE * rowCount << 8;
        this.colCount = (short)columns;
    }

    final void build() {
        this.tiles = new byte[rowCount][this.colCount];

        int row;
        int col;
        for(row = 0; row < rowCount; ++row) {
            if (this.tileIds[row] != -1) {
                // The row pattern is copied repeatedly and the last copy is cut short: a pattern
                // of length 3 over 7 columns is copied at columns 0, 3 and 6 with lengths 3, 3 and
                // 1; with 6 columns the third copy has length 0.
                for(col = 0; col < this.colCount / GameEngine.tileData[this.tileIds[row]].length + 1; ++col) {
                    System.arraycopy(GameEngine.tileData[this.tileIds[row]], 0, this.tiles[row], col * GameEngine.tileData[this.tileIds[row]].length, Math.min(GameEngine.tileData[this.tileIds[row]].length, this.colCount - col * GameEngine.tileData[this.tileIds[row]].length));
                }
            } else {
                for(col = 0; col < this.colCount; ++col) {
                    this.tiles[row][col] = -1;
                }
            }
        }

        for(row = 0; row < this.tileOverrides.length; ++row) {
            byte tileId = this.tileOverrides[row][0];
            byte targetRow = this.tileOverrides[row][1];

            for(col = 2; col < this.tileOverrides[row].length; ++col) {
                // Overrides run after the patterns, so they replace pattern tiles at the decoded
                // columns of the target row.
                this.tiles[targetRow][GameEngine.decodeIndex(this.tileOverrides[row][col])] = tileId;
            }
        }

        Actor actor;
        for(row = 0; row < this.actorSpecs.size(); ++row) {
            // Actors are rebuilt from the specs on every build, so the specs themselves are never
            // placed in the level.
            actor = new Actor((Actor)GameEngine.getAt(this.actorSpecs, row));
            this.actors.addElement(actor);
        }

        this.flags = new byte[2][this.colCount];
        if (this.tileCodes != null) {
            for(row = 0; row < this.tileCodes.length; ++row) {
                if (this.tileFlagged[row]) {
                    col = this.tileCodes[row] >> 8 & 255;
                    byte code;
                    if ((code = (byte)this.tileCodes[row]) != -1) {
                        // The high bit puts the tile in state 8 and the low four bits of the code
                        // become its blocked sides; 112 instead means state 7 with no sides. Both
                        // flag rows get the same value.
                        this.flags[0][col] = this.flags[1][col] = (byte)(128 | code & 15);
                    } else {
                        this.flags[0][col] = this.flags[1][col] = 112;
                    }
                }
            }
        }

        for(row = 0; row < this.actors.size(); ++row) {
            GameEngine.getAt(this.actors, row).reset();
        }

        // The loop walks downward, so sprites appended during it sit above the current index and
        // are never visited again.
        for(row = this.actors.size() - 1; row >= 0; --row) {
            Sprite sprite;
            // The key is category << 8 | kind, so cases 0 and 1 and cases 4 and 5 all match
            // category 0 with those kinds.
            switch((sprite = GameEngine.getAt(this.actors, row)).category << 8 | sprite.kind) {
                case 0:
                case 1:
                    if (GameEngine.stage != 4) {
                        this.actors.addElement(new Sprite((byte)0, (byte)10, this, sprite.col - 1, sprite.row - 1));
                    }
                    break;
                case 4:
                case 5:
                    this.actors.addElement(new Sprite((byte)0, (byte)9, this, sprite.col + 1, sprite.row));
            }
        }

        GameEngine.sortSprites(this.actors, false);
        this.built = true;
    }

    final void dispose() {
        // Removes the kind 9 and kind 10 helper sprites that build added; each removal steps the
        // index back so the element that shifted into that slot is still checked.
        for(int index = 0; index < this.actors.size(); ++index) {
            Sprite sprite;
            switch((sprite = GameEngine.getAt(this.actors, index)).category) {
                case 0:
                    switch(sprite.kind) {
                        case 9:
                        case 10:
                            GameEngine.removeSprite(this.actors, sprite);
                            --index;
                            continue;
                        default:
                            continue;
                    }
                case 5:
                    // Category 5 actors are dropped when bit 30 of their flags is set or their
                    // health is gone; survivors in a state other than 0 or 1 are returned to state
                    // 0.
                    if ((sprite.flags & 1073741824) != 0) {
                        GameEngine.removeSprite(this.actors, sprite);
                        --index;
                    } else if (((Actor)sprite).health <= 0) {
                        GameEngine.removeSprite(this.actors, sprite);
                        --index;
                    } else if (((Actor)sprite).getState() != 0 && ((Actor)sprite).getState() != 1) {
                        ((Actor)sprite).advanceMove();
                        ((Actor)sprite).applyState((byte)0, true, true);
                    }
                default:
            }
        }

        this.tiles = null;
        this.flags = null;
    }

    static void setupView(int x, int y, int width, int height) {
        cameraX = 0;
        originY = 16;
        viewWidth = width;
        viewHeight = height;
        // Two extra columns cover the partly visible tiles at the left and right edges of the
        // view.
        visibleCols = viewWidth / TILE_SIZE + 2;
        computeCamera(GameScreen.phase == 7);
    }

    static void computeCamera(boolean fullView) {
        if (fullView) {
            visibleRows = rowCount;
            firstRow = 0;
            endRow = rowCount;
        } else {
            // When more than five rows fit, visibleRows is made to match rowCount in parity, so
            // the hidden rows split evenly above and below: a view 90 pixels tall gives 6 rows,
            // raised to 7.
            if ((visibleRows = Math.min(rowCount, viewHeight / TILE_SIZE + 1)) > 5) {
                if ((visibleRows & 1) != (rowCount & 1)) {
                    ++visibleRows;
                }

                // The shift binds after the subtraction, so this is half of the rows that do not
                // fit; with 7 of 7 visible it is 0.
                firstRow = Math.max(0, rowCount - visibleRows >> 1);
            } else {
                // Small views keep lastRow at the bottom: 5 visible rows with lastRow 5 gives
                // firstRow 1 and endRow 6.
                firstRow = Math.max(0, lastRow + 1 - visibleRows);
            }

            endRow = Math.min(rowCount, firstRow + visibleRows);
        }

        // The extra height of the visible rows is split in half when more than five rows show and
        // taken whole otherwise: 7 rows in a 100 pixel view give (112 - 100) >> 1 = 6.
        scrollOffset = visibleRows * TILE_SIZE - viewHeight >> (visibleRows > 5? 1 : 0);
        // If the rows through lastRow would still reach below the view, the offset is raised so
        // that lastRow ends exactly at the bottom edge.
        if ((lastRow - firstRow + 1) * TILE_SIZE - scrollOffset > viewHeight) {
            scrollOffset = (lastRow + 1) * TILE_SIZE - viewHeight;
        }

    }

    final int currentRow() {
        // Reverses the constructor: pixelY of -112 pixels, from blockY -1, gives (112) / 112 = 1,
        // so the result is the negated block index.
        return -(this.pixelY >> 8) / (TILE_SIZE * rowCount);
    }

    static int localOffset(int col, int pixel) {
        return pixel - col * TILE_SIZE;
    }

    static int toScreenX(int scrollX, int x) {
        return cameraX + x - scrollX;
    }

    static int toScreenY(int scrollY, int y) {
        // Gives the same result as rowToScreenY for y = row * TILE_SIZE, so tiles and sprites line
        // up.
        return -firstRow * TILE_SIZE + originY - scrollOffset + y - scrollY;
    }

    static int rowToScreenY(int scrollY, int row) {
        return (row - firstRow) * TILE_SIZE + originY - scrollOffset - scrollY;
    }

    /**
     * With rowPad 4, only indices 3 to 5 are allowed; they give 3 * 16 + 15 = 63, 4 * 16 + 11 = 75
     * and 5 * 16 + 11 = 91.
     */
    static int rowToPixel(int index) {
        return index * TILE_SIZE + rowOffsets[index - (rowPad - 1)];
    }

    final int pixelToCol(int pixel) {
        // The result is clamped to a valid column, so positions left of the map give 0 and
        // positions past its end give colCount - 1.
        return Math.max(0, Math.min(this.colCount - 1, pixel / TILE_SIZE));
    }

    static int pixelToRow(int pixel) {
        return Math.max(0, Math.min(rowCount - 1, pixel / TILE_SIZE));
    }

    final int colLeftOf(int pixel) {
        return this.pixelToCol(pixel - TILE_SIZE);
    }

    final int colRightOf(int pixel) {
        // One tile of margin beyond the screen width makes sure the column that is partly visible
        // at the right edge is included.
        return this.pixelToCol(pixel + GameScreen.screenWidth + TILE_SIZE);
    }

    final void clearLinks() {
        if (this.linkDrawn == null) {
            return;
        }

        for(int i = 0; i < this.linkDrawn.length; ++i) {
            this.linkDrawn[i] = false;
        }

    }

    final void drawLink(Graphics graphics, int scrollX, int scrollY, Sprite sprite, int kind) {
        byte side;
        // Kind 11 means the sprite is stored on side 0 of a pair; kinds 1024 to 1026 mean side 1;
        // any other kind draws nothing.
        switch(kind) {
            case 11:
                side = 0;
                break;
            case 1024:
            case 1025:
            case 1026:
                side = 1;
                break;
            default:
                return;
        }

        for(int i = 0; i < this.linkPairs.length; ++i) {
            if (sprite == this.linkPairs[i][side]) {
                if (this.linkDrawn[i]) {
                    return;
                }

                Sprite other = this.linkPairs[i][1 - side];
                // 16711680 is pure red in RGB.
                graphics.setColor(16711680);
                if (side == 0) {
                    // The two lines form a V from 9 pixels above the side-0 sprite down to points
                    // 8 pixels left and right of the side-1 sprite, so both branches draw the same
                    // shape.
                    graphics.drawLine(cameraX + (sprite.posX >> 8) - scrollX, toScreenY(scrollY, sprite.posY >> 8) - 9, cameraX + (other.posX >> 8) - scrollX + 8, toScreenY(scrollY, other.posY >> 8));
                    graphics.drawLine(cameraX + (sprite.posX >> 8) - scrollX, toScreenY(scrollY, sprite.posY >> 8) - 9, cameraX + (other.posX >> 8) - scrollX - 8, toScreenY(scrollY, other.posY >> 8));
                } else {
                    graphics.drawLine(cameraX + (other.posX >> 8) - scrollX, toScreenY(scrollY, other.posY >> 8) - 9, cameraX + (sprite.posX >> 8) - scrollX + 8, toScreenY(scrollY, sprite.posY >> 8));
                    graphics.drawLine(cameraX + (other.posX >> 8) - scrollX, toScreenY(scrollY, other.posY >> 8) - 9, cameraX + (sprite.posX >> 8) - scrollX - 8, toScreenY(scrollY, sprite.posY >> 8));
                }

                // Marking the pair stops it from being drawn again, from either end, until
                // clearLinks runs.
                this.linkDrawn[i] = true;
            }
        }

    }

    final void drawTiles(Graphics graphics, int scrollX, int scrollY) {
        int firstCol = scrollX / TILE_SIZE;
        int lastCol = firstCol + visibleCols;
        // The remainder shifts every column left by the part of the first tile that has scrolled
        // off screen.
        int offset = scrollX % TILE_SIZE;
        graphics.setColor(0);

        for(int col = firstCol; col < lastCol; ++col) {
            for(int row = firstRow; row < endRow; ++row) {
                if (col >= 0 && col < this.colCount) {
                    if (this.tiles[row][col] != -1) {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the position is the tile's
                        // top-left corner.
                        graphics.drawImage(GameEngine.tileImages[this.tiles[row][col]], (col - firstCol) * TILE_SIZE + cameraX - offset, rowToScreenY(scrollY, row), 20);
                    }
                } else {
                    // Columns outside the map are filled with black, since the colour was set to 0
                    // before the loop.
                    graphics.fillRect((col - firstCol) * TILE_SIZE + cameraX - offset, rowToScreenY(scrollY, row), TILE_SIZE, TILE_SIZE);
                }
            }
        }

    }

    // Each flag byte keeps the tile state in its high nibble and the blocked sides in its low bits.
    final void setTileState(int col, int row, int state) {
        if (row >= 0 && row < rowCount && col >= 0 && col < this.colCount) {
            // The first statement keeps only the side bits by clearing the high nibble, and the
            // second writes the new state into it.
            byte[] cells = this.flags[Math.max(0, row - rowPad)];
            cells[col] = (byte)(cells[col] & 15);
            cells = this.flags[Math.max(0, row - rowPad)];
            cells[col] = (byte)(cells[col] | state << 4);
        }
    }

    final int getTileState(int col, int row) {
        if (Actor.useFlags) {
            // The nibble is read from a signed byte, so the & 15 is needed to drop the sign
            // extension for states 8 and above.
            return this.flags[Math.max(0, row - rowPad)][col] >> 4 & 15;
        } else {
            // Without useFlags every state except 6 is reported as 0.
            return (this.flags[Math.max(0, row - rowPad)][col] >> 4 & 15) == 6? 6 : 0;
        }
    }

    final boolean isSolid(int col, int row, boolean upper) {
        // The table holds two entries per state, lower then upper: state 4 maps to indices 8 and
        // 9, so it is solid only when upper is false.
        return solidTable[((this.flags[Math.max(0, row - rowPad)][col] >> 4 & 15) << 1) + (upper? 1 : 0)];
    }

    final boolean isPassable(int col, int row, boolean upper) {
        if (this.isSolid(col, row, upper) && Actor.collisionEnabled) {
            boolean first = this.hasSide(col, row, 0) || this.hasSide(col, row, 1);
            boolean second = this.hasSide(col, row, 2) || this.hasSide(col, row, 3);
            // A solid tile blocks movement only when it has a side from {0, 1} and also a side
            // from {2, 3}; any other mix lets it pass.
            if ((first & second) == false) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    final void setSide(int col, int row, int side, boolean set) {
        if (row >= 0 && row < rowCount && col >= 0 && col < this.colCount) {
            // Writes back the current state, so only the chosen side bit below changes.
            this.setTileState(col, row, this.flags[Math.max(0, row - rowPad)][col] >> 4);
            if (set) {
                byte[] cells = this.flags[Math.max(0, row - rowPad)];
                cells[col] = (byte)(cells[col] | 1 << side);
            } else {
                byte[] cells = this.flags[Math.max(0, row - rowPad)];
                cells[col] = (byte)(cells[col] & ~(1 << side));
            }
        }
    }

    private boolean hasSide(int col, int row, int side) {
        if (!this.isSolid(col, row, false)) {
            return false;
        } else {
            // This index is not clamped, so for a solid tile the row has to be rowPad or rowPad +
            // 1.
            return (this.flags[row - rowPad][col] >> side & 1) != 0;
        }
    }

    private int clampSide(int col, int row, int dir, boolean entering) {
        // Returns the column the move continues in, or -1 when blocked. Entering stops only when
        // both sides 2 and 3 are set and leaving stops on sides 0 and 1, while the diagonal pairs
        // (0, 3) and (1, 2) slide one column over when that stays inside the map. The other
        // direction uses the same rules with the pairs swapped.
        if (dir > 0) {
            if (this.isSolid(col, row, false)) {
                if (entering && (!this.hasSide(col, row, 2) || !this.hasSide(col, row, 3))) {
                    return col;
                } else if (!entering && this.hasSide(col, row, 0) && this.hasSide(col, row, 1)) {
                    return -1;
                } else if (this.hasSide(col, row, 0) && this.hasSide(col, row, 3) && col < this.colCount - 1) {
                    return col + 1;
                } else if (this.hasSide(col, row, 1) && this.hasSide(col, row, 2) && col > 0) {
                    return col - 1;
                } else {
                    return entering && this.hasSide(col, row, 2) && this.hasSide(col, row, 3)? -1 : col;
                }
            } else {
                return col;
            }
        } else {
            if (this.isSolid(col, row, false)) {
                if (entering && (!this.hasSide(col, row, 0) || !this.hasSide(col, row, 1))) {
                    return col;
                }

                if (!entering && this.hasSide(col, row, 2) && this.hasSide(col, row, 3)) {
                    return -1;
                }

                if (this.hasSide(col, row, 1) && this.hasSide(col, row, 2) && col < this.colCount - 1) {
                    return col + 1;
                }

                if (this.hasSide(col, row, 0) && this.hasSide(col, row, 3) && col > 0) {
                    return col - 1;
                }

                if (entering && this.hasSide(col, row, 0) && this.hasSide(col, row, 1)) {
                    return -1;
                }
            }

            return col;
        }
    }

    final boolean canMove(int col, int dir) {
        if (!Actor.collisionEnabled) {
            return true;
        } else {
            // The check starts below rowPad whenever signedStep gives a negative value for dir.
            int startRow = rowPad + Math.max(0, -GameEngine.signedStep(dir, true));
            int result;
            if ((result = this.clampSide(col, startRow, dir, true)) != -1) {
                // The second check uses the column that entering may have moved to, and runs on
                // the next row in the move direction.
                result = this.clampSide(result, startRow + dir, dir, false);
            }

            return result != -1;
        }
    }

    final int steerTowards(int col, int row, int dir, int x) {
        if (dir >= 0) {
            if (this.hasSide(col, row, 0) && this.hasSide(col, row, 1)) {
                // The offset is split at half a tile: an offset of 5 gives 1 - 0 = 1, shifted to
                // 2, while an offset of 12 gives 1 - 1 = 0.
                return GameEngine.signedStep(1 - (x - col * TILE_SIZE) / (TILE_SIZE >> 1) << 1, true);
            } else if (this.hasSide(col, row, 0) && this.hasSide(col, row, 3)) {
                return -1;
            } else {
                return this.hasSide(col, row, 1) && this.hasSide(col, row, 2)? 1 : GameEngine.signedStep(1 - (x - col * TILE_SIZE) / (TILE_SIZE >> 1) << 1, true);
            }
        } else {
            return this.hasSide(col, row, 2) && this.hasSide(col, row, 3)? GameEngine.signedStep(1 - (x - col * TILE_SIZE) / (TILE_SIZE >> 1) << 1, true) : (this.hasSide(col, row, 0) && this.hasSide(col, row, 3)? 1 : (this.hasSide(col, row, 1) && this.hasSide(col, row, 2)? -1 : GameEngine.signedStep(1 - (x - col * TILE_SIZE) / (TILE_SIZE >> 1) << 1, true)));
        }
    }

    final int resolveMove(int col, int row, int dir, int x, int y, Actor actor, boolean inset) {
        int limit;
        if (dir >= 0) {
            if (this.hasSide(col, row, 0) && this.hasSide(col, row, 2)) {
                limit = 0;
            } else if (this.hasSide(col, row, 0) && this.hasSide(col, row, 3)) {
                limit = y - row * TILE_SIZE;
            } else if (this.hasSide(col, row, 1) && this.hasSide(col, row, 2)) {
                limit = TILE_SIZE - (y - row * TILE_SIZE);
            } else {
                limit = TILE_SIZE;
            }

            // Returns the offset inside the tile, clamped to the limit set by the blocked sides:
            // with sides 0 and 3 and a y offset of 6 the limit is 6, so an x offset of 9 with
            // inset returns 5.
            if (x - col * TILE_SIZE < limit - (inset? 1 : 0)) {
                return x - col * TILE_SIZE;
            } else {
                if (actor != null && this.isSolid(col, row, false)) {
                    // Only a clamped move onto a solid tile copies that tile's state into the
                    // actor.
                    actor.tileState = (byte)(this.flags[Math.max(0, row - rowPad)][col] >> 4 & 15);
                }

                return limit - (inset? 1 : 0);
            }
        } else {
            if (this.hasSide(col, row, 1) && this.hasSide(col, row, 3)) {
                limit = TILE_SIZE;
            } else if (this.hasSide(col, row, 1) && this.hasSide(col, row, 2)) {
                limit = TILE_SIZE - (y - row * TILE_SIZE);
            } else if (this.hasSide(col, row, 0) && this.hasSide(col, row, 3)) {
                limit = y - row * TILE_SIZE;
            } else {
                limit = 0;
            }

            if (x - col * TILE_SIZE > limit + (inset? 1 : 0)) {
                return x - col * TILE_SIZE;
            } else {
                if (actor != null && this.isSolid(col, row, false)) {
                    actor.tileState = (byte)(this.flags[Math.max(0, row - rowPad)][col] >> 4 & 15);
                }

                return limit + (inset? 1 : 0);
            }
        }
    }

    static {
        int[] sizePairs = new int[]{32, 32, 16, 16, 32, 32, 16, 32};
        int[] styleRows = new int[]{TILE_SIZE * 2, 0, TILE_SIZE * 3, 16777215, TILE_SIZE, 8772, TILE_SIZE * 2, 0};
        // Two entries per state cover states 0 to 10; isSolid indexes the table as state * 2 plus
        // 1 for the upper half.
        solidTable = new boolean[]{false, false, true, true, false, false, true, true, true, false, false, false, false, false, false, false, false, false, true, true, false, false};
        rowPad = 4;
        lastRow = 5;
        // These three values have to agree with rowOffsets and the two flag rows: rowPad 4 and
        // lastRow 5 both lie within the 7 rows.
        rowCount = 7;
    }
}
