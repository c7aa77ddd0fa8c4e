/*
 * Checks the pages of text by sampling pixels of the emulator's frames. It opens high scores,
 * credits and about from the options menu and help from the main menu, then waits for each page to
 * be drawn. On help it follows scrollY from 0 up to scrollYMax and back, checking the scroll
 * arrows at the top and bottom edges. It also draws short strings reflectively through ImageString
 * and compares their pixels, to check which letters accented characters are drawn as.
 */
package com.dalnevia.png;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
        // Options is one DOWN below Play.
        Brawler.toMainMenu();
        Emulator.press(Emulator.DOWN);
        Brawler.pressTo(Emulator.FIRE, Brawler.MENU_OPTIONS);

        // High scores is the first options entry; credits is reached with one DOWN, then about
        // with two more after returning.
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

        // scrollY counts lines from 0 at the top to scrollYMax at the last line.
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

    @Test
    public void fontDrawsAccentedLettersAsTheirLetterAndOtherCodesAsSpaces()
    {
        Brawler.toMainMenu();
        // E has to draw differently from a space, or the equal arrays below would prove nothing.
        assertFalse("E is drawn", Arrays.equals(drawn("a a"), drawn("aEa")));
        assertArrayEquals("\u00C8 as E", drawn("aEa"), drawn("a\u00C8a"));
        assertArrayEquals("\u00CF as I", drawn("aIa"), drawn("a\u00CFa"));
        assertArrayEquals("\u00E0 as a", drawn("aaa"), drawn("a\u00E0a"));
        assertArrayEquals("\u00FC as u", drawn("aua"), drawn("a\u00FCa"));
        // U+20AC lies past the font's codes, so it must come out exactly like the space in "a a".
        assertArrayEquals("\u20AC, past the font's codes, as a space", drawn("a a"), drawn("a\u20ACa"));
    }

    /** The text in the bitmap font, as the game lays it out (splitInLines) and draws it. */
    private static int[] drawn(String text)
    {
        // splitInLines is given a width of 100, and element 0 of its result is the first laid-out
        // line.
        String imageString = "com.dalnevia.png.ImageString";
        Object line = ((Object[]) Emulator.call(imageString, "splitInLines", new Class<?>[] {String.class, int.class}, text, 100))[0];
        // The 40 × 20 image gives the 800 pixels compared below.
        Image image = Image.createImage(40, 20);
        // line.getClass() supplies the parameter type, which is known only at run time.
        Emulator.call(imageString, "draw", new Class<?>[] {Graphics.class, line.getClass(), int.class, int.class, int.class},
                image.getGraphics(), line, 0, 0, 0);
        int[] pixels = new int[40 * 20];
        image.getRGB(pixels, 0, 40, 0, 0, 40, 20);
        return pixels;
    }

    /** Game.drawArrow: 9 px wide from the screen's middle, 5 px high from the top edge. */
    private static boolean arrowUp()
    {
        // The sampled point, middle plus 4 at row 3, lies inside the 9 by 5 px box of the arrow at
        // the top.
        return Brawler.rgb(Emulator.frame(), (Emulator.current().getWidth() >> 1) + 4, 3) == ARROW;
    }

    /** The same arrow pointing down, at the bottom edge. */
    private static boolean arrowDown()
    {
        // bottom - 3 mirrors row 3 at the top edge.
        int bottom = Emulator.current().getHeight();
        return Brawler.rgb(Emulator.frame(), (Emulator.current().getWidth() >> 1) + 4, bottom - 3) == ARROW;
    }

    /** Waits for a page: black, with something drawn on it in its text area. */
    private static void assertPageDrawn(String page)
    {
        // Each try takes a new frame, so a page that is still being drawn gets up to 3 s.
        assertTrue("the " + page + " page is drawn", Emulator.waitFor(() -> {
            int[] frame = Emulator.frame();
            // A non-black corner means the black page has not replaced the menu yet.
            if (Brawler.rgb(frame, 0, 0) != BLACK)
                return false;
            // The scan starts at row 10, which leaves out the up arrow at row 3, and stops at half
            // the height.
            for (int y = 10; y < Emulator.current().getHeight() / 2; y++)
                for (int x = 0; x < Emulator.current().getWidth(); x++)
                    if (Brawler.rgb(frame, x, y) != BLACK)
                        return true;
            return false;
        }, 3000));
    }
}
