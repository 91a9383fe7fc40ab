/*
 * Tests the forced-update flow of Updater under Robolectric against a local HttpServer that serves
 * a random 150,000-byte payload and logs each request's path and Range header into pedidos.
 * dialogo writes an update entry into the "priv8_panel" preferences, calls Updater.install, opens
 * ViewDetailsActivity and advances the main looper to get the forced dialog. Each test then clicks
 * the dialog's positive button and polls. The download runs off the main thread, so polling sleeps
 * in real time and idles the main looper on each pass. A partial file of 40,000 bytes is always
 * written first, so the tests check how the updater resumes and what it keeps when a download
 * fails.
 */
package com.melnofen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.cynorix.iptvsmarterstvbox.view.activity.ViewDetailsActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * Filled in setUp with a fixed seed (7), so the payload and its MD5 are the same on every run.
     */
    private final byte[] apk = new byte[150_000];
    /**
     * The server's handler threads add to this list while the test thread reads it, hence a
     * thread-safe list.
     */
    private final List<String> pedidos = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private Application app;

    /** Loopback server: /app.apk with Range (206), /loop redirects to itself. */
    @Before
    public void setUp() throws Exception {
        // Turns on Robolectric's check that registerReceiver calls declare an exported or
        // not-exported flag, so the updater's status receiver must pass one; tearDown clears it so
        // later tests are not affected.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        new Random(7).nextBytes(apk);
        // Port 0 lets the OS pick a free port; dialogo reads it back through getAddress() to build
        // the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String range = x.getRequestHeaders().getFirst("Range");
            pedidos.add(x.getRequestURI().getPath() + " " + range);
            if (x.getRequestURI().getPath().equals("/loop")) {
                // The relative Location "loop" resolves back to /loop, so following redirects
                // never ends.
                x.getResponseHeaders().add("Location", "loop");
                x.sendResponseHeaders(302, -1);
            } else {
                // Keeps only the digits of the Range header: "bytes=40000-" gives 40000, and no
                // header gives 0.
                int de = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // With de = 40000 this sends "bytes 40000-149999/150000", status 206 and a body of
                // 110,000 bytes; with de = 0 it sends a plain 200 with the whole payload.
                if (de > 0) x.getResponseHeaders().add("Content-Range", "bytes " + de + "-" + (apk.length - 1) + "/" + apk.length);
                x.sendResponseHeaders(de > 0 ? 206 : 200, apk.length - de);
                try (OutputStream o = x.getResponseBody()) { o.write(apk, de, apk.length - de); }
            }
            x.close();
        });
        server.start();
        app = org.robolectric.RuntimeEnvironment.getApplication();
        // Makes canRequestPackageInstalls() return true, so the updater may go on to a
        // PackageInstaller session.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    /** Panel update 2 (installed: 1) at the given path; opens a screen and returns the forced dialog. */
    private AlertDialog dialogo(String caminho, String md5) throws Exception {
        JSONObject at = new JSONObject().put("ativo", true).put("versao", 2).put("nome", "2.0")
                .put("url_universal", "http://127.0.0.1:" + server.getAddress().getPort() + caminho)
                .put("md5_universal", md5);
        app.getSharedPreferences("priv8_panel", Context.MODE_PRIVATE).edit()
                .putString("json", new JSONObject().put("atualizacao", at).toString()).commit();
        // The dialog comes from work posted with a delay, which is why the looper's clock is moved
        // ahead 1.6 s before reading the latest dialog.
        Updater.install(app);
        Robolectric.buildActivity(ViewDetailsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void forcedUpdateResumesDownloadChecksMd5AndInstallsBySession() throws Exception {
        File parcial = Updater.apkFile(app, 2);
        // A 40,000-byte prefix at the version-2 APK path, so a resuming updater must ask for
        // "bytes=40000-".
        Files.write(parcial.toPath(), Arrays.copyOf(apk, 40_000));
        StringBuilder md5 = new StringBuilder();
        // Lowercase hex, two digits per byte, as handed to md5_universal.
        for (byte b : MessageDigest.getInstance("MD5").digest(apk)) md5.append(String.format("%02x", b));
        AlertDialog d = dialogo("/app.apk", md5.toString());
        assertTrue(d.isShowing());
        // A forced update must not be dismissable.
        assertFalse(shadowOf(d).isCancelable());
        assertTrue(shadowOf(d).getMessage().toString().endsWith("Versão: 2.0"));

        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PackageInstaller pi = app.getPackageManager().getPackageInstaller();
        PendingIntent status = null;
        // Polls up to 200 × 50 ms (about 10 s). The loop ends once a session exists and a status
        // PendingIntent with that session id as request code, this action and this package already
        // exists (FLAG_NO_CREATE returns null otherwise).
        for (int i = 0; i < 200 && status == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (!pi.getAllSessions().isEmpty()) status = PendingIntent.getBroadcast(app, pi.getAllSessions().get(0).getSessionId(),
                    new Intent("com.melnofen.UPDATE_STATUS").setPackage(app.getPackageName()),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        }
        // Exactly one request, the resumed one, so the prefix was kept and nothing was downloaded
        // twice.
        assertEquals(List.of("/app.apk bytes=40000-"), pedidos);
        assertArrayEquals(apk, Files.readAllBytes(parcial.toPath()));
        // The marker file for version 2 exists only after the full file matched the MD5.
        assertTrue(Updater.okFile(app, 2).exists());

        assertNotNull(status);
        // The installer reports through the session's broadcast: here it asks the user to confirm.
        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Plays the installer's STATUS_PENDING_USER_ACTION reply, carrying the confirm intent the
        // updater is expected to start.
        status.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmar));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(confirmar.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void endlessRedirectsFailAndKeepThePartial() throws Exception {
        File parcial = Updater.apkFile(app, 2);
        Files.write(parcial.toPath(), Arrays.copyOf(apk, 40_000));
        // The MD5 is empty because this download never completes.
        dialogo("/loop", "").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // four tries, 2+4+6+8 s apart
        for (int i = 0; i < 400 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("too many redirects"));
        // 24 requests over four tries is 6 per try, so each try follows the self-redirect five
        // times before failing.
        assertEquals(24, pedidos.size());
        // The failed tries leave the 40,000-byte prefix in place for a later resume.
        assertEquals(40_000, parcial.length());
    }
}
