/*
 * Reports whether the current thread runs under JUnit by scanning its stack trace for a class
 * whose name starts with "junit.".
 */
package de.greenrobot.utils;

public class TestUtils {
    public static boolean isInsideUnitTest() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement stackTraceElement : stackTrace) {
            // Only the "junit." prefix matches, so frames from "org.junit" classes alone return
            // false.
            if (stackTraceElement.getClassName().startsWith("junit.")) {
                return true;
            }
        }
        return false;
    }
}
