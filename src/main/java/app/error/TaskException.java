package app.error;

/**
 * A failure inside a task's background work. BaseTask keeps it in the TaskResult.
 */
public class TaskException extends Exception {

    private static final long serialVersionUID = 1L;
}
