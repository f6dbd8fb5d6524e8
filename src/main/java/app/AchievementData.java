/*
 * Wraps one socket stream connection with a fixed-size receive buffer, splitting incoming bytes
 * into CRLF-terminated lines and encoding outgoing text. open must succeed before reads or writes.
 * Failures are returned as text and also clear the open flag. Received bytes sit in buffer between
 * lineStart and bufferFill: readLine tops them up from the stream, and extractLine cuts out one
 * line at a time. writeText appends to pendingText under lock, and flushPending encodes and sends
 * it. encoding and utf8Enabled are static, so each new instance resets them for every user of the
 * class.
 */
package app;

import app.galaxy.GalaxyCanvas;
import app.galaxy.MapData;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;

import lib.Connector;
import javax.microedition.io.StreamConnection;

public final class AchievementData
{
	private final int capacity;

	private StreamConnection connection;
	private DataInputStream input;
	private DataOutputStream output;
	public static String encoding;
	private String pendingText;
	private final Object lock = new Object();
	public static boolean utf8Enabled;
	private boolean open;
	private int bytesWritten;
	private String lastError;

	private byte[] buffer;
	private int bufferFill;
	private int lineStart;
	private int totalRead;
	/**
	 * True when the buffer holds no complete line, so readLine must read from the stream before
	 * extracting again.
	 */
	private boolean needMoreData = true;

	private int pollCount;

	private boolean aborted;
	public static int probeResult;

	static
	{
		Static.regClass(20);
		cinitclone();
	}

	public AchievementData(String encodingName, int bufferSize)
	{
		pollCount = 0;
		encoding = encodingName;
		utf8Enabled = false;
		// After construction utf8Enabled is true, so encode and flushPending use the built-in
		// UTF-8 encoder whatever encoding was named. decodeLine still goes by the encoding name.
		utf8Enabled = true;
		bytesWritten = 0;
		open = false;
		capacity = bufferSize;
		buffer = new byte[capacity];
	}

	public final void abort()
	{
		aborted = true;
	}

	public final String open(String host, String port)
	{
		try
		{
			String suffix = port + GalaxyCanvas.getConnectionSuffix();
			// The port string is suffixed with whatever GalaxyCanvas.getConnectionSuffix returns.
			connection = (StreamConnection)Connector.open("socket://" + host + ":" + suffix, Connector.READ_WRITE);
			input = connection.openDataInputStream();
			output = connection.openDataOutputStream();
			pendingText = null;
			open = true;
			return null;
		}
		catch (Exception e)
		{
			open = false;
			lastError = e.toString();
			try
			{
				if (connection != null)
					connection.close();
			}
			catch (Exception closeError)
			{
			}
			return lastError;
		}
	}

	public final void close()
	{
		if (open)
		{
			// Errors while flushing or closing are ignored, and open is cleared either way.
			try
			{
				if (output != null)
				{
					output.flush();
					output.close();
				}
				if (input != null)
					input.close();
				if (connection != null)
					connection.close();
			}
			catch (Exception e)
			{
			}
			open = false;
		}
	}

	private String flushPending()
	{
		if (!open)
			return null;

		byte[] payload = null;
		// The text is taken and cleared under lock but written outside it, so writeText calls from
		// other threads can keep appending while a write is in progress.
		synchronized (lock)
		{
			if (pendingText != null)
			{
				payload = encodeBytes(pendingText, encoding, utf8Enabled);
				pendingText = null;
			}
		}

		if (payload != null)
		{
			try
			{
				output.write(payload);
				output.flush();
				bytesWritten += payload.length;
			}
			catch (Exception e)
			{
				String prefix = MapData.getText(MapData.CONNECTION_ERROR) + ": ";
				lastError = prefix + e.toString();
				open = false;
				return lastError;
			}
		}
		return null;
	}

