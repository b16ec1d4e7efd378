// Stand-in for the conference/IM engine: its printf-style logger, writing to android.util.Log.
package com.hileia.common.utils;

import android.util.Log;

public final class XLog {
    private XLog() {
    }

    public static void i(String tag, String fmt, Object... args) {
        Log.i(tag, format(fmt, args));
    }

    public static void d(String tag, String fmt, Object... args) {
        Log.d(tag, format(fmt, args));
    }

    public static void w(String tag, String fmt, Object... args) {
        Log.w(tag, format(fmt, args));
    }

    public static void e(String tag, String fmt, Object... args) {
        Log.e(tag, format(fmt, args));
    }

    // a message without arguments is logged as it is, so a '%' in it needs no escaping
    private static String format(String fmt, Object... args) {
        return args == null || args.length == 0 ? String.valueOf(fmt) : String.format(fmt, args);
    }
}
