/*
 * Builds and shows the add/edit dialog for a place: an address field with Paste and Fetch buttons,
 * name and note fields, four kind chips, an open-with picker, then Save, Cancel and, when editing,
 * Delete. Choices the listeners must change (kind, whether it was picked by hand, open-with, fetch
 * in progress) are held in one-element arrays. Save normalizes the address, sends a new place
 * whose address already exists to that place's editor, fills a blank name from Links.defaultName,
 * stores the place, then refreshes the list and shortcuts. Title fetches run on Lib.BG and apply
 * their result on Lib.MAIN only while the dialog is still showing.
 */
package app.favoriteplaces;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** The add / edit dialog for a place. */
final class Editor {

    private Editor() {}

    /**
     * A null existing means a new place; the prefill arguments are used only then, with null read
     * as empty text. A null prefillName never triggers the quiet title fetch at the end; only an
     * empty one does.
     */
    static void open(MainActivity a, Place existing, String prefillUrl, String prefillName) {
        boolean isNew = existing == null;

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dpFixed(a, 16);
        col.setPadding(pad, pad, pad, pad);
        col.addView(Ui.text(a, a.getString(isNew ? R.string.ed_add : R.string.ed_edit), 18, Ui.ACCENT, true));

        FixedCursorEditText url = Dialogs.field(a, a.getString(R.string.ed_address),
                isNew ? (prefillUrl == null ? "" : prefillUrl) : existing.url, false);
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        FixedCursorEditText nameField = Dialogs.field(a, a.getString(R.string.ed_name),
                isNew ? (prefillName == null ? "" : prefillName) : existing.name, false);
        FixedCursorEditText noteField = Dialogs.field(a, a.getString(R.string.ed_note),
                isNew ? "" : existing.note, false);

        col.addView(label(a, R.string.ed_address), gap(a, 12));
        col.addView(url, gap(a, 4));

        // Paste fills the address with the first web address on the clipboard; Fetch reads the page's
        // title into the name
        LinearLayout pasteRow = new LinearLayout(a);
        // Replaces the whole address text, which also fires the TextWatcher below, so an unpicked
        // kind follows the pasted address.
        TextView paste = Ui.button(a, a.getString(R.string.ed_paste), Ui.BTN, Ui.TEXT, v -> {
            String found = clipboardUrl(a);
            if (found.isEmpty()) Toast.makeText(a, R.string.ed_paste_none, Toast.LENGTH_SHORT).show();
            else url.setText(found);
        });
        pasteRow.addView(paste, Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        // Its listener is attached only after dlg exists, because fetchName needs the dialog to
        // check it is still showing.
        TextView fetch = Ui.button(a, a.getString(R.string.ed_fetch), Ui.BTN, Ui.TEXT, null);
        pasteRow.addView(fetch, Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(pasteRow, gap(a, 6));

        col.addView(label(a, R.string.ed_name), gap(a, 12));
        col.addView(nameField, gap(a, 4));
        col.addView(label(a, R.string.ed_note), gap(a, 12));
        col.addView(noteField, gap(a, 4));
        col.addView(label(a, R.string.ed_kind), gap(a, 12));

        // a new place's kind follows its address until one is picked by hand
        String[] kind = { isNew ? Links.kindOf(Links.normalize(url.getText().toString())) : existing.kind };
        boolean[] userChose = { !isNew }; // editing an existing place never re-derives the kind
        // New places start with the auto choice; edits keep the stored value.
        String[] openWith = { isNew ? "auto" : existing.openWith };

        LinearLayout kindRow = new LinearLayout(a);
        col.addView(kindRow, gap(a, 4));
        TextView withBtn = Ui.button(a, "", Ui.BTN, Ui.TEXT, null);
        // held in an array so the chips can call it again
        final Runnable[] redraw = { null };
        redraw[0] = () -> {
            kindRow.removeAllViews();
            String[] kinds = { "site", "apps", "drive", "web" };
            int[] kindLabels = { R.string.filter_site, R.string.filter_apps, R.string.filter_drive, R.string.filter_web };
            for (int i = 0; i < kinds.length; i++) {
                String value = kinds[i];
                // Tapping a chip stores its kind, stops the address from changing the kind again,
                // and redraws every chip so exactly one is marked.
                kindRow.addView(Ui.chip(a, a.getString(kindLabels[i]), value.equals(kind[0]), v -> {
                            kind[0] = value; userChose[0] = true; redraw[0].run(); }),
                        Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1,
                                i == 0 ? 0 : 3, 0, i == kinds.length - 1 ? 0 : 3, 0));
            }
            // The button label is refreshed on each redraw, so the open-with menu's callback only
            // needs to call redraw.
            withBtn.setText(a.getString(R.string.ed_open_with, a.places.withName(openWith[0])));
        };

        // Picks what the place is opened with.
        withBtn.setOnClickListener(v -> {
            // The current choice gets a check mark; the others get spaces so their names roughly
            // line up.
            String[] labels = new String[PlacesView.WITH_VALUES.length];
            for (int i = 0; i < labels.length; i++)
                labels[i] = (PlacesView.WITH_VALUES[i].equals(openWith[0]) ? "✓  " : "     ")
                        + a.places.withName(PlacesView.WITH_VALUES[i]);
            Dialogs.menu(a, a.getString(R.string.with_title), labels, which -> {
                // which indexes WITH_VALUES in the same order the labels were built.
                openWith[0] = PlacesView.WITH_VALUES[which];
                redraw[0].run();
            });
        });
        col.addView(withBtn, gap(a, 10));
        // The first draw runs only after withBtn exists and before the dialog is shown.
        redraw[0].run();

        // until a kind is picked by hand, it follows the typed address
        url.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int after) {}
            @Override public void onTextChanged(CharSequence s, int st, int before, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Once a kind is picked by hand, or for any existing place, typing no longer
                // changes it.
                if (userChose[0]) return;
                kind[0] = Links.kindOf(Links.normalize(s.toString()));
                redraw[0].run();
            }
        });

        ScrollView sv = new ScrollView(a);
        sv.addView(col);
        AlertDialog dlg = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setView(sv).create();

        // Shared by the manual and the quiet fetch, so only one title read runs at a time; a tap
        // during one is silently ignored.
        boolean[] fetching = { false };
        fetch.setOnClickListener(v -> {
            String u = Links.normalize(url.getText().toString());
            // An address that normalizes to empty is rejected before any network read.
            if (u.isEmpty()) { Toast.makeText(a, R.string.bad_address, Toast.LENGTH_SHORT).show(); return; }
            fetchName(a, dlg, nameField, u, fetching, true);
        });

        LinearLayout bar = new LinearLayout(a);
        bar.addView(Ui.button(a, a.getString(R.string.save), Ui.ACCENT, Color.BLACK,
                v -> {
                    String u = Links.normalize(url.getText().toString());
                    if (u.isEmpty()) { Toast.makeText(a, R.string.bad_address, Toast.LENGTH_LONG).show(); return; }
                    // Only a new place is checked for duplicates. On a match the dialog closes, a
                    // toast names the stored place, and its editor opens instead; nothing is
                    // saved.
                    Place dupe = Store.findByUrl(a, u);
                    if (isNew && dupe != null) {
                        dlg.dismiss();
                        Toast.makeText(a, a.getString(R.string.already_there, dupe.name), Toast.LENGTH_LONG).show();
                        open(a, dupe, null, null);
                        return;
                    }
                    // An existing place is changed in place and then stored with update; a new one
                    // is created and added.
                    Place p = isNew ? new Place() : existing;
                    p.url  = u;
                    String n = nameField.getText().toString().trim();
                    // A blank name is replaced by a default built from the normalized address.
                    p.name = n.isEmpty() ? Links.defaultName(u) : n;
                    p.note = noteField.getText().toString().trim();
                    p.kind = kind[0];
                    p.openWith = openWith[0];
                    if (isNew) Store.add(a, p);
                    else Store.update(a, p);
                    dlg.dismiss();
                    // The list and the shortcuts are refreshed only after the store call, so both
                    // read the saved data.
                    a.places.refresh();
                    Shortcuts.update(a);
                }), Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 0, 0, 4, 0));
        bar.addView(Ui.button(a, a.getString(R.string.cancel), Ui.BTN, Ui.TEXT, v -> dlg.dismiss()),
                Ui.lpMargin(a, 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1, 4, 0, 0, 0));
        col.addView(bar, gap(a, 16));

        // Shown only when editing; deletion goes through a confirmation, and then the dialog, list
        // and shortcuts are updated just as after a save.
        if (!isNew) col.addView(Ui.button(a, a.getString(R.string.delete), Ui.BTN, Ui.WARN,
                v -> Dialogs.confirm(a, existing.name, a.getString(R.string.delete_ask), R.string.delete, () -> {
                    Store.delete(a, existing.id);
                    dlg.dismiss();
                    a.places.refresh();
                    Shortcuts.update(a);
                })), gap(a, 8));

        dlg.show();
        // The rounded card background is applied after show, with a null check on the window.
        if (dlg.getWindow() != null)
            dlg.getWindow().setBackgroundDrawable(Ui.round(Ui.CARD, 12, a));

        // a new place with an address but an empty name gets the page's title read in quietly
        if (isNew && prefillName != null && prefillName.isEmpty() && prefillUrl != null && !prefillUrl.isEmpty())
            fetchName(a, dlg, nameField, prefillUrl, fetching, false);
    }

    /**
     * Reads a page's title and puts it into the name field. {@code byUser} marks a fetch asked for by a tap:
     * it shows toasts and overwrites the name; otherwise only a blank name is filled, without toasts.
     */
    private static void fetchName(MainActivity a, AlertDialog dlg, FixedCursorEditText nameField,
                                  String urlStr, boolean[] busy, boolean byUser) {
        // busy is set here and cleared in the posted callback, both on the main thread, so a
        // second call before the result arrives returns at once.
        if (busy[0]) return;
        busy[0] = true;
        if (byUser) Toast.makeText(a, R.string.ed_reading, Toast.LENGTH_SHORT).show();
        Lib.BG.execute(() -> {
            // An empty result means no title was found.
            String seen = Titles.fetch(urlStr, 8000);
            Lib.MAIN.post(() -> {
                busy[0] = false;
                // A result that arrives after the dialog has closed is dropped.
                if (!dlg.isShowing()) return;
                if (seen.isEmpty()) { if (byUser) Toast.makeText(a, R.string.ed_no_title, Toast.LENGTH_SHORT).show(); return; }
                // A tap overwrites the name; the quiet fetch fills it only if it is still blank at
                // this moment, so text typed while waiting is kept.
                if (byUser || nameField.getText().toString().trim().isEmpty()) {
                    nameField.setText(seen);
                }
            });
        });
    }

    /** The first web address in the clipboard's first item, or empty. */
    private static String clipboardUrl(Context a) {
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Any missing clipboard, clip or item gives an empty result, which Paste reports with a
        // toast.
        if (cb == null || !cb.hasPrimaryClip() || cb.getPrimaryClip() == null
                || cb.getPrimaryClip().getItemCount() == 0) return "";
        CharSequence text = cb.getPrimaryClip().getItemAt(0).coerceToText(a);
        // Only the first item is read, and Links.findUrl picks the address out of its text.
        return text == null ? "" : Links.findUrl(text.toString());
    }

    private static TextView label(Context c, int res) {
        return Ui.text(c, c.getString(res), 13, Ui.DIM, false);
    }

    /**
     * Full width with only a top margin, used to space the dialog's rows.
     */
    private static LinearLayout.LayoutParams gap(Context c, int topDp) {
        return Ui.lpMargin(c, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, topDp, 0, 0);
    }
}
