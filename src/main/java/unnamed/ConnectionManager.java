/*
 * Runs the client's connection life cycle on one state thread that takes numbered messages from
 * eventQueue, while each connect attempt gets its own socket thread that opens the socket and
 * parses incoming tags. The socket thread reports back as messages: accept, tags seen, key
 * exchange, errors and close. The application posts its own messages for start, stop, reconnect,
 * queued packets and polling. A tick message compares the clock with a reconnect deadline. When
 * the deadline has passed, a running session disconnects, closes or reopens currentConnection;
 * before that, the tick sends queued packets and heartbeats. Most handlers only move the deadline,
 * so the real work happens on a later tick.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * <p>
 * Responsible for managing the connection state during operation.. This
 * includes:
 * <ul>
 * <li>Starting and stopping the connection session.</li>
 * <li>Receiving notification from the device about network coverage</li>
 * <li>Network usage rules, i.e. timeouts, intervals</li>
 * </ul>
 * </p>
 * 
 */
public final class ConnectionManager implements Navigator
{
	/** The application object reference. */
	private MailClient context;

	/** The connection state events. */
	private EventQueue eventQueue;

	/** Contains outgoing packets that will be sent periodically. */
	private RequestQueue sendQueue;

	/** Holds the data for the current connection instance. */
	private ConnectionInfo currentConnection;

	/** Flag to control the operation of state thread. */
	private boolean running;

	/** The moment when the ConnectionManager will be reconnected. */
	private long deadline = System.currentTimeMillis();

	/** Alternates between the primary and secondary server address. */
	private int socketIndex;

	/** True if we are connecting to the SSL servers. */
	public boolean secure;

	/** Session state, equivalent of logged in or logged out. */
	private int sessionState;
	/**
	 * Indexed by sessionState for logging; runLoop only ever assigns 0 (stopped), 1 (running) and
	 * 2 (stopping).
	 */
	private static String[] sessionStateNames = new String[] { "stop", "running",
			"stopping", "", "dead" };

	/** Remaining connect attempts before a long back-off. */
	public int retryCount;
	/**
	 * Time after which flushOutgoing sends a heartbeat; it also bounds how long runLoop waits
	 * between ticks.
	 */
	private long heartbeatDeadline;
	/**
	 * Number of 1 s follow-up heartbeats left before the long heartbeat interval restarts.
	 */
	private int heartbeatCountdown;
	/**
	 * Sent to eventSink by notifyStage: 0 after a long back-off or a stop, 1 after a close while
	 * running, 2 while connecting, 3 once the socket is accepted.
	 */
	public int connectStage;

	/**
	 * Set by message 1523432; while true, ticks run every second and a heartbeat goes out on each
	 * running tick before the deadline.
	 */
	private boolean fastPolling = false;
	private boolean pending = false;

	private long lastLogTime;

	static
	{
		String[] stageNames = { "offline", "retrying",
				"connecting", "connected", "online" };
	}

	/**
	 * Constructor. Starts the connection manager and binds to the application
	 * context.
	 */
	public ConnectionManager(MailClient context)
	{
		// handleEvent class 1 code 2 runs runLoop, matching the code 2 passed to startThread here.
		this.context = context;
		this.eventQueue = new EventQueue("Connection4");
		this.sendQueue = new RequestQueue();
		AppUtils2.startThread(this, 2, null, "msmq.conn");
	}

	/**
	 * Class 1 code 1 runs connectStep2 for the ConnectionInfo in oparam1, which is the code
	 * openConnection starts its socket thread with; code 2 runs runLoop. Class 1093639 events are
	 * re-sent to eventSink as class 1093643. For example, code 16 becomes code 18 with iparam1 2
	 * and the original iparam1 as iparam2, and code 20 becomes code 22 with iparam1 1. Always
	 * returns 0.
	 */
	public final int handleEvent(int eventClass, int eventCode, int iparam1,
			int iparam2, Object oparam1, Object oparam2, Object oparam3)
	{
		final ConnectionManager conn = this;

		switch (eventClass)
		{
			case 1:
			{
				switch (eventCode)
				{
					// Socket thread: connect and read.
					case 1:
					{
						ConnectionInfo item = (ConnectionInfo) oparam1;

						conn.connectStep2(item);
                        break;
					}

					// State thread root.
					case 2:
					{
						conn.runLoop();
						break;
					}
				}
				break;
			}

			// Handling network events
			case 1093639:
			{
				switch (eventCode)
				{
					case 16:
						context.eventSink.handleEvent(1093643, 18, 2, iparam1, null, null, null);
						break;

					case 17:
						context.eventSink.handleEvent(1093643, 18, 1, iparam1, null, null, null);
						break;

					case 20:
						context.eventSink.handleEvent(1093643, 22, 1, iparam1, null, null, null);
						break;

					case 21:
						context.eventSink.handleEvent(1093643, 22, 2, iparam1, null, null, null);
						break;
				}
				break;
			}
		}
		return 0;
	}

