/*
 * Runs a MediaCodecAudioThread fed by a SampleReaderThread under Robolectric, with a decoder
 * registered in ShadowMediaCodec, an extractor track holding a counting byte array, and an
 * audio-data listener that records each write. Tests start playback by posting a DecoderCreateStep
 * through postCommand, and they read DecoderState only through onThread, which runs the read as a
 * task on the decoder thread. A latch in onWrite can hold that thread inside its first write, so a
 * test can queue a flush or a release at a known point in the stream. tearDown interrupts both
 * threads and fails on any uncaught exception.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * The pipeline as the README builds it; Robolectric plays decoder, media source and speaker. The
 * decoder XORs each byte, so what reaches the track is decoded output, not input.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaCodecAudioThreadTest {
    private static final String MIME = "audio/x-xor";
    private static final String BROKEN_MIME = "audio/x-broken";
    private static final String LAGGING_MIME = "audio/x-lagging";
    private static final String PATH = "test.audio";
    /**
     * Bytes per sample and per codec buffer; it is also set as KEY_MAX_INPUT_SIZE, which sizes
     * SampleReaderThread's read buffer.
     */
    private static final int SAMPLE = 64;
    /** More samples than the stand-in decoder has input buffers (10). */
    private static final int SAMPLES = 30;

    private final byte[] input = new byte[SAMPLE * SAMPLES];
    /**
     * Filled by the one handler that both threads share; tearDown requires it to be empty.
     */
    private final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    /**
     * onWrite appends on the writing thread while the test reads, so both sides lock on this
     * stream.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * The track behind each write, in order, so distinct instances show how many tracks played.
     */
    private final List<AudioTrack> writers = new CopyOnWriteArrayList<>();
    /**
     * Receives whatever the create step passes to its error callback.
     */
    private final List<Object> decoderErrors = new CopyOnWriteArrayList<>();
    /** When set, the first write waits on it, holding the decoder thread mid-stream. */
    private volatile CountDownLatch holdFirstWrite;
    /**
     * Opens on the first write, so a test knows playback has begun before it queues a command.
     */
    private final CountDownLatch firstWrite = new CountDownLatch(1);
    /**
     * Kept in a field so that tearDown removes the very instance it added, since a second method
     * reference need not be equal to the first.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = this::onWrite;
    private MediaFormat format;
    private SampleReaderThread source;
    private MediaCodecAudioThread t;

    @Before
    public void setUp() throws Exception {
        // Values count up and wrap at 256, so every position's byte is known and decoded() can
        // rebuild the expected output.
        for (int i = 0; i < input.length; ++i) {
            input[i] = (byte) i;
        }
        format = MediaFormat.createAudioFormat(MIME, 44100, 2);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, SAMPLE);
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(SAMPLE, SAMPLE,
                (in, out) -> {
                    while (in.hasRemaining()) {
                        out.put((byte) (in.get() ^ 0x5A));
                    }
                }));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(PATH), format, input);
        ShadowAudioTrack.addAudioDataListener(speaker);

        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(PATH);
        extractor.selectTrack(0);
        Thread.UncaughtExceptionHandler handler = (thread, e) -> uncaught.add(e);
        source = new SampleReaderThread(handler, extractor);
        t = new MediaCodecAudioThread(handler, source);
        source.start();
        t.start();
    }

    @After
    public void tearDown() throws InterruptedException {
        // ShadowAudioTrack's listener registry is static, so the listener is removed to keep later
        // tests from writing into this one.
        ShadowAudioTrack.removeAudioDataListener(speaker);
        t.interrupt();
        source.interrupt();
        // Bounded joins keep a hung thread from stalling the suite before the uncaught-exception
        // check runs.
        t.join(5000);
        source.join(5000);
        assertEquals(Arrays.asList(), uncaught);
    }

    private void onWrite(AudioTrack track, byte[] data, AudioFormat unused) {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
        writers.add(track);
        firstWrite.countDown();
        // Only the first write blocks: the latch is cleared after the wait, and the 10-second cap
        // frees the decoder thread if a test never counts down.
        if (holdFirstWrite != null) {
            try {
                holdFirstWrite.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that tearDown's interrupt of the decoder thread
                // is not lost.
                Thread.currentThread().interrupt();
            }
            holdFirstWrite = null;
        }
    }

    private void play(MediaFormat mediaFormat, Runnable onCreated) {
        StateCallback<Object> onError = decoderErrors::add;
        // onCreated runs only after a successful create; the broken-decoder test checks that it
        // stays uncalled on failure.
        t.postCommand(new DecoderCreateStep(t, mediaFormat, onError, onCreated));
    }

    private void playToTrack() {
        // The drain is queued from onCreated, so it always follows a codec that was created.
        play(format, () -> t.postCommand(new OutputDrainStep(t, false)));
    }

    /** Reads the state on the decoder thread, behind what is queued. */
    private <T> T onThread(Function<DecoderState, T> read) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        t.post(s -> result.complete(read.apply(s)));
        // The 10-second cap turns a stuck decoder thread into a TimeoutException instead of a
        // hang.
        return result.get(10, TimeUnit.SECONDS);
    }

    private void awaitReleased() throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Polls because release follows the end of the stream an unknown number of tasks later,
        // and each poll is itself queued on the decoder thread.
        while (!onThread(s -> s.codec == null && s.audioTrack == null)) {
            if (System.nanoTime() > deadline) {
                fail("codec and track were not released");
            }
            Thread.sleep(10);
        }
    }

    private byte[] playedBytes() {
        synchronized (played) {
            return played.toByteArray();
        }
    }

    /**
     * Expected track bytes from input position from onward; for example decoded(1856) is the last
     * 64 bytes of the 1920, each XORed with 0x5A.
     */
    private byte[] decoded(int from) {
        byte[] out = new byte[input.length - from];
        for (int i = 0; i < out.length; ++i) {
            out[i] = (byte) (input[from + i] ^ 0x5A);
        }
        return out;
    }

    @Test
    public void playsEveryDecodedByteOnOneTrackThenReleases() throws Exception {
        playToTrack();
        awaitReleased();
        assertArrayEquals(decoded(0), playedBytes());
        // A set collapses repeated instances, so a size of one means every write went to the same
        // track.
        assertEquals(1, new LinkedHashSet<>(writers).size());
    }

    @Test
    public void playsToTheEndWhenTheOutputFormatNamesNoPcmEncoding() throws Exception {
        // 16-bit PCM is the default that a decoder need not name
        format.removeKey(MediaFormat.KEY_PCM_ENCODING);
        playToTrack();
        awaitReleased();
        assertArrayEquals(decoded(0), playedBytes());
    }

    @Test
    public void playsWhatTheDecoderHoldsBackUntilTheEndOfStream() throws Exception {
        // Like a real decoder, this one lags: it keeps its last 16 bytes until an empty input.
        ArrayDeque<Byte> lag = new ArrayDeque<>();
        ShadowMediaCodec.addDecoder(LAGGING_MIME, new ShadowMediaCodec.CodecConfig(SAMPLE, SAMPLE,
                (in, out) -> {
                    boolean end = !in.hasRemaining();
                    while (in.hasRemaining()) {
                        lag.addLast((byte) (in.get() ^ 0x5A));
                    }
                    while (lag.size() > (end ? 0 : 16)) {
                        out.put(lag.removeFirst());
                    }
                }));
        MediaFormat lagging = new MediaFormat(format);
        lagging.setString(MediaFormat.KEY_MIME, LAGGING_MIME);
        play(lagging, () -> t.postCommand(new OutputDrainStep(t, false)));
        awaitReleased();
        // Passing needs the final 16 bytes, which come out only once the empty end-of-stream input
        // has been decoded and drained.
        assertArrayEquals(decoded(0), playedBytes());
    }

    @Test
    public void flushAndRunStopsPlaybackAndRestartIfNeededGoesOnOnANewTrack() throws Exception {
        // Read before playing, so the flush can be checked to raise it by exactly one.
        int generation = onThread(s -> s.generation);
        CountDownLatch hold = new CountDownLatch(1);
        // The decoder thread stalls in its first write until hold opens, so the flush below is
        // queued while later reads are still pending.
        holdFirstWrite = hold;
        playToTrack();
        assertTrue(firstWrite.await(10, TimeUnit.SECONDS));
        CountDownLatch flushed = new CountDownLatch(1);
        // ahead of the reads already queued
        t.flushAndRun(flushed::countDown);
        hold.countDown();
        assertTrue(flushed.await(10, TimeUnit.SECONDS));
        // The flush keeps the codec but drops the track, which the restart later has to rebuild.
        assertTrue(onThread(s -> s.audioTrack == null && s.codec != null));
        assertEquals(generation + 1, (int) onThread(s -> s.generation));
        // The pause leaves time for stray output; only the first 64-byte sample, written before
        // the flush, may have played.
        Thread.sleep(200);
        assertArrayEquals(Arrays.copyOf(decoded(0), SAMPLE), playedBytes());

        t.postCommand(new RestartIfNeeded(t));
        awaitReleased();
        AudioTrack first = writers.get(0);
        AudioTrack second = writers.get(writers.size() - 1);
        // Different first and last writers show that the resumed bytes went to a new track.
        assertNotSame(first, second);
        byte[] all = playedBytes();
        // Everything after the first sample was written after the restart.
        byte[] resumed = Arrays.copyOfRange(all, SAMPLE, all.length);
        assertTrue(resumed.length > 0);
        // the samples dropped by the flush are skipped; playback goes on to the last sample
        byte[] tail = decoded(input.length - resumed.length);
        assertArrayEquals(tail, resumed);
        // Every write after the first goes to one and the same track.
        assertEquals(1, new LinkedHashSet<>(writers.subList(1, writers.size())).size());
    }

    @Test
    public void releaseStepMidStreamAndStepsWithoutCodecStillRunTheirCallbacks() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        holdFirstWrite = hold;
        playToTrack();
        assertTrue(firstWrite.await(10, TimeUnit.SECONDS));
        CountDownLatch released = new CountDownLatch(1);
        // Queued while the first write is held, so the release lands mid-stream.
        t.postCommand(new ReleaseStep(t, released::countDown));
        hold.countDown();
        assertTrue(released.await(10, TimeUnit.SECONDS));
        assertTrue(onThread(s -> s.codec == null && s.audioTrack == null));
        int playedBeforeRelease = playedBytes().length;
        // No bytes may arrive after the release, even from reads that were queued before it.
        Thread.sleep(200);
        assertEquals(playedBeforeRelease, playedBytes().length);

        CountDownLatch ran = new CountDownLatch(2);
        // With no codec left, both steps must still call back, and the latch needs both calls.
        t.postCommand(new FlushStep(t, ran::countDown));
        t.postCommand(new PassThroughStep(t, ran::countDown));
        assertTrue(ran.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void decoderThatCannotBeConfiguredReportsAnAudioException() throws Exception {
        IllegalStateException cause = new IllegalStateException("unsupported");
        ShadowMediaCodec.addDecoder(BROKEN_MIME, new ShadowMediaCodec.CodecConfig(SAMPLE, SAMPLE,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat f, Surface surface, MediaCrypto crypto, int flags) {
                        // Thrown while the codec is configured; the create step must wrap it in an
                        // AudioException that keeps this exact cause.
                        throw cause;
                    }
                }));
        MediaFormat broken = MediaFormat.createAudioFormat(BROKEN_MIME, 44100, 2);
        CountDownLatch created = new CountDownLatch(1);
        play(broken, created::countDown);
        // A no-op read that returns once the decoder thread has run the tasks queued ahead of it,
        // the create step among them.
        onThread(s -> s);
        assertEquals(1, decoderErrors.size());
        AudioException error = (AudioException) decoderErrors.get(0);
        assertSame(cause, error.getCause());
        // onCreated never ran, because configuration failed.
        assertEquals(1, created.getCount());
    }
}
