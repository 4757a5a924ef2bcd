/*
 * Shows one place's download log as a header, a summary line, an optional delete button and a
 * scrolling list of rows. The whole body below the header is rebuilt by render from Downloads.list
 * and Downloads.leftOver each time it runs. show sets the place and renders; while attached, the
 * view also listens to Installer and re-renders after install steps. The delete button asks for
 * confirmation through Dialogs.confirm; deleteNow then removes the kept installers, reports the
 * result in a toast and renders again.
 */
package app.favoriteplaces;

import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.List;

/**
 * The list of everything that was downloaded for a place, newest first, with its fetch time, size and
 * state, plus a button that deletes the installers still kept.
 */
final class DownloadsView extends LinearLayout implements Installer.Listener {

    private final MainActivity activity;
    private final TextView     title;
    private final TextView     summary;
    private final LinearLayout buttonHolder;
    private final LinearLayout list;

    /**
     * Null until show is called; render and deleteNow return early while it is null, so the list
     * stays empty.
     */
    private Place place;

    DownloadsView(MainActivity a) {
        super(a);
        activity = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);
        int pad = Ui.dp(a, 16);

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(a, 4), Ui.dp(a, 6), Ui.dp(a, 8), 0);
        head.addView(Ui.iconButton(a, R.drawable.ic_back_arrow, "", 24, 0, Ui.TEXT, v -> a.onBackPressed()),
                Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        title = Ui.text(a, "", 20, Ui.TEXT, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(title, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(head, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView note = Ui.text(a, a.getString(R.string.dl_note), 13, Ui.DIM, false);
        note.setLineSpacing(0, 1.1f);
        note.setPadding(pad, Ui.dp(a, 4), pad, Ui.dp(a, 6));
        addView(note, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        summary = Ui.text(a, "", 14, Ui.TEXT, true);
        summary.setPadding(pad, 0, pad, Ui.dp(a, 6));
        addView(summary, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        buttonHolder = new LinearLayout(a);
        buttonHolder.setPadding(pad, 0, pad, Ui.dp(a, 8));
        addView(buttonHolder, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView sv = new ScrollView(a);
        list = new LinearLayout(a);
        list.setOrientation(VERTICAL);
        list.setPadding(pad, Ui.dp(a, 4), pad, pad);
        sv.addView(list);
        addView(sv, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with removeListener in onDetachedFromWindow, so onState only arrives while the
        // view is in a window.
        Installer.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Installer.removeListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * The place must be set before render, which reads place.id; the delete confirmation and
     * deleteNow read it again later.
     */
    void show(Place p) {
        place = p;
        title.setText(activity.getString(R.string.dl_title, p.name));
        render();
    }

    /**
     * Only done, failed and installing trigger a rebuild, and only while visible; a hidden view is
     * brought up to date by the render in show.
     */
    @Override
    public void onState(String pkg, String status, String text) {
        // An install step may have changed what is on the disk.
        if (getVisibility() == VISIBLE
                && ("done".equals(status) || "failed".equals(status)
                || "installing".equals(status))) render();
    }

    /**
     * Both containers are cleared first, so repeated calls never stack duplicate buttons or rows.
     */
    private void render() {
        buttonHolder.removeAllViews();
        list.removeAllViews();
        if (place == null) return;
        String id = place.id;
        // list rewrites kept entries whose file has vanished as gone before anything is counted or
        // drawn.
        List<Downloads.Entry> entries = Downloads.list(activity, id);
        long[] left = Downloads.leftOver(activity, id);

        // Three summary cases: an empty log gives dl_none, entries with no kept installers give
        // dl_no_files, otherwise the plural text gets the count and the byte total through
        // formatShortFileSize, e.g. left = {2, 3145728} passes 2 twice (quantity and argument)
        // plus the formatted size.
        if (entries.isEmpty()) summary.setText(R.string.dl_none);
        else summary.setText(left[0] == 0
                ? activity.getString(R.string.dl_no_files)
                : activity.getResources().getQuantityString(R.plurals.dl_files_left,
                (int) left[0], (int) left[0], Formatter.formatShortFileSize(activity, left[1])));

        // Delete button for the installers still kept.
        if (left[0] > 0) {
            // The count shown in the confirmation is the one seen at this render; deleteNow
            // deletes whatever is still kept when the user confirms.
            long n = left[0];
            buttonHolder.addView(Ui.button(activity, activity.getString(R.string.dl_delete), Ui.WARN, Color.BLACK,
                    v -> Dialogs.confirm(activity, place.name, activity.getResources().getQuantityString(
                            R.plurals.dl_delete_ask, (int) n, (int) n),
                            R.string.delete, this::deleteNow)),
                    Ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        }

        // Rows follow the log's order, newest first.
        for (Downloads.Entry e : entries)
            list.addView(row(e), Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, 8));
    }

    /** Removes the kept installers and reports how many and how much space was freed. */
    private void deleteNow() {
        // A confirmation can outlive a reset of the view, so the place is checked again.
        if (place == null) return;
        // done[0] counts only deleted .apk files, while done[1] also includes bytes from removed
        // .apk.part files. The toast can therefore report freed space with a count of zero.
        long[] done = Downloads.deleteInstallFiles(activity, place.id);
        Toast.makeText(activity, activity.getResources().getQuantityString(R.plurals.dl_deleted,
                (int) done[0], (int) done[0], Formatter.formatShortFileSize(activity, done[1])),
                Toast.LENGTH_LONG).show();
        // Re-rendering turns the deleted entries' rows dim and drops the button, because leftOver
        // now counts nothing.
        render();
    }

    private TextView row(Downloads.Entry e) {
        // Falls back to the stored file name when no display name was recorded.
        String name = e.name.isEmpty() ? e.file : e.name;
        // Uses the device's locale formats for date and time. A missing time is stored as 0, which
        // shows the epoch in local time.
        String when = DateFormat.getDateFormat(activity).format(new Date(e.time)) + " "
                + DateFormat.getTimeFormat(activity).format(new Date(e.time));
        // Any state other than kept, installed or deleted, including gone and unknown stored
        // strings, is shown as gone.
        String state;
        if (Downloads.KEPT.equals(e.state)) state = activity.getString(R.string.dl_state_kept);
        else if (Downloads.INSTALLED.equals(e.state)) state = activity.getString(R.string.dl_state_installed);
        else if (Downloads.DELETED.equals(e.state)) state = activity.getString(R.string.dl_state_deleted);
        else state = activity.getString(R.string.dl_state_gone);
        // Kept entries are drawn in the accent colour and all others dimmed, so the files that
        // still occupy space stand out.
        TextView t = Ui.text(activity, name + "\n" + e.file + "  ·  "
                        + Formatter.formatShortFileSize(activity, e.size) + "  ·  " + when
                        + "\n" + state,
                13, Downloads.KEPT.equals(e.state) ? Ui.ACCENT : Ui.DIM, false);
        t.setLineSpacing(0, 1.1f);
        t.setPadding(Ui.dp(activity, 14), Ui.dp(activity, 10), Ui.dp(activity, 14), Ui.dp(activity, 10));
        Ui.pressable(t, Ui.CARD, 14, activity);
        // Clickability is switched off after Ui.pressable, so the row keeps the card background
        // but does not respond to taps.
        t.setClickable(false);
        return t;
    }
}
