package app.favoriteplaces;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads a web page's title, for the name of a new place. */
final class Titles {

    private Titles() {
    }

    private static final Pattern TITLE =
            Pattern.compile("<title[^>]*>(.*?)</title", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CHARSET = Pattern.compile("charset=[\"']?([\\w.:-]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ENTITY = Pattern.compile("&(#[xX]?[0-9a-fA-F]+|[a-zA-Z]+);");

    /** (network thread) The page's title, trimmed and with entities decoded; "" when none or on any failure. */
    static String fetch(String url, int timeoutMs) {
        try {
            Net.Reply r = Net.get(url, timeoutMs, 256 * 1024);
            Charset cs = StandardCharsets.UTF_8;
            Matcher c = CHARSET.matcher(r.type == null ? "" : r.type);
            if (c.find() && Charset.isSupported(c.group(1))) cs = Charset.forName(c.group(1));
            Matcher m = TITLE.matcher(new String(r.data, cs));
            return m.find() ? decode(m.group(1)).replaceAll("\\s+", " ").trim() : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String decode(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String rep;
            try {
                if (e.startsWith("#x") || e.startsWith("#X")) rep = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                else if (e.startsWith("#")) rep = new String(Character.toChars(Integer.parseInt(e.substring(1))));
                else rep = named(e);
            } catch (IllegalArgumentException bad) {
                rep = null;
            }
            m.appendReplacement(out, Matcher.quoteReplacement(rep == null ? m.group() : rep));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String named(String e) {
        switch (e) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            case "nbsp": return " ";
            case "ndash": return "–";
            case "mdash": return "—";
            default: return null;
        }
    }
}
