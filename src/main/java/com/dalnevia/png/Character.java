package com.dalnevia.png;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Character {

    private static byte[] HAND_OFFSET_X = {10, 18};
    private static byte[] HAND_OFFSET_Y = {24, 27};

    // Properties according to the character type
    static final int[] SPEED = { 45 * 256, 22 * 256,};

    static int getSpeed(byte type) {
        // Enemies move 256 units, one pixel per 1024 ms, faster for each level.
        return SPEED[type] + (type == TYPE_ENEMY ? Game.level * 256 : 0);
    }

    static final int AI_RELOAD_TIME = 1000;

    static byte[] STARTING_HEALTH = {40, 1};

    static byte getPower(byte type) {
        byte power = 1;
        if (type == TYPE_ENEMY) {
            // Enemy damage grows by one for each level.
            power += Game.level;
        }
        return power;
    }
    static final byte[] AI_TYPE = {Character.AI_NONE, Character.AI_REACTIVE};

    static final byte SPRITE_NB = 3;
    static final byte SPRITE_AGENT99 = 0;
    static final byte SPRITE_GRUNT = 1;

    static final byte SHAPE_AGENT99 = 0;
    static final byte SHAPE_GRUNT = 1;
    static final byte[] SPRITESET_TO_SHAPE = {SHAPE_AGENT99, SHAPE_GRUNT};

    private static final int[] WALK_CONST = {22000 * 64, 24000 * 64};
    static int COLLISION_RADIUS = 10;

    private static byte[] ANIM_SHIFT = {0, 7};

    static final byte ANIM_STAND  = 0;
    static final byte ANIM_WALK   = 1;
    static final byte ANIM_SHOOT  = 2;
    static final byte ANIM_PUNCH  = 3;
    static final byte ANIM_HIT    = 4;
    static final byte ANIM_DEATH  = 5;
    static final byte ANIM_KISS   = 6;

    // Animation constants
    // 1. Offsets
    static int[][][] ANIM_OFFSET;
    // 2. Sequence of sprites (-1 is a hidden frame)
    private static final byte[][] ANIM_SEQUENCE = {
            {0},                              // Stand     [Shape 0]
            {1, 2, 3, 4, 5},                  // Walk      [Shape 0]
            {6, 7, 8},                        // Shoot     [Shape 0]
            {9, 10, 10, 11},                  // Punch     [Shape 0]
            {12, 13},                         // Hit       [Shape 0]
            {17, 18, 19, 19},                 // Death     [Shape 0]
            {14, 15, 16, 16, 15, 14},         // Kiss      [Shape 0]

            {0},                              // Stand     [Shape 1]
            {0, 1, 2, 3},                     // Walk      [Shape 1]
            {0},                              // Shoot     [Shape 1]
            {4, 5, 6},                        // Punch     [Shape 1]
            {7, 8},                           // Hit       [Shape 1]
            {9, 10, 11, -1, 11, -1, 11, -1, 11, -1, 11, -1, 11, -1},  // Death     [Shape 1]
    };

    // 3. Length of each sprite (-1 waits until resumed)
    private static final int[][] ANIM_TIME = {
            {1000},                         // Stand     [Shape 0]
            {         0, 0, 0, 0, 0},       // Walk      [Shape 0] Computed from the walking speed
            {100, 100, -1},                 // Shoot     [Shape 0]
            {50, -1, 80, 150},              // Punch     [Shape 0]
            {120, 120},                     // Hit       [Shape 0]
            {300, 300, 500, -1},            // Death     [Shape 0]
            {120, 120, 150, -1, 120, 120},  // Kiss      [Shape 0]

            {-1},                           // Stand    [Shape 1]
            {0, 0, 0, 0},                   // Walk     [Shape 1]
            {80},                           // Shoot    [Shape 1]
            {120, 120, 1000},               // Punch    [Shape 1]
            {120, 120},                     // Hit      [Shape 1]
            {160, 160, 160, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, -1},  // Death    [Shape 1]
    };

    // 4. Looping
    private static final boolean[] ANIM_LOOP = {
            true,  // Stand     [Shape 0]
            true,  // Walk      [Shape 0]
            false, // Shoot     [Shape 0]
            false, // Punch     [Shape 0]
            false, // Hit       [Shape 0]
            false, // Death     [Shape 0]
            false, // Kiss      [Shape 0]

            true,  // Stand     [Shape 1]
            true,  // Walk      [Shape 1]
            false, // Shoot     [Shape 1]
            false, // Punch     [Shape 1]
            false, // Hit       [Shape 1]
            false, // Death     [Shape 1]
    };

    // 5. Prohibit actions during animations
    static final byte[] ANIM_ACTION = {
            ANIM_SHOOT,  // Stand     [Shape 0]
            ANIM_SHOOT,  // Walk      [Shape 0]
            ANIM_WALK,   // Shoot     [Shape 0]
            ANIM_STAND,  // Punch     [Shape 0]
            ANIM_STAND,  // Hit       [Shape 0]
            ANIM_STAND,  // Death     [Shape 0]
            ANIM_STAND,  // Kiss      [Shape 0]

            ANIM_SHOOT,  // Stand     [Shape 1]
            ANIM_SHOOT,  // Walk      [Shape 1]
            ANIM_WALK,   // Shoot     [Shape 1]
            ANIM_STAND,  // Punch     [Shape 1]
            ANIM_STAND,  // Hit       [Shape 1]
            ANIM_STAND,  // Death     [Shape 1]
    };


    // Hit effect origins
    static final byte HIT_TYPE_SHOOT = 0;
    static final byte HIT_TYPE_KICK = 1;
    static final byte HIT_TYPE_EXPLOSITION = 2;


    //***********
    // Variables
    //***********

    // Characteristics
    byte type;
    byte health;
    // Positions
    short tile;
    byte plane;
    int   posX;
    int   posY;
    // Animation
    byte animType;
    byte animFrame;
    int animTimer;
    // Misc
    int displayPriority;
    // To store easily an info on a character
    int value;
    // Orientations
    byte lookingDir;
    byte movingDir;
    byte planeDir;
    // State
    boolean isMoving;
    // Change plane
    boolean isChangingPlane;
    int nextPlaneIndex;

    boolean isAgainstBorder;

    // Types of characters
    static final byte TYPE_AGENT99 = 0;
    static final byte TYPE_ENEMY = 1;
    final static byte[] TYPE_TO_SPRITESET = {SPRITE_AGENT99, SPRITE_GRUNT};

    // State of AI processing
    static boolean processAI = true;

    // AI constants
    static final int SHOT_TILE_NB = 5;
    static final int AI_SIGHT_TILE_NB = 5;

    static final byte AI_NONE = 0;
    static final byte AI_GUARD = 1;
    static final byte AI_REACTIVE = 2;
    static final byte AI_INVICIBLE = 3;
    static final byte AI_STEP_ALERT = 3;

    static int AISight = 5;

    Character(byte t, int pTile, int pPlane) {
        init(t, pTile, pPlane);
    }

    void init(byte t, int pTile, int pPlane) {
        // Characteristics
        type = t;

        // Positions
        tile = (short) pTile;
        plane = (byte) pPlane;
        // Starts at the centre of the tile in pixels, then shifts to 8.8 fixed point. The shift
        // applies after the addition.
        posX = pTile * Game.TILE_SIZE + (Game.TILE_SIZE >> 1) << 8;
        posY = Game.getCharacterPosY(pPlane) << 8;

        health = STARTING_HEALTH[t];

        computeDisplayPriority();
    }

    int getHandOffsetX() {
        return HAND_OFFSET_X[SPRITESET_TO_SHAPE[TYPE_TO_SPRITESET[type]]];
    }

    int getHandOffsetY() {
        return HAND_OFFSET_Y[SPRITESET_TO_SHAPE[TYPE_TO_SPRITESET[type]]];
    }


    //------------------------------------
    // Change position of a character
    //------------------------------------
    private void changePosition(int timeDelta, int speed) {

        // Positions are fixed point with 8 fractional bits, and speed is per 1024 ms. Example:
        // speed 45 * 256 and 16 ms give 11520 * 16 >> 10 = 180, which is about 0.7 pixel.
        int move = movingDir * (speed * timeDelta >> 10);

        // Check changes in position
        // (and keep it inside the borders)
        if (posX + move > COLLISION_RADIUS << 8
            && posX + move
                < (Game.floorWidth - COLLISION_RADIUS) << 8) {
            posX += move;
        } else {
            isAgainstBorder = true;
            posX = Math.max(
                COLLISION_RADIUS << 8,
                Math.min(
                    (Game.floorWidth - COLLISION_RADIUS) << 8,
                    posX + move
                )
          );
        }
    }

    //-----------------------------
    // Change position of an actor
    //----------------------------
    void simulate(int timeDelta) {

        int debug = 0;

        try {

        debug = 1;
        isAgainstBorder = false;

        if ((AI_TYPE[type] != AI_NONE) && processAI) {
            processAI(timeDelta);
        }
        debug = 2;

        //-------------------------------
        // Change Plane
        //-------------------------------
        if (isChangingPlane && (ANIM_ACTION[getAnimIndex()] != ANIM_STAND)) {
            debug = 21;
            // Plane change moves vertically at the same speed as walking and is capped at the
            // remaining distance, so it never overshoots the target.
            int nextPlanePos = Game.getCharacterPosY(nextPlaneIndex) << 8;
            debug = 22;
            int deltaY = Game.sign(nextPlanePos - posY, false)
                * Math.min(
                    Math.abs(nextPlanePos - posY),
                    Math.abs(getSpeed(type) * timeDelta >> 10)
                  );
            debug = 3;
            posY += deltaY;
            debug = 4;
            debug = 5;

            // Stop changing plane
            debug = 6;
            // The move ends once the whole-pixel parts match, and posY snaps to the exact target
            // so no fractional residue is left.
            if (posY >> 8 == nextPlanePos >> 8) {
                posY = nextPlanePos;
                isChangingPlane = false;
                planeDir = 0;
            }
            debug = 7;
            plane = (byte) Game.getTileY(posY >> 8);
        debug = 8;
        }

        //-------------------------------
        // Walk
        //-------------------------------
        else if (isMoving) {
            changePosition(timeDelta, getSpeed(type));
        }

        // Tile is recomputed from the pixel position after every move.
        tile = (byte) Game.getTileX(posX >> 8);

        debug = 14;
        //-------------------------------
        // Animate
        //-------------------------------
        if (((!isMoving) && ((!isChangingPlane) || (ANIM_ACTION[getAnimIndex()] == ANIM_STAND)))
                || isAgainstBorder) {
            // Back to stand once a running animation is over, else keep it
            if (ANIM_ACTION[getAnimIndex()] == ANIM_SHOOT
                    && ANIM_TIME[getAnimIndex()][animFrame] != -1) {
                animate(ANIM_STAND, timeDelta, false);
            } else {
                animate(animType, timeDelta, false);
            }
        } else {
            // Walk or change plane animation
            animate(ANIM_WALK, timeDelta, false);
        }

        debug = 15;
        computeDisplayPriority();

        debug = 16;

        // Movement intent must be set again on every frame through move; it is cleared after each
        // simulate.
        isMoving = false;
        movingDir = 0;

        } catch (Exception e) {
            // Display error
            e.printStackTrace();
        }


    }

    void draw(Graphics g) {

        // Skip hidden animation frames
        if (ANIM_SEQUENCE[getAnimIndex()][animFrame] == -1) {
            return;
        }
        // Display according to the direction the character is heading
        Image img = Game.imgCharacter
                [TYPE_TO_SPRITESET[type]][(lookingDir > 0 ? 0 : 1)][ANIM_SEQUENCE[getAnimIndex()][animFrame]];
        if (lookingDir > 0) {
            g.drawImage(img,
                    Game.getScreenX(posX >> 8)
                        + getAnimOffsetX(false),
                    Game.getScreenY(posY >> 8)
                        + getAnimOffsetY(false),
                    Graphics.HCENTER | Graphics.BOTTOM
            );
        } else {
            g.drawImage(img,
                    Game.getScreenX(posX >> 8)
                        - getAnimOffsetX(true),
                    Game.getScreenY(posY >> 8)
                        + getAnimOffsetY(false),
                    Graphics.HCENTER | Graphics.BOTTOM
            );
        }
    }


    void move(int sens, boolean changeDirection) {
        // ANIM_ACTION equal to ANIM_STAND marks animations such as Punch, Hit, Death and Kiss,
        // during which no action is allowed.
        if (ANIM_ACTION[getAnimIndex()] == ANIM_STAND) {
            return;
        }

        isMoving = true;
        // While changing plane, isMoving is still set but the direction is left unchanged, so the
        // walk animation plays without any horizontal motion.
        if (isChangingPlane) {
            return;
        }
        movingDir = Game.sign(sens, true);
        if (changeDirection) {
            lookingDir = movingDir;
        }
    }

    boolean changePlane(int sens) {
        if (ANIM_ACTION[getAnimIndex()] == ANIM_STAND) {
            return false;
        }

        if (!isChangingPlane) {
            // No bounds check is made here; the caller must keep plane + sens within the valid
            // planes.
            nextPlaneIndex = plane + sens;
            isChangingPlane = true;
            planeDir = (byte) sens;
            return true;
        }
        return false;
    }



    //-------------------------------------------
    // Decide to kick or to shoot
    //-------------------------------------------
    boolean attack() {

        // Look for an adjacent character to kick
        Character moveable;
        // Enemies look only for the player's type, while the player, with -1, can target any
        // character.
        int enemy = (AI_TYPE[type] == AI_NONE) ? -1 : Game.player.type;
        if ((moveable = Game.getCharacter(
                Game.characterList, enemy,
                -1, tile, plane,
                (lookingDir < 0) ? 1 : 0, (lookingDir >= 0) ? 1 : 0, this))
                  != null) {
            return kick(moveable);
        }

        return shoot();
    }


    //------------------
    // Actor kicks
    //------------------
    private boolean kick(Character character) {

        if (ANIM_ACTION[getAnimIndex()] == ANIM_STAND
                || isMoving || isChangingPlane) {
            return false;
        }
        // Don't kick while a punch is in progress
        if (animType == ANIM_PUNCH && ANIM_TIME[getAnimIndex()][animFrame] != -1) {
            return false;
        }

        // Don't kick if the other has been killed
        if (character.health <= 0) {
            return false;
        }

        animate(ANIM_PUNCH, 0, true);

            // Hurt the other character
        if (AI_TYPE[type] != AI_NONE) {
                character.isBeingHit(
                     Game.sign(tile - character.tile, true),
                        HIT_TYPE_KICK,
                        getPower(type)
                );
                int shotX = (character.posX) >> 8;
                int shotY = Game.getCharacterPosY(plane) - getHandOffsetY();
                // The effect position is jittered by -5 to +4 pixels on each axis.
                shotX += (Math.abs(Game.random.nextInt()) % 10) - 5;
                shotY += (Math.abs(Game.random.nextInt()) % 10) - 5;
                Game.displayEffect(Game.EFFECT_IMPACT_BLOOD, shotX, shotY);
            } else {
                Game.currentCharacter = character;
            }


        return true;
    }


    //-------------------
    // Actor shoots
    //--------------------
    private boolean shoot() {

        // Check constraints
        if (ANIM_ACTION[getAnimIndex()] == ANIM_STAND
                || isMoving || isChangingPlane) {
            return false;
        }
        // Don't shoot while a shot is in progress
        if (animType == ANIM_SHOOT && ANIM_TIME[getAnimIndex()][animFrame] != -1) {
            return false;
        }
        // Don't shoot if no more ammo
        if (AI_TYPE[type] == AI_NONE && Game.ammo <= 0) {
            return false;
        }

        // Decrement ammo
        if (AI_TYPE[type] == AI_NONE) {
            Game.ammo--;
        }

        // Display shot animation
        animate(ANIM_SHOOT, 0, true);

        // Check if one character is in front of the character
        int[] shot = new int[2];
        byte impactType = -1;

        if (lookingDir > 0) {
            // With no impact, the shot ends at the strip edge: 10 tiles to the right, 0 to the
            // left. Tiles scanned are capped at 0 and 9.
            shot[0] = Game.floorWidth;

            for (int i = tile + 1; i <= Math.min((tile + SHOT_TILE_NB), 9); i++) {
                if ((impactType = determineImpact(i, lookingDir, shot)) != -1) {
                    break;
                }
            }
        } else {
            shot[0] = 0;

            for (int i = tile - 1; i >= Math.max((tile - SHOT_TILE_NB), 0); i--) {
                if ((impactType = determineImpact(i, lookingDir, shot)) != -1) {
                    break;
                }
            }
        }

        // A miss still counts as a successful shot; ammo and the animation have already been used.
        if (impactType == -1) {
            return true;
        }

        shot[1] = Game.getCharacterPosY(plane) - getHandOffsetY();

        shot[0] += (Math.abs(Game.random.nextInt()) % 10) - 5;
        shot[1] += (Math.abs(Game.random.nextInt()) % 10) - 5;

        if (impactType == Character.HIT_TYPE_EXPLOSITION) {
            Game.displayEffect(Game.EFFECT_IMPACT_BLOOD, shot[0], shot[1]);
        } else {
            Game.displayEffect(Game.EFFECT_IMPACT_BLOOD, shot[0], shot[1]);
        }

        return true;
    }


    //-----------------
    // Hit a character
    //----------------
    void isBeingHit(int sens, byte hit_Type, int power) {

        if (Character.AI_TYPE[type] == Character.AI_NONE) {
        }
        // Reduce health
        health -= power;

        // Set new animation
        if (health > 0) {
            setAnim(Character.ANIM_HIT, true, true);
        } else {// Switch to animation death
            health = 0;

            // Set animation
            if (Character.AI_TYPE[type] == Character.AI_NONE) {
                setAnim(Character.ANIM_DEATH, true, true);
                // The player's death sets the next game phase; an enemy's death adds score by hit
                // type, twice as much for a kick as for a shot.
                Game.phaseNext = Game.PHASE_GAME_OVER;
            } else {
                // Increase score
                switch (hit_Type) {
                    case Character.HIT_TYPE_SHOOT:
                        Game.score += (Game.level + 1) * Game.SCORE_VALUE_SHOOT;
                        break;
                    case Character.HIT_TYPE_KICK:
                        Game.score += (Game.level + 1) * Game.SCORE_VALUE_KICK;
                        break;
                    default:
                        break;
                }
                setAnim(Character.ANIM_DEATH, true, true);
                value = 0;
            }
        }
    }


    private byte determineImpact(int impactTile, int dir, int[] shot) {

        byte impact = -1;
        // First, Check if the shot hits a character
        for (int i = 0; i < Game.characterList.size(); i++) {
            Character moveable = Game.getCharacter(Game.characterList, i);
            // impact is never changed from -1 in this method, so the exclusion clause never
            // applies; the first living character on the same plane and tile is hit.
            if (moveable.plane == plane
                    && moveable.tile == impactTile && moveable.health > 0
                    && !((impact == 1)
                            && (Game.sign(
                                Game.getXPosInTile(impactTile, moveable.posX >> 8)
                                    - (Game.TILE_SIZE >> 1),
                                false
                        ) == dir))) {
                shot[0] = moveable.posX >> 8;
                moveable.isBeingHit(dir, HIT_TYPE_SHOOT, getPower(type));
                return HIT_TYPE_EXPLOSITION;

            }
        }

        // Returns -1 to keep scanning, or HIT_TYPE_SHOOT when an edge tile, 0 or 9, is reached.
        if (impact != -1) {
            return HIT_TYPE_KICK;
        } else if (impactTile != 0 && impactTile != 9) {
            return -1;
        } else {
            return HIT_TYPE_SHOOT;
        }
    }


    //======================
    // Artifical Intelligence
    //======================
    protected void initAIValue(int step) {
        // Keeps bits 15 and above and clears bits 0 to 14, then stores the 4-bit step in bits 11
        // to 14.
        value &= (0xFFFF8000);
        value |= ((step & 0xF) << 11);
    }


    protected byte getAIStep() {
        return (byte) Game.getBits(value, 11, 4);
    }


    private void processAI(int timeDelta) {

        // Don't process AI while an animation forbids actions
        if (ANIM_ACTION[getAnimIndex()] == ANIM_STAND) {
            return;
        }

        //******************************************************************
        // REACTIVE AI
        // The enemy attacks when next to the player on the same plane,
        // otherwise it moves toward the player
        //******************************************************************
        lookingDir = (byte) Game.sign(
            Game.player.posX - posX,
            true
        );

        // Adjacent on the same plane means attack; on the same tile but another plane means change
        // plane; otherwise walk toward the player.
        if (Game.player.plane == plane
                && Math.abs(Game.player.tile - tile) <= 1
        ) {
            attack();
        }
        // Move to the plane where the character is
        else if (tile == Game.player.tile) {
            changePlane(Game.player.plane - plane);
        } else {
            move(lookingDir, true);
        }
    }


    //=============================================
    // Return the animation index according to state
    //=============================================
    int getAnimIndex() {
        // Row into the ANIM_* tables: Shape 1 rows start at 7, so an enemy's Punch is row 3 + 7 =
        // 10.
        return animType + ANIM_SHIFT[SPRITESET_TO_SHAPE[TYPE_TO_SPRITESET[type]]];
    }


    //============================================
    // Get the dynamic animation offsets from the data byte array
    //============================================
    static void readAnimOffsets(byte[] offsets, int type) {
        // Read animation offsets
        int nb = ((offsets[0] & 0xFF) << 8) + ((offsets[1] & 0xFF));
        ANIM_OFFSET[type] = new int[nb][2];
        int pos = 2;

        for (int i = 0; i < nb; i++) {
            for (int j = 0; j < 2; j++) {
                if ((offsets[pos] & 0x80) != 0) {
                    ANIM_OFFSET[type][i][j] = 0xFFFF0000; // sign extension of a negative value
                }
                // The two bytes are added as a big-endian 16-bit value; a set sign bit in the first
                // byte contributes the 0xFFFF0000 set just above, so the value is sign-extended into
                // a negative int.
                ANIM_OFFSET[type][i][j] += ((offsets[pos] & 0xFF) << 8) + ((offsets[pos + 1] & 0xFF));
                pos += 2;
            }
        }
    }

    //--------------------------------------------
    // Get the animation offset
    //--------------------------------------------
    private int getAnimOffsetX(boolean approx) {
        // With approx set, an odd image width adds 1 so that mirrored frames line up with the
        // HCENTER anchor.
        return ANIM_OFFSET[SPRITESET_TO_SHAPE[TYPE_TO_SPRITESET[type]]][ANIM_SEQUENCE[getAnimIndex()][animFrame]][0]
                + ((approx && ((Game.imgCharacter
                    [TYPE_TO_SPRITESET[type]][0][ANIM_SEQUENCE[getAnimIndex()][animFrame]].getWidth() & 1)) != 0) ? 1 : 0);
    }

    private int getAnimOffsetY(boolean approx) {
            return ANIM_OFFSET[SPRITESET_TO_SHAPE[TYPE_TO_SPRITESET[type]]][ANIM_SEQUENCE[getAnimIndex()][animFrame]][1]
                    + ((approx && ((Game.imgCharacter
                        [TYPE_TO_SPRITESET[type]][0][ANIM_SEQUENCE[getAnimIndex()][animFrame]].getHeight() & 1)) != 0) ? 1 : 0);
    }


    //-------------------------------------------
    // Determine if an animation has to be waited
    //-------------------------------------------
    byte checkForWait() {
        // Returns the current animation type while it is held on a -1 frame, otherwise -1.
        return (ANIM_TIME[getAnimIndex()][animFrame] == -1) ? animType : -1;
    }


    //----------------------------------
    // Resume animation if waiting state
    //----------------------------------
    void resumeAnim() {
        if (ANIM_TIME[getAnimIndex()][animFrame] != -1) {
            return;
        }

        goToNextFrame();
    }


    //-----------------------------
    // Set a specific animation
    //-----------------------------
    void setAnim(byte anim, boolean init, boolean override) {

        // An override is needed to interrupt an animation that forbids actions, such as a hit
        // during a punch.
        if (ANIM_ACTION[getAnimIndex()] == ANIM_STAND && !override) {
            return;
        }

        // Avoid to change animation of a dead enemy
        if ((AI_TYPE[type] != AI_NONE)
                && (anim != ANIM_DEATH)
                && (health <= 0)
            ) {
            return;
        }

        animate(anim, 0, init);
    }

    //------------------------------------------------------------------------
    // Display an animation frame according to the specified type of animation
    //------------------------------------------------------------------------
    private void animate(byte animType, int timeDelta, boolean init) {

        // The timer keeps adding up across calls and is reset only on a change of animation, on
        // init, or when a frame ends.
        animTimer += timeDelta;
        if ((this.animType != animType)
                || init) {
            this.animType = animType;
            animFrame = 0;
            animTimer = 0;
        }

        if (animType == Character.ANIM_WALK) {
            // Walk frame lengths are rewritten on every call from the walking speed, so a faster
            // character steps through frames faster. For an enemy at level 0: 24000 * 64 / (22 *
            // 256) gives 272 ms per frame.
            ANIM_TIME[getAnimIndex()][animFrame] = Character.WALK_CONST
                [Character.SPRITESET_TO_SHAPE[Character.TYPE_TO_SPRITESET[type]]]
                    / Character.getSpeed(type);
        }

        // A length of -1 holds the frame until resumeAnim is called, so the timer never advances
        // past it.
        if (animTimer >= ANIM_TIME[getAnimIndex()][animFrame]
                && ANIM_TIME[getAnimIndex()][animFrame] != -1) {
            goToNextFrame();
        }
    }


    //---------------------------------
    // Go to next frame in animation
    //---------------------------------
    private void goToNextFrame() {

        // Go to next frame
        if (++animFrame == ANIM_SEQUENCE[getAnimIndex()].length) {
            animFrame = 0;
            if (!Character.ANIM_LOOP[getAnimIndex()]) {
                animate(Character.ANIM_STAND, 0, false);
            }
        }
        animTimer = 0;

        // Randomize the stand duration of the player
        if ((AI_TYPE[type] == AI_NONE)
                && animType == ANIM_STAND && animFrame == 0) {
            // The shared Stand entry gets a new random length between 500 and 1999 ms each time
            // the player's stand loop restarts.
            ANIM_TIME[getAnimIndex()][0] = (Math.abs(Game.random.nextInt()) % 1500) + 500;
        }
    }



    void computeDisplayPriority() {
        // Planes with a lower index get a higher base priority, with the pixel X as a tie-break
        // within a plane.
        displayPriority =
            ((Game.NB_PLANES - 1 - plane) * Game.TILE_SIZE << 8)
                + (posX >> 8);
    }


}
