// Stand-in for Play services' Task: a task that is already complete when it is handed out, so a
// listener runs at once. Test class path only.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** A task that succeeded with result, or failed with exception when that is not null. */
    public static <TResult> Task<TResult> completed(TResult result, Exception exception) {
        return new Task<>(result, exception);
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public TResult getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }
}
