/*
 * Part of the stand-in for MicroEmulator's javax.microedition.media.Manager (see Manager.java):
 * what all stand-in players share: the states UNREALIZED, REALIZED, PREFETCHED, STARTED and
 * CLOSED, the media time, the loop count, and the events STARTED, STOPPED, END_OF_MEDIA (after
 * the media's duration, timed on the MediaClock) and CLOSED sent to the PlayerListeners.
 */
package javax.microedition.media;

import java.util.Vector;

import org.microemu.MIDletBridge;

abstract class StandInPlayer implements Player {

    private final String contentType;

    private final Vector listeners = new Vector();

    private int state = UNREALIZED;

    private int loopCount = 1;

    private int loopsLeft = 1;

    /** Where playback stands (microseconds) when stopped, or stood at startedAt when started. */
    private long mediaTime;

    private long startedAt;

    /** Counts the starts and stops, so that an end of media timed for an earlier start is dropped. */
    private int generation;

    /** The media's length in microseconds, or TIME_UNKNOWN for a device that runs until stopped. */
    protected long duration = TIME_UNKNOWN;

    protected Control[] controls = new Control[0];

    StandInPlayer(String contentType) {
        this.contentType = contentType;
    }

    /** Reads or opens what the player plays; called once, by realize(). */
    protected void doRealize() throws MediaException {
    }

    /** Releases what the player holds; called once, by close(). */
    protected void doClose() {
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            doRealize();
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        if (duration != TIME_UNKNOWN && mediaTime >= duration) {
            mediaTime = 0;
        }
        state = STARTED;
        startedAt = MediaClock.now();
        generation++;
        post(PlayerListener.STARTED, new Long(mediaTime));
        scheduleEnd();
    }

    private void scheduleEnd() {
        if (duration == TIME_UNKNOWN) {
            return;
        }
        final int started = generation;
        MediaClock.schedule(new Runnable() {
            public void run() {
                endOfMedia(started);
            }
        }, (duration - mediaTime + 999) / 1000);
    }

    synchronized void endOfMedia(int started) {
        if (started != generation || state != STARTED) {
            return;
        }
        post(PlayerListener.END_OF_MEDIA, new Long(duration));
        if (loopCount == -1 || --loopsLeft > 0) {
            mediaTime = 0;
            startedAt = MediaClock.now();
            scheduleEnd();
        } else {
            loopsLeft = loopCount;
            mediaTime = duration;
            state = PREFETCHED;
        }
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state != STARTED) {
            return;
        }
        mediaTime = getMediaTime();
        state = PREFETCHED;
        generation++;
        post(PlayerListener.STOPPED, new Long(mediaTime));
    }

    public synchronized void deallocate() {
        checkOpen();
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        doClose();
        state = CLOSED;
        generation++;
        MIDletBridge.removeMediaPlayer(this);
        post(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkOpen();
        if (duration == TIME_UNKNOWN) {
            throw new MediaException("the media time of " + contentType + " cannot be set");
        }
        mediaTime = Math.max(0, Math.min(now, duration));
        if (state == STARTED) {
            startedAt = MediaClock.now();
            generation++;
            scheduleEnd();
        }
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        if (state != STARTED) {
            return mediaTime;
        }
        long now = mediaTime + (MediaClock.now() - startedAt) * 1000;
        return duration == TIME_UNKNOWN ? now : Math.min(now, duration);
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return contentType;
    }

    public synchronized void setLoopCount(int count) {
        checkOpen();
        loopCount = count;
        loopsLeft = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        checkOpen();
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        checkRealized();
        return controls;
    }

    /** The control of the type named, in full or by its name in javax.microedition.media.control. */
    public Control getControl(String type) {
        checkRealized();
        try {
            Class wanted = Class.forName(type.indexOf('.') < 0 ? "javax.microedition.media.control." + type : type,
                    false, StandInPlayer.class.getClassLoader());
            for (int i = 0; i < controls.length; i++) {
                if (wanted.isInstance(controls[i])) {
                    return controls[i];
                }
            }
        } catch (ClassNotFoundException e) {
        }
        return null;
    }

    /** Hands the event to the listeners there are now, on the clock thread. */
    protected void post(final String event, final Object data) {
        final Object[] to = new Object[listeners.size()];
        listeners.copyInto(to);
        MediaClock.schedule(new Runnable() {
            public void run() {
                for (int i = 0; i < to.length; i++) {
                    ((PlayerListener) to[i]).playerUpdate(StandInPlayer.this, event, data);
                }
            }
        }, 0);
    }

    protected void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("player closed");
        }
    }

    protected void checkRealized() {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("player not realized");
        }
    }
}
