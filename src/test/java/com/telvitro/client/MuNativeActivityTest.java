/*
 * Robolectric tests that drive MuNativeActivity through its lifecycle and its keyboard and voice
 * methods, then check what reached the engine through the static records of the Engine shadow.
 * Each test starts from cleared records and a newly set-up activity. Keyboard showing and hiding
 * is simulated by sending IME window insets to the decor view. The private fields mVoiceRecorder
 * and mVexVoice are read by reflection to check that voice objects are created and dropped.
 */
package com.telvitro.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.nordera.stubs.ShadowNativeEngine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MuNativeActivityTest {
    private ActivityController<MuNativeActivity> controller;
    private MuNativeActivity activity;

    /**
     * The Engine records are static, so they are cleared before the activity is built; setup()
     * then takes the activity through create, start and resume.
     */
    @Before
    public void start() {
        Engine.reset();
        Context app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MuNativeActivity.class, new Intent(app, MuNativeActivity.class)).setup();
        activity = controller.get();
    }

    /**
     * The text proxy is expected to be the last child added to the decor view.
     */
    private EditText proxy() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        return (EditText) decor.getChildAt(decor.getChildCount() - 1);
    }

    private boolean softInputVisible() {
        return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    /**
     * Builds insets in which only the IME visibility is set and sends them through the decor view,
     * standing in for the soft keyboard opening or closing.
     */
    private void imeInsets(boolean visible) {
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(
                new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), visible).build());
    }

    @Test
    public void screenStartsWithProxyPermissionRequestAndScreenKeptOn() {
        // The proxy is 1 pixel wide, and the permission request made during set-up is expected to
        // use request code 2001.
        assertEquals(1, proxy().getLayoutParams().width);
        assertEquals(2001, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void keyboardCarriesTextAndEnterToTheEngine() {
        Engine.texts.clear(); // the proxy's own set-up hands over its empty text
        activity.showKeyboard("ola");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(softInputVisible());
        assertEquals("ola", proxy().getText().toString());
        // Setting the proxy text from showKeyboard is not forwarded to the engine; only later
        // edits are.
        assertTrue(Engine.texts.isEmpty());

        proxy().append("!");
        // An edit made in the proxy sends the whole text, not just the appended character.
        assertEquals(List.of("ola!"), Engine.texts);
        activity.syncKeyboardText("limpo");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("limpo", proxy().getText().toString());
        // syncKeyboardText replaces the proxy text without a second forward, so the count stays at
        // 1.
        assertEquals(1, Engine.texts.size());

        imeInsets(true);
        imeInsets(true);
        imeInsets(false);
        // Two "visible" insets in a row give only one report, so both engine calls fire only when
        // visibility changes.
        assertEquals(List.of(true, false), Engine.keyboard);
        assertEquals(List.of(true, false), Engine.vexKeyboard);

        proxy().onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        // Both the editor's Done action and an Enter key on the proxy count as one Enter each, and
        // both hide the soft keyboard.
        assertEquals(1, Engine.enters);
        assertFalse(softInputVisible());
        activity.showKeyboard("");
        proxy().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Engine.enters);
        assertFalse(softInputVisible());
    }

    @Test
    public void physicalKeysReachTheEngineWhileTheKeyboardIsHidden() {
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W)));
        assertEquals(KeyEvent.KEYCODE_W, Engine.keys.get(0)[0]);
        imeInsets(true);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S));
        // While the IME is visible, the S key is not passed to the engine, so only the W from
        // before stays recorded.
        assertEquals(1, Engine.keys.size());
        imeInsets(false);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // Each volume key moves the music stream by one step: 5 goes up to 6, then two presses
        // down give 4.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void captureHands20msBlocksToTheEngineOnceAllowed() throws Exception {
        Object atStart = shadowOf(activity).getLastRequestedPermission();
        activity.voiceStartCapture();
        // Without RECORD_AUDIO, starting capture makes a new permission request (a different
        // object) that again uses code 2001.
        assertNotSame(atStart, shadowOf(activity).getLastRequestedPermission());
        assertEquals(2001, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.voiceStartCapture();
        // Blocks arrive without action from the test thread, so it waits up to 200 × 10 ms for the
        // first one.
        for (int i = 0; i < 200 && Engine.pcmBlocks.isEmpty(); i++) Thread.sleep(10);
        activity.voiceStopCapture();
        assertNull(ReflectionHelpers.getField(activity, "mVoiceRecorder"));
        // The stub's static synchronized methods lock Engine.class, so holding that lock keeps the
        // list from changing while it is read.
        synchronized (Engine.class) {
            assertFalse(Engine.pcmBlocks.isEmpty());
            // 640 bytes is 320 16-bit samples per block.
            for (int length : Engine.pcmBlocks) assertEquals(640, length);
        }
    }

    @Test
    public void voiceEnginePlaysAndMixesReceivedSpeech() throws Exception {
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        AudioTrack[] track = new AudioTrack[1];
        // Track writes can come from a thread other than the test's, so every access to played
        // shares its lock.
        ShadowAudioTrack.addAudioDataListener((t, data, format) -> {
            synchronized (played) {
                track[0] = t;
                played.write(data, 0, data.length);
            }
        });
        activity.voicePlayPcm(new byte[] {1, 2, 3, 4}, 4);
        assertEquals(4, played.size());
        activity.voiceStopPlayback();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track[0].getState());

        // With no packet, the call with 0x564F and 3 is expected to set the engine's volume scalar
        // to 0.3.
        activity.voiceAdpcmRx(null, 0, 0x564F, 3);
        VexVoiceEngine engine = ReflectionHelpers.getField(activity, "mVexVoice");
        assertEquals(0.3f, engine.getVolumeScalar(), 0.001f);

        played.reset();
        for (int packet = 0; packet < 10; packet++) {
            // Speakers 7 and 8 each get ten 163-byte packets with predictors 1000 and 3000; each
            // packet decodes to 320 samples.
            activity.voiceAdpcmRx(VexVoiceEngineTest.packet(1000), 163, 7, 1);
            activity.voiceAdpcmRx(VexVoiceEngineTest.packet(3000), 163, 8, 1);
        }
        // Advances the main looper 20 ms at a time, up to 500 rounds, until four 640-byte frames
        // have been played.
        for (int i = 0; i < 500 && played.size() < 640 * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(2);
        }
        synchronized (played) {
            byte[] pcm = played.toByteArray();
            assertTrue(pcm.length >= 640 * 4);
            // Sample 319 of the second frame: (1000 + 3000) at gain 1/2.
            assertEquals(2000, (short) ((pcm[640 + 638] & 255) | (pcm[640 + 639] << 8)), 1);
        }
    }

    @Test
    public void pauseClosesVoiceAndReleasesKeysResumeMakesANewEngine() {
        VexVoiceEngine before = ReflectionHelpers.getField(activity, "mVexVoice");
        controller.pause();
        assertNull(ReflectionHelpers.getField(activity, "mVexVoice"));
        // Pausing drops the voice engine and calls nativeReleaseAllKeys exactly once; resuming
        // builds a different engine.
        assertEquals(1, Engine.releases);
        controller.resume();
        VexVoiceEngine after = ReflectionHelpers.getField(activity, "mVexVoice");
        assertNotNull(after);
        assertNotSame(before, after);
    }
}
