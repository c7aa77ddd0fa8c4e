package com.dalnevia.png;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.dalnevia.Emulator;

/**
 * The brawler starts in the emulator, installs, shows its splash screens and reaches its main menu
 * by itself.
 */
public class BrawlerStartTest
{
    private static final String BASE = "com.dalnevia.png.Base";
    private static final int PHASE_MENUMAIN = 3; // Game.PHASE_MENUMAIN

    @Test
    public void reachesMainMenu() throws Exception
    {
        Emulator.start("com.dalnevia.png.Main");

        Canvas canvas = (Canvas) Emulator.current();
        assertEquals(Emulator.UP, canvas.getKeyCode(Canvas.UP));
        assertEquals(Emulator.DOWN, canvas.getKeyCode(Canvas.DOWN));
        assertEquals(Emulator.LEFT, canvas.getKeyCode(Canvas.LEFT));
        assertEquals(Emulator.RIGHT, canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(Emulator.FIRE, canvas.getKeyCode(Canvas.FIRE));

        assertTrue("main menu within 15 s, phase is " + Emulator.getInt(BASE, "phaseCurrent"),
                Emulator.waitFor(() -> Emulator.getInt(BASE, "phaseCurrent") == PHASE_MENUMAIN, 15000));

        // The menu is drawn: the canvas area is not one flat colour.
        int[] frame = Emulator.frame();
        boolean drawn = false;
        for (int p : frame)
            drawn |= p != frame[0];
        assertTrue("the main menu frame is blank", drawn);
    }
}
