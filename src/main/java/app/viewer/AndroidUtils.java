/*
 * Static helpers for Android views, package metadata, unit conversion and WebView configuration.
 * Some WebSettings setters are looked up once by reflection when the class loads. A setter that is
 * not found stays null. Every reflective call goes through invokeQuietly, which skips a null
 * method and only prints failures, so configuration carries on when a setter is missing.
 */
package app.viewer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;

import java.lang.reflect.Method;

public abstract class AndroidUtils {
    /**
     * Each lookup runs during class initialization. A null here means the setter is absent, and
     * the matching step in applySafeSettings is skipped.
     */
    private static final Method allowFileUrlsMethod = findSafeSettingMethod("setAllowFileAccessFromFileURLs");
    private static final Method allowUniversalUrlsMethod = findSafeSettingMethod("setAllowUniversalAccessFromFileURLs");
    private static final Method mediaGestureMethod = findSafeSettingMethod("setMediaPlaybackRequiresUserGesture");
    private static final Method serialNumberMethod = findSerialNumberMethod();
    private static final Method myUserHandleMethod = findMyUserHandleMethod();

    public static void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token selects the window whose soft input is dismissed.
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static PackageInfo getPackageInfo(Context context, int flags) {
        try {
            String packageName = context.getPackageName();
            return context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup of the calling app's own package is not expected to fail, so the checked
            // exception is rethrown unchecked instead of being handled.
            throw new RuntimeException(e);
        }
    }

    public static int dpToPx(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Example: 16 dp at density 1.5 gives 24.0, which rounds to 24 px.
        return roundToInt(dp * density);
    }

    public static int roundToInt(float x) {
        // Rounds half away from zero by rounding the magnitude and then restoring the sign. So 2.5
        // gives 3, -2.5 gives -3 and -2.4 gives -2, whereas (int)(x + 0.5f) alone would turn -2.5
        // into -2.
        return x < 0 ? -(int) (-x + 0.5f) : (int) (x + 0.5f);
    }

    /**
     * Configures the settings in place and returns the same object for chaining. Images load, and
     * JavaScript and form saving are on. Content and file access, database, DOM storage,
     * geolocation and multiple windows are off.
     */
    public static WebSettings applySafeSettings(WebSettings settings) {
        settings.setBlockNetworkImage(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setGeolocationEnabled(false);
        // These three setters are called reflectively; when a lookup returned null, the step does
        // nothing.
        invokeSetting(allowFileUrlsMethod, settings, false);
        invokeSetting(allowUniversalUrlsMethod, settings, false);
        invokeSetting(mediaGestureMethod, settings, true);
        settings.setSaveFormData(true);
        settings.setSupportMultipleWindows(false);
        return settings;
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context, 0).versionName;
    }

    public static Point getDisplaySize(Display d) {
        Point p = new Point();
        d.getSize(p);
        return p;
    }

    @SuppressWarnings("unchecked")
    private static Method findSafeSettingMethod(final String settingMethodName) {
        try {
            Class<Boolean>[] parameterTypes = new Class[]{boolean.class};
            return WebSettings.class.getMethod(settingMethodName, parameterTypes);
        } catch (Exception e) {
            return null;
        }
    }

    private static void invokeSetting(Method settingMethod, WebSettings instance, boolean value) {
        invokeQuietly(settingMethod, instance, Boolean.valueOf(value));
    }

    private static Method findSerialNumberMethod() {
        try {
            return Class.forName("android.os.UserManager").getMethod("getSerialNumberForUser",
                    Class.forName("android.os.UserHandle"));
        } catch (Exception e) {
            return null;
        }
    }

    private static Method findMyUserHandleMethod() {
        try {
            return android.os.Process.class.getMethod("myUserHandle");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A null method means the feature was not found at class load, so nothing happens. Exceptions
     * thrown by the invocation are printed and not rethrown.
     */
    private static void invokeQuietly(Method method, Object instance, Object... args) {
        if (method == null) {
            return;
        }

        try {
            method.invoke(instance, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static View setLeftPadding(View view, int value) {
        // Only the left padding changes; top, right and bottom are read back from the view so they
        // keep their values.
        view.setPadding(value, view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        return view;
    }
}
