package com.dalnevia.gts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import com.dalnevia.Emulator;

/**
 * Scripted scenes and the insult: a script tile starts a scene, its dialogs wait for a key, and
 * the scene ends in the phase that it names; the insult meter fills and taunts a guard. Agent 23's
 * dialog and the countdown are on level 0's floor 1: see StealthLevelZeroTest.
 */
public class StealthScriptTest
{
    /**
     * The background of the dialog and message boxes; dialogBox() and the check for the screen's
     * edges count it.
     */
    private static final int COLOR_BACKGROUND = 0x101828;
    private static final int COLOR_INSULT = 0xFFA000;

    @Before
    public void startAtMainMenu()
    {
        Emulator.clearRecordStores();
        Stealth.startAtMainMenu();
    }

    @Test
    public void aScriptTileStartsASceneWhoseDialogsWaitForAKeyAndItEndsInPlay()
    {
        Stealth.play();
        Stealth.walkOnto(10, Stealth.SCENE); // script 0

        String first = "Chief? Max here. I am inside the building.";
        Stealth.waitUntil("the first dialog, in full", () -> first.equals(Stealth.dialog())
                && Emulator.getInt(Stealth.SCRIPT, "scriptDialogProgress") == -1);
        // More than half the inner box has the background colour, because the text covers only
        // part of it.
        assertTrue("the dialog box is drawn", dialogBox() > 0.5);
        // A second's wait shows that the dialog does not go on by itself.
        Stealth.sleep(1000);
        assertEquals("it waits for a key", first, Stealth.dialog());
        Emulator.pressUntil(Emulator.FIRE, () -> !first.equals(Stealth.dialog()), "fire ends the dialog");

        // The Chief's dialog is shown letter by letter: fire shows it at once, then ends it
        Stealth.waitUntil("the Chief's dialog", () -> Stealth.dialog() != null);
        String second = Stealth.dialog();
        assertTrue(second, second.startsWith("Good work, Max."));
        assertEquals("the Chief's face", 12, Emulator.getInt(Stealth.SCRIPT, "scriptDialogFace"));
        assertTrue("shown letter by letter", Emulator.getInt(Stealth.SCRIPT, "scriptDialogProgress") >= 0);
        Emulator.pressUntil(Emulator.FIRE, () -> Emulator.getInt(Stealth.SCRIPT, "scriptDialogProgress") == -1, "fire shows it in full");
        assertEquals(second, Stealth.dialog());
        Emulator.pressUntil(Emulator.FIRE, () -> !second.equals(Stealth.dialog()), "fire ends it");

        Stealth.waitForPhase(Stealth.PLAY, 10000);
        Stealth.walkTo(8);
        Stealth.walkTo(12);
        // Walking from 8 to 12 crosses tile 10 again. Its plain physics shows the script tile was
        // removed after the scene.
        assertEquals("the scene plays once", Stealth.PHYSICS_NONE, Stealth.physics(10, 5));
    }

    @Test
    public void theLevel3SceneEndsInTheInsultOfTheGrunt()
    {
        Stealth.playLevel(3);
        Object grunt = grunt();

        Stealth.walkOnto(7, Stealth.SCENE);
        Stealth.finishScene();
        assertEquals(Stealth.INSULT, Stealth.phase());
        assertSame("the grunt is taunted", grunt, Emulator.get(Stealth.GAME, "currentPlaceable"));

        Stealth.waitForPhase(Stealth.PLAY, 10000);
        assertFalse("he has left", Stealth.objects().contains(grunt));
    }

    @Test
    public void theLastLevelsSceneWinsTheGame()
    {
        Stealth.playLevel(16);

        Stealth.walkOnto(12, Stealth.SCENE);
        Stealth.waitUntil("the Chief's dialog", () -> "Max, you did it. The whole network is down.".equals(Stealth.dialog()));
        Stealth.finishScene();
        Stealth.waitForPhase(Stealth.GAME_COMPLETE, 5000);
        assertTrue("won", (Boolean) Emulator.get(Stealth.GAME, "hasWon"));
        Stealth.sleep(100);
        int width = Emulator.current().getWidth();
        int middle = Emulator.current().getHeight() / 2;
        int[] frame = Emulator.frame();
        // Each term looks at a single pixel in the middle row, at column 0 and at the last column.
        // A 0 total means the box stays inside the screen.
        assertEquals("its message box fits the screen: not at the screen's edges", 0,
                Stealth.count(frame, width, 0, middle, 1, middle + 1, COLOR_BACKGROUND)
                + Stealth.count(frame, width, width - 1, middle, width, middle + 1, COLOR_BACKGROUND));

        Stealth.sleep(1000); // the message shows a second before a key goes on
        // Standard output is caught while the level is left. An "Exception" printed there means
        // the freed level was still drawn.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush makes the output reach the buffer before it is read.
        System.setOut(new PrintStream(printed, true));
        try
        {
            Stealth.pressTo(Emulator.FIRE, Stealth.MENU_MAIN);
            Stealth.sleep(200);
        }
        finally
        {
            // Restored in finally so that a failed press does not leave later tests printing into
            // the buffer.
            System.setOut(out);
        }
        assertFalse("the level is freed as it is left, not drawn freed", printed.toString().contains("Exception"));
    }

