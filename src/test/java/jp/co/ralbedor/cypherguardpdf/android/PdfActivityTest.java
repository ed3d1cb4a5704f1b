/*
 * Robolectric tests that drive PdfActivity the way a user would. Each test writes a small PDFBox
 * document into the documents folder, or serves it through a content provider. It then opens the
 * file from MainActivity's list or URI extra and waits until the current page fragment holds a
 * rendered bitmap. From there it uses synthetic touch events, menu items and results handed back
 * from the outline and favorites screens. The documents folder is set before every test, and the
 * controller field keeps the last viewer built so tests can destroy or reconfigure it. A test must
 * go through open or show before any helper that reads the current page fragment.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import static jp.co.ralbedor.cypherguardpdf.android.MainActivityTest.dialog;
import static jp.co.ralbedor.cypherguardpdf.android.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.viewer.CachingPagerAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes bitmaps hold real rendered pixels, which hasInk depends on to find
 * the black square.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfActivityTest {
    /**
     * Placed on page 1's upper link and compared with the data of the VIEW intent the viewer
     * starts.
     */
    private static final String LINK = "https://example.com/manual";
    /**
     * Set before each test; PDFs written here are what the documents list shows.
     */
    private File documents;
    /**
     * Holds the last PdfActivity built by show, so tests can destroy it and reopen or push a
     * configuration change through it.
     */
    private ActivityController<PdfActivity> controller;

    @Before
    public void confirmNoticeAndGrantStorage() {
        MainActivityTest.skipFirstRun();
        documents = ApplicationImpl.getDocumentsDir();
    }

    /**
     * Page indexes are zero-based, so page 2 here is the third page.
     */
    private static PDPageFitDestination destination(PDDocument doc, int page) {
        PDPageFitDestination destination = new PDPageFitDestination();
        destination.setPage(doc.getPage(page));
        return destination;
    }

    /**
     * A titled outline entry pointing at a zero-based page; children are added with addLast by the
     * caller.
     */
    private static PDOutlineItem bookmark(PDDocument doc, String title, int page) {
        PDOutlineItem item = new PDOutlineItem();
        item.setTitle(title);
        item.setDestination(destination(doc, page));
        return item;
    }

    /** Three 300 x 600 pages, each with a black square; page 1 links to LINK at its top and to page 3 at its bottom. */
    private static File makePdf(File file, String layout, boolean rightToLeft) throws IOException {
        // PDFBox's save needs the folder to exist.
        file.getParentFile().mkdirs();
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                PDPage page = new PDPage(new PDRectangle(300, 600));
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.addRect(100, 250, 100, 100);
                    content.fill();
                }
            }
            PDAnnotationLink uri = new PDAnnotationLink();
            uri.setRectangle(new PDRectangle(50, 450, 200, 100));
            PDActionURI action = new PDActionURI();
            action.setURI(LINK);
            uri.setAction(action);
            PDAnnotationLink toPage = new PDAnnotationLink();
            toPage.setRectangle(new PDRectangle(50, 50, 200, 100));
            toPage.setDestination(destination(doc, 2));
            doc.getPage(0).setAnnotations(Arrays.asList(uri, toPage));

            PDDocumentOutline outline = new PDDocumentOutline();
            PDOutlineItem one = bookmark(doc, "One", 0);
            one.addLast(bookmark(doc, "One.1", 2));
            outline.addLast(one);
            outline.addLast(bookmark(doc, "Two", 1));
            doc.getDocumentCatalog().setDocumentOutline(outline);
            // The viewer shows this title; the first test checks it.
            doc.getDocumentInformation().setTitle("Three Pages");
            if (layout != null) {
                // The layout name goes into the catalog's PageLayout entry as given; null leaves
                // the default layout.
                doc.getDocumentCatalog().getCOSObject().setName(COSName.PAGE_LAYOUT, layout);
            }
            if (rightToLeft) {
                PDViewerPreferences preferences = new PDViewerPreferences(new COSDictionary());
                preferences.setReadingDirection(PDViewerPreferences.READING_DIRECTION.R2L);
                doc.getDocumentCatalog().setViewerPreferences(preferences);
            }
            doc.save(file);
        }
        return file;
    }

    /**
     * Each round advances the paused main looper by 10 ms and sleeps 5 ms of real time, so both
     * posted work and wall-clock time move on. After at most 500 rounds the final assert fails the
     * test instead of letting it hang.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A null fragment means the pager has no current page yet; a null bitmap means it hasn't been
     * drawn.
     */
    private static boolean drawn(PdfActivity activity) {
        PageSpreadFragment page = activity.getCurrentPageFragment();
        return page != null && page.getBitmap() != null;
    }

    /**
     * setup runs the activity up to resumed. When the error dialog shows instead, no page will
     * ever be drawn, so waiting is skipped and a broken file returns at once.
     */
    private PdfActivity show(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(PdfActivity.class, intent).setup();
        PdfActivity activity = controller.get();
        if (dialog(activity, "error_dialog") == null) {
            waitFor(() -> drawn(activity));
        }
        return activity;
    }

    /** Opens the only document from the documents list, as the user does. */
    private PdfActivity open() throws InterruptedException {
        // Each idle drains the main looper, so the menu switch, the list fill and the activity
        // start have happened before the next step reads them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(main).clickMenuItem(R.id.menu_section_documents);
        idle();
        ListView list = ((FolderFragment) main.getFragmentManager().findFragmentById(R.id.container)).getListView();
        // Row 0 is taken as the document, so the folder must hold just one file.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        // The viewer is built from the exact intent MainActivity started, carrying whatever extras
        // the list put on it.
        return show(shadowOf(main).getNextStartedActivity());
    }

    /** Makes the three-page PDF in the documents folder and opens it. */
    private PdfActivity open(String layout, boolean rightToLeft) throws IOException, InterruptedException {
        makePdf(new File(documents, "three.pdf"), layout, rightToLeft);
        return open();
    }

    /**
     * The screen is built from the intent the viewer started, so it gets the same extras a real
     * launch would.
     */
    private static <T extends Activity> T startFromMenu(PdfActivity activity, int itemId, Class<T> screen) {
        shadowOf(activity).clickMenuItem(itemId);
        return Robolectric.buildActivity(screen, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** Taps a row of a screen started for a result and hands its result back to the viewer. */
    private static void choose(PdfActivity activity, Activity screen, ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(activity).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * The position is a pager item, not a page. In two-page mode item 1 is the second spread,
     * which starts at page index 2.
     */
    private static void turnTo(PdfActivity activity, int position) throws InterruptedException {
        ((ViewPager) activity.findViewById(R.id.pdf_pager)).setCurrentItem(position);
        waitFor(() -> drawn(activity));
    }

    /**
     * A single-pointer event with no meta state; it is recycled after dispatch because obtain
     * draws from a pool.
     */
    private static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A two-finger event: both fingers on one vertical line, at y0 and y1. */
    private static void pinch(View view, long downTime, int action, float y0, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 160;
            coords[i].y = i == 0 ? y0 : y1;
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        SystemClock.sleep(20);
    }

    /**
     * Two down/up pairs at (100, 100), each with its own down time, 50 ms between events so the
     * pair reads as a double tap.
     */
    private static void doubleTap(View view) {
        for (int i = 0; i < 2; i++) {
            long down = SystemClock.uptimeMillis();
            touch(view, down, MotionEvent.ACTION_DOWN, 100, 100);
            SystemClock.sleep(50);
            touch(view, down, MotionEvent.ACTION_UP, 100, 100);
            SystemClock.sleep(50);
        }
    }

    /** Taps the current page at a point given in the PDF's own coordinates. */
    private static void tapPage(PdfActivity activity, float pdfX, float pdfY) {
        PageSpreadFragment fragment = activity.getCurrentPageFragment();
        View page = fragment.getView().findViewById(R.id.page_pdf_page);
        Bitmap bitmap = fragment.getBitmap();
        float x = (page.getWidth() - bitmap.getWidth()) / 2 + pdfX / 300 * bitmap.getWidth();
        float y = (page.getHeight() - bitmap.getHeight()) / 2 + (600 - pdfY) / 600 * bitmap.getHeight();
        // The centring offset uses int division, so an odd size difference rounds down by half a
        // pixel.
        tap(page, x, y);
    }

    /**
     * Advancing the looper past the double-tap timeout lets the single-tap confirmation run before
     * the next gesture, so two taps in a row are not read as a double tap.
     */
    private static void tap(View page, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(page, down, MotionEvent.ACTION_DOWN, x, y);
        touch(page, down, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
    }

    /**
     * Looks for exact opaque black; a blank white page gives false.
     */
    private static boolean hasInk(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == Color.BLACK) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aPdfFromTheDocumentsListRendersAndSwipesToPage2() throws Exception {
        PdfActivity activity = open(null, false);
        assertEquals("Three Pages", activity.getTitle().toString());
        assertTrue(hasInk(activity.getCurrentPageFragment().getBitmap()));

        View frame = activity.findViewById(R.id.pdf_frame);
        long down = SystemClock.uptimeMillis();
        touch(frame, down, MotionEvent.ACTION_DOWN, 280, 200);
        for (int x = 240; x >= 40; x -= 40) {
            SystemClock.sleep(10);
            touch(frame, down, MotionEvent.ACTION_MOVE, x, 200);
        }
        touch(frame, down, MotionEvent.ACTION_UP, 40, 200);
        // Waits for both the new page number and its bitmap, since the number can change before
        // drawing finishes.
        waitFor(() -> activity.getCurrentPageNumber(0) == 1 && drawn(activity));
        // The page number strip's pager follows the main pager to the same item.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pdf_page_number_strip)).getCurrentItem());
    }

    @Test
    public void aTapShowsThePageNumberStripWhoseThumbnailsTurnThePage() throws Exception {
        PdfActivity activity = open(null, false);
        View frame = activity.findViewById(R.id.pdf_frame);
        long down = SystemClock.uptimeMillis();
        touch(frame, down, MotionEvent.ACTION_DOWN, 20, 20);
        touch(frame, down, MotionEvent.ACTION_UP, 20, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
        assertFalse(activity.isFullscreen());
        ViewPager strip = activity.findViewById(R.id.pdf_page_number_strip);
        assertEquals(View.VISIBLE, strip.getVisibility());

        // The strip's adapter caches fragments, so item 2 can be fetched directly once the strip
        // is visible.
        PageNumberFragment third = (PageNumberFragment) ((CachingPagerAdapter) strip.getAdapter()).getCachedFragment(2);
        waitFor(() -> third.getBitmap() != null);
        assertEquals("3", ((TextView) third.getView().findViewById(R.id.fragment_page_number_textview_label)).getText().toString());
        third.getView().performClick();
        assertEquals(2, activity.getCurrentPageNumber(0));
    }

    @Test
    public void theOutlineListsBothLevelsAndReturnsPage3() throws Exception {
        PdfActivity activity = open(null, false);
        PdfDocumentOutlineActivity outline = startFromMenu(activity, R.id.menu_pdf_outline, PdfDocumentOutlineActivity.class);
        ListView list = outline.findViewById(R.id.listview_document_outline);
        assertEquals(3, list.getCount());
        TextView sub = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("One.1", sub.getText().toString());
        assertTrue(sub.getPaddingLeft() > list.getAdapter().getView(0, null, list).getPaddingLeft());

        choose(activity, outline, list, 1);
        assertEquals(2, activity.getCurrentPageNumber(0));
    }

    @Test
    public void aFavouriteAddedOnPage2IsListedAndReturnsIt() throws Exception {
        PdfActivity activity = open(null, false);
        turnTo(activity, 1);
        PdfFavoritesActivity favorites = startFromMenu(activity, R.id.menu_pdf_favorites, PdfFavoritesActivity.class);
        shadowOf(favorites).clickMenuItem(R.id.menuitem_toggle_favorite);
        ListView list = favorites.findViewById(R.id.listview_document_favorites);
        assertEquals("Page 2", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

        turnTo(activity, 0);
        choose(activity, favorites, list, 0);
        assertEquals(1, activity.getCurrentPageNumber(0));
    }

    @Test
    public void tappingTheUriLinkViewsItAndThePageLinkShowsItsPage() throws Exception {
        PdfActivity activity = open(null, false);
        tapPage(activity, 150, 500);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(LINK), view.getData());

        tapPage(activity, 150, 300);
        assertEquals(0, activity.getCurrentPageNumber(0));
        tapPage(activity, 150, 100);
        assertEquals(2, activity.getCurrentPageNumber(0));
    }

    @Test
    public void reopeningResumesAtTheLastPage() throws Exception {
        PdfActivity activity = open(null, false);
        turnTo(activity, 2);
        controller.pause().stop().destroy();
        assertEquals(2, open().getCurrentPageNumber(0));
    }

    @Test
    public void aTwoPageLayoutShowsASpreadOnceTurnedToLandscape() throws Exception {
        PdfActivity activity = open("TwoPageLeft", false);
        assertFalse(activity.isTwoPage());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(activity.getResources().getConfiguration());
        waitFor(() -> drawn(activity));
        assertTrue(activity.isTwoPage());
        assertEquals(0, activity.getLeftPageIndex());
        assertEquals(1, activity.getRightPageIndex());
        PageSpreadFragment spread = activity.getCurrentPageFragment();
        // The left page's bounds end before the right page's start, so the two halves don't
        // overlap inside the one spread bitmap.
        assertTrue(spread.getLeftBounds().right < spread.getRightBounds().left);
        assertTrue(hasInk(spread.getBitmap()));
        turnTo(activity, 1);
        assertEquals(2, activity.getLeftPageIndex());
        assertEquals(-1, activity.getRightPageIndex());
    }

    @Test
    public void aLinkOnTheShorterRightPageOfASpreadOpens() throws Exception {
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(new PDRectangle(300, 600)));
            PDPage shorter = new PDPage(new PDRectangle(300, 300));
            doc.addPage(shorter);
            PDAnnotationLink upperHalf = new PDAnnotationLink();
            upperHalf.setRectangle(new PDRectangle(0, 150, 300, 150));
            PDActionURI action = new PDActionURI();
            action.setURI(LINK);
            upperHalf.setAction(action);
            shorter.setAnnotations(Arrays.asList(upperHalf));
            doc.getDocumentCatalog().getCOSObject().setName(COSName.PAGE_LAYOUT, "TwoPageLeft");
            doc.save(new File(documents, "mixed.pdf"));
        }
        PdfActivity activity = open();
        RuntimeEnvironment.setQualifiers("+land");
        // The configuration change is what turns on the spread; the test waits for the redraw
        // before reading bounds.
        controller.configurationChange(activity.getResources().getConfiguration());
        waitFor(() -> drawn(activity));

        PageSpreadFragment spread = activity.getCurrentPageFragment();
        View page = spread.getView().findViewById(R.id.page_pdf_page);
        Bitmap bitmap = spread.getBitmap();
        Rect right = spread.getRightBounds();
        tap(page, (page.getWidth() - bitmap.getWidth()) / 2 + right.centerX(),
                (page.getHeight() - bitmap.getHeight()) / 2 + right.top + right.height() / 4);
        assertEquals(Uri.parse(LINK), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    @Config(qualifiers = "land")
    public void rightToLeftSpreadsRunFromThePagersEnd() throws Exception {
        PdfActivity activity = open("TwoPageLeft", true);
        // odd pages on the left: the first page stands alone on the right, at the pager's far end
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pdf_pager)).getCurrentItem());
        assertEquals(-1, activity.getRightPageIndex());
        assertEquals(0, activity.getLeftPageIndex());
        assertTrue(activity.scrollPage(-1));
        assertEquals(2, activity.getLeftPageIndex());
        assertEquals(1, activity.getRightPageIndex());
        assertFalse(activity.scrollPage(-1));
    }

    @Test
    public void aDoubleTapFitsTheTallPageToTheWidth() throws Exception {
        PdfActivity activity = open(null, false);
        View frame = activity.findViewById(R.id.pdf_frame);
        PdfZoomView zoom = activity.findViewById(R.id.pdf_zoom_view);
        doubleTap(frame);
        assertEquals(PdfActivity.FittingMode.WIDTH, activity.getFittingMode());
        assertEquals(View.VISIBLE, zoom.getVisibility());
        assertTrue(zoom.computeVerticalScrollRange() > zoom.getHeight());
    }

    @Test
    public void aFitAfterAPinchBackToFitSizeScrolls() throws Exception {
        PdfActivity activity = open(null, false);
        View frame = activity.findViewById(R.id.pdf_frame);
        PdfZoomView zoom = activity.findViewById(R.id.pdf_zoom_view);
        // spread the fingers, then bring them back to about the span they started at
        long down = SystemClock.uptimeMillis();
        touch(frame, down, MotionEvent.ACTION_DOWN, 160, 150);
        // The pointer index sits in the action's index bits, so this is the second finger, index
        // 1, going down.
        pinch(frame, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 350);
        pinch(frame, down, MotionEvent.ACTION_MOVE, 120, 380);
        pinch(frame, down, MotionEvent.ACTION_MOVE, 100, 400);
        pinch(frame, down, MotionEvent.ACTION_MOVE, 119, 381);
        pinch(frame, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 119, 381);
        touch(frame, down, MotionEvent.ACTION_UP, 160, 119);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
        assertEquals(View.INVISIBLE, zoom.getVisibility());

        // After the pinch, a double tap must still fit to width, and an upward drag from y 300 to
        // 150 must scroll the zoom view.
        doubleTap(frame);
        assertEquals(PdfActivity.FittingMode.WIDTH, activity.getFittingMode());
        down = SystemClock.uptimeMillis();
        touch(frame, down, MotionEvent.ACTION_DOWN, 160, 300);
        for (int y = 280; y >= 150; y -= 10) {
            SystemClock.sleep(10);
            touch(frame, down, MotionEvent.ACTION_MOVE, 160, y);
        }
        touch(frame, down, MotionEvent.ACTION_UP, 160, 150);
        assertTrue(zoom.computeVerticalScrollOffset() > 0);
    }

    @Test
    public void aBrokenPdfGetsTheErrorAndForgetsItsLastPage() throws Exception {
        // A page is remembered first, then the file is overwritten with bytes that aren't a PDF
        // before it is reopened.
        turnTo(open(null, false), 1);
        controller.pause().stop().destroy();
        Files.write(new File(documents, "three.pdf").toPath(), "no PDF".getBytes("UTF-8"));

        PdfActivity activity = open();
        DialogFragment error = dialog(activity, "error_dialog");
        assertEquals(activity.getString(R.string.message_failed_open_pdf, "three.pdf"), error.getArguments().getString("message"));
        // The first entry under the favorites folder must have no files left once the broken file
        // fails to open.
        File[] favorites = new File(activity.getFilesDir(), "favorites").listFiles();
        assertEquals(0, favorites[0].list().length);
        ((AlertDialog) error.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSamePdfThroughAContentUriRenders() throws Exception {
        // The PDF is written to the cache directory and served by the test provider under
        // authority other.app.files. MainActivity gets only the content URI and starts the viewer
        // from it.
        MainActivityTest.DocumentsProvider.served = makePdf(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.pdf"), null, false);
        Robolectric.setupContentProvider(MainActivityTest.DocumentsProvider.class, "other.app.files");
        Intent intent = new Intent().putExtra(MainActivity.EXTRA_URI, Uri.parse("content://other.app.files/7"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        PdfActivity activity = show(shadowOf(main).getNextStartedActivity());
        assertNotNull(activity.getCurrentPageFragment().getBitmap());
        assertTrue(hasInk(activity.getCurrentPageFragment().getBitmap()));
    }
}
