/*
 * Reads two six-value trim sets, parameter ids 1 and 9, through a MessageScheduler and writes
 * adjusted copies back. start creates the scheduler, clears both sets and their ready flags,
 * registers on the default EventBus and schedules one read per set, keyed by id. It returns at
 * once if a scheduler already exists, and stop cancels the scheduler and clears it. Read replies
 * (number 1) fill the stored set and mark it ready, write replies (number 2) refresh it or report
 * an error, and a number 97 message requests both sets again. adjustSurface posts a write of a
 * whole set with one entry moved by 0.02.
 */
package com.dalvetia.goldilocks.models.control;

import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.models.scheduling.MessageScheduler;
import com.dalvetia.goldilocks.models.msg.ParamListMsg;
import com.dalvetia.goldilocks.models.queue.QueuedMessage;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Requests and adjusts the trim parameters.
 */

public class TrimController {
    /**
     * Index order follows adjustSurface: 0 and 1 V-tail left and right, 2 and 3 aileron left and
     * right, 4 and 5 flap left and right; in flapMaxTrims only 4 and 5 are adjusted.
     */
    private final float[] standardTrims = new float[6];
    private final float[] flapMaxTrims = new float[6];
    /**
     * Scratch buffer reused by every adjustSurface call; its values are boxed into the outgoing
     * list, so the message does not hold this array.
     */
    private final float[] outgoingTrims = new float[6];

    /**
     * Null until start and again after stop; start uses it to tell whether it is already running.
     */
    private MessageScheduler queue;
    private boolean standardReady;
    private boolean flapMaxReady;

    public void start() {
        if (queue != null) {
            return;
        }

        queue = new MessageScheduler();

        //Reset state to prepare for parameter requests.
        Arrays.fill(standardTrims, 0);
        standardReady = false;

        Arrays.fill(flapMaxTrims, 0);
        flapMaxReady = false;

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // requestParameters schedules on queue, so it must come after the scheduler is created;
        // the reads go out once queue.start runs.
        requestParameters();
        queue.start();
    }

