/*
 * Implements the stop flag with one boolean that starts false and, once set, is never cleared.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

public class CancelSignalImpl implements CancelSignal {

    // Volatile, because the main thread cancels while a worker thread checks.
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
