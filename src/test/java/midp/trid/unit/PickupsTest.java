/*
 * Checks pickups, the parcel, dialogue paging and LineWrapper on a paused game whose world is
 * stepped by hand through Host.hold. Each test first waits 600 ms and requires inputLocked to be
 * clear, since a pickup locks input and keyPressed then ignores every key.
 */
package midp.trid.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PickupsTest
{
	private static GameCanvas canvas;
	private static Unit player;

	@BeforeClass
	public static void start() throws Exception
	{
		canvas = Host.pause(Host.start());
		player = GameCanvas.units[0];
	}

	@Before
	public void unlock() throws Exception
	{
		Thread.sleep(600);
		assertFalse(GameCanvas.inputLocked);
	}

	@Test
	public void walkingIntoAPickupCountsItRemovesItAndShowsItsText()
	{
		// A type 24 pickup adds 16 to scoreB, dies and leaves texts[10] as the message.
		Unit pickup = Host.ofType(24);
		Host.place(player, 4, 3, 90);
		Host.hold(canvas, Canvas.UP, 8);
		assertEquals(16, GameCanvas.scoreB);
		assertFalse(pickup.alive);
		assertEquals(GameCanvas.texts[10], GameCanvas.message);
		assertTrue(GameCanvas.inputLocked);
	}

	@Test
	public void aParcelIsTakenOnlyWhileNothingIsCarried() throws Exception
	{
		Unit parcel = Host.ofType(6);
		// A carried item blocks taking the parcel, and clearing it lets the same walk take it.
		GameCanvas.carriedItem = 1;
		Host.place(player, 12, 2, 90);
		Host.hold(canvas, Canvas.UP, 5);
		assertTrue(parcel.alive);
		GameCanvas.carriedItem = 0;
		Host.hold(canvas, Canvas.UP, 5);
		assertFalse(parcel.alive);
		assertTrue(GameCanvas.itemTaken);
	}

	@Test
	public void aTalkingFigureOpensItsDialogueOnceAndKeysPageThroughIt()
	{
		Host.place(player, 8, 10, 270);
		Host.hold(canvas, Canvas.UP, 3);
		assertEquals(13, GameCanvas.phase);
		int pages = 0;
		// Three ticks lift phaseTick past 2, so each key press turns one page; 7 lines would take
		// (7 + 2) / 3 = 3 presses.
		while (GameCanvas.phase == 13)
		{
			canvas.tick(System.currentTimeMillis());
			canvas.tick(System.currentTimeMillis());
			canvas.tick(System.currentTimeMillis());
			canvas.keyPressed(Canvas.KEY_NUM5);
			pages++;
		}
		assertEquals((GameCanvas.dialogue.lineCount + 2) / 3, pages);
		assertTrue(pages > 1);
		// Walking into the figure again leaves phase at 0, so its dialogue opens only once.
		Host.place(player, 8, 10, 270);
		Host.hold(canvas, Canvas.UP, 1);
		assertEquals(0, GameCanvas.phase);
	}

	@Test
	public void textIsWrappedAtSpacesWithinTheWidthAndOneCharacterGivesNoLines()
	{
		LineWrapper text = new LineWrapper(GameCanvas.textFont, "one two three four five six seven eight nine ten", 60);
		assertTrue(text.lineCount > 2);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < text.lineCount; i++)
		{
			assertTrue(GameCanvas.textFont.stringWidth(text.lines[i].trim()) <= 60);
			assertTrue(i == 0 || text.lines[i].startsWith(" "));
			joined.append(text.lines[i]);
		}
		assertEquals("one two three four five six seven eight nine ten", joined.toString());
		// A single character yields no lines at all.
		assertEquals(0, new LineWrapper(GameCanvas.textFont, "x", 60).lineCount);
	}
}
