package com.dalvetia.goldilocks.comm;

import android.os.Handler;
import android.os.HandlerThread;

import com.dalvetia.goldilocks.helpers.ActivitySampler;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.LogManager.LogCategory;
import com.dalvetia.goldilocks.models.msg.AbstractMsg;
import com.dalvetia.goldilocks.models.msg.GxMessage;
import com.dalvetia.goldilocks.models.msg.InterMsg;
import com.dalvetia.goldilocks.models.msg.TimeSyncMsg;
import com.dalvetia.goldilocks.models.queue.MessageHolder;
import com.dalvetia.goldilocks.models.queue.QueuedMessage;
import com.dalvetia.goldilocks.models.queue.TickSender;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

/**
 * Base for one connection. Subclasses supply the transport (open, close, read, write). This class
 * runs connect, receive and the watchdog on one HandlerThread and forwards parsed payloads on the
 * EventBus. State touched from other threads is guarded by lock.
 */
public abstract class CommLink {


    /**
     * (int) 5e3 is 5000. The sampler is started on the comm handler after each successful open and
     * marked on every GxMessage received.
     */
    private final ActivitySampler rttTimer = new ActivitySampler((int) 5e3, 950);
    private final RetryCounter stats = new RetryCounter();
    private boolean connected = false;
    private final TickSender pendingRequests = new TickSender();
    /**
     * Started in connect2 after a successful open and stopped in stop().
     */
    private final LinkQualityTracker retryPolicy = new LinkQualityTracker(10000, 10, 1000);
    private final Object lock = new Object();

    /**
     * Posted empty on every change of the connected flag, so subscribers read the value through
     * isConnected().
     */
    public static class ConnectionStateEvent {
    }

    //responsible to parse and create messages on this link
    private AbstractMsg.PayloadCodec encoder;
    private AbstractMsg.MsgParser decoder;

    //connection parameters
    String host;
    int port;
    InetAddress address;
    String name;

    //helper thread setup
    private HandlerThread thread;
    private Handler handler;
    private Handler watchdogHandler;

    //utility objects
    private final BufferRegistry frameRouter;
    private final ByteBuffer readBuffer;
    /**
     * Kept as fields so removeCallbacks gets the same instance that was posted; a new lambda would
     * not match the pending task.
     */
    private final Runnable readTask = this::readAvailable;
    private final Runnable stopTask = this::stop;
    /**
     * Fires on watchdogHandler when no message has been parsed for 3 s since the watchdog was last
     * armed.
     */
    private Runnable retryTask = () -> reconnect();
    private boolean verbose;
    private boolean started;
    /**
     * Set from the profile: a link without a ground station (mobile) has no station to take the
     * SAF, so binding goes straight to the drone.
     */
    private boolean safBindingSkipped;

    public CommLink(String host, int port) {

        this.host = host;
        this.port = port;
        this.frameRouter = new BufferRegistry();
        // 4 KiB receive buffer; unparsed bytes stay in it between reads.
        this.readBuffer = ByteBuffer.allocate(4 * 1024);
        ((Buffer) this.readBuffer).clear();
        started = false;
        // Initial log name; TcpLink replaces it after each successful connect.
        name = host + ':' + port;
    }

    ///////////////////////////////////////
    //CONNECTION MANAGEMENT
    /////////////////////////////////

    /**
     * re-attempt connection if it failed
     */
    private void reconnect() {
        // Drops the old socket and its pending read before a new connect is queued. connect2 is
        // posted rather than called, so it runs after tasks already queued.
        closeSocketQuietly();
        post(() -> connect2());
    }

    /**
     * enable debug logging for troubleshooting
     *
     * @param verbose
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    ///////////////////////////////////////
    //MANAGE LIFE SPAN
    ////////////////////////////////

    /**
     * start monitoring the link and communicate
     */
    public final void start() {
        // Orders start against stop and scheduleStop called from other threads.
        synchronized (lock) {
            //interrupt any pending stop
            if (handler != null && thread != null && thread.isAlive()) {
                // A start within the 2 s delay of scheduleStop cancels that stop. Because started
                // is still true, it then returns and keeps the current connection.
                handler.removeCallbacks(stopTask);
            }

            //ignore if already started
            if (started)
                return;
            started = true;

            //clean up the frames that we have been holding
            frameRouter.clear();

            //debug
            LogManager.getInstance().log("CommLink", LogManager.LogCategory.SERVER, "Starting " + getLogTag() + " to " + name + " with encoder: " + (encoder == null ? "null" : encoder.getName()));

            //ensure a handler to receive the comm
            if (thread == null) {
                // Thread and handlers are built only when thread is null, which holds before the
                // first start and after stop(). Both handlers share one looper, so watchdog,
                // connect and read tasks never run at the same time.
                thread = new HandlerThread("CommLink@" + host + ':' + port);
                thread.start();
                //create the watch dog handler
                watchdogHandler = new Handler(thread.getLooper());
                //create the main thread
                handler = new Handler(thread.getLooper());
                //connect ASAP at the front of the queue
                postAtFront(new Runnable() {
                    @Override
                    public void run() {
                        connect2();
                    }
                });
            }

            //listen to messages to send
            EventBus.getDefault().register(this);

        }
    }

