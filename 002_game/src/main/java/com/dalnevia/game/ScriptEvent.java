/*
 * Runs cutscene scripts loaded from a binary resource. Each script is an array of events whose
 * 32-bit words are unpacked into fields, and the events are grouped into segments that each end at
 * a breakpoint event. load builds the scripts and setHeader fills the extra last one; startScript
 * then re-decodes one script and binds it to actors and dialog animations. update is called each
 * frame and runs the current segment until its events and busy actors finish, then moves on or
 * releases everything. All running state is static, so only one script runs at a time.
 */
package com.dalnevia.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

final class ScriptEvent {
	/**
	 * Packed event word, kept so decode can restore the fields that startScript and update change
	 * in place.
	 */
	private final int eventData;
	
	private byte eventType;
	private boolean breakPoint;
	/**
	 * Set only by decode, and only for event types that target an actor. True comes from a clear
	 * bit 26 and selects the moveables array; false selects statics, the actors created by type-3
	 * spawn events.
	 */
	private boolean useMoveable = false;
	
	private byte objectId;
	private short dialogIndex;
	private byte objectType;
	private short waitTime;
	/**
	 * For move and scroll events this is a signed distance in fixed point with 8 fraction bits,
	 * which update counts down. For spawn events it is the x value, shifted by the scroll passed
	 * to startScript.
	 */
	private int position;
	private int altPosition;
	private byte faceIndex;
	private byte objectCategory;
	private byte lookingDir;
	private byte animationType;
	
	/**
	 * done marks an event finished in the current run. prepared marks it as bound by startScript,
	 * so the next start decodes it again and undoes the earlier changes.
	 */
	private boolean done = false;
	private boolean prepared = false;
	
	/**
	 * Cleared each frame and set by a move event, so an actor takes at most one scripted move per
	 * frame. Actors that are not busy are moved freely later in update.
	 */
	private static boolean[] moveableBusy;
	/**
	 * Indexed by the objectId values that startScript rewrites for moveable events.
	 */
	private static MovingActor[] moveables;
	private static boolean[] staticBusy;
	/**
	 * Filled by spawn events in the order they run, so a statics objectId refers to that order.
	 */
	private static Actor[] statics;
	static int currentScript = -1;
	/**
	 * startIndex and breakPointIndex bound the running segment. A startIndex of -1 means the first
	 * update of the script has not run yet.
	 */
	private static int startIndex;
	private static int breakPointIndex;
	static Animation[][] animations;
	/**
	 * The script's dialog indexes in ascending order. This list is handed to GameState.buildNames,
	 * and waitIndex is a dialog event's position in it.
	 */
	private static Vector dialogIndexes;
	static byte nextState;
	static int waitCounter;
	/**
	 * -2 before a dialog starts, and a growing count while it shows. -1 once a confirm key has
	 * been pressed and the dialog waits for another.
	 */
	static int timerState;
	static byte savedFace;
	static short waitIndex;
	static boolean resultFlag;
	/**
	 * Index of the extra one-event script that follows the scripts read from the file.
	 */
	static byte lastScript;
	private static ScriptEvent[][] scripts;
	
	private ScriptEvent(final int i) {
		System.out.println("creating script event from " + i);
		eventData = i;
		breakPoint = (i >> Integer.SIZE - 1 & 1) == 1;
		System.out.println("\tisBreakPoint: " + breakPoint);
		// The shift carries the sign bit in, but the mask keeps only four bits. For example, a
		// word starting with hex 9 gives type 2.
		eventType = (byte)(i >> Integer.SIZE - 5 & 15);
		System.out.println("\teventType: " + eventType);
		decode();
	}
	
