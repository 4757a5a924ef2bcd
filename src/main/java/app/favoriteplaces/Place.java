package app.favoriteplaces;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** One saved place. Plain data, JSON-mappable, no Android dependencies. */
final class Place {

  /** Kinds of place. */
  static final String SITE = "site";
  static final String DRIVE = "drive";
  static final String WEB = "web";
  static final String APPS = "apps";

  /** 'auto' = pick by kind: Drive→Drive app, sites and apps→in-app browser,
   *  others→your browser choice. */
  static final String W_AUTO = "auto";
  static final String W_FIREFOX = "firefox";
  static final String W_DEFAULT = "default";
  static final String W_DRIVE = "drive";
  /** In-app browser (tab in the app) — default for sites and apps. */
  static final String W_INAPP = "inapp";
  /** Always ask which app opens it this time. */
  static final String W_ASK = "ask";

  /**
   * Every new Place gets a fresh id; fromJson keeps the stored id when it is non-empty.
   */
  String id = newId();
  String name = "";
  String url = "";
  String note = "";
  String kind = WEB;
  String openWith = W_AUTO;
  long added = System.currentTimeMillis();
  int opens;
  long lastOpened;

  /** Short random id; it is embedded in shortcut intents. */
  static String newId() {
    // First 12 hex characters of a random UUID.
    return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
  }

  static boolean validKind(String k) {
    return SITE.equals(k) || DRIVE.equals(k) || WEB.equals(k) || APPS.equals(k);
  }

  static boolean validWith(String w) {
    return W_AUTO.equals(w) || W_FIREFOX.equals(w) || W_DEFAULT.equals(w)
        || W_DRIVE.equals(w) || W_ASK.equals(w) || W_INAPP.equals(w);
  }

  JSONObject toJson() throws JSONException {
    JSONObject o = new JSONObject();
    o.put("id", id);
    o.put("name", name);
    o.put("url", url);
    o.put("note", note);
    o.put("kind", kind);
    // Keys "with" and "last" differ from the field names; fromJson reads the same keys.
    o.put("with", openWith);
    o.put("opens", opens);
    o.put("last", lastOpened);
    o.put("added", added);
    return o;
  }

  /** Lenient reader (tolerates missing keys); null if the URL is unusable. */
  static Place fromJson(JSONObject o) {
    if (o == null) return null;
    // The URL is normalized first; the default name and kind below are derived from the normalized
    // value.
    String url = Links.normalize(o.optString("url", ""));
    if (url.isEmpty()) return null;
    Place p = new Place();
    String id = o.optString("id", "");
    if (!id.isEmpty()) p.id = id;
    p.url = url;
    p.name = o.optString("name", "").trim();
    if (p.name.isEmpty()) p.name = Links.defaultName(url);
    p.note = o.optString("note", "").trim();
    String kind = o.optString("kind", "");
    // An unknown or missing kind is derived from the URL.
    p.kind = validKind(kind) ? kind : Links.kindOf(url);
    String with = o.optString("with", "");
    p.openWith = validWith(with) ? with : W_AUTO;
    // Negative counts are clamped to 0.
    p.opens = Math.max(0, o.optInt("opens", 0));
    p.lastOpened = o.optLong("last", 0);
    // A missing timestamp becomes the time of reading.
    p.added = o.optLong("added", System.currentTimeMillis());
    return p;
  }
}
