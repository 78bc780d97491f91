/*
 * Builds the scheduled executor that ExecutorHolder hands out, delegating to the shared
 * ExecutorFactories factory with the arguments 1 and Values.VERSION.
 */
package app.executor;

import ipc.service.ExecutorFactories;
import ipc.service.Values;

import java.util.concurrent.ScheduledExecutorService;

final class SchedulerProvider implements ExecutorHolder.ExecutorProvider {

    @Override
    public final ScheduledExecutorService createExecutor() {
        return ExecutorFactories.getFactory().createScheduledExecutor(1, Values.VERSION);
    }
}
