/*
 * Moves decoded PCM from the decoder to an AudioTrack, one output buffer per pass, and reposts
 * itself through RestartStep so draining runs as a chain of passes on the decoder thread. A pass
 * creates and starts the track when none exists, rebuilds it when the decoder reports a new output
 * format, and releases both track and codec when the output ends. The restarted flag is carried
 * forward so the later passes of a chain run with keepStopped set.
 */
package com.elvovia.ad;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class OutputDrainStep implements StateCallback<DecoderState> {
    final MediaCodecAudioThread t;
    /**
     * When true, this pass may drain an existing track but never creates one where none exists.
     */
    final boolean keepStopped;

    @Override
    public void call(DecoderState s) {
        // With no codec there is nothing to drain, and returning without a repost ends the chain.
        if (s.codec == null) {
            return;
        }
        boolean restarted = false;
        if (s.audioTrack == null) {
            if (keepStopped) {
                // the track was released after this chain created it; a new drain recreates it
                return;
            }
            MediaFormat mediaFormat = s.codec.getOutputFormat();
            int encoding;
            // KEY_PCM_ENCODING is read only from API 24 and where the decoder names it; otherwise
            // the output is taken as 16-bit PCM, its default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && mediaFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                encoding = mediaFormat.getInteger(MediaFormat.KEY_PCM_ENCODING);
            } else {
                encoding = AudioFormat.ENCODING_PCM_16BIT;
            }
            int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int channelConfig;
            // Channel counts other than 1 and 2 fall back to mono, so a 6-channel format is still
            // played with CHANNEL_OUT_MONO.
            if (channelCount == 1) {
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            } else if (channelCount == 2) {
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            } else {
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            }
            int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
            s.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding,
                   bufferSize, AudioTrack.MODE_STREAM);
            s.audioTrack.play();
            // Marks that this pass created the track, which makes RestartStep set keepStopped on
            // the passes after it.
            restarted = true;
        }

        // Teardown shared by the end-of-output paths: track first, then codec, and both fields are
        // cleared.
        StateCallback r = new StateCallback<DecoderState>() {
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
            }
        };
        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
        // Timeout 0 returns at once with either a buffer index or one of the negative INFO_ codes
        // handled below.
        int outputBufferIndex = s.codec.dequeueOutputBuffer(bi, 0);
        if (outputBufferIndex >= 0) {
            if (s.audioTrack != null) {
                if (bi.size > 0) {
                    ByteBuffer outputBuffer = s.codec.getOutputBuffers()[outputBufferIndex];
                    ((Buffer) outputBuffer).position(bi.offset);
                    byte[] arr = new byte[bi.size];
                    outputBuffer.get(arr, 0, bi.size);
                    s.audioTrack.write(arr, 0, bi.size);
                    s.codec.releaseOutputBuffer(outputBufferIndex, false);
                    // set once the buffer just written is the decoder's end-of-stream buffer
                    s.endOfStream = (bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                } else {
                    // An empty output buffer is taken as the end of decoding: codec and track are
                    // released and the return skips the repost, ending the chain.
                    r.call(s);
                    return;
                }
            }
        } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // No output after the decoder's end-of-stream buffer means decoding is finished; before
            // it the pass just reposts and polls again.
            if (s.endOfStream) {
                r.call(s);
                return;
            }
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // Do nothing, the output buffers are fetched again for each output
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // we stop and restart
            if (s.audioTrack != null) {
                // On a format change the old track is dropped and a new one is built from the new
                // format under the same rules as above, mono fallback included.
                s.audioTrack.stop();
                s.audioTrack.release();
                s.audioTrack = null;
            }
            MediaFormat mediaFormat = s.codec.getOutputFormat();
            int encoding;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && mediaFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                encoding = mediaFormat.getInteger(MediaFormat.KEY_PCM_ENCODING);
            } else {
                encoding = AudioFormat.ENCODING_PCM_16BIT;
            }
            int channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int channelConfig;
            if (channelCount == 1) {
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            } else if (channelCount == 2) {
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
            } else {
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
            }
            int sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
            s.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding,
                    bufferSize, AudioTrack.MODE_STREAM);
            s.audioTrack.play();
            restarted = true;
        }

        // Every pass that gets here reposts; if it created or rebuilt the track, the next pass
        // gets keepStopped true.
        t.post(new RestartStep(this, restarted));
    }

    OutputDrainStep(MediaCodecAudioThread t, boolean keepStopped) {
        this.t = t;
        this.keepStopped = keepStopped;
    }
}
