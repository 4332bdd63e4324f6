/*
 * Loads a 32 by 32 cell level from a text resource and runs the game on its own thread. Each TICK
 * the loop applies the held keys to the player, updates targeting, aiming and firing for every
 * other unit, checks the player for death, then repaints. Nearly all state is static and mostly
 * reset by the constructor, so the latest canvas owns the map, units and flags. Key handlers only
 * write the keys bitmask or call fire, and the loop reads them. paint casts one ray per screen
 * column, draws units as discs and adds a weapon and a HUD strip; positions use 1024 units a cell
 * and sines are scaled by 16384.
 */
package midp.trid.unit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The game: loads the level, runs the units and the player once a tick and draws a plain ray-cast
 * view with a HUD. Angles are seek's frame: x + cos, y + sin, y down; map cells are 1024 units.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Target period of one loop pass in milliseconds; run sleeps what is left of it, and tickDying
	 * is handed it as the time passed.
	 */
	static final int TICK = 60;
	static MIDlet midlet;
	static GameCanvas canvas;
	Thread gameThread;
	Timer timer;
	/**
	 * Written from the UI and timer threads and read by the loop, hence volatile; while false the
	 * loop skips tick but still repaints, and stopped ends the loop for good.
	 */
	volatile boolean running;
	private volatile boolean stopped;

	// 1 playing, 3 over
	static int state, nextState;
	/**
	 * When set, the loop puts the player back at the level start with 99 health and state 2 before
	 * its next tick.
	 */
	static boolean stepPending;

	static int soundSetting = 48167;
	static boolean musicOff;
	static Object musicPlayer;
	static String[] soundNames = {"/s/shot", "/s/item"};
	static Object[] soundPlayers = new Object[2];

	/**
	 * Cell codes by [row][col]: 0 free, 1 to 9 walls, 11 to 19 door cells, 21 door slots; grid
	 * below marks each 4 by 4 block of cells that holds a wall.
	 */
	static byte[][] map;
	static byte[][] grid;
	static Tile[] doors;
	/**
	 * Sine of each whole degree times 16384, so index 90 holds 16384; cosine is read as
	 * sinTable[normalizeAngle(a + 90)].
	 */
	static int[] sinTable = new int[360];
	static int viewAngle;
	/**
	 * Index 0 is the player, then the level's units up to startIdx, then 12 shot units; unitCount
	 * is the array length.
	 */
	static Unit[] units;
	static int unitCount, startIdx;
	static Unit player, sleeper;
	static int ampScale = 16384 * 8;
	private int startX, startY;
	private final Random random = new Random();

	static Sprite[] weapons = new Sprite[6];
	static int weapon;
	static boolean cooldown;
	private long shotTime;

	/**
	 * Message texts by index; index 0 is the game-over text.
	 */
	static String[] texts = {"GAME OVER", "", "", "", "", "",
			"You pick up the parcel.",
			"The guard in the south hall gets up again.",
			"She patches you up: full health.",
			"A purse: 44 coins.",
			"A box of 16 rounds.",
			"A medal for your trouble.",
			"A purse: 44 coins. Still all your lives!",
			"The bell wakes the guard in the south hall."};
	static String[] dialogues = {
			"Stop a moment, stranger. The house is full of them, and the big one waits at the far end. "
					+ "Come closer and I will see to your wounds.",
			"Leave that bell alone, stranger. One ring and the guard asleep in the south hall is up and after you."};
	static String message;
	private static LineWrapper textLines;
	private static long textUntil;
	private static int textFirst;
	static LineWrapper dialogue;
	/**
	 * phase 13 means a dialogue is open: tick only counts phaseTick, and keys page through
	 * dialogue three lines at a time from dialogueLine.
	 */
	static int phase, phaseTick, dialogueLine;
	static Font textFont;
	static int screenWidth;
	static boolean firstDialogueShown, secondDialogueShown, sleeperWoken, itemTaken, pickupSound;
	static int carriedItem, lives, hitsA, scoreB, scoreC;
	/**
	 * Held keys as bits: 1 << game action for directions, and 1024 and 2048 for strafing on
	 * KEY_NUM1 and KEY_NUM3.
	 */
	static int keys;
	/**
	 * While set, keyPressed ignores every key.
	 */
	static boolean inputLocked;

	static
	{
		for (int i = 0; i < 360; i++)
		{
			sinTable[i] = (int) (Math.sin(i * Math.PI / 180) * 16384);
		}
	}

	public GameCanvas(MIDlet midlet) throws IOException
	{
		GameCanvas.midlet = midlet;
		canvas = this;
		setFullScreenMode(true);
		state = nextState = 1;
		stepPending = cooldown = inputLocked = false;
		firstDialogueShown = secondDialogueShown = sleeperWoken = itemTaken = pickupSound = false;
		lives = 3;
		hitsA = scoreB = scoreC = carriedItem = phase = keys = weapon = 0;
		textUntil = 0;
		textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		screenWidth = getWidth();
		loadLevel("/level.txt");
		for (int k = 1; k <= 6; k++)
		{
			weapons[k - 1] = new Sprite(k, Image.createImage("/w/" + k + ".png"), 0, 1, 32, 32, 16, true);
		}
		// The thread is built but not started here; the loop begins only when a caller starts it.
		gameThread = new Thread(this);
		timer = new Timer();
	}

	/**
	 * 32 lines of 32 cells ('.' empty, '1'..'9' walls, 'A'..'I' doors 11..19, 'S' a door's slot 21),
	 * then a line a unit: type, column, row, group; the player's start first. Units of group 0 wait.
	 */
	private void loadLevel(String name) throws IOException
	{
		InputStream in = getClass().getResourceAsStream(name);
		StringBuffer text = new StringBuffer();
		// Bytes are taken one by one as chars, so only single-byte text reads as written.
		for (int c; (c = in.read()) != -1;)
		{
			text.append((char) c);
		}
		in.close();
		// Map rows use only their first 32 chars and unit lines are trimmed, so a carriage return
		// left by CRLF line ends does no harm; a row shorter than 32 chars throws.
		String[] lines = split(text.toString(), '\n');
		map = new byte[32][32];
		grid = new byte[8][8];
		for (int r = 0; r < 32; r++)
		{
			for (int c = 0; c < 32; c++)
			{
				char ch = lines[r].charAt(c);
				// '.' gives 0, 'S' gives 21, a letter from 'A' gives its offset plus 11 (so 'C' is
				// 13), and a digit gives its value; 'S' is tested before the letter range it falls
				// in.
				map[r][c] = (byte) (ch == '.' ? 0 : ch == 'S' ? 21 : ch >= 'A' ? ch - 'A' + 11 : ch - '0');
				if (map[r][c] > 0 && map[r][c] < 10)
				{
					// Only walls mark grid, in the block holding the cell: map row 13, column 9
					// sets grid[3][2].
					grid[r >> 2][c >> 2] = 1;
				}
			}
		}
		doors = new Tile[Tile.countMarked(map, 32)];
		Tile.collectCells(map, 32, doors, 1);
		int levelUnits = 0;
		// Counts the non-blank lines after the map, but the read below takes lines from 32 onward
		// in order, so unit lines must follow the map with no blank line among them.
		for (int i = 32; i < lines.length; i++)
		{
			if (lines[i].trim().length() > 0)
			{
				levelUnits++;
			}
		}
		startIdx = levelUnits;
		units = new Unit[levelUnits + 12];
		for (int i = 0; i < levelUnits; i++)
		{
			String[] f = split(lines[32 + i].trim(), ' ');
			// Cell centre in world units: column 4 gives 4096 + 512 = 4608.
			int x = (Integer.parseInt(f[1]) << 10) + 512;
			int y = (Integer.parseInt(f[2]) << 10) + 512;
			int group = Integer.parseInt(f[3]);
			if (i == 0)
			{
				// The first unit line is the player; its type field is not read and its group is
				// not used.
				units[0] = new Unit(random, 100, x, y, true, 500, 0, 0);
				startX = x;
				startY = y;
			}
			else
			{
				units[i] = new Unit(random, i, x, y, group > 0, 300, Integer.parseInt(f[0]), group);
				// When several light units start in state 1, the last one wins.
				if (units[i].isLight() && units[i].state == 1)
				{
					sleeper = units[i];
				}
			}
		}
		// the shots of the weapons that send one out: three for each group 3..6
		for (int i = startIdx; i < units.length; i++)
		{
			// (i - startIdx) / 3 gives groups 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6 for the 12 shot
			// slots, which all start at 0, 0.
			units[i] = new Unit(random, i, 0, 0, false, 300, 10, 3 + (i - startIdx) / 3);
		}
		unitCount = units.length;
		player = units[0];
		viewAngle = units[0].heading;
	}

	private static String[] split(String s, char sep)
	{
		// n is the separator count plus one, so a trailing separator yields a final empty string:
		// "a b " split on space gives three parts.
		int n = 1;
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) == sep)
			{
				n++;
			}
		}
		String[] parts = new String[n];
		for (int i = 0, from = 0; i < n; i++)
		{
			int to = s.indexOf(sep, from);
			parts[i] = s.substring(from, to < 0 ? s.length() : to);
			from = to + 1;
		}
		return parts;
	}

	static int normalizeAngle(int a)
	{
		// Java's % keeps the sign of the dividend, so -30 stays -30 here and becomes 330 after the
		// correction; the result is always 0 to 359.
		a %= 360;
		return a < 0 ? a + 360 : a;
	}

	static int angleDiff(int a, int b)
	{
		int d = normalizeAngle(a - b);
		// Signed shortest turn from b to a, in -179 to 180: a of 10 and b of 350 give
		// normalizeAngle(-340) = 20.
		return d > 180 ? d - 360 : d;
	}

	static int mulDist(int dist, int k)
	{
		// Any product below 1, zero or negative, comes back as 1.
		return Math.max(1, dist * k);
	}

	/** 0 when the cell is free, 10 for a door standing there, else its wall value. */
	static int cellAt(int row, int col)
	{
		// Anything outside the 32 by 32 map counts as wall 1, so rays and walks stop at the edge.
		if (row < 0 || col < 0 || row >= 32 || col >= 32)
		{
			return 1;
		}
		// A door is checked before the map code, so its cell reads 10 wherever the door stands;
		// map codes of 10 and above with no door in them read as free.
		if (doorAt(row, col) != null)
		{
			return 10;
		}
		return map[row][col] < 10 ? map[row][col] : 0;
	}

	/** The door standing in the cell, or null. */
	static Tile doorAt(int row, int col)
	{
		for (int i = 0; i < doors.length; i++)
		{
			if (doors[i] != null && doors[i].row == row && doors[i].col == col)
			{
				return doors[i];
			}
		}
		return null;
	}

	static boolean blocked(MIDlet midlet, int row, int col)
	{
		return cellAt(row, col) != 0;
	}

	static boolean inSight(int x0, int y0, int x1, int y1)
	{
		// Samples the segment every 256 units, a quarter cell, leaving out both ends: points 4
		// cells apart along x give n = 16 and checks for k = 1 to 15; points under 512 units apart
		// are never tested and count as in sight.
		int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) >> 8;
		for (int k = 1; k < n; k++)
		{
			if (cellAt((y0 + (y1 - y0) * k / n) >> 10, (x0 + (x1 - x0) * k / n) >> 10) != 0)
			{
				return false;
			}
		}
		return true;
	}

	public void run()
	{
		// Repaints on every pass, paused or not, so dialogue and texts keep drawing while tick is
		// skipped.
		while (!stopped)
		{
			long start = System.currentTimeMillis();
			if (running)
			{
				// The respawn is done here on the loop's own thread, before tick reads the player.
				if (stepPending)
				{
					stepPending = false;
					Unit p = units[0];
					p.posX = startX;
					p.posY = startY;
					p.health = 99;
					p.state = 2;
				}
				tick(start);
			}
			repaint();
			try
			{
				// Sleeps what is left of TICK, at least 10 ms: a pass that took 15 ms sleeps 45.
				// An interrupt only cuts the sleep short, and stopped is checked again.
				Thread.sleep(Math.max(10, TICK - (System.currentTimeMillis() - start)));
			}
			catch (InterruptedException ex)
			{
			}
		}
	}

	void tick(long now)
	{
		// While the dialogue is open the world stands still; phaseTick only counts ticks, and
		// keyPressed pages only once it exceeds 2.
		if (phase == 13)
		{
			phaseTick++;
			return;
		}
		Unit p = units[0];
		if ((keys & (1 << UP)) != 0 && p.seek(true, 256, p.heading, units, unitCount))
		{
			// a walk blocked by a door in front opens it
			int row = (p.posY + (sinTable[p.heading] * 3 >> 6)) >> 10;
			int col = (p.posX + (sinTable[normalizeAngle(p.heading + 90)] * 3 >> 6)) >> 10;
			Tile door = doorAt(row, col);
			if (door != null)
			{
				door.flip();
			}
		}
		if ((keys & (1 << DOWN)) != 0)
		{
			// Backing up uses the same 256 units a tick and never opens doors.
			p.seek(false, 256, p.heading, units, unitCount);
		}
		if ((keys & (1 << LEFT)) != 0)
		{
			// Six degrees a tick, so holding a key for 15 ticks turns 90 degrees.
			p.turn(-6);
		}
		if ((keys & (1 << RIGHT)) != 0)
		{
			p.turn(6);
		}
		if ((keys & 1024) != 0)
		{
			p.strafe(false);
		}
		if ((keys & 2048) != 0)
		{
			p.strafe(true);
		}
		// viewAngle follows the heading after moving, for the unit loop below and for paint.
		viewAngle = p.heading;
		// Starts at 1 to skip the player, and runs through the shot slots too.
		for (int i = 1; i < unitCount; i++)
		{
			Unit u = units[i];
			if (!u.alive || u.isDead())
			{
				u.resetTarget();
				continue;
			}
			int dist = u.distance(p.posX, p.posY, 4096);
			int bearing = u.angleTo(p.posX, p.posY);
			// Sight needs a distance other than Integer.MAX_VALUE and no blocking cell sampled
			// between player and unit.
			boolean sight = dist != Integer.MAX_VALUE && inSight(p.posX, p.posY, u.posX, u.posY);
			// A unit is targeted only when seen and when its bearing lies within 35 degrees of
			// viewAngle; otherwise its target is reset.
			if (sight && Math.abs(angleDiff(bearing, viewAngle)) < 36)
			{
				u.setTarget(dist, u.isBoss() ? 10 : 0, bearing);
			}
			else
			{
				u.resetTarget();
			}
			// Type 10 units are shots: they only try to fire, and only in state 2; every other
			// type updates its aim.
			if (u.type == 10)
			{
				if (u.state == 2)
				{
					u.tryFire();
				}
			}
			else
			{
				u.updateAim(dist, bearing, units, unitCount);
			}
			// Only light units hit the player, for 60 from a boss and 30 otherwise. Storing now as
			// lastShot feeds canFire's next check, and since now comes from the caller, a test can
			// pass a later time.
			if (sight && u.isLight() && u.canFire(dist, p.angleTo(u.posX, u.posY), now, u.type))
			{
				p.damage(u.isBoss() ? 60 : 30);
				u.lastShot = now;
			}
			u.tickDying(TICK);
		}
		// The pickup sound plays once here and the flag is cleared.
		if (pickupSound)
		{
			pickupSound = false;
			play(1);
		}
		p.tickDying(TICK);
		// State 0 is death: a life is taken, the loop is paused, and state 1 or 3 is queued for a
		// StepTask 1500 ms on. With running false tick is not called again, so each death is
		// counted once.
		if (p.state == 0)
		{
			lives--;
			setRunning(false);
			nextState = lives > 0 ? 1 : 3;
			timer.schedule(new StepTask(this), 1500);
		}
	}

	void fire()
	{
		// Returns while cooldown is set; it is set here and a FlagResetTask is scheduled 400 ms
		// on.
		if (cooldown)
		{
			return;
		}
		cooldown = true;
		timer.schedule(new FlagResetTask(), 400);
		Sprite w = weapons[weapon];
		// Melee kinds strike with tryStrike; the rest shoot from the player's position along
		// viewAngle.
		if (Sprite.isMelee(w.kind))
		{
			Unit.tryStrike(units, w);
		}
		else
		{
			Unit.tryShoot(units, units[0].posX, units[0].posY, viewAngle, w);
		}
		// paint shows the weapon's second frame for 200 ms after this.
		shotTime = System.currentTimeMillis();
		play(0);
	}

	static void play(int i)
	{
		// Empty slots stay silent, and any exception from start is dropped.
		if (soundPlayers[i] != null)
		{
			try
			{
				((Player) soundPlayers[i]).start();
			}
			catch (Exception ex)
			{
			}
		}
	}

	void enterSpecialState()
	{
		message = texts[0];
		showText(0);
		timer.schedule(new ResetTask(this), 200);
	}

	static void showText(int first)
	{
		// Wraps message to the screen width less 24 and keeps it up for 3 seconds; after that,
		// paint shows it only in state 3.
		textLines = new LineWrapper(textFont, message, screenWidth - 24);
		textFirst = first;
		textUntil = System.currentTimeMillis() + 3000;
	}

	static void reset()
	{
		// Clearing keys stops any held move, and input is locked; a FlagClearTask is scheduled 500
		// ms on.
		keys = 0;
		inputLocked = true;
		canvas.timer.schedule(new FlagClearTask(canvas), 500);
	}

	void setRunning(boolean running)
	{
		this.running = running;
	}

	void shutdown(boolean closePlayers)
	{
		// stopped ends the loop after its current pass; Timer.cancel drops tasks not yet run.
		stopped = true;
		timer.cancel();
		if (closePlayers)
		{
			for (int i = 0; i < soundPlayers.length; i++)
			{
				if (soundPlayers[i] != null)
				{
					((Player) soundPlayers[i]).close();
				}
			}
			if (musicPlayer != null)
			{
				((Player) musicPlayer).close();
			}
		}
	}

	protected void showNotify()
	{
		try
		{
			if (musicPlayer != null && !musicOff)
			{
				((Player) musicPlayer).start();
			}
		}
		catch (Exception ex)
		{
		}
	}

	protected void hideNotify()
	{
		// Pausing here freezes the world while the canvas is hidden; showNotify restarts only the
		// music, not the loop.
		setRunning(false);
		try
		{
			if (musicPlayer != null)
			{
				((Player) musicPlayer).stop();
			}
		}
		catch (Exception ex)
		{
		}
	}

	private int keyBit(int keyCode)
	{
		// The strafe keys are mapped before game actions. A key with no game action gives 1 << 0,
		// a bit tick never reads, and a key code getGameAction rejects gives 0.
		if (keyCode == KEY_NUM1 || keyCode == KEY_NUM3)
		{
			return keyCode == KEY_NUM1 ? 1024 : 2048;
		}
		try
		{
			return 1 << getGameAction(keyCode);
		}
		catch (IllegalArgumentException ex)
		{
			return 0;
		}
	}

	protected void keyPressed(int keyCode)
	{
		if (inputLocked)
		{
			return;
		}
		// During a dialogue every key only pages. The += runs only once phaseTick exceeds 2, so
		// early presses change nothing; with 7 lines and dialogueLine at 0, presses move it to 3,
		// 6 and then 9, which closes the dialogue.
		if (phase == 13)
		{
			// a key shows the next page of the dialogue; after the last one play goes on
			if (phaseTick > 2 && (dialogueLine += 3) >= dialogue.lineCount)
			{
				phase = 0;
			}
			return;
		}
		// KEY_NUM0 cycles weapon through 0 to 5.
		if (keyCode == KEY_NUM0)
		{
			weapon = (weapon + 1) % 6;
		}
		else if (keyBit(keyCode) == 1 << FIRE)
		{
			fire();
		}
		else
		{
			keys |= keyBit(keyCode);
		}
	}

	protected void keyReleased(int keyCode)
	{
		// Releases clear the key's bit even while input is locked; clearing a bit never set does
		// nothing.
		keys &= ~keyBit(keyCode);
	}

	/**
	 * Indexed by cellAt's result: 0 to 9 by wall code and 10 for a door, so wall 1 is brown and
	 * wall 2 grey.
	 */
	private static final int[] COLOURS = {0, 0x8B4513, 0x707070, 0x2E5AAC, 0x3C8C3C, 0x9C3C9C, 0xA0A040,
			0x40A0A0, 0x904040, 0x505090, 0xC89600};

	protected void paint(Graphics g)
	{
		int w = getWidth();
		// The bottom 20 pixels are the HUD; the view sits above them, ceiling over floor.
		int h = getHeight() - 20;
		Unit p = units[0];
		g.setColor(0x303040);
		g.fillRect(0, 0, w, h / 2);
		g.setColor(0x403830);
		g.fillRect(0, h / 2, w, h - h / 2);
		for (int x = 0; x < w; x++)
		{
			// Column angle across a 60-degree view: with w of 240, x of 0 gives viewAngle - 30 and
			// x of 239 gives viewAngle + 29.
			int a = normalizeAngle(viewAngle + (x - w / 2) * 60 / w);
			int cos = sinTable[normalizeAngle(a + 90)];
			int sin = sinTable[a];
			int v = 0;
			int d = 0;
			// Steps of 32 units up to 32 cells; any value other than 0 ends the march.
			while (v == 0 && d < 32768)
			{
				d += 32;
				v = cellAt((p.posY + (sin * d >> 14)) >> 10, (p.posX + (cos * d >> 14)) >> 10);
			}
			// Projecting d onto the view direction takes out the fisheye bend, with a floor of 64
			// so the height stays bounded: d of 2048 at 30 degrees off gives 2048 * 14188 >> 14 =
			// 1773.
			int perp = Math.max(64, d * sinTable[normalizeAngle(a - viewAngle + 90)] >> 14);
			// Height falls with distance and is capped at the view height: w of 240 and perp of
			// 1024 give 207.
			int wall = Math.min(h, w * 887 / perp);
			g.setColor(COLOURS[v]);
			g.drawLine(x, (h - wall) / 2, x, (h + wall) / 2);
		}
		for (int i = 1; i < unitCount; i++)
		{
			Unit u = units[i];
			if (u.alive && !u.isDead() && u.active)
			{
				int size = Math.min(h, u.apparentSize);
				// Screen x is the bearing's offset from viewAngle at w/60 pixels a degree; size is
				// apparentSize capped at the view height.
				int x = w / 2 + angleDiff(u.bearing, viewAngle) * w / 60;
				g.setColor(u.type == 10 ? 0xFF8000 : u.isBoss() ? 0x800080 : u.isLight() ? 0xD02020 : 0x20C040);
				g.fillArc(x - size / 2, h / 2 - size / 4, size, size, 0, 360);
			}
		}
		Sprite s = weapons[weapon];
		if (s.framePixels != null)
		{
			// Frame 1 shows for 200 ms after a shot; its pixels start width * tileHeight into
			// framePixels.
			int f = System.currentTimeMillis() - shotTime < 200 ? 1 : 0;
			g.drawRGB(s.framePixels, f * s.width * s.tileHeight, s.width, (w - s.width) / 2, h - s.tileHeight,
					s.width, s.tileHeight, true);
		}
		g.setColor(0);
		g.fillRect(0, h, w, 20);
		if (s.iconPixels != null)
		{
			g.drawRGB(s.iconPixels, 0, s.size, w - s.size - 2, h + 2, s.size, s.size, true);
		}
		g.setFont(textFont);
		g.setColor(0xFFFFFF);
		g.drawString("H" + p.health + " L" + lives + " A" + hitsA + " B" + scoreB + " C" + scoreC + " W" + s.kind,
				2, h + 3, Graphics.TOP | Graphics.LEFT);
		// A dialogue shows three lines from dialogueLine. Otherwise a message shows while its 3
		// seconds last, or for good once state is 3.
		if (phase == 13)
		{
			drawLines(g, dialogue, dialogueLine, 3, h);
		}
		else if (textLines != null && (state == 3 || System.currentTimeMillis() < textUntil))
		{
			drawLines(g, textLines, textFirst, textLines.lineCount, h);
		}
	}

	private void drawLines(Graphics g, LineWrapper text, int first, int count, int h)
	{
		int lh = textFont.getHeight();
		int n = Math.min(count, text.lineCount - first);
		g.setColor(0x000000);
		g.fillRect(4, h - n * lh - 8, getWidth() - 8, n * lh + 4);
		g.setColor(0xFFFF80);
		for (int i = 0; i < n; i++)
		{
			g.drawString(text.lines[first + i].trim(), 12, h - (n - i) * lh - 6, Graphics.TOP | Graphics.LEFT);
		}
	}

	static Image cropImage(Image source, int x, int y, int w, int h)
	{
		return Image.createImage(source, x, y, w, h, 0);
	}

	static void filterPixels(int[] pixels)
	{
		for (int i = 0; i < pixels.length; i++)
		{
			// Alpha is masked off, so only pure white RGB becomes 0, fully transparent; 0xFFFFFE
			// stays.
			if ((pixels[i] & 0xFFFFFF) == 0xFFFFFF)
			{
				pixels[i] = 0;
			}
		}
	}
}
