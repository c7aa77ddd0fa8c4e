/*
 * Runs scripted scenes: each set is an array of packed instruction words that move, spawn and
 * remove sprites, scroll the view, show messages, run transitions and wait. readSequences loads
 * all sets; prepare must then be called for one set before step, to re-decode it, map shared
 * targets to slots, size the local slots and wrap its messages. step is called repeatedly with the
 * elapsed time and runs the current phase, the instructions up to one with bit 31 set, until all
 * are done and no object holds it open, then moves on. The state lives in static fields until the
 * set ends.
 */
package com.dalnevia.game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

final class Instruction {

	/**
	 * Packed instruction: bit 31 ends a phase, bits 27-30 hold the opcode and the rest are
	 * operands; it is kept so decode can rebuild operands that prepare and step consume or
	 * rewrite.
	 */
	private final int word;

	private byte opcode;
	private boolean marked;
	/**
	 * True when bit 26 of the word is clear; index then selects from sharedObjects (after
	 * prepare's remapping), otherwise from localObjects.
	 */
	private boolean shared = false;
	private byte index;
	private short sortKey;
	private byte param;
	private short timer;
	private int amount;
	private int secondaryAmount;
	private byte variant;
	private byte level;
	private byte direction;
	private byte value;
	/**
	 * Set by step once the instruction has finished; cleared by decode, so a set can run again
	 * after a new prepare.
	 */
	private boolean done = false;
	/**
	 * Set by prepare after it has handled the instruction, so the next prepare of this set
	 * re-decodes it and undoes the offset, the index remapping and the counters step used up.
	 */
	private boolean dirty = false;

	private static boolean[] sharedUsed;
	private static Movable[] sharedObjects;
	private static boolean[] localUsed;
	private static Sprite[] localObjects;

	/**
	 * -1 while no set is running; step then finishes at once.
	 */
	static int currentSet = -1;
	/**
	 * First and last instruction (inclusive) of the current phase; both -1 until the first step of
	 * a prepared set.
	 */
	private static int startIndex;
	private static int endIndex;

	/**
	 * Wrapped lines of each message, in the same order as sortedKeys.
	 */
	static String[][] messages;

	private static Vector sortedKeys;

	private static Instruction[][] sequences;

	private Instruction(final int word) {
		this.word = word;
		marked = (word >> 31 & 1) == 1;
		opcode = (byte)(word >> 27 & 15);

		decode();
	}

	// Unpacks the operands of the packed instruction word according to its opcode.
	private void decode() {
		dirty = false;
		done = false;
		switch(opcode) {
			case 0:
				// Bits 18-25 give the target index; bit 26 clear makes it a shared object.
				index = (byte)(word >> 18);
				shared = (word >> 26 & 1) != 1;
			// Opcode 0 falls through to here, so a move gets its distance too. The low byte is a
			// signed tile count and bit 8 picks secondaryAmount (vertical) over amount
			// (horizontal); the count is scaled by TILE_SIZE and by 256 into the fixed-point units
			// of sprite positions, e.g. -2 gives -2 * TILE_SIZE * 256.
			case 1: {
				final boolean secondary = (word >> 8 & 1) == 1;
				final byte value = (byte)word;
				if(secondary) {
					secondaryAmount = (value * Utils.TILE_SIZE) << 8;
				} else {
					amount = (value * Utils.TILE_SIZE) << 8;
				}
				break;
			}
			case 2:
				sortKey = (short)(word >> 11);
				variant = (byte)word;
				// In mode 0, variant 5 is shown as variant 2.
				if(Assets.mode == 0) {
					if(variant != 5) {
						break;
					}
					variant = 2;
				}
				break;
			case 3:
				// Spawn: bits 19-26 are param, bits 11-18 the level that picks the class, the low
				// byte the signed amount and bits 8-10 secondaryAmount, from 0 to 7.
				param = (byte)(word >> 19);
				level = (byte)(word >> 11);
				amount = (byte)word;
				secondaryAmount = (byte)(word >> 8 & 7);
				break;
			case 4: {
				index = (byte)(word >> 18);
				shared = (word >> 26 & 1) != 1;
				break;
			}
			case 5:
				index = (byte)(word >> 18);
				shared = (word >> 26 & 1) != 1;
				// Bit 0 set gives direction 1, clear gives -1.
				direction = (byte)((word & 1) == 1? 1 : -1);
				break;
			case 6:
			// These fall through to take the low byte as value after reading their target.
			case 7:
			case 12:
				index = (byte)(word >> 18);
				shared = (word >> 26 & 1) != 1;
			case 8:
				value = (byte)word;
				break;
			case 9:
				break;
			case 10:
				// A zero low byte means the target actor follows in bits 18-26; any other value
				// needs no target.
				if((value = (byte)word) == 0) {
					index = (byte)(word >> 18);
					shared = (word >> 26 & 1) != 1;
				}
				break;
			case 11:
				// Low 16 bits are the wait time, counted down by the elapsed time passed to step.
				timer = (short)word;
				break;
			default:
				break;
		}
	}

