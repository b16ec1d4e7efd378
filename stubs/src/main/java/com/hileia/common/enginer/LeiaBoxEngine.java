// Stand-in for the conference/IM engine: its entry point, the managers and the one event listener.
package com.hileia.common.enginer;

import android.content.Context;

import com.hileia.common.listener.ILeiaBoxEventListener;
import com.hileia.common.manager.AccountManager;
import com.hileia.common.manager.CallManager;
import com.hileia.common.manager.IMManager;
import com.hileia.common.manager.SettingManager;

import java.io.File;

public class LeiaBoxEngine {
    private static final LeiaBoxEngine INSTANCE = new LeiaBoxEngine();

    private final IMManager imManager = new IMManager();
    private final CallManager callManager = new CallManager();
    private final AccountManager accountManager = new AccountManager();
    private final SettingManager settingManager = new SettingManager();
    private volatile ILeiaBoxEventListener eventListener;

    private LeiaBoxEngine() {
    }

    public static LeiaBoxEngine getInstance() {
        return INSTANCE;
    }

    /** the engine keeps its folders under the app's files dir */
    public void init(Context context) {
        settingManager.setRootDir(new File(context.getFilesDir(), "leiabox"));
    }

    /** every notification of the engine goes to this listener, on the main looper */
    public void setEventListener(ILeiaBoxEventListener listener) {
        eventListener = listener;
    }

    public ILeiaBoxEventListener getEventListener() {
        return eventListener;
    }

    public IMManager imManager() {
        return imManager;
    }

    public CallManager callManager() {
        return callManager;
    }

    public AccountManager accountManager() {
        return accountManager;
    }

    public SettingManager settingManager() {
        return settingManager;
    }
}
