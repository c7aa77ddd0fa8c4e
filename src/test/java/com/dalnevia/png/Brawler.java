package com.dalnevia.png;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.IntSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import com.dalnevia.Emulator;

/**
 * What the brawler's tests share: its phases, the ways from a start to the main menu and into a
 * game, the characters' fields, the items of the street and the suite's record stores.
 */
final class Brawler
{
    /**
     * The class names that Emulator reads and writes by reflection. Renaming a class of the game
     * breaks them.
     */
    static final String MAIN = "com.dalnevia.png.Main";
    static final String BASE = "com.dalnevia.png.Base";
    static final String GAME = "com.dalnevia.png.Game";

    // Game.PHASE_*
    static final int SPLASH = 2;
    static final int MENU_MAIN = 3;
    static final int MENU_OPTIONS = 4;
    static final int MENU_QUIT = 5;
    static final int MENU_PAUSE = 6;
    static final int MENU_GAME = 7;
    static final int PLAYING = 9;
    static final int GAME_OVER = 10;
    static final int SCORES = 11;
    static final int HELP = 12;
    static final int ABOUT = 13;
    static final int CREDITS = 14;
    static final int CONFIRM = 15;

    // Game.TAKEABLE_*
    static final byte AMMO = 1;
    static final byte BOMB = 2;
    static final byte BONUS = 3;
    static final byte LIFE = 4;

    private Brawler()
    {
    }

    static int phase()
    {
        return Emulator.getInt(BASE, "phaseCurrent");
    }

    /** Fails unless the game reaches the phase within 15 s (a start takes about 3 s). */
    static void waitForPhase(int phase)
    {
        assertTrue("phase " + phase + " within 15 s, phase is " + phase(),
                Emulator.waitFor(() -> phase() == phase, 15000));
    }

    /** Fails unless the value becomes the expected one within 5 s. */
    static void waitForValue(String what, IntSupplier value, int expected)
    {
        // assertEquals runs only after the timeout, to report the value that was reached.
        if (!Emulator.waitFor(() -> value.getAsInt() == expected, 5000))
            assertEquals(what, expected, value.getAsInt());
    }

    /** Presses a key until the game leaves its phase, and fails unless it then reaches the phase. */
    static void pressTo(int keyCode, int phase)
    {
        // pressUntil stops on any change of phase. waitForPhase then allows phases passed on the
        // way, such as loading.
        int before = phase();
        Emulator.pressUntil(keyCode, () -> phase() != before, "a phase after " + before + " on key " + keyCode);
        waitForPhase(phase);
    }

    /** Starts the brawler (again: fresh statics, same record stores) and waits for its main menu. */
    static void startAtMainMenu()
    {
        Emulator.start(MAIN);
        waitForPhase(MENU_MAIN);
    }

    /** The main menu, as startAtMainMenu, or as the brawler shows it already (the test before). */
    static void toMainMenu()
    {
        // running() is checked first, because phase() would read the statics of a MIDlet that may
        // have exited.
        if (!running() || phase() != MENU_MAIN)
            startAtMainMenu();
    }

    /** A first start (no record stores), then Play and, as no game is saved, straight into a game. */
    static void startNewGame()
    {
        Emulator.clearRecordStores();
        startAtMainMenu();
        // With no save, the play menu holds New game alone, so FIRE twice starts a game.
        pressTo(Emulator.FIRE, MENU_GAME);
        pressTo(Emulator.FIRE, PLAYING);
    }

    /**
     * A new game at level 1, as startNewGame, but quicker (a start shows the splash screens for
     * 3 s) when the brawler runs a game of level 1 already (the test before): the user leaves it
     * through the pause menu (Menu, Yes) and plays again. The record stores stay as they were.
     */
    static void newGame()
    {
        // Falls back to a full start when the running game is not at level 1, or when any step of
        // the pause route times out.
        if (!quitGameAtLevelOne())
        {
            startNewGame();
            return;
        }
        pressTo(Emulator.FIRE, MENU_GAME);
        pressTo(Emulator.FIRE, PLAYING); // no level to continue: New game alone
    }

