/*
 * Builds the settings screen in code: a fixed header row with a back arrow and title sits above a
 * scrolling column of sections for browser choice, install permission and auto update, saved
 * places, screen size, update status and help. Most controls write straight to Store and then call
 * refresh(), which re-reads the stored values and repaints the chip highlights and status notes.
 * The constructor calls refresh() last, so the first frame already shows the current settings.
 * Pasted import text goes through importText, which reports counts and then updates the places
 * list, the launcher shortcuts and this screen.
 */
package app.favoriteplaces;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/** The settings screen, built in code. */
final class SettingsView extends LinearLayout {
    /**
     * Index i ties each stored value to its label in bn or sn and to its chip, so the order here
     * must match those arrays; the loops and refresh() assume exactly three entries.
     */
    private static final String[] BROWSERS = {"firefox", "default", "ask"};
    private static final String[] SCREENS = {"auto", "phone", "tablet"};

    private final MainActivity activity;
    /**
     * Filled by the constructor loops; refresh() reads every entry, so it must not run before the
     * loops finish.
     */
    private final TextView[] browserChips = new TextView[3];
    private final TextView[] screenChips = new TextView[3];
    /**
     * These three notes start empty and get their text and colour only from refresh().
     */
    private final TextView browserNote;
    private final TextView placesNote;
    private final TextView installNote;
    private final Switch autoSwitch;

