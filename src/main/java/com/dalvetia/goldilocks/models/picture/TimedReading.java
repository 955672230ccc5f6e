/*
 * Decodes one record, a readUInt32 value then a float, from the buffer's current position;
 * Metadata calls parse twice, each call advancing the buffer past its record.
 */
package com.dalvetia.goldilocks.models.picture;

import com.dalvetia.goldilocks.models.msg.InterMsg;

import java.nio.ByteBuffer;

public class TimedReading
        {
        private long timestamp;
        private float brightness;

        private TimedReading()
        {
        }

        private void readFields(ByteBuffer buf)
        {
        this.timestamp = InterMsg.readUInt32(buf);
        this.brightness = buf.getFloat();
        }

        static TimedReading parse(final ByteBuffer buf)
        {
        final TimedReading instance = new TimedReading();
        instance.readFields(buf);
        return instance;
        }
        }
