/*
 * Checks where the native library is loaded from. A path set in the "wasapi.native.path" property
 * is used when it is given. A blank or absent property falls back to the library copy on the
 * classpath.
 */
package com.fennelor.wasapi;

import com.sun.jna.ptr.IntByReference;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class NativeLoaderTest {

    /**
     * Clears the property so a path left by one test cannot steer the load in another.
     */
    @AfterEach
    void clearProperty() {
        System.clearProperty("wasapi.native.path");
    }

    @Test
    void loadsFromThePropertyPathOrElseFromTheClasspathCopy() throws Exception {
        StubInput.write(8000, 1, 16, 10);
        System.setProperty("wasapi.native.path", Path.of("missing.dll").toAbsolutePath().toString());
        // The property points to a file that does not exist, so loading fails and does not fall
        // back to the classpath copy.
        assertThrows(UnsatisfiedLinkError.class, NativeLoader::load);

        Path built = Path.of(NativeLoader.class.getResource("/native/wasapi_loopback.dll").toURI());
        // The loop tries the built library's real path, a blank value and no property at all. Each
        // one must load a working library.
        for (String property : new String[]{built.toString(), " ", null}) {
            if (property == null) {
                System.clearProperty("wasapi.native.path");
            } else {
                System.setProperty("wasapi.native.path", property);
            }
            IntByReference rate = new IntByReference();
            assertEquals(WasapiLibrary.WASAPI_OK, NativeLoader.load().get_format(rate, new IntByReference()));
            // 8000 is the rate written to the input file above, so this shows the loaded library
            // read that file.
            assertEquals(8000, rate.getValue());
        }
    }
}
