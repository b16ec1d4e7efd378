/*
 * Lazily created singleton navigator that leaves contact navigation empty. It also opens
 * CallingActivity from any context with only NEW_TASK, in place of the parent's version, which
 * also removes the self video view and adds CLEAR_TOP and SINGLE_TOP.
 */
package com.cysavan.presentation.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.cysavan.presentation.ui.activity.CallingActivity;

public class DefaultEngine extends DefaultNavigatorEngine {

    private static DefaultEngine instance = null;
    private DefaultEngine() {
        super();
    }

    public static DefaultEngine getInstance() {
        // Checked twice, once outside and once inside the class lock, so only the first caller
        // constructs the instance.
        if (null == instance) {
            synchronized (DefaultEngine.class) {
                if (null == instance) {
                    instance = new DefaultEngine();
                }
            }
        }
        return instance;
    }

    @Override
    public void navigateToContact(@NonNull Activity activity) {
    }

    @Override
    public void navigateServiceToInCall(@NonNull Context context) {
        Intent intent = new Intent(context, CallingActivity.class);
        // NEW_TASK is required when the context is not an Activity, for example a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
