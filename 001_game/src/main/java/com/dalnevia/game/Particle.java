/*
 * Moves and draws one particle in fixed point: positions are in 1/256 pixel, advance adds velocity
 * times elapsed ms over 1024, and draw passes position >> 8 with the camera to TileMap. Type 0 is
 * a filled square, type 1 cycles image frames. The step that reaches lifetime kills the particle
 * without moving it.
 */
package com.dalnevia.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Particle {
    private int posX;
    private int posY;
    private int velX;
    private int velY;
    private byte type;
    private int lifetime;
    private int age;
    private boolean alive = true;
    private int color;
    private int size;
    private int frameDuration;
    private Image[] frames;
    private byte frameIndex;
    private static int accelScale = 32000;
    private static int fixedScale = 2;

    public Particle(int x, int y, int vx, int vy, int lifetime, int color, int size) {
        this.type = 0;
        this.posX = x;
        this.posY = y;
        // With fixedScale 2, vx * 2 >> 2 stores half the given velocity: vx 100 becomes 50.
        this.velX = vx * fixedScale >> 2;
        this.velY = vy * fixedScale >> 2;
        this.lifetime = lifetime;
        this.color = color;
        this.size = size;
    }

    public Particle(int x, int y, int vx, int vy, int lifetime, Image[] frames, int frameDuration) {
        this.type = 1;
        this.posX = x;
        this.posY = y;
        this.velX = vx * fixedScale >> 2;
        this.velY = vy * fixedScale >> 2;
        this.lifetime = lifetime;
        this.frames = frames;
        this.frameDuration = frameDuration;
    }

    public Particle(int x, int y, int vx, int vy, int lifetime, Image[] frames) {
        // Using lifetime as frameDuration plays the frames once over the particle's life.
        this(x, y, vx, vy, lifetime, frames, lifetime);
    }

    public final boolean advance(int delta) {
        if (!alive) {
            return false;
        }
        
        age += delta;
        if (age >= lifetime) {
            alive = false;
        } else {
            posX += velX * delta >> 10;
            posY += velY * delta >> 10;
            if (type == 1) {
                // With 4 frames and frameDuration 400, age 250 gives 1000 / 400 = 2, frame 2; age
                // 450 gives 4, wrapping to frame 0.
                frameIndex = (byte)(age * frames.length / frameDuration % frames.length);
            }
        }
        return alive;
    }

    public final void draw(Graphics g, int cameraX, int cameraY) {
        if (!alive) {
            return;
        }
        
        if (type == 0) {
            g.setColor(color);
            g.fillRect(TileMap.toScreenX(cameraX, posX >> 8) - (size >> 1), 
                      TileMap.toScreenY(cameraY, posY >> 8) - (size >> 1), 
                      size, size);
        } else {
            g.drawImage(frames[frameIndex], 
                       TileMap.toScreenX(cameraX, posX >> 8), 
                       TileMap.toScreenY(cameraY, posY >> 8), 
                       3);
        }
    }

    public final void applyGravity(int delta) {
        // Adds 32000 * delta / 1024 to the downward velocity: 625 for a 20 ms step.
        velY += accelScale * delta >> 10;
    }
}
