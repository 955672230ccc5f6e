package com.dalvetia.goldilocks.models.msg;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;

import com.dalvetia.goldilocks.logging.LogManager;

/**
 * ParamListMsg class is the definition of the "PR" messages
 * related to parameters.
 */

public class ParamListMsg extends InterMsg {

    /** List of up to 12 parameter values */
    public class ParamList extends Payload {

        /** index of the first parameter of the list of floats */
        public int id;
        public ArrayList<Float> values;

        @Override
        public void reset() {
            id = 0;
            values = new ArrayList<>();
        }

        ParamList()
        {
        }
        ParamList(ByteBuffer buf) {
            super(buf);
        }

        @Override
        public void decode(ByteBuffer buf) {
            // Id and count travel as floats and are rounded, so 6.0f gives 6.
            id = Math.round(buf.getFloat());
            int count = Math.round(buf.getFloat());
            // Count is clamped to 0..12. A negative count reads no values. Only count floats are
            // consumed.
            if (count > 12)
            { // at most 12 values
                count = 12;
            }else if (count < 0) {
                count = 0;
            }
            values = new ArrayList<>(count);
            for (int i=0; i<count; ++i) {
                values.add(buf.getFloat());
            }
        }

        @Override
        public void encode(ByteBuffer buf) {
            buf.putFloat(id);
            // With null values only the id is written, with no count.
            if (values == null) {
                return;
            }
            int size = values.size();
            // Values beyond the twelfth are dropped.
            if (size>12) size = 12;
            buf.putFloat(size);
            for (int i=0; i<size; ++i) {
                buf.putFloat(values.get(i));
            }
        }

        @Override
        public String describe() {
            return "from " + id + ": " + values;
        }

        /** pads the list of values with zeros up to len values
         */
        public void padValues(int len) {
            // Never shrinks the list. A longer list is left as is.
            while (values.size() < len) {
                values.add(0f);
            }
        }

        /** returns the value at the provided parameter index inside this ParamList
         * ie if the param list's started at a list index of 6, then if we provide i=7,
         * because the list is zero indexed, this will get the value at the 1st index in the list of values.
         */
        public Float getValueAt(int index) throws ArrayIndexOutOfBoundsException{
            // ArrayList.get throws IndexOutOfBoundsException when index < id or index >= id +
            // values.size().
            int i=index-id;
            return values.get(i);
        }
    }

    /** A flag is set to indicate any issues with the parameters
     * */
    public static class ParamListWithFlag extends Payload {

        /** index of the first parameter of the list of floats */
        public int id;
        public ArrayList<Float> values;
        // true if the parameters were flagged as invalid
        public boolean invalidParams;
        @Override
        public void reset() {
            id = 0;
            values = new ArrayList<>();
            invalidParams = false;
        }

        ParamListWithFlag()
        {
        }
        ParamListWithFlag(ByteBuffer buf) {
            super(buf);
        }

        @Override
        public void decode(ByteBuffer buf) {
            // Always consumes 8 + 12*4 + 1 = 57 bytes whatever count says, so the flag byte is
            // found at a fixed offset.
            id = Math.round(buf.getFloat());
            int count = Math.round(buf.getFloat());
            if (count > 12)
            { // at most 12 values
                count = 12;
            }else if (count < 0) {
                count = 0;
            }
            values = new ArrayList<>(count);
            int i=0;
            for (; i<count; ++i) {
                values.add(buf.getFloat());
            }
            // read the remaining values if we have some garbage
            for (; i<12; ++i) {
                buf.getFloat();
            }
            // Only a byte value of exactly 1 sets invalidParams. Any other value clears it.
            invalidParams = (buf.get()==1);
        }

        @Override
        public void encode(ByteBuffer buf) {
            buf.putFloat(id);
            if (values == null) {
                return;
            }
            int size = values.size();
            if (size>12) size = 12;
            buf.putFloat(size);
            for (int i=0; i<size; ++i) {
                buf.putFloat(values.get(i));
            }
            for (int i=size; i<12; ++i) {
                buf.putFloat(0f);
            }
            buf.put((byte) (invalidParams ? 1 : 0));
        }

        @Override
        public String describe() {
            return "from " + id + ": " + values + " invalidParams: " + invalidParams;
        }
    }

    public ParamListMsg(int specificNumber) {
        super("PR", specificNumber);
        payload = null;
        switch (specificNumber) {
            case MsgPrSet: payload = new ParamList(); break;
            case MsgPrSetWithFlag: payload = new ParamListWithFlag(); break;
        }
    }

    protected ParamListMsg(MsgHeader header, ByteBuffer buf) {
        super(header, buf);
    }

    static final int MsgPrSet = 1;
    static final int MsgPrSetWithFlag = 2;
    static final int MsgPrSetBocd = 98;
    static final int MsgPrValBod = 99;
    static final int MsgPrValBoc = 97;

    @Override
    protected boolean unpackBody(ByteBuffer buf) {
        boolean res = true;
        payload = null;
        switch (header.number) {
            case MsgPrSet: payload = new ParamList(buf); break;
            case MsgPrSetWithFlag: payload = new ParamListWithFlag(buf); break;
            case MsgPrSetBocd:
            case MsgPrValBoc:
            // These numbers carry no body, so payload stays null and true is returned.
            case MsgPrValBod: // nothing to unpack
                break;

            default:
                LogManager.getInstance().logCategories("MsgPR", EnumSet.of(LogManager.LogCategory.UAV, LogManager.LogCategory.ERROR), "Unpacking not implemented for num " + header.number);
                res = false;
        }
        return res;
    }

    /** Creates a parameter set message starting at firstParamId, padded with zeros up to numOfValues values
     */
    public static ParamListMsg createWithValues(int firstParamId, int numOfValues) {
        // For example, createWithValues(6, 3) gives id 6 with values [0, 0, 0]. Padding beyond 12
        // values is kept in the list but not encoded.
        ParamListMsg data = new ParamListMsg(MsgPrSet);
        ParamList paramList = (ParamListMsg.ParamList) data.payload;
        paramList.id=firstParamId;
        paramList.padValues(numOfValues);
        return data;
    }
}
