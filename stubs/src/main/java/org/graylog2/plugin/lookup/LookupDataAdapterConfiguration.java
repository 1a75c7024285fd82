// Stand-in for the host server's lookup data adapter configuration: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.lookup;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.collect.Multimap;
import org.graylog2.lookup.adapters.LookupDataAdapterValidationContext;

import java.util.Optional;

/** The configuration of a data adapter, a Jackson subtype named by its type. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true)
public interface LookupDataAdapterConfiguration {
    @JsonProperty("type")
    String type();

    /** The errors by field, none when the configuration is valid. */
    default Optional<Multimap<String, String>> validate(LookupDataAdapterValidationContext validationContext) {
        return Optional.empty();
    }

    /** The configuration to store when this one is updated to newConfig (kept secrets are carried over). */
    default LookupDataAdapterConfiguration prepareConfigUpdate(LookupDataAdapterConfiguration newConfig) {
        return newConfig;
    }
}
