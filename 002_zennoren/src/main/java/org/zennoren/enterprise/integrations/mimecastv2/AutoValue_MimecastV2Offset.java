/*
 * Concrete immutable form of MimecastV2Offset: a required type string plus ten optional checkpoint
 * times, one per Mimecast log type, each exposed under its mimecast_v2_..._checkpoint JSON name.
 * The nested Builder collects values in mutable fields, and its build() passes them to the private
 * constructor, refusing only a missing type. equals and hashCode cover all eleven fields in the
 * same order. Two offsets are therefore equal, and hash alike, only when the type and every
 * checkpoint match, with null matching only null.
 */
package org.zennoren.enterprise.integrations.mimecastv2;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_MimecastV2Offset extends MimecastV2Offset {
    /**
     * Never null: the builder rejects null and build() refuses an unset value, which is why equals
     * and hashCode dereference it directly.
     */
    private final String type;
    /**
     * Each checkpoint field may be null; equals, hashCode and toString all handle a null value.
     */
    private final @Nullable DateTime archiveMessageViewTime;
    private final @Nullable DateTime archiveSearchTime;
    private final @Nullable DateTime auditEventsTime;
    private final @Nullable DateTime dlpTime;
    private final @Nullable DateTime messageReleaseTime;
    private final @Nullable DateTime rejectionTime;
    private final @Nullable DateTime searchTime;
    private final @Nullable DateTime ttpAttachmentProtectionTime;
    private final @Nullable DateTime ttpImpersonationProtectTime;
    private final @Nullable DateTime ttpUrlTime;

    /**
     * Stores values exactly as given; the only caller is Builder.build(), after it has checked
     * type.
     */
    private AutoValue_MimecastV2Offset(
            String type,
            @Nullable DateTime archiveMessageViewTime,
            @Nullable DateTime archiveSearchTime,
            @Nullable DateTime auditEventsTime,
            @Nullable DateTime dlpTime,
            @Nullable DateTime messageReleaseTime,
            @Nullable DateTime rejectionTime,
            @Nullable DateTime searchTime,
            @Nullable DateTime ttpAttachmentProtectionTime,
            @Nullable DateTime ttpImpersonationProtectTime,
            @Nullable DateTime ttpUrlTime) {
        this.type = type;
        this.archiveMessageViewTime = archiveMessageViewTime;
        this.archiveSearchTime = archiveSearchTime;
        this.auditEventsTime = auditEventsTime;
        this.dlpTime = dlpTime;
        this.messageReleaseTime = messageReleaseTime;
        this.rejectionTime = rejectionTime;
        this.searchTime = searchTime;
        this.ttpAttachmentProtectionTime = ttpAttachmentProtectionTime;
        this.ttpImpersonationProtectTime = ttpImpersonationProtectTime;
        this.ttpUrlTime = ttpUrlTime;
    }

    /**
     * Serialized under its own name, type; MimecastV2Offset.builder() presets it to NAME.
     */
    @JsonProperty
    @Override
    public String type() {
        return type;
    }

    /**
     * The JSON names on these getters must stay identical to those on MimecastV2Offset and its
     * Builder, or a stored checkpoint would not read back into the same field.
     */
    @JsonProperty("mimecast_v2_archive_message_view_checkpoint")
    @Override
    public @Nullable DateTime archiveMessageViewTime() {
        return archiveMessageViewTime;
    }

    @JsonProperty("mimecast_v2_archive_search_checkpoint")
    @Override
    public @Nullable DateTime archiveSearchTime() {
        return archiveSearchTime;
    }

    @JsonProperty("mimecast_v2_audit_events_checkpoint")
    @Override
    public @Nullable DateTime auditEventsTime() {
        return auditEventsTime;
    }

    @JsonProperty("mimecast_v2_dlp_checkpoint")
    @Override
    public @Nullable DateTime dlpTime() {
        return dlpTime;
    }

    @JsonProperty("mimecast_v2_message_release_checkpoint")
    @Override
    public @Nullable DateTime messageReleaseTime() {
        return messageReleaseTime;
    }

    @JsonProperty("mimecast_v2_rejection_checkpoint")
    @Override
    public @Nullable DateTime rejectionTime() {
        return rejectionTime;
    }

    @JsonProperty("mimecast_v2_search_checkpoint")
    @Override
    public @Nullable DateTime searchTime() {
        return searchTime;
    }

    @JsonProperty("mimecast_v2_ttp_attachment_protection_checkpoint")
    @Override
    public @Nullable DateTime ttpAttachmentProtectionTime() {
        return ttpAttachmentProtectionTime;
    }

    @JsonProperty("mimecast_v2_ttp_impersonation_protect_checkpoint")
    @Override
    public @Nullable DateTime ttpImpersonationProtectTime() {
        return ttpImpersonationProtectTime;
    }

    @JsonProperty("mimecast_v2_ttp_url_checkpoint")
    @Override
    public @Nullable DateTime ttpUrlTime() {
        return ttpUrlTime;
    }

    /**
     * Prints every field; string concatenation shows a null checkpoint as "null".
     */
    @Override
    public String toString() {
        return "MimecastV2Offset{"
            + "type=" + type + ", "
            + "archiveMessageViewTime=" + archiveMessageViewTime + ", "
            + "archiveSearchTime=" + archiveSearchTime + ", "
            + "auditEventsTime=" + auditEventsTime + ", "
            + "dlpTime=" + dlpTime + ", "
            + "messageReleaseTime=" + messageReleaseTime + ", "
            + "rejectionTime=" + rejectionTime + ", "
            + "searchTime=" + searchTime + ", "
            + "ttpAttachmentProtectionTime=" + ttpAttachmentProtectionTime + ", "
            + "ttpImpersonationProtectTime=" + ttpImpersonationProtectTime + ", "
            + "ttpUrlTime=" + ttpUrlTime
            + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof MimecastV2Offset that) {
            // type is dereferenced without a null check because it cannot be null, while each
            // checkpoint is tested for null first. Joda DateTime.equals also compares chronology,
            // so the same instant in two time zones is not equal.
            return this.type.equals(that.type())
                    && (this.archiveMessageViewTime == null ? that.archiveMessageViewTime() == null : this.archiveMessageViewTime.equals(that.archiveMessageViewTime()))
                    && (this.archiveSearchTime == null ? that.archiveSearchTime() == null : this.archiveSearchTime.equals(that.archiveSearchTime()))
                    && (this.auditEventsTime == null ? that.auditEventsTime() == null : this.auditEventsTime.equals(that.auditEventsTime()))
                    && (this.dlpTime == null ? that.dlpTime() == null : this.dlpTime.equals(that.dlpTime()))
                    && (this.messageReleaseTime == null ? that.messageReleaseTime() == null : this.messageReleaseTime.equals(that.messageReleaseTime()))
                    && (this.rejectionTime == null ? that.rejectionTime() == null : this.rejectionTime.equals(that.rejectionTime()))
                    && (this.searchTime == null ? that.searchTime() == null : this.searchTime.equals(that.searchTime()))
                    && (this.ttpAttachmentProtectionTime == null ? that.ttpAttachmentProtectionTime() == null : this.ttpAttachmentProtectionTime.equals(that.ttpAttachmentProtectionTime()))
                    && (this.ttpImpersonationProtectTime == null ? that.ttpImpersonationProtectTime() == null : this.ttpImpersonationProtectTime.equals(that.ttpImpersonationProtectTime()))
                    && (this.ttpUrlTime == null ? that.ttpUrlTime() == null : this.ttpUrlTime.equals(that.ttpUrlTime()));
        }
        // Anything that is not a MimecastV2Offset is unequal, including null, since instanceof is
        // false for null.
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each field in declaration order, multiplies by 1000003 and then
        // XORs in the field's hash, with a null checkpoint adding 0; int overflow wraps silently.
        // With only type set, h$ becomes 1000003 ^ type.hashCode() and is then just multiplied by
        // 1000003 ten more times.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= type.hashCode();
        h$ *= 1000003;
        h$ ^= (archiveMessageViewTime == null) ? 0 : archiveMessageViewTime.hashCode();
        h$ *= 1000003;
        h$ ^= (archiveSearchTime == null) ? 0 : archiveSearchTime.hashCode();
        h$ *= 1000003;
        h$ ^= (auditEventsTime == null) ? 0 : auditEventsTime.hashCode();
        h$ *= 1000003;
        h$ ^= (dlpTime == null) ? 0 : dlpTime.hashCode();
        h$ *= 1000003;
        h$ ^= (messageReleaseTime == null) ? 0 : messageReleaseTime.hashCode();
        h$ *= 1000003;
        h$ ^= (rejectionTime == null) ? 0 : rejectionTime.hashCode();
        h$ *= 1000003;
        h$ ^= (searchTime == null) ? 0 : searchTime.hashCode();
        h$ *= 1000003;
        h$ ^= (ttpAttachmentProtectionTime == null) ? 0 : ttpAttachmentProtectionTime.hashCode();
        h$ *= 1000003;
        h$ ^= (ttpImpersonationProtectTime == null) ? 0 : ttpImpersonationProtectTime.hashCode();
        h$ *= 1000003;
        // The last field XORed in; adding a field means adding one multiply and one XOR here, a
        // matching clause in equals, and the same position in toString.
        h$ ^= (ttpUrlTime == null) ? 0 : ttpUrlTime.hashCode();
        return h$;
    }

    /**
     * Mutable; unset checkpoints stay null, and a setter called twice keeps the last value.
     */
    static final class Builder extends MimecastV2Offset.Builder {
        private String type;
        private DateTime archiveMessageViewTime;
        private DateTime archiveSearchTime;
        private DateTime auditEventsTime;
        private DateTime dlpTime;
        private DateTime messageReleaseTime;
        private DateTime rejectionTime;
        private DateTime searchTime;
        private DateTime ttpAttachmentProtectionTime;
        private DateTime ttpImpersonationProtectTime;
        private DateTime ttpUrlTime;

        /**
         * Package-private, so code outside this package gets a builder through
         * MimecastV2Offset.builder(), which also sets type.
         */
        Builder() {
        }

        @Override
        public MimecastV2Offset.Builder type(String type) {
            // Rejects null at once, so a bad type shows up at the call that passed it rather than
            // later at build().
            if (type == null) {
                throw new NullPointerException("Null type");
            }
            this.type = type;
            return this;
        }

        @Override
        public MimecastV2Offset.Builder archiveMessageViewTime(@Nullable DateTime archiveMessageViewTime) {
            // Null is accepted by every checkpoint setter and leaves that log type without a
            // checkpoint.
            this.archiveMessageViewTime = archiveMessageViewTime;
            return this;
        }

        @Override
        public MimecastV2Offset.Builder archiveSearchTime(@Nullable DateTime archiveSearchTime) {
            this.archiveSearchTime = archiveSearchTime;
            return this;
        }

        @Override
        public MimecastV2Offset.Builder auditEventsTime(@Nullable DateTime auditEventsTime) {
            this.auditEventsTime = auditEventsTime;
            return this;
        }

        @Override
        public MimecastV2Offset.Builder dlpTime(@Nullable DateTime dlpTime) {
            this.dlpTime = dlpTime;
            return this;
        }

        @Override
        public MimecastV2Offset.Builder messageReleaseTime(@Nullable DateTime messageReleaseTime) {
            this.messageReleaseTime = messageReleaseTime;
            return this;
        }

        @Override
        public MimecastV2Offset.Builder rejectionTime(@Nullable DateTime rejectionTime) {
            this.rejectionTime = rejectionTime;
            return this;
        }

        @Override
        public MimecastV2Offset.Builder searchTime(@Nullable DateTime searchTime) {
            this.searchTime = searchTime;
            return this;
        }

        @Override
        public MimecastV2Offset.Builder ttpAttachmentProtectionTime(@Nullable DateTime ttpAttachmentProtectionTime) {
            this.ttpAttachmentProtectionTime = ttpAttachmentProtectionTime;
            return this;
        }

        @Override
        public MimecastV2Offset.Builder ttpImpersonationProtectTime(@Nullable DateTime ttpImpersonationProtectTime) {
            this.ttpImpersonationProtectTime = ttpImpersonationProtectTime;
            return this;
        }

        @Override
        public MimecastV2Offset.Builder ttpUrlTime(@Nullable DateTime ttpUrlTime) {
            this.ttpUrlTime = ttpUrlTime;
            return this;
        }

        /**
         * Passes the DateTime references on as they are; Joda DateTime instances are immutable,
         * and the builder only reassigns its fields, so later builder calls cannot alter an offset
         * that was already built.
         */
        @Override
        public MimecastV2Offset build() {
            // Reached only if type() was never called on this builder, because the setter already
            // refuses null.
            if (this.type == null) {
                throw new IllegalStateException("Missing required properties: type");
            }
            // The arguments follow the constructor's parameter order exactly; swapping two
            // checkpoints would still compile but would store times under the wrong log type.
            return new AutoValue_MimecastV2Offset(
                    this.type,
                    this.archiveMessageViewTime,
                    this.archiveSearchTime,
                    this.auditEventsTime,
                    this.dlpTime,
                    this.messageReleaseTime,
                    this.rejectionTime,
                    this.searchTime,
                    this.ttpAttachmentProtectionTime,
                    this.ttpImpersonationProtectTime,
                    this.ttpUrlTime);
        }
    }
}
