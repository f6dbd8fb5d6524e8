/*
 * Runs a line-based text connection on a background thread, with one queue for each direction.
 * connect stores the target and starts a thread whose run opens an AchievementData link, sets
 * status to 1 or -1, and then every 500 ms moves received lines into the incoming queue until
 * requestStop sets the stop flag. Callers poll with takeIncoming or hasIncoming. send only queues
 * a line; flushOutgoing must be called to write the queued lines with CRLF appended. A static list
 * of hosts (for the HTTP requests' failover) with a rotating index is kept apart from the connection
 * state.
 */
package app;

import app.galaxy.Galaxy;
import app.galaxy.Midlet;

import java.util.Vector;

public final class HostPool extends lib.Thread
{
	private int delay;
	private boolean closing;

	private AchievementData connection;
	/**
	 * Acts as a stop flag. requestStop sets it true, and run's loops exit when it is true.
	 * closeConnection clears it. A new run waits while it is still set.
	 */
	private boolean stopRequested;
	private String lastError;

	/**
	 * The reader thread and the caller both touch these queues, so every access synchronizes on
	 * the Vector itself.
	 */
	private final Vector incoming = new Vector();
	private final Vector outgoing = new Vector();

	private int ticks;
	public static String[] hosts;
	public static int hostIndex;

	private String host;
	private String port;
	private int bufferSize;
	private boolean disabled;
	/**
	 * Status is 0 after connect, 1 once the link is open, and -1 if open failed, in which case
	 * getLastError holds the reason.
	 */
	private int status;

	static
	{
		Static.regClass(19);
		cinitclone();
	}

	public HostPool()
	{
		delay = 0;
	}

	private void closeConnection()
	{
		if (connection != null)
		{
			connection.close();
			connection = null;
		}
		stopRequested = false;
	}

	public final void setDelay(int value)
	{
		delay = value;
	}

	public final int getDelay()
	{
		return delay;
	}

	public final void setClosing(boolean value)
	{
		closing = value;
	}

	public final boolean getClosing()
	{
		return closing;
	}

	public final void tick()
	{
		ticks++;
	}

	public static void setHosts(String text)
	{
		hosts = Galaxy.split(text);
		hostIndex = 0;
	}

	public static String getHost(int offset)
	{
		if (hosts == null)
			return null;
		// Wraps around the list. For example, with 3 hosts, hostIndex 2 and offset 2 give (2 + 2) %
		// 3 = 1.
		return hosts[(hostIndex + offset) % hosts.length];
	}

	public static void normalizeIndex()
	{
		if (hosts == null)
			return;
		hostIndex %= hosts.length;
	}

	/** Makes the next host of the list the current one. */
	public static void rotate()
	{
		hostIndex++;
		normalizeIndex();
	}

	public static boolean isAvailable()
	{
		return hosts != null;
	}

	public static int getHostCount()
	{
		if (hosts == null)
			return 0;
		return hosts.length;
	}

	public final void enable()
	{
		disabled = false;
	}

	public final void disable()
	{
		disabled = true;
	}

	public final boolean isEnabled()
	{
		return !disabled;
	}

	public final String takeIncoming()
	{
		if (incoming == null)
			return null;
		synchronized (incoming)
		{
			if (incoming.isEmpty())
				return null;
			// Takes the oldest element first, so lines come out in the order the reader thread
			// added them.
			String line = (String)incoming.firstElement();
			incoming.removeElementAt(0);
			return line;
		}
	}

	public final boolean hasIncoming()
	{
		if (incoming == null)
			return false;
		synchronized (incoming)
		{
			return !incoming.isEmpty();
		}
	}

	public final void send(String line)
	{
		if (outgoing == null)
			return;
		synchronized (outgoing)
		{
			outgoing.addElement(line);
			Midlet.sout("client: " + line);
		}
	}

