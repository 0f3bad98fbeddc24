// Stand-in for Google Play services Task (not runnable here): made already complete.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult result;
    private final Exception failure;

    public Task(TResult result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public boolean isSuccessful() {
        return failure == null;
    }

    public TResult getResult() {
        // Plain RuntimeException here; Play services throws RuntimeExecutionException, a subclass,
        // so catching RuntimeException works for both.
        if (failure != null) throw new RuntimeException(failure);
        return result;
    }

    public <X extends Throwable> TResult getResult(Class<X> type) throws X {
        if (type.isInstance(failure)) throw type.cast(failure);
        return getResult();
    }
}
