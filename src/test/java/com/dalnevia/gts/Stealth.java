package com.dalnevia.gts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import com.dalnevia.Emulator;

/**
 * What the stealth game's tests share: its phases, the ways from a start into a level, the
 * player's and the characters' fields, and moves of the player made with the keys, each checked
 * against what the game did with them.
 */
final class Stealth
{
    static final String MAIN = "com.dalnevia.gts.Main";
    static final String GAME = "com.dalnevia.gts.Game";
    static final String FLOOR = "com.dalnevia.gts.Floor";
    static final String SCRIPT = "com.dalnevia.gts.ScriptEvent";

    // Game.PHASE_*
    static final int MENU_MAIN = 3;
    static final int MENU_OPTIONS = 4;
    static final int PLAY = 5;
    static final int SCENE = 6;
    static final int STAGE_BEGIN = 7;
    static final int INSULT = 8;
    static final int MENU_QUIT = 9;
    static final int MENU_PAUSE = 10;
    static final int HELP = 11;
    static final int LOADING = 12;
    static final int LEVEL_END = 13;
    static final int CODE = 14;
    static final int GAME_COMPLETE = 22;

    // Floor.PHYSICS_*
    static final int PHYSICS_NONE = 0;
    static final int PHYSICS_WALL = 1;
    static final int PHYSICS_LIFT = 2;
    static final int PHYSICS_DOOR = 3;
    static final int PHYSICS_BREAKABLE = 4;
    static final int PHYSICS_DISPLAY = 5;
    static final int PHYSICS_TAKEABLE = 6;
    static final int PHYSICS_END = 7;
    static final int PHYSICS_SCRIPT = 8;
    static final int PHYSICS_INSULT = 10;

    // Character.TYPE_*
    static final int MAX = 0;
    static final int AGENT99 = 1;
    static final int ANIM_STEALTH = 6; // Character.ANIM_STEALTH, Max's; Agent 99's anim 6 is her death
    static final int WEAK_ENEMY = 2;
    static final int MEDIUM_ENEMY = 3;
    static final int GUARD = 5;
    static final int AGENT23 = 9;

    // Placeable.CATEGORY_* and TYPE_*
    static final int CATEGORY_UNMUTABLE = 0;
    static final int CATEGORY_TAKEABLE = 2;
    static final int CATEGORY_CHARACTER = 5;
    static final int TYPE_DOOR = 4;
    static final int TYPE_LOCKED_DOOR = 5;

    // Game's rules
    static final int FULL_HEALTH = 40;
    static final int FULL_INSULT = 10;
    static final int STARTING_AMMO = 12;

    private Stealth()
    {
    }

    static int phase()
    {
        return Emulator.getInt(GAME, "phaseCurrent");
    }

    /** Fails unless the game reaches the phase within the time. */
    static void waitForPhase(int phase, long timeoutMs)
    {
        assertTrue("phase " + phase + " within " + timeoutMs + " ms, phase is " + phase(),
                Emulator.waitFor(() -> phase() == phase, timeoutMs));
    }

    static void waitForPhase(int phase)
    {
        waitForPhase(phase, 15000);
    }

    /** Fails unless the condition holds within 10 s. */
    static void waitUntil(String what, BooleanSupplier condition)
    {
        assertTrue(what, Emulator.waitFor(condition, 10000));
    }

    /** Types the digits of a code in the code entry, each checked. */
    static void typeCode(String code)
    {
        for (int i = 0; i < code.length(); i++)
        {
            int typed = i + 1;
            // Leaving the code entry also counts, since the last digit can end it before its
            // length is read. A digit's key code is its character.
            Emulator.pressUntil(code.charAt(i), () -> phase() != CODE || ((String) Emulator.get(GAME, "digicode")).length() == typed,
                    "digit " + typed + " of the code");
        }
    }

    /** Presses a key until the game leaves its phase, and fails unless it then reaches the phase. */
    static void pressTo(int keyCode, int phase)
    {
        int before = phase();
        // Any change of phase counts as the key's effect, because phases such as loading may pass
        // before the target one.
        Emulator.pressUntil(keyCode, () -> phase() != before, "a phase after " + before + " on key " + keyCode);
        waitForPhase(phase);
    }

    /** Starts the stealth game (again: fresh statics, the same record stores) at its main menu. */
    static void startAtMainMenu()
    {
        Emulator.start(MAIN);
        waitForPhase(MENU_MAIN);
    }

    /** Chooses an entry of the current menu with up/down, then selects it with fire. */
    static void choose(int item, int nextPhase)
    {
        // This presses down only, so the entry must be within 8 presses down of the current
        // selection.
        Emulator.pressUntil(Emulator.DOWN, () -> Emulator.getInt(GAME, "menuSelection") == item, "menu entry " + item);
        pressTo(Emulator.FIRE, nextPhase);
    }

