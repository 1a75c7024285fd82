package org.zennoren.plugins.securityapp.nativeanomaly.processor.model;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The unit a distance threshold is given in, with its label and the label of the matching speed.
 */
public enum DistanceUnit {
    KILOMETERS("km", "km/h", 1.0),
    MILES("mi", "mph", 1.609344);

    private final String value;
    private final String speedUnit;
    private final double kmPerUnit;

    DistanceUnit(String value, String speedUnit, double kmPerUnit) {
        this.value = value;
        this.speedUnit = speedUnit;
        this.kmPerUnit = kmPerUnit;
    }

    @JsonValue
    public String value() {
        return value;
    }

    public String speedUnit() {
        return speedUnit;
    }

    public double toKm(double distance) {
        return distance * kmPerUnit;
    }

    public double fromKm(double distanceKm) {
        return distanceKm / kmPerUnit;
    }
}
