/*
 * Lets the scheduler build its repeated bind message from a client id, request id and station id;
 * the default implementation delegates to BindingMessage.createBind.
 */
package com.dalvetia.goldilocks.models.binding;

import com.dalvetia.goldilocks.models.msg.BindingMessage;
import com.dalvetia.goldilocks.models.msg.MessageId;

public interface MessageFactory {
    BindingMessage create(MessageId clientId, int reqId, String stationId);

    final class DefaultMessageFactory implements MessageFactory {

        @Override
        public BindingMessage create(MessageId clientId, int reqId, String stationId) {
            return BindingMessage.createBind(clientId, reqId, stationId);
        }
    }
}
