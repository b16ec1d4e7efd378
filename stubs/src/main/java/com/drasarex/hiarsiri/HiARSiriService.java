// Stand-in for the voice assistant service (package com.drasarex.hiarsiri): keeps the word sets each session submits and speaks a word back through the session's callback.
package com.drasarex.hiarsiri;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HiARSiriService extends Service {

    public static final String ACTION_READY = "hiar.broadcast.action.HIARSIRISERVICE_READY";

    /** The word sets of one client session; the service keeps them until the client replaces or clears them. */
    private static final class Session {
        IHiARCallbackAidlInterface callback;
        final Set<String> normal = Collections.synchronizedSet(new LinkedHashSet<>());
        final Set<String> appControl = Collections.synchronizedSet(new LinkedHashSet<>());
        final Set<String> contact = Collections.synchronizedSet(new LinkedHashSet<>());
    }

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    private static Session session(String sessionId) {
        return SESSIONS.computeIfAbsent(sessionId, id -> new Session());
    }

    private static void replace(Set<String> target, Bundle commands, String key) {
        ArrayList<String> words = commands == null ? null : commands.getStringArrayList(key);
        synchronized (target) {
            target.clear();
            if (words != null) target.addAll(words);
        }
    }

    private final IHiARBinderAidlInterface.Stub binder = new IHiARBinderAidlInterface.Stub() {
        @Override
        public void registerCallback(String sessionId, IHiARCallbackAidlInterface callback) {
            session(sessionId).callback = callback;
        }

        @Override
        public void setNormalCommands(String sessionId, Bundle commands) {
            replace(session(sessionId).normal, commands, "NormalCommand");
        }

        @Override
        public void setAppControlCommands(String sessionId, Bundle commands) {
            replace(session(sessionId).appControl, commands, "AppCommand");
        }

        @Override
        public void setHiLeiaContactCommands(String sessionId, Bundle commands) {
            replace(session(sessionId).contact, commands, "ContactCommand");
        }

        @Override
        public void clearNormalCommands(String sessionId) {
            session(sessionId).normal.clear();
        }

        @Override
        public void clearAppControlCommands(String sessionId) {
            session(sessionId).appControl.clear();
        }

        @Override
        public void clearHiLeiaContactCommands(String sessionId) {
            session(sessionId).contact.clear();
        }
    };

    /** Tells the clients that the service is up, as the real one does once it is ready. */
    @Override
    public void onCreate() {
        super.onCreate();
        sendBroadcast(new Intent(ACTION_READY));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The words a session registered, by type: "Normal", "AppControl" or "Contact"; empty when unknown. */
    public static Set<String> commandsOf(String sessionId, String type) {
        Session s = SESSIONS.get(sessionId);
        if (s == null) return Collections.emptySet();
        Set<String> set = "Normal".equals(type) ? s.normal : "AppControl".equals(type) ? s.appControl : s.contact;
        synchronized (set) {
            return new LinkedHashSet<>(set);
        }
    }

    /** The ids of the sessions that registered a callback. */
    public static Set<String> sessionIds() {
        return new LinkedHashSet<>(SESSIONS.keySet());
    }

    /**
     * Recognises a spoken word: every session holding it gets it back through its callback, in the set's own
     * recognise call. Returns how many sessions were told.
     */
    public static int speak(String word) {
        int told = 0;
        for (Session s : SESSIONS.values()) {
            if (s.callback == null) continue;
            try {
                if (s.normal.contains(word)) {
                    s.callback.recognizeNormalCommand(word, 0);
                } else if (s.contact.contains(word)) {
                    s.callback.recognizeContactCommand(word, 0);
                } else if (s.appControl.contains(word)) {
                    s.callback.recognizeAppControlCommand(word, 0);
                } else {
                    continue;
                }
                told++;
            } catch (RemoteException e) {
                SESSIONS.values().remove(s);
            }
        }
        return told;
    }
}
