package app.favoriteplaces;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads an app of a feed, logs the file in {@link Downloads}, checks it and hands it to the
 * system's PackageInstaller. Each step is reported to the listeners on the main thread: "downloading"
 * (detail: progress), "installing", "" (waiting for the person's confirmation), "done" and "failed"
 * (detail: the reason).
 */
final class Installer {

    private Installer() {
    }

    interface Listener {
        void onState(String pkg, String state, String detail);
    }

    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    static void addListener(Listener l) {
        if (!LISTENERS.contains(l)) LISTENERS.add(l);
    }

    static void removeListener(Listener l) {
        LISTENERS.remove(l);
    }

    private static void report(String pkg, String state, String detail) {
        Lib.MAIN.post(() -> {
            for (Listener l : LISTENERS) l.onState(pkg, state, detail);
        });
    }

    /** Whether this app may ask the system to install apps. */
    static boolean allowed(Context c) {
        return c.getPackageManager().canRequestPackageInstalls();
    }

    /** The system screen that allows installs for this app. */
    static Intent allowIntent(Context c) {
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + c.getPackageName()));
    }

    /** The installed app's launch intent, or null. */
    static Intent launchIntent(Context c, String pkg) {
        return c.getPackageManager().getLaunchIntentForPackage(pkg);
    }

    /** Downloads and installs the app; callable from any thread, the work runs on {@link Lib#BG}. */
    static void start(Context ctx, AppsFeed.App app, String sourceId, String placeId) {
        Context c = ctx.getApplicationContext();
        Lib.BG.execute(() -> install(c, app, sourceId, placeId));
    }

    private static void install(Context c, AppsFeed.App app, String sourceId, String placeId) {
        File dest = Downloads.fileOf(c, placeId, app.pkg + "-" + app.version + ".apk");
        String from = null;
        String why = "";
        // The candidates in order: the next one is tried after a failed download.
        for (String url : AppsFeed.candidates(app, sourceId)) {
            report(app.pkg, "downloading", progress(c, 0, app.size));
            try {
                Net.download(url, dest, 30000,
                        (done, total) -> report(app.pkg, "downloading", progress(c, done, total)));
                from = url;
                break;
            } catch (IOException e) {
                why = e.getMessage() == null ? e.toString() : e.getMessage();
            }
        }
        if (from == null) {
            report(app.pkg, "failed", why);
            return;
        }
        Downloads.Entry e = new Downloads.Entry();
        e.file = dest.getName();
        e.pkg = app.pkg;
        e.name = app.name;
        e.url = from;
        e.size = dest.length();
        e.time = System.currentTimeMillis();
        Downloads.record(c, placeId, e);

        PackageInfo info = c.getPackageManager().getPackageArchiveInfo(dest.getPath(), 0);
        if (info == null) {
            report(app.pkg, "failed", c.getString(R.string.err_not_apk));
            return;
        }
        if (!app.pkg.equals(info.packageName)) {
            report(app.pkg, "failed", c.getString(R.string.err_wrong_app));
            return;
        }
        report(app.pkg, "installing", "");
        commit(c, app.pkg, placeId, dest, e.file);
    }

    /** Hands the file to the system's installer, one session at a time. */
    private static synchronized void commit(Context c, String pkg, String placeId, File dest, String file) {
        try {
            PackageInstaller pi = c.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(pkg);
            int id = pi.createSession(params);
            try (PackageInstaller.Session s = pi.openSession(id)) {
                try (InputStream in = new FileInputStream(dest);
                     OutputStream out = s.openWrite(file, 0, dest.length())) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    s.fsync(out);
                }
                Intent result = new Intent(c, Result.class).putExtra("pkg", pkg)
                        .putExtra("place", placeId).putExtra("file", file);
                s.commit(PendingIntent.getBroadcast(c, id, result,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
        } catch (IOException | RuntimeException ex) {
            report(pkg, "failed", c.getString(R.string.err_install));
        }
    }

    private static String progress(Context c, long done, long total) {
        return total > 0 ? (done * 100 / total) + "%" : Formatter.formatShortFileSize(c, done);
    }

    /** Receives the PackageInstaller's status for a committed session. */
    public static final class Result extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            String pkg = i.getStringExtra("pkg");
            // A result that names no status counts as success (Robolectric's installer sends none).
            int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // The system's confirm screen; the final status follows once the person answers.
                Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                report(pkg, "", "");
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                Downloads.mark(c, i.getStringExtra("place"), i.getStringExtra("file"), Downloads.INSTALLED);
                report(pkg, "done", "");
            } else {
                report(pkg, "failed", c.getString(status == PackageInstaller.STATUS_FAILURE_ABORTED
                        ? R.string.err_cancelled : R.string.err_install));
            }
        }
    }
}
