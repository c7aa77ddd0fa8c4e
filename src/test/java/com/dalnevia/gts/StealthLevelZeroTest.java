/*
 * Plays level 0 of the stealth game in the emulator and checks its objects by reading the game's
 * fields while keys are pressed or held. Before each test the record stores are cleared, the game
 * starts at its main menu and level 0 is played past its guard, so every tile and plane number
 * below counts from that state. Doors are judged by their animFrame, where 0 means closed. The
 * alert and the countdown are judged by hud and hudText, which count text-coloured pixels in the
 * top right half of the HUD.
 */
package com.dalnevia.gts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.dalnevia.Emulator;

/**
 * Level 0, the level with every kind of object: its doors, the computer that gives the code of
 * the locked one, the lift to floor 1, and there Agent 23 and the countdown. Every test plays it
 * from its start, past script 0 and the guard of floor 0.
 */
public class StealthLevelZeroTest
{
    /**
     * The RGB colour that hudText counts as HUD text.
     */
    private static final int COLOR_TEXT = 0x96DDFF;
    /**
     * Rows of the frame, from the top, that hud copies. On a 240-pixel-wide screen, hud holds 14 ×
     * 120 = 1680 pixels.
     */
    private static final int HUD_HEIGHT = 14;

    @Before
    public void playPastTheGuard()
    {
        // Cleared first, so the start reads no record left by an earlier test.
        Emulator.clearRecordStores();
        Stealth.startAtMainMenu();
        Stealth.playLevel0PastItsGuard();
    }

    @Test
    public void aDoorOpensAndTheLockedOneWithTheCodeFoundByHacking()
    {
        Stealth.walkTo(17);
        Stealth.changePlane(Emulator.UP, 4);
        // pressUntil repeats fire until the condition holds, so the hack starts even if one press
        // is not taken.
        Emulator.pressUntil(Emulator.FIRE, () -> Stealth.player("animType") == 12, "Max hacks the computer"); // ANIM_HACK
        // codes stays null until the hack gives it, and the cast below needs a value.
        Stealth.waitUntil("the codes", () -> Emulator.get(Stealth.GAME, "codes") != null);
        // trim drops any whitespace around the code before it is compared and typed.
        String code = ((String) Emulator.get(Stealth.GAME, "codes")).trim();
        assertEquals("the locked door's code", "1234", code);

        Stealth.changePlane(Emulator.DOWN, 5);
        // The door of tile 19 is looked up before he walks, so the same object can be watched as
        // it opens.
        Object door = Stealth.object(Stealth.CATEGORY_UNMUTABLE, Stealth.TYPE_DOOR, 19);
        Stealth.walkUntilStopped(Emulator.RIGHT);
        Emulator.pressUntil(Emulator.FIRE, () -> Stealth.getInt(door, "animFrame") != 0, "the door opens");

        Object locked = Stealth.object(Stealth.CATEGORY_UNMUTABLE, Stealth.TYPE_LOCKED_DOOR, 23);
        Stealth.walkUntilStopped(Emulator.RIGHT);
        // Fire at the locked door enters the CODE phase, where typeCode enters the digits. The
        // return to PLAY marks the entry as finished.
        Stealth.pressTo(Emulator.FIRE, Stealth.CODE);
        Stealth.typeCode(code);
        Stealth.waitForPhase(Stealth.PLAY);
        assertNotEquals("the locked door opens", 0, Stealth.getInt(locked, "animFrame"));
        // Reaching tile 25 shows that neither door blocks him any more.
        Stealth.walkTo(25);
    }

