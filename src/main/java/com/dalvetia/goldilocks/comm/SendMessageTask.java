/*
 * Encodes one message and sends it on a CommLink when run. A message with a queue and a positive
 * sequence also has its frame and the encoder's payload stored in the TimedBuffer, and the buffer
 * is passed to link.releaseFrame before sending. Heartbeats skip that step and are only sent.
 */
package com.dalvetia.goldilocks.comm;

import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.models.msg.AbstractMsg;
import com.dalvetia.goldilocks.models.msg.BulkMsg;
import com.dalvetia.goldilocks.models.msg.InterMsg;

import java.nio.ByteBuffer;
import java.util.EnumSet;

class SendMessageTask implements Runnable {
    private final AbstractMsg message;
    private final TimedBuffer queue;
    private final int sequence;
    private final AbstractMsg.PayloadCodec encoder;
    private final CommLink link;

    private SendMessageTask(CommLink link, AbstractMsg.PayloadCodec encoder,
                            AbstractMsg msg, TimedBuffer queue, int sequence) {
        this.link = link;
        this.encoder = encoder;
        this.message = msg;
        this.queue = queue;
        this.sequence = sequence;
    }

    public static SendMessageTask create(CommLink link, AbstractMsg.PayloadCodec encoder,
                                         InterMsg msg, TimedBuffer queue) {
        int seq = 0;
        if (msg != null) {
            // The sequence is the message's getPrefixLength value. A null message keeps 0, and run
            // then does nothing.
            seq = msg.getPrefixLength();
        }
        return new SendMessageTask(link, encoder, msg, queue, seq);
    }

    public static SendMessageTask createHeartbeat(CommLink link, BulkMsg msg) {
        // Uses the BulkMsg encoder with no queue and sequence 0, so only the send path applies.
        return new SendMessageTask(link, BulkMsg.getEncoder(), msg, null, 0);
    }

    @Override
    public void run() {
        if (link == null || message == null || encoder == null) {
            return;
        }

        if (link.isVerbose())
            LogManager.getInstance().log("SendMsgRunnable", LogManager.LogCategory.SERVER, ">> " + message.getName());

        byte[] bytes = null;
        try {
            // If encoding fails, the error is logged under SERVER and ERROR, bytes stays null, and
            // nothing is stored or sent.
            bytes = encoder.pack(message, null, 0);
        } catch (AbstractMsg.MsgFormatException e) {
            String msg = "Cannot encode message: " + e.getMessage();
            LogManager.getInstance().logCategories(
                    "SendMsgRunnable",
                    EnumSet.of(LogManager.LogCategory.SERVER, LogManager.LogCategory.ERROR),
                    msg);
            e.printStackTrace();
        }

        // The buffer is filled and released before the frame goes out.
        if (bytes != null && queue != null && sequence > 0) {
            queue.setData(bytes, encoder.getPayload(), sequence);
            link.releaseFrame(queue);
        }

        if (bytes != null) {
            link.send(ByteBuffer.wrap(bytes));
        }
    }
}
