/*
 * Simulates and draws short-lived particles, either filled squares or animated image sequences,
 * with positions kept in 8-bit fixed point. Each frame the owner calls simulate, optionally
 * addGravity, then draw with the view offset. Once life reaches deathTime, simulate returns false
 * and draw does nothing.
 */
package com.dalnevia.gts;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Particle {

    private static int GRAVITY = 187 * 256;
    private static int MULTIPLIER = 3;

    public static final byte TYPE_SOFTWARE = 0;
    public static final byte TYPE_IMAGE = 1;

    private int color;
    private int size;
    private byte animIndex;
    private int animTime;
    private Image[] img;

    byte type;
    private int posX, posY;
    private int dx, dy;
    private int life;
    private int deathTime;
    boolean isAlive = true;

    public Particle(final int x, final int y, final int dx, final int dy, final int deathTime, final int color, final int size) {
		type = TYPE_SOFTWARE;
        posX = x;
        posY = y;
        // Initial velocities are scaled to three quarters: times MULTIPLIER 3, then shifted right
        // by 2.
        this.dx = dx * MULTIPLIER >> 2;
        this.dy = dy * MULTIPLIER >> 2;
        this.deathTime = deathTime;
        this.color = color;
        this.size = size;
    }

    public Particle(final int x, final int y, final int dx, final int dy, final int deathTime, final Image[] img, final int animTime) {
		type = TYPE_IMAGE;
        posX = x;
        posY = y;
        this.dx = dx * MULTIPLIER >> 2;
        this.dy = dy * MULTIPLIER >> 2;
        this.deathTime = deathTime;
        this.img = img;
        this.animTime = animTime;
    }

    public Particle(final int x, final int y, final int dx, final int dy, final int deathTime, final Image[] img) {
        // Uses the lifetime as the animation period, so the frames play once over the particle's
        // life.
        this(x, y, dx, dy, deathTime, img, deathTime);
    }

    public boolean simulate(final int timeDelta) {
        if (!isAlive) {
            return false;
        }

        life += timeDelta;

        if (life >= deathTime) {
            isAlive = false;
        } else {
            // Velocity is applied per 1024 units of timeDelta, and positions keep 8 fractional
            // bits.
            posX += dx * timeDelta >> 10;
            posY += dy * timeDelta >> 10;
			if (type == TYPE_IMAGE) {
				// Cycles through the frames once per animTime; with 4 frames, animTime 400 and
				// life 250, the index is 1000/400 = 2.
				animIndex = (byte) (((life * img.length) / animTime) % img.length);
			}
		}
        return isAlive;
    }

    public void draw(final Graphics g, final int x, final int y) {
        if (!isAlive) {
            return;
        }

        if (type == TYPE_SOFTWARE) {
            g.setColor(color);
            // Each square is centered on the particle's position.
            g.fillRect(Floor.getScreenX(x, posX >> 8) - (size >> 1), Floor.getScreenY(y, posY >> 8) - (size >> 1), size, size);
        } else {
			g.drawImage(img[animIndex], Floor.getScreenX(x, posX >> 8), Floor.getScreenY(y, posY >> 8), Graphics.VCENTER | Graphics.HCENTER);
		}
    }

    public void addGravity(final int timeDelta) {
        // simulate never calls this, so the owner decides which particles are pulled by gravity.
        dy += (GRAVITY * timeDelta) >> 10;
    }
}
