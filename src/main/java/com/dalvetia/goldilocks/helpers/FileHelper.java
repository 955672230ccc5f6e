/*
 * Resolves and creates the app's storage folders under the app-specific external files directory,
 * lists and walks files, builds dated log paths, copies files and checks MD5 checksums. The base
 * directory and the last Context are cached in static fields: the first getBaseDirectory(Context)
 * call creates the directory, and every no-argument getter (maps, DEMs, log files, SAF files)
 * reuses the stored Context, so one Context call must come first. Each sub-directory getter
 * creates its folder if missing on every call. Copy and hash failures are caught: copyFile logs
 * them and computeMd5 returns an empty string.
 */
package com.dalvetia.goldilocks.helpers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.dalvetia.goldilocks.GoldilocksApplication;
import com.dalvetia.goldilocks.logging.LogManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FileHelper {

    /**
     * Last Context handed to getBaseDirectory(Context); the no-argument overload and all
     * sub-directory getters rely on it, and it stays null until that first call.
     */
    private static Context context;
    /**
     * Created once and reused for the process; later Context calls only replace the stored
     * Context, not this path.
     */
    private static File baseDirectory;

    public static File getBaseDirectory(Context appContext) {
        context = appContext;
        if (baseDirectory == null)
            initBaseDirectory(appContext);

        return baseDirectory;
    }

    public static File getBaseDirectory() {
        // Precondition: getBaseDirectory(Context) has run at least once, since the stored Context
        // is passed on as is.
        return getBaseDirectory(context);
    }

    public static File getMapsDirectory() {
        File mapsDirectory = new File(getBaseDirectory(), "Maps");
        // mkdirs also creates missing parents; its result is not checked, so the returned File may
        // not exist if creation fails.
        if (!mapsDirectory.exists()) mapsDirectory.mkdirs();
        return mapsDirectory;
    }

    public static File getDemsDirectory() {
        File demsDirectory = new File(getBaseDirectory(), "DEMs");
        if (!demsDirectory.exists()) demsDirectory.mkdirs();
        return demsDirectory;
    }

    public static File getLogFilesDirectory() {
        File logfilesDirectory = new File(getBaseDirectory(), "LOGFILES");
        if (!logfilesDirectory.exists()) logfilesDirectory.mkdirs();
        return logfilesDirectory;
    }

    public static File getSafFilesDirectory() {
        File safFilesDirectory = new File(getBaseDirectory(), "Saf Files");
        if (!safFilesDirectory.exists()) safFilesDirectory.mkdirs();
        return safFilesDirectory;
    }

    public static File getPublicDownloadsDirectory() {
        final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsoluteFile();

        if (!dir.exists()) dir.mkdirs();

        return dir;
    }

    public static File getExternalDownloadsDirectory() {
        final File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsoluteFile();

        if (!dir.exists()) dir.mkdirs();

        return dir;
    }

    public static File[] listMatchingFiles(File parent, String filter, boolean sort) {
        // A null filter yields an empty array rather than matching everything.
        if (filter == null) return new File[0];

        return listMatchingFiles(parent, new String[]{filter}, sort);
    }

    public static File[] listMatchingFiles(File parent, String filter) {
        if (filter == null) return new File[0];

        return listMatchingFiles(parent, new String[]{filter});
    }

    public static File[] listMatchingFiles(File parent, String[] filters, boolean sort) {
        // A missing parent, null or empty filters, or a failed listing (listFiles gives null on
        // I/O error or a non-directory) all return an empty array, so callers can loop without
        // null checks.
        if (parent == null || !parent.exists()) return new File[0];
        if (filters == null || filters.length == 0) return new File[0];

        File[] ret = parent.listFiles(new SuffixFilter(filters));
        if (ret == null) return new File[0];
        // Arrays.sort uses File's natural order, which compares abstract pathnames
        // lexicographically, case-sensitively on Android.
        if (sort) Arrays.sort(ret);
        return ret;
    }

    public static File[] listMatchingFiles(File parent, String[] filters) {
        return listMatchingFiles(parent, filters, false);
    }

    public static void scanFile(File aFile) {
        // No MIME types and no callback are passed, so the scanner infers the type from the file
        // extension and this call does not wait for the scan.
        MediaScannerConnection.scanFile(
                GoldilocksApplication.getAppContext(),
                new String[] { aFile.toString() },
                null,
                null);
    }

    private static void initBaseDirectory(Context context) {
        // getExternalFilesDir(null) is the app-specific external root; an empty child name leaves
        // that path unchanged.
        baseDirectory = new File(context.getExternalFilesDir(null), "");
        if (!baseDirectory.exists()) baseDirectory.mkdirs();
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KiB chunks until read returns -1; neither stream is closed here, the caller
        // owns both.
        byte[] buffer = new byte[1024];
        int len;

        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    public static List<File> listAllFiles(File root) {
        List<File> result = new ArrayList<>();
        // Depth-first walk that collects only non-directory entries; folders themselves are never
        // added. Example: root/a.txt and root/sub/b.txt give a.txt and sub/b.txt in listFiles
        // order, which is not guaranteed to be sorted.
        collectFiles(root, result);
        return result;
    }

    private static void collectFiles(File dir, List<File> out) {
        File[] entries = dir.listFiles();
        // Unreadable or non-directory paths list as null and are skipped.
        if (entries == null) return;

        for (File entry : entries) {
            if (entry.isDirectory()) {
                collectFiles(entry, out);
            } else {
                out.add(entry);
            }
        }
    }

    // Removes the empty directories of the tree, bottom-up; files are left in place.
    public static void deleteRecursively(File file) {
        // A plain file passed at the top level is left alone and nothing happens.
        if (!file.isDirectory()) return;

        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteRecursively(f);
            }
            // Listed again after recursing because child folders may just have been removed; a
            // folder holding only empty sub-folders is therefore removed as well.
            files = file.listFiles();
            if (files != null && files.length == 0)
                file.delete();
        }
    }

    public static String buildLogFilePath(String flightOperator, long flightStart, String flightName) {
        String logFilePath = getLogFilesDirectory().getAbsolutePath();
        // The year, month and day folders are formatted in the device's default time zone, while
        // the name below uses UTC, so near midnight the two can name different days.
        logFilePath += new SimpleDateFormat("/yyyy/MM_MMMM/dd/", Locale.US).format(flightStart);
        // Quoted '%1$s' and '%2$s' pass through SimpleDateFormat as literal text and are then
        // filled by String.format with the operator and flight name, giving
        // <logs>/yyyy/MM_MMMM/dd/OP_yyyy-MM-dd_HH.mm_NAME/OP_yyyy-MM-dd_HH.mm_DFD.log, with MMMM
        // as the English month name.
        SimpleDateFormat sdf = new SimpleDateFormat("'%1$s'_yyyy-MM-dd_HH.mm_'%2$s'/'%1$s'_yyyy-MM-dd_HH.mm_'DFD.log'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        logFilePath += String.format(sdf.format(flightStart), flightOperator, flightName);
        return logFilePath;
    }

    /**
     * Same folders and UTC naming as buildLogFilePath, but it stops at the per-flight directory
     * without the log file name.
     */
    public static String buildLogDirectoryPath(String flightOperator, long flightStart, String flightName) {
        String logFilePath = getLogFilesDirectory().getAbsolutePath();
        logFilePath += new SimpleDateFormat("/yyyy/MM_MMMM/dd/", Locale.US).format(flightStart);
        SimpleDateFormat sdf = new SimpleDateFormat("'%1$s'_yyyy-MM-dd_HH.mm_'%2$s'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        logFilePath += String.format(sdf.format(flightStart), flightOperator, flightName);
        return logFilePath;
    }

    public static String buildStationLogPath(String flightOperator, long flightStart,
                                             String flightName) {
        String ret = buildLogDirectoryPath(flightOperator, flightStart, flightName);
        ret += "/stationlogs";

        return ret;
    }

    public static void copyFile(File source, File dest) {
        InputStream is = null;
        OutputStream os = null;
        // Any failure, including a missing source, is logged with its full stack trace and
        // swallowed; dest may be left partly written.
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);
            copyStream(is, os);
        } catch (Exception x) {
            StringWriter sw = new StringWriter();
            x.printStackTrace(new PrintWriter(sw));
            String stackTrace = sw.toString();
            LogManager.getInstance().logException(FileHelper.class.getSimpleName(), x, "Cannot copy file: " + source.getName() + " to " + dest.getName() + " with exception " + stackTrace);
        } finally {
            // Each stream is closed on its own so a failed close of one does not skip the other;
            // close errors are ignored.
            if (is != null) try {
                is.close();
            } catch (IOException e) {
            }
            if (os != null) try {
                os.close();
            } catch (IOException e) {
            }
        }
    }

    public static boolean checkMd5(String md5, String fileName) {
        // Null or empty inputs return false without touching the file.
        if (null == md5 || md5.equals(""))
            return false;
        if (null == fileName || fileName.equals(""))
            return false;
        boolean ret = false;
        // computeMd5 reports failure as an empty string, which cannot equal the non-empty md5, so
        // an unreadable file gives false; hex case is ignored, so upper- and lower-case digests
        // match.
        String md5Local = computeMd5(fileName);
        if (null == md5Local) return ret;
        ret = md5Local.equalsIgnoreCase(md5);
        return ret;
    }

    public static String computeMd5(String fileName) {
        final File file = new File(fileName);
        try {
            // This breaks MD5 up into calculable sized pieces.
            byte[] buffer = new byte[8192];
            MessageDigest md = MessageDigest.getInstance("MD5");
            try (InputStream in = new FileInputStream(file)) {
                int numRead = 0;
                // read returns -1 at end of stream, which ends the loop after that pass; a
                // zero-byte read updates nothing.
                while (numRead > -1) {
                    numRead = in.read(buffer);
                    if (numRead > 0) {
                        md.update(buffer, 0, numRead);
                    }
                }
                byte messageDigest[] = md.digest();
                // Create Hex String
                BigInteger bigInt = new BigInteger(1, messageDigest);
                // Signum 1 keeps the value non-negative, and %032x restores leading zeros, so a
                // digest starting with byte 0x0f prints as 0f followed by the rest, always 32
                // characters, instead of losing the zero.
                return String.format("%032x", bigInt);   // 16 byte
            }
        } catch (NoSuchAlgorithmException | FileNotFoundException e) {
            // No checksum without the file or the MD5 algorithm.
        } catch (IOException e) {
            LogManager.getInstance().logException(FileHelper.class.getSimpleName(), e, "Unable to process file for MD5");
        }
        return "";
    }

    private static class SuffixFilter implements FilenameFilter {
        private final String[] suffixes;

        SuffixFilter(String[] suffixes) {
            this.suffixes = suffixes;
        }

        @Override
        public boolean accept(File dir, String name) {
            // Plain case-sensitive suffix test with no dot required, so "mbtiles" matches
            // "a.mbtiles" and also "xmbtiles"; folders with matching names are accepted too.
            for (String suf : suffixes)
                if (name.endsWith(suf)) return true;

            return false;
        }
    }
}
