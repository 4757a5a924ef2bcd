package app.favoriteplaces;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All string work on URLs: normalizing, classifying, and the few parsers that
 * want to treat "www.x" and "https://www.x/" as the same place.
 */
final class Links {

    static final String DRIVE_FOLDER = "https://drive.google.com/drive/folders/";

    /**
     * Only http and https are picked out of free text, and the match stops at whitespace, angle
     * brackets and quotes, which usually wrap a shared link.
     */
    private static final Pattern URL = Pattern.compile("https?://[^\\s<>\"']+", Pattern.CASE_INSENSITIVE);
    /**
     * A bare Drive id is 25 to 80 characters of letters, digits, '_' and '-'.
     */
    private static final Pattern DRIVE_ID = Pattern.compile("^[A-Za-z0-9_-]{25,80}$");
    /**
     * The lookahead keeps "localhost:8080" from reading as a scheme; a digit after the colon means
     * a port.
     */
    private static final Pattern OTHER_SCHEME = Pattern.compile("^[a-z][a-z0-9+-]*:(?!\\d).*", Pattern.CASE_INSENSITIVE);
    private static final Pattern ID_PARAM = Pattern.compile("[?&]id=([A-Za-z0-9_-]{15,})");
    /**
     * Matches "/file/d/ID", "/file/ID" and "/folders/ID", with an id of at least 15 characters.
     */
    private static final Pattern FILE_PATH = Pattern.compile("/(?:file|folders)/(?:d/)?([A-Za-z0-9_-]{15,})");

    private Links() {
    }

