package com.dalnevia.png;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

import com.dalnevia.Emulator;

/** The ends of a level and of a game: next level, game over, high scores. */
public class BrawlerEndTest
{
    @Test
    public void levelCompleteLeadsToNextLevel() throws Exception
    {
        Brawler.startNewGame();
        // One kill gives the 50 points that carry into the next level.
        shootFirstEnemy();

        // With the wave counters at their ends, the shot enemy is the last one of the level.
        clearLastWave();
        assertTrue("level complete once the shot enemy is gone",
                Emulator.waitFor(() -> (Boolean) Emulator.get(Brawler.GAME, "endLevel"), 5000));
        assertNotNull("its text is shown", Emulator.get(Brawler.GAME, "textString"));
        // level already reads 1 while the level-complete text is shown.
        assertEquals("the next level", 1, Brawler.getInt("level"));
        Object player = Brawler.player();
        assertTrue("the player's kiss waits for a key", Emulator.waitFor(
                () -> Brawler.getInt(player, "animType") == 6 && Brawler.getInt(player, "animFrame") == 3, 2000));

        Emulator.press(Emulator.FIRE);
        // A new player object marks the next level as loaded.
        assertTrue("a key loads the next level", Emulator.waitFor(() -> Brawler.player() != player, 5000));
        Brawler.waitForPhase(Brawler.PLAYING);
        assertEquals(1, Brawler.getInt("level"));
        assertEquals("the score goes on", 50, Brawler.getInt("score"));
        // Savegame holds the level byte, then the score with its lowest byte first. 50 fits in the
        // first byte.
        assertArrayEquals("saved: level 1, score 50", new byte[] {1, 50, 0, 0, 0}, Emulator.record("Savegame"));
    }

    @Test
    public void gameOverRecordsHighScore() throws Exception
    {
        Brawler.startNewGame();
        shootFirstEnemy();

        loseLastLife();
        Brawler.waitForPhase(Brawler.GAME_OVER);
        // 50 is the only score, so it takes the first row and the other two rows are 0.
        assertArrayEquals(scores(50, 0, 0), Emulator.record("Score"));

        Brawler.pressTo(Emulator.FIRE, Brawler.SCORES);
        assertEquals("the new score blinks", 0, Brawler.getInt("playerScoreIndex"));
        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_MAIN);
    }

    @Test
    public void highScoresShiftDownAndEqualScoreGoesBelow() throws Exception
    {
        Emulator.clearRecordStores();
        Brawler.startAtMainMenu();
        // Written after the start, so the game must read Score when a game ends, not only when it
        // starts.
        Brawler.writeRecord("Score", scores(500, 300, 100));

        // Row 1 is the second row. A row of -1 means the score made no row.
        assertEquals(1, gameOverWithScore(400));
        assertArrayEquals("400 enters second, 100 drops out", scores(500, 400, 300), Emulator.record("Score"));

        assertEquals(2, gameOverWithScore(400));
        assertArrayEquals("an equal score goes below", scores(500, 400, 400), Emulator.record("Score"));

        assertEquals(-1, gameOverWithScore(50));
        assertArrayEquals("a lower score stays out", scores(500, 400, 400), Emulator.record("Score"));
    }

    @Test
    public void lastLevelCompleteEndsTheGameAndItsSave() throws Exception
    {
        // A save at the last level (nine levels of play), score 1000.
        Brawler.startWithSave(new byte[] {9, (byte) 0xE8, 0x03, 0, 0});
        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_GAME);
        Brawler.pressTo(Emulator.FIRE, Brawler.PLAYING); // "Continue"

        clearLastWave();
        Brawler.waitForPhase(Brawler.GAME_OVER);
        // Completing the last level ends the game like a game over, and the 1000 is recorded.
        assertArrayEquals(scores(1000, 0, 0), Emulator.record("Score"));

        Brawler.pressTo(Emulator.FIRE, Brawler.SCORES);
        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_MAIN);
        // After the last level, the save returns to level 0 with score 0.
        assertArrayEquals("the save starts over", new byte[] {0, 0, 0, 0, 0}, Emulator.record("Savegame"));
        assertEquals(0, Brawler.getInt("level"));
        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_GAME);
        Brawler.pressTo(Emulator.FIRE, Brawler.PLAYING); // "New game", alone: no confirm page
    }

    /** The first enemy comes on the player's plane, 4 tiles away: one shot, 50 points. */
    private static void shootFirstEnemy()
    {
        Brawler.waitForEnemy();
        Emulator.press(Emulator.FIRE);
        Brawler.waitForValue("score", () -> Brawler.getInt("score"), 50);
    }

    /** From the main menu: a new game, lost with this score; returns the row that blinks. */
    private static int gameOverWithScore(int score)
    {
        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_GAME);
        Brawler.pressTo(Emulator.FIRE, Brawler.PLAYING);
        // The score of a game played to its end (minutes of play).
        Emulator.set(Brawler.GAME, "score", score);
        loseLastLife();
        Brawler.waitForPhase(Brawler.GAME_OVER);
        Brawler.pressTo(Emulator.FIRE, Brawler.SCORES);
        int row = Brawler.getInt("playerScoreIndex");
        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_MAIN);
        return row;
    }

    /** The player, with one life point left, walks onto a bomb on the tile to his right. */
    private static void loseLastLife()
    {
        Object player = Brawler.player();
        // Walking right onto this tile takes the bomb.
        int tile = Brawler.getInt(player, "tile") + 1;
        // One life point left: a quick end instead of minutes of blows.
        Emulator.setField(player, "health", (byte) 1);
        // A bomb beside the player: dying enemies drop them at random.
        Brawler.placeItem(Brawler.BOMB, tile, Brawler.getInt(player, "plane"));
        Brawler.walkTo(Emulator.RIGHT, tile);
    }

    /** The waves of the level, all fought: the last wave, every enemy of it spawned and dead. */
    private static void clearLastWave()
    {
        // Ten waves take minutes to fight.
        Emulator.set(Brawler.GAME, "waveStep", (byte) 9);
        Emulator.set(Brawler.GAME, "spawningStep", 7); // Game.ENEMY_WAVES[9].length
    }

    /** The Score record: three big-endian ints, highest first. */
    private static byte[] scores(int first, int second, int third)
    {
        // Each int is big-endian. For example, 500 is 00 00 01 F4.
        return ByteBuffer.allocate(12).putInt(first).putInt(second).putInt(third).array();
    }
}
