/*
 * Shows one place's apps and lets the user install or update them. show() first draws the cached
 * feed, then load() fetches a fresh feed on a background executor and posts the result back to the
 * main thread. There render() clears and rebuilds every section from the current feed: the
 * allow-install banner, the update-all button, the source chooser, the app cards and the downloads
 * button. Install progress arrives through Installer listener callbacks, registered only while the
 * view is attached, and is kept per package in states so each card can show it on the next render.
 * installOne and updateAll both check install permission before starting anything.
 */
package app.favoriteplaces;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The apps section of a place: each app with the feed's version and a button
 * per app, one-tap "update all", and a source chooser when the feed offers
 * more than one.
 */
final class AppsView extends LinearLayout implements Installer.Listener {

    /**
     * The hosting activity, used as the Context for views, strings and toasts, to start launch
     * intents, and to reach the places list and downloads screen.
     */
    private final MainActivity activity;
    private final TextView title;
    private final TextView status;
    private final LinearLayout banner;       // allow-install notice
    private final LinearLayout sources;      // source chooser row
    private final LinearLayout updateAllHolder;
    private final LinearLayout list;

    /**
     * The place being shown. It stays null until show() runs, and load and recheck do nothing
     * before that. load compares it by identity to drop results that arrive after the user has
     * moved to another place.
     */
    private Place place;
    /**
     * The latest feed, from the cache or a fetch. When it is null, render only sets the status
     * text and leaves every section empty.
     */
    private AppsFeed.Feed feed;
    /**
     * Stops overlapping fetches. It is set before the background task starts and cleared in the
     * posted callback, so only the main thread reads or writes it.
     */
    private boolean loading;
    // per-app install state shown on its card (state, detail)
    private final Map<String, String[]> states = new HashMap<>();

    AppsView(MainActivity a) {
        super(a);
        this.activity = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);
        int pad = Ui.dp(a, 16);

