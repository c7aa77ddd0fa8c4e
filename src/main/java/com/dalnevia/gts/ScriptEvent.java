/*
 * Decodes and plays scripted cutscene sequences. loadScripts reads each level's scripts as packed
 * 32-bit words, and the ScriptEvent constructor unpacks each word into a breakpoint flag, an event
 * type and fields that depend on the type. prepare must then run on one script index: it remaps
 * object IDs, collects and loads the dialog texts, and resets the playback state. After that,
 * update is called each frame until it returns true. update runs the events between breakpoints as
 * one batch in parallel, and moves on to the next batch only when every event in the batch is
 * computed and no simulated character is still busy animating. All playback state lives in static
 * fields, so only one script can run at a time.
 */
package com.dalnevia.gts;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Each instance is one decoded event. reset rebuilds its fields from encodedValue, and update uses
 * positionX, positionY and waitTime as counters that it uses up as the event progresses.
 */
class ScriptEvent
{
	/**
	 * The raw packed word is kept so that reset can restore the fields that prepare and update
	 * overwrite.
	 */
	private final int encodedValue;
	
	final byte eventType;
	final boolean isBreakPoint;
	
	/**
	 * isObjectIDFromFloor chooses existingMoveables over createdPlaceables when objectID is
	 * resolved. isComputed marks the event as done within its batch. isPrepared tells prepare to
	 * reset the event before using it again.
	 */
	boolean	isObjectIDFromFloor = false,	isComputed = false,	isPrepared = false;
	/**
	 * After prepare, the objectID of a floor object is an index into existingMoveables, not the
	 * floor ID. For a created object it indexes createdPlaceables, which fill in the order that
	 * CREATE_OBJECT events run.
	 */
	byte	objectID, objectType, objectCategory, faceIndex, lookingDir, animationType;
	short	dialogIndex, waitTime;
	/**
	 * For move events these hold the remaining distance, with 8 fractional bits. For CREATE_OBJECT
	 * they hold the tile and the plane.
	 */
	int		positionX, positionY;
	
	/**
	 * These phase codes are compared with the animationType of TRIGGER_PHASE events.
	 */
	private static final byte		
		PHASE_INSULT	= 0,
		PHASE_FINISHED	= 1;
	
	final static byte 	
	MOVE_OBJECT	= 0, 		// + existingMoveable or CreatedMoveables + destination X + destination Y (in tiles)
	MOVE_CAMERA	= 1,		// + destination X (in tiles)
	DISPLAY_DIALOG	= 2, 	// + textID_SpriteType
	CREATE_OBJECT	= 3,	// + spriteCategory + spriteType + position X (in tiles) + plane
	DESTROY_OBJECT	= 4,	// + existingMoveable or CreatedMoveables
	SET_LOOKING_DIR	= 5,	// + existingMoveable or CreatedMoveables + direction
	SET_ANIMATION	= 6, 	// existingMoveable or CreatedMoveables + animation id
	TOGGLE_POINT	= 7, 	// existingMoveable or CreatedMoveables + point ID
	DISPLAY_TRANSITION	= 8, 
	TRIGGER_TIMER	= 9, 
	TRIGGER_PHASE	= 10,
	WAIT			= 11,
	DISPLAY_EFFECT	= 12;
	
	/**
	 * Bit 31 is the breakpoint flag and bits 27 to 30 are the event type. Each mask is applied
	 * after the arithmetic shift, so sign extension never leaks into the result.
	 */
	private static final byte 
	IS_BREAK_POINT_SHIFT				= (byte) (Integer.SIZE - 1),
	IS_BREAK_POINT_MASK					= (byte) 1,
	
	EVENT_TYPE_SHIFT					= (byte) (Integer.SIZE - 5),
	EVENT_TYPE_MASK						= (byte) 0x0F;
	
	private static final int
	EVENT_INFORMATION_MASK				= 0x07FFFFFF;
	
	/**
	 * The object ID occupies bits 18 to 25. When bit 26 is clear, the ID names an object already
	 * on the floor.
	 */
	private static final byte
	OBJECT_ID_SHIFT						= (byte) 18;
	private static final short
	OBJECT_ID_MASK						= (short) 0xFF;
	
	/**
	 * The dialog index uses bits 11 to 26. These overlap the object bits, which is harmless
	 * because the two are never read for the same event type.
	 */
	private static final byte
	OBJECT_IS_CREATED_SHIFT 			= (byte) (OBJECT_ID_SHIFT + 8),
	OBJECT_IS_CREATED_MASK				= (byte) 1,
	
	DIALOG_INDEX_SHIFT					= (byte) 11;
	
