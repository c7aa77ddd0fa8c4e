package com.dalnevia.png;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dalnevia.Emulator;

/** The pages of text: the three of the options menu, and help, which scrolls. */
public class BrawlerPagesTest
{
    private static final int BLACK = 0x000000; // Game.COLOR_BLACK, the pages' background
    private static final int ARROW = 0xFFAF74; // Game.ARROW_COLOR

    @Test
    public void optionsOpenHighScoresCreditsAndAbout()
    {
        Brawler.toMainMenu();
        Emulator.press(Emulator.DOWN);
        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_OPTIONS);

        Brawler.pressTo(Emulator.FIRE, Brawler.SCORES);
        assertPageDrawn("high scores");
        Brawler.pressTo(Emulator.SOFT_RIGHT, Brawler.MENU_OPTIONS);

        Emulator.press(Emulator.DOWN);
        Brawler.pressTo(Emulator.FIRE, Brawler.CREDITS);
        assertPageDrawn("credits");
        Brawler.pressTo(Emulator.SOFT_RIGHT, Brawler.MENU_OPTIONS);

        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Brawler.pressTo(Emulator.FIRE, Brawler.ABOUT);
        assertPageDrawn("about");
        Brawler.pressTo(Emulator.SOFT_RIGHT, Brawler.MENU_OPTIONS);

        Brawler.pressTo(Emulator.SOFT_RIGHT, Brawler.MENU_MAIN);
    }

    @Test
    public void helpTextScrollsBetweenItsEnds()
    {
        Brawler.toMainMenu();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Brawler.pressTo(Emulator.FIRE, Brawler.HELP);
        assertPageDrawn("help");

        int last = Brawler.getInt("scrollYMax");
        assertTrue("the help text is longer than the screen", last > 0);
        assertTrue("more text below: arrow down", arrowDown());
        assertFalse("nothing above: no arrow up", arrowUp());

        Emulator.press(Emulator.UP);
        assertEquals("up at the top stays there", 0, Brawler.getInt("scrollY"));

        Emulator.press(Emulator.DOWN);
        Brawler.waitForValue("down scrolls one line", () -> Brawler.getInt("scrollY"), 1);
        assertTrue("text above now: arrow up", Emulator.waitFor(() -> arrowUp(), 2000));

        for (int i = 0; i < last; i++)
            Emulator.press(Emulator.DOWN);
        Brawler.waitForValue("down stops at the last line", () -> Brawler.getInt("scrollY"), last);
        assertTrue("nothing below now: no arrow down", Emulator.waitFor(() -> !arrowDown(), 2000));

        Emulator.press(Emulator.UP);
        Brawler.waitForValue("up scrolls back", () -> Brawler.getInt("scrollY"), last - 1);
        Brawler.pressTo(Emulator.SOFT_RIGHT, Brawler.MENU_MAIN);
    }

    /** Game.drawArrow: 9 px wide from the screen's middle, 5 px high from the top edge. */
    private static boolean arrowUp()
    {
        return Brawler.rgb(Emulator.frame(), (Emulator.current().getWidth() >> 1) + 4, 3) == ARROW;
    }

    /** The same arrow pointing down, at the bottom edge. */
    private static boolean arrowDown()
    {
        int bottom = Emulator.current().getHeight();
        return Brawler.rgb(Emulator.frame(), (Emulator.current().getWidth() >> 1) + 4, bottom - 3) == ARROW;
    }

    /** Waits for a page: black, with something drawn on it in its text area. */
    private static void assertPageDrawn(String page)
    {
        assertTrue("the " + page + " page is drawn", Emulator.waitFor(() -> {
            int[] frame = Emulator.frame();
            if (Brawler.rgb(frame, 0, 0) != BLACK)
                return false;
            for (int y = 10; y < Emulator.current().getHeight() / 2; y++)
                for (int x = 0; x < Emulator.current().getWidth(); x++)
                    if (Brawler.rgb(frame, x, y) != BLACK)
                        return true;
            return false;
        }, 3000));
    }
}
