import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tool to load and manage a string table from an external resource.
 */
public final class StringTable
{
	// contains the string table
	public static String[] strings;


	private static final StringTable instance = new StringTable();


	/**
	 * Entries stay null until loadStrings succeeds.
	 */
	static
	{
		// Create the string table
		StringTable.strings = new String [104];
	}

	//-----------------------------------------------------------------

	/**
	 * Load the strings from an external resource.
	 * The file holds all values joined in one string, followed by a string
	 * whose characters are the lengths of the single values.
	 */
  public static void loadStrings(String fileName) throws IOException
  {
    // read the strings from the res file
    String allValues;
    String joinedLengths;

    // get an input stream for the given file
    InputStream input = instance.getClass().getResourceAsStream(fileName);
    if(input == null)
    {
      throw new IOException(fileName + ": File not found");
    }

		DataInputStream in = new DataInputStream(input);
		try
		{
			// Values first, then the lengths string; readUTF caps each at 65535 encoded bytes.
			allValues = in.readUTF();
			joinedLengths = in.readUTF();
		}
		finally
		{
			in.close();
		}
		// check the string count
		int stringCount = joinedLengths.length();
		if (stringCount != strings.length)
		{
			throw new IOException("Wrong string count: " + stringCount);
		}

		// extract the values
		int index = 0;
		int offset = 0;
		for (; index<strings.length; ++index)
		{
			int len = joinedLengths.charAt(index);
			// Throws if the lengths run past allValues; entries filled before that keep their new
			// values.
			strings[index] = allValues.substring(offset,offset+len);
			offset += len;
		}
  }

}

// end of StringTable
