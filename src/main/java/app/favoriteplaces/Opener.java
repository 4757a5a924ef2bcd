package app.favoriteplaces;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Decides how a place is opened (in-app, a chosen app, the app chooser or a
 * browser) and opens it.
 */
final class Opener {

  private Opener() {}

  static final String DRIVE_PKG = "com.google.android.apps.docs";

  /** Known Firefox package names. */
  static final String[] FIREFOX = {
    "org.mozilla.firefox", "org.mozilla.firefox_beta", "org.mozilla.fenix",
    "org.mozilla.fennec_fdroid"
  };

  /** How a place is to be opened. */
  static final class Plan {
    String pkg;      // explicit app, or null = plain browse
    boolean ask;     // force the app chooser
    boolean inApp;   // open in the in-app browser
    String missing;  // app that was NOT installed (toast explanation), or null
  }

  /** Decide how a place opens. installed = package-manager check. */
  static Plan plan(Place p, String browserPref, java.util.function.Predicate<String> installed) {
    return plan(p, browserPref, installed, true);
  }

  /** Same, but in-app opening is only used when inAppOk is true. */
  static Plan plan(
      Place p, String browserPref, java.util.function.Predicate<String> installed,
      boolean inAppOk) {
    String with = p.openWith;
    // Auto is resolved first, so the in-app fallback below also applies to kinds that auto maps to
    // in-app.
    if (Place.W_AUTO.equals(with)) {
      if (Place.DRIVE.equals(p.kind)) with = Place.W_DRIVE;
      else if (Place.SITE.equals(p.kind) || Place.APPS.equals(p.kind)) with = Place.W_INAPP;
      else with = "browser";
    }
    if (Place.W_INAPP.equals(with) && !inAppOk) with = "browser";
    Plan plan = new Plan();
    // "browser" is not a valid stored value; it only comes from the two steps above. W_DEFAULT
    // falls to the default branch with no package.
    switch (with) {
      case Place.W_INAPP: plan.inApp = true; break;
      case Place.W_ASK: plan.ask = true; break;
      case Place.W_FIREFOX:
        plan.pkg = firstInstalled(installed);
        if (plan.pkg == null) plan.missing = "Firefox";
        break;
      case Place.W_DRIVE:
        // Without the Drive app this falls back to the browser choice.
        if (installed.test(DRIVE_PKG)) plan.pkg = DRIVE_PKG;
        else byBrowserChoice(plan, browserPref, installed);
        break;
      case "browser":
        byBrowserChoice(plan, browserPref, installed);
        break;
      default:
        // plain browse with the system default
        break;
    }
    return plan;
  }

  private static void byBrowserChoice(
      Plan plan, String browserPref, java.util.function.Predicate<String> installed) {
    // Any preference other than "ask" or "default", null included, means Firefox.
    if ("ask".equals(browserPref)) {
      plan.ask = true;
    } else if ("default".equals(browserPref)) {
      plan.pkg = null; // plain browse → system default, no fallback involved
    } else {
      plan.pkg = firstInstalled(installed);
      if (plan.pkg == null) plan.missing = "Firefox";
    }
  }

  static String firstInstalled(java.util.function.Predicate<String> installed) {
    // Array order sets preference: the first installed package wins.
    for (String pkg : FIREFOX) if (installed.test(pkg)) return pkg;
    return null;
  }

  static boolean installed(Context c, String pkg) {
    try {
      c.getPackageManager().getPackageInfo(pkg, 0);
      return true;
    } catch (Exception notThere) {
      return false;
    }
  }

  /**
   * Execute the plan. Returns false on failure (toast shown); on success the
   * open is recorded and the shortcuts are updated.
   */
  static boolean open(Activity a, Place p) {
    return open(a, p, true);
  }

  /** inAppOk=false falls back from in-app opening to the browser choice. */
  static boolean open(Activity a, Place p, boolean inAppOk) {
    Plan plan = plan(p, Store.browser(a), pkg -> installed(a, pkg), inAppOk);
    if (plan.inApp) {
      // MainActivity shows the page itself; any other activity starts MainActivity, which receives
      // the id.
      if (a instanceof MainActivity) {
        ((MainActivity) a).showWeb(p); // already in the main screen: show in place
      } else {
        a.startActivity(new Intent(a, MainActivity.class)
            .setAction("app.favoriteplaces.OPEN")
            .putExtra("id", p.id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP));
      }
      Store.opened(a, p.id);
      Shortcuts.update(a);
      return true;
    }
    // BROWSABLE limits the choice to apps that accept links from a browser.
    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(p.url))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    try {
      if (plan.ask) {
        a.startActivity(Intent.createChooser(view, p.name));
      } else {
        Intent i = new Intent(view);
        if (plan.pkg != null) i.setPackage(plan.pkg);
        try {
          a.startActivity(i);
        } catch (android.content.ActivityNotFoundException gone) {
          // The chosen package can't handle it: fall back to the system default.
          if (plan.pkg == null) throw gone;
          a.startActivity(view);
        }
      }
    } catch (android.content.ActivityNotFoundException | SecurityException e) {
      Toast.makeText(a, a.getString(R.string.open_failed, p.name), Toast.LENGTH_LONG).show();
      return false;
    }
    // Shown only after a successful start, to say Firefox was missing and another app was used.
    if (plan.missing != null) {
      Toast.makeText(a, a.getString(R.string.open_fallback, plan.missing), Toast.LENGTH_SHORT)
          .show();
    }
    // An open is recorded only once an activity actually started.
    Store.opened(a, p.id);
    Shortcuts.update(a);
    return true;
  }

}