    @Test
    public void wallsAndClosedDoorsBlockAndADoorClosesOnceNobodyIsNear()
    {
        Stealth.walkTo(17);
        Stealth.changePlane(Emulator.UP, 4);
        // walkUntilStopped gives the tile where he stopped. Any tile below 20 means the wall held
        // him.
        assertTrue("the wall of tiles 19 and 20 stops him", Stealth.walkUntilStopped(Emulator.RIGHT) < 20);
        // againstObstacle tells a wall apart from the door checked below.
        assertEquals(Stealth.PHYSICS_WALL, Stealth.player("againstObstacle"));

        Stealth.walkTo(18); // the closed door before the wall keeps him from stepping down at 19
        Stealth.changePlane(Emulator.DOWN, 5);
        Object door = Stealth.object(Stealth.CATEGORY_UNMUTABLE, Stealth.TYPE_DOOR, 19);
        assertTrue("the closed door of tiles 19 and 20 stops him", Stealth.walkUntilStopped(Emulator.RIGHT) < 20);
        assertEquals(Stealth.PHYSICS_DOOR, Stealth.player("againstObstacle"));
        Emulator.pressUntil(Emulator.FIRE, () -> Stealth.getInt(door, "animFrame") != 0, "the door opens");
        Stealth.walkTo(21);

        // Nobody is on the door's plane within 3 tiles once he steps to the back row
        Stealth.changePlane(Emulator.UP, 4);
        // No key is pressed here: the door closes by itself while he stands on the other plane.
        Stealth.waitUntil("the door closes", () -> Stealth.getInt(door, "animFrame") == 0);
        Stealth.changePlane(Emulator.DOWN, 5);
        // Stopping above tile 19 shows the closed door also blocks from its right side.
        assertTrue("the closed door stops him on his way back", Stealth.walkUntilStopped(Emulator.LEFT) > 19);

        // A wrong code, or giving up, leaves the locked door closed
        Object locked = Stealth.object(Stealth.CATEGORY_UNMUTABLE, Stealth.TYPE_LOCKED_DOOR, 23);
        // He stops on tile 23 exactly, the locked door's tile.
        assertEquals(23, Stealth.walkUntilStopped(Emulator.RIGHT));
        Stealth.pressTo(Emulator.FIRE, Stealth.CODE);
        // 4321 differs from the code 1234 read by hacking, so the door must stay shut.
        Stealth.typeCode("4321");
        Stealth.waitForPhase(Stealth.PLAY);
        Stealth.pressTo(Emulator.FIRE, Stealth.CODE);
        // The second try leaves the code entry with soft right and types nothing.
        Stealth.pressTo(Emulator.SOFT_RIGHT, Stealth.PLAY);
        assertEquals("still closed", 0, Stealth.getInt(locked, "animFrame"));
        // The code is kept in value's top 16 bits. Shifting right by 16 gives 1234 back, so
        // neither the wrong code nor giving up has cleared it.
        assertEquals("still locked", 1234, Stealth.getInt(locked, "value") >> 16);
        assertEquals("still in the way", 23, Stealth.walkUntilStopped(Emulator.RIGHT));
    }

    @Test
    public void maxHidesAgainstAWallWhileNoAlertIsOn()
    {
        // The test needs onAlert to be false before he can hide.
        Stealth.waitUntil("no alert", () -> !(Boolean) Emulator.get(Stealth.GAME, "onAlert"));
        Stealth.walkTo(17);
        Stealth.changePlane(Emulator.UP, 4);
        Stealth.walkUntilStopped(Emulator.RIGHT); // into the wall of tiles 19 and 20
        assertEquals("he hides", Stealth.ANIM_STEALTH, Stealth.player("animType"));
        // Half a second later he must still hide, so it is a held state and not one frame.
        Stealth.sleep(500);
        assertEquals("and holds it", Stealth.ANIM_STEALTH, Stealth.player("animType"));

        // LEFT is held, not pressed, so that he keeps walking until the wait sees the hiding end.
        // It is released after.
        Emulator.hold(Emulator.LEFT);
        Stealth.waitUntil("walking away ends it", () -> Stealth.player("animType") != Stealth.ANIM_STEALTH);
        Emulator.release(Emulator.LEFT);
    }

    @Test
    public void aCameraThatFindsThePlayerRaisesTheAlarmAndTheHudShowsIt()
    {
        Stealth.waitUntil("no alert", () -> !(Boolean) Emulator.get(Stealth.GAME, "onAlert"));
        // A short sleep lets a frame be drawn after the alert ends, so the HUD is read in its
        // current state.
        Stealth.sleep(100);
        assertEquals("nothing at the top right of the HUD", 0, hudText());

        Stealth.changePlane(Emulator.UP, 4); // the camera sweeps tiles 12 to 14 of plane 4
        // alarm is negative while no camera alarm runs. It becomes 0 or more once the camera has
        // found him.
        Stealth.waitUntil("the camera's alarm", () -> Emulator.getInt(Stealth.GAME, "alarm") >= 0);
        // waitFor gives false if no text appears within 300 ms, and the assert then fails.
        assertTrue("the HUD shows the alert at once", Emulator.waitFor(() -> hudText() > 0, 300));
    }

