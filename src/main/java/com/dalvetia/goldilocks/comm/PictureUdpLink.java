package com.dalvetia.goldilocks.comm;

import android.os.Handler;
import android.os.HandlerThread;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.LogManager.LogCategory;
import com.dalvetia.goldilocks.models.picture.PictureReader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.EnumSet;

/**
 * Receives picture datagrams on UDP port 50884 on its own HandlerThread. It drops exact repeats of
 * the previous datagram and feeds the rest to PictureReader.
 */
public class PictureUdpLink {

    private HandlerThread thread;
    private Handler handler;

    //SYNCHRONIZATION
    private final Object lock = new Object();


    /**
     * actions
     */
    private final Runnable loopTask = () -> runLoop();
    /**
     * loopTask is a field so stop() can remove the pending retry.
     */
    private final Runnable receiveTask = () -> receivePacket();

    //BUFFER MANAGEMENT
    private final ByteBuffer packetBuffer;
    private final PictureReader pictureSink;
    /**
     * Copy of the last accepted datagram, compared with each new one to count duplicates.
     */
    private ByteBuffer lastFrame;

    //receive resources
    private DatagramSocket socket;
    private long duplicateCount = 0;
    private long frameCount = 0;


    public PictureUdpLink() {
        packetBuffer = ByteBuffer.allocate(4 * 1024);
        pictureSink = new PictureReader();
        lastFrame = ByteBuffer.allocate(4 * 1024);
    }

    ////////////////////////////////////////
    //MANAGE LIFE CYCLE
    ///////////////////////////////////

    /**
     * request resources needed to start listening for UDP packets
     */
    public void start() {

        // A non-null thread means running, so a second start does nothing.
        synchronized (lock) {

            //already started
            if (thread != null)
                return;

            //prepare
            resetState();

            //start the listening thread
            thread = new HandlerThread("CommLinkPicturesUdp");
            thread.start();
            handler = new Handler(thread.getLooper());
            handler.post(loopTask);
        }
    }

    /**
     * release resources managed by this link
     */
    public void stop() {


        synchronized (lock) {

            //release and stop listening for data
            if (socket != null) {
                // Closing the socket makes a blocked receive() throw. scheduleRetry then finds
                // handler null and schedules nothing.
                socket.close();
                socket = null;
            }

            //ensure we stop posting socket read
            if (handler != null) {
                handler.removeCallbacks(loopTask);
                // With handler null, neither receivePacket nor scheduleRetry reposts.
                handler = null;
            }

            //kill
            if (thread != null) {
                thread.quitSafely();
                thread = null;
            }


            //dump the stats
            reportCounts();
        }
    }

    /**
     * loop to open socket
     */
    private void runLoop() {

        //perform open / re-open
        if (socket == null || socket.isClosed()) {
            // A failed open retries after 5 s while the link is running.
            if (!openSocket()) {
                scheduleRetry();
                return;
            }
        }

        //reset the packet source buffer
        pictureSink.reset();
        ((Buffer) packetBuffer).clear();

        //boot the listening
        receivePacket();
    }

    /**
     * reset the observable state of this link
     */
    private void resetState() {

        //zero the counters
        pictureSink.resetCounters();
        // Counters restart on each start; PictureReader's counters are cleared too.
        duplicateCount = 0;
        frameCount = 0;
    }

    /**
     * deliver the number of reported duplicated packets received
     */
    public void reportCounts() {

        //report only if we have received data
        if (frameCount != 0) {
            // Counters are cleared after reporting so each report covers only the frames since the
            // previous one. Nothing is reported when no frame was accepted.
            pictureSink.reportErrors(duplicateCount);
            duplicateCount = 0;
            frameCount = 0;
        }
    }

    /**
     * open the socket
     *
     * @return true if all went fine
     */
    private boolean openSocket() {

        //create socket
        try {
            LogManager.getInstance().logCategories("CommLinkPicturesUdp", EnumSet.of(LogCategory.SERVER, LogCategory.PICTURE), "Create UDP socket 50884");
            // Binds local port 50884; fails if the port is already in use.
            socket = new DatagramSocket(50884);
            return true;
        } catch (SocketException | SecurityException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            LogManager.getInstance().logCategories("CommLinkPicturesUdp", EnumSet.of(LogCategory.SERVER, LogCategory.PICTURE), "Unable to create UDP socket 50884 exception " + exceptionAsString);
            socket = null;
            return false;
        }
    }

    /**
     * schedule a connection retry
     */
    private void scheduleRetry() {

        synchronized (lock) {
            if (handler != null) {
                LogManager.getInstance().logCategories("CommLinkPicturesUdp", EnumSet.of(LogCategory.SERVER, LogCategory.PICTURE), "Re-try listen in 5000 ms.");
                // Only while running; after stop() handler is null and the retry is dropped.
                handler.postDelayed(loopTask, 5000L);
            }
        }
    }

    /**
     * receive a packet on the thread
     */
    private void receivePacket() {

        final DatagramSocket rxSocket;
        synchronized (lock) {
            rxSocket = socket;
        }
        if (rxSocket == null) {
            return;
        }

        //prepare the datagram
        DatagramPacket pkt = new DatagramPacket(packetBuffer.array(), packetBuffer.position(), packetBuffer.remaining());


        try {

            //consume the packet
            rxSocket.receive(pkt);
            ((Buffer) packetBuffer).limit(pkt.getLength());


            //avoid duplicates by comparing to the last packet
            ((Buffer) lastFrame).position(0);
            // ByteBuffer.equals compares the remaining bytes. Both buffers run from 0 to their
            // limit, so the same length and content count as a duplicate.
            if (!lastFrame.equals(packetBuffer)) {
                pictureSink.feed(packetBuffer);

                //backup this copy
                lastFrame = copyBuffer(packetBuffer);
                // frameCount counts accepted datagrams, not complete pictures.
                ++frameCount;
            } else {
                ++duplicateCount;
            }

            ((Buffer) packetBuffer).clear();

            //re-register for the port immediately
            synchronized (lock) {
                if (handler != null) {
                    // Each receive is its own task, so stop() ends the loop after the current
                    // receive returns.
                    handler.post(receiveTask);
                }
            }

        } catch (IOException e) {
            LogManager.getInstance().logCategories("CommLinkPicturesUdp", EnumSet.of(LogCategory.SERVER, LogCategory.PICTURE, LogCategory.ERROR), "Error receive UDP packet. exception " + e.getMessage());
            // Any receive error, including the one caused by stop() closing the socket, goes
            // through scheduleRetry.
            scheduleRetry();
        }


    }

    /**
     * Copies from index 0 to src's limit into a buffer of the same capacity. For example, a
     * 1200-byte datagram in 4096 bytes gives dest with position 0 and limit 1200. src is left at
     * position 0 with its limit kept.
     */
    private ByteBuffer copyBuffer(ByteBuffer src) {

        //copy the whole buffer
        ByteBuffer dest = ByteBuffer.allocate(src.capacity());
        ((Buffer) src).rewind();
        dest.put(src);
        ((Buffer) src).rewind();
        ((Buffer) dest).flip();

        return dest;
    }
}
