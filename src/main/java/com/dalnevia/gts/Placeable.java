/*
 * Represents one object placed on a Floor, identified by a category and a type, and handles its
 * collision data, animation and drawing. init fixes its tile, plane and fixed-point position, then
 * computeDisplayPriority derives a sort key from the plane, the x pixel and a per-type delta.
 * updatePhysics stamps physics codes and corner flags into the Floor's grids, animate advances
 * per-type state each tick, and draw walks the image list IMAGE_REFS[category][type], swapping
 * images for transparent variants, text, lines or mirrored blits before placing each one through
 * IMAGE_OFFSETS. animFrame and animTimer are shared between animate and draw, and what they hold
 * depends on the type.
 */
package com.dalnevia.gts;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Placeable {
    static final int      TAKEABLE_OFFSET_Y                   = -8;

    static final int      BREAKABLE_OFFSET_Y                  = -6;                                  // drawn
    // offsetY

    // image offsets X,Y, indexed by image number << 1
    static final byte     IMAGE_OFFSETS[]                     = {
            0, -1, 0, -6, 0, -6, 0, -6, -6, 0, 6, 0, 12, 0, 9, -9, 18, -18, 4, -18, -12, 0,
            0, -3, 0, -8, 0, -8, 0, -8, 0, -8, 0, -8, 0, -8, 0, -8, 0, -8, 0, -8, 0, -8, 11, 7, -11, -13, 0, 4, 10, -36,
            19, -48, 6, -15, 0, 7, 0, 14, 0, -7, 0, -2, 0, 7, 0, -1, -1, 1, 8, 15, 1, -14, 1, -2, 0, 7, 0, 7, 0,
            ( byte )-( Floor.TILE_SIZE + 3 ), 0, -10, 6, -28, 0, -13, 0, -13, 0, -13, 0, -13, 0,
            ( byte )-( Floor.TILE_SIZE >> 1 )
    };

    private static int  MIRROR_DIGICODE_OFFSET_X         = 15;
    private static int  LASER_LINE_OFFSET_X0             = -10, LASER_LINE_OFFSET_Y0 = -16;

    private static int  LASER_LINE_OFFSET_X1             = 10, LASER_LINE_OFFSET_Y1 = 5;
    private static int  GLOW_CYAN_OFFSET_X               = -2;

    static byte           TAKEABLE_VALUES[]                   = {
                                                                      4,
                                                                      8,
                                                                      12,                             // health 0,1,2
                                                                      3,
                                                                      6,
                                                                      9,                         // ammo 3,4,5
                                                                      1,
                                                                      3,
                                                                      6,                          // petrol 6,7,8
                                                                      1                           // dental floss 9
                                                              };



    /**
     * Category codes are the first index into IMAGE_REFS and DISPLAY_PRIORITY_DELTA. IMAGE_REFS
     * has rows only for codes 0 to 4, so the draw method in this class needs a category in that
     * range.
     */
    static final byte     CATEGORY_UNMUTABLE                  = 0, CATEGORY_BREAKABLE = 1, CATEGORY_TAKEABLE = 2,
            CATEGORY_GRAPHICAL = 3, CATEGORY_MOVEABLE = 4, CATEGORY_CHARACTER = 5, CATEGORY_EFFECT = 6;
    /**
     * Type numbers restart in each category, so one value names different objects in different
     * categories. The switches in animate and draw key on (category << 8) | type to keep them
     * apart, which stays unique for the non-negative byte types used.
     */
    static final byte     TYPE_LIFT                           = 0, TYPE_LOCKED_LIFT = 1, TYPE_WALL = 2, TYPE_CRACKED_WALL = 3, TYPE_DOOR = 4,
            TYPE_LOCKED_DOOR = 5, TYPE_DIGICODE = 7, TYPE_COMPUTER = 8, TYPE_FRONT_POST = 9, TYPE_FLOOR_INDIC = 10, TYPE_CAMERA_HEAD = 11,
            TYPE_ROPE = 12, TYPE_CONE_OF_SILENCE = 14, TYPE_FOOTBALL = 15;

    static final byte     TYPE_HEALTH_0                       = 0, TYPE_HEALTH_1 = 1, TYPE_HEALTH_2 = 2,
            TYPE_AMMO_0 = 3, TYPE_AMMO_1 = 4, TYPE_AMMO_2 = 5, TYPE_PETROL_0 = 6, TYPE_PETROL_1 = 7, TYPE_PETROL_2 = 8, TYPE_DENTAL_FLOSS = 9;

    /**
     * Glow types index the CATEGORY_GRAPHICAL rows of IMAGE_REFS and DISPLAY_PRIORITY_DELTA, which
     * have one entry for each of the ten values.
     */
    static final byte     TYPE_GLOW_CYAN                      = 0, TYPE_GLOW_BLUE = 1, TYPE_GLOW_RED = 2,
            TYPE_GLOW_CYAN_CENTERED = 3, TYPE_GLOW_CANDLE = 4, TYPE_GLOW_LIGHTBEAM = 5, TYPE_GLOW_GREENPOINTS = 6,
            TYPE_GLOW_REDPOINT = 7, TYPE_GLOW_THIN_RED = 8, TYPE_GLOW_THIN_GREEN = 9;

    /**
     * The pair selects the row read in IMAGE_REFS and DISPLAY_PRIORITY_DELTA and the case taken in
     * every switch below.
     */
    byte                  category, type;
    Floor                 floor;

    /**
     * Tile column index. Two-tile objects such as walls and doors also occupy tile + 1.
     */
    short                 tile;
    /**
     * posY sits at the bottom edge of this plane's row, and a lower plane number gives a higher
     * display priority.
     */
    byte                  plane;
    /**
     * Fixed point with 8 fractional bits (pixels << 8). Code here shifts right by 8 before drawing
     * or sorting.
     */
    int                   posX, posY;
    /**
     * For doors, draw shows the closed leaf on animFrame 0, the open leaf on any other value, and
     * mirrors it on -1. For takeables it is the shine step from 0 to 7.
     */
    byte                  animType, animFrame;
    /**
     * Reused per type: it is the slide amount of lift doors in draw, the time elapsed toward the
     * next shine step for takeables, and the packed RGB line colour for lasers.
     */
    int                   animTimer;
    /**
     * Only init calls computeDisplayPriority in this class, so code that moves the object must
     * call it again for the key to follow.
     */
    int                   displayPriority;
    int                   value;

    /**
     * DISPLAY_FOREPLANE is one plane's weight in the sort key, negated. DISPLAY_FORETILE is one
     * tile plus one pixel of x, negated. DISPLAY_STARTTILE is half a tile, from an arithmetic
     * shift of a negative value. With a TILE_SIZE of 16 these would be -4096, -17 and -8.
     */
    private static int    DISPLAY_STARTTILE                   = -Floor.TILE_SIZE >> 1;
    private static int    DISPLAY_FOREPLANE                   = (-Floor.TILE_SIZE << 8);
    private static int    DISPLAY_FORETILE                    = -Floor.TILE_SIZE - 1;
    /**
     * One plane plus one tile, used by five of the ten glow types. Each entry of the following
     * delta table is added to the plane and x terms in computeDisplayPriority, with negative
     * entries lowering the key and positive ones raising it.
     */
    private static int    GLOW_PRIORITY                       = DISPLAY_FOREPLANE + DISPLAY_FORETILE;

    // indexed by [category][type], same sizes as IMAGE_REFS
    protected static final int    DISPLAY_PRIORITY_DELTA[][]          = {
            {DISPLAY_STARTTILE, DISPLAY_STARTTILE, -DISPLAY_FORETILE,
                    -DISPLAY_FORETILE, -DISPLAY_FORETILE << 1, -DISPLAY_FORETILE << 1, 0,
                    -DISPLAY_FOREPLANE << 1, -DISPLAY_FOREPLANE << 1, DISPLAY_FOREPLANE >> 1,
                    0, (DISPLAY_FOREPLANE << 1) + (DISPLAY_FOREPLANE >> 1), DISPLAY_FORETILE,
                    0, DISPLAY_FORETILE, -DISPLAY_FORETILE},
            {DISPLAY_FORETILE >> 1, DISPLAY_FORETILE >> 1, DISPLAY_FORETILE >> 1,
                    DISPLAY_FORETILE >> 1, DISPLAY_FORETILE >> 1, DISPLAY_FORETILE >> 1},
            {-DISPLAY_FORETILE, -DISPLAY_FORETILE, -DISPLAY_FORETILE,
                    -DISPLAY_FORETILE, -DISPLAY_FORETILE, -DISPLAY_FORETILE,
                    -DISPLAY_FORETILE, -DISPLAY_FORETILE, -DISPLAY_FORETILE,
                    -DISPLAY_FORETILE},
            {GLOW_PRIORITY, DISPLAY_FORETILE, GLOW_PRIORITY, DISPLAY_FORETILE,
                    GLOW_PRIORITY, DISPLAY_FORETILE, GLOW_PRIORITY, GLOW_PRIORITY, DISPLAY_FORETILE,
                    DISPLAY_FORETILE},
            {-DISPLAY_FORETILE, -DISPLAY_FORETILE, -DISPLAY_FORETILE, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {-DISPLAY_FORETILE >> 1, 0, 0, -DISPLAY_FORETILE >> 1, 0, 0,
                    -DISPLAY_FORETILE, DISPLAY_FORETILE >> 1, DISPLAY_FORETILE >> 2, DISPLAY_FORETILE,
                    -1, -1}};

    // image indices in Game.imgObject, referenced by Index1=CATEGORY then TYPE
    static final byte     SHADOW_IMAGE_INDEX                  = 0, ENV_OBJ_IMAGE_OFFSET = 1, GLOBAL_OBJ_IMAGE_OFFSET = 12, GRAPHICAL_IMAGE_OFFSET = 31,
            OTHER_IMAGE_OFFSET = 40;
    /**
     * Indices that draw writes into the shared IMAGE_REFS door entries. Slot 1 gets the closed or
     * open leaf, and slot 2 of the locked door gets the digicode profile or face image, chosen by
     * animFrame.
     */
    static final byte     CLOSE_DOOR_IMAGE_INDEX              = 7, OPEN_DOOR_IMAGE_INDEX = 8, PROFILE_DIGICODE_IMAGE_INDEX = 25,
            FACE_DIGICODE_IMAGE_INDEX = 26;
    static final byte     CONE_OF_SILENCE_IMAGE_NB            = 1;
    /**
     * Each entry lists Game.imgObject indices drawn in order, and each index also picks its pair
     * in IMAGE_OFFSETS at twice its value. The arrays are static and shared by every instance.
     * draw overwrites the cracked wall's slot 1 and the doors' slots 1 and 2 in place, so any
     * other reader sees whatever the most recent draw wrote. The empty entry for type 6 draws
     * nothing.
     */
    static final byte     IMAGE_REFS[][][]                    = {
            {{4, 5}, {4, 5, 27}, {6}, {6, 0}, {9, 7}, {9, 7, 25}, new byte[] {}, {28}, {29}, {10},
                    {11, 11}, {30, 0}, {40}, {39}, {43}, {44}},
            {{0, 1}, {0, 1}, {0, 2}, {0, 2}, {0, 3}, {0, 3}},
            {{12}, {13}, {14}, {15}, {16}, {17}, {18}, {19}, {20}, {21}},
            {{31}, {32}, {33}, {31}, {34}, {35}, {36}, {37}, {38}, {39}},
            {{24, 0}, {24, 0}, {24, 0}, {23, 0, 22}, {23, 0, 22}, {23, 0, 22}}};


    /**
     * Leaves every field at its default; a subclass using it must call init so the placement,
     * floor and display priority are set.
     */
    protected Placeable() {} // constructor for child classes


    protected Placeable( byte category, byte type, Floor floor, int tile, int plane ) {
        init( category, type, floor, tile, plane );
    }


    /**
     * Stores identity and placement, then derives the fixed-point position. The display priority
     * is refreshed last because it reads plane and posX. tile and plane are narrowed to short and
     * byte, so values outside those ranges wrap.
     */
    void init( byte category, byte type, Floor floor, int tile, int plane ) {
        this.category = category;
        this.type = type;
        this.floor = floor;
        this.tile = ( short )tile;
        this.plane = ( byte )plane;
        // The horizontal centre of the tile. Shift binds looser than +, so the whole sum is
        // shifted: with a TILE_SIZE of 16, tile 3 gives (48 + 8) << 8 = 14336, which is x pixel
        // 56.
        posX = tile * Floor.TILE_SIZE + ( Floor.TILE_SIZE >> 1 ) << 8;
        // The bottom edge of the plane row, matching the BOTTOM anchor used when drawing. With a
        // TILE_SIZE of 16, plane 0 gives 16 << 8 = 4096, which is y pixel 16.
        posY = ( plane + 1 ) * Floor.TILE_SIZE << 8;

        computeDisplayPriority();
    }


    /**
     * Writes this object's collision data into the Floor; category and type pairs without a case
     * leave the grids unchanged. Walls, cracked walls and doors span tile and tile + 1, so both
     * tiles get the physics code and the corner flags.
     */
    void updatePhysics() {
        switch ( category ) {
            case CATEGORY_UNMUTABLE:
                switch ( type ) {
                    case TYPE_LIFT:
                    case TYPE_LOCKED_LIFT:
                        // Lift physics goes one plane above the lift's own, and the tile map cells
                        // on this plane and the one below are set to -1. This needs plane >= 1, or
                        // the plane - 1 index is out of range.
                        floor.setPhysics( tile, plane + 1, Floor.PHYSICS_LIFT );
                        floor.tileMap[plane][tile] = floor.tileMap[plane - 1][tile] = -1;
                        break;


                    case TYPE_WALL:
                        floor.setPhysics( tile, plane, Floor.PHYSICS_WALL );
                        floor.setPhysics( tile + 1, plane, Floor.PHYSICS_WALL );

                        // The left tile gets corners 0, 1 and 3 and the right tile corners 0, 2
                        // and 3. Cracked walls and doors repeat this pattern, and animate restores
                        // it when a door shuts.
                        floor.setCorner( tile, plane, 0, true );
                        floor.setCorner( tile, plane, 1, true );
                        floor.setCorner( tile, plane, 3, true );

                        floor.setCorner( tile + 1, plane, 0, true );
                        floor.setCorner( tile + 1, plane, 2, true );
                        floor.setCorner( tile + 1, plane, 3, true );

                        break;


                    case TYPE_CRACKED_WALL:
                        floor.setPhysics( tile, plane, Floor.PHYSICS_CRACKED_WALL );
                        floor.setPhysics( tile + 1, plane, Floor.PHYSICS_CRACKED_WALL );

                        floor.setCorner( tile, plane, 0, true );
                        floor.setCorner( tile, plane, 1, true );
                        floor.setCorner( tile, plane, 3, true );

                        floor.setCorner( tile + 1, plane, 0, true );
                        floor.setCorner( tile + 1, plane, 2, true );
                        floor.setCorner( tile + 1, plane, 3, true );
                        break;


                    case TYPE_DOOR:
                    case TYPE_LOCKED_DOOR:
                        floor.setPhysics( tile, plane, Floor.PHYSICS_DOOR );
                        floor.setPhysics( tile + 1, plane, Floor.PHYSICS_DOOR );

                        // With animFrame at 0, draw picks the closed leaf and animate skips its
                        // closing check.
                        animFrame = 0; // closed

                        floor.setCorner( tile, plane, 0, true );
                        floor.setCorner( tile, plane, 1, true );
                        floor.setCorner( tile, plane, 3, true );

                        floor.setCorner( tile + 1, plane, 0, true );
                        floor.setCorner( tile + 1, plane, 2, true );
                        floor.setCorner( tile + 1, plane, 3, true );


                        break;


                    case TYPE_DIGICODE:
                    case TYPE_COMPUTER:
                        // Marks a tile two planes above the object's own with PHYSICS_DISPLAY and
                        // sets no corners.
                        floor.setPhysics( tile, plane + 2, Floor.PHYSICS_DISPLAY );
                        break;
                }
                break;


            case CATEGORY_BREAKABLE:
                floor.setPhysics( tile, plane, Floor.PHYSICS_BREAKABLE );
                // A breakable fills a single tile, so all four of its corners are set.
                floor.setCorner( tile, plane, 0, true );
                floor.setCorner( tile, plane, 1, true );
                floor.setCorner( tile, plane, 2, true );
                floor.setCorner( tile, plane, 3, true );
                break;


            case CATEGORY_TAKEABLE:
                // Takeables mark only their own tile and set no corner flags.
                floor.setPhysics( tile, plane, Floor.PHYSICS_TAKEABLE );
                break;


            case CATEGORY_CHARACTER:
                // For guards (AI_GUARD), FIRST + SECOND - plane gives the other action
                // plane, so they collide on both.
                if ( Character.AI_TYPE[type] == Character.AI_GUARD ) {
                    // set on both action planes for collisions to work
                    floor.setPhysics( tile, plane, Floor.PHYSICS_INSULT );
                    floor.setPhysics( tile, Floor.FIRST_ACTION_PLANE
                            + Floor.SECOND_ACTION_PLANE - plane, Floor.PHYSICS_INSULT );
                }
                else if ( type == TYPE_CAMERA_HEAD ) {
                    // A character that is not a guard and whose type equals TYPE_CAMERA_HEAD's
                    // value is marked on its own plane only.
                    floor.setPhysics( tile, plane, Floor.PHYSICS_INSULT );
                }
                break;
        }
    }


    /**
     * Advances per-tick state for doors, takeables and laser lines; every other category and type
     * pair is ignored. timeDelta is used only by the takeable shine.
     */
    void animate( int timeDelta ) {
        switch ( ( ( category << 8 ) | type ) ) {
            case ( CATEGORY_UNMUTABLE << 8 ) | TYPE_DOOR:
            case ( CATEGORY_UNMUTABLE << 8 ) | TYPE_LOCKED_DOOR:
                // close the door once nobody is near it anymore
                if ( animFrame != 0 ) {
                    // Searches Game.currentMoveableList with 3, 3 around the door's tile and
                    // plane. Any character found keeps the door open for this tick, and only a
                    // null result closes it.
                    Character c = Game.getCharacter( Game.currentMoveableList, -1, -1, tile, plane,
                                                     3, 3, null ); // near door

                    // Closing restores the six corner flags that updatePhysics sets for a closed
                    // door. animFrame 0 then makes draw pick CLOSE_DOOR_IMAGE_INDEX.
                    if ( c == null ) {
                        floor.setCorner( tile, plane, 0, true );
                        floor.setCorner( tile, plane, 1, true );
                        floor.setCorner( tile, plane, 3, true );

                        floor.setCorner( tile + 1, plane, 0, true );
                        floor.setCorner( tile + 1, plane, 2, true );
                        floor.setCorner( tile + 1, plane, 3, true );
                        animFrame = 0;
                    }
                }
                break;


            case ( CATEGORY_TAKEABLE << 8 ) | TYPE_HEALTH_0:
            case ( CATEGORY_TAKEABLE << 8 ) | TYPE_HEALTH_1:
            case ( CATEGORY_TAKEABLE << 8 ) | TYPE_HEALTH_2:
            case ( CATEGORY_TAKEABLE << 8 ) | TYPE_AMMO_0:
            case ( CATEGORY_TAKEABLE << 8 ) | TYPE_AMMO_1:
            case ( CATEGORY_TAKEABLE << 8 ) | TYPE_AMMO_2:
            case ( CATEGORY_TAKEABLE << 8 ) | TYPE_PETROL_0:
            case ( CATEGORY_TAKEABLE << 8 ) | TYPE_PETROL_1:
            case ( CATEGORY_TAKEABLE << 8 ) | TYPE_PETROL_2:
            case ( CATEGORY_TAKEABLE << 8 ) | TYPE_DENTAL_FLOSS:
                // shine
                animTimer += timeDelta;
                // The timer is zeroed rather than reduced by 50, so surplus time is dropped and
                // the frame steps at most once per call, even after a long delta.
                if ( animTimer > 50 ) {
                    animFrame++;
                    // Masking with 0x07 wraps 7 back to 0. draw swaps in Game.imgTakeableMask on
                    // frame 0 only, so that image shows for one step in eight.
                    animFrame &= 0x07; // 8 frames
                    animTimer = 0;
                }
                break;


            // laser lines
            case ( CATEGORY_MOVEABLE << 8 ) | Moveable.TYPE_LASER_SLOW:
            case ( CATEGORY_MOVEABLE << 8 ) | Moveable.TYPE_LASER_MEDIUM:
            case ( CATEGORY_MOVEABLE << 8 ) | Moveable.TYPE_LASER_FAST: {
                // c fills both the green and blue bytes while red stays at 0xff, so a c of 0 gives
                // 0xff0000 and a c of 128 gives 0xff8080. The colour changes every tick and
                // reaches draw only through animTimer.
                int c = Game.getNextInt( 170 );

                // use animTimer for saved color
                animTimer = 0xff0000 | c << 8 | c;
            }
                break;
        }
    }


    /**
     * Anchors the image at its horizontal centre and bottom edge on the object's pixel position.
     * The offsets are negated before Floor.getScreenX and getScreenY, so draw's -floorOffsetX plus
     * the image offset arrives there as floorOffsetX minus that offset.
     */
    private void drawImage( Graphics g, Image img, int offsetX, int offsetY ) {
        g.drawImage( img, Floor.getScreenX( -offsetX, posX >> 8 ), Floor.getScreenY( -offsetY,
                                                                                      posY >> 8 ),
                     Graphics.HCENTER | Graphics.BOTTOM );
    }


    /**
     * Walks the object's IMAGE_REFS list. A per-type switch may replace an image, draw something
     * else in its place, or set img to null so the shared placement step at the end of the loop
     * skips it. Only for lifts is the clip narrowed to the lift column and restored after the
     * loop.
     */
    void draw( Graphics g, int floorOffsetX, int floorOffsetY ) {
        // Saved so the lift clip can be undone; no other type sets the clip in this method.
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        if ( ( ( category << 8 ) | type ) == ( ( CATEGORY_UNMUTABLE << 8 ) | TYPE_LIFT )
                || ( ( category << 8 ) | type ) == ( ( CATEGORY_UNMUTABLE << 8 ) | TYPE_LOCKED_LIFT ) ) {
            // clip to the lift tile
            int x0 = Floor.getScreenX( floorOffsetX, tile * Floor.TILE_SIZE );
            // The clip spans two tiles up from the bottom of the lift's plane row, so the sliding
            // leaves are cut at the tile edges and the ceiling above stays visible.
            int y0 = Floor.getTileScreenY( floorOffsetY, plane + 1 ) - ( Floor.TILE_SIZE << 1 );
            g.setClip( x0, y0, Floor.TILE_SIZE, Floor.TILE_SIZE << 1 ); // also clip 1 plane up for
                                                                              // ceiling
        }

        int offsetY = 0;
        int offsetX = 0; // for elevators
        // offsetX changes only in the lift case and offsetY never changes, so every other type is
        // placed by IMAGE_OFFSETS alone.
        for ( int i = 0; i < IMAGE_REFS[category][type].length; i++ ) {
            Image img = Game.imgObject[IMAGE_REFS[category][type][i]];

            switch ( ( category << 8 ) | type ) {
                case ( CATEGORY_UNMUTABLE << 8 ) | TYPE_LIFT:
                case ( CATEGORY_UNMUTABLE << 8 ) | TYPE_LOCKED_LIFT:
                    // lift doors slide apart
                    offsetX = Math.min( 1, ( i << 1 ) - 1 ) * ( animTimer * Floor.TILE_SIZE >> 10 );
                    break;

                // if player is inside a bulding and there is a wall in front of him - use imgWallAlpha
                case ( CATEGORY_UNMUTABLE << 8 ) | TYPE_WALL:
                    // tile == Game.player.tile - 1 means the player stands on tile + 1, the wall's
                    // second tile.
                    if ( plane == Floor.FIRST_ACTION_PLANE
                            && Game.player.plane == Floor.SECOND_ACTION_PLANE
                            && ( tile == Game.player.tile || tile == Game.player.tile - 1 ) )
                        img = Game.imgWallAlpha;
                    break;

                case ( CATEGORY_UNMUTABLE << 8 ) | TYPE_CRACKED_WALL:
                    if ( i == 1 ) {
                        // Slot 1 is rewritten in the shared table to 41 for environments other
                        // than 1 and 3, or to 42 otherwise. img is reloaded so both the image and
                        // the IMAGE_OFFSETS lookup below use the new index.
                        if ( Game.environment != 1 && Game.environment != 3 )
                            IMAGE_REFS[category][type][i] = 41;
                        else
                            IMAGE_REFS[category][type][i] = 42;
                        img = Game.imgObject[IMAGE_REFS[category][type][i]];
                    }
                    break;

                // if player is inside a bulding and there is a door - use imgDoorAlpha
                case ( CATEGORY_UNMUTABLE << 8 ) | TYPE_DOOR:
                case ( CATEGORY_UNMUTABLE << 8 ) | TYPE_LOCKED_DOOR:
                    // Image 0 switches to the door alpha image under the same behind-the-wall test
                    // as walls, or when the player is on the door's own plane standing on tile +
                    // 1.
                    if ( i == 0 ) {
                        if ( ( plane == Floor.FIRST_ACTION_PLANE
                                && Game.player.plane == Floor.SECOND_ACTION_PLANE && ( tile == Game.player.tile || tile == Game.player.tile - 1 ) )
                                // facing door's alpha
                                || ( plane == Game.player.plane && ( Game.player.tile == tile + 1 ) ) )
                            img = Game.imgDoorAlpha;
                    }
                    else if ( i == 1 ) {
                        // Writing the choice back into IMAGE_REFS keeps the IMAGE_OFFSETS lookup
                        // below in step with the image actually drawn.
                        IMAGE_REFS[category][type][i] = ( animFrame == 0 ) ? CLOSE_DOOR_IMAGE_INDEX
                                : OPEN_DOOR_IMAGE_INDEX;
                        img = Game.imgObject[IMAGE_REFS[category][type][i]];
                        // On -1 the open leaf is drawn mirrored, placed from the tile's left edge
                        // instead of posX and shifted by the image width. img is then nulled so
                        // the normal placement does not draw it a second time.
                        if ( animFrame == -1 ) {
                            Base.zenDrawImageNokia(
                                                    g,
                                                    img,
                                                    Base.TRANS_MIRROR,
                                                    Floor.getScreenX( floorOffsetX, tile
                                                                                    * Floor.TILE_SIZE )
                                                            + IMAGE_OFFSETS[IMAGE_REFS[category][type][i] << 1]
                                                            + ( Floor.TILE_SIZE >> 1 )
                                                            - img.getWidth() + 2,
                                                    Floor.getTileScreenY( floorOffsetY, plane + 1 )
                                                            + IMAGE_OFFSETS[( IMAGE_REFS[category][type][i] << 1 ) + 1],
                                                    Graphics.HCENTER | Graphics.BOTTOM );
                            img = null;
                        }
                    }
                    else if ( i == 2 ) { // digicode
                        // The digicode follows the same rule as the leaf: profile while closed,
                        // face once open, and mirrored with an extra MIRROR_DIGICODE_OFFSET_X
                        // shift when animFrame is -1.
                        IMAGE_REFS[category][type][i] = ( animFrame == 0 ) ? PROFILE_DIGICODE_IMAGE_INDEX
                                : FACE_DIGICODE_IMAGE_INDEX;
                        img = Game.imgObject[IMAGE_REFS[category][type][i]];
                        if ( animFrame == -1 ) {
                            Base.zenDrawImageNokia(
                                                    g,
                                                    img,
                                                    Base.TRANS_MIRROR,
                                                    Floor.getScreenX( floorOffsetX, tile
                                                                                    * Floor.TILE_SIZE )
                                                            + IMAGE_OFFSETS[IMAGE_REFS[category][type][i] << 1]
                                                            + ( Floor.TILE_SIZE >> 1 )
                                                            - img.getWidth() + 2 - MIRROR_DIGICODE_OFFSET_X,
                                                    Floor.getTileScreenY( floorOffsetY, plane + 1 )
                                                            + IMAGE_OFFSETS[( IMAGE_REFS[category][type][i] << 1 ) + 1],
                                                    Graphics.HCENTER | Graphics.BOTTOM );
                            img = null;
                        }
                    }
                    break;

                // The test uses tile - 1 in place of tile. The alpha image shows when the player
                // is behind on the second action plane, or on the post's own plane, at tile - 1 or
                // tile.
                case ( CATEGORY_UNMUTABLE << 8 ) | TYPE_FRONT_POST:
                    // front posts near the player are drawn transparent
                    if ( ( plane == Floor.FIRST_ACTION_PLANE
                            && Game.player.plane == Floor.SECOND_ACTION_PLANE
                            && ( tile - 1 == Game.player.tile || tile - 1 == Game.player.tile - 1 ) )
                            || ( plane == Game.player.plane && ( Game.player.tile == tile || Game.player.tile == ( tile - 1 ) ) ) )
                        img = Game.imgFrontPostAlpha;
                    break;

                case ( CATEGORY_UNMUTABLE << 8 ) | TYPE_FLOOR_INDIC:
                    if ( i == 1 ) {
                        // floor number
                        g.setColor( 0x96ddff );
                        // Image 1 is replaced by the text Game.imgStrFloors[floor.level], centred
                        // on the tile and placed (TILE_SIZE + font height) / 2 below the plane's
                        // tile y, in the colour set just above.
                        g.drawString(
                                      Game.imgStrFloors[floor.level],
                                      Floor.getScreenX( floorOffsetX, tile * Floor.TILE_SIZE
                                                                      + ( Floor.TILE_SIZE >> 1 ) ),
                                      Floor.getTileScreenY( floorOffsetY, plane )
                                              + ( ( Floor.TILE_SIZE + Game.fontCurrentHeight ) >> 1 ),
                                      Graphics.HCENTER | Graphics.BOTTOM );
                        img = null;
                    }
                    break;

                case ( CATEGORY_UNMUTABLE << 8 ) | TYPE_CAMERA_HEAD:
                case ( CATEGORY_MOVEABLE << 8 ) | Moveable.TYPE_CAMERA_SLOW:
                case ( CATEGORY_MOVEABLE << 8 ) | Moveable.TYPE_CAMERA_MEDIUM:
                case ( CATEGORY_MOVEABLE << 8 ) | Moveable.TYPE_CAMERA_FAST:
                    if ( i == 1 ) {
                        floor.drawCameraLink( g, floorOffsetX, floorOffsetY, this, ( ( category << 8 )
                                | type ) );
                        // Camera heads and cameras hand the second image to
                        // floor.drawCameraLink and return at once. Any images after index 1 are
                        // never drawn, and the clip is not restored here, which is only harmless
                        // because these types are never lifts.
                        return;
                    }
                    break;

                case ( CATEGORY_UNMUTABLE << 8 ) | TYPE_CONE_OF_SILENCE:
                    img = Game.imgObject[IMAGE_REFS[category][type][i]];
                    break;

                case ( CATEGORY_TAKEABLE << 8 ) | TYPE_HEALTH_0:
                case ( CATEGORY_TAKEABLE << 8 ) | TYPE_HEALTH_1:
                case ( CATEGORY_TAKEABLE << 8 ) | TYPE_HEALTH_2:
                case ( CATEGORY_TAKEABLE << 8 ) | TYPE_AMMO_0:
                case ( CATEGORY_TAKEABLE << 8 ) | TYPE_AMMO_1:
                case ( CATEGORY_TAKEABLE << 8 ) | TYPE_AMMO_2:
                case ( CATEGORY_TAKEABLE << 8 ) | TYPE_PETROL_0:
                case ( CATEGORY_TAKEABLE << 8 ) | TYPE_PETROL_1:
                case ( CATEGORY_TAKEABLE << 8 ) | TYPE_PETROL_2:
                case ( CATEGORY_TAKEABLE << 8 ) | TYPE_DENTAL_FLOSS:
                    // Frames 1 to 7 draw the takeable's own image unchanged.
                    if ( animFrame == 0 )
                        img = Game.imgTakeableMask;
                    break;

                // laser lines, color saved in animTimer
                case ( CATEGORY_MOVEABLE << 8 ) | Moveable.TYPE_LASER_SLOW:
                case ( CATEGORY_MOVEABLE << 8 ) | Moveable.TYPE_LASER_MEDIUM:
                case ( CATEGORY_MOVEABLE << 8 ) | Moveable.TYPE_LASER_FAST:
                    if ( i == 1 ) {
                        // Draws a line from (-10, -16) to (10, 5) pixels around the object's
                        // screen position in the colour animate stored. img is nulled so image 1
                        // itself is not drawn.
                        g.setColor( animTimer );
                        g.drawLine( Floor.getScreenX( floorOffsetX, posX >> 8 ) + LASER_LINE_OFFSET_X0,
                                    Floor.getScreenY( floorOffsetY, posY >> 8 ) + LASER_LINE_OFFSET_Y0,
                                    Floor.getScreenX( floorOffsetX, posX >> 8 ) + LASER_LINE_OFFSET_X1,
                                    Floor.getScreenY( floorOffsetY, posY >> 8 ) + LASER_LINE_OFFSET_Y1 );
                        img = null;
                    }
                    break;
            }

            // The x and y offsets come from IMAGE_OFFSETS at 2 * index and 2 * index + 1, with the
            // lift slide added on top. When img was swapped for an alpha or mask image, the
            // offsets of the image it replaces are used.
            if ( img != null ) {
                int index = IMAGE_REFS[category][type][i];
                drawImage( g, img, -floorOffsetX
                        + IMAGE_OFFSETS[index << 1] + offsetX, -floorOffsetY
                        + IMAGE_OFFSETS[( index << 1 ) + 1] + offsetY );
            }
        }

        if ( ( ( ( category << 8 ) | type ) == ( ( CATEGORY_UNMUTABLE << 8 ) | TYPE_LIFT ) )
                || ( ( ( category << 8 ) | type ) == ( ( CATEGORY_UNMUTABLE << 8 ) | TYPE_LOCKED_LIFT ) ) ) {
            // reset clip
            g.setClip( oldClipX, oldClipY, oldClipW, oldClipH );
        }

    }


    /**
     * The term (NB_PLANES - 1 - plane) * TILE_SIZE << 8 gives each lower plane a larger base, posX
     * >> 8 orders objects by pixel x within a plane, and the per-type delta shifts the result. For
     * example, with a TILE_SIZE of 16, a takeable at x pixel 56 on the top plane gets 0 + 56 + 17
     * = 73.
     */
    void computeDisplayPriority() {
        displayPriority = ( ( ( Floor.NB_PLANES - 1 - plane ) * Floor.TILE_SIZE << 8 ) + ( posX >> 8 ) )
                + DISPLAY_PRIORITY_DELTA[category][type];
    }
}