    @Test
    public void theLiftTakesThePlayerToTheOtherFloor()
    {
        // Floor 0's object is kept so that its tilePhysics can be checked for null after the ride.
        Object floor0 = Emulator.get(Stealth.GAME, "currentFloor");
        Stealth.rideToFloor1();

        Object floor1 = Emulator.get(Stealth.GAME, "currentFloor");
        assertEquals("floor 1", 1, Stealth.getInt(floor1, "level"));
        // The player's floor field must be the very object now in currentFloor, not an equal copy.
        assertSame(floor1, Emulator.getField(Stealth.player(), "floor"));
        assertEquals("out of the lift of floor 1", 3, Stealth.player("tile"));
        assertEquals(4, Stealth.player("plane"));
        assertTrue(Stealth.objects().contains(Stealth.player()));
        assertNull("floor 0 is released", Emulator.getField(floor0, "tilePhysics"));

        Stealth.walkTo(5); // he walks on floor 1
    }

    @Test
    public void hittingAnInvincibleCharacterStartsHisDialog()
    {
        Stealth.rideToFloor1();
        Stealth.changePlane(Emulator.DOWN, 5);
        // He is looked up before the hit, so his health and presence can be checked after the
        // scene.
        Object agent23 = Stealth.character(Stealth.AGENT23); // at tile 7
        Stealth.walkTo(6);

        Stealth.pressTo(Emulator.FIRE, Stealth.SCENE);
        Stealth.waitUntil("his dialog", () -> Stealth.dialog() != null);
        assertEquals("Agent 23: Hit me again and I write a report.", Stealth.dialog());
        // The dialog's face is the AGENT23 type number.
        assertEquals("his face", Stealth.AGENT23, Emulator.getInt(Stealth.SCRIPT, "scriptDialogFace"));
        Stealth.finishScene();
        Stealth.waitForPhase(Stealth.PLAY);
        // His health stays at 1 after the hit, so the hit only starts the dialog.
        assertEquals("unhurt", 1, Stealth.getInt(agent23, "health"));
        assertTrue(Stealth.objects().contains(agent23));
    }

    @Test
    public void aTimerScriptStartsTheCountdownAndItsEndLosesTheLevel()
    {
        Stealth.rideToFloor1();
        Stealth.walkTo(8); // on plane 4, facing the guard who patrols tiles 11 to 13
        // The floor's guard is shot down first, so the alert can end and the HUD can be checked
        // empty before the countdown.
        Stealth.shootDown(Stealth.character(Stealth.MEDIUM_ENEMY));
        Stealth.waitUntil("no alert", () -> !(Boolean) Emulator.get(Stealth.GAME, "onAlert"));
        Stealth.sleep(100);
        assertEquals("nothing at the top right of the HUD", 0, hudText());

        Stealth.walkOnto(14, Stealth.SCENE);
        Stealth.finishScene();
        Stealth.waitForPhase(Stealth.PLAY);
        assertTrue("the countdown runs", (Boolean) Emulator.get(Stealth.GAME, "countDownActivated"));
        // A copy of the HUD pixels, kept to see them change as the countdown redraws.
        int[] shown = hud();
        assertTrue("the countdown is shown", hudText() > 0);
        // The countdown counts as running once the HUD's pixels differ from the copy.
        Stealth.waitUntil("the HUD shows the next second", () -> !Arrays.equals(shown, hud()));

        // Starting state: the countdown near its end
        Emulator.set(Stealth.GAME, "countDown", 1500);
        // With 1500 left, the level must end within 5 seconds.
        Stealth.waitForPhase(Stealth.LEVEL_END, 5000);
        assertFalse("lost", (Boolean) Emulator.get(Stealth.GAME, "hasWon"));
    }

    /** The top right half of the HUD, where the alert and the countdown are written. */
    private static int[] hud()
    {
        // Copies the right half of each of the top HUD_HEIGHT rows, one row after another. With
        // width 240, row 2 starts at frame index 2 × 240 + 120 = 600, and its 120 pixels go to hud
        // index 2 × 120 = 240.
        int width = Emulator.current().getWidth();
        int[] frame = Emulator.frame();
        int[] hud = new int[HUD_HEIGHT * width / 2];
        for (int y = 0; y < HUD_HEIGHT; y++)
            System.arraycopy(frame, y * width + width / 2, hud, y * width / 2, width / 2);
        return hud;
    }

    private static int hudText()
    {
        int[] hud = hud();
        // hud.length / HUD_HEIGHT is width / 2, the length of one copied row. The whole copied
        // block, from (0, 0) to (width / 2, 14), is searched for COLOR_TEXT, so 0 means no text is
        // drawn there.
        return Stealth.count(hud, hud.length / HUD_HEIGHT, 0, 0, hud.length / HUD_HEIGHT, HUD_HEIGHT, COLOR_TEXT);
    }
}
