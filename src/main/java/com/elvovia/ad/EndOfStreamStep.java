package com.elvovia.ad;

import android.media.MediaCodec;

final class EndOfStreamStep implements StateCallback<DecoderState> {
    final SampleSink sink;

    @Override
    public void call(DecoderState s) {
        // The taken input buffer goes back empty with the end-of-stream flag, so the decoder hands
        // on what it still holds; OutputDrainStep releases everything once that output has run dry.
        if (s.codec != null && s.generation == sink.generation) {
            s.codec.queueInputBuffer(sink.bufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        sink.feed.callback.call(s);
    }

    EndOfStreamStep(SampleSink sink) {
        this.sink = sink;
    }
}
