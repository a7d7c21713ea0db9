/*
 * Formats a Throwable into a string: its own frames, then its suppressed exceptions indented by a
 * tab, then its cause chain. All of it is built by recursion into one StringBuilder, and a null
 * Throwable gives an empty string.
 */
package com.aliyun.alink.sdk.alirn;

import android.os.Build;

public class StackTraces {

    public static String formatStackTrace(Throwable e) {
        String stack = "";
        if (e == null) {
            return stack;
        }
        StringBuilder sb = new StringBuilder();
        appendThrowable(e, "", sb);
        stack = sb.toString();
        return stack;
    }

    private static void appendThrowable(Throwable e, String prefix, StringBuilder sb) {
        // The header line ends with "\r\n", while frame lines end with "\n".
        sb.append(e.toString()).append("\r\n");
        StackTraceElement stackTraceElements[] = e.getStackTrace();
        if (stackTraceElements != null) {
            for (int i = 0; i < stackTraceElements.length; i++) {
                // The prefix is empty at top level and a single tab inside suppressed blocks;
                // nested suppressed blocks stay at one tab because "\t" is passed, not appended.
                sb.append(prefix);
                sb.append("\tat ");
                sb.append(stackTraceElements[i].toString());
                sb.append("\n");
            }
        }

        // getSuppressed exists only from API 19 (KITKAT), so on older devices suppressed
        // exceptions are left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Throwable suppressedThrowables[] = e.getSuppressed();
            if (suppressedThrowables != null) {
                for (Throwable throwable : suppressedThrowables) {
                    sb.append("\tSuppressed: ");
                    appendThrowable(throwable, "\t", sb);
                }
            }
        }


        Throwable cause = e.getCause();
        if (cause != null) {
            sb.append(prefix);
            sb.append("Caused by: ");
            // Causes keep the caller's prefix, so a cause inside a suppressed block stays indented
            // at the same level.
            appendThrowable(cause, prefix, sb);
        }
    }
}
