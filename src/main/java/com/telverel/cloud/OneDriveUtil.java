/*
 * Connects the app to a OneDrive account through an OAuth sign-in page in a WebView, lists folder
 * contents through Microsoft Graph, and downloads chosen files into a local folder.
 * initOneDriveWebView opens the authorize page. OneDriveWebViewClient catches the redirect to
 * localhost, keeps the code and calls loginRequest. Its PostTask exchanges the code or a stored
 * refresh token for an access token, persists the refresh token and then lists the drive root.
 * GetTask fetches folder children and parses them with getFolderList, while DownloadTask saves a
 * file; both report to the static OneDriveListener. Requests sent before PostTask sets accessToken
 * carry an empty bearer token.
 */
package com.telverel.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveUtil {

    private Context mContext;
    /**
     * Static, so it is shared by every task and survives repeated getInstance calls; while it is
     * null, results from the tasks are dropped without notice.
     */
    private static OneDriveListener mOneDriveListener;
    /**
     * Assigned by the constructor, so getInstance hands back the first instance built.
     */
    private static OneDriveUtil mDriveUtil = null;

    /**
     * Replaced by each successful listing; callers receive a copy through onGetListDone rather
     * than this list.
     */
    private ArrayList<DriveFileInfo> mDriveList  = new ArrayList<DriveFileInfo>();

    /**
     * Holds the parentReference path of the last item parsed, for example "/drive/root:/Photos",
     * which is the form backToUpperListRequest accepts.
     */
    private  String parentID = "";
    /**
     * Overwritten with the driveId of each parsed item, so it ends up holding the value from the
     * last item of the latest listing.
     */
    private  String driveID  = "";
    private OkHttpClient client;
    private MediaType JSON;

    /**
     * Authorization code cut from the redirect URL; post sends it only when no refresh token is
     * stored.
     */
    private  String getToken = "";
    /**
     * Set only by a successful PostTask; GetTask and DownloadTask send it as the bearer token.
     */
    private  String accessToken = "";
    /**
     * Mirrors the value persisted under mOneDriveToken; post reloads it from preferences before
     * every token request.
     */
    private  String refreshToken = "";


    private SharedPreferences mSettings;
    /**
     * Preference keys come from string resources, so the stored login flag and token stay tied to
     * those resource values.
     */
    private String mLogginStatus;
    private String mOneDriveToken;

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SCREATE = "YOUR_CLIENT_SECRET";

    /**
     * The redirect_uri here must match the one post sends and the prefix that onPageFinished
     * checks, or the code is never caught or exchanged.
     */
    private static final String AUTH_LOGIN_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize?client_id="+CLIENT_ID+"&response_type=code&redirect_uri=http://localhost&scope=offline_access%20user.read%20mail.read%20Files.ReadWrite.All%20Sites.ReadWrite.All&state=12345";
    private static final String LOGIN_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/token";
    private static final String GRANT_TYPE_AUTHORIZATION = "authorization_code";
    private static final String GRANT_TYPE_REFRESH_TOKEN = "refresh_token";

    private OneDriveUtil(Context con)
    {
        mContext = con;
        mDriveUtil = this;// for static function

        mLogginStatus = con.getString(R.string.PREF_IDX_ONE_DRIVE_LINK_STATUS);
        mOneDriveToken = con.getString(R.string.PREF_IDX_ONE_DRIVE_TOKEN);
        mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
        client = new OkHttpClient();
        JSON = MediaType.parse("application/json; charset=utf-8");
    }

    /**
     * The first call builds the instance and the constructor stores it; later calls return that
     * same instance and ignore the Context passed in.
     */
    public static OneDriveUtil getInstance(Context con) {
        if (mDriveUtil == null) {
            return new OneDriveUtil(con);
        }
        return mDriveUtil;
    }

    public void setListener(OneDriveListener pListener) {
        mOneDriveListener = pListener;
    }

    public boolean isListenerExist() {
        if (mOneDriveListener != null)
            return true;
        return false;
    }

    public String getParentID()
    {
        return parentID;
    }

    public void setParentID(String iParentID)
    {
        parentID = iParentID;
    }

    public void releaseListener() {
        mOneDriveListener = null;
    }

    /**
     * Reads the raw preference map, so the flag counts as linked whether it was stored as a
     * Boolean or as a String; "true" in any letter case gives true, while a missing key or any
     * other value gives false.
     */
    public boolean isUserLinkOK() {

        Log.d("AWSENDER","OneDriveUtil::isUserLinkOK");
        boolean result;

        Object aObj = mSettings.getAll().get(mLogginStatus);
        if (aObj == null) {
            Log.d("AWSENDER","OneDriveUtil::isUserLinkOK editor object == null");
            return false;
        }


        if (aObj != null && Boolean.valueOf(aObj.toString()) == true) {
            result = Boolean.valueOf(aObj.toString());
            Log.d("AWSENDER","OneDriveUtil::isUserLinkOK status = "+aObj.toString()+","+Boolean.valueOf(aObj.toString()));
        }
        else{
            Log.d("AWSENDER","OneDriveUtil::isUserLinkOK status = false");
            return false;
        }

        return result;
    }

    /**
     * commit writes synchronously, so isUserLinkOK sees the new value immediately afterwards.
     */
    public void setLoggedIn(boolean isLogged) {
        Log.d("AWSENDER","OneDriveUtil::setLoggedIn");

        SharedPreferences.Editor editor = mSettings.edit();
        editor.putBoolean(mLogginStatus, isLogged);
        editor.commit();
    }

    public  void setRefreshToken(String iRefreshToken)
    {
        Log.d("AWSENDER","OneDriveUtil::setRefreshToken");
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(mOneDriveToken, iRefreshToken);
        editor.commit();
    }

    /**
     * Returns null when no token was ever saved; any stored type is turned into its string form.
     */
    public  String getRefreshToken()
    {
        Log.d("AWSENDER","OneDriveUtil::getRefreshToken");

        Object aObj = mSettings.getAll().get(mOneDriveToken);
        if (aObj == null)
            return null;
        else
            return aObj.toString();
    }

    /**
     * Only the flag is cleared; the stored refresh token stays, so the next PostTask still takes
     * the refresh_token grant.
     */
    public void LogOut() {
        Log.d("AWSENDER","OneDriveUtil::LogOut");
        setLoggedIn(false);// clear the login-status
    }

    /**
     * Loads the authorize page; the client set afterwards watches every finished page for the
     * localhost redirect that carries the code.
     */
    public void initOneDriveWebView(WebView mWebView)
    {
        mWebView.clearHistory();
        mWebView.getSettings().setJavaScriptEnabled(true);


        mWebView.loadUrl(CloudHosts.url(AUTH_LOGIN_URL));
        mWebView.setWebViewClient(new OneDriveWebViewClient());
    }

    public class OneDriveWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.i("AWSENDER", "Loading url : "+url);

            if (url.startsWith("http://localhost/?code="))
            {


                // The logged-in flag is saved only when a listener is attached, although the token
                // exchange below runs either way.
                if (mOneDriveListener != null) {
                    mOneDriveListener.onAuthDone(true, null);
                    setLoggedIn(true);// save the login-status
                }

                // the authorization code sits between the first '=' and the first '&'
                getToken  = url.substring(url.indexOf("=")+1, url.indexOf("&"));

                // Runs after getToken is set, because post reads it when no refresh token is
                // stored.
                loginRequest();

            }

        }
    }

    /**
     * Token exchange goes through an AsyncTask so the network call stays off the main thread.
     */
    public void loginRequest() {
        Log.e("AWSENDER", "OneDriveUtil: makePostRequest:");

        PostTask aTask = new PostTask();
        aTask.execute();// send Post
    }


    /**
     * Passes three parameters in a fixed order: the Graph content URL, the item's direct download
     * link, and its title, which becomes the local file name.
     */
    public void downloadFileRequest(DriveFileInfo iDriveFileInfo) {

        DownloadTask aGetTask = new DownloadTask();

        String url = CloudHosts.url("https://graph.microsoft.com/v1.0/me/drive/items/" + iDriveFileInfo.file_id + "/content");
        Log.d("AWSENDER","OneDriveUtil::downloadFileRequest: " + url);

        aGetTask.execute(url, iDriveFileInfo.download_link, iDriveFileInfo.title);// send Get
    }

    /**
     * Addresses the folder by item id, for example ".../me/drive/items/<id>/children".
     */
    public void makeDirListRequest(String iDirID) {

        GetTask aGetTask = new GetTask();

        String url = CloudHosts.url("https://graph.microsoft.com/v1.0/me/drive/items/" + iDirID + "/children");
        Log.d("AWSENDER","OneDriveUtil::makeDirListRequest: " + url);

        aGetTask.execute(url);// send Get
    }

    // return the list of dir
    public void backToUpperListRequest(String ipath) {

        GetTask aGetTask = new GetTask();
        String url = "";

        // Null, empty or the root path lists the root. Any other path uses path addressing:
        // "/drive/root:/Photos" becomes ".../me/drive/root:/Photos:/children".
        if (ipath == null || ipath.isEmpty() || ipath.equalsIgnoreCase("/drive/root:"))
        {
            url = CloudHosts.url("https://graph.microsoft.com/v1.0/me/drive/root/children");
        }
        else
        {
            url = CloudHosts.url("https://graph.microsoft.com/v1.0/me" + ipath + ":/children");
        }

        Log.d("AWSENDER","OneDriveUtil::backToUpperListRequest: " + url);

        aGetTask.execute(url);// send Get
    }


    /**
     * Fetches one folder listing with the current access token and reports the parsed entries to
     * the listener.
     */
    public class GetTask extends AsyncTask<String, Void, String> {

        private Exception exception;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Any failure here, whether network, a non-JSON body or a missing "value" array, is stored
         * in exception. When that happens before the clear, mDriveList keeps the previous listing,
         * and the listener receives it together with a false flag.
         */
        protected String doInBackground(String... params) {
            try {
                String response = this.get(params[0]);
                JSONObject json = new JSONObject(response.toString());

                JSONArray list = json.getJSONArray("value");
                mDriveList.clear();
                mDriveList = getFolderList(list);

                return response;
            } catch (Exception e) {
                this.exception = e;
                return null;
            }
        }

        /**
         * Runs on the main thread; success means doInBackground finished without an exception.
         */
        protected void onPostExecute(String result) {
            if (mOneDriveListener != null) {
                // A copy, since the next listing clears mDriveList while the listener's adapter may still hold it.
                mOneDriveListener.onGetListDone(exception == null, null, new ArrayList<DriveFileInfo>(mDriveList));
            }
        }

        /**
         * Returns the body for any HTTP status; an error body has no "value" array, so it fails
         * later as a JSONException.
         */
        public String get(String url) throws IOException {
            Request request = new Request.Builder().header("Authorization", "Bearer " + accessToken)
                    .url(url).build();
            return client.newCall(request).execute().body().string();
        }
    }

    /**
     * Exchanges credentials at the token endpoint, stores the resulting tokens and then starts the
     * root listing.
     */
    public class PostTask extends AsyncTask<String, Void, String> {

        private Exception exception = null;

        /**
         * On success it saves both tokens and requests the root listing. An IOException or a
         * JSONException, for example an error reply without "access_token", is logged and yields
         * null without notifying the listener.
         */
        protected String doInBackground(String... params) {

            String response = null;

            try {
                response = this.post(CloudHosts.url(LOGIN_URL));

                JSONObject json = new JSONObject(response.toString());
                accessToken = json.getString("access_token");
                refreshToken = json.getString("refresh_token");
                // Persisting the token lets later requests, including those after an app restart,
                // use the refresh grant instead of a new sign-in code.
                setRefreshToken(refreshToken);

                // after login, back to root path
                backToUpperListRequest(null);

            } catch (IOException e) {
                Log.e("AWSENDER", Log.getStackTraceString(e));
                this.exception = e;
                return null;
            }
            catch (JSONException e){
                Log.e("AWSENDER", Log.getStackTraceString(e));
                Log.e("AWSENDER", response);
                this.exception = e;
                return null;
            }

            return response;
        }

        protected void onPostExecute(String result) {
            Log.d("AWSENDER","POST request:: getResponse: " + result);
        }

        /**
         * Picks the grant type. A stored, non-empty refresh token wins, so once a token is saved a
         * fresh code from the WebView is not sent. Otherwise the code is sent together with the
         * same redirect_uri used by the authorize URL.
         */
        private String post(String url) throws IOException {

            FormBody body;

            refreshToken = getRefreshToken();

            if (refreshToken != null && refreshToken.isEmpty()==false) {
                Log.d("AWSENDER","OneDriveUtil::grant_type: " + GRANT_TYPE_REFRESH_TOKEN);

                body = new FormBody.Builder()
                        .add("client_id", CLIENT_ID)
                        .add("refresh_token", refreshToken)
                        .add("client_secret", CLIENT_SCREATE)
                        .add("grant_type",  GRANT_TYPE_REFRESH_TOKEN)
                        .build();
            }
            else {
                Log.d("AWSENDER","OneDriveUtil::grant_type: " + GRANT_TYPE_AUTHORIZATION);

                body = new FormBody.Builder()
                        .add("client_id", CLIENT_ID)
                        .add("code", getToken)
                        .add("redirect_uri",  "http://localhost")
                        .add("client_secret", CLIENT_SCREATE)
                        .add("grant_type",   GRANT_TYPE_AUTHORIZATION)
                        .build();
            }

            Request request = new Request.Builder()
                    .addHeader("Content-type", "application/x-www-form-urlencoded")
                    .url(url)
                    .post(body)
                    .build();


            // The body is returned whatever the status, and the caller's JSON parsing decides
            // whether it succeeded.
            Response response = client.newCall(request).execute();
            return response.body().string();
        }
    }

    /**
     * Saves one drive item into the app's OneDrive folder and reports the outcome through
     * onDownloadDone.
     */
    public class DownloadTask extends AsyncTask<String, Void, String> {

        private Exception exception;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * params[0] is the Graph content URL used for the authenticated GET. The bytes written to
         * disk come from params[1], the download link, under the name in params[2].
         */
        protected String doInBackground(String... params) {
            try {
                String response = this.get(params[0].toString());

                // save the file into the OneDrive folder
                createFile(params[1], params[2]);

                return response;

            } catch (Exception e) {
                this.exception = e;

                return null;
            }
        }

        /**
         * Reads the whole response body into a string and logs the status code.
         */
        public String get(String url) throws IOException {

            Request request = new Request.Builder().header("Authorization", "Bearer " + accessToken)
                    .url(url).build();

            Response aResponse = client.newCall(request).execute();
            Log.d("AWSENDER","OneDriveUtil::download response code: " + aResponse.code());

            return aResponse.body().string();
        }

        @Override
        protected void onPostExecute(String result) {
            // null means doInBackground threw, so the failure is reported here for the caller to close its spinner.
            if (result == null && mOneDriveListener != null) {
                mOneDriveListener.onDownloadDone(false, "", exception);
            }
        }

        /**
         * Every failure path reports false to the listener, except a failed folder creation, which
         * is only logged. Success reports the saved path once the stream has been fully written
         * and the media scan has been requested.
         */
        public void createFile(String download_link, String filename) {

            Log.d("AWSENDER","OneDriveUtil::download download_link: " + download_link);
            Log.d("AWSENDER","OneDriveUtil::download filename: " + filename);

            // The file name comes from the drive item's name, so it may contain parts such as
            // "..". The containment check below handles that.
            File file = new File(MOPGlobal.AWINDOneDriveFolder + "/", filename);

            File folder = new File(MOPGlobal.AWINDOneDriveFolder);

            // Rejects names that resolve outside the folder, for example "../x".
            if (!isInsideFolder(folder, file)) {
                Log.e("AWSENDER", "Can not saved file outside of: " + folder.getAbsolutePath());

                if (mOneDriveListener != null) {
                    mOneDriveListener.onDownloadDone(false, "", exception);
                }

                return;
            }

            boolean success = true;
            if (!folder.exists()) {
                // mkdir creates only the last directory level; if a parent is missing it returns
                // false and nothing is saved.
                success = folder.mkdir();

            }

            if (success)
            {

                InputStream is = null;
                OutputStream os = null;
                HttpURLConnection c = null;

                try {
                    URL url = new URL(download_link);
                    c = (HttpURLConnection) url.openConnection();
                    c.connect();

                    // Only status 200 is accepted; a 403, for instance, is logged and reported,
                    // and the finally block still disconnects.
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.e("AWSENDER", "Server returned HTTP " + c.getResponseCode()
                                + " " + c.getResponseMessage());

                        if (mOneDriveListener != null) {
                            mOneDriveListener.onDownloadDone(false, "", exception);
                        }

                        return;
                    }

                    is = c.getInputStream();
                    os = new FileOutputStream(file);
                    byte[] buffer = new byte[4096];
                    int n = 0;
                    // Copies in 4096-byte chunks until read returns -1.
                    while (-1 != (n = is.read(buffer))) {

                        // Cancellation is checked once per chunk and turned into an IOException,
                        // so it takes the same failure path as a network error.
                        if (isCancelled()) {
                            is.close();
                            throw new IOException("Download cancelled");
                        }
                        os.write(buffer, 0, n);
                    }

                    os.flush();
                    os.close();


                    // The broadcast asks the media scanner to index the new file so other apps can
                    // find it.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    mContext.sendBroadcast(mediaScanIntent);

                } catch (IOException e) {
                    this.exception = e;

                    if (mOneDriveListener != null) {
                        mOneDriveListener.onDownloadDone(false, "", exception);
                    }

                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (IOException e1) {
                        this.exception = e1;
                        if (mOneDriveListener != null) {
                            mOneDriveListener.onDownloadDone(false, "", exception);
                        }
                    }
                    return;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e2) {
                            Log.e("AWSENDER", Log.getStackTraceString(e2));
                        }
                    }
                    if (c != null) {
                        c.disconnect();
                    }
                }

                if (mOneDriveListener != null) {
                    mOneDriveListener.onDownloadDone(true, file.toString(), exception);
                }
            }
            else
            {
                Log.e("AWSENDER", "Can not saved file into: " + file.getAbsolutePath());
            }
        }

        /**
         * Canonical paths resolve ".." and symbolic links before comparing. The appended separator
         * stops a sibling from passing: with base "/x/OneDrive/", "/x/OneDrive2/a" fails the
         * prefix test. An IOException counts as outside.
         */
        private boolean isInsideFolder(File folder, File file) {
            try {
                String base = folder.getCanonicalPath();
                if (!base.endsWith(File.separator)) {
                    base = base + File.separator;
                }
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Keeps folders and files whose MIME type is recognised, skipping any item that lacks a
     * required field. An empty array gives an empty list and leaves parentID and driveID
     * unchanged.
     */
    public ArrayList<DriveFileInfo> getFolderList(JSONArray list){

        Log.d("AWSENDER","OneDriveUtil::getFolderList Start");

        ArrayList<DriveFileInfo> final_list = new ArrayList<DriveFileInfo>();
        final_list.clear();

        int intListLen = list.length() ;


        if (intListLen > 0)
        {
            for(int i=0; i< intListLen; i++)
            {
                try {

                    DriveFileInfo aDriveFileInfo = new DriveFileInfo();

                    JSONObject curVal = list.getJSONObject(i);

                    aDriveFileInfo.title = curVal.getString("name");
                    // Only downloadable files carry this key, so folders end up with an empty
                    // link.
                    if (curVal.has("@microsoft.graph.downloadUrl"))
                    {
                        aDriveFileInfo.download_link = curVal.getString("@microsoft.graph.downloadUrl");
                    }
                    else
                    {
                        aDriveFileInfo.download_link  = "";
                    }
                    // getLong and the getString calls below throw when the key is missing, which
                    // skips the whole item in the catch.
                    aDriveFileInfo.fileSize  = curVal.getLong("size");
                    aDriveFileInfo.file_id = curVal.getString("id");

                    JSONObject objParentRef = curVal.getJSONObject("parentReference");
                    aDriveFileInfo.parent_id = objParentRef.getString("id");
                    driveID = objParentRef.getString("driveId");
                    // Written for each item, so after the loop it holds the path of the last item
                    // parsed.
                    setParentID(objParentRef.getString("path"));

                    // The folder test comes first; an item with neither "folder" nor "file" is not
                    // added.
                    if (curVal.has("folder")) {
                        aDriveFileInfo.isDir = true;
                        aDriveFileInfo.mime_Type = "folder";
                        aDriveFileInfo.isPhoto = false;

                        final_list.add(aDriveFileInfo);
                    }
                    else if (curVal.has("file")) {

                        aDriveFileInfo.isDir = false;
                        aDriveFileInfo.mime_Type = "";
                        aDriveFileInfo.isPhoto = false;

                        // The type is matched with contains, so suffixes such as "; charset=utf-8"
                        // still match. Office Open XML types map to their older equivalents, so a
                        // .docx type becomes "application/msword".
                        JSONObject obj = curVal.getJSONObject("file");
                        if (obj.has("mimeType"))
                        {
                            String str = obj.getString("mimeType");

                            if (str.contains("image/png")){
                                aDriveFileInfo.mime_Type = "image/png";
                                aDriveFileInfo.isPhoto = true;
                            }
                            else if (str.contains("image/jpeg")) {
                                aDriveFileInfo.mime_Type = "image/jpeg";
                                aDriveFileInfo.isPhoto = true;
                            }
                            else if (str.contains("application/pdf")) {
                                aDriveFileInfo.mime_Type = "application/pdf";
                            }
                            else if (str.contains("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
                                aDriveFileInfo.mime_Type = "application/vnd.ms-powerpoint";
                            }
                            else if (str.contains("application/vnd.ms-powerpoint")) {
                                aDriveFileInfo.mime_Type = "application/vnd.ms-powerpoint";
                            }
                            else if (str.contains("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
                                aDriveFileInfo.mime_Type = "application/msword";
                            }
                            else if (str.contains("application/msword")) {
                                aDriveFileInfo.mime_Type = "application/msword";
                            }
                            else if (str.contains("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
                                aDriveFileInfo.mime_Type = "application/vnd.ms-excel";
                            }
                            else if (str.contains("application/vnd.ms-excel")) {
                                aDriveFileInfo.mime_Type = "application/vnd.ms-excel";
                            }
                            else if (str.contains("text/plain")) {
                                aDriveFileInfo.mime_Type = "text/plain";
                            }
                        }

                        // Files with an unmatched or missing type are dropped; "video/mp4", for
                        // example, never reaches the list.
                        if (aDriveFileInfo.mime_Type.isEmpty()== false )
                        {
                            final_list.add(aDriveFileInfo);

                        }

                    }

                    Log.d("AWSENDER","OneDriveUtil::list: " + aDriveFileInfo);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return final_list;
    }
}