	/**
	 * Opens the socket for the given connection and then reads from it until
	 * the connection ends.
	 */
	private void connectStep2(ConnectionInfo item)
	{
		ConfigDefaults transport = context.transport;
		String url;
		// When config 612 is nonzero, every attempt uses host 602 and port 612. Otherwise host
		// 600+socketIndex and port 610+socketIndex are used: socketIndex 0 reads 600 and 610, and
		// 1 reads 601 and 611.
		if (transport.getInt(612, 0) != 0)
		{
			url = "socket://".concat(transport.getString(602)).concat(":")
					.concat(transport.getString(612));
		}
		else
		{
			url = "socket://".concat(transport.getString(600 + socketIndex)).concat(":")
					.concat(transport.getString(610 + socketIndex));
		}
		// Alternate between primary and secondary server on each attempt.
		socketIndex = 1 - socketIndex;

		// When the microedition.platform property contains the matched name, deviceside=true is
		// appended to the URL.
		if (System.getProperty("microedition.platform").indexOf("BlackBerry") != -1)
		{
			url = url + ";deviceside=true;";
		}

		try
		{
			if (Log.isEnabled("ringemail.Connection"))
			{
				Log.log("ringemail.Connection",
						"thread_connecting() info#{0} connecting to {1}",
						new Object[] {item, url});
			}

			// Opens with timeouts requested; any failure here or below goes to the catch blocks,
			// so readLoop is entered only after a successful open.
			SocketConnection connection = (SocketConnection) Connector.open(url,
					Connector.READ_WRITE, true);
			AppUtils2.setSocketOption(connection, SocketConnection.DELAY, 1);
			AppUtils2.setSocketOption(connection, SocketConnection.KEEPALIVE, 1);
			// When the first LINGER call returns true, LINGER is set again to 2.
			if (AppUtils2.setSocketOption(connection, SocketConnection.LINGER, 0))
			{
				AppUtils2.setSocketOption(connection, SocketConnection.LINGER, 2);
			}

			if (Log.isEnabled("ringemail.Connection"))
			{
				Log.log("ringemail.Connection",
						"thread_connecting() info#{0} connected",
						new Object[] {item});
			}

			// execute is the same call readLoop relies on to get case 15's result back. So case 10
			// has already set state 1 and opened the output stream before readLoop checks state.
			eventQueue.execute(new Message3(this, 10, 0, 0, 0, item, connection, null));
			item.socket = connection;
			readLoop(item);
		}
		catch (SecurityException e)
		{
			if (Log.isEnabled("ringemail.Connection"))
			{
				Log.log("ringemail.Connection", e,
						"thread_connecting() info#{0} revoked",
						new Object[] {item});
			}
			Log.print("ringemail.Connection", "instance closed; connection revoked");
			// Closing sets state 3. Message 12 then moves the session to stopping and clears
			// currentConnection, so no retry follows.
			item.close();
			eventQueue.enqueue(new Message3(12, 0, 0, 0, item, null, null));
		}
		catch (Exception e)
		{
			// Message 11 counts the failure against retryCount and schedules the next attempt;
			// readLoop never ran, so no message 14 follows.
			eventQueue.enqueue(new Message3(11, 0, 0, 0, e, item, null));
			Log.print("ringemail.Connection", "instance closed; connect exception");
			item.close();
		}
	}

	/** Starts the session, will connect if disconnected. */
	public final int startSession(int appConnectCode, boolean secure, int reserved)
	{
		int intSecure = secure ? 1 : 0;
		// secure travels as arg2 and arg1 is 0, so case 101 from a stopped session sets the
		// deadline to now and the next tick connects.
		return eventQueue.execute(new Message3(this, 101, 0, intSecure, 1, null, null, null));
	}

	/** Stops the session and disconnect. */
	public final void requestStop()
	{
		// Only a running session changes, to stopping; later ticks disconnect and then set
		// sessionState 0.
		eventQueue.execute(new Message3(this, 2));
	}

	/* Message from the application to indicate application refresh. */
	public final void requestConnect(int refreshSize)
	{
		// Case 7 moves the reconnect deadline to 2 s from now; when that passes while running, the
		// tick tears down or opens the connection.
		eventQueue.execute(new Message3(this, 7, 26, 0, 0, null, null, null));
	}

	/* Message from the application, request to reconnect immediately. */
	public final void requestReconnect()
	{
		// arg1 is 0, so case 9 sets the deadline to now and the next running tick acts on the
		// current connection.
		eventQueue.execute(new Message3(this, 9, 0, 0, 0, null, null, null));
	}

	public final boolean sendPacket(ConnectionInfo connectionInfo, boolean requeue,
			GrowableOutputStream data)
	{
		try
		{
			// null selects currentConnection.
			if (connectionInfo == null)
			{
				connectionInfo = currentConnection;
			}

			// Returns false and posts nothing when the connection or its output stream is gone,
			// e.g. before case 10 has opened the stream.
			if (connectionInfo != null && connectionInfo.out != null)
			{
				data.writeTo(connectionInfo.out);
				connectionInfo.out.write("\n".getBytes("UTF-8"));
				connectionInfo.out.flush();
			}
			else
			{
				// Already closed don't add it to queue immediately.
				return false;
			}

			return true;
		}
		catch (Exception e)
		{
			// requeue only decides whether the failure is reported as message 6, which fails the
			// connection and schedules a reconnect; the data itself is not stored again.
			// disconnect2 passes false because it is already closing the connection.
			if (requeue == true)
			{
				eventQueue.enqueue(new Message3(6, 0, 0, 0, e,
						connectionInfo, null));
			}
			return false;
		}

	}

