/*
 * Runs the game data update on a background thread and reports each step to a host. First the
 * server's signed bootstrap is checked, and it fills links with the package and manifest
 * addresses, their hashes and the session token. Then, when the marker for the build's data
 * version is absent, the whole zip is downloaded, hash-checked and unpacked. After that the
 * manifest is fetched, hash-checked and compared entry by entry with local files, and only changed
 * files are downloaded. A newer APK goes to the host's installer instead of unlocking play. The
 * closed flag is checked by open, transfer and the reporting methods, so close stops transfers and
 * further host calls.
 */
package com.nordera.client;

import android.app.Activity;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Updates the game data on a worker thread, behind the signed bootstrap of VexSecurity.apply:
 * the full data package on the first run, then the files of the update manifest that changed,
 * then an APK update when the manifest lists a newer one.
 */
public final class VexUpdateEngine {
    private final Activity activity;
    private final VexHost host;
    private final Properties links;
    private final LinearLayout footer;
    /**
     * Written by close on the caller's thread and read on the worker and UI threads, hence
     * volatile.
     */
    private volatile boolean closed;
    /**
     * Null until start is called; close interrupts it only if it exists.
     */
    private Thread worker;

    public VexUpdateEngine(Activity activity, VexHost host, Properties links, LinearLayout footer) {
        this.activity = activity;
        this.host = host;
        this.links = links;
        this.footer = footer;
    }

    public void start() {
        worker = new Thread(() -> {
            // The host is locked first, through the UI thread, so JOGAR stays off for the whole
            // run; a refused bootstrap returns before update and leaves it locked.
            ui(host::vexLock);
            status("VERIFICANDO ASSINATURA DO SERVIDOR");
            if (!VexSecurity.apply(activity, links)) {
                status("ATUALIZAÇÃO RECUSADA: SERVIDOR NÃO VERIFICADO");
                return;
            }
            update();
        }, "VexUpdate");
        worker.start();
    }

    public void close() {
        // Setting the flag first makes open and transfer throw InterruptedIOException at their
        // next check, and drops any status, progress or posted UI call after it.
        closed = true;
        if (worker != null) worker.interrupt();
    }

    /**
     * Runs the update from the fields that VexSecurity.apply wrote into links. Any failure shows
     * its reason and leaves JOGAR locked.
     */
    void update() {
        try {
            File gameRoot = activity.getFilesDir();
            File data = new File(gameRoot, GameBootstrapActivity.DATA_DIRECTORY);
            File marker = new File(gameRoot, GameBootstrapActivity.MARKER_PREFIX + BuildConfig.GAME_DATA_VERSION);
            // The marker's name carries BuildConfig.GAME_DATA_VERSION, so a build with a new data
            // version finds no marker and installs the full package again. Old markers are removed
            // and the new one written only after unpacking succeeds, so a failed unpack is
            // repeated on the next run.
            if (!marker.isFile()) {
                installFullPackage(data);
                GameBootstrapActivity.removeOldMarkers(gameRoot);
                GameBootstrapActivity.writeMarker(marker);
            }
            // The manifest is checked on every run, also right after a full install, so files
            // newer than the package are fetched too.
            File apk = applyManifest(data);
            // When the APK is newer, vexReady is never called; the installer takes over and JOGAR
            // stays locked.
            if (apk != null && host.vexIsApkNewer(apk)) {
                status("ATUALIZAÇÃO DO APK PRONTA");
                ui(() -> host.vexInstallApk(apk));
                return;
            }
            ui(host::vexReady);
        } catch (Exception exception) {
            // The message comes from getMessage, so the texts thrown below are what the user sees
            // after this prefix.
            status("ERRO NA ATUALIZAÇÃO: " + exception.getMessage());
        }
    }

    private void installFullPackage(File data) throws Exception {
        status("BAIXANDO DADOS DO JOGO");
        // Fixed cache name: each run overwrites the file, and the finally block deletes it whether
        // the install succeeds or fails.
        File zip = new File(activity.getCacheDir(), "full.zip");
        try {
            download(links.getProperty("full_zip"), zip);
            // The comparison ignores case, and nothing is unpacked before it passes.
            if (!VexSecurity.sha256(zip).equalsIgnoreCase(links.getProperty("full_zip_sha256"))) {
                throw new IOException("Pacote de dados com hash inválido");
            }
            status("INSTALANDO ARQUIVOS");
            try (ZipFile archive = new ZipFile(zip)) {
                int done = 0;
                for (Enumeration<? extends ZipEntry> e = archive.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    // Progress is taken before each entry, directories included, so 4 entries
                    // report 0, 25, 50, 75 and then 100 after the loop; multiplying before
                    // dividing keeps integer precision.
                    progress(done++ * 100 / archive.size());
                    if (entry.isDirectory()) continue;
                    String path = GameBootstrapActivity.normalizeUpdatePath(entry.getName());
                    // A null path, as the tests expect for Data/../escape.txt, aborts the whole
                    // install with the entry's name in the message.
                    if (path == null) throw new IOException("Caminho inválido no pacote: " + entry.getName());
                    try (InputStream input = archive.getInputStream(entry)) {
                        copy(input, new File(data, path));
                    }
                }
            }
            progress(100);
        } finally {
            zip.delete();
        }
    }

