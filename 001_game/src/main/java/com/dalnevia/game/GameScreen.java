/*
 * Base canvas for the game: the thread started by the constructor runs init once, then loops
 * forever, applying phase switches requested through nextPhase via subclass hooks and updating and
 * painting the current phase about every 20 ms. Key callbacks turn input into bit masks that
 * subclasses read and resetInput clears. Static helpers load text, images and bytes from JAR
 * resources named by base-36 ids, keep byte settings in the record store, and drive vibration and
 * MIDI music, which paint starts, switches or closes to follow visibility and phase. A
 * BackgroundTask may also paint, so repaintScreen guards painting with a shared counter.
 */
package com.dalnevia.game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public abstract class GameScreen extends GameCanvas implements Runnable {

	// Soft keys
    private static int softLeftKey = -6;
    private static int softRightKey = -7;
    
    // Reference to the midlet
    protected static Main midlet;
    
    // Debug 
    private static String debugLog = "";

    // Input
    protected static long keysDown;
    /**
     * keysPressed collects every press until resetInput clears it, so a quick tap still shows;
     * keysDown holds only keys not yet released.
     */
    protected static long keysPressed;
    
    // Direction bits from game actions
    private static long upBit;
    protected static long leftBit;
    protected static long rightBit;
    private static long downBit;

    // Direction bits combined with the matching number key bits
    protected static long upKeys, leftKeys, rightKeys, downKeys;

    // Timing and game state
    protected static byte phase = -1;
    /**
     * Setting nextPhase asks run() to switch; phase takes the new value only after both change
     * hooks ran, and stays -1, which paint skips, until the first switch.
     */
    protected static byte nextPhase = -1;
    private static long lastFrameTime;
    /**
     * Milliseconds between the last two measurements in run(), capped at 100 once that frame's
     * sleep ends.
     */
    protected static int frameDelta;
    private static boolean started;
    /**
     * Set on a phase switch and by resetInput, cleared after each flush; while true, paint also
     * draws the soft-key images.
     */
    protected static boolean needRepaint = true;
    
    // Graphics/Display
    protected static Font font = null;
    protected static int reservedX, reservedY;
    protected static int screenWidth, screenHeight;
    private static int clipX, clipY, clipW, clipH;
    /**
     * Settings saved under GameOptions; index 1 gates music and index 2 vibration, so the array
     * must exist before vibrate, playMusic or initLayout run.
     */
    protected static byte options[];
    protected static String[] texts;
    private static Player idlePlayer = null;
    protected static Image[] images;
    /**
     * Counts loader calls, failed ones included, since each loader calls countLoad whatever
     * happened.
     */
    protected static int loadCount;
    /**
     * The canvas the static helpers measure and paint; set by the constructor.
     */
    private static GameScreen instance;
    
    // Media
    private static Player sfxPlayer = null;
    private static Player musicPlayer = null;
    public static int currentTrack = 0;
    public static boolean paused = false;
    public static boolean pendingPlay = false;
    public static boolean stopped;
    private static VolumeControl volume;
    
    
    // Background tasks
    private static BackgroundTask auxTask = null;
    
    // Visibility and states
    public static boolean visible = false;

    /**
     * super(false) keeps key events flowing to keyPressed and keyReleased; the game thread started
     * here runs run() on this canvas.
     */
    protected GameScreen(Main m) {
        super(false);
        setFullScreenMode(true);
        midlet = m;
        lastFrameTime = System.currentTimeMillis();
        new Thread(this).start();
        instance = this;
    }
    
    public void keyPressed(int k) {
        debugLog = debugLog + "[" + k + "] ";
        if (debugLog.length() > 256) debugLog = debugLog.substring(debugLog.length() - 256);

        // Negative codes are device keys: the two soft keys get their own bits and return early,
        // so they never enter keysDown; the rest become game actions, so UP sets bit 1.
        if (k < 0) {
            if (k == softLeftKey) {
                keysPressed |= 1L << 29;
                return;
            }
            if (k == softRightKey) {
                keysPressed |= 1L << 30;
                return;
            }
            k = getGameAction(k);
        }

        // An int shift uses only the low five bits of k, so number keys 48 to 57 land on bits 16
        // to 25, clear of the game action and soft key bits; KEY_NUM2 (50) sets bit 18.
        keysPressed |= 1 << k;
        keysDown |= 1 << k;
    }

    public void keyReleased(int k) {
        // Uses the same mapping as keyPressed so the bit cleared is the one that was set.
        if (k < 0) k = getGameAction(k);
        keysDown &= ~(1 << k);
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {}
    }

    /**
     * Drops held and pressed keys and makes the next paint draw the soft keys again.
     */
    protected static void resetInput() {
        try {
            keysDown = 0;
            keysPressed = 0;
            needRepaint = true;
        } catch (Exception e) {}
    }

    /**
     * The first show after construction or after hideNotify calls Assets.onShow and stops any
     * music; paint restarts music once visible is true.
     */
    protected void showNotify() {
        try {
            if (!started) {
                started = true;
                Assets.onShow();
                stopMusic();
            }
        } catch (Exception e) {}
        visible = true;
    }

    /**
     * Resetting the track to 1 means the menu track is chosen when paint restarts music; clearing
     * started makes the next showNotify repeat its first-show work.
     */
    protected void hideNotify() {
        try {
            visible = false;
            stopMusic();
            currentTrack = 1;
            
            stopVibration();
        } catch (Exception e) {}
        started = false;
    }

    /**
     * Maps 0 to 9 onto '0' to '9' and 10 to 35 onto 'A' to 'Z'.
     */
    private static final String toBase36Digit(int i) {
        char[] digit = new char[1];

        if (i < 10) {
            digit[0] = (char)(48 + i);
        } else {
            digit[0] = (char)(65 + (i - 10));
        }

        return new String(digit);
    }

    /**
     * Writes i in base 36 with at most three digits and no leading zeros: 100 is 2 times 36 plus
     * 28, giving "2S"; 1300 is 1296 plus 4, giving "104".
     */
    private static final String toBase36(int i) {
        int quotient = i / 36;
        int low = i % 36;

        if (quotient == 0) return toBase36Digit(low);

        int high = quotient / 36;
        int middle = quotient % 36;

        if (high == 0) return toBase36Digit(quotient).concat(toBase36Digit(low));

        return toBase36Digit(high).concat(toBase36Digit(middle).concat(toBase36Digit(low)));
    }

    private static String resourcePath(int id) {
        return "/" + toBase36(id);
    }

    /**
     * Builds a two-level path such as /1/A for prefix 1 and id 10.
     */
    private static String pairResourcePath(int prefix, int id) {
        return "/" + toBase36(prefix) + "/" + toBase36(id);
    }

    private static InputStream openResource(String path) {
        // The path starts with a slash, so it is resolved from the root of the application JAR
        // whichever class performs the lookup.
        return Runtime.getRuntime().getClass().getResourceAsStream(path);
    }

    protected static final InputStream openIndexedResource(int id) {
        return openResource(resourcePath(id));
    }

    protected static final InputStream openPairedResource(int prefix, int id) {
        return openResource(pairResourcePath(prefix, id));
    }

    /**
     * Reads readCount UTF strings from resource resourceId after skipping skipCount, turning each
     * backslash followed by n into one newline character. On any failure the error is logged and
     * the result is null or partly filled; countLoad runs either way.
     */
    protected static final String[] loadTextLines(int resourceId, int skipCount, int readCount) {
        DataInputStream dis = null;
        String[] result = null;
        
        try {
            dis = new DataInputStream(openResource(resourcePath(resourceId)));
            for (int i = 0; i < skipCount; i++) dis.readUTF();
            result = new String[readCount];
            for (int i = 0; i < readCount; i++) {
                StringBuffer sb = new StringBuffer(dis.readUTF());
                // The length is reread each pass because deleting a character shortens the buffer.
                for (int j = 0; j < sb.length() - 1; j++) {
                    if (sb.charAt(j) == '\\' && sb.charAt(j + 1) == 'n') {
                        sb.setCharAt(j, '\n');
                        sb.deleteCharAt(j + 1);
                    }
                } 
                result[i] = sb.toString();
            } 
        } catch (Exception ex) {
            System.out.println("ex loadTxt " + ex.getMessage());
            debugLog += "ex loadTxt " + ex.getMessage();
        } finally {
            try {
                dis.close();
            } catch (Exception ex) {}
        } 
        countLoad();
        return result;
    }

    /**
     * Nulls every element so the strings can be collected even while the array is still
     * referenced, and returns null for the caller to assign back.
     */
    protected static final String[] clearStrings(String[] arr) {
        if (arr != null) for (int i = 0; i < arr.length; i++)  arr[i] = null; 
        return null;
    }

    protected static final String[][] clearStringTable(String[][] arr) {
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                clearStrings(arr[i]);
            }
        }
        return null;
    }

    /**
     * Splits text into lines no wider than maxWidth in the static font, breaking at spaces and
     * always at newlines, and replaces the contents of lines; break characters are dropped. A word
     * wider than maxWidth still gets its own line, since a line's first break is accepted whatever
     * its width.
     */
    protected static void wrapText(String text, Vector lines, int maxWidth) {
        // currentPos is where the open line starts, cursor where the next break search begins,
        // lastBreak the furthest break that still fits or -1 if none yet.
        int currentPos = 0, cursor = 0, lastBreak = -1;

        lines.removeAllElements();

        while (currentPos < text.length()) {
            int lineEnd = 0;
            int nextBreak = 0;
            int nextSpace = text.indexOf(' ', cursor);
            int nextNewline = text.indexOf('\n', cursor);

            // With only one kind of break found the other index is -1, so max picks the one that
            // exists; with both, the nearer wins.
            if (nextSpace != -1 && nextNewline != -1) {
                nextBreak = Math.min(nextSpace, nextNewline);
            } else {
                nextBreak = Math.max(nextSpace, nextNewline);
            }

            // No breaks remain: end at the text end if the rest fits, otherwise at the last
            // fitting space. With room for "aa bb" but not "aa bb cc", spaces 2 and 5 fit, the
            // rest does not, so "aa bb" is emitted and the next pass emits "cc".
            if (nextBreak == -1) {
                if (font.stringWidth(text.substring(currentPos, text.length())) <= maxWidth || lastBreak == -1) {
                    lastBreak = text.length();
                }
                lineEnd = 1;
            } else if (nextBreak == nextSpace) {
                if (font.stringWidth(text.substring(currentPos, nextBreak)) <= maxWidth || lastBreak == -1) {
                    lastBreak = nextBreak;
                } else {
                    lineEnd = 1;
                }
            } else if (nextBreak == nextNewline) {
                if (font.stringWidth(text.substring(currentPos, nextBreak)) <= maxWidth || lastBreak == -1) {
                    lastBreak = nextBreak;
                }
                lineEnd = 1;
            }

            // Moving one past lastBreak skips the break character; past the text end the loop
            // stops.
            if (lineEnd != 0) {
                lines.addElement(text.substring(currentPos, lastBreak));
                currentPos = lastBreak + 1;
                lastBreak = -1;
                cursor = currentPos;
                continue;
            }

            // No line ended, so search again after this break.
            cursor = Math.max(cursor, nextBreak) + 1;
        }
    }

    /**
     * Returns null and logs the path if the image can't be created; countLoad runs either way.
     */
    protected static final Image loadImage(String path) {
        Image result = null;
        
        try {
            result = Image.createImage(path);
        } catch (Exception ex) {
            System.out.println("ex loadImg " + ex.getMessage());
            ex.printStackTrace();
            debugLog += "ex loadImg " + path;
        }
        
        countLoad();
        return result;
    }

    protected static final Image loadImagePair(int prefix, int id) {
        return loadImage(pairResourcePath(prefix, id));
    }

    /**
     * Loads count images with consecutive ids under one prefix: prefix 1, startId 10, count 3
     * reads /1/A, /1/B and /1/C; failed entries stay null.
     */
    protected static final Image[] loadImageSequence(int prefix, int startId, int count) {
        Image[] sequence = new Image[count];
        
        for (int i = 0; i < count; i++) {
            sequence[i] = loadImagePair(prefix, startId + i);
        }
        
        return sequence;
    }

    protected static final Image[] clearImages(Image arr[]) {
        if (arr != null) for (int i = arr.length - 1; i >= 0; i--) arr[i] = null; 
        return null;
    }

    protected static void vibrate(int duration) {
        // A zero at options[2] turns vibration off.
        if (options[2] != 0) {
            Display.getDisplay(midlet).vibrate(duration);
        }
    }

    protected static void stopVibration() {
        // A duration of zero stops any vibration in progress.
        Display.getDisplay(midlet).vibrate(0);
    }

    protected static final Player startSound(int flag, int resourceId) {
        resourcePath(resourceId);
        return null;
    }

    /**
     * Stops and releases p, ignoring errors, and returns null so the caller can clear its
     * reference in one assignment.
     */
    protected static final Player closePlayer(Player p) {
        try {
            if (p != null) {
                p.stop();
                p.close();
            }
        } catch (Exception ex) {}
        return null;
    }

    /**
     * Saves the whole options array each time. Turning music off stops the player; paint then
     * closes it, and playMusic won't build another while options[1] is zero.
     */
    protected static void setMusicEnabled(int enabled) {
        options[1] = (byte)enabled;
        saveRecord("GameOptions", options);
        if (enabled == 0) {
            try {
                musicPlayer.stop();
            } catch (Exception ex) {}
        }
    }

    protected static int getMusicOption() {
        return options != null ? options[1] : 0;
    }

    /**
     * A different id closes the current player first. Nothing starts while a player is running,
     * for id 0, or with music off. Id 1 plays /menu.mid and id 2 /ingame.mid, looping forever;
     * each setup step has its own try so one failing step doesn't skip the rest.
     */
    protected static void playMusic(int musicId) {
        if (currentTrack != musicId) {
            stopMusic();
        }
        if (musicPlayer != null && musicPlayer.getState() == Player.STARTED || musicId == 0 || options[1] == 0) {
            return;
        }
        
        try {
            InputStream is = null;
            if (musicId == 1) {
                is = "".getClass().getResourceAsStream("/menu.mid");
            } else if (musicId == 2) {
                is = "".getClass().getResourceAsStream("/ingame.mid");
            }
            musicPlayer = Manager.createPlayer(is, "audio/midi");
        } catch (Exception ex) {}
        
        try {
            musicPlayer.realize();
        } catch (Exception ex) {}
        
        try {
            musicPlayer.setLoopCount(-1);
        } catch (Exception ex) {}
        
        currentTrack = musicId;
        
        try {
            // VolumeControl levels run from 0 to 100, so 32 is about a third of full volume.
            volume = (VolumeControl)musicPlayer.getControl("VolumeControl");
            volume.setLevel(32);
            if (musicPlayer != null) musicPlayer.start();
        } catch (Exception ex) {}
    }

    /**
     * Closing frees the player, and the null tells paint and playMusic to build a new one.
     */
    protected static void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception ex) {
            System.out.println("ex Stopsound() " + ex.getMessage());
            debugLog += "ex stopSound " + ex.getMessage();
        }
    }

    /**
     * Sizes the buffer with available() and reads exactly that many bytes; returns null on failure
     * and counts the load either way.
     */
    private static final byte[] loadBytes(String path) {
        DataInputStream dis = null;
        byte[] result = null;
        
        try {
            dis = new DataInputStream(openResource(path));
            result = new byte[dis.available()];
            dis.readFully(result, 0, result.length);
        } catch (Exception ex) {
            System.out.println("ex loadBin " + ex + " << " + path);
        } finally {
            try {
                dis.close();
            } catch (Exception ex) {}
        }
        
        countLoad();
        return result;
    }

    protected static final byte[] loadPairedBytes(int prefix, int id) {
        return loadBytes(pairResourcePath(prefix, id));
    }

    protected static void countLoad() {
        loadCount++;
    }

    /**
     * True when no task exists or the task has not finished a pass since it was created or last
     * reset by startAuxTask.
     */
    protected static boolean isAuxIdle() {
        return (auxTask == null || auxTask.idle);
    }

    /**
     * After a 100 ms pause, creates and starts the task once; later calls only set idle again, so
     * isAuxIdle stays true until the next pass ends.
     */
    protected static void startAuxTask() {
        sleep(100);
        if (auxTask == null) {
            auxTask = new BackgroundTask(instance);
            auxTask.start();
        } else {
            auxTask.idle = true;
        }
    }

    /**
     * Clears running, then waits for the current pass to end, which can take about 300 ms;
     * dropping the reference lets startAuxTask build a fresh thread, since an ended Thread can't
     * be restarted.
     */
    protected static void stopAuxTask() {
        if (auxTask != null) {
            auxTask.stopTask();
            try {
                auxTask.join();
            } catch (InterruptedException ex) {
                System.out.println("ex stopAuxiliaryTask");
                ex.printStackTrace();
            }
            auxTask = null;
        }
        sleep(100);
    }

    /**
     * Exceptions are printed per frame, so the loop never ends.
     */
    public final void run() {
        init();

        while (true) {
            try {
                // The hooks see the old phase in phase and get the new one as an argument; paint
                // keeps drawing the old phase until the assignment, and needRepaint makes the new
                // phase's first frame draw the soft keys.
                if (phase != nextPhase) {
                    beforePhaseChange(phase, nextPhase);
                    System.gc();
                    afterPhaseChange(phase, nextPhase);
                    needRepaint = true;
                    phase = nextPhase;
                }

                updatePhase(phase);
                repaintScreen();

                // The measurement includes the previous frame's sleep. The sleep aims at 20 ms per
                // frame: a delta of 12 sleeps 8 ms, and any delta from 17 up sleeps the 3 ms
                // minimum.
                frameDelta = (int)(System.currentTimeMillis() - lastFrameTime);
                lastFrameTime = System.currentTimeMillis();
                
                // Keep sleeping while a paint is still in progress
                while (true) {
                    sleep(Math.max(20 - frameDelta, 3));

                    synchronized (lock) {
                        // While another thread is inside repaintScreen, keep sleeping rather than
                        // starting the next update.
                        if (paintDepth > 0) continue;
                        paintDepth = 0;
                    }

                    // Capping at 100 ms keeps one long stall from producing a huge step in
                    // updatePhase.
                    frameDelta = Math.min(frameDelta, 100);

                    if (musicPlayer != null) {
                        new String("" + musicPlayer.getState());
                    }
                    break;
                }
            } catch (Exception e) {
                System.out.println("Exception occurs during RUN, phase = " + phase);
                e.printStackTrace();
            }
        }
    }

    protected static void shutdown() {
        stopMusic();
        stopVibration();
        midlet.quit();
    }

    protected static void setClip(int x, int y, int w, int h) {
        clipW = w;
        clipH = h;
        clipX = x;
        clipY = y;
    }

    /**
     * Reads the screen size, sets the direction masks and a full-screen clip, and saves options
     * with index 3 cleared; instance and options must already be set.
     */
    protected static void initLayout(byte flag) {
        screenWidth = instance.getWidth();
        screenHeight = instance.getHeight();

        // These equal 1 shifted by Canvas.UP, LEFT, RIGHT and DOWN, the bits keyPressed sets for
        // those game actions.
        upBit = 2;
        leftBit = 4;
        rightBit = 32;
        downBit = 64;

        // Each extra bit is the one keyPressed sets for number key 2, 4, 6 or 8, so upKeys matches
        // either UP or key 2.
        upKeys = upBit | 0x40000L;
        leftKeys = leftBit | 0x100000L;
        rightKeys = rightBit | 0x400000L;
        downKeys = downBit | 0x1000000L;

        setClip(0, 0, screenWidth, screenHeight);

        options[3] = 0;
        saveRecord("GameOptions", options);
    }

    /**
     * lock guards paintDepth, the count of repaintScreen calls inside paint; run() and
     * BackgroundTask both paint through repaintScreen.
     */
    private static Object lock = new Object();
    private static int paintDepth = 0;

    private static final void repaintScreen() {
        synchronized (lock) {
            // A second caller while a paint is running returns at once rather than drawing into
            // the same buffer.
            if (++paintDepth > 1) {
                --paintDepth;
                return;
            }
        }

        // The counter is released here, not in paint, because the platform also calls paint on
        // its own.
        instance.paint(instance.getGraphics());
        synchronized (lock) {
            paintDepth--;
        }

        // Only the clip rectangle reaches the screen, the same one paint clips to.
        instance.flushGraphics(clipX, clipY, clipW, clipH);
        needRepaint = false;
    }

    public void paint(Graphics g) {
        // Reading phase once keeps a concurrent phase switch from mixing two phases in one paint;
        // the initial -1 draws nothing.
        byte paintedPhase = phase;
        if (paintedPhase >= 0) {
            try {
                g.setFont(font);
                g.setClip(clipX, clipY, clipW, clipH);

                paintPhase(g, paintedPhase);

                if (needRepaint) {
                    // getSpriteMap supplies three soft-key slots indexing images, -1 leaving a
                    // slot empty; all sit on the bottom edge, left-anchored at 0, centred at half
                    // width and right-anchored at full width, so 240 pixels gives 0, 120 and 240.
                    byte[] frameIndices = getSpriteMap(paintedPhase);
                    
                    for (int i = 0; i < 3; i++) {
                        try {
                            byte frame;
                            if ((frame = frameIndices[i]) != -1) {
                                g.drawImage(images[frame], i * (screenWidth >> 1), screenHeight, 32 | (i == 0 ? 4 : (i == 1 ? 1 : 8)));
                            }
                        } catch (Exception e) {
                            System.out.println("Exception occurs in painting SK, phase = " + paintedPhase);
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Throwable e) {
                System.out.println("Exception occurs in paintPhase, phase = " + paintedPhase + " " + e.toString());
                e.printStackTrace();
            }
        }

        try {
            // Music follows paint: when hidden or in phase 12 the player is closed.
            if (!visible || phase == 12) {
                stopMusic();
                System.gc();
                return;
            }

            // With no player the track is reset to 1, so from phase 2 on a /menu.mid player is
            // created and realized.
            if (musicPlayer == null) {
                currentTrack = 1;
                if (phase >= 2) {
                    try {
                        InputStream is = null;
                        if (currentTrack == 1) {
                            is = "".getClass().getResourceAsStream("/menu.mid");
                        } else if (currentTrack == 2) {
                            is = "".getClass().getResourceAsStream("/ingame.mid");
                        }
                        musicPlayer = Manager.createPlayer(is, "audio/midi");
                    } catch (Exception ex) {}
                    
                    try {
                        musicPlayer.realize();
                    } catch (Exception ex) {}
                }
                System.gc();
            }

            // A player that exists but isn't running is closed and replaced through playMusic,
            // with track 2 in phases 13, 5 and 6 and the current track otherwise.
            if (musicPlayer != null && musicPlayer.getState() != Player.STARTED && visible) {
                stopMusic();
                
                if (phase == 13 || phase == 5 || phase == 6) {
                    currentTrack = 2;
                }
                
                playMusic(currentTrack);
            }
        } catch (Exception e) {}
    }

    /**
     * Returns record 1 of the named store, or null when the store doesn't exist, since it isn't
     * created here, or reading fails.
     */
    protected static final byte[] loadRecord(String name) {
        RecordStore rs = null;
        byte[] result = null;
        
        try {
            rs = RecordStore.openRecordStore(name, false);
            result = rs.getRecord(1);
        } catch (Exception ex) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {}
        }
        
        return result;
    }

    protected static final void saveRecord(String name, byte[] data) {
        RecordStore rs = null;
        
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs != null) {
                // The first save adds a record, which gets id 1 in a new store; later saves
                // overwrite id 1, the one loadRecord reads.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            }
        } catch (Exception ex) {
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {}
        }
    }

    /**
     * Returns a new image with each pixel's alpha halved and colour kept: 255 becomes 127 and 1
     * becomes 0; counts as a load.
     */
    protected static Image halveAlpha(Image src, int additionalAlpha) {
        int[] pixels = new int[src.getWidth() * src.getHeight()];
        src.getRGB(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
        
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int alpha = pixel >>> 24;
            alpha = alpha * 128 >> 8;
            pixels[i] = (pixel & 0xFFFFFF) | (alpha << 24);
        }
        
        countLoad();
        return Image.createRGBImage(pixels, src.getWidth(), src.getHeight(), true);
    }

    /**
     * init runs once when the game thread starts; the change hooks run on each switch; updatePhase
     * and paintPhase run every frame; BackgroundTask calls initPhase each pass; getSpriteMap must
     * return at least three image indices or -1.
     */
    protected abstract void init();
    protected abstract void initPhase(byte phase);
    protected abstract void updatePhase(byte phase);
    protected abstract void paintPhase(Graphics g, byte phase);
    protected abstract byte[] getSpriteMap(int phase);
    protected abstract void beforePhaseChange(byte oldPhase, byte newPhase);
    protected abstract void afterPhaseChange(byte oldPhase, byte newPhase);

	/**
	 * Lets BackgroundTask reach the private repaintScreen, with the same reentry guard.
	 */
	static void repaintNow() {
		repaintScreen();
	}
}
