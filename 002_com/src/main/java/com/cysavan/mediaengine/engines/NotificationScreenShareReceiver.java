package com.cysavan.mediaengine.engines;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hileia.common.utils.XLog;

/**
 * A tap on the screen-sharing notification: brings the app's task, and with it the call screen,
 * back to the front, as a tap on the app's icon does.
 */
public class NotificationScreenShareReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationScreenShareReceiver";
    public static final String ACTION_SCREEN_NOTIFICATION = "com.cysavan.hileiaps.service.ACTION_SCREEN_NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_SCREEN_NOTIFICATION.equals(intent.getAction())) {
            return;
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        XLog.i(TAG, "onReceive launch:%s", launch);
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            context.startActivity(launch);
        }
    }
}
