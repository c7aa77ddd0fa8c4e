/*
 * Models one floor of the map as a strip of tile columns stacked in NB_PLANES planes, together
 * with the objects, triggers and camera links placed on it. prepare must run before drawing or
 * physics queries. It builds tileMap, allocates tilePhysics, writes triggers, copies respawnable
 * characters and lets each object write its physics. release drops helper objects and nulls both
 * maps. Static zone fields set by initZoneDimension and initYPos are shared by every floor and
 * drive the screen conversions and drawTiles. Each tilePhysics byte keeps a PHYSICS_ value in its
 * high nibble and corner bits or a trigger number in its low nibble.
 */
package com.dalnevia.gts;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class Floor
{
  ///////////////////////////////////////////////////////////////////////////////
  // BACKGROUND
  //////////////////////////////////////////////////////////////////////////////

  private static final int[][]              BG_OFFSET_Y         =   {
                                                                    { 48, 48}, { 24, 24}, { 48, 48}, { 24, 48}
                                                                  };

  /**
   * Tile edge in screen pixels; one tile spans TILE_SIZE << 8 in the fixed-point positions.
   */
  static          int                       TILE_SIZE           = 24;

  /**
   * Indexed by plane - (SECOND_ACTION_PLANE - 1), so with the default planes it covers planes 3, 4
   * and 5 only.
   */
  private static final int[]                CHARACTER_OFFSET_Y  = { 22, 16, 16};

  /**
   * drawCameraLink raises the head end by 13 pixels and splits the camera end 12 pixels (half a
   * tile) left and right, so the two lines form a wedge.
   */
  private static final int                  CAMERA_HEAD_OFFSET_X  = 0;
  private static final int                  CAMERA_HEAD_OFFSET_Y  = -13;
  private static final int                  CAMERA_ZONE_OFFSET_X  = 12;
  private static final int                  CAMERA_ZONE_OFFSET_Y  = 0;


  private static final int[][]              BG_INFO             = {
                                                                    { (TILE_SIZE << 1), 0x000000}, { TILE_SIZE * 3, 0xffffff}, { TILE_SIZE, 0x002244}, { (TILE_SIZE << 1), 0x000000}
                                                                  };

  ///////////////////////////////////////////////////////////////////////////////
  // TILE PHYSIC FIELDS
  //////////////////////////////////////////////////////////////////////////////

  static final byte PHYSICS_NONE      = 0;
  /**
   * PHYSICS_ values are stored in the high nibble of a tilePhysics byte and read back with (b >>
   * 4) & 0x0f.
   */
  static final byte PHYSICS_WALL      = 1;
  static final byte PHYSICS_LIFT      = 2;
  static final byte PHYSICS_DOOR      = 3;

  static final byte PHYSICS_BREAKABLE  = 4;

  static final byte PHYSICS_DISPLAY    = 5;
  static final byte PHYSICS_TAKEABLE   = 6;
  static final byte PHYSICS_END        = 7;
  static final byte PHYSICS_SCRIPT     = 8;

  static final byte PHYSICS_CRACKED_WALL = 9;

  static final byte PHYSICS_INSULT      = 0xa;

  /**
   * Two entries per PHYSICS_ value: index value * 2 when the body part is not at floor level,
   * value * 2 + 1 when it is. PHYSICS_BREAKABLE (4) gives index 8 (obstacle) and index 9 (not), so
   * breakables block only body parts off the floor level.
   */
  static final boolean[]          IS_OBSTACLE         =   {
                                                            // No obstacle
                                                            false, false,
                                                            // Wall
                                                            true, true,
                                                            // Lift
                                                            false, false,
                                                            // Door
                                                            true, true,
                                                            // Breakable
                                                            true, false,
                                                            // Display
                                                            false, false,
                                                            // Takeable
                                                            false, false,
                                                            // End
                                                            false, false,
                                                            // Script
                                                            false, false,
                                                            // Cracked Wall
                                                            true, true,
                                                            // Insult
                                                            false, false
                                                          };

  static                  short                     referenceFloorLevel;
                          short                     level;

  ///////////////////////////////////////////////////////////////////////////////
  // ZONE FIELDS
  ///////////////////////////////////////////////////////////////////////////////

  static          byte                      SECOND_ACTION_PLANE = 4;
  /**
   * Only the two action planes carry physics: tilePhysics row max(0, plane - SECOND_ACTION_PLANE)
   * is row 0 for plane 4 and below, and row 1 for plane 5.
   */
  static          byte                      FIRST_ACTION_PLANE  = 5;
  static          int                       NB_PLANES            = 7;

  int                       posX;
  int                       posY;

  short                     length;

  /**
   * Per plane, an index into Game.envSequences that prepare repeats along the plane, or -1 for a
   * plane of empty tiles.
   */
  byte[]                    defaultSequences    = new byte[NB_PLANES];
  /**
   * Each row is {tile value, plane, column, column, ...}; prepare writes the value into every
   * listed column after the default fill.
   */
  byte[][]                  tileSequences       = null;
  /**
   * Indexed [plane][column]; -1 marks an empty cell that drawTiles skips.
   */
  byte[][]                  tileMap;
  /**
   * Indexed [row][column] for the action planes; high nibble is the PHYSICS_ value, low nibble the
   * corner bits or a trigger number.
   */
  byte[][]                  tilePhysics;

  /**
   * These statics describe the view shared by all floors: visible columns and planes, the zone
   * rectangle, the drawn plane range and the vertical scroll offset.
   */
  static int                nbTileX;
  static int                nbTileY;

  static int                zoneX;
  static int                zoneY;

  static int                zoneWidth;
  static int                zoneHeight;

  static int                startTileY;
  static int                endTileY;

  static int                startOffsetY;

  // Buffers
  Vector                    respawnBuffer       = new Vector();

  /**
   * prepare adds respawn copies and helper objects here; release removes the helpers, respawned
   * characters and dead characters.
   */
  Vector                    objectList          = new Vector();
  /**
   * Each entry packs a column in the high byte and a number in the low byte; a low byte of 0xff
   * marks the floor end. prepare writes only the entries whose activeTriggers flag is set.
   */
  short[]                   triggers;

  boolean[]                 activeTriggers;

  ///////////////////////////////////////////////////////////////////////////////
  // CAMERA LINKS
  ///////////////////////////////////////////////////////////////////////////////

  Placeable[][]             cameraLinks;
  /**
   * Parallel to cameraLinks, whose rows are {camera head, camera}. initCameraLinksDrawing clears
   * the flags so each link is drawn once per frame.
   */
  boolean[]                 cameraLinksDrawn;

  ///////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTOR
  ///////////////////////////////////////////////////////////////////////////////

  Floor(int aX, int aLevel, int aLength)
  {
    posX              = ((aX * TILE_SIZE      ) << 10);
    // Floors stack NB_PLANES tiles tall in fixed point: level 2 gives (2 * 24 * 7) << 8 = 86016,
    // and getFloorLevel divides back to 2.
    posY              = ((aLevel * TILE_SIZE * NB_PLANES  ) << 8);

    length            = (short) aLength;
  }

  /**
   * Builds the same state as the three-argument constructor; aNothing is not read.
   */
  Floor(int aX, int aLevel, int aLength, byte aNothing)
  {
    posX              = ((aX * TILE_SIZE      ) << 10);
    posY              = ((aLevel * TILE_SIZE * NB_PLANES  ) << 8);

    length            = (short) aLength;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // PREPARE
  ///////////////////////////////////////////////////////////////////////////////
  boolean   wasVisited;

  /**
   * The steps run in a fixed order: tileMap, respawn copies, a zeroed tilePhysics, triggers, then
   * object physics. Whatever objects write therefore lands on top of the triggers, and helper
   * objects are appended last, before sorting.
   */
  void prepare()
  {
    // Create map of correct size
    tileMap = new byte[NB_PLANES][length];

    // Default filling
    System.out.println("COMPUTE TILE MAP...");

    // Fill map with default floor
    for (int y = 0; y < NB_PLANES; y++)
    {
      // A plane set to -1 stays empty; otherwise its sequence is copied end to end.
      if (defaultSequences[y] != -1)
      {
        // For a sequence of n tiles this runs length / n + 1 times, copying min(n, remaining) each
        // pass. Length 10 with n = 4 copies 4, 4 and 2; length 8 ends with a zero-length copy at
        // the array end, which System.arraycopy accepts.
        for (int x = 0; x < (length / Game.envSequences[defaultSequences[y]].length) + 1; x++)
        {
          // Fill with default floor
          System.arraycopy(Game.envSequences[defaultSequences[y]], 0, tileMap[y], x * Game.envSequences[defaultSequences[y]].length, Math.min(Game.envSequences[defaultSequences[y]].length, length - (x * Game.envSequences[defaultSequences[y]].length)));
        }
      }
      else
      {
        // Tiles are empty, everything is hole
        for (int x = 0; x < length; x++)
        {
          tileMap[y][x]     = -1;
        }
      }
    }

    // Compute hand modification
    for (int i = 0; i < tileSequences.length; i++)
    {
      // Hand-placed tiles overwrite the default fill, and later rows win on the same cell.
      byte  seq     = tileSequences[i][0];
      byte  seqY    = tileSequences[i][1];

      for (int j = 2; j < tileSequences[i].length; j++)
      {
        // Set tile from environment or entity list
        tileMap[seqY][Game.getUnsignedValue(tileSequences[i][j])]   = seq;
      }
    }

    // Copy respawnable objects
    System.out.println("COPY RESPAWN BUFFER...");

    for (int i = 0; i < respawnBuffer.size(); i++)
    {
      // The buffered character is copied, so the buffer keeps its originals and every prepare adds
      // fresh instances.
      Character   tmp         = new Character((Character) Game.get(respawnBuffer, i));

      System.out.println("ADD RESPAWNABLE " + tmp);

      objectList.addElement(tmp);
    }

    // Alloc physic map
    tilePhysics = new byte[2][length];

    // Add trigger
    System.out.println("ADD TRIGGERS...");
    // The new tilePhysics is all zero (PHYSICS_NONE, no corners), so triggers are written on a
    // blank map.
    if (triggers != null)
    {
      for (int i = 0; i < triggers.length; i++)
      {
        if (activeTriggers[i])
        {
          // Trigger 0x0503 gives column 5 and number 3, so both rows get 0x83: high nibble 8 is
          // PHYSICS_SCRIPT and the low nibble holds the number.
          int       pos           = ((triggers[i] >> 8) & 0xff);
          byte      num           = (byte) (triggers[i] & 0xff);

          System.out.println(pos);

          // Set trigger
          if (num != -1)
          {
            tilePhysics[0][pos] = tilePhysics[1][pos] = (byte) (0x80 | (num & 0xf));
          }
          else
          {
            // A number of -1 makes the cell PHYSICS_END (0x70) on both rows instead.
            tilePhysics[1][pos] = tilePhysics[0][pos] = (PHYSICS_END << 4);
          }

          System.out.println("ADD TRIGGER " + num + " AT " + pos);
        }
      }
    }

    // Update physics
    System.out.println("UPDATE PHYSICS...");
    // Each object's updatePhysics runs after the triggers are placed, so what it writes overrides
    // them.
    for (int i = 0; i < objectList.size(); i++)
    {
      Game.get(objectList, i).updatePhysics();
    }

    System.out.println("ADD GRAPHIC OBJECTS (PER OBJ)...");
    // Create graphic representation
    for (int i = (objectList.size() - 1); i >= 0; i--)
    {
      // The loop runs backward from the original last index, so helper objects appended during the
      // loop are never revisited.
      Placeable   obj         = Game.get(objectList, i);

      // The key is category << 8 | type, as in Placeable.
      switch ((obj.category << 8) | obj.type)
      {
        // Lifts
        case (Placeable.CATEGORY_UNMUTABLE << 8) | Placeable.TYPE_LIFT        :
        // Lifts get a floor indicator one tile left and one plane up, except when Game.environment
        // is 4. Doors get a front post one tile right on their own plane.
        case (Placeable.CATEGORY_UNMUTABLE << 8) | Placeable.TYPE_LOCKED_LIFT :
                                          // Add a floor indicator one tile back, one plane up
                                          if (Game.environment != 4) objectList.addElement(new Placeable(Placeable.CATEGORY_UNMUTABLE, Placeable.TYPE_FLOOR_INDIC, this, obj.tile - 1, obj.plane - 1));
                                          break;

        // Doors
        case (Placeable.CATEGORY_UNMUTABLE << 8) | Placeable.TYPE_DOOR        :
        case (Placeable.CATEGORY_UNMUTABLE << 8) | Placeable.TYPE_LOCKED_DOOR :
                                          objectList.addElement(new Placeable(Placeable.CATEGORY_UNMUTABLE, Placeable.TYPE_FRONT_POST, this, obj.tile + 1, obj.plane    ));
                                          break;

        default                       :
                                          break;
      }
    }

    // Sort all objects before game start
    Game.sortBuffer(objectList, false);

    wasVisited        = true;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // RELEASE
  ///////////////////////////////////////////////////////////////////////////////

  void release()
  {
    // A removal shifts later elements down, so each removal steps i back to recheck the same slot.
    for (int i = 0; i < objectList.size(); i++)
    {
      Placeable   obj         = Game.get(objectList, i);

      // Drops the helper objects (front posts and floor indicators) added in prepare, so the next
      // prepare does not duplicate them.
      switch (obj.category)
      {
        case Placeable.CATEGORY_UNMUTABLE :
                                          switch (obj.type)
                                          {
                                            case Placeable.TYPE_FRONT_POST      :
                                            case Placeable.TYPE_FLOOR_INDIC     :
                                                                                  Game.removeElement(objectList, obj); i--; break;

                                            default                             :
                                                                                  break;
                                          }
                                          break;

        case Placeable.CATEGORY_CHARACTER :
                                          // If a character has already respawned, destroy it permanently
                                          if ((obj.value & 0x40000000) != 0)
                                          {
                                            System.out.println("REMOVE RESPAWNABLE : " + obj);
                                            Game.removeElement(objectList, obj);     i--;
                                            // continue skips the waypoint reset, which only
                                            // surviving characters get.
                                            continue;
                                          }
                                          else if (((Character) obj).health <= 0)
                                          {
                                            System.out.println("REMOVE DEAD : " + obj);
                                            Game.removeElement(objectList, obj);     i--;
                                            continue;
                                          }

                                          // Unless in AI step 0 or 1, send the character back to its waypoint
                                          if ((((Character) obj).getAIStep() != Moveable.AI_STEP_WAYPOINT_MOVE) && (((Character) obj).getAIStep() != Moveable.AI_STEP_WAYPOINT_WAIT))
                                          {
                                            ((Character) obj).goBackToWayPoint();
                                            ((Character) obj).setAnim(Character.ANIM_STAND, true, true);
                                          }
                                          break;

        default                       :
                                          break;
      }
    }

    // Free memory
    tileMap       = null;

    // With both maps null, drawTiles and the physics accessors need another prepare first.
    tilePhysics   = null;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // INIT ZONE DIMENSION
  ///////////////////////////////////////////////////////////////////////////////

  static void initZoneDimension(int x, int y, int w, int h)
  {
    zoneX             = x;
    zoneY             = y;

    zoneWidth         = w;
    // nbTileX adds two columns for the partial tiles at both edges: a 176-pixel zone gives 176 /
    // 24 + 2 = 9.
    zoneHeight        = h;

    // Calc the number of tiles before border limits are reached
    nbTileX           = (zoneWidth / TILE_SIZE) + 2;

    // Init Y pos (not always full plane number !)
    initYPos(Game.phaseCurrent == 7);
  }

  /**
   * Chooses which planes are drawn and the offset that places them in the zone. For zoneHeight
   * 100: nbTileY = 5, startTileY = 6 - 5 = 1, endTileY = 6, and startOffsetY = 120 - 100 = 20,
   * with no halving at five planes or fewer. For zoneHeight 120: 6 planes become 7 by parity,
   * startTileY = 0, and startOffsetY = (168 - 120) >> 1 = 24.
   */
  static void initYPos(boolean stageBegin)
  {
    if (stageBegin)
    {
      // Plane are full size
      nbTileY         = NB_PLANES;

      startTileY      = 0;
      endTileY        = NB_PLANES;
    }
    else
    {
      // Get real plane num
      nbTileY         = Math.min(NB_PLANES, (zoneHeight / TILE_SIZE) + 1);

      // Above five planes the range is centred; the parity bump keeps NB_PLANES - nbTileY even so
      // the halving is exact. At five or fewer, the range ends at FIRST_ACTION_PLANE.
      if (nbTileY > 5)
      {
        // Keep the same parity as the plane count
        if ((nbTileY & 1) != (NB_PLANES & 1))
        {
          nbTileY++;
        }

        // Start
        startTileY      = Math.max(0, (NB_PLANES - nbTileY) >> 1);
      }
      else
      {
        // Start plane is lower
        startTileY      = Math.max(0, (FIRST_ACTION_PLANE + 1) - nbTileY);

      }

      // Handle leaks
      endTileY        = Math.min(NB_PLANES, startTileY + nbTileY);
    }

    // Camera will be just in the middle of included planes
    // Compute offset from it wrt to current limit
    startOffsetY              = ((nbTileY * TILE_SIZE) - zoneHeight) >> (nbTileY > 5 ? 1 : 0);

    // Not top of the room : correct
    if (((FIRST_ACTION_PLANE - startTileY + 1) * TILE_SIZE) - startOffsetY > zoneHeight)
    {
      // This applies when the lower edge of FIRST_ACTION_PLANE, measured from zoneY with the
      // computed offset, would fall below the zone height.
      startOffsetY            = ((FIRST_ACTION_PLANE + 1) * TILE_SIZE) - zoneHeight;
    }
  }

  int getFloorLevel()
  {
    return (posY >> 8) / (TILE_SIZE * NB_PLANES);
  }
  ///////////////////////////////////////////////////////////////////////////////
  // GET SCREEN X
  ///////////////////////////////////////////////////////////////////////////////

  static int getScreenX(int cameraX, int posX)
  {
    // posX is in pixels; drawCameraLink shifts fixed-point positions right by 8 before calling.
    return zoneX + posX - cameraX;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // GET SCREEN Y
  ///////////////////////////////////////////////////////////////////////////////

  static int getScreenY(int cameraY, int posY)
  {
    // Screen Y of plane 0, without camera offset
    int startTileScreenY = getTileScreenY(0, 0);

    // Equal to getTileScreenY(cameraY, 0) + posY, so posY is measured in pixels from the top of
    // plane 0.
    return startTileScreenY + posY - cameraY;
  }

  static int getTileScreenY(int cameraY, int plane)
  {
    // Plane 5, startTileY 1, zoneY 0, startOffsetY 20 and camera 0 give 4 * 24 - 20 = 76.
    return ((plane - startTileY) * TILE_SIZE) + zoneY - startOffsetY - cameraY;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // GET CHARACTER POS Y
  ///////////////////////////////////////////////////////////////////////////////
  static int getCharacterPosY(int plane)
  {
    // Plane 5 gives 5 * 24 + 16 = 136.
    return (plane * TILE_SIZE) + CHARACTER_OFFSET_Y[plane - (SECOND_ACTION_PLANE - 1)];
  }

  ///////////////////////////////////////////////////////////////////////////////
  // GET TILE X
  ///////////////////////////////////////////////////////////////////////////////

  int getTileX(int posX)
  {
    // Takes pixels and clamps the column to [0, length - 1], so positions off either end map to
    // the first or last tile; posX 50 gives 2.
    return Math.max(0, Math.min(length - 1, posX / TILE_SIZE));
  }

  ///////////////////////////////////////////////////////////////////////////////
  // GET TILE Y
  ///////////////////////////////////////////////////////////////////////////////

  int getTileY(int posY)
  {
    return Math.max(0, Math.min(NB_PLANES - 1, posY / TILE_SIZE));
  }

  ///////////////////////////////////////////////////////////////////////////////
  // GET TILE X MIN
  ///////////////////////////////////////////////////////////////////////////////

  int getTileXMin(int posX)
  {
    return getTileX(posX - TILE_SIZE);
  }

  ///////////////////////////////////////////////////////////////////////////////
  // GET TILE X MAX
  ///////////////////////////////////////////////////////////////////////////////

  int getTileXMax(int posX)
  {
    return getTileX(posX + Game.screenWidth + TILE_SIZE);
  }

  ///////////////////////////////////////////////////////////////////////////////
  // GET X POS IN TILE
  ///////////////////////////////////////////////////////////////////////////////

  static int getXPosInTile(int tile, int posX)
  {
    // Pixel offset from the tile's left edge; it lies within [0, TILE_SIZE) only when posX is
    // inside that tile.
    return posX - (tile * TILE_SIZE);
  }

  ///////////////////////////////////////////////////////////////////////////////
  // GET Y POS IN TILE
  ///////////////////////////////////////////////////////////////////////////////

  static int getYPosInTile(int plane, int posY)
  {
    return posY - (plane * TILE_SIZE);
  }

  ///////////////////////////////////////////////////////////////////////////////
  // INIT CAMERA LINK DRAWING
  ///////////////////////////////////////////////////////////////////////////////

  void initCameraLinksDrawing()
  {
    // Reset cameraLinkDrawn flag for-each frame
    if (cameraLinksDrawn == null) return;

    // Must run once per frame before drawCameraLink; with no links the array is null and nothing
    // is reset.
    for (int i = 0; i < cameraLinksDrawn.length; i++)
    {
      cameraLinksDrawn[i] = false;
    }
  }

  ///////////////////////////////////////////////////////////////////////////////
  // DRAW CAMERA LINK
  ///////////////////////////////////////////////////////////////////////////////

  void drawCameraLink(Graphics g, int cameraX, int cameraY, Placeable origin, int pairCatType)
  {
    // pairCatType uses the category << 8 | type key. Camera heads map to side 0 and the three
    // camera types to side 1; any other key draws nothing.
    int   cameraPair;

    // Side of the link the object is on
    switch (pairCatType)
    {
      // Keys use the same category << 8 | type form as prepare: a camera head on one side, a
      // camera on the other.
      case (Placeable.CATEGORY_UNMUTABLE << 8) | Placeable.TYPE_CAMERA_HEAD :
                    cameraPair        = 0;
                    break;

      case (Placeable.CATEGORY_MOVEABLE << 8) | Moveable.TYPE_CAMERA_SLOW    :
      case (Placeable.CATEGORY_MOVEABLE << 8) | Moveable.TYPE_CAMERA_MEDIUM  :
      case (Placeable.CATEGORY_MOVEABLE << 8) | Moveable.TYPE_CAMERA_FAST    :
                    cameraPair        = 1;
                    break;

      default       :
                    return  ;
    }

    // Whichever end of a link is drawn first in a frame draws the line and sets the flag, so a
    // later call for either end returns early.
    for (int i = 0; i < cameraLinks.length; i++)
    {
      if (origin == cameraLinks[i][cameraPair])
      {
        if (cameraLinksDrawn[i])
        {
          // Camera link has already been drawn
          return  ;
        }

        // This object is in camera pair
        final Placeable   pair        = cameraLinks[i][1 - cameraPair];

        // Draw two lines from the head to both sides of the zone
        g.setColor(0xff0000);
        // Both branches draw the same wedge with the roles swapped: the raised head end is always
        // the apex, and the camera end spreads CAMERA_ZONE_OFFSET_X to each side. Positions are
        // shifted right by 8 into pixels first.
        if (cameraPair == 0)
        {
          g.drawLine(getScreenX(cameraX, ((origin.posX     ) >> 8)) + CAMERA_HEAD_OFFSET_X, getScreenY(cameraY, ((origin.posY     ) >> 8)) + CAMERA_HEAD_OFFSET_Y, getScreenX(cameraX, ((pair.posX     ) >> 8)) + CAMERA_ZONE_OFFSET_X, getScreenY(cameraY, ((pair.posY     ) >> 8)) + CAMERA_ZONE_OFFSET_Y);
          g.drawLine(getScreenX(cameraX, ((origin.posX     ) >> 8)) + CAMERA_HEAD_OFFSET_X, getScreenY(cameraY, ((origin.posY     ) >> 8)) + CAMERA_HEAD_OFFSET_Y, getScreenX(cameraX, ((pair.posX     ) >> 8)) - CAMERA_ZONE_OFFSET_X, getScreenY(cameraY, ((pair.posY     ) >> 8)) + CAMERA_ZONE_OFFSET_Y);
        }
        else
        {
          g.drawLine(getScreenX(cameraX, ((pair.posX     ) >> 8)) + CAMERA_HEAD_OFFSET_X, getScreenY(cameraY, ((pair.posY     ) >> 8)) + CAMERA_HEAD_OFFSET_Y, getScreenX(cameraX, ((origin.posX     ) >> 8)) + CAMERA_ZONE_OFFSET_X, getScreenY(cameraY, ((origin.posY     ) >> 8)) + CAMERA_ZONE_OFFSET_Y);
          g.drawLine(getScreenX(cameraX, ((pair.posX     ) >> 8)) + CAMERA_HEAD_OFFSET_X, getScreenY(cameraY, ((pair.posY     ) >> 8)) + CAMERA_HEAD_OFFSET_Y, getScreenX(cameraX, ((origin.posX     ) >> 8)) - CAMERA_ZONE_OFFSET_X, getScreenY(cameraY, ((origin.posY     ) >> 8)) + CAMERA_ZONE_OFFSET_Y);
        }

        // Camera link has now been drawn
        cameraLinksDrawn[i] = true;
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////
  // DRAW TILES
  ///////////////////////////////////////////////////////////////////////////////

  void drawTiles(Graphics g, int cameraX, int cameraY)
  {
    // cameraX 50 gives startTileX 2 and offsetX 2, so column 2 is drawn 2 pixels left of zoneX.
    int         startTileX            = cameraX / TILE_SIZE;
    int         endTileX              = startTileX + nbTileX;

    int         offsetX               = cameraX % TILE_SIZE;

    // Out-of-map tiles are filled with black
    g.setColor(0x000000);

    // Draw all tiles depending on their coordinates
    for (int i = startTileX; i < endTileX; i++)
    {
      // Only the planes from startTileY to endTileY - 1 chosen by initYPos are drawn.
      for (int j = startTileY; j < endTileY; j++)
      {
        // Check limit
        if ((i < 0) || (i >= length))
        {
          // Fill
          g.fillRect((i - startTileX) * TILE_SIZE + zoneX - offsetX, getTileScreenY(cameraY, j), TILE_SIZE, TILE_SIZE);
          // Columns before 0 or past the floor end get a black square; drawImage leaves that
          // colour in force.
          continue;
        }

        // Draw tile if active
        if (tileMap[j][i] != -1)
        {
          g.drawImage(Game.imgTile[tileMap[j][i]], (i - startTileX) * TILE_SIZE + zoneX - offsetX, getTileScreenY(cameraY, j), Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////
  // SET PHYSICS
  ///////////////////////////////////////////////////////////////////////////////

  void setPhysics(int tile, int plane, int index)
  {
    // Check limits or forbidden planes
    if ((plane < 0) || (plane >= NB_PLANES) || (tile < 0) || (tile >= length)) return;

    // Reset physics
    tilePhysics[Math.max(0, plane - SECOND_ACTION_PLANE)][tile] &= 0x0f;

    // Set correct value
    tilePhysics[Math.max(0, plane - SECOND_ACTION_PLANE)][tile] |= (index << 4);
  }

  ///////////////////////////////////////////////////////////////////////////////
  // GET PHYSICS
  ///////////////////////////////////////////////////////////////////////////////

  int getPhysics(int tile, int plane)
  {
    // With Character.processPhysics on, the stored value is returned as is. With it off, every
    // cell reads as PHYSICS_NONE except takeable ones.
    if (Character.processPhysics)
    {
      // Physic will match Character Interaction (when requested)
      return (tilePhysics[Math.max(0, plane - SECOND_ACTION_PLANE)][tile] >> 4) & 0x0f;
    }

    // When physics processing is disabled,
    // return only Physic_Takeable if takeable object is detected
    if (((tilePhysics[Math.max(0, plane - SECOND_ACTION_PLANE)][tile] >> 4) & 0x0f) == PHYSICS_TAKEABLE)
    {
      return PHYSICS_TAKEABLE;
    }

    return PHYSICS_NONE;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // CHECK OBSTACLE
  ///////////////////////////////////////////////////////////////////////////////

  boolean checkObstacle(int tile, int plane, boolean bodyPartFloorLevel)
  {
    // Get proper value
    return IS_OBSTACLE[(((tilePhysics[Math.max(0, plane - SECOND_ACTION_PLANE)][tile] >> 4) & 0x0f) << 1) + (bodyPartFloorLevel ? 1 : 0)];
  }

  ///////////////////////////////////////////////////////////////////////////////
  // CHECK PASS THROUGH
  ///////////////////////////////////////////////////////////////////////////////

  boolean checkPassThrough(int tile, int plane, boolean bodyPartFloorLevel)
  {
    // Non-obstacles pass, and so does every tile while Character.processCollisions is off. The
    // non-short-circuit | below evaluates all four corners.
    if (!checkObstacle(tile, plane, bodyPartFloorLevel) || !Character.processCollisions) return true;

    // Obstacles are passthrough-able if corners 0 and 1, or corners 2 and 3, are both empty
    return !(getCorner(tile, plane, 0) | getCorner(tile, plane, 1)) | !(getCorner(tile, plane, 2) | getCorner(tile, plane, 3));
  }

  ///////////////////////////////////////////////////////////////////////////////
  // SET CORNER
  ///////////////////////////////////////////////////////////////////////////////

  void setCorner(int tile, int plane, int corner, boolean state)
  {
    // Check limits
    if ((plane < 0) || (plane >= NB_PLANES) || (tile < 0) || (tile >= length)) return;

    setPhysics(tile, plane, tilePhysics[Math.max(0, plane - SECOND_ACTION_PLANE)][tile] >> 4);

    // set correct connection mask
    if (state)
    {
      // Corners are bits 0 to 3; setting or clearing one leaves the physics value and the other
      // bits untouched.
      tilePhysics[Math.max(0, plane - SECOND_ACTION_PLANE)][tile] |= (1 << corner);
    }
    else
    {
      tilePhysics[Math.max(0, plane - SECOND_ACTION_PLANE)][tile] &= ~(1 << corner);
    }
  }

  ///////////////////////////////////////////////////////////////////////////////
  // GET CORNER
  ///////////////////////////////////////////////////////////////////////////////

  private boolean getCorner(int tile, int plane, int corner)
  {
    // Handle only obstacles
    if (!checkObstacle(tile, plane, false)) return false;

    // Only obstacles report corners, so a trigger number in a script tile's low nibble never reads
    // as a corner. The row index is not clamped here, so for obstacle tiles plane must be
    // SECOND_ACTION_PLANE or FIRST_ACTION_PLANE.
    return ((tilePhysics[plane - SECOND_ACTION_PLANE][tile] >> corner) & 1) != 0;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // CHECK PHYSICS SINGLE
  ///////////////////////////////////////////////////////////////////////////////

  private int checkSingleObstacle(int tile, int plane, int dirX, boolean portionFloorLevel)
  {
    // Depending on direction
    if (dirX > 0)
    {
      // First portion of display layer
      if (!checkObstacle(tile, plane, false)) return tile;

      // Force follow normale from floor
      if (portionFloorLevel && (!getCorner(tile, plane, 2) || !getCorner(tile, plane, 3)))
      {
        // Returns the tile to continue from, a neighbour, or -1 when blocked. At floor level,
        // getting past this point means corners 2 and 3 are both set, so unless a diagonal pair
        // shifts the check, the U test returns -1.
        return tile;
      }
      else if (!portionFloorLevel && getCorner(tile, plane, 0) && getCorner(tile, plane, 1))
      {
        // Trapped signal, no escape
        return -1;
      }

      // Two cases : move to
      // - next tile because current is vertical upper tile *OR*
      // - previous tile because current is vertical lower tile
      if (getCorner(tile, plane, 0) && getCorner(tile, plane, 3) && (tile < length - 1)) return tile + 1;
      // Diagonal pairs 0+3 and 1+2 shift the check one tile along, but only when that neighbour
      // exists.
      if (getCorner(tile, plane, 1) && getCorner(tile, plane, 2) && (tile > 0)) return tile - 1;

      // In a U, player CRASH IS FATAL !
      if (portionFloorLevel && getCorner(tile, plane, 2) && getCorner(tile, plane, 3)) return -1;
    }
    else
    {
      // First portion of display layer
      if (!checkObstacle(tile, plane, false)) return tile;

      // Force follow normale from floor
      if (portionFloorLevel && (!getCorner(tile, plane, 0) || !getCorner(tile, plane, 1)))
      {
        // Mirrors the rightward case: corners 0 and 1 now gate floor level, 2 and 3 trap away from
        // it, and the diagonal pairs shift the other way.
        return tile;
      }
      else if (!portionFloorLevel && getCorner(tile, plane, 2) && getCorner(tile, plane, 3))
      {
        // Trapped signal, no escape
        return -1;
      }

      // Two cases : move to
      // - next tile because current is vertical upper tile *OR*
      // - previous tile because current is vertical lower tile
      if (getCorner(tile, plane, 1) && getCorner(tile, plane, 2) && (tile < length - 1)) return tile + 1;
      if (getCorner(tile, plane, 0) && getCorner(tile, plane, 3) && (tile > 0)) return tile - 1;

      // In a U, player CRASH IS FATAL !
      if (portionFloorLevel && getCorner(tile, plane, 0) && getCorner(tile, plane, 1)) return -1;
    }

    // Away from floor level, a tile that did not trap the mover is returned unchanged.
    return tile;
  }

  ///////////////////////////////////////////////////////////////////////////////
  // CHECK CHANGING PLANE PATH
  ///////////////////////////////////////////////////////////////////////////////

  boolean checkChangingPlanePath(int posX, int dirY)
  {
    // When path clear does not matter
    if (!Character.processCollisions) return true;

    // Start plane depends on the direction of the plane change
    int       plane                     = SECOND_ACTION_PLANE + Math.max(0, -Game.sign(dirY, true));

    // Starts on SECOND_ACTION_PLANE, or one plane further (FIRST_ACTION_PLANE) when Game.sign
    // reports dirY as negative. dirY also serves as the horizontal direction and as the plane
    // step.
    int       offPlane;

    // Current plane
    offPlane      = checkSingleObstacle(posX, plane, dirY, true);

    // posX is used as a tile column. The target plane is checked away from floor level, from
    // whatever column the first check returned; -1 from either check blocks the change.
    if (offPlane != -1)
    {
      // Target plane
      offPlane  = checkSingleObstacle(offPlane, plane + dirY, dirY, false);
    }

    return (offPlane != -1);
  }

  ///////////////////////////////////////////////////////////////////////////////
  // GET DIRECTION CHANGING SLOPE
  ///////////////////////////////////////////////////////////////////////////////

  int getSlideDir(int tile, int plane, int dirX, int posX)
  {
    // Depending on dirX, move doesn't behave same way
    if (dirX >= 0)
    {
      // Sides ?
      if (getCorner(tile, plane, 0) && getCorner(tile, plane, 1))
      {
        // The argument is 2 for offsets 0 to 11 in the tile, giving +1. For offsets 12 to 23 it is
        // 0, and the result depends on how Game.sign treats 0 with its second argument.
        return Game.sign(1 - (getXPosInTile(tile, posX) / (TILE_SIZE >> 1)) << 1, true);
      }
      else if (getCorner(tile, plane, 0) && getCorner(tile, plane, 3))
      {
        // Moving right, a 0+3 pair gives -1 and a 1+2 pair gives +1; the leftward branch returns
        // the opposite signs. Side pairs (0+1 here, 2+3 there) and all other cases fall back to
        // the half-tile rule.
        return -1;
      }
      else if (getCorner(tile, plane, 1) && getCorner(tile, plane, 2))
      {
        return 1;
      }

      // Default!!
      return Game.sign(1 - (getXPosInTile(tile, posX) / (TILE_SIZE >> 1)) << 1, true);
    }
    else
    {
      // Sides ?
      if (getCorner(tile, plane, 2) && getCorner(tile, plane, 3))
      {
        return Game.sign(1 - (getXPosInTile(tile, posX) / (TILE_SIZE >> 1)) << 1, true);
      }
      else if (getCorner(tile, plane, 0) && getCorner(tile, plane, 3))
      {
        return 1;
      }
      else if (getCorner(tile, plane, 1) && getCorner(tile, plane, 2))
      {
        return -1;
      }

      // Default!!
      return Game.sign(1 - (getXPosInTile(tile, posX) / (TILE_SIZE >> 1)) << 1, true);
    }
  }

  ///////////////////////////////////////////////////////////////////////////////
  // GET TILE POS MAX X
  ///////////////////////////////////////////////////////////////////////////////

  int getTilePosMaxX(int tile, int plane, int targetDirX, int posX, int posY, Character target, boolean preventKiss)
  {
    // Moving right, max is an upper bound on the in-tile x. It is 0 for corners 0+2, the y offset
    // in the plane for 0+3, TILE_SIZE minus that offset for 1+2, and TILE_SIZE otherwise. A
    // non-obstacle has no corners, so it never limits.
    int     max;

    // Direction
    if (targetDirX >= 0)
    {
      if (getCorner(tile, plane, 0) && getCorner(tile, plane, 2))
      {
        max       = 0;
      }
      else if (getCorner(tile, plane, 0) && getCorner(tile, plane, 3))
      {
        max       = getYPosInTile(plane, posY);
      }
      else
      {
        if (getCorner(tile, plane, 1) && getCorner(tile, plane, 2)) max       = TILE_SIZE - getYPosInTile(plane, posY);
        else max  = TILE_SIZE;
      }

      // Apply
      if (getXPosInTile(tile, posX) < max - (preventKiss ? 1 : 0))
      {
        // preventKiss keeps the mover one pixel short of the limit. With corners 0+3, a y offset
        // of 5, x 8 and preventKiss on, 8 < 4 fails and 4 is returned.
        return getXPosInTile(tile, posX);
      }
      else if (target != null)
      {
        // We are against obstacle here
        if (checkObstacle(tile, plane, false)) target.againstObstacle = (byte) ((tilePhysics[Math.max(0, plane - SECOND_ACTION_PLANE)][tile] >> 4) & 0x0f);
      }

      // At or past the limit the limit itself is returned. If a target is given and the tile is an
      // obstacle, its PHYSICS_ value is first stored in target.againstObstacle.
      return max - (preventKiss ? 1 : 0);
    }
    else
    {
      // Moving left, max is a lower bound. It is TILE_SIZE for corners 1+3, TILE_SIZE minus the y
      // offset for 1+2, the y offset for 0+3, and 0 otherwise; preventKiss adds one pixel.
      if (getCorner(tile, plane, 1) && getCorner(tile, plane, 3))
      {
        max       = TILE_SIZE;
      }
      else if (getCorner(tile, plane, 1) && getCorner(tile, plane, 2))
      {
        max       = TILE_SIZE - getYPosInTile(plane, posY);
      }
      else
      {
        if (getCorner(tile, plane, 0) && getCorner(tile, plane, 3))
        {
          max       = getYPosInTile(plane, posY);
        }
        else
        {
          max       = 0;
        }
      }

      // Apply
      if (getXPosInTile(tile, posX) > max + (preventKiss ? 1 : 0))
      {
        return getXPosInTile(tile, posX);
      }
      else if (target != null)
      {
        // We are against obstacle here
        if (checkObstacle(tile, plane, false))
        {
          target.againstObstacle = (byte) ((tilePhysics[Math.max(0, plane - SECOND_ACTION_PLANE)][tile] >> 4) & 0x0f);
        }
      }

      return max + (preventKiss ? 1 : 0);
    }
  }
}
