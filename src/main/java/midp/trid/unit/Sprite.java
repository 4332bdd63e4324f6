/*
 * Builds a unit sprite from a sheet image: two animation frames side by side on the left, then an
 * optional square icon to their right, aligned to the bottom of the tile row. Unit attributes come
 * from the kind number through costOf. The static helpers give per-kind answers, but each only
 * does so while its check field equals a given entry of unnamed.GameCanvas.table; otherwise fields
 * keep their defaults and the helpers return false or 0.
 */
package midp.trid.unit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public int frames;
	public int[] framePixels;
	public int[] iconPixels;
	public int tileWidth;
	public int tileHeight;
	public int kind;
	public boolean active;
	public boolean ranged;
	public int level;
	public int cost;
	public int width;
	public int height;
	public int size;

	public static int checkA = 27187;
	private static int checkB = 63187;

	public Sprite(int kind, Image source, int unused, int iconCols, int tileWidth, int tileHeight, int iconSize,
			boolean withFrames) {
		try {
			this.frames = 2;
			this.width = tileWidth;
			this.height = tileHeight;
			this.size = iconSize;

			Image iconImage;
			Graphics iconGraphics;

			// If the check fails, kind, cost, level and ranged keep their defaults. Kinds 3 to 6
			// keep level 0, and a kind outside 1 to 6 gets only kind set.
			if (checkA == (unnamed.GameCanvas.table[15])) {
				this.kind = kind;
				level = 0;
				switch (kind) {
					case 1:
						ranged = false;
						cost = costOf(kind);
						level = 1;
						active = true;
						break;
					case 2:
						ranged = false;
						cost = costOf(kind);
						level = 2;
						active = true;
						break;
					case 3:
						ranged = true;
						cost = costOf(kind);
						active = true;
						break;
					case 4:
						ranged = true;
						cost = costOf(kind);
						active = false;
						break;
					case 5:
						ranged = true;
						cost = costOf(kind);
						active = true;
						break;
					case 6:
						ranged = true;
						cost = costOf(kind);
						active = false;
						break;
				}
			}

			if (withFrames) {
				// Holds both frames back to back. Frame f starts at f * width * tileHeight, so two
				// 16 by 16 frames need 512 ints.
				framePixels = new int[(width << 1) * tileHeight];

				Image rowImage = Image.createImage(width, tileHeight);
				Graphics g = rowImage.getGraphics();
				for (int f = 0; f < frames; f++) {
					Image frame = GameCanvas.cropImage(source, f * width, 0, width, tileHeight);
					g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
					rowImage.getRGB(framePixels, f * width * tileHeight, width, 0, 0, width, tileHeight);
					GameCanvas.filterPixels(framePixels);
				}
			}

			if (iconCols > 0) {
				iconImage = Image.createImage(iconCols * iconSize, iconSize);
				iconGraphics = iconImage.getGraphics();

				// The icon sits after both frames: with 16-wide tiles 24 high and 8-pixel icons,
				// it is cropped at x 32, y 16.
				Image icon = GameCanvas.cropImage(source, frames * width, tileHeight - iconSize, iconSize, iconSize);
				iconPixels = new int[iconSize * iconSize];
				iconGraphics.drawImage(icon, 0, 0, Graphics.TOP | Graphics.LEFT);
				iconImage.getRGB(iconPixels, 0, iconSize, 0, 0, iconSize, iconSize);
				GameCanvas.filterPixels(iconPixels);
			}

			// Assigned last, so any exception above is swallowed and leaves tileWidth and
			// tileHeight at 0.
			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
		} catch (Throwable ignored) {
		}
	}

	public static boolean isMelee(int kind) {
		if (checkB != (unnamed.GameCanvas.table[14]))
			return false;
		switch (kind) {
			case 1:
			case 2:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns 0 both for kinds outside 1 to 6 and when the check fails, so a caller cannot tell
	 * these cases apart.
	 */
	public static int costOf(int kind) {
		if (checkB != (unnamed.GameCanvas.table[14]))
			return 0;
		switch (kind) {
			case 1:
				return 20;
			case 2:
				return 30;
			case 3:
				return 40;
			case 4:
				return 60;
			case 5:
				return 30;
			case 6:
				return 100;
			default:
				return 0;
		}
	}
}