	public final void flushOutgoing()
	{
		String errText;
		synchronized (outgoing)
		{
			// Stops early once a stop is requested and leaves the rest queued. After a failed
			// write the connection is null, so the remaining lines are dequeued without being
			// written.
			while (!stopRequested && !outgoing.isEmpty())
			{
				String payload = outgoing.firstElement() + "\r\n";
				if (connection != null && (errText = connection.writeText(payload)) != null)
				{
					lastError = errText;
					closeConnection();
				}
				outgoing.removeElementAt(0);
			}
		}
	}

	public final void connect(String host, String portNumber, int bufferSizeValue)
	{
		this.host = host;
		port = portNumber;
		bufferSize = bufferSizeValue;
		status = 0;
		lib.Thread thread = new lib.Thread(this);
		thread.start();
	}

	public final int getStatus()
	{
		return status;
	}

	public final void run()
	{
		// Wait until a previous stop request has been handled.
		while (stopRequested)
			Galaxy.sleep(100L);

		stopRequested = false;
		// The queues are cleared after opening, so anything sent before the thread reaches this
		// point is dropped.
		connection = new AchievementData("UTF-8", bufferSize);
		lastError = connection.open(host, port);
		incoming.removeAllElements();
		outgoing.removeAllElements();

		if (connection.isOpen())
		{
			status = 1;
			while (true)
			{
				Galaxy.sleep(500L);
				if (stopRequested)
					break;
				if (connection != null)
				{
					// Move every complete line received so far into the incoming queue.
					while (!stopRequested)
					{
						String item = null;
						// hasData is true when bytes are buffered or available. readLine gives
						// null while no complete line has arrived, which ends this drain until the
						// next poll. The link is read once, as flushOutgoing may null it meanwhile.
						AchievementData link = connection;
						if (link != null && link.hasData())
							item = link.readLine();
						if (item == null)
							break;
						if (incoming != null)
						{
							synchronized (incoming)
							{
								incoming.addElement(item);
							}
						}
					}
				}
			}
			// This also clears the stop flag, so the next run does not wait.
			closeConnection();
		}
		else
		{
			status = -1;
		}
	}

	public final boolean isConnected()
	{
		if (connection == null)
			return false;
		return connection.isOpen();
	}

	public final void requestStop()
	{
		stopRequested = true;
	}

	public final String getLastError()
	{
		return lastError;
	}

	// Splits a line into prefix, command, parameters and trailing text.
	public static String[] parseMessage(String line)
	{
		// Returns four slots: prefix, command, parameters and trailing text. The prefix stays null
		// when the line does not start with a colon.
		if (line == null)
			return null;

		int length = line.length();
		if (length == 0)
			return null;

		String[] result = new String[4];
		int pos = 0;
		int nextIdx;

		if (line.indexOf(":") == 0)
		{
			nextIdx = line.indexOf(" ");
			if (nextIdx < 0)
				nextIdx = length;
			result[0] = line.substring(1, nextIdx).trim();
			pos = nextIdx;
		}

		// The search starts one past pos. Without a prefix this skips the first character,
		// so the command runs to the next space. For "PING :x", the command is "PING" and
		// pos becomes 4.
		nextIdx = line.indexOf(" ", pos + 1);
		if (nextIdx < 0)
			nextIdx = length;
		result[1] = line.substring(pos, nextIdx).trim();
		pos = nextIdx;

		// The trailing part starts at the first colon preceded by a space.
		int firstColon = pos + 1;
		while ((nextIdx = line.indexOf(":", firstColon)) >= 0 && line.charAt(nextIdx - 1) != ' ')
			firstColon = nextIdx + 1;

		// nextIdx is -1 when no colon follows a space. Otherwise, for "PING :x", the colon at 5
		// gives empty parameters and the trailing text "x".
		if (nextIdx > 0)
		{
			result[2] = line.substring(pos, nextIdx).trim();
			result[3] = Galaxy.decodeText(line.substring(nextIdx + 1, length));
		}
		else
		{
			result[2] = line.substring(pos, length).trim();
			result[3] = "";
		}

		return result;
	}

	public static void cinitclone()
	{
	}

}
