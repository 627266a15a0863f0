package com.fennelor.wasapi;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Checks the capture against a known input file. It covers the chunks handed over and their
 * timestamps, stopping and restarting, what happens when the queue is full, and the rejection of
 * bad arguments, a second capture and unsupported input.
 */
class WasapiLoopbackCaptureTest {

    /** Polls chunks of 8 kHz stereo until {@code size} bytes came, checking their timestamps. */
    private static byte[] collect(WasapiLoopbackCapture capture, int size) throws InterruptedException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        long nextStart = 0;
        while (bytes.size() < size) {
            // A null here means no chunk came within a second, and the next line fails the test.
            PcmChunk chunk = capture.poll(1, TimeUnit.SECONDS);
            assertNotNull(chunk);
            // Chunks must follow each other with no gap, starting at 0 ms.
            assertEquals(nextStart, chunk.startTimestampMs());
            // Stereo 16-bit uses 4 bytes per frame, so 320 bytes are 80 frames, and 80 × 1000 /
            // 8000 gives 10 ms.
            assertEquals(chunk.pcm().length / 4 * 1000 / 8000, chunk.durationMs());
            nextStart = chunk.endTimestampMs();
            bytes.writeBytes(chunk.pcm());
        }
        return bytes.toByteArray();
    }

    @Test
    void captureHandsOverTheMixUntilStoppedAndRestartsWithAnEmptyQueue() throws Exception {
        byte[] input = StubInput.write(8000, 2, 16, 1600);
        try (WasapiLoopbackCapture capture = new WasapiLoopbackCapture()) {
            capture.start(8000, 2);
            assertNotNull(capture.poll(1, TimeUnit.SECONDS));
            Thread.sleep(50);
            capture.stop();
            // Once stopped, the queue must not grow any further, so the size after another 100 ms
            // must be unchanged.
            int left = capture.queue().size();
            Thread.sleep(100);
            assertEquals(left, capture.queue().size());
            // After close, the same instance may still be started again.
            capture.close();
            assertFalse(capture.isRunning());

            capture.start(8000, 2);
            // The collect helper expects the first timestamp to be 0. So after a restart the queue
            // holds no old chunks and the timestamps begin again.
            assertArrayEquals(input, collect(capture, input.length));
            // Every input byte has been handed over, so no further chunk may come.
            assertNull(capture.poll(100, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    void queryDeviceFormatReportsTheInputFormatAndFailsWithoutIt() throws Exception {
        StubInput.write(22050, 3, 16, 10);
        assertArrayEquals(new int[]{22050, 3}, WasapiLoopbackCapture.queryDeviceFormat());
        Files.delete(StubInput.PATH);
        // With the input file gone, get_format fails, and the message must carry the HRESULT code.
        assertFails(IllegalStateException.class, "get_format 失败: HRESULT 0x80070002",
                WasapiLoopbackCapture::queryDeviceFormat);
    }

    @Test
    void fullQueueDropsTheOldestChunks() throws Exception {
        byte[] input = StubInput.write(8000, 1, 16, 800);
        // The queue holds only two chunks.
        try (WasapiLoopbackCapture capture = new WasapiLoopbackCapture(2)) {
            capture.start(8000, 1);
            Thread.sleep(300);
            // 800 mono frames are 1600 bytes, which make 10 chunks of 160 bytes (10 ms each). Only
            // 2 chunks fit, so the 8 oldest are dropped.
            assertEquals(8, capture.droppedChunks());
            // The first chunk kept is the ninth one, which covers 80–90 ms.
            assertEquals(80, capture.poll().startTimestampMs());
            assertArrayEquals(Arrays.copyOfRange(input, 1440, 1600), capture.poll().pcm());
            assertNull(capture.poll());
        }
    }

    @Test
    void startRejectsBadArgumentsASecondCaptureAndUnsupportedInput() throws Exception {
        assertFails(IllegalArgumentException.class, "queueCapacity", () -> new WasapiLoopbackCapture(0));
        StubInput.write(8000, 1, 16, 800);
        try (WasapiLoopbackCapture capture = new WasapiLoopbackCapture();
             WasapiLoopbackCapture other = new WasapiLoopbackCapture()) {
            assertFails(IllegalArgumentException.class, "sampleRate", () -> capture.start(0, 1));
            assertFails(IllegalArgumentException.class, "channels", () -> capture.start(8000, 0));
            capture.start(8000, 1);
            // A second start on the same instance is rejected.
            assertFails(IllegalStateException.class, "采集已经在运行", () -> capture.start(8000, 1));
            // A start on another instance is also rejected while any capture is running.
            assertFails(IllegalStateException.class, "已有采集实例在运行", () -> other.start(8000, 1));
            assertFalse(other.isRunning());
            assertTrue(capture.isRunning());
        }
        // 8-bit input is not supported, and the failed start must not leave the capture running.
        StubInput.write(8000, 1, 8, 800);
        try (WasapiLoopbackCapture capture = new WasapiLoopbackCapture()) {
            assertFails(IllegalStateException.class, "设备混音格式不受支持", () -> capture.start(8000, 1));
            assertFalse(capture.isRunning());
        }
    }

    /**
     * Checks the exception type and that its message contains the given text. On failure it
     * reports the actual message.
     */
    private static void assertFails(Class<? extends Exception> type, String message, Executable call) {
        String actual = assertThrows(type, call).getMessage();
        assertTrue(actual.contains(message), actual);
    }
}
