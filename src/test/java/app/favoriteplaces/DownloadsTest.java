/*
 * Exercises Downloads, the per-app download log and its folder, under Robolectric with a real
 * application context. setUp resets Store so each test starts with an empty log. record logs an
 * entry through Downloads.record and, unless bytes is negative, also writes that many zero bytes
 * at the entry's file. Tests can therefore build entries that have, or lack, a real file. list
 * flattens the log to "file:state" text for compact asserts.
 */
package app.favoriteplaces;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    private static final String ID = "p1";
    private Context c;

    @Before
    public void setUp() {
        // Store keeps log state between tests, so it is reset before the context is taken.
        Store.resetForTest();
        c = RuntimeEnvironment.getApplication();
    }

    private void record(String file, String state, int bytes) throws Exception {
        Downloads.Entry e = new Downloads.Entry();
        e.file = file;
        e.state = state;
        Downloads.record(c, ID, e);
        // A negative byte count logs the entry without creating any file.
        if (bytes >= 0) write(file, bytes);
    }

    private File write(String file, int bytes) throws Exception {
        File f = Downloads.fileOf(c, ID, file);
        // The per-app folder may not exist yet on the first write.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[bytes]);
        return f;
    }

    /** "file:state" of each entry, in list order. */
    private String list() {
        List<String> out = new ArrayList<>();
        for (Downloads.Entry e : Downloads.list(c, ID)) out.add(e.file + ":" + e.state);
        return String.join(",", out);
    }

    @Test
    public void safeMakesOneHarmlessSegment() {
        // safe turns spaces and slashes into underscores, so "my app/v2.apk" stays one segment.
        // Names made only of dots, and null, become "file". A 104-character name is cut to 80
        // characters from the front, so its ending and extension survive.
        assertEquals("my_app_v2.apk", Downloads.safe("my app/v2.apk"));
        assertEquals("_x", Downloads.safe("../x"));
        assertEquals("file", Downloads.safe(".."));
        assertEquals("file", Downloads.safe(null));
        String s = Downloads.safe("a".repeat(100) + ".apk");
        assertEquals(80, s.length());
        assertTrue(s.endsWith("a.apk"));
    }

    @Test
    public void recordReplacesSameNameNewestFirstCappedAt40() throws Exception {
        // Recording a.apk again replaces its entry and moves it to the front. Then 39 more entries
        // make 41, so the cap drops the oldest, b.apk. That leaves f38 first and a.apk last.
        record("a.apk", Downloads.KEPT, 1);
        record("b.apk", Downloads.INSTALLED, -1);
        record("a.apk", Downloads.DELETED, -1);
        assertEquals("a.apk:deleted,b.apk:installed", list());
        for (int i = 0; i < 39; i++) record("f" + i, Downloads.INSTALLED, -1);
        List<Downloads.Entry> l = Downloads.list(c, ID);
        assertEquals(40, l.size());
        assertEquals("f38", l.get(0).file);
        assertEquals("a.apk", l.get(39).file);
    }

    @Test
    public void listMarksMissingKeptFilesGoneAndSavesIt() throws Exception {
        // list checks that kept entries still have their file: away.apk has none and turns gone.
        // Installed entries are not checked, and the assert on Store shows the change is saved,
        // not only returned.
        record("here.apk", Downloads.KEPT, 3);
        record("away.apk", Downloads.KEPT, -1);
        record("inst.apk", Downloads.INSTALLED, -1);
        assertEquals("inst.apk:installed,away.apk:gone,here.apk:kept", list());
        assertTrue(Store.downloads(c, ID).contains("\"gone\""));
    }

    @Test
    public void leftOverAndDeleteTouchOnlyKeptInstallers() throws Exception {
        // leftOver counts kept entries ending in .apk in any case whose file exists: a.apk (10)
        // plus b.APK (5) gives {2, 15}. c.txt is not an installer, d.apk is installed and e.apk
        // has no file. deleteInstallFiles also removes the stray f.apk.part (4 bytes), so it frees
        // 19 bytes while still counting 2 files.
        record("a.apk", Downloads.KEPT, 10);
        record("b.APK", Downloads.KEPT, 5);
        record("c.txt", Downloads.KEPT, 3);
        record("d.apk", Downloads.INSTALLED, 7);
        record("e.apk", Downloads.KEPT, -1);
        File part = write("f.apk.part", 4);
        assertArrayEquals(new long[]{2, 15}, Downloads.leftOver(c, ID));
        assertArrayEquals(new long[]{2, 19}, Downloads.deleteInstallFiles(c, ID));
        assertEquals("e.apk:gone,d.apk:installed,c.txt:kept,b.APK:deleted,a.apk:deleted", list());
        assertFalse(part.exists());
        assertFalse(Downloads.fileOf(c, ID, "a.apk").exists());
        assertArrayEquals(new long[]{0, 0}, Downloads.leftOver(c, ID));
    }

    @Test
    public void forgetDropsFolderAndLog() throws Exception {
        // forget removes the whole folder and resets the stored log to an empty JSON array.
        record("a.apk", Downloads.KEPT, 2);
        Downloads.forget(c, ID);
        assertFalse(Downloads.dir(c, ID).exists());
        assertEquals("[]", Store.downloads(c, ID));
    }
}
