package app.favoriteplaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as Android would and works its screens by what they show. */
abstract class AppHarness {

    ActivityController<MainActivity> controller;
    MainActivity a;
    HttpServer server;
    final List<String> hits = new CopyOnWriteArrayList<>();

    @Before
    public void resetStatics() {
        Store.resetForTest();
        Cfg.setForTest(null, null, null, null, null);
        // a static of Robolectric's package manager that outlives a test
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.stop(0);
        Cfg.setForTest(null, null, null, null, null);
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return a = controller.get();
    }

    Place place(String name, String url, String kind) {
        Place p = new Place();
        p.name = name;
        p.url = url;
        p.kind = kind;
        Store.add(RuntimeEnvironment.getApplication(), p);
        return p;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !holds(done); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
        assertTrue("timed out", holds(done));
    }

    private static boolean holds(BooleanSupplier done) {
        try {
            return done.getAsBoolean();
        } catch (AssertionError notYet) {
            return false;
        }
    }

    /** The shown view with this text, or null; a control is preferred to a label. */
    static TextView find(View root, String text) {
        TextView first = null;
        for (TextView t : all(root, TextView.class)) {
            if (!t.getText().toString().equals(text)) continue;
            if (control(t) != null) return t;
            if (first == null) first = t;
        }
        return first;
    }

    /** The view itself or its parent or grandparent that takes taps, or null. */
    private static View control(View v) {
        for (int i = 0; i < 3 && v != null; i++, v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() || v.isLongClickable()) return v;
        }
        return null;
    }

    /** Taps the control that shows the text (an icon's caption taps its button). */
    static void tap(View root, String text) {
        TextView t = find(root, text);
        assertNotNull("no view shows " + text, t);
        assertNotNull("not a control: " + text, control(t));
        control(t).performClick();
        idle();
    }

    void longPress(String name) {
        idle();
        control(find(a.places, name)).performLongClick();
        idle();
    }

    /** The text fields of the newest dialog, in order. */
    static List<EditText> fields() {
        return all(dialog(), EditText.class);
    }

    void tap(String text) {
        idle();
        tap(a.getWindow().getDecorView(), text);
    }

    /** The newest dialog that still shows. */
    static Dialog top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        throw new AssertionError("no dialog shows");
    }

    static View dialog() {
        return top().getWindow().getDecorView();
    }

    void tapInDialog(String text) {
        tap(dialog(), text);
    }

    /** The shown views of a type, in screen order. */
    static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    /** The places the main grid shows, in order. */
    List<String> shown() {
        Adapter ad = all(a.places, GridView.class).isEmpty() ? null
                : all(a.places, GridView.class).get(0).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; ad != null && i < ad.getCount(); i++) out.add(((Place) ad.getItem(i)).name);
        return out;
    }

    /** Confirms the latest alert dialog. */
    static void yes() {
        ((AlertDialog) top())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String str(int res, Object... args) {
        return a.getString(res, args);
    }

    /** An APK of the package at the version, made by aapt from a bare manifest. */
    static byte[] apk(String pkg, String version) throws Exception {
        Path dir = Files.createTempDirectory("apk");
        Path manifest = Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                        + "\" android:versionCode=\"1\" android:versionName=\"" + version + "\"/>");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", dir.resolve("a.apk").toString())
                .inheritIO().start();
        assertEquals(0, p.waitFor());
        return Files.readAllBytes(dir.resolve("a.apk"));
    }

    /** Serves the bytes at the path on 127.0.0.1 and gives the address. */
    String serve(String path, byte[] body, String type) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, x -> {
            hits.add(path);
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
