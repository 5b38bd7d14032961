/*
 * Shares one fixed pool of 50 threads with all callers; tasks beyond 50 wait in the pool's queue.
 */
package smpo.server.toolbox;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadPoolHandler {
    
    private static final Executor executor = Executors.newFixedThreadPool(50);

    public static Executor getExecutor() {
        return executor;
    }
    
}
