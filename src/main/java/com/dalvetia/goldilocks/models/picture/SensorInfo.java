/*
 * Decodes one fixed-layout sensor record from a ByteBuffer: seven values through
 * InterMsg.readUInt32 followed by one float, in field order. Instances come only from parse, since
 * the constructor is private, and Metadata calls parse five times in sequence on the same buffer.
 */
package com.dalvetia.goldilocks.models.picture;

import com.dalvetia.goldilocks.models.msg.InterMsg;

import java.nio.ByteBuffer;

public class SensorInfo {
    private long kind;
    private long start;
    private long end;
    private long rows;
    private long cols;
    private long depth;
    private long count;
    private float scale;

    private SensorInfo() {
    }

    private void readFields(ByteBuffer buf) {
        this.kind = InterMsg.readUInt32(buf);
        this.start = InterMsg.readUInt32(buf);
        this.end = InterMsg.readUInt32(buf);
        this.rows = InterMsg.readUInt32(buf);
        this.cols = InterMsg.readUInt32(buf);
        this.depth = InterMsg.readUInt32(buf);
        this.count = InterMsg.readUInt32(buf);
        this.scale = buf.getFloat();
    }

    static SensorInfo parse(final ByteBuffer buf) {
        final SensorInfo instance = new SensorInfo();
        instance.readFields(buf);
        return instance;
    }
}
