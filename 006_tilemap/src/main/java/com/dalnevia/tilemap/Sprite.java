/*
 * Moves and animates one particle whose position is in 8-bit fixed point. Each update adds
 * velocity times elapsed over 1024. Effect owns a list of these sprites and removes itself once
 * every one has expired.
 */
package com.dalnevia.tilemap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
	private static int accel = 47872;
	private static int scale = 3;
	private int posX;
	private int posY;
	private int velX;
	private int velY;
	private int lifetime;
	private int age;
	private Image[] frames;
	private int frameDuration;
	private byte frame;
	private boolean alive;
	private byte mode;

	public Sprite(int x, int y, int speedX, int speedY, int lifetime, Image[] frames, int frameDuration) {
		this.alive = true;
		this.mode = 1;
		this.posX = x;
		this.posY = y;
		// Speeds are scaled by scale/4, so 100 becomes 75.
		this.velX = speedX * scale >> 2;
		this.velY = speedY * scale >> 2;
		this.lifetime = lifetime;
		this.frames = frames;
		this.frameDuration = frameDuration;
	}

	public Sprite(int x, int y, int speedX, int speedY, int lifetime, Image[] frames) {
		// The frame duration equals the lifetime, so the frames play through exactly once over the
		// sprite's life.
		this(x, y, 0, 0, lifetime, frames, lifetime);
	}

	public final boolean update(int elapsed) {
		if(!this.alive) {
			return false;
		} else {
			this.age += elapsed;
			// Once age reaches lifetime the sprite stops moving and drawing, and every later
			// update returns false.
			if(this.age >= this.lifetime) {
				this.alive = false;
			} else {
				this.posX += this.velX * elapsed >> 10;
				this.posY += this.velY * elapsed >> 10;
				if(this.mode == 1) {
					// With 4 frames and frameDuration 400, age 250 gives 1000 / 400 = 2, so frame
					// 2.
					this.frame = (byte)(this.age * this.frames.length / this.frameDuration % this.frames.length);
				}
			}

			return this.alive;
		}
	}

	public final void draw(Graphics graphics, int offsetX, int offsetY) {
		if(this.alive) {
			if(this.mode == 0) {
				graphics.setColor(0);
				graphics.fillRect(TileMap.screenX(offsetX, this.posX >> 8), TileMap.screenY(offsetY, this.posY >> 8), 0, 0);
			} else {
				// Anchor 3 is HCENTER | VCENTER, which centres the image on the position after it
				// is converted to whole pixels.
				graphics.drawImage(this.frames[this.frame], TileMap.screenX(offsetX, this.posX >> 8), TileMap.screenY(offsetY, this.posY >> 8), 3);
			}

		}
	}

	public final void applyGravity(int elapsed) {
		this.velY += accel * elapsed >> 10;
	}
}
