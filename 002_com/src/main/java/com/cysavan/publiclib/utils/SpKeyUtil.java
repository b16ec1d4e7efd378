package com.cysavan.publiclib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drasarex.streamy.utils.UtilsApp;

/**
 * Values kept across calls in SharedPreferences: the meeting's tags as JSON.
 * Java, because Kotlin callers use both {@code meetingContent} and {@code getMeetingContent()}.
 */
public class SpKeyUtil {

    private static final String NAME = "sp_key";
    private static final String KEY_MEETING_CONTENT = "meeting_content";

    private static final SpKeyUtil INSTANCE = new SpKeyUtil();

    public static SpKeyUtil getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return UtilsApp.INSTANCE.getApplicationByReflect().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** null when nothing is stored. */
    public String getMeetingContent() {
        return prefs().getString(KEY_MEETING_CONTENT, null);
    }

    public void setMeetingContent(String content) {
        prefs().edit().putString(KEY_MEETING_CONTENT, content).apply();
    }
}
