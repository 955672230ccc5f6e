// Stand-in for the survey drone and its ground station (a device, not available here): the payload
// layouts of the messages the drone sends, written from the order in which the app's decoders
// (models/msg) read them, so a script can give their fields by name.
package com.dalvetia.standin.dronelink;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Encodes a message payload from named field values. A layout is a list of fields in wire order:
 * {@code u8 i8 u16 i16 u32 i32 u64 f32 :name} scalars, {@code c7:name} coordinates (degrees in
 * 1e-7 steps), {@code sN:name} fixed ASCII text of N bytes, {@code zN} N reserved zero bytes, and
 * {@code w{name@offset:bits,...}} 32-bit words of bit fields (a trailing {@code s} on the bit count
 * marks a signed field). {@code *k} after a name gives the raw-units-per-value factor (raw = value
 * x k) and {@code =v} a default. Values are numbers or the names in {@link #SYMBOLS}.
 */
final class Layouts {

    /**
     * Names a script may use for numbers: status levels (GxMessage.StatusLevel), autopilot modes
     * (FlightConstants.FlightMode), ground readiness (SystemStatus) and climb phases (ClimbPhase).
     */
    static final Map<String, Double> SYMBOLS = new HashMap<>();

    private static final Map<String, String> LAYOUTS = new LinkedHashMap<>();

    static {
        String[] symbols = {
                "OK=0", "WARNING=1", "ERROR=2", "UNKNOWN=3",
                "STANDBY=1", "TAKEOFF=2", "WAYPOINTS=3", "HOLD=4", "RACETRACK=5", "GOTO=6", "HOME=7",
                "LANDING=8",
                "WAIT_BINDING=5", "CHECKLIST_IN_PROGRESS=6", "READY_TO_TAKEOFF=7", "MAGNETO_CALIBRATION=9",
                "HARDWARE_ERROR=10",
                "WAIT_MOTOR_ON=1", "WAIT_FOR_POWER_UP=2", "ACCELERATION=3", "INITIAL_CLIMB=4",
                "NOT_BOUND=0", "BOUND=1", "IN_PROGRESS=2", "REJECTED=3",
                "NOT_CONFIGURED=3", "READY=4", "CONNECTED=6"};
        for (String s : symbols) {
            String[] kv = s.split("=");
            SYMBOLS.put(kv[0], Double.valueOf(kv[1]));
        }

        // Autopilot status, GxMessage.GxBody with a status block (content=1)
        LAYOUTS.put("GX11", "w{version@0:6=1,mode@6:7,phase@13:5,content@18:1=1,direction@19:2=2,wp@21:10} "
                + "u32:rtc*1e5 u32:gpsTime c7:lon c7:lat "
                + "w{alt@0:18s*10,heightAboveInit@18:14s*2} "
                + "w{phi@0:9s,theta@9:8s,psi@17:9s,sats@26:6} "
                + "w{accuracy@0:8*5,targetHeight@9:15s*4,targetAirSpeed@24:8*4} "
                + "w{airSpeed@0:8*4,windSpeed@8:7*4,windDirection@15:9s,trackSpeed@24:8*4} "
                + "w{trackDirection@0:9} "
                + "w{battery@0:7,remainingMinutes@7:9,timeToEnd@16:8,timeToLanding@24:8} "
                + "w{electronicStack@0:2,secure@2:2,wingLeft@4:2,wingRight@6:2,gnss@8:2,calMag@10:2,"
                + "gyroBias@12:2,gyroTemp@14:2,batteryCharge@16:2} "
                + "w{landingStrip@0:2,globalConf@2:2,outOfGeofences@4:2,farFromTakeoff@6:2,gndSensor@8:2,"
                + "pitot@10:2,componentWingRight@12:2,componentWingLeft@14:2,componentSpare@16:2,"
                + "noGnssFixAtTakeoff@24:2,outOfTakeoffArea@26:2,outOfGeofencesAtTakeoff@28:2} "
                + "w{batteryCurrent@0:9*10,batteryVoltage@9:8*10}");
        // Station SAF exchange (MaMessage): version reply, ack, error
        LAYOUTS.put("MA1", "u64:client u32:version");
        LAYOUTS.put("MA200", "u64:client");
        LAYOUTS.put("MA400", "u64:client u8:code u32:raw");
        // Binding status (BindingMessage.BindingStatus); flags bit 7 = authorized, then up to four
        // three-letter entries; detail = progress (in progress) or reject reason (rejected)
        LAYOUTS.put("MB1", "u64:client i32:request s12:clientName s12:systemName u8:systemState u8:flags "
                + "u8:entryCount s12:entries u8:clientState u8:detail u8:remaining");
        // Station information, version 2 (GsMessage.StationInfo): the first of the four modem slots
        // is the C2 data link (link type 3; state 4 ready, 5 rejected, 3 not configured, 6 connected)
        LAYOUTS.put("GS3", "u8:version=2 u8:state f32:time u8:c2Type=11 u8:c2Link=3 u8:c2State=6 u8:c2Errors "
                + "u8:c2Battery u8:c2Rssi u8:c2Temperature z21 s16:serial");
        // Station status, version 2 (GsMessage.StationStatus): its GNSS (gnssFlags: bit 4 warning,
        // bit 5 alert, bits 13-14 temperature level) and its main and backup batteries (status 4
        // connected, 5 charging, 3 low, 6 critical; temperature 127 = unknown)
        LAYOUTS.put("GS5", "u8:version=2 u8:linkType u8:tracking i8:pitch i8:roll u16:timeBase u16:gnssFlags "
                + "f32:altitude c7:lon c7:lat i16:hdop*100 u8:sats z1 i16:speedNorth*10 i16:speedEast*10 "
                + "u8:batteryStatus=4 u8:batteryVolts*10 u8:batteryPercent=255 u8:batteryTemperature=127 "
                + "u16:batteryMinutes u16:batteryCycles "
                + "u8:backupStatus=1 u8:backupVolts*10 u8:backupPercent=255 u8:backupTemperature=127 "
                + "u16:backupMinutes u16:backupCycles u8:alarm u8:power");
        // Station text reply "<version> ... <ssid>" (LocationTracker)
        LAYOUTS.put("GS200", "s60:text");
        // Autopilot versions (IdMessage.IdVersionPayload): 36-byte id text, 12-byte release
        LAYOUTS.put("ID0", "u32:v0 u32:v1 u32:v2 s36:id s12:release");
        // Autopilot time and home (IdMessage.IdTimePayload); g0-g2 are the three floats the app keeps
        // as the drone's gravity vector (the magnetometer calibration reads its tilt from them)
        LAYOUTS.put("ID1", "u32:epoch c7:lat c7:lon f32:distance f32:geoid f32:g0 f32:g1 f32:g2=9.81");
        // Payload computer version line and statistics (CtMessage)
        LAYOUTS.put("CT3", "s60:text");
        LAYOUTS.put("CT11", "u32:boots f32:powerHours u32:flights f32:flightHours");
        // Payload computer status report, version 4 (CuMessage.StatusReport): free and total GB
        LAYOUTS.put("CU0", "u8:version=4 u8:batteryRating u8:rating u8:batteryLevel f32:freeGb f32:totalGb "
                + "z28 s16:message");
        // Magnetometer calibration reading (CaMessage.Coordinates): status bit 8 = done, bits 9-11 = error level
        LAYOUTS.put("CA3", "f32:roll f32:pitch f32:yaw u16:status");
        // Target height / speed (FcMessage) are not needed by the checklist; EJ carries nothing
        LAYOUTS.put("EJ1", "");
    }

    private Layouts() {
    }

    /** True when a layout is known for this type and number, e.g. "GX", 11. */
    static boolean has(String type, int number) {
        return LAYOUTS.containsKey(type + number);
    }

    /** The payload of TYPE-NUMBER from the given field values; unknown field names fail. */
    static byte[] encode(String type, int number, Map<String, String> values) {
        String layout = LAYOUTS.get(type + number);
        if (layout == null) {
            throw new IllegalArgumentException("no layout for " + type + number + ": give the fields inline");
        }
        return encodeLayout(layout, values);
    }

    /**
     * Encodes a layout given inline, e.g. "u8:version=2 f32:time" with values, or a list of bare
     * "kind:value" items (then every field takes its value from the item itself).
     */
    static byte[] encodeLayout(String layout, Map<String, String> values) {
        ByteBuffer out = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN);
        Map<String, String> unused = new HashMap<>(values);
        for (String field : layout.trim().split("\\s+")) {
            if (field.isEmpty()) {
                continue;
            }
            if (field.startsWith("w{")) {
                long word = 0;
                for (String bit : field.substring(2, field.length() - 1).split(",")) {
                    Spec spec = Spec.parse(bit.substring(0, bit.indexOf('@')), bit.substring(bit.indexOf('@') + 1));
                    String[] range = spec.kind.split(":");
                    int offset = Integer.parseInt(range[0]);
                    int bits = Integer.parseInt(range[1].replace("s", ""));
                    long raw = Math.round(spec.value(values, unused));
                    word |= (raw & ((1L << bits) - 1)) << offset;
                }
                out.putInt((int) word);
                continue;
            }
            String kind = field.substring(0, field.contains(":") ? field.indexOf(':') : field.length());
            if (kind.startsWith("z")) {
                out.position(out.position() + Integer.parseInt(kind.substring(1)));
                continue;
            }
            Spec spec = Spec.parse(field.substring(kind.length() + 1), kind);
            if (kind.startsWith("s")) {
                byte[] text = spec.text(values, unused).getBytes(StandardCharsets.US_ASCII);
                byte[] fixed = new byte[Integer.parseInt(kind.substring(1))];
                System.arraycopy(text, 0, fixed, 0, Math.min(text.length, fixed.length));
                out.put(fixed);
                continue;
            }
            double v = spec.value(values, unused);
            switch (kind) {
                case "u8":
                case "i8":
                    out.put((byte) Math.round(v));
                    break;
                case "u16":
                case "i16":
                    out.putShort((short) Math.round(v));
                    break;
                case "u32":
                case "i32":
                    out.putInt((int) Math.round(v));
                    break;
                case "u64":
                    out.putLong(spec.longValue(values, unused));
                    break;
                case "f32":
                    out.putFloat((float) v);
                    break;
                case "c7":
                    out.putInt((int) Math.round(v * 1e7));
                    break;
                default:
                    throw new IllegalArgumentException("unknown field kind " + kind);
            }
        }
        if (!unused.isEmpty()) {
            throw new IllegalArgumentException("unknown fields " + unused.keySet() + " for layout " + layout);
        }
        return out.array();
    }

    /** Parses a number, a hexadecimal 0x value or a symbol. */
    static double number(String text) {
        Double symbol = SYMBOLS.get(text.toUpperCase(Locale.ROOT));
        if (symbol != null) {
            return symbol;
        }
        if (text.startsWith("0x") || text.startsWith("0X")) {
            return Long.parseLong(text.substring(2), 16);
        }
        return Double.parseDouble(text);
    }

    /** One field: its name, kind (or bit range), factor and default. */
    private static final class Spec {
        String name;
        String kind;
        double factor = 1;
        String def;

        static Spec parse(String text, String kind) {
            Spec s = new Spec();
            s.kind = kind;
            if (kind.contains("*")) {
                // bit range with a factor: "0:18s*10"
                s.factor = Double.parseDouble(kind.substring(kind.indexOf('*') + 1).split("=")[0]);
                if (kind.contains("=")) {
                    s.def = kind.substring(kind.indexOf('=') + 1);
                }
                s.kind = kind.substring(0, kind.indexOf('*'));
            } else if (kind.contains("=")) {
                s.def = kind.substring(kind.indexOf('=') + 1);
                s.kind = kind.substring(0, kind.indexOf('='));
            }
            String name = text;
            if (name.contains("=")) {
                s.def = name.substring(name.indexOf('=') + 1);
                name = name.substring(0, name.indexOf('='));
            }
            if (name.contains("*")) {
                s.factor = Double.parseDouble(name.substring(name.indexOf('*') + 1));
                name = name.substring(0, name.indexOf('*'));
            }
            s.name = name;
            return s;
        }

        private String raw(Map<String, String> values, Map<String, String> unused) {
            unused.remove(name);
            return values.containsKey(name) ? values.get(name) : def;
        }

        double value(Map<String, String> values, Map<String, String> unused) {
            String v = raw(values, unused);
            return v == null ? 0 : number(v) * factor;
        }

        long longValue(Map<String, String> values, Map<String, String> unused) {
            String v = raw(values, unused);
            return v == null ? 0 : Long.parseLong(v);
        }

        String text(Map<String, String> values, Map<String, String> unused) {
            String v = raw(values, unused);
            return v == null ? "" : v;
        }
    }
}
