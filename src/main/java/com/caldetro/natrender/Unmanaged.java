package com.caldetro.natrender;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import sun.misc.Unsafe;

/**
 * Access to the memory of direct buffers, for copying frames between them.
 */
public final class Unmanaged {

    private static final Unsafe UNSAFE;
    private static final long ADDRESS_OFFSET;

    static {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
            ADDRESS_OFFSET = UNSAFE.objectFieldOffset(Buffer.class.getDeclaredField("address"));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Unmanaged() {
    }

    /**
     * @return the address of a direct buffer's first byte
     */
    public static long baseAddress(ByteBuffer buffer) {
        if (!buffer.isDirect()) {
            throw new IllegalArgumentException("Buffer is not direct");
        }
        return UNSAFE.getLong(buffer, ADDRESS_OFFSET);
    }

    /**
     * Copies height rows of width RGBA pixels, whose rows lie rowStride bytes apart at src, into
     * packed rows at dst.
     */
    public static void copyFrame(long src, int width, int height, int rowStride, long dst) {
        final long rowBytes = width * 4L;
        if (rowStride == rowBytes) {
            UNSAFE.copyMemory(src, dst, rowBytes * height);
            return;
        }
        for (int row = 0; row < height; row++) {
            UNSAFE.copyMemory(src + (long) row * rowStride, dst + row * rowBytes, rowBytes);
        }
    }
}
