package com.telvitro.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class VexVoiceEngineTest {
    /** A 163-byte packet: header with the predictor and step index 0, then silence nibbles. */
    static byte[] packet(int predictor) {
        byte[] body = new byte[163];
        body[0] = (byte) predictor;
        body[1] = (byte) (predictor >> 8);
        return body;
    }

    private final VexVoiceEngine engine = new VexVoiceEngine(false);
    private final int[] state = new int[2];

    private short lastSample() {
        return ReflectionHelpers.<short[]>getField(engine, "output")[VexVoiceEngine.FRAME - 1];
    }

    @Test
    public void decodeReadsTheHeaderAndRejectsABadStepIndex() {
        short[] out = new short[1024];
        assertEquals(320, VexVoiceEngine.decode(packet(-1200), 163, state, out));
        assertEquals(-1200, out[319]);
        assertArrayEquals(new int[] {-1200, 0}, state);
        // A short packet goes on from the state: nibble 7 at step 7 adds 0 + 1 + 3 + 7.
        assertEquals(2, VexVoiceEngine.decode(new byte[] {0x07}, 1, state, out));
        assertEquals(-1200 + 11, out[0]);
        byte[] bad = packet(0);
        bad[2] = 89;
        int[] before = state.clone();
        assertEquals(0, VexVoiceEngine.decode(bad, 163, state, out));
        assertArrayEquals(before, state);
    }

    @Test
    public void speakerWaitsForItsJitterTarget() {
        engine.receive(packet(1000), 163, 1, 1, 0, state);
        assertEquals(0, engine.mixFrame(159));
        assertEquals(1, engine.mixFrame(160));

        // Packets 300 ms apart raise the target above 160 ms: 80 + 4 * jitter, in 20 ms steps.
        VexVoiceEngine jittery = new VexVoiceEngine(false);
        for (long now = 0; now <= 600; now += 300) jittery.receive(packet(1000), 163, 2, 1, now, state);
        assertEquals(0, jittery.mixFrame(219));
        assertEquals(1, jittery.mixFrame(220));
    }

    @Test
    public void overflowIsTrimmedAndConcealmentFadesToSilence() {
        for (int i = 0; i < 40; i++) engine.receive(packet(1000), 163, 1, 1, 0, state);
        int frames = 0;
        while (engine.mixFrame(1000) == 1 && lastSample() == 1000) frames++;
        // At most 640 ms (32 frames) stay buffered; the 33rd frame is the first concealed one.
        assertEquals(32, frames);
        assertEquals(1000 * 641 / 960, lastSample());
        assertEquals(1, engine.mixFrame(1000));
        assertEquals(1000 * 321 / 960, lastSample());
        assertEquals(1, engine.mixFrame(1000));
        assertEquals(1, lastSample());
        assertEquals(0, engine.mixFrame(1000));
    }

    @Test
    public void speakersAreMixedAndIdleSlotsReused() {
        for (int speaker = 0; speaker < VexVoiceEngine.SPEAKERS; speaker++) {
            engine.receive(packet(speaker == 0 ? 1000 : 3000), 163, speaker, 1, 0, state);
        }
        // A ninth speaker finds no free slot while the others still hold samples.
        engine.receive(packet(1000), 163, 99, 1, 0, state);
        assertEquals(8, engine.mixFrame(200));
        assertEquals((1000 + 7 * 3000) / 8, lastSample(), 1);
        while (engine.mixFrame(200) > 0) { }
        // Once a slot is idle for over 800 ms, a new speaker takes it.
        engine.receive(packet(2000), 163, 99, 1, 801, state);
        assertEquals(1, engine.mixFrame(961));
    }
}