	public final void queuePacket(GrowableOutputStream data)
	{
		// Case 8 adds data to sendQueue, and flushOutgoing writes it on a later running tick.
		// closeConnection clears the queue, so packets still waiting at a close are dropped.
		eventQueue.enqueue(new Message3(8, 0, 0, 0, data, null, null));
	}

	/**
	 * The main connection state engine.
	 */
	private void runLoop()
	{
		running = true;

		while (running == true)
		{
			// CALLBACKS and PROCESSING OF EVENTS
			Message3 message = eventQueue.take();

			// break MESSAGE_SWITCH skips the rest of a case but still reaches EventQueue.complete,
			// which every message passes through.
			MESSAGE_SWITCH:
			{
				switch (message.code)
				{
					// Stop request: only a running session (1) moves to stopping (2); a stopped or
					// stopping session is left as it is.
					case 2:
					{
						switch (sessionState)
						{
							case 1:
							{
								sessionState = 2;
								break;
							}
						}
						break;
					}

					case 101:
					{
						switch (sessionState)
						{
							case 0:
							{
								// Fresh start: the primary address is tried first, with five
								// connect attempts, and the deadline is now plus arg1.
								socketIndex = 0;
								secure = (message.arg2 == 1);
								sessionState = 1;
								retryCount = 5;
								Log.print("ringemail.Connection",
										"reconnect deadline; start session, session is stopped");
								deadline = (System.currentTimeMillis() + message.arg1);
								message.extra = 0;
								break;
							}

							case 1:
							{
								Log.print("ringemail.Connection",
										"reconnect deadline; start session, session is running");
								// Already running: only the reconnect deadline is pulled to 1 s
								// ahead.
								deadline = (System.currentTimeMillis() + 1 * 1000);
								break;
							}

							case 2:
							{
								Log.print("ringemail.Connection",
										"reconnect deadline; start session, session is stopping");
								deadline = (System.currentTimeMillis() + 1 * 1000);
								// A stopping session is revived before the tick finishes the stop.
								sessionState = 1;
								break;
							}
						}
						break;
					}

					// Read error on the socket.
					case 3:
					{
						Throwable e3 = (Throwable) message.obj1;
						ConnectionInfo source = (ConnectionInfo) message.obj2;

						if (Log.isEnabled("ringemail.Connection"))
						{
							Log.log("ringemail.Connection", e3,
									"read error on {0}, tag name {1}, sbis={2},{4}, sis={3}",
									new Object[] {source, message.obj3,
											String.valueOf(Base64InputStream.byteCount),
											String.valueOf(ByteCountingInputStream.byteCount),
											String.valueOf(Base64InputStream.blockCount)});
						}

						// fail2 is true only for a connection's first failure. So a read error and
						// a write error on the same connection schedule a single reconnect, with
						// arg1 0, i.e. at once.
						if (source.fail2())
						{
							eventQueue.enqueue(new Message3(9, 0, 1, 0, null, null, null));
						}
						break;
					}

					// Network activity seen, push the reconnect deadline.
					case 4:
					{
						// Only a connection past socket accept counts here. Each handled tag keeps
						// the deadline 30 min ahead, so an active connection is never torn down by
						// the tick.
						if (currentConnection != null && connectStage >= 3)
						{
							Log.print("ringemail.Connection",
									"reconnect deadline; update reconnect deadline");
							deadline = (System.currentTimeMillis() + 30 * 60 * 1000L);
						}
						break;
					}

					case 6:
					{
						Throwable e1 = (Throwable) message.obj1;
						ConnectionInfo source = (ConnectionInfo) message.obj2;

						if (Log.isEnabled("ringemail.Connection"))
						{
							Log.log("ringemail.Connection", e1,
									"write error on {0}", new Object[] { source });
						}

						// Evaluates whether connection need to be reset or not.
						if (source.fail2())
						{
							eventQueue.enqueue(new Message3(9, 0, 1, 0, null, null, null));
						}
						break;
					}

					case 7:
					{
						Log.print("ringemail.Connection",
								"reconnect deadline; application connect");
						deadline = (System.currentTimeMillis() + 2 * 1000);
						break;
					}

					case 8:
					{
						sendQueue.put(message.obj1);
						break;
					}

					// Both branches set deadline to now plus arg1, and the tick does the actual
					// work when it passes. For example, arg1 3000 from case 11 gives a retry 3 s
					// later.
					case 9:
					{
						if (Log.isEnabled("ringemail.Connection"))
						{
							Log.log("ringemail.Connection",
									"reconnect request, disconnection required = {0}",
									new Object[] {String.valueOf(currentConnection != null
											&& currentConnection.state > 0)});
						}

						if (currentConnection == null || currentConnection.state <= 0)
						{
							if (Log.isEnabled("ringemail.Connection"))
							{
								Log.log("ringemail.Connection",
										"reconnect info#{0} is blocking set deadline instead",
										new Object[] {currentConnection});
							}
							Log.print("ringemail.Connection",
									"reconnect deadline; reconnect requested #2");
							deadline = (System.currentTimeMillis() + message.arg1);
							break MESSAGE_SWITCH;
						}

						Log.print("ringemail.Connection",
								"reconnect deadline; reconnect requested");
						deadline = (System.currentTimeMillis() + message.arg1);
						break MESSAGE_SWITCH;
					}

					case 10:
					{
						// Socket was accepted.
						ConnectionInfo connection = (ConnectionInfo) message.obj1;
						SocketConnection socket = (SocketConnection) message.obj2;
						// State 1 lets readLoop's loop run; stage 3 also enables the deadline
						// pushes of case 4.
						connection.state = 1;
						connectStage = 3;
						notifyStage();

						if (Log.isEnabled("ringemail.Connection"))
						{
							Log.log("ringemail.Connection",
									"acceptsocket info#{0} secure = {1}",
									new Object[] {connection, String.valueOf(secure)});
						}

						// Setup output stream.
						try
						{
							// Output goes through a ByteCountingOutputStream; case 15 relies on
							// this type to unwrap the raw stream.
							connection.out = new ByteCountingOutputStream(socket
									.openOutputStream(), this);
						}
						catch (IOException e)
						{
							// Without an output stream, the connection is failed through the
							// write-error path.
							eventQueue.enqueue(new Message3(6, 0, 0, 0, e, connection, null));
							break MESSAGE_SWITCH;
						}

						// Start the secure channel negotiation if secure mode
						// was requested.
						if (secure)
						{
							// Secure mode runs case 13 next. Plain mode tells eventSink at once
							// with code 13, the same code case 15 sends after key exchange.
							eventQueue.enqueue(new Message3(13, 0, 0, 0, connection, null, null));
						}
						else
						{
							context.eventSink.handleEvent(1093643, 13, 0, 0, null, null, null);
						}
						Log.print("ringemail.Connection",
								"reconnect deadline; socket accepted");
						// Gives the new connection 2 min; unless case 4 pushes the deadline
						// further, the tick then disconnects.
						deadline = (System.currentTimeMillis() + 2 * 60 * 1000);
						break;
					}

					// Connect error is received.
					case 11:
					{
						Exception e11 = (Exception) message.obj1;
						ConnectionInfo source = (ConnectionInfo) message.obj2;

						// Trace from retryCount 5: the first four failures leave 4, 3, 2 and 1 and
						// retry after 3 s. The fifth leaves 0, waits 10 min, and resets the count
						// to 5 and the stage to 0.
						retryCount--;
						context.handleEvent(1093639, 1, 0, 0, null, null, null);

						int reconnectNow;
						if (retryCount > 0)
						{
							reconnectNow = 3 * 1000;
						}
						else
						{
							reconnectNow = 10 * 60 * 1000;
							retryCount = 5;
							connectStage = 0;
						}

						// The retry goes through case 9. When it fires, the tick finds the closed
						// connection in state 3 and closes and clears it; the following tick,
						// about 500 ms later, opens a new one.
						eventQueue.enqueue(new Message3(9, reconnectNow, 0, 0, null, null, null));
						if (Log.isEnabled("ringemail.Connection"))
						{
							Log.log("ringemail.Connection", e11,
									"connect error on {0}, retries {1} in next {2}ms)",
									new Object[] {source, String.valueOf(retryCount),
											String.valueOf(reconnectNow)});
						}
						break;
					}

					case 12:
					{
						// After a revoked connection the session is stopping with no connection,
						// so the next tick marks it stopped.
						sessionState = 2;
						currentConnection = null;
						context.handleEvent(1093639, 24, 0, 0, null, null, null);
						break;
					}

					// Starts the secure handshake.
					case 13:
					{
						ConnectionInfo source = (ConnectionInfo) message.obj1;

						if (Log.isEnabled("ringemail.Connection"))
						{
							Log.print("ringemail.Connection", "start key exchange");
						}

						// The username comes from eventSink query 5001 and seeds the SessionKeyGen
						// kept on the connection. readLoop later needs these keys to compute the
						// token from the server's proc reply.
						String username = (String) context.eventSink.queryValue(5001, null);
						if (Log.isEnabled("ringemail.Connection"))
						{
							Log.log("ringemail.Connection", "username={0}", username);
						}

						source.keys = new SessionKeyGen(username);
						String[] keyblocks = source.keys.generateBlinds();

						try
						{
							GrowableOutputStream output = XmlRequests.buildStart(username, "aes128", 1, keyblocks);
							output.writeTo(source.out);
							source.out.flush();
						}
						catch (Throwable e)
						{
							// Any failure writing the start request fails the connection as a
							// write error.
							eventQueue.enqueue(new Message3(6, 0, 0, 0, e, source, null));
						}
						break;
					}

					// Socket is closed.
					case 14:
					{
						ConnectionInfo source = (ConnectionInfo) message.obj1;

						if (Log.isEnabled("ringemail.Connection"))
						{
							Log.log("ringemail.Connection",
									"connection_closed will try to close info#{0}",
									new Object[] {source, currentConnection});
						}

						// Unexpected disconnection will require us to setup a
						// new connection
						// via the reconnect handler.
						if (source.state == 3)
						{
							Log.print("ringemail.Connection",
									"reconnect deadline; connection closed");
							deadline = (System.currentTimeMillis() + 2 * 1000);

							if (Log.isEnabled("ringemail.Connection"))
							{
								Log.print("ringemail.Connection",
										"connection_closed set connection info to null");
							}

							if (source == currentConnection)
								currentConnection = null;
						}

						if (Log.isEnabled("ringemail.Connection"))
						{
							Log.log("ringemail.Connection",
									"connection_closed info#{0} - current {1}",
									new Object[] {source, currentConnection});
						}

						Log.print("ringemail.Connection", "instance closed; connection closed");
						// The connection is closed in every case, then forgotten if it is still
						// current. A close with any state other than 3 schedules nothing, so the
						// next reconnect waits for the existing deadline.
						source.close();

						if (source == currentConnection)
							currentConnection = null;
						break;
					}

					// Processing of the encryption key.
					case 15:
					{
						if (Log.isEnabled("ringemail.Connection"))
						{
							Log.print("ringemail.Connection", "encryption accepted");
						}

						// Run by readLoop through execute after a proc code 0 reply. eventSink is
						// told with the ChatInfo, input is wrapped in a Base64InputStream, and
						// output is rebuilt as a DeflateBase64OutputStream over the raw stream
						// under the ByteCountingOutputStream from case 10. That cast means this
						// can happen only once per connection.
						ChatInfo chat = (ChatInfo) message.obj1;
						context.eventSink.handleEvent(1093643, 13, 0, 0, chat, null, null);

						InputStream inTemp = (InputStream) message.obj2;
						InputStream in5 = new Base64InputStream(inTemp, this, chat);
						OutputStream out5 = ((ByteCountingOutputStream) currentConnection.out).getStream();
						currentConnection.out = new DeflateBase64OutputStream(out5, this, chat);
						// The decoding input stream goes back to readLoop in obj1.
						message.obj1 = in5;
						break;
					}

					case 16:
					{
						if (Log.isEnabled("ringemail.Connection"))
						{
							Log.log("ringemail.Connection",
									"forced reconnect request, disconnection required = {0}",
									new Object[] {String.valueOf(currentConnection != null
											&& currentConnection.state > 0)});
						}
						Log.print("ringemail.Connection",
								"reconnect deadline; application force reconnect");
						deadline = (System.currentTimeMillis() + 2 * 1000);
						// Only an opened connection is disconnected now; one still connecting is
						// left for the tick at the 2 s deadline.
						if (currentConnection != null && currentConnection.state > 0)
						{
							disconnect2(message.arg2);
						}
						break;
					}

					// Tick: does the timed work for the current session state, then waits until
					// the next deadline.
					case 1093636:
					{
						// Reflects the number of seconds that is remaining
						// until next expiration of network state.
						if (Log.isEnabled("ringemail.Connection") != false)
						{
							long seconds = (deadline - System.currentTimeMillis()) / 1000L;
							if (seconds != lastLogTime)
							{
								if (Math.abs(seconds - lastLogTime) > 5 * 1000)
								{
									lastLogTime = deadline;
									Log.log("ringemail.Connection",
											"idle, session running = {0}, reconnect in = {1}, connection#{2}",
											new Object[] {sessionStateNames[sessionState], String.valueOf(seconds), currentConnection});
									lastLogTime = System.currentTimeMillis();
								}
							}
						}

						// Will initiate the connection on the indicated
						// time.
						// If we already have an connection (i.e. we have
						// connection attempt
						// and we missed a proc tag at the start), we will
						// reclaim it and restart
						// the reconnection process.
						if (sessionState == 1)
						{
							if (System.currentTimeMillis() >= deadline)
							{
								// At the deadline, an open connection (state 1 or 2) is
								// disconnected, and a failed one (3) is closed and cleared. One
								// still connecting (0) is left alone, and with no connection a new
								// attempt starts. Before the deadline, queued packets and
								// heartbeats are sent.
								if (currentConnection != null)
								{
									switch (currentConnection.state)
									{
										case 1:
										case 2:
										{
											disconnect2(0);
											break;
										}

										case 3:
										{
											closeConnection(0, currentConnection);
											currentConnection = null;
											break;
										}
									}
								}
								else
								{
									// Will attempt to re-connect
									openConnection();
								}
							}
							else
							{
								// If running properly, we will send outgoing
								// packet in the queue with this message.
								flushOutgoing();
							}
						}
						else if (sessionState == 2)
						{
							// Stopping: connections are disconnected or dropped first, and the
							// session becomes stopped only once currentConnection is null, which
							// can take more than one tick.
							if (currentConnection != null)
							{
								switch (currentConnection.state)
								{
									case 1:
									case 2:
									{
										disconnect2(0);
										break;
									}

									case 3:
									{
										currentConnection = null;
										break;
									}
								}
							}
							else
							{
								// This will ensure that we are not in an
								// inconsistent state.
								sessionState = 0;
								connectStage = 0;
								if (Log.isEnabled("ringemail.Connection"))
								{
									Log.log("ringemail.Connection",
											"idle, session running = {0}",
											new Object[] {sessionStateNames[sessionState]});
								}
							}
						}

						// Determine the time we are waiting before next
						// trigger, the earlier of the reconnect and heartbeat
						// deadlines but at least 500ms.
						long delta = deadline - System.currentTimeMillis();
						long delta2 = heartbeatDeadline - System.currentTimeMillis();
						// Example: with the deadline 30 s away and the heartbeat 4 s away, the
						// wait is 4000 ms; if both have passed, the wait is the 500 ms floor. Fast
						// polling fixes it at 1000 ms, and a stopped session passes 0.
						long timeToRun = Math.min(delta2, delta);
						timeToRun = Math.max(500, timeToRun);

						if (fastPolling)
							timeToRun = 1 * 1000;

						if (sessionState == 0)
						{
							timeToRun = 0;
						}

						eventQueue.waitForTask(timeToRun);
						break;
					}

					case 134321:
					{
						// Packet was queued / received should reschedule the
						// heartbeat of the stream.
						heartbeatDeadline = System.currentTimeMillis();
						break;
					}

					case 1523432:
					{
						heartbeatDeadline = System.currentTimeMillis();
						// arg1 1 turns fast polling on and any other value turns it off. In both
						// cases the heartbeat is due at once and the countdown starts from 0.
						fastPolling = (message.arg1 == 1) ? true : false;
						heartbeatCountdown = 0;
						break;
					}
				}
			}
			// Terminate the "message"
			EventQueue.complete(message);
		}
	}

