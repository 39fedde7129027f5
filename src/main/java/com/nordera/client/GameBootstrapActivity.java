/*
 * Runs the launcher screen that gets local game data current and then starts the native game
 * activity. onCreate builds a layout with news and server-status web panels and a footer holding
 * status text, a progress bar and link buttons, runs an integrity check, and starts a
 * VexUpdateEngine that reports back through the public vex methods. The class also holds two
 * update paths: one copies packaged assets into a Data directory and records completion with
 * marker files, the other downloads a manifest of path;CRC32;size lines and fetches only files
 * whose size or CRC differ. APK entries are cached and handed to PackageInstaller when their
 * version code is higher than the installed one. Disk and network work runs on a single-thread
 * executor and reports to the UI through runOnUiThread, and the play button is enabled only by
 * showReadyState.
 */
package com.nordera.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvitro.client.MuNativeActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class GameBootstrapActivity extends Activity implements VexHost {
    /**
     * Subdirectory of the game root that holds the data files; both install paths copy into it and
     * manifest paths resolve against it.
     */
    static final String DATA_DIRECTORY = "Data";
    /**
     * Besides being fetched, this URL is the base for relative file URLs in buildUpdateFileUrl and
     * the host and directory that normalizeUpdatePath strips from absolute entries.
     */
    private static final String ONLINE_UPDATE_MANIFEST_URL = "";
    private static final String UPDATE_FILES_ROOT = "";
    /**
     * Asset leaf name that copyUpdateDirectory skips, whether it is the whole path or the last
     * path segment.
     */
    private static final String UPDATE_KEEP_FILE = "__empty.keep";
    /**
     * Prefix of the full-install marker files in the game root; removeOldMarkers deletes every
     * file with it before a new marker is written.
     */
    static final String MARKER_PREFIX = ".game_data_";
    /**
     * The manual-update marker name is this prefix plus the package lastUpdateTime, so updating
     * the app yields a new name and the manual update is applied again.
     */
    private static final String UPDATE_MARKER_PREFIX = ".manual_update_";
    /**
     * Used by openConnection for both the manifest and every file download.
     */
    static final int ONLINE_UPDATE_CONNECT_TIMEOUT_MS = 10000;
    static final int ONLINE_UPDATE_READ_TIMEOUT_MS = 20000;

    private ProgressBar mProgress;
    private TextView mStatus;
    private TextView mPercent;
    private TextView mServerHeading;
    /**
     * One worker thread, so asset copies, downloads and install-session writes run one at a time
     * in submission order, off the main thread.
     */
    private final ExecutorService mInstaller = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler that runs the dot animation and the periodic status refresh.
     */
    private final Handler mAnimationHandler = new Handler(Looper.getMainLooper());
    /**
     * Progress counters shared by the asset copy and download loops; the percent is mCopiedFiles *
     * 100 / mTotalFiles.
     */
    private int mCopiedFiles;
    private int mTotalFiles;
    /**
     * Starts at -1 so the first updateProgress(0) is not dropped as a duplicate.
     */
    private int mLastPercent = -1;
    /**
     * Text the dot animation appends to; updateStatus replaces it.
     */
    private String mStatusBase = "PREPARANDO ARQUIVOS";
    private int mDotStep;
    /**
     * Cycles 0 to 3 trailing dots every 450 ms and reposts itself until removed, so base "X" shows
     * "X", "X.", "X..", "X..." and then "X" again.
     */
    private final Runnable mDotAnimation = new Runnable() {
        @Override
        public void run() {
            // Before the footer exists there is no view to update, and returning here also stops
            // the animation because nothing is reposted.
            if (mStatus == null) return;
            mDotStep = (mDotStep + 1) % 4;
            final StringBuilder text = new StringBuilder(mStatusBase);
            for (int i = 0; i < mDotStep; i++) text.append('.');
            mStatus.setText(text.toString());
            mAnimationHandler.postDelayed(this, 450L);
        }
    };
    private LinearLayout mFooter;
    private WebView mServer, mNews;
    /**
     * Status-refresh runnable created in showInstallerScreen and posted by vexRefreshStatus.
     */
    private Runnable mRefresh;
    private Button mPlayButton;
    /**
     * mReady gates vexLaunchGame; mPanelsActive lets vexRefreshStatus reload and reschedule only
     * while the activity is resumed.
     */
    private boolean mReady, mPanelsActive;
    /**
     * Link overrides read from an asset by vexLoadLinks; vexUrl reads them, so they must be loaded
     * before any panel or button is built.
     */
    private Properties mLinks;

    private VexUpdateEngine mEngine;

    /**
     * The APK waiting for install and whether the user was sent to the unknown-sources settings;
     * onResume checks both to continue the install after returning.
     */
    private File mPendingApkFile;
    private boolean mWaitingForUnknownSources;

    private static final String TAG = "TelviTro";

    /**
     * Skips straight to the online check when the marker for the current package time exists.
     * Otherwise it copies the update assets over the existing Data directory on the worker thread,
     * swaps the update markers and then runs the online update.
     */
    private void applyManualUpdate(final File gameRoot) {
        final File marker = new File(gameRoot, UPDATE_MARKER_PREFIX + getInstalledPackageTime());
        if (marker.isFile()) {
            runOnlineUpdateAndLaunch(gameRoot);
            return;
        }

        updateStatus("APPLYING UPDATE");

        mInstaller.execute(() -> {
            final File root = new File(gameRoot, DATA_DIRECTORY);
            try {
                // This path only patches existing data; it does not create Data as
                // installFullGameData does.
                if (!root.isDirectory()) {
                    throw new IOException("Full game data is missing.");
                }

                // Uses the same packaged asset count as the full install as the progress
                // denominator.
                mTotalFiles = BuildConfig.PACKAGED_ASSET_FILE_COUNT;
                mCopiedFiles = 0;
                mLastPercent = -1;
                updateProgress(0);

                // Copying is skipped when the count is zero; copyAssetFile divides by mTotalFiles.
                if (mTotalFiles > 0) {
                    copyUpdateDirectory(UPDATE_FILES_ROOT, root);
                }

                updateProgress(100);
                // Old markers go first so only the current one remains, and the marker is written
                // only after every copy succeeded, so a failure leaves no marker and the next run
                // copies again.
                removeOldUpdateMarkers(gameRoot);
                writeMarker(marker);

                // tryApplyOnlineUpdate returns true when it failed or requested an APK install, so
                // the ready state is shown only for a finished update with no newer APK.
                if (!tryApplyOnlineUpdate(root)) {
                    runOnUiThread(this::showReadyState);
                }
            } catch (Exception exception) {
                Log.e(TAG, "Manual update installation failed", exception);
                showFatalError("Update installation failed:\n" + exception.getMessage());
            }
        });
    }

    /**
     * Copies every packaged asset into Data on the worker thread, then replaces the full-install
     * markers with the given one and runs the online update.
     */
    private void installFullGameData(final File gameRoot, final File marker) {
        updateStatus("INSTALANDO ARQUIVOS");

        mInstaller.execute(() -> {
            final File destination = new File(gameRoot, DATA_DIRECTORY);
            try {
                // An existing directory is accepted; mkdirs is tried only when it is absent.
                if (!destination.exists() && !destination.mkdirs()) {
                    throw new IOException("Cannot create " + destination);
                }

                mTotalFiles = BuildConfig.PACKAGED_ASSET_FILE_COUNT;
                mCopiedFiles = 0;
                mLastPercent = -1;
                updateProgress(0);

                // An empty path lists the asset root, so the whole asset tree is copied.
                copyAssetDirectory("", destination);

                updateProgress(100);
                removeOldMarkers(gameRoot);
                writeMarker(marker);

                if (!tryApplyOnlineUpdate(destination)) {
                    runOnUiThread(this::showReadyState);
                }
            } catch (Exception exception) {
                Log.e(TAG, "Full data installation failed", exception);
                showFatalError("Game data installation failed:\n" + exception.getMessage());
            }
        });
    }

    /**
     * Recursive walk of the asset tree from path. A path whose listing is empty is treated as a
     * file and copied; otherwise the matching directory is created and each child is visited.
     */
    private void copyUpdateDirectory(final String path, final File destination) throws IOException {
        final String[] children = getAssets().list(path);
        if (children == null) {
            throw new IOException("Cannot list update asset: " + path);
        }

        if (children.length == 0) {
            // Keep files are skipped as whole paths or as the last segment after a slash, so they
            // are never written into Data.
            if (!UPDATE_KEEP_FILE.equals(path) && !path.endsWith("/" + UPDATE_KEEP_FILE))
                copyAssetFile(path, destination);
            return;
        }

        if (!destination.exists() && !destination.mkdirs()) {
            throw new IOException("Cannot create directory: " + destination);
        }

        for (String child : children) {
            // At the root the child name is used bare; otherwise it is joined with '/', e.g. path
            // "maps" and child "a.bmd" give "maps/a.bmd".
            final String childPath = path.isEmpty() ? child : path + "/" + child;
            copyUpdateDirectory(childPath, new File(destination, child));
        }
    }

    /**
     * Same recursive walk as copyUpdateDirectory without the keep-file exclusion.
     */
    private void copyAssetDirectory(final String path, final File destination) throws IOException {
        final String[] children = getAssets().list(path);
        if (children == null) {
            throw new IOException("Cannot list asset: " + path);
        }

        if (children.length == 0) {
            copyAssetFile(path, destination);
            return;
        }

        if (!destination.exists() && !destination.mkdirs()) {
            throw new IOException("Cannot create directory: " + destination);
        }

        for (String child : children) {
            final String childPath = path.isEmpty() ? child : path + "/" + child;
            copyAssetDirectory(childPath, new File(destination, child));
        }
    }

    /**
     * Streams one asset into a sibling ".tmp" file, then deletes the old destination and renames
     * the temp file over it, so a copy that fails mid-stream leaves the old file untouched. It
     * then counts the file and reports progress.
     */
    private void copyAssetFile(final String assetPath, final File destination) throws IOException {
        final File parent = destination.getParentFile();
        // Creates missing parent directories for a file whose directory was not made by the walk.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create directory: " + parent);
        }

        // FileOutputStream with append false truncates any leftover temp file from an earlier
        // failed run.
        final File partial = new File(destination.getPath() + ".tmp");
        try (InputStream input = getAssets().open(assetPath, AssetManager.ACCESS_BUFFER);
             OutputStream output = new FileOutputStream(partial, false)) {
            final byte[] buffer = new byte[256 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        }

        // The existing file is removed first so the rename does not rely on renameTo replacing an
        // existing target.
        if (destination.exists() && !destination.delete()) {
            throw new IOException("Cannot replace: " + destination);
        }
        if (!partial.renameTo(destination)) {
            throw new IOException("Cannot finish: " + destination);
        }

        mCopiedFiles++;
        // Integer percent, e.g. 3 of 40 files gives 300 / 40 = 7.
        updateProgress(mCopiedFiles * 100 / mTotalFiles);
    }

    /**
     * Runs only the online check against an already installed Data directory, on the worker
     * thread.
     */
    private void runOnlineUpdateAndLaunch(final File gameRoot) {
        updateStatus("VERIFICANDO ATUALIZAÇÕES");
        mInstaller.execute(() -> {
            final File root = new File(gameRoot, DATA_DIRECTORY);
            try {
                if (!root.isDirectory()) throw new IOException("Full game data is missing.");
                if (!tryApplyOnlineUpdate(root)) {
                    runOnUiThread(this::showReadyState);
                }
            } catch (Exception exception) {
                Log.w(TAG, "Online update failed", exception);
                updateStatus("ERRO: DADOS DO JOGO AUSENTES");
            }
        });
    }

    /**
     * Turns any update failure into an error status and a true result, so callers do not show the
     * ready state and the play button stays disabled.
     */
    private boolean tryApplyOnlineUpdate(final File root) {
        try {
            return applyOnlineUpdate(root);
        } catch (Exception exception) {
            Log.w(TAG, "Online update failed", exception);
            updateStatus("ERRO NA ATUALIZACAO - VERIFIQUE A CONEXAO");
            return true;
        }
    }

    /**
     * Downloads and validates the manifest, collects entries whose local file is absent or
     * differs, downloads them one by one with verification, then handles any APK entry. It returns
     * true only when an APK install was requested, and false when data is current.
     */
    private boolean applyOnlineUpdate(final File root) throws IOException {
        updateStatus("VERIFICANDO ATUALIZAÇÕES");
        updateProgress(0);
        final String manifestContent = downloadString(ONLINE_UPDATE_MANIFEST_URL);
        // Validating the whole manifest first means one bad line aborts before any file is
        // downloaded.
        vexValidateManifest(manifestContent);
        final List<UpdateEntry> entries = new ArrayList<>();
        UpdateEntry apkEntry = null;
        // Splits on LF or CRLF; parseUpdateEntry drops blank and comment lines.
        for (String line : manifestContent.split("\\r?\\n")) {
            UpdateEntry entry = parseUpdateEntry(line);
            if (entry != null) {
                if (isApkEntry(entry)) {
                    // When several APK lines exist, the last one is used.
                    apkEntry = entry;
                } else if (!isLocalFileCurrent(new File(root, entry.localPath), entry.crcHex, entry.size)) {
                    entries.add(entry);
                }
            }
        }

        final File apkFile = apkEntry == null ? null : getApkUpdateFile(apkEntry);
        // The APK is compared with the copy cached in the cache directory, not with the installed
        // app, so an already downloaded APK is not fetched again.
        final boolean downloadApk = apkEntry != null && !isLocalFileCurrent(apkFile, apkEntry.crcHex, apkEntry.size);
        final int totalChangedFiles = entries.size() + (downloadApk ? 1 : 0);
        // With an APK entry present, even one already cached, the flow continues to the version
        // check below.
        if (totalChangedFiles == 0 && apkEntry == null) {
            updateStatus("ARQUIVOS ATUALIZADOS");
            updateProgress(100);
            return false;
        }

        mTotalFiles = totalChangedFiles;
        mCopiedFiles = 0;
        mLastPercent = -1;
        // The count line is shown only when something will be downloaded.
        if (totalChangedFiles > 0)
            updateStatus(String.format(Locale.US, "(%d / %d) UPDATE FILES FOUND", mCopiedFiles, mTotalFiles));
        updateProgress(0);

        for (UpdateEntry entry : entries) {
            updateStatus(String.format(Locale.US, "(%d / %d) BAIXANDO: %s", mCopiedFiles, mTotalFiles, entry.localPath));
            downloadAndReplace(entry, new File(root, entry.localPath));
            mCopiedFiles++;
            updateProgress(mCopiedFiles * 100 / mTotalFiles);
            updateStatus(String.format(Locale.US, "(%d / %d) ATUALIZADO: %s", mCopiedFiles, mTotalFiles, entry.localPath));
        }

        // The APK is downloaded last and counted as one more file in the progress total.
        if (downloadApk) {
            updateStatus(String.format(Locale.US, "(%d / %d) BAIXANDO APK: %s", mCopiedFiles, mTotalFiles, apkEntry.localPath));
            downloadAndReplace(apkEntry, apkFile);
            mCopiedFiles++;
            updateProgress(mCopiedFiles * 100 / mTotalFiles);
        }

        // A cached APK from an earlier run is checked too, so an update that was downloaded but
        // never installed is offered again.
        if (apkEntry != null && isApkUpdateNewer(apkFile)) {
            updateStatus("ATUALIZAÇÃO DO APK PRONTA");
            updateProgress(100);
            // Posted to the UI thread because the request may start the settings activity.
            runOnUiThread(() -> requestApkInstallation(apkFile));
            return true;
        }

        // For example, three downloaded files end as "(3 / 3)" followed by the completion text.
        updateStatus(mTotalFiles > 0 ? String.format(Locale.US, "(%d / %d) ATUALIZAÇÃO CONCLUÍDA", mTotalFiles, mTotalFiles) : "ARQUIVOS ATUALIZADOS");
        updateProgress(100);
        return false;
    }


    /**
     * localPath is already lower case, so a manifest path like "APK/Client.APK" also counts.
     */
    static boolean isApkEntry(final UpdateEntry entry) {
        return entry != null && entry.localPath.startsWith("apk/") && entry.localPath.endsWith(".apk");
    }

    /**
     * Keeps only the file name under cache/apk-update, so any folders in the manifest path are
     * dropped; a name without ".apk" is rejected.
     */
    private File getApkUpdateFile(final UpdateEntry entry) throws IOException {
        final File directory = new File(getCacheDir(), "apk-update");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create APK update directory: " + directory);
        }
        final String name = new File(entry.localPath).getName();
        if (name.isEmpty() || !name.endsWith(".apk")) {
            throw new IOException("Invalid APK update path: " + entry.localPath);
        }
        return new File(directory, name);
    }

    /**
     * Reads package info from the downloaded archive, rejects it when unreadable or when its
     * package name differs from this app's, and returns whether its version code is strictly
     * higher than the installed one.
     */
    private boolean isApkUpdateNewer(final File apkFile) throws IOException {
        final PackageManager packageManager = getPackageManager();
        final PackageInfo remote = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
        if (remote == null) {
            throw new IOException("Cannot read downloaded APK information.");
        }
        if (!getPackageName().equals(remote.packageName)) {
            throw new IOException("APK package mismatch: " + remote.packageName);
        }

        try {
            final PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(), 0);
            final long remoteVersion = getPackageVersionCode(remote);
            final long installedVersion = getPackageVersionCode(installed);
            Log.i(TAG, "APK version check: installed=" + installedVersion + " remote=" + remoteVersion);
            return remoteVersion > installedVersion;
        } catch (Exception exception) {
            throw new IOException("Cannot read installed APK version.", exception);
        }
    }

    @SuppressWarnings("deprecation")
    private long getPackageVersionCode(final PackageInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    /**
     * From Android O installing needs this app's per-app unknown-sources permission; without it
     * the settings screen is opened and onResume continues the install after the user returns.
     */
    private void requestApkInstallation(final File apkFile) {
        mPendingApkFile = apkFile;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
            mWaitingForUnknownSources = true;
            updateStatus("PERMITA INSTALAR ESTE APLICATIVO");
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
            return;
        }

        mWaitingForUnknownSources = false;
        beginPackageInstall(mPendingApkFile);
    }

    /**
     * On the worker thread, creates a full-install session for this package, writes the whole APK
     * as "base.apk", syncs it and commits. The outcome arrives as a broadcast to
     * ApkInstallReceiver; any failure abandons the session and shows an error.
     */
    private void beginPackageInstall(final File apkFile) {
        updateStatus("OPENING APK INSTALLER");
        mInstaller.execute(() -> {
            final PackageInstaller installer = getPackageManager().getPackageInstaller();
            int sessionId = -1;
            try {
                final PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(getPackageName());
                sessionId = installer.createSession(params);
                final PackageInstaller.Session session = installer.openSession(sessionId);
                try {
                    try (InputStream input = new FileInputStream(apkFile);
                         OutputStream output = session.openWrite("base.apk", 0, apkFile.length())) {
                        final byte[] buffer = new byte[256 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            output.write(buffer, 0, read);
                        }
                        output.flush();
                        session.fsync(output);
                    }

                    // The commit result is delivered to the receiver as a broadcast
                    final Intent result = new Intent(this, ApkInstallReceiver.class);
                    result.setAction("com.nordera.client.action.APK_INSTALL_STATUS");
                    // The session id as request code keeps pending intents for different sessions
                    // distinct, and the intent must be mutable because the installer adds status
                    // extras to it.
                    final PendingIntent pending = PendingIntent.getBroadcast(this, sessionId, result, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    session.commit(pending.getIntentSender());
                } finally {
                    // Closing releases this handle whether or not commit succeeded.
                    session.close();
                }
            } catch (Exception exception) {
                // sessionId is non-negative only after createSession returned, so there is
                // something to abandon.
                if (sessionId >= 0) {
                    try {
                        installer.abandonSession(sessionId);
                    } catch (Exception ignored) {
                    }
                }
                Log.e(TAG, "APK installation request failed", exception);
                showFatalError("Cannot install APK update:\n" + exception.getMessage());
            }
        });
    }

    // Manifest line format: path;CRC32 hex;size
    static UpdateEntry parseUpdateEntry(final String rawLine) {
        // Returns null for null, blank, "#" or "//" lines, fewer than three columns, a non-numeric
        // or negative size, a CRC not eight characters long, or a path normalizeUpdatePath
        // rejects. Extra columns are ignored and the CRC is upper-cased, e.g.
        // "Data/Maps/A.bmd;1a2b3c4d;1024" gives local path "maps/a.bmd", CRC "1A2B3C4D" and size
        // 1024.
        if (rawLine == null) return null;
        final String line = rawLine.trim();
        if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) return null;

        final String[] columns = line.split(";");
        if (columns.length < 3) return null;

        final String remote = columns[0].trim();
        final String crc = columns[1].trim().toUpperCase(Locale.US);
        final long size;
        try {
            size = Long.parseLong(columns[2].trim());
        } catch (NumberFormatException exception) {
            return null;
        }

        final String localPath = normalizeUpdatePath(remote);
        if (localPath == null || crc.length() != 8 || size < 0) return null;
        return new UpdateEntry(remote, localPath, crc, size);
    }

    /**
     * Maps a manifest path to a lower-case path relative to Data. For http or https values only
     * the URL path is kept, minus the manifest's directory when host and directory match. Then
     * backslashes become slashes, leading slashes go, a leading "data/" and then "asset/" are
     * stripped, and empty, colon-containing or ".." paths are rejected.
     */
    static String normalizeUpdatePath(String value) {
        if (value == null) value = "";
        value = value.trim();
        if (value.isEmpty()) return null;

        try {
            if (value.toLowerCase(Locale.US).startsWith("http://") || value.toLowerCase(Locale.US).startsWith("https://")) {
                final URL url = new URL(value);
                final URL base = new URL(ONLINE_UPDATE_MANIFEST_URL);
                value = url.getPath();
                final String valuePath = value.toLowerCase(Locale.US);
                final String basePath = base.getPath();
                final int slash = basePath.lastIndexOf('/');
                // With a manifest path like "/files/list.txt" the prefix is "/files/", so
                // "/files/Data/Maps/A.bmd" becomes "Data/Maps/A.bmd" and later "maps/a.bmd".
                final String prefix = slash >= 0 ? basePath.substring(0, slash + 1) : "/";
                final String lowerPrefix = prefix.toLowerCase(Locale.US);
                if (url.getHost().equalsIgnoreCase(base.getHost()) && valuePath.startsWith(lowerPrefix)) {
                    value = value.substring(prefix.length());
                }
            }
        } catch (Exception exception) {
            return null;
        }

        value = value.replace('\\', '/');
        while (value.startsWith("/")) value = value.substring(1);
        String lower = value.toLowerCase(Locale.US);
        if (lower.startsWith("data/")) {
            value = value.substring(5);
            lower = value.toLowerCase(Locale.US);
        }
        if (lower.startsWith("asset/")) {
            value = value.substring(6);
        }
        value = value.toLowerCase(Locale.US);

        // ".." is rejected only as a whole segment, e.g. "../x", "a/../b" or "a/..", while "a..b"
        // passes; a colon is rejected anywhere.
        if (value.isEmpty() || value.matches("(^|.*/)\\.\\.(/.*|$)") || value.contains(":")) {
            return null;
        }
        return value;
    }

    /**
     * The cheap size check runs first; a missing file or a read error counts as not current, so
     * the file is downloaded again.
     */
    static boolean isLocalFileCurrent(final File file, final String crc, final long size) {
        if (!file.isFile() || file.length() != size) return false;
        try {
            return crc32Hex(file).equalsIgnoreCase(crc);
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * Downloads into a sibling ".download" file, checks its size and CRC against the entry, then
     * replaces the destination; the partial file is deleted on every failure after the download.
     */
    private void downloadAndReplace(final UpdateEntry entry, final File destination) throws IOException {
        final File parent = destination.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Cannot create directory: " + parent);
        }

        final File partial = new File(destination.getPath() + ".download");
        // Remote paths starting with "http" are fetched as given; otherwise the normalized local
        // path is resolved against the manifest URL.
        final String downloadUrl = entry.remotePath.toLowerCase(Locale.US).startsWith("http")
                ? entry.remotePath
                : buildUpdateFileUrl(entry.localPath);
        downloadFile(downloadUrl, partial);

        if (partial.length() != entry.size || !crc32Hex(partial).equalsIgnoreCase(entry.crcHex)) {
            partial.delete();
            throw new IOException("Downloaded file verification failed: " + entry.localPath);
        }

        if (destination.exists() && !destination.delete()) {
            partial.delete();
            throw new IOException("Cannot replace: " + destination);
        }
        if (!partial.renameTo(destination)) {
            partial.delete();
            throw new IOException("Cannot finish: " + destination);
        }
    }

    /**
     * Reads the whole response body into memory and decodes it as UTF-8.
     */
    private String downloadString(final String url) throws IOException {
        final HttpURLConnection connection = openConnection(url);
        try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
            final byte[] buffer = new byte[64 * 1024];
            final ByteArrayOutputStream result = new ByteArrayOutputStream();
            int read;
            while ((read = input.read(buffer)) != -1) {
                result.write(buffer, 0, read);
            }
            return new String(result.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private void downloadFile(final String url, final File destination) throws IOException {
        final HttpURLConnection connection = openConnection(url);
        try (InputStream input = new BufferedInputStream(connection.getInputStream());
             OutputStream output = new FileOutputStream(destination, false)) {
            final byte[] buffer = new byte[256 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * getResponseCode sends the request, so any non-2xx status fails here with the code and URL
     * before a body is read.
     */
    private HttpURLConnection openConnection(final String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(ONLINE_UPDATE_CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(ONLINE_UPDATE_READ_TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", "TelviTroAndroid/" + BuildConfig.VERSION_NAME);
        final int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        return connection;
    }

    /**
     * Leading slashes are removed so the path resolves against the manifest's directory, not the
     * host root, e.g. "maps/a.bmd" with a manifest at "/files/list.txt" gives "/files/maps/a.bmd".
     */
    private String buildUpdateFileUrl(final String relativePath) throws IOException {
        String path = relativePath;
        while (path.startsWith("/")) path = path.substring(1);
        return new URL(new URL(ONLINE_UPDATE_MANIFEST_URL), path).toString();
    }

    /**
     * Returns the CRC as eight upper-case hex digits, zero-padded, so a value of 0xABC gives
     * "00000ABC" and compares with the manifest column.
     */
    static String crc32Hex(final File file) throws IOException {
        final CRC32 crc32 = new CRC32();
        try (InputStream input = new FileInputStream(file)) {
            final byte[] buffer = new byte[256 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                crc32.update(buffer, 0, read);
            }
        }
        return String.format(Locale.US, "%08X", crc32.getValue());
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    static void removeOldMarkers(File root) {
        // A null listing, for a missing directory or an I/O error, means there is nothing to
        // delete; failed deletes are ignored.
        final File[] files = root.listFiles();
        if (files == null) return;

        for (File file : files) {
            if (file.getName().startsWith(MARKER_PREFIX)) {
                file.delete();
            }
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void removeOldUpdateMarkers(File root) {
        final File[] files = root.listFiles();
        if (files == null) return;

        for (File file : files) {
            if (file.getName().startsWith(UPDATE_MARKER_PREFIX)) {
                file.delete();
            }
        }
    }

    /**
     * Only the marker's existence is checked; the "1" content is not read back here.
     */
    static void writeMarker(File marker) throws IOException {
        try (FileOutputStream output = new FileOutputStream(marker, false)) {
            output.write("1".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * lastUpdateTime changes whenever the app is reinstalled or updated; if it cannot be read, the
     * current time is used, which matches no existing marker and so forces the manual update
     * again.
     */
    private long getInstalledPackageTime() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
        } catch (Exception exception) {
            return System.currentTimeMillis();
        }
    }

    /**
     * Safe to call from the worker thread; resetting mDotStep restarts the dots on the new text.
     */
    private void updateStatus(final String text) {
        runOnUiThread(() -> {
            mStatusBase = text;
            mDotStep = 0;
            if (mStatus == null) return;
            mStatus.setText(text);
        });
    }

    private void updateProgress(final int percent) {
        // Clamps to 0..100 and drops repeats of the last value; the check runs on the caller's
        // thread before posting.
        final int value = Math.max(0, Math.min(100, percent));
        if (value == mLastPercent) return;
        mLastPercent = value;
        runOnUiThread(() -> {
            if (mProgress != null) {
                mProgress.setProgress(value);
            }
            if (mPercent != null) {
                mPercent.setText(value + "%");
            }
        });
    }

    /**
     * Only logs and displays the message; running work and the dot animation are not stopped.
     */
    private void showFatalError(final String message) {
        Log.e(TAG, message);
        updateStatus(message);
    }

    /**
     * Stops the dots, starts the native game activity and finishes this one; transition animations
     * are suppressed for both the start and the finish.
     */
    private void launchGame() {
        mAnimationHandler.removeCallbacks(mDotAnimation);
        final Intent intent = new Intent(this, MuNativeActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        vexStopPanels();
        mPanelsActive = true;
        vexRefreshStatus();
        FullscreenHelper.apply(this);
        // Resumes an APK install after the user returns from the unknown-sources settings; if
        // permission is still missing the status just asks again.
        if (mWaitingForUnknownSources && mPendingApkFile != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                updateStatus("APK INSTALL PERMISSION REQUIRED");
            } else {
                mWaitingForUnknownSources = false;
                beginPackageInstall(mPendingApkFile);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) FullscreenHelper.apply(this);
    }

    /**
     * Converts dp to pixels, e.g. 12 dp at density 2.0 gives 24 px.
     */
    private int dp(final int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDestroy() {
        if (mEngine != null) mEngine.close();
        vexStopPanels();
        if (mNews != null) vexDestroyWeb(mNews);
        if (mServer != null) vexDestroyWeb(mServer);
        mAnimationHandler.removeCallbacks(mDotAnimation);
        mInstaller.shutdownNow();
        super.onDestroy();
    }

    /**
     * Links must load first because vexPanels and vexButtons read them through vexUrl. The
     * background image fills the screen with a translucent column on top: title, panels taking the
     * remaining height, and the footer.
     */
    private void showInstallerScreen() {
        vexLoadLinks();
        FrameLayout root = new FrameLayout(this);
        ImageView image = new ImageView(this);
        image.setImageResource(R.drawable.bootstrap_loading);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setBackgroundColor(0xCC0C0D0E);
        int pad = dp(12);
        main.setPadding(pad, pad, pad, pad);
        main.addView(vexLabel("NORDHAVEN — LAUNCHER"), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        main.addView(vexPanels(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        main.addView(vexFooter(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(main, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // The dot animation stops itself only through removeCallbacks, as in showReadyState and
        // launchGame.
        mAnimationHandler.post(mDotAnimation);
        mRefresh = new VexStatusRefresh(this);
    }

    /**
     * Marks the launcher ready, stops the dots, shows full progress and enables the play button;
     * callers reach it on the UI thread through runOnUiThread or vexReady.
     */
    private void showReadyState() {
        mReady = true;
        mAnimationHandler.removeCallbacks(mDotAnimation);
        mStatusBase = "CLIENTE ATUALIZADO";
        if (mStatus != null) mStatus.setText("CLIENTE ATUALIZADO");
        if (mPercent != null) mPercent.setText("100%");
        if (mProgress != null) mProgress.setProgress(100);
        if (mPlayButton != null) {
            mPlayButton.setEnabled(true);
            mPlayButton.setAlpha(1f);
        }
    }

    /**
     * Clearing mReady before launching means repeated taps start the game only once.
     */
    public static void vexLaunchGame(GameBootstrapActivity activity) {
        if (!activity.mReady) return;
        activity.mReady = false;
        activity.launchGame();
    }

    /**
     * A compact button whose click goes to a VexLinkClick for url; the play button replaces this
     * listener.
     */
    private Button vexButton(String label, String url) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(12);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setAllCaps(false);
        button.setOnClickListener(new VexLinkClick(this, url));
        return button;
    }

    private LinearLayout vexButtons() {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // The play button starts disabled and half transparent until showReadyState; equal weights
        // give the five buttons equal width.
        Button playButton = vexButton("JOGAR", "");
        mPlayButton = playButton;
        playButton.setEnabled(false);
        playButton.setAlpha(0.5f);
        playButton.setOnClickListener(new VexPlayClickListener(this));
        row.addView(playButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(vexButton("CADASTRO", vexUrl("register", "")), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(vexButton("SITE", vexUrl("site", "https://portal.example/")), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(vexButton("DISCORD", vexUrl("discord", "https://discord.gg/example")), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(vexButton("RANKING", vexUrl("ranking", "")), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        VexInterface.adaptButtons(row);
        return row;
    }

    /**
     * The view is detached from its parent before destroy.
     */
    private void vexDestroyWeb(WebView web) {
        if (web.getParent() instanceof ViewGroup) {
            ((ViewGroup) web.getParent()).removeView(web);
        }
        web.stopLoading();
        web.destroy();
    }

    /**
     * Creates and stores the status label, percent label, progress bar and play button, which stay
     * null until this runs; updateStatus and updateProgress check for null.
     */
    private LinearLayout vexFooter() {
        LinearLayout box = new LinearLayout(this);
        mFooter = box;
        box.setOrientation(LinearLayout.VERTICAL);

        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.addView(mStatus = vexLabel("VERIFICANDO ARQUIVOS"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        line.addView(mPercent = vexLabel("0%"), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        mProgress = bar;

        bar.setMax(100);
        bar.setIndeterminate(false);

        box.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        box.addView(vexButtons(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return box;
    }

    private TextView vexLabel(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(0xFFEBDE54);
        view.setTextSize(12);
        view.setTypeface(null, android.graphics.Typeface.BOLD);
        return view;
    }

    /**
     * A missing or unreadable asset leaves an empty Properties, so vexUrl returns its fallbacks.
     */
    private void vexLoadLinks() {
        mLinks = new Properties();
        try {
            InputStream input = getAssets().open("nordera_launcher.properties");
            try {
                mLinks.load(input);
            } finally {
                input.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * News panel and server-status panel side by side with weights 2:1, so news takes two thirds
     * of the width.
     */
    private LinearLayout vexPanels() {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout news = new LinearLayout(this);
        news.setOrientation(LinearLayout.VERTICAL);
        news.addView(vexLabel("NOTÍCIAS"), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mNews = vexWeb(vexUrl("news", "https://portal.example/launcher/noticias.php"));
        news.addView(mNews, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        row.addView(news, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));

        LinearLayout status = new LinearLayout(this);
        status.setOrientation(LinearLayout.VERTICAL);
        mServerHeading = vexLabel("SERVIDOR — CARREGANDO…");
        status.addView(mServerHeading, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mServer = vexWeb(vexUrl("status", "https://portal.example/launcher/servidor.php"));
        status.addView(mServer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        row.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        return row;
    }

    /**
     * Clears the active flag and removes a pending refresh, ending the 30-second cycle until the
     * next onResume.
     */
    private void vexStopPanels() {
        mPanelsActive = false;
        if (mRefresh != null) mAnimationHandler.removeCallbacks(mRefresh);
    }

    /**
     * Returns the configured value or the fallback, trimmed.
     */
    private String vexUrl(String key, String fallback) {
        return mLinks.getProperty(key, fallback).trim();
    }

    /**
     * Throws when any non-blank, non-comment line fails parseUpdateEntry or has a CRC that is not
     * eight hex digits, or when no entry line exists.
     */
    static void vexValidateManifest(String content) throws IOException {
        int entries = 0;
        for (String line : content.split("\\r?\\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("//")) {
                continue;
            }
            UpdateEntry entry = parseUpdateEntry(line);
            // parseUpdateEntry checks only the CRC length; this adds the hex-digit check.
            if (entry == null || !entry.crcHex.matches("[0-9A-Fa-f]{8}")) {
                throw new IOException("Manifesto vazio ou invalido");
            }
            entries++;
        }
        if (entries == 0) {
            throw new IOException("Manifesto vazio ou invalido");
        }
    }

    /**
     * Panels load with JavaScript, file and content access off and no cache, so every load,
     * including each status refresh, fetches fresh content.
     */
    private WebView vexWeb(String url) {
        WebView web = new WebView(this);
        web.setBackgroundColor(0xFF0D0E0E);
        web.setWebViewClient(new VexWebClient(this));
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.loadUrl(url);
        return web;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FullscreenHelper.apply(this);

        showInstallerScreen();

        if (!VexSecurity.integrity(this)) {
            showFatalError("Falha de integridade do cliente. Reinstale o APK oficial do Nordhaven.");
            return;
        }

        mEngine = new VexUpdateEngine(this, this, mLinks, mFooter);

        // Replaces the VexWebClient set in vexWeb; only the server panel gets the heading label.
        mServer.setWebViewClient(new VexPanelClient(this, mServerHeading));
        mNews.setWebViewClient(new VexPanelClient(this, null));

        mEngine.start();
    }

    @Override
    protected void onPause() {
        vexStopPanels();
        super.onPause();
    }

    public void vexInstallApk(File apkFile) {
        requestApkInstallation(apkFile);
    }

    /**
     * Rethrows IOException unchecked, so callers get the original exception without a throws
     * clause.
     */
    public boolean vexIsApkNewer(File apkFile) {
        try {
            return isApkUpdateNewer(apkFile);
        } catch (IOException exception) {
            throw sneakyThrow(exception);
        }
    }

    /**
     * Clears the ready flag and greys out the play button, undoing showReadyState.
     */
    public void vexLock() {
        mReady = false;
        if (mPlayButton != null) {
            mPlayButton.setEnabled(false);
            mPlayButton.setAlpha(0.5f);
        }
    }

    public void vexProgress(int percent) {
        updateProgress(percent);
    }

    public void vexReady() {
        showReadyState();
    }

    /**
     * Reloads the status page and schedules mRefresh 30 seconds later, only while panels are
     * active.
     */
    public void vexRefreshStatus() {
        if (mPanelsActive && mServer != null) {
            mServer.loadUrl(vexUrl("status", "https://portal.example/launcher/servidor.php"));
            mAnimationHandler.postDelayed(mRefresh, 30000);
        }
    }

    public void vexStatus(String text) {
        updateStatus(text);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the checked exception passes through as is; the
        // RuntimeException return type lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }

    /**
     * One manifest line: remotePath is the raw first column, localPath the normalized path
     * relative to Data, crcHex eight upper-case characters and size the expected byte length.
     */
    static final class UpdateEntry {
        final String remotePath;
        final String localPath;
        final String crcHex;
        final long size;

        UpdateEntry(final String remotePath, final String localPath, final String crcHex, final long size) {
            this.remotePath = remotePath;
            this.localPath = localPath;
            this.crcHex = crcHex;
            this.size = size;
        }
    }
}
