/*
 * Starts the game screen through Game.createInstance on first launch; later starts show the same
 * static Game again and call Game.resume.
 */
package com.dalnevia.png;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	
	private static Game game;
	private static boolean exitRequested = false;
	
	public void startApp() {
		if (game == null)
		{
			Display.getDisplay(this).setCurrent (game = Game.createInstance (this));
		} else {
			Display.getDisplay(this).setCurrent (game);
			Game.resume();
		}
    }
	
	public void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
     
	protected void exit() {
		// The static flag makes repeated exit calls do nothing after the first.
		if (!exitRequested) {
			exitRequested = true;
			Display.getDisplay(this).setCurrent (null);
			destroyApp (true);
			notifyDestroyed ();
		}
	}
}
