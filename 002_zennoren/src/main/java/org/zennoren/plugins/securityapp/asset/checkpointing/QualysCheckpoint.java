/*
 * Qualys checkpoint whose fixed type name registers it as a ScanCheckpoint subtype and whose
 * DateTime marks where the next detection query starts.
 */
package org.zennoren.plugins.securityapp.asset.checkpointing;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import org.joda.time.DateTime;

/**
 * When the last Qualys detection sync started: the next one asks for detections updated since.
 */
@JsonTypeName(QualysCheckpoint.TYPE)
public record QualysCheckpoint(@JsonProperty("type") String type,
                               @JsonProperty("detections_updated_since") DateTime detectionsUpdatedSince) implements ScanCheckpoint {
    public static final String TYPE = "qualys_checkpoint";

    @JsonCreator
    public QualysCheckpoint {
        // Any type given by a caller or by JSON is overwritten with TYPE. A stored checkpoint
        // therefore always deserialises with "qualys_checkpoint", whatever the document held.
        type = TYPE;
    }

    public static QualysCheckpoint of(DateTime detectionsUpdatedSince) {
        return new QualysCheckpoint(TYPE, detectionsUpdatedSince);
    }
}
