/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager (MicroEmulator 2.0.4 has no media
 * devices: its createPlayer(String) answers null). It serves the camera "capture://video"
 * (CameraPlayer, VideoControl), the microphone "capture://audio" (RecorderPlayer, RecordControl),
 * the tone device "device://tone" (TonePlayer, ToneControl), and createPlayer(InputStream, type)
 * for audio/x-wav, audio/midi and audio/amr (StreamPlayer, VolumeControl). The players run through
 * their states and send their events for the media's real duration, without sound.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static PCTone pcTone;

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("no locator");
        }
        Player player;
        if (locator.equals("capture://video")) {
            player = new CameraPlayer();
        } else if (locator.equals("capture://audio")) {
            player = new RecorderPlayer();
        } else if (locator.equals(TONE_DEVICE_LOCATOR)) {
            player = new TonePlayer();
        } else {
            throw new MediaException("no player for " + locator);
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("no stream");
        }
        if (!"audio/x-wav".equals(type) && !"audio/midi".equals(type) && !"audio/amr".equals(type)) {
            throw new MediaException("no player for " + type);
        }
        Player player = new StreamPlayer(stream, type);
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    /** Plays a note with MicroEmulator's tone generator (as MicroEmulator's Manager does). */
    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        if (pcTone == null) {
            pcTone = new PCTone();
        }
        pcTone.play(note, duration, volume);
    }
}
