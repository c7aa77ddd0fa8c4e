package com.dalnevia.png;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.dalnevia.Emulator;

/** The game pauses on the right soft key and after an interruption, and resumes from its menu. */
public class BrawlerPauseTest
{
    @Test
    public void rightSoftKeyPausesAndResumes()
    {
        Brawler.newGame();

        Brawler.pressTo(Emulator.SOFT_RIGHT, Brawler.MENU_PAUSE);
        int timer = Brawler.getInt("spawningTimer");
        // While paused, spawningTimer must stay put for 300 ms; after Back it must change within a
        // second.
        assertFalse("the street stands still", Emulator.waitFor(() -> Brawler.getInt("spawningTimer") != timer, 300));
        Brawler.pressTo(Emulator.FIRE, Brawler.PLAYING); // "Back"
        assertTrue("the street goes on", Emulator.waitFor(() -> Brawler.getInt("spawningTimer") != timer, 1000));

        Brawler.pressTo(Emulator.SOFT_RIGHT, Brawler.MENU_PAUSE);
        // In the pause menu the right soft key acts as the back key and resumes play, like Back.
        Brawler.pressTo(Emulator.SOFT_RIGHT, Brawler.PLAYING); // the back key
    }

    @Test
    public void interruptionsBringTheGameBackPaused() throws Exception
    {
        Brawler.newGame();
        Displayable game = Emulator.current();
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        Display display = midlet.getDisplayAccess().getDisplay();

        // A screen of the phone over the game (a call, a message), then the game's again.
        Form call = new Form("Incoming call");
        display.setCurrent(call);
        assertTrue(Emulator.waitFor(() -> Emulator.current() == call, 5000));
        // To the game's canvas, another Displayable shown over it and then the game again is an
        // interruption.
        display.setCurrent(game);
        assertTrue(Emulator.waitFor(() -> Emulator.current() == game, 5000));
        Brawler.waitForPhase(Brawler.MENU_PAUSE);
        Brawler.pressTo(Emulator.FIRE, Brawler.PLAYING);

        // The phone pauses the MIDlet, then starts it again.
        midlet.pauseApp();
        midlet.startApp();
        // Coming back through startApp must land in the pause menu, not straight in play.
        Brawler.waitForPhase(Brawler.MENU_PAUSE);
        Brawler.pressTo(Emulator.FIRE, Brawler.PLAYING);
    }

    @Test
    public void quitFromPauseReturnsToMainMenu()
    {
        Brawler.newGame();

        Brawler.pressTo(Emulator.SOFT_RIGHT, Brawler.MENU_PAUSE);
        // The pause menu opens with its cursor on Back, so one DOWN selects "Menu".
        Emulator.press(Emulator.DOWN);
        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_QUIT); // "Menu"
        Emulator.press(Emulator.DOWN);
        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_PAUSE); // "No": back where it came from

        // The pause menu comes back with its cursor on Back again, so one DOWN reaches "Menu" once
        // more.
        Emulator.press(Emulator.DOWN);
        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_QUIT);
        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_MAIN); // "Yes": leaves the game, not the MIDlet
        assertTrue(Brawler.running());
    }
}
