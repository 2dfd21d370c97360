/*
 * Passes calls on to the platform log behind a global debug switch and per-level switches held in
 * static fields. Verbose, info and debug messages print only when debug and their own level are
 * both on. Warnings and errors always print in debug mode and otherwise follow their own level
 * switch. With debug off, for example, v, i and d stay silent whatever setV, setI or setD say.
 */
package com.zenredex.util;

public class Log {

    /**
     * Master switch; it starts on, as do all the level switches.
     */
    private static boolean debug = true;

    public static void setDEBUG(boolean isdebug) {
        debug = isdebug;
    }

    public static boolean isInDebugMode() {
        return debug;
    }

    /***
     * SET FILTER FOR DIFFERENT LEVELS OF LOGGING SET TO TRUE TO LOG
     */

    /** THE VERBOSE LEVEL LOGGING */
    private static boolean verboseEnabled = true;

    public static void setV(boolean v) {
        verboseEnabled = v;
    }

    /** THE ERROR LEVEL LOGGING */
    private static boolean errorEnabled = true;

    /** THE INFO LEVEL LOGGING */
    private static boolean infoEnabled = true;

    /** THE DEBUG LEVEL LOGGING */
    private static boolean debugLogEnabled = true;

    /** THE WARNING LEVEL LOGGING */
    private static boolean warnEnabled = true;

    public static void setE(boolean e) {
        errorEnabled = e;
    }

    public static void setI(boolean i) {
        infoEnabled = i;
    }

    public static void setD(boolean d) {
        debugLogEnabled = d;
    }

    public static void setW(boolean w) {
        warnEnabled = w;
    }

    /**
     * Both flags are read on each call, so a setter takes effect for the next message.
     */
    public static void v(String tag, String msg) {
        if (debug && verboseEnabled)
            android.util.Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (debug && infoEnabled)
            android.util.Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (debug && debugLogEnabled)
            android.util.Log.d(tag, msg);
    }

    /**
     * While debug is on, warnings ignore warnEnabled.
     */
    public static void w(String tag, String msg) {
        if (debug) {
            android.util.Log.w(tag, msg);
        } else {
            if (warnEnabled)
                android.util.Log.w(tag, msg);
        }
    }

    /**
     * While debug is on, errors ignore errorEnabled.
     */
    public static void e(String tag, String msg) {
        if (debug) {
            android.util.Log.e(tag, msg);
        } else {
            if (errorEnabled)
                android.util.Log.e(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (debug && verboseEnabled)
            android.util.Log.v(tag, msg, tr);
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (debug && infoEnabled)
            android.util.Log.i(tag, msg, tr);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (debug && debugLogEnabled)
            android.util.Log.d(tag, msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (debug) {
            android.util.Log.w(tag, msg, tr);
        } else {
            if (warnEnabled)
                android.util.Log.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (debug) {
            android.util.Log.e(tag, msg, tr);
        } else {
            if (errorEnabled)
                android.util.Log.e(tag, msg, tr);
        }
    }

}
