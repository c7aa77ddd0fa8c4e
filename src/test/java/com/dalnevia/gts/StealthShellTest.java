/*
 * Starts the stealth game in the emulator and checks its shell: the main menu, options, music,
 * help, quitting, pausing on an interruption, and leaving a level. Options are read from the
 * game's arrayGameOptions and from the StealthOptions record store. In both, byte 1 is sound and
 * byte 2 is vibration, each 1 for on and 0 for off. The last test also starts the brawler,
 * com.dalnevia.png.Main, and checks that its GameOptions record and the stealth record are each
 * kept intact by the other game. Every test but the decoder test clears the record stores first.
 */
package com.dalnevia.gts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.dalnevia.Emulator;
import com.dalnevia.Zimg;

/**
 * The stealth game's shell: its start, main menu, options, help, quit and pause, and its options
 * record, kept apart from the brawler's.
 */
public class StealthShellTest
{
    private static final int SOUND = 1; // Base.GAMEOPTIONS_SOUND
    private static final int VIBRA = 2; // Base.GAMEOPTIONS_VIBRA

    /**
     * The colour counted as the menu's chosen entry.
     */
    private static final int COLOR_MENU_SELECTED = 0x65BAFF;
    private static final int COLOR_TEXT = 0x96DDFF;

    @Test
    public void startsToItsMainMenu()
    {
        Emulator.clearRecordStores();
        Stealth.startAtMainMenu();

        int width = Emulator.current().getWidth();
        int[] frame = Emulator.frame();
        // frame.length / width is the screen's height, so the whole screen is counted.
        assertTrue("the menu's chosen entry is drawn",
                Stealth.count(frame, width, 0, 0, width, frame.length / width, COLOR_MENU_SELECTED) > 200);
    }

    @Test(timeout = 10000) // a PNG that the decoder makes wrong can leave the host waiting for its image
    public void decoderReadsAPaletteWithAnAlphaTable() throws Exception
    {
        Stealth.startAtMainMenu();
        // Two opaque colours and one fully transparent. The decoded row must give all three back,
        // alpha included.
        int[] colours = {0xFF0A141E, 0xFFC86432, 0x00000000};
        assertArrayEquals(colours, Zimg.decodedRow("com.dalnevia.gts.ZenImgDecoder", colours));
    }

    @Test
    public void optionsToggleSoundAndVibrationAndKeepThemAcrossARestart() throws Exception
    {
        Emulator.clearRecordStores();
        Stealth.startAtMainMenu();
        // With no record, sound and vibration both start on.
        assertEquals("sound is on at the first start", 1, option(SOUND));
        assertEquals("vibration is on at the first start", 1, option(VIBRA));

        Stealth.choose(1, Stealth.MENU_OPTIONS);
        Emulator.pressUntil(Emulator.FIRE, () -> option(SOUND) == 0, "fire on Sound turns it off");
        // menuSelection 1 is the options menu's second entry, Vibration.
        Emulator.pressUntil(Emulator.DOWN, () -> Emulator.getInt(Stealth.GAME, "menuSelection") == 1, "down to Vibration");
        Emulator.pressUntil(Emulator.FIRE, () -> option(VIBRA) == 0, "fire on Vibration turns it off");
        Stealth.pressTo(Emulator.SOFT_RIGHT, Stealth.MENU_MAIN);

        // A restart must read back the record written before it.
        Stealth.startAtMainMenu();
        assertEquals("sound stays off after a restart", 0, option(SOUND));
        assertEquals("vibration stays off after a restart", 0, option(VIBRA));

        Stealth.choose(1, Stealth.MENU_OPTIONS);
        Emulator.pressUntil(Emulator.FIRE, () -> option(SOUND) == 1, "fire on Sound turns it on again");
        // After sound is turned on again, byte 1 is 1 and byte 2 is still 0.
        assertArrayEquals("the options record", new byte[] {0, 1, 0, 0}, Emulator.record("StealthOptions"));
    }

