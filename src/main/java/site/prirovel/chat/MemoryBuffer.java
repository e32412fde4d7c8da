package site.prirovel.chat;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Byte buffer that zeroes its contents before resetting. */
final class MemoryBuffer extends ByteArrayOutputStream {
    /**
     * Zeroes the whole backing array, including bytes past count, before reset.
     */
    synchronized void wipe() { Arrays.fill(buf, (byte) 0); reset(); }
}
