package com.dalnevia.png;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.dalnevia.Emulator;

/**
 * In the street: the player walks, changes plane, kicks and shoots the enemies, picks up items and
 * is hurt; the screen shows it all.
 */
public class BrawlerPlayTest
{
    private static final int PLAYER_BLUE = 0x2060FF; // colour 1 of the player's palette, /5/1
    private static final int GRUNT_RED = 0xE02020;   // colour 1 of the level 1 grunt palette, /5/3
    private static final int LIFE_TOP = 0x77EB9A;    // Game.COLOR_LIFE_BAR_TOP
    private static final int BLACK = 0x000000;       // Game.COLOR_BLACK, the screen behind the map
    private static final int BORDER_RIGHT = 150;     // the player's x stops there (Character)

    @Test
    public void playerWalksBothWaysAndStopsAtTheBorder()
    {
        Brawler.newGame();
        Object player = Brawler.player();

        Emulator.hold(Emulator.RIGHT);
        // posX is fixed point with 8 fraction bits: >> 8 gives pixels, so 38400 is 150 px.
        boolean atBorder = Emulator.waitFor(() -> Brawler.getInt(player, "posX") >> 8 >= BORDER_RIGHT, 5000);
        Emulator.release(Emulator.RIGHT);
        assertTrue("walks right up to the border", atBorder);
        // Exactly 150 << 8 = 38400: the position is clamped to the border with no fraction left
        // over.
        assertEquals("and no further", BORDER_RIGHT << 8, Brawler.getInt(player, "posX"));
        assertEquals("looking right", 1, Brawler.getInt(player, "lookingDir"));

        Emulator.hold(Emulator.LEFT);
        boolean back = Emulator.waitFor(() -> Brawler.getInt(player, "posX") >> 8 < BORDER_RIGHT - 16, 5000);
        Emulator.release(Emulator.LEFT);
        assertTrue("walks back left", back);
        assertEquals("looking left", -1, Brawler.getInt(player, "lookingDir"));
    }

    @Test
    public void playerChangesPlaneBackAndFront()
    {
        Brawler.newGame();
        Object player = Brawler.player();
        assertEquals("starts on the front plane", 1, Brawler.getInt(player, "plane"));

        Emulator.press(Emulator.UP);
        waitForPlane(player, 0);
        // Each plane has its own line: the back plane stands at y 11 px (2816), the front at 27 px
        // (6912).
        assertEquals("stands on the back plane's line", 11 << 8, Brawler.getInt(player, "posY"));
        Emulator.press(Emulator.UP);
        // UP on the back plane must not even start a change; isChangingPlane stays false for 300
        // ms.
        assertFalse("no plane behind the back one", Emulator.waitFor(() -> isChangingPlane(player), 300));

        Emulator.press(Emulator.DOWN);
        waitForPlane(player, 1);
        assertEquals("stands on the front plane's line", 27 << 8, Brawler.getInt(player, "posY"));
        Emulator.press(Emulator.DOWN);
        assertFalse("no plane before the front one", Emulator.waitFor(() -> isChangingPlane(player), 300));
    }

    @Test
    public void playerKicksEnemyBesideHim()
    {
        Brawler.newGame();
        Brawler.walkTo(Emulator.RIGHT, 8);
        Object enemy = Brawler.waitForEnemy(); // on tile 9, beside the player

        // Fire until the kick lands: the enemy's own blows can stun the player for a moment.
        boolean killed = false;
        // Up to 10 presses of 500 ms each, 5 s at most.
        for (int i = 0; i < 10 && !killed; i++)
        {
            Emulator.press(Emulator.FIRE);
            killed = Emulator.waitFor(() -> Brawler.getInt(enemy, "health") == 0, 500);
        }
        assertTrue("the kick kills the enemy", killed);
        assertEquals("a kick is worth 100", 100, Brawler.getInt("score"));
        // A new game starts with 12 bullets.
        assertEquals("a kick costs no bullet", 12, Brawler.getInt("ammo"));
    }

    @Test
    public void playerShootsEnemyOnHisPlaneOnly()
    {
        Brawler.newGame();
        Object player = Brawler.player();
        Emulator.press(Emulator.UP);
        waitForPlane(player, 0);
        Object enemy = Brawler.waitForEnemy(); // on tile 9 of the front plane, the player on tile 5

        Emulator.press(Emulator.FIRE);
        // Waiting for the bullet to be spent makes sure the shot was fired before the miss is
        // checked.
        Brawler.waitForValue("a shot costs a bullet", () -> Brawler.getInt("ammo"), 11);
        // At level 1 an enemy has 1 health, so any hit kills it.
        assertEquals("a shot along another plane misses", 1, Brawler.getInt(enemy, "health"));

        Emulator.press(Emulator.DOWN);
        waitForPlane(player, 1);
        Emulator.press(Emulator.FIRE);
        Brawler.waitForValue("the shot hits", () -> Brawler.getInt(enemy, "health"), 0);
        assertEquals(10, Brawler.getInt("ammo"));
        assertEquals("a shot is worth 50", 50, Brawler.getInt("score"));
    }

