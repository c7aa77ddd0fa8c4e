/*
 * Drives the brawler's menus through the emulator by key presses and checks the phase each press
 * leads to. It checks that each main menu entry opens and that the right soft key leads back, that
 * Yes in the quit menu ends the MIDlet, and that the selection wraps at both ends. Each test
 * begins with Brawler.toMainMenu, so it may run on a main menu the test before left. Each run of
 * DOWN presses counts from Play, the first entry.
 */
package com.dalnevia.png;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dalnevia.Emulator;

/** The main menu leads to each of its entries and back, and its quit menu ends the MIDlet. */
public class BrawlerMenuTest
{
    @Test
    public void mainMenuOpensPlayOptionsHelpAndQuit()
    {
        Brawler.toMainMenu();

        // FIRE on Play opens the play menu, and the right soft key leads back to the main menu.
        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_GAME);
        Brawler.pressTo(Emulator.SOFT_RIGHT, Brawler.MENU_MAIN);

        // One DOWN from Play selects Options, two select Help and three select Quit.
        Emulator.press(Emulator.DOWN);
        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_OPTIONS);
        Brawler.pressTo(Emulator.SOFT_RIGHT, Brawler.MENU_MAIN);

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Brawler.pressTo(Emulator.FIRE, Brawler.HELP);
        Brawler.pressTo(Emulator.SOFT_RIGHT, Brawler.MENU_MAIN);

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_QUIT);
        // In the quit menu, DOWN moves from Yes to No, so FIRE returns to the main menu instead of
        // exiting.
        Emulator.press(Emulator.DOWN);
        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_MAIN); // "No"
    }

    @Test
    public void yesInQuitMenuExitsTheMidlet()
    {
        Brawler.toMainMenu();

        // The left soft key opens the quit menu straight from the main menu, whatever entry is
        // selected.
        Brawler.pressTo(Emulator.SOFT_LEFT, Brawler.MENU_QUIT);
        Emulator.press(Emulator.FIRE); // "Yes"

        // running() turns false once MIDletBridge reports no MIDlet or one of another class.
        assertTrue("the brawler is still running", Emulator.waitFor(() -> !Brawler.running(), 5000));
    }

    @Test
    public void menuSelectionWrapsAroundAndSkipsHiddenContinue()
    {
        Brawler.toMainMenu();

        // Indices run from Play at 0 to Quit at 3, as the two wrap checks trace.
        Emulator.press(Emulator.UP);
        Brawler.waitForValue("up from Play wraps to Quit", () -> Brawler.getInt("menuSelection"), 3);
        Emulator.press(Emulator.DOWN);
        Brawler.waitForValue("down from Quit wraps to Play", () -> Brawler.getInt("menuSelection"), 0);
        // Going UP from Play again lands on Quit, so FIRE opens the quit menu.
        Emulator.press(Emulator.UP);
        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_QUIT);
        Brawler.pressTo(Emulator.SOFT_RIGHT, Brawler.MENU_MAIN);

        // No game to continue (level 1): the play menu hides Continue and offers New game alone.
        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_GAME);
        Emulator.press(Emulator.DOWN);
        assertEquals("one entry: down stays on it", 0, Brawler.getInt("menuSelection"));
        Emulator.press(Emulator.UP);
        assertEquals("one entry: up stays on it", 0, Brawler.getInt("menuSelection"));
        Brawler.pressTo(Emulator.FIRE, Brawler.PLAYING);
    }
}
