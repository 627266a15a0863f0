package com.fennelor.wasapi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

/**
 * Writes the WAV file that the native stand-in plays as the speaker mix, at the path that surefire
 * puts into WASAPI_STUB_INPUT.
 */
final class StubInput {

    static final Path PATH = Path.of(System.getenv("WASAPI_STUB_INPUT"));

    private StubInput() {
    }

    /**
     * Writes a PCM WAV of random samples and returns its data bytes.
     */
    static byte[] write(int sampleRate, int channels, int bitsPerSample, int frames) throws IOException {
        int blockAlign = channels * bitsPerSample / 8;
        byte[] data = new byte[frames * blockAlign];
        new Random(frames).nextBytes(data);
        ByteBuffer wav = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data.length);
        wav.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1);
        wav.putShort((short) channels).putInt(sampleRate).putInt(sampleRate * blockAlign);
        wav.putShort((short) blockAlign).putShort((short) bitsPerSample);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data);
        Files.write(PATH, wav.array());
        return data;
    }
}
