/*
 * Decodes a fixed-layout binary record from a ByteBuffer into fields, then answers the three
 * questions PictureReader asks of it. PictureReader fills a buffer, calls read once, uses isValid
 * to decide whether to allocate a picture buffer of getSize bytes, and passes isFlagged to
 * PictureFileStore.save as the calibration choice. Most fields are stored but never read back by
 * the shown code; only magic, size and orientation drive behaviour.
 */
package com.dalvetia.goldilocks.models.picture;

import com.dalvetia.goldilocks.models.msg.InterMsg;

import java.nio.ByteBuffer;

public class Metadata
{
    private long magic;
    private long created;
    private long modified;
    private char[] label = new char[16];
    private double latitude;
    private double longitude;
    private float altitude;
    private long timestampA;
    private long timestampB;
    private long sequence;
    private long checksum;
    private double distance;
    private double aperture;
    private float quality;
    private float noise;
    private float sharpness;
    private float saturation;
    private float brightnessLevel;
    private long flags;
    private float hueShift;
    private float exposureBias;
    private float colorTemp;
    private long serial;
    private float tiltX;
    private float tiltY;
    private float tiltZ;
    private float offsetX;
    private long frameCount;
    private long startTime;
    private long endTime;
    private long bitDepth;
    private long exposure;
    private long gain;
    private long shutterSpeed;
    private float zoom;
    private float pan;
    private float tilt;
    private float focus;
    private long size;
    private float red;
    private float green;
    private float blue;
    private long width;
    private long height;
    private long rotation;
    private byte orientation;
    private long stride;
    private long pitch;
    private long[] tags = new long[4];
    private SensorInfo[] sensors = new SensorInfo[5];
    private int version;
    private TimedReading[] headers = new TimedReading[2];

    public Metadata()
    {
    }

    /**
     * Reads every field in declaration order, so the order of these statements is the wire layout:
     * moving, adding or removing a read shifts every later field. The byte order is whatever buf
     * is set to, and a buffer shorter than the record makes a get call throw
     * BufferUnderflowException partway through, leaving the earlier fields set.
     */
    public void read(ByteBuffer buf)
    {
        this.magic = InterMsg.readUInt32(buf);
        this.created = InterMsg.readUInt32(buf);
        this.modified = InterMsg.readUInt32(buf);
        for (int i = 0; i < 16; ++i)
            this.label[i] = (char) buf.get();
        this.latitude = buf.getDouble();
        this.longitude = buf.getDouble();
        this.altitude = buf.getFloat();
        this.timestampA = InterMsg.readUInt32(buf);
        this.timestampB = buf.getLong();
        this.sequence = buf.getLong();
        this.checksum = InterMsg.readUInt32(buf);
        this.distance = buf.getDouble();
        this.aperture = buf.getDouble();
        this.quality = buf.getFloat();
        this.noise = buf.getFloat();
        this.sharpness = buf.getFloat();
        this.saturation = buf.getFloat();
        this.brightnessLevel = buf.getFloat();
        this.flags = buf.getLong();
        this.hueShift = buf.getFloat();
        this.exposureBias = buf.getFloat();
        this.colorTemp = buf.getFloat();
        this.serial = buf.getLong();
        this.tiltX = buf.getFloat();
        this.tiltY = buf.getFloat();
        this.tiltZ = buf.getFloat();
        this.offsetX = buf.getFloat();
        this.frameCount = buf.getLong();
        this.startTime = InterMsg.readUInt32(buf);
        this.endTime = InterMsg.readUInt32(buf);
        this.bitDepth = InterMsg.readUInt32(buf);
        this.exposure = InterMsg.readUInt32(buf);
        this.gain = InterMsg.readUInt32(buf);
        this.shutterSpeed = InterMsg.readUInt32(buf);
        this.zoom = buf.getFloat();
        this.pan = buf.getFloat();
        this.tilt = buf.getFloat();
        this.focus = buf.getFloat();
        this.size = InterMsg.readUInt32(buf);
        this.red = buf.getFloat();
        this.green = buf.getFloat();
        this.blue = buf.getFloat();
        this.width = InterMsg.readUInt32(buf);
        this.height = InterMsg.readUInt32(buf);
        this.rotation = InterMsg.readUInt32(buf);
        this.orientation = buf.get();
        this.stride = InterMsg.readUInt32(buf);
        this.pitch = InterMsg.readUInt32(buf);
        for (int i = 0; i < 4; ++i)
            this.tags[i] = buf.getLong();
        for (int i = 0; i < 5; ++i)
            this.sensors[i] = SensorInfo.parse(buf);
        this.version = buf.getInt();
        for (int i = 0; i < 2; ++i)
            this.headers[i] = TimedReading.parse(buf);
    }

    /**
     * Both checks must pass: magic must equal 0x08 exactly, and size must lie in 1..10485760, so a
     * size of 0 or 10485761 is rejected.
     */
    public boolean isValid()
    {
        // Picture size must be positive and at most 10 MiB.
        return magic == 0x08
            && size > 0
            && size <= 10485760L;
    }

    public int getSize()
    {
        // The narrowing cast is lossless only for sizes that passed isValid; for example 2048
        // stays 2048, while a raw size above Integer.MAX_VALUE would wrap.
        return (int) size;
    }

    public boolean isFlagged()
    {
        // Only an orientation byte of exactly 1 counts; PictureReader uses this result to send the
        // picture to the calibration directory.
        return orientation == 1;
    }

    @Override
    public String toString()
    {
        return "Metadata[version:" + magic + " - size: " + size + "]";
    }
}
