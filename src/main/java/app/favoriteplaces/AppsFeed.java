/*
 * Turns a JSON feed of app distributions into Feed and App objects, keeping only entries of kind
 * "android" that have a package, a name and at least one URL. Other methods answer questions about
 * one entry or a whole feed: localised short text, an ordered list of download URLs, which entry
 * matches an incoming link, and whether the installed version is older. fetch() downloads the feed
 * and stores the raw JSON through Store only when it parses. cached() re-parses that stored text
 * on every call, and updateCount() and findByUrl() build on it.
 */
package app.favoriteplaces;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed for places of kind "apps": a JSON feed of Android app distributions,
 * with update metadata plus best-effort installed-version detection.
 */
final class AppsFeed {
    private AppsFeed() {}

    /**
     * Parse result; LinkedHashMap keeps sources in feed order.
     */
    static final class Feed {
        String title = "";
        Map<String, String> sources = new LinkedHashMap<>(); // id -> name
        List<App> apps = new ArrayList<>();
    }

    static final class App {
        String id = "";
        String name = "";
        String pkg = "";              // Android applicationId
        String version = "";
        String updated = "";
        String download = "";
        long size; // bytes, declared by the feed (0 = unknown)
        Map<String, String> mirrors = new LinkedHashMap<>();   // sourceId -> url
        Map<String, String> shortText = new LinkedHashMap<>(); // lang -> text
    }

