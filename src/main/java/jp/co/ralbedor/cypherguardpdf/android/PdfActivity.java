/*
 * Opens one document in onCreate, either from a capsule session handed over by MainActivity or
 * from the file itself. It then adds a PageRenderFragment worker that does the drawing, and render
 * does nothing until setWorker supplies it. A ViewPager of spreads and a thumbnail strip of single
 * pages share one page model. pageAt maps a pager position and slot to a page index and positionOf
 * maps back, both mirrored for right-to-left documents. Layout changes, resumes and the worker's
 * arrival all call scheduleRender, which merges them into one main-thread pass. The current page
 * is stored per document on pause and restored at creation.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.viewer.CachingPagerAdapter;
import app.viewer.FavoritesStore;
import app.viewer.FullscreenActivity;
import jp.co.ralbedor.cypherguardpdf.android.fpdfemb.Document;
import link.LinkTarget;
import lombok.SneakyThrows;
import session.DocumentSession;
import vallerex.support.TextUtils2;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

/**
 * The viewer: shows the document whose handle info comes in EXTRA_HANDLE.
 */
public class PdfActivity extends FullscreenActivity implements PageNumberFragment.PageClickListener {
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

    /**
     * Request codes that tell onActivityResult which extra holds the chosen page.
     */
    private static final int REQUEST_OUTLINE = 1;
    private static final int REQUEST_FAVORITES = 2;
    private static final String WORKER_TAG = "page_render_fragment";

    private final FavoritesStore store = new FavoritesStore(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Hex digest from fileIdOf; the key for the stored last page and for the favourites screen.
     */
    private String fileId;
    /**
     * Null when opening failed; onConfigurationChanged, onSaveInstanceState and onPause test it
     * before reading pages.
     */
    private Document document;
    /**
     * Null until setWorker and after clearWorker; render returns at once while it is null.
     */
    private PageRenderFragment worker;
    /**
     * Null until the loader delivers it; the outline menu item stays hidden while it is null or
     * empty.
     */
    private List outline;
    private FittingMode fittingMode = FittingMode.PAGE;
    private boolean rightToLeft;
    /**
     * True only in landscape with a page layout other than SinglePage or OneColumn; set by
     * showPages.
     */
    private boolean twoPage;
    /**
     * 1 when the first page stands alone in the first spread, else 0.
     */
    private int spreadOffset;
    /**
     * Number of pager positions: spreads in two-page mode, pages otherwise.
     */
    private int spreadCount;

    private ViewPager pager;
    private ViewPager numberStrip;
    private PdfZoomView zoomView;
    private CachingPagerAdapter pageAdapter;
    private CachingPagerAdapter numberAdapter;

    /**
     * One shared instance so removeCallbacks in scheduleRender and onDestroy can find a pending
     * pass.
     */
    private final Runnable renderPass = new Runnable() {
        @Override
        public void run() {
            render();
        }
    };

    /**
     * Given to the page renders: once the current page is drawn, a fit to width or height shows it
     * zoomed.
     */
    private final Runnable fitCurrentPage = new Runnable() {
        @Override
        public void run() {
            // Acts only while the zoom view is hidden, so a zoom the user has set is not replaced
            // when a page finishes drawing.
            if (fittingMode != FittingMode.PAGE && zoomView.getVisibility() != View.VISIBLE) {
                zoomView.setFitMode(fittingMode, rightToLeft);
            }
        }
    };

    @SneakyThrows
    private static String fileIdOf(String path) {
        // Favourites and the last page are kept under this digest of the document's path.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(path.getBytes(StandardCharsets.UTF_8));
        return TextUtils2.toHex(digest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        // The handle is rebuilt from the serialized BaseInfo; the same path always yields the same
        // fileId.
        LocalFileHandle handle = LocalFileHandle.fromInfo((LocalFileHandle.BaseInfo) getIntent().getSerializableExtra(EXTRA_HANDLE)).build();
        fileId = fileIdOf(handle.getPath());

        // A retained worker from before a re-creation still holds the open document.
        if (worker != null && worker.document != null) {
            document = worker.document;
        } else {
            // Read and cleared at once, so a later creation never picks up the same session.
            DocumentSession session = pendingSession;
            pendingSession = null;
            try {
                // An IOException is only printed, leaving document null for the check below.
                document = session != null ? Document.openFromProvider(session, 0) : Document.openFile(handle, this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // On failure the handed-over session is released, any stored last page is dropped and
            // an error dialog from createWithFinish is shown; returning skips all view setup, so
            // pager and zoomView stay null.
            if (document == null) {
                if (session != null) {
                    session.release();
                }
                store.deleteLastPage(fileId);
                ErrorDialog.createWithFinish(getString(R.string.title_failed_open_attachment),
                        getString(R.string.message_failed_open_pdf, handle.getName()), true).show(getFragmentManager(), "error_dialog");
                return;
            }
            // The worker receives both the session and the document; rendering waits until it
            // calls setWorker.
            getFragmentManager().beginTransaction().add(PageRenderFragment.create(session, document), WORKER_TAG).commit();
        }
        String title = document.getTitle();
        // A missing or empty document title falls back to the handle's display name.
        setTitle(title == null || title.isEmpty() ? handle.getDisplayName() : title);
        rightToLeft = document.isRightToLeft();

        pager = findViewById(R.id.pdf_pager);
        numberStrip = findViewById(R.id.pdf_page_number_strip);
        zoomView = findViewById(R.id.pdf_zoom_view);
        zoomView.setPdfActivity(this);
        // Layout changes trigger a render because renderPage skips any page view whose width is
        // still 0.
        View.OnLayoutChangeListener onLayout = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                scheduleRender();
            }
        };
        pager.addOnLayoutChangeListener(onLayout);
        numberStrip.addOnLayoutChangeListener(onLayout);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the thumbnail strip on the first page of the selected spread.
                numberStrip.setCurrentItem(getCurrentPage());
            }
        });