	// Unpacks the event word: bit 31 breakpoint, bits 27-30 type, bit 26 object source, bits 18+ object id.
	private void decode() {
		// Cleared so a re-decoded event runs again.
		prepared = false;
		done = false;
		switch (eventType) {
			// Move event. It falls through into case 1 to read its distance.
			case 0: {
				objectId = (byte)(eventData >> 18);
				useMoveable = (eventData >> Integer.SIZE - 5 - 1 & 1) != 1;
			}
			case 1: {
				// Bit 8 selects vertical movement (altPosition) over horizontal. The low byte is a
				// signed tile count, so 0xFF means -1 tile, scaled by tileSize and by 256 to match
				// the fixed-point actor coordinates.
				final boolean isAlt = (eventData >> 8 & 1) == 1;
				final byte pos = (byte)eventData;
				if (isAlt) altPosition = pos * Engine.tileSize << 8;
				else position = pos * Engine.tileSize << 8;
				break;
			}
			case 2: {
				// Bits 11-26 hold the dialog index and the low byte holds the face.
				dialogIndex = (short)(eventData >> 11);
				faceIndex = (byte)eventData;
				if (GameState.mode == 0 && faceIndex == 5) faceIndex = 2;
				break;
			}
			case 3: {
				// Spawn event. The type comes from bits 19-26 and the category from bits 11-18. x
				// is the signed low byte, and a three-bit value from bits 8-10 becomes the
				// constructor's second coordinate.
				objectType = (byte)(eventData >> 19);
				objectCategory = (byte)(eventData >> 11);
				position = (byte)eventData;
				altPosition = (byte)(eventData >> 8 & 7);
				break;
			}
			case 4: {
				objectId = (byte)(eventData >> 18);
				useMoveable = (eventData >> Integer.SIZE - 5 - 1 & 1) != 1;
				break;
			}
			case 5: {
				objectId = (byte)(eventData >> 18);
				useMoveable = (eventData >> Integer.SIZE - 5 - 1 & 1) != 1;
				// Bit 0 set gives facing 1; clear gives -1.
				lookingDir = (byte)((eventData & 1) == 1 ? 1 : -1);
				break;
			}
			// These fall through into case 8, so their low byte also becomes animationType.
			case 6:
			case 7:
			case 12: {
				objectId = (byte)(eventData >> 18);
				useMoveable = (eventData >> Integer.SIZE - 5 - 1 & 1) != 1;
			}
			case 8: {
				animationType = (byte)eventData;
				break;
			}
			case 10: {
				animationType = (byte)eventData;
				// Only variant 0 names a target actor.
				if (animationType == 0) {
					objectId = (byte)(eventData >> 18);
					useMoveable = (eventData >> Integer.SIZE - 5 - 1 & 1) != 1;
				}
				break;
			}
			case 11: {
				// The low 16 bits, signed, counted down by dt in update.
				waitTime = (short)eventData;
				break;
			}
		}
		System.out.println("\tobject ID: " + objectId + " (" + useMoveable + ")");
		System.out.println("\tdialogIndex: " + dialogIndex + ", faceIndex: " + faceIndex);
		System.out.println("\tobjectCategory: " + objectCategory + ", objectType: " + objectType);
		System.out.println("\tposition: " + position + ", " + altPosition);
		System.out.println("\tlookingDir: " + lookingDir);
		System.out.println("\twaitTime: " + waitTime);
		System.out.println("\tanimationType: " + animationType);
	}
	
