/*
 * Stand-in for the native game engine (libtelvitro.so, libvexinput.so), which is not rebuilt here.
 * It is a Robolectric shadow: NativeActivity.onCreate does what Activity.onCreate does and loads no
 * native code, and the native methods of MuNativeActivity keep what reached the engine.
 */
package com.nordera.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.telvitro.client.MuNativeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(NativeActivity.class)
public class ShadowNativeEngine extends ShadowActivity {
    @RealObject private NativeActivity realNativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // Calls Activity.onCreate directly, so no native library is loaded. The real
        // NativeActivity.onCreate loads the app's native code and starts it.
        reflector(ActivityReflector.class, realNativeActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }

    /** The engine's side of MuNativeActivity: what its native methods handed over. */
    @Implements(MuNativeActivity.class)
    public static class Engine extends ShadowNativeEngine {
        public static final List<String> texts = new ArrayList<>();
        public static final List<Integer> deletes = new ArrayList<>();
        public static int enters;
        public static final List<Boolean> keyboard = new ArrayList<>();
        public static final List<Boolean> vexKeyboard = new ArrayList<>();
        /** Each physical key as {keyCode, action, repeatCount}. */
        public static final List<int[]> keys = new ArrayList<>();
        public static int releases;
        public static final List<Boolean> pushToTalk = new ArrayList<>();
        public static final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        public static final List<Integer> pcmBlocks = new ArrayList<>();

        @Resetter
        public static synchronized void reset() {
            texts.clear();
            deletes.clear();
            enters = 0;
            keyboard.clear();
            vexKeyboard.clear();
            keys.clear();
            releases = 0;
            pushToTalk.clear();
            pcm.reset();
            pcmBlocks.clear();
        }

        @Implementation
        protected synchronized void nativeVexSetKeyboardVisible(boolean visible) {
            vexKeyboard.add(visible);
        }

        /** The engine takes every key but the system's own (volume, back, home, media...). */
        @Implementation
        protected synchronized boolean nativeOnPhysicalKey(int keyCode, int action, int repeatCount) {
            keys.add(new int[] {keyCode, action, repeatCount});
            return !new KeyEvent(action, keyCode).isSystem();
        }

        @Implementation
        protected synchronized void nativeReleaseAllKeys() {
            releases++;
        }

        @Implementation
        protected static synchronized void nativeSetKeyboardVisible(boolean visible) {
            keyboard.add(visible);
        }

        @Implementation
        protected static synchronized void nativeOnTextInput(String text) {
            texts.add(text);
        }

        @Implementation
        protected static synchronized void nativeOnDeleteText(int count) {
            deletes.add(count);
        }

        @Implementation
        protected static synchronized void nativeVoicePushToTalk(boolean pressed) {
            pushToTalk.add(pressed);
        }

        @Implementation
        protected static synchronized void nativeOnVoicePcm(byte[] pcmData, int len) {
            pcm.write(pcmData, 0, len);
            pcmBlocks.add(len);
        }

        @Implementation
        protected static synchronized void nativeOnEnterPressed() {
            enters++;
        }
    }
}
