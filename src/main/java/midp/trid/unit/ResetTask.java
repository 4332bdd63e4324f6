/*
 * Timer task that sets the shared GameCanvas.state to 3 and calls setRunning(false) on its canvas.
 */
package midp.trid.unit;

import java.util.TimerTask;

final class ResetTask extends TimerTask {
	private final GameCanvas canvas;

	ResetTask(GameCanvas c) {
		this.canvas = c;
	}

	public final void run() {
		GameCanvas.state = 3;
		canvas.setRunning(false);
	}
}
