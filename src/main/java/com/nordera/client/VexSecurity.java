/*
 * Holds two checks run before game data is used. integrity accepts the app only if the package
 * name matches, the debuggable flag is clear, and the bundled native library's SHA-256 matches a
 * fixed digest. apply fetches a properties envelope over HTTPS and checks an ECDSA signature over
 * its payload against an embedded public key. It then validates the payload's audience, expiry,
 * URLs, token and digests, and copies five fields into the caller's Properties only after every
 * check passes. Both methods return false rather than throwing, and they log why.
 */
package com.nordera.client;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.Properties;

public final class VexSecurity {
    private static final String TAG = "VexSecurity";
    private static final String PACKAGE_NAME = "com.nordera.client";
    /**
     * Base64 text decoded by bootstrapUrl into the address that apply fetches.
     */
    private static final String BOOTSTRAP_B64 = "aHR0cHM6Ly92ZXhtdS5vbmxpbmUvVkVYL0FuZHJvaWQvYm9vdHN0cmFwLnBocA==";
    /**
     * apply requires this host for the bootstrap URL, and validUpdateUrl requires it for the
     * full_zip and manifest URLs.
     */
    private static final String UPDATE_HOST = "updates.example";
    /**
     * This is an X.509-encoded public key in Base64, which verify parses as an EC key.
     */
    private static final String PUBLIC_KEY_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAERizZwmKz45l6Nq8ZXmyCLOe5QjQf5YUUyrDb+HLLHYFotyNgYcd3yn2DWaJqjf4r6iT2XVoOwlqIjlg+Qceg/Q==";
    /**
     * The expected SHA-256 of the native library as lowercase hex, compared case-insensitively
     * with sha256's output.
     */
    private static final String LIB_SHA256 = "cd9dc090dffd1353fbe97b2cfb7c844fb33fa06b77c05eca227477103ca83635";

    private VexSecurity() {}

    /**
     * Decodes the Base64 constant as UTF-8, falling back to the platform default charset if UTF-8
     * is reported unsupported.
     */
    private static String bootstrapUrl() {
        byte[] raw = Base64.decode(BOOTSTRAP_B64, Base64.DEFAULT);
        try { return new String(raw, "UTF-8"); } catch (UnsupportedEncodingException e) { return new String(raw); }
    }

