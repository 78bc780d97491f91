/*
 * Both paths end in an AbortException: the background step throws one, while executeSync skips the
 * background step and returns a TaskResult holding a new exception and no result value.
 */
package app.task;

import app.exception.AbortException;

//"""
//  A Task that always throws AbortException.
//"""
public class AbortTask extends BaseTask
{

    @Override
    protected void onResult(TaskResult result) {

    }

    @Override
    protected void onCancelled(TaskResult result) {

    }

    @Override
    protected Object runInBackground(Object o) throws AbortException {
        throw new AbortException();
    }

    @Override
    public TaskResult executeSyncNoArg() {
        return executeSync(null);
    }

    @Override
    public TaskResult executeSync(Object obj) {
        return new TaskResult(null, new AbortException());
    }
}
