package com.elvovia.ad;

final class EndOfStreamStep implements StateCallback<DecoderState> {
    final SampleSink sink;

    @Override
    public void call(DecoderState s) {
        // No input buffer is queued; OutputDrainStep releases everything once output runs dry.
        s.endOfStream = true;
        sink.feed.callback.call(s);
    }

    EndOfStreamStep(SampleSink sink) {
        this.sink = sink;
    }
}
