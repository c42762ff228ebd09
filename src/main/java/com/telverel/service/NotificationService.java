/*
 * Posts and clears one status-bar notice that the app's screen is running; tapping it reopens
 * WP_MainActivity. onCreate stores the NotificationManager in a static field so that the static
 * stop() can cancel the notice without a service instance. onStartCommand builds the notice and
 * posts it under idNoty. Destroying the service or removing its task calls stop().
 */
package com.telverel.service;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.UIUtils;
import com.telverel.mirrorop.presenter.WP_MainActivity;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NotificationService extends Service {
    private static final String CHANNEL_ID = "MirrorOp_1000";
    /**
     * One id is used both to post and to cancel, so each new post replaces the previous notice
     * instead of adding a second one.
     */
    public static final int idNoty = 1000;
    /**
     * This is static so stop() can reach it. It stays null until onCreate runs, and in that case
     * stop() only logs.
     */
    static NotificationManager notificationManager;
    PresenterManager mPresetnerManager = null;
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        Log.e("AWSENDER", "NotificationService onDestroy");
        stop();
        stopSelf();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i("AWSENDER", "NotificationService onTaskRemoved");
        stop();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Cancels idNoty and then every other notification the app has posted, using the manager
     * captured in onCreate.
     */
    public static void stop() {
        Log.e("AWSENDER", "NotificationService stop");
        if(notificationManager != null) {
            notificationManager.cancel(idNoty);
            notificationManager.cancelAll();
        }else{
            Log.e("AWSENDER", "notificationManager is null");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        mPresetnerManager  =  PresenterManager.getInstance(this);
        Intent intentimage = null;

        try {
            Bundle bundle = intent.getExtras() ;
            String szMsg = "" ;
            // The title is the app name followed by the running text. The body comes from the
            // "curfilaname" extra and falls back to a tap-to-return message when that extra is
            // missing, null or empty.
            String szTitle = getString(R.string.app_title_name) + " " + getString(R.string.STR_IDX_SCREEN_IS_RUNNING) ;

            if( bundle != null) {
                szMsg = bundle.getString("curfilaname");
            }

            if( szMsg == null || szMsg.length() <= 0)
                szMsg = getString (R.string.STR_IDX_SCREEN_TAP_TO_RETURN_TO) + " " + getString(R.string.app_title_name );

            // The notice is posted only when UIUtils.getSDKVersion() is above 16. Otherwise
            // nothing is shown and only the debug line is logged.
            if (UIUtils.getSDKVersion() > 16) {


                // Android O and later need the channel named by CHANNEL_ID. Creating it again with
                // the same id updates it, so doing this on every start does not add channels.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Create or update.
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                            getString(R.string.app_title_name),
                            NotificationManager.IMPORTANCE_LOW);

                    channel.setSound(null,null);
                    channel.enableVibration(false);
                    channel.setShowBadge(false);
                    notificationManager.createNotificationChannel(channel);
                }



                NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                        CHANNEL_ID)
                        .setSmallIcon(R.drawable.notification_24)
                        .setLargeIcon(BitmapFactory.decodeResource(
                                getResources(), R.drawable.notification))
                        .setContentTitle(szTitle)
                        .setContentText(szMsg).setDefaults(0);
                intentimage = new Intent(getApplicationContext(), WP_MainActivity.class);
                // SINGLE_TOP reuses a WP_MainActivity already at the top of the stack instead of
                // starting another copy.
                intentimage.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent and
                // refreshes it on each start.
                PendingIntent intent11 = PendingIntent.getActivity(
                        NotificationService.this, 0, intentimage, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(intent11);
                // Put the Notification on the statusbar
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(idNoty, builder.build());
            }
            Log.d("AWSENDER", "NotificationService notification wp_mainactivity");
        }catch(Exception e)
        {
            // Any exception while building or posting is logged and dropped, so the method still
            // returns normally.
            Log.e("AWSENDER", "NotificationService onStartCommand "+ e);
        }
        // If the process is killed, the system does not recreate the service; it runs again only
        // on a new start request.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
