package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Nokia UI API's DirectUtils, which MicroEmulator lacks. It holds only what the
 * stealth game's Base calls, and draws through plain MIDP 2.0.
 */
public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics _g)
    {
        return new DirectGraphics(_g);
    }
}
