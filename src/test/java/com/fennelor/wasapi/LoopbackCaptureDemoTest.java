/*
 * Checks that the loopback demo turns a 0.3 s mono 16 kHz input into a 0.3 s stereo 8 kHz 16-bit
 * WAV named after its rate and channel count. The test compares the header fields with the data
 * length, then checks that one converted sample matches the input on both channels.
 */
package com.fennelor.wasapi;

import com.fennelor.wasapi.demo.LoopbackCaptureDemo;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class LoopbackCaptureDemoTest {

    @Test
    void demoWritesAWavWhoseHeaderMatchesTheCapturedData() throws Exception {
        byte[] input = StubInput.write(16000, 1, 16, 4800);
        Path output = Path.of("loopback-8000x2.wav");
        // Deleted first so the file read below can only be one the demo wrote during this run.
        Files.deleteIfExists(output);

        LoopbackCaptureDemo.main(new String[]{"1", "8000", "2"});

        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(output)).order(ByteOrder.LITTLE_ENDIAN);
        // 0.3 s at 8000 Hz gives 2400 frames, and each frame is 2 channels × 2 bytes = 4 bytes.
        int dataSize = 2400 * 4;
        assertEquals(44 + dataSize, wav.capacity());
        assertEquals(36 + dataSize, wav.getInt(4));
        assertEquals(1, wav.getShort(20));
        assertEquals(2, wav.getShort(22));
        assertEquals(8000, wav.getInt(24));
        // The byte rate is 8000 frames × 4 bytes.
        assertEquals(32000, wav.getInt(28));
        assertEquals(4, wav.getShort(32));
        assertEquals(16, wav.getShort(34));
        assertEquals(dataSize, wav.getInt(40));
        // Output frame 800 (0.1 s) takes input frame 1600 on both channels.
        short sample = ByteBuffer.wrap(input, 3200, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
        // Output frame 800 starts at byte 800 × 4 = 3200, and input frame 1600 also starts at byte
        // 1600 × 2 = 3200, so both offsets are equal.
        assertEquals(sample, wav.getShort(44 + 3200));
        assertEquals(sample, wav.getShort(44 + 3202));
    }
}
