/*
 * Holds a log header made of a version number and a millisecond timestamp written as UTC text. One
 * constructor stamps the current time; the other reads the timestamp back from the first line of
 * an existing file, and its version comes from the caller, not the file. toBytes writes a version
 * byte, the formatted timestamp and a newline into a fixed 25-byte array.
 */
package com.dalvetia.goldilocks.logging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class LogHeader {
    private final int version;
    private final long timestamp;
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS",
            Locale.US);

    LogHeader(int version){
        this.version = version;
        this.timestamp = System.currentTimeMillis();
    }

    LogHeader(File file, int version) throws IOException, ParseException {
        this.version = version;
        FileInputStream fis = new FileInputStream(file);
        try {
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bReader = new BufferedReader(isr);
            // The first line must hold only the timestamp text, apart from surrounding whitespace.
            // An empty file makes readLine return null, and trim then throws NullPointerException.
            String line = bReader.readLine();

            // The zone is set before parsing so that the text is read as UTC rather than device
            // local time.
            timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.timestamp = timestampFormat.parse(line.trim()).getTime();
        } finally {
            fis.close();
        }
    }

    /**
     * Returns a byte array containing the data of the log header
     * @return A byte array of the log header
     * @throws UnsupportedEncodingException
     */
    public byte[] toBytes() throws UnsupportedEncodingException {
        // 25 bytes is 1 version byte, plus the 23 characters of "yyyy-MM-dd'T'HH:mm:ss.SSS" with a
        // four-digit year, plus 1 newline.
        ByteBuffer buffer = ByteBuffer.allocate(25);
        // Only the low 8 bits of the version are kept, so for example 300 is stored as 44.
        buffer.put((byte) version);
        buffer.put(formatTimestamp().getBytes("UTF-8"));
        buffer.put("\n".getBytes("UTF-8"));
        return buffer.array();
    }

    long getTimestamp(){
        return timestamp;
    }

    private String formatTimestamp() {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        timestampFormat.setTimeZone(timeZone);
        return timestampFormat.format(new Date(timestamp));
    }
}