    private static boolean quitGameAtLevelOne()
    {
        // The level field 0 is level 1. Only that level can be left and replayed as a new game.
        if (!running() || getInt("level") != 0)
            return false;
        if (phase() == MENU_MAIN)
            return true;
        if (phase() != PLAYING)
            return false;
        Emulator.press(Emulator.SOFT_RIGHT);
        if (!Emulator.waitFor(() -> phase() == MENU_PAUSE, 2000))
            return false;
        // The pause menu's second entry is Menu.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // "Menu"
        if (!Emulator.waitFor(() -> phase() == MENU_QUIT, 2000))
            return false;
        // Yes is selected when the quit menu opens.
        Emulator.press(Emulator.FIRE); // "Yes"
        return Emulator.waitFor(() -> phase() == MENU_MAIN && getInt("level") == 0, 5000);
    }

    /** Whether the brawler is the MIDlet that runs (it was started and has not exited). */
    static boolean running()
    {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && midlet.getClass().getName().equals(MAIN);
    }

    /** A start at the main menu with this Savegame record, as an earlier session left it. */
    static void startWithSave(byte[] save) throws Exception
    {
        Emulator.clearRecordStores();
        Emulator.start(MAIN);
        waitForPhase(SPLASH); // installed: it has read its records
        // This start has read its records already, so the save written here is read by the next
        // start.
        writeRecord("Savegame", save);
        startAtMainMenu();
    }

    static int getInt(String gameField)
    {
        return Emulator.getInt(GAME, gameField);
    }

    /** Game.player, the Character that the user plays. */
    static Object player()
    {
        return Emulator.get(GAME, "player");
    }

    /** An int, short or byte field of a Character (tile, plane, posX, health, animType...). */
    static int getInt(Object character, String field)
    {
        // Number covers byte, short and int fields alike.
        return ((Number) Emulator.getField(character, field)).intValue();
    }

    /** The number of characters in the street, the player included. */
    static int characterCount()
    {
        return ((Vector<?>) Emulator.get(GAME, "characterList")).size();
    }

    /** Waits for the first enemy of the level (it comes 2 s after the start, at the right edge). */
    static Object waitForEnemy()
    {
        assertTrue("an enemy within 5 s", Emulator.waitFor(() -> characterCount() > 1, 5000));
        // Index 0 is the player, so index 1 is the first enemy.
        Object enemy = ((Vector<?>) Emulator.get(GAME, "characterList")).elementAt(1);
        assertNotNull(enemy);
        return enemy;
    }

    /** Lays an item on a tile of a plane, as a dying enemy drops one (Game.takeables). */
    static void placeItem(byte item, int tile, int plane)
    {
        ((byte[][]) Emulator.get(GAME, "takeables"))[plane][tile] = item;
    }

    static int item(int tile, int plane)
    {
        return ((byte[][]) Emulator.get(GAME, "takeables"))[plane][tile];
    }

    /** Holds a direction key until the player stands on the tile, then lets it go. */
    static void walkTo(int keyCode, int tile)
    {
        Emulator.hold(keyCode);
        boolean there = Emulator.waitFor(() -> getInt(player(), "tile") == tile, 5000);
        Emulator.release(keyCode);
        assertTrue("the player walks to tile " + tile + ", he is on " + getInt(player(), "tile"), there);
    }

    /** Writes record 1 of a record store of the suite. */
    static void writeRecord(String name, byte[] data) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try
        {
            // A new store has no records, so the first write adds record 1 and later writes
            // replace it.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    /** The RGB colour (no alpha) of a pixel of a frame of the current canvas. */
    static int rgb(int[] frame, int x, int y)
    {
        // Frames are row-major with one int per pixel. The mask drops the alpha byte, so
        // 0xFF2060C0 reads as 0x2060C0.
        return frame[y * Emulator.current().getWidth() + x] & 0xFFFFFF;
    }
}
