/*
 * Word-wraps a string into lines whose pixel width, measured with the given font, stays below a
 * maximum. The constructor walks its own enumeration twice: the first pass only counts lines to
 * size the array, and the second pass stores each line.
 */
package midp.trid.unit;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.microedition.lcdui.Font;

final class LineWrapper
        implements Enumeration
{
	private String text;
	private int maxWidth;
	private int pos = 0;
	private int lineStart = 0;
	public int length;
	public String[] lines;
	public int lineCount;
	public Font font;

	public LineWrapper(Font font, String text, int maxWidth)
	{
		this.font = font;
		this.text = text;
		this.maxWidth = maxWidth;
		length = text.length();
		pos = 0;
		// first pass counts the lines, second pass stores them
		for (lineCount = 0; this.hasMoreElements();
				lineCount++, this.nextElement()){;}
		lines = new String[lineCount];
		// The counting pass moved pos to the end, so it must be reset before the storing pass.
		pos = 0;
		lineCount = 0;
		for (lineStart = 0; this.hasMoreElements();
				lines[lineCount++] = (String) this.nextElement()) {;}
	}

	public final boolean hasMoreElements()
	{
		return pos < length - 1;
	}

	public final Object nextElement()
	{
		try
		{
			int lineStart = this.lineStart;
			int pos = this.pos;
			int lastSpace = -1;
			// Grows the line one character at a time while the text from the line start stays
			// narrower than maxWidth, remembering the last space; a newline ends the line at once.
			for (;
					pos < length &&
					font.stringWidth(text.substring(this.pos, pos)) <
					maxWidth; pos++)
			{
				if (text.charAt(pos) == ' ') {
					lastSpace = pos;
				}
				else
				if (text.charAt(pos) == '\n') {
					lastSpace = pos;
					break;
				}
			}
			// At the end of the text it stops there. A break space at the very line start is
			// skipped by one character. With no space in this line (lastSpace below pos, including
			// -1), it cuts at the width limit. Otherwise it breaks at the last space or newline,
			// which then begins the next line.
			this.pos = ((pos == length) ? pos : ((lastSpace == this.pos) ?
					(this.pos + 1) : ((lastSpace < this.pos) ? pos : lastSpace)));
			return text.substring(lineStart, this.lineStart = this.pos);
		}
		catch (Exception e)
		{
			// Any failure, such as a bad substring range, is reported as the exception that
			// Enumeration specifies.
			throw new NoSuchElementException(e.getMessage());
		}
	}
}
