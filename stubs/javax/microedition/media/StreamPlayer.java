/*
 * Part of the stand-in for MicroEmulator's javax.microedition.media.Manager (see Manager.java):
 * the player of Manager.createPlayer(InputStream, type) for audio/x-wav, audio/midi and
 * audio/amr. It reads the stream when realized and works out the media's duration from the
 * data (WAV header, MIDI tracks and tempo changes, AMR frames); it plays silently, for that
 * duration, and has a VolumeControl.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

final class StreamPlayer extends StandInPlayer implements VolumeControl {

    /** Bytes after the header byte of an AMR-NB frame, by frame type. */
    private static final int[] AMR_FRAME_SIZES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };

    private InputStream stream;

    private int level = 100;

    private boolean muted;

    /** The read position while the data is parsed. */
    private byte[] data;

    private int at;

    StreamPlayer(InputStream stream, String type) {
        super(type);
        this.stream = stream;
        controls = new Control[] { this };
    }

    protected void doRealize() throws MediaException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = stream.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new MediaException("cannot read the " + getContentType() + " stream: " + e);
        }
        stream = null;
        data = bytes.toByteArray();
        at = 0;
        try {
            if (getContentType().equals("audio/x-wav")) {
                duration = wavDuration();
            } else if (getContentType().equals("audio/midi")) {
                duration = midiDuration();
            } else {
                duration = amrDuration();
            }
        } catch (RuntimeException e) {
            throw new MediaException("not " + getContentType() + " data");
        } finally {
            data = null;
        }
    }

    private long wavDuration() {
        if (!text(0, 4).equals("RIFF") || !text(8, 4).equals("WAVE")) {
            throw new IllegalArgumentException();
        }
        long byteRate = 0;
        at = 12;
        while (at + 8 <= data.length) {
            String id = text(at, 4);
            long size = (data[at + 4] & 0xFFL) | (data[at + 5] & 0xFFL) << 8 | (data[at + 6] & 0xFFL) << 16 | (data[at + 7] & 0xFFL) << 24;
            if (id.equals("fmt ")) {
                byteRate = (data[at + 16] & 0xFFL) | (data[at + 17] & 0xFFL) << 8 | (data[at + 18] & 0xFFL) << 16 | (data[at + 19] & 0xFFL) << 24;
            } else if (id.equals("data")) {
                return Math.min(size, data.length - at - 8) * 1000000L / byteRate;
            }
            at += 8 + size + (size & 1);
        }
        throw new IllegalArgumentException();
    }

    private long amrDuration() {
        if (!text(0, 6).equals("#!AMR\n")) {
            throw new IllegalArgumentException();
        }
        long frames = 0;
        for (at = 6; at < data.length; frames++) {
            at += 1 + AMR_FRAME_SIZES[(data[at] >> 3) & 0x0F];
        }
        return frames * 20000L;
    }

    /** The time of the last event of the longest track, with the tempo changes of all tracks. */
    private long midiDuration() {
        if (!text(0, 4).equals("MThd")) {
            throw new IllegalArgumentException();
        }
        int tracks = number(10, 2);
        int division = number(12, 2);
        Vector tempoTicks = new Vector();
        Vector tempos = new Vector();
        long lastTick = 0;
        at = 8 + number(4, 4);
        for (int track = 0; track < tracks; track++) {
            if (!text(at, 4).equals("MTrk")) {
                throw new IllegalArgumentException();
            }
            int end = at + 8 + number(at + 4, 4);
            at += 8;
            long tick = 0;
            int status = 0;
            while (at < end) {
                tick += variableLength();
                int b = data[at] & 0xFF;
                if (b == 0xFF) {
                    int type = data[at + 1] & 0xFF;
                    at += 2;
                    int length = (int) variableLength();
                    if (type == 0x51 && length == 3) {
                        int i = tempoTicks.size();
                        while (i > 0 && ((Long) tempoTicks.elementAt(i - 1)).longValue() > tick) {
                            i--;
                        }
                        tempoTicks.insertElementAt(new Long(tick), i);
                        tempos.insertElementAt(new Integer(number(at, 3)), i);
                    }
                    at += length;
                    if (type == 0x2F) {
                        break;
                    }
                } else if (b == 0xF0 || b == 0xF7) {
                    at++;
                    at += (int) variableLength();
                } else {
                    if ((b & 0x80) != 0) {
                        status = b;
                        at++;
                    }
                    int kind = status & 0xF0;
                    at += kind == 0xC0 || kind == 0xD0 ? 1 : 2;
                }
            }
            lastTick = Math.max(lastTick, tick);
            at = end;
        }
        if ((division & 0x8000) != 0) {
            int framesPerSecond = -(byte) (division >> 8);
            return lastTick * 1000000L / (framesPerSecond * (division & 0xFF));
        }
        long micros = 0;
        long tick = 0;
        long tempo = 500000;
        for (int i = 0; i < tempoTicks.size(); i++) {
            long next = Math.min(((Long) tempoTicks.elementAt(i)).longValue(), lastTick);
            micros += (next - tick) * tempo / division;
            tick = next;
            tempo = ((Integer) tempos.elementAt(i)).intValue();
        }
        return micros + (lastTick - tick) * tempo / division;
    }

    private long variableLength() {
        long value = 0;
        int b;
        do {
            b = data[at++] & 0xFF;
            value = value << 7 | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    private int number(int from, int length) {
        int value = 0;
        for (int i = from; i < from + length; i++) {
            value = value << 8 | (data[i] & 0xFF);
        }
        return value;
    }

    private String text(int from, int length) {
        if (from + length > data.length) {
            throw new IllegalArgumentException();
        }
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (data[from + i] & 0xFF);
        }
        return new String(chars);
    }

    /**
     * The mute flag here, like the level set below, is only stored and reported through
     * VOLUME_CHANGED; since this player makes no sound, neither changes anything audible, unlike a
     * real VolumeControl, which changes how loud the output is.
     */
    public void setMute(boolean mute) {
        if (muted != mute) {
            muted = mute;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
    }

    public boolean isMuted() {
        return muted;
    }

    public int setLevel(int newLevel) {
        newLevel = Math.max(0, Math.min(100, newLevel));
        if (level != newLevel) {
            level = newLevel;
            post(PlayerListener.VOLUME_CHANGED, this);
        }
        return level;
    }

    public int getLevel() {
        return level;
    }
}
