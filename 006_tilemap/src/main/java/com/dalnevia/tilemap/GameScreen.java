/*
 * A base canvas for a MIDP game that runs its own thread: the constructor starts run(), which
 * calls loadResources once and then loops forever. On each pass it switches phase through
 * endPhase/startPhase when nextPhase differs from phase, calls updatePhase and forces a repaint.
 * Key events set bits in keysPressed and keysHeld, which subclasses test against the direction
 * masks that initialize builds. Resources are numbered and turned into base-36 classpath paths,
 * and every load calls frameTick, which can redraw while loading. renderDepth, guarded by lock,
 * stops flushRepaint from stacking repaints and makes the loop wait until paint has finished.
 */
package com.dalnevia.tilemap;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public abstract class GameScreen extends Canvas implements Runnable {

    /**
     * keyPressed treats these two negative codes as the soft keys, and it maps any other negative
     * code through getGameAction.
     */
    private static int softKeyLeft = -6;
    private static int softKeyRight = -7;

    protected static Main midlet;
    private static String log = "";

    /**
     * Bit sets indexed by key code or game action. Only keysPressed gets bits 29 and 30 (the soft
     * keys). Within this class, only resetKeys clears keysPressed.
     */
    protected static long keysHeld;
    protected static long keysPressed;

    private static long maskLeft;
    protected static long maskUp;
    protected static long maskRight;
    private static long maskDown;
       
    protected static long maskLeftLit;
    protected static long maskUpLit;
    protected static long maskRightLit;

    protected static long maskDownLit;

    /**
     * -1 means no phase is active, and paint draws nothing while phase is negative. Subclasses set
     * nextPhase, and run applies it at the start of its next pass.
     */
    protected static byte phase = -1;
    protected static byte nextPhase = -1;

    private static long lastFrameTime;
    /**
     * This is capped at 100 ms before each frame's update. frameTick also resets lastFrameTime
     * while loading.
     */
    protected static int frameTime;  // elapsed time between frames
    private static boolean shown;

    /**
     * Soft key images are drawn only while this is true, and flushRepaint clears it after each
     * serviced repaint.
     */
    protected static boolean repaintNeeded = true;

    protected static Font font = null;

    protected static int offsetX;
    protected static int offsetY;

    protected static int screenWidth;
    protected static int screenHeight;
    /**
     * flushRepaint uses the same rectangle for its repaint request as paint does for its clip.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;

    /**
     * Must be set before initialize or vibrate runs: index 1 turns vibration on and off, and
     * initialize zeroes index 2.
     */
    protected static byte[] options;
    protected static String[] texts;
    protected static Image[] images;

    protected static int frameCount;

    private static GameScreen instance;
    /**
     * Counts repaints in flight: flushRepaint raises it and paint lowers it, always under lock.
     */
    private static int renderDepth;
    private static Object lock = new Object();
    private static boolean flushEnabled = false;

    static {
        String[] mime = {
            "audio/midi",
            "audio/x-wav",
        };
    }
    
    /**
     * The thread starts before instance is assigned, and run waits 500 ms before calling
     * loadResources.
     */
    protected GameScreen(Main midlet_) {
        System.out.println("Base ctor");
        midlet = midlet_;
        lastFrameTime = System.currentTimeMillis();
        new Thread(this).start();
        instance = this;
    }

    /**
     * Every code is appended to log. Positive codes are used as raw bit positions. Because 1 << k
     * is an int shift, k counts modulo 32, so key code 53 sets bit 21.
     */
    public void keyPressed(int keyCode) {
        log += "[" + keyCode + "] ";
        int k = keyCode;
        if (keyCode < 0) {
            // select one of the soft keys
            if (k == softKeyLeft) {
                // Soft keys return early, so they are recorded as pressed but never as held.
                keysPressed |= (1 << 29);
                return;
            } else if (k == softKeyRight) {
                keysPressed |= (1 << 30);
                return;
            }

            // other negative codes are mapped to game actions
            k = getGameAction(k);
        }

        // normal key
        keysPressed |= 1 << k;
        keysHeld |= 1 << k;
    }

    /**
     * Clears only the held bit. The pressed bit stays set until resetKeys runs.
     */
    public void keyReleased(int keyCode) {
        int k = keyCode;
        if (keyCode < 0) {
            k = getGameAction(k);
        }
        keysHeld &= ~(1 << k);
    }

    /**
     * Interruption or any other exception is swallowed, so the sleep may end early.
     */
    private static void sleep(int duration) {
        try {
            Thread.sleep(duration);
        } catch (Exception ex) {
        }
    }

    protected static void resetKeys() {
        keysPressed = keysHeld = 0;
        repaintNeeded = true;
    }

    protected void showNotify() {
        // Game.onShow fires only on a change from hidden to shown, and hideNotify resets the flag
        // so the next show fires it again.
        if (!shown) {
            shown = true;
            Game.onShow();
        }
    }
    protected void hideNotify() {
        try {
            stopVibrate();
        } catch (Exception ex) {
        }
        shown = false;
    }

    /**
     * Maps 0-9 to '0'-'9' and 10-35 to 'A'-'Z'; for example, 11 gives "B".
     */
    private static final String digitChar(int index) {
        char[] chs = new char[1];
        if (index < 10) {
            chs[0] = (char) (index + '0');
        } else {
            chs[0] = (char) ('A' + (index - 10));
        }
        return new String(chs);
    }

    /**
     * Writes a non-negative value as one to three base-36 digits with no leading zeros, so the
     * range is 0..46655. For example, 1300 gives x1=36 and x0=4, then x2=1 and x1=0, so the result
     * is "104".
     */
    private static final String toBase36(int index) {
        int x1 = index / 36;
        int x0 = index % 36;
        if (x1 == 0) {
            return digitChar(x0);
        }

        int x2 = x1 / 36;
        x1 = x1 % 36;
        if (x2 == 0) {
            return digitChar(x1) + digitChar(x0);
        } else {
            return digitChar(x2) + digitChar(x1) + digitChar(x0);
        }
    }

    /**
     * For example, group 2 and frame 40 give "/2/14".
     */
    private static String buildPath(int group, int frame) {
        return "/" + toBase36(group) + "/" + toBase36(frame);
    }

    /**
     * Paths are absolute from the jar root. getResourceAsStream returns null when the file is
     * absent.
     */
    private static InputStream getResource(String file) {
        return Runtime
            .getRuntime().getClass().getResourceAsStream(file);
    }

    protected static final InputStream openDataStream(int dataId) {
        return getResource("/" + toBase36(dataId));
    }

    protected static final InputStream openPagedStream(int group, int frame) {
        return getResource(buildPath(group, frame));
    }

    /**
     * The resource is read as a run of UTF strings: the first from are skipped and the next count
     * are kept. Any failure is logged and ends reading. The result is then either null, if the
     * failure came before allocation, or an array whose remaining entries are null.
     */
    protected static final String[] loadTexts(int txtId, int from, int count) {
        DataInputStream dis = null;
        String[] lines = null;
        try {
            dis = new DataInputStream(openDataStream(txtId));
            for (int i = 0; i < from; i++) {
                dis.readUTF();
            }
            lines = new String[count];
            for (int i = 0; i < count; i++) {
                StringBuffer sb = new StringBuffer(dis.readUTF());
                // The bound is rechecked on each pass because deleteCharAt shortens the buffer.
                // After a replacement, the scan resumes just past the new newline.
                for (int a = 0; a < sb.length() - 1; a++) {
                    if (sb.charAt(a) == '\\' && sb.charAt(a + 1) == 'n') {
                        sb.setCharAt(a, '\n');
                        sb.deleteCharAt(a + 1);
                    }
                }
                lines[i] = sb.toString();
            }
        } catch (Exception ex) {
            System.out.println("ex loadTxt " + ex.getMessage());
            log += "ex loadTxt " + ex.getMessage();
        } finally {
            try {
                // A null stream from a missing resource makes close throw, and the empty catch
                // absorbs it.
                dis.close();
            } catch (Exception ex) {
            }
        }
        frameTick();
        return lines;
    }

    /**
     * Nulls every inner entry and returns null, so a caller can write x = clearStrings(x).
     */
    protected static final String[][] clearStrings(String[][] strings) {
        if (strings != null) {
            for (int i = 0; i < strings.length; i++) {
                String[] list;
                if ((list = strings[i]) != null) {
                    for (int j = 0; j < list.length; j++) {
                        list[j] = null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A greedy word wrap that needs font to be non-null. It breaks at the last space that still
     * fits within max pixels and always breaks at '\n'. A word wider than max stays whole on its
     * own line. For "ab cd" where only "ab" fits, the first space sets lastFit=2. With no divider
     * left, "ab cd" is too wide, so "ab" is output. Then "cd" fits and is output at lastFit=5.
     */
    protected static void wrapText(String line, Vector v, int max) {
        int start = 0;
        int anchor = 0;
        int lastFit = -1;
        int len = line.length();
        v.removeAllElements();
        while (start < len) {
            boolean output = false;
            int pos1 = line.indexOf(' ', anchor);
            int pos2 = line.indexOf('\n', anchor);
            int dividerPos;
            // If both dividers are found, the nearer one is taken. Otherwise max returns whichever
            // one was found, or -1 if neither was.
            if (pos1 != -1 && pos2 != -1) {
                dividerPos = Math.min(pos1, pos2);
            } else {
                dividerPos = Math.max(pos1, pos2);
            }

            if (dividerPos == -1) {
                // At the end of the text, the remainder is taken whole if it fits or if nothing
                // fitted earlier. Otherwise the earlier break is used, and the loop continues from
                // that point.
                if (font.stringWidth(line.substring(start, len)) <= max || lastFit == -1) {
                    lastFit = len;
                }
                output = true;
            } else {
                if (dividerPos == pos1) {
                    // A space that would overflow flushes the text up to the last fit. If no fit
                    // exists yet, the too-wide word is accepted as the fit.
                    if (font.stringWidth(line.substring(start, dividerPos)) > max && lastFit != -1) {
                        output = true;
                    } else {
                        lastFit = dividerPos;
                    }
                } else if (dividerPos == pos2) {
                    if (font.stringWidth(line.substring(start, dividerPos)) <= max || lastFit == -1) {
                        lastFit = dividerPos;
                    }
                    output = true;
                }
            }

            if (output) {
                v.addElement(line.substring(start, lastFit));
                anchor = lastFit + 1;
                start = lastFit + 1;
                lastFit = -1;
            } else {
                // The text still fits, so the scan moves past this divider to look for a later
                // break.
                anchor = Math.max(anchor, dividerPos) + 1;
            }
        }
    }

    /**
     * Returns null on failure. frameTick runs whether or not the load succeeded.
     */
    protected static final Image loadImage(String fileName) {
        Image img = null;
        try {
            img = Image.createImage(fileName);
        } catch (Exception ex) {
            System.out.println("ex loadImg " + ex.getMessage());
            ex.printStackTrace();
            log += "ex loadImg " + fileName;
        }
        frameTick();
        return img;
    }

    protected static final Image loadImageIndexed(int group, int index) {
        return loadImage(buildPath(group, index));
    }

    /**
     * Loads consecutive frame numbers from the same group. An entry is null where its image failed
     * to load.
     */
    protected static final Image[] loadImages(int group, int from, int count) {
        Image[] list = new Image[count];
        for (int i = 0; i < count; i++) {
            list[i] = loadImageIndexed(group, from + i);
        }
        return list;
    }

    protected static final Image[] clearImages(Image[] list) {
        if (list != null) {
            for (int i = list.length - 1; i >= 0; i--) {
                list[i] = null;
            }
        }
        return null;
    }

    protected static void vibrate(int time) {
        // Vibration happens only when options[1] is non-zero.
        if (options[1] != 0) {
            Display.getDisplay(midlet).vibrate(time);
        }
    }

    private static void stopVibrate() {
        Display.getDisplay(midlet).vibrate(0);
    }

    /**
     * The buffer is sized from available(). If readFully throws, the already allocated and
     * possibly partly filled array is still returned. If the stream cannot be opened, the result
     * is null.
     */
    private static final byte[] loadBytes(String name) {
        byte[] output = null;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getResource(name));
            output = new byte[dis.available()];
            dis.readFully(output, 0, output.length);
        } catch (Exception ex) {
            System.out.println("ex loadBin " + ex + " << " + name);
        } finally {
            try {
                dis.close();
            } catch (Exception ex) {
            }
        }
        frameTick();
        return output;
    }

    protected static final byte[] loadBinary(int group, int index) {
        return loadBytes(buildPath(group, index));
    }

    protected static void frameTick() {
        frameCount++;
        // While enabled, every resource load calls updateWhileLoading and redraws the screen at most
        // once per 300 ms, so long loads still show progress.
        if (!flushEnabled) {
            return;
        }
        // refresh screen while loading
        instance.updateWhileLoading(phase);
        // Sharing lastFrameTime with run means a long load yields a short first frameTime, not a
        // huge one.
        if (System.currentTimeMillis() - lastFrameTime > 300) {
            lastFrameTime = System.currentTimeMillis();
            flushRepaint();
        }
    }
    
    protected static void enableRepaint() {
        flushEnabled = true;
    }

    protected static void disableRepaint() {
        flushEnabled = false;
    }

    /**
     * Each phase change runs endPhase, then gc, then startPhase, and only then assigns phase. Any
     * paint during startPhase therefore still sees the old phase. Any exception is logged and the
     * loop continues with the next frame.
     */
    public final void run() {
        setFullScreenMode(true);
        sleep(500);
        loadResources();
        while (true) {
            try {
                if (phase != nextPhase) {
                    System.out.println("change phase " + phase + "->" + nextPhase);
                    endPhase(phase, nextPhase);
                    System.gc();
                    startPhase(phase, nextPhase);
                    repaintNeeded = true;
                    phase = nextPhase;
                }
                updatePhase(phase);

                flushRepaint(); // refresh screen

                // Measured from the previous frame's end mark, so it includes the previous sleep.
                frameTime = (int) (System.currentTimeMillis() - lastFrameTime);
                lastFrameTime = System.currentTimeMillis();
                while (true) {
                    // This aims at about 20 ms per frame and sleeps at least 3 ms: a frameTime of
                    // 12 sleeps 8 ms, and a frameTime of 30 sleeps 3 ms. The loop repeats while a
                    // paint is still in flight.
                    sleep(Math.max(20 - frameTime, 3));
                    synchronized (lock) {
                        if (renderDepth > 0) {
                            continue;
                        }
                        renderDepth = 0;
                    }
                    frameTime = Math.min(frameTime, 100);
                    break;
                }
            } catch (Exception ex) {
                System.out.println("Exception occurs during RUN, phase = " + phase);
                ex.printStackTrace();
            }
        }
    }

    protected static void restart() {
        stopVibrate();
        midlet.quit();
    }

    protected static void setClip(int x, int y, int w, int h) {
        // x is ignored: the clip always starts at the left edge
        clipX = 0;
        clipY = y;
        clipW = w;
        clipH = h;
    }

    /**
     * Needs instance and options set first. The "Lit" masks add a second key bit (20, 18, 22, 24)
     * to each direction mask, so either bit in keysHeld matches.
     */
    protected static void initialize(byte phase_) {
        // key masks
        screenWidth = instance.getWidth();
        screenHeight = instance.getHeight();
        // Game actions are used as bit positions, matching what keyPressed sets for negative codes
        // mapped through getGameAction.
        maskLeft = 1 << Canvas.LEFT;
        maskUp = 1 << Canvas.UP;
        maskRight = 1 << Canvas.RIGHT;
        maskDown = 1 << Canvas.DOWN;
        maskLeftLit = maskLeft | (1 << 20);
        maskUpLit = maskUp | (1 << 18);
        maskRightLit = (1 << Canvas.RIGHT) | (1 << 22);
        maskDownLit = (1 << Canvas.DOWN) | (1 << 24);

        // options
        setClip(0, 0, screenWidth, screenHeight);
        // options must already hold at least three entries. Index 2 is reset and then saved under
        // "GameOptions".
        options[2] = 0;
        saveRecord("GameOptions", options);
    }

    private static final void flushRepaint() {
        synchronized (lock) {
            // If a repaint is already in flight, the new request is dropped. Otherwise
            // serviceRepaints blocks until paint has run, and paint lowers the count again.
            if (++renderDepth > 1) {
                renderDepth--;
                return;
            }
        }
        instance.repaint(clipX, clipY, clipW, clipH);
        instance.serviceRepaints();
        repaintNeeded = false;
    }

    public void paint(Graphics g) {
        // phase is read once, so a change made by run during painting cannot mix two phases in one
        // paint.
        final byte ph = phase;
        Graphics backupG = g;
        GameScreen inst = this;
        if (ph >= 0) {
            try {
                g.setFont(font);
                g.setClip(clipX, clipY, clipW, clipH);
                inst.paintPhase(g, ph);
                if (repaintNeeded) {
                    // getButtons must return at least three entries, each an index into images or
                    // -1 for an empty slot.
                    byte[] sks = inst.getButtons(ph);
                    for (int i = 0; i < 3; g = backupG, i++) {
                        try {
                            byte s = sks[i];
                            if (s != -1) {
                                // The slots sit at x = 0, w/2 and w, with left, centre and right
                                // anchors along the bottom edge; for a width of 176, that gives 0,
                                // 88 and 176.
                                g.drawImage(images[s], i * (screenWidth >> 1), screenHeight,
                                    Graphics.BOTTOM |
                                    (i == 0 ? Graphics.LEFT : (i == 1 ? Graphics.HCENTER : Graphics.RIGHT)));
                            }
                        } catch (Exception ex) {
                            // Each slot catches its own errors, so one bad index does not hide the
                            // other buttons.
                            System.out.println("Exception occurs in painting SK, phase = " + ph);
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Throwable ex) {
                System.out.println("Exception occurs in paintPhase, phase = " + ph + " " + ex.toString());
                ex.printStackTrace();
            }
        }
        // This runs even when phase is negative or painting failed, so run's wait loop is
        // released.
        synchronized (lock) {
            --renderDepth;
        }
    }

    /**
     * Reads record 1 of an existing store. The result is null if the store does not exist or the
     * read fails.
     */
    protected static final byte[] loadRecord(String recStore) {
        RecordStore rs = null;
        byte[] buf = null;
        try {
            rs = RecordStore.openRecordStore(recStore, false);
            buf = rs.getRecord(1);
        } catch (Exception ex) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        return buf;
    }

    /**
     * On the first save, addRecord creates the record that later saves overwrite as record 1. All
     * errors are ignored.
     */
    protected static final void saveRecord(String recStore_, byte[] buf) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recStore_, true);
            if (rs != null) {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(buf, 0, buf.length);
                } else {
                    // always overwrite
                    rs.setRecord(1, buf, 0, buf.length);
                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns the argument unchanged.
     */
    protected static Image passThrough(Image image) {
        return image;
    }

    /**
     * Converts a Sprite transform constant into Nokia DirectGraphics rotate and flip flags. Any
     * value that is not listed is passed through as is.
     */
    static void drawRotated(Graphics g, Image image, int transform,
						int x, int y, int anchor) {
        switch (transform) {
            case Sprite.TRANS_NONE:
                transform = 0;
                break;
            case Sprite.TRANS_ROT90:
                transform = DirectGraphics.ROTATE_90;
                break;
            case Sprite.TRANS_ROT180:
                transform = DirectGraphics.ROTATE_180;
                break;
            case Sprite.TRANS_ROT270:
                transform = DirectGraphics.ROTATE_270;
                break;

            case Sprite.TRANS_MIRROR:
                transform = DirectGraphics.FLIP_HORIZONTAL;
                break;
            case Sprite.TRANS_MIRROR_ROT90:
                transform = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_270;
                break;
            case Sprite.TRANS_MIRROR_ROT180:
                transform = DirectGraphics.FLIP_VERTICAL;
                break;
            case Sprite.TRANS_MIRROR_ROT270:
                transform = DirectGraphics.FLIP_VERTICAL | DirectGraphics.ROTATE_90;
                break;
        }
        DirectUtils.getDirectGraphics(g).drawImage(image, x, y, anchor, transform);
    }

    /**
     * Called from paint while repaintNeeded is true, to supply the three soft key image indexes.
     */
    protected abstract byte[] getButtons(int phaseId);

    /**
     * Called from frameTick on each resource load while repainting is enabled, with the current
     * phase.
     */
    protected abstract void updateWhileLoading(byte phaseId);

    /**
     * Called once on the game thread, after a 500 ms delay and before the first frame.
     */
    protected abstract void loadResources();

    /**
     * Called once per frame, after any phase change and before the repaint.
     */
    protected abstract void updatePhase(byte phaseId);

    /**
     * Called after endPhase and gc, while phase still holds fromPhase.
     */
    protected abstract void startPhase(byte fromPhase, byte toPhase);

    protected abstract void endPhase(byte fromPhase, byte toPhase);

    protected abstract void paintPhase(Graphics g, byte phaseId);
}
