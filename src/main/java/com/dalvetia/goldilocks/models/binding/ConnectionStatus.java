package com.dalvetia.goldilocks.models.binding;

/**
 * Indicates connection status
 * OK: the last sent request got a reply
 * NEUTRAL: no reply confirmed yet
 */
public enum ConnectionStatus {OK, NEUTRAL}
