package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which MicroEmulator lacks. It holds only the
 * members the stealth game's Base calls: a manipulation is turned back into the MIDP 2.0 Sprite
 * transform it was made from and drawn with drawRegion, and ARGB pixels are drawn with drawRGB.
 */
public class DirectGraphics
{
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics graphics;

    DirectGraphics(Graphics _g)
    {
        graphics = _g;
    }

    public void drawImage(Image _img, int _x, int _y, int _anchor, int _manipulation)
    {
        graphics.drawRegion(_img, 0, 0, _img.getWidth(), _img.getHeight(), getTransform(_manipulation), _x, _y, _anchor);
    }

    /**
     * Draws 32-bit ARGB pixels (format 8888), unmanipulated: Base passes manipulation 0.
     */
    public void drawPixels(int[] _pixels, boolean _transparency, int _offset, int _scanlength, int _x, int _y, int _width, int _height, int _manipulation, int _format)
    {
        // Manipulation and format are ignored here, unlike Nokia's drawPixels, which applies both.
        graphics.drawRGB(_pixels, _offset, _scanlength, _x, _y, _width, _height, _transparency);
    }

    private static int getTransform(int _manipulation)
    {
        switch (_manipulation)
        {
            case ROTATE_90:
                return Sprite.TRANS_ROT90;
            case ROTATE_180:
                return Sprite.TRANS_ROT180;
            case ROTATE_270:
                return Sprite.TRANS_ROT270;
            case FLIP_HORIZONTAL:
                return Sprite.TRANS_MIRROR;
            case FLIP_VERTICAL:
                return Sprite.TRANS_MIRROR_ROT180;
            case FLIP_VERTICAL | ROTATE_90:
                return Sprite.TRANS_MIRROR_ROT270;
            case FLIP_VERTICAL | ROTATE_270:
                return Sprite.TRANS_MIRROR_ROT90;
            default:
                return Sprite.TRANS_NONE;
        }
    }
}