	/**
	 * Reads network from our TCP socket. Will raise events to the processing
	 * queue with matching network tags.
	 */
	private void readLoop(ConnectionInfo connection)
	{
		TagReader reader;
		int eventType;
		ChatInfo chatInfo;
		InputStream in;

		String tag = "";

		try
		{
			if (Log.isEnabled("ringemail.Connection"))
			{
				Log.log("ringemail.Connection",
						"reading() info#{0} enters reading state",
						new Object[] {connection});
			}

			// Input is counted through a ByteCountingInputStream, and TagReader parses it as
			// ISO-8859-1.
			connection.in = connection.socket.openInputStream();
			in = new ByteCountingInputStream(connection.in, this);

			reader = new TagReader();
			reader.setInput(in, "ISO-8859-1");

			int forceStop = 1;
			// Reads only while state is 1 or 2 and no handler has asked to stop; a failure marking
			// the connection dead ends the loop after the current event.
			while (forceStop == 1 && connection.state > 0
					&& connection.state != 3)
			{
				try
				{
					eventType = reader.next();
				}
				catch (Exception e)
				{
					if (Log.isEnabled("ringemail.Connection"))
					{
						Log.log("ringemail.Connection",
								"reading() error found inside parser read routine",
								new Object[] {connection, tag});
					}
					throw e;
				}

				if (connection.state > 0
						|| connection.state != 3)
				{
					switch (eventType)
					{
						case 1:
						{
							if (Log.isEnabled("ringemail.Connection"))
							{
								Log.log("ringemail.Connection",
										"reading() {0} parser found end document",
										new Object[] {connection});
							}
							// End of document on an open connection is treated as an error, so the
							// catch below reports a read error.
							if (connection.state > 0)
							{
								throw new IOException();
							}
							break;
						}

						case 2:
						{
							tag = reader.getName();

							if ("proc".equals(tag) != false)
							{
								int code = reader.readIntAttr("code", -1);

								// Code 0 is the key-exchange reply: dh1 to dh3, each defaulting to
								// "0", go to the keys, which case 13 must already have set on this
								// connection.
								if (code == 0)
								{
									String dd1 = reader.readAttrOr("dh1", "0");
									String dd2 = reader.readAttrOr("dh2", "0");
									String dd3 = reader.readAttrOr("dh3", "0");

									chatInfo = connection.keys.computeToken(dd1, dd2, dd3);
									Message3 m = new Message3(15, 0, 0, 0, chatInfo, in, null);
									// execute returns after case 15 has swapped obj1 for the
									// decoding stream, and parsing restarts with a new TagReader
									// on that stream.
									eventQueue.execute(m);
									in = (InputStream) m.obj1;

									reader = new TagReader(1);
									reader.setInput(in, "ISO-8859-1");
								}
								else
								{
									eventQueue.execute(new Message3(this, 300008));
								}
							}
							else
							{
								if (connection.state == 3)
								{
									forceStop = 0;
									continue;
								}

								// Tags are dispatched by name through context.listeners; no
								// handler is called for a tag without an entry.
								ResponseHandler handler = (ResponseHandler) context.listeners.get(tag);
								if (handler != null)
								{
									// Handled traffic on a running session posts message 4, which
									// keeps the reconnect deadline 30 min ahead.
									if (connection.state != 3
											&& sessionState == 1)
										eventQueue.execute(new Message3(this,
												4, 0, 0, 0, null, null, null));

									// A false return from the handler ends the reading loop.
									if (handler.readEntry(reader) == false)
									{
										forceStop = 0;
									}
								}
							}

							if (Log.isEnabled("ringemail.Connection"))
							{
								Log.log("ringemail.Connection",
										"reading() info#{0} tag {1} finished",
										new Object[] {connection, tag});
							}
							break;
						}
					}
				}

				try
				{
					if (in instanceof ByteCountingInputStream)
					{
						ByteCountingInputStream stat = (ByteCountingInputStream) in;
						stat.flushStats();
					}
				}
				catch (Exception e)
				{
					if (Log.isEnabled("ringemail.Connection"))
					{
						Log.log("ringemail.Connection",
								"cannot harvest input stream stat",
								new Object[] {connection, tag});
					}
				}
			}
		}
		catch (Throwable e)
		{
			// Any failure, including the end-of-document IOException, is posted as message 3 with
			// the last tag name before the finally block posts 14. Case 3 therefore marks the
			// connection dead first, and case 14 schedules a reconnect 2 s later.
			Log.log("ringemail.Connection", "connection {0} reset by server",
					new Object[] {connection, tag});
			e.printStackTrace();

			eventQueue.execute(new Message3(this, 3, 0, 0,
					0, e, connection, tag));
		}
		finally
		{
			if (Log.isEnabled("ringemail.Connection"))
			{
				Log.log("ringemail.Connection", "reading() info#{0} thread end",
						new Object[] {connection});
			}
			// Posted in every case, so runLoop closes this connection and clears it if it is still
			// current.
			eventQueue.execute(new Message3(this, 14,
					0, 0, 0, connection, null, null));
		}
	}

