// Stand-in for the survey drone and its ground station (a device, not available here). A plain Java
// program on 127.0.0.1 that speaks the drone link as the app frames it (InterMsg frames, or DropMsg
// relay frames when the app sends those) over TCP and UDP, answers what the app sends as the drone
// and its station acknowledge it, and sends the status and telemetry messages a script lists.
// Written from the app's own message classes (models/msg, models/binding); it uses none of them.
package com.dalvetia.standin.dronelink;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The drone and its ground station, as the app sees them over the link.
 *
 * <p>What it answers by itself (the rest comes from a script, see {@link Script}):
 * <ul>
 * <li>station SAF exchange: MA-0 gets the version reply MA-1 (version 0); after the SAF parts
 * (MA-2 name, MA-3 and MA-4 text) it acknowledges with MA-200 when the SAF names this drone's
 * system, or answers MA-400 with an error code (8, REJECTED, unless set otherwise);</li>
 * <li>binding (MB): status requests MB-2 get MB-1 with the firmware version and system name; a
 * bind request MB-3 makes the binding run for {@code bindingDelay} ms, then bound (or rejected
 * with {@code rejectReason} when set); a flight code MB-4 is kept and answered with a status,
 * rejected with reason 5 when {@code flightCode} is set and differs;</li>
 * <li>the station version request GS-200, the autopilot version and time ID-0 / ID-1, the payload
 * computer version CT-3, log name CT-5 (echoed) and statistics CT-11, parameter lists PR-1 (read), PR-2 (write), PR-97
 * (factory values back), and the magnetometer calibration CA-3 / CA-4 (see {@link #onCalibration});</li>
 * <li>the payload computer's sensors, when {@code ctu} lists them as SENSOR:CONTROLLER pairs (e.g.
 * {@code 9:1}, a multispectral camera on controller 1): the pair table CT-10, and their channels
 * (PC-100/101 configuration, PC-102/103 status, PC-200/201 controller state); channels the app
 * writes (PC-101, PC-201) are kept and reported back; a camera the app puts in calibration mode
 * (channel 15) and sets capturing shoots calibration pictures (see {@link #shootCalibrationPictures});</li>
 * <li>the flight plan (NC, TO-1, WP, PA, FZ, PZ, AT-3, FP) and the FTS test EJ: each message is
 * kept and echoed back, which is the drone's acknowledgement; AT-2 gets the landing (AT-3) it
 * holds. TO-3 (abort) is only kept, for the script to react to.</li>
 * </ul>
 * When told ({@link #sendPicture}, the script's {@code picture} line), it sends a picture as its
 * camera does, over UDP to the app's picture port.
 * Replies go to the peer that sent the request, in the framing that peer uses; script messages go
 * to every peer. Settings ({@link #set}) and parameters ({@link #param}) can also come from the
 * script's {@code drone} and {@code param} lines.
 */
public final class DroneStandIn implements AutoCloseable {

    private final List<Frame> received = new CopyOnWriteArrayList<>();
    private final List<Peer> peers = new CopyOnWriteArrayList<>();
    private final Map<String, String> settings = new HashMap<>();
    private final Map<Integer, Float> params = new TreeMap<>();
    private final Map<Integer, Float> factoryParams = new TreeMap<>();
    private final Script script = new Script(this);
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "drone-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final int[] rejected = new int[1];

    private ServerSocket tcp;
    private DatagramSocket udp;
    private volatile boolean running;

    // SAF exchange with the station
    private String safName;
    // binding with the drone
    private String bindState = "NOT_BOUND";
    private long bindingStartedAt;
    private String lastFlightCode;
    private Frame landing;
    private int dropIndex;
    private ScheduledFuture<?> calibration;
    private ScheduledFuture<?> calibrationPictures;
    private int pictureSequence;

    /** A stand-in with the default settings (see {@link #set}). */
    public DroneStandIn() {
        settings.put("systemName", "UX110042");
        settings.put("firmware", "V6.1.4.9");
        settings.put("stationVersion", "V6.1.4.9");
        settings.put("ssid", "DLINK-0042");
        settings.put("ctuVersion", "V6.1.4.9");
        settings.put("release", "V6.1.4.9");
        settings.put("bindingDelay", "1500");
        settings.put("safError", "8");
        settings.put("boots", "12");
        settings.put("flights", "40");
        settings.put("flightHours", "31.5");
    }

    /**
     * Starts listening on 127.0.0.1. A port of 0 takes any free port, -1 opens no socket of that
     * kind. Returns this stand-in.
     */
    public DroneStandIn start(int tcpPort, int udpPort) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        running = true;
        if (tcpPort >= 0) {
            tcp = new ServerSocket();
            tcp.setReuseAddress(true);
            tcp.bind(new InetSocketAddress(local, tcpPort));
            thread("drone-tcp-accept", this::acceptLoop);
        }
        if (udpPort >= 0) {
            udp = new DatagramSocket(new InetSocketAddress(local, udpPort));
            thread("drone-udp", this::udpLoop);
        }
        return this;
    }

    /** The TCP port it listens on, -1 without TCP. */
    public int tcpPort() {
        return tcp == null ? -1 : tcp.getLocalPort();
    }

    /** The UDP port it listens on, -1 without UDP. */
    public int udpPort() {
        return udp == null ? -1 : udp.getLocalPort();
    }

    /** Closes the sockets and stops every periodic message. */
    public void stop() {
        running = false;
        timer.shutdownNow();
        script.stop();
        try {
            if (tcp != null) {
                tcp.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
        if (udp != null) {
            udp.close();
        }
        for (Peer p : peers) {
            p.close();
        }
        peers.clear();
    }

    @Override
    public void close() {
        stop();
    }

    /**
     * Changes a setting: systemName, firmware (the version the binding reply carries), stationVersion,
     * ssid, ctuVersion, release (autopilot release), bindingDelay (ms), rejectReason (refuse bindings
     * with this BindingErrorCode), flightCode (the only code accepted), safName (the SAF system name
     * accepted; the system name by default), safError (the StationErrorCode of a refused SAF),
     * ctu (the payload computer's sensors, SENSOR:CONTROLLER pairs), boots, flights, flightHours, calibrationSteps, calibrationError, noAck (flight plan message types,
     * comma-separated, that are kept but not acknowledged), encoding ("drop" or "inter": what to send
     * before a peer has spoken),
     * silent ("true": drop whatever the app sends and answer nothing, as a drone out of range),
     * picturePort (the app's UDP port pictures go to, 50884 by default), pictureChunk (the largest
     * picture datagram, 1024 bytes by default), calibrationPictureMs (how often a camera in
     * calibration mode shoots while capturing, 1000 ms by default).
     */
    public DroneStandIn set(String key, String value) {
        if (value == null) {
            settings.remove(key);
        } else {
            settings.put(key, value);
        }
        return this;
    }

    /** Sets a parameter value the PR messages read and write; the first value set is its factory value. */
    public DroneStandIn param(int id, float value) {
        params.put(id, value);
        factoryParams.putIfAbsent(id, value);
        return this;
    }

    /** The current value of a parameter, null when unknown. */
    public Float param(int id) {
        return params.get(id);
    }

    /** Every message received from the app, in order. */
    public List<Frame> received() {
        return new ArrayList<>(received);
    }

    /** The messages of one type received from the app, in order. */
    public List<Frame> received(String type) {
        List<Frame> out = new ArrayList<>();
        for (Frame f : received) {
            if (f.type().equals(type)) {
                out.add(f);
            }
        }
        return out;
    }

    /** Forgets what was received so far. */
    public void clearReceived() {
        received.clear();
    }

    /** Waits for a message of this type and number (any number when negative); null on time-out. */
    public Frame awaitFrame(String type, int number, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        int seen = 0;
        do {
            List<Frame> now = received();
            for (int i = seen; i < now.size(); i++) {
                Frame f = now.get(i);
                if (f.type().equals(type) && (number < 0 || f.number() == number)) {
                    return f;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** How many runs of bytes opened no valid frame. */
    public int rejectedFrames() {
        return rejected[0];
    }

    /** The last flight code the app sent, null before any. */
    public String flightCode() {
        return lastFlightCode;
    }

    /** The SAF system name the station last received, null before any. */
    public String safName() {
        return safName;
    }

    /** NOT_BOUND, IN_PROGRESS, BOUND or REJECTED. */
    public String bindingState() {
        return currentBindState();
    }

    /** Runs a script (its text); see {@link Script} for the lines it takes. */
    public void play(String scriptText) {
        script.play(scriptText);
    }

    /** Runs a script file. */
    public void playFile(String path) throws IOException {
        play(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /**
     * Runs a stand-in until killed: {@code DroneStandIn [--tcp PORT] [--udp PORT] [--set key=value]...
     * [SCRIPT]}. Defaults: TCP 50000 and UDP 50002 (the mobile profile's destination port).
     */
    public static void main(String[] args) throws Exception {
        int tcpPort = 50000;
        int udpPort = 50002;
        String file = null;
        DroneStandIn drone = new DroneStandIn();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--tcp":
                    tcpPort = Integer.parseInt(args[++i]);
                    break;
                case "--udp":
                    udpPort = Integer.parseInt(args[++i]);
                    break;
                case "--set":
                    String[] kv = args[++i].split("=", 2);
                    drone.set(kv[0], kv[1]);
                    break;
                default:
                    file = args[i];
            }
        }
        drone.start(tcpPort, udpPort);
        System.out.println("drone stand-in on 127.0.0.1: TCP " + drone.tcpPort() + ", UDP " + drone.udpPort());
        if (file != null) {
            drone.playFile(file);
        }
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ sending

    /** Sends TYPE-NUMBER built from named fields (its layout, see {@link Layouts}) to every peer. */
    public void send(String type, int number, Map<String, String> fields) {
        broadcast(Frame.of(type, number, Layouts.encode(type, number, fields)), false);
    }

    void broadcast(Frame frame, boolean garbled) {
        for (Peer p : peers) {
            p.send(frame, garbled);
        }
    }

    private void reply(Peer to, String type, int number, Map<String, String> fields) {
        to.send(Frame.of(type, number, Layouts.encode(type, number, fields)), false);
    }

    private static Map<String, String> fields(Object... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return m;
    }

    // ------------------------------------------------------------------ answering the app

    private void onFrame(Peer from, Frame f) {
        if ("true".equals(settings.get("silent"))) {
            return;
        }
        received.add(f);
        ByteBuffer in = f.payload();
        switch (f.type()) {
            case "MA":
                onSaf(from, f.number(), in);
                break;
            case "MB":
                onBinding(from, f.number(), in);
                break;
            case "GS":
                if (f.number() == 200) {
                    reply(from, "GS", 200, fields("text", settings.get("stationVersion") + " " + settings.get("ssid")));
                }
                break;
            case "ID":
                if (f.number() == 0) {
                    reply(from, "ID", 0, fields("v0", 6, "v1", 1, "v2", 4,
                            "id", "AP     2024-01-15 00 OOOOOOO ----", "release", settings.get("release")));
                } else if (f.number() == 1) {
                    // the home (reference) position is where the drone reports itself
                    Map<String, String> status = script.fields("GX", 11);
                    reply(from, "ID", 1, fields("epoch", packedUtcNow(), "geoid", 49.5,
                            "lat", status.getOrDefault("lat", "0"), "lon", status.getOrDefault("lon", "0")));
                }
                break;
            case "CT":
                if (f.number() == 3) {
                    reply(from, "CT", 3, fields("text", settings.get("ctuVersion") + " ready"));
                } else if (f.number() == 10) {
                    pairTable(from);
                } else if (f.number() == 5) {
                    // the log file name command: the echo is its acknowledgement
                    from.send(f, false);
                } else if (f.number() == 11) {
                    reply(from, "CT", 11, fields("boots", settings.get("boots"), "powerHours", 50,
                            "flights", settings.get("flights"), "flightHours", settings.get("flightHours")));
                }
                break;
            case "PR":
                onParams(from, f.number(), in);
                break;
            case "PC":
                onChannels(from, f.number(), in);
                break;
            case "CA":
                onCalibration(from, f);
                break;
            case "AT":
                if (f.number() == 2) {
                    if (landing != null) {
                        from.send(landing, false);
                    }
                } else {
                    landing = f;
                    from.send(f, false);
                }
                break;
            case "TO":
                if (f.number() != 3) {
                    from.send(f, false);
                }
                break;
            case "NC":
            case "WP":
            case "PA":
            case "FZ":
            case "PZ":
            case "FP":
            case "EJ":
                if (!("," + settings.getOrDefault("noAck", "") + ",").contains("," + f.type() + ",")) {
                    from.send(f, false);
                }
                break;
            default:
                break;
        }
        script.onReceived(f);
    }

    private void onSaf(Peer from, int number, ByteBuffer in) {
        long client = in.getLong();
        switch (number) {
            case 0:
                reply(from, "MA", 1, fields("client", client, "version", 0));
                break;
            case 2:
                safName = Frame.text(in, 33);
                break;
            case 4:
                // the last of the three parts: the station checks the SAF against its drone
                String accepted = settings.getOrDefault("safName", settings.get("systemName"));
                if (accepted.equals(safName)) {
                    reply(from, "MA", 200, fields("client", client));
                } else {
                    reply(from, "MA", 400, fields("client", client, "code", settings.get("safError")));
                }
                break;
            default:
                break;
        }
    }

    private String currentBindState() {
        if ("IN_PROGRESS".equals(bindState)
                && System.currentTimeMillis() - bindingStartedAt >= Long.parseLong(settings.get("bindingDelay"))) {
            bindState = settings.containsKey("rejectReason") ? "REJECTED" : "BOUND";
        }
        return bindState;
    }

    private void onBinding(Peer from, int number, ByteBuffer in) {
        long client = in.getLong();
        int request = in.getInt();
        String detail = "0";
        if (number == 3) {
            if (!"BOUND".equals(currentBindState())) {
                bindState = "IN_PROGRESS";
                bindingStartedAt = System.currentTimeMillis();
            }
        } else if (number == 4) {
            lastFlightCode = Frame.text(in, 20);
            String expected = settings.get("flightCode");
            if (expected != null && !expected.equals(lastFlightCode)) {
                bindState = "REJECTED";
                settings.put("rejectReason", "5");
            }
        } else if (number != 2) {
            return;
        }
        String state = currentBindState();
        long remaining = 0;
        if ("IN_PROGRESS".equals(state)) {
            long delay = Long.parseLong(settings.get("bindingDelay"));
            remaining = (delay - (System.currentTimeMillis() - bindingStartedAt) + 999) / 1000;
            detail = String.valueOf(Math.min(100, 100 * (System.currentTimeMillis() - bindingStartedAt) / Math.max(1, delay)));
        } else if ("REJECTED".equals(state)) {
            detail = settings.get("rejectReason");
        }
        boolean bound = "BOUND".equals(state);
        reply(from, "MB", 1, fields("client", client, "request", request,
                "clientName", settings.get("firmware"), "systemName", settings.get("systemName"),
                "systemState", bound ? 1 : 0, "flags", bound ? 0x80 : 0, "entryCount", 0,
                "clientState", state, "detail", detail, "remaining", remaining));
    }

    private void onParams(Peer from, int number, ByteBuffer in) {
        if (number == 97) {
            params.putAll(factoryParams);
            from.send(Frame.of("PR", 97, new byte[0]), false);
            return;
        }
        int first = Math.round(in.getFloat());
        int count = Math.min(12, Math.round(in.getFloat()));
        ByteBuffer out = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN);
        out.putFloat(first);
        out.putFloat(count);
        boolean invalid = false;
        for (int i = 0; i < count; i++) {
            if (number == 2) {
                params.put(first + i, in.getFloat());
            }
            Float v = params.get(first + i);
            invalid |= v == null;
            out.putFloat(v == null ? 0f : v);
        }
        if (number == 2) {
            out.position(8 + 12 * 4);
            out.put((byte) (invalid ? 1 : 0));
        }
        if (number == 1 || number == 2) {
            from.send(Frame.of("PR", number, out.array()), false);
        }
    }

    /**
     * CA-3 starts the magnetometer calibration: the drone then reports a reading every 200 ms while
     * it is turned, {@code calibrationSteps} readings (8 by default), the last one marked done (status
     * bit 8) with the error level {@code calibrationError} (bits 9-11, 0 by default). CA-4 stops it
     * and is echoed.
     */
    private synchronized void onCalibration(Peer from, Frame f) {
        if (f.number() == 3 && calibration == null) {
            int steps = Integer.parseInt(settings.getOrDefault("calibrationSteps", "8"));
            int error = Integer.parseInt(settings.getOrDefault("calibrationError", "0"));
            int[] done = new int[1];
            calibration = timer.scheduleAtFixedRate(() -> {
                int i = ++done[0];
                // each quarter turned sets the two bits of that side (front 0-1, left 2-3, back 4/6, right 5/7)
                int sides = 0;
                for (int q = 0; q < 4 && q < i * 4 / steps; q++) {
                    sides |= new int[]{0x03, 0x0c, 0x50, 0xa0}[q];
                }
                boolean last = i >= steps;
                reply(from, "CA", 3, fields("roll", 0, "pitch", 0, "yaw", (i * 360.0 / steps) % 360,
                        "status", sides | (last ? 1 << 8 | error << 9 : 0)));
                if (last) {
                    stopCalibration();
                }
            }, 200, 200, TimeUnit.MILLISECONDS);
        } else if (f.number() == 4) {
            stopCalibration();
            from.send(f, false);
        }
    }

    private synchronized void stopCalibration() {
        if (calibration != null) {
            calibration.cancel(false);
            calibration = null;
        }
    }

    // ------------------------------------------------------------------ pictures

    /**
     * Sends one picture to the app's picture port on 127.0.0.1 ({@code picturePort}, 50884 by
     * default: the port PictureUdpLink listens on), framed as the app's PictureReader reads it: the
     * marker "#DeLaiR#", a 449-byte metadata block, the image bytes, the marker "#TeCh#", the whole
     * cut into datagrams of at most {@code pictureChunk} bytes (1024 by default; the app receives at
     * most 4096). A {@code cut} of 0 or more sends only the first {@code cut} bytes of that stream, as
     * when the end of a picture is lost. Returns the image bytes: {@code image}, or a 64x48 JPEG made
     * here when it is null.
     */
    public synchronized byte[] sendPicture(byte[] image, boolean calibration, int cut) throws IOException {
        if (image == null) {
            image = generatedPicture();
        }
        ByteBuffer meta = ByteBuffer.allocate(449);
        // the app reads these words LSB first (InterMsg.readUInt32) and the doubles and longs
        // big-endian (ByteBuffer's order); only the magic, the size and the orientation are checked
        meta.order(ByteOrder.LITTLE_ENDIAN).putInt(0, 0x08);
        meta.putInt(4, (int) (System.currentTimeMillis() / 1000));
        meta.putInt(200, image.length);
        // each picture has its own sequence number, so two sends of one image are two pictures
        meta.order(ByteOrder.BIG_ENDIAN).putLong(60, ++pictureSequence);
        // orientation 1 marks a calibration picture
        meta.put(228, (byte) (calibration ? 1 : 0));
        ByteBuffer stream = ByteBuffer.allocate(8 + 449 + image.length + 6);
        stream.put("#DeLaiR#".getBytes(StandardCharsets.US_ASCII)).put(meta.array()).put(image)
                .put("#TeCh#".getBytes(StandardCharsets.US_ASCII));
        int length = cut >= 0 ? Math.min(cut, stream.capacity()) : stream.capacity();
        int chunk = Integer.parseInt(settings.getOrDefault("pictureChunk", "1024"));
        InetSocketAddress app = new InetSocketAddress(InetAddress.getByName("127.0.0.1"),
                Integer.parseInt(settings.getOrDefault("picturePort", "50884")));
        try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0))) {
            for (int at = 0; at < length; at += chunk) {
                out.send(new DatagramPacket(stream.array(), at, Math.min(chunk, length - at), app));
            }
        }
        return image;
    }

    /** A small JPEG (a gradient with the picture's sequence number in its colours). */
    private byte[] generatedPicture() throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | (pictureSequence * 40) & 0xff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ payload computer (CTU)

    /** Channel values {value, writable} per sensor (configuration and status) and per controller. */
    private final Map<Integer, TreeMap<Integer, float[]>> sensorConfig = new TreeMap<>();
    private final Map<Integer, TreeMap<Integer, float[]>> sensorStatus = new TreeMap<>();
    private final Map<Integer, TreeMap<Integer, float[]>> controllerState = new TreeMap<>();
    private final Map<Integer, Integer> sensorController = new TreeMap<>();

    /**
     * The sensors of the {@code ctu} setting, with their starting channels: trigger on (4),
     * calibration mode off (15) and NDVI images (16), all writable; a 1 ms shutter (1) and the capture
     * flag (12, raw bits 1) in the status; the controller idle (1) with the sensor active (2).
     */
    private synchronized boolean ctuReady() {
        if (sensorController.isEmpty() && settings.containsKey("ctu")) {
            for (String pair : settings.get("ctu").split(",")) {
                int sensor = Integer.parseInt(pair.split(":")[0].trim());
                int controller = Integer.parseInt(pair.split(":")[1].trim());
                sensorController.put(sensor, controller);
                sensorConfig.put(sensor, channels(4, 1, 1, 15, 0, 1, 16, 1, 1));
                sensorStatus.put(sensor, channels(1, 1000, 0, 12, Float.intBitsToFloat(1), 0));
                controllerState.put(controller, channels(1, 1, 1, 2, sensor, 1));
            }
        }
        return !sensorController.isEmpty();
    }

    private static TreeMap<Integer, float[]> channels(float... triples) {
        TreeMap<Integer, float[]> m = new TreeMap<>();
        for (int i = 0; i < triples.length; i += 3) {
            m.put((int) triples[i], new float[]{triples[i + 1], triples[i + 2]});
        }
        return m;
    }

    /** The current value of a sensor's configuration channel (e.g. 15, calibration mode), null if none. */
    public synchronized Float sensorChannel(int sensor, int channel) {
        TreeMap<Integer, float[]> m = sensorConfig.get(sensor);
        return m == null || !m.containsKey(channel) ? null : m.get(channel)[0];
    }

    /** The current value of a controller's state channel (1: capture state, 1 idle / 2 capturing). */
    public synchronized Float controllerChannel(int controller, int channel) {
        TreeMap<Integer, float[]> m = controllerState.get(controller);
        return m == null || !m.containsKey(channel) ? null : m.get(channel)[0];
    }

    /** CT-10: count, then four rows of 14 bytes: sensor ids, their modes, controller ids, their modes. */
    private synchronized void pairTable(Peer from) {
        if (!ctuReady()) {
            return;
        }
        byte[] table = new byte[1 + 4 * 14];
        table[0] = (byte) sensorController.size();
        int i = 0;
        for (Map.Entry<Integer, Integer> e : sensorController.entrySet()) {
            table[1 + i] = (byte) (int) e.getKey();
            table[1 + 14 + i] = 1;
            table[1 + 28 + i] = (byte) (int) e.getValue();
            table[1 + 42 + i] = 1;
            i++;
        }
        from.send(Frame.of("CT", 10, table), false);
    }

    private synchronized void onChannels(Peer from, int number, ByteBuffer in) {
        if (!ctuReady()) {
            return;
        }
        switch (number) {
            case 100:
            case 102: {
                int sensor = in.get() & 0xff;
                Map<Integer, TreeMap<Integer, float[]>> maps = number == 100 ? sensorConfig : sensorStatus;
                if (maps.containsKey(sensor)) {
                    from.send(Frame.of("PC", number + 1, channelSet(sensor, maps.get(sensor))), false);
                }
                break;
            }
            case 101: {
                // the app writes configuration channels: count (the sensor), 11 channel bytes, 11 floats
                int sensor = in.get() & 0xff;
                TreeMap<Integer, float[]> config = sensorConfig.get(sensor);
                if (config == null) {
                    return;
                }
                byte[] ids = new byte[11];
                in.get(ids);
                for (byte id : ids) {
                    float value = in.getFloat();
                    if ((id & 0x7f) != 0) {
                        float[] old = config.get(id & 0x7f);
                        config.put(id & 0x7f, new float[]{value, old == null ? 0 : old[1]});
                    }
                }
                from.send(Frame.of("PC", 101, channelSet(sensor, config)), false);
                shootCalibrationPictures();
                break;
            }
            case 200:
                from.send(Frame.of("PC", 201, controllerMap()), false);
                break;
            case 201: {
                // the app writes controller channels: count, then per controller id, count, (channel, value)...
                int controllers = in.get() & 0xff;
                for (int c = 0; c < controllers; c++) {
                    TreeMap<Integer, float[]> state = controllerState.get(in.get() & 0xff);
                    int n = in.get() & 0xff;
                    for (int k = 0; k < n; k++) {
                        int channel = in.get() & 0x7f;
                        float value = in.getFloat();
                        if (state != null) {
                            float[] old = state.get(channel);
                            state.put(channel, new float[]{value, old == null ? 0 : old[1]});
                        }
                    }
                }
                from.send(Frame.of("PC", 201, controllerMap()), false);
                shootCalibrationPictures();
                break;
            }
            default:
                break;
        }
    }

    /**
     * A camera in calibration mode (configuration channel 15 on) whose controller captures (state
     * channel 1 at 2) shoots calibration pictures, as {@link #sendPicture} with calibration set:
     * one at once, then one every {@code calibrationPictureMs} (1000 by default), until either is
     * switched off.
     */
    private synchronized void shootCalibrationPictures() {
        boolean shooting = false;
        for (Map.Entry<Integer, Integer> e : sensorController.entrySet()) {
            Float mode = sensorChannel(e.getKey(), 15);
            Float state = controllerChannel(e.getValue(), 1);
            shooting |= mode != null && mode == 1f && state != null && state == 2f;
        }
        if (shooting && calibrationPictures == null) {
            calibrationPictures = timer.scheduleAtFixedRate(() -> {
                try {
                    sendPicture(null, true, -1);
                } catch (IOException e) {
                    System.err.println("drone stand-in: cannot send a calibration picture: " + e);
                }
            }, 0, Long.parseLong(settings.getOrDefault("calibrationPictureMs", "1000")), TimeUnit.MILLISECONDS);
        } else if (!shooting && calibrationPictures != null) {
            calibrationPictures.cancel(false);
            calibrationPictures = null;
        }
    }

    /** A PC channel set: the sensor id, 11 channel bytes (bit 7 = writable), 11 float values. */
    private static byte[] channelSet(int sensor, TreeMap<Integer, float[]> channels) {
        ByteBuffer out = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) sensor);
        int i = 0;
        for (Map.Entry<Integer, float[]> e : channels.entrySet()) {
            out.put(1 + i++, (byte) (e.getKey() | (e.getValue()[1] != 0 ? 0x80 : 0)));
        }
        out.position(12);
        for (float[] v : channels.values()) {
            out.putFloat(v[0]);
        }
        return out.array();
    }

    /** PC-201: the controllers and their state channels. */
    private byte[] controllerMap() {
        ByteBuffer out = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN);
        out.put((byte) controllerState.size());
        for (Map.Entry<Integer, TreeMap<Integer, float[]>> c : controllerState.entrySet()) {
            out.put((byte) (int) c.getKey());
            out.put((byte) c.getValue().size());
            for (Map.Entry<Integer, float[]> e : c.getValue().entrySet()) {
                out.put((byte) (e.getKey() | (e.getValue()[1] != 0 ? 0x80 : 0)));
                out.putFloat(e.getValue()[0]);
            }
        }
        return out.array();
    }

    // ------------------------------------------------------------------ sockets

    private void thread(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = tcp.accept();
                s.setTcpNoDelay(true);
                Peer p = new Peer(s);
                peers.add(p);
                thread("drone-tcp-read", () -> readLoop(p));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Peer p) {
        byte[] buf = new byte[8192];
        int have = 0;
        try (InputStream in = p.socket.getInputStream()) {
            int n;
            while (running && (n = in.read(buf, have, buf.length - have)) > 0) {
                have += n;
                List<Frame> frames = new ArrayList<>();
                int used = Frame.decode(buf, 0, have, frames, rejected);
                System.arraycopy(buf, used, buf, 0, have - used);
                have -= used;
                if (have == buf.length) {
                    have = 0;
                }
                deliver(p, frames);
            }
        } catch (IOException e) {
            // the app closed the link
        } finally {
            peers.remove(p);
            p.close();
        }
    }

    private void udpLoop() {
        byte[] buf = new byte[4096];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                return;
            }
            Peer p = null;
            for (Peer known : peers) {
                if (packet.getSocketAddress().equals(known.address)) {
                    p = known;
                }
            }
            if (p == null) {
                p = new Peer(packet.getSocketAddress());
                peers.add(p);
            }
            List<Frame> frames = new ArrayList<>();
            Frame.decode(buf, 0, packet.getLength(), frames, rejected);
            deliver(p, frames);
        }
    }

    private void deliver(Peer p, List<Frame> frames) {
        for (Frame f : frames) {
            p.drop = f.isDrop();
            try {
                onFrame(p, f);
            } catch (RuntimeException e) {
                System.err.println("drone stand-in: cannot answer " + f + ": " + e);
            }
        }
    }

    /** One app link: a TCP connection or a UDP address, with the framing it uses. */
    private final class Peer {
        final Socket socket;
        final SocketAddress address;
        volatile boolean drop = "drop".equals(settings.get("encoding"));

        Peer(Socket socket) {
            this.socket = socket;
            this.address = socket.getRemoteSocketAddress();
        }

        Peer(SocketAddress address) {
            this.socket = null;
            this.address = address;
        }

        synchronized void send(Frame frame, boolean garbled) {
            if ("true".equals(settings.get("silent"))) {
                return;
            }
            byte[] bytes = garbled ? frame.toGarbledInterFrame()
                    : drop ? frame.toDropFrame(0x40000000L, ++dropIndex) : frame.toInterFrame();
            try {
                if (socket != null) {
                    OutputStream out = socket.getOutputStream();
                    out.write(bytes);
                    out.flush();
                } else if (udp != null) {
                    udp.send(new DatagramPacket(bytes, bytes.length, address));
                }
            } catch (SocketException e) {
                peers.remove(this);
            } catch (IOException e) {
                System.err.println("drone stand-in: cannot send " + frame + ": " + e);
            }
        }

        void close() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    ScheduledExecutorService timer() {
        return timer;
    }

    /** For the script: the arguments given as "key=value" words. */
    static Map<String, String> pairs(String[] words, int from) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = from; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("expected key=value: " + words[i] + " in " + Arrays.toString(words));
            }
            m.put(words[i].substring(0, eq), words[i].substring(eq + 1));
        }
        return m;
    }

    /**
     * The time as the autopilot packs it (IdMessage / TimeUtils): year - 2000 in bits 0-5, month
     * 6-9, day 10-14, hour 15-19, minute 20-25, second 26-31, UTC.
     */
    static long packedUtcNow() {
        java.time.ZonedDateTime t = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC);
        return (t.getYear() - 2000) | (long) t.getMonthValue() << 6 | (long) t.getDayOfMonth() << 10
                | (long) t.getHour() << 15 | (long) t.getMinute() << 20 | (long) t.getSecond() << 26;
    }
}
