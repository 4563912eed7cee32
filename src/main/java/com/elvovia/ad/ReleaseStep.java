/*
 * Stops and releases the AudioTrack and then the decoder, clearing both fields so later steps find
 * no codec, then runs runnable; a field that is already null is skipped.
 */
package com.elvovia.ad;

final class ReleaseStep implements StateCallback<DecoderState> {
    final MediaCodecAudioThread t;
    final Runnable runnable;

    @Override
    public void call(DecoderState s) {
        if (s.audioTrack != null) {
            s.audioTrack.stop();
            s.audioTrack.release();
            s.audioTrack = null;
        }
        if (s.codec != null) {
            s.codec.stop();
            s.codec.release();
            s.codec = null;
        }
        runnable.run();
    }

    ReleaseStep(MediaCodecAudioThread t, Runnable runnable) {
        this.t = t;
        this.runnable = runnable;
    }
}
