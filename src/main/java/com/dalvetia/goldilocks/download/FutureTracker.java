/*
 * Groups Futures by the Flight they were submitted for, so a caller can count how many are still
 * open for each flight. removeDone prunes finished futures from every list and must run before
 * countFor for the count to mean unfinished work. Lists that become empty stay in the map.
 */
package com.dalvetia.goldilocks.download;

import com.dalvetia.goldilocks.models.flight.Flight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

class FutureTracker {

    /**
     * Flight's equals and hashCode decide whether two submissions share one list and one count.
     */
    private Map<Flight, List<Future<?>>> futuresByTask = new HashMap<>();

    int countFor(Flight task) {
        if (futuresByTask.containsKey(task)) {
            return futuresByTask.get(task).size();
        } else {
            return 0;
        }
    }

    void add(Flight task, Future<?> future) {
        List<Future<?>> futures;
        if (!futuresByTask.containsKey(task)) {
            futures = new ArrayList<>();
            futuresByTask.put(task, futures);
        } else {
            futures = futuresByTask.get(task);
        }
        futures.add(future);
    }

    void removeDone() {
        for (List<Future<?>> futures : futuresByTask.values()) {
            Iterator<Future<?>> iter = futures.iterator();
            while (iter.hasNext()) {
                Future<?> future = iter.next();
                if (future.isDone()) {
                    iter.remove();
                }
            }
        }
    }

}