	/**
	 * Prepares script idx to run and must be called before update. It resets every event and maps
	 * actor ids to array slots. It also collects dialog indexes, loads their animations and sets
	 * nextState to 5.
	 */
	static void startScript(final int idx, final int scroll) {
		final Vector v = new Vector();
		int staticNum = 0;
		resultFlag = false;
		startIndex = -1;
		breakPointIndex = -1;
		dialogIndexes = new Vector();
		for (int i = 0; i < scripts[idx].length; ++i) {
			final ScriptEvent evt = scripts[idx][i];
			// Re-decoding undoes the previous run's changes: shifted positions, remapped ids,
			// counted-down distances and done flags.
			if (evt.prepared) evt.decode();
			if (evt.breakPoint && breakPointIndex == -1) breakPointIndex = i;
			if (evt.eventType == 3) {
				// Spawn x is moved by the scroll, so actors appear relative to the current view.
				scripts[idx][i].position += scroll;
				++staticNum;
			} else if (evt.useMoveable) {
				// Moveable ids are replaced by slot numbers without duplicates. For example, ids
				// 7, 3, 7 become 0, 1, 0, and moveables ends up holding two actors.
				final MovingActor o = GameState.findMoveable(scripts[idx][i].objectId);
				if (!v.contains(o)) v.addElement(o);
				scripts[idx][i].objectId = (byte)v.indexOf(o);
			}
			if (evt.eventType == 2) {
				final Short s = new Short(evt.dialogIndex);
				byte index;
				for (index = 0; index < dialogIndexes.size(); ++index) {
					final Short compare = (Short)dialogIndexes.elementAt(index);
					// Insertion keeps dialogIndexes in ascending order; a duplicate is inserted again
					// rather than skipped.
					if (s < compare) break;
				}
				dialogIndexes.insertElementAt(s, index);
			}
			evt.prepared = true;
		}
		// One static slot per spawn event, filled later as the spawns run.
		statics = new Actor[staticNum];
		staticBusy = new boolean[staticNum];
		moveables = new MovingActor[v.size()];
		moveableBusy = new boolean[v.size()];
		for (int i = 0; i < v.size(); ++i) {
			moveables[i] = (MovingActor)v.elementAt(i);
			System.out.println("existing moveables " + i + ": " + moveables[i]);
		}
		currentScript = idx;
		resetState();
		final String[] names = GameState.buildNames(dialogIndexes);
		animations = new Animation[names.length][];
		final int sx = GameState.getScrollX();
		// Load mode 1 is set before the load loop and applies to every animation loaded here.
		Animation.setLoadMode((byte)1);
		for (int i = 0; i < names.length; ++i) animations[i] = Animation.load(names[i], sx);
		nextState = 5;
	}
	
	private static void resetState() {
		waitCounter = 0;
		timerState = -2;
		savedFace = -1;
		waitIndex = -1;
		GameState.actionState = 0;
	}
	
