/*
 * Loads the wasapi_loopback native library through JNA, trying three sources in order and
 * returning the first bound WasapiLibrary proxy. A non-blank system property path wins outright.
 * Otherwise the DLL packaged on the classpath is copied into a new temporary directory and loaded
 * by absolute path. Only when that resource is absent does it fall back to JNA's lookup by bare
 * library name.
 */
package com.fennelor.wasapi;

import com.sun.jna.Native;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * 封装 native 动态库的定位与加载：
 * <ol>
 *   <li>优先读取 {@code wasapi.native.path} 系统属性指定的自定义路径。</li>
 *   <li>尝试从 classpath 的 {@code /native/wasapi_loopback.dll} 解压到临时文件。</li>
 *   <li>退回按库名 {@code wasapi_loopback} 加载。</li>
 * </ol>
 */
final class NativeLoader {

    private static final String LIBRARY_NAME = "wasapi_loopback";
    private static final String RESOURCE_PATH = "/native/" + LIBRARY_NAME + ".dll";
    private static final String PATH_PROPERTY = "wasapi.native.path";

    private NativeLoader() {
    }

    static WasapiLibrary load() {
        String customPath = System.getProperty(PATH_PROPERTY);
        // A blank or whitespace-only property value is ignored, so the classpath and name lookups
        // still run.
        if (customPath != null && !customPath.isBlank()) {
            return Native.load(customPath, WasapiLibrary.class);
        }

        Path extracted = extractFromClasspath();
        if (extracted != null) {
            return Native.load(extracted.toAbsolutePath().toString(), WasapiLibrary.class);
        }

        return Native.load(LIBRARY_NAME, WasapiLibrary.class);
    }

    private static Path extractFromClasspath() {
        try (InputStream in = NativeLoader.class.getResourceAsStream(RESOURCE_PATH)) {
            // A missing resource returns null, so load() moves to the name-based fallback instead
            // of failing.
            if (in == null) {
                return null;
            }
            // Each call gets a uniquely named directory, so the copied file can keep the exact
            // library file name.
            Path tempDir = Files.createTempDirectory("wasapi-loopback-");
            tempDir.toFile().deleteOnExit();
            Path dll = tempDir.resolve(LIBRARY_NAME + ".dll");
            Files.copy(in, dll, StandardCopyOption.REPLACE_EXISTING);
            dll.toFile().deleteOnExit();
            return dll;
        } catch (IOException ex) {
            // Copy failures become an unchecked exception, so load() never reaches the name-based
            // fallback in that case.
            throw new IllegalStateException("无法从 classpath 释放 " + LIBRARY_NAME + ".dll", ex);
        }
    }
}
