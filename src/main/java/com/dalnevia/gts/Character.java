/*
 * Models every character on a floor, both the two player types and the AI-driven enemies and
 * extras, with tiles along X and planes along Y. Each frame, move, changePlane and attack record
 * an intent or start an action. simulate then runs the AI, which itself calls those methods, moves
 * the character in 8-bit fixed-point coordinates against floor obstacles, picks an animation and
 * clears the movement intents. Static per-type and per-shape tables set speed, health, damage, AI
 * kind and animation, while animType, animFrame and animTimer are advanced by animate and
 * goToNextFrame and read back by draw. Hits go through isBeingHit, which changes health, animation
 * and the next AI step, and for player types may queue a game phase in Game.phaseNext.
 */
package com.dalnevia.gts;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Character extends Moveable {

    /**
     * Pixel offsets of the hand from the character's anchor, indexed by shape. Shots, crossbow
     * bolts and flames start here, with X mirrored by lookingDir and Y measured upward from the
     * feet.
     */
    private static byte[] HAND_OFFSET_X = {16, 15, 27, 27};
    private static byte[] HAND_OFFSET_Y = {40, 36, 40, 40};

    /**
     * Per-shape numerator for the walking frame time: animate sets each walk frame to WALK_CONST /
     * SPEED[type] ms. Max gets 1056000 / 14336 = 73 ms and a weak enemy 1152000 / 10496 = 109 ms,
     * so faster characters step faster.
     */
    private static final int[] WALK_CONST = {1056000, 1056000, 1152000, 1152000};

    /**
     * Walking speed per type, in position units per 1024 ms; a frame moves speed * timeDelta >> 10
     * units, and 256 units make one pixel. Max at 14336 over a 16 ms frame moves 229376 >> 10 =
     * 224 units, just under a pixel.
     */
    static final int[] SPEED = {14336, 17152, 10496, 14336, 17152, 10496, 10496, 10496, 10496, 10496, 10496, 10496, 10496, 10496, 10496, 10496, 10496};
    /**
     * Horizontal speed used instead of SPEED while Max is flying, in the same units.
     */
    static final int FLYING_SPEED = 38400;
    /**
     * Half-width of the body in pixels. The leading edge used for tile tests is posX >> 8 plus or
     * minus this, and it also keeps the character this far from either floor end.
     */
    static int COLLISION_RADIUS = 8;
    /**
     * Health given at construction, indexed by type. isBeingHit subtracts the attacker's power
     * from it unless a reactive enemy dies outright.
     */
    static byte[] STARTING_HEALTH = {Game.FULL_HEALTH, Game.FULL_HEALTH, 3, 4, 5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
                                    };

    /**
     * Damage dealt per kick or gunshot by each type; Agent99 deals 3, every other type 1.
     */
    static byte[] POWER = {1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Held time of the fifth frame of Max's ANIM_PHONE_NO_KEY sequence.
     */
    private static final int PHONE_TIME = 2000;

    /**
     * When false, simulate skips pushing the body out of obstacles during a plane change.
     */
    static boolean processCollisions = true;
    static boolean processPhysics = true;
    /**
     * Chooses the alert behaviour in processAI: shooting enemies attack from range, while the
     * others only strike when adjacent.
     */
    static boolean AICanShoot = true;
    static boolean enableCrossBowDrawing = true;

    /**
     * Character types. Each one indexes SPEED, STARTING_HEALTH, POWER, TYPE_TO_SPRITESET and
     * AI_TYPE, which all hold 17 entries, one per type from 0 to 16.
     */
    static final byte TYPE_MAX = 0;
    static final byte TYPE_AGENT99 = 1;
    static final byte TYPE_WEAK_ENEMY = 2;
    static final byte TYPE_MEDIUM_ENEMY = 3;
    static final byte TYPE_STRONG_ENEMY = 4;
    static final byte TYPE_GUARD = 5;
    static final byte TYPE_KRSTIC = 6;
    static final byte TYPE_DALIP = 7;
    static final byte TYPE_SIEGFRIED = 8;
    static final byte TYPE_AGENT23 = 9;
    static final byte TYPE_AGENT91 = 10;
    static final byte TYPE_LARABEE = 11;
    static final byte TYPE_CHIEF = 12;
    static final byte TYPE_GOVERNOR = 13;
    static final byte TYPE_BRUCE = 14;
    static final byte TYPE_LLOYD = 15;
    static final byte TYPE_RAT = 16;

    /**
     * First step of the type to sprite set to shape chain. The sprite set picks the images in
     * Game.imgCharacter, and its shape picks animation tables, offsets and hand position; the
     * three enemy strengths share one sprite set.
     */
    static final byte[] TYPE_TO_SPRITESET = {Character.SPRITE_MAX, Character.SPRITE_AGENT99, Character.SPRITE_GRUNT, Character.SPRITE_GRUNT, Character.SPRITE_GRUNT, Character.SPRITE_GUARD, Character.SPRITE_KRSTIC, Character.SPRITE_DALIP, Character.SPRITE_SIEGFRIED, Character.SPRITE_AGENT23, Character.SPRITE_AGENT91, Character.SPRITE_LARABEE, Character.SPRITE_CHIEF, Character.SPRITE_GOVERNOR, Character.SPRITE_BRUCE, Character.SPRITE_LLOYD, Character.SPRITE_RAT
                                            };

    /**
     * AI kinds. AI_NONE marks Max and Agent99: they spend ammo, vibrate when hit and never run
     * processAI. Only AI_REACTIVE characters react to sight and noise, show status icons and can
     * be killed in one hit while unaware.
     */
    static final byte AI_NONE = 0;
    static final byte AI_GUARD = 1;
    static final byte AI_REACTIVE = 2;
    static final byte AI_INVICIBLE = 3;

    static final byte[] AI_TYPE = {AI_NONE, AI_NONE, AI_REACTIVE, AI_REACTIVE, AI_REACTIVE, AI_GUARD, AI_GUARD, AI_GUARD, AI_GUARD, AI_INVICIBLE, AI_INVICIBLE, AI_INVICIBLE, AI_INVICIBLE, AI_INVICIBLE, AI_INVICIBLE, AI_INVICIBLE, AI_INVICIBLE
                                  };

    /**
     * Sprite sets index the first dimension of Game.imgCharacter and SPRITESET_TO_SHAPE; SPRITE_NB
     * counts them.
     */
    static final byte SPRITE_MAX = 0;
    static final byte SPRITE_AGENT99 = 1;
    static final byte SPRITE_GRUNT = 2;
    static final byte SPRITE_AGENT23 = 3;
    static final byte SPRITE_BRUCE = 4;
    static final byte SPRITE_CHIEF = 5;
    static final byte SPRITE_GOVERNOR = 6;
    static final byte SPRITE_LARABEE = 7;
    static final byte SPRITE_LLOYD = 8;
    static final byte SPRITE_SIEGFRIED = 9;
    static final byte SPRITE_KRSTIC = 10;
    static final byte SPRITE_GUARD = 11;
    static final byte SPRITE_AGENT91 = 12;
    static final byte SPRITE_DALIP = 13;
    static final byte SPRITE_RAT = 14;
    static final byte SPRITE_NB = 15;

    /**
     * Shapes index ANIM_SHIFT, HAND_OFFSET_X/Y, WALK_CONST and ANIM_OFFSET. Every sprite set
     * except Max, Agent99 and the rat maps to the grunt shape and so to the grunt animation block.
     */
    static final byte SHAPE_MAX = 0;
    static final byte SHAPE_AGENT99 = 1;
    static final byte SHAPE_GRUNT = 2;
    static final byte SHAPE_RAT = 3;

    static final byte[] SPRITESET_TO_SHAPE = {SHAPE_MAX, SHAPE_AGENT99, SHAPE_GRUNT, SHAPE_GRUNT, SHAPE_GRUNT, SHAPE_GRUNT, SHAPE_GRUNT, SHAPE_GRUNT, SHAPE_GRUNT, SHAPE_GRUNT, SHAPE_GRUNT, SHAPE_GRUNT, SHAPE_GRUNT, SHAPE_GRUNT, SHAPE_RAT
                                            };

    /**
     * Start of each shape's block in ANIM_SEQUENCE, ANIM_TIME, ANIM_LOOP and ANIM_ACTION: Max uses
     * entries 0-16, Agent99 17-25, the grunt shape 26-48 and the rat 49-50. getAnimIndex adds
     * animType to this shift.
     */
    private static byte[] ANIM_SHIFT = {0, 17, 26, 49};

    /**
     * Animation numbers are relative to a shape's block, so one number names different animations
     * per shape. ANIM_STEALTH and ANIM_DEATH share 6: for a grunt it is the death sequence, for
     * Max the one played against a wall.
     */
    static final byte ANIM_STAND = 0;
    static final byte ANIM_WALK = 1;
    static final byte ANIM_SHOOT = 2;
    static final byte ANIM_PUNCH = 3;
    static final byte ANIM_HIT = 4;
    static final byte ANIM_OPEN_DOOR = 5;
    static final byte ANIM_DEATH = 6;
    static final byte ANIM_SURPRISED = 8;
    static final byte ANIM_MOON_WALK = 9;
    static final byte ANIM_STEALTH = 6;
    static final byte ANIM_HRD = 7;
    static final byte ANIM_007 = 10;
    static final byte ANIM_PHONE = 11;
    static final byte ANIM_HACK = 12;
    static final byte ANIM_007_END = 13;
    static final byte ANIM_FIRE = 14;
    static final byte ANIM_FLY = 15;
    static final byte ANIM_PHONE_NO_KEY = 16;

    static final byte ANIM_KISS = 7;
    static final byte ANIM_IDLE = 8;

    /**
     * On reactive enemies, whose grunt block maps 5 to a 16-frame sequence of 250 ms frames.
     */
    static final byte ANIM_STUNNED = 5;
    static final byte ANIM_SPLASH = 7;

    static final byte ANIM_DECEPTION = 10;
    static final byte ANIM_LAUGH = 11;
    static final byte ANIM_SHOT = 12;
    static final byte ANIM_CRY = 6;
    static final byte ANIM_INSULT = 7;

    /**
     * Per-shape, per-image [x, y] pixel offsets applied when drawing, indexed by the image number
     * taken from ANIM_SEQUENCE. readAnimOffsets fills one shape's slot, so the outer array must
     * already exist when it is called.
     */
    static int[][][] ANIM_OFFSET;

    boolean isAlarmSpawn = false;
    /**
     * Current health; 0 means dead, and isBeingHit clamps it there. setAnim refuses every
     * animation except ANIM_DEATH for a dead AI character.
     */
    byte health;
    /**
     * Image numbers per frame, in per-shape blocks as ANIM_SHIFT lays out. An entry of -1 draws
     * nothing for that frame, so the grunt death sequence blinks and then leaves the body hidden
     * on its held last frame.
     */
    private static final byte[][] ANIM_SEQUENCE = {
        {0, 1, 2, 1},
        {3, 4, 5, 6, 7, 8, 9, 10},
        {11, 12, 13, 14, 11},
        {15, 16, 17, 17, 18, 15},
        {19, 20, 21},
        {27, 27, 27},
        {22, 23, 24, 25, 26},
        {31, 32, 33, 34, 35, 34, 33, 32, 31, 31},
        {20, 20},
        {10, 9, 8, 7, 6, 5, 4, 3},
        {36, 37, 38, 39, 38, 37, 36, 36},
        {40, 41, 42, 43, 44, 43, 42, 41, 40},
        {28, 29, 30, 29, 28, 27, 0},
        {36, 37, 38, 39},
        {11}, {45}, {40, 41, 42, 43, 44, 43, 42, 41, 40},
        {0, 1, 2, 1},
        {3, 4, 5, 6, 7, 8, 9, 10, 11},
        {15, 12, 13, 14, 15},
        {16, 17, 17, 18, 19, 20}, // attack
        {21, 22, 23}, // hit
        {24, 24, 24},
        {28, 29, 30, 31, 32, 32},
        {24, 25, 26, 27, 27, 26, 25, 24},
        {33, 34, 34},
        {0},
        {1, 2, 3, 4, 5, 6, 7, 8},
        {12, 9, 10, 11, 12},
        {13, 14, 15, 16}, // punch
        {17, 18, 19},
        {20, 21, 22, 21, 20, 21, 22, 21, 20, 21, 22, 21, 20, 21, 22, 21},
        {24, 25, 26, 27, -1, 27, -1, 27, -1, 27, -1, 27, -1, 27, -1},
        {28, 28},
        {19, 19},
        {8, 7, 6, 5, 4, 3, 2, 1},
        {20},
        {23, 24, 23, 24, 23},
        {24, 25, 26, 27},
        {0},
        {1, 2, 3, 4, 5, 6, 7, 8},
        {},
        {9, 10, 11, 12},
        {13, 14, 15},
        {13, 14, 15},
        {19, 20, 19, 20, 19},
        {16, 17, 18, 17, 16},
        {19, 20, 19, 20, 19},
        {8, 7, 6, 5, 4, 3, 2, 1},
        {0},
        {0, 1}
    };

    /**
     * Frame durations in ms, parallel to ANIM_SEQUENCE. A -1 holds the frame until resumeAnim, and
     * checkForWait reports it; 0 advances on the next animate call. Walk entries are overwritten
     * from WALK_CONST and player stand frame 0 with a random time, so the contents change at run
     * time.
     */
    private static final int[][] ANIM_TIME = {
        {1000, 100, 800, 100},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {80, 80, 80, 80, -1},
        {80, 80, -1, 80, 150, 80},
        {80, 80, 80},
        {100, -1, 100},
        {80, 80, 80, 80, -1},
        {80, 80, 80, 150, 600, 80, 80, 80, 80, -1},
        {500, -1},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {80, 80, 80, 350, 80, 80, 80, -1},
        {150, 150, 150, 150, -1, 150, 150, 150, 150},
        {80, 80, 500, 80, 80, 80, -1},
        {80, 80, 80, -1},
        {-1}, {0},
        {150, 150, 150, 150, PHONE_TIME, 150, 150, 150, 150},
        {1000, 100, 800, 100},
        {0, 0, 0, 0, 0, 0, 0, 0, 0},
        {50, 50, 50, 50, -1},
        {50, -1, 80, 50, 50, 50},
        {80, 80, 80},
        {100, -1, 100},
        {150, 150, 150, 150, 500, -1},
        {80, 80, 80, 150, -1, 80, 80, 80},
        {80, 500, -1},
        {-1},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {80, 80, 80, 80, 1000, -1},
        {80, 80, 80, 1000},
        {80, 80, 80},
        {250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250, 250},
        {80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, -1},
        {1000, -1},
        {500, -1},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {0},
        {120, 100, 120, 100, 100},
        {80, 80, 80, -1},
        {-1},
        {0, 0, 0, 0, 0, 0, 0, 0},
        new int[0],
        {80, 80, 80, 80},
        {80, 80, 80},
        {80, 80, 80},
        {80, 80, 80, 80, 80},
        {80, 80, -1, 80, 80},
        {80, 80, 80, 80, 80},
        {0, 0, 0, 0, 0, 0, 0, 0},
        {-1},
        {0, 0}
    };

    /**
     * Whether a finished sequence restarts; when false, goToNextFrame drops back to ANIM_STAND.
     */
    private static final boolean[] ANIM_LOOP = {
        // max
        true, true, false, false, false, false, false, false, false, true,
        false, false, false, false, false, true, false,
        // agent 99
        true, true, false, false, false, false, false, false, false,
        // grunt
        true, true, false, false, false, false, false, false, false, true,
        true, true, false, true, true, false, false, false, false, false,
        false, false, true,
        // rat
        true, true
    };

    /**
     * Action class per animation. 0 locks the character: move, changePlane, kick, shoot, the
     * weapon paths, setAnim without override and the AI steps all bail out. 2 marks animations
     * that simulate replaces with ANIM_STAND once motion stops. 1 allows actions but is left to
     * finish.
     */
    static final byte[] ANIM_ACTION = {
        // max
        2, 2, 1, 0, 0, 0, 2, 0, 1, 2, 0, 0, 0, 0, 0, 2, 0,
        // agent 99
        2, 2, 1, 0, 0, 0, 0, 0, 0,
        // grunt
        2, 2, 1, 0, 0, 0, 0, 0, 1, 2, 1, 1, 0, 2, 2, 1, 0, 0, 0, 0, 0, 1, 2,
        // rat
        2, 2
    };

    byte againstObstacle; // Floor.PHYSICS_ of the obstacle: 0 none ; 1 wall (slide) ; 3 door
    /**
     * Set by changePosition when the move would cross a floor end and the position was clamped;
     * cleared at the start of each simulate.
     */
    boolean isAgainstBorder;

    /**
     * posX when the current plane change began; Max's facing after a wall slide is derived from
     * it.
     */
    private int startChangingPlanePosX;

    /**
     * Builds a new character of the given type, standing at the centre of tile on plane with its
     * type's starting health.
     */
    Character(byte type, Floor floor, int tile, int plane) {
        init(CATEGORY_CHARACTER, type, floor, tile, plane);
        construct();
    }

    /**
     * Copies another character through Moveable's copy constructor, then re-centres it on its
     * tile, resets its health and restarts its waypoint state at waypoint 0.
     */
    Character(Character c) {
        super(c);
        construct();
        initWayPointValue(0, true, true);
    }

    private void construct() {
        // Tile centre in pixels, shifted into fixed point; + binds before <<, so with a 32-pixel
        // tile, tile 3 gives (96 + 16) << 8 = 28672.
        posX = tile * Floor.TILE_SIZE + (Floor.TILE_SIZE >> 1) << 8;
        // The feet sit on the plane's fixed Y line, also in fixed point.
        posY = Floor.getCharacterPosY(plane) << 8;
        health = STARTING_HEALTH[type];
    }

    /**
     * The lookup goes by shape, through type and sprite set, so every grunt-shaped type shares one
     * hand position.
     */
    int getHandOffsetX() {
        return HAND_OFFSET_X[SPRITESET_TO_SHAPE[TYPE_TO_SPRITESET[type]]];
    }

    int getHandOffsetY() {
        return HAND_OFFSET_Y[SPRITESET_TO_SHAPE[TYPE_TO_SPRITESET[type]]];
    }

    /**
     * Moves horizontally by speed over timeDelta in movingDir. It stops at the first tile the
     * floor reports as not passable on this plane and clamps at the floor ends. Returns the
     * blocking tile, or -1 when the path was clear.
     */
    private int changePosition(int timeDelta, int speed) {
        int oldPosX = posX;
        // move is a signed fixed-point distance; movingDir 0 gives no motion.
        int tilePosX, move = movingDir * (speed * timeDelta >> 10),
            collisionTile = -1;
        // Tests every tile from the one under the current leading edge to the one under the
        // leading edge after the move, inclusive, since the bound is one past it. A long step
        // therefore still meets a blocking tile in between.
        for (tilePosX = floor.getTileX((posX >> 8) + movingDir * COLLISION_RADIUS); tilePosX != floor.getTileX((posX + move >> 8)
                + movingDir * COLLISION_RADIUS) + movingDir; tilePosX += movingDir) {
            if (!floor.checkPassThrough(tilePosX, plane, false)) {
                collisionTile = tilePosX;
                break;
            }
        }
        // Allowed range is [COLLISION_RADIUS, floor width - COLLISION_RADIUS] in pixels, shifted
        // to fixed point. Outside it the position is clamped and isAgainstBorder set for
        // simulate's animation choice.
        if (posX + move > COLLISION_RADIUS << 8 && posX + move < floor.length * Floor.TILE_SIZE - COLLISION_RADIUS << 8) {
            posX += move;
        } else {
            isAgainstBorder = true;
            posX = Math.max(COLLISION_RADIUS << 8, Math.min(floor.length * Floor.TILE_SIZE - COLLISION_RADIUS << 8, posX + move));
        }
        if (collisionTile != -1) {
            // Which side the obstacle lies on, from its tile centre relative to the pixel position
            // before the move.
            int collisionDir = Game.sign(collisionTile * Floor.TILE_SIZE + (Floor.TILE_SIZE >> 1) - (oldPosX >> 8), true);
            // Keeps the sub-pixel fraction so that snapping to the obstacle does not discard it.
            int diff = posX - (posX >> 8 << 8);
            // Puts the body edge at the limit getTilePosMaxX gives inside the blocking tile,
            // backed off by the radius on the approach side.
            posX = collisionTile * Floor.TILE_SIZE
                   - collisionDir * COLLISION_RADIUS
                   + floor.getTilePosMaxX(collisionTile, plane, collisionDir, (posX >> 8) + collisionDir * COLLISION_RADIUS, posY >> 8, this, false) << 8;
            posX += diff;
        } else {
            // The contact flag is cleared only on a clear path; this method leaves it untouched
            // when blocked.
            againstObstacle = 0;
        }
        return collisionTile;
    }

    /**
     * Advances the character by timeDelta ms in order: AI, then a plane change or a horizontal
     * move, tile update, animation choice and display priority, and finally clearing the per-frame
     * intents. Any exception is caught and printed with the last stage reached, so a failing frame
     * skips the rest of that update instead of propagating.
     */
    void simulate(int timeDelta) {
        // Stage marker printed if an exception escapes the steps below.
        int debug = 0;
        try {
            debug = 1;
            int collisionTile = -1;
            // Border contact lasts one frame; changePosition sets it again while the character is
            // still clamped.
            isAgainstBorder = false;
            if (AI_TYPE[type] != AI_NONE) {
                // checkForWait returns the animation number only while a held (-1) frame is
                // showing, so this re-applies ANIM_STUNNED when such a frame is reached; Dalip is
                // excluded.
                if (checkForWait() == ANIM_STUNNED && type != TYPE_DALIP) {
                    if (animType != ANIM_STUNNED) {
                        // The insult counter rises only when the stun begins, not while it is
                        // re-applied.
                        Game.increaseInsult(1);
                    }
                    setAnim(ANIM_STUNNED, false, true);
                }
                if (processAI) {
                    processAI(timeDelta);
                    // Any character in alert raises the global alert flag; this code only ever
                    // sets it.
                    if (getAIStep() == AI_STEP_ALERT) {
                        Game.onAlert |= true;
                    }
                }
            }
            debug = 2;
            // A plane change advances only while the current animation does not lock the
            // character; a locking one pauses it midway.
            if (isChangingPlane && ANIM_ACTION[getAnimIndex()] != 0) {
                debug = 21;
                int nextPlanePos = Floor.getCharacterPosY(nextPlaneIndex) << 8;
                debug = 22;
                // Vertical step toward the target plane line, capped at the remaining distance so
                // it never overshoots.
                int deltaY = Game.sign(nextPlanePos - posY, false) * Math.min(Math.abs(nextPlanePos - posY), Math.abs(SPEED[type] * timeDelta >> 10));
                debug = 3;
                posY += deltaY;
                debug = 4;
                // Pushes the body out of anything it now overlaps, first at the right edge, then
                // at the left.
                if (processCollisions) {
                    collisionTile = positionAgainstObstacle(collisionTile, COLLISION_RADIUS);
                    collisionTile = positionAgainstObstacle(collisionTile, -COLLISION_RADIUS);
                }
                debug = 5;

                // Heading to plane 3 also pulls the character toward the centre of
                // Game.activeLift's tile. The max(1, ...) moves it at least one unit per frame, so
                // a very small timeDelta still converges.
                if (nextPlaneIndex == 3) {
                    // center on the active lift
                    int finalPosX;
                    finalPosX = Game.activeLift.tile * Floor.TILE_SIZE + (Floor.TILE_SIZE >> 1) << 8;
                    posX += Game.sign(finalPosX - posX, false) * Math.min(Math.abs(finalPosX - posX),
                                 Math.max(1, Math.abs(SPEED[type] * timeDelta >> 10)));
                }
                debug = 6;

                // Arrival is judged at pixel precision, then the position snaps exactly onto the
                // plane line.
                if (posY >> 8 == nextPlanePos >> 8) {
                    posY = nextPlanePos;
                    isChangingPlane = false;
                    if (againstObstacle != 0) {
                        if (type == TYPE_MAX) {
                            // After sliding along a wall, Max turns to face back toward where the
                            // change started; a sign of 0 leaves the facing unchanged.
                            if (againstObstacle == Floor.PHYSICS_WALL) { // slide
                                System.out.println("LOOKING SLIDE DIR");
                                byte sign = Game.sign(startChangingPlanePosX - posX, false);
                                System.out.println(startChangingPlanePosX + " " + posX + " " + sign);
                                if (sign != 0) {
                                    lookingDir = sign;
                                    System.out.println("LOOKING DIR : " + lookingDir);
                                }
                                System.out.println("looking dir : " + lookingDir);
                            }
                            // If Max is being moved the other way, he turns and drops the contact
                            // so walking can resume.
                            if (isMoving && movingDir != lookingDir) { // look change
                                lookingDir = movingDir;
                                againstObstacle = 0;
                            }
                        } else {
                            againstObstacle = 0;
                        }
                    }
                    planeDir = 0;
                } else {
                    // While still travelling, obstacle contact is discarded, so only contact at
                    // arrival reaches the animation choice.
                    againstObstacle = 0;
                }

                debug = 7;

                // plane follows the tile row under the feet during the whole transition, not only
                // at its end.
                plane = (byte) floor.getTileY(posY >> 8);
                debug = 8;

            } else if (isMoving) {
                // Horizontal moves are skipped while a plane change is progressing, because this
                // is an else branch.
                collisionTile = changePosition(timeDelta, SPEED[type]);
            } else if (isFlying && type == TYPE_MAX) {
                collisionTile = changePosition(timeDelta, FLYING_SPEED);
                if (againstObstacle != 0) {
                    Game.crossBowState = 0;
                    resumeAnim();
                }
            }

            // tile is re-derived from posX after every kind of movement.
            tile = (byte) floor.getTileX(posX >> 8);
            debug = 14;

            // Max against a wall while no alert is active hides (ANIM_STEALTH) instead of stopping.
            if (againstObstacle == Floor.PHYSICS_WALL && type == TYPE_MAX && !Game.oldAlert && ANIM_ACTION[getAnimIndex()] != 0) {
                animate(ANIM_STEALTH, timeDelta, false);
            } else if ((!isFlying && !isMoving && (!isChangingPlane || ANIM_ACTION[getAnimIndex()] == 0)) || isAgainstBorder || againstObstacle != 0) {
                // stopping ? 
                if (ANIM_ACTION[getAnimIndex()] == 2 && ANIM_TIME[getAnimIndex()][animFrame] != -1) {
                    // Stopping: a class-2 animation switches to standing unless it sits on a held
                    // frame; any other animation keeps playing.
                    animate(ANIM_STAND, timeDelta, false);
                } else {
                    animate(animType, timeDelta, false);
                }
            } else if (isFlying) {
                animate(ANIM_FLY, timeDelta, false);
            } else if (movingDir != -lookingDir) {
                // Moving against the facing direction plays the moon walk: movingDir -1 with
                // lookingDir 1 makes movingDir equal -lookingDir and lands in the else.
                animate(ANIM_WALK, timeDelta, false);
            } else {
                animate(ANIM_MOON_WALK, timeDelta, false);
            }
            debug = 15;

            computeDisplayPriority();
            debug = 16;

            // Intents last one frame: move must be called again before the next simulate,
            // otherwise the character stops.
            isFlying = false;
            isMoving = false;
            movingDir = 0;
        } catch (Exception e) {
            System.out.println("DEBUG : " + debug + " " + nextPlaneIndex);
            e.printStackTrace();
        }
    }

    /**
     * Draws the shadow, the current frame (mirrored when facing left), Max's weapons and then at
     * most one icon above the head. Screen positions come from Floor.getScreenX/Y applied to the
     * pixel position.
     */
    void draw(Graphics g, int x, int y) {
        // A -1 frame is invisible: nothing is drawn, not even the shadow or an icon.
        if (ANIM_SEQUENCE[getAnimIndex()][animFrame] == -1) {
            return;
        }
        Image img = Game.imgCharacter[TYPE_TO_SPRITESET[type]][ANIM_SEQUENCE[getAnimIndex()][animFrame]];
        g.drawImage(Game.imgObject[SHADOW_IMAGE_INDEX], Floor.getScreenX(x, posX >> 8), Floor.getScreenY(y, posY >> 8), Graphics.HCENTER | Graphics.VCENTER);
        
        // Facing right uses the stored offsets as they are. Facing left mirrors the image, negates
        // the X offset and adds one pixel for odd-width images so the mirrored frame lines up.
        if (lookingDir > 0) {
            g.drawImage(img, Floor.getScreenX(x, posX >> 8) + getAnimOffsetX(false), Floor.getScreenY(y, posY >> 8) + getAnimOffsetY(false), Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            // mirrored
            Base.zenDrawImageNokia(g, img, Base.TRANS_MIRROR, Floor.getScreenX(x, posX >> 8) - getAnimOffsetX(true), Floor.getScreenY(y, posY >> 8) + getAnimOffsetY(false), Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (type == Character.TYPE_MAX) {
            Game.drawCrossBow(g, x, y);
            Game.drawFlameThrower(g, x, y);
        }
        img = null;

        // Reactive enemies show imgAI[1] while searching, looking or surprised and imgAI[0] in
        // alert, and no icon while stunned or splashed.
        if (processAI && AI_TYPE[type] == AI_REACTIVE && animType != ANIM_SPLASH && animType != ANIM_STUNNED) {
            // we're drawing the AI icon
            switch (getAIStep()) {
            case AI_STEP_SEARCH:
            case AI_STEP_LOOK:
            case AI_STEP_SURPRISED:
                img = Game.imgAI[1];
                break;
            case AI_STEP_ALERT:
                img = Game.imgAI[0];
                break;
            }
        }
        // A set punctuationPoint replaces the AI icon with that imgAI entry.
        if (punctuationPoint >= 0) {
            img = Game.imgAI[punctuationPoint];
        }
        if (img != null) {
            // Anchored bottom-centre (0x21 is Graphics.BOTTOM | Graphics.HCENTER), two tiles above
            // the feet.
            g.drawImage(img, Floor.getScreenX(x, posX >> 8), Floor.getScreenY(y, posY >> 8) - (Floor.TILE_SIZE << 1), 0x21);
        }
    }
    /**
     * Index into Game.imgAI of an icon forced above the head, or -1 for none.
     */
    byte punctuationPoint = -1;

    /**
     * Requests horizontal motion in direction sens for this frame; simulate carries it out and
     * then clears it. Ignored while a locking animation plays or while flying.
     */
    void move(int sens, boolean updateLook) {
        if (ANIM_ACTION[getAnimIndex()] == 0) {
            return;
        }
        if (isFlying) {
            return;
        }
        isMoving = true;
        // During a plane change isMoving is recorded, but movingDir and facing are left as they
        // are.
        if (isChangingPlane) {
            return;
        }
        movingDir = Game.sign(sens, true);
        if (updateLook) {
            lookingDir = movingDir;
        }
    }

    /**
     * Starts a move to plane + sens and returns true. Returns false when locked, flying, already
     * changing, blocked by a laser on the target plane (player types only), or, with
     * checkCollisions, when the floor reports no path.
     */
    boolean changePlane(int sens, boolean checkCollisions) {
        System.out.println("changePlane " + sens + " / " + plane);

        if (ANIM_ACTION[getAnimIndex()] == 0) {
            return false;
        }
        if (isFlying) {
            return false;
        }
        // Only player types are stopped by lasers, and only when leaving one of the two action
        // planes.
        if (AI_TYPE[type] == AI_NONE) {
            // some objects on the target plane block the change
            for (int i = 0; i < Game.displayBuffer[0].size(); i++) {
                Placeable obj = Game.get(Game.displayBuffer[0], i);
                if (obj.tile == tile && obj.plane == plane + sens
                        && (plane == Floor.FIRST_ACTION_PLANE || plane == Floor.SECOND_ACTION_PLANE)) {
                    // Category and type are packed as category << 8 | type, as in Placeable, to match
                    // the three lasers.
                    switch (obj.category << 8 | obj.type) {
                    case (CATEGORY_MOVEABLE << 8) | Moveable.TYPE_LASER_SLOW:
                    case (CATEGORY_MOVEABLE << 8) | Moveable.TYPE_LASER_MEDIUM:
                    case (CATEGORY_MOVEABLE << 8) | Moveable.TYPE_LASER_FAST:
                        return false;
                    }
                }
            }
        }
        // The change itself runs in simulate over later frames; planeDir also feeds getSlideDir in
        // positionAgainstObstacle.
        if (!isChangingPlane && (!checkCollisions || floor.checkChangingPlanePath(tile, sens))) {
            startChangingPlanePosX = posX;
            nextPlaneIndex = plane + sens;
            isChangingPlane = true;
            planeDir = (byte) sens;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Performs this character's attack: a kick if getCharacter finds a target, otherwise a gunshot
     * or, for Max, the current weapon. Returns true only when a kick or gunshot starts.
     */
    boolean attack() {
        if (type == Character.TYPE_MAX && animType == Character.ANIM_STEALTH) {
            return false;
        }
        if (isFlying) {
            return false;
        }
        // AI characters look for the player's type; player types pass -1.
        int enemy = AI_TYPE[type] != AI_NONE ? Game.player.type : -1;
        Moveable hitTarget;
        // With the flame thrower loaded, Max skips the melee search so the flame fires even at
        // close range.
        if (type == Character.TYPE_MAX && Game.currentWeapon == 2 && Game.petrol > 0) {
            hitTarget = null;
        } else {
            // The two 0/1 flags come from facing: 1, 0 when facing left and 0, 1 otherwise.
            hitTarget = Game.getCharacter(Game.currentMoveableList, enemy, -1, tile, plane, lookingDir < 0 ? 1 : 0, lookingDir >= 0 ? 1 : 0, this);
        }
        if (hitTarget == null) {
            // maybe use weapon
            if (type != TYPE_MAX) {
                return shoot();
            }
            switch (Game.currentWeapon) {
            case 0: // gun
                return shoot();
            case 1: // cross bow
                if (ANIM_ACTION[getAnimIndex()] != 0 && !isMoving && !isChangingPlane) {
                    // The bolt misses when getNextInt(10) returns 0; crossBowState 1 launches it
                    // from the hand position, in fixed point.
                    Game.crossBowMissed = Game.getNextInt(10) == 0;
                    Game.crossBowState = 1;
                    Game.crossBowCurrentX = posX + lookingDir * (getHandOffsetX() << 8);
                    setAnim(ANIM_FIRE, true, true);
                } else {
                    return false;
                }
                break;
            case 2: // flame thrower
                if (ANIM_ACTION[getAnimIndex()] != 0 && !isMoving && !isChangingPlane) {
                    if (Game.petrol <= 0) {
                        return false;
                    }
                    setAnim(ANIM_FIRE, true, true);
                    Game.flameThrowerTimer = 0;
                    Game.currentEffectList.addElement(new Effect(
                                                          lookingDir > 0 ? Effect.TYPE_FIRE_RIGHT : Effect.TYPE_FIRE_LEFT,
                                                          floor, tile, plane, (posX >> 8) + lookingDir * getHandOffsetX(),
                                                          (posY >> 8) - getHandOffsetY()));
                    Game.petrol--;
                    Game.repaintHudDown = true; //ammo

                    // Burns objects on this plane in the current tile and the next two tiles
                    // ahead; from tile 5 facing left that is tiles 5, 4 and 3.
                    for (int i = 0; i < Game.displayBuffer[0].size(); i++) {
                        boolean spawnFlames = false;
                        Placeable obj = Game.get(Game.displayBuffer[0], i);
                        if (obj.plane == plane && (obj.tile == tile || obj.tile == tile + lookingDir || obj.tile == tile + (lookingDir << 1))) {

                            switch (obj.category) {
                            case CATEGORY_BREAKABLE:
                                Game.destroyBreakable(obj);
                                spawnFlames = true;
                                break;
                            // Only living AI characters burn: they take 100 damage with sens 0 and
                            // 2 insult points, and isBeingHit may kill them outright.
                            case CATEGORY_CHARACTER:
                                if (AI_TYPE[obj.type] != AI_NONE && ((Character) obj).health > 0) {
                                    ((Character) obj).isBeingHit(0, false, 2, this, 100);
                                    spawnFlames = true;
                                }
                                break;
                            }

                            if (spawnFlames) {
                                // Each burnt object gets two flames scattered within about a tile
                                // around it and one big blast half a tile above its feet.
                                for (int j = 0; j < 2; j++) {
                                    Game.currentEffectList.addElement(
                                        new Effect(Effect.TYPE_FLAME, obj.floor, obj.tile, obj.plane,
                                                   (obj.posX >> 8) + Game.getNextInt(Floor.TILE_SIZE) - (Floor.TILE_SIZE >> 1),
                                                   (obj.posY >> 8) - Game.getNextInt(Floor.TILE_SIZE)));
                                }

                                Game.currentEffectList.addElement(
                                    new Effect(Effect.TYPE_BIG_BLAST, obj.floor, obj.tile, obj.plane,
                                               obj.posX >> 8, (obj.posY >> 8) - (Floor.TILE_SIZE >> 1)));
                            }
                        }
                    }
                } else {
                    return false;
                }
                break;
            }
        } else { // kick
            return kick((Character) hitTarget);
        }

        // Crossbow and flame attacks end here and report false even when they fired.
        return false;
    }

    /**
     * Plays the punch; an AI attacker also damages the target and adds blood, while a player's
     * kick only stores the target in Game.currentPlaceable. Fails while locked, moving, changing
     * plane, mid-punch, or when the target is dead.
     */
    private boolean kick(Character character) {
        if (ANIM_ACTION[getAnimIndex()] != 0 && !isMoving && !isChangingPlane) {
            // A punch that has not reached a held frame cannot be restarted.
            if (animType == ANIM_PUNCH && ANIM_TIME[getAnimIndex()][animFrame] != -1) {
                return false;
            }
            if (character.health > 0) {

                animate(ANIM_PUNCH, 0, true);

                if (AI_TYPE[type] != AI_NONE) {
                    // sens points from the target toward the attacker, so isBeingHit makes the
                    // target search that way.
                    character.isBeingHit(Game.sign(tile - character.tile, true), true, 0, this, POWER[type]);

                    int shotX = character.posX >> 8;
                    // Blood appears at the target's X and this attacker's hand height, jittered by
                    // getNextInt(10) - 5 on each axis.
                    int shotY = Floor.getCharacterPosY(plane) - getHandOffsetY();
                    shotX += Game.getNextInt(10) - 5;
                    shotY += Game.getNextInt(10) - 5;
                    Game.currentEffectList.addElement(new Effect(Effect.TYPE_IMPACT_BLOOD, character.floor, character.tile,
                                                      character.plane, shotX, shotY));

                } else {
                    Game.currentPlaceable = character;
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Fires the gun along this plane in the facing direction, scanning up to SHOT_TILE_NB tiles
     * for a wall or a character. Returns true whenever a shot is fired, with or without an impact.
     */
    private boolean shoot() {
        if (ANIM_ACTION[getAnimIndex()] != 0 && !isMoving && !isChangingPlane) {
            if (animType == ANIM_SHOOT && ANIM_TIME[getAnimIndex()][animFrame] != -1) {
                return false;
            }
            if (AI_TYPE[type] == AI_NONE && Game.ammo <= 0) {
                return false;
            }
            // Marks the shooter's tile as a noise; reactive enemies within AI_EAR_TILE_NB tiles
            // react to it in processAI.
            Game.noiseTile = tile;
            if (AI_TYPE[type] == AI_NONE) {
                Game.ammo--;
                Game.repaintHudDown = true;
            }

            animate(ANIM_SHOOT, 0, true);

            // shot holds the impact point in pixels. X starts at the far floor edge, and
            // determineImpact overwrites it when something is hit.
            int[] shot = new int[2];
            byte impactType = -1;
            int collisionTile;
            if (lookingDir > 0) {
                shot[0] = floor.length * Floor.TILE_SIZE;
                // The scan stops at the floor's last tile even if SHOT_TILE_NB would reach
                // further.
                for (collisionTile = tile + 1; collisionTile <= Math.min(tile + SHOT_TILE_NB, floor.length - 1); collisionTile++) {
                    impactType = determineImpact(collisionTile, lookingDir, shot);
                    if (impactType != -1) {
                        break;
                    }
                }
            } else {
                shot[0] = 0;
                for (collisionTile = tile - 1; collisionTile >= Math.max(tile - SHOT_TILE_NB, 0); collisionTile--) {
                    impactType = determineImpact(collisionTile, lookingDir, shot);
                    if (impactType != -1) {
                        break;
                    }
                }
            }
            if (impactType == -1) {
                // no impact -> out of screen
                return true;
            }
            // The impact height is the shooter's hand height on its own plane, whatever was hit.
            shot[1] = Floor.getCharacterPosY(plane) - getHandOffsetY();
            shot[0] += Game.getNextInt(10) - 5;
            shot[1] += Game.getNextInt(10) - 5;
            if (impactType == 2) { // impact character
                Game.currentEffectList.addElement(new Effect(Effect.TYPE_IMPACT_BLOOD, floor, collisionTile, plane, shot[0], shot[1]));
            } else {
                // Bullet holes are added only on walls hit while facing right.
                if (lookingDir > 0 && impactType == 1) { // wall/door
                    Game.currentEffectList.addElement(new Effect(Effect.TYPE_HOLE,
                                                      floor, collisionTile, plane, shot[0], shot[1]));
                }
                Game.currentEffectList.addElement(new Effect(Effect.TYPE_IMPACT,
                                                  floor, collisionTile, plane, shot[0], shot[1]));
            }
            return true;
        }
        return false;
    }

    /**
     * Applies a hit from attacker. sens (-1, 0 or 1) is the direction the victim then searches,
     * increaseInsult the insult points for catching a reactive enemy unaware, and power the damage
     * otherwise.
     */
    void isBeingHit(int sens, boolean launchInsult, int increaseInsult, Moveable attacker, int power) {

        // Special scripts can swallow the hit entirely.
        if (Game.checkForSpecialScripts(this)) {
            return;
        }
        if (type == TYPE_MAX) {
            // On level 3 or later with a full insult gauge, a launchInsult hit on Max stores the
            // attacker and queues phase 8.
            if (launchInsult && Game.currentLevel >= 3 && Game.insult >= Game.FULL_INSULT) {
                Game.currentPlaceable = attacker;
                Game.phaseNext = 8;
            }
            // Being hit cancels a flying crossbow bolt and the flame thrower timer.
            if (Game.crossBowState != 0) {
                Game.crossBowState = 0;
            }
            Game.flameThrowerTimer = -1;
        }
        if (AI_TYPE[type] == AI_NONE) {
            Game.playVibra(200);
            Game.repaintHudUp = true;
        }
        // Reactive enemies die at once when stunned or splashed, or when hit while neither alert
        // nor surprised, which also adds insult points. Otherwise power is subtracted: a medium
        // enemy with health 4 shot in alert by Max (power 1) drops to 3.
        if (AI_TYPE[type] == AI_REACTIVE && (animType == ANIM_STUNNED || animType == ANIM_SPLASH)) {
            health = 0;
        } else if (AI_TYPE[type] == AI_REACTIVE && getAIStep() != AI_STEP_ALERT
                   && getAIStep() != AI_STEP_SURPRISED && animType != ANIM_SPLASH) {
            if (increaseInsult > 0) {
                Game.increaseInsult(increaseInsult);
            }
            health = 0;
        } else {
            health -= power;
        }
        if (health > 0) {
            setAnim(ANIM_HIT, true, true);
            // Queues a search with its direction in the high nibble. sens -1 gives (-16 & 0xf0) |
            // step, a byte whose >> 4 in processAI is -1 again, so the sign survives.
            nextAIStep = (byte) (AI_STEP_SEARCH | ((sens << 4) & 0xf0));
        } else {
            // Clamped so that 0 means dead even after a large hit, such as 100 flame damage.
            health = 0;
            if (AI_TYPE[type] == AI_NONE) {
                if (type == TYPE_MAX) {
                    setAnim(ANIM_PHONE, true, true);
                } else if (type == TYPE_AGENT99) {
                        setAnim(ANIM_DEATH, true, true);
                }
                // Losing a player character queues phase 13; Max plays the phone animation,
                // Agent99 the death one.
                Game.phaseNext = 13;
            } else {
                setAnim(ANIM_DEATH, true, true);
                // Clearing value wipes the packed waypoint fields that processAI reads.
                value = 0;
            }
        }
    }

    /**
     * Decides what the shot hits in impactTile. Returns 2 after hitting a living character there,
     * 1 for a blocking tile, 0 for an empty tile at either floor end and -1 to keep scanning;
     * shot[0] receives the impact X in pixels.
     */
    private byte determineImpact(int impactTile, int dir, int[] shot) {
        byte impact = -1;
        // A tile that stops bullets puts the impact at its surface, but a character standing in
        // front of it can still be hit first.
        if (!floor.checkPassThrough(impactTile, plane, true)) {
            shot[0] = impactTile * Floor.TILE_SIZE + floor.getTilePosMaxX(impactTile, plane, lookingDir, (impactTile + 1) * Floor.TILE_SIZE, Floor.getCharacterPosY(plane), null, false);
            impact = 1;
        }
        for (int i = 0; i < Game.currentMoveableList.size(); i++) {
            Moveable o = (Moveable) Game.get(Game.currentMoveableList, i);
            // With a wall in the tile, a character counts only if it is at or before the middle as
            // seen by the shot. Facing right, its offset in the tile must be at or left of the
            // centre.
            if (o.category == CATEGORY_CHARACTER && o.plane == plane && o.tile == impactTile
                && ((Character) o).health > 0 && (impact != 1 || Game.sign(Floor.getXPosInTile(impactTile, o.posX >> 8) - (Floor.TILE_SIZE >> 1), false) != dir)) {
                shot[0] = o.posX >> 8;
                ((Character) o).isBeingHit(dir, true, 3, this, POWER[type]);
                return 2;
            }
        }
        if (impact != -1) {
            return 1;
        }

        // The floor ends stop the scan with impact 0, so the shot still shows an impact at the
        // edge.
        if (impactTile != 0 && impactTile != floor.length - 1) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Pushes posX out of obstacles at the edge posX + delta. It snaps that edge to the limit
     * getTilePosMaxX allows in the tile under it, repeating until the edge stays in the same tile,
     * and returns that tile. The incoming tile is compared with the first tile found, so a
     * matching value ends the loop after one pass.
     */
    private int positionAgainstObstacle(int tile, int delta) {
        int oldTile;
        do {
            oldTile = tile;
            tile = floor.getTileX((posX >> 8) + delta);
            posX = tile * Floor.TILE_SIZE - delta
                   + floor.getTilePosMaxX(tile, plane, floor.getSlideDir(tile, plane, planeDir, posX >> 8), (posX >> 8) + delta, posY >> 8, this, true) << 8;
        } while (tile != oldTile);
        return tile;
    }

    /**
     * Switches the AI to returning to its next waypoint, faces toward that tile's centre and runs
     * one AI step at once with no elapsed time.
     */
    void goBackToWayPoint() {
        initAIValue(AI_STEP_WAYPOINT_BACK);
        nextAIStep = AI_STEP_WAYPOINT_BACK;
        // The target tile is the getBits(value, 15, 8) field, the same next-tile field processAI
        // reads.
        lookingDir = Game.sign((Game.getBits(value, 15, 8) * Floor.TILE_SIZE + (Floor.TILE_SIZE >> 1) << 8) - posX, true);
        processAI(0);
    }

    /**
     * True when the player is visible from tile on plane. The player must be within AISight tiles
     * and in the facing direction, every tile in between must let sight through, a cross-plane
     * path must exist when sharing a tile, and the player must not be in stealth facing a
     * different way from this character.
     */
    private boolean checkIsInSight(int tile, int plane) {
        int delta = Game.player.tile - tile;
        if (Math.abs(delta) > AISight) {
            return false;
        }
        if (delta != 0 && Game.sign(delta, true) != lookingDir) { // so looking dir 0 may be broken ...
            return false;
        }
        if (tile == Game.player.tile && plane != Game.player.plane
                && !floor.checkChangingPlanePath(tile, Game.sign(Game.player.plane - plane, false))) {
            return false;
        }
        // The scan stops before the player's tile; each tile before it must let sight through on
        // this plane and on the player's plane.
        for (int i = tile; i != Game.player.tile; i += Game.sign(delta, true)) {
            if (!floor.checkPassThrough(i, plane, true)) {
                return false;
            }
            if (Game.player.plane != plane && !floor.checkPassThrough(i, Game.player.plane, true)) {
                return false;
            }
        }
        if (Game.player.type == TYPE_MAX && Game.player.animType == Character.ANIM_STEALTH && Game.player.lookingDir != lookingDir) {
            return false;
        }
        return true;
    }

    /**
     * Used by the AI while pushing against a door. The door object is looked up on this tile when
     * facing right, or two tiles back when facing left, and acted on only while closed (frame 0).
     */
    private void checkForAIOpeningDoors() {
        if (againstObstacle == Floor.PHYSICS_DOOR) {
            Placeable placeable = Game.get(floor.objectList, CATEGORY_UNMUTABLE, -1, tile + (lookingDir == -1 ? -2 : 0), plane);
            if (placeable != null && placeable.animFrame == 0) {
                // Doors always open. A locked door opens only when the upper half of value is -1.
                if (placeable.type == TYPE_DOOR || (placeable.type == TYPE_LOCKED_DOOR && (placeable.value >> 16) == -1)) {
                    Game.openCurrentDoor(placeable, this);
                }
            }
        }
    }

    /**
     * Runs one AI step. Reactive perception queues a step in nextAIStep, a queued search, alert or
     * surprise is applied, and the current step then acts through move, changePlane or attack,
     * which simulate carries out. Several steps recurse with timeDelta 0 to act on a new step in
     * the same frame.
     */
    private void processAI(int timeDelta) {
        // Characters without waypoints have no AI.
        if (wayPoints == null) {
            return;
        }

        if (AI_TYPE[type] == AI_REACTIVE) {
            // Priority: stun, then sight, then noise; only the first that applies queues a step.
            if (animType == ANIM_STUNNED) {
                initAIValue(AI_STEP_LOOK);
                nextAIStep = AI_STEP_LOOK;
            } else if (checkIsInSight(tile, plane)) {
                switch (getAIStep()) {
                case AI_STEP_SEARCH:
                case AI_STEP_ALERT:
                case AI_STEP_LOOK:
                    nextAIStep = AI_STEP_ALERT;
                    break;
                default:
                    nextAIStep = AI_STEP_SURPRISED;
                    break;
                }
            } else if (Game.noiseTile != -1 && Math.abs(Game.noiseTile - tile) <= AI_EAR_TILE_NB) {
                // heard a noise
                switch (getAIStep()) {
                case AI_STEP_SEARCH:
                case AI_STEP_ALERT:
                case AI_STEP_LOOK:
                    // Search toward the noise, with its sign packed into the high nibble as in
                    // isBeingHit.
                    nextAIStep = (byte) (Game.sign(Game.noiseTile - tile, true)
                                         << 4 & 0xf0 | AI_STEP_SEARCH);
                    break;
                default:
                    nextAIStep = AI_STEP_SURPRISED;
                    break;
                }
            }
        }
        // A locking animation freezes the rest of the AI for this frame.
        if (ANIM_ACTION[getAnimIndex()] == 0) {
            return;
        }
        // Packed fields in value: current waypoint index, next waypoint tile, and a one-bit plane
        // offset from SECOND_ACTION_PLANE.
        int currentWayPoint = Game.getBits(value, 23, 6);
        int nextTile = Game.getBits(value, 15, 8);
        int nextPlane = Game.getBits(value, 29, 1);
        // A queued search while already searching only needs a turn toward its direction.
        if (getAIStep() == AI_STEP_SEARCH && (nextAIStep & 0xf) == AI_STEP_SEARCH
                && lookingDir != nextAIStep >> 4) {
            lookingDir = (byte) (nextAIStep >> 4);
        }

        // Only search, alert and surprise are applied from the queue, which is then reset to -1.
        if ((nextAIStep & 0xf) != getAIStep()) {
            // does AI step correspond to new plan by char ?
            switch (nextAIStep & 0xf) {
            case AI_STEP_SEARCH:
            case AI_STEP_ALERT:
            case AI_STEP_SURPRISED:
                initAIValue(nextAIStep);
                if ((nextAIStep & 0xf) == AI_STEP_SEARCH) {
                    lookingDir = (byte) (nextAIStep >> 4);
                } else if ((nextAIStep & 0xf) == AI_STEP_SURPRISED) {
                    // Surprise plays ANIM_IDLE. Its grunt version holds its second frame until
                    // resumeAnim releases it when surprise turns into alert.
                    setAnim(ANIM_IDLE, true, true);
                }
                nextAIStep = -1;
                break;
            }
        }
        switch (getAIStep()) {
        case AI_STEP_WAYPOINT_MOVE:
            boolean changeStep = false;
            // Waypoints with bit 0x80 complete once no plane change is running; the others walk
            // toward the next tile's centre.
            if ((wayPoints[currentWayPoint] & 0x80) != 0) {
                changeStep = !isChangingPlane;
            } else {
                // Offset from the target tile's centre. The waypoint counts as reached when the
                // offset is 0 or already points the way the character faces, and posX then snaps
                // to the centre.
                int delta = Floor.getXPosInTile(nextTile, posX >> 8) - (Floor.TILE_SIZE >> 1);
                if (delta != 0 && Game.sign(delta, true) != lookingDir) {
                    move(lookingDir, false);
                } else {
                    changeStep = true;
                    posX = nextTile * Floor.TILE_SIZE + (Floor.TILE_SIZE >> 1) << 8;
                }
            }
            if (changeStep) {
                initAIValue(AI_STEP_WAYPOINT_WAIT);
                processAI(0);
            } else {
                checkForAIOpeningDoors();
            }
            break;
        case AI_STEP_WAYPOINT_WAIT:
            // wait on the waypoint, then head for the next one
            if (incrementTime(timeDelta, WAYPOINT_WAIT_TIMES[Game.getBits(wayPoints[currentWayPoint], 4, 2)])) {
                // Waypoints cycle: after the last one comes index 0.
                currentWayPoint = (currentWayPoint + 1) % wayPoints.length;
                initWayPointValue(currentWayPoint, true, false);
                // With a single waypoint the new state is not processed in this frame.
                if (wayPoints.length > 1) {
                    processAI(0);
                }
            }
            break;
        case AI_STEP_SEARCH:
            checkForAIOpeningDoors();
            if (againstObstacle != 0) {
                // Blocked while searching, the enemy tries the other action plane. The expression
                // toggles between SECOND_ACTION_PLANE and the plane after it: on
                // SECOND_ACTION_PLANE (1 - 0) << 1 - 1 = 1, one plane later (1 - 1) << 1 - 1 = -1.
                if (!changePlane((1 - (plane - Floor.SECOND_ACTION_PLANE) << 1) - 1, true) && !isChangingPlane) {
                    move(lookingDir, false);
                }
            } else {
                move(lookingDir, false);
            }
            // A search turns into a look-around after AI_SEARCH_TIME, and AI_LOOK_TIME later the
            // return to the waypoint begins.
            if (incrementTime(timeDelta, AI_SEARCH_TIME)) {
                initAIValue(AI_STEP_LOOK);
                processAI(0);
            }
            break;
        case AI_STEP_LOOK:
            if (incrementTime(timeDelta, AI_LOOK_TIME)) {
                goBackToWayPoint();
            }
            break;
        case AI_STEP_SURPRISED:
            lookingDir = Game.sign(Game.player.posX - posX, true);
            if (incrementTime(timeDelta, AI_SURPRISED_TIME)) {
                initAIValue(AI_STEP_ALERT);
                resumeAnim();
                processAI(0);
            }
            break;
        case AI_STEP_ALERT:
            lookingDir = Game.sign(Game.player.posX - posX, true);
            // In alert, AICanShoot decides. Shooters attack on the same plane and otherwise close
            // in across planes; with shooting off, enemies strike only when adjacent and otherwise
            // walk or switch plane toward the player.
            if (checkIsInSight(tile, plane)) {
                checkForAIOpeningDoors();
                if (AICanShoot) {
                    if (Game.player.plane == plane) {
                        attack();
                    } else if (Game.player.plane != plane && checkIsInSight(tile, Game.player.plane)) {
                        if (!changePlane(Game.player.plane - plane, true) && !isChangingPlane) {
                            move(lookingDir, true);
                        }
                    } else {
                        move(lookingDir, true);
                    }
                } else if (Game.player.plane == plane && Math.abs(Game.player.tile - tile) <= 1) {
                    attack();
                } else {
                    if (tile == Game.player.tile) {
                        changePlane(Game.player.plane - plane, true);
                    } else {
                        if (againstObstacle == 0) {
                            move(lookingDir, true);
                        } else {
                            if (!isChangingPlane) {
                                changePlane((1 - (plane - Floor.SECOND_ACTION_PLANE) << 1) - 1, true);
                            }
                        }
                    }
                }
            } else {
                // Losing sight queues a search in the current facing and re-runs the AI at once.
                nextAIStep = (byte) (lookingDir << 4 & 0xf0 | AI_STEP_SEARCH);
                processAI(0);
            }
            break;
        // Return trip: switch planes when blocked or on the wrong plane, otherwise walk to the
        // waypoint tile's centre, then restore the waypoint state and resume.
        case AI_STEP_WAYPOINT_BACK:
            int delta = Floor.getXPosInTile(nextTile, posX >> 8) - (Floor.TILE_SIZE >> 1);
            checkForAIOpeningDoors();
            System.out.println(nextTile + " " + nextPlane + " " + delta);
            if (againstObstacle != 0) {
                changePlane((1 - (plane - Floor.SECOND_ACTION_PLANE) << 1) - 1, true);
            } else if (delta != 0 && Game.sign(delta, true) != lookingDir) {
                move(lookingDir, false);
            } else if (plane != nextPlane + Floor.SECOND_ACTION_PLANE) {
                changePlane((1 - (plane - Floor.SECOND_ACTION_PLANE) << 1) - 1, true);
            } else if (!isChangingPlane) {
                posX = nextTile * Floor.TILE_SIZE + (Floor.TILE_SIZE >> 1) << 8;
                initWayPointValue(currentWayPoint, false, false);
                processAI(0);
            }
            break;
        }
    }

    /**
     * Index of the current animation in the shared tables; a grunt-shaped enemy punching gives 3 +
     * 26 = 29, the {13, 14, 15, 16} sequence.
     */
    int getAnimIndex() {
        return animType + ANIM_SHIFT[SPRITESET_TO_SHAPE[TYPE_TO_SPRITESET[type]]];
    }

    /**
     * Fills ANIM_OFFSET[type] from bytes: a big-endian 16-bit count, then that many [x, y] pairs
     * of signed big-endian 16-bit values. The drawing code indexes the first dimension by shape.
     */
    static void readAnimOffsets(byte[] offsets, int type) {
        int nb = (((offsets[0] & 0xff) << 8) + (offsets[1] & 0xff));
        ANIM_OFFSET[type] = new int[nb][2];
        int pos = 2;
        for (int i = 0; i < nb; i++) {
            for (int j = 0; j < 2; j++) {
                // Sign extension: a set top bit presets the upper 16 bits, so bytes 0xFF 0xFE give
                // 0xFFFF0000 + 0xFFFE = -2. New arrays start at 0, so positive values are just the
                // sum.
                if ((offsets[pos] & 0x80) != 0) {
                    ANIM_OFFSET[type][i][j] = 0xFFFF0000;
                }
                // The two bytes add as a big-endian 16-bit value.
                ANIM_OFFSET[type][i][j] += ((offsets[pos] & 0xff) << 8) + (offsets[pos + 1] & 0xff);
                pos += 2;
            }
        }
    }

    /**
     * X offset of the current frame's image; with approx, odd-width images add one pixel, as used
     * for mirrored drawing.
     */
    private int getAnimOffsetX(boolean approx) {
        return ANIM_OFFSET[SPRITESET_TO_SHAPE[TYPE_TO_SPRITESET[type]]][ANIM_SEQUENCE[getAnimIndex()][animFrame]][0]
               + (approx && (Game.imgCharacter[TYPE_TO_SPRITESET[type]][ANIM_SEQUENCE[getAnimIndex()][animFrame]].getWidth() & 1) != 0 ? 1 : 0);
    }

    private int getAnimOffsetY(boolean approx) {
        return ANIM_OFFSET[SPRITESET_TO_SHAPE[TYPE_TO_SPRITESET[type]]][ANIM_SEQUENCE[getAnimIndex()][animFrame]][1]
               + (approx && (Game.imgCharacter[TYPE_TO_SPRITESET[type]][ANIM_SEQUENCE[getAnimIndex()][animFrame]].getHeight() & 1) != 0 ? 1 : 0);
    }

    /**
     * Returns animType while the current frame is held (time -1), otherwise -1.
     */
    byte checkForWait() {
        if (ANIM_TIME[getAnimIndex()][animFrame] == -1) {
            return animType;
        } else {
            return -1;
        }
    }

    /**
     * Releases a held frame by stepping past it; does nothing on a timed frame.
     */
    void resumeAnim() {
        if (ANIM_TIME[getAnimIndex()][animFrame] != -1) {
            return;
        }
        goToNextFrame();
    }

    /**
     * Starts anim through animate with no elapsed time. Without override, a locking animation
     * cannot be replaced, and dead AI characters accept only ANIM_DEATH. init restarts even the
     * same animation from frame 0.
     */
    void setAnim(byte anim, boolean init, boolean override) {
        if (ANIM_ACTION[getAnimIndex()] == 0 && !override) {
            return;
        }
        if (AI_TYPE[type] != AI_NONE && anim != ANIM_DEATH && health <= 0) {
            return;
        }
        animate(anim, 0, init);
    }

    /**
     * Adds timeDelta to the frame timer and moves at most one frame per call; leftover time is
     * dropped because goToNextFrame resets the timer. A new animation, or init, restarts at frame
     * 0 with a zero timer, so it ignores this call's timeDelta.
     */
    private void animate(byte animType, int timeDelta, boolean init) {

        animTimer += timeDelta;
        if (this.animType != animType || init) {
            this.animType = animType;
            animFrame = 0;
            animTimer = 0;
        }
        if (animType == Character.ANIM_WALK || animType == Character.ANIM_MOON_WALK) { // step cycle
            // Written just before the comparison below, so each character's own speed sets the
            // frame time even though its shape shares the entry.
            ANIM_TIME[getAnimIndex()][animFrame] = WALK_CONST[SPRITESET_TO_SHAPE[TYPE_TO_SPRITESET[type]]] / SPEED[type];
        }
        // Held frames (-1) never advance here, only through resumeAnim.
        if (animTimer >= ANIM_TIME[getAnimIndex()][animFrame] && ANIM_TIME[getAnimIndex()][animFrame] != -1) {
            goToNextFrame();
        }
    }

    /**
     * Advances one frame and wraps at the end of the sequence; a non-looping animation then falls
     * back to ANIM_STAND.
     */
    private void goToNextFrame() {
        if (++animFrame == ANIM_SEQUENCE[getAnimIndex()].length) {
            animFrame = 0;
            if (!ANIM_LOOP[getAnimIndex()]) {
                animate(ANIM_STAND, 0, false);
            }
        }
        animTimer = 0;

        // For player types, whenever this leaves the stand animation at frame 0, by wrapping or by
        // falling back, that frame lasts 500 plus getNextInt(1500) ms, written into the shared
        // table.
        if (AI_TYPE[type] == AI_NONE && animType == ANIM_STAND && animFrame == 0) {
            // random idle duration
            ANIM_TIME[getAnimIndex()][0] = Game.getNextInt(1500) + 500;
        }
    }
}
