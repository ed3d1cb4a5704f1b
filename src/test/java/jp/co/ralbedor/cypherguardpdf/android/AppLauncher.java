/*
 * Picks either a launch intent or a VIEW intent, then builds each activity the app starts in turn,
 * up to five, and keeps the last one that stays open as the screen to report. settle runs after
 * each build so that work posted to the main looper has finished before the next started activity
 * is read. The screenshot and the text dump then both read that same activity and the shown
 * dialogs it owns.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test (surefire leaves it out): runs ApplicationImpl and the manifest's launcher
 * activity under Robolectric, or opens -Ddocument=path as another app would (a VIEW intent to
 * ViewFileActivity), follows the activities the app starts, lets the main looper settle, writes a
 * PNG of the window with its dialogs (-Dscreenshot, default target/screenshots/start.png) and
 * prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String document = System.getProperty("document", "");
        Intent intent;
        // An empty document property means a plain launch through the manifest's launcher intent;
        // otherwise the file's absolute path goes into a VIEW intent aimed at ViewFileActivity.
        if (document.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(document).getAbsoluteFile()))
                    .setComponent(new ComponentName(pkg, "jp.co.ralbedor.cypherguardpdf.android.ViewFileActivity"));
        }
        Activity activity = null;
        // At most five hops, so an activity that keeps starting others cannot loop forever; a null
        // intent ends the chain early.
        for (int hop = 0; hop < 5 && intent != null; hop++) {
            // An intent without a component gets an empty name, which Class.forName rejects, so it
            // ends in the assertion error below.
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            Class<? extends Activity> cls;
            try {
                cls = (Class<? extends Activity>) Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new AssertionError("The app cannot start: activity " + name + " is not built yet.");
            }
            System.out.println("START " + name);
            // setup takes the activity through create, start and resume before the looper is
            // settled.
            Activity next = Robolectric.buildActivity(cls, intent).setup().get();
            settle();
            // An activity that finishes at once, such as one that only forwards, is not kept as
            // the screen when an earlier one exists; the first activity is kept even if it
            // finishes, so activity is set after the first hop.
            activity = next.isFinishing() && activity != null ? activity : next;
            // The shadow returns the next intent this activity passed to startActivity, or null
            // when it started none.
            intent = shadowOf(next).getNextStartedActivity();
            // Intents with no component, or aimed at another package, cannot be built here, so
            // they are printed and end the chain.
            if (intent != null && (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(pkg))) {
                System.out.println("STARTED OUTSIDE THE APP " + intent);
                intent = null;
            }
        }
        File out = new File(System.getProperty("screenshot", "target/screenshots/start.png"));
        screenshot(activity, out);
        System.out.println("SCREEN " + activity.getClass().getName() + " written to " + out.getAbsolutePath());
        System.out.println("TITLE " + activity.getTitle());
        printTexts(activity.getWindow().getDecorView(), "");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getOwnerActivity() == activity) {
                System.out.println("DIALOG");
                printTexts(dialog.getWindow().getDecorView(), "  ");
            }
        }
    }

    /** Idles the main looper until background work (coroutines, render threads) has posted back. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of idling with 100 ms pauses give other threads about two seconds to post
        // back; the final idle runs whatever they posted during the last pause.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void screenshot(Activity activity, File out) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap refuses a zero width or height, so a window that was never measured
        // still gets a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White is painted first so that transparent areas are not saved as empty pixels.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        // Dialogs have their own windows, so each shown dialog owned by this activity is drawn
        // over the screen separately.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing() || dialog.getOwnerActivity() != activity) {
                continue;
            }
            View view = dialog.getWindow().getDecorView();
            canvas.save();
            // Centers the dialog on the screen: a 1080 pixel wide screen and an 800 pixel wide
            // dialog shift it right by 140 pixels.
            canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        // The absolute file is used because a bare relative name has no parent in its own path,
        // and getParentFile would then return null.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private static void printTexts(View view, String indent) {
        // Views that are hidden, or inside a hidden parent, are skipped together with their
        // children.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "TEXT " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
