package fresco;

import com.facebook.imagepipeline.memory.NativeMemoryChunk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for Fresco's native library libimagepipeline.so under Robolectric, which the desktop JVM can't load:
 * NativeMemoryChunk keeps each downloaded picture's bytes in native memory through it. Here each allocation is a Java
 * byte array, found by the address it was handed out under (an address inside a block is its start plus an offset).
 * Registered for all tests in src/test/resources/robolectric.properties (shadows=...,fresco.HeapMemoryChunk).
 */
@Implements(value = NativeMemoryChunk.class, isInAndroidSdk = false)
public class HeapMemoryChunk {
    private static final TreeMap<Long, byte[]> blocks = new TreeMap<>();
    private static long next = 4096;

    /** Loads no library. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized long nativeAllocate(int size) {
        long address = next;
        next += size + 8;
        blocks.put(address, new byte[size]);
        return address;
    }

    @Implementation
    protected static synchronized void nativeFree(long address) {
        blocks.remove(address);
    }

    /** The block holding this address. */
    private static synchronized Map.Entry<Long, byte[]> block(long address) {
        Map.Entry<Long, byte[]> e = blocks.floorEntry(address);
        if (e == null || address > e.getKey() + e.getValue().length)
            throw new IllegalStateException("no block at " + address);
        return e;
    }

    private static int offset(Map.Entry<Long, byte[]> block, long address) {
        return (int) (address - block.getKey());
    }

    @Implementation
    protected static void nativeCopyToByteArray(long address, byte[] to, int toOffset, int count) {
        Map.Entry<Long, byte[]> from = block(address);
        System.arraycopy(from.getValue(), offset(from, address), to, toOffset, count);
    }

    @Implementation
    protected static void nativeCopyFromByteArray(long address, byte[] from, int fromOffset, int count) {
        Map.Entry<Long, byte[]> to = block(address);
        System.arraycopy(from, fromOffset, to.getValue(), offset(to, address), count);
    }

    @Implementation
    protected static void nativeMemcpy(long toAddress, long fromAddress, int count) {
        Map.Entry<Long, byte[]> to = block(toAddress), from = block(fromAddress);
        System.arraycopy(from.getValue(), offset(from, fromAddress), to.getValue(), offset(to, toAddress), count);
    }

    @Implementation
    protected static byte nativeReadByte(long address) {
        Map.Entry<Long, byte[]> from = block(address);
        return from.getValue()[offset(from, address)];
    }
}
