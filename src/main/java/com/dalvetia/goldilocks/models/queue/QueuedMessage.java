/*
 * Wraps an InterMsg for queueing, with an optional TimedBuffer made at construction, and orders
 * instances by the difference of their hash codes.
 */
package com.dalvetia.goldilocks.models.queue;

import com.dalvetia.goldilocks.comm.TimedBuffer;
import com.dalvetia.goldilocks.models.msg.InterMsg;

public class QueuedMessage implements Comparable {
    public InterMsg message;
    public final TimedBuffer stamp;

    @Override
    public int compareTo(Object msg) {
        return compareHashes((QueuedMessage) msg);
    }

    /**
     * Leaves message null for the caller to assign and never creates a stamp.
     */
    public QueuedMessage() {
        stamp = null;
    }

    public QueuedMessage(InterMsg message, boolean stamp) {
        this.message = message;
        if(stamp) {
            this.stamp = new TimedBuffer();
        }else{
            this.stamp = null;
        }
    }

    /**
     * No hashCode override is shown, so this uses Object's identity hash, giving an arbitrary
     * order that stays fixed for a pair of objects.
     */
    public int compareHashes(QueuedMessage anOtherOne) {
        return this.hashCode() - anOtherOne.hashCode();
    }
}
