/*
 * Connects a native-code activity to Android keyboard input and voice audio. A hidden one-pixel
 * EditText holds the soft keyboard and forwards its text and Enter presses to native code. Inset
 * or layout listeners report keyboard visibility through setKeyboardVisible, and while the
 * keyboard is hidden dispatchKeyEvent offers physical keys to native code first. Voice capture
 * records 16 kHz mono 16-bit PCM on a background thread and pushes chunks to native code. Playback
 * lazily creates an AudioTrack whose volume comes from the VexVoiceEngine that voiceAdpcmRx feeds.
 * The recorder, player and engine are shared across threads under the instance lock or volatile
 * fields, and onPause and onDestroy tear all three down.
 */
package com.telvitro.client;

import android.app.NativeActivity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.nordera.client.FullscreenHelper;

public class MuNativeActivity extends NativeActivity {
    private static final String TAG = "TelviTro";
    private EditText mImeProxy;
    /**
     * True only while setImeProxyText is changing the proxy's text, so the TextWatcher does not
     * echo that text back to native code as if the user had typed it.
     */
    private boolean mSyncingImeText;
    /**
     * Volatile because the record thread reads it in its loop without holding the lock.
     */
    private volatile boolean mVoiceRecording;
    private AudioRecord mVoiceRecorder;
    private Thread mVoiceRecordThread;
    private AudioTrack mVoicePlayer;
    /**
     * Last visibility passed to setKeyboardVisible. dispatchKeyEvent reads it to decide whether
     * physical keys go to native code first.
     */
    private boolean mKeyboardVisible;
    private static boolean sVexInputLoaded;
    /**
     * Volatile because playback, packet delivery and lifecycle code all read it. It is null after
     * vexCloseVoice until onResume creates a new engine.
     */
    private volatile VexVoiceEngine mVexVoice = new VexVoiceEngine();

    static {
        // Both libraries load in one try, so the flag is true only when both "telvitro" and
        // "vexinput" loaded. Every call into the vexinput natives checks sVexInputLoaded first.
        Log.i(TAG, "=== MuNativeActivity static initializer ===");
        try {
            Log.i(TAG, "Loading native library 'telvitro'...");
            System.loadLibrary("telvitro");
            System.loadLibrary("vexinput");
            sVexInputLoaded = true;
            Log.i(TAG, "Native library loaded successfully!");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native library: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "Exception loading native library: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private native void nativeVexSetKeyboardVisible(boolean visible);
    private native boolean nativeOnPhysicalKey(int keyCode, int action, int repeatCount);
    private native void nativeReleaseAllKeys();
    private static native void nativeSetKeyboardVisible(boolean visible);
    private static native void nativeOnTextInput(String text);
    private static native void nativeOnDeleteText(int count);
    private static native void nativeVoicePushToTalk(boolean pressed);
    private static native void nativeOnVoicePcm(byte[] pcm, int len);
    private static native void nativeOnEnterPressed();

    private void setKeyboardVisible(boolean visible) {
        // The inset and layout listeners fire on every pass, so this check sends only real
        // transitions to native code. Ten layout passes with the keyboard up produce one call.
        if (mKeyboardVisible == visible) return;
        mKeyboardVisible = visible;

        if (sVexInputLoaded) {
            nativeVexSetKeyboardVisible(visible);
        }

        // The vexinput call is guarded by the load flag. This static native is wrapped instead, so
        // a missing symbol (UnsatisfiedLinkError) is swallowed and the recorded visibility still
        // stands.
        try {
            nativeSetKeyboardVisible(visible);
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "=== MuNativeActivity.onCreate() ===");
        try {
            FullscreenHelper.apply(this);
            super.onCreate(savedInstanceState);
            FullscreenHelper.apply(this);

            // Volume keys then adjust the music stream, the same stream the voice AudioTrack plays
            // on.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Request mic permission up front.
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // The result is not awaited here. voiceStartCapture checks the permission again on
                // every call and uses the same request code 2001.
                requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 2001);
            }

            // Create IME proxy view (lets the system IME show/hide)
            mImeProxy = new EditText(this) {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    // Enter arriving as a key event is sent to native code and closes the
                    // keyboard. It is consumed so the single-line EditText does not also act on
                    // it.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        Log.i(TAG, "onKeyDown: ENTER");
                        try {
                            nativeOnEnterPressed();
                        } catch (Throwable ignored) {
                        }
                        hideKeyboard();
                        return true;
                    }
                    return super.onKeyDown(keyCode, event);
                }

                @Override
                public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
                    InputConnection ic = super.onCreateInputConnection(outAttrs);
                    // Set after super so these options replace whatever the EditText chose: no
                    // fullscreen extract view, and a Done action key that onEditorAction handles.
                    outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE;
                    return ic;
                }

