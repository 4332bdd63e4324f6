/*
 * Checks walls, doors and the view on a paused game stepped by hand. Walking into a wall slides
 * along it, walking into door 0 moves it from column 8 to its slot at column 9 and lets the player
 * through, and turning changes the colour at the centre of the painted view.
 */
package midp.trid.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class WorldTest
{
	private static GameCanvas canvas;
	private static Unit player;

	@BeforeClass
	public static void start() throws Exception
	{
		canvas = Host.pause(Host.start());
		player = GameCanvas.units[0];
	}

	@Test
	public void walkingStopsAtAWallAndSlidesAlongIt()
	{
		// south-east towards the wall of row 11
		Host.place(player, 4, 9, 60);
		// Twenty ticks of 256 units: the walk ends in row 10, short of the wall, having slid east
		// to column 6 or beyond.
		Host.hold(canvas, Canvas.UP, 20);
		assertEquals(10, player.posY >> 10);
		assertTrue(player.posX >> 10 >= 6);
	}

	@Test
	public void aDoorOpensWhenWalkedIntoAndTheDoorwayCanBeCrossed()
	{
		Tile door = GameCanvas.doors[0];
		assertEquals(12, door.row);
		assertEquals(8, door.col);
		assertTrue(GameCanvas.blocked(GameCanvas.midlet, 12, 8));
		Host.place(player, 8, 9, 90);
		// Thirty ticks: the first blocked step flips the door, and the rest carry the player to
		// row 14 or beyond.
		Host.hold(canvas, Canvas.UP, 30);
		assertFalse(GameCanvas.blocked(GameCanvas.midlet, 12, 8));
		// the door stands in its slot beside the doorway
		assertEquals(9, door.col);
		assertTrue(GameCanvas.blocked(GameCanvas.midlet, 12, 9));
		assertTrue(player.posY >> 10 >= 14);
	}

	@Test
	public void turningChangesWhatTheViewRayHits()
	{
		Host.place(player, 2, 1, 90);
		// facing south, the middle of the view is the wall of row 11
		assertEquals(0x707070, middleOfView());
		// Fifteen ticks of 6 degrees turn heading 90 to 0.
		Host.hold(canvas, Canvas.LEFT, 15);
		assertEquals(0, player.heading);
		// facing east, it is the outer wall
		assertEquals(0x8B4513, middleOfView());
	}

	private int middleOfView()
	{
		canvas.tick(System.currentTimeMillis());
		Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
		int[] pixel = new int[1];
		// Reads the pixel at the centre of the view, above the 20-pixel HUD.
		image.getRGB(pixel, 0, 1, canvas.getWidth() / 2, (canvas.getHeight() - 20) / 2, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}
}