    /**
     * to be run in comm thread
     */
    private void connect2() {

        //nothing to do if the link is not running
        if (handler != null) {

            //resolve the connection address
            try {
                // Resolved on the comm thread because the lookup may block. An unknown host
                // retries every 3 s through onConnectFailed.
                address = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                onConnectFailed(e, true);
                return;
            }

            //prepare and attempt the connection
            if (!openConnection())
                return;

            //start listening for receive
            post(readTask);

            //start watch dog to manage connection
            synchronized (lock) {
                // Re-checked under lock because stop() may have run on another thread while
                // openConnection blocked (up to 2 s for TCP).
                if (handler != null) {
                    // Watchdog and trackers are armed only once a connection is open.
                    rttTimer.start(handler);
                    retryPolicy.start();
                    startWatchdog();
                } else {
                    //if the thread has been stopped while we were not looking
                    stop();
                }
            }


        }
    }

    /**
     * release current socket. Silent and no retry will be sceduled
     */
    private void closeSocketQuietly() {

        // Removes only the read loop; delayed connect retries and the watchdog stay queued.
        synchronized (lock) {
            //reset internal state if the handler has been stopped from the outside
            if (handler != null && thread != null && thread.isAlive()) {
                handler.removeCallbacks(readTask);
            }
            closeConnection();
        }
    }

