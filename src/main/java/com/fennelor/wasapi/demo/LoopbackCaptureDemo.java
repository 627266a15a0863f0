/*
 * Command-line example that prints the device mix format, captures loopback audio for a number of
 * seconds into memory, then writes it as a 16-bit PCM WAV file. Chunks are collected by polling
 * with a short timeout until a nanoTime deadline passes. The capture is closed before the file is
 * written. writeWav builds the standard 44-byte RIFF header in little-endian order and appends the
 * captured bytes unchanged.
 */
package com.fennelor.wasapi.demo;

import com.fennelor.wasapi.PcmChunk;
import com.fennelor.wasapi.WasapiLoopbackCapture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * 演示：采集 n 秒系统扬声器混音并保存为 WAV 文件。
 *
 * <p>第 1/2/3 个参数依次为：采集秒数（默认 5s）、目标采样率（默认 16000）、目标声道数（默认 1）。
 * 输出文件名为 {@code loopback-{rate}x{channels}.wav}，例如默认参数会写出
 * {@code loopback-16000x1.wav}。
 */
public final class LoopbackCaptureDemo {

    public static void main(String[] args) throws Exception {
        // Missing arguments take the defaults; non-numeric ones throw NumberFormatException before
        // capture starts.
        int durationSec = args.length > 0 ? Integer.parseInt(args[0]) : 5;
        int targetRate = args.length > 1 ? Integer.parseInt(args[1]) : 16000;
        int targetChannels = args.length > 2 ? Integer.parseInt(args[2]) : 1;

        int[] deviceFormat = WasapiLoopbackCapture.queryDeviceFormat();
        System.out.printf("设备混音格式: %d Hz / %d 声道%n", deviceFormat[0], deviceFormat[1]);
        // The 16-bit figure is never passed to start(); it is only printed and written into the
        // WAV header.
        System.out.printf("开始采集 %d 秒 -> %d Hz / %d 声道 / 16bit%n",
                durationSec, targetRate, targetChannels);

        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        try (WasapiLoopbackCapture capture = new WasapiLoopbackCapture()) {
            capture.start(targetRate, targetChannels);
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(durationSec);
            int chunks = 0;
            while (System.nanoTime() < deadline) {
                // The 200 ms timeout bounds how far the loop can overrun the deadline when no data
                // arrives.
                PcmChunk chunk = capture.poll(200, TimeUnit.MILLISECONDS);
                if (chunk != null) {
                    pcm.writeBytes(chunk.pcm());
                    chunks++;
                }
            }
            // Bytes of dropped chunks are absent from the buffer, so the file can be shorter than
            // the requested duration.
            System.out.printf("收到 %d 个数据块，丢弃 %d 个，共 %d 字节%n",
                    chunks, capture.droppedChunks(), pcm.size());
        }

        Path path = Path.of("loopback-" + targetRate + "x" + targetChannels + ".wav").toAbsolutePath();
        writeWav(path, pcm.toByteArray(), targetRate, targetChannels, 16);
        System.out.println("已写入 " + path);
    }

    private static void writeWav(Path path, byte[] pcm, int sampleRate, int channels, int bitsPerSample)
            throws IOException {
        // With the defaults, 1 channel of 16 bits gives blockAlign 2, and byteRate is 16000 × 2 =
        // 32000 bytes per second.
        int blockAlign = channels * bitsPerSample / 8;
        int byteRate = sampleRate * blockAlign;
        int dataChunkSize = pcm.length;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII));
        // The RIFF size counts everything after this field: the remaining 36 header bytes plus the
        // data bytes.
        header.putInt(36 + dataChunkSize);
        header.put("WAVE".getBytes(StandardCharsets.US_ASCII));
        header.put("fmt ".getBytes(StandardCharsets.US_ASCII));
        header.putInt(16); // PCM chunk size
        header.putShort((short) 1); // format = PCM
        header.putShort((short) channels);
        header.putInt(sampleRate);
        header.putInt(byteRate);
        header.putShort((short) blockAlign);
        header.putShort((short) bitsPerSample);
        header.put("data".getBytes(StandardCharsets.US_ASCII));
        header.putInt(dataChunkSize);

        try (OutputStream out = Files.newOutputStream(path)) {
            out.write(header.array());
            out.write(pcm);
        }
    }
}
