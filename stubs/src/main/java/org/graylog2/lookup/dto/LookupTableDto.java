// Stand-in for the host server's stored lookup table: the server that loads the plug-ins is not part of this project.
package org.graylog2.lookup.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/** A lookup table as stored in the lut_tables collection: a name that pipeline rules use, backed by one data adapter. */
public record LookupTableDto(@Id @ObjectId @JsonProperty("id") String id,
                             @JsonProperty("title") String title,
                             @JsonProperty("description") String description,
                             @JsonProperty("name") String name,
                             @JsonProperty("cache_id") String cacheId,
                             @JsonProperty("data_adapter_id") String dataAdapterId) {
}
