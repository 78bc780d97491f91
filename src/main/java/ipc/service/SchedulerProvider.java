/*
 * Holds one volatile ExecutorFactory, initialised to a DefaultExecutorFactory, and returns it from
 * getFactory.
 */
package ipc.service;

public final class SchedulerProvider {

    private static final ExecutorFactory defaultFactory =
        new DefaultExecutorFactory();
    private static volatile ExecutorFactory factory = defaultFactory;

    public static ExecutorFactory getFactory() {
        return factory;
    }
}
