/* Stand-in for the Brightcove Player SDK's download queue (not served): only the members that the app calls. */
package queue;

import java.util.ArrayDeque;
import java.util.Deque;

/** The waiting downloads: they run one at a time, each on its own thread, in the order that they came. */
public final class DownloadQueue {
    private static final DownloadQueue INSTANCE = new DownloadQueue();

    private final Deque<Runnable> waiting = new ArrayDeque<>();
    private Runnable running;

    public static DownloadQueue instance() {
        return INSTANCE;
    }

    public synchronized void add(Runnable download) {
        if (!waiting.contains(download)) waiting.add(download);
        kick();
    }

    public synchronized void remove(Runnable download) {
        waiting.remove(download);
    }

    /** Starts the next waiting download, when none runs. */
    public synchronized void kick() {
        if (running != null || waiting.isEmpty()) return;
        Runnable next = waiting.poll();
        running = next;
        new Thread(() -> {
            try {
                next.run();
            } finally {
                synchronized (this) {
                    running = null;
                }
                kick();
            }
        }, "download").start();
    }
}
