/*
 * Stand-in for greenrobot's MyLog logging helper, which no registry serves: the members that the
 * project calls, written onto android.util.Log under TAG.
 */
package de.greenrobot;

import android.util.Log;

public class MyLog {
    public static String TAG = "MyLog";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void v(String msg, Throwable th) {
        Log.v(TAG, msg, th);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String msg, Throwable th) {
        Log.d(TAG, msg, th);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String msg, Throwable th) {
        Log.i(TAG, msg, th);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String msg, Throwable th) {
        Log.w(TAG, msg, th);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable th) {
        Log.e(TAG, msg, th);
    }

    public static void memory(String msg) {
        memory(Log.DEBUG, msg);
    }

    /** Logs the message with the heap memory in use, at the given android.util.Log priority. */
    public static void memory(int priority, String msg) {
        Runtime runtime = Runtime.getRuntime();
        long usedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        Log.println(priority, TAG, msg + " (memory used: " + usedKb + " KB)");
    }
}
