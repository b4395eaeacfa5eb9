package com.draradex.logging;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * the levels the engine logs at.
 */
public enum ConfigurableLevel {
    FINE
}
