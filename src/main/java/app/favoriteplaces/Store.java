package app.favoriteplaces;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Persistence: a JSON array of places in SharedPreferences (one value), plus a few scalar
 * preferences.
 *
 * <p>Reads hit an in-memory cache; mutations write through immediately. On a parse error the
 * broken text is copied to {@code places_broken}.</p>
 */
final class Store {
    private static final String PREFS = "favoriteplaces";
    /**
     * Guarded by the Store.class lock. A null value means the next read reloads from preferences.
     */
    private static List<Place> cache;

    private Store() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Testing only: drop the cache so the next read reloads from the (reset) preferences. */
    static synchronized void resetForTest() {
        cache = null;
    }

    // --- places ------------------------------------------------------------------------------

    static synchronized List<Place> all(Context c) {
        if (cache == null) {
            // A missing value defaults to "[]", which gives an empty list.
            cache = parse(c, prefs(c).getString("places", "[]"));
        }
        // A copy of the list, so callers cannot reorder the cache. The Place objects inside are
        // still the cached ones.
        return new ArrayList<>(cache);
    }

    private static List<Place> parse(Context c, String json) {
        List<Place> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                // Non-object elements and entries that fromJson rejects are dropped silently.
                Place p = Place.fromJson(arr.optJSONObject(i));
                if (p != null) {
                    out.add(p);
                }
            }
        } catch (JSONException e) {
            // Keep the damaged copy somewhere recoverable.
            prefs(c).edit().putString("places_broken", json).apply();
        }
        return out;
    }

    /**
     * Writes the whole list. If any place fails to serialize, nothing is written and the in-memory
     * change stays unsaved.
     */
    private static synchronized void save(Context c) {
        JSONArray arr = new JSONArray();
        try {
            for (Place p : cache) {
                arr.put(p.toJson());
            }
        } catch (JSONException e) {
            return;
        }
        prefs(c).edit().putString("places", arr.toString()).apply();
    }

    static synchronized void add(Context c, Place p) {
        // Called only to load the cache; the returned copy is discarded.
        all(c);
        cache.add(p);
        save(c);
    }

    /**
     * Does nothing when no place has p's id.
     */
    static synchronized void update(Context c, Place p) {
        all(c);
        for (int i = 0; i < cache.size(); i++) {
            if (cache.get(i).id.equals(p.id)) {
                cache.set(i, p);
                save(c);
                return;
            }
        }
    }

    static synchronized void delete(Context c, String id) {
        all(c);
        for (int i = 0; i < cache.size(); i++) {
            if (cache.get(i).id.equals(id)) {
                cache.remove(i);
                save(c);
                return;
            }
        }
    }

    static synchronized Place find(Context c, String id) {
        if (id == null) {
            return null;
        }
        for (Place p : all(c)) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The place whose URL is the same address as {@code url}, or null. Duplicate guard. */
    static Place findByUrl(Context c, String url) {
        synchronized (Store.class) {
            String k = Links.key(url);
            for (Place p : all(c)) {
                if (Links.key(p.url).equals(k)) {
                    return p;
                }
            }
            return null;
        }
    }

    /** Swaps two places' positions in the manual order (a no-op if either is missing). */
    static synchronized void swap(Context c, String idA, String idB) {
        // When idA equals idB, both indexes land on the same entry and the swap is skipped.
        all(c);
        int a = -1;
        int b = -1;
        for (int i = 0; i < cache.size(); i++) {
            if (cache.get(i).id.equals(idA)) {
                a = i;
            }
            if (cache.get(i).id.equals(idB)) {
                b = i;
            }
        }
        if (a < 0 || b < 0 || a == b) {
            return;
        }
        Place t = cache.get(a);
        cache.set(a, cache.get(b));
        cache.set(b, t);
        save(c);
    }

    /** Moves a place to the top of the manual order. */
    static synchronized void toTop(Context c, String id) {
        all(c);
        for (int i = 0; i < cache.size(); i++) {
            if (cache.get(i).id.equals(id)) {
                // Remove, then insert at 0, which keeps the relative order of the other places.
                cache.add(0, cache.remove(i));
                save(c);
                return;
            }
        }
    }

    /** Counts one use of a place: increments {@code opens} and stamps {@code lastOpened}. */
    static synchronized void opened(Context c, String id) {
        // find returns the cached instance, so the changes below land in the cache and save()
        // persists them.
        Place p = find(c, id);
        if (p == null) {
            return;
        }
        p.opens++;
        p.lastOpened = System.currentTimeMillis();
        save(c);
    }

    // --- JSON export / import ----------------------------------------------------------------

    static synchronized String exportJson(Context c) {
        JSONObject o = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            for (Place p : all(c)) {
                arr.put(p.toJson());
            }
            o.put("app", "FavoritePlaces");
            o.put("version", 1);
            o.put("places", arr);
            // Indented by 2 spaces. On a JSONException the export is "".
            return o.toString(2);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Merges a pasted export (or a raw array of places) into the store. A place is skipped when
     * its address is already saved, so importing twice never duplicates.
     *
     * @return {@code {added, skipped}}, or null when the text cannot be read as places.
     */
    static synchronized int[] importText(Context c, String text) {
        if (text == null) {
            return null;
        }
        JSONArray arr;
        try {
            // Leading and trailing whitespace is trimmed. The top value must be an array or an
            // object with a "places" array.
            Object top = new JSONTokener(text.trim()).nextValue();
            if (top instanceof JSONArray) {
                arr = (JSONArray) top;
            } else if (top instanceof JSONObject && ((JSONObject) top).optJSONArray("places") != null) {
                arr = ((JSONObject) top).optJSONArray("places");
            } else {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
        all(c);
        // keys grows as places are added, so an address repeated inside the pasted text is
        // imported only once.
        Set<String> keys = new HashSet<>();
        Set<String> ids = new HashSet<>();
        for (Place p : cache) {
            keys.add(Links.key(p.url));
            ids.add(p.id);
        }
        int added = 0;
        int skipped = 0;
        for (int i = 0; i < arr.length(); i++) {
            Place p = Place.fromJson(arr.optJSONObject(i));
            if (p == null) {
                skipped++;
                continue;
            }
            if (!keys.add(Links.key(p.url))) {
                skipped++;
                continue;
            }
            // An id clash with a new address gets a fresh id rather than a skip, so both places
            // are kept.
            if (!ids.add(p.id)) {
                p.id = Place.newId();
                ids.add(p.id);
            }
            cache.add(p);
            added++;
        }
        // Nothing is written when every entry was skipped.
        if (added > 0) {
            save(c);
        }
        return new int[]{added, skipped};
    }

    /** Adds the starter set, skipping any the user already has. Returns how many were added. */
    static synchronized int addStarter(Context c) {
        all(c);
        int added = 0;
        for (String[] s : starter()) {
            String url = Links.normalize(s[1]);
            // findByUrl reads the live cache, which includes places added earlier in this loop. A
            // repeated starter address is therefore added once.
            if (findByUrl(c, url) != null) {
                continue;
            }
            Place p = new Place();
            p.name = s[0];
            p.url = url;
            p.note = s[2];
            p.kind = Links.kindOf(url);
            cache.add(p);
            added++;
        }
        if (added > 0) {
            save(c);
        }
        return added;
    }

    /** The starter places as {name, url, note} rows. */
    static String[][] starter() {
        return Cfg.starter();
    }

    // --- scalar preferences ------------------------------------------------------------------

    /** UI size: "auto", "phone" or "tablet". */
    static String screen(Context c) {
        return prefs(c).getString("screen", "auto");
    }

    static void setScreen(Context c, String v) {
        prefs(c).edit().putString("screen", v).apply();
    }

    /** Sort order; "manual" by default. */
    static String sort(Context c) {
        return prefs(c).getString("sort", "manual");
    }

    static void setSort(Context c, String v) {
        prefs(c).edit().putString("sort", v).apply();
    }

    /** Kind filter; "" when none is set. */
    static String kindFilter(Context c) {
        return prefs(c).getString("kind", "");
    }

    static void setKindFilter(Context c, String v) {
        prefs(c).edit().putString("kind", v).apply();
    }

    /** Automatic update setting; off by default. */
    static boolean autoUpdate(Context c) {
        return prefs(c).getBoolean("auto_update", false);
    }

    static void setAutoUpdate(Context c, boolean v) {
        prefs(c).edit().putBoolean("auto_update", v).apply();
    }

    /** The cached feed of {@code placeId}, or "". */
    static String feed(Context c, String placeId) {
        return prefs(c).getString("feed_" + placeId, "");
    }

    static void setFeed(Context c, String placeId, String json, long when) {
        // The feed and its timestamp are written in one edit.
        prefs(c).edit().putString("feed_" + placeId, json).putLong("feed_at_" + placeId, when).apply();
    }

    static long feedAt(Context c, String placeId) {
        return prefs(c).getLong("feed_at_" + placeId, 0);
    }

    /** A place's saved downloads as JSON array text, or "[]" when none are saved. */
    static String downloads(Context c, String placeId) {
        return prefs(c).getString("dl_" + placeId, "[]");
    }

    static void setDownloads(Context c, String placeId, String json) {
        // Null or empty removes the key, so downloads() returns "[]" again.
        if (json == null || json.isEmpty()) prefs(c).edit().remove("dl_" + placeId).apply();
        else prefs(c).edit().putString("dl_" + placeId, json).apply();
    }

    /** The saved app source, or "" if none. */
    static String appSource(Context c) {
        return prefs(c).getString("app_source", "");
    }

    static void setAppSource(Context c, String v) {
        prefs(c).edit().putString("app_source", v).apply();
    }

    /** "firefox", "default", or "ask". */
    static String browser(Context c) {
        return prefs(c).getString("browser", "firefox");
    }
    static void setBrowser(Context c, String v) {
        prefs(c).edit().putString("browser", v).apply();
    }
}
