/*
 * Keeps one binary log file per session and appends text and raw message entries to it. Text calls
 * go through formatAndLog, raw byte messages go straight to writeEntry, and both meet there under
 * one lock. prepareFile runs before each write: on the first call it loads the saved mode, flight
 * name and start time from SharedPreferences. It then picks the directory and name from general or
 * flight mode, moves the file when that location changes, and starts a new file after
 * setGeneralLogging has cleared it. writeEntry then writes or reads the header, whose timestamp
 * every LogEntry measures its delay from.
 */
package com.dalvetia.goldilocks.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.helpers.FlightSession;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.models.binding.BindingManager;
import com.dalvetia.goldilocks.models.flight.Flight;
import com.dalvetia.goldilocks.models.maintenance.StationRepository;
import com.dalvetia.goldilocks.models.session.SessionManager;
import com.dalvetia.goldilocks.receivers.ConnectionChangeReceiver;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A single instance holds the current file, header and naming state, so every caller appends to
 * the same file.
 */
public class LogManager {

	/*---------------------------------------------------------
	 * Enums and classes
	 *---------------------------------------------------------*/

	// DO NOT CHANGE THE DECLARED VALUES as they are used in the logfiles
	public enum LogCategory {
		NONE(""),
		UI("[UI]"),
		DIALOG("[Dialog]"),
		ALARM("[Alarm]"),
		SERVER("[Server]"),
		ERROR("[Error]"),
		SOUND("[Sound]"),
		TOAST("[Toast]"),
		CONNECTIONSTATUS("[ConnectionStatus]"),
		APPLICATION("[Application]"),
		UAV("[UAV]"),
		PICTURE("[Picture]"),
		HEIGHT("[Height]"),
		BATTERY("[Battery]"),
		FLIGHTSUMMARY("[FlightSummary]"),
		UPDATE("[Update]"),
		LOGRETRIEVAL("[LogRetrieval]");

		private final String text;
		LogCategory(String text) {
			this.text = text;
		}

		@NonNull
		@Override
		public String toString() {
			// This text is concatenated into the message prefix by formatAndLog, so changing it
			// changes what existing log readers expect.
			return this.text;
		}
	}

	// Message type byte written in each log entry
	public enum MessageType {
		UNKNOWN((byte)0x00),
		INTERMSG((byte)0x01),
		VIDEO((byte)0x02),
		METADATA_VIDEO((byte)0x03),
		PICTURE((byte)0x04),
		APPLICATION((byte)0x10),
		MD((byte)0x20);

		/**
		 * Written by LogEntry as the one byte after the 4 timestamp bytes.
		 */
		private final byte value;

		MessageType(byte value) {this.value = value;}
		public byte value() { return this.value; }
	}

	// Direction byte written in each log entry
	public enum Direction {
		TO_DRONE("U"),
		FROM_DRONE("D"),
		UNKNOWN("-");

		private final String value;
		Direction(final String value) {
			this.value = value;
		}

		/**
		 * Returns the first byte of the letter, which LogEntry writes as the first byte of an
		 * entry.
		 */
		public byte value() {
			byte retVal = value.getBytes()[0];
			try {
				// UTF-8 is a charset every Java platform must support, so this normally overrides
				// the default-charset byte from the line above.
				retVal = value.getBytes("UTF-8")[0];  // This is where we assume it's only 1 Byte
			}
			catch (final UnsupportedEncodingException ex) {
				// Ignore, we already have the Byte we need
			}
			return retVal;
		}
	}

	/**
	 * Created lazily by the synchronized getInstance, so concurrent first calls still get one
	 * object.
	 */
	private static LogManager instance = null;

	/*---------------------------------------------------------
	 * Member Variables
	 *---------------------------------------------------------*/
	private boolean generalLogging = true;
	/**
	 * Used only in flight mode, as the suffix of the directory name, and persisted so it survives
	 * restarts.
	 */
	private String flightName;

