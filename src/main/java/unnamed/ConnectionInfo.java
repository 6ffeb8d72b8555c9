/*
 * Holds one connection's socket, streams, session keys and numeric state, and moves that state to
 * dead (3) when the connection fails or is closed.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.SocketConnection;

/**
 * Connection state that is shared across all threads. This is a simple data
 * object.
 * 
 * 
 */
final class ConnectionInfo
{
	/** Associated socket connection. */
	SocketConnection socket;
	SessionKeyGen keys;

	InputStream in;
	OutputStream out;
	private int id;
	/**
	 * Shared counter that gives each new instance the next id, starting at 1, for toString.
	 */
	private static int nextId = 1;
	int state;

	public ConnectionInfo(long deadline)
	{
		this.id = nextId++;
	}

	/**
	 * Returns true only on the call that moves state to 3, so a caller can act once per failed
	 * connection; every later call returns false.
	 */
	public final boolean fail2()
	{
		if (state != 3)
		{
			state = 3;
			if (Log.isEnabled("ringemail.Connection"))
			{
				Log.print("ringemail.Connection", "fail() set state to dead");
			}
			return true;
		}

		if (Log.isEnabled("ringemail.Connection"))
		{
			Log.print("ringemail.Connection", "fail() already failed");
		}
		return false;
	}

	public final void close()
	{
		Log.print("ringemail.Connection", "instance closed; call to close()");

		if (Log.isEnabled("ringemail.Connection"))
		{
			Log.print("ringemail.Connection", "info_close() set state to dead");
		}
		state = 3;

		AppUtils2.closeStream(in);
		AppUtils2.closeOutputStream(out);
		AppUtils2.closeConnection(socket);
	}

	public final String toString()
	{
		return new StringBuffer().append(id)
				.append("[")
				.append(STATE_NAMES[state])
				.append("]").toString();
	}

	/**
	 * Indexed by state in toString, so state must stay within 0 to 3.
	 */
	private static String[] STATE_NAMES = { "connecting", "connected", "reading", "dead" };
}
