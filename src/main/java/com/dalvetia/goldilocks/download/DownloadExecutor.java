/*
 * Runs flight path builds, full elevation profiles and reachable elevation profiles on three
 * separate single-thread executors, so tasks of each kind run one at a time in submit order.
 * submitElevationProfiles queues one full and one reachable profile task. A FutureTracker per
 * queue limits each flight to two unfinished tasks, and further submissions are dropped without
 * notice. DEM download tasks go to a fourth executor that is not tracked.
 */
package com.dalvetia.goldilocks.download;

import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.flight.Project;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadExecutor {

    private static final ExecutorService offlineExecutor = Executors.newSingleThreadExecutor();
    private static final FutureTracker offlineFutures = new FutureTracker();

    private static final ExecutorService demExecutor = Executors.newSingleThreadExecutor();
    private static final FutureTracker demFutures = new FutureTracker();

    private static final ExecutorService reachableExecutor = Executors.newSingleThreadExecutor();
    private static final FutureTracker reachableFutures = new FutureTracker();

    private static final ExecutorService generalExecutor = Executors.newSingleThreadExecutor();

    public static void buildFlightPath(Project project, Flight flight, boolean appendLanding) {
        submit(offlineExecutor, offlineFutures, flight,
                new BuildFlightPathTask(project, flight, appendLanding));
    }

    public static void submitElevationProfiles(Flight flight) {
        submit(demExecutor, demFutures, flight, new ElevationProfileTask(flight, ElevationStatusEvent.ProfileType.FULL));
        submit(reachableExecutor, reachableFutures, flight, new ElevationProfileTask(flight, ElevationStatusEvent.ProfileType.REACHABLE));
    }

    /**
     * Returns the Future so the caller can wait on the task or cancel it. No per-flight limit
     * applies on this executor.
     */
    static Future<?> submitTask(DemDownloadTask task) {
        return generalExecutor.submit(task);
    }

    // At most two pending tasks per flight are kept in each queue
    private static void submit(ExecutorService executor, FutureTracker tracker, Flight flight,
                                      Runnable task) {
        // Finished futures are purged first, so the count covers only queued or running tasks. If
        // one task is running and one is queued for a flight, the count is 2 and a third request
        // is dropped rather than queued.
        tracker.removeDone();
        if (tracker.countFor(flight) < 2) {
            tracker.add(flight, executor.submit(task));
        }
    }
}