    /** From the main menu, Play: level 0 loads, its stage begin shows, fire skips it. */
    static void play()
    {
        // Fire selects the main menu's current entry, and loading may pass before the stage
        // begins.
        pressTo(Emulator.FIRE, STAGE_BEGIN);
        pressTo(Emulator.FIRE, PLAY);
    }

    /** From the main menu, loads a level as Play does level 0, and skips its stage begin. */
    static void playLevel(int level)
    {
        // Starting state: which level to load (the menu always starts at level 0)
        Emulator.set(GAME, "currentLevel", level);
        // The level is set first so that loading reads it. phaseNext is a byte, hence the cast.
        Emulator.set(GAME, "phaseNext", (byte) LOADING);
        waitForPhase(STAGE_BEGIN);
        pressTo(Emulator.FIRE, PLAY);
    }

    static Object player()
    {
        return Emulator.get(GAME, "player");
    }

    /** An int, short or byte field of an object of the game (tile, plane, posX, health...). */
    static int getInt(Object object, String field)
    {
        return ((Number) Emulator.getField(object, field)).intValue();
    }

    static int player(String field)
    {
        return getInt(player(), field);
    }

    static Vector<?> vector(String gameField)
    {
        return (Vector<?>) Emulator.get(GAME, gameField);
    }

    /** The first living or dead character of that type on the current floor, or fails. */
    static Object character(int type)
    {
        // The player is a character in the same list, so he is skipped.
        for (Object o : vector("currentMoveableList").toArray())
            if (getInt(o, "category") == CATEGORY_CHARACTER && getInt(o, "type") == type && o != player())
                return o;
        fail("no character of type " + type + " on the floor");
        return null;
    }

    /** The object of that category and type at that tile of the current floor, or null. */
    static Object object(int category, int type, int tile)
    {
        // toArray copies the Vector under its lock, so the game thread can change it while this
        // loop runs.
        for (Object o : objects().toArray())
            if (getInt(o, "category") == category && getInt(o, "type") == type && getInt(o, "tile") == tile)
                return o;
        return null;
    }

    /** The current floor's objects, in the order they are drawn. */
    static Vector<?> objects()
    {
        return (Vector<?>) Emulator.getField(Emulator.get(GAME, "currentFloor"), "objectList");
    }

    /** Floor.getPhysics of a tile and plane of the current floor, as the game reads it. */
    static int physics(int tile, int plane)
    {
        // For this instance method the floor goes first, as the receiver, and the int result comes
        // back boxed.
        return (int) Emulator.call("com.dalnevia.gts.Floor", "getPhysics", new Class<?>[] {int.class, int.class},
                Emulator.get(GAME, "currentFloor"), tile, plane);
    }

    /**
     * Holds left or right until the player stands on the tile; fails if he stops short of it or
     * the game leaves play.
     */
    static void walkTo(int tile)
    {
        int key = player("tile") < tile ? Emulator.RIGHT : Emulator.LEFT;
        Emulator.hold(key);
        try
        {
            // The player counts as stopped when posX has not changed for 3 s.
            long still = System.currentTimeMillis();
            int x = player("posX");
            while (player("tile") != tile)
            {
                assertEquals("walking to tile " + tile + ", from tile " + player("tile"), PLAY, phase());
                if (player("posX") != x)
                {
                    x = player("posX");
                    still = System.currentTimeMillis();
                }
                else if (System.currentTimeMillis() - still > 3000)
                    fail("the player stopped at tile " + player("tile") + " on his way to tile " + tile);
                // A 5 ms poll releases the key soon after the tile is reached, before he walks
                // past it.
                sleep(5);
            }
        }
        finally
        {
            // The key is released even on failure, so no key stays down for the next steps.
            Emulator.release(key);
        }
        // This lets the player come to rest after the key is released.
        sleep(100);
    }

    /**
     * Holds right onto a tile whose physics leaves play (a script, the end, an insult), from the
     * tile before it, and fails unless the game then shows the phase.
     */
    static void walkOnto(int tile, int phase)
    {
        // walkTo would fail on the tile itself, because play ends there, so the player must
        // approach from the left, from the tile before.
        walkTo(tile - 1);
        Emulator.hold(Emulator.RIGHT);
        try
        {
            waitForPhase(phase, 5000);
        }
        finally
        {
            Emulator.release(Emulator.RIGHT);
        }
    }

