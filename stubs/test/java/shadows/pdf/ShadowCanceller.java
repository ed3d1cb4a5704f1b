package shadows.pdf;

import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.ralbedor.cypherguardpdf.android.fpdfemb.Canceller;

/**
 * Stand-in for the native side of fpdfemb.Canceller (the PDF engine in libCypherGuardPdf): the cancel
 * token is a flag that ShadowPage's render reads.
 */
@Implements(Canceller.class)
public class ShadowCanceller {
    @Implementation
    protected static long createNativePeer() {
        return ShadowDocument.add(new AtomicBoolean());
    }

    @Implementation
    protected static void destroyNativePeer(long nativePeer) {
        ShadowDocument.peers.remove(nativePeer);
    }

    @Implementation
    protected static void cancel(long nativePeer) {
        ((AtomicBoolean) ShadowDocument.get(nativePeer)).set(true);
    }
}
