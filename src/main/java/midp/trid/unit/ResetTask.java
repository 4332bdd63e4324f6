package midp.trid.unit;

import java.util.TimerTask;

final class ResetTask extends TimerTask {
	private final Game canvas;

	ResetTask(Game c) {
		this.canvas = c;
	}

	/**
	 * Runs on the Timer thread. It sets state 3 before deactivating the canvas.
	 */
	public final void run() {
		Game.setState(3);
		canvas.setActive(false);
	}
}