    @Test
    public void playerPicksUpItems()
    {
        Brawler.newGame();
        Object player = Brawler.player();
        // Near-full ammo (17 clips of play) and a little hurt, to meet the caps: 99 and 40.
        Emulator.set(Brawler.GAME, "ammo", (byte) 97);
        Emulator.setField(player, "health", (byte) 38);
        // Items around the player (tile 5, front plane 1): dying enemies drop them at random.
        Brawler.placeItem(Brawler.LIFE, 6, 1);
        Brawler.placeItem(Brawler.AMMO, 6, 0);
        Brawler.placeItem(Brawler.BONUS, 5, 0);
        Brawler.placeItem(Brawler.BOMB, 4, 1);

        Brawler.walkTo(Emulator.RIGHT, 6);
        // 38 + 5 = 43, capped at 40.
        Brawler.waitForValue("life +5, up to 40", () -> Brawler.getInt(player, "health"), 40);
        assertEquals("taken", 0, Brawler.item(6, 1));

        Emulator.press(Emulator.UP);
        // 97 + 5 = 102, capped at 99.
        Brawler.waitForValue("ammo +5, up to 99", () -> Brawler.getInt("ammo"), 99);

        Brawler.walkTo(Emulator.LEFT, 5);
        Brawler.waitForValue("bonus: 1000 at level 1", () -> Brawler.getInt("score"), 1000);

        Emulator.press(Emulator.DOWN);
        waitForPlane(player, 1);
        Brawler.walkTo(Emulator.LEFT, 4);
        // 40 - 3 = 37.
        Brawler.waitForValue("the bomb explodes: -3", () -> Brawler.getInt(player, "health"), 37);
        assertEquals("taken", 0, Brawler.item(4, 1));
    }

    @Test
    public void playerLosesLifeWhenHit()
    {
        Brawler.newGame();
        Object player = Brawler.player();
        assertEquals("full life bar", lifeBarFor(40), lifeBarLength());

        Brawler.walkTo(Emulator.RIGHT, 8);
        Brawler.waitForEnemy(); // on tile 9, beside the player: it hits at once

        Brawler.waitForValue("an enemy's blow at level 1 takes 1", () -> Brawler.getInt(player, "health"), 39);
        assertTrue("the life bar shrinks to 39/40",
                Emulator.waitFor(() -> lifeBarLength() == lifeBarFor(39), 2000));
    }

    @Test
    public void gameScreenShowsCharactersAndHud()
    {
        Brawler.newGame();
        Object player = Brawler.player();
        Object enemy = Brawler.waitForEnemy();

        assertTrue("the player is drawn where he stands",
                Emulator.waitFor(() -> colourAround(Emulator.frame(), player, PLAYER_BLUE), 2000));
        assertTrue("the enemy is drawn where he stands",
                Emulator.waitFor(() -> colourAround(Emulator.frame(), enemy, GRUNT_RED), 2000));
        assertEquals("the HUD's life bar is drawn", lifeBarFor(40), lifeBarLength());
        int[] frame = Emulator.frame();
        int mapLeft = Brawler.getInt("bgDrawX");
        int bottom = Emulator.current().getHeight() - 1;
        // 8 px in from the map's left edge, clear of any margin beside it.
        assertNotEquals("the street reaches the screen's bottom", BLACK, Brawler.rgb(frame, mapLeft + 8, bottom));
    }

    /**
     * Also waits for the move to end, so posY is read on the plane's line.
     */
    private static void waitForPlane(Object player, int plane)
    {
        assertTrue("the player reaches plane " + plane,
                Emulator.waitFor(() -> Brawler.getInt(player, "plane") == plane && !isChangingPlane(player), 3000));
    }

    private static boolean isChangingPlane(Object character)
    {
        return (Boolean) Emulator.getField(character, "isChangingPlane");
    }

    /**
     * Whether the colour is in the frame where the character stands: his sprite (16 by 28 or
     * less) is drawn centred on his x and standing on his y, the street floorOffsetX px in from
     * the screen's left edge and 32 px above its bottom (Game.getScreenX, getScreenY).
     */
    private static boolean colourAround(int[] frame, Object character, int colour)
    {
        // For a 320 px high canvas and posY 27 << 8, y is 320 - 32 + 27 = 315 and rows 314 up to
        // 287 are searched.
        int x = Brawler.getInt("floorOffsetX") + (Brawler.getInt(character, "posX") >> 8);
        int y = Emulator.current().getHeight() - 32 + (Brawler.getInt(character, "posY") >> 8);
        // dy starts at 1: the sprite stands on y, so its rows are above it; dx covers 16 px.
        for (int dy = 1; dy <= 28; dy++)
            for (int dx = -8; dx < 8; dx++)
                if (Brawler.rgb(frame, x + dx, y - dy) == colour)
                    return true;
        return false;
    }

    /** Where the life bar starts: right of the HUD's avatar (Game.drawHUD). */
    private static int barLeft()
    {
        // A 1 px margin, the avatar's width, then a 2 px gap.
        return 1 + ((Image[]) Emulator.get(Brawler.GAME, "imgHUD"))[0].getWidth() + 2;
    }

    /**
     * How much of the life bar is lit for this health (Game.drawLifeBar): its share of the bar,
     * which runs up to 2 px from the screen's right edge, less the bar's 1 px frame on the right.
     */
    private static int lifeBarFor(int health)
    {
        int width = Emulator.current().getWidth() - barLeft() - 2;
        // With width 100: health 39 gives 3900 / 40 = 97; health 40 gives 100, capped at 99 by the
        // frame.
        return Math.min(width * health / 40, width - 1);
    }

    /** How much of the life bar's top line is lit in the frame, from its left end (a 1 px frame). */
    private static int lifeBarLength()
    {
        int[] frame = Emulator.frame();
        int x = barLeft() + 1;
        // Row 2 is the bar's top line.
        while (Brawler.rgb(frame, x, 2) == LIFE_TOP)
            x++;
        // The count starts at barLeft: n lit pixels after the frame pixel give n + 1.
        return x - barLeft();
    }
}
