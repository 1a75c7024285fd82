// Stand-in for the host server's stored data adapter: the server that loads the plug-ins is not part of this project.
package org.graylog2.lookup.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/** A data adapter as stored in the lut_data_adapters collection. */
public record DataAdapterDto(@Id @ObjectId @JsonProperty("id") String id,
                             @JsonProperty("title") String title,
                             @JsonProperty("description") String description,
                             @JsonProperty("name") String name,
                             @JsonProperty("config") LookupDataAdapterConfiguration config) {
}
