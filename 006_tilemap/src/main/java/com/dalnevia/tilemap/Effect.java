/*
 * Builds a short-lived visual effect as a list of Sprite parts, where the type byte sets how many
 * parts there are and where they sit. It also sets their lifetime and frame set. Positions stay in
 * 8-bit fixed point and go to each Sprite unchanged. update advances every part and removes the
 * effect from Game.effects once no part reports itself alive, and render just has each part draw
 * itself.
 */
package com.dalnevia.tilemap;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Effect extends Entity {
	private Vector parts;

	Effect(byte type, TileMap map, int tileX, int tileY, int px, int py) {
		this.init((byte)6, type, map, tileX, tileY);
		// positions are kept in 8-bit fixed point
		this.x = px << 8;
		this.y = py << 8;
		// Types 0, 2, 3, 10 and 11 start with no parts, and only this constructor adds any, so
		// their first update finds nothing alive and removes the effect.
		switch(type) {
		case 0:
		case 3:
			this.parts = new Vector(0);
			break;
		case 1:
			this.parts = new Vector(1);
			this.parts.addElement(new Sprite(this.x, this.y, 0, 0, 100, Game.burstFrames));
			break;
		case 2:
			this.parts = new Vector(0);
			break;
		case 4:
		case 5:
			this.parts = new Vector(5);
			Image[] frames = type == 4 ? Game.scatterFrames : Game.altScatterFrames;
			// half a tile in fixed point
			int spread = TileMap.tileSize << 7;
			// The first four sprites start half a tile out toward one corner each, and
			// Game.random(spread) moves them back toward the centre; the fifth sits at the centre.
			// Each lifetime is 500 plus Game.random(500).
			this.parts.addElement(new Sprite(this.x - spread + Game.random(spread), this.y - spread + Game.random(spread), 0, 0, 500 + Game.random(500), frames));
			this.parts.addElement(new Sprite(this.x - spread + Game.random(spread), this.y + spread - Game.random(spread), 0, 0, 500 + Game.random(500), frames));
			this.parts.addElement(new Sprite(this.x + spread - Game.random(spread), this.y - spread + Game.random(spread), 0, 0, 500 + Game.random(500), frames));
			this.parts.addElement(new Sprite(this.x + spread - Game.random(spread), this.y + spread - Game.random(spread), 0, 0, 500 + Game.random(500), frames));
			this.parts.addElement(new Sprite(this.x, this.y, 0, 0, 500 + Game.random(500), frames));
			break;
		case 6:
			this.parts = new Vector(1);
			// Shifting binds looser than subtraction, so the whole pixel offset is shifted. An
			// image 16 pixels wide gives -8 - 8 = -16 pixels, or -4096 in fixed point, which
			// places the sprite above the point.
			this.parts.addElement(new Sprite(this.x, this.y + (-8 - (Game.entityImages[this.frameData[2][0][0]].getWidth() >> 1) << 8), 0, 0, 400, Game.overheadFrames));
			break;
		case 7:
			this.parts = new Vector(1);
			this.parts.addElement(new Sprite(this.x, this.y, 0, 0, 300 + Game.random(200), Game.flashFrames));
			break;
		case 8:
			this.parts = new Vector(1);
			// A frame duration of 300 against a lifetime of 1500 to 3000 makes the frames loop
			// several times.
			this.parts.addElement(new Sprite(this.x, this.y, 0, 0, 1500 + Game.random(1500), Game.loopFrames, 300));
			break;
		case 9:
			this.parts = new Vector(1);
			this.parts.addElement(new Sprite(this.x, this.y, 0, 0, 200, Game.shortFrames));
			break;
		case 10:
		case 11:
			this.parts = new Vector(0);
		}

	}

	final void update(int elapsed) {
		boolean anyAlive = false;

		for(int index = 0; index < this.parts.size(); ++index) {
			if(this.subType == 10 || this.subType == 11) {
				((Sprite)this.parts.elementAt(index)).applyGravity(elapsed);
			}

			// Using |= rather than || means update runs on every part, even after one has already
			// reported alive.
			anyAlive |= ((Sprite)this.parts.elementAt(index)).update(elapsed);
		}

		if(!anyAlive) {
			Game.removeEntity(Game.effects, this);
		}

	}

	final void render(Graphics graphics, int offsetX, int offsetY) {
		for(int index = 0; index < this.parts.size(); ++index) {
			((Sprite)this.parts.elementAt(index)).draw(graphics, offsetX, offsetY);
		}

	}
}
