package app.favoriteplaces;

import android.app.Activity;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

/**
 * The app's check for a newer version of itself, against the feed at {@link Cfg#feed()} (in
 * {@link AppsFeed}'s format). With no feed set, nothing is fetched.
 */
final class UpdateCheck {

    private UpdateCheck() {
    }

    private static final long EVERY_MS = 3_600_000L;
    private static long lastAuto;
    /** This app's newer entry, once a check has found one. */
    private static volatile AppsFeed.App newer;

    /** This build's version name and code. */
    static String versionLine(Activity a) {
        return BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
    }

    /** The update button's words, naming the newer version once one is known. */
    static String label(Activity a) {
        AppsFeed.App n = newer;
        return n == null ? a.getString(R.string.set_update_title)
                : a.getString(R.string.update) + " " + n.version;
    }

    /** A check asked for by a tap: says what it found. */
    static void status(Activity a) {
        check(a, true);
    }

    /** The same check in silence, at most once an hour; speaks only of an update. */
    static void auto(Activity a) {
        long now = System.currentTimeMillis();
        if (Cfg.feed().isEmpty() || now - lastAuto < EVERY_MS) return;
        lastAuto = now;
        check(a, false);
    }

    private static void check(Activity a, boolean byUser) {
        String url = Cfg.feed();
        if (url.isEmpty()) {
            if (byUser) Toast.makeText(a, R.string.apps_no_list, Toast.LENGTH_LONG).show();
            return;
        }
        Lib.BG.execute(() -> {
            AppsFeed.Feed feed = null;
            try {
                feed = AppsFeed.parse(new String(Net.get(url, 15000, 2 * 1024 * 1024).data,
                        StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
            AppsFeed.App found = null;
            if (feed != null) {
                String installed = AppsFeed.installedVersion(a, BuildConfig.APPLICATION_ID);
                for (AppsFeed.App app : feed.apps) {
                    if (BuildConfig.APPLICATION_ID.equals(app.pkg) && AppsFeed.needsUpdate(app, installed)) found = app;
                }
                newer = found;
            }
            boolean read = feed != null;
            AppsFeed.App up = found;
            Lib.MAIN.post(() -> {
                if (a.isDestroyed()) return;
                if (up != null) {
                    Dialogs.confirm(a, label(a), a.getString(R.string.state_update,
                            BuildConfig.VERSION_NAME, up.version), R.string.update,
                            () -> Installer.start(a, up, "", BuildConfig.APPLICATION_ID));
                } else if (byUser) {
                    Toast.makeText(a, read ? a.getString(R.string.state_current, BuildConfig.VERSION_NAME)
                            : a.getString(R.string.apps_no_list), Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