    /**
     * Returns null for malformed JSON or when "apps" is not an array. Non-object items are
     * skipped, and a missing "kind" counts as "android".
     */
    static Feed parse(String json) {
        try {
            JSONObject r = new JSONObject(json);
            JSONArray arr = r.optJSONArray("apps");
            if (arr == null) return null;
            Feed f = new Feed();
            f.title = r.optString("title", "");
            JSONArray src = r.optJSONArray("sources");
            if (src != null) {
                for (int i = 0; i < src.length(); i++) {
                    JSONObject s = src.optJSONObject(i);
                    if (s == null) continue;
                    String sid = s.optString("id", "");
                    // Sources without an id are dropped; a missing name falls back to the id.
                    if (!sid.isEmpty()) f.sources.put(sid, s.optString("name", sid));
                }
            }
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String kind = o.optString("kind", "android");
                if (!"android".equals(kind)) continue; // only Android entries
                App a = new App();
                a.id = o.optString("id", "");
                a.name = o.optString("name", "");
                a.pkg = o.optString("package", "");
                a.version = o.optString("version", "");
                a.updated = o.optString("updated", "");
                a.download = o.optString("download", "");
                a.size = o.optLong("size", 0);
                JSONObject m = o.optJSONObject("mirrors");
                if (m != null) {
                    for (Iterator<String> it = m.keys(); it.hasNext(); ) {
                        String k = it.next();
                        // Mirrors with empty URLs are left out, so every stored mirror has a
                        // non-empty URL.
                        if (!m.optString(k, "").isEmpty()) a.mirrors.put(k, m.optString(k));
                    }
                }
                JSONObject sh = o.optJSONObject("short");
                if (sh != null) {
                    for (Iterator<String> it = sh.keys(); it.hasNext(); ) {
                        String k = it.next();
                        a.shortText.put(k, sh.optString(k, ""));
                    }
                }
                // Entries lacking a package, a name, or both download and mirrors are silently
                // dropped.
                if (!a.pkg.isEmpty() && !a.name.isEmpty()
                        && (!a.download.isEmpty() || !a.mirrors.isEmpty())) f.apps.add(a);
            }
            return f;
        } catch (JSONException e) {
            return null;
        }
    }

    static String text(App a, Locale locale) {
        // Fallback order: the locale's language, then "en", then the first non-empty text in feed
        // order, else "". For example, locale "sv" with only "en" and "de" texts yields the "en"
        // text.
        String s = a.shortText.get(locale.getLanguage());
        if (s == null || s.isEmpty()) s = a.shortText.get("en");
        if (s == null || s.isEmpty()) {
            s = "";
            for (String v : a.shortText.values()) if (!v.isEmpty()) { s = v; break; }
        }
        return s == null ? "" : s;
    }

    /** Mirror of the given source first, then download, then other mirrors; duplicates removed. */
    static List<String> candidates(App a, String sourceId) {
        // Example: mirrors {a: u1, b: u2}, download u2 and source "b" give [u2, u1]. u2 comes
        // first from source b, the download is skipped as a duplicate, then u1 is added and u2 is
        // skipped again.
        List<String> out = new ArrayList<>();
        if (sourceId != null && !sourceId.isEmpty() && a.mirrors.get(sourceId) != null) {
            out.add(a.mirrors.get(sourceId));
        }
        if (!a.download.isEmpty()) {
            if (!out.contains(a.download)) out.add(a.download);
        }
        for (String u : a.mirrors.values()) if (!out.contains(u)) out.add(u);
        return out;
    }

    /**
     * Matching feed entry for an incoming link — first by Drive file ID,
     * without a file ID by URL key.
     */
    static App matchUrl(Feed feed, String url) {
        // Candidates are taken with an empty source id, so download comes before mirrors. With a
        // Drive ID in the incoming URL, only equal Drive IDs match; without one, only candidates
        // that also lack a Drive ID are compared by Links.key. The first matching app in feed
        // order wins.
        if (feed == null || url == null) return null;
        String did = Links.driveId(url);
        String key = Links.key(url);
        for (App a : feed.apps) {
            for (String cand : candidates(a, "")) {
                String cid = Links.driveId(cand);
                if (!did.isEmpty() && did.equals(cid)) return a;
                if (did.isEmpty() && cid.isEmpty() && Links.key(cand).equals(key)) return a;
            }
        }
        return null;
    }

    static App findByUrl(Context ctx, String url) {
        // Checks only stored places of kind "apps"; a place with no cached feed gives a null feed,
        // which matchUrl() answers with null.
        for (Place p : Store.all(ctx)) {
            if (!"apps".equals(p.kind)) continue;
            App a = matchUrl(cached(ctx, p), url);
            if (a != null) return a;
        }
        return null;
    }

    /** Update comparison by numeric segments; other segments case-insensitively. */
    static int compareVersions(String a, String b) {
        // Missing or empty segments count as "0", so "1.0" equals "1". Segments of 1 to 9 digits
        // compare as ints ("1.10" > "1.9"), and longer or mixed segments compare as text, so "2b"
        // against "2" is positive.
        String[] sa = (a == null ? "" : a.trim()).split("[.\\-_ ]+");
        String[] sb = (b == null ? "" : b.trim()).split("[.\\-_ ]+");
        for (int i = 0; i < Math.max(sa.length, sb.length); i++) {
            String x = i < sa.length ? sa[i] : "0";
            String y = i < sb.length ? sb[i] : "0";
            if (x.isEmpty()) x = "0";
            if (y.isEmpty()) y = "0";
            int cmp;
            if (x.matches("\\d{1,9}") && y.matches("\\d{1,9}")) {
                cmp = Integer.compare(Integer.parseInt(x), Integer.parseInt(y));
            } else {
                cmp = x.compareToIgnoreCase(y);
            }
            if (cmp != 0) return cmp;
        }
        return 0;
    }

    /** Best-effort installed-version detection: null if not installed or not visible. */
    static String installedVersion(Context ctx, String pkg) {
        try {
            // Any exception, such as an uninstalled or invisible package, gives null; an installed
            // app without a versionName gives "".
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(pkg, 0);
            return pi.versionName == null ? "" : pi.versionName;
        } catch (Exception e) {
            return null;
        }
    }

    static boolean needsUpdate(App a, String installed) {
        // A null installed version means false, so apps that are not installed never count as
        // needing an update.
        return installed != null && compareVersions(a.version, installed) > 0;
    }

    /** Cached feed, or null if none is stored. */
    static Feed cached(Context ctx, Place p) {
        // An empty stored string means nothing is cached; stored text that no longer parses also
        // yields null.
        String cached = Store.feed(ctx, p.id);
        return cached.isEmpty() ? null : parse(cached);
    }

    /** Number of feed apps with a newer version (for the badge); 0 without a cache. */
    static int updateCount(Context ctx, Place p) {
        Feed feed = cached(ctx, p);
        if (feed == null) return 0;
        int n = 0;
        for (App a : feed.apps) {
            // Queries the package manager once for each feed app on every call.
            if (needsUpdate(a, installedVersion(ctx, a.pkg))) n++;
        }
        return n;
    }

    /** (network thread) Downloads and parses the feed, storing it on success; null on error. */
    static Feed fetch(Context ctx, Place p) {
        try {
            Net.Reply r = Net.get(Links.appsJsonUrl(p.url), 15000, 2 * 1024 * 1024);
            // Decoded as UTF-8. The feed is stored with the current time only if it parses, so a
            // bad download leaves the previous cache in place.
            String json = new String(r.data, StandardCharsets.UTF_8);
            Feed feed = parse(json);
            if (feed != null) Store.setFeed(ctx, p.id, json, System.currentTimeMillis());
            return feed;
        } catch (Exception e) {
            return null;
        }
    }
}
