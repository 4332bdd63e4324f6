/*
 * Checks weapon choice, hits and the white filter on a paused game. Before each test it waits 500
 * ms, longer than fire's 400 ms FlagResetTask delay. It then resets the type 2 enemy to 99 health
 * and state 1, selects weapon index 0 and places the player at column 10, row 16, heading 90.
 */
package midp.trid.unit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WeaponsTest
{
	private static GameCanvas canvas;
	private static Unit player;
	private static Unit enemy;

	@BeforeClass
	public static void start() throws Exception
	{
		canvas = Host.pause(Host.start());
		player = GameCanvas.units[0];
		enemy = Host.ofType(2);
	}

	@Before
	public void aim() throws Exception
	{
		Thread.sleep(500);
		GameCanvas.weapon = 0;
		enemy.health = 99;
		enemy.state = 1;
		Host.place(player, 10, 16, 90);
	}

	private void pick(int kind)
	{
		// Each press of KEY_NUM0 moves on to the next of the six weapons.
		while (GameCanvas.weapons[GameCanvas.weapon].kind != kind)
		{
			canvas.keyPressed(Canvas.KEY_NUM0);
		}
	}

	private void fire()
	{
		// A tick first sets the enemy's target before the shot.
		canvas.tick(System.currentTimeMillis());
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
	}

	@Test
	public void aGunHitsTheEnemyUnderTheCrosshairOncePerCooldownElseSendsAShot()
	{
		pick(3);
		Host.place(enemy, 10, 20, 270);
		fire();
		// A gun hit under the crosshair costs 40 health.
		assertEquals(99 - 40, enemy.health);
		fire();
		assertEquals(99 - 40, enemy.health);

		GameCanvas.cooldown = false;
		// Five cells east the enemy is off the crosshair, so no hit lands; instead a type 10 shot
		// of group 3 must be alive.
		Host.place(enemy, 15, 16, 270);
		fire();
		assertEquals(99 - 40, enemy.health);
		boolean sent = false;
		for (int i = GameCanvas.startIdx; i < GameCanvas.unitCount; i++)
		{
			Unit shot = GameCanvas.units[i];
			sent |= shot.alive && shot.group == 3 && shot.type == 10;
		}
		assertTrue(sent);
	}

	@Test
	public void aMeleeWeaponHitsOnlyWithinItsReach()
	{
		pick(1);
		// Three cells off is beyond melee reach; one cell off takes 20.
		Host.place(enemy, 10, 19, 270);
		fire();
		assertEquals(99, enemy.health);
		GameCanvas.cooldown = false;
		Host.place(enemy, 10, 17, 270);
		fire();
		assertEquals(99 - 20, enemy.health);
	}

	@Test
	public void filterPixelsClearsWhiteAndKeepsOtherColours()
	{
		// 0xFFFFFFFE is one step from white and must stay.
		int[] pixels = {0xFFFFFFFF, 0xFF808080, 0xFF000000, 0xFFFFFFFE};
		GameCanvas.filterPixels(pixels);
		assertArrayEquals(new int[] {0, 0xFF808080, 0xFF000000, 0xFFFFFFFE}, pixels);
	}
}
