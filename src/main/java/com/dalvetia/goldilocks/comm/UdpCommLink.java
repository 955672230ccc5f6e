/*
 * CommLink over UDP. It binds a DatagramSocket on port as the local port and sends datagrams to
 * the inherited address at remotePort. The socket has a 20 ms receive timeout, so each read
 * returns 0 instead of blocking when nothing has arrived.
 */
package com.dalvetia.goldilocks.comm;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class UdpCommLink extends CommLink
{
    /**
     * Destination port for outgoing datagrams, taken from the constructor's listenPort.
     */
    private int remotePort;
    /// socket for communication
    private DatagramSocket  socket;

    UdpCommLink(String host, int port, int listenPort)
    {
        super(host, port);
        this.remotePort = listenPort;
    }

    @Override
    public void setPort(int val)
    {
        super.setPort(val);
    }

    @Override
    protected boolean openConnection()
    {
        // BindException is caught before IOException, its superclass, so a busy port returns false
        // without calling onConnectFailed; any other IOException is reported.
        try
        {
            socket = new DatagramSocket(port);
            socket.setSoTimeout(20);
            return (true);
        }
        catch(BindException e)
        {
        }
        catch(IOException e)
        {
            onConnectFailed(e, true);
        }

        return (false);
    }

    @Override
    protected void closeConnection()
    {
        if(socket != null)
        {
            socket.close();
            socket = null;
        }
    }

    @Override
    protected int read(ByteBuffer buffer) throws IOException
    {
        int nbRead = 0;

        if(buffer == null)
        {
            return 0;
        }

        // The packet writes straight into the buffer's backing array from its position, so the
        // buffer must be array-backed, and the position is advanced by hand afterwards.
        DatagramPacket pkt = new DatagramPacket(buffer.array(), buffer.position(), buffer.remaining());

        if(socket != null)
        {
            try
            {
                socket.receive(pkt);
                nbRead = pkt.getLength();
            }
            catch(SocketTimeoutException e)
            {
            }
        }

        // A fresh packet has no address after a timeout, so name changes only when a datagram
        // actually arrives.
        if(pkt.getAddress() != null)
        {
            name = getLogTag() + "_" + pkt.getAddress().toString();
        }

        ((Buffer) buffer).position(buffer.position() + nbRead);

        return (nbRead);
    }

    @Override
    protected void write(ByteBuffer buffer) throws IOException
    {
        if(buffer == null)
        {
            return;
        }

        ((Buffer) buffer).rewind();

        // Sends the whole backing array from index 0, whatever the buffer's position and limit.
        final DatagramPacket pkt =
                new DatagramPacket(buffer.array(), buffer.array().length, address, remotePort);

        if(socket != null)
        {
            socket.send(pkt);
        }
    }

    @Override
    protected boolean isOpen()
    {
        return (socket != null);
    }

    @Override
    public String getLogTag()
    {
        return "CommLinkUdp";
    }
}
