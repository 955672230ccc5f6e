/*
 * Tracks a monitoring session that, once started, schedules a request for nine sensor values of
 * parameter 44 and a coordinates request (CaMessage number 3), then handles their replies from the
 * default EventBus. Sensor replies overwrite the gyroscope, accelerometer and magnetometer arrays
 * and post a SensorSample copy. Coordinate replies post a ReadingSample and can trigger a stop.
 * STARTED is posted once both kinds of reply have arrived. A stop schedules CaMessage 4; its reply
 * posts STOPPED and requests one more sample, and that sample's reply cancels the scheduler and
 * unregisters.
 */
package com.dalvetia.goldilocks.models.control;

import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.models.scheduling.MessageScheduler;
import com.dalvetia.goldilocks.models.msg.CaMessage;
import com.dalvetia.goldilocks.models.msg.ParamListMsg;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Requests sensor data and coordinates through a message scheduler and posts the readings.
 */

public class LevelMonitor {
    /**
     * Latest readings, overwritten in place by handleData; posted SensorSample events copy them,
     * so later replies do not change earlier events.
     */
    private final float[] accelerometer = new float[3];
    private final float[] gyroscope = new float[3];
    private final float[] magnetometer = new float[3];

    /**
     * Set by the first sensor reply of a session; together with paramsReceived it gates the
     * STARTED event.
     */
    private boolean hasSensorData;
    private boolean paramsReceived;
    /**
     * Set by stopMonitoring so that the next sensor reply cancels the scheduler and unsubscribes.
     */
    private boolean stopPending;
    private double magnitude;
    private double pitch;
    private boolean isStarted;

    private MessageScheduler queue;

    public LevelMonitor() {
        queue = new MessageScheduler();
        reset();
    }

    /**
     * Readings default to 1.0, magnitude to 1.0 and pitch to 0; start calls this before
     * computeTilt, so a null gravity leaves these defaults.
     */
    private void reset() {
        Arrays.fill(accelerometer, 1.0f);
        Arrays.fill(gyroscope, 1.0f);
        Arrays.fill(magnetometer, 1.0f);
        magnitude = 1.0;
        pitch = 0;
    }

    /**
     * The isRegistered check lets start be called again without registering this object twice.
     */
    private void subscribe() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    private void unsubscribe() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void start(float[] gravity) {
        // A cancelled scheduler cannot start again, so a new one replaces it.
        if (queue.isCancelled()) {
            queue = new MessageScheduler();
        }

        // Registration happens before the scheduler starts and requests go out, so replies posted
        // on the bus reach onEvent.
        reset();
        subscribe();

        computeTilt(gravity);

        // Flags are cleared on every start so STARTED is posted again for the new session.
        this.isStarted = false;
        this.hasSensorData = false;
        this.paramsReceived = false;
        this.stopPending = false;

        queue.start();

        //Request the sensor data and the coordinates.
        requestData();
        queue.schedule(new CaMessage(3));
    }

    public void stop() {
        // Only schedules the request; the STOPPED event and teardown happen when its reply arrives
        // in onEvent.
        queue.schedule(new CaMessage(4));
    }

    public boolean isRunning() {
        return isStarted;
    }


    private void handleData(ParamListMsg.ParamList paramList) {
        // Replies for another id, or with fewer than nine values, are ignored; values 0 to 2 go to
        // the gyroscope, 3 to 5 to the accelerometer and 6 to 8 to the magnetometer, and any extra
        // values are dropped.
        if (paramList.id != 44 || paramList.values.size() < 9) {
            return;
        }

        //Save the data and push the updated samples to the listener.
        gyroscope[0] = paramList.values.get(0);
        gyroscope[1] = paramList.values.get(1);
        gyroscope[2] = paramList.values.get(2);

        accelerometer[0] = paramList.values.get(3);
        accelerometer[1] = paramList.values.get(4);
        accelerometer[2] = paramList.values.get(5);

        magnetometer[0] = paramList.values.get(6);
        magnetometer[1] = paramList.values.get(7);
        magnetometer[2] = paramList.values.get(8);

        EventBusHelper.post(new SensorSample(gyroscope, accelerometer, magnetometer));

        if (!hasSensorData) {
            hasSensorData = true;
            notifyStarted();
        }
    }

