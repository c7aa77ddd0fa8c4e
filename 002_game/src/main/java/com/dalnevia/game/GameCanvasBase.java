/*
 * Runs a game on a MIDP full-screen canvas: the constructor starts a thread whose run loop calls
 * the subclass hooks to switch, update and draw phases, then waits for the paint to finish, aiming
 * at about 20 ms per frame. All state is static and shared by that loop, the platform's key and
 * paint callbacks, and an optional auxiliary thread. Helpers load texts, images, sounds and bytes
 * from resources with base-36 names and keep options in a record store. Drawing works in three
 * display modes, two of which render into an offscreen buffer that is turned onto the screen.
 */
package com.dalnevia.game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvasBase extends GameCanvas implements Runnable {
	/**
	 * Soft key codes are negative; a press of either sets bit 29 or 30 of pressedKeys instead of a
	 * game action bit.
	 */
	private static int leftSoftKey = -6;
	private static int rightSoftKey = -7;
	protected static Main midlet;
	private static String logText = "";
	/**
	 * One bit per key: heldKeys is set on press and cleared on release, while pressedKeys is set
	 * by keyPressed and, within this class, cleared only by resetInput.
	 */
	protected static long heldKeys;
	protected static long pressedKeys;
	private static long keyMaskUp;
	protected static long keyMaskDown;
	protected static long keyMaskLeft;
	private static long keyMaskRight;
	/**
	 * Each Rot mask joins a direction bit with the bit of a digit key; setDisplayMode assigns them
	 * per display mode.
	 */
	protected static long keyMaskUpRot;
	protected static long keyMaskDownRot;
	protected static long keyMaskLeftRot;
	protected static long keyMaskRightRot;
	/**
	 * run() switches phase whenever nextPhase differs from phase; -1 means no phase, which
	 * paintPhase does not draw.
	 */
	protected static byte phase = -1;
	protected static byte nextPhase = -1;
	private static long lastFrameTime;
	/**
	 * Milliseconds between frame starts in the run loop, capped at 100 after each frame's wait.
	 */
	protected static int frameTime;
	private static boolean shown;
	protected static boolean repaintNeeded = true;
	protected static Font font = null;
	protected static int spareCounter;
	protected static int screenWidth;
	protected static int screenHeight;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	/**
	 * Index 1 is the sound switch, 2 vibration and 3 the display mode 0 to 2; each setter here
	 * writes the whole array to record store GameOptions.
	 */
	protected static byte[] options;
	protected static String[] texts;
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static final String[] mimeTypes;
	private static Player musicPlayer;
	private static Player effectPlayer;
	private static int musicLoopCount;
	protected static Image[] sprites;
	protected static int loadCount;
	private static GameCanvasBase instance;
	/**
	 * Paints requested by repaintFrame and not yet finished; paint() decrements it under
	 * paintLock.
	 */
	private static int pendingPaints;
	private static Object paintLock = new Object();
	private static AuxiliaryTask auxiliaryTask = null;

	protected GameCanvasBase(Main midlet) {
		super(false);
		this.setFullScreenMode(true);
		System.out.println("Base ctor");
		GameCanvasBase.midlet = midlet;
		lastFrameTime = System.currentTimeMillis();
		new Thread(this).start();
		instance = this;
	}

	public void keyPressed(int keyCode) {
		// Every key code is appended to logText, which keeps only its last 256 characters.
		logText = logText + "[" + keyCode + "] ";
		if (logText.length() > 256) {
			logText = logText.substring(logText.length() - 256);
		}
		int gameAction = keyCode;
		if (keyCode < 0) {
			if (gameAction == leftSoftKey) {
				// Soft keys are recorded as presses only, never as held.
				pressedKeys |= 536870912L;
				return;
			}
			if (gameAction == rightSoftKey) {
				pressedKeys |= 1073741824L;
				return;
			}
			// Other negative codes are device keys, turned into game actions, for example UP is 1,
			// giving bit 1.
			gameAction = getGameAction(gameAction);
		}
		// The shift is on int, so only the low five bits of the code count: key '2' (code 50) sets
		// bit 18, '4' bit 20, '6' bit 22 and '8' bit 24, the bits the Rot masks add.
		pressedKeys |= (1 << gameAction);
		heldKeys |= (1 << gameAction);
	}

	public void keyReleased(int keyCode) {
		int gameAction = keyCode;
		if (keyCode < 0) {
			gameAction = getGameAction(keyCode);
		}
		// Only the held bit is cleared; a press stays in pressedKeys until it is reset.
		heldKeys &= ~(1 << gameAction);
	}

	private static void sleep(int millis) {
		try {
			Thread.sleep(millis);
			return;
		} catch (Exception e) {
			return;
		}
	}

	protected static void resetInput() {
		heldKeys = 0L;
		pressedKeys = 0L;
		repaintNeeded = true;
		// Restarts looping music (negative loop count) that is not playing, such as music stopped
		// by hideNotify; playSound leaves a player that is already started alone.
		if (musicPlayer != null && musicLoopCount < 0) {
			playSound(musicPlayer, musicLoopCount, false, false);
		}
	}

	protected void showNotify() {
		// GameState.onShow runs once per showing; hideNotify clears shown so the next showNotify
		// calls it again.
		if (!shown) {
			shown = true;
			GameState.onShow();
		}
	}

	protected void hideNotify() {
		try {
			stopSounds();
			stopVibrate();
		} catch (Exception e) {
		}
		shown = false;
	}

	private static final String toBase36Digit(int digit) {
		// Maps 0 to 9 to '0' to '9' and 10 to 35 to 'A' to 'Z'.
		char[] chars = new char[1];
		if (digit < 10) {
			chars[0] = (char) (48 + digit);
		} else {
			chars[0] = (char) (65 + (digit - 10));
		}
		return new String(chars);
	}

	// Resource names are base-36 numbers of up to three digits
	private static final String toBase36(int value) {
		// For example 1000 = 27 * 36 + 28 gives "RS", and 1300 = 1 * 1296 + 0 * 36 + 4 gives
		// "104"; values from 46656 up do not fit three digits.
		int a = value / 36;
		int b = value % 36;
		if (a == 0) {
			return toBase36Digit(b);
		}
		int c = a / 36;
		int d = a % 36;
		if (c == 0) {
			return toBase36Digit(a).concat(toBase36Digit(b));
		}
		return toBase36Digit(c).concat(toBase36Digit(d).concat(toBase36Digit(b)));
	}

	private static String resourcePath(int id) {
		// Id 1000 gives "/RS"; resourcePathPair gives paths such as "/1/A" for (1, 10).
		return new StringBuffer().append("/").append(toBase36(id)).toString();
	}

	private static String resourcePathPair(int id, int sub) {
		return new StringBuffer().append("/").append(toBase36(id)).append("/").append(toBase36(sub)).toString();
	}

	private static InputStream openResource(String path) {
		// With an absolute path the name is looked up from the root rather than relative to a
		// package, and null comes back when the resource is absent, so callers fail inside their
		// try blocks.
		return Runtime.getRuntime().getClass().getResourceAsStream(path);
	}

	protected static final InputStream openStreamById(int id) {
		return openResource(resourcePath(id));
	}

	protected static final InputStream openStreamByPair(int id, int sub) {
		return openResource(resourcePathPair(id, sub));
	}

	/**
	 * The resource is a run of strings in DataOutput UTF format; the first skip are read and
	 * dropped, and the next count are returned.
	 */
	protected static final String[] loadTexts(int id, int skip, int count) {
		DataInputStream stream = null;
		String[] result = null;
		try {
			stream = new DataInputStream(openResource(resourcePath(id)));
			for (int i = 0; i < skip; i++) {
				stream.readUTF();
			}
			result = new String[count];
			for (int i = 0; i < count; i++) {
				StringBuffer buffer = new StringBuffer(stream.readUTF());
				// Turn escaped "\n" sequences into real line breaks
				for (int i2 = 0; i2 < buffer.length() - 1; i2++) {
					if (buffer.charAt(i2) == '\\' && buffer.charAt(i2 + 1) == 'n') {
						buffer.setCharAt(i2, '\n');
						buffer.deleteCharAt(i2 + 1);
					}
				}
				result[i] = buffer.toString();
			}
		} catch (Exception e) {
			// On failure the array is returned as filled so far, with null entries after the
			// failure, or null if the failure came before it was made.
			System.out.println(new StringBuffer().append("ex loadTxt ").append(e.getMessage()).toString());
			logText = logText + "ex loadTxt " + e.getMessage();
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
		// Counted even when loading failed; every loader in this class does the same.
		incrementLoadCount();
		return result;
	}

	protected static final String[] releaseStrings(String[] strings) {
		// Clears each entry and returns null, so callers can write texts = releaseStrings(texts)
		// to drop both.
		if (strings != null) {
			for (int i = 0; i < strings.length; i++) {
				strings[i] = null;
			}
		}
		return null;
	}

	protected static void wrapText(String text, Vector lines, int lineWidth) {
		// Needs font to be set. lineEnd is the last break that still fits the current line, -1
		// while none is known; spacePos is where the search for the next space or newline starts.
		int lineStart = 0;
		int spacePos = 0;
		int lineEnd = -1;
		lines.removeAllElements();
		while (lineStart < text.length()) {
			int breakPos;
			boolean forceBreak = false;
			int nextSpace = text.indexOf(' ', spacePos);
			int nextNewline = text.indexOf('\n', spacePos);
			// breakPos is the nearer of the next space and newline, or whichever one exists, or -1
			// when neither is left.
			if (nextSpace != -1 && nextNewline != -1) {
				breakPos = Math.min(nextSpace, nextNewline);
			} else {
				breakPos = Math.max(nextSpace, nextNewline);
			}
			if (breakPos == -1) {
				// No breaks left: take the rest if it fits, else end at the last fitting break; a
				// single word wider than lineWidth is kept whole.
				lineEnd = (font.stringWidth(text.substring(lineStart, text.length())) <= lineWidth || lineEnd == -1)
						? text.length() : lineEnd;
				forceBreak = true;
			} else if (breakPos == nextSpace) {
				// A space that still fits becomes the new candidate and the scan moves on; if it
				// does not fit, the line ends at the previous candidate.
				if (font.stringWidth(text.substring(lineStart, breakPos)) <= lineWidth || lineEnd == -1) {
					lineEnd = breakPos;
				} else {
					forceBreak = true;
				}
			} else if (breakPos == nextNewline) {
				// A newline ends a line, but if the text up to it is too wide, the line ends at
				// the last fitting space and the newline is met again on the next pass.
				lineEnd = (font.stringWidth(text.substring(lineStart, breakPos)) <= lineWidth || lineEnd == -1)
						? breakPos : lineEnd;
				forceBreak = true;
			}
			if (forceBreak) {
				// The break character is dropped, since the next line starts one past it; with
				// room for five equal-width characters, "aa bb cc" becomes "aa bb" and "cc".
				lines.addElement(text.substring(lineStart, lineEnd));
				lineStart = lineEnd + 1;
				spacePos = lineStart;
				lineEnd = -1;
			} else {
				spacePos = Math.max(spacePos, breakPos) + 1;
			}
		}
	}

	protected static final Image loadImage(String path) {
		// Returns null when the image can't be created; the path is added to logText.
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("ex loadImg ").append(e.getMessage()).toString());
			e.printStackTrace();
			logText = logText + "ex loadImg " + path;
		}
		incrementLoadCount();
		return image;
	}

	protected static final Image loadImageById(int id, int sub) {
		return loadImage(resourcePathPair(id, sub));
	}

	protected static final Image[] loadImages(int id, int first, int count) {
		// Loads sub-ids first to first + count - 1 of folder id; entries that failed are null.
		Image[] images = new Image[count];
		for (int i = 0; i < count; i++) {
			images[i] = loadImageById(id, first + i);
		}
		return images;
	}

	protected static final Image[] releaseImages(Image[] images) {
		if (images != null) {
			for (int i = images.length - 1; i >= 0; i--) {
				images[i] = null;
			}
		}
		return null;
	}

	protected static void vibrate(int duration) {
		// Vibration happens only while the vibrate option is on.
		if (options[2] != 0) {
			Display.getDisplay(midlet).vibrate(duration);
		}
	}

	private static void stopVibrate() {
		Display.getDisplay(midlet).vibrate(0);
	}

	protected static void setVibrateOption(int value) {
		// Turning vibration off also stops one already running before the option is saved.
		if (value == 0) {
			stopVibrate();
		}
		options[2] = (byte) value;
		saveRecord("GameOptions", options);
	}

	protected static int getVibrateOption() {
		return options[2];
	}

	private static final Player createPlayer(int type, String path) {
		InputStream stream = null;
		Player player = null;
		try {
			stream = openResource(path);
			// type indexes mimeTypes: 0 for MIDI, 1 for WAV.
			player = Manager.createPlayer(stream, mimeTypes[type]);
			// Realizing and prefetching here moves the setup cost out of the first start() call.
			player.realize();
			player.prefetch();
		} catch (Exception e) {
			// The result is null if creation failed, or the player as far as it got if realize or
			// prefetch failed.
			System.out.println(new StringBuffer().append("ex loadSnd ").append(type).append(" ")
					.append(e.getMessage()).toString());
			logText = logText + "ex loadSnd " + type + " " + e.getMessage();
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
		incrementLoadCount();
		return player;
	}

	protected static final Player loadPlayer(int type, int id) {
		return createPlayer(type, resourcePath(id));
	}

	protected static final Player closePlayer(Player player) {
		// Returns null so callers can write p = closePlayer(p); errors while stopping are ignored.
		try {
			if (player != null) {
				player.stop();
				player.close();
			}
		} catch (Exception e) {
		}
		return null;
	}

	protected static void setSoundOption(int value) {
		options[1] = (byte) value;
		saveRecord("GameOptions", options);
		// Sound off stops both players, and a null player only throws into the empty catch; sound
		// on restarts music only when it loops (negative loop count).
		if (value == 0) {
			try {
				musicPlayer.stop();
			} catch (Exception e) {
			}
			try {
				effectPlayer.stop();
			} catch (Exception e) {
			}
		} else if (musicLoopCount < 0) {
			playSound(musicPlayer, musicLoopCount, false, false);
		}
	}

	protected static int getSoundOption() {
		// Reports 0 before options is loaded.
		return options == null ? 0 : options[1];
	}

	protected static void playSound(Player player, int loopCount, boolean force, boolean isEffect) {
		if (player == null) {
			return;
		}
		try {
			if (isEffect) {
				// State 400 is Player.STARTED. While the effect slot is playing, a request without
				// force is dropped; with force, and player not being the music player, the current
				// effect is stopped and replaced.
				if (effectPlayer != null && effectPlayer.getState() == 400) {
					if (force && musicPlayer != player) {
						if (options[1] != 0) {
							effectPlayer.stop();
						}
					} else {
						return;
					}
				}
				effectPlayer = player;
			} else {
				// Music follows the same rule, so a playing music player is never restarted by a
				// request for itself.
				if (musicPlayer != null && musicPlayer.getState() == 400) {
					if (force && musicPlayer != player) {
						if (options[1] != 0) {
							musicPlayer.stop();
						}
					} else {
						return;
					}
				}
				musicPlayer = player;
				// The loop count is kept so resetInput and setSoundOption can restart looping
				// music.
				musicLoopCount = loopCount;
			}
			// With sound off the player is still stored in its slot but not started, so
			// setSoundOption can start looping music later.
			if (options[1] != 0) {
				player.setLoopCount(loopCount);
				player.start();
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("ex playSound ").append(e.getMessage()).toString());
			logText = logText + "ex playSound " + e.getMessage();
			return;
		}
	}

	private static void stopSounds() {
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();
			}
			if (effectPlayer != null) {
				effectPlayer.stop();
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("ex Stopsound() ").append(e.getMessage()).toString());
			logText = logText + "ex stopSound " + e.getMessage();
		}
	}

	private static final byte[] loadBytes(String path) {
		DataInputStream stream = null;
		byte[] bytes = null;
		try {
			stream = new DataInputStream(openResource(path));
			// The buffer size is whatever available() reports when the stream opens; on failure
			// null is returned.
			bytes = new byte[stream.available()];
			stream.readFully(bytes, 0, bytes.length);
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("ex loadBin ").append(e).append(" << ").append(path).toString());
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
		incrementLoadCount();
		return bytes;
	}

	protected static final byte[] loadBytesById(int id, int sub) {
		return loadBytes(resourcePathPair(id, sub));
	}

	protected static void incrementLoadCount() {
		loadCount++;
	}

	protected static boolean isAuxiliaryIdle() {
		// Returns false while running is set, that is while a job is pending or executing.
		return auxiliaryTask == null || !auxiliaryTask.running;
	}

	protected static void startAuxiliaryTask() {
		// The first call creates the thread, whose constructor already sets running so the job
		// runs at once; later calls set running on the same thread to run GameState.runAuxiliary
		// again. instance must already be set by the constructor.
		sleep(100);
		if (auxiliaryTask == null) {
			auxiliaryTask = instance.new AuxiliaryTask();
			auxiliaryTask.start();
		} else {
			auxiliaryTask.running = true;
		}
	}

	protected static void stopAuxiliaryTask() {
		// The thread checks the stop request only between jobs, so join waits for a running job to
		// end; the field is then cleared so the next start makes a new thread.
		if (auxiliaryTask != null) {
			auxiliaryTask.requestStop();
			try {
				auxiliaryTask.join();
			} catch (InterruptedException e) {
				System.out.println("ex stopAuxiliaryTask");
				e.printStackTrace();
			}
			auxiliaryTask = null;
		}
		sleep(100);
	}

	public final void run() {
		// initGame runs on this thread before any frame; phase starts at -1, so the first phase is
		// entered once nextPhase is set.
		initGame();
		while (true) {
			try {
				while (true) {
					if (phase != nextPhase) {
						System.out.println(new StringBuffer().append("change phase ").append(phase)
								.append("->").append(nextPhase).toString());
						// exitPhase runs before enterPhase with a collection in between, so what
						// the old phase dropped can be freed before the new one loads. phase is
						// updated last, so if either hook throws, the switch is tried again next
						// pass.
						exitPhase(phase, nextPhase);
						System.gc();
						enterPhase(phase, nextPhase);
						// Forces the soft-key sprites to be drawn on the new phase's first frame.
						repaintNeeded = true;
						phase = nextPhase;
					}
					updatePhase(phase);
					repaintFrame();
					// frameTime covers the previous wait plus this update and paint.
					frameTime = (int) (System.currentTimeMillis() - lastFrameTime);
					lastFrameTime = System.currentTimeMillis();
					// Wait until the pending paint has been delivered
					while (true) {
						// Sleeps the rest of a 20 ms frame, at least 3 ms per poll: with frameTime
						// 12 it sleeps 8.
						sleep(Math.max(20 - frameTime, 3));
						synchronized (paintLock) {
							// The platform can also call paint() by itself, pushing the count
							// below zero; it is reset to zero here.
							if (pendingPaints <= 0) {
								pendingPaints = 0;
								break;
							}
						}
					}
					// Capping at 100 ms keeps a long stall from giving the next updatePhase one
					// huge step.
					frameTime = Math.min(frameTime, 100);
				}
			} catch (Exception e) {
				// Any exception is logged and the loop restarts in the same phase; run never
				// returns.
				System.out.println(new StringBuffer()
						.append("Exception occurs during RUN, phase = ").append(phase).toString());
				e.printStackTrace();
			}
		}
	}

	protected static void shutdown() {
		stopSounds();
		stopVibrate();
		midlet.quit();
	}

	protected static void setClip(int x, int y, int width, int height) {
		// Coordinates are logical, as the game sees the screen; repaintFrame maps them to the
		// physical screen for flushing.
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	protected static void setDisplayMode(byte mode) {
		switch (mode) {
		case 0:
			// Mode 0 draws straight to the screen with the device's own width and height.
			screenWidth = instance.getWidth();
			screenHeight = instance.getHeight();
			bufferImage = null;
			bufferGraphics = null;
			keyMaskUp = 2L;
			keyMaskDown = 4L;
			keyMaskLeft = 32L;
			keyMaskRight = 64L;
			keyMaskUpRot = keyMaskUp | 262144L;
			keyMaskDownRot = keyMaskDown | 1048576L;
			keyMaskLeftRot = keyMaskLeft | 4194304L;
			keyMaskRightRot = keyMaskRight | 16777216L;
			break;
		case 1:
			// Modes 1 and 2 swap width and height and draw into an offscreen buffer of that size,
			// which paint() turns onto the screen; the direction masks are reassigned to follow
			// the turn.
			screenWidth = instance.getHeight();
			screenHeight = instance.getWidth();
			bufferImage = Image.createImage(screenWidth, screenHeight);
			bufferGraphics = bufferImage.getGraphics();
			keyMaskUp = 32L;
			keyMaskDown = 2L;
			keyMaskLeft = 64L;
			keyMaskRight = 4L;
			keyMaskUpRot = keyMaskUp | 4194304L;
			keyMaskDownRot = keyMaskDown | 262144L;
			keyMaskLeftRot = keyMaskLeft | 16777216L;
			keyMaskRightRot = keyMaskRight | 1048576L;
			break;
		case 2:
			screenWidth = instance.getHeight();
			screenHeight = instance.getWidth();
			bufferImage = Image.createImage(screenWidth, screenHeight);
			bufferGraphics = bufferImage.getGraphics();
			keyMaskUp = 4L;
			keyMaskDown = 64L;
			keyMaskLeft = 2L;
			keyMaskRight = 32L;
			keyMaskUpRot = keyMaskUp | 1048576L;
			keyMaskDownRot = keyMaskDown | 16777216L;
			keyMaskLeftRot = keyMaskLeft | 262144L;
			keyMaskRightRot = keyMaskRight | 4194304L;
			break;
		default:
			// An unknown mode throws before any field changes.
			throw new IllegalArgumentException("Unsupported display mode");
		}
		setClip(0, 0, screenWidth, screenHeight);
		// paint and repaintFrame choose their path from options[3].
		options[3] = mode;
		saveRecord("GameOptions", options);
	}

	protected static void rotateDisplay() {
		// Cycles 0, 1, 2, 0.
		setDisplayMode((byte) ((options[3] + 1) % 3));
	}

	private static final void repaintFrame() {
		synchronized (paintLock) {
			// If a paint is still outstanding this frame is not drawn and the count is restored.
			if (++pendingPaints > 1) {
				--pendingPaints;
				return;
			}
		}
		// paint() runs directly on this thread with the canvas's offscreen Graphics; flushGraphics
		// then copies the clip area to the display.
		instance.paint(instance.getGraphics());
		switch (options[3]) {
		case 0:
			instance.flushGraphics(clipX, clipY, clipWidth, clipHeight);
			break;
		case 1:
			// Maps the logical clip to physical coordinates: on a logical 320 by 240 screen, clip
			// (10, 20, 100, 50) flushes x 170, y 10, width 50, height 100.
			instance.flushGraphics(screenHeight - clipY - clipHeight, clipX, clipHeight, clipWidth);
			break;
		case 2:
			// The same clip in mode 2 flushes x 20, y 210, width 50, height 100.
			instance.flushGraphics(clipY, screenWidth - clipX - clipWidth, clipHeight, clipWidth);
			break;
		}
		// Soft-key sprites are drawn again only when something sets repaintNeeded.
		repaintNeeded = false;
	}

	public void paint(Graphics g) {
		switch (options[3]) {
		case 0:
			paintPhase(g, phase);
			break;
		case 1:
			paintPhase(bufferGraphics, phase);
			// drawRegion transform 5 is Sprite.TRANS_ROT90 and 6, below, is TRANS_ROT270; anchor 0
			// means top left.
			g.drawRegion(bufferImage, 0, 0, screenWidth, screenHeight, 5, 0, 0, 0);
			break;
		case 2:
			paintPhase(bufferGraphics, phase);
			g.drawRegion(bufferImage, 0, 0, screenWidth, screenHeight, 6, 0, 0, 0);
			break;
		}
		synchronized (paintLock) {
			// paintPhase catches every Throwable, so this decrement is reached after it; the run
			// loop waits until it is.
			--pendingPaints;
		}
	}

	private void paintPhase(Graphics g, byte phaseId) {
		if (phaseId < 0) {
			return;
		}
		byte spriteIdx = 0;
		try {
			g.setFont(font);
			// The clip is in logical coordinates, applied to the screen or the buffer.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			drawPhase(g, phaseId);
			if (repaintNeeded) {
				// Entries 0 to 2 are sprite indexes for the soft-key slots, -1 for an empty slot.
				byte[] layout = getPhaseLayout(phaseId);
				for (int i = 0; i < 3; ++i) {
					try {
						if ((spriteIdx = layout[i]) != -1) {
							switch (options[3]) {
							case 0:
								// Mode 0 puts slots 0, 1 and 2 on the bottom edge at left, centre
								// and right (anchor BOTTOM with LEFT, HCENTER or RIGHT).
								g.drawImage(sprites[spriteIdx], i * (screenWidth >> 1), screenHeight,
										32 | ((i == 0) ? 4 : ((i == 1) ? 1 : 8)));
								break;
							case 1:
								// In the mode 1 buffer the slots sit on the right edge, slot 0 at
								// the bottom and slot 2 at the top; mode 2 puts them on the left
								// edge, slot 0 at the top.
								g.drawImage(sprites[spriteIdx], screenWidth, (2 - i) * (screenHeight >> 1),
										8 | ((i == 2) ? 16 : ((i == 1) ? 2 : 32)));
								break;
							case 2:
								g.drawImage(sprites[spriteIdx], 0, i * (screenHeight >> 1),
										4 | ((i == 0) ? 16 : ((i == 1) ? 2 : 32)));
								break;
							}
						}
					} catch (Exception e) {
						// Each slot has its own catch, so a bad index skips only that sprite.
						System.out.println(new StringBuffer()
								.append("Exception occurs in painting SK, phase = ")
								.append(phaseId).toString());
						e.printStackTrace();
					}
				}
			}
		} catch (Throwable t) {
			System.out.println(new StringBuffer()
					.append("Exception occurs in paintPhase, phase = ").append(phaseId)
					.append(" ").append(t.toString()).toString());
			t.printStackTrace();
		}
	}

	protected static final byte[] loadRecord(String storeName) {
		RecordStore store = null;
		byte[] data = null;
		try {
			// Creates an empty store if none exists; null comes back when record 1 is absent or
			// any step fails.
			store = RecordStore.openRecordStore(storeName, true);
			data = store.getRecord(1);
		} catch (Exception e) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		return data;
	}

	protected static final void saveRecord(String storeName, byte[] data) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			if (store != null) {
				// The first record of a new store gets id 1, so later saves overwrite that same
				// record; errors are ignored.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}

	// Returns a copy of the image with its alpha scaled by alphaLevel / 256
	protected static Image adjustAlpha(Image image, int alphaLevel) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0,
				image.getWidth(), image.getHeight());
		// getRGB gives ARGB ints; >>> 24 below reads alpha as 0 to 255 without sign extension.
		for (int i = 0; i < pixels.length; ++i) {
			int px = pixels[i];
			// Each alpha value becomes (alphaLevel * alpha) >> 8. For example, with alphaLevel 128,
			// 255 becomes 127. RGB is kept.
			pixels[i] = (px & 0xFFFFFF) | (((alphaLevel * (px >>> 24)) >> 8) << 24);
		}
		incrementLoadCount();
		return Image.createRGBImage(pixels, image.getWidth(),
				image.getHeight(), true);
	}

	protected static void drawStringWithFont(Graphics g, Font f, String text,
			int x, int y, int anchor) {
		// The caller's font is restored, so the font set by paintPhase stays in place.
		Font oldFont = g.getFont();
		g.setFont(f);
		g.drawString(text, x, y, anchor);
		g.setFont(oldFont);
	}

	/**
	 * Gives the soft-key sprite layout of a phase; paintPhase reads entries 0 to 2.
	 */
	protected abstract byte[] getPhaseLayout(int phase);

	protected abstract void beginPhase(byte phase);

	/**
	 * Called once on the game thread before the first frame.
	 */
	protected abstract void initGame();

	/**
	 * Called once per frame before painting, while frameTime holds the last frame's length.
	 */
	protected abstract void updatePhase(byte phase);

	/**
	 * Both hooks receive the phase being left and the one entered; exitPhase runs first.
	 */
	protected abstract void enterPhase(byte oldPhase, byte newPhase);

	protected abstract void exitPhase(byte oldPhase, byte newPhase);

	protected abstract void drawPhase(Graphics g, byte phase);

	static {
		// Indexed by createPlayer's type.
		mimeTypes = new String[] { "audio/midi", "audio/x-wav" };
		musicPlayer = null;
		effectPlayer = null;
	}

	/**
	 * Worker thread that runs GameState.runAuxiliary once each time running is set and polls every
	 * 50 ms otherwise, until a stop is requested.
	 */
	private class AuxiliaryTask extends Thread {
		private byte state;
		private boolean shutdownRequest;
		private boolean running;

		AuxiliaryTask() {
			running = true;
			System.out.println("start Aux");
		}

		public void requestStop() {
			shutdownRequest = true;
			System.out.println("stop Aux");
		}

		public void run() {
			try {
				while (true) {
					if (shutdownRequest) {
						break;
					}
					if (running) {
						GameState.runAuxiliary();
						running = false;
					} else {
						sleep(50);
					}
				}
			} catch (Exception e) {
				running = false;
				System.out.println(new StringBuffer().append("ex Aux ").append(state).toString());
				e.printStackTrace();
			} finally {
				// Clearing both flags lets isAuxiliaryIdle report idle once the thread has ended,
				// including after an exception.
				shutdownRequest = false;
				running = false;
				System.out.println("Aux stopped");
			}
		}
	}
}