    /**
     * Bring a typed or shared address into a usable URL, or "" when it is
     * not an address at all. Accepts a bare host ("example.com"), a
     * scheme-less one ("//example.com"), and a bare Drive id; keeps http://
     * when that is what was typed.
     */
    static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        String s = raw.trim();
        // Shares often wrap the URL: <...>, "...", '...'
        while (s.startsWith("<") || s.startsWith("\"") || s.startsWith("'")) {
            s = s.substring(1).trim();
        }
        while (s.endsWith(">") || s.endsWith("\"") || s.endsWith("'")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        if (s.isEmpty()) {
            return "";
        }
        // Any inner whitespace means this is text, not a single address.
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return "";
            }
        }
        // A bare id needs both letters and digits, so words like "PRODUCTION"
        // or "Developer" are not mistaken for one.
        if (DRIVE_ID.matcher(s).matches() && hasDigit(s) && hasLetter(s)) {
            return DRIVE_FOLDER + s;
        }

        String lower = s.toLowerCase(Locale.ROOT);
        String scheme = null;
        String rest;
        if (lower.startsWith("https://")) {
            scheme = "https";
            rest = s.substring(8);
        } else if (lower.startsWith("http://")) {
            scheme = "http";
            rest = s.substring(7);
        } else if (s.startsWith("//")) {
            scheme = "https";
            rest = s.substring(2);
        } else if (OTHER_SCHEME.matcher(s).matches()) {
            return ""; // ftp:, file:, mailto:, market:, javascript:, data:, ...
        } else {
            rest = s;
        }

        int end = rest.length();
        for (int i = 0; i < rest.length(); i++) {
            char ch = rest.charAt(i);
            if (ch == '/' || ch == '?' || ch == '#') {
                end = i;
                break;
            }
        }
        String authority = rest.substring(0, end).toLowerCase(Locale.ROOT);
        String tail = rest.substring(end);

        String host = hostOfAuthority(authority);
        // A host needs a dot or must be "localhost", so single words are rejected.
        if (host.isEmpty() || !(host.contains(".") || host.equals("localhost"))) {
            return ""; // "park", "TODO"
        }
        if (host.startsWith(".") || host.endsWith(".")) {
            return "";
        }

        if (scheme == null) {
            // Our own hosts get http and every other scheme-less host gets https. A scheme that
            // was typed is kept as is.
            scheme = isMySite(host) ? "http" : "https";
        }
        return scheme + "://" + authority + tail;
    }

    private static boolean hasDigit(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasLetter(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLetter(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static String hostOfAuthority(String authority) {
        String h = authority;
        int at = h.lastIndexOf('@');
        if (at >= 0) {
            h = h.substring(at + 1);
        }
        int colon = h.lastIndexOf(':');
        if (colon >= 0) {
            h = h.substring(0, colon);
        }
        return h;
    }

    /** Lowercased host of an already-normalized url, "" when there is none. */
    static String hostOf(String url) {
        if (url == null) {
            return "";
        }
        int i = url.indexOf("://");
        if (i < 0) {
            return "";
        }
        String rest = url.substring(i + 3);
        int end = rest.length();
        for (int k = 0; k < rest.length(); k++) {
            char ch = rest.charAt(k);
            if (ch == '/' || ch == '?' || ch == '#') {
                end = k;
                break;
            }
        }
        return hostOfAuthority(rest.substring(0, end).toLowerCase(Locale.ROOT));
    }

    static boolean isMySite(String host) {
        for (String h : Cfg.ownHosts()) {
            // The "." prefix lets subdomains match, but "notexample.com" does not match
            // "example.com".
            if (host.equals(h) || host.endsWith("." + h)) {
                return true;
            }
        }
        return false;
    }

    static boolean isDriveHost(String host) {
        return host.equals("drive.google.com")
                || host.equals("docs.google.com")
                || host.equals("drive.usercontent.google.com")
                || host.equals("sheets.google.com")
                || host.equals("slides.google.com")
                || host.equals("forms.google.com");
    }

    /**
     * What kind of address this is: "site" (own site), "apps" (app list),
     * "drive", or "web".
     */
    static String kindOf(String url) {
        String host = hostOf(url);
        // Drive is checked first, so an apps.json stored on Drive counts as "drive". An apps.json
        // on any other host counts as "apps", but the "/apps" folder counts only on our own site.
        if (isDriveHost(host)) {
            return "drive";
        }
        String path = pathOf(url).toLowerCase(Locale.ROOT);
        if (path.endsWith("/apps.json")
                || (isMySite(host) && (path.equals("/apps") || path.startsWith("/apps/")))) {
            return "apps";
        }
        if (isMySite(host)) {
            return "site";
        }
        return "web";
    }

    /** Path of an already-normalized url ("" when it has none). */
    static String pathOf(String url) {
        if (url == null) {
            return "";
        }
        int i = url.indexOf("://");
        if (i < 0) {
            return "";
        }
        String rest = url.substring(i + 3);
        // A slash in the query or fragment is no path.
        int slash = rest.replaceAll("[?#].*$", "").indexOf('/');
        if (slash < 0) {
            return "";
        }
        String p = rest.substring(slash);
        int cut = p.length();
        for (int k = 0; k < p.length(); k++) {
            if (p.charAt(k) == '?' || p.charAt(k) == '#') {
                cut = k;
                break;
            }
        }
        return p.substring(0, cut);
    }

    /**
     * apps.json next to the given page: a .json path is kept as is, a file
     * path ("/apps/icon.png") gets its folder's apps.json, and any other
     * path ("/apps") is taken as a folder and gets "apps.json" appended.
     */
    static String appsJsonUrl(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }
        int i = url.indexOf("://");
        if (i < 0) {
            return "";
        }
        String path = pathOf(url);
        String noQuery = url.replaceAll("[?#].*$", "");
        String origin = noQuery.substring(0, noQuery.length() - path.length());
        if (path.isEmpty()) {
            return origin + "/apps.json";
        }
        if (path.toLowerCase(Locale.ROOT).endsWith(".json")) {
            return origin + path;
        }
        String dir = path.endsWith("/") ? path : path.substring(0, path.lastIndexOf('/') + 1);
        // A last segment without a dot is read as a folder name, not a file.
        if (!path.endsWith("/") && !path.substring(path.lastIndexOf('/') + 1).contains(".")) {
            dir = path + "/";
        }
        return origin + dir + "apps.json";
    }

    /** Compare-friendly form of an address: no scheme, no leading www., no
     *  trailing slash. */
    static String key(String url) {
        if (url == null) {
            return "";
        }
        String s = url.trim();
        String lower = s.toLowerCase(Locale.ROOT);
        if (lower.startsWith("https://")) {
            s = s.substring(8);
        } else if (lower.startsWith("http://")) {
            s = s.substring(7);
        }
        int end = s.length();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '/' || ch == '?' || ch == '#') {
                end = i;
                break;
            }
        }
        String authority = s.substring(0, end).toLowerCase(Locale.ROOT);
        if (authority.startsWith("www.")) {
            authority = authority.substring(4);
        }
        s = authority + s.substring(end);
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** Shown to the user: the same form as key(). */
    static String pretty(String url) {
        return key(url);
    }

    /** Drive file or folder id from any Drive link form, "" otherwise. */
    static String driveId(String url) {
        if (url == null || !isDriveHost(hostOf(url))) {
            return "";
        }
        Matcher m = ID_PARAM.matcher(url);
        if (m.find()) {
            return m.group(1);
        }
        m = FILE_PATH.matcher(url);
        return m.find() ? m.group(1) : "";
    }

    /** Whether the url is a Drive folder link. */
    static boolean isDriveFolder(String url) {
        // "/folders/" may appear anywhere in the url, not only in the path.
        return url != null && url.contains("/folders/") && isDriveHost(hostOf(url));
    }

    /** Name to suggest for a new link: bare domain without the www. */
    static String defaultName(String url) {
        String h = hostOf(url);
        if (h.startsWith("www.")) {
            h = h.substring(4);
        }
        // Falls back to the url itself when it has no host.
        return h.isEmpty() ? url : h;
    }

    /** First real address hidden inside free-form shared text ("" if none). */
    static String findUrl(String text) {
        if (text == null) {
            return "";
        }
        Matcher m = URL.matcher(text);
        if (m.find()) {
            String u = m.group();
            // Trailing punctuation belongs to the sentence, not the address.
            while (!u.isEmpty() && ".,;:!)]}'\"".indexOf(u.charAt(u.length() - 1)) >= 0) {
                u = u.substring(0, u.length() - 1);
            }
            return normalize(u);
        }
        // Without an http(s) address, the whole text is tried as a bare host or Drive id, which
        // fails if it holds any space.
        return normalize(text);
    }

    /** Best name in a shared blob: the subject if it is not the address, else
     *  the first line of text that is left once every address is removed. */
    static String sharedName(String text, String subject, String url) {
        if (subject != null) {
            String s = subject.trim();
            // A subject that is just the link, or that starts with http(s), is not used as a name.
            if (!s.isEmpty() && !s.equals(url) && !s.startsWith("http://") && !s.startsWith("https://")) {
                return s;
            }
        }
        if (text == null) {
            return "";
        }
        String rest = URL.matcher(text).replaceAll(" ").trim();
        for (String line : rest.split("\\r?\\n")) {
            String l = line.trim();
            while (l.startsWith("\"") || l.startsWith("'") || l.startsWith("-")) {
                l = l.substring(1).trim();
            }
            while (l.endsWith("\"") || l.endsWith("'") || l.endsWith(":") || l.endsWith("-")) {
                l = l.substring(0, l.length() - 1).trim();
            }
            // Lines shorter than two characters after trimming are skipped.
            if (l.length() >= 2) {
                return l;
            }
        }
        return "";
    }

    /** First alphanumeric character of a name, for the initial badge. */
    static String initial(String name) {
        if (name != null) {
            for (int i = 0; i < name.length(); i++) {
                char ch = name.charAt(i);
                if (Character.isLetterOrDigit(ch)) {
                    return String.valueOf(ch).toUpperCase(Locale.ROOT);
                }
            }
        }
        return "?";
    }
}
