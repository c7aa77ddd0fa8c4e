/*
 * Decodes packed 32-bit script events for a stage and plays one script at a time as a cutscene
 * over the game's entities. loadScripts fills a static table of scripts, each loaded script led by
 * a synthetic breakpoint, plus one reserved slot that addEvent fills with a single dialog event.
 * prepareScript must run before runFrame: it re-decodes events, maps entity references to per-run
 * buffers and wraps the script's dialog text. runFrame is then called once per frame; it runs the
 * events up to the next breakpoint until all are done, moves on to the next segment, and drops the
 * per-run state when the script ends. All playback state is static and shared with Game and Enemy.
 */
package com.dalnevia.tilemap;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Each instance holds one event; its fields double as playback counters that runFrame uses up, so
 * an event that has played must be re-decoded before it plays again.
 */
final class ScriptEvent
{
	/**
	 * The raw code is kept so decodeFields can restore the counters runFrame changes (posX, posY,
	 * waitTime, isDone).
	 */
	private final int code;
	private byte eventType;
	private boolean isBreakPoint;
	/**
	 * True when objectId indexes moveables (bit 26 clear); false when it indexes objects, the
	 * entities made by this run's create-object events.
	 */
	private boolean isMoveable = false;
	private byte objectId;
	private short dialogIndex;
	private byte objectType;
	private short waitTime;
	private int posX, posY;
	private byte faceIndex;
	private byte objectCategory;
	private byte lookingDir;
	private byte animationType;

	/**
	 * Set by runFrame when the event finishes; done events are skipped, so each fires once per
	 * run.
	 */
	private boolean isDone = false;
	/**
	 * Marks events prepareScript has already adjusted, so the next prepareScript re-decodes them
	 * first and a create event's margin is not added twice.
	 */
	private boolean isInitialized = false;

	/**
	 * Per-frame flags, cleared at the start of each runFrame, that let only the first walk event
	 * for an entity drive it in a frame and keep the free-move loops from moving it again.
	 */
	private static boolean[] moveableDone;
	/**
	 * Moveables referenced by the running script, without duplicates; after prepareScript an
	 * event's objectId is an index into this array.
	 */
	private static Moveable[] moveables;

	private static boolean[] objectDone;
	/**
	 * Slots for entities created by type 3 events, filled in execution order; sized by the count
	 * of such events.
	 */
	private static Entity[] objects;

	/**
	 * -1 when no script runs; runFrame then only takes its cleanup path and returns true.
	 */
	static int currentScript = -1;

	/**
	 * First event of the current segment, or -1 before the first frame of a run.
	 */
	private static int startIndex;
	/**
	 * Last event, inclusive, of the current segment; prepareScript sets it to the script's first
	 * breakpoint.
	 */
	private static int breakIndex;

	/**
	 * Wrapped lines per dialog, one row per entry of dialogIndexes in ascending order; a dialog
	 * event finds its row through dialogPosition.
	 */
	static String[][] dialogLines;
	/**
	 * Dialog indexes used by the script, sorted ascending with duplicates kept.
	 */
	private static Vector dialogIndexes;


	static byte state;
	static int dialogScroll;
	/**
	 * -2 before a dialog event starts, 0 and up while text is revealed, -1 once the text is fully
	 * shown and a key is awaited.
	 */
	static int dialogProgress;
	static byte savedFaceIndex;
	static short dialogPosition;
	/**
	 * True when the last scene-result event ended with sceneResult 1.
	 */
	static boolean lastResult;
	/**
	 * Index of the reserved one-event script that addEvent fills; equals the script count read
	 * from the stream.
	 */
	static byte lastScriptIndex;

	/**
	 * Indexed by script, then event; slot 0 of every loaded script is a breakpoint.
	 */
	private static ScriptEvent[][] scripts;







	/**
	 * Bit 31 marks a breakpoint and bits 27 to 30 give the type; the mask after the arithmetic
	 * shift keeps bit 31 out of the type. The other bits are read by decodeFields according to the
	 * type.
	 */
	private ScriptEvent(int code)
	{
		System.out.println("creating script event from " + code);
		this.code = code;

		isBreakPoint = ((code >> 31) & 0x1) == 1;
		System.out.println("\tisBreakPoint: " + isBreakPoint);

		eventType = (byte) ((code >> 27) & 0xf);
		System.out.println("\teventType: " + eventType);

		decodeFields();
	}



