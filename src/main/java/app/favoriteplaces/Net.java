package app.favoriteplaces;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Minimal HTTP helpers: a small capped GET and a file download. */
final class Net {

  private Net() {}

  /** Open a connection, following up to 8 redirects by hand (automatic following is off). */
  private static HttpURLConnection open(String url, int timeout) throws IOException {
    // At most 8 requests are made, so a chain of 7 redirects still resolves and an eighth redirect
    // fails.
    String current = url;
    for (int hop = 0; hop < 8; hop++) {
      HttpURLConnection c = (HttpURLConnection) new URL(current).openConnection();
      c.setInstanceFollowRedirects(false);
      c.setConnectTimeout(timeout);
      c.setReadTimeout(timeout);
      c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) FavoritePlaces");
      c.setRequestProperty("Accept", "*/*");
      int code = c.getResponseCode();
      // Every 3xx, including 304, is treated as a redirect, so one without a Location header
      // throws.
      if (code >= 300 && code < 400) {
        String loc = c.getHeaderField("Location");
        c.disconnect();
        if (loc == null) throw new IOException("redirect without address");
        current = new URL(new URL(current), loc).toString(); // handles relative
        continue;
      }
      if (code != 200) {
        c.disconnect();
        throw new IOException("HTTP " + code);
      }
      return c;
    }
    throw new IOException("too many redirects");
  }

  static final class Reply {
    byte[] data;
    String type; // content-type if known
  }

  /** Small GET, reading stops once maxBytes is reached. Throws on failure. */
  static Reply get(String url, int timeout, int maxBytes) throws IOException {
    HttpURLConnection c = open(url, timeout);
    try (InputStream in = c.getInputStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while (out.size() < maxBytes && (n = in.read(buf)) > 0) out.write(buf, 0, n);
      Reply r = new Reply();
      r.data = out.toByteArray();
      r.type = c.getContentType();
      return r;
    } finally {
      c.disconnect();
    }
  }

  interface Progress {
    /** total is -1 if the server didn't say. */
    void onBytes(long done, long total);
  }

  /**
   * Download to a file: write to <dest>.part then rename, so the destination
   * never holds a half file. Deletes the part on an I/O failure.
   */
  static void download(String url, File dest, int timeout, Progress progress)
      throws IOException {
    File dir = dest.getParentFile();
    if (dir != null) dir.mkdirs();
    File part = new File(dest.getPath() + ".part");
    HttpURLConnection c = open(url, timeout);
    // FileOutputStream truncates any .part left by an earlier attempt.
    try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(part)) {
      long total = c.getContentLengthLong(); // -1 if unknown
      long done = 0;
      byte[] buf = new byte[32768];
      int n;
      long lastUi = 0;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
        done += n;
        long now = System.currentTimeMillis();
        // Progress is throttled to at most one call per 200 ms; the call after the loop always
        // reports the final count.
        if (progress != null && now - lastUi > 200) {
          lastUi = now;
          progress.onBytes(done, total);
        }
      }
      if (progress != null) progress.onBytes(done, total);
      // Length is only checked when the server sent a positive size; with -1 any length is
      // accepted.
      if (total > 0 && done != total) {
        throw new IOException("incomplete (" + done + " of " + total + " bytes)");
      }
    } catch (IOException e) {
      part.delete();
      throw e;
    } finally {
      c.disconnect();
    }
    // Runs only after both streams are closed by the try block, so the rename sees the complete
    // file.
    dest.delete();
    if (!part.renameTo(dest)) throw new IOException("cannot save the file");
  }
}