    private void handleStatus(CaMessage.Coordinates coordinates) {
        //Send to UI.
        EventBusHelper.post(new ReadingSample(coordinates.roll, coordinates.pitch, coordinates.yaw, coordinates.status));

        // A reply with bit 8 of its status set, or a non-zero status level, schedules a stop; the
        // reading is still posted first.
        if (coordinates.status.isBitSet(8)
                || coordinates.status.getLevel() != 0) {
            stop();
        }

        if (!paramsReceived) {
            paramsReceived = true;
            notifyStarted();
        }
    }

    private void requestData() {
        //Request the 9 sensor values of parameter 44.
        ParamListMsg request = ParamListMsg.createWithValues(44, 9);
        queue.schedule(request);
    }

    /**
     * Example: gravity (3, 4, 0) gives gyLength 5, magnitude 5 and pitch 0 degrees; gravity (0, 0,
     * 9.81) gives gyLength 0, magnitude 9.81 and pitch 90. A null array keeps the previous values.
     */
    public void computeTilt(float[] gravity) {
        if (gravity == null) {
            return;
        }

        //Calculate the gravity magnitude and the tilt angle of the vector.
        double gyLength = Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1]);
        magnitude = Math.sqrt((gravity[0] * gravity[0]) + (gravity[1] * gravity[1]) + (gravity[2] * gravity[2]));
        pitch = Math.toDegrees(Math.atan2(gravity[2], gyLength));
    }

    public double getMagnitude() {
        return magnitude;
    }

    private void notifyStarted() {
        //Notify only once both sensor data and coordinates have been received.
        if (hasSensorData && paramsReceived && !isStarted) {
            isStarted = true;
            EventBusHelper.post(MonitorState.STARTED);
        }
    }

    private void stopMonitoring() {
        isStarted = false;
        stopPending = true;

        //Request a last sample; its reply ends the monitoring.
        requestData();
        // STOPPED is posted at once, before the final sample's reply arrives.
        EventBusHelper.post(MonitorState.STOPPED);
    }

    @Subscribe
    public void onEvent(final ParamListMsg msg) {
        if (msg == null) {
            return;
        }

        // Only replies with number 1 and a payload count; the scheduled request matching this
        // reply's type and number is cancelled before the data is handled.
        if (msg.getNumber() == 1 && msg.payload != null) {
            queue.cancelMessage(msg.getType(), msg.getNumber());

            handleData((ParamListMsg.ParamList) msg.payload);

            //After a stop, the next reply cancels the scheduler and unsubscribes.
            if (stopPending) {
                stopPending = false;
                queue.cancel();
                unsubscribe();
            }
        }
    }

    @Subscribe
    public void onEvent(final CaMessage msg) {
        if (msg == null) {
            return;
        }

        // Number 3 carries coordinates and number 4 acknowledges the stop request; other numbers
        // are ignored.
        switch (msg.getNumber()) {
            case 3:
                if (msg.payload != null) {
                    queue.cancelMessage(msg.getType(), msg.getNumber());
                    handleStatus((CaMessage.Coordinates) msg.payload);
                }
                break;
            case 4:
                queue.cancelMessage(msg.getType(), msg.getNumber());
                stopMonitoring();
                break;
        }
    }

    public enum MonitorState {
        STARTED,
        STOPPED,
    }

    public static class SensorSample {
        public final float[] gyro;
        public final float[] accel;
        public final float[] mag;

        public SensorSample(float[] gyro, float[] accel, float[] mag) {
            // Each array is copied to its first three elements.
            this.gyro = Arrays.copyOf(gyro, 3);
            this.accel = Arrays.copyOf(accel, 3);
            this.mag = Arrays.copyOf(mag, 3);
        }
    }

    public static class ReadingSample {
        public final float sampleX;
        public final float sampleY;
        public final float sampleZ;
        public final CaMessage.Status status;

        public ReadingSample(float pitch, float roll, float yaw, CaMessage.Status status) {
            this.sampleX = pitch;
            this.sampleY = roll;
            this.sampleZ = yaw;
            this.status = status;
        }
    }
}
