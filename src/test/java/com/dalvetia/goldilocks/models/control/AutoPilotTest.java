/*
 * Checks how AutoPilot turns GX 11 status frames into flight state: airborne, hold, landing,
 * landing altitude and the restart flag. gx builds each status as a raw byte frame and runs it
 * through InterMsg's decoder, so the field layout and checksum are exercised on every call. The
 * decoded body is then handed to updateStatus. The frame's time field orders the updates: the
 * tests raise it from one status to the next, and one test lowers it to show the stale frame is
 * refused.
 */
package com.dalvetia.goldilocks.models.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dalvetia.goldilocks.TestApplication;
import com.dalvetia.goldilocks.models.FlightConstants.ClimbPhase;
import com.dalvetia.goldilocks.models.FlightConstants.FlightMode;
import com.dalvetia.goldilocks.models.FlightConstants.LandingPhase;
import com.dalvetia.goldilocks.models.msg.AbstractMsg;
import com.dalvetia.goldilocks.models.msg.GxMessage;
import com.dalvetia.goldilocks.models.msg.InterMsg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * AutoPilot state decoded from GX 11 status frames, fed through the link decoder as the session
 * does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AutoPilotTest {

    private AutoPilot autoPilot;

    @Before
    public void setUp() throws Exception {
        TestApplication.readyForLogging();
        // A fresh AutoPilot per test, so airborne state or the restart flag never carries over
        // between tests.
        autoPilot = new AutoPilot(null);
    }

    @Test
    public void touchdownEndsTheFlightOnceAndKeepsTheLandingAltitude() throws Exception {
        // Airborne at time 10 with altitude 350; the landing altitude keeps its -9999 initial
        // value until touchdown, so 350 is not taken as a landing altitude.
        assertTrue(autoPilot.updateStatus(gx(FlightMode.TAKEOFF, ClimbPhase.INITIAL_CLIMB.value, 10f, 350f)));
        assertTrue(autoPilot.isAirborne());
        assertEquals(-9999f, autoPilot.getLandingAltitude(), 0f);

        // A later time, 20, with the on-ground landing phase is the touchdown; 123.4 is compared
        // within 0.05 because it travels as 1234 tenths.
        assertTrue(autoPilot.updateStatus(gx(FlightMode.LANDING, LandingPhase.ON_GROUND.value, 20f, 123.4f)));

        assertFalse(autoPilot.isAirborne());
        assertEquals(123.4f, autoPilot.getLandingAltitude(), 0.05f);
        // The landing event is reported to the monitor once only.
        assertTrue(autoPilot.consumeRestart());
        assertFalse(autoPilot.consumeRestart());
    }

    @Test
    public void modeAndPhaseDecideAirborneHoldAndLanding() throws Exception {
        // Times rise from 1 to 4 across this test, so no frame is refused as stale.
        autoPilot.updateStatus(gx(FlightMode.STANDBY, 0, 1f, 0f));
        assertFalse(autoPilot.isAirborne());

        // Waiting for the motor still counts as on the ground, and the takeoff can be aborted.
        autoPilot.updateStatus(gx(FlightMode.TAKEOFF, ClimbPhase.WAIT_MOTOR_ON.value, 2f, 0f));
        assertFalse(autoPilot.isAirborne());
        assertTrue(autoPilot.isHoldActive());

        // Waiting for landing confirmation still counts as airborne but not as landing; only the
        // flare phase below sets landing and clears the hold.
        autoPilot.updateStatus(gx(FlightMode.LANDING, LandingPhase.WAITING_FOR_CONFIRM.value, 3f, 0f));
        assertTrue(autoPilot.isAirborne());
        assertFalse(autoPilot.isLanding());

        autoPilot.updateStatus(gx(FlightMode.LANDING, LandingPhase.FLARE.value, 4f, 0f));
        assertTrue(autoPilot.isLanding());
        assertFalse(autoPilot.isHoldActive());
    }

    @Test
    public void anOlderStatusIsRejectedWhileAirborne() throws Exception {
        autoPilot.updateStatus(gx(FlightMode.HOLD, 0, 50f, 0f));

        // Time 40 is below the accepted 50, so updateStatus returns false and the mode stays HOLD.
        assertFalse(autoPilot.updateStatus(gx(FlightMode.HOME, 1, 40f, 0f)));
        assertEquals(FlightMode.HOLD, autoPilot.getMode());
    }

    /**
     * Builds a GX 11 frame (version 1, alarm content) and decodes it with the link decoder.
     */
    private static GxMessage.GxBody gx(FlightMode mode, int phase, float rtc, float altWgs84)
            throws Exception {
        // The body is 64 little-endian bytes: the 'GX' tag, 11 as a short, then 32-bit words; the
        // buffer starts zeroed, so unwritten words stay 0.
        ByteBuffer body = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        body.put((byte) 'G').put((byte) 'X').putShort((short) 11);
        // Packs version 1 in the low bits, the mode value from bit 6 and the phase from bit 13.
        body.putInt(1 | (mode.value << 6) | (phase << 13));
        // Time is sent in units of 1e-5, so 10f becomes 1,000,000.
        body.putInt(Math.round(rtc / 1e-5f));
        body.putInt(1700000000);
        body.putInt(0).putInt(0);
        // Altitude is sent in tenths, masked to 18 bits: 123.4 becomes 1234, and a negative value
        // would keep the low 18 bits of its two's complement.
        body.putInt(Math.round(altWgs84 / 0.1f) & 0x3FFFF);
        // The remaining words (attitude, speeds, alarms, battery) stay zero.
        byte[] frame = new byte[2 + 64 + 1];
        // The frame is two header bytes, the 64-byte body, then one checksum byte: 67 bytes in
        // all.
        frame[0] = 0x2a;
        frame[1] = 0x23;
        System.arraycopy(body.array(), 0, frame, 2, 64);
        // The checksum is the XOR of all 66 bytes before it, header included.
        byte xor = 0;
        for (int i = 0; i < 66; i++) {
            xor ^= frame[i];
        }
        frame[66] = xor;

        // Exactly one decoded message is required before the cast to the GX body.
        List<AbstractMsg> msgs = InterMsg.getDecoder().parse(frame, 0, frame.length);
        assertEquals(1, msgs.size());
        return (GxMessage.GxBody) ((GxMessage) msgs.get(0)).payload;
    }
}
