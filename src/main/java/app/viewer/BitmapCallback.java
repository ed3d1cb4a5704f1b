/*
 * Adapts delivery of a bitmap to a generic apply call; onBitmap passes the bitmap on and drops
 * apply's result.
 */
package app.viewer;

import android.graphics.Bitmap;

/**
 * Receives a rendered page bitmap; implementations override apply.
 */
public abstract class BitmapCallback {
    public abstract Object apply(Object o);

    public void onBitmap(Bitmap bitmap) {
        apply(bitmap);
    }
}
