/*
 * Declares the two calls of a one-way stop flag: raising it and polling it.
 */
package com.quatavia.siranabawiyatarikswidan.siranabawiyatareksuwaidanmp3;

/**
 * Set from one thread to stop work that another thread checks it between steps.
 */
public interface CancelSignal {
    void cancel();

    boolean isCancelled();
}
