/*
 * Flushes the decoder when one exists and raises the generation, so SampleSinks handed out earlier
 * no longer match; clbk runs whether or not a codec was present.
 */
package com.elvovia.ad;

final class FlushStep implements StateCallback<DecoderState> {
    final MediaCodecAudioThread owner;
    final Runnable clbk;

    @Override
    public void call(DecoderState s) {
        if (s.codec != null) {
            s.codec.flush();
            // pending input from before the flush is dropped
            ++s.generation;
        }
        clbk.run();
    }

    FlushStep(MediaCodecAudioThread owner, Runnable clbk) {
        this.owner = owner;
        this.clbk = clbk;
    }
}
