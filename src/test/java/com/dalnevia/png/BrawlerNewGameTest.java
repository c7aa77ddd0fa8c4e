/*
 * Checks what Play does with the Savegame record store. With no record, Play starts a new game at
 * level 0 and saves it. With a save, New game asks to confirm first, and Continue restores the
 * saved level and score. Savegame holds five bytes: the level, then the score with its lowest byte
 * first.
 */
package com.dalnevia.png;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.dalnevia.Emulator;

/** Play starts a new game, asks first when that loses a saved one, or continues the saved one. */
public class BrawlerNewGameTest
{
    @Test
    public void playStartsNewGameThroughLoading() throws Exception
    {
        // With no record stores, the play menu has no Continue, so FIRE twice starts a game.
        Emulator.clearRecordStores();
        Brawler.startAtMainMenu();

        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_GAME);
        Brawler.pressTo(Emulator.FIRE, Brawler.PLAYING);

        Object player = Brawler.player();
        // Fresh-game values: 40 health, 12 ammo, level 0, score 0.
        assertEquals(40, Brawler.getInt(player, "health"));
        assertEquals(12, Brawler.getInt("ammo"));
        assertEquals(0, Brawler.getInt("level"));
        assertEquals(0, Brawler.getInt("score"));
        assertEquals("the player alone in the street", 1, Brawler.characterCount());
        assertArrayEquals("loading saves level 0, score 0", new byte[] {0, 0, 0, 0, 0}, Emulator.record("Savegame"));
    }

    @Test
    public void newGameOverSavedGameAsksToConfirm() throws Exception
    {
        // Score bytes lowest first: 0x10 + 0x27 × 256 = 16 + 9984 = 10000.
        byte[] save = {2, 0x10, 0x27, 0, 0}; // level 2 (the third), score 10000
        Brawler.startWithSave(save);

        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_GAME);
        // With a save, Continue is entry 0 and New game entry 1.
        Emulator.press(Emulator.DOWN);
        Brawler.pressTo(Emulator.FIRE, Brawler.CONFIRM); // "New game"
        // The right soft key cancels the confirm page without touching the save.
        Brawler.pressTo(Emulator.SOFT_RIGHT, Brawler.MENU_GAME);
        assertArrayEquals("back keeps the save", save, Emulator.record("Savegame"));

        // DOWN is pressed again, so the test expects the selection to be back on Continue after
        // the cancel.
        Emulator.press(Emulator.DOWN);
        Brawler.pressTo(Emulator.FIRE, Brawler.CONFIRM);
        // The left soft key confirms: the game starts at level 0 and the save is rewritten with
        // zeros.
        Brawler.pressTo(Emulator.SOFT_LEFT, Brawler.PLAYING);
        assertEquals(0, Brawler.getInt("level"));
        assertEquals(0, Brawler.getInt("score"));
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0}, Emulator.record("Savegame"));
    }

    @Test
    public void continueResumesSavedLevelAndScore() throws Exception
    {
        // Level, then the score's bytes lowest first: 0x01B2C3 = 111043, two bytes above 127.
        byte[] save = {3, (byte) 0xC3, (byte) 0xB2, 0x01, 0x00};
        Brawler.startWithSave(save);

        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_GAME);
        Brawler.pressTo(Emulator.FIRE, Brawler.PLAYING); // "Continue"

        assertEquals(3, Brawler.getInt("level"));
        // Comparing with 0x01B2C3 checks that the signed bytes 0xC3 and 0xB2 are read as unsigned;
        // with sign extension they would give a different score.
        assertEquals(0x01B2C3, Brawler.getInt("score"));
        // Loading the level writes Savegame again, byte for byte the same as the record read.
        assertArrayEquals("the level's load saves the same", save, Emulator.record("Savegame"));
    }
}
