/*
 * Stand-in for the audio device: Robolectric's AudioTrack shadow, which takes byte writes, plus the
 * short[] write that VexVoiceEngine uses, handing the samples on as 16-bit little-endian bytes
 * through the same byte write.
 */
package com.nordera.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(AudioTrack.class)
public class ShadowVoiceAudioTrack extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        int written = native_write_byte(bytes.array(), 0, sizeInShorts * 2, format, isBlocking);
        return written < 0 ? written : written / 2;
    }
}
