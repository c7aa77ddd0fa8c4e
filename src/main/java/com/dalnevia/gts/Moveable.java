/*
 * Runs patrol and collision logic for moving cameras and lasers. Each frame, simulate runs a
 * waypoint-driven AI, moves the object in 8-bit fixed point along its tile row or between action
 * planes, then handles contact with the player. Patrol state is packed into the inherited value
 * int: plane, waypoint index, target tile, AI step and a timer. initWayPointValue and initAIValue
 * write it, and processAI reads it back. Callers request motion through move or changePlane before
 * simulate, which clears the move flags afterwards.
 */
package com.dalnevia.gts;

class Moveable extends Placeable {

	/**
	 * Speeds in 8-bit fixed-point pixels, multiplied by timeDelta and shifted right by 10, indexed
	 * by type. The three camera and three laser types share the same slow, medium and fast values.
	 */
	final static int[] SPEED = { 256 * 26, 256 * 49, 75 * 256, 256 * 26, 256 * 49, 75 * 256 };
	/**
	 * Indexed by bits 4-5 of a waypoint byte and compared against the packed timer in
	 * incrementTime.
	 */
	final static int[] WAYPOINT_WAIT_TIMES = { 0, 1000, 2500, 4000 };

	final static int SHOT_TILE_NB = 5;
	final static int AI_SIGHT_TILE_NB = 5;
	final static int AI_EAR_TILE_NB = 6;

	final static int AI_RELOAD_TIME = 1000;
	final static int AI_SEARCH_TIME = 4000;
	final static int AI_LOOK_TIME = 2000;
	final static int AI_SURPRISED_TIME = 500;
	static boolean processAI = true;

	final static byte TYPE_CAMERA_SLOW = 0;
	final static byte TYPE_CAMERA_MEDIUM = 1;
	final static byte TYPE_CAMERA_FAST = 2;
	final static byte TYPE_LASER_SLOW = 3;
	final static byte TYPE_LASER_MEDIUM = 4;
	final static byte TYPE_LASER_FAST = 5;

	final static byte AI_STEP_WAYPOINT_MOVE = 0;
	final static byte AI_STEP_WAYPOINT_WAIT = 1;
	final static byte AI_STEP_SEARCH = 2;
	final static byte AI_STEP_ALERT = 3;
	final static byte AI_STEP_WAYPOINT_BACK = 4;
	final static byte AI_STEP_LOOK = 5;
	final static byte AI_STEP_SURPRISED = 6;

	static int AISight = AI_SIGHT_TILE_NB;

	final static byte MAX_ID = 0;
	final static byte AGENT99_ID = 1;
	final static byte FIRST_CUSTOM_ID = 2;

	/**
	 * Next ID handed out by the no-arg constructor; it starts after the values named by MAX_ID and
	 * AGENT99_ID.
	 */
	static byte currentID = FIRST_CUSTOM_ID;

	byte ID;
	/**
	 * Each byte holds four fields: bit 7 requests a plane change, bit 6 picks the direction (clear
	 * is +1, set is -1), bits 4-5 index WAYPOINT_WAIT_TIMES, and the low nibble is a tile
	 * distance.
	 */
	byte[] wayPoints;

	byte lookingDir;
	byte movingDir;
	byte planeDir;

	boolean isMoving;
	boolean isChangingPlane;
	boolean isFlying;
	int nextPlaneIndex;

	byte nextAIStep = -1;

	Moveable() {
		ID = currentID;
		System.out.println("CREATE MOVEABLE WITH ID : " + ID);
		currentID++;
	}

	/**
	 * Copies without taking a new ID, and the waypoints go into a fresh array. value keeps only
	 * bit 30, so waypoint index, target tile, AI step and timer all start at zero.
	 */
	Moveable(final Moveable moveable) {
		init(moveable.category, moveable.type, moveable.floor, moveable.tile, moveable.plane);
		ID = moveable.ID;
		value = 0x40000000;

		if (moveable.wayPoints != null) {
			wayPoints = new byte[moveable.wayPoints.length];
			System.arraycopy(moveable.wayPoints, 0, wayPoints, 0, moveable.wayPoints.length);
		}
	}

	Moveable(final byte type, final Floor floor, final int tile, final int plane) {
		this();
		init(CATEGORY_MOVEABLE, type, floor, tile, plane);
		posY = Floor.getCharacterPosY(plane) << 8;

		// Lasers get a random color stored in animTimer as RGB, with full red and equal green and
		// blue.
		switch ((category << 8) | type) {
		case (CATEGORY_MOVEABLE << 8) | TYPE_LASER_SLOW: // Laser
		case (CATEGORY_MOVEABLE << 8) | TYPE_LASER_MEDIUM:
		case (CATEGORY_MOVEABLE << 8) | TYPE_LASER_FAST:
			final int color = Game.getNextInt(170);
			animTimer = 0xff << 16 | (color << 8) | color;
			break;
		default:
			break;
		}
	}