    /**
     * Called when the link cannot be established.
     * Log some warning and, when requested, attempt to establish connection again,
     * asynchronously
     *
     * @param e
     */
    protected void onConnectFailed(Exception e, boolean retry) {

        // Retries only when asked. TcpLink passes false for the failures it does not want retried
        // here.
        LogManager.getInstance().log("CommLink", LogManager.LogCategory.SERVER, "Cannot connect socket for Command and Control Link.");
        e.printStackTrace();

        //run the listen again in 3 s from now
        if (retry) {
            // Goes through postDelayed, so nothing is scheduled once the thread has been stopped.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    connect2();
                }
            }, 3000l);
        }
    }

    /**
     * called when the read task is available to read
     */
    protected void readAvailable() {

        //try reading
        try {

            //read as much as possible
            final int p = readBuffer.position();
            // read() appends after any bytes left from the previous pass. numRead is the growth of
            // position, not the value read() returns.
            read(readBuffer);
            final int numRead = readBuffer.position() - p;

            if (verbose && numRead > 0) {
                LogManager.getInstance().log("CommLink", LogManager.LogCategory.SERVER, "Comm link received " + numRead + " bytes");
            }
            //parse messages
            int parsed = 0;
            if (numRead > 0) {
                // Parses from index 0 so leftover partial bytes are joined with the new ones. For
                // example, 10 leftover bytes plus 30 new ones are parsed as bytes 0 to 40.
                parsed = parseMessages(readBuffer.array(), 0, readBuffer.position());
            }

            //acknowledge the reception and advance to the next unparsed byte
            if (parsed > 0) {
                // Only parsed messages count as activity; bytes that arrive but do not parse do
                // not re-arm the watchdog.
                resetWatchdog();
                ((Buffer) readBuffer).limit(readBuffer.position());
                ((Buffer) readBuffer).position(parsed);
                readBuffer.compact();
            }

            //Buffer housekeeping: when position> half the buffer, rewind the pointer.
            if (readBuffer.position() > (readBuffer.limit() >> 1))
                ((Buffer) readBuffer).rewind();

        } catch (IOException e) {
            // No repost here, so the read loop ends. Because the watchdog is no longer reset, it
            // fires reconnect after 3 s.
            LogManager.getInstance().log("CommLink", LogManager.LogCategory.SERVER, "Cannot receive data from Command and Control Link");
            e.printStackTrace();
            //re-attempt connection = this triggers socket close
            //watchdog will kick us
            return;
        }

        //reschedule the read event, for further data
        post(readTask);

    }

    /**
     * schedule a stop in X ms
     */
    public final void scheduleStop() {

        // 2000 ms delay. A repeated call restarts the delay, and start() cancels it.
        synchronized (lock) {

            if (handler != null && thread != null && thread.isAlive()) {
                handler.removeCallbacks(stopTask);
                handler.postDelayed(stopTask, 2000l);
            }
        }
    }

    /**
     * Ask to close the current link.
     * Once stopped, the buffer state is completely reset
     */
    final void stop() {

        // Idempotent: a second call returns at the started check.
        synchronized (lock) {


            //protect against uninitiated tasks
            if (!started)
                return;
            started = false;

            //we don't link anything anymore
            EventBus.getDefault().unregister(this);

            if (verbose) {
                LogManager.getInstance().log("CommLink", LogManager.LogCategory.SERVER, "Stopping comm link");
            }

            //stop notifying / writing
            closeSocketQuietly();

            //stop listening
            thread.quitSafely();

            //destroy anything pending / stop timer
            handler = null;
            // With handler and thread null, the post helpers and connect2 treat the link as
            // stopped. A task already running still finishes.
            thread = null;
            rttTimer.stop();
            pendingRequests.stop();
            retryPolicy.stop();
            cancelWatchdog();
        }
    }

    /**
     * Parse the received bytes into a command or data messages.
     *
     * @param bytes
     * @param start
     * @param count
     * @return number of bytes consumed by the parsed messages
     */
    private int parseMessages(byte[] bytes, int start, int count) {

        if (bytes == null)
            return 0;

        //ensure we have a decoder
        if (decoder == null) {
            // Returning 0 leaves the buffer untouched until a decoder is set.
            LogManager.getInstance().logCategories("CommLink", EnumSet.of(LogCategory.SERVER, LogCategory.ERROR), "Cannot parse messages: no decoder attached to this link");
            return 0;
        }

        //parse all the messages
        int parsed = 0;
        List<AbstractMsg> msgs;
        try {
            // On a format error nothing is consumed, so the same bytes are parsed again with the
            // next read.
            msgs = decoder.parse(bytes, start, count);
        } catch (AbstractMsg.MsgFormatException e1) {
            LogManager.getInstance().logCategories("CommLink", EnumSet.of(LogCategory.SERVER, LogCategory.ERROR), "Decoding messages format exception");
            e1.printStackTrace();
            return 0;
        }

        //manage the buffer reservations
        frameRouter.removeExpired();

        //sort the messages out
        for (AbstractMsg msg : msgs) {

            //receive status
            if (msg != null)
                parsed += msg.frameLength;
            if (verbose)
                LogManager.getInstance().log("CommLink", LogManager.LogCategory.SERVER, "<< " + (msg != null ? msg.getName() : "{}"));

            //check if we have an buffer expectation
            TimedBuffer buffer = frameRouter.findMatching(bytes, msg);
            if (buffer != null) {
                EventBusHelper.post(buffer);
                frameRouter.remove(buffer);
            }

            //forward the payload when inter module messages are listened to
            if (msg != null && msg.getPayload() != null && EventBus.getDefault().hasSubscriberForEvent(InterMsg.class)) {

                //track heart beat
                if (msg.getPayload() instanceof GxMessage) {
                    // The stats take the sampler's current percentage before mark() starts the
                    // next interval.
                    stats.update(rttTimer.getPercentage());
                    rttTimer.mark();
                    pendingRequests.requestTick();
                } else if (msg.getPayload() instanceof TimeSyncMsg && msg.getPayload().payload instanceof TimeSyncMsg.TimeSync) {
                    //submit to the policy to handle any wait
                    retryPolicy.onAck((TimeSyncMsg.TimeSync) msg.getPayload().payload);
                }

                //send the payload for others
                EventBusHelper.post(msg.getPayload());
            }
        }


        return parsed;
    }

    ///////////////////////////////
    //CONFIGURATION
    ///////////////////////////////

    /**
     * update the host this link refers to
     *
     * @param ip
     */
    public void setHost(String ip) {
        this.host = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * set the connected changes. Event will be posted
     *
     * @param connected
     */
    void setConnected(boolean connected) {
        // Posts only on an actual change, so repeated calls with the same value stay silent.
        if (this.connected != connected) {
            this.connected = connected;
            EventBusHelper.post(new ConnectionStateEvent());
        }
    }

    /**
     * is the connection managed by this link actively connected
     *
     * @return
     */
    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Is the host matching this link
     *
     * @param host
     * @return
     */
    boolean isHost(String host) {
        // Null-safe; two null hosts match.
        return Objects.equals(this.host, host);
    }

    /**
     * the generator to create messages to be sent on this link
     *
     * @return
     */
    public AbstractMsg.PayloadCodec getEncoder() {
        return encoder;
    }

    /**
     * Set an encoder to deal with messages to be sent on this link
     *
     * @param encoder
     */
    public void setEncoder(AbstractMsg.PayloadCodec encoder) {
        this.encoder = encoder;
    }

    /**
     * @return the parser of bytes to match with this link
     */
    public AbstractMsg.MsgParser getDecoder() {
        return decoder;
    }

    /**
     * @param parser the parser of bytes to match with this link
     */
    public void setDecoder(AbstractMsg.MsgParser parser) {
        this.decoder = parser;
    }

    /**
     * @return number of retries applied to current connection
     */
    public int getRetryCount() {
        // Reports the tracker's quality value.
        return retryPolicy.getQuality();
    }

    /**
     * @return true when this link has no ground station, so the SAF exchange with the station is
     * skipped and the ground station checks do not apply
     */
    public boolean isSafBindingSkipped() {
        return safBindingSkipped;
    }

    void setSafBindingSkipped(boolean skipped) {
        this.safBindingSkipped = skipped;
    }

    /**
     * @return true if this link is tracking health of its system
     */
    public boolean hasStats() {
        return stats.isHeld();
    }

    ///////////////////////////////////////
    //RESOURCE MANAGEMENT
    /////////////////////////////////

    /**
     * release the buffer to reuse space
     *
     * @param frame
     */
    void releaseFrame(TimedBuffer frame) {

        if (frame != null)
            frameRouter.add(frame);
    }

    boolean isVerbose() {
        return verbose;
    }

    /////////////////////////////
    //INTERFACE
    /////////////////////////////

    /**
     * send the buffer over the link.
     * Failures are logged.
     */
    final void send(ByteBuffer buffer) {
        // Failures are logged and swallowed, and the caller is not told. A dead link is recovered
        // by the watchdog.
        try {
            write(buffer);
        } catch (Exception e) {
            LogManager.getInstance().logCategories("CommLink", EnumSet.of(LogCategory.SERVER, LogCategory.ERROR), "Cannot send data over socket " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onEvent(QueuedMessage queuedMessage) {

        if (queuedMessage == null || queuedMessage.message == null)
            return;

        //encode the message on this thread befor send
        if (isOpen())
            post(SendMessageTask.create(this, encoder, queuedMessage.message, queuedMessage.stamp));
    }

    /**
     * Heartbeats are likewise dropped while the link is closed.
     */
    @Subscribe
    public void onEvent(MessageHolder holder) {

        if (holder == null)
            return;
        if (isOpen())
            post(SendMessageTask.createHeartbeat(this, holder.payload));
    }

    /**
     * Push a task to be run on the comm thread
     *
     * @param task
     */
    protected void postAtFront(Runnable task) {

        // Ignored once stopped, so no task outlives the thread.
        if (null != handler && null != thread && thread.isAlive() == true) {
            handler.postAtFrontOfQueue(task);
        }

    }

    /**
     * Push a task to be run on the comm thread
     *
     * @param task
     */
    protected void post(Runnable task) {

        if (null != handler && null != thread && thread.isAlive() == true) {
            handler.post(task);
        }
    }

    /**
     * Push a task to be run on the comm thread
     *
     * @param task
     */
    protected void postDelayed(Runnable task, long delay) {

        if (null != handler && null != thread && thread.isAlive() == true) {
            handler.postDelayed(task, delay);
        }

    }

    /**
     * start the watch dog and reconnect if no activity
     */
    private void startWatchdog() {
        // After 3000 ms without a reset, retryTask closes the socket and reconnects.
        watchdogHandler.postDelayed(retryTask, 3000);
    }

    /**
     * Reset watch dog as we received some valid data
     */
    private void resetWatchdog() {
        cancelWatchdog();
        startWatchdog();
    }

    /**
     * stop watch dog from bitting us
     */
    private void cancelWatchdog() {
        // Clears every callback on watchdogHandler; in this class only retryTask is ever posted to
        // it.
        watchdogHandler.removeCallbacksAndMessages(null);
    }

    /////////////////////////////////
    //ABSTRACTION
    //////////////////////////////////

    /**
     * open the comm channel.
     * This method is always called from the comm thread
     *
     * @return true if the connection went fine, false on any failure
     */
    protected abstract boolean openConnection();

    /**
     * close the current connection without assuming anything
     */
    protected abstract void closeConnection();

    /**
     * read bytes pushed onto the link
     *
     * @param readBuffer
     * @return the number of valid bytes to parse in the buffer
     * @throws IOException
     */
    protected abstract int read(ByteBuffer readBuffer) throws IOException;

    /**
     * transmit data to the default remote end
     *
     * @param writeBuffer
     * @throws IOException
     */
    protected abstract void write(ByteBuffer writeBuffer) throws IOException;

    /**
     * Used in the start log and, in TcpLink, in the connection name.
     */
    protected abstract String getLogTag();

    /**
     * @return if the connection is maintained
     */
    protected abstract boolean isOpen();
}
