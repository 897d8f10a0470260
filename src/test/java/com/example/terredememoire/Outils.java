/*
 * Gathers shared helpers for Robolectric tests. A process-wide BornesServer is started once and
 * reached through the JVM's proxy system properties. A screen can be closed while its HTTP request
 * is held open. The helpers also drive the main looper until a condition holds, draw frames, and
 * read texts, toolbar buttons and dialogs. Call demarrer before any request; fermerAvantLaReponse
 * points the proxy at its own socket for a while and always restores it to the server's port.
 */
package com.example.terredememoire;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import stubs.BornesServer;

/** Test helpers: the bornes stand-in behind the JVM's HTTP proxy, waiting for Volley, drawing frames. */
final class Outils {
    /**
     * Zero until the first demarrer; static, so one server serves every test in the JVM.
     */
    private static int port;

    static void demarrer() {
        try {
            // Only the first call starts a server; later calls just reset the proxy, which a test
            // may have redirected.
            if (port == 0) {
                // Port 0 lets the system choose a free port; the data file is found relative to
                // the working directory.
                port = BornesServer.start(Paths.get("stubs/bornes.tsv"), 0).getAddress().getPort();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        proxy(port);
    }

    /**
     * These system properties are JVM-wide and apply to later plain-HTTP connections made through
     * the default proxy selector.
     */
    static void proxy(int p) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(p));
    }

    /**
     * Opens a screen and closes it while its request is held on a socket; the stand-in's answer is
     * relayed only then, and the looper runs for a second after it.
     */
    static <T extends Activity> ActivityController<T> fermerAvantLaReponse(Supplier<ActivityController<T>> ouvrir) throws Exception {
        ActivityController<T> ecran;
        // A loopback socket on a free port with a backlog of one; only the screen's single request
        // is expected.
        try (ServerSocket lent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxy(lent.getLocalPort());
            ecran = ouvrir.get();
            // accept has no timeout, so this blocks for good if opening the screen sends no
            // request.
            try (Socket requete = lent.accept()) {
                // The screen is destroyed before any byte of the answer is written, so the answer
                // always arrives after it is gone.
                ecran.pause().stop().destroy();
                BufferedReader lignes = new BufferedReader(new InputStreamReader(requete.getInputStream()));
                String url = lignes.readLine().split(" ")[1];
                // Skips the headers up to the blank line; a stream closed early makes readLine
                // return null and throws.
                while (!lignes.readLine().isEmpty()) {
                }
                byte[] corps = new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)))
                        .getInputStream().readAllBytes();
                OutputStream reponse = requete.getOutputStream();
                // A minimal reply: the status line and Content-Length only, all ASCII.
                reponse.write(("HTTP/1.1 200 OK\r\nContent-Length: " + corps.length + "\r\n\r\n").getBytes());
                reponse.write(corps);
            }
        } finally {
            proxy(port);
        }
        // Runs the looper for a fixed second so callbacks aimed at the destroyed screen get their
        // chance to run.
        long fin = System.currentTimeMillis() + 1000;
        attendre(() -> System.currentTimeMillis() > fin);
        return ecran;
    }

    /** Runs the main looper until the condition holds (Volley answers on it). */
    static void attendre(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline; fail throws an AssertionError that ends the test.
        long fin = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                fail("no answer in time");
            }
            // idle runs only the tasks due now; the sleep gives network threads time to post their
            // answers.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the looper and draws the screen, which moves what settles in computeScroll. */
    static void dessiner(Activity activite) {
        View racine = activite.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(racine.getWidth(), racine.getHeight(), Bitmap.Config.ARGB_8888);
        // Ten rounds of 100 ms move the looper clock one second in all, with a draw after each
        // step.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            racine.draw(new Canvas(bmp));
        }
    }

    /** Every text shown under a view, one a line. */
    static String textes(View vue) {
        // Any TextView subclass, such as a Button, counts as a leaf, and its children are not
        // searched.
        if (vue instanceof TextView) {
            return ((TextView) vue).getText() + "\n";
        }
        StringBuilder textes = new StringBuilder();
        // The instanceof test in the loop condition makes a view that is neither a TextView nor a
        // group give an empty string.
        for (int i = 0; vue instanceof ViewGroup && i < ((ViewGroup) vue).getChildCount(); i++) {
            textes.append(textes(((ViewGroup) vue).getChildAt(i)));
        }
        return textes.toString();
    }

    /** Taps the toolbar's navigation arrow. */
    static void retour(Toolbar barre) {
        for (int i = 0; i < barre.getChildCount(); i++) {
            View vue = barre.getChildAt(i);
            // The button is found by identity of its drawable with the navigation icon, and every
            // match is clicked.
            if (vue instanceof ImageButton && ((ImageButton) vue).getDrawable() == barre.getNavigationIcon()) {
                vue.performClick();
            }
        }
    }

    static String message(Dialog dialog) {
        // The message TextView of an AlertDialog; a dialog without that view makes this throw a
        // NullPointerException.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
