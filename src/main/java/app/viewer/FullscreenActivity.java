/*
 * Base activity that measures the display once in onCreate and switches the decor view between a
 * fullscreen and a normal system UI visibility mask. The static block reads each SYSTEM_UI_FLAG
 * constant from View by reflection, with 0 meaning absent, and builds the candidate masks.
 * measureDisplay uses the immersive mask only when all immersive constants and Display.getRealSize
 * exist and the real size was obtained; otherwise it uses the layout mask. setFullscreen applies
 * whichever masks measureDisplay stored, so measureDisplay must run first.
 */
package app.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class FullscreenActivity extends Activity {
    private static final Method realSizeMethod = findRealSizeMethod();
    private static final boolean actionBarManaged = true;
    private static final int hideFlags;

    private static final int layoutFlags;

    private static final int immersiveFlags;

    private static final int clearMask;

    static {
        int immersive = getSystemUiFlag("SYSTEM_UI_FLAG_IMMERSIVE");
        int hideNav = getSystemUiFlag("SYSTEM_UI_FLAG_HIDE_NAVIGATION");
        int layoutHideNav = getSystemUiFlag("SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION");
        int layoutStable = getSystemUiFlag("SYSTEM_UI_FLAG_LAYOUT_STABLE");
        int fullscreen = getSystemUiFlag("SYSTEM_UI_FLAG_FULLSCREEN");
        int layoutFullscreen = getSystemUiFlag("SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN");
        // Immersive mode needs all six constants plus getRealSize. If any of them is missing,
        // immersiveFlags is 0, which measureDisplay treats as disabled.
        if (realSizeMethod != null &&
                allNonZero(immersive, hideNav, layoutHideNav, layoutStable, fullscreen, layoutFullscreen)) {
            immersiveFlags = immersive | hideNav | layoutHideNav | layoutStable | fullscreen | layoutFullscreen;
        } else {
            immersiveFlags = 0;
        }

        // Without all three layout constants, the layout mask falls back to LOW_PROFILE alone.
        if (allNonZero(
                getSystemUiFlag("SYSTEM_UI_FLAG_FULLSCREEN"),
                getSystemUiFlag("SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN"),
                getSystemUiFlag("SYSTEM_UI_FLAG_LAYOUT_STABLE"))) {
            layoutFlags =
                    getSystemUiFlag("SYSTEM_UI_FLAG_FULLSCREEN") |
                            getSystemUiFlag("SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN") |
                            getSystemUiFlag("SYSTEM_UI_FLAG_LAYOUT_STABLE") |
                            View.SYSTEM_UI_FLAG_LOW_PROFILE;
        } else {
            layoutFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }

        hideFlags =
                getSystemUiFlag("SYSTEM_UI_FLAG_FULLSCREEN") |
                        getSystemUiFlag("SYSTEM_UI_FLAG_HIDE_NAVIGATION") |
                        View.SYSTEM_UI_FLAG_LOW_PROFILE;

        // clearMask removes the hiding bits (fullscreen, hide navigation, low profile and
        // immersive) but keeps the layout bits. For example, from FULLSCREEN | LAYOUT_FULLSCREEN |
        // LAYOUT_STABLE | LOW_PROFILE it leaves LAYOUT_FULLSCREEN | LAYOUT_STABLE as the normal
        // mask.
        clearMask = ~(hideFlags | immersive);
    }

    private Point realSize;
    private Point usableSize;
    private int fullscreenFlags;
    private int normalFlags;
    private boolean fullscreen;

    public int getWidth(boolean previewWithNavBar) {
        // The two sizes differ only after measureDisplay obtained a size from getRealSize;
        // otherwise both fields hold the same point.
        return previewWithNavBar ? realSize.x : usableSize.x;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean value) {
        fullscreen = value;
        // Uses the masks chosen by measureDisplay; before that runs, both mask fields are still 0.
        getWindow().getDecorView().setSystemUiVisibility(value ? fullscreenFlags : normalFlags);

        if (!actionBarManaged) {
            if (value) {
                getActionBar().hide();
            } else {
                getActionBar().show();
            }
        }
    }

    public boolean toggleFullscreen() {
        boolean newValue = !isFullscreen();
        setFullscreen(newValue);
        return newValue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Measuring must come before setFullscreen(true), which reads fullscreenFlags.
        measureDisplay();
        setFullscreen(true);

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Nothing to do.
                    }
                });
    }

    private void measureDisplay() {
        Display display = getWindowManager().getDefaultDisplay();

        // On API 30 and later, the usable size is the current window bounds minus the system
        // window insets on each side. Older versions use Display.getSize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            final WindowMetrics metrics = wm.getCurrentWindowMetrics();
            final WindowInsets insets = metrics.getWindowInsets();
            final Rect bounds = metrics.getBounds();

            usableSize = new Point(
                    bounds.width() - insets.getSystemWindowInsetLeft() - insets.getSystemWindowInsetRight(),
                    bounds.height() - insets.getSystemWindowInsetTop() - insets.getSystemWindowInsetBottom());
        } else {
            usableSize = AndroidUtils.getDisplaySize(display);
        }
        // Starts with the layout mask and equal sizes. The code below upgrades both only if
        // immersive mode is available and getRealSize succeeds.
        realSize = usableSize;

        fullscreenFlags = layoutFlags;
        normalFlags = fullscreenFlags & clearMask;

        if (immersiveFlags == 0) {
            return;
        }

        Point measuredSize = new Point();
        try {
            // On failure the stack trace is printed, and the layout mask and equal sizes set above
            // stay in effect.
            realSizeMethod.invoke(display, measuredSize);
        } catch (Exception e) {
            e.printStackTrace();

            return;
        }
        realSize = measuredSize;

        fullscreenFlags = immersiveFlags;
        normalFlags = fullscreenFlags & clearMask;
    }

    private static Method findRealSizeMethod() {
        try {
            @SuppressWarnings("unchecked")
                    Class<Point>[] parameterTypes = new Class[]{Point.class};
            return Display.class.getMethod("getRealSize", parameterTypes);
        } catch (Exception e) {
            return null;
        }
    }

    // Returns true iff all parameters are not zero.
    private static boolean allNonZero(int... values) {
        for (int value : values) {
            if (value == 0) {
                return false;
            }
        }
        return true;
    }

    private static int getSystemUiFlag(String constantName) {
        try {
            Field field = View.class.getField(constantName);
            // Reads the static int. A missing constant gives 0, which the static block uses to
            // mean not available, while an access error is rethrown.
            return field.getInt(null);
        } catch (NoSuchFieldException e) {
            return 0;
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
