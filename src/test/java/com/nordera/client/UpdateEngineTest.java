/*
 * Tests VexUpdateEngine against a local HTTP server on a free port. The server serves an in-memory
 * map of paths to bytes and answers 404 unless the request carries the expected Bearer token. Each
 * test builds links as the signed bootstrap would, runs update directly on the test thread and
 * then idles the main looper so posted host calls run. It then reads the launcher's status line
 * and JOGAR button. The launcher's own engine, which stops at the bootstrap check, is waited out
 * first so its statuses can't overwrite a test's.
 */
package com.nordera.client;

import static com.nordera.client.LauncherTest.button;
import static com.nordera.client.LauncherTest.launch;
import static com.nordera.client.LauncherTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telvitro.client.MuNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UpdateEngineTest {
    private static final String TOKEN = "0123456789abcdef0123456789abcdef";
    /**
     * Concurrent because the server's handler threads read it while the tests write it.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Request paths in arrival order; the handler adds to it under a lock because requests arrive
     * on server threads.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private String base;
    private ActivityController<GameBootstrapActivity> controller;
    private View root;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A missing or wrong token gives a null body, so the answer is 404, exactly as for an
            // unknown path.
            byte[] body = ("Bearer " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization")) ? files.get(path) : null;
            synchronized (requests) {
                requests.add(path);
            }
            // A length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = launch();
        root = controller.get().getWindow().getDecorView();
        // The launcher's own update ends at the signed bootstrap before a test goes on behind it.
        for (int i = 0; i < 200 && !status().startsWith("ATUALIZAÇÃO RECUSADA"); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Takes pairs of entry name and text; a name ending in a slash makes a directory entry, which
     * the engine skips.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static String line(String path, byte[] content) {
        CRC32 crc = new CRC32();
        crc.update(content);
        // One manifest line: path, CRC32 as eight uppercase hex digits, and length; the single
        // byte "a" gives a.txt;E8B7BE43;1.
        return String.format(Locale.US, "%s;%08X;%d\n", path, crc.getValue(), content.length);
    }

    /** Runs the update behind the signed bootstrap, as apply would have filled the links. */
    private void update(byte[] fullZip, String manifest) throws Exception {
        files.put("/full.zip", fullZip);
        // The manifest is served under /files, so entry paths resolve to files beside it.
        files.put("/files/manifest.txt", manifest.getBytes(StandardCharsets.UTF_8));
        Properties links = new Properties();
        links.setProperty("full_zip", base + "/full.zip");
        links.setProperty("full_zip_sha256", VexSecurity.sha256Bytes(fullZip));
        links.setProperty("manifest", base + "/files/manifest.txt");
        links.setProperty("manifest_sha256", VexSecurity.sha256Bytes(manifest.getBytes(StandardCharsets.UTF_8)));
        links.setProperty("session_token", TOKEN);
        GameBootstrapActivity activity = controller.get();
        // The activity serves as both Activity and host, and JOGAR's parent is the footer the
        // engine posts its UI calls to.
        new VexUpdateEngine(activity, activity, links, (LinearLayout) button(root, "JOGAR").getParent()).update();
        // Idling runs the vexReady or vexInstallApk call that ui posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String status() {
        LinearLayout footer = (LinearLayout) LauncherTest.find(root, ProgressBar.class).get(0).getParent();
        // The status text is the first view in the first row inside the progress bar's parent.
        return ((TextView) ((LinearLayout) footer.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    private File data(String path) {
        return new File(controller.get().getFilesDir(), "Data/" + path);
    }

    @Test
    public void launcherRefusesTheUnsignedBootstrapAndStaysLocked() throws Exception {
        // The test build's bootstrap is unsigned, so the launcher's own run stops before any data
        // or version marker is written.
        assertTrue(status(), status().startsWith("ATUALIZAÇÃO RECUSADA: SERVIDOR NÃO VERIFICADO"));
        assertFalse(button(root, "JOGAR").isEnabled());
        assertFalse(new File(controller.get().getFilesDir(), ".game_data_1").exists());
    }

    @Test
    public void firstRunUnpacksThePackageThenOnlyChangedFilesAreDownloaded() throws Exception {
        // Data/Player/Player.bmd is expected to land at Data/player/player.bmd, and the directory
        // entry Data/ to be skipped.
        byte[] full = zip("Data/Player/Player.bmd", "player-1", "Data/World1/Terrain.att", "terrain-1", "Data/", "");
        byte[] player2 = "player-2".getBytes(StandardCharsets.UTF_8);
        byte[] terrain = "terrain-1".getBytes(StandardCharsets.UTF_8);
        update(full, "# game files\n" + line("Data/Player/Player.bmd", "player-1".getBytes(StandardCharsets.UTF_8)) + line("World1/Terrain.att", terrain));
        assertTrue(new File(controller.get().getFilesDir(), ".game_data_1").isFile());
        assertEquals("player-1", new String(Files.readAllBytes(data("player/player.bmd").toPath()), StandardCharsets.UTF_8));
        assertTrue(button(root, "JOGAR").isEnabled());
        // The final status is the host's ready text, which replaces the engine's last one.
        assertEquals("CLIENTE ATUALIZADO", status());
        text(root, "100%");

        // Second run: the marker now exists, so full.zip isn't requested; only the manifest and
        // the one changed file are.
        requests.clear();
        files.put("/files/player/player.bmd", player2);
        update(full, line("Data/Player/Player.bmd", player2) + line("World1/Terrain.att", terrain));
        assertEquals(List.of("/files/manifest.txt", "/files/player/player.bmd"), requests);
        assertArrayEquals(player2, Files.readAllBytes(data("player/player.bmd").toPath()));
        assertTrue(button(root, "JOGAR").isEnabled());

        // JOGAR, once ready, starts the game screen and closes the launcher.
        button(root, "JOGAR").performClick();
        Intent game = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MuNativeActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void badPackageManifestOrFileKeepsJogarLockedWithAStatus() throws Exception {
        byte[] full = zip("Data/a.txt", "a");
        byte[] b = "b".getBytes(StandardCharsets.UTF_8);
        files.put("/full.zip", full);
        String good = line("b.txt", b);

        // A path that climbs out of Data aborts the install before anything is written outside it.
        update(zip("Data/../escape.txt", "x"), good);
        assertEquals("ERRO NA ATUALIZAÇÃO: Caminho inválido no pacote: Data/../escape.txt", status());
        assertFalse(new File(controller.get().getFilesDir(), "escape.txt").exists());

        // The served bytes don't match the manifest's CRC, so the .download file is deleted and
        // the target never appears.
        files.put("/files/b.txt", "c".getBytes(StandardCharsets.UTF_8));
        update(full, good);
        assertEquals("ERRO NA ATUALIZAÇÃO: Arquivo corrompido: b.txt", status());
        assertFalse(data("b.txt").exists());

        // A malformed CRC field and a manifest with no entries both fail validation with the same
        // message.
        update(full, "b.txt;nothex!!;1\n");
        assertEquals("ERRO NA ATUALIZAÇÃO: Manifesto vazio ou invalido", status());
        update(full, "# nothing\n");
        assertEquals("ERRO NA ATUALIZAÇÃO: Manifesto vazio ou invalido", status());
        assertFalse(button(root, "JOGAR").isEnabled());
    }

    @Test
    public void hashesThatDifferFromTheBootstrapAreRefused() throws Exception {
        Properties links = new Properties();
        files.put("/full.zip", zip("Data/a.txt", "a"));
        files.put("/files/manifest.txt", "a.txt;E8B7BE43;1\n".getBytes(StandardCharsets.UTF_8));
        links.setProperty("full_zip", base + "/full.zip");
        // The expected hashes are those of zero bytes, unlike the served files, so the package
        // check fails before anything is unpacked.
        links.setProperty("full_zip_sha256", VexSecurity.sha256Bytes(new byte[0]));
        links.setProperty("manifest", base + "/files/manifest.txt");
        links.setProperty("manifest_sha256", VexSecurity.sha256Bytes(new byte[0]));
        links.setProperty("session_token", TOKEN);
        GameBootstrapActivity activity = controller.get();
        LinearLayout footer = (LinearLayout) button(root, "JOGAR").getParent();
        new VexUpdateEngine(activity, activity, links, footer).update();
        assertEquals("ERRO NA ATUALIZAÇÃO: Pacote de dados com hash inválido", status());
        assertFalse(data("a.txt").exists());

        links.setProperty("full_zip_sha256", VexSecurity.sha256Bytes(files.get("/full.zip")));
        // The package hash now matches, so the package installs and its marker is written; the
        // manifest hash still fails.
        new VexUpdateEngine(activity, activity, links, footer).update();
        assertEquals("ERRO NA ATUALIZAÇÃO: Manifesto com hash inválido", status());
        links.setProperty("session_token", "wrong");
        // With the marker in place the package is skipped, so the first request is the manifest,
        // which the server refuses for the wrong token.
        new VexUpdateEngine(activity, activity, links, footer).update();
        assertEquals("ERRO NA ATUALIZAÇÃO: HTTP 404", status());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(button(root, "JOGAR").isEnabled());
    }

    @Test
    public void newerApkReachesTheInstaller() throws Exception {
        // The newer APK's file comes from a path the build passes as a system property.
        byte[] apk = Files.readAllBytes(Paths.get(System.getProperty("newer.apk")));
        files.put("/files/apk/client.apk", apk);
        update(zip("Data/a.txt", "a"), line("apk/client.apk", apk));
        // Without install permission, the host shows this status and opens the settings screen for
        // unknown sources.
        assertEquals("PERMITA INSTALAR ESTE APLICATIVO", status());
        assertFalse(button(root, "JOGAR").isEnabled());
        GameBootstrapActivity activity = controller.get();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        // Allowed on the settings screen: back in the launcher, a PackageInstaller session opens.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        // Polls up to 200 times every 25 ms for the installer's status broadcast.
        for (int i = 0; i < 200 && shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty(); i++) {
            Thread.sleep(25);
        }
        Intent result = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.nordera.client.action.APK_INSTALL_STATUS", result.getAction());
        // The broadcast names ApkInstallReceiver as its component, so it is delivered to that
        // receiver explicitly.
        assertEquals(ApkInstallReceiver.class.getName(), result.getComponent().getClassName());
    }

    @Test
    public void installReceiverAsksTheUserOrShowsTheFailure() {
        Context context = RuntimeEnvironment.getApplication();
        // A pending-user-action result must start the installer's confirmation intent with
        // FLAG_ACTIVITY_NEW_TASK, since a receiver's context is not an activity.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        new ApkInstallReceiver().onReceive(context, new Intent("com.nordera.client.action.APK_INSTALL_STATUS")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Any status other than success or pending user action shows the installer's message in a
        // toast after the fixed prefix.
        new ApkInstallReceiver().onReceive(context, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sem espaço"));
        assertEquals("Falha ao instalar a atualização: sem espaço", ShadowToast.getTextOfLatestToast());
    }
}
