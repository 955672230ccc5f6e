/*
 * Compares incoming reflex events against the racetrack it holds and, when executed, posts its
 * queued message on the event bus. Both fields are package-private and are never assigned in this
 * class, so they must be set before use.
 */
package com.dalvetia.goldilocks.models.flight;

import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.models.queue.QueuedMessage;
import com.dalvetia.goldilocks.models.scheduling.ReflexExecutor;
import com.dalvetia.goldilocks.models.scheduling.ReflexProvider;
import com.dalvetia.goldilocks.models.scheduling.ReflexResult;

class RacetrackReflexProvider implements ReflexProvider {
    QueuedMessage queuedMessage;
    Racetrack racetrack;

    @Override
    public ReflexResult handleEvent(ReflexExecutor.ReflexEvent event) {
        ReflexResult result = new ReflexResult();
        // A Racetrack event gets code 1 when it matches and code 2 with an empty message when it
        // does not. A null or other event returns the ReflexResult unchanged from its defaults.
        if (event != null && (event instanceof Racetrack)) {
            Racetrack newRacetrack = (Racetrack) event;
            if (racetrack.matches(newRacetrack)) {
                result.code = 1;
            } else {
                result.code = 2;
                result.message = "";
            }

        }
        return result;
    }

    @Override
    public void execute() {
        EventBusHelper.post(queuedMessage);
    }
}
