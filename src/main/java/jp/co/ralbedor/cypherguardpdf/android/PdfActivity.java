package jp.co.ralbedor.cypherguardpdf.android;

import app.viewer.FullscreenActivity;
import session.DocumentSession;

/**
 * The viewer: shows the document whose handle info comes in EXTRA_HANDLE.
 */
public class PdfActivity extends FullscreenActivity {
    /**
     * The LocalFileHandle.BaseInfo of the document to show.
     */
    static final String EXTRA_HANDLE = "jp.co.ralbedor.cypherguardpdf.android.PdfActivity.EXTRA_HANDLE";

    /**
     * A loaded capsule session that MainActivity hands over; null for a PDF.
     */
    static DocumentSession pendingSession;

    public enum FittingMode {
        PAGE, WIDTH, HEIGHT
    }
}