	static int counter;
	static int messageProgress;

	static byte messageVariant;
	static short messageIndex;

	static boolean flagPending;
	static byte lastSet;

	/**
	 * Readies a set for step: re-decodes its instructions, finds the first phase end, adds offset
	 * to every spawn's amount, collects shared targets and message keys, then wraps the message
	 * texts and sets nextState to 5. sequences must already be loaded.
	 */
	static void prepare(final int set, final int offset) {
		final Vector sharedList = new Vector();

		sortedKeys = new Vector();

		flagPending = false;
		endIndex = startIndex = -1;

		{
			int spriteCount = 0;
			for(int instr = 0; instr < sequences[set].length; instr++) {
				final Instruction currentInstr;
				// Instructions handled by an earlier prepare are rebuilt from the word first; a
				// fresh instruction was decoded by its constructor, so the offset is never added
				// twice.
				if((currentInstr = sequences[set][instr]).dirty) {
					currentInstr.decode();
				}

				// The first marked instruction ends the first phase.
				if(currentInstr.marked && endIndex == -1) {
					endIndex = instr;
				}

				switch(currentInstr.opcode) {
					case 3:
						sequences[set][instr].amount += offset;
						// One local slot per spawn in the set; step fills them in the order spawns
						// run.
						spriteCount++;
						break;

					default:
						// Shared targets are numbered by first appearance: the index from the word
						// selects a Movable from Assets and is replaced by its position in
						// sharedList, which becomes its slot in sharedObjects. Two instructions
						// naming the same object get the same slot.
						if(currentInstr.shared) {
							final Movable obj = Assets.movableAt(sequences[set][instr].index);
							if(!sharedList.contains(obj)) {
								sharedList.addElement(obj);
							}

							sequences[set][instr].index = (byte)sharedList.indexOf(obj);
						}
						break;
					case 2: {
						final Short x;
						byte pos;
						// Insertion sort into ascending order, with equal keys placed after
						// existing ones. messageIndex later looks keys up by position in this list,
						// and message i belongs to sortedKeys[i].
						for(x = new Short(currentInstr.sortKey), pos = 0;
						    pos < sortedKeys.size(); pos++) {
							final short y = ((Short)sortedKeys.elementAt(pos)).shortValue();
							if(x.shortValue() < y) {
								break;
							}
						}

						sortedKeys.insertElementAt(x, pos);
						break;
					}
				}
				
				currentInstr.dirty = true;
			}
			
			localObjects = new Sprite[spriteCount];
			localUsed = new boolean[spriteCount];
		}

		{
			sharedObjects  = new Movable[sharedList.size()];
			sharedUsed = new boolean[sharedList.size()];
			
			for(int instr = 0; instr < sharedList.size(); instr++) {
				sharedObjects[instr] = (Movable)sharedList.elementAt(instr);
			}
		}

		// reset runs after currentSet is set and clears the message and counter state left by a
		// previous set.
		currentSet = set;
		reset();
		{
			// Texts come back one per sorted key; each is wrapped to the text limit and copied
			// line by line into messages[i].
			final String[] texts = Assets.textsFor(sortedKeys);
			messages = new String[texts.length][];

			final int limit = Assets.getTextLimit();
			final Vector lines = new Vector();
			for(int i = 0; i < texts.length; i++) {
				GameScreen.wrapText(texts[i], lines, limit);

				messages[i] = new String[lines.size()];
				for(int j = 0; j < lines.size(); j++) {
					messages[i][j] = (String)lines.elementAt(j);
				}
			}
		}
		Instruction.nextState = 5;
	}