    public void stop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        // The scheduler is cancelled and then dropped, so the next start builds a fresh one.
        queue.cancel();
        queue = null;
    }

    @Subscribe
    public void onEvent(ParamListMsg msg) {
        if (msg == null) {
            return;
        }

        switch (msg.getNumber()) {
            case 97:
                //Factory reset.
                requestParameters();

                EventBusHelper.post(ParamResult.FACTORY_RESET);
                break;
            case 2: {
                //Reply to a write request.
                ParamListMsg.ParamListWithFlag list = (ParamListMsg.ParamListWithFlag) msg.payload;

                // A successful write stores the echoed values but leaves the ready flags as they
                // are; a reply with fewer than six values is ignored and posts no result.
                if (list.id == 1) {
                    if (list.values.size() < 6) {
                        break;
                    }

                    if (list.invalidParams) {
                        EventBusHelper.post(ParamResult.PARAM_ERROR);
                    } else {
                        copyValues(list.values, standardTrims);
                        EventBusHelper.post(ParamResult.PARAM_RECEIVED);
                    }
                } else if (list.id == 9) {
                    if (list.values.size() < 6) {
                        break;
                    }

                    if (list.invalidParams) {
                        EventBusHelper.post(ParamResult.PARAM_ERROR);
                    } else {
                        copyValues(list.values, flapMaxTrims);
                        EventBusHelper.post(ParamResult.PARAM_RECEIVED);
                    }
                }
                break;
            }
            case 1:
                //Reply to a read request.
                if (msg.payload == null) {
                    break;
                }

                ParamListMsg.ParamList trims = (ParamListMsg.ParamList) msg.payload;

                if (trims.id == 1) {
                    if (trims.values.size() < 6) {
                        break;
                    }

                    // The key passed matches the one used in scheduleWithKey, so only this set's
                    // pending read is removed and the other stays scheduled.
                    queue.removeMessage(msg.getType(), msg.getNumber(), 1);
                    copyValues(trims.values, standardTrims);
                    standardReady = true;

                    EventBusHelper.post(ParamResult.PARAM_RECEIVED);
                } else if (trims.id == 9) {
                    if (trims.values.size() < 6) {
                        break;
                    }

                    queue.removeMessage(msg.getType(), msg.getNumber(), 9);
                    copyValues(trims.values, flapMaxTrims);
                    flapMaxReady = true;

                    EventBusHelper.post(ParamResult.PARAM_RECEIVED);
                }
                break;
        }
    }

    /**
     * Copies up to the shorter length; callers check for at least six values first, so all six
     * entries are overwritten.
     */
    private void copyValues(ArrayList<Float> source, float[] target) {
        int len = Math.min(source.size(), target.length);

        for (int i = 0; i < len; i++) {
            target[i] = source.get(i);
        }
    }

    /**
     * Example: the stored standard flap right trim is 0.10 and direction is UP, so the write
     * carries 0.12 at index 5 and the other five values unchanged. For FLAP_LEFT_MAX, a stored
     * -0.76 moved UP becomes -0.74 and is clamped to -0.75.
     */
    public void adjustSurface(Surface surface, Direction direction) {
        boolean ready;
        boolean isMaxParam = false;

        ParamListMsg command = new ParamListMsg(2);
        ParamListMsg.ParamListWithFlag list = (ParamListMsg.ParamListWithFlag) command.payload;

        switch (surface) {
            case VTAIL_LEFT:
            case VTAIL_RIGHT:
            case AILERON_LEFT:
            case AILERON_RIGHT:
            case FLAP_LEFT:
            case FLAP_RIGHT:
                ready = standardReady;
                list.id = 1;
                // Working on a copy leaves the stored set unchanged; it only changes when a write
                // or read reply arrives.
                System.arraycopy(standardTrims, 0, outgoingTrims, 0, outgoingTrims.length);
                break;
            case FLAP_LEFT_MAX:
            case FLAP_RIGHT_MAX:
                ready = flapMaxReady;
                isMaxParam = true;
                list.id = 9;
                System.arraycopy(flapMaxTrims, 0, outgoingTrims, 0, outgoingTrims.length);
                break;
            default:
                ready = false;
                break;
        }

        //Abort if the target parameter set hasn't been read.
        if (!ready) {
            return;
        }

        int surfaceIdx;

        switch (surface) {
            case VTAIL_LEFT:
                surfaceIdx = 0;
                break;
            case VTAIL_RIGHT:
                surfaceIdx = 1;
                break;
            case AILERON_LEFT:
                surfaceIdx = 2;
                break;
            case AILERON_RIGHT:
                surfaceIdx = 3;
                break;
            case FLAP_LEFT:
            case FLAP_LEFT_MAX:
                surfaceIdx = 4;
                break;
            case FLAP_RIGHT:
            case FLAP_RIGHT_MAX:
                surfaceIdx = 5;
                break;
            default:
                surfaceIdx = -1;
                break;
        }

        //Increase/decrease the selected trim value by 0.02.
        outgoingTrims[surfaceIdx] += (direction == Direction.UP) ? 0.02f : -0.02f;

        //Clamp flap max trims to the range [-1.75, -0.75].
        if (isMaxParam) {
            // A flap max value of -1.74 moved DOWN gives -1.76 and is clamped to -1.75.
            if (outgoingTrims[surfaceIdx] > -0.75f) {
                outgoingTrims[surfaceIdx] = -0.75f;
            } else if (outgoingTrims[surfaceIdx] < -1.75f) {
                outgoingTrims[surfaceIdx] = -1.75f;
            }
        }

        //Write trims with new updated values.
        for (float val : outgoingTrims) {
            list.values.add(val);
        }

        // The write is posted on the bus as a QueuedMessage instead of going through this
        // controller's scheduler.
        EventBusHelper.post(new QueuedMessage(command, false));
    }

    public void sendFactoryReset() {
        ParamListMsg command = new ParamListMsg(97);
        EventBusHelper.post(new QueuedMessage(command, false));
    }

    public boolean isReady() {
        // True only once both sets have been read since the last requestParameters.
        return flapMaxReady && standardReady;
    }

    private void requestParameters() {
        //Request the initial trim configurations used to populate the controller.
        flapMaxReady = false;
        standardReady = false;

        ParamListMsg command1 = ParamListMsg.createWithValues(1, 6);
        queue.scheduleWithKey(command1, 1);

        ParamListMsg command2 = ParamListMsg.createWithValues(9, 6);
        queue.scheduleWithKey(command2, 9);
    }

    public enum Surface {
        VTAIL_LEFT,
        VTAIL_RIGHT,
        AILERON_LEFT,
        AILERON_RIGHT,
        FLAP_LEFT,
        FLAP_RIGHT,
        FLAP_LEFT_MAX,
        FLAP_RIGHT_MAX,
    }

    public enum ParamResult {
        PARAMETERS_SAVED,
        FACTORY_RESET,
        PARAM_RECEIVED,
        PARAM_ERROR,
    }

    public enum Direction {
        UP,
        DOWN,
    }
}