	private static final int
	DIALOG_INDEX_MASK					= 0x0000FFFF;
	private static final short
	DIALOG_FACE_INDEX_MASK				= (short) 0xFF;
	
	/**
	 * The object type uses bits 19 to 26 and the category uses bits 11 to 18. The low byte of a
	 * create event is a signed tile, and bits 8 to 10 are its plane.
	 */
	private static final byte
	OBJECT_TYPE_SHIFT					= (byte) (DIALOG_INDEX_SHIFT + 8);
	private static final short
	OBJECT_TYPE_MASK					= (short) 0xFF;
	
	private static final int
	WAIT_TIME_MASK						= 0x0000FFFF;
	
	/**
	 * For moves, bit 8 selects the y axis, and the low byte is a signed tile count.
	 */
	private static final byte
	DESTINATION_DIRECTION_SHIFT			= (byte) 8,
	DESTINATION_DIRECTION_MASK			= (byte) 1;
	
	private static final short
	DESTINATION_DISPLACEMENT_MASK		= (short) 0xFF,
	
	CREATE_POSITION_TILE_MASK			= (short) 0xFF;
	private static final byte
	CREATE_POSITION_PLANE_SHIFT			= (byte) 8,
	CREATE_POSITION_PLANE_MASK			= (byte) 7,
	
	OBJECT_CATEGORY_SHIFT				= (byte) 11;
	private static final short
	OBJECT_CATEGORY_MASK				= (short) 0xFF;
	
	private static final byte
	LOOKING_DIRECTION_MASK				= (byte) 1;
	
	private static final short
	ANIMATION_TYPE_MASK					= (short) 0xFF;
	
	/**
	 * For example, 0x90001801 gives (value >> 31) & 1 = 1, so it is a breakpoint, and (value >>
	 * 27) & 0x0F = 2, so it is DISPLAY_DIALOG.
	 */
	private ScriptEvent(int encoded_Value)
	{
System.out.println("creating script event from " + encoded_Value);
		this.encodedValue = encoded_Value;
		
		this.isBreakPoint	=				(encoded_Value >> IS_BREAK_POINT_SHIFT	& IS_BREAK_POINT_MASK) == 1;
System.out.println("	isBreakPoint: " + isBreakPoint);
		this.eventType		=		(byte)	(encoded_Value >> EVENT_TYPE_SHIFT 		& EVENT_TYPE_MASK);
System.out.println("	eventType: " + eventType);
		reset();
	}
	
	private ScriptEvent(short dialog_Index, byte face_Index)
	{
		// 0x90000000 sets the breakpoint bit and event type 2, and the index and face are placed
		// where reset reads them back.
		this(0x90000000 | (dialog_Index & DIALOG_INDEX_MASK) << DIALOG_INDEX_SHIFT | face_Index & DIALOG_FACE_INDEX_MASK);
	}
	
