/*
 * Tests ByteBufferReader over two wrapped buffers that read as one big-endian stream of 15 bytes:
 * multi-byte reads that straddle the split, absolute seeks forward and back, and the exceptions
 * thrown past either end.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import org.junit.Test;

public class ByteBufferReaderTest {
    /** Bytes 1 to 13, then 0xFF 0xFE, split after the third byte. */
    private static ByteBufferReader reader() {
        ByteBufferReader r = new ByteBufferReader();
        r.buffers.add(ByteBuffer.wrap(new byte[] {1, 2, 3}));
        r.buffers.add(ByteBuffer.wrap(new byte[] {4, 5, 6, 7, 8, 9, 10, 11, 12, 13, (byte) 0xFF, (byte) 0xFE}));
        r.bufferIndex = 0;
        return r;
    }

    @Test
    public void readsBigEndianAcrossTheBoundary() {
        ByteBufferReader r = reader();
        assertEquals(0x0102, r.readShort());
        // Value 3 from the first buffer and 4, 5, 6 from the second form this int, so the position
        // ends at 6.
        assertEquals(0x03040506, r.readInt());
        assertEquals(6, r.position());
        assertEquals(0x0708090A0B0C0DFFL, r.readLong());
        assertEquals((byte) 0xFE, r.readByte());
        assertThrows(BufferUnderflowException.class, r::readByte);
    }

    @Test
    public void seeksBothWaysAndFailsPastTheEnds() {
        ByteBufferReader r = reader();
        // landing on the first buffer's limit; the read moves on to the second
        r.seekTo(3);
        assertEquals(4, r.readByte());
        r.seekTo(13);
        // Position 13 holds 0xFF then 0xFE, which read as a signed big-endian short is -2.
        assertEquals(-2, r.readShort());
        r.seekTo(1);
        assertEquals(0, r.bufferIndex);
        assertEquals(2, r.readByte());
        assertThrows(BufferUnderflowException.class, () -> r.seekTo(-1));

        ByteBufferReader ahead = reader();
        // 16 lies past the 15-byte total, so seeking there overflows rather than underflows.
        assertThrows(BufferOverflowException.class, () -> ahead.seekTo(16));
    }
}
