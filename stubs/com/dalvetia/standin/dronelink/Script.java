// Stand-in for the survey drone and its ground station (a device, not available here): the script
// player that sends the status and telemetry messages a file lists.
package com.dalvetia.standin.dronelink;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Plays a telemetry script, one command a line ({@code #} starts a comment):
 * <pre>
 * drone key=value ...             settings, as DroneStandIn.set (e.g. drone systemName=UX110042)
 * param ID=value ...              parameter values the PR messages read (e.g. param 1=0.02 2=-0.01);
 *                                 the wing serials 20 and 21 are integers, carried as the bits of
 *                                 their float as the app reads them
 * every MS TYPE NUM field=value   send TYPE-NUM every MS milliseconds from now on (replaces an earlier one)
 * set TYPE NUM field=value ...    change fields of that repeated message
 * stop TYPE NUM                   stop repeating it
 * send TYPE NUM field=value ...   send it once
 * garble TYPE NUM field=value ... send it once with a broken checksum
 * picture [FILE] [calibration=true] [cut=N]
 *                                 send a picture (FILE's bytes, or a small JPEG made on the spot) to
 *                                 the app's picture port, as DroneStandIn.sendPicture; cut=N sends only
 *                                 its first N bytes (the end lost)
 * wait MS                         pause the script
 * on TYPE NUM                     the lines up to "end" run each time the app sends TYPE-NUM
 * end
 * </pre>
 * Fields are named as in {@link Layouts} (e.g. {@code GX 11 mode=STANDBY phase=READY_TO_TAKEOFF
 * sats=14 calMag=OK}); GX-11 carries the current UTC time as its gpsTime unless given one; for
 * a message with no layout, give {@code kind:value} items in wire order instead (e.g.
 * {@code send CT 98} or {@code send XY 5 u8:2 f32:1.5 s12:TEXT}).
 */
final class Script {

    private final DroneStandIn drone;
    private final Map<String, List<String>> handlers = new ConcurrentHashMap<>();
    private final Map<String, Repeat> repeats = new ConcurrentHashMap<>();

    Script(DroneStandIn drone) {
        this.drone = drone;
    }

    /**
     * A parameter's wire value: the wing serial numbers (20, 21) travel as an integer's raw bits in
     * the float field, the others as the number itself.
     */
    static float paramValue(int id, String value) {
        return id == 20 || id == 21 ? Float.intBitsToFloat(Integer.parseInt(value)) : Float.parseFloat(value);
    }

    /** Runs the script's top-level lines on a thread of its own (they may wait); keeps its handlers. */
    void play(String text) {
        List<String> top = new ArrayList<>();
        List<String> section = null;
        for (String raw : text.split("\n")) {
            String line = raw.contains("#") ? raw.substring(0, raw.indexOf('#')) : raw;
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            String[] w = line.split("\\s+");
            if (w[0].equals("on")) {
                section = new ArrayList<>();
                handlers.put(w[1] + Integer.parseInt(w[2]), section);
            } else if (w[0].equals("end")) {
                section = null;
            } else if (section != null) {
                section.add(line);
            } else {
                top.add(line);
            }
        }
        run(top);
    }

    /** Runs the handler for a message the app sent, if the script has one. */
    void onReceived(Frame f) {
        List<String> lines = handlers.get(f.type() + f.number());
        if (lines != null) {
            run(lines);
        }
    }

    /** The current fields of a repeated message (empty when it is not repeated). */
    Map<String, String> fields(String type, int number) {
        Repeat r = repeats.get(type + number);
        return r == null ? new LinkedHashMap<>() : new LinkedHashMap<>(r.fields);
    }

    void stop() {
        for (Repeat r : repeats.values()) {
            r.future.cancel(false);
        }
        repeats.clear();
    }

    private void run(List<String> lines) {
        Thread t = new Thread(() -> {
            for (String line : lines) {
                try {
                    execute(line.split("\\s+"));
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    System.err.println("drone stand-in: bad script line \"" + line + "\": " + e.getMessage());
                }
            }
        }, "drone-script");
        t.setDaemon(true);
        t.start();
    }

    private void execute(String[] w) throws InterruptedException {
        switch (w[0]) {
            case "drone":
                DroneStandIn.pairs(w, 1).forEach(drone::set);
                break;
            case "param":
                DroneStandIn.pairs(w, 1).forEach((k, v) -> drone.param(Integer.parseInt(k), paramValue(Integer.parseInt(k), v)));
                break;
            case "wait":
                Thread.sleep(Long.parseLong(w[1]));
                break;
            case "send":
                drone.broadcast(frame(w, 1), false);
                break;
            case "garble":
                drone.broadcast(frame(w, 1), true);
                break;
            case "picture": {
                // a word without "=" is the file, the others are options
                byte[] image = null;
                Map<String, String> options = new LinkedHashMap<>();
                try {
                    for (int i = 1; i < w.length; i++) {
                        if (w[i].contains("=")) {
                            options.putAll(DroneStandIn.pairs(new String[]{w[i]}, 0));
                        } else {
                            image = Files.readAllBytes(Paths.get(w[i]));
                        }
                    }
                    drone.sendPicture(image, "true".equals(options.get("calibration")),
                            Integer.parseInt(options.getOrDefault("cut", "-1")));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                break;
            }
            case "every": {
                Repeat r = new Repeat(w[2], Integer.parseInt(w[3]), fields(w, 4));
                Repeat old = repeats.put(r.key(), r);
                if (old != null) {
                    old.future.cancel(false);
                }
                r.future = drone.timer().scheduleAtFixedRate(r::fire, 0, Long.parseLong(w[1]), TimeUnit.MILLISECONDS);
                break;
            }
            case "set": {
                Repeat r = repeats.get(w[1] + Integer.parseInt(w[2]));
                if (r == null) {
                    throw new IllegalArgumentException("no repeated " + w[1] + " " + w[2]);
                }
                r.fields.putAll(fields(w, 3));
                break;
            }
            case "stop": {
                Repeat r = repeats.remove(w[1] + Integer.parseInt(w[2]));
                if (r != null) {
                    r.future.cancel(false);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    /** TYPE NUM and its fields, from words[at]. */
    private static Frame frame(String[] w, int at) {
        return build(w[at], Integer.parseInt(w[at + 1]), fields(w, at + 2));
    }

    private static Frame build(String type, int number, Map<String, String> fields) {
        if (type.equals("GX") && number == 11) {
            // the drone's GPS clock runs: UTC seconds, unless the script gives gpsTime
            fields.putIfAbsent("gpsTime", String.valueOf(System.currentTimeMillis() / 1000));
        }
        if (Layouts.has(type, number) || fields.isEmpty()) {
            return Frame.of(type, number, Layouts.has(type, number) ? Layouts.encode(type, number, fields) : new byte[0]);
        }
        // no layout: the fields are "kind:value" items in wire order
        StringBuilder layout = new StringBuilder();
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String name = "f" + values.size();
            layout.append(e.getKey().replaceAll("#.*", "")).append(':').append(name).append(' ');
            values.put(name, e.getValue());
        }
        return Frame.of(type, number, Layouts.encodeLayout(layout.toString(), values));
    }

    /** "a=1" pairs, or "kind:value" items (kept in order, keyed by kind and position). */
    private static Map<String, String> fields(String[] w, int from) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = from; i < w.length; i++) {
            int eq = w[i].indexOf('=');
            int colon = w[i].indexOf(':');
            if (eq < 0 && colon > 0) {
                // inline item: the kind stays the key, made unique by its position
                m.put(w[i].substring(0, colon) + "#" + i, w[i].substring(colon + 1));
            } else if (eq > 0) {
                m.put(w[i].substring(0, eq), w[i].substring(eq + 1));
            } else {
                throw new IllegalArgumentException("expected field=value: " + w[i]);
            }
        }
        return m;
    }

    /** A message sent again and again, whose fields "set" may change. */
    private final class Repeat {
        final String type;
        final int number;
        final Map<String, String> fields;
        ScheduledFuture<?> future;

        Repeat(String type, int number, Map<String, String> fields) {
            this.type = type;
            this.number = number;
            this.fields = new ConcurrentHashMap<>(fields);
        }

        String key() {
            return type + number;
        }

        void fire() {
            try {
                drone.broadcast(build(type, number, new LinkedHashMap<>(fields)), false);
            } catch (RuntimeException e) {
                System.err.println("drone stand-in: cannot send " + key() + ": " + e.getMessage());
            }
        }
    }
}
