/*
 * Takes a free decoder input buffer without waiting and asks the sample reader thread to fill it
 * through a SampleSink; with no codec or no free buffer the wrapped callback runs at once instead.
 */
package com.elvovia.ad;

import android.media.MediaCodec;

final class InputFeedStep implements StateCallback<DecoderState> {
    final MediaCodecAudioThread t;
    final StateCallback callback;

    @Override
    public void call(DecoderState s) {
        if (s.codec == null) {
            // passthrough
            callback.call(s);
            return;
        }

        int inputBufferIndex = s.codec.dequeueInputBuffer(0);
        // Captured alongside the buffer index, so a flush before the data arrives makes
        // QueueInputStep drop it.
        int generation = s.generation;

        // there is no input buffer available currently
        if (inputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            callback.call(s);
            return;
        }

        t.source.post(new SampleReaderThread.ReadTask(t.source,
                new SampleSink(this, generation, inputBufferIndex)));
    }

    InputFeedStep(MediaCodecAudioThread t, StateCallback callback) {
        this.t = t;
        this.callback = callback;
    }
}