	/**
	 * Rebuilds every field that the event type uses from encodedValue and clears the progress
	 * flags. Fields that the type does not use keep their earlier values.
	 */
	private void reset()
	{
		this.isPrepared = false;
		this.isComputed = false;
		
		switch (eventType)
		{
		case MOVE_OBJECT:
			objectID = (byte) 			(encodedValue >> OBJECT_ID_SHIFT & OBJECT_ID_MASK);
			isObjectIDFromFloor =		(encodedValue >> OBJECT_IS_CREATED_SHIFT & OBJECT_IS_CREATED_MASK) != 1;
		// MOVE_OBJECT falls through to here, so it shares the displacement decoding with
		// MOVE_CAMERA.
		case MOVE_CAMERA:
			final boolean y_Direction = (encodedValue >> DESTINATION_DIRECTION_SHIFT & DESTINATION_DIRECTION_MASK) == 1;
			final byte displacement = (byte) (encodedValue & DESTINATION_DISPLACEMENT_MASK);
			// For example, a low byte of 0xFD with bit 8 clear becomes -3 through the byte cast,
			// so positionX = -3 * TILE_SIZE << 8. The other axis is left untouched.
			if (y_Direction) 
				positionY = displacement * Floor.TILE_SIZE << 8;
			else 
				positionX = displacement * Floor.TILE_SIZE << 8;
			break;
		case DISPLAY_DIALOG:
			dialogIndex	= 	(short)	(encodedValue >> DIALOG_INDEX_SHIFT & DIALOG_INDEX_MASK);
			faceIndex = 	(byte)	(encodedValue & DIALOG_FACE_INDEX_MASK);
			
			// The face is remapped only while Game.environment is 0. Because the remap derives
			// from encodedValue, every reset applies it again.
			if (Game.environment == 0 && faceIndex == 5) 
				faceIndex = 2;
			break;
		case CREATE_OBJECT:
			objectType = 	(byte) 	(encodedValue >> OBJECT_TYPE_SHIFT & OBJECT_TYPE_MASK);
			objectCategory =(byte) 	(encodedValue >> OBJECT_CATEGORY_SHIFT & OBJECT_CATEGORY_MASK);
			// This is a signed tile relative to the script's reference point; prepare adds
			// reference_Tile to it.
			positionX =		   		(byte)	(encodedValue & CREATE_POSITION_TILE_MASK);
			positionY =				(byte)	(encodedValue >> CREATE_POSITION_PLANE_SHIFT & CREATE_POSITION_PLANE_MASK);
			break;
		case DESTROY_OBJECT:
			objectID =		(byte) (encodedValue >> OBJECT_ID_SHIFT & OBJECT_ID_MASK);
			isObjectIDFromFloor =		(encodedValue >> OBJECT_IS_CREATED_SHIFT & OBJECT_IS_CREATED_MASK) != 1;
			break;
		case SET_LOOKING_DIR:
			objectID =		(byte) (encodedValue >> OBJECT_ID_SHIFT & OBJECT_ID_MASK);
			isObjectIDFromFloor =		(encodedValue >> OBJECT_IS_CREATED_SHIFT & OBJECT_IS_CREATED_MASK) != 1;
			// Bit 0 set gives a direction of 1; bit 0 clear gives -1.
			lookingDir = 	(byte) ((encodedValue & LOOKING_DIRECTION_MASK) == 1 ? 1 : -1);
			break;
		case SET_ANIMATION:
		case TOGGLE_POINT:
		case DISPLAY_EFFECT:
			objectID =		(byte) (encodedValue >> OBJECT_ID_SHIFT & OBJECT_ID_MASK);
			isObjectIDFromFloor =		(encodedValue >> OBJECT_IS_CREATED_SHIFT & OBJECT_IS_CREATED_MASK) != 1;
		// The object-targeting events above fall through to here so that they also read
		// animationType from the low byte.
		case DISPLAY_TRANSITION:
		case TRIGGER_PHASE:
			animationType = (byte) (encodedValue & ANIMATION_TYPE_MASK);
			// Only the insult phase names a target character; the other phases leave objectID as
			// it was.
			if (eventType == TRIGGER_PHASE && animationType == PHASE_INSULT)
			{
				objectID =		(byte) (encodedValue >> OBJECT_ID_SHIFT & OBJECT_ID_MASK);
				isObjectIDFromFloor =		(encodedValue >> OBJECT_IS_CREATED_SHIFT & OBJECT_IS_CREATED_MASK) != 1;
			}
			break;
		case WAIT:
			waitTime = (short) (encodedValue & WAIT_TIME_MASK);
			break;
		}
System.out.println("	object ID: " + objectID + " (" + isObjectIDFromFloor + ")");
System.out.println("	dialogIndex: " + dialogIndex + ", faceIndex: " + faceIndex);
System.out.println("	objectCategory: " + objectCategory + ", objectType: " + objectType);
System.out.println("	position: " + positionX + ", " + positionY);
System.out.println("	lookingDir: " + lookingDir);
System.out.println("	waitTime: " + waitTime);
System.out.println("	animationType: " + animationType);
	}
	
	/**
	 * A value of -1 means no script is prepared, and update then reports the script as over.
	 */
	static
	int
		scriptIndex = -1;
	/**
	 * These are the inclusive bounds of the running batch. A start of -1 means the first update
	 * has not yet done its setup.
	 */
	private static
	int
		scriptEventStartIndex, scriptEventEndIndex;
	
	static
	String[][] scriptTexts;
	
	/**
	 * Holds the Short dialog indices in ascending order, keeping duplicates. Each position matches
	 * a row of scriptTexts.
	 */
	private static Vector dialogIndexList;

	static
	byte	phaseNextScript;
	/**
	 * scriptDialogProgress is -2 before a dialog starts, 0 or more while its text is being
	 * revealed, and -1 once it is fully shown.
	 */
	static
	int		scriptDialogScrolling,	scriptDialogProgress;
	static
	byte	scriptDialogFace;
	static
	short	scriptDialogIndex;
	static
	boolean scriptDisplayNoise;
	
	/**
	 * Index of the extra script slot that follows the loaded scripts and holds the single dialog
	 * event built by setCustomScript.
	 */
	static
	byte CUSTOM_SCRIPT;
	
	static
	ScriptEvent[][] scriptEvents;
	
