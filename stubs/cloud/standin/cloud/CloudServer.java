// Stand-in for the Dropbox, Google Drive and OneDrive (Microsoft Graph) servers and their sign-in pages, over one folder of files.
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens on 127.0.0.1 and serves the files under one folder as the drive of each of the three
 * services, in the JSON their client libraries read, with the files' own bytes. Sign-in hands out
 * tokens, and every API call must carry one of the service's tokens (401 otherwise); a revoked
 * Dropbox token stops working. An item id is the URL-safe Base64 of its path below the folder
 * ("root" for the folder). A file named NAME.gdoc, NAME.gsheet or NAME.gslides is a Google Docs,
 * Sheets or Slides file "NAME" to Google Drive, held in its exported form (docx, xlsx, pptx).
 * Prints one line per request.
 *
 * Dropbox:  GET /1/connect (the sign-in page: redirects to db-KEY://1/connect with a token),
 *           POST /2/files/list_folder, /2/files/list_folder/continue, /2/files/download, /2/auth/token/revoke.
 * Google:   POST /token (account, scope: the token Play services would give the app),
 *           GET /drive/v2/files?q='ID' in parents, /drive/v2/files/ID?alt=media, /drive/v2/files/ID/export?mimeType=T.
 * OneDrive: GET /common/oauth2/v2.0/authorize (redirects to redirect_uri/?code=C&state=S), POST /common/oauth2/v2.0/token,
 *           GET /v1.0/me/drive/root/children, /v1.0/me/drive/items/ID/children, /v1.0/me/drive/root:/PATH:/children,
 *           /v1.0/me/drive/items/ID/content (bearer token, or tempauth= as in the download URLs of a listing).
 *
 * Run: java standin.cloud.CloudServer FOLDER [port] (none or 0 = a free port, printed at start), then start
 * the app with -Dcloud.url=http://127.0.0.1:PORT. In-process: new CloudServer(folder, 0), start(), getPort(), stop().
 */
public class CloudServer {
	private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
	private static final String[][] TYPES = {
			{ "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" }, { "txt", "text/plain" },
			{ "pdf", "application/pdf" }, { "doc", "application/msword" }, { "xls", "application/vnd.ms-excel" },
			{ "ppt", "application/vnd.ms-powerpoint" },
			{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
			{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
			{ "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" } };
	/** Google's own document types: extension here, Drive type, the type it is exported as. */
	private static final String[][] GOOGLE_TYPES = {
			{ "gdoc", "application/vnd.google-apps.document", TYPES[8][1] },
			{ "gsheet", "application/vnd.google-apps.spreadsheet", TYPES[9][1] },
			{ "gslides", "application/vnd.google-apps.presentation", TYPES[10][1] } };

	private final File mRoot;
	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	/** Access token -> service ("dropbox", "google", "onedrive"). */
	private final Map<String, String> mTokens = new ConcurrentHashMap<>();
	/** OneDrive authorization code -> the client_id it was issued to; a code is used once. */
	private final Map<String, String> mCodes = new ConcurrentHashMap<>();
	private final Map<String, Boolean> mRefreshTokens = new ConcurrentHashMap<>();

	public CloudServer(File folder, int port) throws IOException {
		mRoot = folder.getCanonicalFile();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		try {
			if (path.equals("/1/connect")) {
				dropboxSignIn(ex, query);
			} else if (path.startsWith("/2/")) {
				dropbox(ex, path.substring(3), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			} else if (path.equals("/token")) {
				googleToken(ex, form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			} else if (path.startsWith("/drive/v2/files")) {
				google(ex, path.substring("/drive/v2/files".length()), query);
			} else if (path.startsWith("/common/oauth2/v2.0/")) {
				oneDriveSignIn(ex, path.substring("/common/oauth2/v2.0/".length()), query);
			} else if (path.startsWith("/v1.0/me/drive/")) {
				graph(ex, path.substring("/v1.0/me/drive/".length()), query);
			} else {
				reply(ex, 404, "text/plain", "no such endpoint", "");
			}
		} catch (RuntimeException e) {
			reply(ex, 500, "text/plain", e.toString(), e.toString());
		}
	}

	// ---------------------------------------------------------------- Dropbox

	private void dropboxSignIn(HttpExchange ex, Map<String, String> q) throws IOException {
		String key = q.get("k"), state = q.get("state");
		if (key == null || state == null) {
			reply(ex, 400, "text/plain", "k and state are required", "");
			return;
		}
		String token = issue("dropbox");
		ex.getResponseHeaders().set("Location", "db-" + key + "://1/connect?oauth_token=oauth2:&oauth_token_secret="
				+ enc(token) + "&uid=" + Math.abs(mRoot.hashCode()) + "&state=" + enc(state));
		reply(ex, 302, "text/plain", "", "app " + key + " signed in, token " + token);
	}

	private void dropbox(HttpExchange ex, String route, String body) throws IOException {
		if (!authorized(ex, "dropbox", null)) {
			reply(ex, 401, "application/json", "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}", "no valid token");
			return;
		}
		switch (route) {
			case "auth/token/revoke":
				mTokens.remove(bearer(ex));
				reply(ex, 200, "application/json", "null", "token " + bearer(ex) + " revoked");
				return;
			case "files/list_folder":
			case "files/list_folder/continue": {
				String rel, limit;
				int from = 0;
				if (route.endsWith("continue")) {
					String[] cursor = String.valueOf(jsonValue(body, "cursor")).split(":", -1);
					rel = cursor.length == 3 ? relOf(cursor[0]) : null;
					from = rel == null ? 0 : Integer.parseInt(cursor[1]);
					limit = rel == null ? null : cursor[2];
				} else {
					rel = relOf(jsonValue(body, "path"));
					limit = jsonValue(body, "limit");
				}
				File dir = file(rel);
				if (dir == null || !dir.isDirectory()) {
					dropboxError(ex, dir == null ? "not_found" : "not_folder", rel);
					return;
				}
				File[] children = children(dir);
				int to = limit == null || limit.isEmpty() ? children.length : Math.min(children.length, from + Integer.parseInt(limit));
				StringBuilder json = new StringBuilder("{\"entries\":[");
				for (int i = from; i < to; i++) {
					json.append(i > from ? "," : "").append(dropboxMetadata(children[i]));
				}
				json.append("],\"cursor\":").append(q(idOf(rel) + ":" + to + ":" + (limit == null ? "" : limit)))
						.append(",\"has_more\":").append(to < children.length).append('}');
				reply(ex, 200, "application/json", json.toString(), "/" + rel + " entries " + from + ".." + to + " of " + children.length);
				return;
			}
			case "files/download": {
				String rel = relOf(jsonValue(String.valueOf(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")), "path"));
				File f = file(rel);
				if (f == null || !f.isFile()) {
					dropboxError(ex, f == null ? "not_found" : "not_file", rel);
					return;
				}
				ex.getResponseHeaders().set("Dropbox-API-Result", dropboxMetadata(f));
				reply(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()), "/" + rel + " " + f.length() + " bytes");
				return;
			}
			default:
				reply(ex, 400, "text/plain", "Unknown API function: " + route, "");
		}
	}

	private String dropboxMetadata(File f) {
		String path = "/" + rel(f);
		StringBuilder json = new StringBuilder("{\".tag\":").append(q(f.isDirectory() ? "folder" : "file"))
				.append(",\"name\":").append(q(f.getName())).append(",\"id\":").append(q("id:" + idOf(rel(f))))
				.append(",\"path_lower\":").append(q(path.toLowerCase())).append(",\"path_display\":").append(q(path));
		if (f.isFile()) {
			String time = q(time(f));
			json.append(",\"client_modified\":").append(time).append(",\"server_modified\":").append(time)
					.append(",\"rev\":").append(q(String.format("%016x", f.lastModified()))).append(",\"size\":").append(f.length())
					.append(",\"is_downloadable\":true");
		}
		return json.append('}').toString();
	}

	private void dropboxError(HttpExchange ex, String why, String rel) throws IOException {
		reply(ex, 409, "application/json", "{\"error_summary\":\"path/" + why + "/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":"
				+ q(why) + "}}}", "/" + rel + " " + why);
	}

	// ---------------------------------------------------------------- Google Drive

	private void googleToken(HttpExchange ex, Map<String, String> form) throws IOException {
		String account = form.get("account");
		if (account == null || account.isEmpty()) {
			reply(ex, 400, "application/json", "{\"error\":\"invalid_request\",\"error_description\":\"no account\"}", "no account");
			return;
		}
		String token = issue("google");
		reply(ex, 200, "application/json", "{\"access_token\":" + q(token) + ",\"token_type\":\"Bearer\",\"expires_in\":3600}",
				account + " " + form.get("scope") + " -> " + token);
	}

	private void google(HttpExchange ex, String rest, Map<String, String> q) throws IOException {
		if (!authorized(ex, "google", null)) {
			googleError(ex, 401, "Invalid Credentials");
			return;
		}
		if (rest.isEmpty()) {
			String query = String.valueOf(q.get("q"));
			int start = query.indexOf('\''), end = query.indexOf('\'', start + 1);
			String parent = start >= 0 && end > start && query.startsWith("in parents", end + 2) ? query.substring(start + 1, end) : null;
			File dir = parent == null ? null : file(relOf(parent));
			if (dir == null || !dir.isDirectory()) {
				googleError(ex, parent == null ? 400 : 404, parent == null ? "Invalid query" : "File not found: " + parent);
				return;
			}
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/drive/v2/files/";
			StringBuilder json = new StringBuilder("{\"kind\":\"drive#fileList\",\"items\":[");
			File[] children = children(dir);
			for (int i = 0; i < children.length; i++) {
				File f = children[i];
				String id = idOf(rel(f)), mime = f.isDirectory() ? FOLDER_MIME : mime(f.getName());
				String[] google = googleType(f);
				json.append(i > 0 ? "," : "").append("{\"kind\":\"drive#file\",\"id\":").append(q(id))
						.append(",\"title\":").append(q(google == null ? f.getName() : f.getName().substring(0, f.getName().lastIndexOf('.'))))
						.append(",\"mimeType\":").append(q(google == null ? mime : google[1]))
						.append(",\"parents\":[{\"kind\":\"drive#parentReference\",\"id\":").append(q(parent))
						.append(",\"isRoot\":").append(dir.equals(mRoot)).append("}],\"labels\":{\"trashed\":false}");
				if (google != null) {
					json.append(",\"exportLinks\":{").append(q(google[2])).append(':').append(q(base + id + "/export?mimeType=" + enc(google[2]))).append('}');
				} else if (f.isFile()) {
					json.append(",\"fileSize\":").append(q(String.valueOf(f.length()))).append(",\"downloadUrl\":").append(q(base + id + "?alt=media"));
				}
				json.append('}');
			}
			reply(ex, 200, "application/json", json.append("]}").toString(), "list '" + parent + "' (/" + rel(dir) + ") " + children.length + " items");
			return;
		}
		boolean export = rest.endsWith("/export");
		String id = rest.substring(1, export ? rest.length() - "/export".length() : rest.length());
		File f = file(relOf(id));
		if (f == null || !f.isFile()) {
			googleError(ex, 404, "File not found: " + id);
		} else if (export ? googleType(f) == null || !googleType(f)[2].equals(q.get("mimeType")) : !"media".equals(q.get("alt"))) {
			googleError(ex, 400, export ? "Export only supports Docs Editors files, to their export types." : "Only alt=media is served.");
		} else {
			reply(ex, 200, export ? googleType(f)[2] : mime(f.getName()), Files.readAllBytes(f.toPath()),
					(export ? "export " : "get ") + "/" + rel(f) + " " + f.length() + " bytes");
		}
	}

	private String[] googleType(File f) {
		for (String[] type : GOOGLE_TYPES) {
			if (f.isFile() && f.getName().toLowerCase().endsWith("." + type[0])) {
				return type;
			}
		}
		return null;
	}

	private void googleError(HttpExchange ex, int code, String message) throws IOException {
		reply(ex, code, "application/json", "{\"error\":{\"errors\":[{\"domain\":\"global\",\"message\":" + q(message)
				+ "}],\"code\":" + code + ",\"message\":" + q(message) + "}}", message);
	}

	// ---------------------------------------------------------------- OneDrive

	private void oneDriveSignIn(HttpExchange ex, String endpoint, Map<String, String> q) throws IOException {
		if (endpoint.equals("authorize")) {
			String redirect = q.get("redirect_uri");
			if (!"code".equals(q.get("response_type")) || redirect == null || q.get("client_id") == null) {
				reply(ex, 400, "text/plain", "response_type=code, client_id and redirect_uri are required", "");
				return;
			}
			String code = UUID.randomUUID().toString();
			mCodes.put(code, q.get("client_id"));
			ex.getResponseHeaders().set("Location", redirect + (redirect.endsWith("/") ? "" : "/") + "?code=" + code
					+ (q.containsKey("state") ? "&state=" + enc(q.get("state")) : ""));
			reply(ex, 302, "text/plain", "", "client '" + q.get("client_id") + "' signed in, code " + code);
			return;
		}
		if (!endpoint.equals("token")) {
			reply(ex, 404, "text/plain", "no such endpoint", "");
			return;
		}
		Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String grant = String.valueOf(form.get("grant_type")), refresh = form.get("refresh_token");
		boolean ok;
		if (grant.equals("authorization_code")) {
			String client = form.get("code") == null ? null : mCodes.remove(form.get("code"));
			ok = client != null && client.equals(form.get("client_id"));
			refresh = ok ? UUID.randomUUID().toString() : null;
		} else {
			ok = grant.equals("refresh_token") && refresh != null && mRefreshTokens.containsKey(refresh);
		}
		if (!ok) {
			reply(ex, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"The " + grant
					+ " grant is not valid for client '" + form.get("client_id") + "'.\"}", grant + " refused");
			return;
		}
		mRefreshTokens.put(refresh, Boolean.TRUE);
		String token = issue("onedrive");
		reply(ex, 200, "application/json", "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"scope\":\"Files.ReadWrite.All\",\"access_token\":"
				+ q(token) + ",\"refresh_token\":" + q(refresh) + "}", grant + " -> " + token);
	}

	private void graph(HttpExchange ex, String rest, Map<String, String> q) throws IOException {
		if (!authorized(ex, "onedrive", q.get("tempauth"))) {
			reply(ex, 401, "application/json", "{\"error\":{\"code\":\"InvalidAuthenticationToken\",\"message\":\"Access token is empty or not valid.\"}}", "no valid token");
			return;
		}
		String rel = null;
		boolean content = rest.startsWith("items/") && rest.endsWith("/content");
		if (rest.equals("root/children")) {
			rel = "";
		} else if (rest.startsWith("items/") && (content || rest.endsWith("/children"))) {
			rel = relOf(rest.substring("items/".length(), rest.lastIndexOf('/')));
		} else if (rest.startsWith("root:") && rest.endsWith(":/children")) {
			rel = rest.substring("root:".length(), rest.length() - ":/children".length()).replaceAll("^/+|/+$", "");
		}
		File f = file(rel);
		if (f == null || (content ? !f.isFile() : !f.isDirectory())) {
			reply(ex, 404, "application/json", "{\"error\":{\"code\":\"itemNotFound\",\"message\":\"The resource could not be found.\"}}", rest + " not found");
		} else if (content) {
			reply(ex, 200, mime(f.getName()), Files.readAllBytes(f.toPath()), "/" + rel + " " + f.length() + " bytes");
		} else {
			String token = q.containsKey("tempauth") ? q.get("tempauth") : bearer(ex);
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/v1.0/me/drive/items/";
			StringBuilder json = new StringBuilder("{\"value\":[");
			File[] children = children(f);
			for (int i = 0; i < children.length; i++) {
				File c = children[i];
				StringBuilder parentPath = new StringBuilder("/drive/root:");
				for (String segment : rel.isEmpty() ? new String[0] : rel.split("/")) {
					parentPath.append('/').append(enc(segment).replace("+", "%20"));
				}
				json.append(i > 0 ? "," : "").append("{\"id\":").append(q(idOf(rel(c)))).append(",\"name\":").append(q(c.getName()))
						.append(",\"size\":").append(size(c)).append(",\"parentReference\":{\"driveId\":\"standin\",\"id\":")
						.append(q(idOf(rel))).append(",\"path\":").append(q(parentPath.toString())).append('}');
				if (c.isDirectory()) {
					json.append(",\"folder\":{\"childCount\":").append(children(c).length).append('}');
				} else {
					json.append(",\"file\":{\"mimeType\":").append(q(mime(c.getName()))).append("},\"@microsoft.graph.downloadUrl\":")
							.append(q(base + idOf(rel(c)) + "/content?tempauth=" + enc(token)));
				}
				json.append('}');
			}
			reply(ex, 200, "application/json", json.append("]}").toString(), "/" + rel + " " + children.length + " items");
		}
	}

	// ---------------------------------------------------------------- shared

	private String issue(String service) {
		String token = service + "-" + UUID.randomUUID();
		mTokens.put(token, service);
		return token;
	}

	private static String bearer(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		return header != null && header.startsWith("Bearer ") ? header.substring("Bearer ".length()).trim() : null;
	}

	private boolean authorized(HttpExchange ex, String service, String tempAuth) {
		String token = tempAuth != null ? tempAuth : bearer(ex);
		return token != null && service.equals(mTokens.get(token));
	}

	/** The file at a path below the folder ("" for the folder), or null if there is none or it would leave the folder. */
	private File file(String rel) throws IOException {
		if (rel == null) {
			return null;
		}
		File f = new File(mRoot, rel).getCanonicalFile();
		return f.exists() && (f.equals(mRoot) || f.getPath().startsWith(mRoot.getPath() + File.separator)) ? f : null;
	}

	private String rel(File f) {
		return f.equals(mRoot) ? "" : f.getPath().substring(mRoot.getPath().length() + 1).replace(File.separatorChar, '/');
	}

	private static File[] children(File dir) {
		File[] children = dir.listFiles(f -> !f.getName().startsWith("."));
		if (children == null) {
			return new File[0];
		}
		Arrays.sort(children);
		return children;
	}

	private static long size(File f) {
		long size = f.length();
		if (f.isDirectory()) {
			size = 0;
			for (File c : children(f)) {
				size += size(c);
			}
		}
		return size;
	}

	private static String idOf(String rel) {
		return rel.isEmpty() ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
	}

	/** The path below the folder for an item id, or for a Dropbox path ("" or "/a/b"); null for an id that is none. */
	private static String relOf(String idOrPath) {
		if (idOrPath == null) {
			return null;
		}
		if (idOrPath.isEmpty() || idOrPath.startsWith("/")) {
			return idOrPath.replaceAll("^/+", "");
		}
		try {
			return idOrPath.equals("root") ? "" : new String(Base64.getUrlDecoder().decode(idOrPath), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static String mime(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		for (String[] type : TYPES) {
			if (type[0].equals(ext)) {
				return type[1];
			}
		}
		return "application/octet-stream";
	}

	private static String time(File f) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(f.lastModified()));
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				map.put(dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1)));
			}
		}
		return map;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	private static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** A JSON string in ASCII only, so that it also fits in an HTTP header. */
	private static String q(String s) {
		StringBuilder json = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				json.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				json.append(String.format("\\u%04x", (int) c));
			} else {
				json.append(c);
			}
		}
		return json.append('"').toString();
	}

	/** The value of the first "key" in a flat JSON object: a string unescaped, anything else as written; null if absent or null. */
	private static String jsonValue(String json, String key) {
		int i = json.indexOf("\"" + key + "\"");
		if (i < 0) {
			return null;
		}
		i = json.indexOf(':', i + key.length() + 2) + 1;
		while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
			i++;
		}
		if (i >= json.length() || json.charAt(i) != '"') {
			int end = i;
			while (end < json.length() && ",}] \t\r\n".indexOf(json.charAt(end)) < 0) {
				end++;
			}
			String value = json.substring(Math.min(i, end), end);
			return value.equals("null") ? null : value;
		}
		StringBuilder value = new StringBuilder();
		for (i++; i < json.length() && json.charAt(i) != '"'; i++) {
			char c = json.charAt(i);
			if (c == '\\') {
				c = json.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
					i += 4;
				} else {
					int escape = "bfnrt".indexOf(c);
					c = escape < 0 ? c : "\b\f\n\r\t".charAt(escape);
				}
			}
			value.append(c);
		}
		return value.toString();
	}

	private static void reply(HttpExchange ex, int status, String type, String body, String note) throws IOException {
		reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8), note);
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body, String note) throws IOException {
		System.out.println("cloud: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + status
				+ (note.isEmpty() ? "" : " " + note));
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java standin.cloud.CloudServer FOLDER [port]");
			System.exit(2);
		}
		CloudServer server = new CloudServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		server.start();
		System.out.println("cloud: serving " + server.mRoot + " on 127.0.0.1:" + server.getPort()
				+ " (app setting: -Dcloud.url=http://127.0.0.1:" + server.getPort() + ")");
	}
}