        PdfFrameLayout frame = findViewById(R.id.pdf_frame);
        frame.setOnScaleGestureListener(zoomView.createScaleListener());
        frame.setOnDoubleTapListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // toggleFit returns the new mode, which is kept so fitCurrentPage and later
                // renders use it.
                fittingMode = zoomView.toggleFit(rightToLeft, false);
                return true;
            }
        });
        // The activity starts in fullscreen, with the page number strip hidden.
        frame.setOnFullscreenToggleListener(new Runnable() {
            @Override
            public void run() {
                numberStrip.setVisibility(toggleFullscreen() ? View.GONE : View.VISIBLE);
            }
        });

        // A saved page takes precedence over the stored last page; with neither, the document
        // opens at page 0.
        Integer page = savedInstanceState != null ? Integer.valueOf(savedInstanceState.getInt("page")) : readLastPage();
        showPages(page != null ? page : 0);
    }

    private Integer readLastPage() {
        try {
            return store.readLastPage(fileId);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lays the pages out for the current orientation: two to a spread in landscape when the
     * document's page layout asks for two pages, otherwise one.
     */
    private void showPages(int page) {
        Document.PageLayout layout = document.getPageLayout();
        // Portrait always shows one page per position.
        twoPage = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && layout != Document.PageLayout.SinglePage && layout != Document.PageLayout.OneColumn;
        // The layout names the side of the odd pages; read right to left, a spread starts on its
        // right page.
        spreadOffset = (layout == Document.PageLayout.TwoPageRight || layout == Document.PageLayout.TwoColumnRight) != rightToLeft ? 1 : 0;
        final int pageCount = document.getPageCount();
        // Rounds up over the padded count: 5 pages with offset 1 give (5+1+1)/2 = 3 spreads
        // {-,0},{1,2},{3,4}; with offset 0 also 3: {0,1},{2,3},{4,-}.
        spreadCount = twoPage ? (pageCount + spreadOffset + 1) / 2 : pageCount;

        // Both adapters are rebuilt on every call, so a rotation gets fresh fragments for the new
        // layout.
        pageAdapter = new CachingPagerAdapter(getFragmentManager()) {
            @Override
            protected Fragment createFragment(int position) {
                // Right to left, the left slot takes the second page in reading order, so the
                // first page sits on the right.
                return twoPage ? PageSpreadFragment.newSpread(pageAt(position, rightToLeft ? 1 : 0), pageAt(position, rightToLeft ? 0 : 1))
                        : PageSpreadFragment.newPage(pageAt(position, 0));
            }

            @Override
            public int getCount() {
                return spreadCount;
            }
        };
        numberAdapter = new CachingPagerAdapter(getFragmentManager()) {
            @Override
            protected Fragment createFragment(int position) {
                return PageNumberFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public float getPageWidth(int position) {
                // Each thumbnail takes a fifth of the strip's width, so five fit across.
                return 0.2f;
            }
        };
        pager.setAdapter(pageAdapter);
        numberStrip.setAdapter(numberAdapter);
        // Called after the adapters are set, since positionOf depends on the twoPage and
        // spreadCount computed above.
        goToPage(page);
    }

    /**
     * The i-th page, in reading order, of the spread at a pager position; -1 where there is none.
     */
    private int pageAt(int position, int i) {
        // Right to left reverses the positions: with 3 spreads, position 0 is spread 2.
        int spread = rightToLeft ? spreadCount - 1 - position : position;
        // Two-page example with offset 1: spread 0 gives -1 and 0, and spread 2 gives 3 and 4; a
        // negative result passes the check below unchanged, being under the page count.
        int page = twoPage ? spread * 2 - spreadOffset + i : (i == 0 ? spread : -1);
        // An index past the end, such as 5 in the spread {4,5} of a 5-page document, becomes -1.
        return page < document.getPageCount() ? page : -1;
    }

    private int positionOf(int page) {
        // Inverse of pageAt: with offset 1, page 3 lies in spread (3+1)/2 = 2, which is position 0
        // right to left with 3 spreads.
        int spread = twoPage ? (page + spreadOffset) / 2 : page;
        return rightToLeft ? spreadCount - 1 - spread : spread;
    }

    private void showPosition(int position) {
        // Jumps without animation, hides the zoom view and reapplies the fitting mode to the new
        // page.
        pager.setCurrentItem(position, false);
        zoomView.setVisibility(View.INVISIBLE);
        fitCurrentPage.run();
    }

    private void goToPage(int page) {
        showPosition(positionOf(page));
    }

    /**
     * The first page shown now.
     */
    private int getCurrentPage() {
        // On an opening spread with offset 1 the first slot is -1, so the second slot's page is
        // taken.
        int page = getCurrentPageNumber(0);
        return page != -1 ? page : getCurrentPageNumber(1);
    }

    boolean isTwoPage() {
        return twoPage;
    }

    /**
     * The i-th page shown now, in reading order; -1 where a spread has none.
     */
    int getCurrentPageNumber(int i) {
        return pageAt(pager.getCurrentItem(), i);
    }

    /**
     * Left and right are screen sides: right to left, slots 1 and 0 swap.
     */
    int getLeftPageIndex() {
        return getCurrentPageNumber(rightToLeft ? 1 : 0);
    }

    int getRightPageIndex() {
        return getCurrentPageNumber(rightToLeft ? 0 : 1);
    }

    PageSpreadFragment getCurrentPageFragment() {
        // Null when the adapter has no cached fragment for the current position.
        return (PageSpreadFragment) pageAdapter.getCachedFragment(pager.getCurrentItem());
    }

    FittingMode getFittingMode() {
        return fittingMode;
    }

    /**
     * Used after rotation to drop back to whole-page fit, since the old zoom was set for the old
     * size.
     */
    void resetFittingModeAfterResize() {
        fittingMode = FittingMode.PAGE;
        zoomView.setFitMode(fittingMode, false);
    }

    void setWorker(PageRenderFragment worker) {
        this.worker = worker;
        scheduleRender();
    }

    void clearWorker() {
        worker = null;
    }

    void setOutline(List outline) {
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the outline item appears
        // once bookmarks exist.
        this.outline = outline;
        invalidateOptionsMenu();
    }

    /**
     * Renders, after the views have settled, the pages in and beside the pager's current position,
     * the page number strip and, while zoomed, the zoom view's tiles.
     */
    void scheduleRender() {
        // Removing before posting merges several requests made during one main-thread pass into a
        // single render.
        handler.removeCallbacks(renderPass);
        handler.post(renderPass);
    }

    private void render() {
        if (worker == null) {
            return;
        }
        int current = pager.getCurrentItem();
        // The current position comes first, then its neighbours, so a swipe either way lands on a
        // page that is already drawn.
        for (int position : new int[]{current, current + 1, current - 1}) {
            renderPage(pageAdapter, position, fitCurrentPage, false);
        }
        // Every strip position is visited; only those with a laid-out view actually render.
        for (int position = 0; position < numberAdapter.getCount(); position++) {
            // Thumbnails keep no page size, which the link lookups read for the pager's pages.
            renderPage(numberAdapter, position, null, true);
        }
        if (zoomView.getVisibility() == View.VISIBLE) {
            zoomView.renderVisibleTiles(worker);
        }
    }

    private void renderPage(CachingPagerAdapter adapter, int position, Runnable onShown, boolean thumbnail) {
        PageFragment fragment = (PageFragment) adapter.getCachedFragment(position);
        // A page without a view or with zero width is skipped; the layout listener schedules
        // another pass once it has a size.
        if (fragment != null && fragment.getView() != null && fragment.getView().getWidth() > 0) {
            fragment.renderPage(worker, onShown, thumbnail);
        }
    }

    /**
     * Turns the page after an over-scroll past an edge of the zoomed page: -1 and 1 are the left and
     * right edges (the page beside it), -2 and 2 the top and bottom (the page before or after).
     */
    boolean scrollPage(int sign) {
        // Odd signs step by themselves; even signs are halved and, right to left, negated. For
        // example, 2 (bottom) moves one position forward, or one back right to left, where later
        // spreads sit at lower positions.
        int step = sign % 2 != 0 ? sign : (rightToLeft ? -sign : sign) / 2;
        int position = pager.getCurrentItem() + step;
        // At either end nothing turns, and false is returned.
        if (position < 0 || position >= spreadCount) {
            return false;
        }
        showPosition(position);
        return true;
    }

    /**
     * A tap on the page as the pager shows it, in the page view's coordinates.
     */
    boolean onSingleTapAction(float x, float y, int width, int height) {
        // Two pages go to findLinkInSpread with the right page first; a single page goes to
        // findLinkInCenteredPage.
        return openLink(twoPage ? worker.findLinkInSpread(getRightPageIndex(), getLeftPageIndex(), x, y, width, height)
                : worker.findLinkInCenteredPage(getCurrentPageNumber(0), x, y, width, height));
    }

    /**
     * A tap on the zoomed page, in the coordinates of a width x height rendering of it.
     */
    boolean onPageTapAction(int pageIndex, float x, float y, int width, int height) {
        return openLink(worker.findLink(pageIndex, x, y, width, height));
    }

    private boolean openLink(LinkTarget link) {
        if (link == null) {
            return false;
        }
        // No URI means an internal link, which jumps to its page.
        if (link.getUri() == null) {
            goToPage(link.getPageIndex());
            return true;
        }
        try {
            // An external link goes to ACTION_VIEW; if no app takes it an error dialog appears,
            // and the tap counts as handled either way.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getUri())));
        } catch (ActivityNotFoundException e) {
            ErrorDialog.create(getString(R.string.title_failed_open_resource),
                    getString(R.string.message_failed_open_resource)).show(getFragmentManager(), "error_dialog");
        }
        return true;
    }

    @Override
    public void onPageClick(int pageNumber) {
        goToPage(pageNumber);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The manifest keeps the activity on rotation: the pages are laid out again for the new size.
        if (document != null) {
            // The page is read before showPages rebuilds the adapters, so the same page stays in
            // view in the new layout.
            int page = getCurrentPage();
            resetFittingModeAfterResize();
            showPages(page);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pdf, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_pdf_outline).setVisible(outline != null && !outline.isEmpty());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_pdf_outline:
                // The outline list is cast to Serializable to travel as an extra.
                startActivityForResult(new Intent(this, PdfDocumentOutlineActivity.class)
                        .putExtra(PdfDocumentOutlineActivity.EXTRA_DOCUMENT_OUTLINE, (Serializable) outline), REQUEST_OUTLINE);
                return true;
            case R.id.menu_pdf_favorites:
                startActivityForResult(new Intent(this, PdfFavoritesActivity.class)
                        .putExtra(PdfFavoritesActivity.EXTRA_FILE_ID, fileId)
                        .putExtra(PdfFavoritesActivity.EXTRA_PAGE_NUMBER, getCurrentPage()), REQUEST_FAVORITES);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled screen leaves the page as it is; otherwise the page comes from the extra
        // matching the request code, defaulting to 0.
        if (resultCode == RESULT_OK) {
            goToPage(data.getIntExtra(requestCode == REQUEST_OUTLINE ? PdfDocumentOutlineActivity.EXTRA_PAGE_NUMBER
                    : PdfFavoritesActivity.EXTRA_PAGE_NUMBER, 0));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Skipped when opening failed, since there is no page to save.
        if (document != null) {
            outState.putInt("page", getCurrentPage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Renders stopped with the activity are shown or started again.
        scheduleRender();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Written on every pause under fileId, for readLastPage at the next creation.
        if (document != null) {
            try {
                store.writeLastPage(fileId, getCurrentPage());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a pending render so it cannot run after destruction; zoomView is null when opening
        // failed before setup.
        handler.removeCallbacks(renderPass);
        if (zoomView != null) {
            zoomView.recycleTiles();
        }
        super.onDestroy();
    }
}