	/* character filled arrays containing pointers to existing moveables on the floor and created moveables via script,
	 * indexed by character ID, thus optimizing move event computations, together with boolean isSimulated arrays
	 */
	private static
	boolean[] existingMoveablesSimulated, createdMoveablesSimulated;
	private static
	Moveable[] existingMoveables;
	private static
	Placeable[] createdPlaceables;
	
	static
	void prepare(int script_Index, int reference_Tile)
	{
		// Collects the distinct floor moveables named by events and counts CREATE_OBJECT events,
		// so that update can index both by the objectID of an event.
		Vector existing_Moveables = new Vector();
		int created_Moveables_Nb = 0;
		scriptDisplayNoise = false;
		scriptEventStartIndex = scriptEventEndIndex = -1;
		dialogIndexList = new Vector();
		
		// we loop on the whole script to get detect all the created moveables and the indices of those that actually exist on the floor
		for (int event_Index = 0; event_Index < scriptEvents[script_Index].length; event_Index++)
		{
			final ScriptEvent event = scriptEvents[script_Index][event_Index];
			
			// The reset restores the floor ID and the relative tile. Without it, a second prepare
			// would look up the stored array index as a floor ID and add reference_Tile a second
			// time.
			if ( event.isPrepared ) event.reset();
			
			// The first breakpoint closes the first batch. Loaded scripts begin with a breakpoint,
			// so for them this is 0.
			if (event.isBreakPoint && scriptEventEndIndex == -1) scriptEventEndIndex = event_Index;
			
			// here we initialize the arrays of references for the moveables
			if (event.eventType == CREATE_OBJECT)
			{
				// For example, a tile of 3 with reference_Tile 10 gives 13.
				scriptEvents[script_Index][event_Index].positionX += reference_Tile;
				created_Moveables_Nb++;
			}
			else if (event.isObjectIDFromFloor)
			{
				// For example, events naming floor IDs 7, 4 and 7 end up with indices 0, 1 and 0.
				final Moveable moveable = Game.get(scriptEvents[script_Index][event_Index].objectID);
				
				// if the currently affected object doesn't exist in the array, we add it
				if ( !existing_Moveables.contains(moveable) ) existing_Moveables.addElement(moveable);
				
				// the object ID to use for the upcoming animation is recomputed with the array position
				scriptEvents[script_Index][event_Index].objectID = (byte) existing_Moveables.indexOf(moveable);
			}
			
			// we check for the dialogs
			if (event.eventType == DISPLAY_DIALOG)
			{
				final Short dialog_Index = new Short(event.dialogIndex);
				byte insert_Index = 0;

				// The new index goes before the first larger value. For example, dialogs 12, 5 and
				// 12 give the list 5, 12, 12.
				for (; insert_Index < dialogIndexList.size(); insert_Index++)
				{
					final Short value = (Short) dialogIndexList.elementAt(insert_Index);
					if (dialog_Index.shortValue() < value.shortValue()) break;
				}
				dialogIndexList.insertElementAt(dialog_Index, insert_Index);
			}
			
			event.isPrepared = true;
		}
			
		// this array will contain the moveables to be created and added to the placeable list
		createdPlaceables = new Placeable[created_Moveables_Nb];
		createdMoveablesSimulated = new boolean[created_Moveables_Nb];
		
		// and this array will contain the preexisting moveables
		existingMoveables = new Moveable[existing_Moveables.size()];
		existingMoveablesSimulated = new boolean[existing_Moveables.size()];
		for (int i = 0; i < existing_Moveables.size(); i++)
		{
			existingMoveables[i] = (Moveable) existing_Moveables.elementAt(i);
System.out.println("existing moveables " + i + ": " + existingMoveables[i]);
		}
		existing_Moveables = null;
		
		scriptIndex = script_Index;
		
		resetState();
		
		// load the texts of the dialogs collected above, sorted by dialog index
		final String[] script_Text = Game.loadTxt(dialogIndexList);
		// The rows follow the order of dialogIndexList, so update can find a dialog's lines with
		// indexOf on that list.
		scriptTexts = new String[script_Text.length][];
		
		// split each dialog text into lines fitting the dialog width
		final int width = Game.getDialogWidth();
		Vector split_Strings = new Vector();

		for (int i = 0; i < script_Text.length; i++)
		{
			Game.cutSystemString(script_Text[i], split_Strings, width);
			scriptTexts[i] = new String[split_Strings.size()];
			for (int s = 0; s < split_Strings.size(); s++)
			{
				scriptTexts[i][s] = (String) split_Strings.elementAt(s);
			}
		}
		
		// This is the default; TRIGGER_PHASE events overwrite phaseNextScript.
		phaseNextScript = 5;
	}
	
