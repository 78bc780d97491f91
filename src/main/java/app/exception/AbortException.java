package app.exception;

import app.error.TaskException;

/**
 * Ends a task that was not run, as AbortTask reports when no activity is attached.
 */
public class AbortException extends TaskException {

    private static final long serialVersionUID = 1L;
}