    @Test
    public void musicPlaysInTheMenusAndTheGameAndSoundOffStopsIt()
    {
        Emulator.clearRecordStores();
        Stealth.startAtMainMenu();
        // music[0] is the menu's player and music[1] is the game's, as the asserts below require.
        Player[] music = (Player[]) Emulator.get(Stealth.GAME, "music");
        assertMusic("the menu music", music[0]);

        Stealth.choose(1, Stealth.MENU_OPTIONS);
        Emulator.pressUntil(Emulator.FIRE, () -> option(SOUND) == 0, "fire on Sound turns it off");
        // Any state but STARTED passes, so a paused or stopped player both count.
        assertNotEquals("sound off stops the music", Player.STARTED, music[0].getState());
        Emulator.pressUntil(Emulator.FIRE, () -> option(SOUND) == 1, "fire on Sound turns it on");
        assertMusic("sound on plays it again", music[0]);

        Stealth.pressTo(Emulator.SOFT_RIGHT, Stealth.MENU_MAIN);
        Stealth.play();
        assertMusic("the game's music", music[1]);
    }

    @Test
    public void helpOpensAndGoesBack()
    {
        Emulator.clearRecordStores();
        Stealth.startAtMainMenu();

        Stealth.choose(2, Stealth.HELP);
        int width = Emulator.current().getWidth();
        int[] frame = Emulator.frame();
        // Over 500 text-coloured pixels anywhere on the screen count as the help text being drawn.
        assertTrue("the help text is drawn",
                Stealth.count(frame, width, 0, 0, width, frame.length / width, COLOR_TEXT) > 500);

        Stealth.pressTo(Emulator.SOFT_RIGHT, Stealth.MENU_MAIN);
    }

    @Test
    public void quitAsksAndExits()
    {
        Emulator.clearRecordStores();
        Stealth.startAtMainMenu();

        Stealth.choose(3, Stealth.MENU_QUIT);
        Stealth.choose(1, Stealth.MENU_MAIN); // No
        // Soft left in the main menu goes back to the quit question.
        Stealth.pressTo(Emulator.SOFT_LEFT, Stealth.MENU_QUIT);
        Emulator.press(Emulator.FIRE); // Yes

        // The game counts as ended when no MIDlet is current, or when another class's MIDlet is.
        assertTrue("the stealth game has ended", Emulator.waitFor(() -> {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            return midlet == null || !midlet.getClass().getName().equals(Stealth.MAIN);
        }, 5000));
    }

    @Test
    public void anInterruptionDuringPlayPausesItAndContinueResumes()
    {
        Emulator.clearRecordStores();
        Stealth.startAtMainMenu();
        Stealth.play();

        // A call shows another screen over the game, then gives the screen back
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // The game's screen is kept so it can be made current again after the call.
        Displayable game = Emulator.current();
        display.setCurrent(new Form("Incoming call"));
        Stealth.waitUntil("the call is shown", () -> Emulator.current() != game);
        // After 200 ms to settle, timeOld must not change for a whole second, so no frame runs
        // during the call.
        Stealth.sleep(200);
        Object frameTime = Emulator.get(Stealth.GAME, "timeOld");
        Stealth.sleep(1000);
        assertEquals("the game stands still during the call", frameTime, Emulator.get(Stealth.GAME, "timeOld"));
        display.setCurrent(game);
        // Given the screen back, the game shows the pause menu rather than resuming play.
        Stealth.waitForPhase(Stealth.MENU_PAUSE, 5000);

        int x = Stealth.player("posX");
        Emulator.hold(Emulator.RIGHT);
        Stealth.sleep(500);
        Emulator.release(Emulator.RIGHT);
        // Holding RIGHT for half a second while paused must not change posX.
        assertEquals("the player stands still while paused", x, Stealth.player("posX"));

        Stealth.pressTo(Emulator.FIRE, Stealth.PLAY); // Continue
        Emulator.hold(Emulator.RIGHT);
        Stealth.sleep(500);
        Emulator.release(Emulator.RIGHT);
        // After Continue, the same hold must carry him right.
        assertTrue("the player walks again", Stealth.player("posX") > x);
    }

