/*
 * Drives MainActivity under Robolectric through helpers inherited from AppHarness to check the
 * add-place editor. It covers filling the name from a page's title, pasting an address from the
 * clipboard and opening the editor from text shared by another app. fields().get(0) is the address
 * field and get(1) the name field. Pages come from the harness's local server, so titles arrive
 * asynchronously and are waited for with await, while rejections show their toast at once.
 */
package app.favoriteplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4, 5 and 10: fetch a page's title, paste an address, share a link into the app. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest extends AppHarness {

    private MainActivity share(String text, String subject) {
        // Starts a fresh activity from an ACTION_SEND text intent and replaces the harness's
        // controller and activity a, so later helpers act on the new screen.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        if (subject != null) send.putExtra(Intent.EXTRA_SUBJECT, subject);
        controller = Robolectric.buildActivity(MainActivity.class, send).setup();
        return a = controller.get();
    }

    @Test
    public void fetchFillsTheNameFromThePageTitleOrSaysThereIsNone() throws Exception {
        // The title tag is upper case with an attribute, surrounding newlines and decimal, named
        // and hex entities. The expected name shows the tag matched regardless of case, entities
        // decoded and whitespace trimmed.
        String page = serve("/page", "<html><head><TITLE lang=en>\n Caf&#233; &amp; Bar &#x2013; Home\n</title>"
                .getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        String bare = serve("/bare", "<html><body>no title</body></html>".getBytes(StandardCharsets.UTF_8), "text/html");
        start();
        tap(str(R.string.add));
        fields().get(0).setText(page);
        tapInDialog(str(R.string.ed_fetch));
        assertEquals(str(R.string.ed_reading), toast());
        await(() -> fields().get(1).getText().toString().equals("Café & Bar – Home"));

        // A page without a title only shows a toast and leaves the earlier name untouched.
        fields().get(0).setText(bare);
        tapInDialog(str(R.string.ed_fetch));
        await(() -> str(R.string.ed_no_title).equals(toast()));
        assertEquals("Café & Bar – Home", fields().get(1).getText().toString());

        // Text that is not an address is rejected before any fetch, so its toast is checked
        // without waiting.
        fields().get(0).setText("nothing");
        tapInDialog(str(R.string.ed_fetch));
        assertEquals(str(R.string.bad_address), toast());
    }

    @Test
    public void pastePutsTheFirstAddressOfTheClipboardIntoTheAddress() {
        start();
        tap(str(R.string.add));
        tapInDialog(str(R.string.ed_paste));
        assertEquals(str(R.string.ed_paste_none), toast());
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds two addresses. Only the first is pasted, without the comma that follows
        // it.
        cb.setPrimaryClip(ClipData.newPlainText("x", "See https://example.com/a?b=1, then https://other.org."));
        tapInDialog(str(R.string.ed_paste));
        assertEquals("https://example.com/a?b=1", fields().get(0).getText().toString());
    }

    @Test
    public void sharedTextOpensTheEditorPrefilledOrTheSavedPlaceOrSaysThereIsNoAddress() throws Exception {
        // The trailing period is left off the address, and the subject becomes the name.
        share("Have a look: https://example.com/x.", "Example page");
        assertEquals("https://example.com/x", fields().get(0).getText().toString());
        assertEquals("Example page", fields().get(1).getText().toString());
        tapInDialog(str(R.string.save));
        assertEquals(1, Store.all(a).size());

        // Sharing an address that is already saved names the saved place and offers editing rather
        // than a new editor.
        share("again https://example.com/x", null);
        assertEquals(str(R.string.already_there, "Example page"), toast());
        assertNotNull(find(dialog(), str(R.string.ed_edit)));

        share("no address in here", "subject");
        assertEquals(str(R.string.share_no_url), toast());

        // With no subject, the name is fetched from the shared page's title.
        String page = serve("/t", "<title>Quiet title</title>".getBytes(StandardCharsets.UTF_8), "text/html");
        share(page, null);
        await(() -> fields().get(1).getText().toString().equals("Quiet title"));
    }
}
