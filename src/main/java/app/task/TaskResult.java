/*
 * Immutable pair of a task's value and the exception it raised, handed to BaseTask's onResult and
 * onCancelled and returned by executeSync. Success means only that no exception was stored, so a
 * null value without an exception still counts as success.
 */
package app.task;

import logging.Logger2;
import logging.LoggerFactory;

public final class TaskResult<F> {

    private static final Logger2 LOG = LoggerFactory.getLogger(TaskResult.class);

    private final F result;
    private final Exception exception;

    public TaskResult(F result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public Exception getException() {
        return this.exception;
    }

    public F getResult() {
        return this.result;
    }

    public boolean isSuccess() {
        return exception == null;
    }

    /**
     * Two results are equal when both the value and the exception are equal, treating two nulls as
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TaskResult)) {
            return false;
        }
        final TaskResult<?> other = (TaskResult<?>) o;
        final Object this$result = this.getResult();
        final Object other$result = other.getResult();
        if (this$result == null ? other$result != null : !this$result.equals(other$result)) {
            return false;
        }
        final Object this$exception = this.getException();
        final Object other$exception = other.getException();
        if (this$exception == null ? other$exception != null : !this$exception.equals(other$exception)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int result1 = 1;
        final Object $result = this.getResult();
        // With both fields null the hash is 1 * 59 + 43 = 102, then 102 * 59 + 43 = 6061.
        int result = result1 * 59 + ($result == null ? 43 : $result.hashCode());
        final Object $exception = this.getException();
        return result * 59 + ($exception == null ? 43 : $exception.hashCode());
    }

    @Override
    public String toString() {
        return "TaskResult(result=" + this.getResult() + ", exception=" + this.getException() + ")";
    }
}