	public final String readLine()
	{
		int available;

		try
		{
			// Reads only when every buffered byte has been consumed or extractLine found no line
			// end. Otherwise a line already in the buffer is returned without touching the stream.
			if (lineStart == bufferFill || needMoreData)
			{
				for (available = input.available(); available > 0; available = input.available())
				{
					int maxRead = available;
					// Caps the read at the free space left in buffer. For example, capacity 2048
					// with bufferFill 2000 and 100 bytes available reads 48 bytes.
					if (available > capacity - bufferFill)
						maxRead = capacity - bufferFill;

					int readCount = input.read(buffer, bufferFill, maxRead);
					totalRead += readCount;
					bufferFill += readCount;

					String line = extractLine();
					if (line != null)
						return line;

					if (bufferFill == capacity)
						break;

					// A read returning zero is treated as the end of the stream and closes the
					// connection.
					if (readCount == 0)
					{
						close();
						return null;
					}
				}

				if (lineStart == bufferFill)
					return null;
				needMoreData = false;
			}
			return extractLine();
		}
		catch (Exception e)
		{
			// A read error gives no line, and like other failures sets lastError and clears open.
			lastError = "Exception: " + e.toString();
			open = false;
			return null;
		}
	}

	// Returns the next CRLF-terminated line, or compacts the buffer and returns null.
	private String extractLine()
	{
		int crlfStart = -1;
		// Stops one short of bufferFill because the CR LF pair needs two bytes. Example: buffer
		// "AB\r\nC" with lineStart 0 and bufferFill 5 returns "AB" and moves lineStart to 4. The
		// next call finds no CR LF, moves "C" to the front and leaves bufferFill at 1.
		for (int i = lineStart; i < bufferFill - 1; i++)
		{
			if (buffer[i] == 13 && buffer[i + 1] == 10)
			{
				crlfStart = i;
				break;
			}
		}

		if (crlfStart >= 0)
		{
			int length = crlfStart - lineStart;
			String line = decodeLine(buffer, encoding, lineStart, length);
			lineStart = crlfStart + 2;
			// Resets to the buffer start when the line ended exactly at the fill mark, so no bytes
			// need copying later.
			if (lineStart == bufferFill)
			{
				lineStart = 0;
				bufferFill = 0;
			}
			needMoreData = false;
			return line;
		}

		// Shifts the unfinished line to the front so later reads can append after it.
		for (int j = lineStart; j < bufferFill; j++)
			buffer[j - lineStart] = buffer[j];

		bufferFill -= lineStart;
		lineStart = 0;
		needMoreData = true;
		return null;
	}

	public final String writeText(String text)
	{
		// Appending keeps text from several threads in call order until the next flush sends it as
		// one write.
		synchronized (lock)
		{
			if (pendingText == null)
				pendingText = text;
			else
				pendingText += text;
		}
		return flushPending();
	}

	public final String writeBytes(byte[] payload)
	{
		// When not open, this returns null and the bytes are not kept.
		if (!open)
			return null;

		try
		{
			output.write(payload);
			output.flush();
			bytesWritten += payload.length;
		}
		catch (Exception e)
		{
			String prefix = MapData.getText(MapData.CONNECTION_ERROR) + ": ";
			lastError = prefix + e.toString();
			open = false;
			return lastError;
		}
		return null;
	}

	public final boolean hasData()
	{
		pollCount++;

		// Unconsumed bytes already in buffer count as data before the stream is asked.
		if (lineStart != bufferFill)
			return true;

		int available;
		try
		{
			available = input.available();
			// Records on the first poll whether available() reports exactly 10240 bytes.
			if (probeResult == 0)
			{
				if (available == 10240)
					probeResult = 1;
				else
					probeResult = -1;
			}
		}
		catch (Exception e)
		{
			lastError = "Exception: " + e.toString();
			open = false;
			// Returns false, because open was just cleared.
			return open;
		}

		return available > 0;
	}

	public final boolean isOpen()
	{
		return open;
	}

	public final int getBytesWritten()
	{
		return bytesWritten;
	}

	private static String decodeLine(byte[] bytes, String encodingName, int offset, int length)
	{
		String result;
		// Only the exact name "UTF-8" uses the built-in decoder. Other names go through String's
		// charset decoding.
		if (encodingName.equals("UTF-8"))
		{
			try
			{
				result = decodeUtf8(bytes, offset, length, true);
			}
			catch (UTFDataFormatException e)
			{
				result = new String(bytes, offset, length);
			}
		}
		else
		{
			try
			{
				result = new String(bytes, offset, length, encodingName);
			}
			catch (UnsupportedEncodingException e)
			{
				result = new String(bytes, offset, length);
			}
		}
		return result;
	}

	public static byte[] encodeUtf8(String text)
	{
		return encodeBytes(text, "UTF-8", false);
	}

	public static byte[] encode(String text)
	{
		return encodeBytes(text, encoding, utf8Enabled);
	}

