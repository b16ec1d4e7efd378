/*
 * Static entry points to the application context and to the call, setting and account managers of
 * the LeiaBoxEngine singleton.
 */
package com.cysavan.publiclib.utils;

import android.app.Application;
import android.content.Context;

import com.drasarex.streamy.utils.UtilsApp;
import com.hileia.common.enginer.LeiaBoxEngine;
import com.hileia.common.manager.AccountManager;
import com.hileia.common.manager.CallManager;
import com.hileia.common.manager.SettingManager;

/**
 * Shortcuts to the application context and the conference engine's managers.
 */
public final class LeiaBoxUtils {

    /**
     * Private, so the class, which holds only static methods, is never instantiated.
     */
    private LeiaBoxUtils() {
    }

    /**
     * The application context of the running process.
     */
    public static Context getContext() {
        Application application = UtilsApp.INSTANCE.getApplicationByReflect();
        // Fails at once with IllegalStateException instead of returning null, so callers get
        // either a context or an exception.
        if (application == null) {
            throw new IllegalStateException("LeiaBoxUtils#getContext -> no application");
        }
        return application.getApplicationContext();
    }

    public static CallManager getCallManager() {
        // Each getter goes back to LeiaBoxEngine.getInstance(), and nothing is cached here.
        return LeiaBoxEngine.getInstance().callManager();
    }

    public static SettingManager getSettingManager() {
        return LeiaBoxEngine.getInstance().settingManager();
    }

    public static AccountManager getAccountManager() {
        return LeiaBoxEngine.getInstance().accountManager();
    }
}
