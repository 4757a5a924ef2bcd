/*
 * Hosts every screen of the app inside one activity by stacking five long-lived views in a
 * FrameLayout and toggling their visibility instead of starting new activities. onCreate builds
 * the views, attaches them to a root, and routes the launching intent. onNewIntent routes later
 * intents the same way: open requests show a place in the web view, and shared text goes to the
 * editor. onResume refreshes the list and, when any "apps" place exists, starts a background pass
 * that refreshes app feeds and may install updates. Back presses close the topmost open view
 * before leaving the activity.
 */
package app.favoriteplaces;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The list plus management. Views are swapped in place rather than started as
 * activities.
 */
public class MainActivity extends Activity {

    /**
     * One hour in milliseconds; checkApps re-fetches a feed only when its last fetch is older than
     * this. Example: last fetch 30 minutes ago gives 1,800,000 ms, which is not above 3,600,000,
     * so the cached feed is used.
     */
    private static final long CHECK_EVERY_MS = 3_600_000L;

    /**
     * Request code that onActivityResult matches to recognise the reply to pickImportFile.
     */
    static final int REQ_IMPORT = 31;

    private FrameLayout root;
    PlacesView places;
    SettingsView settings;
    AppsView apps;
    WebPageView web;
    DownloadsView downloads;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
        createViews();
        build();
        registerBackGesture();
        Shortcuts.update(this);
        // Only a fresh start handles the launching intent, so re-creating the activity from saved
        // state does not open the same place or share again.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        UpdateCheck.auto(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        places.refresh();
        settings.refresh();
        apps.recheck();
        // Runs on every resume; the one-hour gate inside keeps repeated resumes from re-fetching
        // each time.
        checkApps();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reuses the existing view objects and their visibility; unlike rebuildAll it does not
        // recompute Ui.scale.
        build(); // re-attach the views to a fresh root
    }

    boolean isTablet() {
        String s = Store.screen(this);
        if (s.equals("tablet")) {
            return true;
        }
        if (s.equals("phone")) {
            return false;
        }
        // With no "tablet" or "phone" setting, a smallest width of 600dp or more counts as a
        // tablet.
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private void createViews() {
        // Set before any view is constructed, so every new view is built at the scale chosen here.
        Ui.scale = isTablet() ? 1.15f : 1f;
        places = new PlacesView(this);
        settings = new SettingsView(this);
        apps = new AppsView(this);
        web = new WebPageView(this);
        downloads = new DownloadsView(this);
        settings.setVisibility(View.GONE);
        apps.setVisibility(View.GONE);
        web.setVisibility(View.GONE);
        downloads.setVisibility(View.GONE);
    }

    /**
     * Re-create all views, keeping the settings view open if it was.
     */
    void rebuildAll() {
        // Captured before createViews, because the new views start hidden. Only the settings
        // view's visibility is carried over; apps, web and downloads come back closed.
        boolean settingsOpen = settings != null && settings.getVisibility() == View.VISIBLE;
        createViews();
        build();
        settings.setVisibility(settingsOpen ? View.VISIBLE : View.GONE);
        settings.refresh();
    }

    private static void detach(View v) {
        if (v != null && v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    void build() {
        // build dereferences the views, so createViews must have run first.
        boolean settingsOpen = settings.getVisibility() == View.VISIBLE;
        boolean appsOpen = apps.getVisibility() == View.VISIBLE;
        boolean webOpen = web.getVisibility() == View.VISIBLE;
        boolean downloadsOpen = downloads.getVisibility() == View.VISIBLE;
        // The views keep their state, but must move with us when the root is
        // rebuilt (rebuild, rotation).
        detach(places);
        // A view can have only one parent, so each is removed from the old root before being added
        // to the new one; adding it while still attached would throw.
        detach(settings);
        detach(web);
        detach(apps);
        detach(downloads);

        root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);
        // Keep all tappable controls clear of the system bars/cutout/IME.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            // Pads the root so children sit clear of the system bars, the cutout and the keyboard;
            // returning CONSUMED stops the children from applying the same insets again.
            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout()
                            | WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        setContentView(root);
        ViewCompat.requestApplyInsets(root);

        // Order of adding is drawing order: places at the bottom, then settings, web and apps,
        // with downloads on top.
        root.addView(places, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(settings, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(apps, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(downloads, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        settings.setVisibility(settingsOpen ? View.VISIBLE : View.GONE);
        apps.setVisibility(appsOpen ? View.VISIBLE : View.GONE);
        web.setVisibility(webOpen ? View.VISIBLE : View.GONE);
        downloads.setVisibility(downloadsOpen ? View.VISIBLE : View.GONE);
    }

    void showSettings(boolean on) {
        settings.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) {
            settings.refresh();
        }
    }

    void showWeb(Place p) {
        web.setVisibility(View.VISIBLE);
        web.show(p);
    }

    void showApps(Place p) {
        apps.setVisibility(View.VISIBLE);
        apps.show(p);
    }

    void showDownloads(Place p) {
        downloads.setVisibility(View.VISIBLE);
        downloads.show(p);
    }

    // ---- background update check for the auto-update switch -------------

    /**
     * Fetch every app list at most once an hour, using the cache otherwise.
     * When "update apps automatically" is on and installing is allowed,
     * install what needs updating.
     */
    private void checkApps() {
        List<Place> all = Store.all(this);
        // Decided once on the main thread before the background task starts, so a change to the
        // setting mid-pass has no effect on that pass.
        boolean autoInstall = Store.autoUpdate(this) && Installer.allowed(this);
        boolean any = false;
        for (Place p : all) {
            if ("apps".equals(p.kind)) any = true;
        }
        // With no "apps" places there is nothing to check, and no background work is queued.
        if (!any) return;

        Lib.BG.execute(() -> {
            boolean changed = false;
            long now = System.currentTimeMillis();
            for (Place p : all) {
                if (!"apps".equals(p.kind)) continue;
                AppsFeed.Feed feed;
                if (now - Store.feedAt(this, p.id) > CHECK_EVERY_MS) {
                    feed = AppsFeed.fetch(this, p);
                } else {
                    feed = AppsFeed.cached(this, p);
                }
                if (feed == null) continue;
                // Set for any non-null feed, cached or fetched, so the list is refreshed even when
                // nothing was downloaded.
                changed = true;
                if (!autoInstall) continue;
                for (AppsFeed.App a : feed.apps) {
                    if (AppsFeed.needsUpdate(a, AppsFeed.installedVersion(this, a.pkg))) {
                        Installer.start(this, a, Store.appSource(this), p.id);
                    }
                }
            }
            if (changed) {
                // Posted back to the main thread, because views may only be touched there; the
                // destroyed check skips a refresh after the activity is gone.
                Lib.MAIN.post(() -> { if (!isDestroyed()) places.refresh(); });
            }
        });
    }

    // ---- incoming links: open requests and the share sheet --------------

    private void handleIntent(Intent i) {
        if (i == null) return;

        if ("app.favoriteplaces.OPEN".equals(i.getAction())) {
            // An open request shows the place in the web view.
            Place p = Store.find(this, i.getStringExtra("id"));
            // Clearing the action means a later pass over the same Intent object finds no action
            // and does nothing.
            i.setAction(null);
            if (p != null) {
                showWeb(p);
            }
            return;
        }

        if (Intent.ACTION_SEND.equals(i.getAction())) {
            String text = i.getStringExtra(Intent.EXTRA_TEXT);
            String subject = i.getStringExtra(Intent.EXTRA_SUBJECT);
            if (subject == null) {
                // Some senders supply only a title, so it stands in for a missing subject.
                subject = i.getStringExtra(Intent.EXTRA_TITLE);
            }
            i.setAction(null);
            String url = Links.findUrl(text);
            if (url.isEmpty()) {
                Toast.makeText(this, R.string.share_no_url, Toast.LENGTH_LONG).show();
                return;
            }
            // An address already on the list opens that entry in the editor instead of creating a
            // second one.
            Place dup = Store.findByUrl(this, url);
            if (dup != null) {
                Toast.makeText(this, getString(R.string.already_there, dup.name), Toast.LENGTH_LONG).show();
                Editor.open(this, dup, null, null);
                return;
            }
            Editor.open(this, null, url, Links.sharedName(text, subject, url));
        }
    }

    // ---- settings import: read a picked file ----------------------------

    void pickImportFile() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(i, REQ_IMPORT);
        } catch (RuntimeException e) { // no document provider
            Toast.makeText(this, R.string.import_bad, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        if (req != REQ_IMPORT) {
            return;
        }
        if (result != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // A null stream skips the loop and imports an empty string.
            while (in != null && (n = in.read(buf)) > 0) {
                // The size is checked before each write, so the result can pass 4 MiB by up to one
                // buffer. Example: at 4,194,300 bytes the next 8192-byte write gives 4,202,492,
                // and the following pass stops.
                if (out.size() >= 4 * 1024 * 1024) break; // a settings file never needs more
                out.write(buf, 0, n);
            }
            settings.importText(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // This also catches anything thrown by importText, so a parse failure shows the same
            // message as a read failure.
            Toast.makeText(this, R.string.import_bad, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Views are checked from the top of the stack down (downloads, apps, web, settings), so
        // back closes whatever is drawn in front.
        if (downloads.getVisibility() == View.VISIBLE) {
            downloads.setVisibility(View.GONE);
            places.refresh();
        } else if (apps.getVisibility() == View.VISIBLE) {
            apps.setVisibility(View.GONE);
            places.refresh();
        } else if (web.getVisibility() == View.VISIBLE) {
            // The page's own history is walked first; the web view closes only when it has nowhere
            // left to go back to.
            if (web.goBack()) {
                return;
            }
            web.setVisibility(View.GONE);
            // Frees what the page holds once it is hidden; a later showWeb loads the place again.
            web.release();
            places.refresh();
        } else if (settings.getVisibility() == View.VISIBLE) {
            showSettings(false);
        } else {
            super.onBackPressed();
        }
    }

    private void registerBackGesture() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later the back gesture is routed through this callback to
            // onBackPressed. Earlier versions call onBackPressed directly.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
        }
    }
}
