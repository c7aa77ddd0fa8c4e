/*
 * Plays levels of the stealth game through the emulator from its main menu and checks play on one
 * floor. It reads the game's fields and the drawn frame while keys are pressed. Positions are tile
 * and plane numbers. Each object's physics applies only on its own plane, and objects on plane 4
 * are drawn before those on plane 5. The private helpers check the state after a level end, return
 * to the main menu to play another level, check the draw list's order, and find an image's most
 * common opaque colour.
 */
package com.dalnevia.gts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import com.dalnevia.Emulator;

/**
 * Play on one floor: a level loads and shows the player, he walks, changes plane, shoots, takes
 * pickups, is seen, dies, and reaches the end; the physics of tiles and the order of drawing.
 */
public class StealthPlayTest
{
    @Before
    public void startAtMainMenu()
    {
        // Cleared record stores give every test the same start, whatever the earlier tests saved.
        Emulator.clearRecordStores();
        Stealth.startAtMainMenu();
    }

    @Test
    public void aLevelLoadsAndShowsThePlayer()
    {
        // The first fire, on Play, reaches the stage's beginning. The second fire, below, starts
        // play.
        Stealth.pressTo(Emulator.FIRE, Stealth.STAGE_BEGIN); // Play
        assertEquals("level", 0, Emulator.getInt(Stealth.GAME, "currentLevel"));
        Stealth.pressTo(Emulator.FIRE, Stealth.PLAY);

        assertEquals("Max", Stealth.MAX, Stealth.player("type"));
        assertEquals("start tile", 2, Stealth.player("tile"));
        assertEquals("start plane", 5, Stealth.player("plane"));
        assertEquals(Stealth.FULL_HEALTH, Stealth.player("health"));
        assertEquals(Stealth.STARTING_AMMO, Emulator.getInt(Stealth.GAME, "ammo"));

        // His suit's colour, the commonest of his standing image, is on the screen where he stands
        Image[][] images = (Image[][]) Emulator.get(Stealth.GAME, "imgCharacter");
        int suit = commonestColour(images[Stealth.MAX][0]);
        // Screen x is the zone's left edge, plus his x in pixels, less the camera's x. Positions
        // keep 8 fraction bits, so >> 8 gives pixels: posX 0x1A00 is 26.
        int x = Emulator.getInt(Stealth.FLOOR, "zoneX") + (Stealth.player("posX") >> 8) - (Emulator.getInt(Stealth.GAME, "cameraPosX") >> 8);
        // Screen y is the zone's top, less the scroll of startTileY tiles of TILE_SIZE and
        // startOffsetY pixels, plus his y in pixels.
        int y = Emulator.getInt(Stealth.FLOOR, "zoneY") - Emulator.getInt(Stealth.FLOOR, "startTileY") * Emulator.getInt(Stealth.FLOOR, "TILE_SIZE")
                - Emulator.getInt(Stealth.FLOOR, "startOffsetY") + (Stealth.player("posY") >> 8);
        int width = Emulator.current().getWidth();
        // A box 32 pixels wide, from 60 above his feet to 4 below, must hold over 100 pixels of
        // the suit colour.
        assertTrue("Max is drawn where he stands", Stealth.count(Emulator.frame(), width, x - 16, y - 60, x + 16, y + 4, suit) > 100);
    }

    @Test
    public void aLevelWhosePlayerIsAgent99LoadsHerWithMaxBesideHer()
    {
        Stealth.playLevel(8);

        assertEquals("Agent 99", Stealth.AGENT99, Stealth.player("type"));
        assertEquals("her ID in scripts", 1, Stealth.player("ID")); // Moveable.AGENT99_ID
        Object max = Emulator.get(Stealth.GAME, "max");
        assertEquals("Max", Stealth.MAX, Stealth.getInt(max, "type"));
        assertEquals("his ID in scripts", 0, Stealth.getInt(max, "ID")); // Moveable.MAX_ID
        assertEquals("beside her", 4, Stealth.getInt(max, "tile"));
        // Max must be in the floor's object list, not only in the game's max field.
        assertTrue(Stealth.objects().contains(max));
    }

    @Test
    public void walkingAndChangingPlaneMoveThePlayer()
    {
        Stealth.play();

        Stealth.walkTo(5);
        Stealth.changePlane(Emulator.UP, 4);
        // Changing plane keeps his tile; only the plane changes.
        assertEquals(5, Stealth.player("tile"));
        Stealth.walkTo(3);
        Stealth.changePlane(Emulator.DOWN, 5);
        assertEquals(3, Stealth.player("tile"));
    }

