package app.favoriteplaces;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * How the list is presented: the view choice (filter) and the sort order.
 * Neither ever changes where a place sits on disk, so any view you search
 * through is just a way to read the list, not to rearrange it.
 */
final class Listing {

    static final String MANUAL = "manual";
    static final String AZ = "az";
    static final String USED = "used";
    static final String RECENT = "recent";

    private Listing() {
    }

    /**
     * Places matching the search, in the chosen order. A blank query matches
     * everything, so this doubles as a plain filter.
     */
    static List<Place> apply(List<Place> all, String query, String kind, String sort) {
        // A blank query splits into a single "", which the isEmpty check below skips, so every
        // place matches.
        String[] words = query == null ? new String[0] : query.trim().toLowerCase(Locale.ROOT).split("\\s+");

        List<Place> out = new ArrayList<>();
        for (Place p : all) {
            // A null or empty kind means every kind.
            if (kind != null && !kind.isEmpty() && !kind.equals(p.kind)) {
                continue;
            }
            // Match the words anywhere, in any order ("drive forms" finds the
            // folder called "Forms / Drive").
            String hay = (p.name + " " + p.url + " " + p.note).toLowerCase(Locale.ROOT);
            boolean ok = true;
            for (String w : words) {
                if (!w.isEmpty() && !hay.contains(w)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                out.add(p);
            }
        }

        // Names are compared with a Swedish collator, so letters such as å, ä and ö sort the
        // Swedish way.
        Collator col = Collator.getInstance(new Locale("sv", "SE"));
        Comparator<Place> byName = (a, b) -> col.compare(a.name, b.name);

        if (AZ.equals(sort)) {
            Collections.sort(out, byName);
        } else if (USED.equals(sort)) {
            // Most opened comes first and newest opened comes first. Ties in either order fall
            // back to the name.
            Collections.sort(out, (a, b) -> a.opens != b.opens
                    ? Integer.compare(b.opens, a.opens)
                    : byName.compare(a, b));
        } else if (RECENT.equals(sort)) {
            Collections.sort(out, (a, b) -> a.lastOpened != b.lastOpened
                    ? Long.compare(b.lastOpened, a.lastOpened)
                    : byName.compare(a, b));
        }
        // Anything else keeps the stored order.
        return out;
    }

    /** How many places a view would hold, ignoring the search. */
    static int count(List<Place> all, String kind) {
        int n = 0;
        for (Place p : all) {
            if (kind == null || kind.isEmpty() || kind.equals(p.kind)) {
                n++;
            }
        }
        return n;
    }
}
