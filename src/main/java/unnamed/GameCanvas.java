/*
 * Shows a logo splash, then hands control to the midlet. The constructor fills table and loads a
 * resource: a SHA-1 of its header and a 16-byte key seeds an RC4 stream that decrypts the body,
 * and a SHA-1 trailer must match before the payload becomes the logo. run repaints about every 50
 * ms while shown, rewrites one table entry per frame for the first 20 frames, and after 2000 ms of
 * counted sleep calls initCanvas. The RC4 and hash fields are shared, so resetHash must precede
 * each digest and initKey each stream.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import midp.trid.unit.MrsM;

public final class GameCanvas extends Canvas implements Runnable {
	private int delayMs;

	private long totalMs;

	private long elapsedMs;

	private static MIDlet midlet;

	private Image logo;

	private byte magic = (byte) 0x02;

	private final byte[] sbox = new byte[256];

	private int rcI;

	private int rcJ;

	private int hashA;

	private int hashB;

	private int hashC;

	private int hashD;

	private int hashE;

	/**
	 * Counts bits, not bytes: hashBlock adds 512 per 64-byte block, and finalHash adds the
	 * buffered tail.
	 */
	private long byteCount;

	private int bufferLen;

	private byte[] block;

	private int[] schedule;

	/**
	 * Public so other classes can compare against entries; run replaces entries 0 to 19 in order,
	 * so what they see depends on how many frames have run.
	 */
	public static int[] table = new int[20];

	private int tick = 0;

	/**
	 * RC4 key schedule; masking with 0xFF keeps j in 0..255 even though sbox bytes are signed and
	 * a sum may be negative before the mask.
	 */
	private final void initKey(byte[] key) {
		for (int i = 0; i < 256; i++) {
			sbox[i] = (byte) i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = (j + sbox[i] + key[i % key.length]) & 0xFF;
			byte tmp = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = tmp;
		}
		rcI = 0;
		rcJ = 0;
	}

	private final void rc4Crypt(byte[] src, int sOff, byte[] dst, int dOff, int len) {
		int i = rcI;
		int j = rcJ;
		for (int k = 0; k < len; k++) {
			i = (i + 1) & 0xFF;
			j = (j + sbox[i]) & 0xFF;
			byte tmp = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = tmp;
			dst[dOff + k] = (byte) (src[sOff + k] ^ sbox[(sbox[i] + sbox[j]) & 0xFF]);
		}
		rcI = i;
		rcJ = j;
	}

	/**
	 * Allocates a fresh block and schedule, which finalHash releases, so it must run before every
	 * new digest.
	 */
	private final void resetHash() {
		hashA = 0x67452301;
		hashB = 0xEFCDAB89;
		hashC = 0x98BADCFE;
		hashD = 0x10325476;
		hashE = 0xC3D2E1F0;
		byteCount = 0L;
		bufferLen = 0;
		block = new byte[64];
		schedule = new int[80];
	}

	/**
	 * Example: with 7 bytes buffered and 16 arriving, fill is 57, so no block is hashed and all 16
	 * go to the buffer, leaving 23.
	 */
	private final void updateHash(byte[] data, int off, int len) {
		if (bufferLen > 0) {
			int fill = 64 - bufferLen;
			if (len >= fill) {
				System.arraycopy(data, off, block, bufferLen, fill);
				hashBlock(block, 0);
				bufferLen = 0;
				off += fill;
				len -= fill;
			}
		}
		while (len >= 64) {
			hashBlock(data, off);
			off += 64;
			len -= 64;
		}
		System.arraycopy(data, off, block, bufferLen, len);
		bufferLen += len;
	}

	/**
	 * For 23 buffered bytes and no full blocks, size is 184 bits, 0x80 goes at 23, zeros fill to
	 * 56 and the length fills 56 to 63; a tail of 56 or more needs an extra padding block. A
	 * second call only re-emits the state, since block is null.
	 */
	private final byte[] finalHash() {
		byte[] out = new byte[20];
		if (block != null) {
			int idx = bufferLen;
			long size = byteCount + ((long) idx << 3);
			block[idx++] = (byte) 0x80;
			if (idx > 56) {
				while (idx < 64) {
					block[idx++] = 0;
				}
				hashBlock(block, 0);
				idx = 0;
			}
			while (idx < 56) {
				block[idx++] = 0;
			}
			putBigEndian(block, 56, (int) (size >> 32));
			putBigEndian(block, 60, (int) size);
			hashBlock(block, 0);
			block = null;
			schedule = null;
		}
		putBigEndian(out, 0, hashA);
		putBigEndian(out, 4, hashB);
		putBigEndian(out, 8, hashC);
		putBigEndian(out, 12, hashD);
		putBigEndian(out, 16, hashE);
		return out;
	}

	/**
	 * SHA-1 compression of one 64-byte block into the five state words; needs the schedule
	 * allocated by resetHash.
	 */
	private final void hashBlock(byte[] data, int off) {
		final int k1 = 0x5A827999;
		final int k2 = 0x6ED9EBA1;
		final int k3 = 0x8F1BBCDC;
		final int k4 = 0xCA62C1D6;
		int[] w = schedule;
		for (int t = 0; t < 16; t++) {
			w[t] = (data[off] << 24) | ((data[off + 1] & 0xFF) << 16)
					| ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
			off += 4;
		}
		for (int t = 16; t < 80; t++) {
			int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
			w[t] = (x << 1) | (x >>> 31);
		}
		int a = hashA;
		int b = hashB;
		int c = hashC;
		int d = hashD;
		int e = hashE;
		int t;
		for (t = 0; t < 20; t++) {
			int f = (b & c) | (~b & d);
			int tmp = ((a << 5) | (a >>> 27)) + f + e + w[t] + k1;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = tmp;
		}
		for (; t < 40; t++) {
			int f = b ^ c ^ d;
			int tmp = ((a << 5) | (a >>> 27)) + f + e + w[t] + k2;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = tmp;
		}
		for (; t < 60; t++) {
			int f = (b & c) | (b & d) | (c & d);
			int tmp = ((a << 5) | (a >>> 27)) + f + e + w[t] + k3;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = tmp;
		}
		for (; t < 80; t++) {
			int f = b ^ c ^ d;
			int tmp = ((a << 5) | (a >>> 27)) + f + e + w[t] + k4;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = tmp;
		}
		hashA += a;
		hashB += b;
		hashC += c;
		hashD += d;
		hashE += e;
		byteCount += 512L;
	}

	private static void putBigEndian(byte[] buf, int off, int v) {
		buf[off] = (byte) (v >> 24);
		buf[off + 1] = (byte) (v >>> 16);
		buf[off + 2] = (byte) (v >>> 8);
		buf[off + 3] = (byte) v;
	}

	/**
	 * Leaves table zeroed and midlet unset; only the other constructor prepares the splash.
	 */
	public GameCanvas() {
	}

	public GameCanvas(MIDlet midletParam) {
		table[0] = 1785511369;
		table[1] = 821368158;
		table[2] = 1824377105;
		table[3] = 1785511369;
		table[4] = 879231134;
		table[5] = -847940800;
		table[6] = 821368158;
		table[7] = -1410679768;
		table[8] = 930310764;
		table[9] = 1582350215;
		table[10] = 898579129;
		table[11] = 48122127;
		table[12] = 1744870977;
		table[13] = -2091059500;
		table[14] = -2091059500;
		table[15] = 191457844;
		table[16] = 1968218789;
		table[17] = 10371383;
		table[18] = -932982552;
		table[19] = 483916088;
		delayMs = 50;
		totalMs = 2000L;
		elapsedMs = 0L;

		midlet = midletParam;
		try {
			// readResource returns null on failure, so data.length throws and the catch ends the
			// midlet.
			InputStream is = decode("").getClass().getResourceAsStream(decode("0mlnnwj\u007fh({kh"));
			byte[] data = readResource(is);
			logo = Image.createImage(data, 0, data.length);
		} catch (Exception ex) {
			midlet.notifyDestroyed();
		}

		Display display = Display.getDisplay(midlet);
		display.setCurrent(this);
	}

	/**
	 * Example: a 12 ms frame sleeps 38 and adds 38; a 60 ms frame adds 50 without sleeping.
	 * Exceptions from initCanvas, including a failed cast, are ignored.
	 */
	public final void run() {
		while (elapsedMs <= totalMs) {
			if (isShown()) {
				long start = System.currentTimeMillis();
				if (tick < 20) {
					// The cast keeps the low 16 bits, and decode at index 0 only subtracts one, so
					// each entry becomes its low 16 bits minus one.
					table[tick] = decode("" + (char) table[tick]).charAt(0);
				}
				tick++;
				repaint();
				serviceRepaints();
				int spent = (int) (System.currentTimeMillis() - start);
				if (spent < delayMs) {
					try {
						Thread.sleep(delayMs - spent);
					} catch (Exception ignored) {
					}
					elapsedMs += delayMs - spent;
				} else {
					elapsedMs += delayMs;
				}
			}
		}
		try {
			((MrsM) midlet).initCanvas();
		} catch (Exception ignored) {
		}
	}

	private byte[] readResource(InputStream is) {
		byte[] buf = new byte[1024];
		int n = 0;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			byte[] key = new byte[16];
			// The key is the first 8 bytes of each decoded string in the platform default
			// encoding; a shorter result makes arraycopy throw and the method return null.
			System.arraycopy(decode("nimkxk\u0080i").getBytes(), 0, key, 0, 8);
			System.arraycopy(decode("iaqh7bpc").getBytes(), 0, key, 8, 8);
			return decrypt(key, bos.toByteArray());
		} catch (Exception ex) {
			return null;
		}
	}

	protected final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		if (logo != null) {
			g.drawImage(logo, getWidth() / 2, getHeight() / 2, 3);
		}
	}

	/**
	 * Byte 0 must equal magic, and bytes 1 to 7 join the key in the RC4 seed. The rest decrypts to
	 * two ints, the payload and a 20-byte SHA-1 of bytes 0 to 7 plus everything before that
	 * digest. A 100-byte input gives a 92-byte body, hashes 72 bytes, compares body 72 to 91 and
	 * copies 64 payload bytes; 36 bytes is the smallest accepted input.
	 */
	private final byte[] decrypt(byte[] key, byte[] in) {
		int len;
		if ((len = in.length) < 36 || in[0] != magic) {
			throw new IllegalArgumentException();
		}
		resetHash();
		updateHash(in, 1, 7);
		updateHash(key, 0, key.length);
		initKey(finalHash());
		byte[] body = new byte[len - 8];
		rc4Crypt(in, 8, body, 0, len - 8);
		resetHash();
		updateHash(in, 0, 8);
		updateHash(body, 0, len - 28);
		byte[] expect = finalHash();
		for (int i = 0; i < 20; i++) {
			if (expect[i] != body[len - 28 + i]) {
				throw new IllegalArgumentException();
			}
		}
		int payloadLen = readInt(body, 0);
		int checkVal = readInt(body, 4);
		byte[] result = new byte[payloadLen];
		// The second int must be -1 for the payload to be accepted; any other value fails like a
		// bad digest.
		if (checkVal == -1) {
			System.arraycopy(body, 8, result, 0, len - 36);
			return result;
		}
		throw new IllegalArgumentException();
	}

	private static int readInt(byte[] buf, int off) {
		return ((buf[off] & 0xFF) << 24) | ((buf[off + 1] & 0xFF) << 16)
				| ((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF);
	}

	/**
	 * Unmask an embedded string: each char is decremented and XORed with its index.
	 */
	private static String decode(String s) {
		char[] chars = new char[s.length()];
		s.getChars(0, s.length(), chars, 0);
		char mask = '\0';
		for (int i = 0; i < chars.length; i++) {
			int shifted = chars[i] - 1;
			char current = mask;
			mask++;
			chars[i] = (char) (shifted ^ current);
		}
		return new String(chars);
	}
}
