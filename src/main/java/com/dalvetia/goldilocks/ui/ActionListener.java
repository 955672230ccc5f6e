package com.dalvetia.goldilocks.ui;

/**
 * interface to notify the action to the containing class.
 */
public interface ActionListener{
    /**
     * Takes no arguments; the implementer decides what the action means.
     */
    void onAction();
}
