/*
 * MIDlet entry point: the first start creates the game screen through Assets.create and shows it,
 * later starts show it again and resume; start and pause both stop the music and reset the current
 * track to 1.
 */
package com.dalnevia.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	private static Assets gameScreen;
	private static boolean destroyed = false;

	public void startApp() {
		if(gameScreen != null) {
			GameScreen.pendingPlay = false;
			GameScreen.stopped = false;
			Display.getDisplay(this).setCurrent(gameScreen);
			Assets.resume();
		} else {
			GameScreen.visible = true;
			Display.getDisplay(this).setCurrent(gameScreen = Assets.create(this));
		}
		GameScreen.stopMusic();
		GameScreen.currentTrack = 1;
	}

	public void pauseApp() {
		try {
			GameScreen.visible = false;
			GameScreen.stopMusic();
			GameScreen.currentTrack = 1;
			GameScreen.stopVibration();
		} catch (Exception e) {
		}
	}

	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * The destroyed flag lets only the first call take effect.
	 */
	protected final void quit() {
		if(!destroyed) {
			destroyed = true;
			Display.getDisplay(this).setCurrent(null);
			destroyApp(true);
			notifyDestroyed();
		}
	}

}
