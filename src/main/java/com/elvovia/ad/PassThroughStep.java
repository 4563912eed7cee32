/*
 * Runs clbk on the decoder thread without reading or changing the DecoderState it receives.
 */
package com.elvovia.ad;

final class PassThroughStep implements StateCallback<DecoderState> {
    final MediaCodecAudioThread owner;
    final Runnable clbk;

    @Override
    public void call(DecoderState s) {
        clbk.run();
    }

    PassThroughStep(MediaCodecAudioThread owner, Runnable clbk) {
        this.owner = owner;
        this.clbk = clbk;
    }
}