	/**
	 * Reads the type's fields from the code and clears isDone and isInitialized; fields a type
	 * does not use keep their earlier values. Object references sit in bits 18 to 25, with bit 26
	 * clear meaning a moveable. Example: a walk event with bit 8 set and low byte 0xFE gives value
	 * -2, so posY becomes -2 * TileMap.tileSize * 256, a distance in 8-bit fixed-point pixels.
	 */
	private void decodeFields()
	{
		isInitialized = false;
		isDone = false;
		switch (eventType)
		{
			case 0: // person walk
				objectId = (byte) (code >> 18);
				isMoveable = ((code >> 26) & 1) != 1;
				// intentional fallthrough
			case 1: // screen scroll
				// Bit 8 picks the axis, so only one of posX and posY is written; the low byte is a
				// signed tile count.
				boolean isYDirection = ((code >> 8) & 1) == 1;
				byte value = (byte) code;
				if (isYDirection)
					posY = (value * TileMap.tileSize) << 8;
				else
					posX = (value * TileMap.tileSize) << 8;
				break;
			case 2: // dialog sequence
				// The short cast keeps bits 11 to 26, the same bits addEvent writes the index
				// into.
				dialogIndex = (short) (code >> 11);
				faceIndex = (byte) code;
				if (Game.sceneMode == 0 && faceIndex == 5)
					faceIndex = 2;
				break;
			case 3: // create object
				// objectType is bits 19 to 26 and the category bits 11 to 18; posX is a signed low
				// byte that later gets the prepareScript margin, and posY is bits 8 to 10, so 0 to
				// 7.
				objectType = (byte) (code >> 19);
				objectCategory = (byte) (code >> 11);
				posX = (byte) code;
				posY = (byte) ((code >> 8) & 0x7);
				break;
			case 4: // add object to script layer
				objectId = (byte) (code >> 18);
				isMoveable = ((code >> 26) & 1) != 1;
				break;
			case 5: // set enemy facing
				objectId = (byte) (code >> 18);
				isMoveable = ((code >> 26) & 1) != 1;
				// Bit 0 set gives facing 1, clear gives -1.
				lookingDir = (byte) ((code & 1) == 1 ? 1 : -1);
				break;
			case 6: // set enemy animation
			case 7: // toggle pending enemy animation
			case 12: // spawn effect
				objectId = (byte) (code >> 18);
				isMoveable = ((code >> 26) & 1) != 1;
				// intentional fallthrough
			case 8: // wait for scene result
				// Types 6, 7 and 12 fall through here after reading their object reference, so all
				// four types take animationType from the low byte.
				animationType = (byte) code;
				break;
			case 10: // transfer control
				animationType = (byte) code;
				// Only a zero low byte (talk to an object) needs an object reference, so only then
				// is one read.
				if (animationType == 0)
				{
					objectId = (byte) (code >> 18);
					isMoveable = ((code >> 26) & 1) != 1;
				}
				break;
			case 11: // wait
				// The low 16 bits as a signed short, counted down in milliseconds by runFrame.
				waitTime = (short) code;
				break;
		}

		System.out.println("\tobject ID: " + objectId + " (" + isMoveable + ")");
		System.out.println("\tdialogIndex: " + dialogIndex + ", faceIndex: " + faceIndex);
		System.out.println("\tobjectCategory: " + objectCategory + ", objectType: " + objectType);
		System.out.println("\tposition: " + posX + ", " + posY);
		System.out.println("\tlookingDir: " + lookingDir);
		System.out.println("\twaitTime: " + waitTime);
		System.out.println("\tanimationType: " + animationType);
	}