	public final void setFastPolling(int value)
	{
		eventQueue.execute(new Message3(this, 1523432, value, 0, 0, null, null, null));
	}

	public final void markActivity()
	{
		eventQueue.execute(new Message3(this, 134321, 0, 0, 0, null, null, null));
	}

	// QUERY INTERFACE
	public final Object queryValue(int qtype, Object o)
	{
		return null;
	}

	/*
	 * Creates a new connection instance and starts the socket thread that
	 * connects it.
	 */
	private void openConnection()
	{
		if (Log.isEnabled("ringemail.Connection"))
		{
			Log.log("ringemail.Connection",
					"connect2() info#{0}, set deadline to {1}",
					new Object[] {currentConnection, new Date(deadline)});
		}

		Log.print("ringemail.Connection", "reconnect deadline; connect2");
		// Allows 30 s for the connect, and case 10 replaces this with 2 min once the socket is
		// accepted. If no socket arrives, state stays 0, which the tick leaves alone.
		deadline = (System.currentTimeMillis() + 30 * 1000);

		currentConnection = new ConnectionInfo(deadline);
		notifyStage();
		connectStage = 2;
		// State 0 marks connecting; the socket thread started with code 1 runs connectStep2 on
		// this instance.
		currentConnection.state = 0;

		AppUtils2.startThread(this, 1, currentConnection, "socket");
	}

