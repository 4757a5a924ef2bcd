/*
 * Builds and shows a modal About dialog entirely in code: a vertical column of styled TextViews,
 * wrapped in a ScrollView and set as the view of an AlertDialog. Visible strings come from T
 * through t(), which picks a row from the device language on every call. Link rows open a URL with
 * ACTION_VIEW and toast when no app handles it, while action rows run a Runnable that launches a
 * payment app, the license screen or the update check. The dialog is created before the Close
 * button so the button's listener can dismiss it, and its window background is made transparent
 * before showing.
 */
package app.favoriteplaces;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * Simple in-app "About" dialog: creator, documentation link, support (coffee + wallets).
 * Localized (en/sv/ru) based on the device language, with English fallback.
 */
public final class About {

    /**
     * Private constructor: the class is only a holder for static helpers and is never
     * instantiated.
     */
    private About() {}

    /**
     * Opened by link() through Uri.parse and ACTION_VIEW; if no installed app handles a URL, the
     * user gets the t(4) toast instead of a crash.
     */
    private static final String DOC_URL = "https://docs.google.com/document/d/DOCUMENT_ID/edit?usp=sharing";
    private static final String REVOLUT_URL = "https://revolut.me/example";
    private static final String PAYPAL_URL = "https://paypal.me/example";
    private static final String WISE_URL = "https://wise.com/pay/me/example";

    /**
     * Palette parsed once at class load: BG fills the root column, BOX the payment box, and SEP
     * both the separator lines and the Close button background.
     */
    private static final int BG = Color.parseColor("#1E1E2E");
    private static final int FG = Color.parseColor("#E0E0E0");
    private static final int DIM = Color.parseColor("#9090A8");
    private static final int ACCENT = Color.parseColor("#89B4FA");
    private static final int SEP = Color.parseColor("#3A3A4E");
    private static final int BOX = Color.parseColor("#252535");

    // en, sv, ru
    private static final String[][] T = {
            {"Created by  Alex Example",
             "View documentation",
             "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation",
             "Close", "No app can open the link.", "Swish is not installed on this phone.", "Vipps is not installed on this phone.", "Vipps opened. Paste the number as the recipient (long-press the number field > Paste).",
             "Terms of use (full text)",
             "Check for updates",
             "Could not open the app."},
            {"Skapad av  Alex Example",
             "Visa dokumentation",
             "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation",
             "St\u00e4ng", "Ingen app kan \u00f6ppna l\u00e4nken.", "Swish \u00e4r inte installerat p\u00e5 den h\u00e4r telefonen.", "Vipps \u00e4r inte installerat p\u00e5 den h\u00e4r telefonen.", "Vipps \u00f6ppnades. Klistra in numret som mottagare (h\u00e5ll l\u00e4nge i nummerf\u00e4ltet > Klistra in).",
             "Anv\u00e4ndarvillkor (hela texten)",
             "S\u00f6k efter uppdateringar",
             "Kunde inte \u00f6ppna appen."},
            {"\u0410\u0432\u0442\u043e\u0440:  Alex Example",
             "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u0430\u0446\u0438\u044e",
             "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation",
             "\u0417\u0430\u043a\u0440\u044b\u0442\u044c",
             "\u041d\u0435\u0442 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0434\u043b\u044f \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u044f \u0441\u0441\u044b\u043b\u043a\u0438.", "Swish \u043d\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d \u043d\u0430 \u044d\u0442\u043e\u043c \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435.", "Vipps \u043d\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d \u043d\u0430 \u044d\u0442\u043e\u043c \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435.", "Vipps \u043e\u0442\u043a\u0440\u044b\u0442. \u0412\u0441\u0442\u0430\u0432\u044c\u0442\u0435 \u043d\u043e\u043c\u0435\u0440 \u043a\u0430\u043a \u043f\u043e\u043b\u0443\u0447\u0430\u0442\u0435\u043b\u044f (\u0434\u043e\u043b\u0433\u043e\u0435 \u043d\u0430\u0436\u0430\u0442\u0438\u0435 \u0432 \u043f\u043e\u043b\u0435 \u043d\u043e\u043c\u0435\u0440\u0430 > \u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c).",
             "\u0423\u0441\u043b\u043e\u0432\u0438\u044f \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u044f (\u043f\u043e\u043b\u043d\u044b\u0439 \u0442\u0435\u043a\u0441\u0442)",
             "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f",
             "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435."}};

