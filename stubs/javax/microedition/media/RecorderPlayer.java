/*
 * Part of the stand-in for MicroEmulator's javax.microedition.media.Manager (see Manager.java):
 * the microphone "capture://audio", with its RecordControl. It records while startRecord is in
 * force and the player is started; the recording is plain silence in AMR (the "#!AMR" header,
 * then one NO_DATA frame per 20 ms recorded), written to the record stream when recording
 * stops (stopRecord, stop, commit).
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;

final class RecorderPlayer extends StandInPlayer implements RecordControl {

    private static final byte[] AMR_HEADER = { '#', '!', 'A', 'M', 'R', '\n' };

    /** An AMR frame header of type 15 (NO_DATA), quality bit set: 20 ms with no speech. */
    private static final byte AMR_NO_DATA = 0x7C;

    private OutputStream stream;

    private boolean recording;

    private long since;

    private long recorded;

    /** Frames written to the stream; -1 while the header is not written. */
    private int written;

    private IOException failure;

    RecorderPlayer() {
        super("audio/amr");
        controls = new Control[] { this };
    }

    public synchronized void setRecordStream(OutputStream stream) {
        if (recording) {
            throw new IllegalStateException("recording");
        }
        this.stream = stream;
        recorded = 0;
        written = -1;
        failure = null;
    }

    public synchronized void startRecord() {
        if (stream == null) {
            throw new IllegalStateException("no record stream");
        }
        if (!recording) {
            recording = true;
            since = MediaClock.now();
            write();
        }
    }

    public synchronized void stopRecord() {
        if (recording) {
            take();
            recording = false;
        }
    }

    public synchronized void commit() throws IOException {
        if (stream == null) {
            return;
        }
        stopRecord();
        try {
            if (failure == null) {
                stream.flush();
            }
        } catch (IOException e) {
            failure = e;
        }
        stream = null;
        if (failure != null) {
            throw failure;
        }
    }

    public synchronized void start() throws MediaException {
        take();
        super.start();
        since = MediaClock.now();
    }

    public synchronized void stop() throws MediaException {
        take();
        super.stop();
    }

    protected void doClose() {
        take();
        recording = false;
    }

    /** Counts the time recorded since the last count, and writes its frames. */
    private void take() {
        if (recording && getState() == STARTED) {
            long now = MediaClock.now();
            recorded += now - since;
            since = now;
        }
        write();
    }

    private void write() {
        if (stream == null || failure != null) {
            return;
        }
        try {
            if (written < 0) {
                stream.write(AMR_HEADER);
                written = 0;
            }
            int frames = (int) (recorded / 20);
            if (frames > written) {
                byte[] silence = new byte[frames - written];
                for (int i = 0; i < silence.length; i++) {
                    silence[i] = AMR_NO_DATA;
                }
                stream.write(silence);
                written = frames;
            }
        } catch (IOException e) {
            failure = e;
        }
    }
}
