/*
 * Runs the MIDlet's whole lifecycle in MicroEmulator. The started game must move the player on a
 * held key, pauseApp must stop the loop, startApp must show a new running canvas, and destroyApp
 * must end the game thread within two seconds.
 */
package midp.trid.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LifecycleTest
{
	@Test
	public void initCanvasStartsTheGameAndTheMidletPausesResumesAndEnds() throws Exception
	{
		GameCanvas first = Host.start();
		assertTrue(first.isShown());
		assertTrue(first.gameThread.isAlive());
		assertTrue(first.running);
		int y = GameCanvas.units[0].posY;
		// DOWN stays held, so the running loop must lower the player's y.
		first.keyPressed(first.getKeyCode(GameCanvas.DOWN));
		Thread.sleep(10 * GameCanvas.TICK);
		assertTrue(GameCanvas.units[0].posY < y);

		MrsM midlet = (MrsM) GameCanvas.midlet;
		midlet.pauseApp();
		assertFalse(first.running);
		midlet.startApp();
		GameCanvas second = Host.shown();
		assertNotSame(first, second);
		assertTrue(second.running);
		assertTrue(second.isShown());

		midlet.destroyApp(true);
		second.gameThread.join(2000);
		assertFalse(second.gameThread.isAlive());
		assertFalse(second.running);
	}
}
