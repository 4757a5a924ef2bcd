/*
 * Checks the pure helpers of AppsFeed with plain JUnit and no Android runtime. parse turns feed
 * JSON into a Feed, candidates orders an app's download addresses, and compareVersions feeds
 * needsUpdate. matchUrl finds an app by address, and text picks a description by locale. Each test
 * either parses inline JSON or builds App values with app, so every expectation rests only on the
 * inputs written here.
 */
package app.favoriteplaces;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

public class AppsFeedTest {

    /**
     * Mirrors are taken in pairs, source id then address, so app("d", "a", "u1", "b", "u2") gives
     * download d and mirrors a=u1, b=u2.
     */
    private static AppsFeed.App app(String download, String... mirrors) {
        AppsFeed.App a = new AppsFeed.App();
        a.download = download;
        for (int i = 0; i < mirrors.length; i += 2) a.mirrors.put(mirrors[i], mirrors[i + 1]);
        return a;
    }

    @Test
    public void parseKeepsOnlyUsableAndroidEntries() {
        // parse gives null for text that is not JSON, for an object without apps, and when apps is
        // not an array.
        assertNull(AppsFeed.parse("not json"));
        assertNull(AppsFeed.parse("{\"title\":\"t\"}"));
        assertNull(AppsFeed.parse("{\"apps\":{}}"));
        // Only p1 and p4 survive. p0 is kind ios, p2 has neither a download nor a mirror, and p3's
        // only mirror is empty. The N5 entry has no package, p6 has no name, and "x" is not an
        // object. p4 is kept through its mirror alone. Source b, which has no name, takes its id
        // as name, and the source without an id is dropped.
        AppsFeed.Feed f = AppsFeed.parse("{\"title\":\"T\",\"sources\":[{\"id\":\"a\",\"name\":\"A\"},"
                + "{\"id\":\"b\"},{\"name\":\"no id\"}],\"apps\":["
                + "{\"kind\":\"ios\",\"package\":\"p0\",\"name\":\"n\",\"download\":\"d\"},"
                + "{\"package\":\"p1\",\"name\":\"N1\",\"download\":\"d1\",\"size\":5},"
                + "{\"package\":\"p2\",\"name\":\"N2\"},"
                + "{\"package\":\"p3\",\"name\":\"N3\",\"mirrors\":{\"a\":\"\"}},"
                + "{\"kind\":\"android\",\"package\":\"p4\",\"name\":\"N4\",\"mirrors\":{\"a\":\"m\"}},"
                + "{\"name\":\"N5\",\"download\":\"d\"},{\"package\":\"p6\",\"download\":\"d\"},\"x\"]}");
        assertEquals("T", f.title);
        assertEquals("{a=A, b=b}", f.sources.toString());
        assertEquals(2, f.apps.size());
        assertEquals("p1", f.apps.get(0).pkg);
        assertEquals(5, f.apps.get(0).size);
        assertEquals("p4", f.apps.get(1).pkg);
        // An empty apps array still yields a Feed rather than null, so "no apps" stays distinct
        // from "not a feed".
        assertEquals(0, AppsFeed.parse("{\"apps\":[]}").apps.size());
    }

    @Test
    public void candidatesPutSourceFirstThenDownloadWithoutDuplicates() {
        AppsFeed.App a = app("d", "a", "u1", "b", "u2");
        // With source b chosen, its mirror u2 leads, then the main download d, then the other
        // mirrors. An unknown source such as zz gives the download first, then the mirrors in
        // insertion order.
        assertEquals(Arrays.asList("u2", "d", "u1"), AppsFeed.candidates(a, "b"));
        assertEquals(Arrays.asList("d", "u1", "u2"), AppsFeed.candidates(a, "zz"));
        // Source a's mirror u1 equals the download address, so u1 is listed once and u2 follows.
        assertEquals(Arrays.asList("u1", "u2"), AppsFeed.candidates(app("u1", "a", "u1", "b", "u2"), "a"));
    }

    @Test
    public void compareVersionsAndNeedsUpdate() {
        // Numeric parts compare as numbers, so 10 beats 9. Missing trailing parts count as zero.
        // "1..2" and "1-2" compare alike, and null equals "0". Text parts compare ignoring case,
        // so beta sorts after ALPHA.
        assertTrue(AppsFeed.compareVersions("1.10", "1.9") > 0);
        assertEquals(0, AppsFeed.compareVersions("1.2", "1.2.0"));
        assertEquals(0, AppsFeed.compareVersions("1..2", "1-2"));
        assertEquals(0, AppsFeed.compareVersions(null, "0"));
        assertTrue(AppsFeed.compareVersions("1.0-beta", "1.0-ALPHA") > 0);
        AppsFeed.App a = app("d");
        a.version = "1.1";
        // With nothing installed (null) or with the same version, no update is offered. The feed's
        // 1.1 beats an installed 1.0.9.
        assertFalse(AppsFeed.needsUpdate(a, null));
        assertFalse(AppsFeed.needsUpdate(a, "1.1"));
        assertTrue(AppsFeed.needsUpdate(a, "1.0.9"));
        assertTrue(AppsFeed.needsUpdate(a, ""));
    }

    @Test
    public void matchUrlByDriveIdElseByKey() {
        // The two ids differ only in their last character, so a match must compare the whole id.
        String ida = "FILEID1234567890A", idb = "FILEID1234567890B";
        AppsFeed.Feed f = new AppsFeed.Feed();
        AppsFeed.App a = app("https://drive.google.com/uc?id=" + ida + "&export=download");
        AppsFeed.App b = app("https://example.com/b.apk", "m", "https://drive.google.com/file/d/" + idb + "/view");
        f.apps.add(a);
        f.apps.add(b);
        // a's download uses the uc?id= form yet is found from a file/d/ address, and b is found
        // through its mirror from an open?id= address. Drive addresses therefore match by id
        // whatever their shape.
        assertSame(a, AppsFeed.matchUrl(f, "https://drive.google.com/file/d/" + ida + "/view"));
        assertSame(b, AppsFeed.matchUrl(f, "https://drive.google.com/open?id=" + idb));
        // Other addresses match by key, so http versus https, www and a trailing slash make no
        // difference.
        assertSame(b, AppsFeed.matchUrl(f, "http://www.example.com/b.apk/"));
        // An unknown drive id gives null and does not fall back to key matching.
        assertNull(AppsFeed.matchUrl(f, "https://drive.google.com/file/d/OTHERID1234567890"));
        assertNull(AppsFeed.matchUrl(f, "https://example.com/c.apk"));
        assertNull(AppsFeed.matchUrl(null, "https://example.com/b.apk"));
    }

    @Test
    public void textFallsBackToEnglishThenFirstNonEmpty() {
        AppsFeed.App a = app("d");
        a.shortText.put("sv", "Hej");
        a.shortText.put("en", "Hello");
        // The exact language is tried first, then "en", then the first non-empty text. German's
        // empty entry is skipped in favour of "Moi".
        assertEquals("Hej", AppsFeed.text(a, new Locale("sv")));
        assertEquals("Hello", AppsFeed.text(a, Locale.FRENCH));
        a.shortText.clear();
        a.shortText.put("de", "");
        a.shortText.put("fi", "Moi");
        assertEquals("Moi", AppsFeed.text(a, Locale.GERMAN));
        a.shortText.clear();
        assertEquals("", AppsFeed.text(a, Locale.ENGLISH));
    }
}