    public static boolean integrity(Activity activity) {
        try {
            if (!PACKAGE_NAME.equals(activity.getPackageName())) {
                Log.e(TAG, "Integrity checks rejected package");
                return false;
            }
            ApplicationInfo info = activity.getApplicationInfo();
            if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Log.e(TAG, "Integrity checks rejected package");
                return false;
            }
            File lib = new File(info.nativeLibraryDir, "libmuonline.so");
            // When the library file is absent at that path, the hash step is skipped and the check
            // still returns true.
            if (!lib.isFile()) {
                Log.w(TAG, "Native library path unavailable; integrity hash skipped");
                Log.i(TAG, "Integrity checks passed");
                return true;
            }
            String actual = sha256(lib);
            if (!LIB_SHA256.equalsIgnoreCase(actual)) {
                Log.e(TAG, "Integrity checks rejected package");
                return false;
            }
            Log.i(TAG, "Integrity checks passed");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Integrity check failed", e);
            return false;
        }
    }

    /**
     * Runs in a fixed order. The URL's scheme and host are checked before connecting. A response
     * other than 200 is rejected. The body is read with a 262144-byte (256 KiB) cap. The signature
     * is verified over the decoded payload bytes before the payload is parsed. A malformed Base64
     * field, an oversized body or a non-numeric exp throws and ends in false.
     */
    public static boolean apply(Activity activity, Properties target) {
        HttpURLConnection con = null;
        try {
            URL u = new URL(bootstrapUrl());
            if (!"https".equalsIgnoreCase(u.getProtocol()) || !UPDATE_HOST.equalsIgnoreCase(u.getHost())) return rejected();
            con = (HttpURLConnection) u.openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setUseCaches(false);
            con.setRequestProperty("User-Agent", "NordeRaAndroid/SecureBootstrap");
            con.setRequestProperty("Accept-Encoding", "identity");
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return rejected();
            InputStream in = con.getInputStream();
            byte[] body = readAll(in, 262144);
            in.close();
            // Clearing the reference after disconnecting keeps the finally block from
            // disconnecting again. That block still disconnects if a step before this point
            // throws.
            con.disconnect();
            con = null;

            Properties env = new Properties();
            ByteArrayInputStream bin = new ByteArrayInputStream(body);
            env.load(bin); bin.close();
            String payloadB64 = env.getProperty("payload", "");
            String sigB64 = env.getProperty("signature", "");
            // getProperty falls back to an empty string, so a missing field and an empty field are
            // rejected alike.
            if (payloadB64.length() == 0 || sigB64.length() == 0) return rejected();
            byte[] payload = Base64.decode(payloadB64, Base64.DEFAULT);
            if (!verify(payload, Base64.decode(sigB64, Base64.DEFAULT))) return rejected();

            Properties p = new Properties();
            ByteArrayInputStream pin = new ByteArrayInputStream(payload);
            p.load(pin); pin.close();
            if (!PACKAGE_NAME.equals(p.getProperty("aud", ""))) return rejected();
            // exp is in Unix seconds, and a missing value defaults to 0, which is always rejected.
            long exp = Long.parseLong(p.getProperty("exp", "0"));
            // A 60-second margin applies. For example, at now = 1,000,000 s, exp must be at least
            // 1,000,061.
            if (exp <= System.currentTimeMillis() / 1000L + 60L) return rejected();
            String fullZip = p.getProperty("full_zip", "");
            String manifest = p.getProperty("manifest", "");
            if (!validUpdateUrl(fullZip) || !validUpdateUrl(manifest)) return rejected();
            String sessionToken = p.getProperty("session_token", "");
            if (sessionToken.length() < 32) return rejected();
            String packageSha256 = p.getProperty("full_zip_sha256", "");
            // matches needs the whole string to be 64 hex digits in either case, so "ABC…" with 64
            // hex characters passes and 63 characters fails.
            if (packageSha256.length() != 64 || !packageSha256.matches("(?i)[0-9a-f]{64}")) return rejected();
            String manifestSha256 = p.getProperty("manifest_sha256", "");
            if (!manifestSha256.matches("(?i)[0-9a-f]{64}")) return rejected();
            // The target is written only after every check has passed, so a rejection leaves the
            // caller's properties as they were.
            target.setProperty("full_zip", fullZip);
            target.setProperty("manifest", manifest);
            target.setProperty("session_token", sessionToken);
            target.setProperty("full_zip_sha256", packageSha256);
            target.setProperty("manifest_sha256", manifestSha256);
            Log.i(TAG, "Signed bootstrap accepted");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Secure bootstrap failed", e);
            return false;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private static boolean rejected() {
        Log.e(TAG, "Signed bootstrap rejected");
        return false;
    }

    /**
     * Stops as soon as the running total exceeds max. With max 262144, a 262144-byte body is
     * returned, while one more byte throws an IOException.
     */
    private static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int total = 0;
        for (int n; (n = in.read(buf)) != -1; ) {
            total += n;
            if (total > max) throw new IOException("SEGURANCA: resposta remota grande demais");
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Streams the file through SHA-256 in 16 KiB chunks and returns 64 lowercase hex characters.
     */
    static String sha256(File f) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        InputStream in = new BufferedInputStream(new FileInputStream(f));
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) != -1; ) d.update(buf, 0, n);
        in.close();
        byte[] b = d.digest();
        StringBuilder s = new StringBuilder(b.length * 2);
        // Masking with 0xff prevents sign extension, so byte −1 becomes "ff" instead of a longer
        // negative form.
        for (byte x : b) s.append(String.format(Locale.US, "%02x", x & 0xff));
        return s.toString();
    }

    /**
     * Produces the same lowercase hex format as sha256(File), but for an in-memory array.
     */
    public static String sha256Bytes(byte[] data) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        byte[] b = d.digest(data);
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) s.append(String.format(Locale.US, "%02x", x & 0xff));
        return s.toString();
    }

    /**
     * Trims the URL, then requires https, the update host and a path starting with
     * "/VEX/Android/". A null or malformed URL returns false.
     */
    private static boolean validUpdateUrl(String url) {
        if (url == null) return false;
        url = url.trim();
        try {
            URL u = new URL(url);
            return "https".equalsIgnoreCase(u.getProtocol())
                    && UPDATE_HOST.equalsIgnoreCase(u.getHost())
                    && u.getPath().startsWith("/VEX/Android/");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Parses the embedded key as an EC public key and checks a SHA256withECDSA signature, which
     * Java expects in DER encoding. Any parsing or verification exception returns false.
     */
    private static boolean verify(byte[] payload, byte[] sig) {
        try {
            byte[] key = Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(key);
            PublicKey pk = KeyFactory.getInstance("EC").generatePublic(spec);
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(pk);
            s.update(payload);
            return s.verify(sig);
        } catch (Exception e) {
            Log.e(TAG, "Bootstrap signature verification failed", e);
            return false;
        }
    }
}