	/**
	 * isMoving is set even during a plane change, but the direction only updates otherwise;
	 * simulate ignores horizontal motion while isChangingPlane.
	 */
	void move(final int sens, final boolean updateLook) {
		isMoving = true;
		if (isChangingPlane) {
			return;
		}
		movingDir = lookingDir = Game.sign(sens, true);
	}

	/**
	 * Returns false and leaves a change already in progress untouched; plane and planeDir settle
	 * in simulate.
	 */
	boolean changePlane(final int sens, final boolean checkCollisions) {
		if (!isChangingPlane) {
			nextPlaneIndex = plane + sens;
			isChangingPlane = true;
			planeDir = (byte) sens;
			return true;
		}
		return false;
	}

	void simulate(final int timeDelta) {

		final int oldPosX = posX;

		if (processAI) {
			processAI(timeDelta);
		}

		if (isChangingPlane) {
			final int nextPlanePos = Floor.getCharacterPosY(nextPlaneIndex) << 8;
			// Steps toward the target plane by at most this frame's distance, so posY never
			// overshoots; for example, 300 units away with a step of 500 moves exactly 300.
			posY += Game.sign(nextPlanePos - posY, false) * Math.min(Math.abs(nextPlanePos - posY), Math.abs(SPEED[type] * timeDelta >> 10));

			// Comparing whole pixels ends the change once only a fractional remainder is left,
			// then snaps to the exact target.
			if (posY >> 8 == nextPlanePos >> 8) {
				posY = nextPlanePos;
				isChangingPlane = false;
				planeDir = 0;
			}
			plane = (byte) floor.getTileY(posY >> 8);
		} else if (isMoving) {
			posX += movingDir * (SPEED[type] * timeDelta >> 10);
		}

		tile = (byte) floor.getTileX(posX >> 8);

		if (tile == Game.player.tile && plane == Game.player.plane) {

			switch (type) {
			case TYPE_LASER_SLOW:
			case TYPE_LASER_MEDIUM:
			case TYPE_LASER_FAST:
				if (Game.player.type != Character.TYPE_MAX || Game.player.animType != Character.ANIM_FLY) {
					// Hit direction comes from where the player stood, relative to the laser,
					// before this frame's moves.
					final int sens = Game.sign(Game.oldPlayerPosX - oldPosX, true);
					// A laserImmunity of -1 allows a hit; setting it to 0 blocks another hit here
					// while it stays non-negative.
					if (Game.laserImmunity == -1) {
						Game.player.isBeingHit(sens, false, 0, null, Game.LASER_HIT);
						Game.laserImmunity = 0;
					}
					if (!isMoving) {
						// Laser shouldn't be able to push the player (this happens when the laser is not moved)
						Game.player.posX = Game.oldPlayerPosX;
					}
				}
				break;
			case TYPE_CAMERA_SLOW:
			case TYPE_CAMERA_MEDIUM:
			case TYPE_CAMERA_FAST:

				// Only camera contact while not already on alert raises the alarm and spawns up to
				// two weak enemies, one at each visible edge.
				if (!Game.oldAlert) {
					Game.alarm = 0;
					Game.onAlert = true;
					// Widens AI sight to the span of tiles visible around the camera position.
					AISight = Game.currentFloor.getTileXMax(Game.cameraPosX >> 8) - Game.currentFloor.getTileXMin(Game.cameraPosX >> 8);

					// i = -1 spawns at the left visible edge and i = 1 at the right; each enemy
					// then faces -i, toward the screen's middle.
					for (int i = -1; i <= 1; i += 2) {
						int spawningTile = (i == -1 ? floor.getTileXMin(Game.cameraPosX >> 8) : floor.getTileXMax(Game.cameraPosX >> 8));
						int spawningPlane = Game.player.plane;
						boolean spawn = true;

						// On the player's plane, steps outward past obstacles; leaving the floor's
						// tile range cancels that spawn.
						while (floor.checkObstacle(spawningTile, plane, false)) {
							if (plane == Game.player.plane) {
								spawningTile += i;
							} else {
								spawningPlane = Floor.FIRST_ACTION_PLANE + Floor.SECOND_ACTION_PLANE - plane;
							}

							if (spawningTile < 0 || spawningTile >= floor.length) {
								spawn = false;
								break;
							}
						}

						if (spawn) {
							final Character enemy = new Character(Character.TYPE_WEAK_ENEMY, floor, spawningTile, spawningPlane);
							enemy.isAlarmSpawn = true;
							enemy.lookingDir = (byte) -i;
							// A single zero waypoint byte means direction +1, distance 0 and wait
							// index 0.
							enemy.wayPoints = new byte[1];
							Game.currentMoveableList.addElement(enemy);
							floor.objectList.addElement(enemy);
						}
					}
				}
				break;
			}
		}

		computeDisplayPriority();

		// Movement flags last one frame, so move must be called again each frame to keep moving.
		isMoving = false;
		movingDir = 0;
	}