                @Override
                public boolean onCheckIsTextEditor() {
                    return true;
                }
            };
            mImeProxy.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Native code receives the whole field content after each edit, not a delta.
                    // Typing "ab" then "c" sends "ab" and then "abc".
                    if (mSyncingImeText || s == null) return;
                    try {
                        nativeOnTextInput(s.toString());
                    } catch (Throwable ignored) {
                    }
                }
            });

            mImeProxy.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done, Next and Go all count as Enter. Any other action returns false and
                    // gets the default handling.
                    if (actionId != EditorInfo.IME_ACTION_DONE
                            && actionId != EditorInfo.IME_ACTION_NEXT
                            && actionId != EditorInfo.IME_ACTION_GO) return false;
                    Log.i(TAG, "onEditorAction: ENTER");
                    try {
                        nativeOnEnterPressed();
                    } catch (Throwable ignored) {
                    }
                    hideKeyboard();
                    return true;
                }
            });

            // A transparent 1×1 view stays effectively invisible but can still take focus and own
            // the soft keyboard.
            mImeProxy.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
            mImeProxy.setBackgroundColor(0x00000000);
            mImeProxy.setFocusable(true);
            mImeProxy.setFocusableInTouchMode(true);
            mImeProxy.setSingleLine(true);
            final ViewGroup decor = (ViewGroup) getWindow().getDecorView();
            decor.addView(mImeProxy);

            // On API 30 and later, visibility is read directly from the IME inset type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                decor.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        setKeyboardVisible(insets.isVisible(WindowInsets.Type.ime()));
                        return insets;
                    }
                });
            } else {
                decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        android.graphics.Rect r = new android.graphics.Rect();
                        decor.getWindowVisibleDisplayFrame(r);
                        int screenHeight = decor.getRootView().getHeight();
                        int keypadHeight = screenHeight - r.bottom;
                        // Fallback heuristic: the keyboard counts as visible when the area below
                        // the visible frame is more than 15% of the root height. With root 2000
                        // and frame bottom 1200, 800 > 300 means visible. With frame bottom 1900,
                        // 100 ≤ 300 means hidden. A zero height before layout means hidden.
                        boolean visible = screenHeight > 0 && keypadHeight > (screenHeight * 15 / 100);
                        setKeyboardVisible(visible);
                    }
                });
            }
            Log.i(TAG, "IME proxy view created");
        } catch (Exception e) {
            Log.e(TAG, "Exception in onCreate: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        final int action = event.getAction();
        final int repeat = event.getRepeatCount();

        // While the keyboard is up, keys skip native code and reach the focused proxy EditText
        // through normal dispatch.
        if (!mKeyboardVisible) {
            // Feed physical keys into native while the IME is hidden.
            // Only consume when native actually handles it; otherwise let the system dispatch normally.
            if (sVexInputLoaded && nativeOnPhysicalKey(keyCode, action, repeat)) {
                return true;
            }
        }
        // Route volume up/down/mute keys to the music stream.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Only ACTION_DOWN changes the volume, including auto-repeat downs. Both down and up
            // are consumed so the system does not also adjust its default stream.
            if (action == KeyEvent.ACTION_DOWN) {
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (am != null) {
                    int dir = (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                            ? AudioManager.ADJUST_RAISE
                            : ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                            ? AudioManager.ADJUST_LOWER
                            : AudioManager.ADJUST_TOGGLE_MUTE);
                    am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            dir, AudioManager.FLAG_SHOW_UI);
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "=== MuNativeActivity.onStart() ===");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "=== MuNativeActivity.onResume() ===");
        super.onResume();
        // onPause closes the engine and clears this field. Without recreating it here,
        // voiceAdpcmRx would drop every packet after a pause and resume.
        if (mVexVoice == null) {
            mVexVoice = new VexVoiceEngine();
        }
        FullscreenHelper.apply(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            FullscreenHelper.apply(this);
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "=== MuNativeActivity.onPause() ===");
        // Playback is stopped first, which resets the engine, and then the engine is closed.
        // Capture stops after that.
        voiceStopPlayback();
        vexCloseVoice();
        voiceStopCapture();
        if (sVexInputLoaded) {
            // Tells native code to drop any held keys, because their key-up events will not arrive
            // while the activity is paused.
            nativeReleaseAllKeys();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "=== MuNativeActivity.onStop() ===");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "=== MuNativeActivity.onDestroy() ===");
        voiceStopPlayback();
        vexCloseVoice();
        voiceStopCapture();
        super.onDestroy();
    }

    /**
     * Repeat calls while recording do nothing. Without the permission the method only requests it
     * and returns, so the caller must call again once it is granted.
     */
    public synchronized void voiceStartCapture() {
        if (mVoiceRecording) return;
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 2001);
            return;
        }

        final int sampleRate = 16000;
        final int channelCfg = AudioFormat.CHANNEL_IN_MONO;
        final int audioFmt = AudioFormat.ENCODING_PCM_16BIT;
        int minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelCfg, audioFmt);
        // getMinBufferSize returns a negative error code on failure, and Math.max turns that into
        // 4096. It also raises small minimums to 4096 bytes.
        int bufferSize = Math.max(minBuffer, 4096);
        try {
            mVoiceRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    sampleRate, channelCfg, audioFmt, bufferSize);
            if (mVoiceRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "VoiceChat AudioRecord init failed");
                mVoiceRecorder.release();
                mVoiceRecorder = null;
                return;
            }
            // The flag is set before the thread starts so the loop condition holds on its first
            // check.
            mVoiceRecording = true;
            mVoiceRecorder.startRecording();
            mVoiceRecordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // 640 bytes is 320 16-bit samples, which is 20 ms at 16 kHz.
                    byte[] buf = new byte[640];
                    final AudioRecord r = mVoiceRecorder;
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                        // The thread keeps its own reference r. The loop ends when the flag is
                        // cleared or when voiceStopCapture nulls or replaces mVoiceRecorder.
                        while (mVoiceRecording && r != null && mVoiceRecorder == r) {
                            int n = r.read(buf, 0, buf.length);
                            // A negative count is an AudioRecord error code and ends capture. Zero
                            // bytes waits 2 ms and retries.
                            if (n < 0) break;
                            if (n == 0) {
                                Thread.sleep(2);
                                continue;
                            }
                            nativeOnVoicePcm(buf, n);
                        }
                    } catch (Exception ignored) {
                    }
                    // vexCaptureEnded tears down only if r is still the current recorder, so a
                    // thread that finishes late cannot stop a newer capture.
                    vexCaptureEnded(r);
                }
            }, "MU-VoiceRecord");
            mVoiceRecordThread.start();
        } catch (Throwable t) {
            Log.e(TAG, "voiceStartCapture failed: " + t.getMessage());
            // Releases a recorder that may be half set up and clears the flag. The lock is
            // reentrant, so calling from this synchronized method is allowed.
            voiceStopCapture();
        }
    }

    public synchronized void voiceStopCapture() {
        // Clearing the flag first makes the record thread leave its loop at the next check.
        mVoiceRecording = false;
        try {
            AudioRecord r = mVoiceRecorder;
            if (r != null) {
                try { r.stop(); } catch (Throwable ignored) { }
                r.release();
                mVoiceRecorder = null;
            }
        } catch (Throwable ignored) {
        }
        // The thread is not joined. It exits by itself once it sees the cleared flag or the
        // changed recorder.
        mVoiceRecordThread = null;
    }

    public synchronized void voicePlayPcm(byte[] pcm, int len) {
        // Null or non-positive lengths are ignored. The write is clamped to the array size, so len
        // 800 with a 640-byte array writes 640 bytes.
        if (pcm == null || len <= 0) return;
        try {
            AudioTrack player = mVoicePlayer;
            VexVoiceEngine eng = mVexVoice;
            // Falls back to full volume when the engine is closed.
            float volume = (eng != null) ? eng.getVolumeScalar() : 1.0f;
            if (player == null) {
                int minBuffer = AudioTrack.getMinBufferSize(
                        16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                int bufferSize = Math.max(minBuffer, 4096);
                // Created lazily on the first packet: 16 kHz mono 16-bit stream on STREAM_MUSIC,
                // the stream that the volume keys control.
                // voiceStopPlayback releases it, and the next packet creates a new one.
                mVoicePlayer = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize, AudioTrack.MODE_STREAM);
                setVoicePlayerVolume(volume);
                mVoicePlayer.play();
            }
            // Applied on every packet, so a volume level set through voiceAdpcmRx takes effect on
            // the next write.
            setVoicePlayerVolume(volume);
            mVoicePlayer.write(pcm, 0, Math.min(len, pcm.length));
        } catch (Throwable t) {
            Log.e(TAG, "voicePlayPcm failed: " + t.getMessage());
        }
    }

    /**
     * The engine reset runs outside the lock. Player teardown runs inside it so it cannot
     * interleave with voicePlayPcm. Each step has its own try, so one failure does not skip
     * release.
     */
    public void voiceStopPlayback() {
        VexVoiceEngine eng = mVexVoice;
        if (eng != null) eng.reset();
        synchronized (this) {
            AudioTrack p = mVoicePlayer;
            if (p == null) return;
            try {
                p.pause();
            } catch (Throwable ignored) {
            }
            try {
                p.flush();
            } catch (Throwable ignored) {
            }
            try {
                p.stop();
            } catch (Throwable ignored) {
            }
            try {
                p.release();
            } catch (Throwable ignored) {
            }
            mVoicePlayer = null;
        }
    }

    /**
     * Clears the field before closing. After this, voiceAdpcmRx drops packets and voicePlayPcm
     * plays at volume 1.0.
     */
    private void vexCloseVoice() {
        VexVoiceEngine eng = mVexVoice;
        mVexVoice = null;
        if (eng != null) eng.close();
    }

    /**
     * Called from the record thread when its loop ends. Recorder identity is compared under the
     * lock so a stale thread cannot stop a newer recorder.
     */
    public void vexCaptureEnded(final AudioRecord record) {
        synchronized (this) {
            if (mVoiceRecorder != record) return;
            if (record == null) return;
            voiceStopCapture();
        }
    }

    /**
     * Does nothing when no player exists. The first packet applies the volume right after it
     * creates the player.
     */
    private void setVoicePlayerVolume(float volume) {
        AudioTrack player = mVoicePlayer;
        if (player == null) return;
        try {
            player.setVolume(volume);
        } catch (Throwable ignored) {
        }
    }

    /**
     * May be called from any thread, so the work is posted to the UI thread. The native text is
     * loaded first so the keyboard starts from it with the cursor at the end, and loading it does
     * not echo back to native code.
     */
    public void showKeyboard(final String currentText) {
        Log.i(TAG, "showKeyboard() called with text: " + currentText);
        try {
            runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && mImeProxy != null) {
                        setImeProxyText(currentText);
                        mImeProxy.requestFocus();
                        imm.showSoftInput(mImeProxy, InputMethodManager.SHOW_IMPLICIT);
                        Log.i(TAG, "Keyboard show requested via IME proxy");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception in showKeyboard runOnUiThread: " + e.getMessage());
                }
            }
        });
        } catch (Exception e) {
            Log.e(TAG, "Exception in showKeyboard: " + e.getMessage());
        }
    }

    /**
     * Replaces the proxy text from native state without calling nativeOnTextInput.
     */
    public void syncKeyboardText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setImeProxyText(text);
            }
        });
    }

    private void setImeProxyText(String text) {
        if (mImeProxy == null) return;
        String val = (text == null) ? "" : text;
        // setText runs afterTextChanged synchronously on this UI thread, so the flag is seen
        // there. The finally block clears it even if setText throws.
        mSyncingImeText = true;
        try {
            mImeProxy.setText(val);
            // Puts the cursor at the end: "hello" gives selection 5.
            mImeProxy.setSelection(mImeProxy.getText().length());
        } finally {
            mSyncingImeText = false;
        }
    }

    /**
     * Visibility state does not change here. The inset or layout listener reports the transition
     * once the keyboard actually hides.
     */
    public void hideKeyboard() {
        Log.i(TAG, "hideKeyboard() called");
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null && mImeProxy != null) {
                            imm.hideSoftInputFromWindow(mImeProxy.getWindowToken(), 0);
                            Log.i(TAG, "Keyboard hidden");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in hideKeyboard runOnUiThread: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception in hideKeyboard: " + e.getMessage());
        }
    }

    public void voiceAdpcmRx(byte[] data, int len, long prefix, int suffix) {
        // This marker value carries a volume level instead of audio
        if (prefix == 0x564F) {
            VexVoiceEngine eng = mVexVoice;
            if (eng != null) eng.setVolumeLevel(suffix);
            return;
        }
        VexVoiceEngine eng = mVexVoice;
        if (eng != null) eng.offer(data, len, prefix, suffix);
    }
}
