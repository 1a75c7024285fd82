/*
 * Nessus scan checkpoint: the modification time in epoch seconds of the newest synced scan, with a
 * fixed type name.
 */
package org.zennoren.plugins.securityapp.asset.checkpointing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * The last modification time (epoch seconds) of the newest Nessus scan that was synced.
 */
@JsonTypeName(NessusCheckpoint.TYPE)
public record NessusCheckpoint(@JsonProperty("type") String type,
                               @JsonProperty("last_scan_modified") long lastScanModified) implements ScanCheckpoint {
    public static final String TYPE = "nessus_checkpoint";

    @JsonCreator
    public NessusCheckpoint {
        // Replaces whatever type was passed or read from JSON with TYPE, so every instance reports
        // "nessus_checkpoint" and of() only has to supply the time.
        type = TYPE;
    }

    public static NessusCheckpoint of(long lastScanModified) {
        return new NessusCheckpoint(TYPE, lastScanModified);
    }
}
