package unnamed;

/**
 * Loads in the background the image ids that Allocation.getImage queued on a cache miss. A loaded
 * id leaves the queue, so a later eviction queues it again; an id that fails stays marked and is
 * not retried.
 */
public class GameContext implements Runnable {
    private static GameContext context;
    public IntMap idRegistry = new IntMap();
    private Thread thread;

    /**
     * With create false, this returns null until some call has created the context.
     */
    public static GameContext getContext(boolean create) {
        if (context == null && create) {
            context = new GameContext();
            context.thread = new Thread(context);
            context.thread.start();
        }
        return context;
    }

    public void run() {
        // Nothing here sets thread to null, so the loop keeps polling every 50 ms.
        while (this.thread != null) {
            int[] ids;
            // Hashtable.put takes the same lock, so ids queued meanwhile wait for the walk.
            synchronized (this.idRegistry.map) {
                int count = this.idRegistry.load();
                ids = new int[count];
                for (int i = 0; i < count; i++) {
                    Object value = this.idRegistry.nextValue();
                    // Boolean.FALSE marks become 0 and are skipped below. This is why a failed id
                    // is not retried.
                    ids[i] = value instanceof Integer ? ((Integer) value).intValue() : 0;
                }
            }
            for (int i = 0; i < ids.length; i++) {
                if (ids[i] == 0) {
                    continue;
                }
                if (Allocation.loadAndCacheImage(ids[i]) != null) {
                    this.idRegistry.remove(ids[i]);
                } else {
                    // Marks the failure in place of the queued entry.
                    this.idRegistry.put(ids[i], Boolean.FALSE);
                }
            }
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
    }
}
