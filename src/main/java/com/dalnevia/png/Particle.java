/*
 * Simulates a short-lived moving particle, drawn as a coloured square or a cycling image
 * animation. Positions keep 8 fractional bits. Callers advance it with simulate and optional
 * addGravity, then draw it through Game.getScreenX and Game.getScreenY.
 */
package com.dalnevia.png;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//////////////////////////////////////////////////////////////
///////////////  particles /////////////////////////////////////
//////////////////////////////////////////////////////////////

class Particle {
	private static int GRAVITY = 32000;
	private static int MULTIPLIER = 2;
	public static final byte TYPE_SOFTWARE = 0;
	public static final byte TYPE_IMAGE = 1;

	byte type;
	boolean isAlive=true;// In order to kill the particle, we change its isAlive state.
	private int posX;
	private int posY;
	private int dx;
	private int dy;
	private Image[] img;
	private byte animIndex;
	private int animTime;
	private int color;
	private int size;
	private int life;
	private int deathTime;
	
	public Particle(int x, int y, int dx, int dy, int deathTime,
			int color, int size) {
		type = TYPE_SOFTWARE;
		posX = x;
		posY = y;
		// Stored velocity is the input times MULTIPLIER over four, so with MULTIPLIER 2 an input
		// of 1024 becomes 512.
		this.dx = dx * MULTIPLIER >> 2;
		this.dy = dy * MULTIPLIER >> 2;
		this.deathTime = deathTime;
		this.color = color;
		this.size = size;
	}

	public Particle(int x, int y, int dx, int dy, int deathTime,
			Image[] img, int animTime) {
		type = TYPE_IMAGE;
		posX = x;
		posY = y;
		this.dx = dx * MULTIPLIER >> 2;
		this.dy = dy * MULTIPLIER  >> 2;
		this.deathTime = deathTime;
		this.img = img;
		this.animTime = animTime;
	}
	
	public Particle(int x, int y, int dx, int dy, int deathTime,
		Image[] img) {
		// Using deathTime as animTime plays the frames once over the particle's life.
		this(x, y, dx, dy, deathTime, img, deathTime);
	}

	public boolean simulate(int timeDelta)
	{
		if (!isAlive) return false; // Particle is dead
		life += timeDelta;
		if (life >= deathTime) {
			isAlive=false; // The particle is dead
		}
		else
		{
			// Velocity is per 1024 time units: dx 512 over a delta of 1000 adds 500 to posX.
			posX += dx * timeDelta >> 10;
			posY += dy * timeDelta >> 10;
			// Four frames, animTime 400 and life 250 give 1000/400, so frame 2; the modulo wraps
			// longer lives.
			if (type == TYPE_IMAGE)
				animIndex = (byte) ((life * img.length / animTime) % img.length);
		}

		return isAlive;
	}

	public void draw(Graphics g) {
		if (!isAlive) return;
		if (type == TYPE_SOFTWARE)
		{
			g.setColor(color);
			g.fillRect(Game.getScreenX (posX >> 8) - (size >> 1), Game.getScreenY (posY >> 8) - (size >> 1),
					size, size);
		}
		else
		{
			g.drawImage(img[animIndex], Game.getScreenX (posX >> 8), Game
					.getScreenY (posY >> 8), Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	public void addGravity(int timeDelta) {
		// Gravity changes velocity, so posY feels it from the next simulate.
		dy += GRAVITY * timeDelta >> 10;
	}
}
