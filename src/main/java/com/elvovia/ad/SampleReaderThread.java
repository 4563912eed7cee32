package com.elvovia.ad;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reads samples of the extractor's selected track on its own thread, one per ReadTask.
 */
class SampleReaderThread extends TaskThread<MediaExtractor> {
    /**
     * Sized from the selected track's KEY_MAX_INPUT_SIZE; only this thread uses it.
     */
    final ByteBuffer buffer;

    /**
     * Hands the current sample to callback as a fresh copy, then advances; with no sample left it
     * reports the end of the stream instead.
     */
    static final class ReadTask implements StateCallback<MediaExtractor> {
        final SampleReaderThread owner;
        final SampleCallback callback;

        @Override
        public void call(MediaExtractor extractor) {
            ((Buffer) owner.buffer).clear();
            int size = extractor.readSampleData(owner.buffer, 0);
            if (size < 0) {
                callback.onEndOfStream();
                return;
            }
            byte[] data = Arrays.copyOf(owner.buffer.array(), size);
            long writeHead = extractor.getSampleTime();
            extractor.advance();
            // MediaExtractor's sample flags are not MediaCodec buffer flags, so a sample is queued
            // as a plain one.
            callback.onData(data, 0, size, writeHead, 0);
        }

        ReadTask(SampleReaderThread owner, SampleCallback callback) {
            this.owner = owner;
            this.callback = callback;
        }
    }

    SampleReaderThread(Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
            MediaExtractor extractor) {
        super("com.elvovia.ad.SampleReader", extractor, uncaughtExceptionHandler);
        MediaFormat format = extractor.getTrackFormat(extractor.getSampleTrackIndex());
        this.buffer = ByteBuffer.allocate(format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
    }
}
