/*
 * Writes a JAD that holds a WAP-LINK property, starts the brawler with it and checks that the main
 * menu then offers a more-games entry. It opens that page, checks that its image is drawn, and
 * checks that the page stays open until the right soft key leads back.
 */
package com.dalnevia.png;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.dalnevia.Emulator;

/** The more-games page, which the main menu holds when the suite's JAD gives a WAP-LINK. */
public class BrawlerMoreGamesTest
{
    private static final int MORE_GAMES = 16; // Game.PHASE_GMG
    private static final int LINK_IMAGE = 0x2060C0; // the colour of /WapLink1.png

    @Test
    public void jadLinkShowsMoreGamesWhosePageGoesBack() throws Exception
    {
        // The JAD holds only the WAP-LINK line and reaches the emulator through --propertiesjad.
        File jad = File.createTempFile("suite", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), "WAP-LINK: games.example.com\n".getBytes(StandardCharsets.UTF_8));
        Emulator.start(Brawler.MAIN, "--propertiesjad", jad.getPath());
        Brawler.waitForPhase(Brawler.MENU_MAIN);

        // With the link, more games is entry 1, just below Play.
        Emulator.press(Emulator.DOWN);
        Brawler.waitForValue("more games is the second item", () -> Brawler.getInt("menuSelection"), 1);
        Brawler.pressTo(Emulator.FIRE, MORE_GAMES);
        // The pixel at the middle of the screen (width and height halved by >> 1) must show the
        // link image's colour within 3 s.
        assertTrue("the page shows its image", Emulator.waitFor(() -> Brawler.rgb(Emulator.frame(),
                Emulator.current().getWidth() >> 1, Emulator.current().getHeight() >> 1) == LINK_IMAGE, 3000));
        assertEquals("the page stays", MORE_GAMES, Brawler.phase());

        Brawler.pressTo(Emulator.SOFT_RIGHT, Brawler.MENU_MAIN);
    }
}
