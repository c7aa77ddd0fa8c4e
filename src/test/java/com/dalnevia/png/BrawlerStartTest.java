package com.dalnevia.png;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import com.dalnevia.Emulator;
import com.dalnevia.Zimg;

/**
 * The brawler starts in the emulator, installs, shows its splash screens and reaches its main menu
 * by itself.
 */
public class BrawlerStartTest
{
    private static final int RED = 0xFF0000;   // Game.COLOR_RED
    private static final int BLACK = 0x000000; // Game.COLOR_BLACK

    @Test
    public void reachesMainMenu() throws Exception
    {
        Emulator.start(Brawler.MAIN);

        Canvas canvas = (Canvas) Emulator.current();
        // Tests press Emulator's key codes, so they must map to the canvas's game actions.
        assertEquals(Emulator.UP, canvas.getKeyCode(Canvas.UP));
        assertEquals(Emulator.DOWN, canvas.getKeyCode(Canvas.DOWN));
        assertEquals(Emulator.LEFT, canvas.getKeyCode(Canvas.LEFT));
        assertEquals(Emulator.RIGHT, canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(Emulator.FIRE, canvas.getKeyCode(Canvas.FIRE));

        Brawler.waitForPhase(Brawler.MENU_MAIN);

        // The menu is drawn: the canvas area is not one flat colour.
        int[] frame = Emulator.frame();
        boolean drawn = false;
        for (int p : frame)
            drawn |= p != frame[0];
        assertTrue("the main menu frame is blank", drawn);
    }

    @Test
    public void installBarFills() throws Exception
    {
        // The install screen lasts one frame: keep every screen that the emulator paints.
        ScreenRecorder recorder = new ScreenRecorder();
        Emulator.start(Brawler.MAIN);
        Brawler.waitForPhase(Brawler.SPLASH);
        List<BufferedImage> screens = recorder.stop();

        int y = Emulator.getInt(Brawler.GAME, "yInstallBar");
        // On a 240 px wide screen the frame's left column is x 59; x + 1 is inside the bar.
        int x = (Emulator.getInt(Brawler.BASE, "screenWidth") >> 2) - 1; // the bar's frame
        boolean bar = false;
        boolean filled = false;
        for (BufferedImage screen : screens)
            if (rgb(screen, x, y) == RED && rgb(screen, x, y + 1) == RED)
            {
                bar = true;
                // Two red rows at x mark the frame; red at x + 1 shows the bar has started to
                // fill.
                filled |= rgb(screen, x + 1, y + 1) == RED;
            }
        assertTrue("no install screen among the " + screens.size() + " painted", bar);
        assertTrue("the install bar stays empty", filled);
    }

    @Test
    public void splashShowsLegalLine() throws Exception
    {
        Emulator.start(Brawler.MAIN);
        Brawler.waitForPhase(Brawler.SPLASH);

        // The publisher logo, centred, with the legal line's rows under it (Game.callBackPaint).
        int lines = ((Vector<?>) Emulator.get(Brawler.GAME, "systemStr")).size();
        int lineHeight = Emulator.getInt(Brawler.BASE, "fontCurrentHeight");
        int logoHeight = ((Image[]) Emulator.get(Brawler.GAME, "imgSplash"))[1].getHeight();
        int height = Emulator.current().getHeight();
        // The logo is centred at the smaller of mid-screen and a height leaving room for the text;
        // the text starts below its lower half. With height 320, 2 lines of 16 and a 60 px logo:
        // min(160, 258) + 30 = 190.
        int top = Math.min(height >> 1, height - lineHeight * lines - (logoHeight >> 1)) + (logoHeight >> 1);
        assertTrue("the legal line has a row", lines > 0);

        assertTrue("no text under the splash logo", Emulator.waitFor(() -> {
            int[] frame = Emulator.frame();
            int width = Emulator.current().getWidth();
            // Clamped so the rows never run past the canvas.
            for (int y = top; y < Math.min(height, top + lineHeight * lines); y++)
                for (int x = 0; x < width; x++)
                    if (Brawler.rgb(frame, x, y) == BLACK)
                        return true;
            return false;
        }, 1500));
    }

    @Test(timeout = 10000) // a PNG that the decoder makes wrong can leave the host waiting for its image
    public void decoderReadsAPaletteWithAnAlphaTable() throws Exception
    {
        Emulator.start(Brawler.MAIN);
        int[] colours = {0xFF0A141E, 0xFFC86432, 0x00000000};
        assertArrayEquals(colours, Zimg.decodedRow("com.dalnevia.png.ZenImgDecoder", colours));
    }

    /** The pixel at x, y of the canvas in a copy of the emulator's screen (as Emulator.frame reads it). */
    private static int rgb(BufferedImage screen, int x, int y)
    {
        J2SEDeviceDisplay device = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle whole = device.getDisplayRectangle();
        Rectangle paintable = device.getDisplayPaintable();
        // A full-screen canvas starts at the screen's origin; otherwise it sits in the paintable
        // area.
        boolean full = Emulator.current().getWidth() == whole.width && Emulator.current().getHeight() == whole.height;
        // Alpha is dropped to compare against the RGB constants.
        return screen.getRGB((full ? 0 : paintable.x) + x, (full ? 0 : paintable.y) + y) & 0xFFFFFF;
    }

    /**
     * Keeps a copy of each screen that the emulator paints, from the first paint of the next
     * start() on, until stop(). The headless emulator calls one listener after each paint, on the
     * display of its device; the device is made by the first start() in the JVM and kept by the
     * next ones. Before the first, a thread waits for the device and puts the listener on as soon
     * as it exists, before the MIDlet starts.
     */
    private static final class ScreenRecorder implements DisplayRepaintListener
    {
        private final List<BufferedImage> screens = new ArrayList<BufferedImage>();
        private boolean on = true;

        ScreenRecorder()
        {
            if (DeviceFactory.getDevice() != null)
                listen();
            else
                new Thread() {
                    public void run()
                    {
                        long end = System.currentTimeMillis() + 10000;
                        // Gives up after 10 s; the MIDlet's start is not held back meanwhile.
                        while (DeviceFactory.getDevice() == null && System.currentTimeMillis() < end)
                            Thread.yield();
                        listen();
                    }
                }.start();
        }

        private void listen()
        {
            try
            {
                // context is read by reflection; setAccessible lets a non-public field be read.
                Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
                context.setAccessible(true);
                EmulatorContext emulator = (EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay());
                emulator.getDisplayComponent().addDisplayRepaintListener(this);
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Runs on the emulator's paint thread while stop() runs on the test's, hence synchronized.
         */
        public synchronized void repaintInvoked(MutableImage image)
        {
            BufferedImage screen = (BufferedImage) ((J2SEMutableImage) image).getImage();
            if (on)
                screens.add(new BufferedImage(screen.getColorModel(), screen.copyData(null), false, null));
        }

        synchronized List<BufferedImage> stop()
        {
            on = false;
            // Returns the list itself; once on is false, no more screens are added to it.
            return screens;
        }
    }
}
