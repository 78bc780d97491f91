package app.task;

/**
 * What callers hold of a task made by AppEventDispatcher.createTask.
 */
public interface BaseTaskContract<P, F> {

    void execute();

    void execute(P arg);

    TaskResult<F> executeSync(P arg);

    TaskResult<F> executeSyncNoArg();

    boolean checkFinished();

    void cancel();
}
