/*
 * Base game canvas that runs one game thread through a loop of numbered phases and keeps all
 * shared state in static fields. The constructor starts the thread, and run() calls startGame and
 * then repeats: on a phase change it calls exitPhase, a garbage collection and onPhaseSwitch, then
 * updatePhase, then renderFrame, then a short sleep. renderFrame draws into the offscreen buffer
 * and then asks for a system repaint, and paintDepth keeps these paints from nesting. Loaders
 * build resource paths from base-36 numbers and call updateFrame after each load, which can redraw
 * a loading frame at most every 300 ms. Settings live in a one-record store named "GameOptions".
 */
package com.dalnevia.png;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public abstract class MemoryTrim extends GameCanvas implements Runnable {
	private static int softLeftKey = -21;
	private static int softRightKey = -22;
	protected static Main midlet;
	private static String debugLog = "";
	/**
	 * Game-action bits of keys held now; keyReleased clears them.
	 */
	protected static long pressedKeys;
	/**
	 * Bits of keys pressed since the last resetInput; soft keys set only here (bits 29 and 30), so
	 * they count as events, never as held.
	 */
	protected static long pressedKeyEvents;
	private static long upActionBit;
	private static long leftActionBit;
	private static long rightActionBit;
	private static long downActionBit;
	protected static long upKeyMask;
	protected static long leftKeyMask;
	protected static long rightKeyMask;
	protected static long downKeyMask;
	/**
	 * The current phase; a negative value means nothing is drawn yet. run() moves to nextPhase at
	 * the top of the next loop pass.
	 */
	protected static byte phase = -1;
	protected static byte nextPhase = -1;
	private static long lastFrameTime;
	protected static int frameDelta;
	private static boolean isShown;
	protected static boolean needsRepaint = true;
	protected static Font font = null;
	protected static int spareCounter;
	protected static int screenWidth;
	protected static int screenHeight;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	/**
	 * Persisted settings; index 1 is the sound flag and index 3 is zeroed by initLayout.
	 */
	protected static byte[] options;
	protected static String[] labels;
	private static final String[] mimeTypes = {"audio/midi", "audio/x-wav"};
	private static Player currentPlayer = null;
	private static int loopCount;
	protected static Image[] images;
	protected static int loadProgress;
	private static MemoryTrim instance;
	/**
	 * Paints still pending, guarded by paintLock; run() waits for it to drop to zero before the
	 * next frame.
	 */
	private static int paintDepth;
	private static Object paintLock = new Object();
	/**
	 * While false, updateFrame only counts loadProgress.
	 */
	private static boolean drawingEnabled = false;

	protected MemoryTrim(Main midlet) {
		super(false);
		MemoryTrim.midlet = midlet;
		lastFrameTime = System.currentTimeMillis();
		new Thread(this).start();
		MemoryTrim.instance = this;
	}

	public void keyPressed(int keyCode) {
		// Keeps only the last 256 characters of the key trace.
		debugLog = new StringBuffer().append(debugLog).append("[").append(keyCode).append("] ").toString();
		if (debugLog.length() > 256) debugLog = debugLog.substring(debugLog.length() - 256);
		int action = keyCode;
		if (keyCode < 0) {
			if (action == softLeftKey) {
				pressedKeyEvents |= 0x20000000L;
				return;
			}
			if (action == softRightKey) {
				pressedKeyEvents |= 0x40000000L;
				return;
			}
			action = this.getGameAction(action);
		}
		// The shift is on int, so only the low five bits of action count: key '2' (code 50) sets
		// bit 18, which is part of upKeyMask together with the UP action bit 1.
		pressedKeyEvents |= 1 << action;
		pressedKeys |= 1 << action;
	}

	public void keyReleased(int keyCode) {
		int action = keyCode;
		if (keyCode < 0) {
			action = this.getGameAction(keyCode);
		}
		pressedKeys &= ~(1 << action);
	}

	protected static void resetInput() {
		pressedKeys = 0L;
		pressedKeyEvents = 0L;
		needsRepaint = true;
		// A negative loop count marks a looping track, which is restarted; playSound leaves it
		// alone if it is still playing.
		if (currentPlayer != null && loopCount < 0) {
			playSound(currentPlayer, loopCount, false);
		}
	}

	protected void showNotify() {
		// Game.resume runs only on the change from hidden to shown.
		if (!isShown) {
			isShown = true;
			Game.resume();
		}
	}

	protected void hideNotify() {
		try {
			stopSound();
		} catch (Exception ignored) {
		}
		isShown = false;
	}

	private static final String toBase36Digit(int digit) {
		char[] chars = new char[1];
		// Digits 0 to 9 become '0' to '9'; 10 to 35 become 'A' to 'Z'.
		if (digit < 10) {
			chars[0] = (char) (digit + 48);
		} else {
			chars[0] = (char) (65 + (digit - 10));
		}
		return new String(chars);
	}

	private static final String toBase36(int value) {
		// Handles up to three digits, so up to 46655. For example 100 gives quotient 2 and
		// remainder 28, so "2S"; 1300 gives quotient 36, so high 1, low 0, remainder 4, giving
		// "104".
		int quotient = value / 36;
		int remainder = value % 36;
		if (quotient == 0) {
			return toBase36Digit(remainder);
		}
		int high = quotient / 36;
		int low = quotient % 36;
		if (high == 0) {
			return toBase36Digit(quotient).concat(toBase36Digit(remainder));
		}
		return toBase36Digit(high).concat(toBase36Digit(low).concat(toBase36Digit(remainder)));
	}

	private static String resourceName(int index) {
		return new StringBuffer().append("/").append(toBase36(index)).toString();
	}

	/**
	 * Group 1 with index 12 gives "/1/C".
	 */
	private static String resourcePath(int group, int index) {
		return new StringBuffer().append("/").append(toBase36(group)).append("/").append(toBase36(index)).toString();
	}

	private static InputStream openResource(String path) {
		// Loads through the class of the Runtime object, so the path is read from the root of the
		// application's resources.
		return Runtime.getRuntime().getClass().getResourceAsStream(path);
	}

	protected static final String[] loadTexts(int resourceId, int skip, int count) {
		DataInputStream stream = null;
		String[] result = null;
		try {
			stream = new DataInputStream(openResource(resourceName(resourceId)));
			for (int n = 0; n < skip; n++) {
				stream.readUTF();
			}
			result = new String[count];
			for (int j = 0; j < count; j++) {
				StringBuffer buffer = new StringBuffer(stream.readUTF());
				// Turns each literal backslash-n pair into a real newline. After a deletion pos
				// moves on past the new character, so "\\n\\n" becomes two newlines.
				for (int pos = 0; pos < buffer.length() - 1; pos++) {
					if (buffer.charAt(pos) == '\\' && buffer.charAt(pos + 1) == 'n') {
						buffer.setCharAt(pos, '\n');
						buffer.deleteCharAt(pos + 1);
					}
				}
				result[j] = buffer.toString();
			}
		} catch (Exception e) {
			debugLog = new StringBuffer().append(debugLog).append("ex loadTxt ").append(e.getMessage()).toString();
		} finally {
			try {
				stream.close();
			} catch (Exception ignored) {
			}
		}
		updateFrame();
		return result;
	}

	protected static final String[] releaseStrings(String[] strings) {
		if (strings != null) {
			for (int index = 0; index < strings.length; index++) {
				strings[index] = null;
			}
		}
		// Returns null so callers can clear their field in one statement.
		return null;
	}

	/**
	 * Greedy word wrap by font width into lines. breakAt holds the last space where the line still
	 * fits. A word that overflows ends the line there, and scanning resumes after it. A newline
	 * always ends a line. A single word wider than maxWidth is kept whole. For "aa bb cc" where
	 * only "aa bb" fits: breakAt goes to 2, then 5, then "aa bb cc" is too wide, so "aa bb" is
	 * emitted and "cc" starts the next line. Needs font to be set.
	 */
	protected static void wrapText(String text, Vector lines, int maxWidth) {
		int lineStart = 0;
		int searchFrom = 0;
		int breakAt = -1;
		lines.removeAllElements();
		while (lineStart < text.length()) {
			int wrap = 0;
			int spaceAt = text.indexOf(32, searchFrom);
			int newlineAt = text.indexOf(10, searchFrom);
			int nextBreak;
			// When both are found the nearer one wins; otherwise max picks the only one found, or
			// -1.
			if (spaceAt != -1 && newlineAt != -1) {
				nextBreak = Math.min(spaceAt, newlineAt);
			} else {
				nextBreak = Math.max(spaceAt, newlineAt);
			}
			if (nextBreak == -1) {
				if (font.stringWidth(text.substring(lineStart, text.length())) <= maxWidth || breakAt == -1) {
					breakAt = text.length();
				}
				wrap = 1;
			} else if (nextBreak == spaceAt) {
				if (font.stringWidth(text.substring(lineStart, nextBreak)) <= maxWidth || breakAt == -1) {
					breakAt = nextBreak;
				} else {
					// Emits up to the earlier space; the overflowing word is scanned again from
					// the new line start.
					wrap = 1;
				}
			} else if (nextBreak == newlineAt) {
				if (font.stringWidth(text.substring(lineStart, nextBreak)) <= maxWidth || breakAt == -1) {
					breakAt = nextBreak;
				}
				wrap = 1;
			}
			if (wrap != 0) {
				lines.addElement(text.substring(lineStart, breakAt));
				searchFrom = lineStart = breakAt + 1;
				breakAt = -1;
			} else {
				searchFrom = Math.max(searchFrom, nextBreak) + 1;
			}
		}
	}

	protected static final Image loadImage(String path) {
		Image image = null;
		try {
			image = Image.createImage(path);
		} catch (Exception e) {
			System.out.println((new StringBuffer()).append("ex loadImg ").append(e.getMessage()).toString());
			e.printStackTrace();
			debugLog = (new StringBuffer()).append(debugLog).append("ex loadImg ").append(path).toString();
		}
		updateFrame();
		return image;
	}

	protected static final Image[] loadImages(int resourceId, int firstIndex, int count) {
		// Failed images stay null in the array.
		Image[] images = new Image[count];
		for (int i = 0; i < count; i++) {
			images[i] = loadImage(resourcePath(resourceId, i + firstIndex));
		}
		return images;
	}

	protected static final Image[] releaseImages(Image[] images) {
		if (images != null) {
			for (int i = images.length - 1; i >= 0; --i) {
				images[i] = null;
			}
		}
		return null;
	}

	private static final Player loadSound(int type, String path) {
		InputStream stream = null;
		Player player = null;
		try {
			// type indexes mimeTypes: 0 is MIDI, 1 is WAV.
			player = Manager.createPlayer(stream = openResource(path), mimeTypes[type]);
			player.realize();
			// Realizing and prefetching here keeps later start() calls from loading data.
			player.prefetch();
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			control.setLevel(100);
		} catch (Exception e) {
			debugLog = new StringBuffer().append(debugLog).append("ex loadSnd ").append(type).append(" ").append(e.getMessage()).toString();
		} finally {
			try {
				stream.close();
			} catch (Exception ignored) {
			}
		}
		updateFrame();
		return player;
	}

	protected static final Player loadMusic(int musicId, int variant) {
		// Loads resource "/A" (10 in base 36) as MIDI, whatever the arguments.
		return loadSound(0, resourceName(10));
	}

	protected static void setSoundEnabled(int enabled) {
		// Saves at once, so the setting survives a restart.
		options[1] = (byte) enabled;
		writeRecord("GameOptions", options);
		if (enabled == 0) {
			try {
				currentPlayer.stop();
				return;
			} catch (Exception ignored) {
				return;
			}
		}
		// Turning sound back on resumes only looping tracks; one-shot sounds are not replayed.
		if (loopCount < 0) {
			playSound(currentPlayer, loopCount, false);
		}
	}

	protected static int isSoundEnabled() {
		if (options == null) {
			return 0;
		}
		return options[1];
	}

	protected static void playSound(Player player, int loopCount, boolean replace) {
		if (player == null) {
			return;
		}
		try {
			// 400 is Player.STARTED. A playing sound is kept unless replace is set and a different
			// player is given.
			if (currentPlayer != null && currentPlayer.getState() == 400) {
				if (!replace || currentPlayer == player) {
					return;
				}
				if (options[1] != 0) {
					currentPlayer.stop();
				}
			}
			// The player and loop count are stored even with sound off, so setSoundEnabled and
			// resetInput can start it later.
			currentPlayer = player;
			MemoryTrim.loopCount = loopCount;
			if (options[1] != 0) {
				player.setLoopCount(loopCount);
				player.start();
			}
		} catch (Exception e) {
			debugLog = new StringBuffer().append(debugLog).append("ex playSound ").append(e.getMessage()).toString();
		}
	}

	private static void stopSound() {
		try {
			if (currentPlayer != null) {
				currentPlayer.stop();
			}
		} catch (Exception e) {
			debugLog = new StringBuffer().append(debugLog).append("ex stopSound ").append(e.getMessage()).toString();
		}
	}

	private static final byte[] loadBytes(String path) {
		DataInputStream stream = null;
		byte[] data = null;
		try {
			stream = new DataInputStream(openResource(path));
			int length = 0;
			// The first pass counts bytes one at a time to size the array, then the resource is
			// opened again and read in full.
			while (stream.read() != -1) {
				length++;
			}
			data = new byte[length];
			stream.close();
			stream = new DataInputStream(openResource(path));
			stream.readFully(data, 0, data.length);
		} catch (Exception e) {
			System.out.println((new StringBuffer ()).append("ex loadBin ").append(e).append(" << ").append(path).toString());
		} finally {
			try {
				stream.close();
			} catch (Exception ignored) {
			}
		}
		updateFrame();
		return data;
	}

	protected static final byte[] loadBinary(int resourceId, int index) {
		return loadBytes(resourcePath(resourceId, index));
	}

	protected static void updateFrame() {
		// Counts every load, even when no frame is drawn.
		++loadProgress;
		if (!drawingEnabled) {
			return;
		}
		// Lets the subclass refresh the loading frame for the current phase before it is drawn.
		instance.initPhase(phase);
		if (System.currentTimeMillis() - lastFrameTime > 300L) {
			lastFrameTime = System.currentTimeMillis();
			renderFrame();
		}
	}

	protected static void enableDrawing() {
		drawingEnabled = true;
	}

	protected static void disableDrawing() {
		drawingEnabled = false;
	}

	public final void run() {
		setFullScreenMode(true);
		startGame();
		while (true) {
			try {
				while (true) {
					if (phase != nextPhase) {
						exitPhase(phase);
						System.gc();
						// During onPhaseSwitch, phase still holds the old value.
						onPhaseSwitch(phase, nextPhase);
						needsRepaint = true;
						phase = nextPhase;
					}
					updatePhase(phase);
					renderFrame();
					// frameDelta covers the whole last pass, sleep included.
					frameDelta = (int) (System.currentTimeMillis() - lastFrameTime);
					lastFrameTime = System.currentTimeMillis();
					if (phase == 9) {
						stopSound();
					}
					while (true) {
						// Aims for about 20 ms per pass with at least 3 ms of sleep: a delta of 12
						// sleeps 8, and a delta of 30 sleeps 3.
						int sleep = Math.max(20 - frameDelta, 3);
						try {
							Thread.sleep(sleep);
						} catch (Exception ignored) {
						}
						synchronized (paintLock) {
							// Sleeps again while a system paint from renderFrame is still pending.
							if (paintDepth > 0) {
								continue;
							}
							paintDepth = 0;
						}
						// Capped so a long stall doesn't make the next update step too big.
						frameDelta = Math.min(frameDelta, 100);
						break;
					}
				}
			} catch (Exception e) {
				// Any exception is logged and the loop starts again in the same phase.
				System.out.println((new StringBuffer()).append("Exception occurs during RUN, phase = ").append(phase).toString());
				e.printStackTrace();
			}
		}
	}

	protected static void quitGame() {
		stopSound();
		midlet.exit();
	}

	protected static void initLayout(byte value){
		screenWidth = instance.getWidth();
		screenHeight = instance.getHeight();
		// Game-action bits UP=1, LEFT=2, RIGHT=5 and DOWN=6; each mask also covers the keypad key
		// whose code sets that bit ('2', '4', '6', '8').
		upActionBit = 2L;
		leftActionBit = 4L;
		rightActionBit = 32L;
		downActionBit = 64L;
		upKeyMask = upActionBit | 0x40000L;
		leftKeyMask = leftActionBit | 0x100000L;
		rightKeyMask = rightActionBit | 0x400000L;
		downKeyMask = downActionBit | 0x1000000L;
		clipX = 0;
		clipY = 0;
		clipWidth = screenWidth;
		clipHeight = screenHeight;
		options[3] = 0;
		writeRecord("GameOptions", options);
	}

	private static final void renderFrame() {
		synchronized (paintLock) {
			// Stops paints from nesting. paint() decrements paintDepth on every exit path and runs
			// twice per frame (the direct call and the system repaint), so the depth is raised by 2.
			if ((paintDepth += 2) > 2) {
				paintDepth -= 2;
				return;
			}
		}
		// Draws into the offscreen buffer and shows it; the repaint request and serviceRepaints
		// then run paint a second time and wait for it to finish.
		instance.paint(instance.getGraphics());
		instance.flushGraphics(clipX, clipY, clipWidth, clipHeight);
		instance.repaint(clipX, clipY, clipWidth, clipHeight);
		instance.serviceRepaints();
		// Soft-key sprites are drawn only on the frame after needsRepaint is set.
		needsRepaint = false;
	}

	public void paint(Graphics graphics) {
		byte phase = MemoryTrim.phase;
		if (phase < 0) {
			synchronized (paintLock) {
				--paintDepth;
			}
			return;
		}
		try {
			graphics.setFont(font);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			drawPhase(graphics, phase);
			if (needsRepaint) {
				byte[] sprites = getPhaseSprites(phase);
				for (int i = 0; i < 3; i++) {
					try {
						byte sprite;
						if ((sprite = sprites[i]) != -1) {
							// Three slots along the bottom edge: left-aligned at x 0, centred at
							// half width and right-aligned at full width, so 0, 120 and 240 on a
							// 240-pixel screen.
							graphics.drawImage(images[sprite], i * (screenWidth >> 1), screenHeight, 32 | (i == 0 ? 4 : i == 1 ? 1 : 8));
						}
					} catch (Exception e) {
						System.out.println ("Exception occurs in painting SK, phase = " + phase);
						e.printStackTrace ();
					}
				}
			}
		} catch (Throwable ignored) {
		} finally {
			synchronized (paintLock) {
				--paintDepth;
			}
		}
	}

	protected static final byte[] readRecord(String name) {
		RecordStore store = null;
		byte[] data = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			// Settings are always kept as record 1; the result is null if the store does not
			// exist.
			data = store.getRecord(1);
		} catch (Exception ignored) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
		return data;
	}

	protected static final void writeRecord(String name, byte[] data) {
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore(name, true)) != null) {
				// The first write adds record 1; later writes overwrite it.
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			}
		} catch (Exception ignored) {
		} finally {
			try {
				store.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Returns at least three image indexes for the left, middle and right soft-key slots, with -1
	 * for an empty slot.
	 */
	protected abstract byte[] getPhaseSprites(int phase);

	/**
	 * Called by updateFrame on each load step while drawing is enabled.
	 */
	protected abstract void initPhase(byte phase);

	protected abstract void startGame();

	protected abstract void updatePhase(byte phase);

	protected abstract void onPhaseSwitch(byte fromPhase, byte toPhase);

	protected abstract void exitPhase(byte phase);

	protected abstract void drawPhase(Graphics graphics, byte phase);
}
