package app.favoriteplaces;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/**
 * Hands a configured payment number over to the Swish or Vipps/MobilePay
 * app: Swish through a deep link (with an optional message), Vipps by
 * copying the number to the clipboard and launching the app.
 */
final class Pay {

  private Pay() {}

  // ---- number normalization (Swish / Vipps configuration) ----

  /** Swedish number as digits with country code 46, or "" if invalid. */
  static String swishNumber(String raw) {
    // Keeps digits only, then normalizes the prefix: "+46 70-123 45 67" and "070-123 45 67" both
    // give "46701234567"; anything not then "46" plus 8–10 digits gives "".
    if (raw == null) return "";
    StringBuilder d = new StringBuilder();
    for (int i = 0; i < raw.length(); i++) {
      if (Character.isDigit(raw.charAt(i))) d.append(raw.charAt(i));
    }
    String s = d.toString();
    if (s.startsWith("0046")) s = s.substring(2);
    else if (s.startsWith("0")) s = "46" + s.substring(1);
    return s.matches("46\\d{8,10}") ? s : "";
  }

  /** Vipps phone: the same number with a leading "+". */
  static String vippsNumber(String raw) {
    String n = swishNumber(raw);
    return n.isEmpty() ? "" : "+" + n;
  }

  // ---- pure builders ----

  /** Keeps letters, digits and simple punctuation, at most 50 characters. */
  static String cleanMessage(String m) {
    if (m == null) return "";
    StringBuilder b = new StringBuilder();
    // The limit counts kept characters; the trim afterwards can make the result shorter than 50.
    for (int i = 0; i < m.length() && b.length() < 50; i++) {
      char c = m.charAt(i);
      // isLetterOrDigit also keeps non-ASCII letters; quotes, backslashes and "&" are dropped.
      if (Character.isLetterOrDigit(c) || " .,-_!?:()".indexOf(c) >= 0) b.append(c);
    }
    return b.toString().trim();
  }

  /** https deep link into Swish, or "" for an invalid number. */
  static String swishUrl(String number, String message) {
    String n = swishNumber(number);
    if (n.isEmpty()) return "";
    String msg = cleanMessage(message);
    StringBuilder u = new StringBuilder("https://app.swish.nu/1/p/sw/?sw=").append(n);
    // Uri.encode escapes spaces and punctuation so the message stays one query value.
    if (!msg.isEmpty()) u.append("&msg=").append(Uri.encode(msg));
    return u.toString();
  }

  /** swish://payment?data=<json> — fallback. */
  static String swishDataUrl(String number, String message) {
    String n = swishNumber(number);
    if (n.isEmpty()) return "";
    String msg = cleanMessage(message);
    // Build the JSON by hand (the only string values are the two validated/
    // cleaned fields above, so no escaping regime is needed).
    StringBuilder j = new StringBuilder("{\"version\":1,\"payee\":{\"value\":\"").append(n)
        .append("\",\"editable\":false}");
    if (!msg.isEmpty()) {
      // cleanMessage already drops backslashes and quotes; stripped again so
      // the document stays valid.
      j.append(",\"message\":{\"value\":\"")
          .append(msg.replace("\\", "").replace("\"", "")).append("\",\"editable\":false}");
    }
    j.append("}");
    // The whole JSON is encoded as one query parameter value.
    return "swish://payment?data=" + Uri.encode(j.toString());
  }

  // ---- installation checks ----

  static boolean installed(Context c, String pkg) {
    try {
      c.getPackageManager().getPackageInfo(pkg, 0);
      return true;
    } catch (PackageManager.NameNotFoundException | RuntimeException notThere) {
      return false;
    }
  }

  // ---- public API ----

  static final String SWISH_PKG = "se.bankgirot.swish";

  /** Vipps and MobilePay packages, tried in this order. */
  static final String[] VIPPS_PKGS = {
      "no.dnb.vipps",           // Vipps (Norway)
      "dk.danskebank.mobilepay" // MobilePay (Denmark)
  };

  /**
   * Checks only the configured number, not whether the app is installed.
   */
  static boolean swishAvailable() { return !swishNumber(Cfg.swishRaw()).isEmpty(); }

  static boolean vippsAvailable() { return !vippsNumber(Cfg.vippsRaw()).isEmpty(); }

  /**
   * Opens the Swish handoff for this number. Returns 0 (started), 1 (not
   * installed), or 2 (bad number or no link could be started).
   * The https deep link is tried first, the swish:// JSON link second.
   */
  static int openSwish(Activity a, String message) {
    String url = swishUrl(Cfg.swishRaw(), message);
    // The number is checked before installation, so a bad number returns 2 even when Swish is
    // absent.
    if (url.isEmpty()) return 2;
    if (!installed(a, SWISH_PKG)) return 1;
    // The second link always builds, since it checks the same number as the first.
    for (String u : new String[] {url, swishDataUrl(Cfg.swishRaw(), message)}) {
      try {
        a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)).setPackage(SWISH_PKG));
        return 0;
      } catch (ActivityNotFoundException
          | SecurityException notHandled) {
        // try the next scheme
      }
    }
    return 2;
  }

  /**
   * The number is placed on the clipboard (marked sensitive) and the app is
   * opened for the person to paste it. Returns 0 (opened + copied), 1 (not
   * installed), or 2 (bad number or app not startable).
   */
  static int openVipps(Activity a) {
    String number = vippsNumber(Cfg.vippsRaw());
    if (number.isEmpty()) return 2;
    String pkg = null;
    // First installed package in VIPPS_PKGS order is used.
    for (String v : VIPPS_PKGS) if (installed(a, v)) { pkg = v; break; }
    if (pkg == null) return 1;
    Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
    // Checked before copying, so the clipboard is untouched when there is no launcher entry.
    if (launch == null) return 2;
    copySensitive(a, number);
    try {
      a.startActivity(launch);
      return 0;
    } catch (ActivityNotFoundException
        | SecurityException notStartable) {
      return 2;
    }
  }

  private static void copySensitive(Context c, String text) {
    ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
    if (cm == null) return;
    ClipData clip = ClipData.newPlainText("", text);
    // The sensitive flag exists from API 33; older versions copy the number without it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      PersistableBundle extra = new PersistableBundle();
      extra.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true);
      clip.getDescription().setExtras(extra);
    }
    cm.setPrimaryClip(clip);
  }
}
