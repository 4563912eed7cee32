/*
 * Receives one sample from the reader for the input buffer and generation captured by
 * InputFeedStep, and posts the work back to that step's decoder thread as a QueueInputStep or an
 * EndOfStreamStep.
 */
package com.elvovia.ad;

final class SampleSink implements SampleCallback {
    final InputFeedStep feed;
    final int generation;
    final int bufferIndex;

    @Override
    public void onData(byte[] data, int offset, int size, long writeHead, int flags)  {
        feed.t.post(
                new QueueInputStep(this, data, offset, size, writeHead, flags));
    }

    @Override
    public void onEndOfStream() {
        feed.t.post(new EndOfStreamStep(this));
    }

    SampleSink(InputFeedStep feed, int generation, int bufferIndex) {
        this.feed = feed;
        this.generation = generation;
        this.bufferIndex = bufferIndex;
    }
}
