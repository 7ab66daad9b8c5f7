/*
 * Debug-only logging helpers: each level method writes through android.util.Log only when
 * GlobalApplication.DEBUG is set. The tag is built from the calling code's location, read from the
 * current stack trace.
 */
package com.jalbetra.nicebundle.Util;

import android.util.Log;

import com.jalbetra.nicebundle.GlobalApplication;

public class Dlog {
    static final String TAG = "SUPERT";
    public static final void e(final String msg) {
        if (GlobalApplication.DEBUG) Log.e(tag(), msg);
    }
    public static final void w(final String msg) {
        if (GlobalApplication.DEBUG) Log.w(tag(), msg);
    }
    public static final void i(final String msg) {
        if (GlobalApplication.DEBUG) Log.i(tag(), msg);
    }
    public static final void d(final String msg) {
        if (GlobalApplication.DEBUG) Log.d(tag(), msg);
    }
    public static final void v(final String msg) {
        if (GlobalApplication.DEBUG) Log.v(tag(), msg);
    }

    public static String buildLogMsg(String message) {

        StackTraceElement ste = Thread.currentThread().getStackTrace()[4];

        StringBuilder sb = new StringBuilder();

        sb.append("[");

        sb.append(ste.getFileName().replace(".java", ""));

        sb.append("::");

        sb.append(ste.getMethodName());

        sb.append("]");

        sb.append(message);

        return sb.toString();

    }
    /**
     * Takes the frame at a fixed depth of 4 counted from getStackTrace, so any extra call level
     * between the caller and tag would shift which frame gets named. The class name is cut after
     * its last dot, giving tags like SUPERT# MainActivity.onCreate(MainActivity.java:42).
     */
    private static String tag() {
        final StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        int index = 4;

        final String fileName = ste[index].getFileName();
        final String className = ste[index].getClassName();
        final String methodName = ste[index].getMethodName();
        final int lineNumber = ste[index].getLineNumber();

        return TAG + "# " + className.substring(className.lastIndexOf(".") + 1) + "." + methodName + "(" + fileName + ":" + lineNumber + ")";
    }
}
