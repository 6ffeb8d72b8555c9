package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The client's connection layer for tests, with no screens above it: a MailClient with the
 * protocol handlers registered as the program registers them, its ConnectionManager pointed at a
 * loopback socket that the test plays the server on, record stores in memory, and itself as the
 * event sink: it records every event and sends the login when the connection asks for it.
 */
final class WireClient implements Navigator {
    /**
     * Milliseconds. This bounds accept, every read and each waitFor, so a silent client fails the
     * test instead of hanging it.
     */
    static final long TIMEOUT = 10000;

    final MailClient client;
    private final ServerSocket listener;
    private Socket peer;
    InputStream fromClient;
    OutputStream toClient;
    private final Vector events = new Vector();

    WireClient() throws Exception {
        // Port 0 picks a free port. The backlog of 1 is enough because only the one client
        // connects.
        listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        listener.setSoTimeout((int) TIMEOUT);
        client = engine(listener.getLocalPort(), this);
        client.network = new NetworkHandler();
        client.registerHandlers(client.network, new String[] {"pushmsg"});
        client.registerHandlers(new SyncHandler(), SyncHandler.tags);
        client.registerHandlers(new AccountsHandler(), AccountsHandler.tags);
        client.registerHandlers(new MessageStatusHandler(), MessageStatusHandler.elementNames);
        client.registerHandlers(new MediaRequestHandler(), MediaRequestHandler.commands);
        client.registerHandlers(new ChatRequestHandler(), ChatRequestHandler.commands);
        client.registerHandlers(new CarTagHandler(), CarTagHandler.tagNames);
        client.registerHandlers(new ContactService(), ContactService.tags);
    }

    /**
     * The engine as AppMidlet builds it, over fresh record stores in memory: the server at
     * 127.0.0.1:port (prefs 600/610, 601/611), the folders, the login and ping handlers, ImClient
     * for "ext.im", and sink as its event sink.
     */
    static MailClient engine(int port, Navigator sink) throws Exception {
        MemoryRecordStores.install();
        // set by the emulator on a device; the connection reads it
        System.setProperty("microedition.platform", "MicroEmulator");
        // An ImClient is built only while "ext.im" is unset, so several engines in one run don't
        // each build one.
        if (Resources2.getObject("ext.im") == null) {
            new ImClient();
        }
        MailClient client = new MailClient();
        client.listeners = new Hashtable();
        client.session = new LoginResult();
        client.transport = new ConfigDefaults();
        // Both server prefs point at the same listener, so the client reaches the test whichever
        // one it uses.
        client.transport.putString(600, "127.0.0.1");
        client.transport.putInt(610, port);
        client.transport.putString(601, "127.0.0.1");
        client.transport.putInt(611, port);
        client.transport.load();
        client.settings = new MailboxCounts();
        client.folders = new AlertManager(client.settings);
        client.folders.init();
        client.eventSink = sink;
        client.state = new ConnectionManager(client);
        client.store = new LoginResponseHandler();
        client.registerHandlers(client.store, new String[] {"login"});
        client.registerHandlers(new PingHandler(), new String[] {"p"});
        return client;
    }

    /** Starts the session and accepts the client's connection. */
    void connect(boolean secure) throws Exception {
        client.state.startSession(0, secure, 1);
        // Blocks until the client connects, and throws SocketTimeoutException after TIMEOUT.
        peer = listener.accept();
        peer.setSoTimeout((int) TIMEOUT);
        fromClient = peer.getInputStream();
        toClient = peer.getOutputStream();
    }

    /** Plain mode: connects and answers the login with the given reply. */
    void logIn(String reply) throws Exception {
        connect(false);
        readUntil("</login>");
        send(reply);
        // Returns only after the client reports event 1093643/4, or fails after TIMEOUT.
        waitFor(1093643, 4);
    }

    /** The client's bytes up to and including end; heartbeats and newlines are dropped. */
    String readUntil(String end) throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        while (!text.toString("UTF-8").endsWith(end)) {
            int b = fromClient.read();
            if (b == -1) {
                throw new AssertionError("connection closed after " + text.toString("UTF-8"));
            }
            // A space is dropped as a heartbeat only before any text; once text has started,
            // spaces are kept.
            if (b != '\n' && !(b == ' ' && text.size() == 0)) {
                text.write(b);
            }
        }
        return text.toString("UTF-8");
    }

    void send(String text) throws Exception {
        toClient.write(text.getBytes("UTF-8"));
        toClient.flush();
    }

    /** The next recorded event with these codes: {arg1, arg2, obj1, obj2, obj3}. */
    Object[] waitFor(int code, int sub) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT;
        synchronized (events) {
            while (true) {
                // The earliest matching event wins, including one recorded before the call. A
                // match is removed, so each event satisfies one waitFor.
                for (int i = 0; i < events.size(); i++) {
                    Object[] e = (Object[]) events.elementAt(i);
                    if (((Integer) e[0]).intValue() == code && ((Integer) e[1]).intValue() == sub) {
                        events.removeElementAt(i);
                        Object[] rest = new Object[5];
                        // Skips code and sub and copies the five values after them.
                        System.arraycopy(e, 2, rest, 0, 5);
                        return rest;
                    }
                }
                long left = end - System.currentTimeMillis();
                // This check must come before the wait, because wait(0) would wait forever.
                if (left <= 0) {
                    throw new AssertionError("no event " + code + "/" + sub);
                }
                events.wait(left);
            }
        }
    }

    /**
     * Unlike waitFor, this doesn't remove the event and doesn't wait.
     */
    boolean hasEvent(int code, int sub) {
        synchronized (events) {
            for (int i = 0; i < events.size(); i++) {
                Object[] e = (Object[]) events.elementAt(i);
                if (((Integer) e[0]).intValue() == code && ((Integer) e[1]).intValue() == sub) {
                    return true;
                }
            }
            return false;
        }
    }

    /** The handler registered for a tag. */
    Object handler(String tag) {
        return client.listeners.get(tag);
    }

    /** The value of an attribute in a request the client sent. */
    static String attr(String request, String name) {
        // For example, name "id" in <a id="7"> finds " id=\"" at 2, so at = 2 + 2 + 3 = 7, and the
        // result is "7".
        int at = request.indexOf(" " + name + "=\"") + name.length() + 3;
        return request.substring(at, request.indexOf('"', at));
    }

    static String b64(String text) throws Exception {
        byte[] bytes = text.getBytes("UTF-8");
        return Base64.encode(bytes, 0, bytes.length);
    }

    void close() throws Exception {
        // The session is stopped before its socket is closed.
        client.state.requestStop();
        if (peer != null) {
            peer.close();
        }
        listener.close();
    }

    public int handleEvent(int code, int sub, int arg1, int arg2, Object obj1, Object obj2, Object obj3) {
        // This event is the connection asking for the login. submitLogin runs before the event is
        // recorded, so a waiter sees the event only after the login has been submitted.
        if (code == 1093643 && sub == 13) {
            client.store.submitLogin("bob@example.org", "secret", "1.0", (ChatInfo) obj1, false, false, "176x208");
        }
        synchronized (events) {
            events.addElement(new Object[] {Integer.valueOf(code), Integer.valueOf(sub), Integer.valueOf(arg1),
                    Integer.valueOf(arg2), obj1, obj2, obj3});
            // Wakes any waitFor that is blocked on events.
            events.notifyAll();
        }
        return 0;
    }

    public Object queryValue(int code, Object arg) {
        // Code 5001 gets the same address the login uses; every other code gets null.
        return code == 5001 ? "bob@example.org" : null;
    }
}