    @Test
    public void aShotUsesAmmoAndHitsAGuard()
    {
        Stealth.playLevel(1);
        Object guard = Stealth.character(Stealth.MEDIUM_ENEMY); // patrols tiles 10 to 12
        // The health is read before the shot, so the hit shows as a drop.
        int health = Stealth.getInt(guard, "health");

        Stealth.walkTo(7);
        // Fire repeats only until ammo first drops, so exactly one shot is fired.
        Emulator.pressUntil(Emulator.FIRE, () -> Emulator.getInt(Stealth.GAME, "ammo") < Stealth.STARTING_AMMO, "a shot");

        assertEquals("one bullet", Stealth.STARTING_AMMO - 1, Emulator.getInt(Stealth.GAME, "ammo"));
        Stealth.waitUntil("the guard is hit", () -> Stealth.getInt(guard, "health") < health);
    }

    @Test
    public void aGuardWhoSeesThePlayerRaisesTheAlert()
    {
        Stealth.playLevel(1);
        // No alert is on when the level starts.
        assertFalse((Boolean) Emulator.get(Stealth.GAME, "onAlert"));

        Stealth.walkTo(7); // within sight of the guard's patrol, tiles 10 to 12
        Stealth.waitUntil("the alert", () -> (Boolean) Emulator.get(Stealth.GAME, "onAlert"));
        // The alert is followed by the guard shooting, seen as the player's health falling below
        // full.
        Stealth.waitUntil("the guard shoots the player", () -> Stealth.player("health") < Stealth.FULL_HEALTH);
    }

    @Test
    public void aPickupIsTaken()
    {
        Stealth.play();
        Object ammo = Stealth.object(Stealth.CATEGORY_TAKEABLE, 3, 4); // 3 bullets at tile 4, plane 5

        Stealth.walkTo(6); // along plane 5, past the floss and the petrol of plane 4 at tiles 3 and 5

        assertEquals("3 bullets more", Stealth.STARTING_AMMO + 3, Emulator.getInt(Stealth.GAME, "ammo"));
        assertFalse("the pickup is gone", Stealth.objects().contains(ammo));
        // Petrol and floss lie on plane 4 at tiles he walks over on plane 5, so they must stay
        // untaken.
        assertEquals("no petrol from another plane", 0, Emulator.getInt(Stealth.GAME, "petrol"));
        assertEquals("no floss from another plane", 0, Emulator.getInt(Stealth.GAME, "floss"));

        // physics takes a tile and a plane. Taking the pickup resets its tile to plain floor.
        assertEquals("its tile is plain floor again", Stealth.PHYSICS_NONE, Stealth.physics(4, 5));
        Stealth.walkTo(3);
        // Walking back over tile 4 adds no ammo, so a pickup counts once.
        assertEquals("taken once", Stealth.STARTING_AMMO + 3, Emulator.getInt(Stealth.GAME, "ammo"));
    }

    @Test
    public void theEndTileEndsTheLevelAndTheNextOneLoads()
    {
        Stealth.playLevel(1);

        // He walks until the phase becomes LEVEL_END, which the end tile at 21 causes.
        Stealth.walkOnto(21, Stealth.LEVEL_END); // the end tile
        assertTrue("won", (Boolean) Emulator.get(Stealth.GAME, "hasWon"));

        assertAKeyStartsLevel("the next level", 2);
    }

    @Test
    public void deathEndsTheLevelAsFailedAndItIsPlayedAgain()
    {
        Stealth.playLevel(1);
        // Starting state: one health point left, so that the guard's first shot kills
        Emulator.setField(Stealth.player(), "health", (byte) 1);

        // At 1 health, the guard's first hit on sight kills him.
        Stealth.walkTo(7); // in the guard's sight
        // Ten seconds are allowed for the guard to see him and shoot.
        Stealth.waitForPhase(Stealth.LEVEL_END, 10000);
        assertFalse("lost", (Boolean) Emulator.get(Stealth.GAME, "hasWon"));
        assertEquals("Max calls for help", 11, Stealth.player("animType")); // Character.ANIM_PHONE

        // After a loss, the key restarts level 1 rather than going on to level 2.
        assertAKeyStartsLevel("the same level", 1);
    }