    @Test
    public void leavingALevelFromThePauseMenuAsksFirst()
    {
        Emulator.clearRecordStores();
        Stealth.startAtMainMenu();
        Stealth.play();

        Stealth.pressTo(Emulator.SOFT_RIGHT, Stealth.MENU_PAUSE);
        Stealth.choose(1, Stealth.MENU_QUIT); // Menu
        Stealth.choose(1, Stealth.MENU_PAUSE); // No: back to the pause menu
        Stealth.pressTo(Emulator.FIRE, Stealth.PLAY); // Continue: the level is still there
        // He is still at the start tile 2, so answering no kept the level.
        assertEquals(2, Stealth.player("tile"));

        Stealth.pressTo(Emulator.SOFT_RIGHT, Stealth.MENU_PAUSE);
        Stealth.choose(1, Stealth.MENU_QUIT);
        Stealth.pressTo(Emulator.FIRE, Stealth.MENU_MAIN); // Yes: the level is left
        // Once the level is left, there is no player.
        assertNull("the level is gone", Stealth.player());
    }

    @Test
    public void theBrawlersOptionsAndTheStealthGamesStayApart() throws Exception
    {
        Emulator.clearRecordStores();
        Emulator.start("com.dalnevia.png.Main");
        // phaseCurrent 3 is the brawler's main menu; the wait allows it up to 15 seconds to start.
        assertTrue("the brawler's main menu", Emulator.waitFor(() -> Emulator.getInt("com.dalnevia.png.Base", "phaseCurrent") == 3, 15000));
        byte[] brawler = Emulator.record("GameOptions");
        // The brawler's record is 2 bytes long, the stealth game's 4.
        assertEquals("the brawler's options record", 2, brawler.length);

        // First start of the stealth game: its own record, with its defaults, beside the brawler's
        Stealth.startAtMainMenu();
        // The stealth game's defaults, written on its first start while the brawler's record
        // already exists.
        assertArrayEquals(new byte[] {0, 1, 1, 0}, Emulator.record("StealthOptions"));
        Stealth.choose(1, Stealth.MENU_OPTIONS);
        Emulator.pressUntil(Emulator.FIRE, () -> option(SOUND) == 0, "sound off");
        Emulator.pressUntil(Emulator.DOWN, () -> Emulator.getInt(Stealth.GAME, "menuSelection") == 1, "down to Vibration");
        Emulator.pressUntil(Emulator.FIRE, () -> option(VIBRA) == 0, "vibration off");
        // Changing the stealth options leaves the brawler's record byte for byte the same.
        assertArrayEquals("the brawler's options after the stealth game's", brawler, Emulator.record("GameOptions"));

        Emulator.start("com.dalnevia.png.Main");
        assertTrue("the brawler's main menu", Emulator.waitFor(() -> Emulator.getInt("com.dalnevia.png.Base", "phaseCurrent") == 3, 15000));
        assertArrayEquals("the brawler reads its own options", brawler, (byte[]) Emulator.get("com.dalnevia.png.Base", "arrayGameOptions"));
        // The brawler's start leaves the stealth record as the stealth game last wrote it, with
        // sound and vibration off.
        assertArrayEquals("the stealth game's options after the brawler's start", new byte[] {0, 0, 0, 0}, Emulator.record("StealthOptions"));

        Stealth.startAtMainMenu();
        assertEquals("sound still off", 0, option(SOUND));
        assertEquals("vibration still off", 0, option(VIBRA));
        // The stealth game holds its own 4-byte array, not the brawler's 2 bytes.
        assertNotEquals(brawler.length, ((byte[]) Emulator.get(Stealth.GAME, "arrayGameOptions")).length);
    }

    private static void assertMusic(String what, Player player)
    {
        // Both the player kept as the one playing and its state are checked, so a started player
        // that is not the current one fails.
        assertSame(what, player, Emulator.get("com.dalnevia.gts.Base", "currentSoundPlayed"));
        assertEquals(what, Player.STARTED, player.getState());
    }

    private static int option(int index)
    {
        // Reads the live array, not the stored record, so the value shows at once after a press.
        return ((byte[]) Emulator.get(Stealth.GAME, "arrayGameOptions"))[index];
    }
}
