/*
 * Creates scheduled executors backed by a one-thread pool and wrapped with
 * Executors.unconfigurableScheduledExecutorService, so callers cannot cast them back to retune the
 * pool.
 */
package ipc.service;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class DefaultExecutorFactory implements ExecutorFactory {

    @Override
    public final ScheduledExecutorService newScheduledExecutor(int corePoolSize,
        int threadPriority) {
        return Executors.unconfigurableScheduledExecutorService(
            Executors.newScheduledThreadPool(1));
    }

}
