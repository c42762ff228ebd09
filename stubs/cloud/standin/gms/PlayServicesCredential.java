// Stand-in for Google Play services' token service behind GoogleAccountCredential.getToken: the token comes from the cloud stand-in server.
package standin.gms;

import android.content.Context;
import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.telverel.cloud.CloudHosts;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;

/**
 * The real GoogleAccountCredential, whose getToken asks Play services (GoogleAuthUtil) for the
 * selected account's token; without Play services installed (and signed by Google) that fails.
 * Here the token for the selected account and scope comes from POST /token on the server that the
 * cloud.url setting names (standin.cloud.CloudServer). Everything else, the account lookup and the
 * Authorization header on each request, is the real class's.
 */
public class PlayServicesCredential extends GoogleAccountCredential {

	public PlayServicesCredential(Context context, Collection<String> scopes) {
		super(context, "oauth2:" + TextUtils.join(" ", scopes));
	}

	@Override
	public String getToken() throws IOException {
		String account = getSelectedAccountName();
		HttpURLConnection connection = (HttpURLConnection) new URL(CloudHosts.url("https://oauth2.googleapis.com/token")).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		try (OutputStream os = connection.getOutputStream()) {
			os.write(("account=" + URLEncoder.encode(account == null ? "" : account, "UTF-8")
					+ "&scope=" + URLEncoder.encode(getScope(), "UTF-8")).getBytes("UTF-8"));
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("PlayServicesCredential::getToken account " + account + ": HTTP " + connection.getResponseCode());
		}
		try (InputStream is = connection.getInputStream()) {
			return new JSONObject(new String(is.readAllBytes(), "UTF-8")).getString("access_token");
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
