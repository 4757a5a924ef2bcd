/*
 * Drives MainActivity under Robolectric through the inherited harness and checks the main screen,
 * the place editor, the long-press place menu, search, the filter chips, the sort choices and back
 * navigation. Every test calls start() first and then acts only through taps, field text and the
 * activity's public views. Results are checked in two places: in the visible list through shown(),
 * and in Store, which holds the saved places. Places seeded with place() go straight into the
 * store, so a.places.refresh() must run before the list shows them.
 */
package app.favoriteplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 2, 3, 6, 7 and 20: the main screen, the editor, the place menu and back. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest extends AppHarness {

    @Test
    public void startShowsHeaderSearchChipsAndEmptyPanel() {
        start();
        // A fresh store must show the header buttons, the manual sort caption and the empty panel,
        // all found by their visible text.
        for (int s : new int[]{R.string.app_name, R.string.add, R.string.settings, R.string.sort_manual,
                R.string.empty_title, R.string.empty_text, R.string.empty_add}) {
            assertNotNull(str(s), find(a.places, str(s)));
        }
        // Each filter chip's label is the filter name followed by its count, so an empty store
        // shows the all chip with 0.
        assertNotNull(find(a.places, str(R.string.filter_all) + " 0"));
        // The first EditText inside the places view is the search box.
        assertEquals(str(R.string.search_hint), all(a.places, EditText.class).get(0).getHint().toString());
    }

    @Test
    public void addRefusesBadAddressAndOpensTheSavedPlaceForADuplicate() {
        start();
        tap(str(R.string.empty_add));
        // Editor fields are used by index: 0 is the address, 1 the name and 2 the note.
        fields().get(0).setText("not an address");
        tapInDialog(str(R.string.save));
        assertEquals(str(R.string.bad_address), toast());
        // A refused address must leave the store untouched.
        assertTrue(Store.all(a).isEmpty());

        fields().get(0).setText("www.example.com/page");
        fields().get(2).setText("a note");
        tapInDialog(str(R.string.save));
        Place p = Store.all(a).get(0);
        assertEquals("https://www.example.com/page", p.url);
        assertEquals("example.com", p.name);
        assertEquals("a note", p.note);
        assertEquals(Arrays.asList("example.com"), shown());

        tap(str(R.string.add));
        fields().get(0).setText("http://example.com/page/");
        tapInDialog(str(R.string.save));
        assertEquals(str(R.string.already_there, "example.com"), toast());
        // Instead of saving a second copy, the editor for the existing place opens and the count
        // stays at 1.
        assertNotNull(find(dialog(), str(R.string.ed_edit)));
        assertEquals(1, Store.all(a).size());
    }

    @Test
    public void editorKindFollowsTheAddressUntilPicked() {
        start();
        tap(str(R.string.add));
        fields().get(0).setText("drive.google.com/drive/folders/abc");
        tapInDialog(str(R.string.save));
        // With no kind picked, a Drive folder address makes the place a DRIVE place.
        assertEquals(Place.DRIVE, Store.all(a).get(0).kind);

        tap(str(R.string.add));
        // Picking Site by hand before typing means the ".json" address below no longer decides the
        // kind.
        tapInDialog(str(R.string.filter_site));
        fields().get(0).setText("https://example.org/apps.json");
        // The open-with row's label shows the current choice, which starts as auto; the option
        // rows are matched with their five leading spaces.
        tapInDialog(str(R.string.ed_open_with, str(R.string.with_auto)));
        tapInDialog("     " + str(R.string.with_firefox));
        tapInDialog(str(R.string.save));
        Place p = Store.findByUrl(a, "https://example.org/apps.json");
        assertEquals(Place.SITE, p.kind);
        assertEquals(Place.W_FIREFOX, p.openWith);
    }

    @Test
    public void editAndDeleteAPlace() {
        start();
        place("Old", "https://example.com", Place.WEB);
        a.places.refresh();
        longPress("Old");
        tapInDialog(str(R.string.m_edit));
        fields().get(1).setText("New");
        tapInDialog(str(R.string.save));
        assertEquals(Arrays.asList("New"), shown());

        String id = Store.all(a).get(0).id;
        // A folder is created under the place's download location so the test can check that
        // deleting the place also removes it.
        File kept = Downloads.fileOf(a, id, "x.apk");
        kept.getParentFile().mkdirs();
        assertTrue(kept.getParentFile().isDirectory());
        longPress("New");
        tapInDialog(str(R.string.m_delete));
        yes();
        assertTrue(Store.all(a).isEmpty());
        assertFalse(kept.getParentFile().exists());
        // Removing the last place must bring back the empty panel.
        assertNotNull(find(a.places, str(R.string.empty_title)));

        place("Gone", "https://example.net", Place.WEB);
        a.places.refresh();
        longPress("Gone");
        tapInDialog(str(R.string.m_edit));
        // Delete can also be reached from the editor dialog, with the same confirmation.
        tapInDialog(str(R.string.delete));
        yes();
        assertTrue(Store.all(a).isEmpty());
    }

    @Test
    public void searchFilterAndSort() {
        start();
        Place b = place("Beta docs", "https://b.example.com", Place.WEB);
        place("Alpha", "https://a.example.com", Place.SITE);
        Place c = place("Ölmap", "https://c.example.com", Place.WEB);
        // The used and recent orders below depend on these counters reaching the stored places.
        c.opens = 5;
        b.lastOpened = 9;
        a.places.refresh();
        // Manual order is the order in which the places were added.
        assertEquals(Arrays.asList("Beta docs", "Alpha", "Ölmap"), shown());

        // The two words, separated by two spaces, match the name and the address of the same
        // place. The query still finds it, so the text is not matched as one whole string.
        all(a.places, EditText.class).get(0).setText("docs  b.example");
        assertEquals(Arrays.asList("Beta docs"), shown());
        all(a.places, EditText.class).get(0).setText("nothing");
        assertNotNull(find(a.places, str(R.string.nothing_title)));
        // With no match, the nothing-found panel shows and the empty panel's add button does not.
        assertNull(find(a.places, str(R.string.empty_add)));
        all(a.places, EditText.class).get(0).setText("");

        // One SITE place exists, so the site chip reads 1 and the filter leaves only Alpha.
        tap(str(R.string.filter_site) + " 1");
        assertEquals(Arrays.asList("Alpha"), shown());
        tap(str(R.string.filter_all) + " 3");

        // Each row holds the sort key Store should save and the expected order. "used" puts Ölmap
        // first with 5 opens, and the zero-open ties then come out Alpha before Beta docs.
        // "recent" puts Beta docs first, with lastOpened 9.
        String[][] orders = {{"az", "Alpha", "Beta docs", "Ölmap"}, {"used", "Ölmap", "Alpha", "Beta docs"},
                {"recent", "Beta docs", "Alpha", "Ölmap"}};
        int[] labels = {R.string.sort_az, R.string.sort_used, R.string.sort_recent};
        for (int i = 0; i < orders.length; i++) {
            // The sort button is found by its current caption, which changes after each pick,
            // hence sortCaption().
            tap(a.places, sortCaption());
            tapInDialog("     " + str(labels[i]));
            assertEquals(orders[i][0], Store.sort(a));
            assertEquals(Arrays.asList(orders[i][1], orders[i][2], orders[i][3]), shown());
            assertNotNull(find(a.places, str(labels[i])));
        }
    }

    /**
     * Maps Store's saved sort key to its caption; any other key, including none, gives the manual
     * caption.
     */
    private String sortCaption() {
        String s = Store.sort(a);
        return str("az".equals(s) ? R.string.sort_az : "used".equals(s) ? R.string.sort_used
                : "recent".equals(s) ? R.string.sort_recent : R.string.sort_manual);
    }

    @Test
    public void placeMenuCopiesSharesPinsMovesAndOpensTheViews() {
        start();
        place("One", "https://one.example.com", Place.WEB);
        place("Two", "https://two.example.com", Place.APPS);
        a.places.refresh();

        longPress("One");
        tapInDialog(str(R.string.m_copy));
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://one.example.com", cb.getPrimaryClip().getItemAt(0).getText().toString());

        longPress("One");
        tapInDialog(str(R.string.m_share));
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("https://one.example.com",
                share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        longPress("One");
        // The first place in the list offers no move-up entry.
        assertNull(find(dialog(), str(R.string.m_up)));
        tapInDialog(str(R.string.m_down));
        assertEquals(Arrays.asList("Two", "One"), shown());
        longPress("One");
        tapInDialog(str(R.string.m_top));
        assertEquals(Arrays.asList("One", "Two"), shown());

        longPress("One");
        tapInDialog(str(R.string.m_open_with, str(R.string.with_auto)));
        tapInDialog("     " + str(R.string.with_default));
        assertEquals(Place.W_DEFAULT, Store.all(a).get(0).openWith);

        // Robolectric's shortcut manager is made to report pin support before the pin entry is
        // used, so the pin can land.
        shadowOf(a.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(true);
        longPress("One");
        tapInDialog(str(R.string.m_pin));
        assertEquals(1, a.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());

        longPress("Two");
        tapInDialog(str(R.string.m_open_page));
        // For an APPS place, opening the page starts an outside VIEW activity and the in-app web
        // screen stays hidden.
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(View.GONE, a.web.getVisibility());
        longPress("Two");
        tapInDialog(str(R.string.m_open_apps));
        assertEquals(View.VISIBLE, a.apps.getVisibility());
        // Back closes the apps view before the downloads view is opened.
        a.onBackPressed();
        longPress("Two");
        tapInDialog(str(R.string.m_downloads));
        assertEquals(View.VISIBLE, a.downloads.getVisibility());
    }

    @Test
    public void backClosesDownloadsAppsWebSettingsInOrderAndRotationKeepsTheOpenView() {
        start();
        Place p = place("Apps", "https://example.com/apps.json", Place.APPS);
        // Settings, web, apps and downloads are opened in that order, so the loop expects back to
        // close them from the top down, each surviving a configuration change first, and a final
        // back finishes the activity.
        tap(str(R.string.settings));
        a.showWeb(p);
        a.showApps(p);
        a.showDownloads(p);
        View[] order = {a.downloads, a.apps, a.web, a.settings};
        for (View v : order) {
            a.onConfigurationChanged(new Configuration(a.getResources().getConfiguration()));
            assertEquals(View.VISIBLE, v.getVisibility());
            a.onBackPressed();
            assertEquals(View.GONE, v.getVisibility());
        }
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
