/*
 * Tests the settings, law information, open source licence, guide and privacy policy screens,
 * reusing the idle, dialog, confirm and find helpers of MainActivityTest. Screens reached from
 * MainActivity go through startMain, and each menu click or list click is followed by idle so that
 * fragments and dialogs are in place before they are read. The web page tests register a browser
 * first so that outside links have an app to go to, and assertViewing reads the intent a link
 * started.
 */
package jp.co.ralbedor.cypherguardpdf.android;

import static jp.co.ralbedor.cypherguardpdf.android.MainActivityTest.confirm;
import static jp.co.ralbedor.cypherguardpdf.android.MainActivityTest.dialog;
import static jp.co.ralbedor.cypherguardpdf.android.MainActivityTest.find;
import static jp.co.ralbedor.cypherguardpdf.android.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import jp.co.ralbedor.android.vallerex.license.licenseFolder.FileManager;
import storage.FileType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
    /**
     * Without skipFirstRun, the start would show the first-run notice first, as the first-run test
     * in MainActivityTest shows; idle lets the start's posted work finish.
     */
    private static MainActivity startMain() {
        MainActivityTest.skipFirstRun();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Preferences are found in the list by identity, because only a row position can be clicked; a
     * preference that is not shown ends in an AssertionError naming its key.
     */
    private static void clickPreference(SettingsFragment settings, Preference preference) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(preference.getKey() + " not shown");
    }

    @Test
    public void sevenVersionTapsUnlockTheClearingEntries() {
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        idle();
        SettingsFragment settings = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        // The version summary begins with the version label followed by a space, with the number
        // after it.
        assertTrue(settings.versionPreference.getSummary().toString().startsWith(activity.getString(R.string.about_version_number) + " "));
        // The special entries are absent until they are unlocked.
        assertNull(settings.findPreference("special"));

        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == settings.versionPreference) {
                // Seven clicks on the version row unlock the special entries; the row view is
                // rebuilt for each tap, so every click goes to a fresh view.
                for (int tap = 0; tap < 7; tap++) {
                    list.getAdapter().getView(i, null, list).performClick();
                }
            }
        }
        idle();
        assertNotNull(settings.findPreference("special"));

        // commit writes synchronously, so the stored entry is there before the clear runs, and the
        // emptiness check afterwards shows that the clear removed it.
        activity.getSharedPreferences("rigel_license", Context.MODE_PRIVATE).edit().putString("user", "x").commit();
        clickPreference(settings, settings.credentialsClearPreference);
        confirm(activity, "clearCredentials");
        assertTrue(activity.getSharedPreferences("rigel_license", Context.MODE_PRIVATE).getAll().isEmpty());

        // A service file is written so that clearing licences has something to delete; the confirm
        // dialog must be accepted before anything is removed.
        FileManager.getInstance().writeFile("info", new byte[] {1}, "S1", null, FileType.SERVICE_FILE, false);
        clickPreference(settings, settings.licenseClearPreference);
        confirm(activity, "clearLicenses");
        assertFalse(FileManager.getInstance().fileExists("info", "S1", null, FileType.SERVICE_FILE));
    }

    @Test
    public void lawInformationListsItsNoticesAndShowsOne() {
        LawInformationActivity activity = Robolectric.buildActivity(LawInformationActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        // Play services are not installed here, so the open source licence list is not offered
        assertEquals(3, list.getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();

        DialogFragment notice = dialog(activity, "openSourceLicenseDialogFragment");
        RecyclerView lines = find(notice.getDialog().getWindow().getDecorView(), RecyclerView.class);
        // The first row is created and bound by hand through the adapter, so the test does not
        // rely on the RecyclerView having laid out its children.
        RecyclerView.ViewHolder first = lines.getAdapter().createViewHolder(lines, 0);
        lines.getAdapter().bindViewHolder(first, 0);
        assertEquals("OpenSSL", ((TextView) first.itemView).getText().toString());
        assertTrue(lines.getAdapter().getItemCount() > 1);
    }

    @Test
    public void theOssListOpensALicenceText() throws Exception {
        // SINGLE_TOP is added because LawInformation opens the list this way, as the variable's
        // name records.
        Intent asLawInformationOpensIt = new Intent(RuntimeEnvironment.getApplication(), OssLicenseListActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        OssLicenseListActivity listActivity = Robolectric.buildActivity(OssLicenseListActivity.class, asLawInformationOpensIt).setup().get();
        ListView list = listActivity.findViewById(R.id.listView_oss_info_licenses);
        // The list is filled by later work, so the test polls up to 100 times at 20 ms, about two
        // seconds, idling the looper each time; the licence text below is waited for the same way.
        for (int i = 0; i < 100 && list.getCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("AndroidX Gson Kotlin", list.getItemAtPosition(0) + " " + list.getItemAtPosition(1) + " " + list.getItemAtPosition(2));
        // Row 1 is the second entry, so the licence text opened is that entry's, which the title
        // check then confirms.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        Intent next = shadowOf(listActivity).getNextStartedActivity();
        OssLicenseActivity text = Robolectric.buildActivity(OssLicenseActivity.class, next).setup().get();
        TextView body = text.findViewById(R.id.textView_oss_copyright_body);
        for (int i = 0; i < 100 && body.getText().length() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("Gson", text.getActionBar().getTitle().toString());
        assertTrue(body.getText().toString().startsWith("Gson\n"));
        assertTrue(body.getText().toString().trim().endsWith("LICENSE-2.0"));
    }

    /**
     * Registers an app that answers VIEW for the outside page, so the intent started for the link
     * has an activity to resolve to.
     */
    private static void resolveWebLinks() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "a.browser";
        browser.activityInfo.name = "a.browser.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")), browser);
    }

    /**
     * Reads the next started intent and checks that it views the given address; if nothing was
     * started, next is null and the test fails here.
     */
    private static void assertViewing(Activity activity, String url) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(Uri.parse(url), next.getData());
    }

    @Test
    public void theGuideLoadsItsPageAndSendsOutsideLinksToAnotherApp() {
        resolveWebLinks();
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.menu_section_guide);
        idle();
        WebView web = (WebView) activity.getFragmentManager().findFragmentById(R.id.container).getView();
        // The guide is a raw resource page, and opening it sets the section title as the action
        // bar subtitle.
        assertEquals("file:///android_res/raw/guide_index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.toc_app_guide), activity.getActionBar().getSubtitle());

        // True means the WebView does not load the link itself and another app is asked to view
        // it; the guide's own page returns false, so it loads in place.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/"));
        assertViewing(activity, "https://example.com/");
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_res/raw/guide_index.html"));
    }

    @Test
    public void thePrivacyPolicyLoadsItsPageAndSendsOutsideLinksToAnotherApp() {
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        assertEquals("file:///android_res/raw/privacypolicy.html", shadowOf(web).getLastLoadedUrl());

        // The privacy page is checked through the WebResourceRequest form of
        // shouldOverrideUrlLoading, where the guide used the String form.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://example.com/")));
        assertViewing(activity, "https://example.com/");
    }

    /**
     * A minimal main-frame GET request with a gesture and no headers, carrying the given address
     * as its Uri.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }
}
