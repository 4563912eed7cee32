/*
 * Reads big-endian integers from a list of ByteBuffers as if they were one continuous stream.
 * bufferIndex names the current buffer, and that buffer's own position is the read cursor inside
 * it; position() and seekTo convert between a stream offset and that pair. readFully copies across
 * buffer boundaries, and the fixed-width reads reuse one scratch array per width, so each read
 * overwrites the bytes of the previous read of that width.
 */
package com.elvovia.ad;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

final class ByteBufferReader {
    final List<ByteBuffer> buffers = new ArrayList<>();
    private byte[] scratch1 = new byte[1];
    private byte[] scratch2 = new byte[2];
    byte[] scratch3 = new byte[3];
    private byte[] scratch4 = new byte[4];
    private byte[] scratch8 = new byte[8];
    /**
     * -1 means no buffer is current, and position() then returns 0; readFully and any nonzero
     * seekTo need a valid index and fail on -1.
     */
    int bufferIndex = -1;
    int offset = 0;
    /**
     * Adds the limits of every earlier buffer to the current buffer's position, so limits 10 and
     * 20 with bufferIndex 1 at position 5 give 15; limits, not capacities, count as buffer
     * lengths.
     */
    final int position() {
        int pos = 0;
        if (bufferIndex < 0) {
            return pos;
        }
        for (int i = 0; i < bufferIndex; ++i) {
            pos += buffers.get(i).limit();
        }
        pos += buffers.get(bufferIndex).position();
        return pos;
    }

    /**
     * Relative to position(); bufferIndex must already be valid unless the distance is zero.
     * Example: with limits 10 and 20, seeking from 15 to 8 moves back to buffer 0, position 8.
     */
    final void seekTo(int newPosition) {
        int distance = newPosition - this.position();
        if (distance == 0) {
            return;
        }
        if (distance < 0) {
            int currentPosition = buffers.get(bufferIndex).position();
            // Backward: while the step left is larger than the bytes before the cursor in this
            // buffer, it is charged against them and the cursor moves to the limit of the previous
            // buffer; from 15 to 8, distance -7 against position 5 leaves -2 and limit 10 in
            // buffer 0, giving 8.
            while (-distance > currentPosition) {
                distance += currentPosition;
                --bufferIndex;
                if (bufferIndex < 0) {
                    // Stepping before the first buffer throws, with bufferIndex already left at
                    // -1.
                    throw new BufferUnderflowException();
                }
                currentPosition = buffers.get(bufferIndex).limit();
            }
            ((Buffer) buffers.get(bufferIndex)).position(currentPosition + distance);
            return;
        }
        if (distance > 0) {
            int currentPosition = buffers.get(bufferIndex).position();
            // Forward: a target at or before the current limit lands in this buffer, even exactly
            // at the limit; otherwise the rest of the buffer is charged and the walk resumes at
            // position 0 of the next, whose position is set only once the target lands in it.
            do {
                int size = buffers.get(bufferIndex).limit();
                int afterPosition = currentPosition + distance;
                if (afterPosition <= size) {
                    ((Buffer) buffers.get(bufferIndex)).position(afterPosition);
                    return;
                }
                distance -= size - currentPosition;
                ++bufferIndex;
                currentPosition = 0;
            } while (bufferIndex < buffers.size());
            // Running past the last buffer throws, with bufferIndex already equal to
            // buffers.size().
            throw new BufferOverflowException();
        }
    }

    /**
     * Fills all of dst from the current position; when a buffer runs short it gives what it has
     * and reading resumes at position 0 of the next buffer. If the buffers end first, dst is left
     * partly filled when the underflow is thrown.
     */
    final void readFully(byte[] dst) {
        ByteBuffer bb = buffers.get(bufferIndex);
        int startPos = 0;
        for (;;) {
            int remaining = dst.length - startPos;
            int availabeSizeOnBb = bb.limit() - bb.position();
            if (remaining <= availabeSizeOnBb) {
                bb.get(dst, startPos, remaining);
                break;
            }
            bb.get(dst, startPos, availabeSizeOnBb);
            startPos += availabeSizeOnBb;
            ++bufferIndex;
            if (bufferIndex >= buffers.size()) {
                throw new BufferUnderflowException();
            }
            bb = buffers.get(bufferIndex);
            ((Buffer) bb).position(0);
        }
    }

    final byte readByte() {
        readFully(scratch1);
        return scratch1[0];
    }

    final short readShort() {
        readFully(scratch2);
        // The first byte is the high one, and masking with 0xFF stops sign extension: bytes 0x01
        // 0x02 give 258, and 0xFF 0xFE give 0xFFFE, which is -2 as a short.
        return (short) ((scratch2[0] & 0xFF) << 8 | (scratch2[1] & 0xFF));
    }

    final int readInt() {
        readFully(scratch4);
        return (scratch4[0] & 0xFF) << 24
                | (scratch4[1] & 0xFF) << 16
                | (scratch4[2] & 0xFF) << 8
                | (scratch4[3] & 0xFF);
    }

    final long readLong() {
        readFully(scratch8);
        // Each byte is widened to long before shifting, because an int shift uses only the low
        // five bits of the distance, so shifts of 56 or 48 would put the byte in the wrong place.
        return (long) (scratch8[0] & 0xFF) << 56
                | (long) (scratch8[1] & 0xFF) << 48
                | (long) (scratch8[2] & 0xFF) << 40
                | (long) (scratch8[3] & 0xFF) << 32
                | (long) (scratch8[4] & 0xFF) << 24
                | (long) (scratch8[5] & 0xFF) << 16
                | (long) (scratch8[6] & 0xFF) << 8
                | (long) (scratch8[7] & 0xFF);
    }
}