    /**
     * English row, index 2: the appreciation sentence with one %s slot for the app name.
     */
    private static final String GIFT_EN = T[0][2];
    /**
     * Not localised and package-private; show() fills its single %s with the contact_email string
     * resource, formatting with Locale.US.
     */
    static final String TERMS_EN = "This software is provided free of charge for personal, non-commercial use only. Commercial use — including use within a business, resale, or bundling with a paid product — requires a separate license. Contact %s to purchase a commercial license.";

    /**
     * Row 1 for "sv", row 2 for "ru", row 0 (English) for any other language, e.g. "de" gives row
     * 0. Each row lists its texts in the same order, so idx must be 0 to 10.
     */
    private static String t(int idx) {
        String l = Locale.getDefault().getLanguage();
        return T["sv".equals(l) ? 1 : ("ru".equals(l) ? 2 : 0)][idx];
    }

    /**
     * Converts dp to whole pixels by screen density, e.g. 16 dp at density 2.75 gives round(44.0)
     * = 44 px.
     */
    private static int dp(Activity a, float v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }

    /**
     * Centred TextView with size in sp; the two flags map to BOLD_ITALIC, BOLD, ITALIC or NORMAL,
     * applied on top of the view's current typeface.
     */
    private static TextView label(Activity a, CharSequence text, float sizeSp, int color, boolean bold, boolean italic) {
        TextView tv = new TextView(a);
        tv.setText(text);
        tv.setTextSize(sizeSp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        int style = (bold && italic) ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL;
        tv.setTypeface(tv.getTypeface(), style);
        return tv;
    }

    /**
     * Underlined accent text with a 44 dp minimum height as a touch target. Only
     * ActivityNotFoundException is caught here, so other failures from startActivity are not
     * turned into a toast.
     */
    private static TextView link(final Activity a, String text, final String url) {
        TextView tv = label(a, text, 15, ACCENT, false, false);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv.setMinHeight(dp(a, 44));
        tv.setPadding(dp(a, 12), dp(a, 4), dp(a, 12), dp(a, 4));
        tv.setClickable(true);
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(a, t(4), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return tv;
    }

    /**
     * Same look as link(), but a click runs the given Runnable; nothing is caught, so each
     * Runnable handles its own failures.
     */
    private static TextView action(final Activity a, String text, final Runnable onClick) {
        TextView tv = label(a, text, 15, ACCENT, false, false);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tv.setMinHeight(dp(a, 44));
        tv.setPadding(dp(a, 12), dp(a, 4), dp(a, 12), dp(a, 4));
        tv.setClickable(true);
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onClick.run(); }
        });
        return tv;
    }

    /**
     * Full-width line inset 20 dp on both sides with topDp above it; Math.max keeps it at least
     * one pixel tall if dp(a, 1) rounds to 0.
     */
    private static View separator(Activity a, int topDp) {
        View v = new View(a);
        v.setBackgroundColor(SEP);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(a, 1)));
        lp.setMargins(dp(a, 20), dp(a, topDp), dp(a, 20), 0);
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * Full-width, wrap-height params with 16 dp side margins and the given top and bottom margins
     * in dp.
     */
    private static LinearLayout.LayoutParams margin(Activity a, int top, int bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(a, 16), dp(a, top), dp(a, 16), dp(a, bottom));
        return lp;
    }

    /** Show the About dialog. */
    public static void show(final Activity a, String emoji, String appName, String version, String tagline) {
        // Root column: its rounded BG drawable is the dialog's visible background once the window
        // itself is made transparent.
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(BG);
        bg.setCornerRadius(dp(a, 16));
        col.setBackground(bg);
        col.setPadding(0, dp(a, 14), 0, dp(a, 14));

        col.addView(label(a, emoji, 40, ACCENT, false, false), margin(a, 4, 0));
        col.addView(label(a, appName, 24, ACCENT, true, false), margin(a, 0, 0));
        // An empty version leaves only the tagline; otherwise it goes on a second line, e.g.
        // "Maps" and "1.2" give "Maps\n1.2".
        String sub = version.isEmpty() ? tagline : tagline + "\n" + version;
        col.addView(label(a, sub, 13, DIM, false, true), margin(a, 2, 12));

        col.addView(separator(a, 0));
        col.addView(label(a, t(0), 15, FG, true, false), margin(a, 14, 0));
        col.addView(link(a, "\uD83D\uDCC4  " + t(1), DOC_URL), margin(a, 6, 2));

        col.addView(separator(a, 10));
        // Every language row holds the same English sentence, so only appName varies; Locale.US
        // keeps the format independent of the device locale.
        col.addView(label(a, "\u2615  " + String.format(Locale.US, t(2), appName), 13, DIM, false, true), margin(a, 12, 6));

        // Nested payment box with its own rounded BOX background; Swish and Vipps rows appear only
        // when Pay reports them available, while the three URL links are always added.
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable boxBg = new GradientDrawable();
        boxBg.setColor(BOX);
        boxBg.setCornerRadius(dp(a, 10));
        box.setBackground(boxBg);
        box.setPadding(dp(a, 12), dp(a, 6), dp(a, 12), dp(a, 6));
        if (Pay.swishAvailable()) box.addView(action(a, "Swish", new Runnable() {
            public void run() {
                // A result of 0 shows nothing, 1 shows the "not installed" text t(5), and any
                // other value shows t(10).
                int r = Pay.openSwish(a, appName);
                if (r != 0) Toast.makeText(a, t(r == 1 ? 5 : 10), Toast.LENGTH_LONG).show();
            }
        }));
        if (Pay.vippsAvailable()) box.addView(action(a, "Vipps", new Runnable() {
            public void run() {
                // Always toasts: 0 gives the paste-the-number hint t(7), 1 the "not installed"
                // text t(6), and any other value t(10).
                int r = Pay.openVipps(a);
                Toast.makeText(a, t(r == 0 ? 7 : (r == 1 ? 6 : 10)), Toast.LENGTH_LONG).show();
            }
        }));
        box.addView(link(a, "Revolut", REVOLUT_URL));
        box.addView(link(a, "PayPal", PAYPAL_URL));
        box.addView(link(a, "Wise", WISE_URL));
        col.addView(box, margin(a, 0, 8));

        col.addView(separator(a, 6));
        // Terms paragraph in the smallest text size, directly above the full-terms and
        // update-check actions.
        col.addView(label(a, String.format(Locale.US, TERMS_EN, a.getString(R.string.contact_email)), 11, DIM, false, false), margin(a, 10, 0));
        col.addView(action(a, t(8), new Runnable() {
            public void run() { License.show(a); }
        }), margin(a, 2, 0));
        col.addView(action(a, t(9), new Runnable() {
            public void run() { UpdateCheck.status(a); }
        }), margin(a, 0, 8));

        // Wraps the column so tall content scrolls on small screens; the column is the
        // ScrollView's only child.
        final ScrollView scroller = new ScrollView(a);
        scroller.addView(col);

        // Created but not shown yet, so the Close listener below can capture this final reference.
        final AlertDialog dialog = new AlertDialog.Builder(a)
                .setView(scroller)
                .create();

        // The Close button is built after the dialog exists and is still appended as the column's
        // last row, below the update-check action.
        TextView close = label(a, t(3), 15, FG, true, false);
        close.setMinHeight(dp(a, 44));
        close.setMinWidth(dp(a, 120));
        GradientDrawable closeBg = new GradientDrawable();
        closeBg.setColor(SEP);
        closeBg.setCornerRadius(dp(a, 10));
        close.setBackground(closeBg);
        close.setPadding(dp(a, 24), dp(a, 10), dp(a, 24), dp(a, 10));
        close.setClickable(true);
        close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dialog.dismiss(); }
        });
        // WRAP_CONTENT with centre gravity keeps the button compact instead of full width like
        // rows laid out with margin().
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        closeLp.gravity = Gravity.CENTER_HORIZONTAL;
        closeLp.topMargin = dp(a, 4);
        col.addView(close, closeLp);

        // Transparent window so the dialog's rounded background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Shown only after the window background is set, so the rounded corners are visible from
        // the first frame.
        dialog.show();
    }
}