	private static
	void resetState()
	{
		// resetState runs in prepare, between batches and at the end, so each batch's dialog
		// starts again from state -2.
		scriptDialogScrolling = 0;
		scriptDialogProgress = -2;
		scriptDialogFace = -1;
		scriptDialogIndex = -1;
		
		Game.transitionAnimationMode = 0;
	}
	
	// returns true if the script sequence is over
	static
	boolean update(int time_Delta)
	{
		boolean script_Over = false;
		// These flags stay off during the events and simulations below, and every call switches
		// them back on at its end.
		Character.processPhysics = false;
		Character.processCollisions = false;
		Character.processAI = false;
		
		if (scriptIndex != -1)
		{
			boolean next_State = true;

			// The flags are cleared each frame, so MOVE_OBJECT moves a given moveable at most once
			// per frame. A second move of the same moveable in the batch stays uncomputed and
			// holds the batch.
			for (int i = 0; i < createdMoveablesSimulated.length; i++)		createdMoveablesSimulated[i] = false;
			for (int i = 0; i < existingMoveablesSimulated.length; i++)		existingMoveablesSimulated[i] = false;
			
			// First-call setup: the floor moveables and current effects go into displayBuffer[0].
			// After that, new effects are added straight to the display buffer.
			if (scriptEventStartIndex == -1)
			{
				for (int i = 0; i < Game.currentEffectList.size(); i++)
				{
					final Object object = Game.currentEffectList.elementAt(i);
					if ( !Game.displayBuffer[0].contains(object) ) Game.displayBuffer[0].addElement(object);
				}
				
				for (int i = 0; i < existingMoveables.length; i++)
				{
					if ( !Game.displayBuffer[0].contains(existingMoveables[i]) )
						Game.displayBuffer[0].addElement(existingMoveables[i]);
				}
				
				// for the effects that moved to the script event list, we remove them, for the others, we keep their reference
				Game.currentEffectList.removeAllElements();
				Game.currentEffectList = Game.displayBuffer[0];
				
				scriptEventStartIndex = 1;
				// Event 0 is skipped unless the player is on the second action plane or the script
				// is CUSTOM_SCRIPT. For CUSTOM_SCRIPT, event 0 is its dialog.
				if (Game.max.plane == Floor.SECOND_ACTION_PLANE || scriptIndex == CUSTOM_SCRIPT) scriptEventStartIndex = scriptEventEndIndex = 0;
			}
			for (int script_Event_Index = scriptEventStartIndex; script_Event_Index <= scriptEventEndIndex; script_Event_Index++)
			{
				final ScriptEvent event = scriptEvents[scriptIndex][script_Event_Index];
				
				if (!event.isComputed)
				{
					switch (event.eventType) {
					case (MOVE_OBJECT):
						final Moveable	moveable;
						
						if (event.isObjectIDFromFloor)
						{
							moveable = existingMoveables[event.objectID];
							if (existingMoveablesSimulated[event.objectID]) break;
							
							existingMoveablesSimulated[event.objectID] = true;
						}
						else
						{
							moveable = (Moveable) createdPlaceables[event.objectID];
							if (createdMoveablesSimulated[event.objectID]) break;
							
							createdMoveablesSimulated[event.objectID] = true;
						}
						
						// A nonzero positionX selects a horizontal walk; otherwise the move is a
						// plane change along y.
						if (event.positionX != 0)
						{
							((Character) moveable).move(event.positionX < 0 ? -1 : 1, false);

							final int	old_PosX = moveable.posX;
							
							moveable.simulate(time_Delta);
							
							int diff_X = moveable.posX - old_PosX;
							
							// On overshoot, the moveable is snapped back onto the target. For
							// example, with 100 remaining and a move of 130, posX goes back by 30.
							if (Math.abs( diff_X ) >= Math.abs( event.positionX ))
							{
								moveable.posX -= diff_X - event.positionX;
								diff_X = event.positionX;
								
								event.positionX = 0;
								event.isComputed = true;
							}
							event.positionX -= diff_X;
						}
						else
						{
							((Character) moveable).changePlane(event.positionY < 0 ? -1 : 1, false);
							
							final int old_PosY = moveable.posY;
							
							moveable.simulate(time_Delta);
							
							int diff_Y = moveable.posY - old_PosY;
							
							if (Math.abs( diff_Y ) >= Math.abs( event.positionY ))
							{
								moveable.posY -= diff_Y - event.positionY;
								diff_Y = event.positionX;
								
								event.positionY = 0;
								event.isComputed = true;
							}
							
							event.positionY -= diff_Y;
						}
						break;
					case (MOVE_CAMERA):
						// The step scales with the frame delta, keeps the sign of the remaining
						// distance, and is clamped on the last frame so the camera stops exactly
						// on the target.
						int movement = time_Delta * Character.SPEED[0] >> 10;
						if (event.positionX < 0) movement = -movement;
						if (Math.abs(movement) >= Math.abs(event.positionX))
						{
							movement = event.positionX;
							event.isComputed = true;
						}
						event.positionX -= movement;
						Game.cameraPosX += movement;
						break;
					case (DISPLAY_DIALOG):
						// A select press first jumps the text to fully shown. Only a later select
						// press, in state -1, completes the event.
						if (scriptDialogProgress == -2)
						{
							// the dialog just started to be displayed, so we initialize the general dialog variables and reset the progress
							scriptDialogFace = event.faceIndex;
							scriptDialogIndex = (short) dialogIndexList.indexOf(new Short(event.dialogIndex));
							scriptDialogProgress = 0;
							scriptDialogScrolling = 0;
						}
						else if (scriptDialogProgress == -1)
						{
							if ((Game.keyEvent & Game.KEY_UP) != 0) scriptDialogScrolling++;
							if ((Game.keyEvent & Game.KEY_DOWN) != 0) scriptDialogScrolling = Math.max(0, --scriptDialogScrolling);
							if ((Game.keyEvent & Game.KEY_SEL) != 0) event.isComputed = true;
						}
						else if (scriptDialogProgress >= 0)
						{
							// For example, a delta of 20 advances the reveal by 1120.
							scriptDialogProgress += (56 * time_Delta);
							if ((Game.keyEvent & Game.KEY_SEL) != 0) scriptDialogProgress = -1;
						}
						break;
					case (CREATE_OBJECT):
						Placeable placeable;
						
						if (event.objectCategory == Placeable.CATEGORY_CHARACTER)
							placeable = new Character(event.objectType, Game.currentFloor, event.positionX, event.positionY);
						else if (event.objectCategory == Placeable.CATEGORY_MOVEABLE)
							placeable = new Moveable(event.objectType, Game.currentFloor, event.positionX, event.positionY);
						else
							placeable = new Placeable(event.objectCategory, event.objectType, Game.currentFloor, event.positionX, event.positionY);
						
						// The object takes the first empty slot, which is how created objectIDs
						// match the order of creation.
						for (int i = 0; i < createdPlaceables.length; i++)
						{
							if (createdPlaceables[i] == null)
							{
								createdPlaceables[i] = placeable;
								break;
							}
						}
						
						Game.displayBuffer[0].addElement(placeable);
						event.isComputed = true;
						break;
					case (DESTROY_OBJECT):
						if (event.isObjectIDFromFloor)
						{
							placeable = existingMoveables[event.objectID];
						}
						else
						{
							placeable = createdPlaceables[event.objectID];
						}
						// The array keeps its reference, so later events in the script can still
						// target a destroyed object.
						Game.removeElement(Game.displayBuffer[0], placeable);
						event.isComputed = true;
						break;
					case (SET_LOOKING_DIR):
						final Character character;
						
						if (event.isObjectIDFromFloor)
							character = (Character) existingMoveables[event.objectID];
						else
							character = (Character) createdPlaceables[event.objectID];
						
						character.lookingDir = event.lookingDir;
						event.isComputed = true;
						break;
					case (SET_ANIMATION):
						
						if (event.isObjectIDFromFloor)
							character = (Character) existingMoveables[event.objectID];
						else
							character = (Character) createdPlaceables[event.objectID];
						
						character.setAnim(event.animationType, true, true);
						event.isComputed = true;
						break;
					case (TOGGLE_POINT):
						if (event.isObjectIDFromFloor)
							character = (Character) existingMoveables[event.objectID];
						else
							character = (Character) createdPlaceables[event.objectID];
						
						// Shows the point given by animationType, or hides it again if one is
						// already shown.
						character.punctuationPoint = (character.punctuationPoint < 0) ? event.animationType : -1;
						event.isComputed = true;
						break;
					case (DISPLAY_TRANSITION):
						// The first frame starts the transition, and later frames advance it until
						// it reports that it is finished.
						if (Game.transitionAnimationMode == 0)
						{
							Game.initTransitionAnimation(event.animationType, Floor.zoneY, Floor.zoneY + Floor.zoneHeight);
						}
						else if (Game.updateTransitionAnimation())
						{
							scriptDisplayNoise = (Game.transitionAnimationMode == 1);
							Game.transitionAnimationMode = 0;
							event.isComputed = true;
						}
						break;
					case TRIGGER_TIMER:
						// Each timer event turns the countdown on if it is off, or off if it is
						// on.
						if (!Game.countDownActivated)
							Game.initCountDown();
						else
							Game.countDownActivated = false;
						
						event.isComputed = true;
						break;
					case TRIGGER_PHASE:
						// Both branches overwrite the phaseNextScript value that prepare set.
						if (event.animationType == PHASE_INSULT)
						{
							if (event.isObjectIDFromFloor)
								character = (Character) existingMoveables[event.objectID];
							else
								character = (Character) createdPlaceables[event.objectID];
							
							Game.currentPlaceable = character;
							phaseNextScript = 8;
						}
						else
						{
							Game.player.setAnim((byte) 13, true, true);
							Game.hasWon = true;
							
							if (Game.currentLevel == 16)
								phaseNextScript = 22;
							else
								phaseNextScript = 13;
						}
						
						event.isComputed = true;
						break;
					case DISPLAY_EFFECT:
						if (event.isObjectIDFromFloor)
							character = (Character) existingMoveables[event.objectID];
						else
							character = (Character) createdPlaceables[event.objectID];
						
						Effect effect = null;
						
						// A flash starts at the character's hand on the side it is facing. Blood
						// uses the character's plane height. Any other type creates nothing but
						// still completes.
						if (event.animationType == Effect.TYPE_FLASH)
						{
							effect = new Effect(
									event.animationType,
									Game.currentFloor, 
									character.tile, 
									character.plane,
									(character.posX >> 8) + character.lookingDir * character.getHandOffsetX(), 
									(character.posY >> 8) - character.getHandOffsetY());
						}
						else if (event.animationType == Effect.TYPE_IMPACT_BLOOD)
						{
							final int
								shotX = character.posX >> 8,
								shotY = Floor.getCharacterPosY(character.plane) - character.getHandOffsetY();
								
							effect = new Effect(
									Effect.TYPE_IMPACT_BLOOD,
									Game.currentFloor, 
									character.tile, 
									character.plane,
									shotX, 
									shotY);
						}
						
						if (effect != null)
							Game.currentEffectList.addElement(effect);
						
						event.isComputed = true;
						break;
					case (WAIT):
						// The event uses up its own waitTime; reset restores it when the script is
						// prepared again.
						if ((event.waitTime -= time_Delta) <= 0) event.isComputed = true;
						break;
					}
					// Any event that is still uncomputed keeps the current batch running.
					if (!event.isComputed) next_State = false;
				}
			}
			
			for (int i = 0; i < Game.displayBuffer[0].size(); i++)
			{
				final int old_Size = Game.displayBuffer[0].size();
				((Placeable) Game.displayBuffer[0].elementAt(i)).animate(time_Delta);
				// When animate changes the buffer size, the index steps back so that the element
				// that shifted into slot i is not skipped.
				if (old_Size != Game.displayBuffer[0].size()) i--;
			}
			
			// simulate the moveables that no script event moved during this update; a still running animation delays the next state
			for (int i = 0; i < existingMoveables.length; i++)
			{
				if ( !existingMoveablesSimulated[i] )
				{
					existingMoveables[i].simulate(time_Delta);
					
					if (existingMoveables[i] instanceof Character)
					{
						final byte anim_Type = ((Character) existingMoveables[i]).animType;
						
						// A character whose animation is not one of these types is still busy: its
						// animation keeps playing and the batch waits for it.
						if (	anim_Type != 0 
								&& anim_Type != 1
								&& anim_Type != 9
								&& anim_Type != 11
								&& anim_Type != 13
								&& (existingMoveables[i].type == Character.TYPE_MAX || anim_Type != 12))
						{
							((Character) existingMoveables[i]).resumeAnim();
							next_State = false;
						}
					}
				}
			}
			
			for (int i = 0; i < createdPlaceables.length; i++)
			{
				if (createdPlaceables[i] instanceof Moveable && !createdMoveablesSimulated[i])
				{
					((Moveable) createdPlaceables[i]).simulate(time_Delta);
					
					if (createdPlaceables[i] instanceof Character)
					{
						final byte anim_Type = ((Character) createdPlaceables[i]).animType;
						
						if (	anim_Type != 0 
								&& anim_Type != 1
								&& anim_Type != 9)
						{
							// Type 6 holds the batch only while checkForWait returns -1.
							if (anim_Type != 6) 
							{
								((Character) createdPlaceables[i]).resumeAnim();
								next_State = false;
							}
							else if ( ((Character) createdPlaceables[i]).checkForWait() == -1 ) 
							{
								next_State = false;
							}
						}
					}
				}
			}
			
			if (next_State)
			{
				// Batches end at breakpoints. For example, with breakpoints at events 0 and 3 in
				// six events, the batches are 0, then 1 to 3, then 4 to 5.
				scriptEventStartIndex = scriptEventEndIndex + 1;
				
				if (scriptEventStartIndex < scriptEvents[scriptIndex].length)
				{
					for (int i = scriptEventStartIndex; i < scriptEvents[scriptIndex].length; i++)
					{
						if (scriptEvents[scriptIndex][i].isBreakPoint)
						{
							scriptEventEndIndex = i;
							break;
						}
					}
					
					// When no breakpoint remains, the batch runs to the last event.
					if (scriptEventEndIndex < scriptEventStartIndex) scriptEventEndIndex = scriptEvents[scriptIndex].length - 1;
					
					resetState();
					// The next batch starts at once with a zero delta, so no frame is spent idle
					// between batches; if that ends the script, so does this call.
					return update(0);
				}
				else
				{
					script_Over = true;
				}
			}
		}
		else
		{
			script_Over = true;
		}
		
		if (script_Over)
		{
			// Drops all per-script state. scriptIndex -1 makes later calls report the script as
			// over right away.
			existingMoveables = null;
			createdPlaceables = null;
			existingMoveablesSimulated = null;
			createdMoveablesSimulated = null;
			
			scriptTexts = Game.dispose(scriptTexts);
			
			dialogIndexList = null;
			
			scriptIndex = -1;
			
			resetState();
			
			// Effects (CATEGORY_EFFECT placeables) are carried back to the regular effect list when
			// the script ends.
			for (int i = 0; i < Game.displayBuffer[0].size(); i++)
			{
				// Effects go back to effectList, which becomes the current list again.
				if (  Game.get( Game.displayBuffer[0], i ).category == Placeable.CATEGORY_EFFECT)
					Game.effectList.addElement( Game.get( Game.displayBuffer[0], i ) );
			}
			Game.currentEffectList = Game.effectList;
		}
		
		// The display buffer is sorted on every call, including the final one.
		Game.sortBuffer(Game.displayBuffer[0], true);
		Character.processPhysics = true;
		Character.processCollisions = true;
		Character.processAI = true;
		
		return script_Over;
	}
	
