/*
 * Groups the integer codes for flight state into enums, each constant holding its numeric value
 * and, for most, a string resource for display. Each fromInt turns a number back into a constant
 * by scanning values() and falls back to a preset constant when nothing matches, so it never
 * returns null. Display text comes from toString(Context), which resolves the resource and so
 * needs a live Context; plain toString() still gives the constant name.
 */
package com.dalvetia.goldilocks.models;

import android.content.Context;

import com.delair.delairflightdeck.R;
import com.dalvetia.goldilocks.models.session.OptionalText;

public class FlightConstants {

	/**
	 * All four version fields hold the same text; they are static, so every user of the class
	 * shares them.
	 */
	public static final OptionalText bootloaderVersion = new OptionalText("V6.1.4.9");
	public static final OptionalText appVersion = new OptionalText("V6.1.4.9");
	public static final OptionalText sensorVersion = new OptionalText("V6.1.4.9");
	public static final OptionalText ctuVersion = new OptionalText("V6.1.4.9");

	public enum FlightMode {
		STANDBY(1, R.string.mode_standby),
		TAKEOFF(2, R.string.takeoff),
		WAYPOINTS(3, R.string.mode_mission),
		HOLD(4, R.string.mode_hold),
		RACETRACK(5, R.string.mode_racetrack),
		GOTO(6, R.string.mode_goto),
		HOME(7, R.string.mode_home),
		LANDING(8, R.string.landing),
		SPIRAL(9, R.string.mode_spiral),
		MOTOR_RECOVERY(10, R.string.mode_motor_recovery),
		EXCLUSION_ZONE_MARGIN(11, R.string.mode_exclusion_zone),
		FAILSAFE(12, R.string.mode_failsafe),
		RAPID_CLIMB(13, R.string.rapid_climb),
		/**
		 * DEV_SEQUENCES has its own code but shows the same label as UNKNOWN, so only its value or
		 * name tells them apart.
		 */
		DEV_SEQUENCES(14, R.string.unknown),
		/**
		 * UNKNOWN uses 0, so fromInt(0) and any unlisted code both give UNKNOWN.
		 */
		UNKNOWN(0, R.string.unknown);

		public final int value;
		private final int stringRes;

		FlightMode(int value, int stringRes) {
			this.value = value;
			this.stringRes = stringRes;
		}

		/**
		 * Linear scan over the constants: fromInt(5) stops at RACETRACK, while fromInt(99) finds
		 * nothing and keeps the preset UNKNOWN. Codes are unique, so the first match is the only
		 * one.
		 */
		public static FlightMode fromInt(int value) {
			FlightMode[] values = FlightMode.values();
			FlightMode selected = UNKNOWN;
			for (FlightMode item : values) {
				if (item.value == value) {
					selected = item;
					break;
				}
			}
			return selected;
		}

		/**
		 * An overload, not an override of Object.toString; it resolves the label through the given
		 * Context, which must not be null.
		 */
		public String toString(Context context) {
			return context.getString(stringRes);
		}
	}

	public enum RapidClimbState {
		/**
		 * Both rapid-climb states share one label and differ only in allowRapidClimb;
		 * RAPID_CLIMB_RELOADED is the only state that sets it to false.
		 */
		RAPID_CLIMB_FINAL(1, R.string.rapid_climb, true),
		RAPID_CLIMB_RELOADED(2, R.string.rapid_climb,false),
		UNKNOWN(0, R.string.unknown, true);

		public final int value;
		public final boolean allowRapidClimb;
		private final int stringRes;

		RapidClimbState(int value, int stringRes, boolean allowRapidClimb) {
			this.value = value;
			this.stringRes = stringRes;
			this.allowRapidClimb = allowRapidClimb;
		}

		/**
		 * Same scan as FlightMode.fromInt; unmatched codes, including 0, give UNKNOWN, whose
		 * allowRapidClimb is true.
		 */
		public static RapidClimbState fromInt(int value) {
			RapidClimbState[] values = RapidClimbState.values();
			RapidClimbState selected = UNKNOWN;
			for (RapidClimbState item : values) {
				if (item.value == value) {
					selected = item;
					break;
				}
			}
			return selected;
		}

		public String toString(Context context) {
			return context.getString(stringRes);
		}
	}

	public enum HomeMode {
		BACK_WAYPOINT(1, R.string.mode_home_back_waypoints),
		HOLD(2, R.string.mode_home),
		/**
		 * HOLD and UNKNOWN show the same label, so a code other than 1 or 2 displays like HOLD.
		 */
		UNKNOWN(0, R.string.mode_home);

		public final int value;

		private final int stringRes;

		HomeMode(int value, int stringRes) {
			this.value = value;
			this.stringRes = stringRes;
		}

