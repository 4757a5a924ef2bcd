package app.favoriteplaces;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Dynamic app shortcuts (long-press the launcher icon) and home-screen pins. The dynamic
 * shortcuts mirror the most-used places; {@link #pin} adds a specific place to the home screen.
 *
 * <p>Both routes carry the place's <em>id</em> and launch {@link OpenActivity}.</p>
 */
final class Shortcuts {
    /** Action of the intent a shortcut launches. */
    static final String ACTION_OPEN = "app.favoriteplaces.OPEN";

    private Shortcuts() {
    }

    /** The intent a place's shortcut launches. */
    static Intent openIntent(Context c, Place p) {
        // The shortcut carries only the place id under the "id" extra, not the URL.
        return new Intent(c, OpenActivity.class).setAction(ACTION_OPEN).putExtra("id", p.id);
    }

    private static ShortcutInfo info(Context c, Place p) {
        // Labels are capped at 24 characters for the long label and 12 for the short one. A
        // 30-character name gives a 24-character long label and a 12-character short label.
        String label = p.name.length() > 24 ? p.name.substring(0, 24) : p.name;
        // The shortcut id is "p" plus the place id, so the same place always maps to the same
        // shortcut id.
        return new ShortcutInfo.Builder(c, "p" + p.id)
                .setShortLabel(label.length() > 12 ? label.substring(0, 12) : label)
                .setLongLabel(label)
                .setIcon(Icon.createWithAdaptiveBitmap(Ui.tile(Links.initial(p.name),
                        Ui.kindColor(p.kind))))
                .setIntent(openIntent(c, p))
                .build();
    }

    /** Points this app's launcher shortcuts at the most-used places; failures are ignored. */
    static void update(Context c) {
        try {
            ShortcutManager sm = c.getSystemService(ShortcutManager.class);
            if (sm == null) {
                return;
            }
            // Empty filters with the "used" order put the most-opened places first.
            List<Place> top = Listing.apply(Store.all(c), "", "", "used");
            List<ShortcutInfo> out = new ArrayList<>();
            // At most 4 shortcuts, or fewer if the system allows fewer.
            int max = Math.min(4, sm.getMaxShortcutCountPerActivity());
            for (Place p : top) {
                if (out.size() >= max) {
                    break;
                }
                out.add(info(c, p));
            }
            // Replaces the whole dynamic set; an empty store yields an empty list and clears it.
            sm.setDynamicShortcuts(out);
        } catch (Exception ignored) {
        }
    }

    /** Asks the launcher to pin a shortcut to this place. */
    static void pin(Context c, Place p) {
        try {
            ShortcutManager sm = c.getSystemService(ShortcutManager.class);
            // Short-circuits in order. A false result or an exception falls through to the toast.
            if (sm != null && sm.isRequestPinShortcutSupported()
                    && sm.requestPinShortcut(info(c, p), null)) {
                return;
            }
        } catch (Exception ignored) {
        }
        Toast.makeText(c, R.string.pin_unsupported, Toast.LENGTH_LONG).show();
    }
}
