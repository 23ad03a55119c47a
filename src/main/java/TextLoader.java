import javax.microedition.lcdui.Font;

/**
 * Splits a text into lines. A text is a series of lines, each ending in CR LF. readLines(width)
 * also breaks lines at spaces so that none is wider than width pixels, counting lineWidth pixels
 * for every character.
 */
final class TextLoader
{
	// Pixels counted per character; the callers set the width of 'B' in the game's bold font,
	// which is also the default.
	public int lineWidth = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).charWidth('B');
	private byte[] source = null;

	// Takes text id from the text pack, 2.
	public final void load(int id)
	{
		DataLoader.load(2);
		DataLoader.select(id);
		source = DataLoader.data;
		DataLoader.release();
	}

	public final void setSource(byte[] text)
	{
		source = text;
	}

	// The lines as they are written.
	public final StringBuffer[] readLines()
	{
		return readLines(0);
	}

	// The lines wrapped to width; width 0 keeps them as they are.
	public final StringBuffer[] readLines(int width)
	{
		// Throws NullPointerException when no source is set or the text entry was missing.
		String text = new String(source);
		// Starts with room for 16 lines and doubles whenever it is full.
		StringBuffer[] lines = new StringBuffer[16];
		int count = 0;
		int start = 0;
		int end;
		// At least one character goes on every wrapped line.
		int fit = lineWidth > 0 && width >= lineWidth ? width / lineWidth : 1;
		// Text after the last CR LF is never returned, so every text must end in CR LF.
		while((end = text.indexOf("\r\n", start)) > -1)
		{
			String line = text.substring(start, end);
			start = end + 2;
			boolean last = false;
			while(!last)
			{
				String piece = line;
				// A line too wide is cut at its last space that fits, which is dropped, or where
				// the width runs out.
				if(width > 0 && line.length() * lineWidth > width)
				{
					// The search starts at index fit, so a space right after fit characters
					// counts. With fit 8, "A truckload of chemicals" is cut at index 1 into "A",
					// then "truckloa" where no space fits. A space at index 0 is no cut.
					int cut = line.lastIndexOf(' ', fit);
					piece = line.substring(0, cut > 0 ? cut : fit);
					line = line.substring(cut > 0 ? cut + 1 : fit);
				} else
				{
					// Only a piece that fits ends the inner loop, so each pass shortens the line
					// by at least one character.
					last = true;
				}
				if(count == lines.length)
				{
					StringBuffer[] grown = new StringBuffer[count * 2];
					System.arraycopy(lines, 0, grown, 0, count);
					lines = grown;
				}
				lines[count++] = new StringBuffer(piece);
			}
		}
		StringBuffer[] result = new StringBuffer[count];
		System.arraycopy(lines, 0, result, 0, count);
		return result;
	}
}