	void initWayPointValue(final int nextWayPoint, final boolean computeNextTile, final boolean initPlane) {
		if (wayPoints == null) {
			return;
		}

		// Decodes bit 6; since + binds before <<, clear gives (0+1<<1)-1 = 1 and set gives
		// (-1+1<<1)-1 = -1.
		final int sens = (-Game.getBits(wayPoints[nextWayPoint], 6, 1) + 1 << 1) - 1;
		int nextTile;
		int nextPlane = initPlane ? plane - Floor.SECOND_ACTION_PLANE : Game.getBits(value, 29, 1);
		// The target tile is either this tile plus the signed low-nibble distance (tile 7,
		// backward distance 3 gives 4) or the target already stored in bits 15-22.
		int tileValue = computeNextTile ? (nextTile = tile + sens * (0xf & wayPoints[nextWayPoint])) : Game.getBits(value, 15, 8);

		if ((wayPoints[nextWayPoint] & 0x80) != 0) {
			nextPlane = 1 - (plane - Floor.SECOND_ACTION_PLANE);

			// The plane index is relative to SECOND_ACTION_PLANE. The change starts only when the
			// flipped index is 0 or 1 and matches the direction (1 needs +1, 0 needs -1);
			// otherwise the plane stays.
			if (nextPlane >= 0 && nextPlane <= 1 && (nextPlane << 1) - 1 == sens) {
				changePlane(sens, true);
			} else {
				nextPlane = plane - Floor.SECOND_ACTION_PLANE;
			}
		} else {
			lookingDir = (byte) sens;
		}

		// Bit 29: plane, bits 23-28: waypoint index, bits 15-22: target tile; AI step and timer are cleared
		value = (value & 0xC0000000) + ((nextPlane & 0x1) << 29) + ((nextWayPoint & 0x3f) << 23) + ((tileValue & 0xff) << 15) + 0;
	}

	/**
	 * Clears the timer (bits 0-10) and the step (bits 11-14) together, then stores the new step.
	 */
	protected void initAIValue(final int step) {
		value &= (~0x7fff);
		value |= ((step & 0xf) << 11);
	}

	protected byte getAIStep() {
		return (byte) Game.getBits(value, 11, 4);
	}

	/**
	 * The timer counts in ticks of 4 units. On reaching the limit it returns true without storing
	 * the last increment: with limit 1000, 240 stored and delta 50, 252 ticks times 4 is 1008, so
	 * it returns true.
	 */
	protected boolean incrementTime(final int timeDelta, final int timeLimit) {
		int val = value & 0x7ff;
		val += timeDelta >> 2;
		if (val << 2 >= timeLimit) {
			return true;
		}
		value += timeDelta >> 2;
		return false;
	}

	private void processAI(final int timeDelta) {

		if (wayPoints == null) {
			return;
		}

		final int currentWayPoint = Game.getBits(value, 23, 6);
		final int nextTile = Game.getBits(value, 15, 8);

		switch (getAIStep()) {
		case AI_STEP_WAYPOINT_MOVE:
			boolean changeStep = false;

			if ((wayPoints[currentWayPoint] & 0x80) != 0) {
				if (!isChangingPlane) {
					changeStep = true;
				}
			} else {
				// Offset from the target tile's center; zero, or a sign matching lookingDir, means
				// the center was reached or passed, so posX snaps to it.
				final int delta = Floor.getXPosInTile(nextTile, posX >> 8) - (Floor.TILE_SIZE >> 1);
				if (delta == 0 || Game.sign(delta, true) == lookingDir) {
					changeStep = true;
					posX = (nextTile * Floor.TILE_SIZE + (Floor.TILE_SIZE >> 1)) << 8;
				} else {
					move(lookingDir, false);
				}
			}

			if (changeStep) {
				initAIValue(AI_STEP_WAYPOINT_WAIT);
				// Re-enters with zero delta so the wait step starts this frame; a wait time of 0
				// ends at once, since 0 >= 0.
				processAI(0);
			}

			break;
		case AI_STEP_WAYPOINT_WAIT:
			if (incrementTime(timeDelta, WAYPOINT_WAIT_TIMES[Game.getBits(wayPoints[currentWayPoint], 4, 2)])) {
				// Advances to the next waypoint, wrapping to 0 after the last, and measures the
				// new target from the current tile; initWayPointValue also resets the step to
				// WAYPOINT_MOVE.
				initWayPointValue((currentWayPoint + 1) % wayPoints.length, true, false);
				// With a single waypoint, the next move step runs on the following call rather
				// than recursing now.
				if (wayPoints.length > 1) {
					processAI(0);
				}
			}
			break;
		default:
			break;
		}
	}
}
