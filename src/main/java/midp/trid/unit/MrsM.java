/*
 * MIDlet whose first start hands itself to a splash runner on its own thread, while later starts
 * build and show the game canvas. initCanvas creates the canvas and prefetches music and sound
 * effects when the sound setting allows it, then starts the game thread. Pause and destroy forward
 * to the canvas only once it exists.
 */
package midp.trid.unit;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class MrsM extends MIDlet
{
	private GameCanvas canvas;
	/**
	 * Static, so it keeps its value across startApp calls; only the first call with zero takes the
	 * splash path.
	 */
	private static int launchCount = 0;

	public void startApp()
	{
		if (launchCount == 0)
		{
			// first start: run the splash in its own thread
			unnamed.GameCanvas runner = new unnamed.GameCanvas(this);
			new Thread(runner).start();
			launchCount++;
			return;
		}
		else
		{
			initCanvas();
		}
	}

	public void pauseApp()
	{
		// while the splash runs there is no canvas yet
		if (canvas != null)
		{
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional)
	{
		if (canvas != null)
		{
			// Running is cleared before shutdown is called.
			canvas.setRunning(false);
			canvas.shutdown(true);
		}
		System.gc();
		notifyDestroyed();
	}

	public final void initCanvas()
	{
		try
		{
			System.gc();
			Display display = Display.getDisplay(this);
			canvas = new GameCanvas(this);
			// load music and sound effects only when sound is enabled
			if (GameCanvas.soundSetting == unnamed.GameCanvas.table[7]) try
			{
				if (!GameCanvas.musicOff) {
					// Music failures are caught on their own so the sound effects still load.
					try
					{
						GameCanvas.musicPlayer = Manager.createPlayer(canvas.getClass().
								getResourceAsStream("/s/mm.mid"), "audio/midi");
						((Player) GameCanvas.musicPlayer).prefetch();
						((Player) GameCanvas.musicPlayer).setLoopCount(-1);
					}
					catch (Exception ex) {}
				}
				// One failing effect stops the loading of the rest, but the outer catch lets the
				// canvas start anyway.
				for (int i = 0; i < GameCanvas.soundNames.length; i++)
				{
					GameCanvas.soundPlayers[i] = Manager.createPlayer(
							canvas.getClass().getResourceAsStream(
							GameCanvas.soundNames[i] + ".amr"
							),
							"audio/AMR"
							);
					((Player) GameCanvas.soundPlayers[i]).prefetch();
					((Player) GameCanvas.soundPlayers[i]).setLoopCount(1);
				}
			}
			catch (Exception ex)
			{
			}
			// The canvas is notified and marked running before its thread starts, and only then
			// becomes the current display.
			canvas.showNotify();
			canvas.setRunning(true);
			System.gc();
			canvas.gameThread.start();
			display.setCurrent(canvas);
		}
		catch (Exception ex)
		{
		}
	}
}
