/*
 * Creates, configures and starts a MediaCodec decoder for the MIME type named in mediaFormat,
 * storing it in the shared DecoderState. A failure at either stage passes an AudioException to
 * callback and leaves s.codec null; clbk runs only on success.
 */
package com.elvovia.ad;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;

final class DecoderCreateStep implements StateCallback<DecoderState> {
    final MediaCodecAudioThread owner;
    final MediaFormat mediaFormat;
    final StateCallback callback;
    final Runnable clbk;

    @Override
    public void call(DecoderState s) {
        try {
            s.codec = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            callback.call(new AudioException("MediaCodec.createDecoderByType() failed for audio", e));
            return;
        }
        try {
            s.codec.configure(mediaFormat, null, null, 0);
            s.codec.start();
        } catch (Exception e) {
            // A codec that failed to configure or start is released and cleared, so later steps
            // find no codec and pass through instead of using it.
            s.codec.release();
            s.codec = null;
            callback.call(new AudioException("Cannot configure AudioDecoder", e));
            return;
        }
        clbk.run();
    }

    DecoderCreateStep(MediaCodecAudioThread owner, MediaFormat mediaFormat, StateCallback callback,
            Runnable clbk) {
        this.owner = owner;
        this.mediaFormat = mediaFormat;
        this.callback = callback;
        this.clbk = clbk;
    }
}
