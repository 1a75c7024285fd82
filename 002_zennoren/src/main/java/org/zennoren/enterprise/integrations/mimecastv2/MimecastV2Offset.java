/*
 * Holds the checkpoint state of a Mimecast API 2.0 input: a required type plus ten nullable times,
 * stored and restored as JSON under fixed property names. Jackson reads it back through
 * Builder.create(), which starts from builder() with type preset to NAME. It then calls the
 * annotated setters for the properties present and finally build(), so absent properties stay
 * null.
 */
package org.zennoren.enterprise.integrations.mimecastv2;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.inputs.persistence.InputStateData;
import org.joda.time.DateTime;

/**
 * The time up to which each Mimecast log type has been read; null before its first read.
 */
@JsonAutoDetect
@JsonTypeName(MimecastV2Offset.NAME)
@JsonDeserialize(builder = MimecastV2Offset.Builder.class)
@AutoValue
public abstract class MimecastV2Offset implements InputStateData {

    /**
     * Serves both as the JSON type name and as the type value that builder() presets, so both
     * always carry this string.
     */
    public static final String NAME = "mimecast_v2_checkpoint";

    /**
     * Each property name is mimecast_v2_ plus a MimecastContentType.logValue() plus _checkpoint,
     * e.g. ttp_url gives mimecast_v2_ttp_url_checkpoint. A new log type needs a getter here, a
     * matching setter in Builder and the same name in the implementing class.
     */
    @Nullable
    @JsonProperty("mimecast_v2_archive_message_view_checkpoint")
    public abstract DateTime archiveMessageViewTime();

    @Nullable
    @JsonProperty("mimecast_v2_archive_search_checkpoint")
    public abstract DateTime archiveSearchTime();

    @Nullable
    @JsonProperty("mimecast_v2_audit_events_checkpoint")
    public abstract DateTime auditEventsTime();

    @Nullable
    @JsonProperty("mimecast_v2_dlp_checkpoint")
    public abstract DateTime dlpTime();

    @Nullable
    @JsonProperty("mimecast_v2_message_release_checkpoint")
    public abstract DateTime messageReleaseTime();

    @Nullable
    @JsonProperty("mimecast_v2_rejection_checkpoint")
    public abstract DateTime rejectionTime();

    @Nullable
    @JsonProperty("mimecast_v2_search_checkpoint")
    public abstract DateTime searchTime();

    @Nullable
    @JsonProperty("mimecast_v2_ttp_attachment_protection_checkpoint")
    public abstract DateTime ttpAttachmentProtectionTime();

    @Nullable
    @JsonProperty("mimecast_v2_ttp_impersonation_protect_checkpoint")
    public abstract DateTime ttpImpersonationProtectTime();

    @Nullable
    @JsonProperty("mimecast_v2_ttp_url_checkpoint")
    public abstract DateTime ttpUrlTime();

    /**
     * Presets type to NAME, so a builder from here can be built without setting anything else,
     * which yields an offset with every checkpoint null.
     */
    public static Builder builder() {
        return new AutoValue_MimecastV2Offset.Builder().type(NAME);
    }

    @AutoValue.Builder
    public abstract static class Builder implements InputStateData.Builder<Builder> {

        /**
         * Jackson's entry point for deserializing; delegating to builder() gives restored offsets
         * the same preset type as new ones.
         */
        @JsonCreator
        public static Builder create() {
            return MimecastV2Offset.builder();
        }

        /**
         * Jackson matches incoming properties to these setters by the annotated names, which must
         * equal the names on the getters above.
         */
        @JsonProperty("mimecast_v2_archive_message_view_checkpoint")
        public abstract Builder archiveMessageViewTime(@Nullable DateTime archiveMessageViewTime);

        @JsonProperty("mimecast_v2_archive_search_checkpoint")
        public abstract Builder archiveSearchTime(@Nullable DateTime archiveSearchTime);

        @JsonProperty("mimecast_v2_audit_events_checkpoint")
        public abstract Builder auditEventsTime(@Nullable DateTime auditEventsTime);

        @JsonProperty("mimecast_v2_dlp_checkpoint")
        public abstract Builder dlpTime(@Nullable DateTime dlpTime);

        @JsonProperty("mimecast_v2_message_release_checkpoint")
        public abstract Builder messageReleaseTime(@Nullable DateTime messageReleaseTime);

        @JsonProperty("mimecast_v2_rejection_checkpoint")
        public abstract Builder rejectionTime(@Nullable DateTime rejectionTime);

        @JsonProperty("mimecast_v2_search_checkpoint")
        public abstract Builder searchTime(@Nullable DateTime searchTime);

        @JsonProperty("mimecast_v2_ttp_attachment_protection_checkpoint")
        public abstract Builder ttpAttachmentProtectionTime(@Nullable DateTime ttpAttachmentProtectionTime);

        @JsonProperty("mimecast_v2_ttp_impersonation_protect_checkpoint")
        public abstract Builder ttpImpersonationProtectTime(@Nullable DateTime ttpImpersonationProtectTime);

        @JsonProperty("mimecast_v2_ttp_url_checkpoint")
        public abstract Builder ttpUrlTime(@Nullable DateTime ttpUrlTime);

        /**
         * Jackson calls build() by its default name once all properties present in the JSON are
         * set.
         */
        public abstract MimecastV2Offset build();
    }
}