	/**
	 * Advances the running script by dt and returns true once it has ended or when no script runs.
	 * The three Npc flags are false while this body runs and are set true again before returning.
	 */
	static boolean update(final int dt) {
		boolean done = false;
		Npc.inputLocked = false;
		Npc.cameraLocked = false;
		Npc.npcsFrozen = false;
		if (currentScript != -1) {
			boolean allDone = true;
			for (int i = 0; i < staticBusy.length; ++i) staticBusy[i] = false;
			for (int i = 0; i < moveableBusy.length; ++i) moveableBusy[i] = false;
			// First call of a run: the script's moveables and pendingActors are merged into
			// actorLists[0]. pendingActors then points at that list, so sprites that case 12 adds
			// go straight onto it.
			if (startIndex == -1) {
				for (int i = 0; i < GameState.pendingActors.size(); ++i) {
					final Object pending = GameState.pendingActors.elementAt(i);
					if (!GameState.actorLists[0].contains(pending)) GameState.actorLists[0].addElement(pending);
				}
				for (int i = 0; i < moveables.length; ++i) {
					if (!GameState.actorLists[0].contains(moveables[i])) GameState.actorLists[0].addElement(moveables[i]);
				}
				GameState.pendingActors.removeAllElements();
				GameState.pendingActors = GameState.actorLists[0];
				startIndex = 1;
				// Event 0 is the synthetic move built in load and has the breakpoint bit. It forms
				// a segment of its own only when the map matches or this is the extra script.
				// Otherwise the range 1..0 is empty and update skips straight to the next segment.
				if (GameState.currentMap.mapId == Engine.currentMap || currentScript == lastScript) {
					startIndex = 0;
					breakPointIndex = 0;
				}
			}
			for (int i = startIndex; i <= breakPointIndex; ++i) {
				final ScriptEvent evt = scripts[currentScript][i];
				if (!evt.done) {
					switch (evt.eventType) {
						case 0: {
							MovingActor target;
							if (evt.useMoveable) {
								target = moveables[evt.objectId];
								// If the actor already moved this frame, the event waits for a
								// later frame.
								if (moveableBusy[evt.objectId]) break;
								moveableBusy[evt.objectId] = true;
							} else {
								target = (MovingActor)statics[evt.objectId];
								if (staticBusy[evt.objectId]) break;
								staticBusy[evt.objectId] = true;
							}
							if (evt.position != 0) {
								((Npc)target).startMoveX(evt.position < 0 ? -1 : 1, false);
								final int ox = target.posX;
								target.move(dt);
								int dx = target.posX - ox;
								// On overshoot, the position is pulled back so the total equals
								// the requested distance. For example, with 300 remaining and a
								// step of 120, 180 remain; a following step of 200 is cut back by
								// 20.
								if (Math.abs(dx) >= Math.abs(evt.position)) {
									target.posX -= dx - evt.position;
									dx = evt.position;
									evt.position = 0;
									evt.done = true;
								}
								evt.position -= dx;
								break;
							}
							((Npc)target).startMoveY(evt.altPosition < 0 ? -1 : 1, false);
							final int oy = target.posY;
							target.move(dt);
							int dy = target.posY - oy;
							if (Math.abs(dy) >= Math.abs(evt.altPosition)) {
								target.posY -= dy - evt.altPosition;
								dy = evt.position;
								evt.altPosition = 0;
								evt.done = true;
							}
							evt.altPosition -= dy;
							break;
						}
						case 1: {
							// The scroll step scales with frame time. For example, dt 40 and a
							// table value of 256 give 10, which is clamped to the remaining
							// distance.
							int delta = dt * Npc.speedTable[0] >> 10;
							if (evt.position < 0) delta = -delta;
							if (Math.abs(delta) >= Math.abs(evt.position)) {
								delta = evt.position;
								evt.done = true;
							}
							evt.position -= delta;
							GameState.scrollX += delta;
							break;
						}
						case 2: {
							// A dialog passes through the timerState values in order: -2 starts
							// it, a count of at least 0 shows it, and after a key in 0x200100 it
							// waits at -1 for that key again to finish.
							if (timerState == -2) {
								savedFace = evt.faceIndex;
								waitIndex = (short)dialogIndexes.indexOf(new Short(evt.dialogIndex));
								timerState = 0;
								waitCounter = 0;
								break;
							}
							if (timerState == -1) {
								if ((GameState.keysPressed & GameState.keyNextMask) != 0L) ++waitCounter;
								// The pre-decrement lowers waitCounter, and max keeps it at 0 or
								// above.
								if ((GameState.keysPressed & GameState.keyPrevMask) != 0L) waitCounter = Math.max(0, --waitCounter);
								if ((GameState.keysPressed & 0x200100L) != 0L) evt.done = true;
								break;
							}
							if (timerState >= 0) {
								timerState += dt * 75;
								if ((GameState.keysPressed & 0x200100L) != 0L) timerState = -1;
								break;
							}
							break;
						}
						case 3: {
							Actor newActor;
							// Category 5 creates an Npc and category 4 a MovingActor. Any other
							// category creates a plain Actor that keeps its category.
							if (evt.objectCategory == 5) {
								newActor = new Npc(evt.objectType, GameState.spriteTable, evt.position, evt.altPosition);
							} else if (evt.objectCategory == 4) {
								newActor = new MovingActor(evt.objectType, GameState.spriteTable, evt.position, evt.altPosition);
							} else {
								newActor = new Actor(evt.objectCategory, evt.objectType, GameState.spriteTable, evt.position, evt.altPosition);
							}
							// The first empty slot receives the actor, which ties statics indexes
							// to spawn order.
							for (int j = 0; j < statics.length; ++j) {
								if (statics[j] == null) {
									statics[j] = newActor;
									break;
								}
							}
							GameState.actorLists[0].addElement(newActor);
							evt.done = true;
							break;
						}
						case 4: {
							Actor target;
							if (evt.useMoveable) target = moveables[evt.objectId];
							else target = statics[evt.objectId];
							GameState.removeActor(GameState.actorLists[0], target);
							evt.done = true;
							break;
						}
						case 5: {
							Npc target;
							if (evt.useMoveable) target = (Npc)moveables[evt.objectId];
							else target = (Npc)statics[evt.objectId];
							target.facing = evt.lookingDir;
							evt.done = true;
							break;
						}
						case 6: {
							Npc target;
							if (evt.useMoveable) target = (Npc)moveables[evt.objectId];
							else target = (Npc)statics[evt.objectId];
							target.setFaceAnim(evt.animationType, true, true);
							evt.done = true;
							break;
						}
						case 7: {
							Npc target;
							if (evt.useMoveable) target = (Npc)moveables[evt.objectId];
							else target = (Npc)statics[evt.objectId];
							// Toggles the emote: it shows animationType when none is set
							// (negative), otherwise it clears to -1.
							target.emote = (byte)(target.emote < 0 ? evt.animationType : -1);
							evt.done = true;
							break;
						}
						case 8: {
							// The first pass starts the camera move. Later passes wait for the
							// transition, and resultFlag is true when actionState ended at 1.
							if (GameState.actionState == 0) {
								GameState.startCameraMove(evt.animationType, Engine.viewTop, Engine.viewTop + Engine.viewHeight);
								break;
							}
							if (GameState.isTransitionDone()) {
								resultFlag = (GameState.actionState == 1);
								GameState.actionState = 0;
								evt.done = true;
								break;
							}
							break;
						}
						case 9: {
							// A pending skip is consumed instead of pausing.
							if (!GameState.skipPending) {
								GameState.pauseTransition();
							} else {
								GameState.skipPending = false;
							}
							evt.done = true;
							break;
						}
						case 10: {
							// Hands control to another state via nextState: 8 to focus an Npc, or
							// 13 or 22 (chapter 16) for a menu.
							if (evt.animationType == 0) {
								Npc target;
								if (evt.useMoveable) target = (Npc)moveables[evt.objectId];
								else target = (Npc)statics[evt.objectId];
								GameState.focusNpc = target;
								nextState = 8;
							} else {
								GameState.playerNpc.setFaceAnim((byte)13, true, true);
								GameState.menuPending = true;
								if (GameState.chapter == 16) {
									nextState = 22;
								} else {
									nextState = 13;
								}
							}
							evt.done = true;
							break;
						}
						case 11: {
							if ((evt.waitTime -= dt) <= 0) evt.done = true;
							break;
						}
						case 12: {
							Npc target;
							if (evt.useMoveable) target = (Npc)moveables[evt.objectId];
							else target = (Npc)statics[evt.objectId];
							SpriteGroup sprite = null;
							if (evt.animationType == 1) {
								GameState.playEffect(GameState.effectId, 1, false, true);
								sprite = new SpriteGroup(evt.animationType, GameState.spriteTable, target.spriteId, target.layer, (target.posX >> 8) + target.facing * target.getStepSize(), (target.posY >> 8) - target.getBaseOffset());
							} else if (evt.animationType == 3) {
								final int x = target.posX >> 8;
								final int y = Engine.getOffsetY(target.layer) - target.getBaseOffset();
								sprite = new SpriteGroup((byte)3, GameState.spriteTable, target.spriteId, target.layer, x, y);
							}
							if (sprite != null) GameState.pendingActors.addElement(sprite);
							evt.done = true;
							break;
						}
					}
					if (!evt.done) allDone = false;
				}
			}
			// If updating an actor shrinks the list, i is stepped back so the element that moved
			// into slot i is not skipped.
			for (int i = 0; i < GameState.actorLists[0].size(); ++i) {
				final int listStartSize = GameState.actorLists[0].size();
				((Actor)GameState.actorLists[0].elementAt(i)).update(dt);
				if (listStartSize != GameState.actorLists[0].size()) --i;
			}
			for (int i = 0; i < moveables.length; ++i) {
				if (!moveableBusy[i]) {
					moveables[i].move(dt);
					byte type;
					// Idle moveables still move. An Npc whose type is outside the listed set is
					// stopped and counted as unfinished for this frame; type 12 is exempt while
					// idleCount is nonzero.
					if (moveables[i] instanceof Npc && (type = ((Npc)moveables[i]).npcType) != 0 && type != 1 && type != 9 && type != 11 && type != 13 && (moveables[i].idleCount == 0 || type != 12)) {
						((Npc)moveables[i]).clearMove();
						allDone = false;
					}
				}
			}
			for (int i = 0; i < statics.length; ++i) {
				if (statics[i] instanceof MovingActor && !staticBusy[i]) {
					((MovingActor)statics[i]).move(dt);
					byte type;
					// For static Npcs, type 6 keeps the segment open only while getMoveState
					// returns -1. Other types outside 0, 1 and 9 are stopped and keep it open.
					if (statics[i] instanceof Npc && (type = ((Npc)statics[i]).npcType) != 0 && type != 1 && type != 9) {
						if (type != 6) {
							((Npc)statics[i]).clearMove();
							allDone = false;
						} else if (((Npc)statics[i]).getMoveState() == -1) allDone = false;
					}
				}
			}
			// The segment is finished. The next one runs up to the next breakpoint, or to the last
			// event if there is none. The recursive update(0) starts it in the same frame without
			// advancing time.
			if (allDone) {
				startIndex = breakPointIndex + 1;
				if (startIndex < scripts[currentScript].length) {
					for (int i = startIndex; i < scripts[currentScript].length; ++i) {
						if (scripts[currentScript][i].breakPoint) {
							breakPointIndex = i;
							break;
						}
					}
					if (breakPointIndex < startIndex) breakPointIndex = scripts[currentScript].length - 1;
					resetState();
					return update(0);
				} else {
					done = true;
				}
			}
		} else {
			done = true;
		}
		// Ending releases all script arrays and animations. Actors of kind 6 are queued on
		// deadActors, which becomes the new pendingActors.
		if (done) {
			moveables = null;
			statics = null;
			moveableBusy = null;
			staticBusy = null;
			ScriptEvent.animations = GameState.releaseAnimations(ScriptEvent.animations);
			dialogIndexes = null;
			currentScript = -1;
			resetState();
			for (int j = 0; j < GameState.actorLists[0].size(); ++j) {
				if (GameState.getActor(GameState.actorLists[0], j).kind == 6) GameState.deadActors.addElement(GameState.getActor(GameState.actorLists[0], j));
			}
			GameState.pendingActors = GameState.deadActors;
		}
		GameState.compactList(GameState.actorLists[0], true);
		Npc.inputLocked = true;
		Npc.cameraLocked = true;
		Npc.npcsFrozen = true;
		return done;
	}
	
