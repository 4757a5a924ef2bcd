/*
 * Plain JUnit checks of the address rules in Links. They cover turning typed or shared text into
 * an address, naming a shared link, comparing addresses, placing apps.json beside a page, telling
 * drive, apps and web places apart, and picking a letter for an icon. The cases mark the edges
 * between text that counts as an address and text that does not.
 */
package app.favoriteplaces;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class LinksTest {

    @Before
    public void noOwnHosts() {
        // Cfg is cleared with nulls before every test, so results do not depend on values set
        // elsewhere.
        Cfg.setForTest(null, null, null, null, null);
    }

    @Test
    public void normalizeAcceptsAddressesAndRejectsText() {
        // A bare host gains https. Scheme and host are lowercased while the path keeps its case,
        // and "//host" also gains https.
        assertEquals("https://example.com/a", Links.normalize(" example.com/a "));
        assertEquals("http://example.com/X", Links.normalize("http://Example.COM/X"));
        assertEquals("https://example.com/p", Links.normalize("HTTPS://example.com/p"));
        assertEquals("https://example.com", Links.normalize("//example.com"));
        // A bare token shaped like an id becomes a DRIVE_FOLDER address only if it holds both a
        // letter and a digit, so long words and long numbers are not taken for ids.
        String id = "1AbCdEfGhIjKlMnOpQrStUvWx_-9";
        assertEquals(Links.DRIVE_FOLDER + id, Links.normalize(id));
        assertEquals("", Links.normalize("PRODUCTION"));
        assertEquals("", Links.normalize("PRODUCTIONPRODUCTIONPRODUCTION")); // id-shaped, no digit
        assertEquals("", Links.normalize("1234567890123456789012345")); // id-shaped, no letter
        // localhost with a port is accepted without a dot in the host, and surrounding angle
        // brackets, spaces and quotes are stripped.
        assertEquals("https://localhost:8080", Links.normalize("localhost:8080"));
        assertEquals("https://x.com/", Links.normalize("<https://x.com/>"));
        assertEquals("https://example.org", Links.normalize("\" 'example.org' \""));
        // Rejected inputs include non-http schemes, single words, spaces, a leading or trailing
        // dot and a host with no dot.
        for (String bad : new String[]{null, "", "<>", "mailto:a@b.com", "ftp://x.com", "park",
                "a b.com", ".example.com", "example.com.", "https://x"}) {
            assertEquals(String.valueOf(bad), "", Links.normalize(bad));
        }
    }

    @Test
    public void findUrlTakesFirstAddressWithoutSentencePunctuation() {
        // The first address wins; surrounding parentheses and trailing sentence punctuation are
        // cut, and a bare domain gains https.
        assertEquals("http://one.com/a", Links.findUrl("see http://one.com/a and https://two.com"));
        assertEquals("https://a.com/x", Links.findUrl("look (https://a.com/x), ok"));
        assertEquals("https://a.com/page", Links.findUrl("Read https://a.com/page."));
        assertEquals("https://example.com", Links.findUrl("example.com"));
        assertEquals("", Links.findUrl("just some words"));
        assertEquals("", Links.findUrl(null));
    }

    @Test
    public void sharedNamePrefersSubjectThenFirstTextLine() {
        String url = "https://x.com";
        // A subject is preferred unless it is just the shared address, as on the next line. There,
        // the text before " - " on the first line is used instead.
        assertEquals("My Page", Links.sharedName("Other https://x.com", " My Page ", url));
        assertEquals("Check this", Links.sharedName("Check this - https://x.com\nMore", url, url));
        // The subject is another address, so the name comes from the text. The address line and
        // the one-letter line are passed over, and the quotes and colon around "Real name" are
        // dropped.
        assertEquals("Real name", Links.sharedName("https://x.com\n x\n\"Real name\":", "https://y.com", url));
        assertEquals("", Links.sharedName("https://x.com", null, url));
    }

    @Test
    public void keyIgnoresSchemeWwwAndTrailingSlash() {
        // Both forms give the same key, so addresses that differ only in scheme, www, host case or
        // a trailing slash compare equal.
        assertEquals("example.com/a", Links.key("https://www.Example.com/a/"));
        assertEquals("example.com/a", Links.key("http://example.com/a"));
    }

    @Test
    public void appsJsonUrlSitsNextToThePage() {
        // The query and fragment are dropped. A last segment ending in .json in any case is kept,
        // a file name such as icon.png is replaced by apps.json in its folder, and a last segment
        // without a dot is treated as a folder.
        assertEquals("https://x.com/apps.json", Links.appsJsonUrl("https://x.com"));
        assertEquals("https://x.com/apps.json", Links.appsJsonUrl("https://x.com/"));
        assertEquals("https://x.com/apps/apps.json", Links.appsJsonUrl("https://x.com/apps?a=1#b"));
        assertEquals("https://x.com/apps/apps.json", Links.appsJsonUrl("https://x.com/apps/icon.png"));
        assertEquals("https://x.com/f/list.JSON", Links.appsJsonUrl("https://x.com/f/list.JSON?v=2"));
        assertEquals("", Links.appsJsonUrl(""));
        // a slash in the query of an address without a path is no path
        assertEquals("https://x.com/apps.json", Links.appsJsonUrl("https://x.com?r=/a"));
    }

    @Test
    public void kindOfAndDriveId() {
        // A docs.google.com address counts as drive even when it ends in apps.json. APPS.json is
        // matched regardless of case, and anything else is web.
        assertEquals("drive", Links.kindOf("https://docs.google.com/x/apps.json"));
        assertEquals("apps", Links.kindOf("https://any.org/dir/APPS.json"));
        assertEquals("web", Links.kindOf("https://any.org/apps"));
        String id = "ABCDEFGHIJKLMNOP123";
        // The id is read from an id= query parameter, from /file/d/ or from /folders/, but only on
        // the drive host. A short token such as "short" is not an id.
        assertEquals(id, Links.driveId("https://drive.google.com/open?usp=x&id=" + id));
        assertEquals(id, Links.driveId("https://drive.google.com/file/d/" + id + "/view"));
        assertEquals(id, Links.driveId("https://drive.google.com/drive/folders/" + id + "?usp=sharing"));
        assertEquals("", Links.driveId("https://example.com/file/d/" + id));
        assertEquals("", Links.driveId("https://drive.google.com/file/d/short"));
    }

    @Test
    public void initialIsFirstLetterOrDigitUppercased() {
        // Leading characters that are not letters or digits are skipped, and accented letters are
        // uppercased too; with none found the result is "?".
        assertEquals("É", Links.initial("  émile"));
        assertEquals("9", Links.initial("--9lives"));
        assertEquals("?", Links.initial("!!"));
        assertEquals("?", Links.initial(null));
    }
}
