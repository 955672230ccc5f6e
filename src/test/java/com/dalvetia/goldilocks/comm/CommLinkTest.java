package com.dalvetia.goldilocks.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.models.msg.DropMsg;
import com.dalvetia.goldilocks.models.msg.InterMsg;
import com.dalvetia.goldilocks.models.msg.TimeoutMessage;
import com.dalvetia.goldilocks.models.queue.QueuedMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The drone link: profiles built from the resources and preferences, and a UDP link that sends
 * queued messages as InterMsg frames and posts the frames it receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommLinkTest {

    private SharedPreferences prefs;
    private Resources res;
    private CommLink link;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GoldilocksApplication.onCreate is not run; LogManager and the profiles only need its
        // context. The link's fixed addresses point at this machine (goldilocks.link.ip).
        TestApplication.readyForLogging();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        res = app.getResources();
    }

    @After
    public void tearDown() {
        if (link != null) {
            link.stop();
        }
    }

    @Test
    public void wifiProfileIsAnInterMsgUdpLinkToTheStationFromResources() {
        // the station's fixed address, as the link setting gives it
        CommProfile profile = CommProfile.create(CommProfile.ProfileType.WIFI, prefs, res);
        CommLink wifi = profile.createLink(false);

        assertTrue(wifi instanceof UdpCommLink);
        assertTrue(wifi.isHost("127.0.0.1"));
        assertEquals(50000, wifi.getPort());
        assertEquals(InterMsg.getEncoder(), wifi.getEncoder());
        assertEquals(InterMsg.getDecoder(), wifi.getDecoder());
        assertFalse(wifi.isConnected());
        assertFalse(wifi.isSafBindingSkipped());
        // matches() answers "needs a rebuild": false for the link the profile built.
        assertFalse(profile.differsFrom(wifi));
    }

    @Test
    public void mobileProfileIsADropRelayLinkWithAPersistedDropId() {
        prefs.edit().putString("pref_key_3g_ip", "127.0.0.7").commit();
        CommLink mobile = CommProfile.create(CommProfile.ProfileType.MOBILE, prefs, res).createLink(false);

        long dropId = prefs.getLong("pref_key_drop_id", 0);
        assertEquals(0x40000000L, dropId & 0xF000000FL);
        assertTrue(mobile.isHost("127.0.0.7"));
        assertEquals(50001, mobile.getPort());
        assertEquals(new DropMsg.DropMsgEncoder(dropId), mobile.getEncoder());
        assertEquals(DropMsg.getDecoder(), mobile.getDecoder());
        assertTrue(mobile.isConnected());
        assertTrue(mobile.isSafBindingSkipped());
        // The id is generated once: a second profile reuses it, so the link needs no rebuild.
        assertFalse(CommProfile.create(CommProfile.ProfileType.MOBILE, prefs, res).differsFrom(mobile));
        assertTrue(CommProfile.create(CommProfile.ProfileType.WIFI, prefs, res).differsFrom(mobile));
    }

    @Test
    public void udpLinkSendsQueuedMessagesAndPostsReceivedFrames() throws Exception {
        DatagramSocket drone = new DatagramSocket(0);
        DatagramSocket probe = new DatagramSocket(0);
        int appPort = probe.getLocalPort();
        probe.close();
        Receiver receiver = new Receiver();
        EventBus.getDefault().register(receiver);
        try {
            // The link binds its own port and sends to the drone's port.
            link = new UdpCommLink("127.0.0.1", appPort, drone.getLocalPort());
            link.setEncoder(InterMsg.getEncoder());
            link.setDecoder(InterMsg.getDecoder());
            link.start();

            drone.setSoTimeout(200);
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            byte[] frame = null;
            long deadline = System.currentTimeMillis() + 5000;
            // The socket opens on the link's thread, so resend until the frame arrives; the link's
            // own TK link-quality reports are skipped.
            while (frame == null && System.currentTimeMillis() < deadline) {
                EventBusHelper.post(new QueuedMessage(TimeoutMessage.createTimeout(4f), false));
                try {
                    packet.setLength(512);
                    drone.receive(packet);
                    if (packet.getData()[2] == 'N') {
                        frame = Arrays.copyOf(packet.getData(), packet.getLength());
                    }
                } catch (java.net.SocketTimeoutException e) {
                    // not open yet
                }
            }
            assertNotNull(frame);
            assertEquals(InterMsg.FRAME_SIZE, frame.length);
            assertArrayEquals(new byte[]{0x2a, 0x23, 'N', 'C'}, Arrays.copyOf(frame, 4));

            // The drone answers with the same frame: the link decodes it and posts the message.
            drone.send(new DatagramPacket(frame, frame.length, packet.getSocketAddress()));
            InterMsg echoed = receiver.messages.poll(5, TimeUnit.SECONDS);
            assertNotNull(echoed);
            assertEquals("NC", echoed.getType());
        } finally {
            EventBus.getDefault().unregister(receiver);
            drone.close();
        }
    }

    @Test
    public void tcpLinkJoinsAFrameSplitAcrossReads() throws Exception {
        ServerSocket drone = new ServerSocket(0);
        Receiver receiver = new Receiver();
        EventBus.getDefault().register(receiver);
        try {
            link = new TcpLink("127.0.0.1", drone.getLocalPort());
            link.setEncoder(InterMsg.getEncoder());
            link.setDecoder(InterMsg.getDecoder());
            link.start();
            drone.setSoTimeout(5000);
            Socket peer = drone.accept();
            byte[] frame = InterMsg.getEncoder().pack(TimeoutMessage.createTimeout(4f), null, 0);
            // A whole frame and the head of a second one arrive together; the tail comes later.
            byte[] first = Arrays.copyOf(frame, frame.length + 30);
            System.arraycopy(frame, 0, first, frame.length, 30);
            peer.getOutputStream().write(first);
            Thread.sleep(300);
            peer.getOutputStream().write(frame, 30, frame.length - 30);

            assertNotNull(receiver.messages.poll(5, TimeUnit.SECONDS));
            InterMsg second = receiver.messages.poll(5, TimeUnit.SECONDS);
            assertNotNull(second);
            assertEquals("NC", second.getType());
            peer.close();
        } finally {
            EventBus.getDefault().unregister(receiver);
            drone.close();
        }
    }

    /** Collects the messages the link posts (it posts only while someone listens to InterMsg). */
    public static class Receiver {
        final BlockingQueue<InterMsg> messages = new ArrayBlockingQueue<>(16);

        @Subscribe
        public void onEvent(InterMsg message) {
            messages.offer(message);
        }
    }
}
