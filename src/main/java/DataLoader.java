import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the game's resources. A pack is a folder of the jar and each of its entries a file named
 * by the entry number in hex: entry 0x21 of pack 2 is /2/21. load picks the pack, select reads one
 * entry into data, and release drops it.
 */
final class DataLoader
{
	public static byte[] data = null;  // Bytes of the selected entry
	private static int pack = 0;       // Pack that select reads from

	public static final void load(int packId)
	{
		pack = packId;
	}

	public static final void select(int entry)
	{
		// Cleared first, so a failed read leaves null rather than the entry read before.
		data = null;
		try
		{
			InputStream in = DataLoader.class.getResourceAsStream("/" + pack + "/" + Integer.toHexString(entry));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			// The loop ends at the end of the stream, where read returns -1.
			while((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
			in.close();
			data = out.toByteArray();
		}
		catch(Exception exception) { }  // a missing entry leaves data null
	}

	public static final int size()
	{
		// Throws NullPointerException after a failed select or after release.
		return data.length;
	}

	public static final void release()
	{
		data = null;
	}
}