	private void disconnect2(int final_offline_action_flag)
	{
		boolean success;

		if (Log.isEnabled("ringemail.Connection"))
		{
			Log.log("ringemail.Connection",
					"disconnect() info#{0} will be closed",
					new Object[] {currentConnection, String.valueOf(deadline)});
		}

		// Send logout request.
		success = (sessionState == 2) ? sendPacket(currentConnection, false, XmlRequests.buildLogout(context.session.sid)) : false;

		if (Log.isEnabled("ringemail.Connection"))
		{
			Log.log("ringemail.Connection",
					"disconnect() info#{0} sending logout success",
					new Object[] {currentConnection, String.valueOf(success)});
		}

		// A logout is sent only while stopping. On success the connection is marked dead but left
		// open, so readLoop ends and case 14 closes it.
		if (success == true)
		{
			currentConnection.state = 3;
			// Reconnection is scheduled to happen in 2 sec.
			Log.print("ringemail.Connection", "reconnect deadline; disconnect");
			deadline = (System.currentTimeMillis() + 2 * 1000);
		}
		else
		{
			// Otherwise the connection is closed and cleared; at the end of this branch,
			// currentConnection is always null.
			if (currentConnection.fail2())
			{
				closeConnection(final_offline_action_flag, currentConnection);
				currentConnection = null;
			}
			{
				if (Log.isEnabled("ringemail.Connection"))
				{
					Log.print("ringemail.Connection",
							"disconnect; set connection info to null");
				}
				if (currentConnection != null)
					closeConnection(final_offline_action_flag, currentConnection);
				currentConnection = null;
			}
		}
	}