	static void disposeScript(int script_Index)
	{
		// After this, preparing this index fails until the scripts are loaded again.
		scriptEvents[script_Index] = null;
	}
	
	static
	void loadScripts(int dir_Index, int current_Level)
	{
		// Older scripts are dropped first, so if the version is not supported, scriptEvents stays
		// null.
		disposeLoadedScripts();
		final DataInputStream in = new DataInputStream(Base.getInputStream(dir_Index, current_Level));

		try
		{
			final byte version = in.readByte();
			
			if (version <= 1)
			{
				final byte nb_Scripts = in.readByte();
				// The extra slot is CUSTOM_SCRIPT.
				scriptEvents = new ScriptEvent[nb_Scripts + 1][];
				
				CUSTOM_SCRIPT = nb_Scripts;
				// this script has only one positional which is blank, the purpose being to contain dynamically created dialog scripts
				scriptEvents[CUSTOM_SCRIPT] = new ScriptEvent[1];
				
				for (int script_Index = 0; script_Index < nb_Scripts; script_Index++)
				{
					// The stored count excludes the built-in first event, so one is added for it.
					final short nb_Script_Events = (short) (in.readShort() + 1);
					scriptEvents[script_Index] = new ScriptEvent[nb_Script_Events];
System.out.println("**************** loading script: " + script_Index);
					
					// every script starts with a breakpoint event moving floor object 0 by one step along y
					scriptEvents[script_Index][0] = new ScriptEvent(0x80000101);

					for (int i = 1; i < nb_Script_Events; i++) scriptEvents[script_Index][i] = new ScriptEvent(in.readInt());
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// The stream is closed whether reading succeeds or throws.
				in.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	static
	void setCustomScript(short text, byte character_Type)
	{
		// For example, text 3 with type 1 encodes 0x90001801, a breakpoint dialog with face 1.
		// This must be called before prepare(CUSTOM_SCRIPT), because the slot starts out null and
		// prepare reads every event.
		scriptEvents[CUSTOM_SCRIPT][0] = new ScriptEvent(0x90000000 | (text & DIALOG_INDEX_MASK) << DIALOG_INDEX_SHIFT | character_Type & DIALOG_FACE_INDEX_MASK);
	}
	
	static
	void disposeLoadedScripts()
	{
		// Nulls every script, then the table itself. scriptIndex -1 stops any running playback.
		if (scriptEvents != null) for (int i = 0; i < scriptEvents.length; i++) disposeScript(i);
		scriptEvents = null;
		scriptIndex = -1;
	}
}
