package com.dalnevia.png;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * kind 0 is a coloured square and kind 1 is an animated image. Positions are fixed point with 8
 * fractional bits.
 */
final class Particle {
	private static int scale = 2;
	private int color;
	private int size;
	private byte frameIndex;
	private int duration;
	private Image[] frames;
	private byte kind;
	private int x;
	private int y;
	private int velocityX;
	private int velocityY;
	private int age;
	private int life;
	boolean alive = true;

	public Particle(final int node, final int y, final int vx, final int vy, final int life, final int color, final int level) {
		this.kind = 0;
		this.x = node;
		this.y = y;
		// Velocity is scaled by scale/4, so with scale 2 a vx of 40 becomes 20.
		this.velocityX = vx * scale >> 2;
		this.velocityY = vy * scale >> 2;
		this.life = life;
		this.color = color;
		this.size = 2;
	}
	
	private Particle(final int node, final int y, final int vx, final int v_y, final int life, final Image[] frames, final int duration) {
		this.kind = 1;
		this.x = node;
		this.y = y;
		this.velocityX = vx * scale >> 2;
		this.velocityY = v_y* scale >> 2;
		this.life = life;
		this.frames = frames;
		this.duration = duration;
	}
	
	public Particle(final int node, final int y, final int o, final int level, final int life, final Image[] images) {
		// duration equals life, so the animation runs once over the particle's lifetime.
		this(node, y, 0, 0, life, images, life);
	}

	public final boolean update(final int dt) {
		if (!this.alive) {
			return false;
		}
		this.age += dt;
		if (this.age >= this.life) {
			this.alive = false;
		} else {
			// velocity * dt is divided by 1024. For example, velocity 512 over 20 ms moves 10
			// units, which is 10/256 of a pixel.
			this.x += this.velocityX * dt >> 10;
			this.y += this.velocityY * dt >> 10;
			if (this.kind == 1) {
				// With 4 frames, duration 400 and age 250, the frame is 1000/400 = 2.
				this.frameIndex = (byte)(this.age * this.frames.length / this.duration % this.frames.length);
			}
		}
		return this.alive;
	}

	public final void draw(final Graphics g) {
		if (!this.alive) {
			return;
		}
		if (this.kind == 0) {
			  g.setColor(this.color);
			  g.fillRect(Game.toScreenX(this.x >> 8) - (this.size >> 1), Game.toScreenY(this.y >> 8) - (this.size >> 1), this.size, this.size);
			  return;
		      }
			  // Anchor 3 centres the image on the point.
			  g.drawImage(this.frames[this.frameIndex], Game.toScreenX(this.x >> 8), Game.toScreenY(this.y >> 8), 3);
	}
}