	static byte nextState;

	/**
	 * Clears the message state so the next opcode 2 starts a fresh message, and zeroes the
	 * transition state used by opcode 8.
	 */
	private static void reset() {
		counter = 0;

		messageVariant = -1;
		messageIndex = -1;
		messageProgress = -2;

		Assets.transitionState = 0;
	}

	/**
	 * Advances the prepared set by delta: runs the unfinished instructions of the current phase,
	 * updates every sprite in the first list and moves idle shared and local objects. Returns true
	 * once the last phase is done, after tearing down the set's state; also true when no set is
	 * running.
	 */
	static boolean step(final int delta) {
		boolean finished = false;

		// These flags stay false while the script drives the objects; the call that returns sets
		// them back to true.
		Actor.sideFlag = false;
		Actor.hidden = false;
		Movable.pending = false;

		if(currentSet == -1) {
			finished = true;
		} else {
			boolean phaseDone = true;

			// Reset the used objects.
			for(int i = 0; i < localUsed.length; i++) {
				localUsed[i] = false;
			}
			for(int i = 0; i < sharedUsed.length; i++) {
				sharedUsed[i] = false;
			}

			// On the first step, merge the active list and the shared objects into the first sprite list.
			if(startIndex == -1) {
				for(int o = 0; o < Assets.activeList.size(); o++) {
					final Object obj;
					if(!Assets.spriteLists[0].contains(obj = Assets.activeList.elementAt(o))) {
						Assets.spriteLists[0].addElement(obj);
					}
				}

				for(int i = 0; i < sharedObjects.length; i++) {
					if(!Assets.spriteLists[0].contains(sharedObjects[i])) {
						Assets.spriteLists[0].addElement(sharedObjects[i]);
					}
				}

				// The old active list is emptied, then activeList refers to spriteLists[0], so
				// objects added to activeList during the set, such as particle effects, join the
				// updated list.
				Assets.activeList.removeAllElements();
				Assets.activeList = Assets.spriteLists[0];

				// Phase 0 is the built-in first instruction; it runs only when the player's col
				// equals Utils.rowPad or this is the final set (lastSet). Otherwise startIndex 1
				// with endIndex 0 gives an empty phase, so the first phase change skips it.
				if(((Sprite)Assets.player).col == Utils.rowPad || currentSet == lastSet) {
					startIndex = endIndex = 0;
				} else {
					startIndex = 1;
				}
			}

			for(int instr = startIndex; instr <= endIndex; instr++) {
				Movable movable;
				final Instruction instruction;
				
				if(!(instruction = sequences[currentSet][instr]).done) {
					switch(instruction.opcode) {
					case 0: {
						if(instruction.shared) {
							movable = sharedObjects[instruction.index];
							// Only the first unfinished move per object runs in a step; a later
							// one for the same object waits and keeps the phase open, so moves on
							// one object within a phase run in sequence order.
							if(sharedUsed[instruction.index]) {
								break;
							}
							sharedUsed[instruction.index] = true;
						} else {
							movable = (Movable)localObjects[instruction.index];
							if(localUsed[instruction.index]) {
								break;
							}
							localUsed[instruction.index] = true;
						}
						// A nonzero amount means a horizontal move; the actor faces its sign, and
						// the distance it actually covered is taken off what remains.
						if(instruction.amount != 0) {
							((Actor)movable).face(instruction.amount < 0? -1 : 1, false);
							final int startX = ((Sprite)movable).x;
							movable.move(delta);
							
							int rest;
							// Overshoot is pulled back: with 1000 left and a move of 1300, x drops
							// by 300 and the move is done.
							if(Math.abs(rest = ((Sprite)movable).x - startX) >= Math.abs(instruction.amount)) {
								((Sprite)movable).x -= rest - instruction.amount;
								rest = instruction.amount;
								instruction.amount = 0;
								instruction.done = true;
							}
							
							instruction.amount -= rest;
							break;
						}
						((Actor)movable).faceNow(instruction.secondaryAmount < 0? -1 : 1, false);
						final int startY = movable.posY;
						movable.move(delta);
						
						int rest;
						if(Math.abs(rest = movable.posY - startY) >= Math.abs(instruction.secondaryAmount)) {
							movable.posY -= rest - instruction.secondaryAmount;
							rest = instruction.amount;
							instruction.secondaryAmount = 0;
							instruction.done = true;
						}
						
						instruction.secondaryAmount -= rest;
						break;
					}
					case 1: {
						// Scroll speed is speeds[0] per 1024 time units, signed like amount: delta
						// 50 and speed 2048 give 100; with -60 left that becomes -60 and the
						// scroll ends.
						int rest = (delta * Actor.speeds[0]) >> 10;
						if(instruction.amount < 0) {
							rest = -rest;
						}

						if(Math.abs(rest) >= Math.abs(instruction.amount)) {
							instruction.done = true;
							rest = instruction.amount;
						}

						instruction.amount -= rest;
						Assets.scroll += rest;
						break;
					}
					case 2:
						// messageProgress -2 starts a message, >= 0 counts time up, and -1 waits
						// for input. Keys in mask 0x200100 skip the reveal first, then end the
						// message.
						if(messageProgress == -2) {
							messageVariant = instruction.variant;

							// messageIndex is the key's position in sortedKeys, matching messages;
							// with equal keys it finds the first.
							messageIndex = (short)sortedKeys.indexOf(new Short(instruction.sortKey));
							messageProgress = 0;
							counter = 0;
						} else if(messageProgress == -1) {
							final long keysPressed = GameScreen.keysPressed;
							// While waiting, maskA raises counter and maskD lowers it, never below
							// 0.
							if((keysPressed & GameScreen.maskA) != 0) {
								counter++;
							}

							if((keysPressed & GameScreen.maskD) != 0) {
								counter = Math.max(0, --counter);
							}

							if((keysPressed & 0x200100L) != 0) {
								instruction.done = true;
							}
						} else if(messageProgress >= 0) {
							// The reveal advances by 38 per time unit.
							messageProgress += delta * 38;
							if((GameScreen.keysPressed & 0x200100L) != 0) {
								messageProgress = -1;
							}
						}
						break;
					case 3: {
						final Sprite sprite;
						// Level 5 spawns an Actor, 4 a Movable, anything else a plain Sprite with
						// that level.
						if(instruction.level == 5) {
							sprite = new Actor(instruction.param, Assets.images, instruction.amount, instruction.secondaryAmount);
						} else if(instruction.level == 4) {
							sprite = new Movable(instruction.param, Assets.images, instruction.amount, instruction.secondaryAmount);
						} else {
							sprite = new Sprite(instruction.level, instruction.param, Assets.images, instruction.amount, instruction.secondaryAmount);
						}

						// The first free local slot takes it, so a local index counts spawns in
						// the order they ran.
						for(int i = 0; i < localObjects.length; i++) {
							if(localObjects[i] == null) {
								localObjects[i] = sprite;
								break;
							}
						}

						Assets.spriteLists[0].addElement(sprite);

						instruction.done = true;
						break;
					}
					case 4: {
						final Sprite target;
						if(instruction.shared) {
							target = sharedObjects[instruction.index];
						} else {
							target = localObjects[instruction.index];
						}

						// Removal is from spriteLists[0]; the object keeps its slot, so later
						// instructions can still name it.
						Assets.removeSprite(Assets.spriteLists[0], target);

						instruction.done = true;
						break;
					}
					case 5: {
						final Actor actor;
						if(instruction.shared) {
							actor = (Actor)sharedObjects[instruction.index];
						} else {
							actor = (Actor)localObjects[instruction.index];
						}

						actor.layer = instruction.direction;

						instruction.done = true;
						break;
					}
					case 6: {
						final Actor actor;
						if(instruction.shared) {
							actor = (Actor)sharedObjects[instruction.index];
						} else {
							actor = (Actor)localObjects[instruction.index];
						}

						actor.setState(instruction.value, true, true);

						instruction.done = true;
						break;
					}
					case 7: {
						final Actor actor;
						if(instruction.shared) {
							actor = (Actor)sharedObjects[instruction.index];
						} else {
							actor = (Actor)localObjects[instruction.index];
						}

						// Toggles: a negative pendingValue takes value, any other is set to -1.
						actor.pendingValue = actor.pendingValue < 0? (instruction.value) : -1;

						instruction.done = true;
						break;
					}
					case 8:
						// The first pass starts the transition over the visible height; the
						// instruction stays open until the transition is done, and flagPending
						// records whether it ended in state 1.
						if(Assets.transitionState == 0) {
							Assets.beginTransition(instruction.value, Utils.originY, Utils.originY + Utils.viewHeight);
						} else if(Assets.isTransitionDone()) {
							flagPending = Assets.transitionState == 1;
							Assets.transitionState = 0;
							instruction.done = true;
						}
						break;
					case 9:
						// A pending skipNext is consumed instead of advancing a frame.
						if(!Assets.skipNext) {
							Assets.advanceFrame();
						} else {
							Assets.skipNext = false;
						}

						instruction.done = true;
						break;
					case 10:
						// value 0 hands focus to the target actor with nextState 8; any other
						// value requests a scene through the cursor, with nextState 22 for scene
						// 16 and 13 otherwise.
						if(instruction.value == 0) {
							final Actor actor;
							if(instruction.shared) {
								actor = (Actor)sharedObjects[instruction.index];
							} else {
								actor = (Actor)localObjects[instruction.index];
							}
							Assets.focusActor = actor;
							
							Instruction.nextState = 8;
						} else {
							Assets.cursor.setState((byte)13, true, true);
							Assets.sceneRequested = true;
							if(Assets.sceneId == 16) {
								Instruction.nextState = 22;
							} else {
								Instruction.nextState = 13;
							}
						}
						instruction.done = true;
						break;
					case 11:
						// The timer is reduced in place; re-decoding in prepare restores it.
						if((instruction.timer -= delta) <= 0) {
							instruction.done = true;
						}
						break;
					case 12: {
						final Actor actor;
						if(instruction.shared) {
							actor = (Actor)sharedObjects[instruction.index];
						} else {
							actor = (Actor)localObjects[instruction.index];
						}
						
						ParticleEffect effect = null;
						// value 1 places the effect beside the actor, with layer picking the side,
						// above its top; value 3 uses the pixel of its row. Other values add
						// nothing but still finish.
						if(instruction.value == 1) {
							effect = new ParticleEffect(instruction.value, Assets.images, actor.frameId, ((Sprite)actor).col, (((Sprite)actor).x >> 8) + actor.layer * actor.getWidth(), (((Sprite)actor).y >> 8) - actor.getHeight());
						} else if(instruction.value == 3) {
							final int x = ((Sprite)actor).x >> 8;
							final int y = Utils.rowToPixel(((Sprite)actor).col) - actor.getHeight();
							
							effect = new ParticleEffect((byte)3, Assets.images, actor.frameId, ((Sprite)actor).col, x, y);
						}
						
						if(effect != null) {
							Assets.activeList.addElement(effect);
						}
						
						instruction.done = true;
						break;
					}
					default:
						break;
					}

					if(!instruction.done) {
						phaseDone = false;
					}
				}
			}

			for(int sprite = 0; sprite < Assets.spriteLists[0].size(); sprite++) {
				final int count = Assets.spriteLists[0].size();
				final Sprite currentSprite = (Sprite)Assets.spriteLists[0].elementAt(sprite);

				currentSprite.update(delta);

				// An update that changes the list size steps the index back, so the element now in
				// this slot is not skipped.
				if(count != Assets.spriteLists[0].size()) {
					sprite--;
				}
			}

			// Shared objects no move drove this step still move on their own; an Actor of a kind
			// other than 0, 1, 9, 11 and 13 is refreshed and holds the phase open, except kind 12
			// with a nonzero amount.
			for(int movable = 0; movable < sharedObjects.length; movable++) {
				if(!sharedUsed[movable]) {
					sharedObjects[movable].move(delta);
					
					byte kind;
					if(sharedObjects[movable] instanceof Actor && (kind = ((Actor)sharedObjects[movable]).kind) != 0 && kind != 1 && kind != 9 && kind != 11 && kind != 13 && (sharedObjects[movable].amount == 0 || kind != 12)) {
						((Actor)sharedObjects[movable]).refresh();
						phaseDone = false;
					}
				}
			}

			// Local Movables not driven this step move too; Actors of kinds other than 0, 1 and 9
			// hold the phase open, kind 6 only while getStatus() is -1 and without a refresh.
			for(int actor = 0; actor < localObjects.length; actor++) {
				if(localObjects[actor] instanceof Movable && !localUsed[actor]) {
					((Movable)localObjects[actor]).move(delta);
					
					byte kind;
					if(localObjects[actor] instanceof Actor && (kind = ((Actor)localObjects[actor]).kind) != 0 && kind != 1 && kind != 9) {
						if(kind != 6) {
							((Actor)localObjects[actor]).refresh();
							phaseDone = false;
						} else if(((Actor)localObjects[actor]).getStatus() == -1) {
							phaseDone = false;
						}
					}
				}
			}

			if(phaseDone) {
				// The next phase runs from after the old end to the next marked instruction, or to
				// the last instruction if none is marked.
				startIndex = endIndex + 1;
				if(startIndex >= sequences[currentSet].length) {
					finished = true;
				} else {
					for(int index = startIndex; index < sequences[currentSet].length; index++) {
						if(sequences[currentSet][index].marked) {
							endIndex = index;
							break;
						}
					}
					
					if(endIndex < startIndex) {
						endIndex = sequences[currentSet].length - 1;
					}

					reset();
					// The new phase starts at once with zero elapsed time, so one-shot
					// instructions take effect in this same frame; if that ends the set, so
					// does this call.
					if(step(0)) {
						return true;
					}
				}
			}
		}

		// Teardown: drops the set's objects and messages, marks no set running and hands type 6
		// sprites on through savedSprites, which becomes the active list.
		if(finished) {
			sharedObjects = null;
			localObjects = null;
			sharedUsed = null;
			localUsed = null;
			messages = GameScreen.clearStringTable(messages);
			sortedKeys = null;
			currentSet = -1;
			reset();

			// 将其中的保存用游戏精灵对象填入保存用游戏精灵列表。
			for(int i = 0; i < Assets.spriteLists[0].size(); i++) {
				if(Assets.spriteAt(Assets.spriteLists[0], i).type == 6) {
					Assets.savedSprites.addElement(Assets.spriteAt(Assets.spriteLists[0], i));
				}
			}

			Assets.activeList = Assets.savedSprites;
		}

		Assets.refreshList(Assets.spriteLists[0], true);

		Actor.sideFlag = true;
		Movable.pending = true;
		Actor.hidden = true;
		return finished;
	}