	/**
	 * Replaces all scripts with those read from resource pair (3, fileId). A version byte above 1
	 * leaves no scripts loaded.
	 */
	static void load(final int pathId, final int fileId) {
		clear();
		final DataInputStream in = new DataInputStream(GameCanvasBase.openStreamByPair(3, fileId));
		try {
			final byte version;
			if ((version = in.readByte()) <= 1) {
				final byte scriptCount;
				// One row more than the file lists. The last row holds a single event that
				// setHeader fills.
				scripts = new ScriptEvent[(scriptCount = in.readByte()) + 1][];
				ScriptEvent.lastScript = scriptCount;
				scripts[ScriptEvent.lastScript] = new ScriptEvent[1];
				for (int i = 0; i < scriptCount; ++i) {
					// The count is read plus one to make room for the synthetic event 0.
					final short eventCount = (short)(in.readShort() + 1);
					scripts[i] = new ScriptEvent[eventCount];
					System.out.println("**************** loading script: " + i);
					// The word sets the breakpoint bit, type 0, bit 8 and a low byte of 1. It
					// describes a one-tile vertical move by moveable id 0.
					scripts[i][0] = new ScriptEvent(0x80000101);
					for (int j = 1; j < eventCount; ++j) {
						scripts[i][j] = new ScriptEvent(in.readInt());
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
	
	// Replaces the extra script's single event with a breakpoint dialog event.
	static void setHeader(final short dialog, final byte face) {
		// The dialog index is masked to 16 bits and placed at bit 11; the face goes in the low
		// byte.
		scripts[ScriptEvent.lastScript][0] = new ScriptEvent(0x90000000 | (dialog & 65535) << 11 | (face & 255));
	}
	
	/**
	 * Drops every script and marks none as running. The static actor arrays are left untouched.
	 */
	static void clear() {
		if (scripts != null) {
			for (int i = 0; i < scripts.length; ++i) scripts[i] = null;
		}
		scripts = null;
		currentScript = -1;
	}
}