    /**
     * Downloads the files of the manifest that differ from the local ones. Returns the downloaded
     * APK of an apk/*.apk line, or null.
     */
    private File applyManifest(File data) throws Exception {
        status("VERIFICANDO ATUALIZAÇÕES");
        String manifestUrl = links.getProperty("manifest");
        // The manifest is read whole into memory so its exact bytes can be hashed before any of it
        // is parsed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = open(manifestUrl)) {
            transfer(input, bytes);
        }
        byte[] manifest = bytes.toByteArray();
        if (!VexSecurity.sha256Bytes(manifest).equalsIgnoreCase(links.getProperty("manifest_sha256"))) {
            throw new IOException("Manifesto com hash inválido");
        }
        String content = new String(manifest, StandardCharsets.UTF_8);
        // vexValidateManifest throws for a manifest it rejects; the tests expect "Manifesto vazio
        // ou invalido" for a malformed CRC field or a manifest with only a comment.
        GameBootstrapActivity.vexValidateManifest(content);
        // LinkedHashMap keeps manifest order, so downloads and their counts follow the file; each
        // entry maps to the file it will replace.
        Map<GameBootstrapActivity.UpdateEntry, File> changed = new LinkedHashMap<>();
        File apk = null;
        // Lines split on LF or CRLF; parseUpdateEntry returns null for lines it skips, such as a
        // leading "# game files" comment.
        for (String line : content.split("\\r?\\n")) {
            GameBootstrapActivity.UpdateEntry entry = GameBootstrapActivity.parseUpdateEntry(line);
            if (entry == null) continue;
            File target = new File(data, entry.localPath);
            if (GameBootstrapActivity.isApkEntry(entry)) {
                // An APK entry is moved out of the data tree to cache/apk-update under its file
                // name alone, so apk/client.apk becomes apk-update/client.apk. It is remembered
                // even when already current, so the host's version check still sees it.
                apk = target = new File(new File(activity.getCacheDir(), "apk-update"), new File(entry.localPath).getName());
            }
            // A file is current when isLocalFileCurrent matches it to the entry's CRC and size;
            // only the others are downloaded.
            if (!GameBootstrapActivity.isLocalFileCurrent(target, entry.crcHex, entry.size)) {
                changed.put(entry, target);
            }
        }
        progress(0);
        int done = 0;
        for (Map.Entry<GameBootstrapActivity.UpdateEntry, File> change : changed.entrySet()) {
            GameBootstrapActivity.UpdateEntry entry = change.getKey();
            status(String.format(Locale.US, "(%d / %d) BAIXANDO: %s", done, changed.size(), entry.localPath));
            // Each file first goes to a sibling .download file, so a failed or corrupt transfer
            // leaves the existing file untouched.
            File partial = new File(change.getValue().getPath() + ".download");
            // Entry paths resolve against the manifest URL: with the manifest at
            // base/files/manifest.txt, player/player.bmd is fetched from
            // base/files/player/player.bmd.
            download(new URL(new URL(manifestUrl), entry.localPath).toString(), partial);
            if (!GameBootstrapActivity.isLocalFileCurrent(partial, entry.crcHex, entry.size)) {
                partial.delete();
                throw new IOException("Arquivo corrompido: " + entry.localPath);
            }
            // The old file is removed first because File.renameTo may not overwrite an existing
            // target.
            change.getValue().delete();
            if (!partial.renameTo(change.getValue())) throw new IOException("Não foi possível substituir: " + entry.localPath);
            // done counts finished files: with 3 changes, progress goes 33, 66, 100, while the
            // status above shows 0, 1 and 2 of 3.
            progress(++done * 100 / changed.size());
        }
        status(changed.isEmpty() ? "ARQUIVOS ATUALIZADOS"
                : String.format(Locale.US, "(%d / %d) ATUALIZAÇÃO CONCLUÍDA", changed.size(), changed.size()));
        progress(100);
        return apk;
    }

    private InputStream open(String url) throws IOException {
        // Checked before connecting so a closed engine starts no new request.
        if (closed) throw new InterruptedIOException("Atualização cancelada");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(GameBootstrapActivity.ONLINE_UPDATE_CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(GameBootstrapActivity.ONLINE_UPDATE_READ_TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", "TelviTroAndroid/" + BuildConfig.VERSION_NAME);
        // Every request carries the bootstrap's session token; the tests' server answers 404 when
        // it doesn't match.
        connection.setRequestProperty("Authorization", "Bearer " + links.getProperty("session_token"));
        int code = connection.getResponseCode();
        // Any final status other than 200 fails with "HTTP" and the code, for example "HTTP 404".
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code);
        }
        return connection.getInputStream();
    }

    private void download(String url, File destination) throws IOException {
        try (InputStream input = open(url)) {
            copy(input, destination);
        }
    }

    private void copy(InputStream input, File destination) throws IOException {
        File parent = destination.getParentFile();
        // Missing parent directories are created; an existing parent passes without a mkdirs call.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Não foi possível criar " + parent);
        }
        // Opening with append false truncates an existing file, so a shorter new version leaves no
        // old bytes behind.
        try (OutputStream output = new FileOutputStream(destination, false)) {
            transfer(input, output);
        }
    }

    private void transfer(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // Checked after each read of up to 64 KiB, so cancelling takes effect in the middle of
            // a large file.
            if (closed) throw new InterruptedIOException("Atualização cancelada");
            output.write(buffer, 0, read);
        }
    }

    private void status(String text) {
        // status and progress call the host directly from the worker thread instead of posting
        // through ui.
        if (!closed) host.vexStatus(text);
    }

    private void progress(int percent) {
        if (!closed) host.vexProgress(percent);
    }

    /**
     * Host calls that touch views run on the UI thread, and not at all once the engine is closed.
     */
    private void ui(Runnable call) {
        // post queues the call on the footer's UI thread. closed is checked again when it runs,
        // because close may come between posting and running.
        footer.post(() -> {
            if (!closed) call.run();
        });
    }
}
