/*
 * Timer task that clears the static cooldown flag on the canvas class when it fires.
 */
package midp.trid.unit;

import java.util.TimerTask;

final class FlagResetTask extends TimerTask
{
	public final void run()
	{
		GameCanvas.cooldown = false;
	}
}
