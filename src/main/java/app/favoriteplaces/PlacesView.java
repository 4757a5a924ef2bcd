/*
 * Builds and drives the main list screen: a header with title, sort, add and settings buttons, a
 * search field, a scrolling row of kind chips, and a grid of place cards that an empty-state panel
 * replaces when nothing is shown. refresh() is the hub. It reads every place plus the saved kind
 * filter and sort from Store, runs Listing.apply with the current search text, and stores the
 * result in shown. It then redraws the grid, chips, sort caption and empty state. Most user
 * actions (typing, chips, sort, reorder, delete, open-with) write through Store and then call
 * refresh(). The grid adapter and the per-place menu both index into shown.
 */
package app.favoriteplaces;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: search + filter chips over a grid of places, with
 * more columns on wider screens. Driven by Listing.apply.
 */
final class PlacesView extends LinearLayout {

    /**
     * The order here must match the names array in withName(), because a label's position is used
     * to look up the value in this array; openWithMenu also maps the tapped row index straight
     * back into it.
     */
    static final String[] WITH_VALUES = {"auto", "inapp", "firefox", "default", "drive", "ask"};

    private final MainActivity activity;
    private final TextView sortCaption;
    private final FixedCursorEditText search;
    private final LinearLayout chips;
    private final GridView grid;
    private final LinearLayout empty;
    private final TextView emptyTitle;
    private final TextView emptyText;
    /**
     * Reads shown on every call, so it only shows new data after refresh() replaces shown and
     * calls notifyDataSetChanged.
     */
    private final Adapter adapter = new Adapter();

    /**
     * Replaced on each refresh with the filtered, sorted list. Menu positions and reorder
     * neighbours are taken from this list, not from the full store.
     */
    private List<Place> shown = new ArrayList<>();
    /**
     * Raw search text, kept untrimmed; placeMenu trims it only to decide whether reordering is
     * allowed.
     */
    private String query = "";

