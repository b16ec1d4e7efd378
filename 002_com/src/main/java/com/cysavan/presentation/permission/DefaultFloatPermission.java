/*
 * Supplies the floating-window permission check as one lazily created shared instance, which hands
 * the activity on to PermissionUtils.INSTANCE.checkFloatPermissions.
 */
package com.cysavan.presentation.permission;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.cysavan.hileiaps.manager.interfaces.IFloatPermission;

public class DefaultFloatPermission implements IFloatPermission {
    private static DefaultFloatPermission instance = null;

    private DefaultFloatPermission() {
    }

    /**
     * The first call creates the instance; the second null check inside the class lock stops two
     * threads that both passed the first check from each creating one.
     */
    public static DefaultFloatPermission getInstance() {
        if (null == instance) {
            synchronized (DefaultFloatPermission.class) {
                if (null == instance) {
                    instance = new DefaultFloatPermission();
                }
            }
        }
        return instance;
    }

    @Override
    public void checkPermission(@NonNull Activity activity) {
        PermissionUtils.INSTANCE.checkFloatPermissions(activity);
    }
}