    /**
     * Holds left or right until the player stops moving (against an obstacle he shakes by a pixel
     * at most), and returns the tile he stopped on.
     */
    static int walkUntilStopped(int key)
    {
        Emulator.hold(key);
        try
        {
            long end = System.currentTimeMillis() + 15000;
            int x;
            do
            {
                assertTrue("the player stops within 15 s", System.currentTimeMillis() < end);
                // posX >> 8 drops the low 8 bits, and a change of at most 1 in 300 ms counts as
                // standing. For example, 0x1A00 and 0x1AFF both give 26.
                x = player("posX") >> 8;
                sleep(300);
            }
            while (Math.abs((player("posX") >> 8) - x) > 1);
        }
        finally
        {
            Emulator.release(key);
        }
        return player("tile");
    }

    /** Presses up or down until the player reaches the plane and stands still on it. */
    static void changePlane(int key, int plane)
    {
        // Both conditions are needed because the plane can change while the move is still running.
        Emulator.pressUntil(key, () -> player("plane") == plane && !(Boolean) Emulator.getField(player(), "isChangingPlane"),
                "plane " + plane + " from plane " + player("plane") + " at tile " + player("tile"));
    }

    /** Presses fire until the scene is over and the game has left the script phase. */
    static void finishScene()
    {
        // At most 60 presses of about 270 ms each: about 16 s.
        for (int i = 0; i < 60 && phase() == SCENE; i++)
        {
            Emulator.press(Emulator.FIRE);
            sleep(150);
        }
        assertTrue("the scene ends", phase() != SCENE);
    }

    /** The text of the dialog that the scene shows, its lines joined, or null. */
    static String dialog()
    {
        int index = Emulator.getInt(SCRIPT, "scriptDialogIndex");
        String[][] texts = (String[][]) Emulator.get(SCRIPT, "scriptTexts");
        // A negative index means no dialog is shown.
        return index < 0 || texts == null ? null : String.join(" ", texts[index]);
    }

    /**
     * Level 0 from the main menu: walks onto script 0 at tile 10 and through its scene, then to
     * tile 13, and shoots down the guard who patrols tiles 15 to 18 on plane 5.
     */
    static void playLevel0PastItsGuard()
    {
        play();
        walkOnto(10, SCENE);
        finishScene();
        waitForPhase(PLAY);
        walkTo(13);
        // The weak enemy is the guard, and after walking right the player faces him.
        shootDown(character(WEAK_ENEMY));
    }

    /**
     * From there, opens the door at tile 19 and the locked one at 23 with its code, 1234, and
     * takes the lift at tile 29 up to floor 1, where the player arrives on plane 4 at tile 3.
     */
    static void rideToFloor1()
    {
        // This is kept so the arrival can be told by a change of floor object.
        Object floor0 = Emulator.get(GAME, "currentFloor");
        walkTo(18);
        // The player stops against the closed door at tile 19.
        walkUntilStopped(Emulator.RIGHT);
        Object door = object(CATEGORY_UNMUTABLE, TYPE_DOOR, 19);
        // The door must exist at tile 19; animFrame leaving 0 means it opens.
        Emulator.pressUntil(Emulator.FIRE, () -> getInt(door, "animFrame") != 0, "the door at tile 19 opens");
        walkUntilStopped(Emulator.RIGHT);
        // Fire at the locked door opens the code entry.
        pressTo(Emulator.FIRE, CODE);
        typeCode("1234");
        waitForPhase(PLAY);
        walkTo(25);
        changePlane(Emulator.UP, 4);
        walkTo(29);
        Emulator.pressUntil(Emulator.UP, () -> Emulator.getInt(GAME, "liftStep") != 0, "the lift opens");
        // A changed floor alone is not enough: the lift's doors still run until liftStep is back
        // at 0.
        waitUntil("the lift arrives and its doors close", () -> Emulator.get(GAME, "currentFloor") != floor0
                && Emulator.getInt(GAME, "liftStep") == 0);
    }

    /** Shoots (fire, facing him) until the character is down. */
    static void shootDown(Object character)
    {
        // At most 20 shots, about 420 ms apart: about 8.4 s.
        for (int i = 0; i < 20 && getInt(character, "health") > 0; i++)
        {
            Emulator.press(Emulator.FIRE);
            sleep(300);
        }
        // Health must be exactly 0, so health below 0 fails too.
        assertEquals("the character is down", 0, getInt(character, "health"));
    }

    /** The pixels of the screen whose colour is the given RGB one. */
    static int count(int[] frame, int width, int x0, int y0, int x1, int y1, int rgb)
    {
        int n = 0;
        // Negative starts are clamped to 0, x1 to the width and rows to the frame's end. Alpha is
        // masked off, so rgb is 0xRRGGBB.
        for (int y = Math.max(0, y0); y < y1 && y * width < frame.length; y++)
            for (int x = Math.max(0, x0); x < Math.min(x1, width); x++)
                if ((frame[y * width + x] & 0xFFFFFF) == rgb)
                    n++;
        return n;
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // The interrupt flag is kept; the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }
}
