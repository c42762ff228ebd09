/*
 * Wraps Google Drive access for the app: a single shared instance holds a Google account
 * credential, a Drive client and the app's shared preferences. Callers get the instance with
 * getInstance, call ConnectDrive with an account name to build the client, and then call
 * checkPermission, which probes Drive in the background and reports the outcome through
 * GoogleDriveListener. getDriveList and getFile use that same client to list a folder and to
 * download a file. Whether a user is linked is kept as a preference value under a key read from
 * resources. showMessage reports errors as dialogs and casts the context to MainActivity, so the
 * instance must be created with that activity.
 */
package com.telverel.cloud;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class GoogleDriveUtil
{
    /**
     * Shared instance. The constructor sets it and releaseUtil clears it, so getInstance returns
     * the same object until release.
     */
    private static GoogleDriveUtil mGoogleDriveUtil = null;
    public static final int GOOGLE_DRIVE_PERMISSION = 0;
    /**
     * checkPermission reports one of codes 1 to 3 to the listener.
     */
    public static final int GOOGLE_DRIVE_PERMISSION_CHECK = 1;
    public static final int GOOGLE_DRIVE_PERMISSION_SUCCESS = 2;
    public static final int GOOGLE_DRIVE_PERMISSION_FAIL = 3;

    public static final String MIME_IMAGE_JPEG = "image/jpeg";
    public static final String MIME_IMAGE_PNG = "image/png";
    public static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String MIME_APPLICATION_PDF = "application/pdf";

    public static final String MIME_FOLDER = "application/vnd.google-apps.folder";
    public static final String MIME_GOOGLE_DOC = "application/vnd.google-apps.document";
    public static final String MIME_GOOGLE_SLIDE = "application/vnd.google-apps.presentation";
    public static final String MIME_GOOGLE_SHEET = "application/vnd.google-apps.spreadsheet";

    public static final String MIME_APPLICATION_VND_MS_DOCUMENT = "application/msword";
    // MIME for DOCX file
    public static final String MIME_APPLICATION_VND_MS_DOCUMENTX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    public static final String MIME_APPLICATION_VND_MS_EXCEL = "application/vnd.ms-excel";
    // MIME for XLSX file
    public static final String MIME_APPLICATION_VND_MS_EXCELX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public static final String MIME_APPLICATION_VND_MS_POWERPOINT = "application/vnd.ms-powerpoint";
    // MIME for PPTX file
    public static final String MIME_APPLICATION_VND_MS_POWERPOINTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";

    /**
     * Only entries whose MIME type is in this table survive getListInfo. Any other type is dropped
     * from the listing.
     */
    String mimeTable[] = { MIME_FOLDER, MIME_IMAGE_JPEG, MIME_IMAGE_PNG, MIME_TEXT_PLAIN, MIME_APPLICATION_PDF, MIME_APPLICATION_VND_MS_DOCUMENT,
            MIME_APPLICATION_VND_MS_DOCUMENTX, MIME_APPLICATION_VND_MS_EXCEL, MIME_APPLICATION_VND_MS_EXCELX, MIME_APPLICATION_VND_MS_POWERPOINT,
            MIME_APPLICATION_VND_MS_POWERPOINTX, MIME_GOOGLE_DOC, MIME_GOOGLE_SLIDE, MIME_GOOGLE_SHEET };

    private Drive service;

    /**
     * Text form of mimeTable, such as "[application/vnd.google-apps.folder, image/jpeg, ...]".
     * getListInfo tests membership with indexOf on this string, so a type is accepted whenever its
     * text appears anywhere inside it.
     */
    private String mimeString = Arrays.toString(mimeTable);
    private SharedPreferences mSettings;
    private Context mContext;
    private GoogleDriveListener mListener;
    /**
     * Result of the last ConnectDrive call. Each call resets it to false first.
     */
    private boolean ConnectStatus = false;
    /**
     * Preference key, taken from a string resource, under which the linked account name is stored.
     */
    private String mLogginStatus;

    /**
     * Read-only Drive scope. Only chooseAccount uses it; the credential itself is built with the
     * full DriveScopes.DRIVE scope.
     */
    private static final String AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/drive.readonly";

    private GoogleAccountCredential credential;
    private GoogleAccountManager accountManager;

    public interface GoogleDriveListener
    {
        /**
         * type is one of the GOOGLE_DRIVE_PERMISSION_* codes. intent is non-null only for
         * GOOGLE_DRIVE_PERMISSION_CHECK, where it carries the consent screen the user must
         * complete.
         */
        void onCheckPermissionDone(int type, Intent intent);
    }

    private GoogleDriveUtil(Context context)
    {
        mContext = context;
        mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
        mLogginStatus = mContext.getString(R.string.PREF_IDX_GOOGLE_DRIVE_LINK_STATUS);
        mGoogleDriveUtil = this;

        // No account is selected yet. ConnectDrive sets it before any Drive request is made.
        credential = CloudHosts.googleCredential(mContext, Collections.singleton(DriveScopes.DRIVE));
    }

    /**
     * Once an instance exists, the context passed here is ignored and the first caller's context
     * stays in use.
     */
    public static GoogleDriveUtil getInstance(Context context)
    {
        if (mGoogleDriveUtil == null)
            return new GoogleDriveUtil(context);
        else
            return mGoogleDriveUtil;
    }

    public void setListener(GoogleDriveListener lsn)
    {
        mListener = lsn;
    }

    public boolean isListenerExist()
    {
        return (mListener == null) ? false : true;
    }

    public void releaseListener()
    {
        mListener = null;
    }

    /**
     * Selects the account and builds the Drive client that every other Drive method uses. A true
     * result only means the client was constructed; authorization is first exercised by
     * checkPermission.
     */
    public boolean ConnectDrive(String name)
    {
        ConnectStatus = false;
        try
        {
            credential.setSelectedAccountName(name);
            // The root URL goes through CloudHosts.url, and the application name comes from
            // resources.
            service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(CloudHosts.url(Drive.DEFAULT_ROOT_URL)).setApplicationName(mContext.getString(R.string.app_title_name)).build();
        }
        catch (Exception e)
        {
            e.printStackTrace();

            String text = "GoogleDriveUtil::ConnectDrive Exception";
            Log.i("AWSENDER", text);

            showMessage(mContext.getString(R.string.STR_IDX_CLOUD_LOGIN_ERROR));
            ConnectStatus = false;
            return ConnectStatus;
        }

        Log.i("AWSENDER", "GoogleDriveUtil::ConnectDrive success");

        ConnectStatus = true;
        Log.i("AWSENDER", "GoogleDriveUtil::ConnectDrive status=" + ConnectStatus);
        return ConnectStatus;
    }

    /**
     * Needs ConnectDrive to have run first, because it uses service. The result is delivered on
     * the UI thread through the listener, not returned.
     */
    public void checkPermission()
    {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>()
        {
            // Carries the recovery intent from doInBackground to onPostExecute, which run on
            // different threads.
            Intent intent = null;

            @Override
            protected Integer doInBackground(Void... params)
            {
                try
                {
                    // The listing is discarded. Only whether listing the root folder throws
                    // decides the outcome.
                    FileList files = service.files().list().setQ("'root' in parents and trashed=false").execute();
                }
                catch (UserRecoverableAuthIOException e)
                {
                    // This catch must come before IOException, because
                    // UserRecoverableAuthIOException is a subclass of it and would otherwise be
                    // reported as a failure. The intent it supplies lets the listener start
                    // Google's consent screen.
                    String text = "GoogleDriveUtil::checkPermission UserRecoverableAuthIOException";
                    Log.i("AWSENDER", text);
                    intent = e.getIntent();
                    return GOOGLE_DRIVE_PERMISSION_CHECK;
                }
                catch (IOException e1)
                {
                    String text = "GoogleDriveUtil::checkPermission IOException";
                    Log.i("AWSENDER", text);
                    e1.printStackTrace();
                    intent = null;
                    // Safe to call from this background thread, because showMessage posts the
                    // dialog to the UI thread.
                    showMessage(mContext.getString(R.string.STR_IDX_CLOUD_LOGIN_ERROR));
                    return GOOGLE_DRIVE_PERMISSION_FAIL;
                }
                catch (Exception e2)
                {
                    String text = "GoogleDriveUtil::checkPermission Exception";
                    Log.i("AWSENDER", text);
                    e2.printStackTrace();
                    intent = null;
                    showMessage(mContext.getString(R.string.STR_IDX_CLOUD_LOGIN_ERROR2));
                    return GOOGLE_DRIVE_PERMISSION_FAIL;
                }
                String text = "GoogleDriveUtil::checkPermission done";
                Log.i("AWSENDER", text);
                intent = null;

                return GOOGLE_DRIVE_PERMISSION_SUCCESS;
            }

            @Override
            protected void onPostExecute(Integer type)
            {
                // The listener may have been released while the task ran, so each case checks it
                // for null. Only the CHECK case forwards the intent.
                switch (type)
                {
                    case GOOGLE_DRIVE_PERMISSION_FAIL:
                        if (mListener != null)
                        {
                            mListener.onCheckPermissionDone(type, null);
                        }
                        break;
                    case GOOGLE_DRIVE_PERMISSION_SUCCESS:
                        if (mListener != null)
                        {
                            mListener.onCheckPermissionDone(type, null);
                        }
                        break;
                    case GOOGLE_DRIVE_PERMISSION_CHECK:
                        if (mListener != null)
                        {
                            mListener.onCheckPermissionDone(type, intent);
                        }
                        break;
                }
            }
        };
        task.execute();
    }

    public String getAccountName()
    {
        return credential.getSelectedAccountName();
    }

    /**
     * Returns the sorted, filtered entries of one folder. It returns null both when a request
     * throws and when the folder has no items, so callers cannot tell the two apart.
     */
    public ArrayList<DriveFileInfo> getDriveList(String parent)
    {
        List<File> list = new ArrayList<File>();
        try
        {
            // parent is a Drive file id, or the alias "root". It is placed inside single quotes in
            // the query without escaping.
            Drive.Files.List request = service.files().list().setQ("'" + parent + "' in parents and trashed=false");

            do
            {
                FileList files = request.execute();

                list.addAll(files.getItems());
                // Each page's next token drives the loop. A null or empty token means the last
                // page was read, so a folder of 250 items would take several round trips.
                request.setPageToken(files.getNextPageToken());
            }
            while (request.getPageToken() != null && request.getPageToken().length() > 0);

            Log.i("AWSENDER", "GoogleDriveUtil::getDriveList List size=" + list.size());
        }
        catch (Exception e)
        {
            String message = "GoogleDriveUtil::getDriveList Exception";
            Log.i("AWSENDER", message);
            e.printStackTrace();
            return null;
        }

        // A non-empty raw list can still yield an empty, non-null list if getListInfo filters out
        // every type.
        if (list.size() > 0)
            return getListInfo(list);
        else
            return null;
    }

    /**
     * link is normally a DriveFileInfo.download_link. The request comes from the Drive client's
     * request factory, so the credential's authorization is applied. The stream is written but not
     * closed; the caller owns it.
     */
    public boolean getFile(String link, FileOutputStream os)
    {
        Log.i("AWSENDER", "GoogleDriveUtil::getFile link=" + link);
        if (link != null && link.length() > 0)
        {
            try
            {
                GenericUrl url = new GenericUrl(link);
                HttpResponse resp = service.getRequestFactory().buildGetRequest(url).execute();
                // Only IOException is caught, so other runtime exceptions from the request reach
                // the caller.
                resp.download(os);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                Log.i("AWSENDER", "GoogleDriveUtil::getFile error=" + e.getLocalizedMessage());
                return false;
            }
        }
        else
            return false;
        Log.i("AWSENDER", "GoogleDriveUtil::getFile success");
        return true;
    }

    private ArrayList<DriveFileInfo> getListInfo(List<File> data)
    {
        ArrayList<DriveFileInfo> list = new ArrayList<DriveFileInfo>();
        for (File file : data)
        {
            DriveFileInfo folder = new DriveFileInfo();
            if (mimeString.indexOf(file.getMimeType()) >= 0)
            {
                folder.mime_Type = file.getMimeType();

                String title = file.getTitle();
                // A title such as "a/b" becomes "a／b" (fullwidth solidus), so the title never
                // contains a slash.
                if (title.indexOf("/") >= 0)
                    title = title.replace("/", "\uff0F");

                folder.file_id = file.getId();
                // An absent size becomes 0.
                folder.fileSize = (file.getFileSize() == null) ? 0 : file.getFileSize();
                folder.isDir = folder.mime_Type.equals(MIME_FOLDER);
                if (!folder.isDir)
                {
                    // Google-native documents are fetched through an Office export link, and the
                    // matching extension is appended. For example, a Google Doc titled "Report"
                    // gets its DOCX export link and the title "Report.docx".
                    if (folder.mime_Type.equals(MIME_GOOGLE_DOC))
                    {
                        folder.download_link = file.getExportLinks().get(MIME_APPLICATION_VND_MS_DOCUMENTX);
                        title += ".docx";
                    }
                    else if (folder.mime_Type.equals(MIME_GOOGLE_SHEET))
                    {
                        folder.download_link = file.getExportLinks().get(MIME_APPLICATION_VND_MS_EXCELX);
                        title += ".xlsx";
                    }
                    else if (folder.mime_Type.equals(MIME_GOOGLE_SLIDE))
                    {
                        folder.download_link = file.getExportLinks().get(MIME_APPLICATION_VND_MS_POWERPOINTX);
                        title += ".pptx";
                    }
                    else
                    {
                        // Regular files use their direct download URL. Folders get no link at all.
                        folder.download_link = file.getDownloadUrl();
                    }
                }

                if (folder.mime_Type.equals(MIME_IMAGE_JPEG) || folder.mime_Type.equals(MIME_IMAGE_PNG))
                {
                    folder.isPhoto = true;
                }
                else
                {
                    folder.isPhoto = false;
                }

                folder.title = title;
                // Takes the first parent only, and expects every listed item to have at least one
                // parent.
                folder.parent_id = file.getParents().get(0).getId();
                list.add(folder);
            }
        }

        Log.i("AWSENDER", "GoogleDriveUtil::getListInfo list.size = " + list.size());
        // Folders come first, then entries in title order.
        Collections.sort(list, comparatorFile());
        return list;
    }

    private Comparator<DriveFileInfo> comparatorFile()
    {
        Comparator<DriveFileInfo> comparatorUp = new Comparator<DriveFileInfo>()
        {
            public int compare(DriveFileInfo cloudFiles1, DriveFileInfo cloudFiles2)
            {
                // Ties within folders or within files are broken by String.compareTo, which is
                // case-sensitive: "B" sorts before "a".
                if (cloudFiles1.isDir == true && cloudFiles2.isDir == false)
                    return -1;
                else if (cloudFiles1.isDir == false && cloudFiles2.isDir == true)
                    return 1;
                else
                {
                    return cloudFiles1.title.compareTo(cloudFiles2.title);
                }
            }
        };
        return comparatorUp;
    }

    /**
     * Can be called from any thread, because the dialog is built and shown on the UI thread.
     * mContext must be a MainActivity, or the cast throws.
     */
    public void showMessage(String message)
    {
        ((MainActivity) mContext).runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.STR_IDX_ERROR)).setMessage(message).setNegativeButton(mContext.getString(R.string.STR_IDX_EXIT), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The single button only dismisses the dialog.
                        return;
                    }
                }).show();
            }
        });
    }

    /**
     * True only when a value exists under the link key and its text is non-empty. Storing ""
     * through setLoggedName therefore reads as not linked.
     */
    public boolean isUserLinkOK()
    {
        Map<String, ?> settings;
        settings = mSettings.getAll();

        Object obj = settings.get(mLogginStatus);
        if (obj == null)
            return false;

        if (obj != null && !obj.toString().isEmpty())
            return true;
        else
            return false;
    }

    public void setLoggedName(String loggedName)
    {
        SharedPreferences.Editor editPref = mSettings.edit();
        editPref.putString(mLogginStatus, loggedName);
        // commit writes synchronously, so isUserLinkOK sees the new value as soon as this returns.
        editPref.commit();
    }

    /**
     * Invalidates the current token in the account manager, so a later request must obtain a fresh
     * one. The stored link name is not cleared here, and all exceptions are swallowed.
     */
    public void LogOut()
    {
        try
        {
            String accessKey = credential.getToken();

            credential.getGoogleAccountManager().invalidateAuthToken(accessKey);

            service.getGoogleClientRequestInitializer().initialize(null);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Drops the context, listener and shared instance, so the next getInstance builds a new object
     * with its own credential and no Drive client.
     */
    public void releaseUtil()
    {
        mContext = null;
        mGoogleDriveUtil = null;
        mListener = null;
    }

    /**
     * Asks the system account manager for a drive.readonly token on a Google account, which can
     * show account selection on activity. The callback ignores the result, so this method records
     * no account and does not call ConnectDrive.
     */
    public void chooseAccount(Activity activity)
    {
        accountManager = new GoogleAccountManager(activity);
        accountManager.getAccountManager().getAuthTokenByFeatures(
                GoogleAccountManager.ACCOUNT_TYPE,
                AUTH_TOKEN_TYPE,
                null,
                activity,
                null,
                null,
                new AccountManagerCallback<Bundle>()
                {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future)
                    {
                    }
                },
                null);
    }

}