	/**
	 * Resets per-run state for script index and must run before runFrame plays it; margin is added
	 * to every create-object X. Each event that refers to a moveable has its objectId rewritten
	 * from Game's id to its position in a buffer without duplicates, so events naming the same
	 * moveable share one slot. Ends by setting state to 5.
	 */
	static void prepareScript(int index, int margin)
	{
		// clear all state
		Vector buf = new Vector();
		int objCount = 0;
		lastResult = false;
		startIndex = -1;
		breakIndex = -1;
		dialogIndexes = new Vector();

		// loop through script events
		for (int i = 0; i < scripts[index].length; i++)
		{
			// Events decoded earlier were changed by a previous run, so they are re-decoded first;
			// right after loading, isInitialized is false and this step is skipped.
			if (scripts[index][i].isInitialized)
				scripts[index][i].decodeFields();

			ScriptEvent evt = scripts[index][i];
			// Only the first breakpoint counts; for a loaded script that is slot 0, the synthetic
			// breakpoint.
			if (evt.isBreakPoint && breakIndex == -1)
				breakIndex = i;

			// Create events are only counted here; their slot in objects is chosen when they run.
			if (evt.eventType == 3) // create object
			{
				scripts[index][i].posX += margin;
				objCount++;
			}
			else if (evt.isMoveable)
			{
				Moveable moveable = Game.findMoveable(scripts[index][i].objectId);
				// Vector.contains and indexOf use equals, so the first occurrence's index becomes
				// the shared slot.
				if (!buf.contains(moveable))
					buf.addElement(moveable);

				scripts[index][i].objectId = (byte) buf.indexOf(moveable);
			}

			if (evt.eventType == 2) // dialog sequence
			{
				Short dialogIndex = new Short(evt.dialogIndex);
				byte k;
				// Insertion sort: the loop stops at the first larger entry, so an equal index goes
				// after the existing ones. Example: inserting 4 into [2, 5] stops at k = 1, giving
				// [2, 4, 5].
				for (k = 0; k < dialogIndexes.size(); k++)
				{
					Short diIndex = (Short) dialogIndexes.elementAt(k);
					if (dialogIndex.shortValue() < diIndex.shortValue())
						break;
				}
				dialogIndexes.insertElementAt(dialogIndex, k);
			}

			scripts[index][i].isInitialized = true;
		}

		// bind objects to secondary buffer
		objects = new Entity[objCount];
		objectDone = new boolean[objCount];

		// bind moveables to secondary buffer
		moveables = new Moveable[buf.size()];
		moveableDone = new boolean[buf.size()];
		for (int i = 0; i < buf.size(); i++)
		{
			moveables[i] = (Moveable) buf.elementAt(i);
			System.out.println("existing moveables " + i + ": " + moveables[i]);
		}

		currentScript = index;
		resetState(); // make sure certain state is cleared
		String[] dialogs;
		// buildDialogLines gets the sorted indexes, so row i of dialogLines matches entry i of
		// dialogIndexes.
		dialogLines = new String[(dialogs = Game.buildDialogLines(dialogIndexes)).length][];
		int width = Game.getDialogWidth();
		Vector buffer = new Vector();
		for (int i = 0; i < dialogs.length; i++)
		{
			// Each dialog is wrapped to the dialog width and copied from the shared buffer into
			// its own array.
			Game.wrapLine(dialogs[i], buffer, width);
			dialogLines[i] = new String[buffer.size()];
			for(int j = 0; j < buffer.size(); j++)
				dialogLines[i][j] = (String) buffer.elementAt(j);
		}
		state = 5;
	}



	/**
	 * Puts the dialog counters back to their not-started values and clears Game.sceneResult;
	 * called by prepareScript, at each segment change and when the script ends.
	 */
	private static void resetState()
	{
		dialogScroll = 0;
		dialogProgress = -2;
		savedFaceIndex = -1;
		dialogPosition = -1;

		Game.sceneResult = 0;
	}



