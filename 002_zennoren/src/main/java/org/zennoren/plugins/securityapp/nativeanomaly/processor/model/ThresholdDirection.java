package org.zennoren.plugins.securityapp.nativeanomaly.processor.model;

/**
 * Which side of the threshold counts: HIGH flags a volume above it, LOW one below it.
 */
public enum ThresholdDirection {
    HIGH,
    LOW
}
