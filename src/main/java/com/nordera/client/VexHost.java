/*
 * Callback interface for status text, an integer progress value, ready and lock signals, and two
 * methods that take an APK file.
 */
package com.nordera.client;

import java.io.File;

public interface VexHost {
    void vexStatus(String msg);
    void vexProgress(int value);
    void vexReady();
    void vexLock();
    boolean vexIsApkNewer(File apk);
    void vexInstallApk(File apk);
}
