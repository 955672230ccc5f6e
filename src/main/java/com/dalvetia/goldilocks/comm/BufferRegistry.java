/*
 * Keeps a synchronised list of recently seen byte buffers so an incoming frame can be matched
 * against them. Buffers leave the list once older than fifteen seconds, or on an explicit remove
 * or clear.
 */
package com.dalvetia.goldilocks.comm;

import com.dalvetia.goldilocks.models.msg.AbstractMsg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

public class BufferRegistry {
    private final Vector<TimedBuffer> buffers = new Vector<>();

    //expire buffers
    public void removeExpired() {
        // Expired buffers are gathered first and removed afterwards, because removing from the
        // Vector while iterating it throws ConcurrentModificationException.
        Collection<TimedBuffer> toRemove = new ArrayList<>();
        Iterator<TimedBuffer> queue = buffers.iterator();
        while (queue.hasNext()) {
            final TimedBuffer tb = queue.next();
            // A buffer created 16 s ago is removed, while one created exactly 15 s ago stays,
            // since the age must strictly exceed 15000 ms.
            if (tb.isOlderThan(15000L)) {
                toRemove.add(tb);
            }
        }
        buffers.removeAll(toRemove);
    }

    public TimedBuffer findMatching(byte[] buffer, AbstractMsg msg) {
        TimedBuffer bufferFound = null;
        // The message's frame must fit inside the buffer, e.g. offset 4 and length 10 need at
        // least 14 bytes; otherwise null is returned.
        if (buffer != null &&
                msg != null &&
                msg.frameLength >= 0 &&
                msg.frameOffset >= 0 &&
                (msg.frameLength + msg.frameOffset) <= buffer.length) {

            //find match
            final ListIterator<TimedBuffer> littr = buffers.listIterator(buffers.size());
            while (littr.hasPrevious() && bufferFound == null) {
                final TimedBuffer checking = littr.previous();
                if (checking.matches(buffer, msg.frameOffset, buffer.length)) {
                    //got a match
                    bufferFound = checking;
                }
            }
        }

        return bufferFound;
    }

    public void remove(TimedBuffer buffer) {
        buffers.remove(buffer);
    }

    public void add(TimedBuffer buffer) {
        if (buffer != null) {
            // contains uses equals, which TimedBuffer does not override, so only the same instance
            // counts as a duplicate.
            if (!buffers.contains(buffer)) {
                buffers.add(buffer);
            }
        }
    }

    public void clear(){
        buffers.clear();
    }
}
