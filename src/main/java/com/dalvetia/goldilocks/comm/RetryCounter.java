/*
 * Once update gets a zero time, isHeld stays true until two more updates have counted it back
 * down.
 */
package com.dalvetia.goldilocks.comm;

class RetryCounter {
    private int count = 0;

    void update(float time) {
        if (count > 0) {
            count--;
        } else if (time == 0.0f && count == 0) {
            count = 2;
        }
    }

    boolean isHeld() {
        return count > 0;
    }
}
