/*
 * Timer task that, when it fires, clears the static input lock flag shared through the canvas
 * class.
 */
package midp.trid.unit;

import java.util.TimerTask;

final class FlagClearTask extends TimerTask
{
	private final GameCanvas canvas;

	FlagClearTask(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	public final void run()
	{
		GameCanvas.inputLocked = false;
	}
}
