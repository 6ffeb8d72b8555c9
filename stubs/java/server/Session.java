/*
 * Stand-in replacing the vendor's server (not available): part of a small working replacement server.
 * Session: one client connection. Reads the client's XML fragments (plain, or in secure mode the
 * <x>Base64</x> chunks after the start/proc key agreement), hands each request to the Server, and sends
 * replies and pushes to this client in the same framing.
 */
package server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class Session implements Runnable {

    public final Server server;
    /** The logged-in user's name as stored, or null before log-in. */
    public String user;
    /** The session id given at log-in, or null. */
    public String sid;
    /** The client's log-in attributes (app_ver, init, sms, ...) and <phone> text, once logged in. */
    public Element login;

    private final Socket socket;
    private final OutputStream out;
    /** Non-null once the secure mode is agreed; the server then answers in encrypted lines. */
    Wire wire;
    private boolean closed;
    /** Set once the log-in reply went out: pushes wait for it. */
    boolean online;
    /** How many pings the client answered with <r/>. */
    public int pingAnswers;
    long lastSend = System.currentTimeMillis();

    Session(Server server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    public boolean isSecure() {
        return wire != null;
    }

    public boolean isOnline() {
        return online && !closed;
    }

    /** Sends one reply or push to this client. */
    public void send(Element e) throws IOException {
        send(e.toXml());
    }

    /** Sends one XML fragment (one line, no whitespace between tags) to this client. */
    public synchronized void send(String xml) throws IOException {
        if (closed) {
            throw new IOException("session closed");
        }
        String line;
        if (wire != null) {
            try {
                line = wire.encodeLine(xml) + "\n";
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e.toString());
            }
        } else {
            line = xml + "\n";
        }
        Server.log(">> " + (user == null ? "?" : user) + (wire != null ? " [aes] " : " ") + xml);
        out.write(line.getBytes("UTF-8"));
        out.flush();
        lastSend = System.currentTimeMillis();
    }

    /** Sends raw bytes, unencrypted (the proc reply of the key agreement). */
    synchronized void sendRaw(String xml) throws IOException {
        Server.log(">> " + xml);
        out.write(xml.getBytes("UTF-8"));
        out.flush();
        lastSend = System.currentTimeMillis();
    }

    /** Closes the connection. */
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    public void run() {
        StringBuffer raw = new StringBuffer();
        StringBuffer inner = new StringBuffer();
        char[] buf = new char[4096];
        try {
            InputStream in = socket.getInputStream();
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            while (!closed) {
                int n = reader.read(buf);
                if (n < 0) {
                    break;
                }
                raw.append(buf, 0, n);
                Element e;
                while (!closed && (e = Element.take(raw)) != null) {
                    if ("x".equals(e.name) && wire != null) {
                        inner.append(wire.decodeChunk(e.text));
                        Element r;
                        while (!closed && (r = Element.take(inner)) != null) {
                            server.dispatch(this, r);
                        }
                    } else {
                        server.dispatch(this, e);
                    }
                }
            }
        } catch (Exception e) {
            if (!closed) {
                Server.log("connection error" + (user == null ? "" : " (" + user + ")") + ": " + e);
            }
        } finally {
            close();
            server.closed(this);
        }
    }

    public String toString() {
        return "session " + sid + " of " + user;
    }
}
