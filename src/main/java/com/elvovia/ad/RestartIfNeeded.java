/*
 * Posts a fresh OutputDrainStep with keepStopped false only when a codec exists without a track,
 * as flushAndRun leaves it, so draining resumes with a new track.
 */
package com.elvovia.ad;

final class RestartIfNeeded implements StateCallback<DecoderState> {
    final MediaCodecAudioThread t;

    @Override
    public void call(DecoderState s) {
        if (s.codec != null && s.audioTrack == null) {
            t.postCommand(new OutputDrainStep(t, false));
        }
    }

    RestartIfNeeded(MediaCodecAudioThread t) {
        this.t = t;
    }
}
