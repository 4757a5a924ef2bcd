/*
 * Runs the apps part of MainActivity under Robolectric against a local server. allowInstalls
 * serves two real packages, a file that is not an app and a route that always answers 404, and
 * lets the package manager accept install requests. appsPlace writes a feed of those files and
 * saves a place for it. openList opens the app list from that place's long-press menu and waits
 * until reading ends. state looks up the download log, the shared record that the install,
 * failure, update-all and on-resume tests check against.
 */
package app.favoriteplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.text.format.Formatter;
import android.view.View;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 15 to 18: the app list, installing, the downloads view and updates on resume. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class InstallerTest extends AppHarness {

    private String base;

    @Before
    public void allowInstalls() throws Exception {
        // base is the server root, cut from the address serve returns for /one.apk.
        base = serve("/one.apk", apk("org.example.one", "2.0"), "application/vnd.android.package-archive")
                .replace("/one.apk", "");
        serve("/two.apk", apk("org.example.two", "2.0"), "application/vnd.android.package-archive");
        serve("/bad.apk", "not an app".getBytes(StandardCharsets.UTF_8), "application/octet-stream");
        // The route records its path in hits like the served files do, then answers 404 with no
        // body. The order of hits therefore shows which source was tried first.
        server.createContext("/missing.apk", x -> {
            hits.add("/missing.apk");
            x.sendResponseHeaders(404, -1);
            x.close();
        });
        // Makes the package manager report that install requests are allowed, for every test in
        // this class.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** Serves a feed of the apps, each {name, package, file}, and saves an apps place for it. */
    private Place appsPlace(String... apps) throws Exception {
        // Source "main" has no name and "m" is named Mirror. Every app's download lives on this
        // server while its m mirror always points at /missing.apk, so choosing Mirror forces one
        // failed try before the fallback.
        StringBuilder json = new StringBuilder("{\"sources\":[{\"id\":\"main\"},{\"id\":\"m\",\"name\":\"Mirror\"}],\"apps\":[");
        // The arguments come in threes (name, package, file path), and every app is listed at
        // version 2.0.
        for (int i = 0; i < apps.length; i += 3) {
            json.append(i == 0 ? "" : ",").append("{\"name\":\"").append(apps[i]).append("\",\"package\":\"")
                    .append(apps[i + 1]).append("\",\"version\":\"2.0\",\"download\":\"").append(base).append(apps[i + 2])
                    .append("\",\"mirrors\":{\"m\":\"").append(base).append("/missing.apk\"}}");
        }
        serve("/apps/apps.json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8), "application/json");
        // The place address is the folder that holds apps.json, so the feed is looked up beside
        // it.
        return place("Apps", base + "/apps/", Place.APPS);
    }

    private void installed(String pkg, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        // Registers the package with its versionName, so the app sees it as installed at that
        // version.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private void openList() throws Exception {
        // The place was saved after start, so the list is refreshed before it is long-pressed.
        a.places.refresh();
        longPress("Apps");
        tapInDialog(str(R.string.m_open_apps));
        // Waits until the server has been hit and the reading message has left the list.
        await(() -> !hits.isEmpty() && find(a.apps, str(R.string.apps_reading)) == null);
    }

    private boolean state(Place p, String pkg, String state) {
        for (Downloads.Entry e : Downloads.list(a, p.id)) if (e.pkg.equals(pkg) && e.state.equals(state)) return true;
        return false;
    }

    @Test
    public void installFromTheChosenSourceFallsBackInOrderReachesDoneAndIsLogged() throws Exception {
        start();
        Place p = appsPlace("One", "org.example.one", "/one.apk");
        openList();
        assertNotNull(find(a.apps, "One"));
        assertNotNull(find(a.apps, str(R.string.state_not_installed, "2.0")));
        // Choosing Mirror is saved as source "m". The install then requests /missing.apk before
        // /one.apk, as the order in hits shows.
        tap(a.apps, "Mirror");
        assertEquals("m", Store.appSource(a));
        tap(a.apps, str(R.string.install));
        await(() -> str(R.string.installed_ok).equals(toast()));
        assertTrue(hits.indexOf("/missing.apk") >= 0 && hits.indexOf("/missing.apk") < hits.indexOf("/one.apk"));
        assertTrue(state(p, "org.example.one", Downloads.INSTALLED));

        // The installed file is no longer kept, so the view reports no files. The log row still
        // shows name, file, size, date, time and the installed state.
        tap(a.apps, str(R.string.dl_open));
        assertEquals(View.VISIBLE, a.downloads.getVisibility());
        assertNotNull(find(a.downloads, str(R.string.dl_no_files)));
        Downloads.Entry e = Downloads.list(a, p.id).get(0);
        assertNotNull(find(a.downloads, "One\n" + e.file + "  ·  " + Formatter.formatShortFileSize(a, e.size)
                + "  ·  " + android.text.format.DateFormat.getDateFormat(a).format(new java.util.Date(e.time)) + " "
                + android.text.format.DateFormat.getTimeFormat(a).format(new java.util.Date(e.time))
                + "\n" + str(R.string.dl_state_installed)));
    }

    @Test
    public void aFileThatIsNotAnAppFailsAndTheDownloadsViewDeletesTheKeptInstaller() throws Exception {
        start();
        Place p = appsPlace("Bad", "org.example.bad", "/bad.apk");
        openList();
        // bad.apk is not an app, so installing fails with err_not_apk and the file stays logged as
        // KEPT.
        tap(a.apps, str(R.string.install));
        await(() -> find(a.apps, str(R.string.install_failed, str(R.string.err_not_apk))) != null);
        assertTrue(state(p, "org.example.bad", Downloads.KEPT));

        // The open button counts one left-over file. After the confirmation, the toast reports one
        // file of the served text's size, the entry turns DELETED and the file is gone.
        tap(a.apps, str(R.string.dl_open_left, 1));
        tap(a.downloads, str(R.string.dl_delete));
        yes();
        assertEquals(a.getResources().getQuantityString(R.plurals.dl_deleted, 1, 1,
                Formatter.formatShortFileSize(a, "not an app".length())), toast());
        assertTrue(state(p, "org.example.bad", Downloads.DELETED));
        assertFalse(Downloads.fileOf(a, p.id, Downloads.list(a, p.id).get(0).file).exists());
        assertNotNull(find(a.downloads, str(R.string.dl_no_files)));
    }

    @Test
    public void updateAllStartsEveryPendingUpdate() throws Exception {
        // Both packages are at 1.0 and the feed offers 2.0, so both show as updates and the
        // update-all button for 2 starts both.
        installed("org.example.one", "1.0");
        installed("org.example.two", "1.0");
        start();
        Place p = appsPlace("One", "org.example.one", "/one.apk", "Two", "org.example.two", "/two.apk");
        openList();
        assertNotNull(find(a.apps, str(R.string.state_update, "1.0", "2.0")));
        tap(a.apps, a.getResources().getQuantityString(R.plurals.update_all, 2, 2));
        await(() -> state(p, "org.example.one", Downloads.INSTALLED) && state(p, "org.example.two", Downloads.INSTALLED));
    }

    @Test
    public void onResumeStaleFeedsAreFetchedAndAutoUpdateInstallsWhenAllowed() throws Exception {
        // Resuming fetches the stale feed and shows one waiting update, but no package is
        // downloaded until auto-update is on. After the next pause and resume the app is
        // installed, yet apps.json was fetched only once in total.
        installed("org.example.one", "1.0");
        Place p = appsPlace("One", "org.example.one", "/one.apk");
        start();
        await(() -> hits.contains("/apps/apps.json"));
        await(() -> find(a.places, a.getResources().getQuantityString(R.plurals.updates_waiting, 1, 1)) != null);
        assertFalse(hits.contains("/one.apk"));

        Store.setAutoUpdate(a, true);
        controller.pause().resume();
        await(() -> state(p, "org.example.one", Downloads.INSTALLED));
        assertEquals(1, hits.stream().filter("/apps/apps.json"::equals).count());
    }
}
