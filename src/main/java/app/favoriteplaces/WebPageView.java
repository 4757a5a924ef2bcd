package app.favoriteplaces;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The in-app browser: a header over a WebView that keeps the page's links inside it. An app
 * download that a feed entry matches installs through {@link Installer}, with its course shown here.
 */
final class WebPageView extends LinearLayout implements Installer.Listener {

    private final MainActivity activity;
    private final TextView title;
    private final TextView status;
    private final LinearLayout listButton;
    private final FrameLayout holder;

    private WebView web;
    private Place place;
    // the package of the app download started from this page, and its last state
    private String watching;
    private String lastState = "";

    WebPageView(MainActivity a) {
        super(a);
        activity = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(a, 4), Ui.dp(a, 6), Ui.dp(a, 8), 0);
        head.addView(Ui.iconButton(a, R.drawable.ic_back_arrow, "", 24, 0, Ui.TEXT, v -> a.onBackPressed()),
                Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        title = Ui.text(a, "", 20, Ui.TEXT, true);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(title, Ui.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        listButton = Ui.iconButton(a, R.drawable.ic_apps, a.getString(R.string.web_list), 24, 0, Ui.TEXT,
                v -> a.showApps(place));
        head.addView(listButton, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        head.addView(Ui.iconButton(a, R.drawable.ic_link, a.getString(R.string.web_browser), 24, 0, Ui.TEXT,
                v -> Opener.open(a, place, false)), Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        addView(head, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        status = Ui.text(a, "", 13, Ui.ACCENT, true);
        status.setPadding(Ui.dp(a, 16), Ui.dp(a, 2), Ui.dp(a, 16), Ui.dp(a, 4));
        status.setVisibility(GONE);
        addView(status, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        holder = new FrameLayout(a);
        addView(holder, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Installer.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Installer.removeListener(this);
        super.onDetachedFromWindow();
    }

    /** Shows the place's page, creating the WebView if it was released. */
    void show(Place p) {
        place = p;
        title.setText(p.name);
        listButton.setVisibility(Place.APPS.equals(p.kind) ? VISIBLE : GONE);
        watching = null;
        status.setVisibility(GONE);
        if (web == null) {
            web = new WebView(activity);
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setDomStorageEnabled(true);
            web.setWebViewClient(new WebViewClient()); // links open inside
            web.setDownloadListener((url, agent, disposition, mime, length) -> download(url));
            holder.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        web.loadUrl(p.url);
    }

    /** True when the page's own history took the step back. */
    boolean goBack() {
        if (web != null && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return false;
    }

    /** Stops and destroys the WebView; the next {@link #show} starts fresh. */
    void release() {
        if (web == null) return;
        web.stopLoading();
        holder.removeView(web);
        web.destroy();
        web = null;
    }

    private void download(String url) {
        AppsFeed.App app = AppsFeed.findByUrl(activity, url);
        if (app == null) {
            // Not an app of a list: the browser takes it.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (RuntimeException e) {
                Toast.makeText(activity, activity.getString(R.string.open_failed, url), Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (!Installer.allowed(activity)) {
            Dialogs.askAllowInstall(activity);
            return;
        }
        watching = app.pkg;
        lastState = "";
        Installer.start(activity, app, Store.appSource(activity), place.id);
    }

    @Override
    public void onState(String pkg, String state, String detail) {
        if (!pkg.equals(watching)) return;
        String text;
        if ("downloading".equals(state)) text = activity.getString(R.string.web_downloading, detail);
        else if ("".equals(state)) text = activity.getString(R.string.web_confirm);
        else if ("installing".equals(state)) text = activity.getString(R.string.web_installing);
        else if ("done".equals(state)) text = activity.getString(R.string.web_done);
        // a failure after the download is the install's
        else text = activity.getString("downloading".equals(lastState)
                ? R.string.web_failed : R.string.web_failed_install, detail);
        lastState = state;
        status.setText(text);
        status.setVisibility(VISIBLE);
    }
}
