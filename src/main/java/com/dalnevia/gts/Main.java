/*
 * Runs the game as a MIDlet: the first startApp creates the Game screen and shows it, and later
 * calls show it again and call Game.resume.
 */
package com.dalnevia.gts;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	private static Game game;
	private static boolean destroyed = false;

	public void startApp() {
		if (game != null) {
			Display.getDisplay(this).setCurrent(game);
			Game.resume();
		} else {
			Display.getDisplay(this).setCurrent(game = Game.create(this));
		}
	}

	public void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected final void quit() {
		// The static flag makes every quit call after the first do nothing.
		if (!destroyed) {
			destroyed = true;
			Display.getDisplay(this).setCurrent(null);
			destroyApp(true);
			notifyDestroyed();
		}
	}
}