	/**
	 * Advances the running script by milliSeconds and returns true once no script is running.
	 * Enemy's suspended, locked and dirty flags are cleared for the frame and set again before
	 * returning.
	 */
	static boolean runFrame(int milliSeconds)
	{
		boolean isDone = false;

		// prepare script execution
		Enemy.suspended = false;
		Enemy.locked = false;
		Enemy.dirty = false;

		if (currentScript != -1)
		{
			boolean allDone = true;
			// The per-frame claims are reset so each entity can again be driven by one walk event
			// this frame.
			for (int i = 0; i < objectDone.length; i++)
				objectDone[i] = false;

			for (int i = 0; i < moveableDone.length; i++)
				moveableDone[i] = false;

			// On a run's first frame, sprites and moveables are merged into layer 0, which then
			// serves as activeSprites for the run.
			if (startIndex == -1) // script has not started
			{
				// move the active sprites and the moveables into the
				// script layer and make it the active one
				for (int i = 0; i < Game.activeSprites.size(); i++)
				{
					Object obj = Game.activeSprites.elementAt(i);
					if (!Game.layers[0].contains(obj))
						Game.layers[0].addElement(obj);
				}

				for (int i = 0; i < moveables.length; i++)
					if (!Game.layers[0].contains(moveables[i]))
						Game.layers[0].addElement(moveables[i]);

				Game.activeSprites.removeAllElements();
				Game.activeSprites = Game.layers[0];

				// set execution start index
				startIndex = 1;
				// startIndex 1 skips the synthetic slot-0 breakpoint; with breakIndex at 0 no
				// event runs this frame, and the segment advance then opens the first real
				// segment. When the player's stateCode equals TileMap.rowMargin, or this is the
				// reserved script, slot 0 alone is the segment.
				if (Game.player.stateCode == TileMap.rowMargin || currentScript == lastScriptIndex)
					startIndex = breakIndex = 0;
			}

			// execute events up until nearest breakpoint
			for (int i = startIndex; i <= breakIndex; i++)
			{
				// Events startIndex through breakIndex run side by side, and the segment ends only
				// when all are done.
				ScriptEvent evt = scripts[currentScript][i];
				if (evt.isDone)
					continue;

				switch (evt.eventType)
				{
					case 0: // person walk
						Moveable movable = null;
						if (evt.isMoveable)
						{
							// A second walk event for the same entity in one segment waits: the
							// break leaves it not done, so allDone stays false until the first
							// finishes.
							movable = moveables[evt.objectId];
							if (moveableDone[evt.objectId])
								break;

							moveableDone[evt.objectId] = true;
						}
						else
						{
							movable = (Moveable) objects[evt.objectId];
							if (objectDone[evt.objectId])
								break;

							objectDone[evt.objectId] = true;
						}

						// posX or posY holds the distance still to go in 8-bit fixed point; a
						// nonzero posX means an X walk, otherwise a Y walk.
						if (evt.posX != 0)
						{
							int sign = evt.posX < 0 ? -1 : 1;
							((Enemy) movable).steerX(sign, false);
							int oldX = movable.posXFixed;
							movable.move(milliSeconds);
							int delta = movable.posXFixed - oldX;
							// If this frame's step reaches or passes the target, the overshoot is
							// taken back so the entity stops exactly on it. Example: 100 still to
							// go and a step of 130 pull the position back by 30.
							if (Math.abs(delta) >= Math.abs(evt.posX))
							{
								movable.posXFixed -= (delta - evt.posX);
								delta = evt.posX;
								evt.posX = 0;
								evt.isDone = true;
							}
							evt.posX -= delta;
						}
						else
						{
							int sign = evt.posY < 0 ? -1 : 1;
							((Enemy) movable).steerY(sign, false);
							int oldY = movable.posYFixed;
							movable.move(milliSeconds);
							int delta = movable.posYFixed - oldY;
							if (Math.abs(delta) >= Math.abs(evt.posY))
							{
								movable.posYFixed -= (delta - evt.posY);
								delta = evt.posX;
								evt.posY = 0;
								evt.isDone = true;
							}
							evt.posY -= delta;
						}
						break;
					case 1: // scroll screen
						// subtract distance travelled in this frame
						int dist = (milliSeconds * Enemy.speedTable[0]) >> 10;
						// The frame's distance is milliSeconds times speedTable[0] over 1024, so
						// 40 ms at 512 gives 20, signed to match the remaining posX.
						if (evt.posX < 0)
							dist = -dist;

						// check if this is the final frame
						if (Math.abs(dist) >= Math.abs(evt.posX))
						{
							// The final frame is clamped to the remaining distance, so scrollDelta
							// gets exactly the event's total.
							dist = evt.posX;
							evt.isDone = true;
						}
						evt.posX -= dist;
						Game.scrollDelta += dist;
						break;
					case 2: // show dialog sequence
						if (dialogProgress == -2) // first time this function is called
						{
							// dialogProgress returns to -2 only in resetState, which runs between
							// segments, so this setup happens once per segment; dialogPosition
							// picks the dialogLines row.
							savedFaceIndex = evt.faceIndex;
							dialogPosition = (short) dialogIndexes.indexOf(
									new Short(evt.dialogIndex));
							dialogProgress = 0;
							dialogScroll = 0;
						}
						else if (dialogProgress == -1)
						{
							// The start key raises dialogScroll and the end key lowers it, never
							// below 0.
							if ((Game.keyState & Game.keyStartMask) != 0)
								dialogScroll++;

							if ((Game.keyState & Game.keyEndMask) != 0)
								dialogScroll = Math.max(0, --dialogScroll);

							// This key mask is shared with the dialogProgress >= 0 branch. The first
							// press skips to dialogProgress -1, and a second press finishes the dialog.
							if ((Game.keyState & 0x200100L) != 0L)
								evt.isDone = true;
						}
						else if (dialogProgress >= 0)
						{
							// The reveal counter grows by 56 per millisecond.
							dialogProgress += milliSeconds * 56;
							if ((Game.keyState & 0x200100L) != 0L)
								dialogProgress = -1;
						}
						break;
					case 3: // create object
						Entity entity;
						if (evt.objectCategory == 5)
							entity = new Enemy(evt.objectType,
									Game.spriteImages, evt.posX, evt.posY);
						else if (evt.objectCategory == 4)
							entity = new Moveable(evt.objectType,
									Game.spriteImages, evt.posX, evt.posY);
						else
							entity = new Entity(evt.objectCategory,
									evt.objectType, Game.spriteImages, evt.posX,
									evt.posY);
						// objects has one slot per create event, and create events finish in the
						// frame they run, so slots fill in script order.
						for (int j = 0; j < objects.length; j++)
						{
							if (objects[j] == null)
							{
								objects[j] = entity;
								break;
							}
						}
						Game.layers[0].addElement(entity);
						evt.isDone = true;
						break;
					case 4: // add object to script layer
						Entity target;
						if (evt.isMoveable)
							target = moveables[evt.objectId];
						else
							target = objects[evt.objectId];

						Game.addToLayer(Game.layers[0],
								target);
						evt.isDone = true;
						break;
					case 5: // set enemy facing
						Enemy enemy;
						if (evt.isMoveable)
							enemy = (Enemy) moveables[evt.objectId];
						else
							enemy = (Enemy) objects[evt.objectId];

						enemy.facing = evt.lookingDir;
						evt.isDone = true;
						break;
					case 6: // set enemy animation
						if (evt.isMoveable)
							enemy = (Enemy) moveables[evt.objectId];
						else
							enemy = (Enemy) objects[evt.objectId];

						enemy.setAnimation(evt.animationType, true, true);
						evt.isDone = true;
						break;
					case 7: // toggle pending enemy animation
						if (evt.isMoveable)
							enemy = (Enemy) moveables[evt.objectId];
						else
							enemy = (Enemy) objects[evt.objectId];

						// A negative pendingAnim takes the event's animation; any other value
						// becomes -1.
						enemy.pendingAnim = (enemy.pendingAnim < 0 ? evt.animationType : -1);
						evt.isDone = true;
						break;
					case 8: // wait for scene result
						// Until a scene result exists, the camera scrolls each frame using the
						// low-byte value; once a result exists and the choice is made, lastResult
						// records whether it was 1 and the result is cleared.
						if (Game.sceneResult == 0)
						{
							Game.scrollCamera(evt.animationType, TileMap.offsetY, TileMap.offsetY + TileMap.viewHeight);
							break;
						}

						if (Game.isChoiceMade())
						{
							lastResult = Game.sceneResult == 1;
							Game.sceneResult = 0;
							evt.isDone = true;
						}
						break;
					case 9: // advance dialog
						// A pending dialog flag is cleared in place of advancing; either way the
						// event finishes in one frame.
						if (!Game.dialogPending)
							Game.advanceDialog();
						else
							Game.dialogPending = false;

						evt.isDone = true;
						break;
					case 10: // transfer control
						// A low byte of 0 hands control to a talk target; any other value plays a
						// sound and changes the scene, with the state chosen by stage.
						if (evt.animationType == 0)
						{
							if (evt.isMoveable)
								enemy = (Enemy) moveables[evt.objectId];
							else
								enemy = (Enemy) objects[evt.objectId];

							Game.talkTarget = enemy;
							state = 8;
						}
						else
						{
							Game.soundPlayer.play((byte) 13, true, true);
							Game.sceneChanged = true;
							if (Game.stageId == 16)
								state = 22;
							else
								state = 13;
						}
						evt.isDone = true;
						break;
					case 11: // wait
						// The compound assignment narrows back to short. Example: 500 with 200 ms
						// frames goes to 300, 100, then -100 and finishes on the third frame.
						evt.waitTime -= milliSeconds;
						if (evt.waitTime <= 0)
							evt.isDone = true;

						break;
					case 12: // spawn effect
						if (evt.isMoveable)
							enemy = (Enemy) moveables[evt.objectId];
						else
							enemy = (Enemy) objects[evt.objectId];

						// Value 1 spawns one frame width ahead of the enemy in its facing
						// direction and one frame height above; value 3 spawns at the enemy's X on
						// the row derived from its column. Other values create nothing but still
						// finish.
						Effect effect = null;
						if (evt.animationType == 1)
							effect = new Effect(evt.animationType,
									Game.spriteImages
									, enemy.spawnTile
									, enemy.column
									, (enemy.posXFixed >> 8) + (enemy.facing * enemy.frameWidth())
									, (enemy.posYFixed >> 8) - enemy.frameHeight()
								);
						else if (evt.animationType == 3)
						{
							int fxX = enemy.posXFixed >> 8;
							int fxY = TileMap.pixelToRow(enemy.column) - enemy.frameHeight();
							effect = new Effect((byte) 3,
									Game.spriteImages
									, enemy.spawnTile
									, enemy.column
									, fxX
									, fxY
								);
						}
						if (effect != null)
							Game.activeSprites.addElement(effect);

						evt.isDone = true;
						break;
				}

				if (!evt.isDone)
					allDone = false;
			}

			// update entity state
			for (int i = 0; i < Game.layers[0].size(); i++)
			{
				int sizeBefore = Game.layers[0].size();
				((Entity) Game.layers[0].elementAt(i))
						.update(milliSeconds);
				// An update that changes the layer size shifts the later entries, so the index
				// steps back to visit the one now at i.
				if (sizeBefore != Game.layers[0].size())
					i--;
			}

			// handle moveable entities
			for (int i = 0; i < moveables.length; i++)
			{
				// Moveables driven by a walk event this frame are skipped so they move only once.
				if (moveableDone[i])
					continue;

				moveables[i].move(milliSeconds);
				byte behavior;
				if (moveables[i] instanceof Enemy)
				{
					// Enemies with other behaviors keep animating and hold the segment open;
					// behavior 12 holds it only while stepCount is 0.
					if ((behavior = ((Enemy) moveables[i]).behavior) != 0
							&& behavior != 1
							&& behavior != 9
							&& behavior != 11
							&& behavior != 13
							&& (moveables[i].stepCount == 0
									|| behavior != 12))
					{
						// step animation
						((Enemy) moveables[i]).advanceAnimation();
						allDone = false;
					}
				}
			}

			// handle object entities
			for (int i = 0; i < objects.length; i++)
			{
				// Only Moveable objects move, so other entities never hold the segment open.
				if (!(objects[i] instanceof Moveable) || objectDone[i])
					continue;

				((Moveable) objects[i]).move(milliSeconds);
				byte behavior;
				if (objects[i] instanceof Enemy)
				{
					if ((behavior = ((Enemy) objects[i]).behavior) != 0
							&& behavior != 1
							&& behavior != 9)
					{
						// Behavior 6 is not animated here and holds the segment only while
						// currentFrame() returns -1.
						if (behavior != 6)
						{
							// step animation
							((Enemy) objects[i]).advanceAnimation();
							allDone = false;
						}
						else if (((Enemy) objects[i]).currentFrame() == -1)
								allDone = false;
					}
				}
			}

			// if all events processed, advance to next breakpoint
			if (allDone)
			{
				// The next segment starts after the old breakpoint and ends at the first
				// breakpoint at or after that index, or at the last event if there is none.
				startIndex = breakIndex + 1;
				if (startIndex < scripts[currentScript].length)
				{
					for (int i = startIndex; i < scripts[currentScript].length; i++)
					{
						if (scripts[currentScript][i].isBreakPoint)
						{
							breakIndex = i;
							break;
						}
					}

					if (breakIndex < startIndex)
						breakIndex = scripts[currentScript].length - 1;

					// The new segment starts at once with zero elapsed time. Its result is not
					// passed back, so if the script ends inside this call, the next call reports
					// it after finding currentScript at -1.
					resetState();
					// next script event is ready to start
					runFrame(0);
				}
				else
					isDone = true;
			}
		}
		else
			isDone = true;

		// Drops the per-run buffers, trims the dialog lines, and copies type-6 sprites from layer
		// 0 into savedSprites, which then becomes activeSprites.
		if (isDone) // all events handled
		{
			moveables = null;
			objects = null;
			moveableDone = null;
			objectDone = null;
			dialogLines = Game.trimDialogLines(dialogLines);
			dialogIndexes = null;
			currentScript = -1;
			resetState();

			// keep sprites of type 6 to be redrawn
			for (int i = 0; i < Game.layers[0].size(); i++)
				if (Game.getEntity(Game.layers[0], i).type == 6)
					Game.savedSprites.addElement(Game.getEntity(Game.layers[0], i));

			Game.activeSprites = Game.savedSprites;
		}

		// Layer 0 is updated every frame, cleanup frames included, before the Enemy flags are
		// restored.
		Game.updateLayer(Game.layers[0], true);
		Enemy.suspended = true;
		Enemy.locked = true;
		Enemy.dirty = true;

		return isDone;
	}







