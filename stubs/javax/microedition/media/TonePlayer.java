/*
 * Part of the stand-in for MicroEmulator's javax.microedition.media.Manager (see Manager.java):
 * the player of the tone device "device://tone", with its ToneControl. setSequence reads the
 * JSR-135 tone sequence (version, tempo, resolution, blocks, notes, silences, repeats) and sets
 * the player's duration to the sequence's length; the player plays silently, for that duration.
 */
package javax.microedition.media;

import javax.microedition.media.control.ToneControl;

final class TonePlayer extends StandInPlayer implements ToneControl {

    TonePlayer() {
        super("audio/x-tone-seq");
        duration = 0;
        controls = new Control[] { this };
    }

    public void setSequence(byte[] sequence) {
        synchronized (this) {
            checkRealized();
            if (getState() != REALIZED) {
                throw new IllegalStateException("tone sequence set on a prefetched player");
            }
            try {
                duration = sequenceLength(sequence);
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new IllegalArgumentException("tone sequence ends early");
            } catch (NullPointerException e) {
                throw new IllegalArgumentException("no tone sequence");
            }
        }
    }

    /** The sequence's length in microseconds. */
    private static long sequenceLength(byte[] sequence) {
        if (sequence[0] != VERSION || sequence[1] != 1) {
            throw new IllegalArgumentException("not a version 1 tone sequence");
        }
        int at = 2;
        int tempo = 120;
        int resolution = 64;
        if (at < sequence.length && sequence[at] == TEMPO) {
            tempo = sequence[at + 1] * 4;
            at += 2;
        }
        if (at < sequence.length && sequence[at] == RESOLUTION) {
            resolution = sequence[at + 1];
            at += 2;
        }
        // Only values of zero or below are rejected here, unlike JSR-135, whose ToneControl allows
        // a TEMPO of 5 to 127 and a RESOLUTION of 1 to 127, so a tempo byte of 1 to 4 passes this
        // stub.
        if (tempo <= 0 || resolution <= 0) {
            throw new IllegalArgumentException("tempo or resolution out of range");
        }
        int[] blockStart = new int[128];
        int[] blockEnd = new int[128];
        while (at < sequence.length && sequence[at] == BLOCK_START) {
            int block = sequence[at + 1];
            blockStart[block] = at + 2;
            at += 2;
            while (sequence[at] != BLOCK_END || sequence[at + 1] != block) {
                at += 2;
            }
            blockEnd[block] = at;
            at += 2;
        }
        long units = units(sequence, at, sequence.length, blockStart, blockEnd, 0);
        return units * 60000000L * 4 / ((long) tempo * resolution);
    }

    /** The length, in resolution units, of the events from..to. */
    private static long units(byte[] sequence, int from, int to, int[] blockStart, int[] blockEnd, int depth) {
        if (depth > 127) {
            throw new IllegalArgumentException("tone blocks play each other");
        }
        long units = 0;
        int repeat = 1;
        for (int at = from; at < to; at += 2) {
            byte event = sequence[at];
            byte value = sequence[at + 1];
            if (event >= 0 || event == SILENCE) {
                units += (long) repeat * value;
                repeat = 1;
            } else if (event == REPEAT) {
                // The repeat count is taken as it stands, unlike JSR-135, which allows only 2 to
                // 127.
                repeat = value;
            } else if (event == PLAY_BLOCK) {
                if (blockEnd[value] == 0) {
                    throw new IllegalArgumentException("tone block " + value + " not defined");
                }
                units += units(sequence, blockStart[value], blockEnd[value], blockStart, blockEnd, depth + 1);
            } else if (event != SET_VOLUME) {
                throw new IllegalArgumentException("tone sequence event " + event);
            }
        }
        return units;
    }
}
