/*
 * Manages one capture session. start() validates the format, resets the queue and drop counter,
 * sets the running flag and asks native code to begin delivering buffers to onPcm. onPcm copies
 * each buffer into a PcmChunk and pushes it into a bounded queue, evicting the oldest chunk when
 * the queue is full. Consumers drain the queue through poll() or queue(). stop() and close() end
 * the session, and the running flag they share with onPcm makes late buffers get discarded.
 */
package com.fennelor.wasapi;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 封装 WASAPI loopback 采集生命周期的会话对象。线程模型：
 * <ul>
 *   <li>{@link #start(int, int)} 会注册 native 回调并启动采集。</li>
 *   <li>收到的 PCM 数据先放入内部阻塞队列 {@link #queue()}，调用方在自己的线程上消费即可。</li>
 *   <li>{@link #stop()} 停止采集。</li>
 * </ul>
 *
 * <p>典型用法：
 * <pre>{@code
 * try (WasapiLoopbackCapture capture = new WasapiLoopbackCapture()) {
 *     capture.start(48000, 2);
 *     PcmChunk chunk = capture.poll(2, TimeUnit.SECONDS);
 * }
 * }</pre>
 *
 * <p>队列容量默认 256，队列满时丢弃最早的数据块以避免阻塞 native 线程，可通过
 * {@link #droppedChunks()} 监控丢帧。需要更长缓冲可显式调用带容量参数的构造器。
 */
public final class WasapiLoopbackCapture implements AutoCloseable {

    /**
     * 默认队列容量。
     */
    public static final int DEFAULT_QUEUE_CAPACITY = 256;

    private final BlockingQueue<PcmChunk> queue;
    /**
     * Held in a field so the same callback object stays strongly reachable for the whole session;
     * a JNA callback that is garbage collected can no longer be invoked from native code.
     */
    private final WasapiLibrary.PcmCallback callback = this::onPcm;
    private final AtomicBoolean running = new AtomicBoolean();
    private final AtomicLong droppedChunks = new AtomicLong();

    /**
     * volatile so values written by start() are visible to threads reading the accessors without
     * locking.
     */
    private volatile int sampleRate;
    private volatile int channels;

    public WasapiLoopbackCapture() {
        this(DEFAULT_QUEUE_CAPACITY);
    }

    public WasapiLoopbackCapture(int queueCapacity) {
        if (queueCapacity <= 0) {
            throw new IllegalArgumentException("queueCapacity 必须大于 0");
        }
        this.queue = new ArrayBlockingQueue<>(queueCapacity);
    }

    /**
     * 启动采集。重复调用会抛 {@link IllegalStateException}。
     */
    public synchronized void start(int sampleRate, int channels) {
        if (running.get()) {
            throw new IllegalStateException("采集已经在运行");
        }
        if (sampleRate <= 0) {
            throw new IllegalArgumentException("sampleRate 必须大于 0");
        }
        if (channels <= 0) {
            throw new IllegalArgumentException("channels 必须大于 0");
        }
        this.sampleRate = sampleRate;
        this.channels = channels;
        // Discards chunks left over from a previous session before new callbacks can arrive.
        queue.clear();
        droppedChunks.set(0);
        // Set before start_capture so that onPcm accepts any buffer that arrives during that call.
        running.set(true);

        int code;
        try {
            code = WasapiLibrary.INSTANCE.start_capture(sampleRate, channels, callback);
        } catch (Throwable t) {
            running.set(false);
            throw t;
        }
        if (code != WasapiLibrary.WASAPI_OK) {
            running.set(false);
            throw new IllegalStateException("start_capture 失败: " + describe(code));
        }
    }

    /**
     * 停止采集；采集未运行时直接返回。
     */
    public synchronized void stop() {
        if (!running.get()) {
            return;
        }
        try {
            int code = WasapiLibrary.INSTANCE.stop_capture();
            // WASAPI_E_NOT_RUNNING is accepted like success, because capture is already stopped.
            if (code != WasapiLibrary.WASAPI_OK && code != WasapiLibrary.WASAPI_E_NOT_RUNNING) {
                throw new IllegalStateException("stop_capture 失败: " + describe(code));
            }
        } finally {
            // The flag is cleared even when stop_capture throws, so start() can still be retried.
            running.set(false);
        }
    }

    private void onPcm(Pointer pcm, int byteSize, long startTimestampMs, long endTimestampMs) {
        // Buffers that arrive after stop(), and empty buffers, are ignored.
        if (!running.get() || byteSize <= 0) {
            return;
        }
        // Copies into a Java array because the native memory is not owned by this object.
        byte[] data = pcm.getByteArray(0, byteSize);
        PcmChunk chunk = new PcmChunk(startTimestampMs, endTimestampMs, data);
        // With capacity 256, the 257th unconsumed chunk fails offer. Chunk 1 is then evicted,
        // chunk 257 is added, and droppedChunks becomes 1.
        if (!queue.offer(chunk)) {
            // 队列满时丢弃最早一帧，让队列维持最新数据而不是阻塞 native 线程。
            queue.poll();
            queue.offer(chunk);
            droppedChunks.incrementAndGet();
        }
    }

    /**
     * 阻塞等待下一段 PCM 数据，最多等待 {@code timeout}。
     *
     * @return 数据块，超时后返回 {@code null}。
     */
    public PcmChunk poll(long timeout, TimeUnit unit) throws InterruptedException {
        return queue.poll(timeout, unit);
    }

    /**
     * 立即取一段数据，没有就返回 {@code null}。
     */
    public PcmChunk poll() {
        return queue.poll();
    }

    /**
     * 暴露底层队列，便于集成到反应式 / 流式场景。
     */
    public BlockingQueue<PcmChunk> queue() {
        // Returns the same live queue, so taking from it competes with the poll() methods.
        return queue;
    }

    public boolean isRunning() {
        return running.get();
    }

    public int sampleRate() {
        return sampleRate;
    }

    public int channels() {
        return channels;
    }

    public long droppedChunks() {
        return droppedChunks.get();
    }

    @Override
    public void close() {
        // Delegates to stop(), so closing a capture that never started, or has already stopped,
        // does nothing.
        stop();
    }

    /**
     * 仅探测系统扬声器混音格式但不启动采集，返回 {@code [sampleRate, channelCount]}。
     */
    public static int[] queryDeviceFormat() {
        IntByReference sr = new IntByReference();
        IntByReference ch = new IntByReference();
        // get_format fills both references; their values are read only after a WASAPI_OK result.
        int code = WasapiLibrary.INSTANCE.get_format(sr, ch);
        if (code != WasapiLibrary.WASAPI_OK) {
            throw new IllegalStateException("get_format 失败: " + describe(code));
        }
        return new int[]{sr.getValue(), ch.getValue()};
    }

    private static String describe(int code) {
        return switch (code) {
            case WasapiLibrary.WASAPI_OK -> "OK";
            case WasapiLibrary.WASAPI_E_ALREADY_RUNNING -> "已有采集实例在运行";
            case WasapiLibrary.WASAPI_E_NOT_RUNNING -> "采集未运行";
            case WasapiLibrary.WASAPI_E_INVALID_ARGUMENT -> "参数非法";
            case WasapiLibrary.WASAPI_E_UNSUPPORTED_FORMAT -> "设备混音格式不受支持";
            // Negative codes print as 8-digit hex of their bit pattern, e.g. -1 becomes HRESULT
            // 0xFFFFFFFF; unknown positive codes print in decimal.
            default -> code < 0 ? String.format("HRESULT 0x%08X", code) : "错误码 " + code;
        };
    }
}
