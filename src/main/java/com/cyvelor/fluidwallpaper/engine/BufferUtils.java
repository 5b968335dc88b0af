/*
 * Copies a float or short array into a direct buffer of 4 or 2 bytes per element, in the
 * platform's native byte order. The buffer is rewound to position 0 so GL reads from the first
 * element. An empty array gives an empty buffer.
 */
package com.cyvelor.fluidwallpaper.engine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Direct, native-order buffers for glBufferData, positioned at 0.
 */
public class BufferUtils {
    public static FloatBuffer createFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public static ShortBuffer createShortBuffer(short[] values) {
        ShortBuffer buffer = ByteBuffer.allocateDirect(values.length * 2)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
