/*
 * Mutable holder whose one public field carries a BulkMsg payload.
 */
package com.dalvetia.goldilocks.models.queue;

import com.dalvetia.goldilocks.models.msg.BulkMsg;

public class MessageHolder
{
    public BulkMsg payload;
}
