// Stand-in for the receiver device's DLNA media renderer: UPnP description, AVTransport and RenderingControl over HTTP on 127.0.0.1.
package standin.receiver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A media renderer that really fetches the media URL it is given (counting the bytes), keeps the
 * transport state (STOPPED, TRANSITIONING while fetching, PLAYING, PAUSED_PLAYBACK), a position that
 * runs with the wall clock while playing and stops at the duration from the metadata (0 when none is
 * given), the volume (0-100) and mute. It prints one line per change, e.g. "dlna: pause".
 */
public class DlnaRenderer {

	public static final int DEFAULT_PORT = 49152;
	static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
	static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";

	private final HttpServer mServer;
	private final ExecutorService mPool;

	private String mState = "NO_MEDIA_PRESENT";
	private String mStatus = "OK";
	private String mUri = null;
	private String mMetaData = "";
	private long mBytes = 0;
	private int mDuration = 0;
	private long mPositionMs = 0;
	private long mStartedAt = 0;
	private int mPlayCount = 0;
	private int mVolume = 50;
	private boolean mMute = false;

	private DlnaRenderer(int port) throws IOException {
		// Only HTTP is served here. Unlike a UPnP device, this stub sends no SSDP announcement and
		// answers no M-SEARCH, so a control point must already know the port.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mPool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "dlna-renderer");
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mPool);
		// The description advertises /AVTransport.xml and both event URLs, but only these four
		// contexts exist, so those paths get a 404. A real UPnP device serves every service
		// description and accepts GENA subscriptions.
		mServer.createContext("/description.xml", ex -> document(ex, description()));
		mServer.createContext("/RenderingControl.xml", ex -> document(ex, RENDERING_SCPD));
		mServer.createContext("/AVTransport/control", ex -> control(ex, AVT));
		mServer.createContext("/RenderingControl/control", ex -> control(ex, RC));
	}

	/** Starts the renderer on 127.0.0.1:port (0 = a free port). */
	public static DlnaRenderer start(int port) throws IOException {
		DlnaRenderer r = new DlnaRenderer(port);
		r.mServer.start();
		System.out.println("dlna: renderer at http://127.0.0.1:" + r.getPort() + "/description.xml");
		return r;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		synchronized (this) {
			mPlayCount++;
		}
		mServer.stop(0);
		mPool.shutdownNow();
	}

	public synchronized String getState() {
		update();
		return mState;
	}

	public synchronized String getUri() {
		return mUri;
	}

	/** Bytes fetched from the media URL for the current play. */
	public synchronized long getBytesReceived() {
		return mBytes;
	}

	/** Position in seconds. */
	public synchronized int getPosition() {
		update();
		return (int) (position() / 1000);
	}

	public synchronized int getDuration() {
		return mDuration;
	}

	public synchronized int getVolume() {
		return mVolume;
	}

	public synchronized boolean isMute() {
		return mMute;
	}

	private String description() {
		return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor>"
				+ "</specVersion><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
				+ "<friendlyName>Receiver stand-in</friendlyName><UDN>uuid:receiver-standin-" + getPort() + "</UDN><serviceList>"
				+ "<service><serviceType>" + AVT + "</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>"
				+ "<SCPDURL>/AVTransport.xml</SCPDURL><controlURL>/AVTransport/control</controlURL>"
				+ "<eventSubURL>/AVTransport/event</eventSubURL></service>"
				+ "<service><serviceType>" + RC + "</serviceType><serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId>"
				+ "<SCPDURL>/RenderingControl.xml</SCPDURL><controlURL>/RenderingControl/control</controlURL>"
				+ "<eventSubURL>/RenderingControl/event</eventSubURL></service></serviceList></device></root>";
	}

	/**
	 * This description has a state table but no actionList, unlike a full RenderingControl service
	 * description, which also lists its actions and their arguments.
	 */
	private static final String RENDERING_SCPD = "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
			+ "<specVersion><major>1</major><minor>0</minor></specVersion><serviceStateTable>"
			+ "<stateVariable sendEvents=\"no\"><name>Volume</name><dataType>ui2</dataType>"
			+ "<allowedValueRange><minimum>0</minimum><maximum>100</maximum><step>1</step></allowedValueRange></stateVariable>"
			+ "<stateVariable sendEvents=\"no\"><name>Mute</name><dataType>boolean</dataType></stateVariable>"
			+ "</serviceStateTable></scpd>";

	private void document(HttpExchange ex, String xml) throws IOException {
		if (!ex.getRequestURI().getPath().equals(ex.getHttpContext().getPath()))
			reply(ex, 404, "");
		else
			reply(ex, 200, xml);
	}

	private static class Fault extends Exception {
		final int code;

		Fault(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	private void control(HttpExchange ex, String service) throws IOException {
		String body = read(ex.getRequestBody());
		String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPACTION")).replace("\"", "");
		action = action.substring(action.indexOf('#') + 1);
		String env = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
		try {
			String out = service.equals(AVT) ? avTransport(action, body) : rendering(action, body);
			reply(ex, 200, env + "<u:" + action + "Response xmlns:u=\"" + service + "\">" + out + "</u:" + action
					+ "Response></s:Body></s:Envelope>");
		} catch (Fault f) {
			reply(ex, 500, env + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
					+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + f.code + "</errorCode>"
					+ "<errorDescription>" + f.getMessage() + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>");
		}
	}

	/**
	 * The InstanceID argument is never read, so any instance is accepted. A UPnP service answers
	 * error 718 for an unknown instance.
	 */
	private synchronized String avTransport(String action, String body) throws Fault {
		update();
		switch (action) {
			case "SetAVTransportURI": {
				String uri = arg(body, "CurrentURI");
				if (uri == null || uri.isEmpty())
					throw new Fault(402, "Invalid Args");
				mMetaData = arg(body, "CurrentURIMetaData");
				Matcher d = Pattern.compile("duration=\"([^\"]*)\"").matcher(mMetaData == null ? "" : mMetaData);
				mDuration = d.find() ? Math.max(seconds(d.group(1)), 0) : 0;
				mPlayCount++;
				mUri = uri;
				mState = "STOPPED";
				mStatus = "OK";
				mPositionMs = 0;
				mBytes = 0;
				System.out.println("dlna: uri " + uri + " duration " + time(mDuration));
				return "";
			}
			case "Play":
				if (mUri == null)
					throw new Fault(701, "Transition not available");
				if (mState.equals("PAUSED_PLAYBACK")) {
					mStartedAt = System.currentTimeMillis();
					mState = "PLAYING";
					System.out.println("dlna: resume");
				} else if (mState.equals("STOPPED")) {
					mState = "TRANSITIONING";
					mStatus = "OK";
					final int play = ++mPlayCount;
					final String uri = mUri;
					// Play ignores its Speed argument. It stays TRANSITIONING until fetch has
					// downloaded the whole media, whereas a real renderer streams and plays as
					// data arrives.
					mPool.execute(() -> fetch(uri, play));
				}
				return "";
			case "Pause":
				if (!mState.equals("PLAYING"))
					throw new Fault(701, "Transition not available");
				mPositionMs = position();
				mState = "PAUSED_PLAYBACK";
				System.out.println("dlna: pause");
				return "";
			case "Stop":
				if (mUri == null)
					throw new Fault(701, "Transition not available");
				mPlayCount++;
				mState = "STOPPED";
				mPositionMs = 0;
				System.out.println("dlna: stop");
				return "";
			case "Seek": {
				String unit = arg(body, "Unit");
				int target = seconds(arg(body, "Target"));
				if (mUri == null)
					throw new Fault(701, "Transition not available");
				if (!"REL_TIME".equals(unit) && !"ABS_TIME".equals(unit))
					throw new Fault(710, "Seek mode not supported");
				if (target < 0 || (mDuration > 0 && target > mDuration))
					throw new Fault(711, "Illegal seek target");
				mPositionMs = target * 1000L;
				mStartedAt = System.currentTimeMillis();
				System.out.println("dlna: seek " + time(target));
				return "";
			}
			case "GetPositionInfo": {
				String pos = time((int) (position() / 1000));
				return "<Track>" + (mUri == null ? 0 : 1) + "</Track><TrackDuration>" + time(mDuration) + "</TrackDuration>"
						+ "<TrackMetaData>" + escape(mMetaData == null ? "" : mMetaData) + "</TrackMetaData><TrackURI>"
						+ escape(mUri == null ? "" : mUri) + "</TrackURI><RelTime>" + pos + "</RelTime><AbsTime>" + pos
						+ "</AbsTime><RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>";
			}
			case "GetTransportInfo":
				return "<CurrentTransportState>" + mState + "</CurrentTransportState><CurrentTransportStatus>" + mStatus
						+ "</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
			default:
				throw new Fault(401, "Invalid Action");
		}
	}

	private synchronized String rendering(String action, String body) throws Fault {
		// ListPresets and SelectPreset are required actions of RenderingControl:1, but here they
		// fall to the default and get error 401.
		switch (action) {
			case "GetVolume":
				return "<CurrentVolume>" + mVolume + "</CurrentVolume>";
			case "SetVolume": {
				int volume;
				try {
					volume = Integer.parseInt(arg(body, "DesiredVolume"));
				} catch (NumberFormatException e) {
					throw new Fault(402, "Invalid Args");
				}
				if (volume < 0 || volume > 100)
					throw new Fault(402, "Invalid Args");
				mVolume = volume;
				System.out.println("dlna: volume " + volume);
				return "";
			}
			case "GetMute":
				return "<CurrentMute>" + (mMute ? 1 : 0) + "</CurrentMute>";
			case "SetMute": {
				String mute = arg(body, "DesiredMute");
				mMute = "1".equals(mute) || "true".equalsIgnoreCase(mute);
				System.out.println("dlna: mute " + (mMute ? 1 : 0));
				return "";
			}
			default:
				throw new Fault(401, "Invalid Action");
		}
	}

	// Downloads the media for one play; the play starts once all of it has arrived.
	private void fetch(String uri, int play) {
		long count = 0;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			if (c.getResponseCode() != 200)
				throw new IOException("HTTP " + c.getResponseCode());
			try (InputStream in = c.getInputStream()) {
				byte[] buf = new byte[65536];
				int n;
				while ((n = in.read(buf)) > 0)
					count += n;
			}
		} catch (IOException e) {
			synchronized (this) {
				if (play == mPlayCount) {
					mState = "STOPPED";
					mStatus = "ERROR_OCCURRED";
					System.out.println("dlna: error " + uri + " " + e);
				}
			}
			return;
		}
		synchronized (this) {
			if (play == mPlayCount && mState.equals("TRANSITIONING")) {
				mBytes = count;
				mState = "PLAYING";
				mStartedAt = System.currentTimeMillis();
				System.out.println("dlna: play " + uri + " " + count + " bytes");
			}
		}
	}

	// The position runs while playing and the play ends at the duration.
	private long position() {
		return mState.equals("PLAYING") ? mPositionMs + System.currentTimeMillis() - mStartedAt : mPositionMs;
	}

	private void update() {
		if (mState.equals("PLAYING") && mDuration > 0 && position() >= mDuration * 1000L) {
			mState = "STOPPED";
			mPositionMs = 0;
			System.out.println("dlna: end");
		}
	}

	private static String arg(String xml, String name) {
		Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
		if (!m.find())
			return null;
		return m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String time(int s) {
		return String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}

	// H:MM:SS[.fff] to seconds, -1 if it is not a time.
	static int seconds(String t) {
		String[] p = (t == null) ? new String[0] : t.split(":");
		try {
			return p.length == 3 ? Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + (int) Double.parseDouble(p[2]) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] b = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}
}
