package com.telverel.util;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * JSON-over-HTTP client of the licence key server, the successor of the socket client KeyClient.
 * Each call posts one JSON object ("sn", "did", "pid", "vid") to a path of the server and returns
 * the server's JSON reply, which carries "code" (RegistrationManagerV2.Error) and, for
 * getRegInfo, "data". A reply without "code" gets the HTTP status as its code; a server that
 * can't be reached or answers no JSON gives {"code":502} (NETWORK_ERROR).
 *
 * The server is KEY_SERVER_URL:KEY_SERVER_PORT unless the system property keyserver.url names
 * another one (for example http://127.0.0.1:8123), or setKeyServerURL is called.
 */
public class KeyClientV2 {
	private static final String KEY_SERVER_URL = "https://reg.keyserver.example";
	private static final int KEY_SERVER_PORT = 443;
	public static final String PROPERTY_KEY_SERVER_URL = "keyserver.url";
	private static final int TIMEOUT_MS = 10000;
	private static final String LogTag = "AWSENDER_SDK";

	private static KeyClientV2 sKeyClientV2;
	private String mServerURL;
	private int mServerPort;
	private int mPid = 0;
	private int mVid = 0;

	public static synchronized KeyClientV2 getInstance(Context context) {
		if (sKeyClientV2 == null) {
			sKeyClientV2 = new KeyClientV2();
		}
		return sKeyClientV2;
	}

	private KeyClientV2() {
		String url = System.getProperty(PROPERTY_KEY_SERVER_URL);
		if (url != null && !url.isEmpty()) {
			URI uri = URI.create(url);
			int port = uri.getPort() > 0 ? uri.getPort() : "http".equals(uri.getScheme()) ? 80 : 443;
			setKeyServerURL(uri.getScheme() + "://" + uri.getHost(), port);
		} else {
			setKeyServerURL(KEY_SERVER_URL, KEY_SERVER_PORT);
		}
	}

	/** url is scheme and host, e.g. "https://host"; a bare host gets "https://". */
	public synchronized void setKeyServerURL(String url, int port) {
		mServerURL = url.contains("://") ? url : "https://" + url;
		mServerPort = port;
	}

	public synchronized void setPidVid(int pid, int vid) {
		mPid = pid;
		mVid = vid;
	}

	public JSONObject register(String deviceId, String serial) {
		return post("/register", serial, deviceId);
	}

	public JSONObject deRegister(String deviceId, String serial) {
		return post("/deregister", serial, deviceId);
	}

	public JSONObject getRegInfo(String serial, String deviceId) {
		return post("/reginfo", serial, deviceId);
	}

	private JSONObject post(String path, String serial, String deviceId) {
		HttpURLConnection conn = null;
		try {
			JSONObject request = new JSONObject();
			request.put("sn", serial);
			request.put("did", deviceId);
			synchronized (this) {
				request.put("pid", mPid);
				request.put("vid", mVid);
				conn = (HttpURLConnection) new URL(mServerURL + ":" + mServerPort + path).openConnection();
			}
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStream os = conn.getOutputStream();
			os.write(request.toString().getBytes("UTF-8"));
			os.close();

			int status = conn.getResponseCode();
			InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (is != null) {
				byte[] buf = new byte[4096];
				for (int n; (n = is.read(buf)) > 0; )
					body.write(buf, 0, n);
				is.close();
			}
			String text = body.toString("UTF-8").trim();
			JSONObject reply = text.isEmpty() ? new JSONObject() : new JSONObject(text);
			if (!reply.has("code"))
				reply.put("code", status);
			Log.i(LogTag, "KeyClientV2::post " + path + " code=" + reply.get("code"));
			return reply;
		} catch (Exception e) {
			Log.w(LogTag, "KeyClientV2::post " + path + " " + e);
			JSONObject reply = new JSONObject();
			try {
				reply.put("code", RegistrationManagerV2.Error.NETWORK_ERROR.getCode());
			} catch (Exception ignored) {
			}
			return reply;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
