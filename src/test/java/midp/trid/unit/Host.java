package midp.trid.unit;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts MrsM in MicroEmulator behind the splash's check: the splash's table as the splash leaves
 * it, and its one launch counted, so startApp hands on to initCanvas as the splash does.
 */
final class Host
{
	static GameCanvas start() throws Exception
	{
		int[] table = unnamed.GameCanvas.table;
		table[7] = 48167;
		table[8] = 27243;
		table[9] = 49030;
		table[10] = 15032;
		table[11] = 18702;
		table[12] = 40512;
		table[13] = 63187;
		table[14] = 63187;
		table[15] = 27187;
		table[18] = 53479;
		table[19] = 63799;
		Field launched = MrsM.class.getDeclaredField("launchCount");
		launched.setAccessible(true);
		launched.setInt(null, 1);
		Headless.main(new String[] {"--appclassloader", "system", MrsM.class.getName()});
		return shown();
	}

	/** The current game canvas, once the display has shown it. */
	static GameCanvas shown() throws InterruptedException
	{
		for (int i = 0; i < 100 && !GameCanvas.canvas.isShown(); i++)
		{
			Thread.sleep(20);
		}
		return GameCanvas.canvas;
	}

	/** Stops the canvas's own loop, so that a test ticks the world by hand. */
	static GameCanvas pause(GameCanvas canvas) throws InterruptedException
	{
		canvas.setRunning(false);
		Thread.sleep(2 * GameCanvas.TICK);
		return canvas;
	}

	/** Puts a unit at the centre of a map cell, facing the given way. */
	static Unit place(Unit unit, int col, int row, int heading)
	{
		unit.posX = (col << 10) + 512;
		unit.posY = (row << 10) + 512;
		unit.heading = heading;
		return unit;
	}

	/** The level's first unit of the given type. */
	static Unit ofType(int type)
	{
		for (int i = 1; i < GameCanvas.startIdx; i++)
		{
			if (GameCanvas.units[i].type == type)
			{
				return GameCanvas.units[i];
			}
		}
		return null;
	}

	/** Holds a key for the given number of ticks. */
	static void hold(GameCanvas canvas, int gameAction, int ticks)
	{
		int key = canvas.getKeyCode(gameAction);
		canvas.keyPressed(key);
		for (int i = 0; i < ticks; i++)
		{
			canvas.tick(System.currentTimeMillis());
		}
		canvas.keyReleased(key);
	}
}
