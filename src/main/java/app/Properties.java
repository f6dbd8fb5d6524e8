/*
 * Parses text of key=value lines separated by CRLF into Property entries and looks values up by
 * key without regard to case. Keys are trimmed and lowercased. Values keep leading spacing after
 * '=' but lose one trailing semicolon. getInt and parseIntArray convert found values through
 * BoardData.
 */
package app;

import app.galaxy.BoardData;

import java.util.Vector;

public final class Properties
{
	private Vector properties = new Vector();

	public Properties()
	{
	}

	public Properties(String text)
	{
		int offset = 0;
		text = text.trim();
		try
		{
			while (offset < text.length())
			{
				int idx;
				// drop the part already read, then look for the end of the next line
				if ((idx = (text = text.substring(offset)).indexOf("\r\n")) == 0)
				{
					// A CRLF at the very start is skipped. Offsets are relative to the
					// already-shortened text.
					offset = 2;
					continue;
				}
				if (idx == -1)
				{
					idx = text.length();
				}
				String line;
				if ((line = text.substring(0, idx).trim()).equals(""))
				{
					offset = idx + 2;
					continue;
				}
				int sepIdx;
				int endIdx = line.length();
				// "Speed = 4;" gives the key "speed" and the value " 4".
				if (line.charAt(endIdx - 1) == ';')
				{
					endIdx--;
				}
				// A line without '=' makes substring throw, which stops parsing and keeps the
				// entries read so far.
				Property property = new Property(this,
						line.substring(0, sepIdx = line.indexOf("=")).trim(), line.substring(sepIdx + 1, endIdx));
				this.properties.addElement(property);
				offset = idx + 2;
			}
		}
		catch (Exception e)
		{
			// malformed input ends parsing
		}
	}

	public final String get(String key)
	{
		key = key.toLowerCase();
		for (int idx = 0; idx < this.properties.size(); idx++)
		{
			Property property;
			// With duplicate keys, the first entry wins.
			if (!Property.keyOf(property = (Property) this.properties.elementAt(idx)).equals(key))
				continue;
			return Property.valueOf(property);
		}
		return null;
	}

	public final int getInt(String key)
	{
		String value;
		if ((value = get(key)) != null)
		{
			return BoardData.parseInt(value);
		}
		// -1 is returned when the key is absent.
		return -1;
	}

	public static int[] parseIntArray(String value)
	{
		if (value == null)
		{
			return null;
		}
		return BoardData.splitInts(value, ',');
	}
}
