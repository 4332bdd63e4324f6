/*
 * Timer task that marks a step pending and commits the queued next state. It then either enters
 * the special state 3 or resumes running.
 */
package midp.trid.unit;

import java.util.TimerTask;

final class StepTask extends TimerTask
{
	private final GameCanvas canvas;

	StepTask(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	public final void run()
	{
		GameCanvas.stepPending = true;
		if ((GameCanvas.state = GameCanvas.nextState) == 3)
			canvas.enterSpecialState();
		else
			canvas.setRunning(true);
	}
}