	/**
	 * Replaces the script table from paged stream 3 of the stage. The data is a version byte
	 * (above 1 leaves scripts null), a script-count byte, then for each script a short N followed
	 * by N ints. Each script gets one extra leading slot for the synthetic breakpoint.
	 */
	static void loadScripts(int offset, int stageId)
	{
		clearScripts();
		DataInputStream in = new DataInputStream(GameScreen.openPagedStream(3, stageId));
		try
		{
			byte version;
			if ((version = in.readByte()) > 1)
				return;

			byte dataSize;
			// There are dataSize + 1 rows; the last is the reserved one-event script, whose slot
			// stays null until addEvent runs.
			scripts = new ScriptEvent[(dataSize = in.readByte()) + 1][];
			lastScriptIndex = dataSize;
			scripts[lastScriptIndex] = new ScriptEvent[1];
			for (int i = 0; i < dataSize; i++)
			{
				short eventCount = (short) (in.readShort() + 1);
				scripts[i] = new ScriptEvent[eventCount];
				System.out.println("**************** loading script: " + i);
				// This is breakpoint type 0 with bit 8 set and a low byte of 1: moveable 0 (the
				// player) walks one tile in Y, when runFrame's start condition runs index 0.
				scripts[i][0] = new ScriptEvent(0x80000101); // add breakpoint at beginning
				// Each event code is read as a big-endian int and decoded by the constructor.
				for (int j = 1; j < eventCount; j++)
					scripts[i][j] = new ScriptEvent(in.readInt());
			}
		}
		catch (IOException e)
		{
			// A read failure leaves the unread rows and slots null; the stream is still closed in
			// the finally block.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
			}
		}
	}



	/**
	 * Fills the reserved script with one breakpoint dialog event and needs loadScripts to have run
	 * first. Example: dialogIndex 3 and faceIndex 1 give 0x90001801, which decodes as type 2 with
	 * dialogIndex 3 and faceIndex 1.
	 */
	static void addEvent(short dialogIndex, byte faceIndex)
	{
		// breakpoint dialog event (type 2)
		scripts[lastScriptIndex][0] = new ScriptEvent(
				(0x90000000
						| ((dialogIndex & 0xffff) << 11)
						| (faceIndex & 0xff)));
	}



	/**
	 * Drops every script and marks none as running; a later runFrame then takes its cleanup path
	 * and returns true.
	 */
	static void clearScripts()
	{
		if (scripts != null)
			for (int i = 0; i < scripts.length; i++)
				scripts[i] = null;
		scripts = null;
		currentScript = -1;
	}
}
