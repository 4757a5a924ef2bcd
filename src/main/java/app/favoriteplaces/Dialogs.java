/*
 * Builds the app's dark-themed AlertDialogs: scrollable text, a yes/cancel confirmation, a row
 * menu with its own view tree, and the allow-install prompt built on confirm, plus a factory for
 * the rounded text field used by small forms. menu keeps its dialog in a one-element array so that
 * row click listeners, created before the dialog exists, can dismiss it.
 */
package app.favoriteplaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.IntConsumer;

/**
 * The small set of dialogs the app needs, in one native style: scrollable
 * text, confirmations, and menus.
 */
final class Dialogs {

    private Dialogs() {
    }

    /** A scrollable, selectable block of text. */
    static void text(Activity a, String title, CharSequence body) {
        TextView tv = Ui.text(a, body, 15, Ui.TEXT, false);
        tv.setLineSpacing(0, 1.15f);
        // Selectable, so the user can copy parts of the body.
        tv.setTextIsSelectable(true);
        tv.setPadding(Ui.dpFixed(a, 20), Ui.dpFixed(a, 12), Ui.dpFixed(a, 20), Ui.dpFixed(a, 12));
        ScrollView sv = new ScrollView(a);
        sv.addView(tv);
        // A null listener on Close means the button just dismisses the dialog.
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(title).setView(sv)
                .setPositiveButton(R.string.close, null).show();
    }

    /** A confirmation with one positive action and a cancel button. */
    static void confirm(Activity a, CharSequence title, CharSequence message,
                        int yesLabel, Runnable onYes) {
        // onYes runs only on the positive button. Cancel has a null listener and only dismisses.
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(title).setMessage(message)
                .setPositiveButton(yesLabel, (d, w) -> onYes.run())
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * A tapped-row menu, built by hand in a bare dialog: tapping a row
     * dismisses the dialog and reports the row's index.
     */
    static void menu(Activity a, CharSequence title, String[] labels, IntConsumer onPick) {
        // A one-element holder filled after the rows are built. Row lambdas read self[0] only when
        // tapped, and by then the dialog has been created.
        AlertDialog[] self = new AlertDialog[1];
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackground(Ui.round(Ui.CARD, 12, a));
        // The header is left out when the title is null or empty, and the rows start at the top.
        if (title != null && title.length() > 0) {
            TextView h = Ui.text(a, title, 17, Ui.ACCENT, true);
            h.setSingleLine(true);
            h.setEllipsize(TextUtils.TruncateAt.END);
            h.setPadding(Ui.dpFixed(a, 20), Ui.dpFixed(a, 16),
                    Ui.dpFixed(a, 20), Ui.dpFixed(a, 8));
            col.addView(h);
        }
        LinearLayout rows = new LinearLayout(a);
        rows.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < labels.length; i++) {
            // The lambda needs an effectively final copy of the loop index.
            final int which = i;
            TextView row = Ui.text(a, labels[i], 16, Ui.TEXT, false);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(Ui.dpFixed(a, 52));
            row.setPadding(Ui.dpFixed(a, 20), Ui.dpFixed(a, 10),
                    Ui.dpFixed(a, 20), Ui.dpFixed(a, 10));
            Ui.pressable(row, 0, 0, a);
            // The dialog is dismissed first, and then the row's index is passed to onPick.
            row.setOnClickListener(v -> { self[0].dismiss(); onPick.accept(which); });
            rows.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The rows sit in a ScrollView so a long list scrolls while the title stays above it.
        ScrollView sv = new ScrollView(a);
        sv.addView(rows);
        col.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The dialog has no builder title or buttons; col supplies all of its content.
        self[0] = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK).setView(col).create();
        self[0].show();
        // The rounded background goes on after show(). getWindow() is checked for null before use.
        if (self[0].getWindow() != null)
            self[0].getWindow().setBackgroundDrawable(Ui.round(Ui.CARD, 12, a));
    }

    /** The allow-install dialog, leading to the system setting. */
    static void askAllowInstall(Activity a) {
        confirm(a, a.getString(R.string.allow_button), a.getString(R.string.allow_ask),
                R.string.allow_go, () -> {
            // startActivity throws a RuntimeException when no activity handles the intent. That is
            // caught and shown as a toast so the app does not crash.
            try {
                a.startActivity(Installer.allowIntent(a));
            } catch (RuntimeException e) {
                Toast.makeText(a, R.string.allow_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** The rounded text field every small form uses. */
    static FixedCursorEditText field(Activity a, CharSequence hint, String value,
                                     boolean multiline) {
        FixedCursorEditText f = new FixedCursorEditText(a);
        f.setHint(hint);
        f.setHintTextColor(Ui.DIM);
        f.setTextColor(Ui.TEXT);
        // The size is 15 multiplied by Ui.scale.
        f.setTextSize(Ui.scale * 15);
        if (multiline) {
            // Multiline fields keep sentence capitalisation, show at least two lines, and align
            // text to the top.
            f.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            f.setMinLines(2);
            f.setGravity(Gravity.TOP);
        } else {
            f.setSingleLine(true);
            f.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        f.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
        f.setBackground(Ui.round(Ui.BTN, 10, a));
        // The starting value is set last, after the input type and line settings.
        f.setText(value);
        return f;
    }

}
