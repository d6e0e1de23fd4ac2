/*
 * Static logging front end over android.util.Log that writes everything under the tag "AMS". Every
 * d overload has an empty body, so debug calls elsewhere print nothing, but their string arguments
 * are still built at the call site. The e, i and w overloads write to Log. Their two-argument
 * forms glue the given tag onto the text instead of using it as the log tag.
 */
package de.telbevex.android.utils;

import android.os.Debug;

/**
 * Logger class. Provides various methods to print log messages.
 */
public class Logger {

	private static final String TAG = "AMS";

	// debug output is disabled
	public static void d(String text) {
	}

    public static void d(String tag, String text) {
    }

	public static void e(String text) {
		android.util.Log.e(TAG, text);
	}

    public static void e(String tag, String text) {
        // There is no separator, so tag "X" with text "y" is logged as "Xy" under "AMS".
        android.util.Log.e(TAG, tag + text);
    }

    public static void i(String text) {
		android.util.Log.i(TAG, text);
	}

    public static void i(String tag, String text) {
        android.util.Log.i(TAG, tag + text);
    }

	public static void w(String text) {
		android.util.Log.w(TAG, text);
	}

    public static void w(String tag, String text) {
        android.util.Log.w(TAG, tag + text);
    }

	public static void d(String text, Throwable throwable) {
	}

	public static void e(String text, Throwable throwable) {
		android.util.Log.e(TAG, text, throwable);
	}

	public static void i(String text, Throwable throwable) {
		android.util.Log.i(TAG, text, throwable);
	}

	public static void w(String text, Throwable throwable) {
		android.util.Log.w(TAG, text, throwable);
	}

	public static void logMemoryState() {
        // Bytes are divided by 1024 and cast to int, so 3,145,728 bytes shows as 3072 Kb. The raw
        // values in the messages are read again, so they can differ slightly from the Kb figures.
        int totalRuntimeMemory = (int) (Runtime.getRuntime().totalMemory() / 1024);
        int freeRuntimeMemory = (int) (Runtime.getRuntime().freeMemory() / 1024);
        int nativeHeapAllocatedSize = (int) (Debug.getNativeHeapAllocatedSize() / 1024);

        i("^^^ Runtime.totalMemory: " + Runtime.getRuntime().totalMemory() + " (" + totalRuntimeMemory + "Kb)");
        i("^^^ Runtime.freeMemory: " + Runtime.getRuntime().freeMemory() + " (" + freeRuntimeMemory + "Kb)");
        i("^^^ nativeHeapAllocatedSize: " + Debug.getNativeHeapAllocatedSize() + " (" + nativeHeapAllocatedSize + "Kb)");

    }
}
