/*
 * Builds one short-lived visual effect from particles chosen by the effect type, then moves and
 * draws those particles each frame. The constructor places the effect at the given pixel position
 * in fixed point with 8 fractional bits. It fills a Vector with Particle objects whose velocity,
 * lifetime, colour, size or image depend on the type. update advances every particle, applying
 * gravity first for types 10 and 11, and removes the effect from GameEngine.effects once no
 * particle reports itself alive. render draws every particle with the given screen offsets.
 */
package com.dalnevia.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ParticleEffect extends Sprite {
    private Vector particles;

    ParticleEffect(byte effectType, TileMap map, int col, int row, int x, int y) {
        this.setup((byte)6, effectType, map, col, row);
        // Positions are kept as 8.8 fixed point, so a pixel value x becomes x * 256; the particle
        // velocities below are shifted to the same scale.
        this.posX = x << 8;
        this.posY = y << 8;
        int shade;
        int color;
        switch(effectType) {
            case 0:
            case 3:
                this.particles = new Vector(8);

                for(int i = 0; i < 8; ++i) {
                    shade = GameEngine.random(68);
                    // The same shade goes into the red, green and blue bytes, giving a gray;
                    // 4473924 has 68 in each of those three bytes, so adding it raises every
                    // channel by the same amount.
                    int gray = (shade << 16) + (shade << 8) + shade;
                    this.particles.addElement(new Particle(this.posX, this.posY, (-80 + GameEngine.random(160)) << 8, (-80 + GameEngine.random(160)) << 8, 200 + GameEngine.random(100), gray + 4473924, 2));
                }

                return;
            case 1:
                this.particles = new Vector(1);
                this.particles.addElement(new Particle(this.posX, this.posY, 0, 0, 100, GameEngine.baseColor));
                return;
            case 2:
                this.particles = new Vector(1);
                shade = GameEngine.random(34);
                color = shade << 16 | shade << 8 | shade;
                this.particles.addElement(new Particle(this.posX, this.posY, 0, 0, 10000, color, 2));
                return;
            case 4:
            case 5:
                // Capacity 21 is the 16 coloured particles from the loop plus the five image
                // particles added after it.
                this.particles = new Vector(21);

                for(int i = 0; i < 16; ++i) {
                    if (effectType == 4) {
                        shade = GameEngine.random(68);
                        color = shade << 16 | shade << 8 | shade;
                    } else {
                        // For type 5 only the green byte varies, starting at 128, while red and
                        // blue stay zero.
                        color = 32768 + (GameEngine.random(128) << 8);
                    }

                    this.particles.addElement(new Particle(this.posX, this.posY, (-80 + GameEngine.random(160)) << 8, (-80 + GameEngine.random(160)) << 8, 300 + GameEngine.random(300), color, 2 + GameEngine.random(3)));
                }

                Image[] frames;
                if (effectType == 4) {
                    frames = GameEngine.smokeFrames;
                } else {
                    frames = GameEngine.altFrames;
                }

                // TILE_SIZE << 7 is half a tile in fixed point: with TILE_SIZE 16 it is 2048,
                // which is 8 pixels.
                int spread = TileMap.TILE_SIZE << 7;
                // These four particles are each placed within half a tile of the centre, one
                // toward each corner, and the fifth one sits exactly on the centre.
                this.particles.addElement(new Particle(this.posX - spread + GameEngine.random(spread), this.posY - spread + GameEngine.random(spread), 0, 0, 500 + GameEngine.random(500), frames));
                this.particles.addElement(new Particle(this.posX - spread + GameEngine.random(spread), this.posY + spread - GameEngine.random(spread), 0, 0, 500 + GameEngine.random(500), frames));
                this.particles.addElement(new Particle(this.posX + spread - GameEngine.random(spread), this.posY - spread + GameEngine.random(spread), 0, 0, 500 + GameEngine.random(500), frames));
                this.particles.addElement(new Particle(this.posX + spread - GameEngine.random(spread), this.posY + spread - GameEngine.random(spread), 0, 0, 500 + GameEngine.random(500), frames));
                this.particles.addElement(new Particle(this.posX, this.posY, 0, 0, 500 + GameEngine.random(500), frames));
                return;
            case 6:
                this.particles = new Vector(1);
                // Shift binds after the subtraction, so the image is raised by 6 pixels plus half
                // the width of the looked-up frame image, and only then converted to fixed point.
                this.particles.addElement(new Particle(this.posX, this.posY + (-6 - (GameEngine.frameImages[frameLookup[2][0][0]].getWidth() >> 1) << 8), 0, 0, 400, GameEngine.flashImage));
                return;
            case 7:
                this.particles = new Vector(13);
                this.particles.addElement(new Particle(this.posX, this.posY, 0, 0, 300 + GameEngine.random(200), GameEngine.burstImage));

                for(int i = 0; i < 12; ++i) {
                    color = 16777088 + GameEngine.random(128);
                    this.particles.addElement(new Particle(this.posX, this.posY, (-120 + GameEngine.random(240)) << 8, (-120 + GameEngine.random(240)) << 8, 500 + GameEngine.random(500), color, 2 + GameEngine.random(3)));
                }

                return;
            case 8:
                this.particles = new Vector(1);
                this.particles.addElement(new Particle(this.posX, this.posY, 0, 0, 1500 + GameEngine.random(1500), GameEngine.ringImage, 300));
                return;
            case 9:
                this.particles = new Vector(1);
                this.particles.addElement(new Particle(this.posX, this.posY, 0, 0, 200, GameEngine.dotImage));
                return;
            case 10:
            case 11:
                this.particles = new Vector(16);

                for(int i = 0; i < 16; ++i) {
                    color = 16744448 + (GameEngine.random(128) << 8);
                    // Multiplication runs before the shift, so the sign chosen by the type is
                    // applied to the whole speed: type 11 sends particles left and type 10 sends
                    // them right.
                    this.particles.addElement(new Particle(this.posX, this.posY, (effectType == 11? -1 : 1) * (80 + GameEngine.random(80)) << 8, (-80 + GameEngine.random(80)) << 8, 200 + GameEngine.random(200), color, 1 + GameEngine.random(2)));
                }
        }

    }

    final void update(int delta) {
        boolean alive = false;

        for(int i = 0; i < this.particles.size(); ++i) {
            if (this.kind == 10 || this.kind == 11) {
                ((Particle)this.particles.elementAt(i)).applyGravity(delta);
            }

            // The OR keeps the loop going over every particle, so each one advances every frame,
            // and the effect stays alive while at least one advance returns true.
            alive |= ((Particle)this.particles.elementAt(i)).advance(delta);
        }

        if (!alive) {
            GameEngine.removeSprite(GameEngine.effects, this);
        }

    }

    final void render(Graphics graphics, int offsetX, int offsetY) {
        for(int i = 0; i < this.particles.size(); ++i) {
            ((Particle)this.particles.elementAt(i)).draw(graphics, offsetX, offsetY);
        }

    }
}