		public static HomeMode fromInt(int value) {
			HomeMode[] values = HomeMode.values();
			HomeMode selected = UNKNOWN;
			for (HomeMode item : values) {
				if (item.value == value) {
					selected = item;
					break;
				}
			}
			return selected;
		}

		public String toString(Context context) {
			return context.getString(stringRes);
		}
	}

	/**
	 * No lookup or label method here, so a number must be compared against value directly.
	 */
	public enum MarginType {
		IN_FORBIDDEN_ZONE_MARGIN(1),
		IN_GEOFENCE_MARGIN(2),
		IN_CEILING_MARGIN(3),
		UNKNOWN(0);

		public final int value;

		MarginType(int value) {
			this.value = value;
		}
	}

	public enum ClimbPhase {

		WAIT_MOTOR_ON(1),
		WAIT_FOR_POWER_UP(2),
		ACCELERATION(3),
		INITIAL_CLIMB(4),
		UNKNOWN(0);

		public final int value;

		ClimbPhase(int value) {
			this.value = value;
		}
	}

	/**
	 * Carries codes only, with no string resource for display.
	 */
	public enum SystemStatus {
		WAIT_BOOT_CTU(1),
		MAINTENANCE_MODE(2),
		TEST_LEDS(3),
		WAIT_AEROSOL_CTU(4),
		WAIT_BINDING(5),
		CHECKLIST_IN_PROGRESS(6),
		READY_TO_TAKEOFF(7),
		COMPONENTS_CHECK(8),
		MAGNETO_CALIBRATION(9),
		HARDWARE_ERROR(10),
		UNKNOWN(0);

		public final int value;

		SystemStatus(int value) {
			this.value = value;
		}

		/**
		 * Unmatched codes, including 0, map to UNKNOWN.
		 */
		public static SystemStatus fromInt(int value) {
			SystemStatus[] values = SystemStatus.values();
			SystemStatus selected = UNKNOWN;
			for (SystemStatus item : values) {
				if (item.value == value) {
					selected = item;
					break;
				}
			}
			return selected;
		}
	}

	public enum LandingPhase {
		/**
		 * Phases 1 to 5 and UNKNOWN allow a rapid climb; DESCENT (6) through ON_GROUND (11) do
		 * not. Several phases share one label, so the text alone does not identify the phase.
		 */
		BACK_WAYPOINT(1, R.string.going_to_landing_point_via,true),
		CIRCLE_AND_ALTITUDE_LOSS(2, R.string.going_to_landing_point_via,true),
		WAITING_FOR_CONFIRM(3, R.string.ready_for_landing,true),
		CONFIRMED(4, R.string.landing_in_progress,true),
		FINAL(5, R.string.landing_in_progress,true),
		DESCENT(6, R.string.landing_in_progress,false),
		BIRD_LIKE_STALL(7, R.string.landing_in_progress,false),
		FLARE(8, R.string.landing_in_progress,false),
		EMERGENCY_TERMINATION(9, R.string.landing_in_progress, false),
		DESCENT_S_CURVE(10, R.string.landing_in_progress, false),
		ON_GROUND(11, R.string.landed,false),
		UNKNOWN(0, R.string.unknown,true);

		public final int value;
		public final boolean allowRapidClimb;
		private final int stringRes;

		LandingPhase(int value, int stringRes, boolean allowRapidClimb) {
			this.value = value;
			this.stringRes = stringRes;
			this.allowRapidClimb = allowRapidClimb;
		}

		/**
		 * fromInt(8) returns FLARE, whose allowRapidClimb is false; fromInt(12) returns UNKNOWN,
		 * which allows it.
		 */
		public static LandingPhase fromInt(int value) {
			LandingPhase[] values = LandingPhase.values();
			LandingPhase selected = UNKNOWN;
			for (LandingPhase item : values) {
				if (item.value == value) {
					selected = item;
					break;
				}
			}
			return selected;
		}

		public String toString(Context context) {
			return context.getString(stringRes);
		}
	}

	public enum RotationDirection {
		CW,
		CCW
	}

	public enum GotoAction {
		GOTO(0),
		CONFIRM(1),
		ABORT(2);

		public final int value;

		GotoAction(int value) {
			this.value = value;
		}

		/**
		 * There is no UNKNOWN here: an unmatched code falls back to GOTO, so fromInt(7) and
		 * fromInt(0) both return GOTO.
		 */
		public static GotoAction fromInt(int value) {
			GotoAction[] values = GotoAction.values();
			GotoAction selected = GOTO;
			for (GotoAction item : values) {
				if (item.value == value) {
					selected = item;
					break;
				}
			}
			return selected;
		}
	}
}
