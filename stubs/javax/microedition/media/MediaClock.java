/*
 * Part of the stand-in for MicroEmulator's javax.microedition.media.Manager (see Manager.java):
 * the one daemon thread that runs the stand-in players' timed work (end of media) and hands
 * their events to the PlayerListeners, in the order they were posted.
 */
package javax.microedition.media;

import java.util.Vector;

final class MediaClock implements Runnable {

    private static final Vector queue = new Vector();

    private static Thread thread;

    private final long due;

    private final Runnable job;

    private MediaClock(long due, Runnable job) {
        this.due = due;
        this.job = job;
    }

    static long now() {
        return System.nanoTime() / 1000000L;
    }

    /** Runs job on the clock thread after delay milliseconds, after all jobs due no later. */
    static void schedule(Runnable job, long delay) {
        synchronized (queue) {
            MediaClock task = new MediaClock(now() + delay, job);
            int i = queue.size();
            while (i > 0 && ((MediaClock) queue.elementAt(i - 1)).due > task.due) {
                i--;
            }
            queue.insertElementAt(task, i);
            if (thread == null) {
                thread = new Thread(new MediaClock(0, null), "media stand-in clock");
                thread.setDaemon(true);
                thread.start();
            }
            queue.notifyAll();
        }
    }

    public void run() {
        while (true) {
            MediaClock task;
            synchronized (queue) {
                while (true) {
                    long wait = queue.isEmpty() ? 0 : ((MediaClock) queue.elementAt(0)).due - now();
                    if (!queue.isEmpty() && wait <= 0) {
                        task = (MediaClock) queue.elementAt(0);
                        queue.removeElementAt(0);
                        break;
                    }
                    try {
                        queue.wait(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            try {
                task.job.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
