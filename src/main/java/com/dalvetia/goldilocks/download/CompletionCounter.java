/*
 * Counts finished units against a total and runs one callback when the count reaches the total.
 * setTotal restarts the count, and a total of zero runs the callback at once.
 */
package com.dalvetia.goldilocks.download;

public class CompletionCounter {

    private int total;
    private int done = 0;
    private Runnable callback;

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    public void setTotal(int total) {
        done = 0;
        this.total = total;

        if (total == 0 && callback != null) {
            callback.run();
        }
    }

    public void reset() {
        total = 0;
        done = 0;
    }

    public void notifyIfComplete() {
        if (total > 0) {
            fireIfDone();
        }
    }

    public void increment() {
        done++;
        fireIfDone();
    }

    public boolean hasPending() {
        return total > 0 && done < total;
    }

    public int getDone() {
        return done;
    }

    public int getTotal() {
        return total;
    }

    private void fireIfDone() {
        // The check is >= rather than ==, so every increment past the total runs the callback
        // again: with total 2, the 2nd and the 3rd increment both fire.
        if (done >= total && callback != null) {
            callback.run();
        }
    }

}
