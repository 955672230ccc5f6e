package com.dalvetia.goldilocks.comm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.AlreadyConnectedException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.EnumSet;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.LogManager.LogCategory;

/**
 * Link proxy to deal with TCP connection
 */
public class TcpLink extends CommLink {

    //socket management
    private SocketChannel channel;

    /**
     * Package-private, so links are created inside this package.
     */
    TcpLink(String host, int port) {
        super(host, port);
    }

    /**
     * open a connection to a given host/port
     */
    @Override
    protected boolean openConnection() {

        try {
            //prepare the target and attempt connection
            final SelectorProvider provider = SelectorProvider.provider();
            // The connect below blocks for at most 2 s. The channel is then made non-blocking so
            // read() returns at once when no data is waiting.
            final InetSocketAddress remote = new InetSocketAddress(host, port);

            //open socket with the selestor provider
            channel = provider.openSocketChannel();

            //attempt the connection immediately
            channel.socket().connect(remote, 2000);
            //bring the channel back to non blocking
            channel.configureBlocking(false);

            // Log name built from the tag and the resolved remote address.
            name = getLogTag() + '_' + remote.toString();


        } catch (AlreadyConnectedException e) {
            // Treated as success: the existing socket is kept and no retry is scheduled.
            LogManager.getInstance().logCategories("CommLinkTcp", EnumSet.of(LogCategory.SERVER, LogCategory.ERROR), "Warning: socket already connected: " + e.getMessage());
            onConnectFailed(e , false);
            return true;
        } catch (AsynchronousCloseException e) {
            // Closed from elsewhere: the channel is dropped, and no retry is scheduled from here.
            LogManager.getInstance().logCategories("CommLinkTcp", EnumSet.of(LogCategory.SERVER, LogCategory.ERROR), "Warning: socket has been closed somewhere else: " + e.getMessage());
            closeConnection();
            onConnectFailed(e , false);
            return false;
        } catch (SocketTimeoutException e) {
            // A timeout, like any other I/O error, is retried after 3 s.
            LogManager.getInstance().logCategories("CommLinkTcp", EnumSet.of(LogCategory.SERVER, LogCategory.ERROR), "Warning: socket time-out: " + e.getMessage());
            closeConnection();
            onConnectFailed(e , true);
            return false;
        } catch (IOException e) {
            closeConnection();
            onConnectFailed(e , true);
            return false;
        }
        return true;
    }

    /**
     * disconnect the current socket
     */
    @Override
    protected void closeConnection() {
        try {
            // channel is nulled even if close fails, so isOpen() reports false afterwards.
            if (channel != null)
                channel.close();
        } catch (IOException e) {
            LogManager.getInstance().logCategories("CommLinkTcp", EnumSet.of(LogCategory.SERVER, LogCategory.ERROR), "Cannot properly close socket: " + e.getMessage());
        } finally {
            //reset the resources anyway
            channel = null;
        }

    }

    @Override
    protected int read(ByteBuffer readBuffer) throws IOException {

        if (readBuffer == null)
            return 0;

        //try reading
        int numRead = 0;
        try {

            // A non-blocking read returns 0 when no data is waiting and -1 at end of stream. Both
            // are reported as 0 below, so a peer close is noticed only through the watchdog.
            if (channel != null)
                numRead = channel.read(readBuffer);

        } catch (NotYetConnectedException e) {

            //let the exception propagate to re-initiate an attempt at connecting
            throw new IOException(e);
        }

        //avoid swallowing the thread - compete for CPU resources
        if (numRead <= 0) {
            try {
                // A 20 ms pause when nothing arrived keeps the read loop from spinning on the comm
                // thread.
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        return (numRead > 0 ? numRead : 0);
    }

    @Override
    protected void write(ByteBuffer writeBuffer) throws IOException {

        if (writeBuffer == null)
            return;

        //rewind for read as this is to be sent by the socket
        ((Buffer) writeBuffer).rewind();

        // After the rewind, everything from index 0 to the limit is sent, whatever position the
        // caller left.
        final int sendCount = writeBuffer.remaining();

        int written = 0;
        try {
            //try to write at once
            if (channel != null) {
                // A non-blocking write may send only part of the buffer. A short write is reported
                // as a failure and the rest is not resent.
                written = channel.write(writeBuffer);
            }
        } catch (IOException e) {
            //drop the broken connection and report the failure
            closeConnection();
            // The channel is closed first, so isOpen() turns false and later sends are skipped.
            throw new IOException(e);
        }

        if (written < sendCount) {
            throw new IOException("written to socket: " + written + " target size: " + sendCount);
        }
    }

    @Override
    protected boolean isOpen() {
        // Requires both a channel and an established connection.
        return channel != null && channel.isConnected();
    }

    @Override
    public String getLogTag(){
        return  "CommLinkTcp";
    }
}
