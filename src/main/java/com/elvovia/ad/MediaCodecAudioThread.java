/*
 * Task thread that owns the DecoderState and runs the decoder steps against it. postCommand wraps
 * each command in an InputFeedStep, so the command runs only after the feed loop stops taking
 * input buffers or finds no codec.
 */
package com.elvovia.ad;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class MediaCodecAudioThread extends TaskThread<DecoderState> {
    static final String TAG = "com.elvovia.ad.ak";

    final SampleReaderThread source;

    MediaCodecAudioThread(Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
            SampleReaderThread source) {
        super("com.elvovia.ad.MediaCodecAudio", new DecoderState(), uncaughtExceptionHandler);
        this.source = source;
    }

    final void postCommand(StateCallback<DecoderState> command) {
        post(new InputFeedStep(this, command));
    }

    /**
     * Posted through postFirst rather than post; the track is dropped and the codec flushed but
     * kept, leaving the codec-without-track state that RestartIfNeeded answers with a new drain
     * chain.
     */
    final void flushAndRun(final Runnable clbk) {
        postFirst(new StateCallback<DecoderState>() {
            @Override
            public void call(DecoderState s) {
                if (s.audioTrack != null) {
                    s.audioTrack.stop();
                    s.audioTrack.release();
                    s.audioTrack = null;
                }
                if (s.codec != null) {
                    s.codec.flush();
                    // the codec is flushed and can be restarted
                    ++s.generation;
                }
                clbk.run();
            }
        });
    }
}
