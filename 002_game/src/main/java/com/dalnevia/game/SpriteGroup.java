/*
 * Spawns a short-lived cluster of particles at a map position, chosen by a type code, and keeps it
 * alive as an actor until its particles expire. The constructor fills the particle list once.
 * update advances each particle, adding gravity for types 10 and 11, and removes the group through
 * GameState when none reports itself alive. render draws the particles in insertion order.
 */
package com.dalnevia.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteGroup extends Actor {
	
	/**
	 * Only the constructor fills this list. A type outside 0 to 12 leaves it null.
	 */
	private Vector sprites;
	
	SpriteGroup( byte type, Engine engine, int spawnSector, int layer, int spawnX, int spawnY ) {
		
		init( (byte) 6, type, engine, spawnSector, layer );
		
		// Positions carry 8 fractional bits, so spawn pixel coordinates are shifted left by 8.
		x = spawnX << 8;
		y = spawnY << 8;
		
		switch ( type ) {
		case 0:
		case 3:
			sprites = new Vector( 8 );
			for ( int i = 0; i < 8; ++i ) {
				// grey shade on top of a 0x444444 base
				final int shade = GameState.random( 68 );
				// Equal red, green and blue give a grey. For shade 0x20 the colour is 0x202020 +
				// 0x444444 = 0x646464.
				final int color = ( shade << 16 )
								 + ( shade << 8 )
								 + shade + 0x444444;
				
				// Subtraction binds tighter than <<, so each velocity is (random - 80) << 8. This
				// centres it around zero in the same fixed-point scale as x and y.
				sprites.addElement( new Particle( x, y, GameState.random( 160 ) - 80 << 8, GameState.random( 160 ) - 80 << 8, 200 + GameState.random( 100 ), color, 2 ) );
			}
		break;
		
		case 1:
			sprites = new Vector( 1 );
			sprites.addElement( new Particle( x, y, 0, 0, 100, GameState.dustColor ) );
		break;
		
		case 2:
			sprites = new Vector( 1 );
			
			final int impactShade = GameState.random( 34 );
			final int impactColor = ( impactShade << 16 )
							 + ( impactShade << 8 )
							 + impactShade;
			sprites.addElement( new Particle( x, y, 0, 0, 10000, impactColor, 2 ) );
		break;
		
		case 4:
		case 5:
			sprites = new Vector( 21 );
			for ( int i = 0; i < 16; ++i ) {
				final int color;
				if ( type == 4 ) {
					final int shade = GameState.random( 68 );
					color = ( shade << 16 ) + ( shade << 8 ) + shade;
				} else {
					// Only the green channel varies. A random value of 0x10 gives 0x009000.
					color = ( GameState.random( 128 ) << 8 ) + 0x008000;
				}
				
				sprites.addElement( new Particle( x, y, GameState.random( 160 ) - 80 << 8, GameState.random( 160 ) - 80 << 8, 300 + GameState.random( 300 ), color, GameState.random( 3 ) + 2 ) );
			}			
			final Image[] smokeImages = type == 4 ? GameState.smokeImages : GameState.dustImages;

			// This is half a tile in fixed point. With a tile size of 16 it is 2048, or 8 pixels,
			// and each of the four puffs below is pushed toward a different corner of that square.
			int offs = Engine.tileSize << 7;
			sprites.addElement( new Particle( x - offs + GameState.random( offs ), y - offs + GameState.random( offs ), 0, 0, 500 + GameState.random( 500 ), smokeImages ) );
			sprites.addElement( new Particle( x - offs + GameState.random( offs ), y + offs - GameState.random( offs ), 0, 0, 500 + GameState.random( 500 ), smokeImages ) );
			sprites.addElement( new Particle( x + offs - GameState.random( offs ), y - offs + GameState.random( offs ), 0, 0, 500 + GameState.random( 500 ), smokeImages ) );
			sprites.addElement( new Particle( x + offs - GameState.random( offs ), y + offs - GameState.random( offs ), 0, 0, 500 + GameState.random( 500 ), smokeImages ) );

			sprites.addElement( new Particle( x, y, 0, 0, 500 + GameState.random( 500 ), smokeImages ) );
		break;
		
		case 6:
			sprites = new Vector( 1 );
			// Lifts the flame by 12 plus half a digit image's width above the spawn point, shifted
			// into fixed point.
			sprites.addElement( new Particle( x, y + ( ( -12 - ( GameState.digitImages[ animation[ 2 ][ 0 ][ 0 ] ].getWidth() >> 1 ) ) << 8 ), 0, 0, 400, GameState.flameImage ) );
		break;
		
		case 7:
			sprites = new Vector( 13 );
			sprites.addElement( new Particle( x, y, 0, 0, 300 + GameState.random( 200 ), GameState.sparkImage ) );
			for ( int i = 0; i < 12; ++i ) {
				// Red and green stay full while blue starts at 0x80. A random value of 0x20 gives
				// 0xffffa0.
				final int color = GameState.random( 128 ) + 0xffff80;
				sprites.addElement( new Particle( x, y, GameState.random( 240 ) - 120 << 8, GameState.random( 240 ) - 120 << 8, 500 + GameState.random( 500 ), color, GameState.random( 3 ) + 2 ) );
			}
		break;
		
		case 8:
			sprites = new Vector( 1 );
			sprites.addElement( new Particle( x, y, 0, 0, 1500 + GameState.random( 1500 ), GameState.ringImage, 300 ) );
		break;
		
		case 9:
			sprites = new Vector( 1 );
			sprites.addElement( new Particle( x, y, 0, 0, 200, GameState.starImage ) );
		break;
		
		case 10:
		case 11:
			sprites = new Vector( 16 );
			for ( int i = 0; i < 16; ++i ) {
				// Orange with a random green boost. A random value of 0x40 gives 0xffc000.
				final int color = 0xff8000 + ( GameState.random( 128 ) << 8 );
				// type 11 throws the particles to the left, type 10 to the right
				sprites.addElement( new Particle( x, y, ( type == 11 ? -1 : 1 ) * ( 80 + GameState.random( 80 ) ) << 8, GameState.random( 80 ) - 80 << 8, 200 + GameState.random( 200 ), color, 1 + GameState.random( 2 ) ) );
			}
		break;
		
		case 12:
			sprites = new Vector( 1 );
			// -6144 is -24 << 8, a fixed vertical velocity of -24 whole units.
			sprites.addElement( new Particle( x, y, 0, -6144, 1000, GameState.shardImage, 250 ) );
		break;
		}
	}
	
	final void update( int delta ) {
	
		boolean someParticlesAreStillLeft = false;
		
		for ( int i = 0; i < this.sprites.size(); ++i ) {
			if ( type == 10 || type == 11 )
				( ( Particle ) this.sprites.elementAt( i ) ).applyGravity( delta );
				
			// The non-short-circuit |= updates every particle each frame, even after a live one
			// has been found.
			someParticlesAreStillLeft |= ( ( Particle ) this.sprites.elementAt( i ) ).update( delta );
		}
		
		// Once no particle reports itself alive, the group removes itself from the game.
		if ( !someParticlesAreStillLeft ) 
			GameState.remove( GameState.removeCode, this );
	}

	final void render( Graphics g, int offsetX, int offsetY ) {
		for ( int i = 0; i < this.sprites.size(); ++i )
			( ( Particle ) this.sprites.elementAt( i ) ).draw( g, offsetX, offsetY );
	}
}
