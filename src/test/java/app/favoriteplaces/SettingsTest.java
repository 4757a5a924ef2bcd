/*
 * Checks the settings screen of MainActivity: browser choice, status lines, the auto-update
 * switch, the install-permission button, screen scale, export and import, the help, terms and
 * about dialogs, and the app's own update check. Tests open settings through openSettings(), then
 * tap by visible text and read results from Store, toasts, the clipboard and started intents. The
 * update test serves a feed through the harness's local server, points Cfg at it, and waits for
 * asynchronous dialogs and Installer events with await().
 */
package app.favoriteplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 12, 13, 14 and 19: settings, export and import, the text dialogs, the app's own update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppHarness {

    /**
     * Starts the activity, opens settings and fails early if the screen is not visible; it returns
     * the harness's activity.
     */
    private MainActivity openSettings() {
        start();
        tap(str(R.string.settings));
        assertEquals(View.VISIBLE, a.settings.getVisibility());
        return a;
    }

    @Test
    public void browserScreenAutoUpdateAndAllowInstalls() {
        openSettings();
        place("One", "https://example.com", Place.WEB);
        a.settings.refresh();
        assertNotNull(find(a.settings, str(R.string.places_count, 1)));
        // Under Robolectric's default package manager, Firefox is absent and installs are not
        // allowed, so both "missing" status lines show.
        assertNotNull(find(a.settings, str(R.string.firefox_missing)));
        assertNotNull(find(a.settings, str(R.string.install_not_allowed)));

        tap(a.settings, str(R.string.br_default));
        assertEquals("default", Store.browser(a));
        // After the Firefox package is added and install permission granted, a refresh must flip
        // both status lines.
        shadowOf(a.getPackageManager()).addPackage("org.mozilla.firefox");
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        a.settings.refresh();
        assertNotNull(find(a.settings, str(R.string.firefox_found)));
        assertNotNull(find(a.settings, str(R.string.install_allowed)));

        // The first Switch on the settings screen is auto-update.
        Switch auto = all(a.settings, Switch.class).get(0);
        auto.performClick();
        assertTrue(Store.autoUpdate(a));

        tap(a.settings, str(R.string.allow_button));
        Intent allow = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.getAction());
        // The allow button opens the system unknown-sources screen for this app's own package.
        assertEquals("package:app.favoriteplaces", allow.getDataString());

        View oldPlaces = a.places;
        // Choosing tablet sets the scale to 1.15 and rebuilds the places view as a new instance,
        // while settings stays open; phone restores a scale of 1.
        tap(a.settings, str(R.string.screen_tablet));
        assertEquals("tablet", Store.screen(a));
        assertEquals(1.15f, Ui.scale, 0.001f);
        assertNotSame(oldPlaces, a.places);
        assertEquals(View.VISIBLE, a.settings.getVisibility());
        tap(a.settings, str(R.string.screen_phone));
        assertEquals(1f, Ui.scale, 0.001f);
    }

    @Test
    public void exportThenImportPastedTextAndAPickedFile() throws Exception {
        openSettings();
        place("One", "https://one.example.com", Place.WEB);
        // Export puts the JSON on the clipboard, shows a toast and also starts a share chooser.
        tap(a.settings, str(R.string.export));
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        String json = cb.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(json.contains("one.example.com"));
        assertEquals(str(R.string.export_copied), toast());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

        tap(a.settings, str(R.string.import_));
        EditText box = fields().get(0);
        // The import dialog opens with the clipboard text already in its box.
        assertEquals(json, box.getText().toString());
        tapInDialog(str(R.string.import_));
        // The import counts are added, then skipped: importing the same place again adds 0 and
        // skips 1.
        assertEquals(str(R.string.import_done, 0, 1), toast());

        tap(a.settings, str(R.string.import_));
        box = fields().get(0);
        box.setText("no places here");
        tapInDialog(str(R.string.import_));
        assertEquals(str(R.string.import_bad), toast());
        // A bare array whose entry has no scheme is accepted, and one place is added.
        box.setText("[{\"url\":\"two.example.com\",\"name\":\"Two\"}]");
        tapInDialog(str(R.string.import_));
        assertEquals(str(R.string.import_done, 1, 0), toast());
        assertNotNull(find(a.settings, str(R.string.places_count, 2)));

        tap(a.settings, str(R.string.import_));
        // Import from a file starts an OPEN_DOCUMENT picker; the test returns a content URI whose
        // stream is registered with the shadow resolver.
        tapInDialog(str(R.string.import_file));
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri file = Uri.parse("content://docs/places.json");
        shadowOf(a.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(
                "{\"places\":[{\"url\":\"https://three.example.com\"}]}".getBytes(StandardCharsets.UTF_8)));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(3, Store.all(a).size());
        assertTrue(shown().contains("three.example.com"));
    }

    @Test
    public void helpTermsAndAboutOpen() {
        openSettings();
        tap(a.settings, str(R.string.help));
        assertNotNull(find(dialog(), str(R.string.help_text)));
        top().dismiss();
        tap(a.settings, str(R.string.terms));
        // The terms dialog shows About.TERMS_EN with the contact email filled in.
        assertNotNull(find(dialog(), String.format(About.TERMS_EN, str(R.string.contact_email))));
        top().dismiss();
        tap(a.settings, str(R.string.about));
        assertNotNull(find(dialog(), str(R.string.about_tagline) + "\n1.5"));
        tapInDialog("Terms of use (full text)");
        assertNotNull(find(dialog(), str(R.string.terms)));
    }

    @Test
    public void updateCheckWithoutAFeedSaysSoAndWithOneOffersTheUpdate() throws Exception {
        // The feed is served before the activity starts and lists this app's package at 1.6, while
        // the row label shows the installed 1.5 (4).
        String feed = serve("/self.json", ("{\"apps\":[{\"name\":\"Me\",\"package\":\"app.favoriteplaces\","
                + "\"version\":\"1.6\",\"download\":\"http://127.0.0.1:1/me.apk\"}]}").getBytes(StandardCharsets.UTF_8),
                "application/json");
        openSettings();
        String label = str(R.string.set_update_title) + " · 1.5 (4)";
        tap(a.settings, label);
        assertEquals(str(R.string.apps_no_list), toast());
        // With no feed configured, the check only shows a toast and sends no request.
        assertEquals(0, hits.size());

        Cfg.setForTest(feed, null, null, null, null);
        tap(a.settings, label);
        // The check runs off the main thread, so the dialog offering 1.5 to 1.6 is awaited.
        await(() -> find(dialog(), str(R.string.state_update, "1.5", "1.6")) != null);
        assertEquals(1, hits.size());
        assertEquals(str(R.string.update) + " 1.6", UpdateCheck.label(a));
        boolean[] started = {false};
        // The listener flags any installer event for this app's package, so the test waits only
        // for the update to begin, not for it to succeed.
        Installer.Listener l = (pkg, state, detail) -> started[0] |= pkg.equals("app.favoriteplaces");
        Installer.addListener(l);
        yes();
        await(() -> started[0]);
        // Installer listeners are registered through static methods, so removing this one keeps it
        // from staying around for later tests.
        Installer.removeListener(l);
    }
}
