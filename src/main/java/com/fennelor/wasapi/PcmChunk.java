/*
 * Immutable holder for one block of captured PCM bytes plus its start and end timestamps in
 * milliseconds.
 */
package com.fennelor.wasapi;

/**
 * 一段从系统扬声器混音采集得到的 PCM 数据。
 * <p>数据格式与 {@link WasapiLoopbackCapture#start(int, int)} 中指定的采样率 / 声道数一致。
 *
 * @param startTimestampMs 该块数据起始样本对应的时间戳，毫秒。
 * @param endTimestampMs 该块数据结束样本的时间戳，毫秒。
 * @param pcm            PCM 字节数据。
 */
public record PcmChunk(long startTimestampMs, long endTimestampMs, byte[] pcm) {

    /**
     * 数据块时长，毫秒。
     */
    public long durationMs() {
        // No ordering of the timestamps is checked.
        return endTimestampMs - startTimestampMs;
    }
}
