/*
 * Rates the link as the share of expected acknowledgements received within a sliding window, and
 * sends periodic time-sync reports carrying that rating. While started, the handler runs the
 * sampler every rateMs: it drops acks older than windowMs, recomputes quality, posts a StatsEvent
 * and queues a new TimeSyncMsg report. onAck records the arrival time of each incoming TimeSync
 * and the remote's link-quality byte. All times are milliseconds since start.
 */
package com.dalvetia.goldilocks.comm;

import android.os.Handler;
import android.os.SystemClock;

import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.models.msg.TimeSyncMsg;
import com.dalvetia.goldilocks.models.queue.QueuedMessage;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class LinkQualityTracker {

    private final int windowMs;
    /**
     * Stored as float so the quality division is not integer division.
     */
    private final float sampleCount;
    private final List<Long> samples = new LinkedList<>();
    private long sequence = 1;
    private long ackDelay = 0;
    private long startTime = 0;

    private int remoteFlags = 0;
    private int quality = 0;

    private Runnable sampler;
    private Handler handler;

    LinkQualityTracker(int windowMs, int sampleCount, int rateMs) {
        this.windowMs = windowMs;
        this.sampleCount = sampleCount;
        sampler = () -> scheduleSample(rateMs);
    }

    /**
     * Quality is recomputed before the stop check, so a run that is already underway still updates
     * it once.
     */
    private void scheduleSample(int rateMs) {
        computeQuality(elapsed());
        if (handler == null) {
            return;
        }
        handler.postDelayed(sampler, rateMs);
        QueuedMessage queuedMessage = new QueuedMessage();
        queuedMessage.message = buildReport();
        EventBusHelper.post(queuedMessage);
    }

    public void start() {
        if (handler != null) {
            return;
        }

        startTime = SystemClock.elapsedRealtime();
        samples.clear();
        handler = new Handler();
        handler.post(sampler);
    }

    public void stop() {
        if (handler == null) {
            return;
        }

        handler.removeCallbacks(sampler);
        handler = null;
    }

    public void onAck(TimeSyncMsg.TimeSync sync) {
        if (handler == null) {
            return;
        }

        final long now = elapsed();
        samples.add(now);

        remoteFlags = sync.linkQuality;

        // A synId of 0 leaves ackDelay as it was. With an ack stamped 1000 arriving at 1180,
        // ackDelay becomes 180, which the next report sends as deltaClocks.
        if (sync.synId != 0) {
            ackDelay = now - sync.monotonicTimestamp;
        }
    }

    public int getQuality() {
        return quality;
    }

    private void computeQuality(long now) {
        Iterator<Long> it = samples.iterator();
        while (it.hasNext()) {
            long sampleTime = it.next();
            if (now - sampleTime > windowMs) {
                it.remove();
            }
        }

        // With sampleCount 10 and 7 acks in the window, quality is 70; 12 acks would give 120,
        // which is capped at 100.
        quality = (int) ((samples.size() / sampleCount) * 100.f);
        quality = Math.min(100, quality);

        EventBusHelper.post(new StatsEvent());
    }

    private long elapsed() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    private TimeSyncMsg buildReport() {
        final TimeSyncMsg msg = new TimeSyncMsg(5);
        final TimeSyncMsg.TimeSync payload = (TimeSyncMsg.TimeSync) msg.payload;

        payload.monotonicTimestamp = elapsed();
        payload.seqCnt = sequence;
        // synId starts at 1 and grows with each report, so outgoing reports never carry the 0 that
        // onAck skips.
        payload.synId = sequence;
        payload.deltaClocks = ackDelay;
        payload.linkLagged = (byte) 0;
        payload.linkQuality = (byte) quality;

        sequence++;

        return msg;
    }

    public static class StatsEvent {
        StatsEvent() {
        }
    }
}