    @Test
    public void tilesHaveThePhysicsOfWhatIsOnThem()
    {
        Stealth.play();
        // The same tile can differ by plane. Tile 4 is a takeable on plane 5 but plain floor on
        // plane 4.
        assertEquals("ammo, plane 5", Stealth.PHYSICS_TAKEABLE, Stealth.physics(4, 5));
        assertEquals("beside it on plane 4", Stealth.PHYSICS_NONE, Stealth.physics(4, 4));
        assertEquals("floss, plane 4", Stealth.PHYSICS_TAKEABLE, Stealth.physics(3, 4));
        assertEquals("the box", Stealth.PHYSICS_BREAKABLE, Stealth.physics(7, 4));
        assertEquals("script 0, plane 5", Stealth.PHYSICS_SCRIPT, Stealth.physics(10, 5));
        assertEquals("script 0, plane 4", Stealth.PHYSICS_SCRIPT, Stealth.physics(10, 4));
        assertEquals("the computer, hacked from plane 4", Stealth.PHYSICS_DISPLAY, Stealth.physics(17, 4));
        assertEquals("the door", Stealth.PHYSICS_DOOR, Stealth.physics(19, 5));
        assertEquals("the wall behind it", Stealth.PHYSICS_WALL, Stealth.physics(19, 4));
        assertEquals("the lift, taken from plane 4", Stealth.PHYSICS_LIFT, Stealth.physics(29, 4));

        // The end tile is checked on level 1, and the insult tile on level 3.
        returnToMenuAndPlay(1);
        assertEquals("the end, plane 5", Stealth.PHYSICS_END, Stealth.physics(21, 5));
        assertEquals("the end, plane 4", Stealth.PHYSICS_END, Stealth.physics(21, 4));

        returnToMenuAndPlay(3);
        assertEquals("the guard's insult tile, plane 5", Stealth.PHYSICS_INSULT, Stealth.physics(16, 5));
        assertEquals("the guard's insult tile, plane 4", Stealth.PHYSICS_INSULT, Stealth.physics(16, 4));
    }

    @Test
    public void farPlanesAreDrawnFirst()
    {
        Stealth.play();
        Object player = Stealth.player();
        Object floss = Stealth.object(Stealth.CATEGORY_TAKEABLE, 9, 3); // plane 4
        Object ammo = Stealth.object(Stealth.CATEGORY_TAKEABLE, 3, 4); // plane 5

        // The draw list is read in the pause menu, while the game does not sort it
        Stealth.pressTo(Emulator.SOFT_RIGHT, Stealth.MENU_PAUSE);
        // Read while paused, so the list does not change during the check.
        assertDrawnInOrder();
        assertTrue("the floss on plane 4 before the player on plane 5", index(floss) < index(player));

        Stealth.pressTo(Emulator.FIRE, Stealth.PLAY);
        // Moving him to plane 4 must move him before the plane 5 ammo in the list.
        Stealth.changePlane(Emulator.UP, 4);
        Stealth.pressTo(Emulator.SOFT_RIGHT, Stealth.MENU_PAUSE);
        assertDrawnInOrder();
        assertTrue("the player, now on plane 4, before the ammo on plane 5", index(player) < index(ammo));
    }

    /** From the level end's message, a key loads the level, with the player at its start. */
    private static void assertAKeyStartsLevel(String what, int level)
    {
        Stealth.sleep(1000); // the message shows a second before a key goes on
        // One fire leaves the message and reaches STAGE_BEGIN, where the level is already loaded.
        Stealth.pressTo(Emulator.FIRE, Stealth.STAGE_BEGIN);
        assertEquals(what, level, Emulator.getInt(Stealth.GAME, "currentLevel"));
        // Tile 2 at full health shows a fresh start, not the state in which the level ended.
        assertEquals(2, Stealth.player("tile"));
        assertEquals(Stealth.FULL_HEALTH, Stealth.player("health"));
    }

    /** Leaves the level through the pause menu, then plays another one from the main menu. */
    private static void returnToMenuAndPlay(int level)
    {
        Stealth.pressTo(Emulator.SOFT_RIGHT, Stealth.MENU_PAUSE);
        // The pause menu's second entry leads to the quit question. Fire on it, below, answers yes
        // and reaches the main menu.
        Stealth.choose(1, Stealth.MENU_QUIT);
        Stealth.pressTo(Emulator.FIRE, Stealth.MENU_MAIN);
        Stealth.playLevel(level);
    }

    /** Game.displayBuffer[0], the floor's draw list, goes from the highest displayPriority down. */
    private static void assertDrawnInOrder()
    {
        Vector<?> list = Stealth.objects();
        // Each neighbour pair must not rise in priority. Equal priorities may come in either
        // order.
        for (int i = 1; i < list.size(); i++)
            assertTrue("draw order at " + i, Stealth.getInt(list.get(i - 1), "displayPriority") >= Stealth.getInt(list.get(i), "displayPriority"));
    }

    private static int index(Object o)
    {
        return Stealth.objects().indexOf(o);
    }

    private static int commonestColour(Image image)
    {
        // Reads the image's ARGB pixels row by row, with the scanline length equal to the width.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        Map<Integer, Integer> counts = new HashMap<>();
        int commonest = 0;
        for (int p : pixels)
            if ((p >>> 24) != 0 && counts.merge(p & 0xFFFFFF, 1, Integer::sum) > counts.getOrDefault(commonest, 0))
                commonest = p & 0xFFFFFF;
        // An image with no opaque pixel gives 0.
        return commonest;
    }
}