	/**
	 * Loads every set from paired resource 3 at rawIndex: a version byte (above 1 loads nothing
	 * and leaves sequences null), a set count, then per set a length and that many instruction
	 * words. Each set gets the built-in marked first instruction, and one extra final set holds a
	 * single slot for setSentinel. Read errors are printed and the stream is closed in every case.
	 */
	static void readSequences(final int mode, final int rawIndex) {
		clearSequences();
		final DataInputStream stream = new DataInputStream(GameScreen.openPairedResource(3, rawIndex));

		try {
			int version;
			if((version = stream.readByte()) > 1) {
				return;
			}

			int count = stream.readByte();

			sequences = new Instruction[count += 1][];
			// lastSet is the index of the extra set, one past the sets read.
			Instruction.lastSet = (byte)(count - 1);

			sequences[Instruction.lastSet] = new Instruction[1];

			for(int set = 0; set < Instruction.lastSet; set++) {
				final short length = (short)(stream.readShort() + 1);

				sequences[set] = new Instruction[length];
				// This word decodes as a marked shared move (opcode 0, target 0) of one tile along
				// secondaryAmount, making it phase 0 of the set.
				sequences[set][0] = new Instruction(0x80000101);

				for(int i = 1; i < length; i++) {
					sequences[set][i] = new Instruction(stream.readInt());
				}
			}
		} catch (final IOException exc) {
			exc.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (final IOException exc) {}
		}
	}

	/**
	 * Fills the single slot of the final set with a marked opcode 2 message, sortKey in bits 11-26
	 * and variant in the low byte, so running lastSet shows that one message. readSequences must
	 * have run first.
	 */
	static void setSentinel(final short sortKey, final byte variant) {
		sequences[lastSet][0] = new Instruction(0x90000000 | (sortKey & 0xffff) << 11 | (variant & 0xff));
	}

	/**
	 * Drops all loaded sets and marks no set running; prepare and step need readSequences again
	 * afterwards.
	 */
	static void clearSequences() {
		if(sequences != null) {
			for(int i = 0; i < sequences.length; i++) {
				sequences[i] = null;
			}
		}
		sequences = null;
		Instruction.currentSet = -1;
	}

}