	private void closeConnection(int eventFlag, ConnectionInfo request)
	{
		Log.print("ringemail.Connection", "instance closed; close()");
		request.close();
		// While running, a close drops the stage to 1 unless it is already 0.
		if (connectStage != 0 && sessionState == 1)
			connectStage = 1;
		notifyStage();
		// Queued packets are discarded, so nothing queued for an old connection goes out on the
		// next one.
		synchronized (sendQueue)
		{
			sendQueue.clear();
		}
		// context is told with code 14 and eventFlag, the flag given to disconnect2 (0 when called
		// from the tick).
		context.handleEvent(1093639, 14, eventFlag, 0, null, null, null);
	}

	private void notifyStage()
	{
		context.eventSink.handleEvent(1093643, 6, connectStage, 0, null, null, null);
	}

	/**
	 * Send data from the queue, one block at a time, and send the heartbeat
	 * when it is due.
	 */
	private void flushOutgoing()
	{
		Object data;
		ConnectionInfo info = currentConnection;

		// Sends while the session runs and the connection is open (state 1 or 2). Each block
		// pushes the heartbeat to transport.retryCount minutes away and resets the countdown to 5.
		while (sessionState == 1 && info != null && sendQueue.isEmpty() == false
				&& info.state != 0
				&& info.state != 3)
		{
			heartbeatDeadline = (System.currentTimeMillis() + context.transport.retryCount * 60 * 1000);
			heartbeatCountdown = 5;

			try
			{
				data = sendQueue.take();
				if (data == null)
				{
					continue;
				}

				GrowableOutputStream output = (GrowableOutputStream) data;
				output.writeTo(info.out);
				// Blocks written to a DeflateBase64OutputStream get no newline separator; plain
				// output ends each block with one.
				if (info.out instanceof DeflateBase64OutputStream == false)
					info.out.write("\n".getBytes("UTF-8"));
				info.out.flush();

				// Continue to send additional blocks.
				continue;
			}
			catch (UnsupportedEncodingException e)
			{
				// The block has already been written when the newline's charset lookup fails, so
				// sending goes on.
				continue;
			}

			catch (Exception e)
			{
				// Any other failure posts a write error and stops the loop; the block already
				// taken from the queue is not sent again.
				Log.log("ringemail.Connection", "connections {0} reset by server when sending packet due to " + e.getClass().getName() + " " + e.getMessage() + "]",
						new Object[] {info, e.getClass().getName(), e.getMessage()});
				// IOException on stream should prevent us from sending more
				// data.
				eventQueue.enqueue(new Message3(6, 0, 0, 0, e, info, null));
			}
			break;
		}

		/** Attempt to send the heartbeat data */
		if (System.currentTimeMillis() > heartbeatDeadline || fastPolling)
		{
			// If we got here, there are three results
			// 1. We are fast polling and timer expire, wait again 1 sec
			// 2. We are in half the heartbeat countdown, keep sending in 1 sec
			// 3. We are in heartbeat countdown, reset timer
			// This ensures that we are sending heartbeat at a minimum rate
			// while handling fast polling.
			if (fastPolling)
			{
				heartbeatDeadline = (System.currentTimeMillis() + 1 * 1000);
			}
			else if (heartbeatCountdown > 0)
			{
				// Trace with transport.retryCount 3: once the 3 min pass, countdown 5 gives
				// heartbeats 1 s apart as it drops to 0. The next heartbeat then restarts the 3
				// min wait with the countdown back at 5.
				heartbeatCountdown--;
				heartbeatDeadline = (System.currentTimeMillis() + 1 * 1000);
			}
			else
			{
				heartbeatDeadline = (System.currentTimeMillis() + context.transport.retryCount * 60 * 1000);
				heartbeatCountdown = 5;
			}

			try
			{
				// Send hearbeat when no data has been sent via the outgoing
				// queue.
				if (info != null && info.out != null
						&& info.state > 0
						&& info.state != 3)
				{
					Log.log("ringemail.Connection", "sending hearbeat", "");
					// Delay is turned off so the heartbeat goes out immediately, then turned back
					// on.
					AppUtils2.setSocketOption(info.socket,
							SocketConnection.DELAY, 0);

					if (info.out instanceof DeflateBase64OutputStream == false)
					{
						info.out.write(" \n".getBytes("UTF-8"));
						info.out.flush();
					}
					else
					{
						// With compression active, the blank line goes to the raw stream under the
						// compressor, then both streams are flushed.
						DeflateBase64OutputStream out = (DeflateBase64OutputStream) info.out;
						out.out.write(" \n".getBytes("UTF-8"));
						out.out.flush();
						out.flush();
					}

					AppUtils2.setSocketOption(info.socket,
							SocketConnection.DELAY, 1);
				}
			}
			catch (IOException e)
			{
				String info1 = ("sending; " + info + " failed to send packet");
				// A failed heartbeat fails the connection like any other write error.
				eventQueue.enqueue(new Message3(6, 0, 0, 0, e,
						info, null));
			}
		}

		return;
	}
}