    PlacesView(MainActivity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);
        int pad = Ui.dp(activity, 16);

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(pad, Ui.dp(activity, 6), Ui.dp(activity, 8), 0);
        TextView title = Ui.text(activity, activity.getString(R.string.app_name), 22, Ui.TEXT, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(title, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Starts with an empty caption; refresh() fills it in with the current sort name through
        // sortCaption.
        LinearLayout sortBtn = Ui.iconButton(activity, R.drawable.ic_sort, "", 24, 0, Ui.TEXT,
                v -> sortMenu());
        sortCaption = Ui.captionOf(sortBtn);
        head.addView(sortBtn, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        head.addView(Ui.iconButton(activity, R.drawable.ic_add, activity.getString(R.string.add),
                24, 0, Ui.ACCENT, v -> Editor.open(activity, null, null, null)),
                Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        head.addView(Ui.iconButton(activity, R.drawable.ic_settings, activity.getString(R.string.settings),
                24, 0, Ui.TEXT, v -> activity.showSettings(true)),
                Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        addView(head, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        search = Dialogs.field(activity, activity.getString(R.string.search_hint), "", false);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable e) {
                // Every edit reruns the full filter and rebuild, so each keystroke redraws the
                // grid and the chips.
                query = e.toString();
                refresh();
            }
        });
        addView(search, Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 16, 6, 16, 0));

        HorizontalScrollView hs = new HorizontalScrollView(activity);
        hs.setHorizontalScrollBarEnabled(false);
        chips = new LinearLayout(activity);
        chips.setPadding(pad, 0, pad, 0);
        hs.addView(chips);
        addView(hs, Ui.lpMargin(activity, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0, 4));

        FrameLayout body = new FrameLayout(activity);
        grid = new GridView(activity);
        // One column is only the starting value; the layout listener below resets it once the real
        // width is known.
        grid.setNumColumns(1);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setVerticalSpacing(Ui.dp(activity, 8));
        grid.setHorizontalSpacing(Ui.dp(activity, 8));
        grid.setPadding(pad, Ui.dp(activity, 4), pad, pad);
        grid.setClipToPadding(false);
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        grid.setAdapter(adapter);
        // Only a width change recomputes columns, so height-only changes such as the keyboard
        // appearing leave the column count alone.
        grid.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft) setColumns(right - left);
        });
        body.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Child order matters: 0 is the title, 1 the text, 2 the add button, 3 the optional
        // starter button. refresh() hides or shows every child from index 2 on as a group.
        empty = new LinearLayout(activity);
        empty.setOrientation(VERTICAL);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(Ui.dp(activity, 32), 0, Ui.dp(activity, 32), Ui.dp(activity, 32));
        emptyTitle = Ui.text(activity, "", 18, Ui.TEXT, true);
        emptyTitle.setGravity(Gravity.CENTER);
        emptyText = Ui.text(activity, "", 14, Ui.DIM, false);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setLineSpacing(0, 1.1f);
        empty.addView(emptyTitle);
        empty.addView(emptyText, Ui.lpMargin(activity, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 8, 0, 0));
        empty.addView(Ui.button(activity, activity.getString(R.string.empty_add), Ui.ACCENT, Color.BLACK,
                v -> Editor.open(activity, null, null, null)),
                Ui.lpMargin(activity, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 20, 0, 0));
        // starter pack is an optional extra: only show it if this APK
        // actually has one
        if (Store.starter().length > 0)
            empty.addView(Ui.button(activity, activity.getString(R.string.empty_starter), Ui.BTN, Ui.TEXT, v -> {
                        // n is the number of places added. Zero picks the starter_none message,
                        // otherwise starter_added; n is passed as the format argument to both.
                        int n = Store.addStarter(activity);
                        Toast.makeText(activity, activity.getString(
                                n == 0 ? R.string.starter_none : R.string.starter_added, n),
                                Toast.LENGTH_SHORT).show();
                        refresh();
                        Shortcuts.update(activity);
                    }),
                    Ui.lpMargin(activity, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 10, 0, 0));
        body.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 lets the grid area take all the height left under the header,
        // search and chips.
        addView(body, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Fills the grid, chips and sort caption for the first time, before any user input.
        refresh();
    }

    private void setColumns(int widthPx) {
        // one column per 330dp when Ui.scale > 1, otherwise per 360dp; 1 to 4 columns
        float dp = widthPx / getResources().getDisplayMetrics().density;
        // Converts px to dp and divides by 330 or 360. Example: a 1400dp width gives 3 columns at
        // 360 (3.88 truncated) but 4 at 330 (4.24). A 300dp width gives 0, which the max raises to
        // 1; anything over 4 is capped at 4.
        int cols = Math.max(1, Math.min(4, (int) (dp / (Ui.scale > 1f ? 330 : 360))));
        // Skips the call when the count is unchanged, so repeated layout passes do not reset the
        // grid.
        if (grid.getNumColumns() != cols) grid.setNumColumns(cols);
    }

    /** Re-filter from the store and redraw. */
    void refresh() {
        List<Place> all = Store.all(activity);
        String kind = Store.kindFilter(activity);
        // The chosen kind, the query and the sort all narrow or order this one list; the full list
        // stays in all for counts.
        shown = Listing.apply(all, query, kind, Store.sort(activity));
        adapter.notifyDataSetChanged();
        // Chip counts come from the unfiltered list, so each chip shows its kind's total whatever
        // the search or filter.
        buildChips(all, kind);
        sortCaption.setText(sortName(Store.sort(activity)));
        boolean none = shown.isEmpty();
        grid.setVisibility(none ? GONE : VISIBLE);
        empty.setVisibility(none ? VISIBLE : GONE);
        // Two cases: the store is empty (welcome text with add and starter buttons), or the store
        // has places but the filter or search hides them all (nothing-found text, buttons hidden).
        if (none) {
            boolean listEmpty = all.isEmpty();
            emptyTitle.setText(listEmpty ? R.string.empty_title : R.string.nothing_title);
            emptyText.setText(listEmpty ? R.string.empty_text : R.string.nothing_text);
            // the buttons belong to the empty-list case only
            for (int i = 2; i < empty.getChildCount(); i++)
                empty.getChildAt(i).setVisibility(listEmpty ? VISIBLE : GONE);
        }
    }

    /**
     * Rebuilt from scratch on every refresh. The empty kind string means all and is matched
     * against the saved filter to mark the selected chip.
     */
    private void buildChips(List<Place> all, String current) {
        chips.removeAllViews();
        String[] kinds = {"", "site", "apps", "drive", "web"};
        int[] names = {R.string.filter_all, R.string.filter_site, R.string.filter_apps,
                R.string.filter_drive, R.string.filter_web};
        for (int i = 0; i < kinds.length; i++) {
            String k = kinds[i];
            int n = Listing.count(all, k);
            // A kind with no places is skipped, except for all and the current filter. Example:
            // with the filter on web and no web or drive places, web still shows with 0 so the
            // user can see and leave it, while drive is dropped.
            if (n == 0 && !k.isEmpty() && !k.equals(current)) continue;
            View chip = Ui.chip(activity,
                    activity.getString(names[i]) + " " + n, k.equals(current),
                    v -> {
                        // Saves the chip's kind as the new filter; k is captured per loop pass, so
                        // each chip sets its own kind.
                        Store.setKindFilter(activity, k);
                        refresh();
                    });
            chips.addView(chip, Ui.lpMargin(activity, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 8, 0));
        }
    }

    /**
     * Any value other than az, used or recent, including null, gets the manual label.
     */
    private String sortName(String s) {
        return "az".equals(s)
                ? activity.getString(R.string.sort_az)
                : "used".equals(s)
                ? activity.getString(R.string.sort_used)
                : "recent".equals(s)
                ? activity.getString(R.string.sort_recent)
                : activity.getString(R.string.sort_manual);
    }

    /**
     * The tapped row index maps straight into vals. The current sort gets a check mark, and the
     * others get spaces in its place so the names line up.
     */
    private void sortMenu() {
        String[] vals = {"manual", "az", "used", "recent"};
        String cur = Store.sort(activity);
        String[] labels = new String[vals.length];
        for (int i = 0; i < vals.length; i++)
            labels[i] = (vals[i].equals(cur) ? "✓  " : "     ") + sortName(vals[i]);
        Dialogs.menu(activity, activity.getString(R.string.sort_title), labels,
                which -> {
                    Store.setSort(activity, vals[which]);
                    refresh();
                });
    }

    /** The long-press/⋮ menu for one place. Reorder only applies with the
     *  manual sort and no search. */
    void placeMenu(Place p) {
        List<Integer> ids = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        add(ids, labels, 0, activity.getString(R.string.m_open));
        if ("apps".equals(p.kind))
            add(ids, labels, 10, activity.getString(R.string.m_open_apps));
        add(ids, labels, 11, activity.getString(R.string.m_open_page));
        if ("apps".equals(p.kind) || "site".equals(p.kind))
            add(ids, labels, 12, activity.getString(R.string.m_downloads));
        add(ids, labels, 1, activity.getString(R.string.m_open_with, withName(p.openWith)));
        add(ids, labels, 2, activity.getString(R.string.m_edit));
        add(ids, labels, 3, activity.getString(R.string.m_copy));
        add(ids, labels, 4, activity.getString(R.string.m_share));
        add(ids, labels, 5, activity.getString(R.string.m_pin));
        // Reordering is offered only under manual sort with a blank search. A kind filter may
        // still be active, so the neighbours are those in the filtered list.
        if ("manual".equals(Store.sort(activity)) && query.trim().isEmpty()) {
            // If p is not in shown, indexOf gives -1 and neither up, top nor down is added.
            int at = shown.indexOf(p);
            if (at > 0) {
                add(ids, labels, 6, activity.getString(R.string.m_up));
                add(ids, labels, 8, activity.getString(R.string.m_top));
            }
            if (at >= 0 && at < shown.size() - 1)
                add(ids, labels, 7, activity.getString(R.string.m_down));
        }
        add(ids, labels, 9, activity.getString(R.string.m_delete));
        Dialogs.menu(activity, p.name, labels.toArray(new String[0]),
                which -> run(ids.get(which), p));
    }

    /**
     * Adding to both lists together keeps their lengths and positions equal, which the row-to-code
     * lookup needs.
     */
    private static void add(List<Integer> ids, List<String> labels, int id, String label) {
        ids.add(id);
        labels.add(label);
    }

    /**
     * The position is looked up again at run time, and the up and down cases repeat their bounds
     * checks. shown may have been rebuilt since the menu opened, so p may have moved or be gone
     * (-1).
     */
    private void run(int what, Place p) {
        int at = shown.indexOf(p);
        switch (what) {
            case 0:
                openPlace(p);
                break;
            case 1:
                openWithMenu(p);
                break;
            case 2:
                Editor.open(activity, p, null, null);
                break;
            case 3:
                copy(p);
                break;
            case 4:
                // Sends the address as plain text with the name as subject, through the system
                // chooser titled with the place name.
                activity.startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_SUBJECT, p.name)
                                .putExtra(Intent.EXTRA_TEXT, p.url), p.name));
                break;
            case 5:
                Shortcuts.pin(activity, p);
                break;
            case 6:
                // Swaps store order with the place just above in shown; refresh runs even if the
                // bounds check fails.
                if (at > 0) Store.swap(activity, p.id, shown.get(at - 1).id);
                refresh();
                break;
            case 7:
                if (at >= 0 && at < shown.size() - 1) Store.swap(activity, p.id, shown.get(at + 1).id);
                refresh();
                break;
            case 8:
                Store.toTop(activity, p.id);
                refresh();
                break;
            case 9:
                // Nothing is removed until the user confirms.
                Dialogs.confirm(activity, p.name, activity.getString(R.string.delete_ask), R.string.delete,
                        () -> {
                            // drop the place's download bookkeeping along with it
                            Downloads.forget(activity, p.id);
                            // Shortcuts are updated after the delete so they match the shortened
                            // list.
                            Store.delete(activity, p.id);
                            refresh();
                            Shortcuts.update(activity);
                        });
                break;
            case 10:
                activity.showApps(p);
                break;
            case 11:
                // Opens the place's page and redraws from the store, as openPlace does after its
                // open.
                Opener.open(activity, p, false);
                refresh();
                break;
            case 12:
                activity.showDownloads(p);
                break;
            default:
                break;
        }
    }

    /**
     * Used by both a card tap and the menu's open item; the grid is redrawn from the store after
     * opening.
     */
    void openPlace(Place p) {
        Opener.open(activity, p);
        refresh();
    }

    private void copy(Place p) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A null clipboard service skips the copy, but the copied toast is still shown.
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(p.name, p.url));
        Toast.makeText(activity, R.string.copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unknown values and null fall through to the auto label, since equals with a null argument is
     * false.
     */
    String withName(String w) {
        int[] names = {R.string.with_auto, R.string.with_inapp, R.string.with_firefox,
                R.string.with_default, R.string.with_drive, R.string.with_ask};
        for (int i = 0; i < WITH_VALUES.length; i++)
            if (WITH_VALUES[i].equals(w)) return activity.getString(names[i]);
        return activity.getString(R.string.with_auto);
    }

    /**
     * The current choice gets a check mark. Picking a row sets openWith on the place, saves it
     * through Store.update, then redraws.
     */
    private void openWithMenu(Place p) {
        String[] labels = new String[WITH_VALUES.length];
        for (int i = 0; i < labels.length; i++)
            labels[i] = (WITH_VALUES[i].equals(p.openWith) ? "✓  " : "     ") + withName(WITH_VALUES[i]);
        Dialogs.menu(activity, activity.getString(R.string.with_title), labels,
                which -> {
                    p.openWith = WITH_VALUES[which];
                    Store.update(activity, p);
                    refresh();
                });
    }

    /**
     * Builds a fresh card for every position and ignores the recycled view, so no old listener or
     * text carries over.
     */
    private final class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int i) {
            return shown.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids are not stable when the list changes.
            return i;
        }

        @Override
        public View getView(int i, View old, ViewGroup parent) {
            Place p = shown.get(i);
            LinearLayout card = new LinearLayout(activity);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(Ui.dp(activity, 12), Ui.dp(activity, 8), Ui.dp(activity, 4), Ui.dp(activity, 8));
            card.setMinimumHeight(Ui.dp(activity, 68));
            Ui.pressable(card, Ui.CARD, 14, activity);
            card.setOnClickListener(v -> openPlace(p));
            card.setOnLongClickListener(v -> {
                placeMenu(p);
                return true;
            });
            ImageView icon = Ui.icon(activity, Ui.kindIcon(p.kind), Color.BLACK);
            icon.setPadding(Ui.dp(activity, 10), Ui.dp(activity, 10), Ui.dp(activity, 10), Ui.dp(activity, 10));
            icon.setBackground(Ui.round(Ui.kindColor(p.kind), 40, activity));
            card.addView(icon, new LinearLayout.LayoutParams(Ui.dp(activity, 44), Ui.dp(activity, 44)));

            LinearLayout col = new LinearLayout(activity);
            col.setOrientation(VERTICAL);
            col.setPadding(Ui.dp(activity, 12), 0, Ui.dp(activity, 4), 0);
            TextView name = Ui.text(activity, p.name, 16, Ui.TEXT, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(name);
            // Subline priority: the note if present, then the Drive-folder label for a Drive
            // folder address, then the shortened address.
            String subText = !p.note.isEmpty()
                    ? p.note
                    : Links.isDriveFolder(p.url)
                    ? activity.getString(R.string.drive_folder)
                    : Links.pretty(p.url);
            // waiting updates take over the subline
            int updates = "apps".equals(p.kind) ? AppsFeed.updateCount(activity, p) : 0;
            // For apps places with a positive update count, a plural update message replaces
            // whatever the subline chose above; other kinds never check.
            if (updates > 0)
                subText = activity.getResources().getQuantityString(R.plurals.updates_waiting, updates, updates);
            // Update lines are drawn in the good colour and bold, while ordinary lines are dim and
            // plain.
            TextView sub = Ui.text(activity, subText, 12, updates > 0 ? Ui.GOOD : Ui.DIM, updates > 0);
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            col.addView(sub);
            card.addView(col, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            ImageView more = Ui.icon(activity, R.drawable.ic_more, Ui.DIM);
            int mp = Ui.dp(activity, 10);
            more.setPadding(mp, mp, mp, mp);
            Ui.pressable(more, 0, 22, activity);
            more.setFocusable(false);
            more.setContentDescription(activity.getString(R.string.more));
            // The ⋮ tap and a long press on the card open the same menu for this place.
            more.setOnClickListener(v -> placeMenu(p));
            card.addView(more, new LinearLayout.LayoutParams(Ui.dp(activity, 44), Ui.dp(activity, 44)));
            return card;
        }
    }
}
