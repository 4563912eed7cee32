package com.elvovia.ad;

import android.media.AudioTrack;
import android.media.MediaCodec;

/**
 * Owned by MediaCodecAudioThread and touched only on that thread. generation counts flushes, so
 * input dequeued before a flush can be told apart.
 */
final class DecoderState {
    MediaCodec codec;
    AudioTrack audioTrack;
    int generation;
    boolean endOfStream;
}