	private static byte[] encodeBytes(String text, String encodingName, boolean forceUtf8)
	{
		if (forceUtf8)
			encodingName = "UTF-8";

		if (encodingName.equals("UTF-8"))
		{
			// Modified UTF-8: NUL is written as two bytes.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				if (c == 0 || c >= 128)
				{
					if (c == 0 || (c >= 128 && c < 2048))
					{
						out.write((byte)(192 | 31 & c >> 6));
						out.write((byte)(128 | 63 & c));
					}
					else
					{
						out.write((byte)(224 | 15 & c >> 12));
						out.write((byte)(128 | 63 & c >> 6));
						out.write((byte)(128 | 63 & c));
					}
				}
				else
				{
					out.write(c);
				}
			}
			return out.toByteArray();
		}

		try
		{
			return text.getBytes(encodingName);
		}
		catch (UnsupportedEncodingException e)
		{
			// Falls back to the platform default charset when the name is unsupported.
			return text.getBytes();
		}
	}

	private static String decodeUtf8(byte[] bytes, int offset, int length, boolean strict) throws UTFDataFormatException
	{
		StringBuffer out = new StringBuffer();
		try
		{
			for (int i = offset; i < offset + length; i++)
			{
				byte first = bytes[i];
				// A lead byte with a bad continuation appends "?" and steps i back, so the
				// following byte is decoded again on its own. Stray continuation bytes and
				// four-byte leads also become "?".
				if ((first & 128) == 0)
				{
					out.append((char)first);
				}
				else if ((first & 224) == 192)
				{
					i++;
					byte second = bytes[i];
					if ((second & 192) == 128)
						out.append((char)((first & 31) << 6 | second & 63));
					else
					{
						out.append("?");
						i--;
					}
				}
				else if ((first & 240) == 224)
				{
					i++;
					byte second = bytes[i];
					i++;
					byte third = bytes[i];
					if ((second & 192) == 128 && (third & 192) == 128)
						out.append((char)((first & 15) << 12 | (second & 63) << 6 | third & 63));
					else
					{
						out.append("?");
						i -= 2;
					}
				}
				else if ((first & 240) == 240 || (first & 192) == 128)
				{
					out.append("?");
				}
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// A sequence cut off by the array end adds one "?" and ends decoding.
			out.append("?");
		}
		return out.toString();
	}

	// Reads until the stream ends and returns everything after the header block.
	public final byte[] readBlock()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offset = 0;
		int headerEnd = -1;
		aborted = false;

		byte[] resultBytes;
		try
		{
			// abort from another thread ends the loop, and the result is then null even if bytes
			// were read.
			while (!aborted)
			{
				int count = input.read(buffer, offset, capacity - offset);
				if (count <= 0)
					break;

				// Until the header end is found, reads accumulate in buffer from offset, so a
				// header spanning several reads is searched as one block.
				if (headerEnd == -1)
				{
					// Passes the offset from before this read so the search can catch a terminator
					// split across reads, and the end of the bytes filled so far. Example: if CR LF
					// CR LF occupies 56 to 59 of the first 100 bytes, headerEnd is 60 and bytes 60
					// to 99 are written.
					headerEnd = findHeaderEnd(buffer, offset, offset + count);
					offset += count;

					if (headerEnd != -1)
					{
						out.write(buffer, headerEnd, offset - headerEnd);
						offset = 0;
					}
				}
				else
				{
					// Once past the header, each read is copied straight to the output with offset
					// at 0.
					out.write(buffer, offset, count);
					offset = 0;
				}
			}
			resultBytes = out.toByteArray();
		}
		catch (Exception e)
		{
			resultBytes = null;
		}

		if (aborted)
			resultBytes = null;

		aborted = false;
		return resultBytes;
	}

	// Returns the index just past the first CRLF CRLF before end, or -1.
	private static int findHeaderEnd(byte[] data, int offset, int end)
	{
		// Backs up four bytes so a terminator begun in the previous read is found, clamped at zero
		// for the first read.
		offset -= 4;
		if (offset < 0)
			offset = 0;

		for (int i = offset; i <= end - 4; i++)
		{
			if (data[i] == 13 && data[i + 1] == 10 && data[i + 2] == 13 && data[i + 3] == 10)
				return i + 4;
		}
		return -1;
	}

	public static void cinitclone()
	{
	}

}
