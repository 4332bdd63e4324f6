/*
 * Starts one game and steps tick by hand to check enemy fire, the targeting of a dead unit and the
 * loss of lives. Before each test the loop is paused and the player is reset to 99 health and
 * state 2.
 */
package midp.trid.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class UnitsTest
{
	private static GameCanvas canvas;
	private static Unit player;

	@BeforeClass
	public static void start() throws Exception
	{
		canvas = Host.start();
		player = GameCanvas.units[0];
	}

	@Before
	public void pause() throws Exception
	{
		Host.pause(canvas);
		player.health = 99;
		player.state = 2;
	}

	@Test
	public void anEnemyInRangeFiresAtThePlayerOncePerCooldownAndNotFromAfar()
	{
		Unit enemy = Host.ofType(3);
		// the same row as the player, four cells east, facing it
		Host.place(player, 2, 3, 0);
		Host.place(enemy, 6, 3, 180);
		// past the cooldown of any shot in the other tests
		long now = System.currentTimeMillis() + 10000;
		canvas.tick(now);
		// One hit takes health from 99 to 94.
		assertEquals(94, player.health);
		assertTrue(enemy.active);
		// Half a second later no second hit lands, as the enemy is still within its cooldown.
		canvas.tick(now + 500);
		assertEquals(94, player.health);

		// Fifteen cells away the enemy no longer hits.
		Host.place(enemy, 17, 3, 180);
		canvas.tick(now + 5000);
		assertEquals(94, player.health);
		// Moves the enemy out of the way for the other tests.
		Host.place(enemy, 5, 26, 90);
	}

	@Test
	public void aUnitShotDeadIsNoLongerTargeted() throws Exception
	{
		Unit enemy = Host.ofType(2);
		Host.place(player, 10, 16, 90);
		Host.place(enemy, 10, 20, 270);
		canvas.tick(System.currentTimeMillis());
		assertTrue(enemy.active);
		// Weapon index 2; cooldown is cleared by hand so all three shots go off at once.
		GameCanvas.weapon = 2;
		for (int shot = 0; shot < 3; shot++)
		{
			GameCanvas.cooldown = false;
			canvas.fire();
		}
		for (int i = 0; i < 10; i++)
		{
			canvas.tick(System.currentTimeMillis());
		}
		assertTrue(enemy.isDead());
		assertFalse(enemy.active);
		assertEquals(Integer.MAX_VALUE, enemy.targetDist);
	}

	@Test
	public void losingALifePutsThePlayerBackAndLosingTheLastEndsTheGame() throws Exception
	{
		Host.place(player, 2, 1, 90);
		player.damage(600);
		canvas.setRunning(true);
		// the loop takes a life and pauses; the StepTask resumes it and the player is back at the start
		for (int i = 0; i < 100 && !(GameCanvas.lives == 2 && player.health == 99 && canvas.running); i++)
		{
			Thread.sleep(50);
		}
		assertEquals(2, GameCanvas.lives);
		assertEquals(99, player.health);
		// Back at the start column, 4, which is 4096 + 512.
		assertEquals((4 << 10) + 512, player.posX);
		assertEquals(1, GameCanvas.state);
		assertTrue(canvas.running);

		// With one life left the next death ends the game: state 3, the game-over message, and the
		// loop stays paused.
		GameCanvas.lives = 1;
		player.damage(600);
		for (int i = 0; i < 100 && !(GameCanvas.state == 3 && !canvas.running); i++)
		{
			Thread.sleep(50);
		}
		assertEquals(0, GameCanvas.lives);
		assertEquals(3, GameCanvas.state);
		assertEquals("GAME OVER", GameCanvas.message);
		assertFalse(canvas.running);
	}
}
