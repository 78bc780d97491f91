/*
 * Abstracts creation of scheduled executors from a core pool size and thread priority.
 */
package ipc.service;

import java.util.concurrent.ScheduledExecutorService;

public interface ExecutorFactory {

    ScheduledExecutorService newScheduledExecutor(int corePoolSize,
        int threadPriority);

}
