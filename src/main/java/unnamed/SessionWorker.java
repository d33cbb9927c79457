package unnamed;

import java.io.OutputStream;
import java.util.Vector;

/**
 * Writes the frames that SocketSession.queuePacket queues, in order, until the connection it was
 * started for is closed or replaced.
 */
class SessionWorker implements Runnable {
    private final SocketSession owner;
    private final OutputStream stream;

    SessionWorker(SocketSession owner) {
        this.owner = owner;
        // The stream is captured at start; once the session's stream is replaced, this worker
        // stops.
        this.stream = owner.outputStream;
    }

    public void run() {
        Vector queue = this.owner.sendQueue;
        while (true) {
            byte[] packet;
            synchronized (queue) {
                // Waits in a loop because a wake-up may come without a frame; interrupts are
                // ignored.
                while (queue.isEmpty() && !this.owner.closed && this.owner.outputStream == this.stream) {
                    try {
                        queue.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                if (this.owner.closed || this.owner.outputStream != this.stream) {
                    // pass the wake-up on to the worker of a newer connection
                    queue.notify();
                    return;
                }
                // Frames leave the queue first in, first out, under the lock; the send runs
                // outside it so queuing is never held up.
                packet = (byte[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            try {
                this.owner.send(packet);
            } catch (NullPointerException e) {
                // the streams were closed while the frame was being sent
                return;
            }
        }
    }
}
