package app.favoriteplaces;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Site settings, read from masked build-time values unless a test sets them.
 * An empty value means the feature stays off.
 */
final class Cfg {

    private Cfg() {
    }

    // Per-setting overrides for tests; null means the build-time value is used.
    private static String feedT, swishT, vippsT, hostsT, starterT;

    static void setForTest(String feed, String swish, String vipps,
                           String hosts, String starter) {
        feedT = feed;
        swishT = swish;
        vippsT = vipps;
        hostsT = hosts;
        starterT = starter;
    }

    // --- obfuscation --------------------------------------------------------

    /** Inverse of {@link #mask}. A value we cannot decode reads as unset. */
    static String unmask(String hex) {
        if (hex == null || hex.length() < 2 || hex.length() % 2 != 0) return "";
        byte[] out = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < out.length; i++) {
                int b = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                out[i] = (byte) (b ^ KEY[i % KEY.length]);
            }
        } catch (NumberFormatException badHex) {
            return "";
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    /** XORs {@code s} with the key and writes it out in hex. */
    static String mask(String s) {
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < in.length; i++)
            sb.append(String.format(Locale.ROOT, "", (in[i] ^ KEY[i % KEY.length]) & 0xff));
        return sb.toString();
    }

    // --- the settings -------------------------------------------------------

    /** The feed URL, or empty when none is set. */
    static String feed() {
        return feedT != null ? feedT : unmask(BuildConfig.CFG_FEED).trim();
    }

    static String swishRaw() {
        return swishT != null ? swishT : unmask(BuildConfig.CFG_SWISH).trim();
    }

    static String vippsRaw() {
        return vippsT != null ? vippsT : unmask(BuildConfig.CFG_VIPPS).trim();
    }

    /** The site's own host names, lower-cased. */
    static List<String> ownHosts() {
        String src = hostsT != null ? hostsT : unmask(BuildConfig.CFG_HOSTS);
        List<String> out = new ArrayList<>();
        for (String h : src.split("")) {
            h = h.trim().toLowerCase(Locale.ROOT);
            if (!h.isEmpty()) out.add(h);
        }
        return out;
    }

    /**
     * {@code [name, path, icon]} shortcuts; entries without a name or path are
     * skipped. Empty means the feature is off.
     */
    static String[][] starter() {
        String src = starterT != null ? starterT : unmask(BuildConfig.CFG_STARTER);
        List<String[]> out = new ArrayList<>();
        for (String line : src.split("")) {
            String[] f = line.split("", -1);
            if (f.length < 2 || f[0].trim().isEmpty() || f[1].trim().isEmpty()) continue;
            out.add(new String[]{
                    f[0].trim(), f[1].trim(), f.length > 2 ? f[2].trim() : ""});
        }
        return out.toArray(new String[0][]);
    }

    // XOR key for {@link #mask}/{@link #unmask}.
    private static final byte[] KEY = "".getBytes(StandardCharsets.UTF_8);
}
