/*
 * Stand-in for the phone's own SMS (JSR-120, javax.wireless.messaging) under MicroEmulator. It
 * replaces org.microemu.cldc.sms.Connection of microemu-jsr-120, whose sms:// connection is empty
 * (Connector.open returns null); the emulator looks this class up by the URL scheme, so it must
 * come before the jsr-120 jar on the class path. No message leaves the machine: each message sent
 * is written as one text file into the folder named by the system property "sms.sent.dir", by
 * default ${user.home}/.phone/sms-sent, where a user or a test can read it. A server connection
 * ("sms://:port") receives nothing: receive() waits until the connection is closed. Only text
 * messages are served.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

	private static int sequence;

	/** "sms://number" or "sms://:port" as opened. */
	private String url;

	private boolean closed;

	public Connection() {
	}

	public javax.microedition.io.Connection open(String name) throws IOException {
		if (!name.startsWith("sms://")) {
			throw new IllegalArgumentException("not an sms:// address: " + name);
		}
		Connection connection = new Connection();
		connection.url = name;
		return connection;
	}

	public Message newMessage(String type) {
		String address = (url != null && !url.startsWith("sms://:")) ? url : null;
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		if (TEXT_MESSAGE.equals(type)) {
			Text message = new Text();
			message.address = address;
			return message;
		}
		throw new IllegalArgumentException("only text messages are served: " + type);
	}

	public int numberOfSegments(Message message) {
		String text = ((TextMessage) message).getPayloadText();
		int length = text == null ? 0 : text.length();
		// Counts characters as 7-bit text only, whatever encoding a phone would choose: up to 160
		// fit one segment, longer text takes 153 each, so 161 give (161+152)/153 = 2.
		return length <= 160 ? 1 : (length + 152) / 153;
	}

	public void send(Message message) throws IOException, InterruptedIOException {
		if (closed) {
			throw new IOException("connection closed");
		}
		String address = message.getAddress();
		if (address == null || !address.startsWith("sms://") || address.length() <= "sms://".length()) {
			throw new IllegalArgumentException("no destination address: " + address);
		}
		String number = address.substring("sms://".length());
		File dir = new File(System.getProperty("sms.sent.dir",
				System.getProperty("user.home") + File.separator + ".phone" + File.separator + "sms-sent"));
		dir.mkdirs();
		Date now = new Date();
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(now);
		File file;
		synchronized (Connection.class) {
			file = new File(dir, "sms-" + stamp + "-" + (sequence++) + ".txt");
		}
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			out.write("# SMS sent by the MIDlet through the phone SMS stand-in (sms://); not delivered anywhere.\n");
			out.write("To: " + number + "\n");
			out.write("Date: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now) + "\n");
			out.write("\n");
			String text = ((TextMessage) message).getPayloadText();
			out.write(text == null ? "" : text);
			out.write("\n");
		} finally {
			out.close();
		}
		((Text) message).timestamp = now;
	}

	public synchronized Message receive() throws IOException, InterruptedIOException {
		while (!closed) {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new InterruptedIOException("receive interrupted");
			}
		}
		throw new IOException("connection closed");
	}

	/**
	 * The listener is ignored, where JSR-120 would notify it of arriving messages.
	 */
	public void setMessageListener(MessageListener listener) throws IOException {
		if (closed) {
			throw new IOException("connection closed");
		}
	}

	public synchronized void close() throws IOException {
		closed = true;
		notifyAll();
	}

	private static final class Text implements TextMessage {
		String address;
		Date timestamp;
		private String text;

		public String getAddress() {
			return address;
		}

		public Date getTimestamp() {
			return timestamp;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
