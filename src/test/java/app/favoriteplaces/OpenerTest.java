/*
 * Checks Opener.plan, which decides how a Place opens. It weighs the place's kind, its openWith
 * choice, the global browser preference, a test for installed packages and whether opening inside
 * the app is allowed. The plan helper turns the listed installed packages into that test and
 * flattens the result to "pkg|ask|inApp|missing", so each case fits in one assert.
 */
package app.favoriteplaces;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class OpenerTest {

    /** The plan as "pkg|ask|inApp|missing". */
    private static String plan(String kind, String with, String pref, boolean inAppOk, String... installed) {
        Place p = new Place();
        p.kind = kind;
        p.openWith = with;
        Opener.Plan r = Opener.plan(p, pref, Arrays.asList(installed)::contains, inAppOk);
        return r.pkg + "|" + r.ask + "|" + r.inApp + "|" + r.missing;
    }

    private static final String FENIX = "org.mozilla.fenix", FDROID = "org.mozilla.fennec_fdroid";

    @Test
    public void autoResolvesByKind() {
        // Under W_AUTO, a drive place opens DRIVE_PKG when it is installed and asks otherwise.
        // Site and apps places open in the app, and a web place follows the preference, where
        // "default" means no package and no question.
        assertEquals(Opener.DRIVE_PKG + "|false|false|null",
                plan(Place.DRIVE, Place.W_AUTO, "ask", true, Opener.DRIVE_PKG));
        assertEquals("null|true|false|null", plan(Place.DRIVE, Place.W_AUTO, "ask", true));
        assertEquals("null|false|true|null", plan(Place.SITE, Place.W_AUTO, "ask", true));
        assertEquals("null|false|true|null", plan(Place.APPS, Place.W_AUTO, "ask", true));
        assertEquals("null|false|false|null", plan(Place.WEB, Place.W_AUTO, "default", true, FENIX));
    }

    @Test
    public void inAppNotAllowedFallsBackToBrowserChoice() {
        // When opening in the app is not allowed, the browser preference decides instead. Here
        // "ask" makes the plan ask, and a W_INAPP web place gets FENIX.
        assertEquals("null|true|false|null", plan(Place.SITE, Place.W_AUTO, "ask", false));
        assertEquals(FENIX + "|false|false|null", plan(Place.WEB, Place.W_INAPP, "firefox", false, FENIX));
        assertEquals("null|false|true|null", plan(Place.WEB, Place.W_INAPP, "firefox", true));
    }

    @Test
    public void browserChoiceOtherThanAskOrDefaultMeansFirstInstalledFirefox() {
        // Any preference other than ask or default, null included, picks the first installed of a
        // fixed order. FENIX is chosen over FDROID whatever order they are listed in, and with
        // none installed, missing is set instead.
        assertEquals(FENIX + "|false|false|null", plan(Place.WEB, Place.W_AUTO, "firefox", true, FDROID, FENIX));
        assertEquals(FDROID + "|false|false|null", plan(Place.WEB, Place.W_AUTO, null, true, FDROID));
        assertEquals("null|false|false|Firefox", plan(Place.WEB, Place.W_AUTO, "firefox", true, "x"));
    }

    @Test
    public void explicitChoicesIgnoreKind() {
        // An explicit openWith overrides the kind. W_FIREFOX picks org.mozilla.firefox ahead of
        // FENIX, and W_DRIVE without DRIVE_PKG installed falls back to the default browser, not to
        // asking.
        assertEquals("null|true|false|null", plan(Place.SITE, Place.W_ASK, "default", true));
        assertEquals("null|false|false|null", plan(Place.SITE, Place.W_DEFAULT, "ask", true, FENIX));
        assertEquals("org.mozilla.firefox|false|false|null",
                plan(Place.SITE, Place.W_FIREFOX, "ask", true, FENIX, "org.mozilla.firefox"));
        assertEquals("null|false|false|Firefox", plan(Place.DRIVE, Place.W_FIREFOX, "default", true));
        assertEquals(Opener.DRIVE_PKG + "|false|false|null",
                plan(Place.WEB, Place.W_DRIVE, "ask", true, Opener.DRIVE_PKG));
        assertEquals("null|false|false|null", plan(Place.WEB, Place.W_DRIVE, "default", true));
    }
}
