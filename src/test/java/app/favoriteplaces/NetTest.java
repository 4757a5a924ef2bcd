/*
 * Tests Net.get and Net.download against a JDK HttpServer on a loopback port, started before and
 * stopped after every test. The routes give a chain of relative redirects, a 404, a fixed
 * 70000-byte body and a reply that announces more bytes than it sends. The checks cover the
 * redirect limit, error status, the read cap, progress reports and that a failed download leaves
 * neither the file nor its .part.
 */
package app.favoriteplaces;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private String base;
    private final byte[] body = new byte[70000];

    @Before
    public void serve() throws IOException {
        // A fixed seed makes the body the same bytes on every run.
        new java.util.Random(1).nextBytes(body);
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // /r/N redirects (relatively) to /r/N-1; /r/0 answers "ok".
        server.createContext("/r/", x -> {
            // The number after "/r/" is read, and a relative Location such as "2" from /r/3
            // resolves to /r/2.
            int n = Integer.parseInt(x.getRequestURI().getPath().substring(3));
            if (n > 0) {
                x.getResponseHeaders().set("Location", String.valueOf(n - 1));
                reply(x, 302, new byte[0]);
            } else {
                reply(x, 200, "ok".getBytes());
            }
        });
        server.createContext("/missing", x -> reply(x, 404, "no".getBytes()));
        server.createContext("/body", x -> reply(x, 200, body));
        // Announces 1000 bytes but sends 10 (chunked, so the exchange still ends cleanly).
        server.createContext("/short", x -> {
            x.getResponseHeaders().set("Content-Length", "1000");
            x.sendResponseHeaders(200, 0);
            try (OutputStream o = x.getResponseBody()) {
                o.write(new byte[10]);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void reply(HttpExchange x, int code, byte[] data) throws IOException {
        // A length of -1 tells HttpServer there is no body; otherwise the exact length is
        // announced.
        x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(data);
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void getFollowsUpToSevenRedirectsAndFailsOnErrors() throws Exception {
        // /r/7 needs seven redirects to reach /r/0 and succeeds. /r/8 needs eight and fails with
        // an IOException, as does a 404.
        assertEquals("ok", new String(Net.get(base + "/r/7", 5000, 100).data));
        for (String path : new String[]{"/r/8", "/missing"}) {
            try {
                Net.get(base + path, 5000, 100);
                fail(path);
            } catch (IOException expected) {
                // expected
            }
        }
    }

    @Test
    public void getStopsReadingAtMaxBytes() throws Exception {
        // Reading stops once the cap is passed but can run over by up to one buffer, so 1000 up to
        // 9191 bytes is accepted; a 1 MiB cap gets all 70000.
        int n = Net.get(base + "/body", 5000, 1000).data.length;
        assertTrue(String.valueOf(n), n >= 1000 && n < 1000 + 8192);
        assertEquals(body.length, Net.get(base + "/body", 5000, 1 << 20).data.length);
    }

    @Test
    public void downloadWritesFileAndReportsProgress() throws Exception {
        File dest = new File(tmp.getRoot(), "sub/app.apk");
        List<long[]> calls = new ArrayList<>();
        // After one redirect, the last progress call is (2, 2): done and total are both the two
        // bytes of "ok". The missing "sub" folder is created.
        Net.download(base + "/r/1", dest, 5000, (done, total) -> calls.add(new long[]{done, total}));
        assertArrayEquals(new long[]{2, 2}, calls.get(calls.size() - 1));
        assertEquals("ok", new String(Files.readAllBytes(dest.toPath())));
        Net.download(base + "/body", dest, 5000, null);
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        // The second download, with no listener, overwrites the first, and no .part file remains
        // afterwards.
        assertFalse(new File(dest.getPath() + ".part").exists());
    }

    @Test
    public void shortDownloadLeavesNothing() {
        File dest = new File(tmp.getRoot(), "app.apk");
        try {
            // 1000 bytes are announced but only 10 arrive, so the download throws and cleans up
            // both files.
            Net.download(base + "/short", dest, 5000, null);
            fail();
        } catch (IOException expected) {
            // expected
        }
        assertFalse(dest.exists());
        assertFalse(new File(dest.getPath() + ".part").exists());
    }
}
