/*
 * Unit tests for Store and Place against real SharedPreferences under Robolectric: import merging,
 * broken saved data, reordering, open counters, lenient JSON parsing and an export/import round
 * trip. setUp() clears Store's cached state and Cfg before each test. reloadedIds() resets Store
 * again, so what a test reads comes from the preferences rather than from memory.
 */
package app.favoriteplaces;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    private Context c;

    @Before
    public void setUp() {
        // Store keeps state between calls, so it is reset for every test before the context is
        // taken.
        Store.resetForTest();
        Cfg.setForTest(null, null, null, null, null);
        c = RuntimeEnvironment.getApplication();
    }

    private SharedPreferences prefs() {
        return c.getSharedPreferences("favoriteplaces", Context.MODE_PRIVATE);
    }

    /** Ids in stored order, read back from the preferences. */
    private String reloadedIds() {
        Store.resetForTest();
        List<String> ids = new ArrayList<>();
        for (Place p : Store.all(c)) ids.add(p.id);
        return String.join(",", ids);
    }

    private Place add(String id, String url) {
        Place p = new Place();
        p.id = id;
        p.name = id;
        p.url = url;
        Store.add(c, p);
        return p;
    }

    @Test
    public void importTextMergesWithoutDuplicates() {
        // Null, plain text, a number, an object without places, truncated JSON and a non-array
        // "places" all give null.
        for (String bad : new String[]{null, "hello", "42", "{\"x\":[]}", "[", "{\"places\":{}}"}) {
            assertNull(bad, Store.importText(c, bad));
        }
        assertArrayEquals(new int[]{1, 2}, Store.importText(c,
                " [{\"id\":\"X\",\"url\":\"example.com\"},{\"url\":\"bad\"},{\"url\":\"https://www.example.com/\"}] "));
        assertArrayEquals(new int[]{1, 1}, Store.importText(c, "{\"places\":["
                + "{\"id\":\"Y\",\"url\":\"http://example.com\"},{\"id\":\"X\",\"url\":\"other.org\"}]}"));
        assertTrue(reloadedIds().matches("X,(?!X$|Y$)\\w+"));
        assertEquals("https://other.org", Store.all(c).get(1).url);
    }

    @Test
    public void brokenStoredPlacesAreKeptAside() {
        // Unreadable saved text gives an empty list, and the raw text is kept under places_broken.
        prefs().edit().putString("places", "{broken").commit();
        assertTrue(Store.all(c).isEmpty());
        assertEquals("{broken", prefs().getString("places_broken", null));
    }

    @Test
    public void swapToTopAndOpenedArePersisted() {
        add("a", "https://a.com");
        add("b", "https://b.com");
        add("c", "https://c.com");
        Store.swap(c, "a", "c");
        // Swapping with an unknown id changes nothing, so the order stays c,b,a.
        Store.swap(c, "a", "missing");
        assertEquals("c,b,a", reloadedIds());
        Store.toTop(c, "a");
        assertEquals("a,c,b", reloadedIds());
        long before = System.currentTimeMillis();
        // Opening b twice must count 2 opens and stamp lastOpened. The reset makes find() read the
        // saved values, and a stays at 0.
        Store.opened(c, "b");
        Store.opened(c, "b");
        Store.resetForTest();
        Place b = Store.find(c, "b");
        assertEquals(2, b.opens);
        assertTrue(b.lastOpened >= before);
        assertEquals(0, Store.find(c, "a").opens);
    }

    @Test
    public void fromJsonIsLenient() throws Exception {
        assertNull(Place.fromJson(null));
        assertNull(Place.fromJson(new JSONObject("{\"url\":\"nothing\"}")));
        // Each odd value falls back. The unknown kind is inferred from the Drive address, the
        // unknown "with" becomes W_AUTO, negative opens become 0, a blank name becomes the host,
        // and a missing id gets a 12-character generated one.
        Place p = Place.fromJson(new JSONObject("{\"url\":\"drive.google.com/drive/folders/abc\","
                + "\"kind\":\"weird\",\"with\":\"telepathy\",\"opens\":-3,\"name\":\"  \"}"));
        assertEquals("https://drive.google.com/drive/folders/abc", p.url);
        assertEquals(Place.DRIVE, p.kind);
        assertEquals(Place.W_AUTO, p.openWith);
        assertEquals(0, p.opens);
        assertEquals("drive.google.com", p.name);
        assertEquals(12, p.id.length());
        Place q = Place.fromJson(new JSONObject("{\"id\":\"k\",\"url\":\"x.org\",\"kind\":\"site\",\"with\":\"ask\"}"));
        // Known kind and with values and a given id are kept as they are.
        assertEquals("k|site|ask", q.id + "|" + q.kind + "|" + q.openWith);
    }

    @Test
    public void exportImportRoundTrip() throws Exception {
        Place a = add("a", "https://a.com/x");
        a.note = "n";
        a.kind = Place.SITE;
        a.openWith = Place.W_FIREFOX;
        a.opens = 3;
        a.lastOpened = 7;
        a.added = 5;
        Store.update(c, a);
        add("b", "https://b.com");
        String export = Store.exportJson(c);
        // Every field is captured before the preferences are wiped, so the round trip must restore
        // counters, dates, note and choices exactly, adding both places and skipping none.
        String before = Store.all(c).get(0).toJson().toString() + Store.all(c).get(1).toJson();
        prefs().edit().clear().commit();
        Store.resetForTest();
        assertArrayEquals(new int[]{2, 0}, Store.importText(c, export));
        Store.resetForTest();
        assertEquals(before, Store.all(c).get(0).toJson().toString() + Store.all(c).get(1).toJson());
    }
}