	/**
	 * Source of the general-mode file and directory names, and the fallback date in flight mode
	 * when no session is active.
	 */
	private Date logDate;

	/**
	 * Null until prepareFile picks a file; setGeneralLogging sets it back to null to force a new
	 * file.
	 */
	private File logFile;
	/**
	 * Guards the file, header and mode fields between setGeneralLogging and writeEntry.
	 */
	private final Object lock = new Object();
	/**
	 * Null means the next writeEntry must either write a fresh header or load the one already in
	 * the file.
	 */
	private LogHeader header;
	/**
	 * Cleared by the first prepareFile, and never set again.
	 */
	private boolean needsInit = true;

	/**
	 * Takeoff epoch and drone id name flight-mode files; both are reloaded in the constructor so
	 * naming survives a restart.
	 */
	private long takeoffTime = 0;
	private String droneId = "";

	/*---------------------------------------------------------
	 * Constructors
	 *---------------------------------------------------------*/
	private LogManager() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext());
		takeoffTime = prefs.getLong("pref_log_takeoff_date", 0);
		droneId = prefs.getString("pref_log_drone_id", "");
	}

	/*---------------------------------------------------------
	 * Singleton
	 *---------------------------------------------------------*/

	public static synchronized LogManager getInstance() {
		if (instance == null)
		{
			instance = new LogManager();
		}
		return instance;
	}

	/*---------------------------------------------------------
	 * Methods
	 *---------------------------------------------------------*/
	public void setGeneralLogging(final boolean value, final Flight flight) {
		synchronized (lock) {
			// Switching to the mode already in use does nothing, so the current file is kept.
			if (value!=generalLogging) {
				logDate = null;
				logFile = null;
				// With logFile null, the next prepareFile takes its new-file branch and writes
				// fresh startup lines.
				header = null;
				generalLogging = value;

				// The flight name is only captured when switching into flight mode; switching back
				// keeps the previous name.
				if (null != flight && !value) {
					flightName = flight.getName();
				}

				// Persisted so that the first prepareFile after a restart restores the same mode
				// and flight name.
				PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext()).edit()
						.putBoolean("pref_log_general", generalLogging)
						.putString("pref_log_flight_name", flightName)
						.apply();

				if (generalLogging && null != flight) {
					// Retrieve the station logs of the flight
					new StationRepository(GoldilocksApplication.getAppContext()).retrieveCurrentLogs(flight.getId());
				}
			}
		}
	}

	/**
	 * Writes the full stack trace into the log, appended directly after logMsg with no separator.
	 */
	public void logException(final String className, final Exception exception, final String logMsg) {
		exception.printStackTrace();
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		exception.printStackTrace(pw);
		final String stackTrace = sw.toString();
		//notify our logs
		LogManager.getInstance().log(className, LogCategory.ERROR,logMsg+ stackTrace);
		//notify FirebaseCrashlytics
		if (UsageTracker.isTrackingAllowed()) {
			// Crashlytics only receives the exception when UsageTracker allows tracking.
			FirebaseCrashlytics.getInstance().recordException(exception);
		}
	}

    /**
     * Raw bytes skip formatting and keep the given type and direction.
     */
    public void logMessage(final MessageType msgType, final Direction direction, @NonNull final byte[] message) {
		writeEntry(msgType, direction, message);
    }

	public void log(final String className, final LogCategory category, final String message) {
		logCategories(className, EnumSet.of(category), message);
	}

	/**
	 * Same as logCategories: one entry whose prefix lists every category of the set.
	 */
	public void log(final String className, final EnumSet<LogCategory> categories, final String message) {
		logCategories(className, categories, message);
	}

	public void logCategories(final String className,
							  final EnumSet<LogCategory> categories, final String message) {
		formatAndLog(className, categories, message);
	}



	// Takes in context, class/tag, and network information and parses for logging
	public void logNetworkStatus(final Context context, final String tag, final NetworkInfo networkInfo) {
		// A null NetworkInfo means no active network and is logged as such.
		if (networkInfo!= null) {
			StringBuilder logEntry = new StringBuilder();
			logEntry.append("Status ")
					.append(networkInfo.getTypeName()).append(" [")
					.append(networkInfo.getSubtypeName()).append("] ")
					.append(networkInfo.getState().name());

			if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
				// Mobile links add operator code and name plus roaming state; Wi-Fi links add the
				// SSID; other types only log type, subtype and state.
				if (networkInfo.getTypeName().equals("MOBILE")) {
					TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					if (telephonyManager != null) {
						logEntry.append(" to ").append(telephonyManager.getNetworkOperator())
								.append(" (").append(telephonyManager.getNetworkOperatorName()).append(")");
					}
					logEntry.append(" - ");
					logEntry.append(networkInfo.isRoaming() ? "roaming" : "not roaming");
				} else if (networkInfo.getTypeName().equals("WIFI")) {
					WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					if (wifiManager != null) {
						logEntry.append(" to ").append(wifiManager.getConnectionInfo().getSSID());
					}
				}
			}
			log(tag, LogCategory.CONNECTIONSTATUS, logEntry.toString());
		}
		else {
			log(tag,LogCategory.CONNECTIONSTATUS,"There is no network connection");
		}
	}

	public boolean isCurrentDirectory(final File directory) {
		// Needs logFile to be set, i.e. at least one write must have happened; the paths are
		// compared ignoring case.
		return logFile.getParent().toLowerCase(Locale.getDefault()).equals(
				directory.toString().toLowerCase(Locale.getDefault()));
	}

	/*---------------------------------------------------------
	 * Internal methods
	 *---------------------------------------------------------*/

	private void formatAndLog(final String className,
							  final EnumSet<LogCategory> categories, final String message) {

		final StringBuilder builder = new StringBuilder();
		// EnumSet iterates in declaration order, so {ERROR, UI} gives the prefix "[UI][Error]",
		// with no separator between tags.
		for (final LogCategory category : categories) {
			builder.append(category.toString());
		}

		final String logMsg = className + ": " + builder.toString() + " " + message;

		if (GeoUtils.isDebug()) {
			Log.d("[Log]", logMsg);
		}

        // Text messages are always written as application entries
		writeEntry(MessageType.APPLICATION, Direction.UNKNOWN, logMsg.getBytes());
	}


	private void writeEntry(final MessageType msgType, final Direction direction,
							@NonNull final byte[] message) {
		// prepareFile must run first and inside the lock, since it can replace logFile and clear
		// header before they are used below.
		synchronized (lock) {
			prepareFile();
			FileOutputStream dataFile;
			try {
				// Opened in append mode so earlier entries and the header are kept.
				dataFile = new FileOutputStream(logFile, true);
				try {
					// A new or empty file gets a header first, so that every entry follows a
					// header.
					if (header == null && logFile.length() == 0) {
						// Prepare new header when file is empty (new)
						header = new LogHeader(1);
						dataFile.write(header.toBytes());
					}
					else if (header == null && logFile.length() > 0){
						// The file is already present: read its header
						header = new LogHeader(logFile, 1);
					}

					// Write log entry
					LogEntry entry = new LogEntry(msgType, direction, header.getTimestamp(), message);
					dataFile.write(entry.getData());
				} finally {
					dataFile.close();
				}
			} catch (final IOException | ParseException ex) {
				// A failed write is only printed, and the entry is not retried.
				ex.printStackTrace();
			}
		}
	}

	private void prepareFile() {
		if (needsInit) {
			// Cleared before logStartup, because logStartup logs through writeEntry and re-enters
			// prepareFile on the same thread; the lock is reentrant, so without this the startup
			// would repeat endlessly.
			needsInit = false;

			final SharedPreferences sp =
					PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext());
			generalLogging = sp.getBoolean("pref_log_general", true);
			flightName = sp.getString("pref_log_flight_name", "");
			long timestamp = sp.getLong("pref_log_timestamp", System.currentTimeMillis());
			// Storing the start time back means a restart rebuilds the same logDate and so reopens
			// the same general file.
			sp.edit().putLong("pref_log_timestamp", timestamp).apply();
			logDate = new Date(timestamp);

			// Only general mode picks its file here; flight mode gets its file in the logFile ==
			// null branch below.
			if (generalLogging) {
				logFile = new File(getLogDirectory(), buildFileName());
				logStartup();
			}
		}

		if (isLoggingActive()) {
			if (null != SessionManager.getInstance()
					&& null != SessionManager.getInstance().getSensorState()) {

				long takeOffEpoch = SessionManager.getInstance().getSensorState().getFlightDate().getTime();
				String newDroneId = SessionManager.getInstance().getProductId();

				// An update needs a non-zero takeoff time that differs from the stored one, or a
				// non-empty drone id that differs; e.g. a stored 0 with a new epoch of 1000
				// updates both fields.
				if ((0 != takeOffEpoch && takeoffTime != takeOffEpoch)
						|| (newDroneId.length() > 0 && !droneId.equals(newDroneId))) {
					droneId = newDroneId;
					takeoffTime = takeOffEpoch;
					PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext()).edit()
							.putLong("pref_log_takeoff_date", takeoffTime)
							.putString("pref_log_drone_id", droneId)
							.apply();
				}
			}
		} else if (0 != takeoffTime) {
			// The drone session has ended: clear the drone id and takeoff time used for file naming
			takeoffTime = 0;
			droneId = "";
			PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext()).edit()
					.putLong("pref_log_takeoff_date", takeoffTime)
					.putString("pref_log_drone_id", droneId)
					.apply();
		}

		// Move the log file if it is not in the expected directory
		if (null != logFile && !logFile.getParent().equals(getLogDirectory().getAbsolutePath())) {
			File newLogFile = new File(getLogDirectory(), buildFileName());

			if (!newLogFile.exists()) {
				// The old file is moved only when the target name is free.
				logFile.renameTo(newLogFile);
				// Removes the date directories left empty by the move, up to the log root.
				deleteEmptyParents(logFile);
			} else {
				// File already exists, so force create a new header
				header = null;
			}

			logFile = newLogFile;
		} else if (logFile == null) {
			// No log file yet, so create a new one
			long timestamp = System.currentTimeMillis();
			logDate = new Date(timestamp);
			logFile = new File(getLogDirectory(), buildFileName());
			// Only in general mode without an active session, an existing name pushes the time one
			// minute forward until the name is unused, so an older file is not appended to.
			while (generalLogging && !isLoggingActive() && logFile.exists()) {
				timestamp = timestamp + 60 * 1000L; // Add another minute
				logDate = new Date(timestamp); // Update date
				logFile = new File(getLogDirectory(), buildFileName()); // Update filename
			}
			// Saves the chosen time so that after a restart the first prepareFile names the same
			// file.
			PreferenceManager.getDefaultSharedPreferences(GoldilocksApplication.getAppContext()).edit()
					.putLong("pref_log_timestamp", timestamp).apply();
			logStartup();
		}
	}

	private void logStartup() {
		// The startup line uses UTC in a fixed format, like the file and directory names.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		log("LogManager", LogCategory.APPLICATION,
				"Startup loggings: UTC time "
				+ sdf.format(System.currentTimeMillis())
				+ " - version 6.1.4.128");

		final Context context = GoldilocksApplication.getAppContext();
		final ConnectivityManager connectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// Gives the current network to ConnectionChangeReceiver before logging it.
			ConnectionChangeReceiver.setNetworkType(networkInfo);
			logNetworkStatus(context, "LogManager", networkInfo);
		}
	}

	/**
	 * General mode gives "general_<UTC minute>_DFD.log"; flight mode uses the takeoff time and
	 * drone id while a session is active, and otherwise logDate with an empty drone id.
	 */
	private String buildFileName() {
		// Generate a filename based on log date
		Date date = logDate;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH.mm", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String filename;
		// This local shadows the field, so the drone id stays empty unless the active-session
		// branch sets it.
		String droneId = "";

		if (!generalLogging) {
			if (isLoggingActive()) {
				date = new Date(takeoffTime);
				droneId = this.droneId;
			}
			filename = String.format("%s_%s_DFD.log", droneId, sdf.format(date));
		}
		else {
			filename = String.format("general_%s_DFD.log", sdf.format(date));
		}
		return filename;
	}

	private boolean isLoggingActive() {
		return FlightSession.isSessionValid(GoldilocksApplication.getAppContext(), false)
				&& null != BindingManager.getInstance().getSaf();
	}

	/**
	 * Creates the log directory matching the current log date
	 */
	private File getLogDirectory() {
		// Generate the log directory in the log files directory
		final File dir = new File(FileHelper.getLogFilesDirectory(), getSubdirectoryName());
		// Called on every lookup, so the directory exists before a file is created or renamed into
		// it.
		dir.mkdirs();
		return dir;
	}

	private String getSubdirectoryName() {
		// Generate a directory path based on the date
		Date date = logDate;
		String droneId = "";
		if (!generalLogging && isLoggingActive()) {
			date = new Date(takeoffTime);
			droneId = this.droneId;
		}

		// Falls back to the current time when no date is known yet.
		if (null == date) {
			date = new Date();
		}

		String fullDirectoryName = formatDirectoryPath(date) + formatFileDate(date);
		File dir = new File(FileHelper.getLogFilesDirectory(), fullDirectoryName);

		String directoryPath = formatDirectoryPath(date);
		String directoryName;
		if (!generalLogging) {
			directoryName = String.format("%s_%s%s",
										  droneId,
										  formatFileDate(date),
										  flightName != null ? "_" + flightName : ""
			);
		} else {
			directoryName = formatFileDate(date);
		}
		final String prefix = directoryName;
		// File.listFiles returns null when dir is not a directory, which the check below handles.
		File[] contents = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(prefix) && !name.equals(prefix);
			}
		});

		// If an entry starts with directoryName and is longer than it, that entry's name is used
		// under the date path; otherwise directoryName itself is used.
		return null != contents && contents.length > 0 ? directoryPath + contents[0].getName() : directoryPath + directoryName;
	}

	private String formatDirectoryPath(final Date date) {
		// Builds year/month/day folders, where the month folder is the two-digit month, an
		// underscore and the English month name; the whole path is lowercased.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM_MMMM/dd/", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date).toLowerCase(Locale.US);
	}

	private String formatFileDate(final Date date) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH.mm", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}

	/**
	 * Walks up from the file's directory, deleting each empty one, and stops at the first
	 * non-empty directory or at the log root.
	 */
	void deleteEmptyParents(final File file) {
		File dir = file.getParentFile();

		// Determine if the proper directories should be deleted
		boolean containsContent = true;
		String [] dirContent = dir.list();
		// A path that is not a directory, or cannot be listed, counts as having content, so
		// nothing is deleted.
		if (dir.isDirectory() && null != dirContent) {
			if (dirContent.length <= 0) {
				containsContent = false;
			}
		}

		// Only start checking parent directories if dir is empty
		while (!containsContent &&
			   !dir.equals(FileHelper.getLogFilesDirectory())) {
			// Remove the current log directory
			dir.delete();
			// File.equals compares paths, so the loop stops at the root only when this parent path
			// matches the one returned by FileHelper.
			dir = dir.getParentFile();

			containsContent = true;
			dirContent = dir.list();
			if (dir.isDirectory() && null != dirContent) {
				if (dirContent.length <= 0) {
					containsContent = false;
				}
			}
		}
	}
}
