package com.telverel.cloud;

import android.content.Context;

import com.dropbox.core.DbxHost;
import com.dropbox.core.http.OkHttp3Requestor;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.IOException;
import java.net.URI;
import java.util.Collection;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.gms.PlayServicesCredential;

/**
 * Where the cloud clients send their requests. The system property cloud.url (for example
 * "http://127.0.0.1:8123") points Dropbox, Google Drive and OneDrive, and their sign-in, at one
 * server on this machine. Without it every client keeps its real hosts.
 */
public class CloudHosts {
    public static final String PROPERTY = "cloud.url";

    /**
     * The property's URL without a trailing '/', or null when it is not set.
     */
    private static String base() {
        String base = System.getProperty(PROPERTY);
        return (base == null || base.isEmpty()) ? null : base.replaceAll("/+$", "");
    }

    /**
     * realUrl, or with the property set the same path and query on the property's scheme and host:
     * "https://graph.microsoft.com/v1.0/me" becomes "http://127.0.0.1:8123/v1.0/me".
     */
    public static String url(String realUrl) {
        String base = base();
        if (base == null) {
            return realUrl;
        }
        int path = realUrl.indexOf('/', realUrl.indexOf("://") + 3);
        return base + ((path < 0) ? "" : realUrl.substring(path));
    }

    /**
     * Dropbox's api, content, web and notify hosts: all the property's host, or the real ones. The
     * SDK takes a host name only (no port) and always builds https:// URLs on it.
     */
    public static DbxHost dropboxHost() {
        String base = base();
        if (base == null) {
            return DbxHost.DEFAULT;
        }
        String host = URI.create(base).getHost();
        return new DbxHost(host, host, host, host);
    }

    /**
     * The Dropbox SDK's client. With the property set, each request leaves on the property's
     * scheme and port, since the SDK's own URLs are https:// on the default port.
     */
    public static OkHttpClient dropboxHttpClient() {
        OkHttpClient client = OkHttp3Requestor.defaultOkHttpClient();
        if (base() == null) {
            return client;
        }
        final HttpUrl standIn = HttpUrl.get(base());
        return client.newBuilder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl url = request.url().newBuilder().scheme(standIn.scheme()).port(standIn.port()).build();
                return chain.proceed(request.newBuilder().url(url).build());
            }
        }).build();
    }

    /**
     * The Google account credential. Its token comes from Play services, which cannot run here, so
     * with the property set a stand-in takes the token from the property's server instead.
     */
    public static GoogleAccountCredential googleCredential(Context context, Collection<String> scopes) {
        if (base() == null) {
            return GoogleAccountCredential.usingOAuth2(context, scopes);
        }
        return new PlayServicesCredential(context, scopes);
    }
}
