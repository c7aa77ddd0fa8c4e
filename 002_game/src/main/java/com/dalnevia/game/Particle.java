/*
 * A moving particle in fixed point: position is in 1/256 pixel and moves by velocity times dt over
 * 1024 on each update until age reaches lifetime. Kind 0 draws a filled square, kind 1 cycles
 * image frames centred on the point, both placed through the Engine camera mapping.
 */
package com.dalnevia.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Particle {
	private static int gravity = 64000;
	private static int scale = 4;
	private int color;
	private int size;
	private byte frameIndex;
	private int frameDuration;
	private Image[] frames;
	private byte kind = 0;
	private int x;
	private int y;
	private int vx;
	private int vy;
	private int age;
	private int lifetime;
	private boolean alive = true;

	public Particle(int posX, int posY, int velX, int velY, int lifetime,
			int color, int size) {
		this.x = posX;
		this.y = posY;
		// With scale 4, scale >> 2 is 1, so velocity is kept unchanged.
		this.vx = velX * scale >> 2;
		this.vy = velY * scale >> 2;
		this.lifetime = lifetime;
		this.color = color;
		this.size = size;
	}

	public Particle(int posX, int posY, int velX, int velY, int lifetime,
			Image[] frames, int frameDuration) {
		this.kind = 1;
		this.x = posX;
		this.y = posY;
		this.vx = velX * scale >> 2;
		this.vy = velY * scale >> 2;
		this.lifetime = lifetime;
		this.frames = frames;
		this.frameDuration = frameDuration;
	}

	public Particle(int posX, int posY, int velX, int velY, int lifetime,
			Image[] frames) {
		// Velocity is ignored and frameDuration equals lifetime, so the frames play once over the
		// particle's life.
		this(posX, posY, 0, 0, lifetime, frames, lifetime);
	}

	public final boolean update(int dt) {
		if (!this.alive) {
			return false;
		}
		this.age += dt;
		if (this.age >= this.lifetime) {
			this.alive = false;
		} else {
			this.x += this.vx * dt >> 10;
			this.y += this.vy * dt >> 10;
			if (this.kind == 1) {
				// Frame is age * count / frameDuration, wrapped: 4 frames, duration 400, age 250
				// gives 2.
				this.frameIndex = (byte) (this.age * this.frames.length / this.frameDuration % this.frames.length);
			}
		}
		return this.alive;
	}

	public final void draw(Graphics g, int cameraX, int cameraY) {
		if (!this.alive) {
			return;
		}
		if (this.kind == 0) {
			g.setColor(this.color);
			g.fillRect(Engine.screenX(cameraX, this.x >> 8) - (this.size >> 1),
					Engine.screenY(cameraY, this.y >> 8) - (this.size >> 1),
					this.size, this.size);
		} else {
			g.drawImage(this.frames[this.frameIndex],
					Engine.screenX(cameraX, this.x >> 8),
					Engine.screenY(cameraY, this.y >> 8), 3);
		}
	}

	public final void applyGravity(int dt) {
		// With gravity 64000 and dt 16, vy grows by 1000.
		this.vy += gravity * dt >> 10;
	}
}