        // Header: back - title - refresh.
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(a, 4), Ui.dp(a, 6), Ui.dp(a, 8), 0);
        View back = Ui.iconButton(a, R.drawable.ic_back_arrow, "",
                24, 0, Ui.TEXT, v -> a.onBackPressed());
        head.addView(back, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        title = Ui.text(a, "", 20, Ui.TEXT, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // A zero width with weight 1 gives the title all the leftover row space, so a long place
        // name is cut off with an ellipsis and the refresh button stays at the right edge.
        head.addView(title, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View refresh = Ui.iconButton(a, R.drawable.ic_refresh, a.getString(R.string.refresh),
                24, 0, Ui.TEXT, v -> load(true));
        head.addView(refresh, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        addView(head, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        status = Ui.text(a, "", 12, Ui.DIM, false);
        status.setPadding(pad, Ui.dp(a, 2), pad, Ui.dp(a, 4));
        addView(status, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        banner = new LinearLayout(a);
        banner.setOrientation(VERTICAL);
        banner.setPadding(pad, 0, pad, Ui.dp(a, 6));
        addView(banner, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        updateAllHolder = new LinearLayout(a);
        updateAllHolder.setPadding(pad, 0, pad, Ui.dp(a, 6));
        addView(updateAllHolder, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        sources = new LinearLayout(a);
        sources.setPadding(pad, 0, pad, Ui.dp(a, 6));
        addView(sources, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView sv = new ScrollView(a);
        list = new LinearLayout(a);
        list.setOrientation(VERTICAL);
        list.setPadding(pad, Ui.dp(a, 4), pad, pad);
        sv.addView(list);
        // Height 0 with weight 1 lets the scroll view fill whatever height the header, status,
        // banner and chooser rows leave, so only the card list scrolls.
        addView(sv, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is added on attach and removed on detach, so Installer callbacks reach this
        // view only while it is in a window.
        Installer.addListener(this);
    }

    @Override protected void onDetachedFromWindow() {
        Installer.removeListener(this);
        super.onDetachedFromWindow();
    }

    /** Show this place's apps (from the cached list, then refresh in the background). */
    void show(Place p) {
        this.place = p;
        title.setText(p.name);
        // The cached feed may be null. In that case the first render shows only a status line
        // until the fetch returns.
        feed = AppsFeed.cached(activity, p);
        render();
        // A quiet refresh: if a cached list is already showing, a failed fetch produces no toast.
        load(false);
    }

    /** Re-read installed versions (after a state change) without refetching. */
    void recheck() {
        if (place != null) render();
    }

    private void load(boolean announce) {
        // While a fetch is in flight, another request, such as a second refresh tap, is dropped
        // rather than queued.
        if (place == null || loading) return;
        loading = true;
        status.setText(R.string.apps_reading);
        // Captures the place at request time so the posted result can be checked against whatever
        // place is showing when it arrives.
        Place expect = place;
        Lib.BG.execute(() -> {
            AppsFeed.Feed f = AppsFeed.fetch(activity, expect);
            Lib.MAIN.post(() -> {
                // The guard is cleared before the place check, so even a stale result frees the
                // way for the next fetch.
                loading = false;
                if (place != expect) return; // user moved to another place
                // A null fetch keeps the previous feed. The toast shows only when the user asked
                // or nothing is shown: no feed at all gives apps_no_list, a manual refresh over a
                // cached feed gives apps_offline, and a quiet refresh over a cached feed stays
                // silent.
                if (f != null) feed = f;
                else if (announce || feed == null)
                    Toast.makeText(activity, feed == null ? R.string.apps_no_list
                            : R.string.apps_offline, Toast.LENGTH_LONG).show();
                render();
            });
        });
    }

    @Override public void onState(String pkg, String state, String detail) {
        // "done" drops the package's entry so its card goes back to showing versions. Every other
        // state, "failed" included, is stored with its detail text for the card to read.
        if ("done".equals(state)) {
            states.remove(pkg);
            Toast.makeText(activity, R.string.installed_ok, Toast.LENGTH_SHORT).show();
        } else states.put(pkg, new String[]{state, detail});
        // States are always recorded, but the view rebuilds only when visible. A hidden view picks
        // up the stored states on its next render.
        if (getVisibility() == VISIBLE) render();
        // refresh the place cards too
        activity.places.refresh();
    }

    // -- rendering ----------------------------------------------------------

    private void render() {
        // Each render empties all four containers and rebuilds them, so calling it repeatedly
        // never stacks up duplicate views.
        banner.removeAllViews();
        sources.removeAllViews();
        updateAllHolder.removeAllViews();
        list.removeAllViews();

        if (feed == null) {
            status.setText(loading ? activity.getString(R.string.apps_reading)
                    : activity.getString(R.string.apps_no_list));
            return;
        }

        // Counts the apps whose installed version needsUpdate reports as behind. For example, 5
        // apps with 2 behind give a status built from (5, 2) and an update-all button for 2.
        int pending = 0;
        for (AppsFeed.App app : feed.apps) {
            String installed = AppsFeed.installedVersion(activity, app.pkg);
            if (AppsFeed.needsUpdate(app, installed)) pending++;
        }
        // A stored time of 0, or no place, means the fetch time is unknown, and no time text is
        // added.
        long fetchedAt = place == null ? 0 : Store.feedAt(activity, place.id);
        String when = fetchedAt == 0 ? "" : DateFormat.getTimeFormat(activity)
                .format(new Date(fetchedAt));
        status.setText(activity.getString(R.string.apps_status, feed.apps.size(), pending)
                + (when.isEmpty() ? "" : "" + when));

        // Allow-install notice when installing isn't allowed yet.
        if (!Installer.allowed(activity)) {
            TextView note = Ui.text(activity, activity.getString(R.string.allow_note), 13,
                    Ui.WARN, false);
            note.setLineSpacing(0, 1.1f);
            banner.addView(note);
            TextView go = Ui.button(activity, activity.getString(R.string.allow_button), Ui.WARN,
                    Color.BLACK, v -> askAllow());
            banner.addView(go, Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 6, 0, 0));
        }

        // One-tap "update all" when there's something to update.
        if (pending > 0) {
            TextView all = Ui.button(activity, activity.getResources()
                            .getQuantityString(R.plurals.update_all, pending, pending),
                    Ui.GOOD, Color.BLACK, v -> updateAll());
            updateAllHolder.addView(all, Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        }

        // Source chooser (only shown when there's more than one).
        if (feed.sources.size() > 1) {
            // The stored source key. The feed's "main" entry maps to the empty key below, so it
            // shows as selected when the stored key is empty.
            String cur = Store.appSource(activity);
            TextView lab = Ui.text(activity, activity.getString(R.string.src_label) + "  ",
                    13, Ui.DIM, false);
            sources.addView(lab);
            for (Map.Entry<String, String> e : feed.sources.entrySet()) {
                String key = e.getKey().equals("main") ? "" : e.getKey();
                boolean sel = key.equals(cur);
                String label = e.getKey().equals("main")
                        ? activity.getString(R.string.src_original) : e.getValue();
                // A chip tap stores the new key and re-renders to move the highlight. It does not
                // refetch; the key is used when the next install starts.
                sources.addView(Ui.chip(activity, label, sel,
                        v -> { Store.setAppSource(activity, key); render(); }),
                        Ui.lpMargin(activity, ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 6, 0));
            }
        }

        for (AppsFeed.App app : feed.apps)
            list.addView(card(app), Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, 8));

        // Downloads button, showing how many are left over when there are any.
        if (place != null) {
            // left[0] is the count of downloads left over for this place. When it is above zero,
            // the button shows the count and uses the accent colours.
            long[] left = Downloads.leftOver(activity, place.id);
            String label = left[0] > 0 ? activity.getString(R.string.dl_open_left, (int) left[0])
                    : activity.getString(R.string.dl_open);
            TextView reopen = Ui.button(activity, label,
                    left[0] > 0 ? Ui.ACCENT : Ui.BTN,
                    left[0] > 0 ? Color.BLACK : Ui.TEXT,
                    v -> activity.showDownloads(place));
            list.addView(reopen, Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0, 0));
        }
    }

    private View card(AppsFeed.App app) {
        String installed = AppsFeed.installedVersion(activity, app.pkg);
        boolean upd = AppsFeed.needsUpdate(app, installed);
        // Null when the package has no recorded install state. A "failed" entry adds an error line
        // but still shows the normal button on the right.
        String[] st = states.get(app.pkg);

        LinearLayout card = new LinearLayout(activity);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 10), Ui.dp(activity, 10),
                Ui.dp(activity, 10));
        Ui.pressable(card, Ui.CARD, 14, activity);
        // A long press opens a menu that offers a reinstall whatever the installed version.
        card.setOnLongClickListener(v -> { appMenu(app); return true; });

        LinearLayout left = new LinearLayout(activity);
        left.setOrientation(VERTICAL);
        TextView name = Ui.text(activity, app.name, 16, Ui.TEXT, true);
        left.addView(name);
        String line;
        int lineColor = Ui.DIM;
        // Picks one of three lines: not installed shows the feed version, behind shows installed
        // and feed versions in the highlight colour, and otherwise the installed version.
        if (installed == null) line = activity.getString(R.string.state_not_installed, app.version);
        else if (upd) {
            line = activity.getString(R.string.state_update, installed, app.version);
            lineColor = Ui.GOOD;
        } else line = activity.getString(R.string.state_current, installed);
        left.addView(Ui.text(activity, line, 13, lineColor, upd));
        String desc = AppsFeed.text(app, Locale.getDefault());
        if (!desc.isEmpty()) {
            TextView d = Ui.text(activity, desc, 12, Ui.DIM, false);
            d.setMaxLines(3);
            d.setEllipsize(TextUtils.TruncateAt.END);
            left.addView(d, Ui.lpMargin(activity, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 2, 0, 0));
        }
        if (st != null && "failed".equals(st[0])) {
            TextView err = Ui.text(activity, activity.getString(R.string.install_failed,
                    st[1] == null ? "" : st[1]), 12, Ui.WARN, false);
            left.addView(err, Ui.lpMargin(activity, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 2, 0, 0));
        }
        card.addView(left, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // Right side: a status label while working, else a button.
        View right;
        // Any state other than "failed" replaces the button with a label. "downloading" puts the
        // detail text into the label, an empty state means waiting for the user to confirm, and
        // anything else reads as installing.
        if (st != null && !"failed".equals(st[0])) {
            String label = "downloading".equals(st[0])
                    ? activity.getString(R.string.state_downloading, st[1])
                    : ("".equals(st[0]) ? activity.getString(R.string.state_confirm)
                    : activity.getString(R.string.state_installing));
            TextView bar = Ui.text(activity, label, 13, Ui.ACCENT, true);
            bar.setGravity(Gravity.CENTER);
            bar.setMinWidth(Ui.dp(activity, 90));
            right = bar;
        } else if (installed != null && !upd) {
            // launchIntent can return null. The Open button is then disabled, and its click also
            // checks for null.
            Intent go = Installer.launchIntent(activity, app.pkg);
            TextView open = Ui.button(activity, activity.getString(R.string.open), Ui.BTN,
                    Ui.TEXT, v -> { if (go != null) activity.startActivity(go); });
            open.setEnabled(go != null);
            right = open;
        } else {
            right = Ui.button(activity,
                    activity.getString(installed == null ? R.string.install : R.string.update),
                    upd ? Ui.GOOD : Ui.ACCENT, Color.BLACK, v -> installOne(app));
        }
        card.addView(right, Ui.lpMargin(activity, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0, 0));
        return card;
    }

    private void appMenu(AppsFeed.App app) {
        // The menu has a single row, so the picked index is ignored and any pick reinstalls.
        Dialogs.menu(activity, app.name, new String[]{
                activity.getString(R.string.m_reinstall),
        }, which -> installOne(app));
    }

    // -- installing ---------------------------------------------------------

    private void askAllow() { Dialogs.askAllowInstall(activity); }

    private void installOne(AppsFeed.App app) {
        // Without install permission, the user is sent to the allow dialog and no install starts.
        if (!Installer.allowed(activity)) { askAllow(); return; }
        // Clears any earlier state, such as a failure, so the card does not keep a stale error
        // once the new install starts.
        states.remove(app.pkg);
        Installer.start(activity, app, Store.appSource(activity), place.id);
    }

    private void updateAll() {
        // Decides again at tap time which apps need updating, so apps that caught up since the
        // last render are skipped.
        if (feed == null) return;
        if (!Installer.allowed(activity)) { askAllow(); return; }
        for (AppsFeed.App app : feed.apps) {
            String installed = AppsFeed.installedVersion(activity, app.pkg);
            if (AppsFeed.needsUpdate(app, installed)) {
                states.remove(app.pkg);
                // Starts one install per app that is behind, each with the currently stored source
                // and this place's id.
                Installer.start(activity, app, Store.appSource(activity), place.id);
            }
        }
    }
}
