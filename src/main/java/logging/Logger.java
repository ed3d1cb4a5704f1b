/*
 * Static wrappers over android.util.Log: debug maps to Log.d, error to Log.e and both log variants
 * to Log.i.
 */
package logging;

import android.util.Log;

/**
 * The DRM library's log, written to the Android log. log(message) goes out under the library's own
 * tag.
 */
public abstract class Logger {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void log(String message) {
        Log.i("ValleRex", message);
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
