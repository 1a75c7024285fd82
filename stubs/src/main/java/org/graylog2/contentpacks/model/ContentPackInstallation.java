// Stand-in for the host server's content packs: the server that loads the plug-ins is not part of this project.
package org.graylog2.contentpacks.model;

import org.graylog2.contentpacks.model.entities.NativeEntityDescriptor;
import com.fasterxml.jackson.annotation.JsonProperty;
import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

import java.util.Set;

/** The record of one installation of a content pack revision and of the entities it made. */
public record ContentPackInstallation(@Id @ObjectId @JsonProperty("id") String id,
                                      @JsonProperty("content_pack_id") ModelId contentPackId,
                                      @JsonProperty("content_pack_revision") int contentPackRevision,
                                      @JsonProperty("entities") Set<NativeEntityDescriptor> entities,
                                      @JsonProperty("comment") String comment,
                                      @JsonProperty("created_at") DateTime createdAt,
                                      @JsonProperty("created_by") String createdBy) {
}
