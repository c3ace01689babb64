// Stand-in for a loader that runs its loads on an executor of its own.
package m1;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class o_2 {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Releases the loader; a callback (a Runnable), when given, runs on its thread last. */
    public void release(Object callback) {
        if (callback != null) {
            executor.execute((Runnable) callback);
        }
        executor.shutdown();
    }
}
