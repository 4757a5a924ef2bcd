/*
 * Tests the in-app browser screen of MainActivity: opening SITE places, back through the page
 * history, handing the page to an outside browser, shortcuts that lead into the app, and page
 * downloads. Pages are driven through Robolectric's ShadowWebView, whose history and download
 * listener the tests set or call by hand. The download test serves an APK through the harness's
 * local server and stores a feed for the place listing it, so the app can recognise that download.
 */
package app.favoriteplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 8 (in-app), 9, 11 (a shortcut to an in-app place) and 20: the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class WebTest extends AppHarness {

    private ShadowWebView page() {
        // The WebView is looked up on each call because closing the web screen removes it, and
        // reopening creates a new one.
        return shadowOf(all(a.web, WebView.class).get(0));
    }

    @Test
    public void aSitePlaceOpensInTheAppAndBackWalksItsHistoryBeforeClosing() {
        start();
        Place p = place("Site", "https://site.example.com/", Place.SITE);
        a.places.refresh();
        tap("Site");
        assertEquals(View.VISIBLE, a.web.getVisibility());
        assertEquals("https://site.example.com/", page().getLastLoadedUrl());
        // Tapping a SITE place loads it inside the app and counts one open.
        assertEquals(1, Store.find(a, p.id).opens);

        // the page loads, then a link on it
        page().pushEntryToHistory("https://site.example.com/");
        page().pushEntryToHistory("https://site.example.com/next");
        // With two history entries, the first back goes back one page and keeps the screen open;
        // the second closes it and removes the WebView.
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.web.getVisibility());
        assertEquals(1, page().getGoBackInvocations());
        a.onBackPressed();
        assertEquals(View.GONE, a.web.getVisibility());
        assertTrue(all(a.web, WebView.class).isEmpty());

        tap("Site");
        assertEquals("https://site.example.com/", page().getLastLoadedUrl());
        // The browser button sends the current page to an outside VIEW activity.
        tap(a.web, str(R.string.web_browser));
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void aShortcutToAnInAppPlaceShowsItInTheMainScreen() {
        Place p = place("Site", "https://site.example.com/", Place.SITE);
        OpenActivity open = Robolectric.buildActivity(OpenActivity.class,
                Shortcuts.openIntent(RuntimeEnvironment.getApplication(), p)).setup().get();
        Intent main = shadowOf(open).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The MainActivity is built from the intent OpenActivity started and kept in the harness
        // fields, so page() and the other helpers use it.
        controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        a = controller.get();
        assertEquals(View.VISIBLE, a.web.getVisibility());
        assertEquals("https://site.example.com/", page().getLastLoadedUrl());
    }

    @Test
    public void aPageDownloadThatAFeedKnowsInstallsAndOthersGoToTheBrowser() throws Exception {
        String apk = serve("/one.apk", apk("org.example.one", "2.0"), "application/vnd.android.package-archive");
        start();
        Place p = place("Apps", "https://apps.example.com/apps/", Place.APPS);
        Store.setFeed(a, p.id, "{\"apps\":[{\"name\":\"One\",\"package\":\"org.example.one\",\"version\":\"2.0\","
                + "\"download\":\"" + apk + "\"}]}", System.currentTimeMillis());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        a.showWeb(p);
        // A download the feed does not list goes to an outside activity with its address as the
        // data.
        page().getDownloadListener().onDownloadStart("https://elsewhere.example.com/file.zip", "", "", "", 0);
        assertEquals("https://elsewhere.example.com/file.zip", shadowOf(a).getNextStartedActivity().getDataString());

        page().getDownloadListener().onDownloadStart(apk, "", "", "", 0);
        // The listed APK installs inside the app; the done label is awaited because the download
        // runs in the background.
        await(() -> find(a.web, str(R.string.web_done)) != null);
        tap(a.web, str(R.string.web_list));
        assertEquals(View.VISIBLE, a.apps.getVisibility());
    }
}
