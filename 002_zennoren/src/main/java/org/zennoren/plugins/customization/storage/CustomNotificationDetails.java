/*
 * Describes one notification's settings as an immutable value with a builder, and fixes the JSON
 * field names used both to write it and to read it back. Jackson reads it through the Builder:
 * create() supplies a fresh builder, each annotated setter receives the field with the same name,
 * and build() produces the value. Because build() demands all five boolean fields, JSON that omits
 * any of them fails to convert, while the four strings may be absent and come out null.
 */
package org.zennoren.plugins.customization.storage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = CustomNotificationDetails.Builder.class)
public abstract class CustomNotificationDetails {
    public static final String NAME = "custom_notification_details";

    /**
     * These names are shared by the getters and the builder setters, so written and read names
     * stay identical. Changing one renames the field, and payloads already stored under the old
     * name no longer reach that setter.
     */
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_SHORT_MESSAGE = "shortMessage";
    private static final String FIELD_LONG_MESSAGE = "longMessage";
    private static final String FIELD_IS_ACTIVE = "isActive";
    private static final String FIELD_IS_DISMISSIBLE = "isDismissible";
    private static final String FIELD_AT_LOGIN = "atLogin";
    private static final String FIELD_IS_GLOBAL = "isGlobal";
    private static final String FIELD_VARIANT = "variant";
    private static final String FIELD_HIDDEN_TITLE = "hiddenTitle";


    @Nullable
    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @Nullable
    @JsonProperty(FIELD_SHORT_MESSAGE)
    public abstract String shortMessage();

    @Nullable
    @JsonProperty(FIELD_LONG_MESSAGE)
    public abstract String longMessage();

    @JsonProperty(FIELD_IS_ACTIVE)
    public abstract boolean isActive();

    @JsonProperty(FIELD_IS_DISMISSIBLE)
    public abstract boolean isDismissible();

    @JsonProperty(FIELD_AT_LOGIN)
    public abstract boolean atLogin();

    @JsonProperty(FIELD_IS_GLOBAL)
    public abstract boolean isGlobal();

    @Nullable
    @JsonProperty(FIELD_VARIANT)
    public abstract String variant();

    @JsonProperty(FIELD_HIDDEN_TITLE)
    public abstract boolean hiddenTitle();

    /**
     * Returns an empty builder, whose build() throws IllegalStateException until isActive,
     * isDismissible, atLogin, isGlobal and hiddenTitle have all been set.
     */
    public static Builder builder() {
        return new AutoValue_CustomNotificationDetails.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {

        /**
         * Marked as the factory Jackson calls to start deserialization.
         */
        @JsonCreator
        public static Builder create() {
            return CustomNotificationDetails.builder();
        }

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_SHORT_MESSAGE)
        public abstract Builder shortMessage(String shortMessage);

        @JsonProperty(FIELD_LONG_MESSAGE)
        public abstract Builder longMessage(String longMessage);

        @JsonProperty(FIELD_IS_ACTIVE)
        public abstract Builder isActive(boolean isActive);

        @JsonProperty(FIELD_IS_DISMISSIBLE)
        public abstract Builder isDismissible(boolean isDismissible);

        @JsonProperty(FIELD_AT_LOGIN)
        public abstract Builder atLogin(boolean atLogin);

        @JsonProperty(FIELD_IS_GLOBAL)
        public abstract Builder isGlobal(boolean isGlobal);

        @JsonProperty(FIELD_VARIANT)
        public abstract Builder variant(String variant);

        @JsonProperty(FIELD_HIDDEN_TITLE)
        public abstract Builder hiddenTitle(boolean hiddenTitle);

        public abstract CustomNotificationDetails build();
    }
}
