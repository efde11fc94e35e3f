/*
 * Static wrappers over android.util.Log that drop each message unless the flag for its level is
 * on. The untagged variants build their tag from the caller's stack frame through callerTag, while
 * the Tag variants use the tag given. Each flag is class-wide static state read on every call, so
 * changing one affects all callers at once.
 */
package com.valneria.mobile_phone.lamembers.support;

import android.annotation.SuppressLint;
import android.util.Log;

public class Logger {

    /**
     * Starts false, so debug output of every debug variant is suppressed while it stays false.
     */
    private static boolean debugEnabled;

    private static boolean infoEnabled = true;

    private static boolean warnEnabled = true;

    private static boolean errorEnabled = true;

    /**
     * Gates only logInfoTag, separately from infoEnabled, so tagged and caller-tagged info output
     * can be switched apart.
     */
    private static boolean infoTagEnabled = true;

    public static void logDebug(String message) {
        if (debugEnabled) {
            Log.d(callerTag(), message);
        }
    }

    /**
     * Takes an explicit tag, so it skips the stack walk that callerTag performs for the untagged
     * variants.
     */
    public static void logDebugTag(String tag, String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }

    public static void logDebugThrowable(String message, Throwable throwable) {
        if (debugEnabled) {
            Log.d(callerTag(), message, throwable);
        }
    }


    public static void logError(String message) {
        if (errorEnabled) {
            Log.e(callerTag(), message);
        }
    }

    public static void logErrorThrowable(String message, Throwable throwable) {
        if (errorEnabled) {
            Log.e(callerTag(), message, throwable);
        }
    }

    // Builds a tag from the calling class, method and line number
    @SuppressLint("DefaultLocale")
    private static String callerTag() {
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Index 4 skips the frames of the stack-trace call, callerTag and the public log method,
        // so the tag names the code that called Logger; calling callerTag through any extra helper
        // layer would shift this index and name the wrong frame.
        final StackTraceElement caller = stack[4];
        String className = caller.getClassName();
        String methodName = caller.getMethodName();
        className = className.substring(className.lastIndexOf(".") + 1);
        return String.format("%s.%s(L:%d)", className, methodName, caller.getLineNumber());
    }

    @SuppressWarnings("unused")
    public static void logInfo(String message) {
        if (infoEnabled) {
            Log.i(callerTag(), message);
        }
    }

    public static void logInfoTag(String tag, String message) {
        if (infoTagEnabled) {
            Log.i(tag, message);
        }
    }

    @SuppressWarnings("unused")
    public static void logWarn(String message) {
        if (warnEnabled) {
            Log.w(callerTag(), message);
        }
    }

    @SuppressWarnings("unused")
    public static void logWarnThrowable(String message, Throwable throwable) {
        if (warnEnabled) {
            Log.w(callerTag(), message, throwable);
        }
    }
}