    SettingsView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(activity, 4), Ui.dp(activity, 6), Ui.dp(activity, 8), 0);
        // The back arrow defers to activity.onBackPressed(), so leaving settings follows the
        // activity's own back handling.
        head.addView(Ui.iconButton(activity, R.drawable.ic_back_arrow, "", 24, Color.TRANSPARENT,
                Ui.TEXT, v -> activity.onBackPressed()), Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        head.addView(Ui.text(activity, activity.getString(R.string.settings), 22, Ui.TEXT, true),
                Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(head, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView sv = new ScrollView(activity);
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(VERTICAL);
        int pad = Ui.dp(activity, 16);
        col.setPadding(pad, 0, pad, pad);
        sv.addView(col);
        // Height 0 with weight 1 gives the scroll view all the height left under the header, so
        // the header stays put while the sections scroll.
        addView(sv, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        col.addView(heading(R.string.set_browser));
        col.addView(note(R.string.set_browser_note));
        LinearLayout br = new LinearLayout(activity);
        int[] bn = {R.string.br_firefox, R.string.br_default, R.string.br_ask};
        for (int i = 0; i < 3; i++) {
            // The lambda captures this final copy rather than i, which keeps changing; each click
            // saves its own value and calls refresh() so only that chip stays marked.
            final String val = BROWSERS[i];
            browserChips[i] = Ui.button(activity, activity.getString(bn[i]), Ui.BTN, Ui.TEXT,
                    v -> {
                        Store.setBrowser(activity, val);
                        refresh();
                    });
            // Chips get width 0 and weight 1, so they split the row evenly; the outer chips drop
            // their outside margin and inner sides get 4 dp each, giving 8 dp between neighbours
            // (chip 0 right 4 plus chip 1 left 4).
            br.addView(browserChips[i], Ui.lpMargin(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1,
                    i == 0 ? 0 : 4, 0, i == 2 ? 0 : 4, 0));
        }
        col.addView(br, gap(8));
        browserNote = Ui.text(activity, "", 13, Ui.DIM, false);
        col.addView(browserNote, gap(6));

        col.addView(heading(R.string.set_apps));
        col.addView(note(R.string.set_apps_note));
        installNote = Ui.text(activity, "", 13, Ui.TEXT, false);
        col.addView(installNote, gap(6));
        col.addView(Ui.button(activity, activity.getString(R.string.allow_button), Ui.BTN, Ui.TEXT,
                v -> {
                    // ActivityNotFoundException is a RuntimeException, so a device with no screen
                    // for this intent gets a toast instead of a crash.
                    try {
                        activity.startActivity(Installer.allowIntent(activity));
                    } catch (RuntimeException e) {
                        Toast.makeText(activity, R.string.allow_failed, Toast.LENGTH_LONG).show();
                    }
                }), gap(8));
        autoSwitch = new Switch(activity);
        autoSwitch.setText(R.string.set_auto);
        autoSwitch.setTextColor(Ui.TEXT);
        autoSwitch.setTextSize(15 * Ui.scale);
        // The stored state is applied before the listener is attached, so this first setChecked
        // writes nothing; later calls from refresh() pass through the listener and write the same
        // value back.
        autoSwitch.setChecked(Store.autoUpdate(activity));
        autoSwitch.setOnCheckedChangeListener((b, on) -> Store.setAutoUpdate(activity, on));
        col.addView(autoSwitch, gap(10));
        col.addView(note(R.string.set_auto_note));

        col.addView(heading(R.string.set_places));
        placesNote = Ui.text(activity, "", 13, Ui.DIM, false);
        col.addView(placesNote);
        // Whether the starter button exists is decided once, when the screen is built.
        if (Store.starter().length > 0) {
            col.addView(Ui.button(activity, activity.getString(R.string.empty_starter), Ui.BTN, Ui.TEXT,
                    v -> {
                        // n is the number of starter places actually added; 0 picks the
                        // starter_none text, and n is passed as the format argument either way.
                        int n = Store.addStarter(activity);
                        Toast.makeText(activity, activity.getString(n == 0
                                ? R.string.starter_none : R.string.starter_added, n), Toast.LENGTH_SHORT).show();
                        // After adding, the places list, launcher shortcuts and this screen's
                        // count are all brought up to date.
                        activity.places.refresh();
                        Shortcuts.update(activity);
                        refresh();
                    }), gap(8));
        }
        LinearLayout eb = new LinearLayout(activity);
        eb.addView(Ui.button(activity, activity.getString(R.string.export), Ui.BTN, Ui.TEXT,
                v -> export()), Ui.lpMargin(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        eb.addView(Ui.button(activity, activity.getString(R.string.import_), Ui.BTN, Ui.TEXT,
                v -> importDialog()), Ui.lpMargin(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(eb, gap(8));
        col.addView(note(R.string.set_places_note), gap(6));

        col.addView(heading(R.string.screen_title));
        col.addView(note(R.string.screen_note));
        LinearLayout sc = new LinearLayout(activity);
        int[] sn = {R.string.screen_auto, R.string.screen_phone, R.string.screen_tablet};
        for (int i = 0; i < 3; i++) {
            final String val = SCREENS[i];
            screenChips[i] = Ui.button(activity, activity.getString(sn[i]), Ui.BTN, Ui.TEXT,
                    v -> {
                        // Unlike the browser chips, this does not call refresh(); the new size
                        // takes effect through activity.rebuildAll().
                        Store.setScreen(activity, val);
                        activity.rebuildAll();
                    });
            sc.addView(screenChips[i], Ui.lpMargin(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1,
                    i == 0 ? 0 : 4, 0, i == 2 ? 0 : 4, 0));
        }
        col.addView(sc, gap(8));

        col.addView(heading(R.string.set_update_title));
        col.addView(note(R.string.set_update_note));
        // The label is built once here and is not touched by refresh().
        col.addView(Ui.button(activity, UpdateCheck.label(activity) + " · " + UpdateCheck.versionLine(activity),
                Ui.BTN, Ui.TEXT, v -> UpdateCheck.status(activity)), gap(8));

        col.addView(heading(R.string.help_title));
        LinearLayout hb = new LinearLayout(activity);
        hb.addView(Ui.button(activity, activity.getString(R.string.help), Ui.BTN, Ui.TEXT,
                v -> Dialogs.text(activity, activity.getString(R.string.help),
                        activity.getString(R.string.help_text))),
                Ui.lpMargin(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        hb.addView(Ui.button(activity, activity.getString(R.string.terms), Ui.BTN, Ui.TEXT,
                v -> License.show(activity)), Ui.lpMargin(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 4, 0));
        hb.addView(Ui.button(activity, activity.getString(R.string.about), Ui.BTN, Ui.TEXT,
                v -> {
                    String ver = "";
                    try {
                        // If the package lookup throws, ver stays empty and the About dialog still
                        // opens.
                        ver = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                    } catch (Exception ignored) {
                    }
                    About.show(activity, "⭐", activity.getString(R.string.app_name), ver,
                            activity.getString(R.string.about_tagline));
                }), Ui.lpMargin(activity, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(hb, gap(8));
        refresh();
    }

    private TextView heading(int res) {
        TextView t = Ui.text(activity, activity.getString(res), 16, Ui.ACCENT, true);
        t.setPadding(0, Ui.dp(activity, 22), 0, Ui.dp(activity, 4));
        return t;
    }

    private TextView note(int res) {
        TextView t = Ui.text(activity, activity.getString(res), 13, Ui.DIM, false);
        t.setLineSpacing(0, 1.1f);
        return t;
    }

    /**
     * Full width, wrapped height, and only a top margin of topDp.
     */
    private LayoutParams gap(int topDp) {
        return Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, topDp, 0, 0);
    }

    /** Brings chips, notes and the switch in line with the current settings. */
    void refresh() {
        String b = Store.browser(activity);
        for (int i = 0; i < 3; i++) mark(browserChips[i], BROWSERS[i].equals(b));
        String s = Store.screen(activity);
        for (int i = 0; i < 3; i++) mark(screenChips[i], SCREENS[i].equals(s));
        // A non-null result means the predicate matched at least one package, which selects the
        // found note in the GOOD colour.
        boolean ff = Opener.firstInstalled(pkg -> Opener.installed(activity, pkg)) != null;
        browserNote.setText(activity.getString(ff ? R.string.firefox_found : R.string.firefox_missing));
        browserNote.setTextColor(ff ? Ui.GOOD : Ui.WARN);
        // The count comes from the size of the list Store.all returns.
        placesNote.setText(activity.getString(R.string.places_count,
                Store.all(activity).size()));
        boolean ok = Installer.allowed(activity);
        installNote.setText(activity.getString(ok ? R.string.install_allowed : R.string.install_not_allowed));
        installNote.setTextColor(ok ? Ui.GOOD : Ui.WARN);
        autoSwitch.setChecked(Store.autoUpdate(activity));
    }

    private void mark(TextView t, boolean on) {
        // The selected chip gets an ACCENT background with black text; the rest get BTN with
        // normal text, both with corner radius 10.
        Ui.pressable(t, on ? Ui.ACCENT : Ui.BTN, 10, activity);
        t.setTextColor(on ? Color.BLACK : Ui.TEXT);
    }

    private void export() {
        String json = Store.exportJson(activity);
        // The same JSON is put on the clipboard, when the service exists, and then offered through
        // a share chooser.
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("places", json));
        Toast.makeText(activity, R.string.export_copied, Toast.LENGTH_SHORT).show();
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.export_subject))
                .putExtra(Intent.EXTRA_TEXT, json), activity.getString(R.string.export)));
    }

    private void importDialog() {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(VERTICAL);
        int pad = Ui.dpFixed(activity, 16);
        col.setPadding(pad, pad, pad, pad);
        col.addView(Ui.text(activity, activity.getString(R.string.import_), 18, Ui.ACCENT, true));
        col.addView(Ui.text(activity, activity.getString(R.string.import_note), 13, Ui.DIM, false), gap(6));
        String pre = "";
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The box is pre-filled only when the first clip item contains the quoted places key that
        // exportJson writes; a raw array of places on the clipboard is not pre-filled.
        if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip() != null
                && cm.getPrimaryClip().getItemCount() > 0) {
            CharSequence t = cm.getPrimaryClip().getItemAt(0).coerceToText(activity);
            if (t != null && t.toString().contains("\"places\"")) pre = t.toString();
        }
        FixedCursorEditText box = Dialogs.field(activity,
                activity.getString(R.string.import_hint), pre, true);
        box.setMaxLines(6);
        col.addView(box, gap(10));
        ScrollView sv = new ScrollView(activity);
        sv.addView(col);
        // The dialog is created before its buttons so their lambdas can reference dlg; the buttons
        // are added to col, which is already inside the dialog's view.
        AlertDialog dlg = new AlertDialog.Builder(
                activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setView(sv).create();
        col.addView(Ui.button(activity, activity.getString(R.string.import_), Ui.ACCENT, Color.BLACK,
                v -> {
                    // The dialog stays open after a failed import, so the text can be corrected
                    // and tried again.
                    if (importText(box.getText().toString())) dlg.dismiss();
                }), gap(12));
        col.addView(Ui.button(activity, activity.getString(R.string.import_file), Ui.BTN, Ui.TEXT,
                v -> {
                    // The dialog is closed before the file picker opens.
                    dlg.dismiss();
                    activity.pickImportFile();
                }), gap(8));
        dlg.show();
        // The window background is replaced only after show(), and only when getWindow() returns a
        // window.
        if (dlg.getWindow() != null) dlg.getWindow().setBackgroundDrawable(
                Ui.round(Ui.CARD, 12, activity));
    }

    /**
     * Store.importText returns null for text it cannot read as places, which shows the import_bad
     * toast and returns false. Otherwise it returns {added, skipped}, for example {3, 1} for three
     * new places and one duplicate, and this returns true even when nothing was added. The places
     * list, shortcuts and this screen are refreshed in every successful case.
     */
    boolean importText(String text) {
        int[] r = Store.importText(activity, text);
        if (r == null) {
            Toast.makeText(activity, R.string.import_bad, Toast.LENGTH_LONG).show();
            return false;
        }
        Toast.makeText(activity, activity.getString(R.string.import_done, r[0], r[1]),
                Toast.LENGTH_LONG).show();
        activity.places.refresh();
        Shortcuts.update(activity);
        refresh();
        return true;
    }
}
