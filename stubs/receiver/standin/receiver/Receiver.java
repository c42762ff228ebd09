// Stand-in for the wireless presentation receiver device: answers the sender SDK stand-in (stubs/native/MirrorOp2JNI.c) over TCP and its discovery over UDP on 127.0.0.1.
package standin.receiver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The receiver: a name (its host name and Wi-Fi SSID), a login code (empty = none; digits only =
 * the app's 4-digit keypad; anything else = its alphanumeric dialog) and one port, TCP for the
 * sender sessions and UDP for discovery. It counts frames and thumbnails, saves the last of each in
 * its folder, records layout changes and forwarded messages, and prints one line per event.
 * The protocol is described at the top of stubs/native/MirrorOp2JNI.c.
 *
 * <pre>
 * java standin.receiver.Receiver NAME CODE [PORT] [--folder DIR] [--protocol 10|20|30] [--size WxH] [--dlna-port N]
 * </pre>
 * PORT defaults to 1047, the DLNA renderer's port to 49152, where the app looks for it. Lines typed on stdin: "start [split]"
 * and "stop" (ask the senders to start or stop), "fullframe", "size WxH", "close" (drop every
 * sender), "conference on|off", "maxsharing N", "quit".
 */
public class Receiver {

	public static final int DEFAULT_PORT = 1047;
	static final int ERR_LOGIN_REJECTED = -6528301;
	static final int ERR_NOT_LOGGED_IN = -6528306;
	static final int ERR_NOT_STARTED = -1000;
	static final int ERR_COMPOSITION_FULL = -6529002;
	static final int ERR_CONFERENCE_CONTROL = -6528316;

	private final String mName;
	private final String mCode;
	private final File mFolder;
	private final int mRequestedPort;
	private int mProtocolType = 30;
	private volatile int mWidth = 1920;
	private volatile int mHeight = 1080;
	private volatile boolean mConferenceControl = false;
	private volatile int mMaxSharing = 4;

	private ServerSocket mServer;
	private DatagramSocket mDiscovery;
	private volatile boolean mRunning;
	private final List<Session> mSessions = new CopyOnWriteArrayList<>();

	private final AtomicInteger mFrames = new AtomicInteger();
	private final AtomicInteger mThumbnails = new AtomicInteger();
	private final AtomicInteger mLogins = new AtomicInteger();
	private final AtomicInteger mRejectedLogins = new AtomicInteger();
	private final List<Integer> mLayouts = new CopyOnWriteArrayList<>();
	private final List<String> mMessages = new CopyOnWriteArrayList<>();
	private volatile boolean mWebSlide;
	private volatile File mLastFrame;

	/** port 0 = a free port; folder receives last-frame.jpg (or .h264) and last-thumbnail.jpg. */
	public Receiver(String name, String code, int port, File folder) {
		mName = name;
		mCode = code == null ? "" : code;
		mRequestedPort = port;
		mFolder = folder;
	}

	/** 10 (split into quadrants, conference control), 20 or 30 (layout full/auto); set before start. */
	public void setProtocolType(int protocolType) {
		mProtocolType = protocolType;
	}

	/** While on, a sender may start only after this receiver asked it to (requestStart). */
	public void setConferenceControl(boolean on) {
		mConferenceControl = on;
		event("conference control " + (on ? "on" : "off"));
	}

	/** How many senders may share the screen at once; a start beyond it is refused as full. */
	public void setMaxSharing(int count) {
		mMaxSharing = count;
		event("at most " + count + " sender(s) sharing");
	}

	/** The preferred size reported in the capability; the logged-in senders are told of a change. */
	public void setResolution(int width, int height) {
		mWidth = width;
		mHeight = height;
		for (Session s : mSessions) {
			if (s.mLoggedIn)
				s.push("RESOLUTION " + width + " " + height);
		}
		event("screen " + width + "x" + height);
	}

	public synchronized Receiver start() throws IOException {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		mServer = new ServerSocket();
		mServer.setReuseAddress(true);
		mServer.bind(new InetSocketAddress(loopback, mRequestedPort));
		try {
			mDiscovery = new DatagramSocket(new InetSocketAddress(loopback, mServer.getLocalPort()));
		} catch (IOException e) {
			mServer.close();
			throw e;
		}
		mFolder.mkdirs();
		mRunning = true;
		thread("receiver-accept", this::acceptLoop);
		thread("receiver-discovery", this::discoveryLoop);
		event("ready on 127.0.0.1:" + getPort() + ", protocol " + mProtocolType + ", login code "
				+ (mCode.isEmpty() ? "none" : mCode));
		return this;
	}

	public synchronized void stop() {
		mRunning = false;
		try {
			if (mServer != null)
				mServer.close();
		} catch (IOException e) {
			// closing anyway
		}
		if (mDiscovery != null)
			mDiscovery.close();
		disconnectAll();
		event("stopped");
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	/** Asks every logged-in sender to start presenting into the given split (0 full, 1-4, -128 auto). */
	public int requestStart(int split) {
		int count = 0;
		for (Session s : mSessions) {
			if (s.mLoggedIn) {
				s.mRequested = true;
				s.push("START " + split);
				count++;
			}
		}
		event("asked " + count + " sender(s) to start, " + layoutName(split));
		return count;
	}

	/** Stops showing every sender and asks it to stop presenting. */
	public int requestStop() {
		int count = 0;
		for (Session s : mSessions) {
			if (s.mLoggedIn) {
				s.mSending = false;
				s.mRequested = false;
				s.push("STOP");
				count++;
			}
		}
		event("asked " + count + " sender(s) to stop");
		return count;
	}

	public void requestFullFrame() {
		for (Session s : mSessions) {
			if (s.mSending)
				s.push("FULLFRAME");
		}
		event("asked for a full frame");
	}

	/** Closes every sender's connection, as when the receiver's user drops them. */
	public void disconnectAll() {
		for (Session s : mSessions)
			s.close();
	}

	public int getFrameCount() {
		return mFrames.get();
	}

	public int getThumbnailCount() {
		return mThumbnails.get();
	}

	public int getLoginCount() {
		return mLogins.get();
	}

	public int getRejectedLoginCount() {
		return mRejectedLogins.get();
	}

	/** Every layout a sender started in or changed to, in order (0 full, 1-4 quadrant, -128 auto). */
	public List<Integer> getLayouts() {
		return new ArrayList<>(mLayouts);
	}

	public List<String> getMessages() {
		return new ArrayList<>(mMessages);
	}

	public boolean isWebSlide() {
		return mWebSlide;
	}

	/** The file holding the last frame received, or null before the first. */
	public File getLastFrame() {
		return mLastFrame;
	}

	public int getLoggedInCount() {
		int count = 0;
		for (Session s : mSessions)
			count += s.mLoggedIn ? 1 : 0;
		return count;
	}

	public int getSharingCount() {
		int count = 0;
		for (Session s : mSessions)
			count += s.mSending ? 1 : 0;
		return count;
	}

	private void acceptLoop() {
		while (mRunning) {
			try {
				Socket socket = mServer.accept();
				socket.setTcpNoDelay(true);
				Session session = new Session(socket);
				mSessions.add(session);
				thread("receiver-session", session);
			} catch (IOException e) {
				if (mRunning)
					event("accept failed: " + e);
			}
		}
	}

	/** "DISCOVER" (the SDK) gets the property lines; "BROWSE type" and "RESOLVE name" (DNS-SD) the service. */
	private void discoveryLoop() {
		byte[] buffer = new byte[1024];
		while (mRunning) {
			try {
				DatagramPacket query = new DatagramPacket(buffer, buffer.length);
				mDiscovery.receive(query);
				String[] words = new String(query.getData(), 0, query.getLength(), StandardCharsets.UTF_8).trim().split(" ", 2);
				String answer = null;
				if (words[0].equals("DISCOVER")) {
					answer = "0\n" + properties(mDiscovery.getLocalAddress().getHostAddress());
				} else if (words[0].equals("BROWSE") && words.length > 1 && words[1].equals(serviceType())) {
					answer = "name=" + mName;
				} else if (words[0].equals("RESOLVE") && words.length > 1 && words[1].equals(mName)) {
					answer = "host=" + mDiscovery.getLocalAddress().getHostAddress() + "\nport=" + getPort()
							+ "\ntxt.WiFiSSID=" + mName + "\ntxt.ProductId=1\ntxt.VendorId=0\ntxt.ModelName=Receiver stand-in";
				}
				event("discovery " + words[0].toLowerCase() + (answer != null ? ", answered" : ", not for this receiver"));
				if (answer != null) {
					byte[] data = answer.getBytes(StandardCharsets.UTF_8);
					mDiscovery.send(new DatagramPacket(data, data.length, query.getSocketAddress()));
				}
			} catch (IOException e) {
				if (mRunning)
					event("discovery failed: " + e);
			}
		}
	}

	/** The DNS-SD service type of the unified (20) and UPC (30) protocols; protocol 10 has none. */
	private String serviceType() {
		return mProtocolType == 30 ? "_mirrorop2upc._tcp." : mProtocolType == 20 ? "_mirrorop2s._tcp." : null;
	}

	private String properties(String address) {
		return "IpAddress=" + address + "\nusPortNum=" + getPort() + "\nnProductId=1\nnVendorId=0\nProtocolType=" + mProtocolType
				+ "\nProtocolVersion=1\nstrWiFiSSID=" + mName + "\nstrHostName=" + mName + "\nusLoginCodeLen=" + mCode.length()
				+ "\nbLoginCodeAlpha=" + !mCode.matches("[0-9]*") + "\nbLoginCode=" + !mCode.isEmpty()
				+ "\nb4in1=true\nbVideoStreaming=true\nstrModelName=Receiver stand-in\nstrVendor=stand-in\nProductVersion=1";
	}

	private String capabilities() {
		return "usPreferredWidth=" + mWidth + "\nusPreferredHeight=" + mHeight
				+ "\nbH264Decode=true\nbHevcDecode=false\nbAudioProjection=true\nbFlacDecode=false\nbVideoStreaming=true";
	}

	static String layoutName(int layout) {
		return layout == 0 ? "full screen" : layout == -128 ? "auto layout" : "quadrant " + layout;
	}

	private static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	void event(String text) {
		System.out.println("receiver " + mName + ": " + text);
	}

	private static void thread(String name, Runnable body) {
		Thread t = new Thread(body, name);
		t.setDaemon(true);
		t.start();
	}

	/** One sender's connection: each request frame gets one answer frame; events are pushed between. */
	private class Session implements Runnable {
		private final Socket mSocket;
		private final DataInputStream mIn;
		private final DataOutputStream mOut;
		private String mSender;
		volatile boolean mLoggedIn;
		volatile boolean mSending;
		volatile boolean mRequested;

		Session(Socket socket) throws IOException {
			mSocket = socket;
			mIn = new DataInputStream(socket.getInputStream());
			mOut = new DataOutputStream(socket.getOutputStream());
			mSender = socket.getRemoteSocketAddress().toString();
		}

		@Override
		public void run() {
			try {
				while (true) {
					byte[] text = read();
					byte[] payload = read();
					String[] lines = new String(text, StandardCharsets.UTF_8).split("\n");
					Map<String, String> values = new HashMap<>();
					for (int i = 1; i < lines.length; i++) {
						int eq = lines[i].indexOf('=');
						if (eq > 0)
							values.put(lines[i].substring(0, eq), lines[i].substring(eq + 1));
					}
					send(handle(lines[0], values, payload));
				}
			} catch (IOException e) {
				// the sender disconnected, or the connection was closed here
			} finally {
				mSessions.remove(this);
				close();
				event("disconnected: " + mSender);
			}
		}

		private byte[] read() throws IOException {
			int length = mIn.readInt();
			if (length < 0 || length > 64 * 1024 * 1024)
				throw new IOException("bad frame length " + length);
			byte[] data = new byte[length];
			mIn.readFully(data);
			return data;
		}

		private synchronized void send(String text) throws IOException {
			byte[] data = text.getBytes(StandardCharsets.UTF_8);
			mOut.writeInt(data.length);
			mOut.write(data);
			mOut.writeInt(0);
			mOut.flush();
		}

		void push(String event) {
			try {
				send("EVENT " + event);
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				mSocket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		private String handle(String command, Map<String, String> v, byte[] payload) throws IOException {
			switch (command) {
			case "HELLO":
				event("connection from " + mSender + ", os " + v.get("os"));
				return "0";
			case "PROPS":
				return "0\n" + properties(mSocket.getLocalAddress().getHostAddress());
			case "CAPS":
				return "0\n" + capabilities();
			case "STATUS":
				return "0\nusLoginClientCount=" + getLoggedInCount() + "\nusSharingClientCount=" + getSharingCount()
						+ "\nbIsConferenceControl=" + mConferenceControl;
			case "LOGIN":
				if (!mCode.isEmpty() && !mCode.equals(v.get("code"))) {
					mRejectedLogins.incrementAndGet();
					event("login rejected: " + v.get("name") + " gave code \"" + v.get("code") + "\"");
					return String.valueOf(ERR_LOGIN_REJECTED);
				}
				mSender = v.get("name");
				mLoggedIn = true;
				event("login " + mLogins.incrementAndGet() + ": " + mSender);
				return "0";
			default:
				break;
			}
			if (!mLoggedIn)
				return String.valueOf(ERR_NOT_LOGGED_IN);
			switch (command) {
			case "OPEN":
				return "0\nthumbWidth=320\nthumbHeight=180\nthumbInterval=2000\nthumbOn=true";
			case "START":
				return startSend(v);
			case "STOPSEND":
				mSending = false;
				mRequested = false;
				event("stop: " + mSender);
				return "0";
			case "VIDEO":
				if (!mSending)
					return String.valueOf(ERR_NOT_STARTED);
				boolean h264 = toInt(v.get("codec")) == 7;
				File file = new File(mFolder, h264 ? "last-frame.h264" : "last-frame.jpg");
				Files.write(file.toPath(), payload);
				mLastFrame = file;
				event("frame " + mFrames.incrementAndGet() + ": " + v.get("width") + "x" + v.get("height") + (h264 ? " H.264, " : " JPEG, ")
						+ payload.length + " bytes from " + mSender);
				return "0";
			case "THUMB":
				Files.write(new File(mFolder, "last-thumbnail.jpg").toPath(), payload);
				event("thumbnail " + mThumbnails.incrementAndGet() + ": " + v.get("width") + "x" + v.get("height") + ", "
						+ payload.length + " bytes");
				return "0";
			case "AUDIO":
				event("audio: " + payload.length + " bytes");
				return "0";
			case "LAYOUT":
				int layout = toInt(v.get("layout"));
				mLayouts.add(layout);
				event("layout: " + layoutName(layout) + " (" + mSender + ")");
				return "0";
			case "FORWARD":
				String message = new String(payload, StandardCharsets.UTF_8);
				mMessages.add(message);
				event("message for client " + v.get("to") + ": " + message);
				return "0";
			case "WEBSLIDE":
				mWebSlide = "true".equals(v.get("on"));
				event("web slide " + (mWebSlide ? "on" : "off"));
				return "0";
			default:
				event("unknown request " + command);
				return "-1";
			}
		}

		private String startSend(Map<String, String> v) {
			int sharing = 0;
			for (Session s : mSessions)
				sharing += (s != this && s.mSending) ? 1 : 0;
			if (mConferenceControl && !mRequested) {
				event("start refused, conference control: " + mSender);
				return String.valueOf(ERR_CONFERENCE_CONTROL);
			}
			if (sharing >= mMaxSharing) {
				event("start refused, composition full: " + mSender);
				return String.valueOf(ERR_COMPOSITION_FULL);
			}
			mSending = true;
			mLayouts.add(toInt(v.get("split")));
			event("start: " + mSender + ", " + v.get("width") + "x" + v.get("height") + ", " + layoutName(toInt(v.get("split")))
					+ ", codec " + v.get("codec"));
			return "0";
		}
	}

	/** One line typed on stdin. */
	void command(String line) {
		String[] w = line.split("\\s+");
		switch (w[0]) {
		case "start":
			requestStart(w.length > 1 ? toInt(w[1]) : 0);
			break;
		case "stop":
			requestStop();
			break;
		case "fullframe":
			requestFullFrame();
			break;
		case "size":
			String[] size = (w.length > 1 ? w[1] : "").split("x");
			if (size.length == 2)
				setResolution(toInt(size[0]), toInt(size[1]));
			break;
		case "close":
			disconnectAll();
			break;
		case "conference":
			setConferenceControl(w.length > 1 && w[1].equals("on"));
			break;
		case "maxsharing":
			setMaxSharing(w.length > 1 ? toInt(w[1]) : 4);
			break;
		default:
			event("commands: start [split], stop, fullframe, size WxH, close, conference on|off, maxsharing N, quit");
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: Receiver NAME CODE [PORT] [--folder DIR] [--protocol 10|20|30] [--size WxH] [--dlna-port N]");
			System.exit(2);
		}
		int port = DEFAULT_PORT;
		int dlnaPort = -1;
		int protocol = 30;
		String size = null;
		File folder = new File(".");
		for (int i = 2; i < args.length; i++) {
			switch (args[i]) {
			case "--folder":
				folder = new File(args[++i]);
				break;
			case "--protocol":
				protocol = Integer.parseInt(args[++i]);
				break;
			case "--size":
				size = args[++i];
				break;
			case "--dlna-port":
				dlnaPort = Integer.parseInt(args[++i]);
				break;
			default:
				port = Integer.parseInt(args[i]);
			}
		}
		Receiver receiver = new Receiver(args[0], args[1], port, folder);
		receiver.setProtocolType(protocol);
		if (size != null)
			receiver.command("size " + size);
		receiver.start();
		DlnaRenderer dlna = DlnaRenderer.start(dlnaPort >= 0 ? dlnaPort : DlnaRenderer.DEFAULT_PORT);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			if (!line.trim().isEmpty())
				receiver.command(line.trim());
		}
		if (line == null)
			Thread.sleep(Long.MAX_VALUE); // stdin closed: serve until killed
		dlna.stop();
		receiver.stop();
	}
}
