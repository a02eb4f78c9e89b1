import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** The data files of the holes: resource id 0x80000000 + index is the file /golf/index. */
public final class ResourceLoader
{
	private static DataInputStream stream;

	/** Opens the file of a resource id, or returns null when there is none. */
	public static final DataInputStream openStream(int id)
	{
		unload();
		InputStream in = ResourceLoader.class.getResourceAsStream("/golf/" + (id & 0x7fffffff));
		if(in == null)
			return null;
		stream = new DataInputStream(in);
		return stream;
	}

	/** The whole file of a resource id, or null when there is none. */
	public static final byte[] loadBytes(int id)
	{
		DataInputStream in = openStream(id);
		if(in == null)
			return null;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		try
		{
			int n;
			while((n = in.read(buffer)) > 0)
				data.write(buffer, 0, n);
		} catch(IOException e) {
			return null;
		}
		unload();
		return data.toByteArray();
	}

	/** Closes the file opened last. */
	public static final void unload()
	{
		try
		{
			if(stream != null)
				stream.close();
		} catch(IOException e) {}
		stream = null;
	}
}
