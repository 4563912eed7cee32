/*
 * Writes one sample into the input buffer that sink reserved and queues it with writeHead as the
 * presentation time, then calls sink.feed so another input buffer is tried. If the codec is gone
 * or was flushed since the buffer was taken, the data is dropped and the feed's own callback runs,
 * ending this feed loop.
 */
package com.elvovia.ad;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class QueueInputStep implements StateCallback<DecoderState> {
    final SampleSink sink;
    final byte[] data;
    final int offset;
    final int size;
    final long writeHead;
    final int flags;

    @Override
    public void call(DecoderState s) {
        StateCallback clbk;
        if (s.codec == null || s.generation != sink.generation) {
            // codec is not running or was flushed, we drop the input
            clbk = sink.feed.callback;
        } else {
            ByteBuffer inputBuffer = s.codec.getInputBuffers()[sink.bufferIndex];
            ((Buffer) inputBuffer).rewind();
            inputBuffer.put(data, offset, size);
            ((Buffer) inputBuffer).rewind();
            s.codec.queueInputBuffer(sink.bufferIndex, 0, size, writeHead, flags);
            clbk = sink.feed;
        }
        clbk.call(s);
    }

    QueueInputStep(SampleSink sink, byte[] data, int offset, int size, long writeHead, int flags) {
        this.sink = sink;
        this.data = data;
        this.offset = offset;
        this.size = size;
        this.writeHead = writeHead;
        this.flags = flags;
    }
}