    @Test
    public void unawareGruntsFillTheInsultMeterThatTauntsTheGuardOnHisTile()
    {
        Stealth.playLevel(3);
        Stealth.walkOnto(7, Stealth.SCENE); // the scene's insult empties the meter
        Stealth.finishScene();
        Stealth.waitForPhase(Stealth.PLAY, 10000);
        // A hit from an alerted grunt while the meter is full would have Max taunt that one instead
        Stealth.walkTo(8);
        Stealth.shootDown(patrol());
        Object guard = Stealth.character(Stealth.GUARD); // at tile 16, plane 5

        Stealth.walkTo(16);
        // 300 ms gives a taunt time to start, if it were going to.
        Stealth.sleep(300);
        assertEquals("no taunt while the meter is not full", Stealth.PLAY, Stealth.phase());

        // The grunts at tiles 12 to 15 of plane 4 have no patrol: unaware, each falls to one shot
        Stealth.walkTo(9);
        Stealth.walkTo(10); // facing them, out of a kick's reach
        Stealth.changePlane(Emulator.UP, 4);
        for (int tile = 12; tile <= 15; tile++)
        {
            int before = insult();
            Stealth.shootDown(grunt(tile, 4));
            // Each grunt adds 3 points, capped at FULL_INSULT. For example, FULL_INSULT - 1 goes
            // to FULL_INSULT, not above it.
            assertEquals("3 points a grunt, up to full", Math.min(Stealth.FULL_INSULT, before + 3), insult());
        }
        assertEquals("full, and no more", Stealth.FULL_INSULT, insult());
        Stealth.sleep(100);
        // The bar is 40 by 6 with a 1-pixel border, so a full bar fills 38 * 4 = 152 pixels.
        assertEquals("the HUD's insult bar is full", (40 - 2) * (6 - 2), insultBar());

        Stealth.changePlane(Emulator.DOWN, 5);
        Stealth.walkOnto(16, Stealth.INSULT);
        assertSame("the guard is taunted", guard, Emulator.get(Stealth.GAME, "currentPlaceable"));
        Stealth.waitForPhase(Stealth.PLAY, 10000);
        assertFalse("he has left", Stealth.objects().contains(guard));
        assertEquals("the meter is spent", 0, insult());
    }

    @Test
    public void theScenesInsultEndsWhenItsTargetIsAlreadyDown()
    {
        Stealth.playLevel(3);
        Object grunt = grunt();
        Stealth.walkTo(6);
        // The grunt is down before the scene, so its insult has no living target.
        Emulator.pressUntil(Emulator.FIRE, () -> Stealth.getInt(grunt, "health") == 0, "a shot takes the grunt down");

        Stealth.walkOnto(7, Stealth.SCENE); // the scene taunts the grunt
        Stealth.finishScene();
        Stealth.waitForPhase(Stealth.PLAY, 10000);
    }

    /** Level 3's grunt at tile 9, whom its scene taunts. */
    private static Object grunt()
    {
        return grunt(9, 5);
    }

    /** Level 3's grunt on that tile and plane. */
    private static Object grunt(int tile, int plane)
    {
        // toArray gives a copy, so changes the game makes to the list during the loop do not
        // disturb it.
        for (Object o : Stealth.vector("currentMoveableList").toArray())
            if (Stealth.getInt(o, "type") == Stealth.WEAK_ENEMY && Stealth.getInt(o, "tile") == tile && Stealth.getInt(o, "plane") == plane)
                return o;
        throw new AssertionError("no grunt at tile " + tile + ", plane " + plane);
    }

    /** Level 3's grunt who patrols tiles 10 to 12 of plane 5. */
    private static Object patrol()
    {
        for (Object o : Stealth.vector("currentMoveableList").toArray())
            if (Stealth.getInt(o, "type") == Stealth.WEAK_ENEMY && Emulator.getField(o, "wayPoints") != null)
                return o;
        throw new AssertionError("no patrol");
    }

    private static int insult()
    {
        return Emulator.getInt(Stealth.GAME, "insult");
    }

    /** The share of the dialog box's pixels that have its background colour. */
    private static double dialogBox()
    {
        int width = Emulator.current().getWidth();
        // The box is three lines of text plus 8 pixels. With a 12-pixel font that is 44 pixels.
        int height = 3 * Emulator.getInt(Stealth.GAME, "fontCurrentHeight") + 8;
        int bottom = Emulator.getInt(Stealth.FLOOR, "zoneY") + Emulator.getInt(Stealth.FLOOR, "zoneHeight");
        // Only the inside is counted, leaving out a 1-pixel edge on each side.
        int count = Stealth.count(Emulator.frame(), width, 1, bottom - height + 1, width - 1, bottom - 1, COLOR_BACKGROUND);
        // With a width of 240 and a height of 44, the inside is 238 * 42 = 9996 pixels.
        return count / (double) ((width - 2) * (height - 2));
    }

    /** The pixels of the HUD's insult bar (40 by 6, inside a border) that have the insult colour. */
    private static int insultBar()
    {
        int width = Emulator.current().getWidth();
        // The region runs from x 44 to 84 and y 4 to 10, each end exclusive, so it covers the
        // bar's 40 by 6 pixels.
        return Stealth.count(Emulator.frame(), width, 44, 4, 84, 10, COLOR_INSULT);
    }
}
