package org.zennoren.plugins.securityapp.asset.checkpointing;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * How far a vulnerability scanner's results were synced, so the next sync fetches only what is
 * newer. The type names the scanner's checkpoint and registers as a Jackson subtype (AssetModule).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface ScanCheckpoint {
    @JsonProperty("type")
    String type();
}
