/*
 * Runs screen sharing as a started, unbound service. onCreate reads the display density and keeps
 * the shared camera engine only when it is a ScreenCaptureEngine. It also attaches a listener that
 * turns the engine's start, error and cancel callbacks into app broadcasts. Each start command
 * first puts the service in the foreground (Android O and later) and then starts capture at the
 * stored density. onDestroy stops capture, drops the engine, broadcasts the stop and removes the
 * notification. onConfigurationChanged refreshes the density that the next start uses.
 */
package com.cysavan.mediaengine.engines;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.hileia.common.utils.XLog;
import com.cysavan.hileia.R;
import com.cysavan.mediaengine.MediaEngineHolder;
import com.cysavan.mediaengine.api.ICameraEngine;
import com.cysavan.mediaengine.utils.ScreenNotificationUtils;
import com.cysavan.publiclib.utils.LeiaBoxUtils;

public class ScreenCaptureService extends Service {
    private static final String TAG = "ScreenCaptureService";

    /**
     * Display density in dpi. initModules sets it, onConfigurationChanged refreshes it, and each
     * startCapture passes it to the engine.
     */
    private int mScreenDensity;
    /**
     * Non-null only when the holder's camera engine is a ScreenCaptureEngine. It is nulled by
     * stopCapture, after which start and stop do nothing, because only onCreate fetches the
     * engine.
     */
    private ScreenCaptureEngine mScreenCapture;

    @Override
    public void onCreate() {
        // Done in onCreate so the engine and its listener exist before the first onStartCommand,
        // which the system delivers after onCreate.
        initModules();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground first, then capture. A repeated start command runs both steps again, so the
        // engine's start is called again with the current density.
        startKeepForegroundService();
        startCapture();
        // Returns the base Service's default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private void startKeepForegroundService(){
        // Below Android O no notification is posted and the service is never made foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The intent is aimed at NotificationScreenShareReceiver with its action constant and
            // is given to the notification helper for the notification's action.
            Intent intent = new Intent(getApplicationContext(), NotificationScreenShareReceiver.class);
            intent.setAction(NotificationScreenShareReceiver.ACTION_SCREEN_NOTIFICATION);
            Notification notification = ScreenNotificationUtils.createNotification(getApplicationContext(),
                    LeiaBoxUtils.getContext().getString(R.string.app_name),
                    LeiaBoxUtils.getContext().getString(R.string.label_screensharing),
                    getApplicationInfo().icon, intent);
            // onDestroy removes this foreground notification with stopForeground(true).
            startForeground(15864, notification);
        }
    }


    private void startCapture() {
        XLog.i(TAG, "startCapture");
        if (mScreenCapture != null) {
            // Density is read at start time, so a configuration change affects only later starts,
            // not a capture already running.
            mScreenCapture.start(mScreenDensity);
        }
    }

    private void stopCapture() {
        XLog.i(TAG, "stopCapture");
        if (mScreenCapture != null) {
            mScreenCapture.stop();
            // Cleared so a second stopCapture, or a later startCapture, skips the engine.
            mScreenCapture = null;
        }
    }

    @Override
    public void onDestroy() {
        // deInitModules stops capture and sends the stop broadcast before the notification is
        // removed.
        super.onDestroy();
        XLog.i(TAG, "Service onDestroy");
        deInitModules();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-reads the default display metrics. Only the density is kept; width and height are
        // just logged.
        WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        mScreenDensity = outMetrics.densityDpi;

        XLog.i(TAG, "onConfigurationChanged " + newConfig.orientation + " " + width + "X" + height+ ":" + mScreenDensity);
    }


    private void initModules() {
        XLog.i(TAG, "initModules");
        final WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);

        mScreenDensity = outMetrics.densityDpi;

        ICameraEngine engine = MediaEngineHolder.getInstance().getCameraEngine();
        // If the holder returns null or another engine type, the check fails and mScreenCapture
        // stays null. Start and stop then do nothing, though onDestroy still sends the stop
        // broadcast.
        if (engine instanceof ScreenCaptureEngine) {
            mScreenCapture = (ScreenCaptureEngine) engine;
            mScreenCapture.setOnScreenCaptureListener(new ScreenCaptureEngine.OnScreenCaptureListener() {
                @Override
                public void onStarted() {
                    XLog.i(TAG, "Screen Record Started");
                    sendStartScreenSharingBroadcast();
                }

                @Override
                public void onError(int err) {
                    XLog.e(TAG, "onError " + err);
                    sendScreenSharingErrorBroadcast(err);
                }

                @Override
                public void onCancelled() {
                    XLog.i(TAG, "Screen Record Cancelled");
                    sendScreenSharingCancelledBroadcast();
                }
            });

        }
    }

    private void deInitModules() {
        XLog.i(TAG, "deInitModules");
        stopCapture();
        // Sent even when no engine was held or capture never started.
        sendStopScreenSharingBroadcast();
    }

    private void sendStartScreenSharingBroadcast() {
        // No package or component is set, so delivery is decided by the action string alone.
        Intent intent = new Intent("com.cysavan.hileia.action.START_SCREENSHARING");
        sendBroadcast(intent);
    }

    private void sendScreenSharingErrorBroadcast(int errorCode) {
        Intent intent = new Intent("com.cysavan.hileia.action.SCREENSHARING_ERROR");
        // The engine's error code travels under the "errorCode" extra.
        intent.putExtra("errorCode", errorCode);
        sendBroadcast(intent);
    }

    private void sendScreenSharingCancelledBroadcast() {
        Intent intent = new Intent("com.cysavan.hileia.action.SCREENSHARING_CANCEL");
        sendBroadcast(intent);
    }

    private void sendStopScreenSharingBroadcast() {
        Intent intent = new Intent("com.cysavan.hileia.action.STOP_SCREENSHARING");
        sendBroadcast(intent);
    }
}
