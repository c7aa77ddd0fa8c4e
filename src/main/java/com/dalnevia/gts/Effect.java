/*
 * Builds and runs short-lived visual effects at a map position. The constructor stores the
 * position in 8-bit fixed point and creates the particles for the effect type. animate advances
 * every particle and removes the effect from Game.currentEffectList once no particle reports
 * itself active. draw renders the particles with the camera offset. An effect lives only as long
 * as its particles, so a type created with no particles disappears on its first animate call.
 */
package com.dalnevia.gts;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Effect extends Placeable
{


  ///////////////////////////////////////////////////////////////////////////////
  // EFFECT TYPE
  ///////////////////////////////////////////////////////////////////////////////

  static final byte TYPE_IMPACT                         = 0x0;
  static final byte TYPE_FLASH                          = 0x1;
  static final byte TYPE_HOLE                           = 0x2;
  static final byte TYPE_IMPACT_BLOOD                   = 0x3;

  static final byte TYPE_DESTRUCTION                    = 0x4;
  static final byte TYPE_RADIOACTIVE_DESTRUCTION        = 0x5;
  static final byte TYPE_OPEN_BOX                       = 0x6;
  static final byte TYPE_BIG_BLAST                      = 0x7;
  static final byte TYPE_FLAME                          = 0x8;
  static final byte TYPE_SPLASH                         = 0x9;

  static final byte TYPE_FIRE_RIGHT                     = 0xa;
  static final byte TYPE_FIRE_LEFT                      = 0xb;


  ///////////////////////////////////////////////////////////////////////////////
  // PARTICLES
  ///////////////////////////////////////////////////////////////////////////////

  private Vector              particles;


  ///////////////////////////////////////////////////////////////////////////////
  // CONSTRUCTOR
  ///////////////////////////////////////////////////////////////////////////////

  Effect(byte type, Floor zone, int tile, int plane, int x, int y)
  {
    // Init common members (CATEGORY_EFFECT)
    init(CATEGORY_EFFECT, type, zone, tile, plane);
    // Pixel coordinates become 8-bit fixed point, the scale the particles receive; x = 10 gives
    // 2560.
    posX            = x << 8;
    posY            = y << 8;

    Image   imgArray[];

    // Depending on type
    switch (type)
    {
      case TYPE_FLASH              :  particles = new Vector(1); particles.addElement(new Particle(posX, posY, 0, 0, 100, Game.imgFlash)); break;

      case TYPE_IMPACT              :
      case TYPE_IMPACT_BLOOD        :
      // No particles are created for these types (nor for the fire types below), so animate finds
      // nothing active and removes them on its first call.
      case TYPE_HOLE                :  particles = new Vector(0); break;

      case TYPE_DESTRUCTION         :
      case TYPE_RADIOACTIVE_DESTRUCTION :
                                       // All five smoke particles share one image set, chosen by
                                       // type.
                                       particles = new Vector(5); imgArray = (type == TYPE_DESTRUCTION ? Game.imgSmoke : Game.imgRadioactiveSmoke);

                                       // Half a tile in fixed point: 24 << 7 = 3072, which is 12
                                       // pixels.
                                       int   maxRandom = Floor.TILE_SIZE << 7;

                                       // Each of the first four particles is pushed from the
                                       // centre toward a different quadrant (minus/minus,
                                       // minus/plus, plus/minus, plus/plus) by maxRandom less a
                                       // random part drawn by Game.getNextInt(maxRandom). Each
                                       // gets a random duration argument starting at 500.
                                       particles.addElement(new Particle(posX - maxRandom + Game.getNextInt(maxRandom), posY - maxRandom + Game.getNextInt(maxRandom), 0,0, 500 + Game.getNextInt(500), imgArray));
                                       particles.addElement(new Particle(posX - maxRandom + Game.getNextInt(maxRandom), posY + maxRandom - Game.getNextInt(maxRandom), 0,0, 500 + Game.getNextInt(500), imgArray));
                                       particles.addElement(new Particle(posX + maxRandom - Game.getNextInt(maxRandom), posY - maxRandom + Game.getNextInt(maxRandom), 0,0, 500 + Game.getNextInt(500), imgArray));
                                       particles.addElement(new Particle(posX + maxRandom - Game.getNextInt(maxRandom), posY + maxRandom - Game.getNextInt(maxRandom), 0,0, 500 + Game.getNextInt(500), imgArray));

                                       // The fifth particle sits exactly on the centre, so the
                                       // cloud always covers the effect point.
                                       particles.addElement(new Particle(posX, posY, 0,0, 500 + Game.getNextInt(500), imgArray));
                                       break;

      case TYPE_FIRE_RIGHT          :
      case TYPE_FIRE_LEFT           :  particles = new Vector(0); break;

      // The box particle starts higher than the point by 8 pixels plus half the width of the
      // object image at IMAGE_REFS[2][0][0], with that sum shifted into fixed point.
      case TYPE_OPEN_BOX            :  particles = new Vector(1); particles.addElement(new Particle(posX, posY + ((-8 - (Game.imgObject[IMAGE_REFS[2][0][0]].getWidth() >> 1)) << 8), 0,0, 400, Game.imgOpenBox)); break;

      case TYPE_BIG_BLAST           :  particles = new Vector(1); particles.addElement(new Particle(posX, posY, 0,0, 300 + Game.getNextInt(200), Game.imgBlast)); break;


      case TYPE_FLAME               :  particles = new Vector(1); particles.addElement(new Particle(posX, posY, 0,0, 1500 + Game.getNextInt(1500), Game.imgFlame, 300)); break;

      case TYPE_SPLASH              :  particles = new Vector(1); particles.addElement(new Particle(posX, posY, 0,0, 200, Game.imgSplashed)); break;



      default: break;
    }
  }


  ///////////////////////////////////////////////////////////////////////////////
  // ANIMATE
  ///////////////////////////////////////////////////////////////////////////////

  void animate(int deltaTime)
  {
    // Each particle's simulate result is OR-ed in with the non-short-circuit |=, so every particle
    // is still simulated after one reports active. If none does, including when the list is empty,
    // the effect removes itself from Game.currentEffectList.
    boolean effectIsActive          = false;

    // Update all particles animations (is the effect ended ?)
    for (int i = 0; i < particles.size(); i++)
    {
      // Add gravity to particles for flames
      if ((type == TYPE_FIRE_RIGHT) || (type == TYPE_FIRE_LEFT))
      {
        ((Particle) particles.elementAt(i)).addGravity(deltaTime);
      }

      // Simulate
      effectIsActive                |= ((Particle) particles.elementAt(i)).simulate(deltaTime);
    }

    // No more active particles, kill it !
    if (!effectIsActive) Game.removeElement(Game.currentEffectList, this);
  }


  ///////////////////////////////////////////////////////////////////////////////
  // DRAW
  ///////////////////////////////////////////////////////////////////////////////

  void draw(Graphics g, int cameraX, int cameraY)
  {
    // Draw all particles
    for (int i = 0; i < particles.size(); i++)
    {
      ((Particle) particles.elementAt(i)).draw(g, cameraX, cameraY);
    }
  }

}
