/*
 * JNA mapping of the native capture library: the constants mirror its return codes, and the nested
 * callback type is what native code calls with each PCM buffer.
 */
package com.fennelor.wasapi;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * wasapi_loopback 动态库导出函数的 JNA 绑定，
 * 该接口只暴露「系统扬声器混音采集」最小可用 API。
 */
public interface WasapiLibrary extends Library {

    /**
     * The library is loaded once, when this field is first initialized, so any NativeLoader
     * failure surfaces as an initialization error at first access.
     */
    WasapiLibrary INSTANCE = NativeLoader.load();

    /**
     * 错误码定义。
     */
    int WASAPI_OK = 0;
    int WASAPI_E_ALREADY_RUNNING = 1;
    int WASAPI_E_NOT_RUNNING = 2;
    int WASAPI_E_INVALID_ARGUMENT = 3;
    int WASAPI_E_UNSUPPORTED_FORMAT = 4;

    /**
     * 每次有 PCM 数据可用时由 native 端触发，实现体应立即把数据拷贝走。
     */
    interface PcmCallback extends Callback {
        /**
         * pcm points to byteSize bytes held by native code; WasapiLoopbackCapture.onPcm copies
         * them before returning.
         */
        void invoke(Pointer pcm,
                    int byteSize,
                    long startTimestampMs,
                    long endTimestampMs);
    }

    /**
     * 启动采集。
     *
     * @param sampleRate     目标采样率。
     * @param channels       目标声道数。
     * @param callback       PCM 回调，签名见 {@link PcmCallback#invoke}。
     * @return 0 成功；1 已在运行；2 未在运行；3 入参非法；4 设备混音格式不受支持；
     *         负值为 HRESULT 错误。
     */
    int start_capture(int sampleRate, int channels, PcmCallback callback);

    /**
     * 停止采集。
     */
    int stop_capture();

    /**
     * 探测设备混音格式。
     *
     * @param sampleRate  输出采样率
     * @param channelCount 输出声道数
     */
    int get_format(IntByReference sampleRate, IntByReference channelCount);
}
