package jp.co.ralbedor.cypherguardpdf.android.fpdfemb;

import java.io.Closeable;

/**
 * Owns a native cancel token that is passed to Page.render. After close, nativePeer is 0.
 */
public class Canceller implements Closeable {
    long nativePeer;

    public Canceller() {
        nativePeer = createNativePeer();
        if (nativePeer == 0) {
            throw new OutOfMemoryError("native new failed.");
        }
    }

    private static native long createNativePeer();

    private static native void destroyNativePeer(long nativePeer);

    private static native void cancel(long nativePeer);

    /**
     * Mark running render task as canceled.
     */
    public void cancel() {
        cancel(nativePeer);
    }

    /**
     * Release native resource.
     */
    @Override
    public void close() {
        try {
            if (nativePeer != 0)
                destroyNativePeer(nativePeer);
        } finally {
            // Zeroed in finally so that a second close never destroys the peer twice.
            nativePeer = 0;
        }
    }

}
