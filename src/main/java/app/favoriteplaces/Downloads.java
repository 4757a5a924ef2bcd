package app.favoriteplaces;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log of the files downloaded for a place, kept under the app's cache dir, with what became of each,
 * so the installers can be reviewed and cleared.
 */
final class Downloads {

    private Downloads() {}

    /** What became of a downloaded file since it was fetched. */
    static final String KEPT = "kept", INSTALLED = "installed", DELETED = "deleted", GONE = "gone";

    static final class Entry {
        String file = "";
        String pkg = "";
        String name = "";
        String url = "";
        String state = KEPT;
        long   size;
        long   time;
    }

    private static final int MAX_ENTRIES = 40;

    /** sanitises a place id / file name into a single safe path segment. */
    static String safe(String s) {
        // Null reads as empty. Every character outside A-Z, a-z, 0-9, '.', '_' and '-' becomes
        // '_', so "my app/v2.apk" becomes "my_app_v2.apk".
        String n = s == null ? "" : s.replaceAll("[^A-Za-z0-9._-]", "_");
        while (n.startsWith(".")) n = n.substring(1);
        // Leading dots are stripped by the loop above, so ".." shrinks to "" and then falls back
        // to "file".
        if (n.isEmpty()) n = "file";
        // Keeps the last 80 characters, so a long name still ends in its extension (".apk"
        // survives).
        return n.length() > 80 ? n.substring(n.length() - 80) : n;
    }

    static File dir(Context ctx, String id) {
        return new File(new File(ctx.getCacheDir(), "apk"), safe(id));
    }

    static File fileOf(Context ctx, String id, String file) {
        return new File(dir(ctx, id), safe(file));
    }

    /**
     * Stored text that isn't a JSON array gives an empty log, not an error. Items without a file
     * name are skipped.
     */
    private static synchronized List<Entry> read(Context ctx, String id) {
        List<Entry> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(Store.downloads(ctx, id));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null || o.optString("file", "").isEmpty()) continue;
                Entry e = new Entry();
                e.file  = o.optString("file");
                e.pkg   = o.optString("pkg", "");
                e.name  = o.optString("name", "");
                e.url   = o.optString("url", "");
                e.state = o.optString("state", KEPT);
                e.size  = o.optLong("size", 0);
                e.time  = o.optLong("time", 0);
                out.add(e);
            }
        } catch (JSONException ignored) {}
        return out;
    }

    /**
     * If any entry fails to serialise, nothing is stored and the old log stays.
     */
    private static synchronized void write(Context ctx, String id, List<Entry> log) {
        JSONArray a = new JSONArray();
        try {
            for (Entry e : log) {
                JSONObject o = new JSONObject();
                o.put("file", e.file).put("pkg", e.pkg).put("name", e.name).put("url", e.url)
                        .put("state", e.state).put("size", e.size).put("time", e.time);
                a.put(o);
            }
        } catch (JSONException ignored) { return; }
        Store.setDownloads(ctx, id, a.toString());
    }

    /** Entries for this place, newest first, reconciled against the disk — a record whose kept file is no
     *  longer there reads as "gone", not "kept". */
    static synchronized List<Entry> list(Context ctx, String id) {
        List<Entry> log = read(ctx, id);
        boolean changed = false;
        for (Entry e : log) {
            // Only kept entries are checked against the disk. Installed, deleted and gone records
            // keep their state.
            if (KEPT.equals(e.state) && !fileOf(ctx, id, e.file).isFile()) {
                e.state = GONE;
                changed = true;
            }
        }
        if (changed) write(ctx, id, log);
        return log;
    }

    /** Logs a freshly downloaded file (replacing any earlier record of the same file name). */
    static synchronized void record(Context ctx, String id, Entry entry) {
        // Records are keyed by file name alone, so a re-download of the same name replaces the old
        // record.
        List<Entry> log = read(ctx, id);
        for (int i = 0; i < log.size(); i++) {
            if (log.get(i).file.equals(entry.file)) { log.remove(i); break; }
        }
        // Newest goes first. Past MAX_ENTRIES (40) the oldest records at the end are dropped.
        log.add(0, entry);
        while (log.size() > MAX_ENTRIES) log.remove(log.size() - 1);
        write(ctx, id, log);
    }

    /** Re-states what happened to one logged file ({@link #KEPT} / {@link #INSTALLED} / {@link #DELETED}). */
    static synchronized void mark(Context ctx, String id, String file, String state) {
        List<Entry> log = read(ctx, id);
        boolean changed = false;
        for (Entry e : log) {
            // Every record with that file name is updated. No match means no write.
            if (e.file.equals(file)) { e.state = state; changed = true; }
        }
        if (changed) write(ctx, id, log);
    }

    /** An installer package (.apk). */
    private static boolean isInstallFile(String name) {
        // Case-insensitive, so "X.APK" counts too.
        return name.toLowerCase(Locale.ROOT).endsWith(".apk");
    }

    /** The kept installers (.apk) of a place that are still on the disk: { how many, bytes }. */
    static synchronized long[] leftOver(Context ctx, String id) {
        long n = 0, bytes = 0;
        // list() first turns kept-but-missing records into gone, so only real files are summed.
        for (Entry e : list(ctx, id)) {
            File f = fileOf(ctx, id, e.file);
            if (KEPT.equals(e.state) && isInstallFile(e.file) && f.isFile()) {
                n++;
                bytes += f.length();
            }
        }
        return new long[] { n, bytes };
    }

    /** Deletes what {@link #leftOver} counted and marks those entries deleted.
     *  Returns { how many, bytes freed }. */
    static synchronized long[] deleteInstallFiles(Context ctx, String id) {
        long n = 0, bytes = 0;
        List<Entry> log = read(ctx, id);
        for (Entry e : log) {
            if (!KEPT.equals(e.state) || !isInstallFile(e.file)) continue;
            File f = fileOf(ctx, id, e.file);
            if (f.isFile()) {
                long len = f.length();
                // The length is read before deleting, because a deleted file reports 0. If delete
                // fails, the record stays kept and is not counted.
                if (f.delete()) { n++; bytes += len; e.state = DELETED; }
            } else {
                // Already missing from the disk.
                e.state = GONE;
            }
        }
        // Written even when nothing changed.
        write(ctx, id, log);
        // Leftover .apk.part files are removed as well.
        File[] parts = dir(ctx, id).listFiles((d, name) -> name.endsWith(".apk.part"));
        if (parts != null) for (File p : parts) {
            long len = p.length();
            if (p.delete()) bytes += len;
        }
        return new long[] { n, bytes };
    }

    /** Drops a place's folder and log. */
    static synchronized void forget(Context ctx, String id) {
        File d = dir(ctx, id);
        File[] f = d.listFiles();
        // Only plain files are removed. File.delete removes a folder only when it is empty.
        if (f != null) for (File x : f) if (x.isFile()) x.delete();
        d.delete();
        // Empty text reads back as an empty log.
        Store.setDownloads(ctx, id, "");
    }
}
