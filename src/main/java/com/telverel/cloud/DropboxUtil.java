/*
 * Keeps one shared Dropbox session for the app. The shared instance reads credentials from the
 * default SharedPreferences and turns an older key/secret pair into an OAuth2 token. It then
 * builds the DbxClientV2 that getFile and logOut use. Login runs through startAuth, which opens
 * the Dropbox OAuth2 flow, and then CheckAuth, which saves the returned token and creates the
 * client. A boolean link flag in the same preferences is written by setLoggedIn and read by the
 * constructor to decide whether to load saved credentials. releaseUtil drops the instance so the
 * next getInstance call rebuilds it.
 */
package com.telverel.cloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;
import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxOAuth1AccessToken;
import com.dropbox.core.DbxOAuth1Upgrader;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class DropboxUtil {
    //Login
    private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    /**
     * Preference keys for the older key/secret credentials; loadAuth migrates them and then
     * removes both entries.
     */
    private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    /**
     * Stays null until CreateDbxClient runs; startAuth, CheckAuth and releaseUtil set it back to
     * null.
     */
    private DbxClientV2 mDbxClient = null;
    private Context mContext = null;
    /**
     * Set by the constructor itself, so getInstance hands back this same object until releaseUtil
     * clears it.
     */
    private static DropboxUtil mDropboxUtil;

    //SharedPreferences
    public SharedPreferences mSettings = null;
    private boolean mLoggedIn;
    /**
     * mSettings is always null at construction, so the constructor always replaces this default
     * with a string resource before any read or write.
     */
    private String mPreLinkStatusName = "DROPBOX_LOGGED";

    private MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
    public final static String MIME_IMAGE_JPEG = "image/jpeg";
    public final static String MIME_IMAGE_PNG = "image/png";
    public final static String MIME_TEXT_PLAIN = "text/plain";
    public final static String MIME_APPLICATION_PDF = "application/pdf";
    public final static String MIME_APPLICATION_VND_MS_EXCEL = "application/vnd.ms-excel";
    public final static String MIME_APPLICATION_VND_MS_EXCELX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public final static String MIME_APPLICATION_VND_MS_POWERPOINT = "application/vnd.ms-powerpoint";
    public final static String MIME_APPLICATION_VND_MS_POWERPOINTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    public final static String MIME_APPLICATION_VND_MS_DOCUMENT = "application/msword";
    public final static String MIME_APPLICATION_VND_MS_DOCUMENTX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

    /**
     * getMimeType returns only these types; any other type the platform maps from an extension
     * yields null.
     */
    public final static String[] MIME_LIST = new String[]
            {
                    MIME_IMAGE_JPEG,
                    MIME_IMAGE_PNG,
                    MIME_TEXT_PLAIN,
                    MIME_APPLICATION_PDF,
                    MIME_APPLICATION_VND_MS_EXCEL,
                    MIME_APPLICATION_VND_MS_EXCELX,
                    MIME_APPLICATION_VND_MS_POWERPOINT,
                    MIME_APPLICATION_VND_MS_POWERPOINTX,
                    MIME_APPLICATION_VND_MS_DOCUMENT,
                    MIME_APPLICATION_VND_MS_DOCUMENTX,
            };

    private String TAG = "AWSENDER";

    /**
     * Settings and the flag key must be loaded first because isDropBoxUserLinkOK reads them; saved
     * credentials are loaded only when the flag is true.
     */
    private DropboxUtil(Context context) {
        mContext = context;

        if (mSettings == null) {
            mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
            mPreLinkStatusName = mContext.getString(R.string.PREF_IDX_DROPBOX_LINK_STATUS);
        }
        if (isDropBoxUserLinkOK(mContext)) {
            loadAuth();
        }
        mDropboxUtil = this;
    }

    // Migrates stored OAuth1 credentials to an OAuth2 token, then creates the client
    private void loadAuth() {
        String key = mSettings.getString(ACCESS_KEY_NAME, null);
        String secret = mSettings.getString(ACCESS_SECRET_NAME, null);
        String token = mSettings.getString(ACCESS_TOKEN, null);

        // Migration runs only when an old key and secret exist and no OAuth2 token is saved yet;
        // both old entries are removed afterwards whether or not it succeeded.
        if (key != null && secret != null && null == token) {
            if (!key.isEmpty() && !secret.isEmpty()) {
                if (key.equals("oauth2:")) {
                    //Stored secret is already an OAuth2 token
                    Log.d(TAG, "DropboxUtil::loadAuth change v1 auth to v2");
                    mSettings.edit().putString(ACCESS_TOKEN, secret).apply();
                    token = secret;
                }
                else
                {
                    // Otherwise the pair serves both as app info and as the OAuth1 token to ask
                    // Dropbox for an OAuth2 token; on success the OAuth1 token is disabled and the
                    // new one saved.
                    try {
                        DbxRequestConfig requestConfig = new DbxRequestConfig(mContext.getString(R.string.app_name));
                        DbxAppInfo  appInfo = new DbxAppInfo(key,secret);
                        DbxOAuth1Upgrader upgrader = new DbxOAuth1Upgrader(requestConfig,appInfo);
                        DbxOAuth1AccessToken oauth1Token  = new DbxOAuth1AccessToken(key,secret);
                        String oauth2Token = upgrader.createOAuth2AccessToken(oauth1Token);
                        // A null or empty result counts as failure and clears the link flag, so
                        // token stays null and no client is built below.
                        if (oauth2Token == null || oauth2Token.isEmpty()) {
                            Log.d(TAG, "DropboxUtil::loadAuth OAuthV1 change to v2 failed");
                            setLoggedIn(false);
                        } else {
                            Log.d(TAG, "DropboxUtil::loadAuth OAuthV1 change to v2 success");
                            token = oauth2Token;
                            upgrader.disableOAuth1AccessToken(oauth1Token);
                            mSettings.edit().putString(ACCESS_TOKEN, oauth2Token).apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        setLoggedIn(false);
                    }
                }
                mSettings.edit().remove(ACCESS_KEY_NAME).apply();
                mSettings.edit().remove(ACCESS_SECRET_NAME).apply();
            }

        }
        // With no usable token the link flag is cleared, so the next construction skips loadAuth.
        if (token != null && !token.isEmpty()) {
            CreateDbxClient(token);
        } else {
            setLoggedIn(false);
        }
    }

    //check if auth token is available
    public void CheckAuth() {
        // Clearing the client first makes CreateDbxClient build a new one from the current token.
        mDbxClient = null;
        String oauth2_token = mSettings.getString(ACCESS_TOKEN, null);
        if (oauth2_token == null) {
            // With no saved token, the token returned by the Dropbox OAuth2 activity is saved if
            // there is one; if there is none the client stays null.
            oauth2_token = Auth.getOAuth2Token();
            if (oauth2_token != null) {
                mSettings.edit().putString(ACCESS_TOKEN, oauth2_token).apply();
                CreateDbxClient(oauth2_token);
            }
        }
        else
        {
            CreateDbxClient(oauth2_token);
        }



    }

    /**
     * Builds a client only when none exists, so a later call with a different token keeps the old
     * client until something resets the field.
     */
    private void CreateDbxClient(String oauth2_token) {
        if (mDbxClient == null) {
            DbxRequestConfig config = DbxRequestConfig.newBuilder(mContext.getString(R.string.app_name))
                    .withHttpRequestor(new OkHttp3Requestor(CloudHosts.dropboxHttpClient()))
                    .build();

            mDbxClient = new DbxClientV2(config, oauth2_token, CloudHosts.dropboxHost());
        }
    }

    //Start Auth
    public void startAuth() {
        // The old client is dropped here; after the user returns from the Dropbox login, CheckAuth
        // picks up the new token.
        mDbxClient = null;
        Auth.startOAuth2Authentication(mContext, mContext.getString(R.string.PREF_CLOUD_DROPBOX_KEY), null, null, null, CloudHosts.dropboxHost().getWeb());
    }

    /**
     * An existing instance keeps its first context; the context passed in is used only when no
     * instance exists.
     */
    public static DropboxUtil getInstance(Context context) {

        if (mDropboxUtil == null) {
            return new DropboxUtil(context);
        } else {
            return mDropboxUtil;
        }
    }

    /**
     * Casts mContext to MainActivity and posts the dialog to its UI thread, so callers on worker
     * threads can use it; the exit button only closes the dialog.
     */
    public void ShowMessage(final String msg) {

        ((MainActivity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.STR_IDX_ERROR))
                        .setMessage(msg)
                        .setNegativeButton(mContext.getString(R.string.STR_IDX_EXIT), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Maps the text after the last dot to a MIME type. For example, "report.PDF" gives extension
     * "pdf" and returns "application/pdf", while an extension the platform maps to a type outside
     * MIME_LIST returns null.
     */
    public String getMimeType(String downloadURL) {

        String mime = null;

        if (downloadURL != null && !downloadURL.isEmpty()) {
            int dot = downloadURL.lastIndexOf(".");
            // dot > 0 rejects a name with no dot and a name whose only dot is the first character,
            // such as ".pdf".
            if (dot > 0) {
                String extension = downloadURL.substring(dot + 1).toLowerCase();
                mime = mimeMap.getMimeTypeFromExtension(extension);
                if (mime != null && !mime.isEmpty()) {
                    try {
                        for (int i = 0; i < MIME_LIST.length; i++) {
                            if (mime.equalsIgnoreCase(MIME_LIST[i])) {
                                return MIME_LIST[i];
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    return null;
                }
            } else {

                return null;
            }
        } else {
            return null;
        }
        return null;
    }

    //Get File
    public boolean getFile(String path, OutputStream outputStream) {
        // Writes the file at the Dropbox path into the caller's stream and returns true only when
        // the download completes; any failure is printed and gives false, and the stream is left
        // open.
        boolean is_success = false;
        try {
            DbxDownloader<FileMetadata> downloader = mDbxClient.files().download(path);
            downloader.download(outputStream);
            is_success = true;
        } catch (DbxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is_success;
    }

    public void setLoggedIn(boolean loggedIn) {
        mLoggedIn = loggedIn;
        // Both branches store the same value; commit writes synchronously, so the flag is saved
        // before the call returns.
        if (loggedIn) {
            SharedPreferences.Editor edit = mSettings.edit();
            edit.putBoolean(mPreLinkStatusName, mLoggedIn);
            edit.commit();

        } else {
            SharedPreferences.Editor edit = mSettings.edit();
            edit.putBoolean(mPreLinkStatusName, mLoggedIn);
            edit.commit();
        }
    }


    public boolean isDropBoxUserLinkOK(Context context) {
        // Reads the flag through getAll and parses its string form, so a missing entry gives false
        // and a stored true gives true.
        Map<String, ?> temp_map = mSettings.getAll();
        Object temp_sts = temp_map.get(mPreLinkStatusName);
        return temp_sts != null ? Boolean.valueOf(temp_sts.toString()) : false;
    }

    public void logOut(Context context) {

        // Revokes the token on the server before clearing it locally; any error from revocation is
        // printed, and the keys and link flag are still cleared.
        try {
            String oauth2_token = mSettings.getString(ACCESS_TOKEN, null);
            if (oauth2_token != null)
                mDbxClient.auth().tokenRevoke();
        } catch (Exception e) {
            e.printStackTrace();
        }
        clearKeys(context);
        setLoggedIn(false);
    }

    public void clearKeys(Context context) {
        // Removes the old and new credentials in one commit; the link flag is left to setLoggedIn.
        SharedPreferences.Editor edit = mSettings.edit();
        edit.remove(ACCESS_KEY_NAME);
        edit.remove(ACCESS_SECRET_NAME);
        edit.remove(ACCESS_TOKEN);
        edit.commit();
    }


    public DbxClientV2 getClient() {
        return mDbxClient;
    }

    public void releaseUtil() {
        // Drops the shared instance and its client; the next getInstance builds a new one,
        // reloading credentials if the link flag is still set.
        mContext = null;
        mDropboxUtil = null;
        mDbxClient = null;
    }

}
