package com.ralletix.dsp.datuner_xxxverxxx;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Device stand-in for the loudspeaker: Robolectric's AudioTrack accepts only byte writes and
 * answers 16-bit short writes (which the app's AudioOutput uses) with 0. This passes them on as
 * bytes to the same data listeners and, like a device, lets a blocking write take its playing
 * time. Named in robolectric.properties, so every test shares it.
 */
@Implements(AudioTrack.class)
public class ShadowAudioTrackShorts extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        ByteBuffer bytes = ByteBuffer.allocate(2 * size).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(data, offset, size);
        int written = native_write_byte(bytes.array(), 0, 2 * size, format, blocking) / 2;
        if (blocking) {
            TunerDriver.sleep(written * 1000L / track.getSampleRate());
        }
        return written;
    }
}
